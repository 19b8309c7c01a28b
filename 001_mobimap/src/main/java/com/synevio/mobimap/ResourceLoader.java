package com.synevio.mobimap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Loads the map data resources from the jar and builds the static tables of
 * MapCanvas in memory.
 */
public class ResourceLoader implements Runnable  {

    msrt midlet;
    MapCanvas data;

    private int[] params;
    volatile boolean loading;
    static int xorKey;
    static final String tileIndexRes = "/d/a";
    static final String tileLinkRes = "/d/b";
    static final String tileTopRes = "/d/c";
    static final String tileBottomRes = "/d/d";
    static final String spareDataRes = "/d/e";
    static final String nodeDataRes = "/d/f";
    static final String tileSizeRes = "/d/g";
    static final String tileOffsetRes = "/d/h";
    static final String dataBlockIRes = "/d/i";
    static final String edgeDataRes = "/d/j";
    static final String flagDataRes = "/d/k";
    static final String skipTableBRes = "/d/l";
    static final String skipTableARes = "/d/m";
    static final String altDataNRes = "/d/n";
    static final String sizeDataORes = "/d/o";
    static final String baseDataPRes = "/d/p";
    static final String deltaDataQRes = "/d/q";
    static final String stringTableRes = "/d/r";
    static final String pairDataSRes = "/d/s";
    static final String tableDataTRes = "/d/t";
    static final String chunkDataURes = "/d/u";

    /**
     * Creates a loader for the given map canvas; params holds the table sizes
     * and the xor key.
     */
    public ResourceLoader(msrt midlet, MapCanvas data, int[] params) {
        this.midlet = midlet;
        this.data = data;
        this.params = params;
        loading = true;
    }

    // run and load all resources
    public void run() {
        try {
            loadAll();
            data.initBuffers();
            midlet.display.setCurrent(data);
        } catch (OutOfMemoryError err) {
            Alert alert = new Alert(msrt.strings[17], msrt.strings[9], null, AlertType.ERROR);
            alert.setTimeout(3000);
            midlet.display.setCurrent(alert, midlet.mainMenu);
            // Partly loaded tables are freed whether memory ran out or the load was cancelled.
            data.releaseResources();
        } catch (Exception e) {
            data.releaseResources();
        }
    }

    void cancel() {
        loading = false;
    }

    // loads all data arrays from the resources into MapCanvas
    private void loadAll() throws Exception {

        MapCanvas.nodeCount = params[0];
        MapCanvas.edgeCount = params[1];
        MapCanvas.labelCount = params[2];
        MapCanvas.nameCount = params[3];
        xorKey = params[4];
        MapCanvas.mapWidth = params[5];
        MapCanvas.mapHeight = params[6];
        try {
            loadBaseTables();
            System.gc();
            loadChunks();
            System.gc();
            MapCanvas.nodeLinks = new short[4];
            MapCanvas.itemData = new char[4][];
            MapCanvas.typeCounts = new int[4];
            MapCanvas.labelX = new short[4][];
            MapCanvas.labelY = new short[4][];
            MapCanvas.labelNodes = new short[4][];
            MapCanvas.labelTextPos = new short[4][];
            loadSizeData();
            loadTileLinks();
            System.gc();
            Thread.yield();
            MapCanvas.iconCounts = new short[4];
            MapCanvas.iconX = new short[4][];
            MapCanvas.iconY = new short[4][];
            MapCanvas.iconNodes = new short[4][];
            MapCanvas.itemIndexes = new short[4][];
            MapCanvas.iconData = new short[4][];
            loadStrings();
            loadBlocks();
            loadSkipTables();
            System.gc();
            setProgress(99);

        } catch (IOException e) {
            // IOExceptions become a plain Exception so run treats them like a cancel.
            throw new Exception();
        }
    }

    // update loading progress; aborts the load once cancelled
    final void setProgress(int progress) throws Exception {
        // Cancelling only takes effect at the next progress update.
        if (loading == false)
            throw new Exception();
        midlet.progressGauge.setValue(progress);
        Thread.yield();
    }

