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
  private int[] counts;
  volatile boolean loading;
  
  public MapLoader(msrt mid, MapData md, int[] counts)
  {
    owner = mid;
    view = md;
    
    this.counts = counts;
    loading = true;
  }

  /**
   * Only a full load shows the map. Running out of memory shows an error alert for 3 seconds and
   * then mainMenu. Any other failure, including an abort through stop(), releases the map data
   * silently.
   */
  public void run()
  {
    try
    {
      loadData();
      // initialize runs before the map is shown, so the view is never displayed with half-built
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
      owner.display.setCurrent(alt, owner.mainMenu);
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
   * The counts order is fixed: node, street name and street counts, maximum page chars, xor key,
   * map width and map height. The steps depend on each other. The graph builds edges and reverse
   * refs, and the streets consume them.
   */
  private void loadData() throws Exception
  {
    MapData.nodeCount = counts[0];
    MapData.streetNameCount = counts[1];
    MapData.streetCount = counts[2];
    MapData.maxPageChars = counts[3];
    MapLoader.xorKey = counts[4];
    MapData.mapWidth = counts[5];
    MapData.mapHeight = counts[6];

    try
    {
      loadGraph();
      System.gc();
      
      loadStreets();
      System.gc();
      
      // The reverse refs and their offsets are only needed to resolve street chains, so they are
      // dropped here to free memory before the next resources are read.
      MapData.inEdgeSources = null;
      MapData.inEdgeStart = null;
      
      // Char table and label readers write into slot [cls] of these arrays, so the arrays
      // must exist before loadBaseText and loadLabels run.
      MapData.textLengths = new short[4];
      MapData.classText = new char[4][];
      MapData.labelCounts = new int[4];
      MapData.labelX = new short[4][];
      MapData.labelY = new short[4][];
      MapData.labelStreets = new short[4][];
      MapData.labelTextOffsets = new short[4][];

      loadBaseText();
      loadLabels();
      System.gc();
      Thread.yield();
    
      // readObjectTable indexes these by class, so they are created before loadCategoriesAndObjects.
      MapData.objectCounts = new short[4];
      MapData.objectX = new short[4][];
      MapData.objectY = new short[4][];
      MapData.objectCategories = new short[4][];
      MapData.objectNameStart = new short[4][];
      MapData.objectServerIds = new short[4][];

      loadPoints();
      loadCategoriesAndObjects();
      loadPolylines();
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

  void loadGraph() throws Exception, IOException
  {
    short target;
    short runningSum;
    short node;
    short edge;
    
    InputStream is = owner.getClass().getResourceAsStream("/d/p");
    DataInputStream dis = new DataInputStream(is);
    final int nodeCount = MapData.nodeCount;
    final int streetCount = MapData.streetCount;
    short[] xs = MapData.nodeX = new short[nodeCount];
    short[] ys = MapData.nodeY = new short[nodeCount];
    // edgeStart has one extra entry, so the edges of node i are [edgeStart[i], edgeStart[i +
    // 1]).
    short[] outStart = MapData.edgeStart = new short[nodeCount + 1];
    short[] inStart = MapData.inEdgeStart = new short[nodeCount + 1];
    short[] rows = MapData.rowStarts = new short[(MapData.mapHeight >> 8) + 1];
    
    byte[] blkDat = new byte[nodeCount * 2];
    
    MapData.metersPerPixel = dis.readShort();
    dis.read(blkDat);
    decodeShorts(xs, blkDat, nodeCount);
    dis.close();

    is = owner.getClass().getResourceAsStream("/d/q");
    dis = new DataInputStream(is);
    
    dis.read(blkDat);
    decodeShorts(ys, blkDat, nodeCount);
    
    // decrypt the x values, accumulate the y positions and remember
    // the first node of each group of 256 positions
    runningSum = 0;
    for (node = 0; node < nodeCount; node++)
    {
      xs[node] ^= MapLoader.xorKey;

      ys[node] += runningSum;
      runningSum = ys[node];

      // The entry for each group of 256 positions keeps the first node that reaches it. Zero means
      // unset, which also matches node 0.
      byte row = (byte)(runningSum >> 8);
      if(rows[row] == 0)
        rows[row] = node;
    }

    dis.close();
    
    setProgress(10);

    is = owner.getClass().getResourceAsStream("/d/g");
    dis = new DataInputStream(is);
    // One count byte per node, turned into running starts. For example, counts 2, 0, 3 give 0, 2,
    // 2, 5.
    is.read(blkDat, 0, nodeCount);
    
    runningSum = 0;
    for (short i = 0; i < nodeCount; i++)
    {
      outStart[i] = runningSum;
      runningSum += blkDat[i];
    }
    
    outStart[nodeCount] = runningSum;
    
    dis.close();

    is = owner.getClass().getResourceAsStream("/d/h");
    dis = new DataInputStream(is);

    // This copy serves as a write cursor per node while reverse refs are filled, so inStart
    // keeps the start positions.
    short[] inNext = new short[nodeCount + 1];
    
    is.read(blkDat, 0, nodeCount);
    runningSum = 0;
    for (short i = 0; i < nodeCount; i++)
    {
      inStart[i] = runningSum;
      inNext[i] = runningSum;
      runningSum += blkDat[i];
    }
    
    inStart[nodeCount] = runningSum;
    
    dis.close();

    is = owner.getClass().getResourceAsStream("/d/f");
    dis = new DataInputStream(is);
    
    final short edgeTotal = dis.readShort();
    
    short[] targets = MapData.edgeTargets = new short[edgeTotal];
    short[] sources = MapData.inEdgeSources = new short[inStart[nodeCount]];

    short[] streets = MapData.edgeStreets = new short[edgeTotal];
    
    blkDat = new byte[targets.length << 1];
    
    dis.read(blkDat);
    decodeShorts(targets, blkDat, targets.length);
    
    dis.close();
    
    setProgress(15);

    // turn the relative edges into node indices, keeping their flag bits,
    // and collect the reverse references of each node
    for(node = 0; node < nodeCount; node++)
    {
      final short endEdge = outStart[node + 1];
      
      for(edge = outStart[node]; edge < endEdge; edge++)
      {
        final int signFlag = targets[edge] < 0 ? 0x8000 : 0;
        final int typeFlags = targets[edge] & 0x6000;
        
        targets[edge] = (short)(node - (targets[edge] & 0x1fff));
        target = targets[edge];
        targets[edge] |= signFlag | typeFlags;
        
        // Records the current node as a reverse ref of the node it links to, appended at that
        // node's cursor.
        sources[inNext[target]++] = node;
      }
    }
    
    // streetCount here is the value that marks an edge as not yet owned by any street.
    // loadStreets overwrites the owned ones.
    for(short i = 0; i < edgeTotal; i++)
      streets[i] = (short)streetCount;
  }

  void loadStreets() throws Exception, IOException
  {
    final int streetCount = MapData.streetCount;
    final int nameCount = MapData.streetNameCount;
    
    InputStream is;
    DataInputStream dis;
    String resName;
    byte[] blkDat = new byte[256];
    
    setProgress(20);
    
    // Pages hold 256 rows each, and the last holds the remainder. For example, 600 names give two
    // full pages plus one of 88 rows. A count that is a multiple of 256 still reads a final page
    // with 0 rows.
    final int pageCount = nameCount >> 8;
    
    short[][] offsets = MapData.nameOffsets = new short[pageCount + 1][];
    char[][] pageChars = MapData.nameChars = new char[pageCount + 1][];
    
    // one buffer of the maximum page size, reused for all pages
    byte[] pageBytes = new byte[MapData.maxPageChars * 2];
    
    for (int i = 0; i <= pageCount; i++)
    {
      resName = streetNameData + i;
      
      is = owner.getClass().getResourceAsStream(resName);

      dis = new DataInputStream(is);
      
      final short entryCount = (i < pageCount) ? 256 : (short)(nameCount & 0xff);
      
      offsets[i] = new short[entryCount + 1];
              
      dis.read(blkDat, 0, entryCount);
      
      short sum = 0;
      for (short x = 0; x < entryCount; x++)
      {
        offsets[i][x] = sum;
        sum += blkDat[x];
      }
      
      offsets[i][entryCount] = sum;
      
      // read chars
      final short pageCharCount = dis.readShort();

      pageChars[i] = new char[pageCharCount];
      
      // The buffer is sized for the largest page, and only pageCharCount chars of it are decoded.
      dis.read(pageBytes);
      decodeChars(pageChars[i], pageBytes, pageChars[i].length);
      
      // decrypt string pages
      for (int x = 0; x < pageChars[i].length; x++)
      {
        pageChars[i][x] ^= MapLoader.xorKey;
      }
      
      dis.close();
    }

    resName = streetData;
    is = owner.getClass().getResourceAsStream(resName);
    dis = new DataInputStream(is);
    
    short[] streetStarts = MapData.streetStart = new short[streetCount + 1];
    
    final short nodeTotal = dis.readShort();
    
    short[] nodes = MapData.streetNodes = new short[nodeTotal];
    
    blkDat = new byte[nodes.length * 2];
    
    dis.read(blkDat);
    decodeShorts(nodes, blkDat, nodes.length);
    dis.close();
    
    setProgress(40);

    // A street starts where the top two bits differ from the previous entry's. Starting at 1 means
    // a first entry with top bits 01 does not open a street. The end slot closes the last street.
    streetStarts[streetCount] = nodeTotal;
    byte topBits = 1;
    int streetIndex = 0;
    
    // a new street starts wherever the top two bits change
    for(short i = 0; i < nodeTotal; i++)
    {
      if((nodes[i] >> 14) != topBits)
      {
        topBits = (byte)(nodes[i] >> 14);
        streetStarts[streetIndex++] = i;
      }
    }

    resName = streetClassData;
    is = owner.getClass().getResourceAsStream(resName);
    dis = new DataInputStream(is);

    byte[] classes = MapData.streetClass = new byte[streetCount + 1];

    // Name ids start at 1. For example, flags 0, 0x10, 0 give 1, 1, 2. Flagged streets also
    // lose every bit above the low four.
    short nameId = 1;
    short[] nameIds = MapData.streetNameIds = new short[streetCount];
    
    dis.read(classes, 0, streetCount);
    
    dis.close();
    
    // streets with bit 0x10 set share the previous name id
    for(int i = 0; i < streetCount; i++)
    {
      if((classes[i] & 0x10) == 0)
        nameIds[i] = nameId++;
      else
      {
        classes[i] &= 0xf;
        nameIds[i] = (short)(nameId - 1);
      }
    }
    
    // Street 0 always gets class 3, regardless of the resource.
    classes[0] = 3;

    // resolve the steps of each street into node indices
    // and record the street owning each edge
    int nodeEntry;
    int currentNode;
    int stepValue;
    int endEntry;
    int edgeIndex;

    final short[] targets = MapData.edgeTargets;
    final short[] sources = MapData.inEdgeSources;
    final short[] edgeStreets = MapData.edgeStreets;
    final short[] outStart = MapData.edgeStart;
    final short[] inStart = MapData.inEdgeStart;
    
    // The entries after a street's first node form a chain of steps, each replaced by the node it
    // reaches. The step is stored in nodes and becomes the start of the next step.
    for(short i = 0; i < streetCount; i++)
    {
      nodeEntry = streetStarts[i];
      endEntry = streetStarts[i + 1];
      currentNode = nodes[nodeEntry] & 0x1fff;

      while(++nodeEntry < endEntry)
      {
        stepValue = nodes[nodeEntry] & 0x1fff;
        short next;
        
        // A step of 8 or more goes through a reverse ref of the current node, chosen by its low 3
        // bits. The owning edge is the one of that node pointing back here.
        if(stepValue >= 8)
        {
          next = sources[inStart[currentNode] + (stepValue & 7)];
          for(edgeIndex = outStart[next]; edgeIndex < outStart[next + 1]; edgeIndex++)
          {
            if((targets[edgeIndex] & 0x1fff) == currentNode)
            {
              edgeStreets[edgeIndex] = i;
              break;
            }
          }
        }
        else
        {
          // A step below 8 picks that edge directly from the current node's own edges.
          edgeIndex = outStart[currentNode] + stepValue;
          next = (short)(targets[edgeIndex] & 0x1fff);
          edgeStreets[edgeIndex] = i;
        }
        
        nodes[nodeEntry] = next;
        currentNode = next;
      }
    }
  }

  void loadLabels() throws Exception
  {
    setProgress(60);
    
    String name = labelTextData;

    try
    {
      InputStream is = owner.getClass().getResourceAsStream(name);
      // If this resource is missing, slot 0 stays unset. Read errors are swallowed, but an abort
      // from setProgress still propagates.
      if (is == null)
        return;
      
      DataInputStream dis = new DataInputStream(is);

      final int cls = 0;
      final short count = (short)(MapData.labelCounts[cls] = dis.readShort());
      
      short[] xs = MapData.labelX[cls] = new short[count];
      short[] ys = MapData.labelY[cls] = new short[count];
      short[] streets = MapData.labelStreets[cls] = new short[count];
      short[] textPos = MapData.labelTextOffsets[cls]
          = new short[count + 1];
      
      // Each of the four resources holds count big-endian shorts. The last offset entry
      // is left at 0.
      byte[] blkDat = new byte[count << 1];
      
      dis.read(blkDat);
      decodeShorts(textPos, blkDat, textPos.length - 1);
      
      dis.close();

      name = labelXData;

      is = owner.getClass().getResourceAsStream(name);
      dis = new DataInputStream(is);
      
      dis.read(blkDat);
      decodeShorts(xs, blkDat, count);
      dis.close();

      name = labelYData;
      is = owner.getClass().getResourceAsStream(name);
      dis = new DataInputStream(is);
      
      dis.read(blkDat);
      decodeShorts(ys, blkDat, count);
      dis.close();

      name = labelStreetData;

      is = owner.getClass().getResourceAsStream(name);
      
      dis = new DataInputStream(is);

      dis.read(blkDat);
      decodeShorts(streets, blkDat, count);
      dis.close();

      short prevStreet = -1;
      short street = 0;
      short prevX = 0;
      short prevY = 0;

      // entries on the same street as the previous one are stored
      // relative to it
      for(int i = 0; i < count; i++)
      {
        // Streets are stored as deltas. Where a street equals the previous one, x is
        // relative to the previous x with a bias of 256 and y is added. For example,
        // previous x 300 and stored 5 give 49.
        street = (streets[i] += street);
        
        if(street == prevStreet)
        {
          xs[i] += (prevX - 256);
          ys[i] += prevY;
        }

        prevStreet = street;
        prevX = xs[i];
        prevY = ys[i];
      }

      setProgress(80);
    }
    catch(IOException ioe)
    {
    }
  }

  void loadPoints() throws Exception
  {
    setProgress(80);
    
    String name = pointData;
    
    try
    {
      InputStream is = owner.getClass().getResourceAsStream(name);

      if(is == null)
        return;

      DataInputStream dis = new DataInputStream(is);

      final short pointTotal = (short)(MapData.pointCount = dis.readShort());
      
      byte[] blkDat = new byte[pointTotal << 1];
      short[] nodes = MapData.pointNodes = new short[pointTotal];
      short nodeSum;
      
      dis.read(blkDat);
      decodeShorts(nodes, blkDat, nodes.length);

      // nodes are stored as deltas, bit 0x4000 is a flag
      nodeSum = 0;
      for(int i = 0; i < pointTotal; i++)
      {
        final short flagBit = (short)(nodes[i] & 0x4000);
        nodes[i] &= 0x3fff;
        
        nodes[i] += nodeSum;
        nodeSum = nodes[i];
        nodes[i] |= flagBit;
      }
        
      blkDat = MapData.labelOffsetX = new byte[pointTotal];
      MapData.labelOffsetY = new byte[pointTotal];
      
      dis.read(MapData.labelOffsetX);
      dis.read(MapData.labelOffsetY);
      
      dis.close();
      
      name = pointStepData;

      is = owner.getClass().getResourceAsStream(name);

      dis = new DataInputStream(is);

      final short stepCount = (short)(
        MapData.pointStepCount = dis.readShort());
      
      short[] steps = MapData.pointSteps = new short[stepCount];
      short[] stepStart = MapData.pointStepStart = new short[pointTotal + 1];

      blkDat = new byte[stepCount];
      
      dis.read(blkDat);
      
      stepStart[0] = 0;
      
      // a byte of -1 separates the entries of consecutive points
      short point = 1;
      for (short i = 1; i < stepCount; i++)
      {
        steps[i - 1] = (short)blkDat[i - 1];
        
        if(blkDat[i - 1] == (byte) - 1)
        {
          stepStart[point++] = i;
        }
        else if(steps[i - 1] < 0)
          steps[i - 1] += 0x100;
      }

      stepStart[pointTotal] = (short)stepCount;
      
      dis.close();
      
      name = pointNameData;

      is = owner.getClass().getResourceAsStream(name);

      dis = new DataInputStream(is);

      MapData.pointNameCount = dis.readShort();
      final short nameCount = (short)MapData.pointNameCount;
      
      MapData.kindCount = dis.readUnsignedByte();
      
      // The kind count is a single unsigned byte.
      MapData.kindNames = new String[MapData.kindCount];
      
      for(int i = 0; i < MapData.kindNames.length; i++)
        MapData.kindNames[i] = dis.readUTF();

      short pos = dis.readShort();

      blkDat = new byte[nameCount];
      final short[] nameStart = MapData.pointNameStart = 
        new short[nameCount + 1];
      
      dis.read(blkDat);
      
      // Name offsets are running sums of one length byte per name, starting at the stored
      // position.
      for(short i = 0; i < nameCount; i++)
      {
        nameStart[i] = pos;
        pos += blkDat[i];
      }
      
      nameStart[nameCount] = pos;
      
      MapData.pointNameKinds = new byte[nameCount];
      
      dis.read(MapData.pointNameKinds);
      
      dis.close();
    }
    catch(IOException ioe)
    {
    }
  }

  void loadCategoriesAndObjects() throws Exception
  {
    setProgress(90);
    try
    {
      InputStream is = owner.getClass().getResourceAsStream(categoryData);

      if(is == null)
        return;

      DataInputStream dis = new DataInputStream(is);

      readCategoryTable(dis);
      dis.close();

      is = owner.getClass().getResourceAsStream(objectData);
      
      dis = new DataInputStream(is);
      
      readObjectTable(dis, 0);
      dis.close();
    }
    catch(IOException ioe)
    {
    }
  }

  static void readCategoryTable(DataInputStream dis) throws IOException
  {
    final short count = dis.readShort();
    MapData.categoryCount = count;
    
    MapData.categoryNameStart = new short[count + 1];
    MapData.categoryColors = new int[count];
    MapData.categoryParent = new short[count];
    MapData.categoryFlags = new short[count];
    MapData.categoryTextStart = new short[count + 1];
    
    byte[] blkDat = new byte[(count + 1) << 1];
    
    dis.read(blkDat);
    decodeShorts(MapData.categoryNameStart, blkDat, 
      MapData.categoryNameStart.length);

    dis.read(blkDat);
    decodeShorts(MapData.categoryTextStart, blkDat, 
      MapData.categoryTextStart.length);

    blkDat = new byte[count << 2];
    
    dis.read(blkDat);
    
    int byteIndex = 0;
    int category = 0;
    
    // 4 bytes per entry, the lower three form the colour
    while(byteIndex < (count << 2))
    {
      MapData.categoryColors[category] = ((blkDat[byteIndex + 3] & 0xff) |
        ((blkDat[byteIndex + 2] & 0xff) << 8) |
        ((blkDat[byteIndex + 1] & 0xff) << 16));
      byteIndex += 4;
      category++;
    }
      
    blkDat = new byte[count << 1];
    
    dis.read(blkDat);
    decodeShorts(MapData.categoryParent, blkDat,
      MapData.categoryParent.length);
    
    dis.read(blkDat);
    decodeShorts(MapData.categoryFlags, blkDat,
      MapData.categoryFlags.length);
    
    // The category texts go to char table 1, and the map texts use table 0.
    readCharTable(dis, 1);
  }

  static void readObjectTable(DataInputStream dis, int cls) throws IOException
  {
    final short count = dis.readShort();
    
    MapData.objectCounts[cls] = count;
    
    // With no objects, the arrays of this class stay null.
    if(count > 0)
    {
      MapData.objectX[cls] = new short[count];
      MapData.objectY[cls] = new short[count];
      MapData.objectCategories[cls] = new short[count];
      MapData.objectServerIds[cls] = new short[count];
      MapData.objectNameStart[cls] = new short[count + 1];
      
      byte[] blkDat = new byte[MapData.objectX[cls].length << 1];
      
      dis.read(blkDat);
      decodeShorts(MapData.objectX[cls], blkDat,
        MapData.objectX[cls].length);
      
      dis.read(blkDat);
      decodeShorts(MapData.objectY[cls], blkDat,
        MapData.objectY[cls].length);
      
      dis.read(blkDat);
      decodeShorts(MapData.objectCategories[cls], blkDat,
        MapData.objectCategories[cls].length);
      
      dis.read(blkDat);
      decodeShorts(MapData.objectNameStart[cls], blkDat,
        MapData.objectNameStart[cls].length - 1);
      
      // The final offset is stored after the others, so the list has count + 1 entries.
      MapData.objectNameStart[cls][MapData.objectNameStart[cls].length - 1]
          = dis.readShort();
      
      dis.read(blkDat);
      decodeShorts(MapData.objectServerIds[cls], blkDat,
        MapData.objectServerIds[cls].length);
    }
  }
  
  void loadBaseText() throws IOException
  {
    String name = baseTextData;

    final InputStream is = owner.getClass().getResourceAsStream(name);

    DataInputStream dis = new DataInputStream(is);

    readCharTable(dis, 0);
    
    dis.close();
  }

  static void readCharTable(DataInputStream dis, int cls) throws IOException
  {
    final short length = dis.readShort();
    
    MapData.textLengths[cls] = length;

    // length big-endian chars.
    byte[] chars = new byte[length << 1];
    MapData.classText[cls] = new char[length];

    dis.read(chars);
    decodeChars(MapData.classText[cls], chars,
      MapData.classText[cls].length);
  }
  
  void loadPolylines()
  {
    MapData.polylineData = new short[3][];
    MapData.polylineLengths = new short[3][];
    MapData.polylineCounts = new short[3];
    
    try
    {
      InputStream is;
      DataInputStream dis;

      final String[] resources =
      {
        backgroundData, overviewData
      };
      
      // overviewData is read first into slot 1, then backgroundData into slot 0. If either is
      // missing, loading stops there and later slots stay null.
      for (int i = 1; i >= 0; i--)
      {
        is = owner.getClass().getResourceAsStream(resources[i]);
        
        if(is == null)
          return;
        
        dis = new DataInputStream(is);
  
        readPolylineLayer(dis, i);
        dis.close();
      }
    }
    catch(IOException ioe)
    {
    }
  }
  
  static void readPolylineLayer(DataInputStream dis, int layer) throws IOException
  {
    short count = dis.readShort();

    byte[] blkDat = new byte[count << 1];
    MapData.polylineData[layer] = new short[count];
    
    dis.read(blkDat);
    decodeShorts(MapData.polylineData[layer], blkDat, count);
    
    count = MapData.polylineCounts[layer] = dis.readShort();

    blkDat = new byte[count << 1];
    MapData.polylineLengths[layer] = new short[count];
    
    dis.read(blkDat);
    decodeShorts(MapData.polylineLengths[layer], blkDat, count);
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
   * Set from counts[4] before any resource is read, and applied to node x values and name chars.
   */
  static int xorKey;
  
  final static String labelTextData = "/d/a";
  final static String labelStreetData = "/d/b";
  final static String labelXData = "/d/c";
  final static String labelYData = "/d/d";
  final static String unusedData = "/d/e";
  final static String edgeData = "/d/f";
  final static String outEdgeCountData = "/d/g";
  final static String inEdgeCountData = "/d/h";
  final static String categoryData = "/d/i";
  final static String streetData = "/d/j";
  final static String streetClassData = "/d/k";
  final static String backgroundData = "/d/l";
  final static String overviewData = "/d/m";
  final static String objectData = "/d/n";
  final static String baseTextData = "/d/o";
  final static String nodeXData = "/d/p";
  final static String nodeYData = "/d/q";
  final static String pointNameData = "/d/r";
  final static String pointData = "/d/s";
  final static String pointStepData = "/d/t";
  final static String streetNameData = "/d/u";
}
