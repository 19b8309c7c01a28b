/*
 * Sends one POST request on a background thread and feeds the typed blocks of the response into
 * the shared map state and the midlet's screens. Callers set url, mode, params and the header
 * values, then call start(). The worker builds the form body from header and params, either masked
 * with a chained seed sequence or as plain numbers. It then reads (type, length, data) blocks
 * until type −1 and dispatches each by type, handing the last seed of the chain to
 * midlet.receiveKeys for type 0. cancel() closes the connection so the blocking read fails and
 * download takes its error path.
 */
package com.synevio.mobimap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

final class MapLoader implements Runnable {

    /**
     * Static and reassigned by every constructor, so all instances share the midlet and the
     * MapCanvas2 state of the latest one.
     */
    static msrt midlet;
    static MapCanvas2 state;
    boolean cancelled;
    /**
     * Selects the post-processing: 7 builds a selection list after success, and 3, 5 and 6 clear
     * the current class counts on error.
     */
    int mode;
    /**
     * Set only when an error follows a cancel; it suppresses the screen change at the end of
     * download.
     */
    boolean failed;
    HttpConnection connection;
    String url;
    /**
     * Thirteen values sent before the params; the body writers fill entry 0 with 13 and entry 12
     * with the params length, and callers fill the rest.
     */
    int[] header;
    String joinedParams = "X";
    String[] params;
    private Thread worker;
    boolean returnToMenu;
    private javax.microedition.lcdui.Displayable returnScreen;
    /**
     * True by default and chooses writeEncodedParams; false chooses writePlainParams.
     */
    boolean useSessionKey;

    public MapLoader(msrt app) {
        midlet = app;
        state = app.mapCanvas;
        header = new int[13];
        joinedParams = ".";
        returnToMenu = true;
        useSessionKey = true;
    }

    public final void start() {
        // Resets the flags so a previous cancel or failure does not carry over; each call runs a
        // new worker thread.
        cancelled = false;
        failed = false;
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        download();
    }

