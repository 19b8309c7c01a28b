package com.synevio.mobimap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Runs on its own thread and fills the static tables of MapData from the /d resources. While
 * loading is true it keeps going, and stop() makes it abort at the next progress update.
 */
public class MapLoader implements Runnable
{
  msrt owner;
  MapData view;
  private int[] settings;
  volatile boolean loading;
  
  public MapLoader(msrt mid, MapData md, int[] counts)
  {
    owner = mid;
    view = md;
    
    settings = counts;
    loading = true;
  }

  /**
   * Only a full load shows the map. Running out of memory shows an error alert for 3 seconds and
   * then nextScreen. Any other failure, including an abort through stop(), releases the map data
   * silently.
   */
  public void run()
  {
    try
    {
      loadData();
      // finishLoad runs before the map is shown, so the view is never displayed with half-built
      // tables.
      view.initialize();
      owner.display.setCurrent(view);
    }
    catch(OutOfMemoryError e)
    {
      Alert alt = new Alert(
        msrt.messages[17],
        msrt.messages[9],
        null, AlertType.ERROR);
      alt.setTimeout(3000);
      owner.display.setCurrent(alt, owner.nextScreen);
      view.releaseData();
    }
    catch(Exception e)
    {
      view.releaseData();
    }
  }
  
  // makes the next progress update abort the loading
  void stop()
  {
    loading = false;
  }

  /**
   * The settings order is fixed: tile, glyph and block counts, maximum page chars, xor key, sprite
   * count and cell count. The steps depend on each other. The tile tables build links and reverse
   * refs, and the glyph tables consume them.
   */
  private void loadData() throws Exception
  {
    MapData.segmentCount = settings[0];
    MapData.pathCount = settings[1];
    MapData.nodeCount = settings[2];
    MapData.keyCountK = settings[3];
    MapLoader.xorKey = settings[4];
    MapData.mapWidth = settings[5];
    MapData.mapHeight = settings[6];

    try
    {
      loadTileTables();
      System.gc();
      
      loadGlyphTables();
      System.gc();
      
      // The reverse refs and their offsets are only needed to resolve glyph chains, so they are
      // dropped here to free memory before the next resources are read.
      MapData.pathPoints = null;
      MapData.vertexFlags = null;
      
      // Palette and tile attribute readers write into slot [type] of these arrays, so the arrays
      // must exist before loadPalette and loadTileAttributes run.
      MapData.zoneIds = new short[4];
      MapData.labelChars = new char[4][];
      MapData.roadTypeCounts = new int[4];
      MapData.labelX = new short[4][];
      MapData.labelY = new short[4][];
      MapData.labelFlags = new short[4][];
      MapData.labelTextOffsets = new short[4][];

      loadPalette();
      loadTileAttributes();
      System.gc();
      Thread.yield();
    
      // readAnimation indexes these by type, so they are created before loadSprites.
      MapData.symbolCounts = new short[4];
      MapData.symbolX = new short[4][];
      MapData.symbolY = new short[4][];
      MapData.symbolTextIndex = new short[4][];
      MapData.labelTextIndex = new short[4][];
      MapData.waypointIds = new short[4][];

      loadStrings();
      loadSprites();
      loadSequences();
      System.gc();
      
      setProgress(99);
    }
    catch(IOException e)
    {
      // Read errors are rethrown as a plain Exception, which run() handles as a release without an
      // alert.
      throw new Exception();
    }
  }

  /**
   * This is the only abort point. Once stop() has cleared loading, the next call throws and
   * unwinds the whole load.
   */
  final void setProgress(int pc) throws Exception
  {
    if(!loading)
      throw new Exception();
    
    owner.progressGauge.setValue(pc);
    Thread.yield();
  }

