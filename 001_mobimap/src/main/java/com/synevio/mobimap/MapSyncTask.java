package com.synevio.mobimap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// Background HTTP request that downloads map data sections, plus the
// menu building and map selection helpers that work on the loaded data.
class MapSyncTask implements Runnable {
    static msrt app;

    static MapCanvas    mapView;

    static short clipMinX;
    static short clipMinY;
    static short clipMaxX;
    static short clipMaxY;

    static final byte KIND_NONE = 0;
    static final byte KIND_BASIC = 1;
    static final byte KIND_EXTENDED = 2;

    

    static int digitPos;
    static int digitCount;
    boolean cancelled;
    boolean busy;
    int stage;
    boolean failed;

    HttpConnection connection;

    String url;            // server URL
    
    int[] headerValues;
    final byte keyLength = 13;

    String payloadText = "X";


    public MapSyncTask() {
        payloadText = ".";
        headerValues = new int[13];
    }

    private Thread worker;

    // Set when the menu was opened from another menu entry
    static boolean refreshed;

    /** Launch the sync on a background thread. */
    public void startWorker() {
        cancelled = false;
        failed = false;
        worker = new Thread(this);
        worker.start();
    }

    public void run() {
        syncWithServer();
    }

    /** Cancel an in-flight sync (safe to call from UI thread). */
    public void cancel() {
        cancelled = true;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        connection = null;
    }

    // Cohen-Sutherland outcode of a point against the clip rectangle.
    static int computeOutcode(int x, int y, int xmin, int ymin,
            int xmax, int ymax) {
        int code = 0;
        if (x < xmin)
            code |= 1;
        if (y < ymin)
            code |= 2;
        if (x > xmax)
            code |= 4;
        if (y > ymax)
            code |= 8;
        return code;
    }

    // Clips a line to the rectangle; returns 2 when it lies wholly outside,
    // otherwise 0 with the clipped ends in clipMinX..clipMaxY.
    static byte clipLine(int x0, int y0, int x1, int y1,
            int xmin, int ymin, int xmax, int ymax) {
        int code0 = computeOutcode(x0, y0, xmin, ymin, xmax, ymax);
        int code1 = computeOutcode(x1, y1, xmin, ymin, xmax, ymax);
        boolean done = (code0 | code1) == 0;
        boolean reject = (code0 & code1) != 0;

        if (reject)
            return 2;

        boolean swapped = false;
        while (!reject && !done) {
            if (code0 == 0) {
                swapped = true;
                int tmp = code1;
                code1 = code0;
                code0 = tmp;
                tmp = x1;
                x1 = x0;
                x0 = tmp;
                tmp = y1;
                y1 = y0;
                y0 = tmp;
            }

            int newX, newY;
            if ((code0 & 1) != 0) {
                newX = xmin;
                newY = y0 + (y1 - y0) * (xmin - x0) / (x1 - x0);
            } else if ((code0 & 0x2) != 0) {
                newY = ymin;
                newX = x0 + (x1 - x0) * (ymin - y0) / (y1 - y0);
            } else if ((code0 & 0x4) != 0) {
                newX = xmax;
                newY = y0 + (y1 - y0) * (xmax - x0) / (x1 - x0);
            } else if ((code0 & 0x8) != 0) {
                newY = ymax;
                newX = x0 + (x1 - x0) * (ymax - y0) / (y1 - y0);
            } else {
                newX = x0;
                newY = y0;
            }
            x0 = newX;
            y0 = newY;
            code0 = computeOutcode(x0, y0, xmin, ymin, xmax, ymax);
            code1 = computeOutcode(x1, y1, xmin, ymin, xmax, ymax);
            done = (code0 | code1) == 0;
            reject = (code0 & code1) != 0;
        }
        if (reject)
            return 2;

        if (swapped) {
            int tmp = x1;
            x1 = x0;
            x0 = tmp;
            tmp = y1;
            y1 = y0;
            y0 = tmp;
        }
        clipMinX = (short) x0;
        clipMinY = (short) y0;
        clipMaxX = (short) x1;
        clipMaxY = (short) y1;
        return 0;
    }

    // -----------------------------------------------------------------------
    // Writes the decimal digits of value into out, right-aligned at index 5.
    // -----------------------------------------------------------------------
    static void formatInt(int value, char[] out) {
        digitCount = 0;
        digitPos = 5;
        while (value > 0) {
            out[digitPos--] = (char) ('0' + (value % 10));
            value /= 10;
            digitCount++;
        }
        digitPos++;
    }

