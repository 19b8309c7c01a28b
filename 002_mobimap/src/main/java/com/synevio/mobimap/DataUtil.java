package com.synevio.mobimap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Loader thread: reads the /d map resources into the static tables of MapCanvas2 and drives the
 * progress gauge. Its static readers also decode the tables that arrive from the server.
 */
class DataUtil implements Runnable {

    msrt midlet;
    MapCanvas2 mapCanvas;
    private int[] keys;
    /**
     * Cleared by abort from another thread; volatile so the loader sees it at its next progress
     * step.
     */
    volatile boolean loading;
    /** The xor key of the map data (keys[4]); it also masks the requests. */
    static int key;

    /**
     * loading starts true, so setProgress lets the load run until abort.
     */
    DataUtil(msrt midlet, MapCanvas2 mapCanvas, int[] keys) {
        this.midlet = midlet;
        this.mapCanvas = mapCanvas;
        this.keys = keys;
        loading = true;
    }

    /**
     * Runs on its own thread and shows the map only after every table is loaded. Out of memory
     * alerts for 3 seconds; any other failure, a cancel included, only releases the canvas.
     */
    public void run() {
        try {
            loadAll();
            mapCanvas.initBuffers();
            midlet.display.setCurrent(mapCanvas);
        } catch (OutOfMemoryError err) {
            Alert alert = new Alert(msrt.localeStrings[17], msrt.localeStrings[9], null, AlertType.ERROR);
            alert.setTimeout(3000);
            midlet.display.setCurrent(alert);
            mapCanvas.release();
        } catch (Exception e) {
            // A cancel arrives here as a plain Exception from setProgress, so nothing is shown.
            mapCanvas.release();
        }
    }

    /** The load stops at its next progress step. */
    void abort() {
        loading = false;
    }

    /**
     * keys: 0 nodes, 1 street names, 2 streets, 3 chars per name page, 4 xor key, 5 and 6 map
     * size. The graph must exist before the streets stamp its links.
     */
    private void loadAll() throws Exception {
        MapCanvas2.nodeCount = keys[0];
        MapCanvas2.streetNameCount = keys[1];
        MapCanvas2.streetCount = keys[2];
        key = keys[4];
        MapCanvas2.mapWidth = keys[5];
        MapCanvas2.mapHeight = keys[6];
        try {
            loadGraph();
            // Lets the byte buffers of a stage go before the next large allocation.
            System.gc();
            loadStreets(keys[3]);
            System.gc();
            // Four slots each; slot 0 holds the map's own tables, and the static readers can fill
            // the others.
            MapCanvas2.textLengths = new short[4];
            MapCanvas2.classText = new char[4][];
            MapCanvas2.labelCounts = new int[4];
            MapCanvas2.labelX = new short[4][];
            MapCanvas2.labelY = new short[4][];
            MapCanvas2.labelStreets = new short[4][];
            MapCanvas2.labelOffsets = new short[4][];
            DataInputStream in = open("/d/o");
            // Char table 0 comes from /d/o, before the labels.
            readCharTable(in, 0);
            in.close();
            loadLabels();
            System.gc();
            MapCanvas2.objectCounts = new short[4];
            MapCanvas2.objectX = new short[4][];
            MapCanvas2.objectY = new short[4][];
            MapCanvas2.objectCategories = new short[4][];
            MapCanvas2.objectNameStart = new short[4][];
            MapCanvas2.objectServerIds = new short[4][];
            loadPoints();
            loadCategories();
            loadPolylines();
            loadGeoReference();
            setProgress(99);
        } catch (IOException e) {
            // read errors end the load like a cancel
            throw new Exception();
        }
    }

    /**
     * Throws once abort has run, which unwinds the load to run's catch; the yield gives the UI
     * thread a turn to draw the gauge.
     */
    final void setProgress(int progress) throws Exception {
        if (!loading)
            throw new Exception();
        midlet.progressGauge.setValue(progress);
        Thread.yield();
    }

    /**
     * Null when the resource is missing. Optional files check for it; a required one fails with a
     * NullPointerException, which run handles like any failed load.
     */
    private DataInputStream open(String name) {
        InputStream is = midlet.getClass().getResourceAsStream(name);
        return is == null ? null : new DataInputStream(is);
    }