  void loadTileTables() throws Exception, IOException
  {
    short blockNum;
    short prevIndex;
    short rowRef;
    short tileRef;
    
    InputStream is = owner.getClass().getResourceAsStream("/d/p");
    DataInputStream dis = new DataInputStream(is);
    final int xc = MapData.segmentCount;
    final int bc = MapData.nodeCount;
    short[] tileRefs = MapData.nodeX = new short[xc];
    short[] tileRefOffsets = MapData.nodeY = new short[xc];
    // linkStarts has one extra entry, so the links of tile i are [linkStarts[i], linkStarts[i +
    // 1]).
    short[] tileRefRows = MapData.nodeEdgeStart = new short[xc + 1];
    short[] tilePixelOffsets = MapData.vertexFlags = new short[xc + 1];
    short[] tileIds = MapData.gridRowStart = new short[(MapData.mapHeight >> 8) + 1];
    
    byte[] blkDat = new byte[xc * 2];
    
    MapData.metersPerPixel = dis.readShort();
    dis.read(blkDat);
    decodeShorts(tileRefs, blkDat, xc);
    dis.close();

    is = owner.getClass().getResourceAsStream("/d/q");
    dis = new DataInputStream(is);
    
    dis.read(blkDat);
    decodeShorts(tileRefOffsets, blkDat, xc);
    
    // decrypt the keys, accumulate the positions and remember
    // the first tile of each group of 256 positions
    prevIndex = 0;
    for (rowRef = 0; rowRef < xc; rowRef++)
    {
      tileRefs[rowRef] ^= MapLoader.xorKey;

      tileRefOffsets[rowRef] += prevIndex;
      prevIndex = tileRefOffsets[rowRef];

      // The entry for each group of 256 positions keeps the first tile that reaches it. Zero means
      // unset, which also matches tile 0.
      byte ti = (byte)(prevIndex >> 8);
      if(tileIds[ti] == 0)
        tileIds[ti] = rowRef;
    }

    dis.close();
    
    setProgress(10);

    is = owner.getClass().getResourceAsStream("/d/g");
    dis = new DataInputStream(is);
    // One count byte per tile, turned into running starts. For example, counts 2, 0, 3 give 0, 2,
    // 2, 5.
    is.read(blkDat, 0, xc);
    
    prevIndex = 0;
    for (short i = 0; i < xc; i++)
    {
      tileRefRows[i] = prevIndex;
      prevIndex += blkDat[i];
    }
    
    tileRefRows[xc] = prevIndex;
    
    dis.close();

    is = owner.getClass().getResourceAsStream("/d/h");
    dis = new DataInputStream(is);

    // This copy serves as a write cursor per tile while reverse refs are filled, so tileRefOffsets
    // keeps the start positions.
    short[] tmpOffsets = new short[xc + 1];
    
    is.read(blkDat, 0, xc);
    prevIndex = 0;
    for (short i = 0; i < xc; i++)
    {
      tilePixelOffsets[i] = prevIndex;
      tmpOffsets[i] = prevIndex;
      prevIndex += blkDat[i];
    }
    
    tilePixelOffsets[xc] = prevIndex;
    
    dis.close();

    is = owner.getClass().getResourceAsStream("/d/f");
    dis = new DataInputStream(is);
    
    final short blockCount = dis.readShort();
    
    short[] blockRows = MapData.edgeTargets = new short[blockCount];
    short[] subRefs = MapData.pathPoints = new short[tilePixelOffsets[xc]];

    short[] blkNums = MapData.edgeLabelIds = new short[blockCount];
    
    blkDat = new byte[blockRows.length << 1];
    
    dis.read(blkDat);
    decodeShorts(blockRows, blkDat, blockRows.length);
    
    dis.close();
    
    setProgress(15);

    // turn the relative links into tile indices, keeping their flag bits,
    // and collect the reverse references of each tile
    for(rowRef = 0; rowRef < xc; rowRef++)
    {
      final short lastTileRef = tileRefRows[rowRef + 1];
      
      for(tileRef = tileRefRows[rowRef]; tileRef < lastTileRef; tileRef++)
      {
        final int signFlag = blockRows[tileRef] < 0 ? 0x8000 : 0;
        final int typeFlags = blockRows[tileRef] & 0x6000;
        
        blockRows[tileRef] = (short)(rowRef - (blockRows[tileRef] & 0x1fff));
        blockNum = blockRows[tileRef];
        blockRows[tileRef] |= signFlag | typeFlags;
        
        // Records the current tile as a reverse ref of the tile it links to, appended at that
        // tile's cursor.
        subRefs[tmpOffsets[blockNum]++] = rowRef;
      }
    }
    
    // blockCount here is the value that marks a link as not yet owned by any block.
    // loadGlyphTables overwrites the owned ones.
    for(short i = 0; i < blockCount; i++)
      blkNums[i] = (short)bc;
  }