    void loadBaseTables() throws IOException, Exception {
        int i;
        // load base pathCount table
        InputStream is = midlet.getClass().getResourceAsStream(baseDataPRes);
        DataInputStream in = new DataInputStream(is);
        int pathCount = MapCanvas.nodeCount;
        int labelCount = MapCanvas.labelCount;
        short[] xc = MapCanvas.nodeX = new short[pathCount];
        short[] yc = MapCanvas.nodeY = new short[pathCount];
        short[] ncc = MapCanvas.edgeStart = new short[pathCount + 1];
        short[] nco = MapCanvas.nodeRows = new short[pathCount + 1];
        MapCanvas.rowStarts = new short[(MapCanvas.mapHeight >> 8) + 1];

        byte[] tmp = new byte[pathCount * 2];
        MapCanvas.metersPerPixel = in.readShort();
        in.readFully(tmp);
        decodeShorts(xc, tmp, pathCount);

        in.close();

        is = midlet.getClass().getResourceAsStream(deltaDataQRes);
        in = new DataInputStream(is);
        in.readFully(tmp);
        decodeShorts(yc, tmp, pathCount);
        int t = 0;
        short j = 0;
        // x is xor-ed with the key, y is stored as deltas
        for (i = 0; i < pathCount; i++) {
            // Only x is xor-ed here; y becomes absolute by adding the running sum of the stored
            // deltas.
            xc[i] ^= xorKey;
            t += yc[i];
            yc[i] = (short) t;
            // Nodes are sorted by y, so rowIndex[y >> 8] keeps the first node in each 256-pixel
            // band; index 0 also means an empty band, so node 0 cannot be told apart.
            j = (short) (yc[i] >> 8);
            if (MapCanvas.rowStarts[j] == 0)
                MapCanvas.rowStarts[j] = (short) i;
        }
        in.close();
        setProgress(10);
        is = midlet.getClass().getResourceAsStream(tileSizeRes);
        in = new DataInputStream(is);
        in.readFully(tmp, 0, pathCount);
        int freeStart = 0;
        for (i = 0; i < pathCount; i++) {
            // Prefix sums of the per-node counts: counts 2,0,3 give starts 0,2,2 and a final end
            // of 5, so node i owns range [ncc[i], ncc[i+1]).
            ncc[i] = (short) freeStart;
            freeStart += tmp[i];
        }
        ncc[i] = (short) freeStart;
        in.close();
        is = midlet.getClass().getResourceAsStream(tileOffsetRes);
        in = new DataInputStream(is);
        // nptr starts as a copy of the edgeWeights offsets and is advanced as each incoming link
        // is written, filling each node's slot range in order.
        short[] nptr = new short[pathCount + 1];
        in.readFully(tmp, 0, pathCount);
        int t1 = 0;
        for (i = 0; i < pathCount; i++) {
            nco[i] = (short) t1;
            nptr[i] = (short) t1;
            t1 += tmp[i];
        }
        nco[i] = (short) t1;
        in.close();

        is = midlet.getClass().getResourceAsStream(nodeDataRes);
        in = new DataInputStream(is);
        short edCount = in.readShort();
        short[] xcn = MapCanvas.edgeWeights = new short[edCount];
        short[] fromConn = MapCanvas.edgeLengths = new short[nco[pathCount]];
        short[] xct = MapCanvas.edgeStyles = new short[edCount];

        tmp = new byte[edCount * 2];
        in.readFully(tmp);
        decodeShorts(xcn, tmp, edCount);
        in.close();
        setProgress(15);

        int f = 0, n, m, k = 0, v, ac;
        int flAll = 0;
        for (i = 0; i < pathCount; i++) {
            v = ncc[i];
            m = ncc[i + 1];
            for (n = v; n < m; n++) {
                // keep the sign bit aside
                if (xcn[n] < 0)
                    ac = 0x8000;
                else
                    ac = 0;
                // get bits 13 and 14
                k = xcn[n] & 0x6000;
                flAll |= k;
                // Bits 13-14 keep the style bits; labelCount in the low bits marks the segment as
                // not yet assigned to any route.
                xct[n] = (short) (k | labelCount);
                // The low 13 bits hold a backward distance; node 5 with stored 2 links to node 3.
                xcn[n] = (short) (i - ((xcn[n]) & 0x1FFF));
                k = xcn[n];
                // The sign bit is put back after k is taken, so k is always the plain target index
                // used for nptr.
                xcn[n] |= ac;
                // fill "from" path array
                f = nptr[k]++;
                fromConn[f] = (short) i;
            }
        }
        // hasExtras is true if any segment set bit 13 or 14.
        MapCanvas.hasExtras = flAll > 0;
    }