    private void loadGraph() throws Exception {
        final int n = MapCanvas2.nodeCount;
        short[] xs = MapCanvas2.nodeX = new short[n];
        short[] ys = MapCanvas2.nodeY = new short[n];
        short[] outStart = MapCanvas2.edgeStart = new short[n + 1];
        short[] inStart = MapCanvas2.inEdgeStart = new short[n + 1];
        // One entry per 256-unit band of y: a 2048-high map needs 9.
        short[] rows = MapCanvas2.rowStarts = new short[(MapCanvas2.mapHeight >> 8) + 1];
        // Room for n shorts; the byte-per-node files reuse it.
        byte[] buf = new byte[n * 2];

        DataInputStream in = open("/d/p");
        // /d/p starts with the scale, then n x values.
        MapCanvas2.metersPerPixel = in.readShort();
        in.readFully(buf);
        unpackShorts(xs, buf, n);
        in.close();
        in = open("/d/q");
        in.readFully(buf);
        unpackShorts(ys, buf, n);
        in.close();
        // x is xor-ed with the key, y is stored as deltas; nodes are sorted by y and rows keeps the
        // first node of each 256-unit band
        int y = 0;
        for (int i = 0; i < n; i++) {
            xs[i] ^= key;
            y += ys[i];
            ys[i] = (short) y;
            if (rows[y >> 8] == 0)
                rows[y >> 8] = (short) i;
        }
        setProgress(10);

        in = open("/d/g");
        // One byte per node, its count of outgoing links; the running sum gives edgeStart, node i
        // owning edgeStart[i] up to edgeStart[i + 1]. Counts 2, 0, 3 give 0, 2, 2, 5.
        in.readFully(buf, 0, n);
        in.close();
        int sum = 0;
        for (int i = 0; i < n; i++) {
            outStart[i] = (short) sum;
            sum += buf[i];
        }
        outStart[n] = (short) sum;

        in = open("/d/h");
        in.readFully(buf, 0, n);
        in.close();
        // a copy of the incoming starts serves as the write cursor of each node
        short[] cursor = new short[n + 1];
        sum = 0;
        for (int i = 0; i < n; i++) {
            inStart[i] = cursor[i] = (short) sum;
            sum += buf[i];
        }
        inStart[n] = (short) sum;

        in = open("/d/f");
        // edges counts outgoing links; sources is sized by the incoming total inStart[n].
        final short edges = in.readShort();
        short[] targets = MapCanvas2.edgeTargets = new short[edges];
        short[] sources = MapCanvas2.inEdgeSources = new short[inStart[n]];
        short[] styles = MapCanvas2.edgeStyles = new short[edges];
        buf = new byte[edges << 1];
        in.readFully(buf);
        unpackShorts(targets, buf, edges);
        in.close();
        setProgress(15);

        // Each link keeps its sign bit (major road); bits 13-14 (one-way) go to the style, whose
        // low bits hold streetCount until a street claims the link. The low 13 bits are a backward
        // distance: node 5 with 2 links to node 3.
        int oneWay = 0;
        for (int i = 0; i < n; i++) {
            for (int e = outStart[i]; e < outStart[i + 1]; e++) {
                int bits = targets[e] & 0x6000;
                oneWay |= bits;
                // streetCount is one past the last street index, so it marks a link no street has
                // claimed.
                styles[e] = (short) (bits | MapCanvas2.streetCount);
                int target = i - (targets[e] & 0x1FFF);
                targets[e] = (short) (target | (targets[e] & 0x8000));
                // Each link is also filed as incoming at its target; as i rises, every target's
                // sources come out in node order.
                sources[cursor[target]++] = (short) i;
            }
        }
        MapCanvas2.hasOneWay = oneWay > 0;
    }