  void loadGlyphTables() throws Exception, IOException
  {
    final int bc = MapData.nodeCount;
    final int strCount = MapData.pathCount;
    
    InputStream is;
    DataInputStream dis;
    String resName;
    byte[] blkDat = new byte[256];
    
    setProgress(20);
    
    // Pages hold 256 rows each, and the last holds the remainder. For example, 600 glyphs give two
    // full pages plus one of 88 rows. A count that is a multiple of 256 still reads a final page
    // with 0 rows.
    final int pageCount = strCount >> 8;
    
    short[][] strRows = MapData.roadNameOffsets = new short[pageCount + 1][];
    char[][] strPages = MapData.nameChars = new char[pageCount + 1][];
    
    // one buffer of the maximum page size, reused for all pages
    byte[] pageBytes = new byte[MapData.keyCountK * 2];
    
    for (int i = 0; i <= pageCount; i++)
    {
      resName = pageData + i;
      
      is = owner.getClass().getResourceAsStream(resName);

      dis = new DataInputStream(is);
      
      final short rowCount = (i < pageCount) ? 256 : (short)(strCount & 0xff);
      
      strRows[i] = new short[rowCount + 1];
              
      dis.read(blkDat, 0, rowCount);
      
      short sum = 0;
      for (short x = 0; x < rowCount; x++)
      {
        strRows[i][x] = sum;
        sum += blkDat[x];
      }
      
      strRows[i][rowCount] = sum;
      
      // read chars
      final short pageCharCount = dis.readShort();

      strPages[i] = new char[pageCharCount];
      
      // The buffer is sized for the largest page, and only pageCharCount chars of it are decoded.
      dis.read(pageBytes);
      decodeChars(strPages[i], pageBytes, strPages[i].length);
      
      // decrypt string pages
      for (int x = 0; x < strPages[i].length; x++)
      {
        strPages[i][x] ^= MapLoader.xorKey;
      }
      
      dis.close();
    }

    resName = glyphData;
    is = owner.getClass().getResourceAsStream(resName);
    dis = new DataInputStream(is);
    
    short[] blockGlyphs = MapData.routeStart = new short[bc + 1];
    
    final short big = dis.readShort();
    
    short[] glyphTable = MapData.routeNodes = new short[big];
    
    blkDat = new byte[glyphTable.length * 2];
    
    dis.read(blkDat);
    decodeShorts(glyphTable, blkDat, glyphTable.length);
    dis.close();
    
    setProgress(40);

    // A block starts where the top two bits differ from the previous entry's. Starting at 1 means
    // a first entry with top bits 01 does not open a block. The end slot closes the last block.
    blockGlyphs[bc] = big;
    byte blockType = 1;
    int index = 0;
    
    // a new block starts wherever the top two bits change
    for(short i = 0; i < big; i++)
    {
      if((glyphTable[i] >> 14) != blockType)
      {
        blockType = (byte)(glyphTable[i] >> 14);
        blockGlyphs[index++] = i;
      }
    }

    resName = flagData;
    is = owner.getClass().getResourceAsStream(resName);
    dis = new DataInputStream(is);

    byte[] blkFlags = MapData.nodeWeight = new byte[bc + 1];

    // Cache indices start at 1. For example, flags 0, 0x10, 0 give 1, 1, 2. Flagged blocks also
    // lose every bit above the low four.
    short cacheIndex = 1;
    short[] blockCacheIndex = MapData.nameIndex = new short[bc];
    
    dis.read(blkFlags, 0, bc);
    
    dis.close();
    
    // blocks with bit 0x10 set share the previous cache index
    for(int i = 0; i < bc; i++)
    {
      if((blkFlags[i] & 0x10) == 0)
        blockCacheIndex[i] = cacheIndex++;
      else
      {
        blkFlags[i] &= 0xf;
        blockCacheIndex[i] = (short)(cacheIndex - 1);
      }
    }
    
    // Block 0 always gets flags 3, regardless of the resource.
    blkFlags[0] = 3;

    // resolve the glyph references of each block into tile indices
    // and record the block owning each link
    int tile;
    int block;
    int subIndex;
    int tileRef;
    int ref;

    final short[] tileRefs = MapData.edgeTargets;
    final short[] refs = MapData.pathPoints;
    final short[] blockNums = MapData.edgeLabelIds;
    final short[] tileRefRows = MapData.nodeEdgeStart;
    final short[] tilePixelOffsets = MapData.vertexFlags;
    
    // The entries after a block's first glyph form a chain of steps, each replaced by the tile it
    // reaches. The step is stored in glyphTable and becomes the start of the next step.
    for(short i = 0; i < bc; i++)
    {
      tile = blockGlyphs[i];
      tileRef = blockGlyphs[i + 1];
      block = glyphTable[tile] & 0x1fff;

      while(++tile < tileRef)
      {
        subIndex = glyphTable[tile] & 0x1fff;
        short next;
        
        // A step of 8 or more goes through a reverse ref of the current tile, chosen by its low 3
        // bits. The owning link is the one of that tile pointing back here.
        if(subIndex >= 8)
        {
          next = refs[tilePixelOffsets[block] + (subIndex & 7)];
          for(ref = tileRefRows[next]; ref < tileRefRows[next + 1]; ref++)
          {
            if((tileRefs[ref] & 0x1fff) == block)
            {
              blockNums[ref] = i;
              break;
            }
          }
        }
        else
        {
          // A step below 8 picks that link directly from the current tile's own links.
          ref = tileRefRows[block] + subIndex;
          next = (short)(tileRefs[ref] & 0x1fff);
          blockNums[ref] = i;
        }
        
        glyphTable[tile] = next;
        block = next;
      }
    }
  }

