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

    static msrt midlet;
    static MapCanvas2 state;
    boolean cancelled;
    int mode;
    boolean failed;
    HttpConnection connection;
    String url;
    int[] header;
    String joinedParams = "X";
    String[] params;
    private Thread worker;
    boolean returnToMenu;
    private javax.microedition.lcdui.Displayable returnScreen;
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
        cancelled = false;
        failed = false;
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        download();
    }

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
        int seed = midlet.nextSeed((int) (midlet.now() & 0x7fffffffL));
        if (useSessionKey) {
            seed = writeEncodedParams(postBody, seed);
        } else {
            writePlainParams(postBody);
        }
        midlet.statusImage.setImage(null);
        failed = false;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(connection.POST);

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

            if (connection.getResponseCode() != connection.HTTP_OK || cancelled) {
                in.close();
                throw new Exception();
            }
            // the response is a sequence of (type, length, data) blocks ending with type -1
            for (int responseResult = 0; (responseResult = in.readShort()) != -1;) {
                if (responseResult > 20) {
                    throw new Exception();
                }

                short respLen;
                if ((respLen = in.readShort()) == 0) {
                    continue;
                }
                if (respLen < 0) {
                    throw new Exception();
                }

                byte[] data = new byte[respLen];

                for (int readCount = 0; readCount < respLen;) {
                    int n = in.read(data, readCount, Math.min(100, respLen - readCount));
                    if (n < 0) {
                        throw new IOException();
                    }
                    readCount += n;
                }
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
                switch (responseResult) {
                    case 0:
                        midlet.receiveKeys(dataIn, seed);
                        break;

                    case 1:
                        char[] txt;
                        DataUtil.unpackChars(txt = new char[respLen >> 1], data, respLen >> 1);
                        midlet.statusItem.setText(new String(txt));
                        break;
                    case 2:
                        midlet.statusImage.setImage(Image.createImage(data, 0, respLen));
                        break;
                    case 3:
                        readLevelGeometry(dataIn);
                        break;
                    case 4:
                        readLevelLayer(dataIn);
                        break;
                    case 5:
                        readNewLevel(dataIn);
                        break;
                    case 6:
                        appendMapData(dataIn);
                    case 7:
                    default:
                        break;

                    case 8:
                        midlet.textViewer.loadContent(dataIn);
                        break;
                    case 11:
                        readSettings(dataIn);
                        break;
                }
                dataIn.close();
            }
            in.close();
            connection.close();
            if (mode == 7) {
                initLevelObjects();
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
            if(!cancelled) {
                midlet.statusItem.setText(midlet.localeStrings[54]);
            } else {
                failed = true;
            }
            cancelled = false;
            if (mode == 3 || mode == 5 || mode == 6) {
                state.zoneCounts[state.menuMode] = 0;
                state.levelCounts[state.menuMode] = 0;
            }
        }
        if(!failed) {
            midlet.progressScreen.speedUp();
            if (returnToMenu) {
                midlet.display.setCurrent(midlet.resultForm);
            }
            if(returnScreen != null) {
                midlet.display.setCurrent(returnScreen);
            }
        }
    }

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
            out.append((int) joinedParams.charAt(i));
        }
    }

    final void readSettings(DataInputStream dataIn) throws IOException {
        midlet.settingsController.readPoints(dataIn);
    }

    final void readNewLevel(DataInputStream dataIn) throws IOException {
        state.menuMode++;
        state.touchMode = 0;
        if (state.menuMode == 4) {
            state.menuMode = 3;
        }
        DataUtil.readLayer(dataIn, state.menuMode);
        DataUtil.readFlags(dataIn, state.menuMode);
        state.selectionMode = 0;
        MapCanvas2.setMenuEnabled(64, true);
        RoutePlanner.clearRoute();
    }

    final void appendMapData(DataInputStream dataIn) throws IOException {
        int backupCnt = state.stopCount;
        short[] backupNodesX = state.edgeTypes;
        int[] backupNodesName = state.typeColors;
        short[] backupNodesY = state.stopFlags;
        short[] backupNodesZ = state.typeStyles;
        short[] backupNodesDst = state.typeNameStart;
        short oldNameTl = state.helpScreen[1];
        char[] oldNames = state.stopNameChars[1];
        DataUtil.skipHeader(dataIn);
        // keep the first 64 entries of the previous data
        for(int i = 0; i < 64 && i < backupCnt; i++) {
            state.edgeTypes[i] = backupNodesX[i];
            state.stopFlags[i] = backupNodesY[i];
            state.typeStyles[i] = backupNodesZ[i];
            state.typeNameStart[i] = backupNodesDst[i];
            state.typeColors[i] = backupNodesName[i];
        }
        short newNameTl = state.helpScreen[1];
        char[] newNames = state.stopNameChars[1];

        state.helpScreen[1] = (short) (oldNameTl + newNameTl);
        state.stopNameChars[1] =  new char[state.helpScreen[1]];
        for(int i = 0; i < oldNameTl; i++) {
            state.stopNameChars[1][i] = oldNames[i];
        }
        for(int i = 0; i < newNameTl; i++) {
            state.stopNameChars[1][oldNameTl + i] = newNames[i];
        }

        // the new entries point behind the old names now
        for(int i = 64; i <= state.stopCount; i++) {
            state.edgeTypes[i] += oldNameTl;
            state.typeNameStart[i] += oldNameTl;
        }
    }

    final void initLevelObjects() {
        for (int i = 0; i < state.zoneCounts[state.menuMode] && i < 32; i++) {
            state.pickBuffer[i] = 0x4000000 | state.menuMode << 16 | i;
            state.touchMode = i + 1;
        }
        midlet.pendingAction = 1;
        state.navMode = 2;
    }

    final void readLevelGeometry(DataInputStream in) throws IOException {
        int pts = in.readShort();
        if (pts < 0) {
            throw new IOException();
        }
        state.touchMode = 0;
        state.levelCounts[2] = (short) pts;
        byte[] shrtsRaw = new byte[pts << 1];
        in.read(shrtsRaw);
        short[] shrts = new short[pts];
        state.labelX[2] = shrts;
        DataUtil.unpackShorts(shrts, shrtsRaw, pts);
        in.read(shrtsRaw);
        shrts = new short[pts];
        state.labelY[2] = shrts;
        DataUtil.unpackShorts(shrts, shrtsRaw, pts);
        in.read(shrtsRaw);
        shrts = new short[pts + 1];
        state.labelOffsets[2] = shrts;
        DataUtil.unpackShorts(shrts, shrtsRaw, pts);
        shrts[pts] = in.readShort();
        DataUtil.readFlags(in, 2);
        shrts = new short[pts];
        state.labelIds[2] = shrts;
        for (int i = 0; i < pts; i++) {
            shrts[i] = (short) state.selectedItem;
        }
        RoutePlanner.clearRoute();
    }

    final void readLevelLayer(DataInputStream in) throws IOException {
        DataUtil.readExtras(in, 2);
    }

    final void setReturnScreen(javax.microedition.lcdui.Displayable nextDisplay) {
        returnScreen = nextDisplay;
    }
}