    private void loadStreets(int pageChars) throws Exception {
        final int names = MapCanvas2.streetNameCount;
        final int streets = MapCanvas2.streetCount;
        setProgress(20);
        // name pages of 256 names each, the last one holding the rest
        final int pages = names >> 8;
        // 600 names give pages 0 to 2, the last holding 600 & 0xFF = 88 names.
        short[][] offsets = MapCanvas2.nameOffsets = new short[pages + 1][];
        char[][] chars = MapCanvas2.nameChars = new char[pages + 1][];
        byte[] lengths = new byte[256];
        // One buffer for all pages: a page's char count must not exceed pageChars (keys[3]).
        byte[] pageBytes = new byte[pageChars * 2];
        for (int p = 0; p <= pages; p++) {
            DataInputStream in = open("/d/u" + p);
            int rows = p < pages ? 256 : names & 0xFF;
            offsets[p] = new short[rows + 1];
            // /d/uP: a length byte per name, a char count, then the chars xor-ed with the key.
            in.readFully(lengths, 0, rows);
            int end = 0;
            for (int r = 0; r < rows; r++) {
                // Name r of the page runs from offsets[p][r] up to offsets[p][r + 1].
                offsets[p][r] = (short) end;
                end += lengths[r];
            }
            offsets[p][rows] = (short) end;
            int count = in.readShort();
            chars[p] = new char[count];
            in.readFully(pageBytes, 0, count * 2);
            unpackChars(chars[p], pageBytes, count);
            for (int c = 0; c < count; c++)
                chars[p][c] ^= key;
            in.close();
        }

        DataInputStream in = open("/d/j");
        short[] starts = MapCanvas2.streetStart = new short[streets + 1];
        final short steps = in.readShort();
        setProgress(40);
        short[] nodes = MapCanvas2.streetNodes = new short[steps];
        byte[] buf = new byte[steps << 1];
        in.readFully(buf);
        unpackShorts(nodes, buf, steps);
        in.close();
        // a new street starts wherever the top two bits change; the end slot closes the last street
        starts[streets] = steps;
        int top = 1, street = 0;
        // Top bits 0, 0, 1, 1, 0 start streets at 0, 2 and 4. top starts at 1, so the first street
        // must carry another value for its start to be counted.
        for (int i = 0; i < steps; i++) {
            if ((nodes[i] >> 14) != top) {
                top = nodes[i] >> 14;
                starts[street++] = (short) i;
            }
        }

        in = open("/d/k");
        byte[] classes = MapCanvas2.streetClass = new byte[streets + 1];
        short[] ids = MapCanvas2.streetNameIds = new short[streets];
        in.readFully(classes, 0, streets);
        in.close();
        // streets with bit 0x10 share the previous one's name
        int id = 1;
        // Classes 0x02, 0x13, 0x01 give ids 1, 1, 2, and the second class loses its flag.
        for (int i = 0; i < streets; i++) {
            if ((classes[i] & 0x10) == 0)
                ids[i] = (short) id++;
            else {
                classes[i] &= 0x0F;
                ids[i] = (short) (id - 1);
            }
        }
        classes[0] = 3;

        // each step after a street's first node becomes the node it reaches, and the link taken
        // is stamped with the street
        final short[] targets = MapCanvas2.edgeTargets;
        final short[] styles = MapCanvas2.edgeStyles;
        final short[] sources = MapCanvas2.inEdgeSources;
        final short[] outStart = MapCanvas2.edgeStart;
        final short[] inStart = MapCanvas2.inEdgeStart;
        for (int i = 0; i < streets; i++) {
            int s = starts[i];
            // A street's first entry is a node index; later entries are steps: below 8 the node's
            // own link by number, from 8 up an incoming link by the low 3 bits.
            int node = nodes[s] & 0x3FFF;
            while (++s < starts[i + 1]) {
                int step = nodes[s] & 0x3FFF;
                int next;
                if (step < 8) {
                    int e = outStart[node] + step;
                    // The mask drops the major-road sign bit.
                    next = targets[e] & 0x7FFF;
                    // The one-way bits stay; the street index replaces streetCount.
                    styles[e] = (short) ((styles[e] & 0x6000) | i);
                } else {
                    // an incoming link: the link of that node which points back here
                    next = sources[inStart[node] + (step & 7)];
                    // If no link of next points back, nothing is stamped, but the street still
                    // moves on to next.
                    for (int e = outStart[next]; e < outStart[next + 1]; e++) {
                        if ((targets[e] & 0x7FFF) == node) {
                            styles[e] = (short) ((styles[e] & 0x6000) | i);
                            break;
                        }
                    }
                }
                // Steps are rewritten in place as node indexes, so this pass must run only once
                // over streetNodes.
                nodes[s] = (short) next;
                node = next;
            }
        }
    }

    /**
     * Optional: without /d/a slot 0 keeps no labels.
     */
    private void loadLabels() throws Exception {
        setProgress(60);
        DataInputStream in = open("/d/a");
        if (in == null)
            return;
        final int n = MapCanvas2.labelCounts[0] = in.readShort();
        short[] xs = MapCanvas2.labelX[0] = new short[n];
        short[] ys = MapCanvas2.labelY[0] = new short[n];
        short[] streets = MapCanvas2.labelStreets[0] = new short[n];
        short[] refs = MapCanvas2.labelOffsets[0] = new short[n + 1];
        // All four files hold n shorts, so one buffer serves them.
        byte[] buf = new byte[n << 1];
        in.readFully(buf);
        unpackShorts(refs, buf, n);
        in.close();
        in = open("/d/c");
        in.readFully(buf);
        unpackShorts(xs, buf, n);
        in.close();
        in = open("/d/d");
        in.readFully(buf);
        unpackShorts(ys, buf, n);
        in.close();
        in = open("/d/b");
        in.readFully(buf);
        unpackShorts(streets, buf, n);
        in.close();
        // street ids are deltas; a label of the same street as the previous one has its x (biased
        // by 256) and y relative to that label
        int last = -1, street = 0, prevX = 0, prevY = 0;
        for (int i = 0; i < n; i++) {
            street = streets[i] += street;
            if (street == last) {
                xs[i] += prevX - 256;
                ys[i] += prevY;
            }
            last = street;
            prevX = xs[i];
            prevY = ys[i];
        }
        setProgress(80);
    }

