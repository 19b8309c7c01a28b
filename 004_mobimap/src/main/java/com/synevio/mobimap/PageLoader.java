/*
 * Runs as a thread that builds the map's static tables in GameState from the /d resources, in a
 * fixed order: node graph, paths and names, text, labels, markers, units and polyline layers. Each
 * stage steps the progress gauge through setProgress, which is also where a cancel() from another
 * thread is noticed and turned into an exception. run() then either initialises the canvas and
 * shows it, or on failure releases the buffers, with an error alert first when memory ran out.
 * Later stages read arrays that the earlier ones leave behind, so the call order in loadAll must
 * be kept.
 */
package com.synevio.mobimap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Loader thread: fills the static tables of GameState from the /d resources and drives the
 * progress gauge. cancel() makes it abort at the next progress step.
 */
public class PageLoader implements Runnable {

    msrt midlet;
    GameState mapCanvas;
    /**
     * Seven numbers from the key answer, read by index in loadAll.
     */
    private int[] keys;
    /**
     * Volatile because cancel() writes it from another thread while the loader reads it.
     */
    volatile boolean loading;

    public PageLoader(msrt midlet, GameState mapCanvas, int[] keys) {
        this.midlet = midlet;
        this.mapCanvas = mapCanvas;
        this.keys = keys;
        // Set here so that a cancel() made before the thread starts still stops it at the first
        // progress step.
        loading = true;
    }

    public void run() {
        try {
            loadAll();
            mapCanvas.init();
            midlet.display.setCurrent(mapCanvas);
        } catch (OutOfMemoryError e) {
            Alert alert = new Alert(msrt.localeStrings[17], msrt.localeStrings[9], null, AlertType.ERROR);
            alert.setTimeout(3000);
            midlet.display.setCurrent(alert, midlet.mainList);
            mapCanvas.releaseBuffers();
        } catch (Exception e) {
            mapCanvas.releaseBuffers();
        }
    }

    void cancel() {
        // The loader sees this only at its next setProgress, so the stage in hand runs to its end
        // first.
        loading = false;
    }

    private void loadAll() throws Exception {
        // The counts, xorKey and map size must be set before loadGraph, which sizes the node and
        // band arrays from them, decodes x with the key and marks free links with streetCount.
        GameState.nodeCount = keys[0];
        GameState.streetNameCount = keys[1];
        GameState.streetCount = keys[2];
        GameState.maxPageChars = keys[3];
        StreamUtil.xorKey = keys[4];
        GameState.mapWidth = keys[5];
        GameState.mapHeight = keys[6];
        try {
            loadGraph();
            System.gc();
            loadPaths();
            System.gc();
            // the reverse refs are only needed to resolve the path steps
            GameState.inEdgeSources = null;
            GameState.inEdgeStart = null;

            // Four slots for each table; this load fills only slot 0.
            GameState.textLengths = new short[4];
            GameState.classText = new char[4][];
            GameState.labelCounts = new int[4];
            GameState.labelX = new short[4][];
            GameState.labelY = new short[4][];
            GameState.labelStreets = new short[4][];
            GameState.labelOffsets = new short[4][];
            loadText();
            loadLabels();
            System.gc();
            Thread.yield();

            GameState.objectCounts = new short[4];
            GameState.objectX = new short[4][];
            GameState.objectY = new short[4][];
            GameState.objectCategories = new short[4][];
            GameState.objectNameStart = new short[4][];
            GameState.objectServerIds = new short[4][];
            loadMarkers();
            loadUnits();
            loadLayers();
            System.gc();
            setProgress(99);
        } catch (IOException e) {
            // read errors end the load like a cancel
            throw new Exception();
        }
    }

    final void setProgress(int progress) throws Exception {
        // The flag is checked before the gauge moves, so a cancelled load never shows the next
        // step.
        if (!loading)
            throw new Exception();
        midlet.progressGauge.setValue(progress);
        Thread.yield();
    }

    private DataInputStream open(String name) {
        // A missing resource gives null. The graph, path, text and /d/n readers go on without
        // checking for it, while labels, markers, /d/i and the layers treat it as absent.
        InputStream is = midlet.getClass().getResourceAsStream(name);
        return is == null ? null : new DataInputStream(is);
    }