  void loadTileAttributes() throws Exception
  {
    setProgress(60);
    
    String name = tileBlockData;

    try
    {
      InputStream is = owner.getClass().getResourceAsStream(name);
      // If this resource is missing, slot 0 stays unset. Read errors are swallowed, but an abort
      // from setProgress still propagates.
      if (is == null)
        return;
      
      DataInputStream dis = new DataInputStream(is);

      final int tiles = 0;
      final short animFrameCount = (short)(MapData.roadTypeCounts[tiles] = dis.readShort());
      
      short[] animIds = MapData.labelX[tiles] = new short[animFrameCount];
      short[] animFlags = MapData.labelY[tiles] = new short[animFrameCount];
      short[] animData = MapData.labelFlags[tiles] = new short[animFrameCount];
      short[] animOffsets = MapData.labelTextOffsets[tiles]
          = new short[animFrameCount + 1];
      
      // Each of the four resources holds animFrameCount big-endian shorts. The last offset entry
      // is left at 0.
      byte[] blkDat = new byte[animFrameCount << 1];
      
      dis.read(blkDat);
      decodeShorts(animOffsets, blkDat, animOffsets.length - 1);
      
      dis.close();

      name = tileIndexData;

      is = owner.getClass().getResourceAsStream(name);
      dis = new DataInputStream(is);
      
      dis.read(blkDat);
      decodeShorts(animIds, blkDat, animFrameCount);
      dis.close();

      name = tileAttrData;
      is = owner.getClass().getResourceAsStream(name);
      dis = new DataInputStream(is);
      
      dis.read(blkDat);
      decodeShorts(animFlags, blkDat, animFrameCount);
      dis.close();

      name = tileFlagData;

      is = owner.getClass().getResourceAsStream(name);
      
      dis = new DataInputStream(is);

      dis.read(blkDat);
      decodeShorts(animData, blkDat, animFrameCount);
      dis.close();

      short lastFrame = -1;
      short nextOffset = 0;
      short prevId = 0;
      short prevFlags = 0;

      // entries with the same offset as the previous one are stored
      // relative to it
      for(int i = 0; i < animFrameCount; i++)
      {
        // Offsets are stored as deltas. Where an offset equals the previous one, the id is
        // relative to the previous id with a bias of 256 and the flags are added. For example,
        // previous id 300 and stored 5 give 49.
        nextOffset = (animData[i] += nextOffset);
        
        if(nextOffset == lastFrame)
        {
          animIds[i] += (prevId - 256);
          animFlags[i] += prevFlags;
        }

        lastFrame = nextOffset;
        prevId = animIds[i];
        prevFlags = animFlags[i];
      }

      setProgress(80);
    }
    catch(IOException ioe)
    {
    }
  }