    /**
     * Closing from outside unblocks the worker's read; any close error is ignored because the
     * connection is dropped either way.
     */
    public final void cancel() {
        cancelled = true;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ex) { }
        connection = null;
    }

    final void download() {
        DataInputStream in = null;
        StringBuffer postBody = new StringBuffer(500);
        // Masking to 31 bits keeps the start value non-negative before the first nextSeed step.
        int seed = midlet.nextSeed((int) (midlet.now() & 0x7fffffffL));
        if (useSessionKey) {
            seed = writeEncodedParams(postBody, seed);
        } else {
            writePlainParams(postBody);
        }
        // Clears the previous image so a failed request does not leave an old one showing.
        midlet.statusImage.setImage(null);
        failed = false;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);

            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            byte[] postBytes = postBody.toString().getBytes();
            connection.setRequestProperty("Content-Length", Integer.toString(postBytes.length));

            midlet.progressScreen.reset();

            OutputStream out = connection.openOutputStream();
            out.write(postBytes);
            out.close();

            in = connection.openDataInputStream();

            // A non-OK status and a cancel during the request both go to the catch block.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK || cancelled) {
                in.close();
                throw new Exception();
            }
            // the response is a sequence of (type, length, data) blocks ending with type -1
            for (int blockType = 0; (blockType = in.readShort()) != -1;) {
                // Types above 20 are rejected; other unlisted types, including negatives other
                // than −1, reach default and are skipped.
                if (blockType > 20) {
                    throw new Exception();
                }

                short blockLength;
                if ((blockLength = in.readShort()) == 0) {
                    continue;
                }
                if (blockLength < 0) {
                    throw new Exception();
                }

                byte[] data = new byte[blockLength];

                // Reads in chunks of at most 100 bytes until the block is full; read may return
                // fewer bytes, and −1 means the stream ended mid-block.
                for (int readCount = 0; readCount < blockLength;) {
                    int n = in.read(data, readCount, Math.min(100, blockLength - readCount));
                    if (n < 0) {
                        throw new IOException();
                    }
                    readCount += n;
                }
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
                switch (blockType) {
                    case 0:
                        midlet.receiveKeys(dataIn, seed);
                        break;

                    case 1:
                        char[] txt;
                        // Text blocks hold two bytes per char, so a 10-byte block yields 5 chars.
                        DataUtil.unpackChars(txt = new char[blockLength >> 1], data, blockLength >> 1);
                        midlet.statusItem.setText(new String(txt));
                        break;
                    case 2:
                        midlet.statusImage.setImage(Image.createImage(data, 0, blockLength));
                        break;
                    case 3:
                        readLabels(dataIn);
                        break;
                    case 4:
                        readPolylines(dataIn);
                        break;
                    case 5:
                        readObjects(dataIn);
                        break;
                    case 6:
                        // Falls through to the break shared with type 7 and default.
                        mergeCategories(dataIn);
                    case 7:
                    default:
                        break;

                    case 8:
                        midlet.textViewer.loadContent(dataIn);
                        break;
                    case 11:
                        readPoints(dataIn);
                        break;
                }
                dataIn.close();
            }
            in.close();
            connection.close();
            // Mode 7 selects the objects just loaded, once the whole response has been read.
            if (mode == 7) {
                initSelection();
            }
        } catch (Exception ex) {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex1) { }
            // Without a cancel, the error is shown in the status item and the end-of-run
            // navigation still happens; with a cancel, failed suppresses it.
            if(!cancelled) {
                midlet.statusItem.setText(midlet.localeStrings[54]);
            } else {
                failed = true;
            }
            cancelled = false;
            // In these modes, partly loaded object and label counts of the current server class
            // are reset to 0.
            if (mode == 3 || mode == 5 || mode == 6) {
                state.objectCounts[state.serverClass] = 0;
                state.labelCounts[state.serverClass] = 0;
            }
        }
        if(!failed) {
            midlet.progressScreen.speedUp();
            if (returnToMenu) {
                midlet.display.setCurrent(midlet.resultForm);
            }
            // Set after resultForm when present, so it takes over from returnToMenu.
            if(returnScreen != null) {
                midlet.display.setCurrent(returnScreen);
            }
        }
    }

    /**
     * The body is "d=" plus the seed, then each header value and each params char as 'X' followed
     * by the decimal value XORed with the next seed. Each step feeds the previous seed XOR
     * DataUtil.key into nextSeed, so the reader must follow the same chain from the sent seed. The
     * final seed is returned for block type 0.
     */
    private int writeEncodedParams(StringBuffer out, int seed) {
        out.append("d=");
        out.append(seed);

        header[0] = 13;

        if (params != null) {
            joinedParams = "";
            for (int i = 0; i < params.length; i++) {
                String param = params[i];
                if (param == null) {
                    param = ".";
                }
                joinedParams += param + '\u263c';
            }
            header[12] = joinedParams.length();
        } else {
            header[12] = 0;
        }

        // every value is masked with the next value of the seed sequence
        for (int i = 0; i < 13; i++) {
            seed = midlet.nextSeed(seed ^ DataUtil.key);
            out.append('X');
            out.append(header[i] ^ seed);
        }
        for (int i = 0; i < header[12]; i++) {
            seed = midlet.nextSeed(seed ^ DataUtil.key);
            out.append('X');
            out.append(joinedParams.charAt(i) ^ seed);
        }

        return seed;
    }

    private void writePlainParams(StringBuffer out) {
        out.append("d=");
        out.append(0);

        header[0] = 13;

        if (params != null) {
            joinedParams = "";
            for (int i = 0; i < params.length; i++) {
                String param = params[i];
                if (param == null) {
                    param = ".";
                }
                joinedParams += param + '\u263c';
            }
            header[12] = joinedParams.length();
        } else {
            header[12] = 0;
        }

        for (int i = 0; i < 13; i++) {
            out.append('X');
            out.append(header[i]);
        }
        for (int i = 0; i < header[12]; i++) {
            out.append('X');
            // The cast makes the char append as its number instead of as the character.
            out.append((int) joinedParams.charAt(i));
        }
    }

    final void readPoints(DataInputStream dataIn) throws IOException {
        midlet.pointList.readPoints(dataIn);
    }

    final void readObjects(DataInputStream dataIn) throws IOException {
        // Each object block moves to the next server class, capped at 3, so a fourth or later
        // block overwrites class 3.
        state.serverClass++;
        state.resultCount = 0;
        if (state.serverClass == 4) {
            state.serverClass = 3;
        }
        DataUtil.readObjectTable(dataIn, state.serverClass);
        DataUtil.readCharTable(dataIn, state.serverClass);
        state.selectedKind = 0;
        // Every new object table enables layer 64 and clears the current route.
        MapCanvas2.setLayerEnabled(64, true);
        RoutePlanner.clearRoute();
    }

    final void mergeCategories(DataInputStream dataIn) throws IOException {
        // The old arrays and class 1 text are saved before readCategoryTable replaces them.
        int oldCount = state.categoryCount;
        short[] oldNameStart = state.categoryNameStart;
        int[] oldColors = state.categoryColors;
        short[] oldParents = state.categoryParent;
        short[] oldFlags = state.categoryFlags;
        short[] oldTextStart = state.categoryTextStart;
        short oldTextLength = state.textLengths[1];
        char[] oldText = state.classText[1];
        DataUtil.readCategoryTable(dataIn);
        // keep the first 64 entries of the previous data
        for(int i = 0; i < 64 && i < oldCount; i++) {
            state.categoryNameStart[i] = oldNameStart[i];
            state.categoryParent[i] = oldParents[i];
            state.categoryFlags[i] = oldFlags[i];
            state.categoryTextStart[i] = oldTextStart[i];
            state.categoryColors[i] = oldColors[i];
        }
        short newTextLength = state.textLengths[1];
        char[] newText = state.classText[1];

        // Class 1 text becomes the old text followed by the new text.
        state.textLengths[1] = (short) (oldTextLength + newTextLength);
        state.classText[1] =  new char[state.textLengths[1]];
        for(int i = 0; i < oldTextLength; i++) {
            state.classText[1][i] = oldText[i];
        }
        for(int i = 0; i < newTextLength; i++) {
            state.classText[1][oldTextLength + i] = newText[i];
        }

        // the new entries point behind the old names now
        for(int i = 64; i <= state.categoryCount; i++) {
            state.categoryNameStart[i] += oldTextLength;
            state.categoryTextStart[i] += oldTextLength;
        }
    }

    final void initSelection() {
        // Stores up to 32 ids of the current server class; e.g. class 3, index 5 gives 0x4000000 |
        // 0x30000 | 5 = 0x4030005, and resultCount ends at min(count, 32).
        for (int i = 0; i < state.objectCounts[state.serverClass] && i < 32; i++) {
            state.resultIds[i] = 0x4000000 | state.serverClass << 16 | i;
            state.resultCount = i + 1;
        }
        midlet.pendingAction = 1;
        state.listGroup = 2;
    }

    /**
     * Reads a label table into class 2: count, then count packed shorts each for x, y and offsets,
     * one extra offset short, and the char table; every label's street is then set to the current
     * selectedItem.
     */
    final void readLabels(DataInputStream in) throws IOException {
        int count = in.readShort();
        if (count < 0) {
            throw new IOException();
        }
        state.resultCount = 0;
        state.labelCounts[2] = (short) count;
        // One buffer of two bytes per value is reused for all three arrays.
        byte[] raw = new byte[count << 1];
        in.read(raw);
        short[] values = new short[count];
        state.labelX[2] = values;
        DataUtil.unpackShorts(values, raw, count);
        in.read(raw);
        values = new short[count];
        state.labelY[2] = values;
        DataUtil.unpackShorts(values, raw, count);
        in.read(raw);
        // Offsets get count+1 entries; the last one comes from the extra short after the packed
        // block.
        values = new short[count + 1];
        state.labelOffsets[2] = values;
        DataUtil.unpackShorts(values, raw, count);
        values[count] = in.readShort();
        DataUtil.readCharTable(in, 2);
        values = new short[count];
        state.labelStreets[2] = values;
        for (int i = 0; i < count; i++) {
            values[i] = (short) state.selectedItem;
        }
        RoutePlanner.clearRoute();
    }

    final void readPolylines(DataInputStream in) throws IOException {
        // Polyline data always goes to class 2.
        DataUtil.readPolylineLayer(in, 2);
    }

    final void setReturnScreen(javax.microedition.lcdui.Displayable nextDisplay) {
        returnScreen = nextDisplay;
    }
}