    // -----------------------------------------------------------------------
    // Formats the length of the vector (dx,dy) as "N.Nkm".
    // -----------------------------------------------------------------------
    static void formatDistance(int dx, int dy, char[] out) {
        int distKm = isqrt(dx, dy) * MapCanvas.metersPerPixel / 100 + 1;
        formatInt(distKm, out);
        int i = digitPos + digitCount;
        out[i] = out[i - 1];
        out[i - 1] = '.';
        out[i + 1] = 'k';
        out[i + 2] = 'm';
        if (distKm < 10) {
            digitPos--;
            out[digitPos] = '0';
            digitCount++;
        }
        digitCount += 3;
    }

    // -----------------------------------------------------------------------
    // Integer square root of dx*dx + dy*dy by Newton iteration.
    // -----------------------------------------------------------------------
    static int isqrt(int dx, int dy) {
        int orig = dx * dx + dy * dy;
        int cur = orig;
        int last = orig;
        if (orig > 1) {
            while (true) {
                int mid = orig / cur + cur;
                cur = (mid >> 1) + (mid & 1);
                if (last <= cur) {
                    return last;
                }
                last = cur;
            }
        }
        return last;
    }

    // -----------------------------------------------------------------------
    // Distance helpers.
    // -----------------------------------------------------------------------
    static int manhattanDistance(int dx, int dy) {
        return Math.abs(dx) + Math.abs(dy);
    }

    static int chebyshevDistance(int dx, int dy) {
        return Math.max(Math.abs(dx), Math.abs(dy));
    }

    void syncWithServer() {
        int hdr = app.hashValue((int) (app.currentTime() & 0x7fffffff));
        StringBuffer body = new StringBuffer(500);
        body.append("d=");
        body.append(hdr);

        headerValues[0] = keyLength;
        headerValues[12] = payloadText.length();
        for (int i = 0; i < keyLength; i++) {
            hdr = app.hashValue(hdr ^ ResourceLoader.xorKey);
            body.append('X');
            body.append(headerValues[i] ^ hdr);
        }
        for (int i = 0; i < headerValues[12]; i++) {
            hdr = app.hashValue(hdr ^ ResourceLoader.xorKey);
            body.append('X');
            body.append(payloadText.charAt(i) ^ hdr);
        }

        app.logoItem.setImage(null);
        failed = false;

        DataInputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent",
                    "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            byte[] bodyBytes = body.toString().getBytes();
            connection.setRequestProperty("Content-Length",
                    Integer.toString(bodyBytes.length));

            app.statusScreen.start();

            OutputStream os = connection.openOutputStream();
            os.write(bodyBytes);
            os.close();

            in = connection.openDataInputStream();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK
                    || cancelled) {
                in.close();
                throw new Exception();
            }

            short length = 0;

            int n;
            while ((n = in.readShort()) != -1) {
                if (n > 20) {
                    throw new Exception();
                }
                length = in.readShort();
                if (length != 0) {
                    byte[] buf = new byte[length];
                    int total = 0;
                    while (total < length) {
                        int chunk = Math.min(100, length - total);
                        total += in.read(buf, total, chunk);
                    }
                    DataInputStream sub = new DataInputStream(
                            new ByteArrayInputStream(buf));

                    switch (n) {
                    case 0: // keys
                        app.readKeys(sub, hdr);
                        break;
                    case 1: { // message text
                            char[] chars = new char[length >> 1];
                            ResourceLoader.decodeChars(chars, buf, length >> 1);
                            app.messageItem.setText(new String(chars));
                        }
                        break;
                    case 2: // image
                        app.logoItem.setImage(Image
                                .createImage(buf, 0, length));
                        break;
                    case 3: // labels of layer 2
                        readRoutes(sub);
                        break;
                    case 4: // table of layer 2
                        readSection(sub);
                        break;
                    case 5: // next layer
                        readNextStage(sub);
                        break;
                    case 6: // merge
                        mergeRecords(sub);
                        break;
                    case 11: // viewport update
                        readViewport(sub);
                        break;
                    }
                    sub.close();
                }
            }
            in.close();
            connection.close();