    void loadChunks() throws IOException, Exception {
        // chunk table
        int pathCount = MapCanvas.nodeCount;
        int labelCount = MapCanvas.labelCount;
        int lineIndex = MapCanvas.edgeCount;
        setProgress(20);
        int i, j;
        int ch = lineIndex >> 8;
        short[][] nch = MapCanvas.textOffsets = new short[ch + 1][];
        char[][] chnk = MapCanvas.textData = new char[ch + 1][];
        byte[] tmp = new byte[256];
        InputStream isz;
        byte tmpz[] = new byte[MapCanvas.nameCount * 2];
        for (i = 0; i <= ch; i++) {
            isz = midlet.getClass().getResourceAsStream(
                    new StringBuffer(chunkDataURes).append(i).toString());
            DataInputStream inz = new DataInputStream(isz);
            // Every chunk holds 256 entries except the last, which holds lineIndex & 0xFF; for
            // lineIndex 600 that gives chunks of 256, 256 and 88.
            int ts = i < ch ? 256 : lineIndex & 0xFF;
            nch[i] = new short[ts + 1];
            inz.readFully(tmp, 0, ts);
            int end = 0;
            for (j = 0; j < ts; j++) {
                nch[i][j] = (short) end;
                end += tmp[j];
            }
            nch[i][j] = (short) end;
            int chsize = inz.readShort();
            chnk[i] = new char[chsize];
            // tmpz is sized for segmentIndex chars and read whole, so every chunk must be no
            // larger than segmentIndex.
            inz.read(tmpz);
            decodeChars(chnk[i], tmpz, chsize);
            for (j = 0; j < chsize; j++)
                chnk[i][j] ^= xorKey;
            inz.close();
        }
        // load edge data
        InputStream is = midlet.getClass().getResourceAsStream(edgeDataRes);
        DataInputStream in = new DataInputStream(is);
        short[] xcb = MapCanvas.routeStart = new short[labelCount + 1];
        short topCount = in.readShort();
        short[] xbm = MapCanvas.routeNodes = new short[topCount];
        tmp = new byte[topCount * 2];
        in.readFully(tmp);
        decodeShorts(xbm, tmp, topCount);
        in.close();
        setProgress(40);
        // a new route starts wherever the top two bits change; the end slot closes the last route
        xcb[labelCount] = topCount;
        int Mde = 1;
        int mde = 0;
        for (i = 0; i < topCount; i++) {
            if ((xbm[i] >> 14) != Mde) {
                Mde = xbm[i] >> 14;
                xcb[mde] = (short) i;
                mde++;
            }
        }

        is = midlet.getClass().getResourceAsStream(flagDataRes);
        in = new DataInputStream(is);
        byte[] xf = MapCanvas.edgeClass = new byte[labelCount + 1];
        short[] isc = MapCanvas.labelIds = new short[labelCount];
        in.readFully(xf, 0, labelCount);
        in.close();
        j = 1;
        for (i = 0; i < labelCount; i++) {
            // Labels without bit 4 get a new id; those with it share the previous id, keeping only
            // the low 4 bits as class.
            if ((xf[i] & 0x10) == 0)
                isc[i] = (short) j++;
            else {
                xf[i] &= 0x0F;
                isc[i] = (short) (j - 1);
            }
        }
        // The first label is always forced to class 3.
        xf[0] = 3;
        short[] xcn = MapCanvas.edgeWeights;

        short[] fromConn = MapCanvas.edgeLengths;
        short[] xct = MapCanvas.edgeStyles;

        short[] xcc = MapCanvas.edgeStart;
        short[] xco = MapCanvas.nodeRows;
        int k, n, m, v;
        short nxt;

        int p2, p3;
        for (i = 0; i < labelCount; i++) {
            v = xcb[i];
            m = xcb[i + 1];
            // The first route entry is an absolute node; each later one is a step from the current
            // node j.
            j = xbm[v] & 0x3FFF;
            // get the starting node
            for (v++; v < m; v++) {
                n = xbm[v] & 0x3FFF;
                // Steps below 8 select the n-th outgoing segment of j directly.
                if (n < 8) {
                    p2 = xcc[j] + n;
                    k = xcn[p2] & 0x7FFF;
                    xct[p2] = (short) ((xct[p2] & 0x6000) | i);
                } else {
                    // Larger steps take an incoming link (low 3 bits pick which) and find the
                    // segment on that neighbour that points back to j.
                    p3 = xco[j];
                    p2 = n & 0x7;
                    nxt = fromConn[p3 + p2];
                    k = nxt;
                    // mark the connection that leads back to the current node
                    for (p2 = xcc[nxt]; p2 < xcc[nxt + 1]; p2++) {
                        if ((xcn[p2] & 0x7FFF) == j) {
                            xct[p2] = (short) ((xct[p2] & 0x6000) | i);
                            break;
                        }
                    }
                }
                // Each step is replaced by the absolute node it reaches, so routeNodes ends up as
                // a plain node list.
                xbm[v] = (short) k;
                j = k;
            }
        }
    }

