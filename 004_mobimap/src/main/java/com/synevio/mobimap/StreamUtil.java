package com.synevio.mobimap;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static readers shared by the map loader and the request session: byte decoding, the xor key of
 * the map data, and the per-level tables of GameState.
 */
class StreamUtil {

    /** Set from keys[4] before any resource is read; applied to node x values and name chars. */
    static int xorKey;

    // big-endian byte pairs to chars
    static void toChars(char[] dest, byte[] src, int n) {
        for (int i = 0; i < n; i++)
            dest[i] = (char) (((src[i << 1] << 8) | (src[(i << 1) | 1] & 0xff)) & 0xffff);
    }

    // big-endian byte pairs to shorts
    static void toShorts(short[] dest, byte[] src, int n) {
        for (int i = 0; i < n; i++)
            dest[i] = (short) (((src[i << 1] << 8) | (src[(i << 1) | 1] & 0xff)) & 0xffff);
    }

    /** Items of one level: x, y, unit, name offsets (n + 1) and server ids. */
    static void readObjectTable(DataInputStream in, int level) throws IOException {
        short n = in.readShort();
        GameState.objectCounts[level] = n;
        if (n <= 0)
            return;
        GameState.objectX[level] = new short[n];
        GameState.objectY[level] = new short[n];
        GameState.objectCategories[level] = new short[n];
        GameState.objectNameStart[level] = new short[n + 1];
        GameState.objectServerIds[level] = new short[n];
        byte[] buf = new byte[n << 1];
        in.readFully(buf);
        toShorts(GameState.objectX[level], buf, n);
        in.readFully(buf);
        toShorts(GameState.objectY[level], buf, n);
        in.readFully(buf);
        toShorts(GameState.objectCategories[level], buf, n);
        in.readFully(buf);
        toShorts(GameState.objectNameStart[level], buf, n);
        // The end offset follows the others, so the table has n + 1 entries.
        GameState.objectNameStart[level][n] = in.readShort();
        in.readFully(buf);
        toShorts(GameState.objectServerIds[level], buf, n);
    }

    /** The text of one level: a char count, then the chars. */
    static void readCharTable(DataInputStream in, int level) throws IOException {
        short len = in.readShort();
        GameState.textLengths[level] = len;
        byte[] buf = new byte[len << 1];
        GameState.classText[level] = new char[len];
        in.readFully(buf);
        toChars(GameState.classText[level], buf, len);
    }

    /** The unit table: list names, box texts, colours, parents and flags, then the level-1 text. */
    static void readCategoryTable(DataInputStream in) throws IOException {
        short n = in.readShort();
        GameState.categoryCount = n;
        GameState.categoryNameStart = new short[n + 1];
        GameState.categoryTextStart = new short[n + 1];
        GameState.categoryColors = new int[n];
        GameState.categoryParent = new short[n];
        GameState.categoryFlags = new short[n];
        byte[] buf = new byte[(n + 1) << 1];
        in.readFully(buf);
        toShorts(GameState.categoryNameStart, buf, n + 1);
        in.readFully(buf);
        toShorts(GameState.categoryTextStart, buf, n + 1);
        buf = new byte[n << 2];
        in.readFully(buf);
        // 4 bytes per unit; the lower three are RGB
        for (int i = 0, b = 0; i < n; i++, b += 4)
            GameState.categoryColors[i] = (buf[b + 3] & 0xff) | ((buf[b + 2] & 0xff) << 8) | ((buf[b + 1] & 0xff) << 16);
        buf = new byte[n << 1];
        in.readFully(buf);
        toShorts(GameState.categoryParent, buf, n);
        in.readFully(buf);
        toShorts(GameState.categoryFlags, buf, n);
        readCharTable(in, 1);
    }

    /** One polyline layer: the packet data, then the packet lengths. */
    static void readPolylineLayer(DataInputStream in, int slot) throws IOException {
        short k = in.readShort();
        byte[] buf = new byte[k << 1];
        GameState.polylineData[slot] = new short[k];
        in.readFully(buf);
        toShorts(GameState.polylineData[slot], buf, k);
        k = GameState.polylineCounts[slot] = in.readShort();
        buf = new byte[k << 1];
        GameState.polylineLengths[slot] = new short[k];
        in.readFully(buf);
        toShorts(GameState.polylineLengths[slot], buf, k);
    }
}