    void loadGraph() throws Exception {
        final int n = GameState.nodeCount;
        short[] xs = GameState.nodeX = new short[n];
        short[] ys = GameState.nodeY = new short[n];
        short[] outStart = GameState.edgeStart = new short[n + 1];
        short[] inStart = GameState.inEdgeStart = new short[n + 1];
        // One band per 256 units of height, so a 2048-high map gets 9 slots, for bands 0 to 8.
        short[] rows = GameState.rowStarts = new short[(GameState.mapHeight >> 8) + 1];
        byte[] buf = new byte[n * 2];

        DataInputStream in = open("/d/p");
        GameState.metersPerPixel = in.readShort();
        in.readFully(buf);
        StreamUtil.toShorts(xs, buf, n);
        in.close();

        in = open("/d/q");
        in.readFully(buf);
        StreamUtil.toShorts(ys, buf, n);
        in.close();
        // x is xor-ed with the key, y is stored as deltas; nodes are sorted by y and rows keeps the
        // first node of each 256-unit band
        short y = 0;
        for (short i = 0; i < n; i++) {
            xs[i] ^= StreamUtil.xorKey;
            ys[i] += y;
            y = ys[i];
            // Bands without a node keep 0. Example: y deltas 100, 200, 50 give y 100, 300, 350;
            // node 1 opens band 1, and node 2 finds it already set.
            if (rows[y >> 8] == 0)
                rows[y >> 8] = i;
        }
        setProgress(10);

        in = open("/d/g");
        in.readFully(buf, 0, n);
        in.close();
        short sum = 0;
        // Out-degrees become start offsets: degrees 2, 0, 3 give starts 0, 2, 2 and an end slot of
        // 5.
        for (int i = 0; i < n; i++) {
            outStart[i] = sum;
            sum += buf[i];
        }
        outStart[n] = sum;

        in = open("/d/h");
        in.readFully(buf, 0, n);
        in.close();
        // a copy of the incoming starts serves as the write cursor of each node
        short[] cursor = new short[n + 1];
        sum = 0;
        for (int i = 0; i < n; i++) {
            inStart[i] = sum;
            // Each node's in-degree must match the number of links that reach it, or its cursor
            // spills into the next node's range.
            cursor[i] = sum;
            sum += buf[i];
        }
        inStart[n] = sum;

        in = open("/d/f");
        final short edges = in.readShort();
        short[] targets = GameState.edgeTargets = new short[edges];
        short[] refs = GameState.inEdgeSources = new short[inStart[n]];
        short[] ids = GameState.edgeStreets = new short[edges];
        buf = new byte[edges << 1];
        in.readFully(buf);
        StreamUtil.toShorts(targets, buf, edges);
        in.close();
        setProgress(15);

        // relative links become node indices, keeping the sign bit and bits 13-14; each link is
        // also recorded as a reverse ref of the node it reaches
        for (short i = 0; i < n; i++) {
            for (int e = outStart[i]; e < outStart[i + 1]; e++) {
                int flags = targets[e] & 0xE000;
                // Example: at node 10 the word 0x2003 keeps flag 0x2000 and reaches node 7, stored
                // as 0x2007. A distance larger than the source index gives a negative target,
                // which fails at cursor.
                short target = (short) (i - (targets[e] & 0x1fff));
                targets[e] = (short) (target | flags);
                refs[cursor[target]++] = i;
            }
        }
        // streetCount marks a link that belongs to no path yet
        for (int e = 0; e < edges; e++)
            ids[e] = (short) GameState.streetCount;
    }