    /**
     * Optional: without /d/s neither /d/t nor /d/r is read.
     */
    private void loadPoints() throws Exception {
        setProgress(80);
        DataInputStream in = open("/d/s");
        if (in == null)
            return;
        final int n = MapCanvas2.pointCount = in.readShort();
        short[] nodes = MapCanvas2.pointNodes = new short[n];
        byte[] buf = new byte[n << 1];
        in.readFully(buf);
        unpackShorts(nodes, buf, n);
        // nodes are deltas; bit 14 (the side of the label) is kept aside
        int node = 0;
        // 0x4003, 0x0002 become node 3 with the side bit, then node 5.
        for (int i = 0; i < n; i++) {
            int side = nodes[i] & 0x4000;
            node += nodes[i] & 0x3FFF;
            nodes[i] = (short) (node | side);
        }
        // One x and one y offset byte per point for its label.
        in.readFully(MapCanvas2.labelDx = new byte[n]);
        in.readFully(MapCanvas2.labelDy = new byte[n]);
        in.close();

        in = open("/d/t");
        // One byte per step, each marker's run closed by 0xFF.
        final int steps = MapCanvas2.pointStepCount = in.readShort();
        short[] deltas = MapCanvas2.pointSteps = new short[steps];
        short[] starts = MapCanvas2.pointStepStart = new short[n + 1];
        buf = new byte[steps];
        in.readFully(buf);
        in.close();
        // a byte of -1 ends the list of one marker
        int marker = 1;
        // Bytes 5, 7, -1, 9, -1 for two markers give starts 0, 3, 5; the final 0xFF needs no
        // check, as starts[n] closes the last run.
        for (int i = 1; i < steps; i++) {
            deltas[i - 1] = (short) (buf[i - 1] & 0xFF);
            if (buf[i - 1] == -1)
                starts[marker++] = (short) i;
        }
        starts[n] = (short) steps;

        in = open("/d/r");
        final int count = in.readShort();
        // The kind count is a signed byte, so at most 127 kinds.
        String[] kinds = MapCanvas2.kindNames = new String[in.readByte()];
        for (int i = 0; i < kinds.length; i++)
            kinds[i] = in.readUTF();
        int pos = in.readShort();
        short[] offsets = MapCanvas2.pointNameStart = new short[count + 1];
        buf = new byte[count];
        in.readFully(buf);
        for (int i = 0; i < count; i++) {
            offsets[i] = (short) pos;
            // A first offset of 40 with lengths 3, 5 gives 40, 43, 48.
            pos += buf[i];
        }
        offsets[count] = (short) pos;
        in.readFully(MapCanvas2.pointNameKinds = new byte[count]);
        in.close();
    }

    /**
     * Optional: without /d/i neither categories nor the /d/n objects are read.
     */
    private void loadCategories() throws Exception {
        setProgress(90);
        DataInputStream in = open("/d/i");
        if (in == null)
            return;
        readCategoryTable(in);
        in.close();
        in = open("/d/n");
        // /d/n fills object slot 0; server tables use the same reader with other slots.
        readObjectTable(in, 0);
        in.close();
    }

    private void loadPolylines() throws IOException {
        MapCanvas2.polylineData = new short[3][];
        MapCanvas2.polylineLengths = new short[3][];
        MapCanvas2.polylineCounts = new short[3];
        // the overview (slot 1) first; the background (slot 0) only with it
        DataInputStream in = open("/d/m");
        if (in == null)
            return;
        readPolylineLayer(in, 1);
        in.close();
        in = open("/d/l");
        if (in == null)
            return;
        readPolylineLayer(in, 0);
        in.close();
    }

    /**
     * The geo reference of the map (/d/v): six longs, x = (lon * t[0] / 100000 + t[2]) /
     * metersPerPixel and y = (lat * t[4] / 100000 + t[5]) / metersPerPixel, as MapPoint uses them.
     */
    private void loadGeoReference() throws IOException {
        DataInputStream in = open("/d/v");
        if (in == null)
            return;
        long[] t = MapCanvas2.geoReference = new long[6];
        for (int i = 0; i < 6; i++)
            t[i] = in.readLong();
        in.close();
    }

