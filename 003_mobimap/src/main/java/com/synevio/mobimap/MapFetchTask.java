/*
 * Fetches map data from a server over an HTTP POST on a worker thread and also holds the static
 * helpers the map screens use: line clipping, distance text, category and result lists, point
 * descriptions and selection handling. Everything shares the static MapData tables and the msrt
 * instance in midlet; both midlet and mapView must be set before any method runs. A fetch needs
 * serverUrl, operation and payload set before startWorker, after which fetchData reads id-tagged
 * blocks until an id of -1 and hands each block to a reader that rewrites part of MapData.
 * showListMenu packs each list row's action into MapData.listEntries, and handleAction later
 * decodes the chosen row's value by its top byte.
 */
package com.synevio.mobimap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

////////////////////////////////////////////////////////////////////////////////
class MapFetchTask implements Runnable
{
    // =========================================================================
    // FETCH THREAD CLASS
    // =========================================================================

    static msrt midlet;
    /**
     * readViewport centers the map through this field, so it must be set before a viewport block
     * arrives; the other helpers go through midlet.mapView instead.
     */
    static MapData mapView;

    final static byte KIND_FIRST = 0;
    final static byte KIND_SECOND = 1;
    final static byte KIND_THIRD = 2;

    ////////////////////////////////////////////////////////////////////////////////
    final static int manhattanDistance(int distX, int distY)
    {
        // Sum of absolute offsets, e.g. (3, -4) gives 7.
        return Math.abs(distX) + Math.abs(distY);
    }

    ////////////////////////////////////////////////////////////////////////////////
    final static int chebyshevDistance(int distX, int distY)
    {
        // Larger absolute offset, e.g. (3, -4) gives 4.
        return Math.max(Math.abs(distX), Math.abs(distY));
    }

    ////////////////////////////////////////////////////////////////////////////////
    static short clipX1;
    /**
     * clipX1..clipY2 hold clipLine's result; they are written only when it returns 0, and the
     * casts to short wrap any coordinate outside the short range.
     */
    static short clipY1;
    static short clipX2;
    static short clipY2;