  void loadStrings() throws Exception
  {
    setProgress(80);
    
    String name = offsetData;
    
    try
    {
      InputStream is = owner.getClass().getResourceAsStream(name);

      if(is == null)
        return;

      DataInputStream dis = new DataInputStream(is);

      final short shapeCount = (short)(MapData.labelCount = dis.readShort());
      
      byte[] blkDat = new byte[shapeCount << 1];
      short[] strOffsets = MapData.symbolFlags = new short[shapeCount];
      short lastPos;
      
      dis.read(blkDat);
      decodeShorts(strOffsets, blkDat, strOffsets.length);

      // offsets are stored as deltas, bit 0x4000 is a flag
      lastPos = 0;
      for(int i = 0; i < shapeCount; i++)
      {
        final short large = (short)(strOffsets[i] & 0x4000);
        strOffsets[i] &= 0x3fff;
        
        strOffsets[i] += lastPos;
        lastPos = strOffsets[i];
        strOffsets[i] |= large;
      }
        
      blkDat = MapData.labelOffsetX = new byte[shapeCount];
      MapData.labelOffsetY = new byte[shapeCount];
      
      dis.read(MapData.labelOffsetX);
      dis.read(MapData.labelOffsetY);
      
      dis.close();
      
      name = lookupData2;

      is = owner.getClass().getResourceAsStream(name);

      dis = new DataInputStream(is);

      final short blockCount = (short)(
        MapData.highlightIndex = dis.readShort());
      
      short[] shapeRows = MapData.cachedIndex = new short[blockCount];
      short[] pageRefs = MapData.edgeCost = new short[shapeCount + 1];

      blkDat = new byte[blockCount];
      
      dis.read(blkDat);
      
      pageRefs[0] = 0;
      
      // a byte of -1 separates the entries of consecutive shapes
      short blockType = 1;
      for (short i = 1; i < blockCount; i++)
      {
        shapeRows[i - 1] = (short)blkDat[i - 1];
        
        if(blkDat[i - 1] == (byte) - 1)
        {
          pageRefs[blockType++] = i;
        }
        else if(shapeRows[i - 1] < 0)
          shapeRows[i - 1] += 0x100;
      }

      pageRefs[shapeCount] = (short)blockCount;
      
      dis.close();
      
      name = stringData;

      is = owner.getClass().getResourceAsStream(name);

      dis = new DataInputStream(is);

      MapData.markerCount = dis.readShort();
      final short stringCount = (short)MapData.markerCount;
      
      MapData.adjacencyCount = dis.readUnsignedByte();
      
      // The name count is a single unsigned byte.
      MapData.labelStrings = new String[MapData.adjacencyCount];
      
      for(int i = 0; i < MapData.labelStrings.length; i++)
        MapData.labelStrings[i] = dis.readUTF();

      short pos = dis.readShort();

      blkDat = new byte[stringCount];
      final short[] shapeIndices = MapData.mapTileData = 
        new short[stringCount + 1];
      
      dis.read(blkDat);
      
      // Label offsets are running sums of one length byte per label, starting at the stored
      // position.
      for(short i = 0; i < stringCount; i++)
      {
        shapeIndices[i] = pos;
        pos += blkDat[i];
      }
      
      shapeIndices[stringCount] = pos;
      
      MapData.stringBytes = new byte[stringCount];
      
      dis.read(MapData.stringBytes);
      
      dis.close();
    }
    catch(IOException ioe)
    {
    }
  }

