package com.synevio.mobimap;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static readers shared by the map loader and the request session: byte decoding, the xor key of
 * the map data, and the per-class tables of GameState.
 */
class StreamUtil {

    /** Set from keys[4] before any resource is read; applied to node x values and name chars. */
    static int xorKey;

    // big-endian byte pairs to chars
    static void toChars(char[] dest, byte[] src, int n) {
        // Reads 2n bytes from src. The & 0xffff keeps 16 bits after the sign-extended shift. For
        // example, bytes 0x12 0x34 give char 0x1234.
        for (int i = 0; i < n; i++)
            dest[i] = (char) (((src[i << 1] << 8) | (src[(i << 1) | 1] & 0xff)) & 0xffff);
    }

    // big-endian byte pairs to shorts
    static void toShorts(short[] dest, byte[] src, int n) {
        // Same pairing as toChars. The cast to short makes the value signed, so bytes 0xFF 0xFE
        // give -2.
        for (int i = 0; i < n; i++)
            dest[i] = (short) (((src[i << 1] << 8) | (src[(i << 1) | 1] & 0xff)) & 0xffff);
    }

    /** Objects of one class: x, y, category, name offsets (n + 1) and server ids. */
    static void readObjectTable(DataInputStream in, int cls) throws IOException {
        // The count is signed and is stored even when zero or negative. In that case no arrays are
        // replaced and no further bytes are read.
        short n = in.readShort();
        GameState.objectCounts[cls] = n;
        if (n <= 0)
            return;
        GameState.objectX[cls] = new short[n];
        GameState.objectY[cls] = new short[n];
        GameState.objectCategories[cls] = new short[n];
        GameState.objectNameStart[cls] = new short[n + 1];
        GameState.objectServerIds[cls] = new short[n];
        // One buffer of 2n bytes serves all five columns, read whole and in stream order: x, y,
        // category, name offsets, server ids.
        byte[] buf = new byte[n << 1];
        in.readFully(buf);
        toShorts(GameState.objectX[cls], buf, n);
        in.readFully(buf);
        toShorts(GameState.objectY[cls], buf, n);
        in.readFully(buf);
        toShorts(GameState.objectCategories[cls], buf, n);
        in.readFully(buf);
        // Only the first n of the n + 1 offsets come from the buffer.
        toShorts(GameState.objectNameStart[cls], buf, n);
        // The end offset follows the others, so the table has n + 1 entries.
        GameState.objectNameStart[cls][n] = in.readShort();
        in.readFully(buf);
        toShorts(GameState.objectServerIds[cls], buf, n);
    }

    /** The text of one class: a char count, then the chars. */
    static void readCharTable(DataInputStream in, int cls) throws IOException {
        short len = in.readShort();
        GameState.textLengths[cls] = len;
        byte[] buf = new byte[len << 1];
        GameState.classText[cls] = new char[len];
        in.readFully(buf);
        toChars(GameState.classText[cls], buf, len);
    }

    /** The category table: list names, box texts, colours, parents and flags, then the class-1 text. */
    static void readCategoryTable(DataInputStream in) throws IOException {
        short n = in.readShort();
        GameState.categoryCount = n;
        GameState.categoryNameStart = new short[n + 1];
        GameState.categoryTextStart = new short[n + 1];
        GameState.categoryColors = new int[n];
        GameState.categoryParent = new short[n];
        GameState.categoryFlags = new short[n];
        // Both offset tables have n + 1 entries, so this buffer is (n + 1) * 2 bytes and is used
        // for both.
        byte[] buf = new byte[(n + 1) << 1];
        in.readFully(buf);
        toShorts(GameState.categoryNameStart, buf, n + 1);
        in.readFully(buf);
        toShorts(GameState.categoryTextStart, buf, n + 1);
        // For example, bytes 00 12 34 56 give 0x123456. The first byte of each group is dropped.
        buf = new byte[n << 2];
        in.readFully(buf);
        // 4 bytes per category; the lower three are RGB
        for (int i = 0, b = 0; i < n; i++, b += 4)
            GameState.categoryColors[i] = (buf[b + 3] & 0xff) | ((buf[b + 2] & 0xff) << 8) | ((buf[b + 1] & 0xff) << 16);
        // Parents and flags are back to two bytes per entry.
        buf = new byte[n << 1];
        in.readFully(buf);
        toShorts(GameState.categoryParent, buf, n);
        in.readFully(buf);
        toShorts(GameState.categoryFlags, buf, n);
        // The class-1 text follows directly in the same stream.
        readCharTable(in, 1);
    }

    /** One polyline layer: the packet data, then the packet lengths. */
    static void readPolylineLayer(DataInputStream in, int slot) throws IOException {
        // This first count sizes only the packet data.
        short k = in.readShort();
        byte[] buf = new byte[k << 1];
        GameState.polylineData[slot] = new short[k];
        in.readFully(buf);
        toShorts(GameState.polylineData[slot], buf, k);
        // The second count is the number of packets. It is both stored and reused to size the
        // lengths.
        k = GameState.polylineCounts[slot] = in.readShort();
        buf = new byte[k << 1];
        GameState.polylineLengths[slot] = new short[k];
        in.readFully(buf);
        toShorts(GameState.polylineLengths[slot], buf, k);
    }
}