    void loadPaths() throws Exception {
        final int paths = GameState.streetCount;
        final int names = GameState.streetNameCount;
        setProgress(20);

        // name pages of 256 names each, the last one holding the rest
        final int pages = names >> 8;
        short[][] offsets = GameState.nameOffsets = new short[pages + 1][];
        char[][] chars = GameState.nameChars = new char[pages + 1][];
        byte[] lengths = new byte[256];
        byte[] pageBytes = new byte[GameState.maxPageChars * 2];
        for (int p = 0; p <= pages; p++) {
            DataInputStream in = open("/d/u" + p);
            // Example: 600 names give pages 0 and 1 with 256 rows each and page 2 with 88. With
            // 512 names, page 2 has no rows, but its file is still read.
            int rows = p < pages ? 256 : names & 0xff;
            offsets[p] = new short[rows + 1];
            // Name lengths are bytes, summed into each name's offset within the page's chars.
            in.readFully(lengths, 0, rows);
            short sum = 0;
            for (int r = 0; r < rows; r++) {
                offsets[p][r] = sum;
                sum += lengths[r];
            }
            offsets[p][rows] = sum;
            short count = in.readShort();
            chars[p] = new char[count];
            in.readFully(pageBytes, 0, count * 2);
            StreamUtil.toChars(chars[p], pageBytes, count);
            for (int c = 0; c < count; c++)
                chars[p][c] ^= StreamUtil.xorKey;
            in.close();
        }

        DataInputStream in = open("/d/j");
        short[] starts = GameState.streetStart = new short[paths + 1];
        final short steps = in.readShort();
        setProgress(40);
        short[] nodes = GameState.streetNodes = new short[steps];
        byte[] buf = new byte[steps << 1];
        in.readFully(buf);
        StreamUtil.toShorts(nodes, buf, steps);
        in.close();
        // a new path starts wherever the top two bits change; the end slot closes the last path
        starts[paths] = steps;
        // Example: words whose top values run 0, 0, 1, 1, 1, 0 open paths at 0, 2 and 5 (>> 14
        // gives -2 or -1 when bit 15 is set). Neighbouring paths must differ in their top bits to
        // be told apart.
        int top = 1, path = 0;
        for (short i = 0; i < steps; i++) {
            if ((nodes[i] >> 14) != top) {
                top = nodes[i] >> 14;
                starts[path++] = i;
            }
        }

        in = open("/d/k");
        byte[] classes = GameState.streetClass = new byte[paths + 1];
        short[] nameIds = GameState.streetNameIds = new short[paths];
        in.readFully(classes, 0, paths);
        in.close();
        // paths with bit 0x10 share the previous name
        short nameId = 1;
        for (int i = 0; i < paths; i++) {
            if ((classes[i] & 0x10) == 0)
                nameIds[i] = nameId++;
            else {
                // Example: classes 0x03, 0x13, 0x02 give name ids 1, 1, 2 and classes 3, 3, 2;
                // name ids start at 1.
                classes[i] &= 0xf;
                nameIds[i] = (short) (nameId - 1);
            }
        }
        // Path 0's class is then set to 3, whatever the file held.
        classes[0] = 3;

        // each step after a path's first node becomes the node it reaches, and the link taken
        // gets the path's id
        final short[] targets = GameState.edgeTargets;
        final short[] refs = GameState.inEdgeSources;
        final short[] ids = GameState.edgeStreets;
        final short[] outStart = GameState.edgeStart;
        final short[] inStart = GameState.inEdgeStart;
        for (short i = 0; i < paths; i++) {
            int s = starts[i];
            // The first word of each path is never rewritten and keeps its top bits, so readers of
            // a path's start node must mask it with 0x1fff.
            int node = nodes[s] & 0x1fff;
            while (++s < starts[i + 1]) {
                int step = nodes[s] & 0x1fff;
                short next;
                int e;
                // Steps 0 to 7 pick an outgoing link of the current node. Steps of 8 and up pick,
                // by their low three bits, a node that links here, and the walk then moves back
                // along that link.
                if (step >= 8) {
                    // through an incoming link: the link of that node pointing back here
                    next = refs[inStart[node] + (step & 7)];
                    // Example: at node 40 with inStart[40] = 12, step 9 moves to refs[13]. The
                    // first of that node's links whose target is 40 gets the path id; if none
                    // matches, no link is tagged.
                    for (e = outStart[next]; e < outStart[next + 1]; e++) {
                        if ((targets[e] & 0x1fff) == node) {
                            ids[e] = i;
                            break;
                        }
                    }
                } else {
                    e = outStart[node] + step;
                    next = (short) (targets[e] & 0x1fff);
                    ids[e] = i;
                }
                // Every later step word is replaced by the plain node index it reaches, so nodes
                // ends up as lists of nodes.
                nodes[s] = next;
                node = next;
            }
        }
    }

    void loadText() throws IOException {
        DataInputStream in = open("/d/o");
        StreamUtil.readCharTable(in, 0);
        in.close();
    }