  void loadSprites() throws Exception
  {
    setProgress(90);
    try
    {
      InputStream is = owner.getClass().getResourceAsStream(spriteData);

      if(is == null)
        return;

      DataInputStream dis = new DataInputStream(is);

      readSprites(dis);
      dis.close();

      is = owner.getClass().getResourceAsStream(animationData);
      
      dis = new DataInputStream(is);
      
      readAnimation(dis, 0);
      dis.close();
    }
    catch(IOException ioe)
    {
    }
  }

  static void readSprites(DataInputStream dis) throws IOException
  {
    final short blocks = dis.readShort();
    MapData.aggregateCount = blocks;
    
    MapData.gridCellIds = new short[blocks + 1];
    MapData.labelBorderColors = new int[blocks];
    MapData.roadWidths = new short[blocks];
    MapData.labelStyles = new short[blocks];
    MapData.labelTextStart = new short[blocks + 1];
    
    byte[] blkDat = new byte[(blocks + 1) << 1];
    
    dis.read(blkDat);
    decodeShorts(MapData.gridCellIds, blkDat, 
      MapData.gridCellIds.length);

    dis.read(blkDat);
    decodeShorts(MapData.labelTextStart, blkDat, 
      MapData.labelTextStart.length);

    blkDat = new byte[blocks << 2];
    
    dis.read(blkDat);
    
    int b = 0;
    int pos = 0;
    
    // 4 bytes per entry, the lower three form the value
    while(b < (blocks << 2))
    {
      MapData.labelBorderColors[pos] = ((blkDat[b + 3] & 0xff) |
        ((blkDat[b + 2] & 0xff) << 8) |
        ((blkDat[b + 1] & 0xff) << 16));
      b += 4;
      pos++;
    }
      
    blkDat = new byte[blocks << 1];
    
    dis.read(blkDat);
    decodeShorts(MapData.roadWidths, blkDat,
      MapData.roadWidths.length);
    
    dis.read(blkDat);
    decodeShorts(MapData.labelStyles, blkDat,
      MapData.labelStyles.length);
    
    // The sprite palette goes to slot 1, and the map palette uses slot 0.
    readPalette(dis, 1);
  }

  static void readAnimation(DataInputStream dis, int type) throws IOException
  {
    final short numFrames = dis.readShort();
    
    MapData.symbolCounts[type] = numFrames;
    
    // With no frames, the arrays of this type stay null.
    if(numFrames > 0)
    {
      MapData.symbolX[type] = new short[numFrames];
      MapData.symbolY[type] = new short[numFrames];
      MapData.symbolTextIndex[type] = new short[numFrames];
      MapData.waypointIds[type] = new short[numFrames];
      MapData.labelTextIndex[type] = new short[numFrames + 1];
      
      byte[] blkDat = new byte[MapData.symbolX[type].length << 1];
      
      dis.read(blkDat);
      decodeShorts(MapData.symbolX[type], blkDat,
        MapData.symbolX[type].length);
      
      dis.read(blkDat);
      decodeShorts(MapData.symbolY[type], blkDat,
        MapData.symbolY[type].length);
      
      dis.read(blkDat);
      decodeShorts(MapData.symbolTextIndex[type], blkDat,
        MapData.symbolTextIndex[type].length);
      
      dis.read(blkDat);
      decodeShorts(MapData.labelTextIndex[type], blkDat,
        MapData.labelTextIndex[type].length - 1);
      
      // The final offset is stored after the others, so the list has numFrames + 1 entries.
      MapData.labelTextIndex[type][MapData.labelTextIndex[type].length - 1]
          = dis.readShort();
      
      dis.read(blkDat);
      decodeShorts(MapData.waypointIds[type], blkDat,
        MapData.waypointIds[type].length);
    }
  }
  
