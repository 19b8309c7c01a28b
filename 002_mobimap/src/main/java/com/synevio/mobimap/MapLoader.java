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
                state.objectCounts[state.serverClass] = 0;
                state.labelCounts[state.serverClass] = 0;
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
        state.serverClass++;
        state.resultCount = 0;
        if (state.serverClass == 4) {
            state.serverClass = 3;
        }
        DataUtil.readLayer(dataIn, state.serverClass);
        DataUtil.readFlags(dataIn, state.serverClass);
        state.selectedKind = 0;
        MapCanvas2.setLayerEnabled(64, true);
        RoutePlanner.clearRoute();
    }

    final void appendMapData(DataInputStream dataIn) throws IOException {
        int backupCnt = state.categoryCount;
        short[] backupNodesX = state.categoryNameStart;
        int[] backupNodesName = state.categoryColors;
        short[] backupNodesY = state.categoryParent;
        short[] backupNodesZ = state.categoryFlags;
        short[] backupNodesDst = state.categoryTextStart;
        short oldNameTl = state.textLengths[1];
        char[] oldNames = state.classText[1];
        DataUtil.skipHeader(dataIn);
        // keep the first 64 entries of the previous data
        for(int i = 0; i < 64 && i < backupCnt; i++) {
            state.categoryNameStart[i] = backupNodesX[i];
            state.categoryParent[i] = backupNodesY[i];
            state.categoryFlags[i] = backupNodesZ[i];
            state.categoryTextStart[i] = backupNodesDst[i];
            state.categoryColors[i] = backupNodesName[i];
        }
        short newNameTl = state.textLengths[1];
        char[] newNames = state.classText[1];

        state.textLengths[1] = (short) (oldNameTl + newNameTl);
        state.classText[1] =  new char[state.textLengths[1]];
        for(int i = 0; i < oldNameTl; i++) {
            state.classText[1][i] = oldNames[i];
        }
        for(int i = 0; i < newNameTl; i++) {
            state.classText[1][oldNameTl + i] = newNames[i];
        }

        // the new entries point behind the old names now
        for(int i = 64; i <= state.categoryCount; i++) {
            state.categoryNameStart[i] += oldNameTl;
            state.categoryTextStart[i] += oldNameTl;
        }
    }

    final void initLevelObjects() {
        for (int i = 0; i < state.objectCounts[state.serverClass] && i < 32; i++) {
            state.resultIds[i] = 0x4000000 | state.serverClass << 16 | i;
            state.resultCount = i + 1;
        }
        midlet.pendingAction = 1;
        state.listGroup = 2;
    }

    final void readLevelGeometry(DataInputStream in) throws IOException {
        int pts = in.readShort();
        if (pts < 0) {
            throw new IOException();
        }
        state.resultCount = 0;
        state.labelCounts[2] = (short) pts;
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
        state.labelStreets[2] = shrts;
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