    // loads char table 0
    void loadSizeData() throws IOException {
        InputStream is = midlet.getClass().getResourceAsStream(sizeDataORes);
        DataInputStream in = new DataInputStream(is);
        loadCharData(in, 0);
        in.close();
    }

    // loads the tile link tables
    void loadTileLinks() throws Exception {
        setProgress(60);
        InputStream is = null;
        DataInputStream in = null;
        try {
            is = midlet.getClass().getResourceAsStream(tileIndexRes);
            // A missing resource skips this table and the load continues.
            if (is == null)
                return;
            in = new DataInputStream(is);
            int elNum = 0;
            MapCanvas.typeCounts[elNum] = in.readShort();
            short nci = (short) MapCanvas.typeCounts[elNum];
            short[] brh = MapCanvas.labelX[elNum] = new short[nci];
            short[] bri = MapCanvas.labelY[elNum] = new short[nci];
            short[] eyi = MapCanvas.labelNodes[elNum] = new short[nci];
            short[] fri = MapCanvas.labelTextPos[elNum] = new short[nci + 1];
            byte[] b = new byte[nci << 1];
            short i, j;
            in.readFully(b);
            decodeShorts(fri, b, nci);
            in.close();
            is = midlet.getClass().getResourceAsStream(tileTopRes);
            in = new DataInputStream(is);
            in.readFully(b);
            decodeShorts(brh, b, nci);
            in.close();
            is = midlet.getClass().getResourceAsStream(tileBottomRes);
            in = new DataInputStream(is);
            in.readFully(b);
            decodeShorts(bri, b, nci);
            in.close();
            is = midlet.getClass().getResourceAsStream(tileLinkRes);
            in = new DataInputStream(is);
            in.readFully(b);
            decodeShorts(eyi, b, nci);
            in.close();
            int j0 = -1;
            int i0 = 0;
            int xr = 0, yr = 0;
            // node ids are deltas; coordinates of repeated nodes are relative
            for (i = 0; i < nci; i++) {
                // Node ids are stored as deltas and summed here.
                j = eyi[i] += i0;
                // When the same node repeats, coordinates are relative to the previous entry, x
                // offset by 256 so it can be stored as positive.
                if ((i0 = j) == j0) {
                    brh[i] += (xr - 256);
                    bri[i] += yr;
                }
                j0 = i0;
                xr = brh[i];
                yr = bri[i];
            }
            setProgress(80);
        } catch (IOException e) {
            return;
        }
    }