  void loadPalette() throws IOException
  {
    String name = lookupData;

    final InputStream is = owner.getClass().getResourceAsStream(name);

    DataInputStream dis = new DataInputStream(is);

    readPalette(dis, 0);
    
    dis.close();
  }

  static void readPalette(DataInputStream dis, int type) throws IOException
  {
    final short maxPalette = dis.readShort();
    
    MapData.zoneIds[type] = maxPalette;

    // maxPalette big-endian chars.
    byte[] chars = new byte[maxPalette << 1];
    MapData.labelChars[type] = new char[maxPalette];

    dis.read(chars);
    decodeChars(MapData.labelChars[type], chars,
      MapData.labelChars[type].length);
  }
  
  void loadSequences()
  {
    MapData.backgroundLines = new short[3][];
    MapData.backgroundStarts = new short[3][];
    MapData.layerCounts = new short[3];
    
    try
    {
      InputStream is;
      DataInputStream dis;

      final String[] resources =
      {
        sequenceIndexData, sequenceData
      };
      
      // sequenceData is read first into slot 1, then sequenceIndexData into slot 0. If either is
      // missing, loading stops there and later slots stay null.
      for (int i = 1; i >= 0; i--)
      {
        is = owner.getClass().getResourceAsStream(resources[i]);
        
        if(is == null)
          return;
        
        dis = new DataInputStream(is);
  
        readSequence(dis, i);
        dis.close();
      }
    }
    catch(IOException ioe)
    {
    }
  }
  
  static void readSequence(DataInputStream dis, int type) throws IOException
  {
    short blockCount = dis.readShort();

    byte[] blkDat = new byte[blockCount << 1];
    MapData.backgroundLines[type] = new short[blockCount];
    
    dis.read(blkDat);
    decodeShorts(MapData.backgroundLines[type], blkDat, blockCount);
    
    blockCount = MapData.layerCounts[type] = dis.readShort();

    blkDat = new byte[blockCount << 1];
    MapData.backgroundStarts[type] = new short[blockCount];
    
    dis.read(blkDat);
    decodeShorts(MapData.backgroundStarts[type], blkDat, blockCount);
  }

  // big-endian byte pairs to shorts
  static void decodeShorts(short[] dest, byte[] src, int len)
  {
    for (int i = 0; i < len; i++)
    {
      dest[i] = (short)((
        (src[i << 1] << 8) |
        (src[(i << 1) | 1] & 0xff)) & 0xffff);
    }
  }

  // big-endian byte pairs to chars
  static void decodeChars(char[] dest, byte[] src, int len)
  {
    for (int i = 0; i < len; i++)
    {
      dest[i] = (char)((
        (src[i << 1] << 8) |
        (src[(i << 1) | 1] & 0xff)) & 0xffff);
    }
  }

  /**
   * Set from settings[4] before any resource is read, and applied to tile keys and string chars.
   */
  static int xorKey;
  
  final static String tileBlockData = "/d/a";
  final static String tileFlagData = "/d/b";
  final static String tileIndexData = "/d/c";
  final static String tileAttrData = "/d/d";
  final static String unusedData = "/d/e";
  final static String shapeData = "/d/f";
  final static String rowOffsetData = "/d/g";
  final static String columnOffsetData = "/d/h";
  final static String spriteData = "/d/i";
  final static String glyphData = "/d/j";
  final static String flagData = "/d/k";
  final static String sequenceIndexData = "/d/l";
  final static String sequenceData = "/d/m";
  final static String animationData = "/d/n";
  final static String lookupData = "/d/o";
  final static String widthData = "/d/p";
  final static String heightData = "/d/q";
  final static String stringData = "/d/r";
  final static String offsetData = "/d/s";
  final static String lookupData2 = "/d/t";
  final static String pageData = "/d/u";
}