            if (stage == 7) {
                initSelection();
            }
        } catch (Exception e) {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
            }
            if (!cancelled) {
                app.messageItem.setText(msrt.strings[54]);
            } else {
                failed = true;
            }
            cancelled = false;
            if (stage > 1) {
                MapCanvas.iconCounts[MapCanvas.scaleDivisor] = 0;
                MapCanvas.typeCounts[MapCanvas.scaleDivisor] = 0;
            }
        }

        if (!failed) {
            app.statusScreen.fastForward();
            app.display.setCurrent(app.aboutForm);
        }
    }

    // -----------------------------------------------------------------------
    // Handlers for the tagged sections of the response; each one reads from
    // a stream over the section's bytes.
    // -----------------------------------------------------------------------

    // Section tag 11: viewport update.
    void readViewport(DataInputStream in) throws IOException {
        short centerX = in.readShort();
        short centerY = in.readShort();
        short scaleDivisor = in.readShort();
        mapView.centerOn(centerX, centerY, centerX, centerY, scaleDivisor,
                true);
    }

    // Section tag 5: data of the next layer.
    void readNextStage(DataInputStream in) throws IOException {
        MapCanvas.scaleDivisor++;
        if (MapCanvas.scaleDivisor == 4) {
            MapCanvas.scaleDivisor = 3;
        }
        MapCanvas.touchMode = 0;
        ResourceLoader.loadNodeTable(in, MapCanvas.scaleDivisor);
        ResourceLoader.loadCharData(in, MapCanvas.scaleDivisor);
        MapCanvas.viewMode = 0;
        MapCanvas.setMenuEnabled(0x40, true);
        MapOverlay.clearRoute();
    }

    // Section tag 6: merge / splice records from the stream into existing arrays.
    void mergeRecords(DataInputStream in) throws IOException {
        int oldCount = MapCanvas.stationCount;
        short[] oldPointFlags = MapCanvas.categoryIcons;
        int[] oldLabelColors = MapCanvas.categoryColors;
        short[] oldStationHidden = MapCanvas.categoryParent;
        short[] oldLabelStyles = MapCanvas.categoryFlags;
        short[] oldTextStarts = MapCanvas.categoryTextStart;
        short oldStreetSize = MapCanvas.nodeLinks[1];
        char[] oldStationText_1 = MapCanvas.itemData[1];
        ResourceLoader.loadIndexTable(in);
        for (int i = 0; i < 64 && i < oldCount; i++) {
            MapCanvas.categoryIcons[i] = oldPointFlags[i];
            MapCanvas.categoryColors[i] = oldLabelColors[i];
            MapCanvas.categoryParent[i] = oldStationHidden[i];
            MapCanvas.categoryFlags[i] = oldLabelStyles[i];
            MapCanvas.categoryTextStart[i] = oldTextStarts[i];
        }
        short newStreetSize = MapCanvas.nodeLinks[1];
        char[] newStationText_1 = MapCanvas.itemData[1];
        MapCanvas.nodeLinks[1] = (short) (oldStreetSize + newStreetSize);
        MapCanvas.itemData[1] = new char[MapCanvas.nodeLinks[1]];
        for (int i = 0; i < oldStreetSize; i++) {
            MapCanvas.itemData[1][i] = oldStationText_1[i];
        }
        for (int i = 0; i < newStreetSize; i++) {
            MapCanvas.itemData[1][oldStreetSize + i] = newStationText_1[i];
        }
        for (int i = 64; i <= MapCanvas.stationCount; i++) {
            MapCanvas.categoryIcons[i] += oldStreetSize;
            MapCanvas.categoryTextStart[i] += oldStreetSize;
        }
    }

    // Puts up to 32 items of the current layer into the selection list.
    void initSelection() {
        for (int i = 0; i < MapCanvas.iconCounts[MapCanvas.scaleDivisor]
                && i < 32; i++) {
            MapCanvas.itemIds[i] = i | MapCanvas.scaleDivisor << 16
                    | 0x4000000;
            MapCanvas.touchMode = i + 1;
        }
        app.pendingAction = 1;
        MapCanvas.pendingAction = 2;
    }

    // Section tag 3: label positions, texts and nodes of layer 2.
    void readRoutes(DataInputStream in) throws IOException {
        short count = in.readShort();
        MapCanvas.touchMode = 0;
        MapCanvas.typeCounts[2] = count;
        byte[] buf = new byte[count << 1];
        in.readFully(buf);
        MapCanvas.labelX[2] = new short[count];
        ResourceLoader.decodeShorts(MapCanvas.labelX[2], buf, count);
        in.readFully(buf);
        MapCanvas.labelY[2] = new short[count];
        ResourceLoader.decodeShorts(MapCanvas.labelY[2], buf, count);
        in.readFully(buf);
        MapCanvas.labelTextPos[2] = new short[count + 1];
        ResourceLoader.decodeShorts(MapCanvas.labelTextPos[2], buf, count);
        MapCanvas.labelTextPos[2][count] = in.readShort();
        ResourceLoader.loadCharData(in, 2);
        MapCanvas.labelNodes[2] = new short[count];
        for (int i = 0; i < count; i++) {
            MapCanvas.labelNodes[2][i] = (short) MapCanvas.selected;
        }
        MapOverlay.clearRoute();
    }

    // Section tag 4: table of layer 2.
    void readSection(DataInputStream in) throws IOException {
        ResourceLoader.loadSkipTable(in, 2);
    }

    // Builds the result menu for the group selected in MapCanvas.pendingAction
    // (low 16 bits: group, high bits: page).
    static void buildMenu() {
        int action = MapCanvas.pendingAction & 0xffff;
        int group = MapCanvas.pendingAction >> 16;
        MapCanvas.fullRedraw = true;
        List menu = new List(getCityName(action), Choice.IMPLICIT);
        menu.addCommand(app.backCommand);
        menu.setCommandListener(app);
        int menuIdx = 0;

        // Subgroups of the selected group
        for (int i = 1; i < MapCanvas.stationCount; i++) {
            if (MapCanvas.categoryParent[i] == action
                    && (i != 2 || MapCanvas.touchMode != 0)
                    && (i != 64 || app.hasMapLayer)) {
                MapCanvas.itemBuf[menuIdx++] = 0x8000000 | i;
                menu.append(getCityName(i), null);
            }
        }
        // Paged listing when there are more than 32 items
        boolean paged = false;
        if (group == 0) {
            int total = 0;
            for (int t = 0; t < 4; t++) {
                for (int i = 0; i < MapCanvas.iconCounts[t]; i++) {
                    if (MapCanvas.iconNodes[t][i] == action)
                        total++;
                }
            }
            paged = total > 32;
            if (paged) {
                int rank = 0;
                int page = 0;
                for (int t = 0; t < 4; t++) {
                    for (int i = 0; i < MapCanvas.iconCounts[t]
                            && menuIdx < 32; i++) {
                        if (MapCanvas.iconNodes[t][i] != action)
                            continue;
                        if (rank % 32 == 0) {
                            page++;
                            MapCanvas.itemBuf[menuIdx++] = 0x8000000
                                    | action | page << 16;
                            int last = i;
                            for (int j = i + 1, cnt = 1; cnt < 32
                                    && j < MapCanvas.iconCounts[t]; j++) {
                                if (MapCanvas.iconNodes[t][j] == action) {
                                    cnt++;
                                    last = j;
                                }
                            }
                            if (last >= MapCanvas.iconCounts[t]) {
                                last = MapCanvas.iconCounts[t] - 1;
                            }
                            menu.append(""
                                    + MapCanvas.itemData[t][MapCanvas.itemIndexes[t][i]]
                                    + "-"
                                    + MapCanvas.itemData[t][MapCanvas.itemIndexes[t][last]],
                                    null);
                        }
                        rank++;
                    }
                }
            }
        }

        // Items of the group (or of the selected page)
        boolean hasPoints = false;
        if (!paged) {
            int rank = 0;
            int page = 0;
            for (int t = 0; t < 4; t++) {
                for (int i = 0; i < MapCanvas.iconCounts[t]
                        && menuIdx < 32; i++) {
                    if (MapCanvas.iconNodes[t][i] != action)
                        continue;
                    if (rank % 32 == 0) {
                        page++;
                    }
                    if (group == 0 || group == page) {
                        MapCanvas.itemBuf[menuIdx++] = i | t << 16
                                | 0x4000000;
                        menu.append(getItemName(t, i), null);
                        hasPoints = true;
                    }
                    rank++;
                }
            }
            if (hasPoints) {
                menu.addCommand(app.dismissCommand);
                menu.addCommand(app.refreshCommand);
                if (MapOverlay.hasTarget()) {
                    menu.addCommand(app.saveCommand);
                }
            }
        }

        if (action >= 64) {
            MapCanvas.itemBuf[menuIdx++] = 0;
            menu.append(msrt.strings[68], null);
        }

        // Visible items
        if (action == 1) {
            for (int i = 0; i < MapCanvas.visibleCount && menuIdx < 32; i++) {
                int ref = MapCanvas.visibleIds[i];
                int kind = ref >> 24;
                if (kind == KIND_BASIC)
                    continue;
                MapCanvas.itemBuf[menuIdx++] = ref;
                ref &= 0xffffff;
                int cls = ref >> 16;
                int idx = ref & 0xffff;
                if (kind == 4) {
                    menu.append(getItemLabel(cls, idx), null);
                } else if (kind == 2) {
                    menu.append(getStreetName(idx), null);
                }
            }
            MapCanvas.fullRedraw = false;
            if (MapOverlay.hasTarget()) {
                menu.addCommand(app.saveCommand);
            }
        }

        // Selected items
        if (action == 2) {
            for (int i = 0; i < MapCanvas.touchMode && menuIdx < 32; i++) {
                int ref = MapCanvas.itemIds[i];
                MapCanvas.itemBuf[menuIdx++] = ref;
                int kind = ref >> 24;
                ref &= 0xffffff;
                int cls = ref >> 16;
                int idx = ref & 0xffff;
                if (kind == 4) {
                    int code = MapCanvas.iconNodes[cls][idx];
                    int length = MapCanvas.categoryIcons[code + 1]
                            - MapCanvas.categoryIcons[code];
                    String label = getItemName(cls, idx);
                    if (length > 0) {
                        label += " ("
                                + new String(
                                        MapCanvas.itemData[KIND_BASIC],
                                        MapCanvas.categoryIcons[code], length)
                                + ")";
                    }
                    menu.append(label, null);
                } else {
                    menu.append(getStreetName(idx), null);
                }
            }
            menu.addCommand(app.dismissCommand);
            menu.addCommand(app.refreshCommand);
            if (MapOverlay.hasTarget()) {
                menu.addCommand(app.saveCommand);
            }
        }

        // Entry leading back to the parent group
        if (action != 0) {
            int value = group == 0 ? MapCanvas.categoryParent[action] : action;
            MapCanvas.itemBuf[menuIdx++] = MapCanvas.itemCount = 0x8000000 | value;
            menu.append(msrt.strings[35], null);
            if (refreshed) {
                menu.addCommand(app.closeCommand);
            }
        }

        app.resultList = menu;
        app.display.setCurrent(menu);
    }

    // Description text of the n-th drawn node.
    static String buildHelpText(int action) {
        String helpText = "";
        int here = 1;
        for (int i = 0; i < MapCanvas.pathCount && here < 10; i++) {
            if (MapCanvas.pointDrawn[i] == 0)
                continue;
            if (here == action) {
                helpText = msrt.strings[23] + ' ' + here + ":\n";
                int j = MapCanvas.pinDistances[i];
                byte prev = -1;
                int k = 0;
                for (; j < MapCanvas.pinDistances[i + 1] - 1; j++) {
                    k += MapCanvas.pinTargets[j];
                    byte lk = MapCanvas.pinKinds[k];
                    if (lk != prev) {
                        helpText += MapCanvas.pinNames[lk] + ": ";
                        prev = lk;
                    }
                    int nlen = MapCanvas.pinLinks[k + 1]
                            - MapCanvas.pinLinks[k];
                    helpText += new String(
                            MapCanvas.itemData[KIND_NONE],
                            MapCanvas.pinLinks[k], nlen)
                            + " ";
                }
            }
            here++;
        }
        return helpText;
    }

    static String getCityName(int id) {
        int length = MapCanvas.categoryIcons[id + 1]
                - MapCanvas.categoryIcons[id];
        return new String(MapCanvas.itemData[KIND_BASIC],
                MapCanvas.categoryIcons[id], length);
    }

    static String getItemName(int kind, int idx) {
        int length = MapCanvas.itemIndexes[kind][idx + 1]
                - MapCanvas.itemIndexes[kind][idx];
        return new String(MapCanvas.itemData[kind],
                MapCanvas.itemIndexes[kind][idx], length);
    }

    static String describeRoute(int cls, int idx) {
        int offset = MapCanvas.labelTextPos[cls][idx];
        String res = getStreetName(MapCanvas.labelNodes[cls][idx]) + ", ";
        if (offset < 0) {
            res += -offset;
        } else {
            digitCount = offset >> 12;
            digitPos = offset & 0xfff;
            if (cls > 0) {
                digitCount = MapCanvas.labelTextPos[cls][idx + 1]
                        - MapCanvas.labelTextPos[cls][idx];
            }
            res += new String(MapCanvas.itemData[cls], digitPos,
                    digitCount);
        }
        return res;
    }

    static String getItemLabel(int cls, int idx) {
        int code = MapCanvas.iconNodes[cls][idx];
        int length = MapCanvas.categoryIcons[code + 1]
                - MapCanvas.categoryIcons[code];
        String label = getItemName(cls, idx);
        if (length > 0) {
            label += " (" + new String(MapCanvas.itemData[KIND_BASIC],
                    MapCanvas.categoryIcons[code], length) + ")";
        }
        return label;
    }

    static String getStreetName(int idx) {
        int stationIdx = idx >> 8;
        int entry = idx & 0xff;
        int start = MapCanvas.textOffsets[stationIdx][entry];
        int length = MapCanvas.textOffsets[stationIdx][entry + 1] - start;
        return new String(MapCanvas.textData[stationIdx], start, length);
    }

    // Names of up to two different streets that meet at the given node.
    static String getRouteLabel(int pack) {
        short first = 0;
        short second = 0;
        String label = msrt.strings[92];
        int j = MapCanvas.edgeStart[pack];
        while (j < MapCanvas.edgeStart[pack + 1]) {
            int jDiv = MapCanvas.edgeStyles[j] & 0x1fff;
            if (jDiv != MapCanvas.labelCount) {
                int code = MapCanvas.labelIds[jDiv];
                if (code != 0) {
                    if (first == 0) {
                        first = (short) code;
                        label = getStreetName(code);
                    } else if (second == 0 && code != first) {
                        second = (short) code;
                        label += " / " + getStreetName(code);
                        break;
                    }
                }
            }
            j++;
        }
        int k = MapCanvas.nodeRows[pack];
        for (; k < MapCanvas.nodeRows[pack + 1]; k++) {
            int v = MapCanvas.edgeLengths[k];
            for (int m = MapCanvas.edgeStart[v];
                    m < MapCanvas.edgeStart[v + 1]; m++) {
                if ((MapCanvas.edgeWeights[m] & 0x7fff) == pack) {
                    int kDiv = MapCanvas.edgeStyles[m] & 0x1fff;
                    if (kDiv != MapCanvas.labelCount) {
                        int code = MapCanvas.labelIds[kDiv];
                        if (code != 0) {
                            if (first == 0) {
                                first = (short) code;
                                label = getStreetName(code);
                            } else if (second == 0 && code != first) {
                                second = (short) code;
                                label += " / " + getStreetName(code);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return label;
    }

    static int findRoot(int idx) {
        int prev = idx;
        while (idx != 0) {
            prev = idx;
            idx = MapCanvas.categoryParent[idx];
        }
        return prev;
    }

    // Handles a chosen menu entry; the high byte of code is the entry kind.
    static boolean handleCommand(int code) {
        boolean backToList = true;
        int kind = code >> 24;
        int id = code & 0xffffff;
        if (kind == 0) {
            app.pendingAction = 1;
            app.returnScreen = app.resultList;
            app.startOperation(
                    MapCanvas.pendingAction == 0x40 ? 6 : 5);
            backToList = false;
        } else if (kind == 8) {
            MapCanvas.pendingAction = id;
            refreshed = true;
            buildMenu();
            backToList = false;
        } else {
            MapCanvas.viewMode = kind;
            MapCanvas.selected = id;
            MapCanvas.selectedLabelId = code;
            if (kind > 0) {
                MapOverlay.clearRoute();
            }
            if (kind == KIND_BASIC) {
                MapCanvas.nearestX = MapCanvas.nodeX[id];
                MapCanvas.nearestY = MapCanvas.nodeY[id];
                app.gameScreen.repaint();
            } else if (kind == KIND_EXTENDED) {
                updateBounds(id);
            } else if (kind == 4) {
                int packedCity = id >> 16;
                int packedIdx = id & 0xffff;
                MapCanvas.nearestX = MapCanvas.iconX[packedCity][packedIdx];
                MapCanvas.nearestY = MapCanvas.iconY[packedCity][packedIdx];
                app.gameScreen.centerOn(MapCanvas.nearestX,
                        MapCanvas.nearestY, MapCanvas.nearestX,
                        MapCanvas.nearestY, 7, false);
                MapCanvas.pendingAction = MapCanvas.iconNodes[packedCity][packedIdx];
                MapCanvas.setMenuEnabled(
                        findRoot(MapCanvas.iconNodes[packedCity][packedIdx]),
                        true);
            } else if (kind == 16) {
                int packedRoute = id >> 16;
                int packedIdx = id & 0xffff;
                MapCanvas.nearestX = MapCanvas.labelX[packedRoute][packedIdx];
                MapCanvas.nearestY = MapCanvas.labelY[packedRoute][packedIdx];
            }
        }
        MapCanvas.showLabel = true;
        return backToList;
    }

    // Collects the routes of the selected street and fits the view to them.
    static void updateBounds(int action) {
        short minX = Short.MAX_VALUE;
        short maxX = 0;
        short minY = Short.MAX_VALUE;
        short maxY = 0;
        MapCanvas.routeCount = 0;
        for (int i = 0; i < MapCanvas.labelCount; i++) {
            if (MapCanvas.labelIds[i] != MapCanvas.selected)
                continue;
            MapCanvas.visibleRoutes[MapCanvas.routeCount++] = i;
            short start = MapCanvas.routeStart[i];
            short end = MapCanvas.routeStart[i + 1];
            for (short k = start; k < end; k++) {
                int nodeIdx = MapCanvas.routeNodes[k] & 0x3fff;
                short nx = MapCanvas.nodeX[nodeIdx];
                short ny = MapCanvas.nodeY[nodeIdx];
                if (nx < minX)
                    minX = nx;
                if (nx > maxX)
                    maxX = nx;
                if (ny < minY)
                    minY = ny;
                if (ny > maxY)
                    maxY = ny;
            }
        }
        app.gameScreen.centerOn(minX, minY, maxX, maxY, 4, false);
        MapCanvas.viewMode = KIND_EXTENDED;
        MapCanvas.showLabel = true;
    }

    // -----------------------------------------------------------------------
    // Selection helpers that move the selection in a key direction
    // (1, 6: vertical; 2, 5: horizontal).
    // -----------------------------------------------------------------------
    static void dispatchAction(int cmd, int searchType) {
        switch (cmd) {
        case KIND_BASIC:
            selectNeighbor(searchType);
            break;
        case KIND_EXTENDED:
            selectNextRoute(searchType);
            break;
        case 3:
            selectNearestPoint(searchType);
            break;
        }
    }

    // Find the node closest to the current reference position
    // that lies in the requested direction.
    private static void selectNeighbor(int searchType) {
        int bestId = -1;
        int bestDist = 65535;
        int refX = MapCanvas.labelMode == 0 ? MapCanvas.viewX : MapCanvas.anchorX;
        int refY = MapCanvas.labelMode == 0 ? MapCanvas.viewY : MapCanvas.anchorY;

        for (int i = 0; i < MapCanvas.nodeCount; i++) {
            if (MapCanvas.nodeDrawn[i] != KIND_EXTENDED || i == MapCanvas.labelTarget)
                continue;
            short x = MapCanvas.nodeX[i];
            short y = MapCanvas.nodeY[i];
            int dx = x - refX;
            int dy = y - refY;
            int dist = manhattanDistance(dx, dy);
            if (dist >= bestDist)
                continue; // early out
            boolean matchVert = (searchType == 1 && dy >= 0) || (searchType == 6 && dy < 0);
            boolean matchHorz = (searchType == 5 && dx >= 0) || (searchType == 2 && dx < 0);
            if ((Math.abs(dy) >= Math.abs(dx) && matchVert)
                    || (Math.abs(dy) < Math.abs(dx) && matchHorz)) {
                bestId = i;
                bestDist = dist;
            }
        }
        if (bestId >= 0) {
            MapCanvas.labelMode = 1;
            MapCanvas.labelTarget = bestId;
            MapCanvas.lastSelectedId = 0x1000000 | bestId;
            MapCanvas.anchorX = MapCanvas.nodeX[bestId];
            MapCanvas.anchorY = MapCanvas.nodeY[bestId];
        }
    }

    // Select the next/previous visible street, or move along the labels
    // of the selected street.
    private static void selectNextRoute(int direction) {
        if (direction == 1 || direction == 6) {
            // Vertical: cycle through the visible streets
            int startIdx = 0;
            if (MapCanvas.labelMode == 2) {
                for (int i = 0; i < MapCanvas.visibleCount; i++) {
                    if ((MapCanvas.labelTarget | 0x2000000) == MapCanvas.visibleIds[i]) {
                        startIdx = i;
                        break;
                    }
                }
            }
            boolean found = false;
            int step = direction == 1 ? 1 : -1;
            for (int k = 1; k <= MapCanvas.visibleCount; k++) {
                int idx = (startIdx + k * step + MapCanvas.visibleCount) % MapCanvas.visibleCount;
                if (MapCanvas.visibleIds[idx] >> 24 == KIND_EXTENDED) {
                    startIdx = idx;
                    found = true;
                    break;
                }
            }
            if (found) {
                MapCanvas.labelMode = 2;
                MapCanvas.lastSelectedId = MapCanvas.visibleIds[startIdx];
                MapCanvas.labelTarget = MapCanvas.lastSelectedId & 0xffffff;
            }
            MapCanvas.subSelected = 0;
        } else {
            // Horizontal: scan label stations on the selected route
            if (MapCanvas.labelMode == 2) {
                int routeNode = MapCanvas.labelTarget;
                int step = direction == 5 ? 1 : -1;
                for (int row = 3; row >= 0; row--) {
                    for (int k = 1; k <= MapCanvas.typeCounts[row]; k++) {
                        int col = ((k * step) + (MapCanvas.subSelected & 0xffff))
                                + MapCanvas.typeCounts[row];
                        col %= MapCanvas.typeCounts[row];
                        if (MapCanvas.labelNodes[row][col] == routeNode) {
                            short lx = MapCanvas.labelX[row][col];
                            short ly = MapCanvas.labelY[row][col];
                            if (lx > MapCanvas.clipLeft && lx < MapCanvas.clipRight
                                    && ly > MapCanvas.clipTop && ly < MapCanvas.clipBottom) {
                                MapCanvas.subSelected = row << 16 | col;
                                MapCanvas.anchorX = lx;
                                MapCanvas.anchorY = ly;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    // Find the nearest unselected point in the given direction.
    private static void selectNearestPoint(int direction) {
        int bestIdx = -1;
        int segSize = 65535;
        int refX = MapCanvas.labelMode == 0 ? MapCanvas.viewX : MapCanvas.anchorX;
        int refY = MapCanvas.labelMode == 0 ? MapCanvas.viewY : MapCanvas.anchorY;

        for (int i = 0; i < MapCanvas.visibleCount; i++) {
            int raw = MapCanvas.visibleIds[i];
            int idx = raw & 0xffffff;
            if (raw >> 24 != 4 || raw == MapCanvas.lastSelectedId)
                continue;
            short x = MapCanvas.iconX[idx >> 16][idx & 0xffff];
            short y = MapCanvas.iconY[idx >> 16][idx & 0xffff];
            int dx = x - refX;
            int dy = y - refY;
            int dist = manhattanDistance(dx, dy);
            if (dist >= segSize)
                continue; // early out
            boolean matchVert = (direction == 1 && dy >= 0) || (direction == 6 && dy < 0);
            boolean matchHorz = (direction == 5 && dx >= 0) || (direction == 2 && dx < 0);
            if ((Math.abs(dy) >= Math.abs(dx) && matchVert)
                    || (Math.abs(dy) < Math.abs(dx) && matchHorz)) {
                bestIdx = idx;
                segSize = dist;
            }
        }
        if (bestIdx >= 0) {
            MapCanvas.labelMode = 4;
            MapCanvas.labelTarget = bestIdx;
            MapCanvas.lastSelectedId = 0x4000000 | bestIdx;
            MapCanvas.anchorX = MapCanvas.iconX[bestIdx >> 16][bestIdx & 0xffff];
            MapCanvas.anchorY = MapCanvas.iconY[bestIdx >> 16][bestIdx & 0xffff];
        }
    }
}
