package com.synevio.mobimap;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static readers shared by the map loader and the request session: byte decoding, the xor key of
 * the map data, and the per-level tables of GameState.
 */
class StreamUtil {

    /** Set from keys[4] before any resource is read; applied to node x values and name chars. */
    static int mixKey;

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
    static void readLevelItems(DataInputStream in, int level) throws IOException {
        short n = in.readShort();
        GameState.nodeCounts[level] = n;
        if (n <= 0)
            return;
        GameState.nodeXs[level] = new short[n];
        GameState.nodeYs[level] = new short[n];
        GameState.nodeStyles[level] = new short[n];
        GameState.textOffsets[level] = new short[n + 1];
        GameState.groupWidths[level] = new short[n];
        byte[] buf = new byte[n << 1];
        in.readFully(buf);
        toShorts(GameState.nodeXs[level], buf, n);
        in.readFully(buf);
        toShorts(GameState.nodeYs[level], buf, n);
        in.readFully(buf);
        toShorts(GameState.nodeStyles[level], buf, n);
        in.readFully(buf);
        toShorts(GameState.textOffsets[level], buf, n);
        // The end offset follows the others, so the table has n + 1 entries.
        GameState.textOffsets[level][n] = in.readShort();
        in.readFully(buf);
        toShorts(GameState.groupWidths[level], buf, n);
    }

    /** The text of one level: a char count, then the chars. */
    static void readLevelNames(DataInputStream in, int level) throws IOException {
        short len = in.readShort();
        GameState.tileRows[level] = len;
        byte[] buf = new byte[len << 1];
        GameState.labelChars[level] = new char[len];
        in.readFully(buf);
        toChars(GameState.labelChars[level], buf, len);
    }

    /** The unit table: list names, box texts, colours, parents and flags, then the level-1 text. */
    static void readUnits(DataInputStream in) throws IOException {
        short n = in.readShort();
        GameState.flagCount = n;
        GameState.edgeAttrs = new short[n + 1];
        GameState.textStart = new short[n + 1];
        GameState.borderColors = new int[n];
        GameState.lineCounts = new short[n];
        GameState.styleFlags = new short[n];
        byte[] buf = new byte[(n + 1) << 1];
        in.readFully(buf);
        toShorts(GameState.edgeAttrs, buf, n + 1);
        in.readFully(buf);
        toShorts(GameState.textStart, buf, n + 1);
        buf = new byte[n << 2];
        in.readFully(buf);
        // 4 bytes per unit; the lower three are RGB
        for (int i = 0, b = 0; i < n; i++, b += 4)
            GameState.borderColors[i] = (buf[b + 3] & 0xff) | ((buf[b + 2] & 0xff) << 8) | ((buf[b + 1] & 0xff) << 16);
        buf = new byte[n << 1];
        in.readFully(buf);
        toShorts(GameState.lineCounts, buf, n);
        in.readFully(buf);
        toShorts(GameState.styleFlags, buf, n);
        readLevelNames(in, 1);
    }

    /** One polyline layer: the packet data, then the packet lengths. */
    static void readLevelData(DataInputStream in, int slot) throws IOException {
        short k = in.readShort();
        byte[] buf = new byte[k << 1];
        GameState.layerNodes[slot] = new short[k];
        in.readFully(buf);
        toShorts(GameState.layerNodes[slot], buf, k);
        k = GameState.layerCounts[slot] = in.readShort();
        buf = new byte[k << 1];
        GameState.layerEdges[slot] = new short[k];
        in.readFully(buf);
        toShorts(GameState.layerEdges[slot], buf, k);
    }
}