    // loads point, table and string data
    void loadStrings() throws Exception {
        setProgress(80);
        InputStream is = null;
        DataInputStream in = null;
        try {
            is = midlet.getClass().getResourceAsStream(pairDataSRes);
            if (is == null)
                return;
            in = new DataInputStream(is);
            int j;
            MapCanvas.pathCount = (short) in.readShort();
            short nnc = (short) MapCanvas.pathCount;
            byte[] b = new byte[nnc << 1];
            short[] bai = MapCanvas.pointNodes = new short[nnc];
            in.readFully(b);
            decodeShorts(bai, b, nnc);

            short ssb = 0;
            short ss0 = 0;
            // keep bit 14 aside while accumulating the lower bits
            for (j = 0; j < nnc; j++) {
                // Bit 14 is a flag outside the sum; the lower 14 bits are deltas added to the
                // running total.
                ss0 = (short) (bai[j] & 0x4000);
                bai[j] &= 0x3FFF;
                // add the previous value
                ssb += bai[j];
                bai[j] = ssb;
                bai[j] |= ss0;
            }
            byte[] xs = MapCanvas.labelOffsetX = new byte[nnc];
            byte[] ys = MapCanvas.labelOffsetY = new byte[nnc];
            in.readFully(xs);
            in.readFully(ys);
            in.close();

            // read the table
            is = midlet.getClass().getResourceAsStream(tableDataTRes);
            in = new DataInputStream(is);
            MapCanvas.pinCount = (short) in.readShort();
            short fdf = (short) MapCanvas.pinCount;
            short[] fdb = MapCanvas.pinTargets = new short[fdf];
            short[] fde = MapCanvas.pinDistances = new short[nnc + 1];
            byte[] csf = new byte[fdf];
            in.readFully(csf);
            short d = 0, f = 0;
            // convert signed bytes to unsigned, -1 marks the start of an entry
            fde[d++] = f;
            for (j = 1; j < fdf; j++) {
                fdb[j - 1] = csf[j - 1];
                if (csf[j - 1] == -1)
                    fde[d++] = (short) j;
                else if (fdb[j - 1] < 0)
                    fdb[j - 1] += 256;
            }
            // The final slot closes the last entry at pinCount, giving nnc+1 bounds.
            fde[nnc] = (short) fdf;
            in.close();

            is = midlet.getClass().getResourceAsStream(stringTableRes);
            in = new DataInputStream(is);

            MapCanvas.objectCount = (short) in.readShort();
            MapCanvas.layerCount = (byte) in.readByte();
            MapCanvas.pinNames = new String[MapCanvas.layerCount];
            for (d = 0; d < MapCanvas.layerCount; d++)
                MapCanvas.pinNames[d] = in.readUTF();

            f = in.readShort();
            byte[] cs2 = new byte[MapCanvas.objectCount];

            short[] cach = MapCanvas.pinLinks = new short[MapCanvas.objectCount + 1];
            in.readFully(cs2);
            for (j = 0; j < MapCanvas.objectCount; j++) {
                // Prefix sums starting from the stored base value f, with one extra end slot.
                cach[j] = f;
                f += cs2[j];
            }
            cach[j] = f;

            MapCanvas.pinKinds = new byte[MapCanvas.objectCount];
            in.readFully(MapCanvas.pinKinds);
            in.close();
        } catch (IOException e) {
            return;
        }
    }

    // loads the station index table and the node table
    void loadBlocks() throws Exception {
        setProgress(90);
        InputStream ii = null;
        DataInputStream in = null;
        try {
            ii = midlet.getClass().getResourceAsStream(dataBlockIRes);
            if (ii == null)
                return;
            in = new DataInputStream(ii);
            loadIndexTable(in);
            in.close();
            in = null;
            ii = midlet.getClass().getResourceAsStream(altDataNRes);
            in = new DataInputStream(ii);
            loadNodeTable(in, 0);
            in.close();
        } catch (IOException e) {
            return;
        }
    }

    static void loadIndexTable(DataInputStream in) throws IOException {
        int i;
        int cind = 0;
        byte[] tmp;
        MapCanvas.stationCount = (short) in.readShort();
        MapCanvas.categoryIcons = new short[MapCanvas.stationCount + 1];
        MapCanvas.categoryColors = new int[MapCanvas.stationCount];
        MapCanvas.categoryParent = new short[MapCanvas.stationCount];
        MapCanvas.categoryFlags = new short[MapCanvas.stationCount];
        MapCanvas.categoryTextStart = new short[MapCanvas.stationCount + 1];

        tmp = new byte[(MapCanvas.stationCount + 1) << 1];
        in.readFully(tmp);
        decodeShorts(MapCanvas.categoryIcons, tmp, MapCanvas.stationCount + 1);
        in.readFully(tmp);
        decodeShorts(MapCanvas.categoryTextStart, tmp, MapCanvas.stationCount + 1);

        // 24-bit colors stored in 4 bytes each
        tmp = new byte[MapCanvas.stationCount << 2];
        in.readFully(tmp);
        cind = 0;
        for (i = 0; i < (MapCanvas.stationCount << 2); ) {
            // The first byte of each four is skipped; the other three form an RGB value.
            MapCanvas.categoryColors[cind++] = ((tmp[i + 3] & 0xFF)) | ((tmp[i + 2] & 0xFF) << 8) | ((tmp[i + 1] & 0xFF) << 16);
            i += 4;
        }

        tmp = new byte[MapCanvas.stationCount << 1];
        in.readFully(tmp);
        decodeShorts(MapCanvas.categoryParent, tmp, MapCanvas.stationCount);

        in.readFully(tmp);
        decodeShorts(MapCanvas.categoryFlags, tmp, MapCanvas.stationCount);

        loadCharData(in, 1);
    }