    void loadLabels() throws Exception {
        setProgress(60);
        DataInputStream in = open("/d/a");
        if (in == null)
            return;
        // The count sizes all four tables, and buf is reused for each of the four files.
        final short n = (short) (GameState.labelCounts[0] = in.readShort());
        short[] xs = GameState.labelX[0] = new short[n];
        short[] ys = GameState.labelY[0] = new short[n];
        short[] streets = GameState.labelStreets[0] = new short[n];
        short[] refs = GameState.labelOffsets[0] = new short[n + 1];
        byte[] buf = new byte[n << 1];
        in.readFully(buf);
        StreamUtil.toShorts(refs, buf, n);
        in.close();
        in = open("/d/c");
        in.readFully(buf);
        StreamUtil.toShorts(xs, buf, n);
        in.close();
        in = open("/d/d");
        in.readFully(buf);
        StreamUtil.toShorts(ys, buf, n);
        in.close();
        in = open("/d/b");
        in.readFully(buf);
        StreamUtil.toShorts(streets, buf, n);
        in.close();
        // street ids are deltas; a label of the same street as the previous one has its x (biased
        // by 256) and y relative to that label
        short last = -1, street = 0, prevX = 0, prevY = 0;
        for (int i = 0; i < n; i++) {
            // Example: street deltas 5, 0 give street 5 twice. If the first label is at 1000, 500
            // and the second reads 300, -20, the second lands at 1044, 480.
            street = streets[i] += street;
            if (street == last) {
                xs[i] += prevX - 256;
                ys[i] += prevY;
            }
            last = street;
            prevX = xs[i];
            prevY = ys[i];
        }
        // loadMarkers checks again at 80, so a cancel here is still seen before the markers load.
        setProgress(80);
    }

    void loadMarkers() throws Exception {
        setProgress(80);
        DataInputStream in = open("/d/s");
        if (in == null)
            return;
        final short n = (short) (GameState.pointCount = in.readShort());
        short[] nodes = GameState.pointNodes = new short[n];
        byte[] buf = new byte[n << 1];
        in.readFully(buf);
        StreamUtil.toShorts(nodes, buf, n);
        // nodes are deltas; bit 0x4000 is a flag kept aside
        short last = 0;
        for (int i = 0; i < n; i++) {
            short flag = (short) (nodes[i] & 0x4000);
            // Bit 15 is dropped, and the running total leaves the flag out: raw 0x4005 then 3 give
            // node 5 flagged (0x4005), then node 8.
            nodes[i] = (short) ((nodes[i] & 0x3fff) + last);
            last = nodes[i];
            nodes[i] |= flag;
        }
        in.readFully(GameState.pointDx = new byte[n]);
        in.readFully(GameState.pointDy = new byte[n]);
        in.close();

        in = open("/d/t");
        final short steps = (short) (GameState.pointStepCount = in.readShort());
        short[] values = GameState.pointSteps = new short[steps];
        short[] starts = GameState.pointStepStart = new short[n + 1];
        buf = new byte[steps];
        in.readFully(buf);
        in.close();
        // a byte of -1 ends the steps of one marker
        int marker = 1;
        // Separators stay -1 in values and open the next marker at the following index, and other
        // bytes become 0 to 255. The loop stops before the last byte, so values[steps - 1] stays
        // 0. Example: bytes 4, 200, -1, 7, -1 with two markers give values 4, 200, -1, 7, 0 and
        // starts 0, 3, 5.
        for (short i = 1; i < steps; i++) {
            values[i - 1] = buf[i - 1];
            if (buf[i - 1] == -1)
                starts[marker++] = i;
            else if (values[i - 1] < 0)
                values[i - 1] += 0x100;
        }
        starts[n] = steps;

        in = open("/d/r");
        final short count = (short) (GameState.pointNameCount = in.readShort());
        GameState.kindCount = in.readByte();
        GameState.kindNames = new String[GameState.kindCount];
        for (int i = 0; i < GameState.kindCount; i++)
            GameState.kindNames[i] = in.readUTF();
        // Name offsets start at the stored position and grow by each one-byte length; the end slot
        // closes the last name.
        short pos = in.readShort();
        short[] offsets = GameState.pointNameStart = new short[count + 1];
        buf = new byte[count];
        in.readFully(buf);
        for (int i = 0; i < count; i++) {
            offsets[i] = pos;
            pos += buf[i];
        }
        offsets[count] = pos;
        in.readFully(GameState.pointNameKinds = new byte[count]);
        in.close();
    }

    void loadUnits() throws Exception {
        setProgress(90);
        DataInputStream in = open("/d/i");
        if (in == null)
            return;
        StreamUtil.readCategoryTable(in);
        in.close();
        in = open("/d/n");
        StreamUtil.readObjectTable(in, 0);
        in.close();
    }

    void loadLayers() throws IOException {
        GameState.polylineData = new short[3][];
        GameState.polylineLengths = new short[3][];
        GameState.polylineCounts = new short[3];
        // the overview layer (slot 1) first, then the background (slot 0)
        String[] names = { "/d/l", "/d/m" };
        for (int slot = 1; slot >= 0; slot--) {
            DataInputStream in = open(names[slot]);
            // A missing /d/l ends the method, so /d/m is then not read either; slot 2 is never
            // filled here.
            if (in == null)
                return;
            StreamUtil.readPolylineLayer(in, slot);
            in.close();
        }
    }
}
