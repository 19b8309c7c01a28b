package com.synevio.mobimap;

import javax.microedition.lcdui.Graphics;

/**
 * Triangulátor polygonů.
 */
public final class Triangulator {
    /**
     * Vnitřek polygonu vyplní trojúhelníky
     *
     * @param g
     *            grafický kontext
     * @param x
     *            souřadnice x vrcholů
     * @param y
     *            souřadnice y vrcholů
     */
    public static final void fillPolygon(Graphics g, int[] x, int[] y) {
        int imin;
        int iMinX;
        while (true) {
            // Fewer than three vertices enclose no area, which ends the recursion.
            if (x.length < 3) {
                return;
            }
            // The vertex with the smallest x is always convex, so its ear is valid whenever no
            // other vertex lies inside the triangle.
            imin = indexOfMin(x);
            int inext = (imin + 1) % x.length;
            int iprev = imin > 0 ? imin - 1 : x.length - 1;
            iMinX = -1;
            if (x.length > 3) {
                for (int i = 0; i < x.length; i++) {
                    if (i == imin || i == inext || i == iprev) {
                        continue;
                    }
                    if (isInTriangle(x[i], y[i], x[imin], y[imin], x[inext], y[inext], x[iprev], y[iprev])) {
                        // Among the vertices that fall inside, the one with the smallest x is
                        // chosen, because a diagonal to it from imin crosses no edge.
                        if (iMinX == -1 || x[i] < x[iMinX]) {
                            iMinX = i;
                        }
                    }
                }
            }
            // A vertex inside the ear blocks clipping, so the polygon is split along the diagonal
            // imin to iMinX instead.
            if (iMinX != -1) {
                break;
            }
            // trojúhelník neobsahuje jiný vrchol, vyplní se a vrchol se odebere
            g.fillTriangle(x[imin], y[imin], x[inext], y[inext], x[iprev], y[iprev]);
            int[][] xyrem = removeVertex(x, y, imin);
            x = xyrem[0];
            y = xyrem[1];
        }
        int[][][] xysplit = splitPolygon(x, y, imin, iMinX);
        int[][] xy = xysplit[0];
        fillPolygon(g, xy[0], xy[1]);
        xy = xysplit[1];
        fillPolygon(g, xy[0], xy[1]);
    }

    static final boolean isInTriangle(int x,
            int y,
            int ax,
            int ay,
            int bx,
            int by,
            int cx,
            int cy) {
        // Bounding-box check first, so the cross products run only for nearby points.
        if (x < min3(ax, bx, cx) || x > max3(ax, bx, cx)
                || y < min3(ay, by, cy) || y > max3(ay, by, cy)) {
            return false;
        }
        if (sameSide(x, y, ax, ay, bx, by, cx, cy)
                && sameSide(x, y, bx, by, ax, ay, cx, cy)
                && sameSide(x, y, cx, cy, ax, ay, bx, by)) {
            return true;
        }
        return false;
    }

    static final int[][][] splitPolygon(int[] x, int[] y, int i1, int i2) {
        int len1;
        if (i2 < i1) {
            // Both parts include both diagonal ends, so their lengths add up to the old length
            // plus 2; for example length 6 with i1=4 and i2=1 gives 6-4+1+1=4 and 4.
            len1 = x.length - i1 + i2 + 1;
        } else {
            len1 = i2 - i1 + 1;
        }
        int len2 = x.length - len1 + 2;
        int[][] xy1 = new int[2][len1];
        int[][] xy2 = new int[2][len2];

        int ix;
        for (int i = 0; i < len1; i++) {
            ix = (i1 + i) % x.length;
            xy1[0][i] = x[ix];
            xy1[1][i] = y[ix];
        }

        for (int i = 0; i < len2; i++) {
            ix = (i2 + i) % x.length;
            xy2[0][i] = x[ix];
            xy2[1][i] = y[ix];
        }
        return new int[][][] {
                    xy1,
                    xy2
                };
    }

    static final int[][] removeVertex(int[] x, int[] y, int iremove) {
        int len = x.length - 1;
        int[] outx = new int[len];
        int[] outy = new int[y.length - 1];

        int iout = 0;
        for (int i = 0; i < x.length; i++) {
            if (i == iremove) {
                continue;
            }
            outx[iout] = x[i];
            outy[iout] = y[i];
            iout++;
        }
        return new int[][] {
                    outx,
                    outy
                };
    }

    static final int indexOfMin(int[] x) {
        int imin = 0;
        int min = x[0];
        for (int i = 1; i < x.length; i++) {
            if (x[i] < min) {
                imin = i;
                min = x[i];
            }
        }
        return imin;
    }

    /**
     * Vrací true, pokud body P1 a A leží po stejné straně přímky
     * určené body B a C.
     *
     * @param p1x
     *            souřadnice sledovaného bodu
     * @param p1y
     *            souřadnice sledovaného bodu
     * @param ax
     *            souřadnice bodu A
     * @param ay
     *            souřadnice bodu A
     * @param bx
     *            souřadnice bodu B
     * @param by
     *            souřadnice bodu B
     * @param cx
     *            souřadnice bodu C
     * @param cy
     *            souřadnice bodu C
     * @return vrací true pro oba body na stejné straně
     */
    private static boolean sameSide(int p1x,
            int p1y,
            int ax,
            int ay,
            int bx,
            int by,
            int cx,
            int cy) {
        int cp1 = (p1x - bx) * (cy - by) - (cx - bx) * (p1y - by);
        int cp2 = (ax - bx) * (cy - by) - (cx - bx) * (ay - by);
        // Points on line BC give 0, so vertices on the triangle's border do not count as inside.
        return (cp1 > 0 && cp2 > 0) || (cp1 < 0 && cp2 < 0);
    }

    private static int min3(int p, int q, int r) {
        return Math.min(Math.min(p, q), r);
    }

    private static int max3(int p, int q, int r) {
        return Math.max(Math.max(p, q), r);
    }

}