    static void loadNodeTable(DataInputStream in, int stClass) throws IOException {
        byte[] tmp;
        MapCanvas.iconCounts[stClass] = (short) in.readShort();
        // Zero or negative counts leave the station arrays of this class null.
        if (MapCanvas.iconCounts[stClass] <= 0)
            return;

        MapCanvas.iconX[stClass] = new short[MapCanvas.iconCounts[stClass]];
        MapCanvas.iconY[stClass] = new short[MapCanvas.iconCounts[stClass]];
        MapCanvas.iconNodes[stClass] = new short[MapCanvas.iconCounts[stClass]];
        MapCanvas.iconData[stClass] = new short[MapCanvas.iconCounts[stClass]];

        MapCanvas.itemIndexes[stClass] = new short[MapCanvas.iconCounts[stClass] + 1];
        tmp = new byte[MapCanvas.iconCounts[stClass] << 1];
        in.readFully(tmp);
        decodeShorts(MapCanvas.iconX[stClass], tmp, MapCanvas.iconCounts[stClass]);
        in.readFully(tmp);
        decodeShorts(MapCanvas.iconY[stClass], tmp, MapCanvas.iconCounts[stClass]);
        in.readFully(tmp);
        decodeShorts(MapCanvas.iconNodes[stClass], tmp, MapCanvas.iconCounts[stClass]);
        in.readFully(tmp);
        decodeShorts(MapCanvas.itemIndexes[stClass], tmp, MapCanvas.iconCounts[stClass]);

        // last item
        MapCanvas.itemIndexes[stClass][MapCanvas.iconCounts[stClass]] = (short) in.readShort();
        in.readFully(tmp);
        decodeShorts(MapCanvas.iconData[stClass], tmp, MapCanvas.iconCounts[stClass]);
    }

    static void loadCharData(DataInputStream in, int stClass) throws IOException {
        MapCanvas.nodeLinks[stClass] = (short) in.readShort();
        byte[] tmp = new byte[MapCanvas.nodeLinks[stClass] << 1];
        MapCanvas.itemData[stClass] = new char[MapCanvas.nodeLinks[stClass]];
        in.readFully(tmp);
        decodeChars(MapCanvas.itemData[stClass], tmp, MapCanvas.nodeLinks[stClass]);
    }

    // loads the two skip tables, if present
    void loadSkipTables() {
        MapCanvas.polylineData = new short[3][];
        MapCanvas.polylineLengths = new short[3][];
        MapCanvas.polylineCounts = new short[3];
        try {
            // Table A is read into slot 1 and table B into slot 0; if A is missing, B is not
            // loaded.
            InputStream is = midlet.getClass().getResourceAsStream(skipTableARes);
            if (is == null)
                return;
            DataInputStream in = new DataInputStream(is);
            loadSkipTable(in, 1);
            in.close();
            in = null;
            is = midlet.getClass().getResourceAsStream(skipTableBRes);
            if (is == null)
                return;
            in = new DataInputStream(is);
            loadSkipTable(in, 0);
            in.close();
        } catch (IOException e) {
            return;
        }
    }

    static void loadSkipTable(DataInputStream in, int stClass) throws IOException {
        int k;
        byte[] tmp;
        k = (int) in.readShort();
        tmp = new byte[k << 1];
        MapCanvas.polylineData[stClass] = new short[k];
        in.readFully(tmp);
        decodeShorts(MapCanvas.polylineData[stClass], tmp, k);
        k = (int) in.readShort();
        MapCanvas.polylineCounts[stClass] = (short) k;
        tmp = new byte[k << 1];
        MapCanvas.polylineLengths[stClass] = new short[k];
        in.readFully(tmp);
        decodeShorts(MapCanvas.polylineLengths[stClass], tmp, k);
    }

    // big-endian byte pairs to shorts
    static void decodeShorts(short[] arr, byte[] tmp, int cnt) {
        for (int i = 0; i < cnt; i++)
            arr[i] = (short) (((tmp[i << 1] << 8) | (tmp[(i << 1) | 1] & 0xFF)) & 0xFFFF);
    }

    // big-endian byte pairs to chars
    static void decodeChars(char[] arr, byte[] tmp, int cnt) {
        for (int i = 0; i < cnt; i++)
            arr[i] = (char) (((tmp[i << 1] << 8) | (tmp[(i << 1) | 1] & 0xFF)) & 0xFFFF);
    }

}