    /** The category table: names, label texts, colours, parents, styles, then char table 1. */
    static void readCategoryTable(DataInputStream in) throws IOException {
        final int n = MapCanvas2.categoryCount = in.readShort();
        MapCanvas2.categoryNameStart = new short[n + 1];
        MapCanvas2.categoryTextStart = new short[n + 1];
        MapCanvas2.categoryColors = new int[n];
        MapCanvas2.categoryParent = new short[n];
        MapCanvas2.categoryFlags = new short[n];
        byte[] buf = new byte[(n + 1) << 1];
        in.readFully(buf);
        unpackShorts(MapCanvas2.categoryNameStart, buf, n + 1);
        in.readFully(buf);
        unpackShorts(MapCanvas2.categoryTextStart, buf, n + 1);
        // Bytes of any first value, then 0x12, 0x34, 0x56, give 0x123456.
        buf = new byte[n << 2];
        in.readFully(buf);
        // 4 bytes a colour; the first is skipped, the other three are RGB
        for (int i = 0, b = 0; i < n; i++, b += 4)
            MapCanvas2.categoryColors[i] = (buf[b + 3] & 0xFF) | (buf[b + 2] & 0xFF) << 8 | (buf[b + 1] & 0xFF) << 16;
        buf = new byte[n << 1];
        in.readFully(buf);
        unpackShorts(MapCanvas2.categoryParent, buf, n);
        in.readFully(buf);
        unpackShorts(MapCanvas2.categoryFlags, buf, n);
        readCharTable(in, 1);
    }

    /** The objects of one slot: x, y, category, name offsets (n + 1) and server ids. */
    static void readObjectTable(DataInputStream in, int slot) throws IOException {
        final short n = MapCanvas2.objectCounts[slot] = in.readShort();
        // A count of zero or less leaves the slot's arrays as they were.
        if (n <= 0)
            return;
        short[] xs = MapCanvas2.objectX[slot] = new short[n];
        short[] ys = MapCanvas2.objectY[slot] = new short[n];
        short[] types = MapCanvas2.objectCategories[slot] = new short[n];
        short[] names = MapCanvas2.objectNameStart[slot] = new short[n + 1];
        short[] ids = MapCanvas2.objectServerIds[slot] = new short[n];
        byte[] buf = new byte[n << 1];
        in.readFully(buf);
        unpackShorts(xs, buf, n);
        in.readFully(buf);
        unpackShorts(ys, buf, n);
        in.readFully(buf);
        unpackShorts(types, buf, n);
        in.readFully(buf);
        unpackShorts(names, buf, n);
        // The name starts take n shorts from the buffer and their end slot from one more short.
        names[n] = in.readShort();
        in.readFully(buf);
        unpackShorts(ids, buf, n);
    }

    /** One char table: a count, then the chars. */
    static void readCharTable(DataInputStream in, int slot) throws IOException {
        final short n = MapCanvas2.textLengths[slot] = in.readShort();
        byte[] buf = new byte[n << 1];
        in.readFully(buf);
        unpackChars(MapCanvas2.classText[slot] = new char[n], buf, n);
    }

    /** One polyline slot: the record data, then the record lengths. */
    static void readPolylineLayer(DataInputStream in, int slot) throws IOException {
        int k = in.readShort();
        // k shorts of record data, then a record count and that many lengths.
        byte[] buf = new byte[k << 1];
        in.readFully(buf);
        unpackShorts(MapCanvas2.polylineData[slot] = new short[k], buf, k);
        k = MapCanvas2.polylineCounts[slot] = in.readShort();
        buf = new byte[k << 1];
        in.readFully(buf);
        unpackShorts(MapCanvas2.polylineLengths[slot] = new short[k], buf, k);
    }

    // big-endian byte pairs to shorts
    static void unpackShorts(short[] to, byte[] from, int n) {
        // Bytes 0x12, 0x34 give 0x1234; 0xFF, 0xFE give -2, the high byte's sign carrying while
        // the masked low byte adds none.
        for (int i = 0; i < n; i++)
            to[i] = (short) ((from[i << 1] << 8) | (from[(i << 1) | 1] & 0xFF));
    }

    // big-endian byte pairs to chars
    static void unpackChars(char[] to, byte[] from, int n) {
        // The char cast keeps the low 16 bits, so a negative high byte still gives the right
        // value.
        for (int i = 0; i < n; i++)
            to[i] = (char) ((from[i << 1] << 8) | (from[(i << 1) | 1] & 0xFF));
    }
}
