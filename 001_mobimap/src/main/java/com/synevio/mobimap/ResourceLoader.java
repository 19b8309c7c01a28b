/*
 * Reads the map's binary resources from the jar on a background thread and fills the static arrays
 * of MapCanvas: node coordinates, the link graph in both directions, street lists and names,
 * address labels, points, categories, icons and polyline layers. run calls loadAll, which copies
 * the sizes and key from params first and then calls the loaders in a fixed order, because later
 * loaders read tables built by earlier ones. Between steps setProgress updates the gauge and
 * throws once cancel has cleared the loading flag, which ends the load through run's catch.
 * Multi-byte values are read as big-endian byte blocks and turned into shorts or chars by
 * decodeShorts and decodeChars.
 */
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

    /**
     * Owning MIDlet; it supplies getClass for resource lookups, the display, the progress gauge
     * and the main menu.
     */
    msrt midlet;
    /**
     * Canvas whose static tables are filled; run makes it current on success and calls
     * releaseResources on failure.
     */
    MapCanvas canvas;

    /**
     * Seven values read by loadAll in this order: node count, street name count, street count,
     * largest name chunk in chars, xor key, map width and map height.
     */
    private int[] params;
    /**
     * Cleared by cancel from another thread; volatile so the loader thread sees the change at its
     * next setProgress call.
     */
    volatile boolean loading;
    /**
     * Set from params[4]; node x values and street name chars are xor-ed with it after decoding.
     */
    static int xorKey;
    /**
     * Jar resource paths; streetNameRes is a prefix to which loadStreets appends the chunk number.
     */
    static final String labelTextRes = "/d/a";
    static final String labelStreetRes = "/d/b";
    static final String labelXRes = "/d/c";
    static final String labelYRes = "/d/d";
    static final String spareDataRes = "/d/e";
    static final String edgeRes = "/d/f";
    static final String outEdgeCountRes = "/d/g";
    static final String inEdgeCountRes = "/d/h";
    static final String categoryRes = "/d/i";
    static final String streetRes = "/d/j";
    static final String streetClassRes = "/d/k";
    static final String backgroundRes = "/d/l";
    static final String overviewRes = "/d/m";
    static final String iconRes = "/d/n";
    static final String baseTextRes = "/d/o";
    static final String nodeXRes = "/d/p";
    static final String nodeYRes = "/d/q";
    static final String pointNameRes = "/d/r";
    static final String pointRes = "/d/s";
    static final String pointStepRes = "/d/t";
    static final String streetNameRes = "/d/u";

    /**
     * Creates a loader for the given map canvas; params holds the table sizes
     * and the xor key.
     */
    public ResourceLoader(msrt midlet, MapCanvas canvas, int[] params) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.params = params;
        // Starts true so setProgress lets the load run until cancel is called.
        loading = true;
    }

    // run and load all resources
    public void run() {
        // On success the buffers are built before the canvas is shown; any failure, including a
        // cancel signalled by setProgress, frees the partly built tables, and only an
        // out-of-memory error also shows an alert.
        try {
            loadAll();
            canvas.initBuffers();
            midlet.display.setCurrent(canvas);
        } catch (OutOfMemoryError err) {
            // The alert stays three seconds and then gives way to the main menu.
            Alert alert = new Alert(msrt.strings[17], msrt.strings[9], null, AlertType.ERROR);
            alert.setTimeout(3000);
            midlet.display.setCurrent(alert, midlet.mainMenu);
            canvas.releaseResources();
        } catch (Exception e) {
            // A cancel arrives here as a plain Exception, so a user abort shows no alert.
            canvas.releaseResources();
        }
    }

    /**
     * Only clears the flag; the loader thread stops at its next setProgress call, not at once.
     */
    void cancel() {
        loading = false;
    }

    // loads all data arrays from the resources into MapCanvas
    private void loadAll() throws Exception {

        // These statics must be set before any loader runs, since each loader reads its sizes from
        // MapCanvas.
        MapCanvas.nodeCount = params[0];
        MapCanvas.streetNameCount = params[1];
        MapCanvas.streetCount = params[2];
        MapCanvas.maxPageChars = params[3];
        xorKey = params[4];
        MapCanvas.mapWidth = params[5];
        MapCanvas.mapHeight = params[6];
        try {
            loadGraph();
            // Asks the VM to reclaim the temporary byte buffers of the finished stage before the
            // next large allocations.
            System.gc();
            loadStreets();
            System.gc();
            // Four slots per class are allocated; loadBaseText and loadCategories fill text slots
            // 0 and 1, and loadLabels fills label slot 0.
            MapCanvas.textLengths = new short[4];
            MapCanvas.classText = new char[4][];
            MapCanvas.labelCounts = new int[4];
            MapCanvas.labelX = new short[4][];
            MapCanvas.labelY = new short[4][];
            MapCanvas.labelStreets = new short[4][];
            MapCanvas.labelTextPos = new short[4][];
            loadBaseText();
            loadLabels();
            System.gc();
            Thread.yield();
            // The icon arrays must exist before loadCategoriesAndIcons, which writes class 0 of
            // them.
            MapCanvas.iconCounts = new short[4];
            MapCanvas.iconX = new short[4][];
            MapCanvas.iconY = new short[4][];
            MapCanvas.iconCategories = new short[4][];
            MapCanvas.iconNameStart = new short[4][];
            MapCanvas.iconServerIds = new short[4][];
            loadPoints();
            loadCategoriesAndIcons();
            loadPolylines();
            System.gc();
            setProgress(99);

        } catch (IOException e) {
            // I/O failures become a plain Exception so run treats them like a cancel and releases
            // the tables.
            throw new Exception();
        }
    }

    // update loading progress; aborts the load once cancelled
    final void setProgress(int progress) throws Exception {
        // Throwing here is how cancel stops a load; each stage of the load calls this between its
        // steps.
        if (loading == false)
            throw new Exception();
        midlet.progressGauge.setValue(progress);
        // Yielding gives other threads, such as the UI thread, a turn while the load runs.
        Thread.yield();
    }

    /**
     * Builds node coordinates, a 256-pixel band index and the link graph as offset tables in both
     * directions: edgeStart with edgeTargets for outgoing links and inEdgeStart with inEdgeSources
     * for incoming ones.
     */
    void loadGraph() throws IOException, Exception {
        int i;
        // load the node table
        InputStream is = midlet.getClass().getResourceAsStream(nodeXRes);
        DataInputStream in = new DataInputStream(is);
        int nodeCount = MapCanvas.nodeCount;
        int streetCount = MapCanvas.streetCount;
        short[] xs = MapCanvas.nodeX = new short[nodeCount];
        short[] ys = MapCanvas.nodeY = new short[nodeCount];
        short[] outStart = MapCanvas.edgeStart = new short[nodeCount + 1];
        short[] inStart = MapCanvas.inEdgeStart = new short[nodeCount + 1];
        // One entry per 256-pixel band of the map height; mapHeight 1000 gives 1000 >> 8 = 3, plus
        // one, so 4 bands.
        MapCanvas.rowStarts = new short[(MapCanvas.mapHeight >> 8) + 1];

        // Reused for both coordinate files and later for the per-node count files, which fill only
        // nodeCount bytes of it.
        byte[] tmp = new byte[nodeCount * 2];
        // The x file starts with one short for the scale before its nodeCount big-endian shorts.
        MapCanvas.metersPerPixel = in.readShort();
        in.readFully(tmp);
        decodeShorts(xs, tmp, nodeCount);

        in.close();

        is = midlet.getClass().getResourceAsStream(nodeYRes);
        in = new DataInputStream(is);
        in.readFully(tmp);
        decodeShorts(ys, tmp, nodeCount);
        int t = 0;
        short j = 0;
        // x is xor-ed with the key, y is stored as deltas
        for (i = 0; i < nodeCount; i++) {
            xs[i] ^= xorKey;
            // Running sum of the y deltas: stored 100, 5, 0 become 100, 105, 105.
            t += ys[i];
            ys[i] = (short) t;
            // Nodes are sorted by y, so rowStarts[y >> 8] keeps the first node in each 256-pixel
            // band; index 0 also means an empty band, so node 0 cannot be told apart.
            j = (short) (ys[i] >> 8);
            if (MapCanvas.rowStarts[j] == 0)
                MapCanvas.rowStarts[j] = (short) i;
        }
        in.close();
        setProgress(10);
        is = midlet.getClass().getResourceAsStream(outEdgeCountRes);
        in = new DataInputStream(is);
        // Counts are single signed bytes, one per node, so one node's count is at most 127 here.
        in.readFully(tmp, 0, nodeCount);
        int freeStart = 0;
        for (i = 0; i < nodeCount; i++) {
            // Prefix sums of the per-node counts: counts 2,0,3 give starts 0,2,2 and a final end
            // of 5, so node i owns range [outStart[i], outStart[i+1]).
            outStart[i] = (short) freeStart;
            freeStart += tmp[i];
        }
        // After the loop i equals nodeCount, so this writes the closing offset.
        outStart[i] = (short) freeStart;
        in.close();
        is = midlet.getClass().getResourceAsStream(inEdgeCountRes);
        in = new DataInputStream(is);
        // inNext starts as a copy of the inEdgeStart offsets and is advanced as each incoming link
        // is written, filling each node's slot range in order.
        short[] inNext = new short[nodeCount + 1];
        in.readFully(tmp, 0, nodeCount);
        int inTotal = 0;
        for (i = 0; i < nodeCount; i++) {
            inStart[i] = (short) inTotal;
            inNext[i] = (short) inTotal;
            inTotal += tmp[i];
        }
        inStart[i] = (short) inTotal;
        in.close();

        is = midlet.getClass().getResourceAsStream(edgeRes);
        in = new DataInputStream(is);
        // The link file starts with the total link count.
        short edgeTotal = in.readShort();
        short[] targets = MapCanvas.edgeTargets = new short[edgeTotal];
        // Sized by the summed incoming counts held in inStart[nodeCount].
        short[] sources = MapCanvas.inEdgeSources = new short[inStart[nodeCount]];
        short[] styles = MapCanvas.edgeStyles = new short[edgeTotal];

        tmp = new byte[edgeTotal * 2];
        in.readFully(tmp);
        decodeShorts(targets, tmp, edgeTotal);
        in.close();
        setProgress(15);

        // Each raw link short packs a flag in bit 15, style bits 13-14 and, in bits 0-12, the
        // distance back from the current node i.
        int f = 0, n, m, k = 0, v, signBit;
        int allStyles = 0;
        for (i = 0; i < nodeCount; i++) {
            v = outStart[i];
            m = outStart[i + 1];
            for (n = v; n < m; n++) {
                // keep the sign bit aside
                if (targets[n] < 0)
                    signBit = 0x8000;
                else
                    signBit = 0;
                // get bits 13 and 14
                k = targets[n] & 0x6000;
                allStyles |= k;
                // Bits 13-14 keep the style bits; streetCount in the low bits marks the segment as
                // not yet assigned to any street.
                styles[n] = (short) (k | streetCount);
                // The target is i minus the low 13 bits: node 10 with low bits 3 points to node 7.
                targets[n] = (short) (i - ((targets[n]) & 0x1FFF));
                k = targets[n];
                // The sign bit is put back after k is taken, so k is always the plain target index
                // used for inNext.
                targets[n] |= signBit;
                // fill "from" path array
                f = inNext[k]++;
                // Records node i as an incoming neighbor of k; since i rises through the outer
                // loop, each node's incoming list ends up ordered by source node.
                sources[f] = (short) i;
            }
        }
        // hasOneWay is true if any segment set bit 13 or 14.
        MapCanvas.hasOneWay = allStyles > 0;
    }

    /**
     * Loads the street name chunks, then the street node lists, each street's class and name id,
     * and rewrites the link styles so each link's low bits name the street running along it. It
     * relies on all link tables from loadGraph.
     */
    void loadStreets() throws IOException, Exception {
        // street name pages
        int nodeCount = MapCanvas.nodeCount;
        int streetCount = MapCanvas.streetCount;
        int nameCount = MapCanvas.streetNameCount;
        setProgress(20);
        int i, j;
        // lastPage is the index of the final chunk; when nameCount is a multiple of 256 that chunk
        // holds zero entries but its resource is still opened and read.
        int lastPage = nameCount >> 8;
        short[][] offsets = MapCanvas.textOffsets = new short[lastPage + 1][];
        char[][] pageChars = MapCanvas.textData = new char[lastPage + 1][];
        byte[] tmp = new byte[256];
        InputStream isz;
        byte pageBytes[] = new byte[MapCanvas.maxPageChars * 2];
        for (i = 0; i <= lastPage; i++) {
            // Chunk i is read from streetNameRes followed by the decimal number i.
            isz = midlet.getClass().getResourceAsStream(
                    new StringBuffer(streetNameRes).append(i).toString());
            DataInputStream inz = new DataInputStream(isz);
            // Every chunk holds 256 entries except the last, which holds nameCount & 0xFF; for
            // nameCount 600 that gives chunks of 256, 256 and 88.
            int entryCount = i < lastPage ? 256 : nameCount & 0xFF;
            offsets[i] = new short[entryCount + 1];
            // Entry lengths are one byte each; prefix sums turn lengths 4, 7 into offsets 0, 4,
            // 11.
            inz.readFully(tmp, 0, entryCount);
            int end = 0;
            for (j = 0; j < entryCount; j++) {
                offsets[i][j] = (short) end;
                end += tmp[j];
            }
            offsets[i][j] = (short) end;
            int charCount = inz.readShort();
            pageChars[i] = new char[charCount];
            // pageBytes is sized for maxPageChars chars and read whole, so every chunk must be no
            // larger than maxPageChars.
            inz.read(pageBytes);
            decodeChars(pageChars[i], pageBytes, charCount);
            // Name chars are stored xor-ed with the same key as node x values.
            for (j = 0; j < charCount; j++)
                pageChars[i][j] ^= xorKey;
            inz.close();
        }
        // load the street polylines
        InputStream is = midlet.getClass().getResourceAsStream(streetRes);
        DataInputStream in = new DataInputStream(is);
        short[] start = MapCanvas.streetStart = new short[streetCount + 1];
        // Number of shorts in the street file, summed over all streets.
        short nodeTotal = in.readShort();
        short[] nodes = MapCanvas.streetNodes = new short[nodeTotal];
        tmp = new byte[nodeTotal * 2];
        in.readFully(tmp);
        decodeShorts(nodes, tmp, nodeTotal);
        in.close();
        setProgress(40);
        // a new street starts wherever the top two bits change; the end slot closes the last street
        start[streetCount] = nodeTotal;
        // topBits starts at 1, so the first entry opens street 0 only if its top-bit value differs
        // from 1; otherwise start[0] keeps its default 0.
        int topBits = 1;
        int street = 0;
        for (i = 0; i < nodeTotal; i++) {
            if ((nodes[i] >> 14) != topBits) {
                topBits = nodes[i] >> 14;
                start[street] = (short) i;
                street++;
            }
        }

        is = midlet.getClass().getResourceAsStream(streetClassRes);
        in = new DataInputStream(is);
        // One extra slot; only the first streetCount bytes come from the file.
        byte[] classes = MapCanvas.streetClass = new byte[streetCount + 1];
        short[] nameIds = MapCanvas.streetNameIds = new short[streetCount];
        in.readFully(classes, 0, streetCount);
        in.close();
        // A street with bit 4 clear gets the next name id counting from 1; one with bit 4 set
        // reuses the previous id and has its class cut to the low four bits. Classes 0x02, 0x12,
        // 0x05 give ids 1, 1, 2 and classes 2, 2, 5.
        j = 1;
        for (i = 0; i < streetCount; i++) {
            if ((classes[i] & 0x10) == 0)
                nameIds[i] = (short) j++;
            else {
                classes[i] &= 0x0F;
                nameIds[i] = (short) (j - 1);
            }
        }
        // Street 0's class is forced to 3 whatever the file held.
        classes[0] = 3;
        short[] targets = MapCanvas.edgeTargets;

        short[] sources = MapCanvas.inEdgeSources;
        short[] styles = MapCanvas.edgeStyles;

        short[] outStart = MapCanvas.edgeStart;
        short[] inStart = MapCanvas.inEdgeStart;
        int k, n, m, v;
        short neighbor;

        int edgeIndex, firstIn;
        for (i = 0; i < streetCount; i++) {
            v = start[i];
            m = start[i + 1];
            // The first street entry is an absolute node; each later one is a step from the current
            // node j.
            j = nodes[v] & 0x3FFF;
            // get the starting node
            for (v++; v < m; v++) {
                n = nodes[v] & 0x3FFF;
                // A step below 8 takes the n-th outgoing link of j; that link keeps its style bits
                // 13-14 and gets street i in its low bits.
                if (n < 8) {
                    edgeIndex = outStart[j] + n;
                    // Masking with 0x7FFF drops the flag restored in loadGraph, giving the plain
                    // target node.
                    k = targets[edgeIndex] & 0x7FFF;
                    styles[edgeIndex] = (short) ((styles[edgeIndex] & 0x6000) | i);
                } else {
                    // Otherwise the low three bits pick an incoming neighbor of j, so the street
                    // steps backward along that link; step 9 picks incoming slot 1. The neighbor's
                    // outgoing link to j is found by a scan and tagged with street i.
                    firstIn = inStart[j];
                    edgeIndex = n & 0x7;
                    neighbor = sources[firstIn + edgeIndex];
                    k = neighbor;
                    // mark the connection that leads back to the current node
                    for (edgeIndex = outStart[neighbor]; edgeIndex < outStart[neighbor + 1]; edgeIndex++) {
                        if ((targets[edgeIndex] & 0x7FFF) == j) {
                            styles[edgeIndex] = (short) ((styles[edgeIndex] & 0x6000) | i);
                            break;
                        }
                    }
                }
                // Each step is replaced by the absolute node it reaches, so streetNodes ends up as
                // a plain node list.
                nodes[v] = (short) k;
                j = k;
            }
        }
    }

    // loads char table 0
    void loadBaseText() throws IOException {
        InputStream is = midlet.getClass().getResourceAsStream(baseTextRes);
        DataInputStream in = new DataInputStream(is);
        loadText(in, 0);
        in.close();
    }

    // loads the address labels of class 0
    void loadLabels() throws Exception {
        setProgress(60);
        InputStream is = null;
        DataInputStream in = null;
        try {
            is = midlet.getClass().getResourceAsStream(labelTextRes);
            if (is == null)
                return;
            in = new DataInputStream(is);
            int cls = 0;
            // The first short of the text-position file is the label count; the same count of
            // shorts is then read from each of the four label files.
            MapCanvas.labelCounts[cls] = in.readShort();
            short count = (short) MapCanvas.labelCounts[cls];
            short[] xs = MapCanvas.labelX[cls] = new short[count];
            short[] ys = MapCanvas.labelY[cls] = new short[count];
            short[] streets = MapCanvas.labelStreets[cls] = new short[count];
            short[] textPos = MapCanvas.labelTextPos[cls] = new short[count + 1];
            byte[] b = new byte[count << 1];
            short i, j;
            in.readFully(b);
            decodeShorts(textPos, b, count);
            in.close();
            is = midlet.getClass().getResourceAsStream(labelXRes);
            in = new DataInputStream(is);
            in.readFully(b);
            decodeShorts(xs, b, count);
            in.close();
            is = midlet.getClass().getResourceAsStream(labelYRes);
            in = new DataInputStream(is);
            in.readFully(b);
            decodeShorts(ys, b, count);
            in.close();
            is = midlet.getClass().getResourceAsStream(labelStreetRes);
            in = new DataInputStream(is);
            in.readFully(b);
            decodeShorts(streets, b, count);
            in.close();
            int prevStreet = -1;
            int street = 0;
            int prevX = 0, prevY = 0;
            // node ids are deltas; coordinates of repeated nodes are relative
            for (i = 0; i < count; i++) {
                // Street ids are stored as deltas, so stored 5, 0, 2 decode to 5, 5, 7.
                j = streets[i] += street;
                if ((street = j) == prevStreet) {
                    // On the same street as the label before, x is relative to the previous x
                    // minus 256 and y to the previous y: previous x 300 and stored 260 give 300 +
                    // 260 - 256 = 304.
                    xs[i] += (prevX - 256);
                    ys[i] += prevY;
                }
                prevStreet = street;
                prevX = xs[i];
                prevY = ys[i];
            }
            setProgress(80);
        } catch (IOException e) {
            return;
        }
    }

    // loads point, table and string data
    void loadPoints() throws Exception {
        setProgress(80);
        InputStream is = null;
        DataInputStream in = null;
        try {
            is = midlet.getClass().getResourceAsStream(pointRes);
            if (is == null)
                return;
            in = new DataInputStream(is);
            int j;
            MapCanvas.pointCount = in.readShort();
            short count = (short) MapCanvas.pointCount;
            byte[] b = new byte[count << 1];
            short[] nodes = MapCanvas.pointNodes = new short[count];
            in.readFully(b);
            decodeShorts(nodes, b, count);

            // Node ids are deltas in bits 0-13, summed in short arithmetic; stored 10 and 3 with
            // bit 14 set on the second give 10 and 13 | 0x4000, and bit 15 of a stored value is
            // dropped.
            short nodeSum = 0;
            short flagBit = 0;
            // keep bit 14 aside while accumulating the lower bits
            for (j = 0; j < count; j++) {
                flagBit = (short) (nodes[j] & 0x4000);
                nodes[j] &= 0x3FFF;
                // add the previous value
                nodeSum += nodes[j];
                nodes[j] = nodeSum;
                nodes[j] |= flagBit;
            }
            // One signed byte per point for each offset, read right after the node shorts from the
            // same file.
            byte[] offsetsX = MapCanvas.labelOffsetX = new byte[count];
            byte[] offsetsY = MapCanvas.labelOffsetY = new byte[count];
            in.readFully(offsetsX);
            in.readFully(offsetsY);
            in.close();

            // read the table
            is = midlet.getClass().getResourceAsStream(pointStepRes);
            in = new DataInputStream(is);
            MapCanvas.pointStepCount = in.readShort();
            short stepCount = (short) MapCanvas.pointStepCount;
            short[] steps = MapCanvas.pointSteps = new short[stepCount];
            short[] stepStart = MapCanvas.pointStepStart = new short[count + 1];
            byte[] stepBytes = new byte[stepCount];
            in.readFully(stepBytes);
            short d = 0, f = 0;
            // convert signed bytes to unsigned, -1 marks the start of an entry
            stepStart[d++] = f;
            // Bytes 5, -1, -56 give steps 5, -1, 200 and a new entry start at index 2, just past
            // the -1 marker.
            for (j = 1; j < stepCount; j++) {
                steps[j - 1] = stepBytes[j - 1];
                if (stepBytes[j - 1] == -1)
                    stepStart[d++] = (short) j;
                else if (steps[j - 1] < 0)
                    steps[j - 1] += 256;
            }
            // The final slot closes the last entry at pointStepCount, giving count+1 bounds.
            stepStart[count] = (short) stepCount;
            in.close();

            is = midlet.getClass().getResourceAsStream(pointNameRes);
            in = new DataInputStream(is);

            // The name file holds the name count, the kind count, the kind names as UTF strings,
            // the first name offset, one length byte per name, then one kind byte per name.
            MapCanvas.pointNameCount = in.readShort();
            MapCanvas.kindCount = in.readByte();
            MapCanvas.kindNames = new String[MapCanvas.kindCount];
            for (d = 0; d < MapCanvas.kindCount; d++)
                MapCanvas.kindNames[d] = in.readUTF();

            // f is reused as the running offset and starts from the stored first offset rather
            // than 0.
            f = in.readShort();
            byte[] lengths = new byte[MapCanvas.pointNameCount];

            short[] nameStart = MapCanvas.pointNameStart = new short[MapCanvas.pointNameCount + 1];
            in.readFully(lengths);
            for (j = 0; j < MapCanvas.pointNameCount; j++) {
                nameStart[j] = f;
                f += lengths[j];
            }
            nameStart[j] = f;

            MapCanvas.pointNameKinds = new byte[MapCanvas.pointNameCount];
            in.readFully(MapCanvas.pointNameKinds);
            in.close();
        } catch (IOException e) {
            return;
        }
    }

    // loads the category table and the icons of class 0
    void loadCategoriesAndIcons() throws Exception {
        setProgress(90);
        InputStream ii = null;
        DataInputStream in = null;
        try {
            ii = midlet.getClass().getResourceAsStream(categoryRes);
            if (ii == null)
                return;
            in = new DataInputStream(ii);
            loadCategories(in);
            in.close();
            in = null;
            ii = midlet.getClass().getResourceAsStream(iconRes);
            in = new DataInputStream(ii);
            loadIcons(in, 0);
            in.close();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Reads, in order: count+1 name offsets, count+1 text offsets, count four-byte colors, parent
     * shorts, flag shorts, then the category text into classText[1].
     */
    static void loadCategories(DataInputStream in) throws IOException {
        int i;
        int colorIndex = 0;
        byte[] tmp;
        MapCanvas.categoryCount = in.readShort();
        MapCanvas.categoryNameStart = new short[MapCanvas.categoryCount + 1];
        MapCanvas.categoryColors = new int[MapCanvas.categoryCount];
        MapCanvas.categoryParent = new short[MapCanvas.categoryCount];
        MapCanvas.categoryFlags = new short[MapCanvas.categoryCount];
        MapCanvas.categoryTextStart = new short[MapCanvas.categoryCount + 1];

        // One buffer serves both offset tables, since each has count+1 entries.
        tmp = new byte[(MapCanvas.categoryCount + 1) << 1];
        in.readFully(tmp);
        decodeShorts(MapCanvas.categoryNameStart, tmp, MapCanvas.categoryCount + 1);
        in.readFully(tmp);
        decodeShorts(MapCanvas.categoryTextStart, tmp, MapCanvas.categoryCount + 1);

        // 24-bit colors stored in 4 bytes each
        tmp = new byte[MapCanvas.categoryCount << 2];
        in.readFully(tmp);
        colorIndex = 0;
        for (i = 0; i < (MapCanvas.categoryCount << 2); ) {
            // The first byte of each group of four is skipped: bytes 00 12 34 56 give 0x123456.
            MapCanvas.categoryColors[colorIndex++] = ((tmp[i + 3] & 0xFF)) | ((tmp[i + 2] & 0xFF) << 8) | ((tmp[i + 1] & 0xFF) << 16);
            i += 4;
        }

        // Refilled for the parent and flag tables, count shorts each.
        tmp = new byte[MapCanvas.categoryCount << 1];
        in.readFully(tmp);
        decodeShorts(MapCanvas.categoryParent, tmp, MapCanvas.categoryCount);

        in.readFully(tmp);
        decodeShorts(MapCanvas.categoryFlags, tmp, MapCanvas.categoryCount);

        loadText(in, 1);
    }

    /**
     * For one class reads the count, then x, y, category and name-start shorts, one closing name
     * offset, then server ids, refilling one buffer for each table.
     */
    static void loadIcons(DataInputStream in, int cls) throws IOException {
        byte[] tmp;
        MapCanvas.iconCounts[cls] = in.readShort();
        // Zero or negative counts leave the icon arrays of this class null.
        if (MapCanvas.iconCounts[cls] <= 0)
            return;

        MapCanvas.iconX[cls] = new short[MapCanvas.iconCounts[cls]];
        MapCanvas.iconY[cls] = new short[MapCanvas.iconCounts[cls]];
        MapCanvas.iconCategories[cls] = new short[MapCanvas.iconCounts[cls]];
        MapCanvas.iconServerIds[cls] = new short[MapCanvas.iconCounts[cls]];

        MapCanvas.iconNameStart[cls] = new short[MapCanvas.iconCounts[cls] + 1];
        tmp = new byte[MapCanvas.iconCounts[cls] << 1];
        in.readFully(tmp);
        decodeShorts(MapCanvas.iconX[cls], tmp, MapCanvas.iconCounts[cls]);
        in.readFully(tmp);
        decodeShorts(MapCanvas.iconY[cls], tmp, MapCanvas.iconCounts[cls]);
        in.readFully(tmp);
        decodeShorts(MapCanvas.iconCategories[cls], tmp, MapCanvas.iconCounts[cls]);
        in.readFully(tmp);
        decodeShorts(MapCanvas.iconNameStart[cls], tmp, MapCanvas.iconCounts[cls]);

        // last item
        MapCanvas.iconNameStart[cls][MapCanvas.iconCounts[cls]] = in.readShort();
        in.readFully(tmp);
        decodeShorts(MapCanvas.iconServerIds[cls], tmp, MapCanvas.iconCounts[cls]);
    }

    /**
     * Reads a char count and that many big-endian chars into classText[cls]; unlike street names
     * these chars are not xor-ed, and textLengths and classText must already be allocated.
     */
    static void loadText(DataInputStream in, int cls) throws IOException {
        MapCanvas.textLengths[cls] = in.readShort();
        byte[] tmp = new byte[MapCanvas.textLengths[cls] << 1];
        MapCanvas.classText[cls] = new char[MapCanvas.textLengths[cls]];
        in.readFully(tmp);
        decodeChars(MapCanvas.classText[cls], tmp, MapCanvas.textLengths[cls]);
    }

    // loads the two polyline layers, if present
    void loadPolylines() {
        // Three layer slots are allocated; this method fills slots 0 and 1.
        MapCanvas.polylineData = new short[3][];
        MapCanvas.polylineLengths = new short[3][];
        MapCanvas.polylineCounts = new short[3];
        try {
            // The overview is read into slot 1 and the background into slot 0; if the overview is
            // missing, the background is not loaded.
            InputStream is = midlet.getClass().getResourceAsStream(overviewRes);
            if (is == null)
                return;
            DataInputStream in = new DataInputStream(is);
            loadPolylineLayer(in, 1);
            in.close();
            in = null;
            is = midlet.getClass().getResourceAsStream(backgroundRes);
            if (is == null)
                return;
            in = new DataInputStream(is);
            loadPolylineLayer(in, 0);
            in.close();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * A layer file holds a short count, that many data shorts, then a polyline count and one
     * length short per polyline.
     */
    static void loadPolylineLayer(DataInputStream in, int cls) throws IOException {
        int k;
        byte[] tmp;
        k = in.readShort();
        tmp = new byte[k << 1];
        MapCanvas.polylineData[cls] = new short[k];
        in.readFully(tmp);
        decodeShorts(MapCanvas.polylineData[cls], tmp, k);
        k = in.readShort();
        MapCanvas.polylineCounts[cls] = (short) k;
        tmp = new byte[k << 1];
        MapCanvas.polylineLengths[cls] = new short[k];
        in.readFully(tmp);
        decodeShorts(MapCanvas.polylineLengths[cls], tmp, k);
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
