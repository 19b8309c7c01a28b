/*
 * Runs one HTTP POST exchange with the map server on a worker thread, reads the tagged sections of
 * the reply into the static tables of MapCanvas, and provides static helpers that turn those
 * tables into menus, labels, selections and key-driven picks. startWorker spawns a thread whose
 * run calls syncWithServer, while cancel can be called from another thread to set a flag and close
 * the connection. Each reply section is copied into its own buffer and passed as a stream to one
 * of the read or merge handlers chosen by its tag. The geometry and number helpers return extra
 * results through static fields (clipMinX to clipMaxY, digitPos, digitCount), so callers must read
 * them right after the call and before another helper overwrites them. Menu rows and picks share
 * one packed code layout, with the kind in the high byte, the class in bits 16 to 23 and the index
 * in the low 16 bits, which buildMenu writes and handleCommand and the pick helpers decode.
 */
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
    /**
     * Application object reached statically for the display, form items, commands, strings and the
     * hashValue chain; it must be assigned before syncWithServer or any menu helper runs.
     */
    static msrt app;

    /**
     * Canvas used only by readViewport; handleCommand and showStreet center the view through
     * app.mapCanvas instead.
     */
    static MapCanvas    mapView;

    /**
     * Output of clipLine: the clipped start point (clipMinX, clipMinY) and end point (clipMaxX,
     * clipMaxY) in input order, not a sorted box; they are meaningful only after clipLine returned
     * 0.
     */
    static short clipMinX;
    static short clipMinY;
    static short clipMaxX;
    static short clipMaxY;

    /**
     * Kinds stored in the high byte of packed references (ref >> 24); buildMenu, handleCommand and
     * movePick compare against these values.
     */
    static final byte KIND_NONE = 0;
    static final byte KIND_NODE = 1;
    static final byte KIND_STREET = 2;

    

    /**
     * Results of formatInt and formatDistance: index of the first written char and the number of
     * chars written; describeLabel also overwrites both as scratch.
     */
    static int digitPos;
    static int digitCount;
    /**
     * Set by cancel, possibly from the UI thread; cleared by startWorker and again at the end of
     * the catch block in syncWithServer.
     */
    boolean cancelled;
    boolean busy;
    /**
     * Read after a sync: 7 fills the selection from the newly loaded server class, and any value
     * above 1 empties that class's icon and label counts when the exchange fails.
     */
    int operation;
    /**
     * True only when the exchange aborted after a cancel; it stops syncWithServer from switching
     * to aboutForm.
     */
    boolean failed;

    HttpConnection connection;

    /**
     * Passed unchanged to Connector.open, so it must be set before startWorker.
     */
    String url;            // server URL
    
    /**
     * Thirteen values sent in the hash chain ahead of the payload; every sync overwrites slot 0
     * with headerCount and slot 12 with the payload length, and the other slots keep whatever they
     * hold (zero unless assigned).
     */
    int[] headerValues;
    /**
     * Count of headerValues sent; it must stay equal to the 13-slot array created in the
     * constructor, or the send loop runs past or short of it.
     */
    final byte headerCount = 13;

    /**
     * Characters appended after the header values, each sent as one chained number; its length is
     * written into headerValues[12].
     */
    String payloadText = "X";


    public MapSyncTask() {
        payloadText = ".";
        headerValues = new int[13];
    }

    private Thread worker;

    // Set when the menu was opened from another menu entry
    static boolean openedFromList;

    /** Launch the sync on a background thread. */
    public void startWorker() {
        // Both flags are cleared before the new thread starts, so a cancel left over from an
        // earlier run does not abort this one.
        cancelled = false;
        failed = false;
        worker = new Thread(this);
        worker.start();
    }

    public void run() {
        // Everything in syncWithServer, including its screen and item updates, runs on this worker
        // thread.
        syncWithServer();
    }

    /** Cancel an in-flight sync (safe to call from UI thread). */
    public void cancel() {
        // The flag is set before closing; syncWithServer checks it at the response code and then
        // treats the run as cancelled in its catch block.
        cancelled = true;
        try {
            if (connection != null) {
                // Close errors are ignored and the field is cleared regardless, so a second cancel
                // does nothing more.
                connection.close();
            }
        } catch (IOException e) {
        }
        connection = null;
    }

    // Cohen-Sutherland outcode of a point against the clip rectangle.
    static int computeOutcode(int x, int y, int xmin, int ymin,
            int xmax, int ymax) {
        // Bit 1 is left of xmin, 2 above ymin, 4 right of xmax, 8 below ymax; the bounds are
        // inclusive, so a point on an edge gets 0. Example: (−5, 20) against 0,0..10,10 gives 1|8
        // = 9.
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
        // The two end codes settle the trivial cases: both zero means the segment is already
        // inside, a shared bit means both ends lie beyond one edge. Example: x0 = −5 and x1 = −2
        // with xmin = 0 both carry bit 1, so 2 is returned at once.
        int code0 = computeOutcode(x0, y0, xmin, ymin, xmax, ymax);
        int code1 = computeOutcode(x1, y1, xmin, ymin, xmax, ymax);
        boolean done = (code0 | code1) == 0;
        boolean reject = (code0 & code1) != 0;

        if (reject)
            return 2;

        boolean swapped = false;
        while (!reject && !done) {
            // The loop only ever moves end 0, so when end 0 is already inside the ends are swapped
            // and swapped records that the input order must be restored before storing.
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
            // End 0 is moved onto the first edge it violates by linear interpolation; the divisor
            // is nonzero because end 1 cannot share the violated bit and so lies on the other side
            // of that edge. Example: (−10,0)-(10,20) with xmin = 0 gives newY = 0 + 20·10/20 = 10,
            // so end 0 becomes (0,10).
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
            // Both codes are recomputed because the moved point can still lie beyond another edge,
            // as near a corner, so the loop repeats until the segment is accepted or rejected.
            code0 = computeOutcode(x0, y0, xmin, ymin, xmax, ymax);
            code1 = computeOutcode(x1, y1, xmin, ymin, xmax, ymax);
            done = (code0 | code1) == 0;
            reject = (code0 & code1) != 0;
        }
        if (reject)
            return 2;

        // Restores the input order so clipMinX/clipMinY always belong to the start point passed
        // in.
        if (swapped) {
            int tmp = x1;
            x1 = x0;
            x0 = tmp;
            tmp = y1;
            y1 = y0;
            y0 = tmp;
        }
        // The clipped ends lie within the rectangle bounds, so they fit in a short whenever the
        // bounds do.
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
        // Digits are written from index 5 downward, so out needs at least 6 chars and value at
        // most six digits. Example: 427 fills out[3..5] with '4','2','7', leaving digitPos 3 and
        // digitCount 3. Zero or a negative value writes nothing and leaves digitCount 0 and
        // digitPos 6.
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
        // The pixel length times metersPerPixel, divided by 100, gives tenths of the shown unit,
        // plus one so the result is never zero. Example: length 30 and metersPerPixel 50 give
        // 30·50/100 + 1 = 16, shown as "1.6km".
        int distKm = isqrt(dx, dy) * MapCanvas.metersPerPixel / 100 + 1;
        formatInt(distKm, out);
        // i is one past the last digit; the last digit moves right into i and the point takes its
        // place. For 16, out[4..5] = "16" becomes out[4..8] = "1.6km", so out needs at least 9
        // chars.
        int i = digitPos + digitCount;
        out[i] = out[i - 1];
        out[i - 1] = '.';
        out[i + 1] = 'k';
        out[i + 2] = 'm';
        // A single digit would read ".5km", so a leading '0' is written in front, giving "0.5km"
        // in out[4..8] with digitCount 5.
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
        // Newton steps cur = ceil((orig/cur + cur)/2), starting from orig itself, run until the
        // estimate stops falling, and the previous one is returned. Example: 25 → 13 → 7 → 5 → 5
        // returns 5; 8 returns 3 and 2 returns 2, so inexact roots round upward. Inputs 0 and 1
        // are returned unchanged.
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
        // Ranking distance for the pick helpers; (3, −4) gives 7.
        return Math.abs(dx) + Math.abs(dy);
    }

    static int chebyshevDistance(int dx, int dy) {
        // Largest axis offset; (3, −4) gives 4.
        return Math.max(Math.abs(dx), Math.abs(dy));
    }

    /**
     * Builds the chained form body, posts it, and reads sections until tag −1; any exception,
     * including a non-200 reply or a cancel seen at the response code, ends in the single catch
     * block.
     */
    void syncWithServer() {
        // A time-based seed, masked to be non-negative, starts a hash chain; each later number is
        // XORed with the next link, and the last link is handed to readKeys for tag 0.
        int hdr = app.hashValue((int) (app.currentTime() & 0x7fffffff));
        StringBuffer body = new StringBuffer(500);
        body.append("d=");
        body.append(hdr);

        // Slot 0 carries the header count and slot 12 the payload length, so both travel in the
        // chain ahead of the payload chars.
        headerValues[0] = headerCount;
        headerValues[12] = payloadText.length();
        // Each number follows an 'X' and is written in decimal, giving d=<seed>X<n>X<n>… with one
        // entry per header slot and one per payload char.
        for (int i = 0; i < headerCount; i++) {
            hdr = app.hashValue(hdr ^ ResourceLoader.xorKey);
            body.append('X');
            body.append(headerValues[i] ^ hdr);
        }
        for (int i = 0; i < headerValues[12]; i++) {
            hdr = app.hashValue(hdr ^ ResourceLoader.xorKey);
            body.append('X');
            body.append(payloadText.charAt(i) ^ hdr);
        }

        // The logo is cleared first so an image from an earlier reply does not remain when this
        // reply has no tag 2 section.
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

            // The body holds only ASCII letters, digits, '=' and '-', so its byte count equals its
            // char count.
            byte[] bodyBytes = body.toString().getBytes();
            connection.setRequestProperty("Content-Length",
                    Integer.toString(bodyBytes.length));

            app.statusScreen.start();

            OutputStream os = connection.openOutputStream();
            os.write(bodyBytes);
            os.close();

            in = connection.openDataInputStream();
            // A non-200 reply, or a cancel already seen here, aborts into the catch block.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK
                    || cancelled) {
                in.close();
                throw new Exception();
            }

            short length = 0;

            int n;
            // Each section is a 16-bit tag and a 16-bit length; tag −1 ends the reply and a tag
            // above 20 aborts. A stream that ends without −1 makes readShort throw EOFException
            // into the catch block.
            while ((n = in.readShort()) != -1) {
                if (n > 20) {
                    throw new Exception();
                }
                length = in.readShort();
                // Zero-length sections are skipped without any dispatch.
                if (length != 0) {
                    byte[] buf = new byte[length];
                    int total = 0;
                    // read may return fewer bytes than asked, so it is repeated with chunks of at
                    // most 100 bytes until the section is complete.
                    while (total < length) {
                        int chunk = Math.min(100, length - total);
                        total += in.read(buf, total, chunk);
                    }
                    DataInputStream sub = new DataInputStream(
                            new ByteArrayInputStream(buf));

                    // Tags 7 to 10 and 12 to 20 match no case, so their bytes are read and
                    // dropped.
                    switch (n) {
                    case 0: // keys
                        app.readKeys(sub, hdr);
                        break;
                    case 1: { // message text
                            // The text is two bytes per char, so length >> 1 chars are decoded.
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
                        readLabels(sub);
                        break;
                    case 4: // polylines of layer 2
                        readPolylines(sub);
                        break;
                    case 5: // objects of the next class
                        readObjects(sub);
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

            // Operation 7 turns the newly loaded server class into the selection list.
            if (operation == 7) {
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
            // Only a failure without cancel shows error string 54; a cancelled run sets failed so
            // the screen switch below is skipped.
            if (!cancelled) {
                app.messageItem.setText(msrt.strings[54]);
            } else {
                failed = true;
            }
            cancelled = false;
            // For operations above 1, the server class being loaded is emptied, so its icons and
            // labels count as absent after a failed exchange.
            if (operation > 1) {
                MapCanvas.iconCounts[MapCanvas.serverClass] = 0;
                MapCanvas.labelCounts[MapCanvas.serverClass] = 0;
            }
        }

        // Both a success and a failure without cancel finish the status screen and end on
        // aboutForm.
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
        // Three shorts: centre x, centre y and zoom; the same point is passed as both corners of
        // the area to show.
        short centerX = in.readShort();
        short centerY = in.readShort();
        short zoom = in.readShort();
        mapView.centerOn(centerX, centerY, centerX, centerY, zoom,
                true);
    }

    // Section tag 5: objects and texts of the next server class.
    void readObjects(DataInputStream in) throws IOException {
        // Each tag 5 section moves on to the next server class, capped at 3, so any section after
        // the one that reaches 3 overwrites class 3. Example: 2 → 3, then 3 → 4 → 3.
        MapCanvas.serverClass++;
        if (MapCanvas.serverClass == 4) {
            MapCanvas.serverClass = 3;
        }
        // Old results refer to the class being replaced, so the result count is cleared; icons are
        // read before the text from the same stream, and the order must match the section layout.
        MapCanvas.resultCount = 0;
        ResourceLoader.loadIcons(in, MapCanvas.serverClass);
        ResourceLoader.loadText(in, MapCanvas.serverClass);
        MapCanvas.selectedKind = 0;
        MapCanvas.setLayerEnabled(0x40, true);
        MapOverlay.clearRoute();
    }

    // Section tag 6: merge / splice records from the stream into existing arrays.
    void mergeRecords(DataInputStream in) throws IOException {
        // References to the current category arrays and class-1 text are taken first; the code
        // after loadCategories treats MapCanvas's fields as the newly read data and copies these
        // old values back over them.
        int oldCount = MapCanvas.categoryCount;
        short[] oldNameStart = MapCanvas.categoryNameStart;
        int[] oldColors = MapCanvas.categoryColors;
        short[] oldParents = MapCanvas.categoryParent;
        short[] oldFlags = MapCanvas.categoryFlags;
        short[] oldTextStart = MapCanvas.categoryTextStart;
        short oldTextLength = MapCanvas.textLengths[1];
        char[] oldText = MapCanvas.classText[1];
        ResourceLoader.loadCategories(in);
        // The first min(oldCount, 64) categories are restored from the old tables, so the stream's
        // entries for those slots give way to the kept ones.
        for (int i = 0; i < 64 && i < oldCount; i++) {
            MapCanvas.categoryNameStart[i] = oldNameStart[i];
            MapCanvas.categoryColors[i] = oldColors[i];
            MapCanvas.categoryParent[i] = oldParents[i];
            MapCanvas.categoryFlags[i] = oldFlags[i];
            MapCanvas.categoryTextStart[i] = oldTextStart[i];
        }
        short newTextLength = MapCanvas.textLengths[1];
        char[] newText = MapCanvas.classText[1];
        // The class-1 text becomes old text followed by new text. Example: 300 old chars and 120
        // new give a 420-char array with the new text starting at index 300.
        MapCanvas.textLengths[1] = (short) (oldTextLength + newTextLength);
        MapCanvas.classText[1] = new char[MapCanvas.textLengths[1]];
        for (int i = 0; i < oldTextLength; i++) {
            MapCanvas.classText[1][i] = oldText[i];
        }
        for (int i = 0; i < newTextLength; i++) {
            MapCanvas.classText[1][oldTextLength + i] = newText[i];
        }
        // Categories from 64 up point into the new text, so their offsets shift by the old length;
        // with 300 old chars a name at 5 moves to 305. The loop includes index categoryCount, the
        // end offset that getCategoryName reads for the last entry.
        for (int i = 64; i <= MapCanvas.categoryCount; i++) {
            MapCanvas.categoryNameStart[i] += oldTextLength;
            MapCanvas.categoryTextStart[i] += oldTextLength;
        }
    }

    // Puts up to 32 objects of the server class into the selection list.
    void initSelection() {
        // Entry i becomes i | class << 16 | FLAG_ICON, the icon reference handleCommand decodes;
        // at most 32 are taken. Example: class 3, index 5 gives 0x30005 plus the flag.
        for (int i = 0; i < MapCanvas.iconCounts[MapCanvas.serverClass]
                && i < 32; i++) {
            MapCanvas.resultIds[i] = i | MapCanvas.serverClass << 16
                    | MapCanvas.FLAG_ICON;
            MapCanvas.resultCount = i + 1;
        }
        // listGroup 2 is the category whose menu lists resultIds.
        app.pendingAction = 1;
        MapCanvas.listGroup = 2;
    }

    // Section tag 3: label positions, texts and streets of class 2.
    void readLabels(DataInputStream in) throws IOException {
        // Layout: count, then blocks of count x-shorts, y-shorts and text offsets of 2·count bytes
        // each, one trailing offset, then the class-2 text; the buffer is reused because the three
        // blocks are the same size.
        short count = in.readShort();
        MapCanvas.resultCount = 0;
        MapCanvas.labelCounts[2] = count;
        byte[] buf = new byte[count << 1];
        in.readFully(buf);
        MapCanvas.labelX[2] = new short[count];
        ResourceLoader.decodeShorts(MapCanvas.labelX[2], buf, count);
        in.readFully(buf);
        MapCanvas.labelY[2] = new short[count];
        ResourceLoader.decodeShorts(MapCanvas.labelY[2], buf, count);
        in.readFully(buf);
        // One extra slot holds the end offset, so describeLabel can take the last label's length
        // as next offset minus current.
        MapCanvas.labelTextPos[2] = new short[count + 1];
        ResourceLoader.decodeShorts(MapCanvas.labelTextPos[2], buf, count);
        MapCanvas.labelTextPos[2][count] = in.readShort();
        ResourceLoader.loadText(in, 2);
        // Every label of this section is tied to the currently selected street id.
        MapCanvas.labelStreets[2] = new short[count];
        for (int i = 0; i < count; i++) {
            MapCanvas.labelStreets[2][i] = (short) MapCanvas.selected;
        }
        MapOverlay.clearRoute();
    }

    // Section tag 4: polylines of layer 2.
    void readPolylines(DataInputStream in) throws IOException {
        // Replaces the polyline data of layer 2 with the section's contents.
        ResourceLoader.loadPolylineLayer(in, 2);
    }

    // Builds the result menu for the group selected in MapCanvas.listGroup
    // (low 16 bits: group, high bits: page).
    static void buildMenu() {
        // The low 16 bits are the category id and the higher bits the page. Example: listGroup
        // 0x20005 shows category 5 limited to page 2, while 0x5 shows category 5 unpaged.
        int action = MapCanvas.listGroup & 0xffff;
        int group = MapCanvas.listGroup >> 16;
        MapCanvas.autoCenter = true;
        // The list title is the category's name; selections reach app through the command
        // listener.
        List menu = new List(getCategoryName(action), Choice.IMPLICIT);
        menu.addCommand(app.backCommand);
        menu.setCommandListener(app);
        // menuIdx advances with each appended row, so row r of the list corresponds to
        // listEntries[r].
        int menuIdx = 0;

        // Subgroups of the selected group
        for (int i = 1; i < MapCanvas.categoryCount; i++) {
            // Child categories become group rows; category 2 appears only when there are results,
            // and 64 only when the online menu is available. The loop starts at 1, so the root is
            // never a child.
            if (MapCanvas.categoryParent[i] == action
                    && (i != 2 || MapCanvas.resultCount != 0)
                    && (i != 64 || app.hasOnlineMenu)) {
                MapCanvas.listEntries[menuIdx++] = MapCanvas.FLAG_GROUP | i;
                menu.append(getCategoryName(i), null);
            }
        }
        // Paged listing when there are more than 32 items
        boolean paged = false;
        // Only an unpaged request counts matching icons over the four classes; more than 32 turns
        // the listing into page rows.
        if (group == 0) {
            int total = 0;
            for (int t = 0; t < 4; t++) {
                for (int i = 0; i < MapCanvas.iconCounts[t]; i++) {
                    if (MapCanvas.iconCategories[t][i] == action)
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
                        if (MapCanvas.iconCategories[t][i] != action)
                            continue;
                        // Each 32nd match starts a page row whose code carries the page number in
                        // the high 16 bits, labelled with the first char of its first and last
                        // item names. Example: 70 matches in one class give pages 1, 2, 3 covering
                        // ranks 0–31, 32–63 and 64–69.
                        if (rank % 32 == 0) {
                            page++;
                            MapCanvas.listEntries[menuIdx++] = MapCanvas.FLAG_GROUP
                                    | action | page << 16;
                            int last = i;
                            // Finds the 32nd match from i within the same class t, or the last
                            // match before that class ends.
                            for (int j = i + 1, cnt = 1; cnt < 32
                                    && j < MapCanvas.iconCounts[t]; j++) {
                                if (MapCanvas.iconCategories[t][j] == action) {
                                    cnt++;
                                    last = j;
                                }
                            }
                            if (last >= MapCanvas.iconCounts[t]) {
                                last = MapCanvas.iconCounts[t] - 1;
                            }
                            menu.append(""
                                    + MapCanvas.classText[t][MapCanvas.iconNameStart[t][i]]
                                    + "-"
                                    + MapCanvas.classText[t][MapCanvas.iconNameStart[t][last]],
                                    null);
                        }
                        rank++;
                    }
                }
            }
        }

        // Items of the group (or of the selected page)
        boolean hasPoints = false;
        // For page n only ranks 32(n−1) to 32n−1 are listed; with page 0 every match is listed, up
        // to the 32-row limit.
        if (!paged) {
            int rank = 0;
            int page = 0;
            for (int t = 0; t < 4; t++) {
                for (int i = 0; i < MapCanvas.iconCounts[t]
                        && menuIdx < 32; i++) {
                    if (MapCanvas.iconCategories[t][i] != action)
                        continue;
                    if (rank % 32 == 0) {
                        page++;
                    }
                    if (group == 0 || group == page) {
                        MapCanvas.listEntries[menuIdx++] = i | t << 16
                                | MapCanvas.FLAG_ICON;
                        menu.append(getItemName(t, i), null);
                        hasPoints = true;
                    }
                    rank++;
                }
            }
            // Show, details and route commands are added only when at least one item row was
            // listed.
            if (hasPoints) {
                menu.addCommand(app.showCommand);
                menu.addCommand(app.detailsCommand);
                if (MapOverlay.hasStart()) {
                    menu.addCommand(app.routeHereCommand);
                }
            }
        }

        // Categories 64 and up get a row with code 0, which handleCommand treats as a request to
        // start a server operation.
        if (action >= 64) {
            MapCanvas.listEntries[menuIdx++] = 0;
            menu.append(msrt.strings[68], null);
        }

        // Visible items
        if (action == 1) {
            for (int i = 0; i < MapCanvas.visibleCount && menuIdx < 32; i++) {
                int ref = MapCanvas.visibleIds[i];
                int kind = ref >> 24;
                if (kind == KIND_NODE)
                    continue;
                MapCanvas.listEntries[menuIdx++] = ref;
                ref &= 0xffffff;
                int cls = ref >> 16;
                int idx = ref & 0xffff;
                if (kind == MapCanvas.MODE_ICON) {
                    menu.append(getItemLabel(cls, idx), null);
                } else if (kind == KIND_STREET) {
                    menu.append(getStreetName(idx), null);
                }
            }
            MapCanvas.autoCenter = false;
            if (MapOverlay.hasStart()) {
                menu.addCommand(app.routeHereCommand);
            }
        }

        // Selected items
        if (action == 2) {
            // Category 2 lists resultIds, each icon with its category name in parentheses when
            // that name is not empty.
            for (int i = 0; i < MapCanvas.resultCount && menuIdx < 32; i++) {
                int ref = MapCanvas.resultIds[i];
                MapCanvas.listEntries[menuIdx++] = ref;
                int kind = ref >> 24;
                ref &= 0xffffff;
                int cls = ref >> 16;
                int idx = ref & 0xffff;
                if (kind == MapCanvas.MODE_ICON) {
                    int code = MapCanvas.iconCategories[cls][idx];
                    int length = MapCanvas.categoryNameStart[code + 1]
                            - MapCanvas.categoryNameStart[code];
                    String label = getItemName(cls, idx);
                    if (length > 0) {
                        label += " ("
                                + new String(
                                        MapCanvas.classText[1],
                                        MapCanvas.categoryNameStart[code], length)
                                + ")";
                    }
                    menu.append(label, null);
                } else {
                    menu.append(getStreetName(idx), null);
                }
            }
            menu.addCommand(app.showCommand);
            menu.addCommand(app.detailsCommand);
            if (MapOverlay.hasStart()) {
                menu.addCommand(app.routeHereCommand);
            }
        }

        // Entry leading back to the parent group
        if (action != 0) {
            // A non-root menu ends with a back row: to the parent category when unpaged, or to the
            // unpaged category itself when a page is shown; the code is also kept in parentEntry.
            int value = group == 0 ? MapCanvas.categoryParent[action] : action;
            MapCanvas.listEntries[menuIdx++] = MapCanvas.parentEntry = MapCanvas.FLAG_GROUP | value;
            menu.append(msrt.strings[35], null);
            // The close command is offered only when this menu was reached from another menu row.
            if (openedFromList) {
                menu.addCommand(app.closeCommand);
            }
        }

        app.resultList = menu;
        app.display.setCurrent(menu);
    }

    // Description text of the n-th drawn numbered point.
    static String describePoint(int action) {
        // Counts only drawn points, numbered from 1 and at most 9, and returns the text of the one
        // whose number equals action, or an empty string.
        String helpText = "";
        int here = 1;
        for (int i = 0; i < MapCanvas.pointCount && here < 10; i++) {
            if (MapCanvas.pointDrawn[i] == 0)
                continue;
            if (here == action) {
                helpText = msrt.strings[23] + ' ' + here + ":\n";
                // pointSteps holds deltas: k sums them over all but the last step of point i, and
                // each sum indexes a name; a kind header is written whenever the kind changes.
                // Example: steps 2, 3 give names 2 and 5.
                int j = MapCanvas.pointStepStart[i];
                byte prev = -1;
                int k = 0;
                for (; j < MapCanvas.pointStepStart[i + 1] - 1; j++) {
                    k += MapCanvas.pointSteps[j];
                    byte lk = MapCanvas.pointNameKinds[k];
                    if (lk != prev) {
                        helpText += MapCanvas.kindNames[lk] + ": ";
                        prev = lk;
                    }
                    int nlen = MapCanvas.pointNameStart[k + 1]
                            - MapCanvas.pointNameStart[k];
                    helpText += new String(
                            MapCanvas.classText[0],
                            MapCanvas.pointNameStart[k], nlen)
                            + " ";
                }
            }
            here++;
        }
        return helpText;
    }

    static String getCategoryName(int id) {
        // Names are slices of the class-1 text between consecutive starts, so categoryNameStart
        // needs an entry at id + 1.
        int length = MapCanvas.categoryNameStart[id + 1]
                - MapCanvas.categoryNameStart[id];
        return new String(MapCanvas.classText[1],
                MapCanvas.categoryNameStart[id], length);
    }

    static String getItemName(int kind, int idx) {
        // Same slicing within the text of class kind, so iconNameStart[kind] needs an entry at idx
        // + 1.
        int length = MapCanvas.iconNameStart[kind][idx + 1]
                - MapCanvas.iconNameStart[kind][idx];
        return new String(MapCanvas.classText[kind],
                MapCanvas.iconNameStart[kind][idx], length);
    }

    static String describeLabel(int cls, int idx) {
        // A negative offset is a number stored negated: −12 gives ", 12". Otherwise, for class 0,
        // bits 12 and up hold the length and the low 12 bits the start, so 0x3020 is start 32,
        // length 3; other classes take the length from the next offset.
        int offset = MapCanvas.labelTextPos[cls][idx];
        String res = getStreetName(MapCanvas.labelStreets[cls][idx]) + ", ";
        if (offset < 0) {
            res += -offset;
        } else {
            digitCount = offset >> 12;
            digitPos = offset & 0xfff;
            if (cls > 0) {
                digitCount = MapCanvas.labelTextPos[cls][idx + 1]
                        - MapCanvas.labelTextPos[cls][idx];
            }
            res += new String(MapCanvas.classText[cls], digitPos,
                    digitCount);
        }
        return res;
    }

    static String getItemLabel(int cls, int idx) {
        int code = MapCanvas.iconCategories[cls][idx];
        int length = MapCanvas.categoryNameStart[code + 1]
                - MapCanvas.categoryNameStart[code];
        String label = getItemName(cls, idx);
        if (length > 0) {
            label += " (" + new String(MapCanvas.classText[1],
                    MapCanvas.categoryNameStart[code], length) + ")";
        }
        return label;
    }

    static String getStreetName(int idx) {
        // idx packs a page in the bits above 8 and an entry in the low 8. Example: 0x0105 is entry
        // 5 of page 1, read between textOffsets[1][5] and textOffsets[1][6].
        int page = idx >> 8;
        int entry = idx & 0xff;
        int start = MapCanvas.textOffsets[page][entry];
        int length = MapCanvas.textOffsets[page][entry + 1] - start;
        return new String(MapCanvas.textData[page], start, length);
    }

    // Names of up to two different streets that meet at the given node.
    static String getNodeName(int pack) {
        // Collects street name ids from the node's outgoing edges, then from incoming ones found
        // by scanning each source's edges for one aimed at this node. Name id 0 and edges whose
        // low 13 style bits equal streetCount add nothing; once two distinct names are found,
        // later edges change nothing.
        short first = 0;
        short second = 0;
        String label = msrt.strings[92];
        int j = MapCanvas.edgeStart[pack];
        while (j < MapCanvas.edgeStart[pack + 1]) {
            int jDiv = MapCanvas.edgeStyles[j] & 0x1fff;
            if (jDiv != MapCanvas.streetCount) {
                int code = MapCanvas.streetNameIds[jDiv];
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
        int k = MapCanvas.inEdgeStart[pack];
        for (; k < MapCanvas.inEdgeStart[pack + 1]; k++) {
            int v = MapCanvas.inEdgeSources[k];
            for (int m = MapCanvas.edgeStart[v];
                    m < MapCanvas.edgeStart[v + 1]; m++) {
                // The low 15 bits of a target are the node index.
                if ((MapCanvas.edgeTargets[m] & 0x7fff) == pack) {
                    int kDiv = MapCanvas.edgeStyles[m] & 0x1fff;
                    if (kDiv != MapCanvas.streetCount) {
                        int code = MapCanvas.streetNameIds[kDiv];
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
        // Walks parent links until category 0 and returns the last id before it, the top-level
        // category. Example: parents 12 → 5 → 0 give 5; passing 0 returns 0.
        int prev = idx;
        while (idx != 0) {
            prev = idx;
            idx = MapCanvas.categoryParent[idx];
        }
        return prev;
    }

    // Handles a chosen menu entry; the high byte of code is the entry kind.
    static boolean handleCommand(int code) {
        // Code 0 starts operation 6 when listGroup is 0x40 and 5 otherwise; group codes open that
        // group's menu; both return false. Any other kind selects the item and returns true.
        boolean backToList = true;
        int kind = code >> 24;
        int id = code & 0xffffff;
        if (kind == 0) {
            app.pendingAction = 1;
            app.returnScreen = app.resultList;
            app.startOperation(
                    MapCanvas.listGroup == 0x40 ? 6 : 5);
            backToList = false;
        } else if (kind == MapCanvas.MODE_GROUP) {
            MapCanvas.listGroup = id;
            openedFromList = true;
            buildMenu();
            backToList = false;
        } else {
            // selected keeps the id without the kind byte, selectedCode the full code; any
            // positive kind clears the route.
            MapCanvas.selectedKind = kind;
            MapCanvas.selected = id;
            MapCanvas.selectedCode = code;
            if (kind > 0) {
                MapOverlay.clearRoute();
            }
            if (kind == KIND_NODE) {
                MapCanvas.nearestX = MapCanvas.nodeX[id];
                MapCanvas.nearestY = MapCanvas.nodeY[id];
                app.mapCanvas.repaint();
            } else if (kind == KIND_STREET) {
                showStreet(id);
            } else if (kind == MapCanvas.MODE_ICON) {
                // Icon ids pack class in bits 16–23 and index in the low 16; the view centers at
                // zoom 7, listGroup becomes the icon's category and that category's top-level
                // layer is enabled.
                int iconClass = id >> 16;
                int packedIdx = id & 0xffff;
                MapCanvas.nearestX = MapCanvas.iconX[iconClass][packedIdx];
                MapCanvas.nearestY = MapCanvas.iconY[iconClass][packedIdx];
                app.mapCanvas.centerOn(MapCanvas.nearestX,
                        MapCanvas.nearestY, MapCanvas.nearestX,
                        MapCanvas.nearestY, 7, false);
                MapCanvas.listGroup = MapCanvas.iconCategories[iconClass][packedIdx];
                MapCanvas.setLayerEnabled(
                        findRoot(MapCanvas.iconCategories[iconClass][packedIdx]),
                        true);
            } else if (kind == MapCanvas.MODE_LABEL) {
                int labelClass = id >> 16;
                int packedIdx = id & 0xffff;
                MapCanvas.nearestX = MapCanvas.labelX[labelClass][packedIdx];
                MapCanvas.nearestY = MapCanvas.labelY[labelClass][packedIdx];
            }
        }
        // Set for every code, including group and operation rows.
        MapCanvas.showDistance = true;
        return backToList;
    }

    // Collects the polylines of the selected street and fits the view to them.
    static void showStreet(int action) {
        // Bounds cover every node of every segment whose name id equals selected; segment i spans
        // streetStart[i] up to streetStart[i+1], node index in the low 14 bits. With no match the
        // bounds stay at Short.MAX_VALUE and 0.
        short minX = Short.MAX_VALUE;
        short maxX = 0;
        short minY = Short.MAX_VALUE;
        short maxY = 0;
        MapCanvas.selectedStreetCount = 0;
        for (int i = 0; i < MapCanvas.streetCount; i++) {
            if (MapCanvas.streetNameIds[i] != MapCanvas.selected)
                continue;
            MapCanvas.selectedStreets[MapCanvas.selectedStreetCount++] = i;
            short start = MapCanvas.streetStart[i];
            short end = MapCanvas.streetStart[i + 1];
            for (short k = start; k < end; k++) {
                int nodeIdx = MapCanvas.streetNodes[k] & 0x3fff;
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
        app.mapCanvas.centerOn(minX, minY, maxX, maxY, 4, false);
        MapCanvas.selectedKind = KIND_STREET;
        MapCanvas.showDistance = true;
    }

    // -----------------------------------------------------------------------
    // Pick helpers that move the pick in a key direction
    // (1, 6: vertical; 2, 5: horizontal).
    // -----------------------------------------------------------------------
    static void movePick(int cmd, int searchType) {
        // cmd chooses what moves: 1 nodes, 2 streets, 3 icons; other values do nothing, and
        // searchType is passed on as the key direction.
        switch (cmd) {
        case KIND_NODE:
            selectNeighbor(searchType);
            break;
        case KIND_STREET:
            selectNextStreet(searchType);
            break;
        case 3:
            selectNearestIcon(searchType);
            break;
        }
    }

    // Find the node closest to the current reference position
    // that lies in the requested direction.
    private static void selectNeighbor(int searchType) {
        // The reference is viewX/viewY when nothing is picked, else the current pick; only nodes
        // marked 2 in nodeDrawn and not already picked count.
        int bestId = -1;
        int bestDist = 65535;
        int refX = MapCanvas.pickKind == 0 ? MapCanvas.viewX : MapCanvas.pickX;
        int refY = MapCanvas.pickKind == 0 ? MapCanvas.viewY : MapCanvas.pickY;

        for (int i = 0; i < MapCanvas.nodeCount; i++) {
            if (MapCanvas.nodeDrawn[i] != 2 || i == MapCanvas.pickTarget)
                continue;
            short x = MapCanvas.nodeX[i];
            short y = MapCanvas.nodeY[i];
            int dx = x - refX;
            int dy = y - refY;
            int dist = manhattanDistance(dx, dy);
            // Distances of 65535 and more are never chosen, since bestDist starts there.
            if (dist >= bestDist)
                continue; // early out
            // A node qualifies when it lies mostly along the key's axis and on the asked side: 1
            // for dy ≥ 0, 6 for dy < 0, 5 for dx ≥ 0, 2 for dx < 0. Example: from (0,0) with key
            // 1, (2,5) qualifies but (5,2) does not.
            boolean matchVert = (searchType == 1 && dy >= 0) || (searchType == 6 && dy < 0);
            boolean matchHorz = (searchType == 5 && dx >= 0) || (searchType == 2 && dx < 0);
            if ((Math.abs(dy) >= Math.abs(dx) && matchVert)
                    || (Math.abs(dy) < Math.abs(dx) && matchHorz)) {
                bestId = i;
                bestDist = dist;
            }
        }
        if (bestId >= 0) {
            MapCanvas.pickKind = 1;
            MapCanvas.pickTarget = bestId;
            MapCanvas.pickCode = MapCanvas.FLAG_NODE | bestId;
            MapCanvas.pickX = MapCanvas.nodeX[bestId];
            MapCanvas.pickY = MapCanvas.nodeY[bestId];
        }
    }

    // Select the next/previous visible street, or move along the labels
    // of the selected street.
    private static void selectNextStreet(int direction) {
        // Vertical keys step forward (1) or back (6) from the picked street's position, wrapping,
        // to the next street entry. Example: 5 visible entries from index 4 with step +1 check 0,
        // 1, 2, 3, 4.
        if (direction == 1 || direction == 6) {
            // Vertical: cycle through the visible streets
            int startIdx = 0;
            if (MapCanvas.pickKind == 2) {
                for (int i = 0; i < MapCanvas.visibleCount; i++) {
                    if ((MapCanvas.pickTarget | MapCanvas.FLAG_STREET) == MapCanvas.visibleIds[i]) {
                        startIdx = i;
                        break;
                    }
                }
            }
            boolean found = false;
            int step = direction == 1 ? 1 : -1;
            for (int k = 1; k <= MapCanvas.visibleCount; k++) {
                // Adding visibleCount keeps the index non-negative for step −1; with no visible
                // entries the loop does not run, so there is no modulo by zero.
                int idx = (startIdx + k * step + MapCanvas.visibleCount) % MapCanvas.visibleCount;
                if (MapCanvas.visibleIds[idx] >> 24 == KIND_STREET) {
                    startIdx = idx;
                    found = true;
                    break;
                }
            }
            if (found) {
                MapCanvas.pickKind = 2;
                MapCanvas.pickCode = MapCanvas.visibleIds[startIdx];
                MapCanvas.pickTarget = MapCanvas.pickCode & 0xffffff;
            }
            MapCanvas.pickLabel = 0;
        } else {
            // Horizontal: scan the address labels of the selected street
            if (MapCanvas.pickKind == 2) {
                int routeNode = MapCanvas.pickTarget;
                int step = direction == 5 ? 1 : -1;
                for (int row = 3; row >= 0; row--) {
                    for (int k = 1; k <= MapCanvas.labelCounts[row]; k++) {
                        // Example: 10 labels with current column 9 give column 0 for step +1 and 8
                        // for step −1; rows with no labels are skipped by the loop bound.
                        int col = ((k * step) + (MapCanvas.pickLabel & 0xffff))
                                + MapCanvas.labelCounts[row];
                        col %= MapCanvas.labelCounts[row];
                        if (MapCanvas.labelStreets[row][col] == routeNode) {
                            short lx = MapCanvas.labelX[row][col];
                            short ly = MapCanvas.labelY[row][col];
                            if (lx > MapCanvas.clipLeft && lx < MapCanvas.clipRight
                                    && ly > MapCanvas.clipTop && ly < MapCanvas.clipBottom) {
                                // Row and column are packed as row << 16 | col; only the column is
                                // reused as the next starting point.
                                MapCanvas.pickLabel = row << 16 | col;
                                MapCanvas.pickX = lx;
                                MapCanvas.pickY = ly;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    // Find the nearest unpicked icon in the given direction.
    private static void selectNearestIcon(int direction) {
        // Same direction rule as selectNeighbor, but over visible entries of kind 4, skipping the
        // one already picked.
        int bestIdx = -1;
        int bestDist = 65535;
        int refX = MapCanvas.pickKind == 0 ? MapCanvas.viewX : MapCanvas.pickX;
        int refY = MapCanvas.pickKind == 0 ? MapCanvas.viewY : MapCanvas.pickY;

        for (int i = 0; i < MapCanvas.visibleCount; i++) {
            int raw = MapCanvas.visibleIds[i];
            int idx = raw & 0xffffff;
            if (raw >> 24 != 4 || raw == MapCanvas.pickCode)
                continue;
            short x = MapCanvas.iconX[idx >> 16][idx & 0xffff];
            short y = MapCanvas.iconY[idx >> 16][idx & 0xffff];
            int dx = x - refX;
            int dy = y - refY;
            int dist = manhattanDistance(dx, dy);
            if (dist >= bestDist)
                continue; // early out
            boolean matchVert = (direction == 1 && dy >= 0) || (direction == 6 && dy < 0);
            boolean matchHorz = (direction == 5 && dx >= 0) || (direction == 2 && dx < 0);
            if ((Math.abs(dy) >= Math.abs(dx) && matchVert)
                    || (Math.abs(dy) < Math.abs(dx) && matchHorz)) {
                bestIdx = idx;
                bestDist = dist;
            }
        }
        if (bestIdx >= 0) {
            // pickTarget keeps class << 16 | index, and pickCode adds FLAG_ICON so the next scan
            // can skip this icon.
            MapCanvas.pickKind = 4;
            MapCanvas.pickTarget = bestIdx;
            MapCanvas.pickCode = MapCanvas.FLAG_ICON | bestIdx;
            MapCanvas.pickX = MapCanvas.iconX[bestIdx >> 16][bestIdx & 0xffff];
            MapCanvas.pickY = MapCanvas.iconY[bestIdx >> 16][bestIdx & 0xffff];
        }
    }
}