    /**
     * maxX and maxY are compared as the right and bottom coordinates, not as sizes. Bits: 1
     * left, 2 above, 4 right, 8 below.
     */
    static int computeOutCode(int x, int y, int minX, int minY, int maxX, int maxY)
    {
        // Edges are inclusive: with bounds 0,0,100,100 the point (100, 50) gives 0, while (-5, 10)
        // gives 1 and (120, 130) gives 4|8 = 12.
        int r = 0;
        if (x < minX) r |= 0x0001;
        if (y < minY) r |= 0x0002;
        if (x > maxX) r |= 0x0004;
        if (y > maxY) r |= 0x0008;
        return r;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Cohen-Sutherland clipping; the clipped segment is left in clipX1..clipY2,
    // 2 is returned when the segment lies outside the rectangle
    static byte clipLine(int x1, int y1, int x2, int y2, int rectX, int rectY, int wndW, int wndH)
    {
        boolean accept = false;
        boolean reject = false;

        // wndW and wndH are passed as the right and bottom coordinates, so the rectangle spans
        // rectX..wndW and rectY..wndH.
        int outcode1 = computeOutCode(x1, y1, rectX, rectY, wndW, wndH);
        int outcode2 = computeOutCode(x2, y2, rectX, rectY, wndW, wndH);
        accept = ((outcode1 | outcode2) == 0);
        // A shared outside bit means both ends lie beyond the same edge, so no part of the segment
        // can be inside.
        reject = ((outcode1 & outcode2) != 0);

        // On this early rejection the clip fields keep the values from the previous call.
        if (reject) return 2;

        byte clipping = 1, swappedEnds = 0;
        // Each pass moves point 1 onto one edge line and recomputes both codes; the loop ends once
        // the segment is wholly inside or wholly beyond one edge.
        while (clipping == 1)
        {
            if (reject == false && accept == false)
            {
                // The intersection code below always moves point 1, so an inside point 1 is
                // swapped with the outside point 2. swappedEnds records the swap.
                if (outcode1 == 0)
                {
                    swappedEnds = 1;
                    int temp = x1;
                    x1 = x2;
                    x2 = temp;
                    temp = y1;
                    y1 = y2;
                    y2 = temp;
                    temp = outcode1;
                    outcode1 = outcode2;
                    outcode2 = temp;
                }

                // One edge per pass, tested left, above, right, below. The divisors cannot be
                // zero: if point 1 is left of rectX and point 2 were too, the segment would have
                // been rejected, so x2 differs from x1. Example with bounds 0,0,100,100:
                // (-10,0)-(10,20) has outcode1 1, so y1 becomes 0 + 20*10/20 = 10 and point 1
                // moves to (0,10). Integer division truncates toward zero.
                if ((outcode1 & 0x0001) != 0)
                {
                    y1 += (y2 - y1) * (rectX - x1) / (x2 - x1);
                    x1 = rectX;
                }
                else if ((outcode1 & 0x0002) != 0)
                {
                    x1 += (x2 - x1) * (rectY - y1) / (y2 - y1);
                    y1 = rectY;
                }
                else if ((outcode1 & 0x0004) != 0)
                {
                    y1 += (y2 - y1) * (wndW - x1) / (x2 - x1);
                    x1 = wndW;
                }
                else if ((outcode1 & 0x0008) != 0)
                {
                    x1 += (x2 - x1) * (wndH - y1) / (y2 - y1);
                    y1 = wndH;
                }
                outcode1 = computeOutCode(x1, y1, rectX, rectY, wndW, wndH);
                outcode2 = computeOutCode(x2, y2, rectX, rectY, wndW, wndH);
                accept = ((outcode1 | outcode2) == 0);
                reject = ((outcode1 & outcode2) != 0);
            }
            else clipping = 0;
        }

        // A moved point can land on an edge line outside the rectangle's span, so rejection is
        // checked again after the loop.
        if (reject) return 2;

        // Swapping back keeps clipX1/clipY1 on the end the caller passed first.
        if (swappedEnds != 0)
        {
            int temp = x1;
            x1 = x2;
            x2 = temp;
            temp = y1;
            y1 = y2;
            y2 = temp;
        }

        clipX1 = (short)x1;
        clipY1 = (short)y1;
        clipX2 = (short)x2;
        clipY2 = (short)y2;

        return 0;
    }

    /**
     * Set by writeDecimal: the digits occupy buf[digitPos] through buf[digitPos + digitCount - 1].
     */
    static int digitPos, digitCount;

    ////////////////////////////////////////////////////////////////////////////////
    static void writeDecimal(int val, char []buf)
    {
        // Digits are written right to left ending at index 5, so buf needs at least 6 chars and at
        // most six digits fit. Example: 123 leaves '1','2','3' in buf[3..5], digitPos 3,
        // digitCount 3. A value of zero or below writes nothing and leaves digitPos 6, digitCount
        // 0.
        digitPos = 5;
        digitCount = 0;
        while (val > 0)
        {
            buf[digitPos--] = (char)('0' + (val % 10));
            val /= 10;
            digitCount++;
        }
        digitPos++;
    }

    ////////////////////////////////////////////////////////////////////////////////
    static void formatDistanceKm(int distX, int distY, char []buf)
    {
        // The squared offsets are summed as ints, so large offsets overflow before the root is
        // taken.
        int val1 = distX * distX;
        int val2 = distY * distY;
        val1 += val2;
        val2 = val1;
        int root = val1;
        // integer square root by Newton iteration
        if (val1 > 1)
        {
            while (true)
            {
                int val3 = val1 / val2;
                val3 += val2;
                val2 = (val3 >> 1) + (val3 & 1);
                if (root <= val2) break;
                root = val2;
            }
        }

        // The +1 keeps the value at least 1, so writeDecimal always writes a digit. The value is
        // shown with a decimal point before its last digit: 13 becomes "1.3km".
        val1 = root * MapData.metersPerPixel / 100 + 1;
        writeDecimal(val1, buf);
        val2 = digitPos + digitCount;
        // Moves the last digit one slot right to make room for the point; buf must hold at least 9
        // chars because 'm' lands at index 8. Trace for 13: digits in buf[4..5], then buf[4..8]
        // reads "1.3km".
        buf[val2] = buf[val2 - 1];
        buf[val2 - 1] = '.';
        buf[val2 + 1] = 'k';
        buf[val2 + 2] = 'm';
        // A single digit gets a leading zero, e.g. 7 becomes "0.7km" starting at buf[4], with
        // digitCount ending at 5.
        if (val1 < 10)
        {
            buf[--digitPos] = '0';
            digitCount++;
        }
        digitCount += 3;
    }

    ////////////////////////////////////////////////////////////////////////////////
    static boolean openedFromList;

    ////////////////////////////////////////////////////////////////////////////////
    static void showListMenu()
    {
        // listGroup packs the category index in the low 16 bits and a mode in the upper bits. Mode 0
        // lists the whole category; a nonzero mode lists only that page of its objects.
        int idx = MapData.listGroup & 0xFFFF;
        // The shift is arithmetic, so mode is the page number put there by a page row.
        int mode = MapData.listGroup >> 16;
        MapData.autoCenter = true;
        // A page holds at most 22 entries, and listEntries is filled in list order so a selection
        // index maps straight to its id.
        int pageSize = 22;
        // Row values use the top byte as the kind read by handleAction: 0x08000000 opens a
        // category or page, 0x04000000 selects class<<16 | object index, and 0 starts an
        // operation. cnt counts rows and listEntries together so the indices stay aligned.
        List optsDialog = new List(getCategoryName(idx), List.IMPLICIT);
        optsDialog.addCommand(midlet.closeCommand);
        optsDialog.setCommandListener(midlet);
        int cnt = 0;
        int totalRefs = 0;
        // Child categories come first. The loop starts at 1, so category 0 is never listed as a
        // child; category 2 is hidden with no results and 64 without the online menu.
        for (int i = 1; i < MapData.categoryCount; ++i)
        {
            if (MapData.categoryParent[i] != idx) continue;
            if (i == 2 && MapData.resultCount == 0) continue;
            if (i == 64 && midlet.hasOnlineMenu == false) continue;
            MapData.listEntries[cnt++] = 0x08000000 | i;
            optsDialog.append(getCategoryName(i), null);
        }

        boolean hasPages = false;
        if (mode == 0)
        {
            // In mode 0 the category's objects are counted over all four classes to decide whether
            // they must be split into pages.
            for (int line = 0; line < 4; ++line)
            {
                for (int col = 0; col < MapData.objectCounts[line]; ++col)
                {
                    if (MapData.objectCategories[line][col] == idx) totalRefs++;
                }
            }
            if (totalRefs > pageSize) hasPages = true;
        }

        if (hasPages)
        {
            // A page row is added at every 22nd matching object and carries page<<16 | idx, so
            // choosing it reopens this category in that page's mode. The cnt < pageSize bound
            // counts the rows already added, child categories included.
            int rCnt = 0;
            int page = 0;
            for (int b = 0; b < 4; ++b)
            {
                for (int j = 0; j < MapData.objectCounts[b] && cnt < pageSize; ++j)
                {
                    if (MapData.objectCategories[b][j] != idx) continue;
                    if (rCnt % pageSize == 0)
                    {
                        page++;
                        MapData.listEntries[cnt++] = 0x08000000 | (page << 16) | idx;
                        int endItem = j;
                        int nextRef = 1;
                        // The lookahead finds the last of up to 22 matching objects in class b
                        // only, so a page that continues into the next class is labelled with its
                        // last object in b.
                        for (int n = j + 1; nextRef < pageSize && n < MapData.objectCounts[b]; ++n)
                        {
                            if (MapData.objectCategories[b][n] == idx)
                            {
                                endItem = n;
                                nextRef++;
                            }
                        }
                        if (endItem >= MapData.objectCounts[b]) endItem = MapData.objectCounts[b] - 1;
                        // classText[b][...] is a single char, so the label joins the first letters
                        // of the page's first and last names, such as "B-M".
                        optsDialog.append(MapData.classText[b][MapData.objectNameStart[b][j]]
                                          + "-" + MapData.classText[b][MapData.objectNameStart[b][endItem]], null);
                    }
                    ++rCnt;
                }
            }
        }
        boolean isMenu = false;
        if (hasPages == false)
        {
            // page2 advances on the same every-22nd rule as the page rows, so mode k lists exactly
            // the objects that page k covers; mode 0 lists all matches while slots remain.
            int rcc = 0;
            int page2 = 0;
            for (int b = 0; b < 4; ++b)
            {
                for (int j = 0; j < MapData.objectCounts[b] && cnt < pageSize; j++)
                {
                    if (MapData.objectCategories[b][j] != idx) continue;
                    if (rcc % pageSize == 0) page2++;
                    if (mode == 0 || mode == page2)
                    {
                        MapData.listEntries[cnt++] = j | (b << 16) | 0x04000000;
                        optsDialog.append(getObjectName(j, b), null);
                        isMenu = true;
                    }
                    ++rcc;
                }
            }
            // Show and details are offered only if at least one object row was added.
            if (isMenu)
            {
                optsDialog.addCommand(midlet.showCommand);
                optsDialog.addCommand(midlet.detailsCommand);
            }
        }

        // Categories from 64 up get an extra row with value 0, which handleAction turns into a
        // server operation.
        if (idx >= 64)
        {
            MapData.listEntries[cnt++] = 0;
            optsDialog.append(msrt.messages[68], null);
        }
        // Category 1 lists the visible ids unchanged, so each row keeps its own kind for
        // handleAction.
        if (idx == 1)
        {
            for (int n = 0; n < MapData.visibleCount && cnt < pageSize; ++n)
            {
                int item = MapData.visibleIds[n];
                MapData.listEntries[cnt++] = item;
                int kind = item >> 24;
                // Bookmarks and results use the same packed layout as listEntries. Kinds other
                // than 4 are shown through getStreetName.
                int cls = (item & 0x00FFFFFF) >> 16;
                int objectIndex = (item & 0x0000FFFF);
                // Kind 4 names get their category name in parentheses when that name is not empty;
                // other kinds pass the low 16 bits to getStreetName.
                if (kind == 4)
                {
                    int nm = MapData.objectCategories[cls][objectIndex];
                    int l = MapData.categoryNameStart[nm + 1] - MapData.categoryNameStart[nm];
                    String vName = getObjectName(objectIndex, cls);
                    if (l > 0)
                    {
                        vName = vName + " (" + new String(MapData.classText[1], MapData.categoryNameStart[nm], l) + ")";
                    }
                    optsDialog.append(vName, null);
                }
                else optsDialog.append(getStreetName(objectIndex), null);
            }
            MapData.autoCenter = false;
        }
        // Category 2 lists the search results the same way and always offers show and details.
        if (idx == 2)
        {
            for (int i = 0; i < MapData.resultCount && cnt < pageSize; ++i)
            {
                int item = MapData.resultIds[i];
                MapData.listEntries[cnt++] = item;
                int entryKind = item >> 24;
                int cls = (item & 0x00FFFFFF) >> 16;
                int objectIndex = item & 0x0000FFFF;
                if (entryKind == 4)
                {
                    int l = MapData.categoryNameStart[MapData.objectCategories[cls][objectIndex] + 1] - MapData.categoryNameStart[MapData.objectCategories[cls][objectIndex]];
                    String vName = getObjectName(objectIndex, cls);
                    if (l > 0)
                    {
                        vName = vName + " (" + new String(MapData.classText[1],
                                               MapData.categoryNameStart[MapData.objectCategories[cls][objectIndex]], l) + ")";
                    }
                    optsDialog.append(vName, null);
                }
                else optsDialog.append(getStreetName(objectIndex), null);
            }
            optsDialog.addCommand(midlet.showCommand);
            optsDialog.addCommand(midlet.detailsCommand);
        }
        if (idx != 0)
        {
            // In mode 0 the back row opens the parent category; on a page it opens the same
            // category without page bits, which returns to the page list. The value is also kept
            // in parentEntry.
            MapData.listEntries[cnt++] = MapData.parentEntry = (mode == 0 ? MapData.categoryParent[idx] : idx) | 0x08000000;
            optsDialog.append(msrt.messages[35], null);
            if (openedFromList)
            {
                optsDialog.addCommand(midlet.upCommand);
            }
        }
        // Kept so handleAction can return to this list after starting an operation.
        midlet.resultList = optsDialog;
        midlet.display.setCurrent(optsDialog);
    }

    ////////////////////////////////////////////////////////////////////////////////
    static String describePoint(int pointNumber)
    {
        // The result is empty when pointNumber matches no drawn point or lies outside 1..9.
        String text = "";
        int shownCount = 1;
        // Only drawn points are numbered, starting at 1, and at most 9 are counted. pointNumber
        // selects by that number, not by array index.
        for (int idx = 0; idx < MapData.pointCount && shownCount < 10; idx++)
        {
            if (MapData.pointDrawn[idx] == 0) continue;
            if (shownCount == pointNumber)
            {
                text = msrt.messages[23] + shownCount + ":\n";
                int endIdx = MapData.pointStepStart[idx + 1] - 1;
                int nameIndex = 0;
                int lastKind = -1;
                // The final step of each point is excluded by endIdx. pointSteps are cumulative,
                // so nameIndex is a running segment index.
                for (int itemIdx = MapData.pointStepStart[idx]; itemIdx < endIdx; itemIdx++)
                {
                    // Kind names are written only when the kind changes, so consecutive names of
                    // one kind share a heading; each name comes from classText[0] and is followed
                    // by a space.
                    nameIndex += MapData.pointSteps[itemIdx];
                    if (MapData.pointNameKinds[nameIndex] != lastKind)
                    {
                        lastKind = MapData.pointNameKinds[nameIndex];
                        text += MapData.kindNames[lastKind] + ": ";
                    }
                    char []strBuf = MapData.classText[0];
                    int textStart = MapData.pointNameStart[nameIndex];
                    int len = MapData.pointNameStart[nameIndex + 1] - textStart;
                    text += new String(strBuf, textStart, len) + " ";
                }
            }
            ++shownCount;
        }
        return text;
    }

    static String getCategoryName(int idx)
    {
        // The name is the slice of classText[1] from categoryNameStart[idx] up to
        // categoryNameStart[idx + 1], so the start table needs an entry past the last category.
        int sIdx = MapData.categoryNameStart[idx];
        int l = MapData.categoryNameStart[idx + 1] - sIdx;
        return new String(MapData.classText[1], sIdx, l);
    }

    ////////////////////////////////////////////////////////////////////////////////
    static String getObjectName(int idx, int aIdx)
    {
        // The object index comes first and the class second; the name is sliced from that class's
        // text by consecutive start offsets.
        int sIdx = MapData.objectNameStart[aIdx][idx];
        int l = MapData.objectNameStart[aIdx][idx + 1] - sIdx;
        return new String(MapData.classText[aIdx], sIdx, l);
    }

    ////////////////////////////////////////////////////////////////////////////////
    static String getStreetName(int val)
    {
        // The bits above the low 8 pick the name table and the low 8 pick the name in it, e.g.
        // 0x0305 gives table 3, name 5.
        int eIdx = val >> 8;
        val &= 0x00FF;
        int sIdx = MapData.nameOffsets[eIdx][val];
        int l = (MapData.nameOffsets[eIdx][val + 1] - sIdx);
        return new String(MapData.nameChars[eIdx], sIdx, l);
    }

    ////////////////////////////////////////////////////////////////////////////////
    static boolean handleAction(int value)
    {
        // The top byte is the row kind and the low 24 bits its data. The return value is false
        // only for kinds 0 and 8, which open another screen; every kind, unknown ones included,
        // still sets showDistance.
        boolean resetMenu = true;
        int kind = value >> 24;
        value &= 0x00FFFFFF;
        MapData.selectedKind = kind;
        if (kind == 0)
        {
            // Operation 6 runs when the current group is 64, otherwise 5; previousScreen lets the
            // user come back to this list.
            midlet.pendingAction = 1;
            midlet.previousScreen = midlet.resultList;
            midlet.startOperation(MapData.listGroup == 64 ? 6 : 5);
            resetMenu = false;
        }
        else if (kind == 2)
        {
            MapData.selectedObject = -1;
            showStreet(value);
        }
        else if (kind == 4)
        {
            // selectedObject keeps the packed class<<16 | index, the map centers on the object at
            // zoom 7, and listGroup moves to its category for the next list.
            MapData.selectedObject = value;
            MapData.selectedStreet = -1;
            int cls = MapData.selectedObject >> 16;
            value &= 0x0000FFFF;
            MapData.selectedX = MapData.objectX[cls][value];
            MapData.selectedY = MapData.objectY[cls][value];
            midlet.mapView.centerOnBounds(
                MapData.selectedX, MapData.selectedY,
                MapData.selectedX, MapData.selectedY,
                7, false);
            MapData.listGroup = MapData.objectCategories[cls][value];
            MapData.layerEnabled[2] = true;
        }
        else if (kind == 8)
        {
            // The value keeps any page bits, which showListMenu reads back as its mode.
            MapData.listGroup = value;
            openedFromList = true;
            showListMenu();
            resetMenu = false;
        }
        MapData.showDistance = true;
        return resetMenu;
    }

    ////////////////////////////////////////////////////////////////////////////////
    static void showStreet(int value)
    {
        // Every street whose name id matches is recorded in selectedStreets, and the map is fitted
        // at zoom 4 to the box around all their nodes.
        MapData.selectedStreet = value;
        short minX = 32767;
        short maxX = 0;
        short minY = 32767;
        short maxY = 0;
        MapData.selectedStreetCount = 0;
        for (int j = 0; j < MapData.streetCount; ++j)
        {
            if (MapData.streetNameIds[j] == MapData.selectedStreet)
            {
                MapData.selectedStreets[MapData.selectedStreetCount++] = j;
                // Street j's nodes run from streetStart[j] up to streetStart[j + 1], so that table
                // has one more entry than there are streets.
                short firstEntry = MapData.streetStart[j];
                short endEntry = MapData.streetStart[j + 1];
                for (int k = firstEntry; k < endEntry; ++k)
                {
                    // Only the low 14 bits of a street entry hold the node index.
                    short node = (short)(MapData.streetNodes[k] & 0x00003FFF);
                    short x = MapData.nodeX[node];
                    short y = MapData.nodeY[node];
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        midlet.mapView.centerOnBounds(
            minX, minY, maxX, maxY,
            4, false);
        MapData.selectedKind = 2;
        MapData.showDistance = true;
    }

    // =========================================================================
    // FETCH THREAD MEMBERS
    // =========================================================================

    // Instance data
    private Thread worker;
    /**
     * Set by cancel; fetchData checks it after the response code and in its failure path.
     */
    boolean cancelled;
    /**
     * Kept in a field so cancel on another thread can close it while fetchData uses it.
     */
    HttpConnection connection;
    /**
     * Must be set before startWorker, since fetchData opens it directly.
     */
    String serverUrl;
    boolean pending;
    /**
     * 7 builds the result list after a successful fetch; above 1 a failed fetch clears the server
     * class.
     */
    int operation;
    /**
     * True only after a cancelled fetch fails; the result form is then not shown.
     */
    boolean failed;
    /**
     * The constructor replaces this default with ".". Its chars are sent after the header, encoded
     * the same way.
     */
    String payload = "X";
    /**
     * header[0] carries this length and the last slot carries the payload length; the slots
     * between keep whatever was stored in them.
     */
    final byte headerLength = 13;
    int[] header = new int[headerLength];

    public MapFetchTask()
    {
        super();
        payload = ".";
    }

    public void startWorker()
    {
        // Each call resets both flags and starts a new thread that runs fetchData once.
        cancelled = false;
        failed = false;
        worker = new Thread(this);
        worker.start();
    }

    public void run()
    {
        this.fetchData();
    }

    public void cancel()
    {
        // The flag is set before closing, so fetchData treats the resulting failure as a
        // cancellation; close errors are ignored.
        cancelled = true;
        try
        {
            if (connection != null)
                connection.close();
        }
        catch (IOException ex)
        {
            // Ignore exceptions during cleanup
        }
        connection = null;
    }

    /**************************** REQUEST MAIN METHOD *****************************/
    void fetchData()
    {
        // The seed is masked nonnegative and sent as plain "d=" so the encoded values after it can
        // be tied to it.
        int seed = midlet.nextRandom((int)(midlet.seedValue() & Integer.MAX_VALUE));
        StringBuffer reqBuf = new StringBuffer(500);
        reqBuf.append("d=");
        reqBuf.append(seed);
        header[0] = headerLength;
        header[headerLength - 1] = payload.length();
        int i;
        // Every header value is XORed with a fresh value from nextRandom, each call seeded by the
        // previous value XOR MapLoader.xorKey, and each value is preceded by 'X'. The final seed
        // is later handed to readSecureBlock, so the chain continues there.
        for (i = 0; i < headerLength; ++i)
        {
            seed = midlet.nextRandom(seed ^ MapLoader.xorKey);
            reqBuf.append('X');
            reqBuf.append(header[i] ^ seed);
        }
        // The bound is header[12], which was just set to payload.length().
        for (i = 0; i < header[headerLength - 1]; ++i)
        {
            seed = midlet.nextRandom(seed ^ MapLoader.xorKey);
            reqBuf.append('X');
            reqBuf.append(payload.charAt(i) ^ seed);
        }
        // Clears any image from an earlier fetch before a new one arrives.
        midlet.imageItem.setImage(null);
        failed = false;
        DataInputStream dataInput = null;
        try
        {
            connection = (HttpConnection)Connector.open(serverUrl);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte []tmpBuf = reqBuf.toString().getBytes();
            connection.setRequestProperty("Content-Length", Integer.toString(tmpBuf.length));
            // The wait indicator is paused at the end only when the fetch did not fail after a
            // cancel.
            midlet.waitIndicator.start();
            OutputStream out = ((OutputConnection)connection).openOutputStream();
            out.write(tmpBuf);
            out.close();
            dataInput = ((InputConnection)connection).openDataInputStream();
            // A non-200 reply or a cancel during the request jumps to the failure path.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK || cancelled)
            {
                dataInput.close();
                throw new Exception();
            }
            short blkId;
            // Blocks are a big-endian short id and short size followed by the bytes, ending at id
            // -1. readShort throws at end of stream, so a reply without the terminator counts as a
            // failure.
            while ((blkId = dataInput.readShort()) != -1)
            {
                // Ids above 20 abort the whole fetch; other negative ids pass and are ignored
                // after their bytes are read.
                if (blkId > 20) // unsupported block ID
                {
                    throw new Exception();
                }
                short blkSize = dataInput.readShort();
                if (blkSize < 0) // invalid block size
                {
                    throw new Exception();
                }
                if (blkSize == 0)
                {
                    continue;
                }
                byte []buf = new byte[blkSize];
                int pos = 0;
                // read may return fewer bytes than asked, so the loop keeps reading, at most 100
                // bytes at a time, until the block is full; end of stream mid-block is a failure.
                while (pos < blkSize)
                {
                    int n = dataInput.read(buf, pos, Math.min(100, blkSize - pos));
                    if (n < 0)
                    {
                        throw new IOException();
                    }
                    pos += n;
                }
                // Each handler reads from its own copy of the block, so one that stops early
                // cannot shift the following blocks.
                DataInputStream blkInput = new DataInputStream(new ByteArrayInputStream(buf));
                // Known ids go to their readers; ids 0 to 20 without a case are read and dropped.
                switch (blkId)
                {
                case 11:
                    readViewport(blkInput);
                    break;
                case 5:
                    readObjects(blkInput);
                    break;
                case 3:
                    readLabels(blkInput);
                    break;
                case 4:
                    readPolylines(blkInput);
                    break;
                case 6:
                    mergeCategories(blkInput);
                    break;
                case 0:
                    midlet.readSecureBlock(blkInput, seed);
                    break;
                case 2:
                    midlet.imageItem.setImage(Image.createImage(buf, 0, blkSize));
                    break;
                case 1:
                    // Block 1 holds two bytes per char, so blkSize >> 1 chars are decoded.
                    char []sAt = new char[blkSize >> 1];
                    MapLoader.decodeChars(sAt, buf, blkSize >> 1);
                    midlet.statusItem.setText(new String(sAt));
                    break;
                default:
                    break;
                }
                blkInput.close();
            }
            dataInput.close();
            connection.close();

            // After a successful fetch, operation 7 turns the objects just received into the
            // result list.
            if (operation == 7)
            {
                initSelection();
            }
        }
        catch (Exception e)
        {
            try
            {
                // Both closes are attempted and their errors ignored, since the fetch has already
                // failed.
                if (connection != null) connection.close();
                if (dataInput != null) dataInput.close();
            }
            catch (IOException ex2)
            {
                // Ignore exceptions during cleanup
            }
            // A plain failure shows an error message; a cancelled one marks failed so the result
            // form stays hidden. The flag is then cleared for the next fetch.
            if (cancelled == false) midlet.statusItem.setText(msrt.messages[54]);
            else failed = true;
            cancelled = false;
            // Above operation 1, a failed fetch empties the server class's objects and labels.
            if (operation > 1)
            {
                MapData.objectCounts[MapData.serverClass] = 0;
                MapData.labelCounts[MapData.serverClass] = 0;
            }
        }
        // Reached after success and after uncancelled failures, so both end on the result form.
        if (failed == false)
        {
            midlet.waitIndicator.pause();
            midlet.display.setCurrent(midlet.resultForm);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    void readViewport(DataInputStream blkInput) throws IOException
    {
        // The block holds x, y and zoom as shorts; the view is stored and centered on that point.
        short wx = blkInput.readShort();
        short wy = blkInput.readShort();
        short zoom = blkInput.readShort();
        MapData.viewX = wx;
        MapData.viewY = wy;
        mapView.centerOnBounds(wx, wy, wx, wy, zoom, true);
    }

    ////////////////////////////////////////////////////////////////////////////////
    void readObjects(DataInputStream blkInput) throws IOException
    {
        // Each object block goes into the next class slot, along with its char table; results and
        // the selection are reset because their packed ids may refer to replaced objects.
        ++MapData.serverClass;
        // serverClass grows by one per object block but never passes 3.
        if (MapData.serverClass == 4) MapData.serverClass = 3;
        MapData.resultCount = 0;
        MapLoader.readObjectTable(blkInput, MapData.serverClass);
        MapLoader.readCharTable(blkInput, MapData.serverClass);
        MapData.selectedKind = 0;
        MapData.selectedObject = 0;
        MapData.layerEnabled[2] = true;
    }

    ////////////////////////////////////////////////////////////////////////////////
    void mergeCategories(DataInputStream blkInput) throws IOException
    {
        // These references are captured before readCategoryTable runs, then copied back over the first
        // 64 categories.
        int oldCount = MapData.categoryCount;
        // The loop copies back the first 64 entries, or fewer when there were fewer categories, so
        // the tables read here must be at least that long.
        short []oldNameStart = MapData.categoryNameStart;
        int []oldColors = MapData.categoryColors;
        short []oldParents = MapData.categoryParent;
        short []oldFlags = MapData.categoryFlags;
        short []oldTextStart = MapData.categoryTextStart;
        short oldTextLength = MapData.textLengths[1];
        char []oldText = MapData.classText[1];
        MapLoader.readCategoryTable(blkInput);
        for (int i = 0; i < 64 && i < oldCount; ++i)
        {
            MapData.categoryNameStart[i] = oldNameStart[i];
            MapData.categoryColors[i] = oldColors[i];
            MapData.categoryParent[i] = oldParents[i];
            MapData.categoryFlags[i] = oldFlags[i];
            MapData.categoryTextStart[i] = oldTextStart[i];
        }
        short newTextLength = MapData.textLengths[1];
        char []newText = MapData.classText[1];
        // The combined name text holds the text captured before readCategoryTable, followed by the text
        // present after it.
        MapData.textLengths[1] = (short)(oldTextLength + newTextLength);
        // Old text stays at the front, so restored categories below 64 keep their offsets.
        MapData.classText[1] = new char [MapData.textLengths[1]];
        for (int j = 0; j < oldTextLength; ++j)
        {
            MapData.classText[1][j] = oldText[j];
        }
        for (int k = 0; k < newTextLength; ++k)
        {
            MapData.classText[1][oldTextLength + k] = newText[k];
        }

        // Offsets from category 64 onward point into the appended text, so each is shifted by the
        // old length; for example an offset of 0 with 500 old chars becomes 500. The loop runs to
        // categoryCount inclusive to shift the end offset that getCategoryName reads at idx + 1.
        for (int i2 = 64; i2 <= MapData.categoryCount; ++i2)
        {
            MapData.categoryNameStart[i2] += oldTextLength;
            MapData.categoryTextStart[i2] += oldTextLength;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    void initSelection()
    {
        int idx = 0;
        // At most 22 objects fit, matching the list page size; each becomes a kind 4 result and
        // resultCount follows the count.
        while (idx < MapData.objectCounts[MapData.serverClass] && idx < 22)
        {
            MapData.resultIds[idx] = 0x04000000 | (MapData.serverClass << 16) | idx;
            MapData.resultCount = ++idx;
        }
        midlet.pendingAction = 1;
        // Group 2 is the results category, so the next list shows these results.
        MapData.listGroup = 2;
    }

    ////////////////////////////////////////////////////////////////////////////////
    void readLabels(DataInputStream blkInput) throws IOException
    {
        // Fetched labels always go to slot 2. One raw buffer of count*2 bytes is reused for x, y
        // and the first count text offsets.
        short count = blkInput.readShort();
        if (count < 0)
        {
            throw new IOException();
        }
        MapData.resultCount = 0;
        MapData.labelCounts[2] = count;
        byte []raw = new byte [count << 1];

        blkInput.read(raw);
        MapData.labelX[2] = new short [count];
        MapLoader.decodeShorts(MapData.labelX[2], raw, count);
        blkInput.read(raw);
        MapData.labelY[2] = new short [count];
        MapLoader.decodeShorts(MapData.labelY[2], raw, count);

        blkInput.read(raw);
        MapData.labelTextOffsets[2] = new short [count + 1];
        MapLoader.decodeShorts(MapData.labelTextOffsets[2], raw, count);
        // The extra last offset ends the final label's text, so label i spans offsets i to i + 1.
        MapData.labelTextOffsets[2][count] = blkInput.readShort();

        MapLoader.readCharTable(blkInput, 2);

        MapData.labelStreets[2] = new short [count];
        // Every label fetched here is tagged with the selected street.
        for (int i = 0; i < count; ++i)
        {
            MapData.labelStreets[2][i] = (short)MapData.selectedStreet;
        }
    }

    void readPolylines(DataInputStream blkInput) throws IOException
    {
        // Polylines from the server also go to layer slot 2.
        MapLoader.readPolylineLayer(blkInput, 2);
    }

}
