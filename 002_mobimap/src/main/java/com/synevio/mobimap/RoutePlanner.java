package com.synevio.mobimap;

import javax.microedition.lcdui.Graphics;

/**
 * Dijkstrův výpočet nejkratší trasy grafem silniční sítě.
 */
public final class RoutePlanner {
    /**
     * číslo vybraného uzlu
     */
    private static int startNode;
    /**
     * percorso più breve
     */
    static short[] route;
    
    static int routeSize;
    /**
     * bod na hraně nejbližší k cíli
     */
    private static int goalPointX;
    private static int goalPointY;
    /**
     * nejbližší hrana k vybranému místu (viz nearestEdge)
     */
    private static int[] startSnap;
    /**
     * Popis vytycenych koncovych vrcholu (z adresare) pro hlaseni a vypocet
     */
    private static String fromName, toName;
    /**
     * delka vypocitane trasy
     */
    private static int distance;
    /**
     * souřadnice vybraného místa
     */
    private static int startPointX, startPointY;

    /**
     * Vybere misto na mape do dalsiho zpracovani. Lezi-li misto na hrane, je
     * ulozena nejblizsi hrana a bod na ni.
     *
     * @param id
     *            identifikator na vybrane misto, horni bajt urcuje druh mista
     * @return je-li misto vazano na vrchol nebo hranu uspesne 0, jinak 2
     */
    static final int selectStart(int id) {
        // The top byte of id selects the kind of place: 1 node, 4 point of interest, 16 marker;
        // the lower 24 bits hold either a node number or a row in bits 16 to 23 and a column in
        // bits 0 to 15.
        int placeKind = id >> 24;
        id &= 0xffffff;
        int row = id >> 16;
        int col = id & 0xffff;
        int code = 0;
        startSnap = null;

        switch (placeKind) {
            case 1:
                startNode = id;
                fromName = MapNavigator.describeNode(startNode);
                startPointX = MapCanvas2.nodeX[startNode];
                startPointY = MapCanvas2.nodeY[startNode];
                break;
            case 4:
                startSnap = nearestEdge(MapCanvas2.objectX[row][col], MapCanvas2.objectY[row][col]);
                startNode = startSnap[0];
                startPointX = startSnap[3];
                startPointY = startSnap[4];
                fromName = MapNavigator.readObjectName(row, col);
                break;
            case 16:
                startSnap = nearestEdge(MapCanvas2.labelX[row][col], MapCanvas2.labelY[row][col]);
                startNode = startSnap[0];
                startPointX = startSnap[3];
                startPointY = startSnap[4];
                fromName = MapNavigator.describeLabel(row, col);
                break;
            default:
                code = 2;
        }
        return code;
    }

    /**
     * Vybere nejblizsi uzel podle souradnic
     *
     * @param col
     * @param row
     */
    static final void selectNearestStart(int col, int row) {
        // Flag 1 in the top byte makes selectStart treat the value as a node number.
        selectStart(nearestNode(col, row) | 0x1000000);
    }

    /**
     * Vrátí true, pokud na mapě byl dříve vybrán některý uzel
     *
     * @return byl-li již uzel vybrán
     */
    static final boolean hasStart() {
        // Node 0 serves as "nothing selected" and as the end of the previousNode chain, so it can
        // never be a real route start.
        return startNode != 0;
    }

    /**
     * Vymaže předchozí výpočet
     */
    static final void clearRoute() {
        route = null;
    }

    /**
     * Vypočte trasu od zvoleného místa k cíli.
     *
     * @param id
     *            identifikátor cíle
     * @param onedir
     *            respektovat jednosměrné hrany
     * @param forceConn
     *            hrany označené záporným cílem počítat s poloviční váhou
     * @return vrací 1 pro vybrané neplatně, 0 pro bez chyby, jinak 3
     */
    static final int findRoute(int id, boolean onedir, boolean forceConn) {
        int code = 0;
        if (startNode > 0 && id > 0) {
            try {
                computePath(id, onedir, forceConn);
            } catch (OutOfMemoryError eoome) {
                code = 3;
            }
        } else {
            code = 1;
        }
        // The per-call arrays each have nodeCount entries; collecting right away releases them on
        // memory-limited devices, including after an OutOfMemoryError.
        System.gc();
        return code;
    }

    /**
     * Vypočte trasu od zvoleného místa k uzlu nejbližšímu zadané souřadnici a
     * cíl pojmenuje zadaným jménem.
     *
     * @param sx
     *            souřadnice x
     * @param sy
     *            souřadnice y
     * @param name
     *            jméno zvoleného místa
     * @param onedir
     *            respektovat jednosměrné hrany
     * @param forceConn
     *            hrany označené záporným cílem počítat s poloviční váhou
     * @return vrátí 1 pro vybrané neplatně, 0 pro bez chyby, jinak 3
     */
    static final int findNamedRoute(int sx, int sy, String name, boolean onedir, boolean forceConn) {
        // Always flagged as a node, so for findNamedRoute only the start node being positive
        // decides code 1.
        int id = nearestNode(sx, sy) | 0x1000000;
        int code = 0;
        if (startNode > 0 && id > 0) {
            try {
                computePath(id, onedir, forceConn);
                // Set after computePath, so the given name replaces the label that computePath
                // assigned to toName.
                toName = name;
            } catch (OutOfMemoryError eoome) {
                code = 3;
            }
        } else {
            code = 1;
        }
        System.gc();
        return code;
    }

    /**
     * Vypočte trasu od zvoleného místa k cíli. Použit je Dijkstrův algoritmus
     * s frontou seřazenou podle vah; výpočet končí u prvního dosaženého
     * cílového uzlu.
     *
     * @param id
     *            identifikátor cíle
     * @param onedir
     *            respektovat jednosměrné hrany
     * @param forceConn
     *            hrany označené záporným cílem počítat s poloviční váhou
     */
    static final void computePath(int id, boolean onedir, boolean forceConn) {
        int kind;
        short[] previousNode = new short[MapCanvas2.nodeCount];
        // index ve fronte, kde je uzel ulozen (-1: ve fronte neni)
        short[] queueIndex = new short[MapCanvas2.nodeCount];
        // 1: cilovy uzel, -1: uzel uz byl definitivne zpracovan
        byte[] nodeState = new byte[MapCanvas2.nodeCount];

        for (int i = 0; i < nodeState.length; i++) {
            nodeState[i] = 0;
            queueIndex[i] = -1;
        }

        kind = id >> 24;
        id &= 0xffffff;
        goalPointY = -1;
        goalPointX = -1;
        int r = id >> 16;
        int c = id & 0xffff;
        int[] goalSnap = null;
        switch (kind) {
            // vytycenym uzlem
            case 1:
                // nodeState 1 marks a goal; the search stops at the first goal it dequeues.
                nodeState[id] = 1;
                toName = MapNavigator.describeNode(id);
                break;
            case 2:
                for (int i = 0; i < MapCanvas2.streetCount; i++) {
                    if (MapCanvas2.streetNameIds[i] == id) {
                        short n1 = MapCanvas2.streetStart[i];
                        short n2 = MapCanvas2.streetStart[i + 1];
                        for (int k = n1; k < n2; k++) {
                            // Only the low 14 bits of streetNodes entries are node numbers.
                            int targetNodeId = (short) (MapCanvas2.streetNodes[k] & 0x3fff);
                            nodeState[targetNodeId] = 1;
                        }
                        toName = MapNavigator.readStreetName(id);
                        break;
                    }
                }
                break;
            case 4:
                goalSnap = nearestEdge(MapCanvas2.objectX[r][c], MapCanvas2.objectY[r][c]);
                toName = MapNavigator.readObjectName(r, c);
                break;
            case 16:
                goalSnap = nearestEdge(MapCanvas2.labelX[r][c], MapCanvas2.labelY[r][c]);
                toName = MapNavigator.describeLabel(r, c);
                break;
            default:
        }
        int type;
        int side;
        if (goalSnap != null) {
            side = goalSnap[2];
            goalPointX = goalSnap[3];
            goalPointY = goalSnap[4];
            // On a one-way edge (side 1 or 2) only one end node may serve as goal; otherwise both
            // ends count.
            if (onedir && (side == 1 || side == 2)) {
                if ((side & 1) > 0) {
                    nodeState[goalSnap[0]] = 1;
                } else {
                    nodeState[goalSnap[1]] = 1;
                }
            } else {
                nodeState[goalSnap[0]] = 1;
                nodeState[goalSnap[1]] = 1;
            }
            // With one-way rules, side 3 drops the segment from the edge point to the route start,
            // both from the distance and from the drawing.
            if (onedir && side == 3) {
                goalPointX = -1;
            }
        }
        // pole hledanych ohodnoceni uzlu
        int[] queueCost = new int[MapCanvas2.nodeCount];
        // id uzlu
        short[] queueNode = new short[MapCanvas2.nodeCount];
        // id uzlu, ze ktereho se prichazi
        short[] queueFrom = new short[MapCanvas2.nodeCount];
        int indexFirst = 0;
        int indexLast = 1;
        if (startSnap == null) {
            // With a node selected, the queue starts with just that node at weight 0.
            queueNode[0] = (short) startNode;
            queueCost[0] = 0;
            queueFrom[0] = 0;
            queueIndex[startNode] = 0;
        } else {
            // vybrane misto lezi na hrane, fronta zacina jejimi koncovymi uzly
            side = startSnap[2];
            if (onedir && (side == 1 || side == 2)) {
                if ((side & 1) > 0) {
                    // Seeds from an edge start with their straight-line distance to the selected
                    // point (startPointX, startPointY), not with 0.
                    seedNode(queueIndex, queueCost, queueNode, queueFrom,
                            startSnap[1], 0);
                } else {
                    seedNode(queueIndex, queueCost, queueNode, queueFrom,
                            startSnap[0], 0);
                }
            } else {
                seedNode(queueIndex, queueCost, queueNode, queueFrom,
                        startSnap[0], 0);
                seedNode(queueIndex, queueCost, queueNode, queueFrom,
                        startSnap[1], 1);
                // the cheaper seed goes first
                if (queueCost[0] > queueCost[1]) {
                    seedNode(queueIndex, queueCost, queueNode, queueFrom, startSnap[1], 0);
                    seedNode(queueIndex, queueCost, queueNode, queueFrom, startSnap[0], 1);
                }
                indexLast = 2;
            }
        }
        short lastId = -1;
        // The queue is the slice from indexFirst to indexLast, kept sorted by weight, so the front
        // entry is always the cheapest node still open.
        while (indexLast > indexFirst) {
            // uzel s nejmensi vahou z cela fronty
            short tmpId = queueNode[indexFirst];
            int tmpResult = queueCost[indexFirst];
            int tmpPrev = queueFrom[indexFirst];
            indexFirst++;
            previousNode[tmpId] = (short) tmpPrev;
            // The predecessor is stored before the goal test, so the goal also links back along
            // the path.
            if (nodeState[tmpId] > 0) {
                lastId = tmpId;
                break;
            } else {
                nodeState[tmpId] = -1;
            }
            int k2;
            int k1 = MapCanvas2.edgeStart[tmpId];
            k2 = MapCanvas2.edgeStart[tmpId + 1];
            // hrany vychazejici z uzlu
            for (int k = k1; k < k2; k++) {
                // Bit 15 of edgeTargets is a flag (the sign of the short) and is masked off to get
                // the node number.
                int targetNodeId = (short) (MapCanvas2.edgeTargets[k] & 0x7fff);
                if (nodeState[targetNodeId] < 0) {
                    continue;
                }
                type = MapCanvas2.edgeStyles[k] >> 13 & 3;
                // jednosmerna hrana, po ktere nelze jet
                if (onedir && (type & 2) > 0) {
                    continue;
                }
                indexLast = relaxEdge(queueNode, queueFrom, queueCost, indexFirst, indexLast,
                        tmpId, tmpResult, targetNodeId, queueIndex, forceConn && MapCanvas2.edgeTargets[k] < 0);
            }
            // pro pohyb proti smeru
            k1 = MapCanvas2.inEdgeStart[tmpId];
            k2 = MapCanvas2.inEdgeStart[tmpId + 1];
            for (int k = k1; k < k2; k++) {
                int targetNodeId = (short) (MapCanvas2.inEdgeSources[k] & 0x7fff);
                if (nodeState[targetNodeId] < 0) {
                    continue;
                }
                boolean oneway = false;
                // zpetna hrana plati jen, je-li nalezena a nema priznak 1
                if (onedir) {
                    // A reverse step is allowed only when the forward edge from targetNodeId back
                    // to tmpId exists and lacks type bit 1; when none is found enterable stays 0 and
                    // the step is skipped.
                    int enterable = 0;
                    for (int k2a = MapCanvas2.edgeStart[targetNodeId],
                            q; k2a < MapCanvas2.edgeStart[targetNodeId + 1]; k2a++) {
                        q = (short) (MapCanvas2.edgeTargets[k2a] & 0x7fff);
                        if (q != tmpId) {
                            continue;
                        }
                        type = MapCanvas2.edgeStyles[k2a] >> 13 & 3;
                        oneway = MapCanvas2.edgeTargets[k2a] < 0;
                        enterable = (type & 1) != 0 ? 0 : 1;
                        break;
                    }
                    if (enterable == 0) {
                        continue;
                    }
                }
                indexLast = relaxEdge(queueNode, queueFrom, queueCost, indexFirst, indexLast,
                        tmpId, tmpResult, targetNodeId, queueIndex, forceConn && oneway);
            }
        }
        // no goal was reached: there is no route
        if (lastId < 0) {
            route = null;
            return;
        }
        // cesta se sklada zpetne od nalezeneho cile
        route = new short[MapCanvas2.nodeCount];
        routeSize = 0;
        distance = 0;
        short tmpId = lastId;
        do {
            route[routeSize++] = tmpId;
            short prevNode = tmpId;
            tmpId = previousNode[tmpId];
            if (tmpId > 0) {
                // distance adds up plain edge lengths; the doubling used as queue weight is not
                // counted here.
                distance += nodeDistance(tmpId, prevNode);
            }
        } while (tmpId != 0);
        // A coordinate of 0 or less means "no end point off the graph", so coordinates are assumed
        // to be positive.
        if (startPointX > 0) {
            int lastNodeRouteIdx = route[routeSize - 1];
            distance += MapNavigator.hypot(startPointX - MapCanvas2.nodeX[lastNodeRouteIdx], startPointY - MapCanvas2.nodeY[lastNodeRouteIdx]);
        }
        if (goalPointX > 0) {
            int routeStartIdx = route[0];
            distance += MapNavigator.hypot(goalPointX - MapCanvas2.nodeX[routeStartIdx], goalPointY - MapCanvas2.nodeY[routeStartIdx]);
        }
        // Example: a raw length of 123 with metersPerPixel 10 gives 1230.
        distance *= MapCanvas2.metersPerPixel;
    }

    private static void seedNode(short[] queueIndex, int[] queueCost, short[] queueNode,
            short[] queueFrom, int id, int idx) {
        queueNode[idx] = (short) id;
        queueCost[idx] = MapNavigator.hypot(MapCanvas2.nodeX[id] - startPointX, MapCanvas2.nodeY[id] - startPointY);
        queueFrom[idx] = 0;
        queueIndex[id] = (short) idx;
    }

    /**
     * Zkusí zlepšit váhu cílového uzlu hrany a zařadí jej do fronty seřazené
     * podle vah.
     *
     * @return nový konec fronty
     */
    private static int relaxEdge(short[] queueNode, short[] queueFrom, int[] queueCost, int indexFirst, int indexLast, int tmpId,
            int tmpResult, int targetNodeId, short[] queueIndex, boolean halfWeight) {
        int idx;
        // Edge weight is twice the edge length, or the length once when halfWeight is set, so
        // flagged edges count half as much as normal ones.
        int result = nodeDistance(tmpId, targetNodeId);
        if (!halfWeight) {
            result <<= 1;
        }
        result += tmpResult;
        // uzel uz je ve fronte s nejvyse stejnou vahou
        int oldIdx = queueIndex[targetNodeId];
        // A node already queued with a weight no larger than the new one is left alone; otherwise
        // it moves forward in the queue.
        if (oldIdx >= 0) {
            if (queueCost[oldIdx] <= result) {
                return indexLast;
            }
        }

        // binarni hledani mista pro vlozeni
        int c1 = indexLast;
        int c2 = indexFirst;
        // The ends are checked before the binary search, so the loop only runs when result lies
        // inside the queue's weight range.
        if (result < queueCost[c2]) {
            idx = c2;
        } else if (result > queueCost[c1 - 1]) {
            idx = c1;
        } else {
            while (true) {
                int mid = c2 + c1 >> 1;
                boolean branch = result < queueCost[mid];
                if (branch) {
                    c1 = mid;
                } else {
                    c2 = mid;
                }
                if (c1 - c2 <= 1) {
                    break;
                }
            }
            idx = c1;
        }

        // posun prvku mezi mistem vlozeni a puvodni pozici uzlu
        for (int i = oldIdx == -1 ? indexLast : oldIdx; i > idx; i--) {
            queueNode[i] = queueNode[i - 1];
            queueCost[i] = queueCost[i - 1];
            queueFrom[i] = queueFrom[i - 1];
            queueIndex[queueNode[i]]++;
        }
        queueNode[idx] = (short) targetNodeId;
        queueCost[idx] = result;
        queueFrom[idx] = (short) tmpId;
        queueIndex[targetNodeId] = (short) idx;
        // novy uzel fronte prodlouzi
        if (oldIdx == -1) {
            indexLast++;
        }
        return indexLast;
    }

    /**
     * Vrací vzdálenost mezi sousedími body.
     *
     * @param tmpId
     * @param targetNodeId
     * @return vzdálenost
     */
    static final int nodeDistance(int tmpId, int targetNodeId) {
        return MapNavigator.hypot(MapCanvas2.nodeX[targetNodeId] - MapCanvas2.nodeX[tmpId], MapCanvas2.nodeY[targetNodeId] - MapCanvas2.nodeY[tmpId]);
    }

    /**
     * Naleze nejbližší uzel z dané souřadnice.
     *
     * @param xx
     *            souřadnice x
     * @param yy
     *            souřadnice y
     * @return index nejbližšího uzel
     */
    private static int nearestNode(int xx, int yy) {
        // Starting bound 0xFFFF: when no node is closer than that, node 0 is returned.
        int nearestRaw = 0xFFFF;
        int bestId = 0;
        // presna vzdalenost se pocita jen pro blizke uzly
        for (int i = 0; i < MapCanvas2.nodeCount; i++) {
            // Manhattan distance is never smaller than the true distance, so only nodes closer
            // than 500 by Manhattan get the exact hypot; farther nodes compete with their larger
            // Manhattan value.
            int dist = MapNavigator.manhattan(xx - MapCanvas2.nodeX[i], yy - MapCanvas2.nodeY[i]);
            if (dist < 500) {
                dist = MapNavigator.hypot(xx - MapCanvas2.nodeX[i], yy - MapCanvas2.nodeY[i]);
            }
            if (dist < nearestRaw) {
                nearestRaw = dist;
                bestId = i;
            }
        }
        return bestId;
    }

    /**
     * Naleze nejbližší hranu k dané souřadnici. Výpočet probíhá v souřadnicích
     * posunutých o 8 bitů vlevo.
     *
     * @param xx
     *            souřadnice x
     * @param yy
     *            souřadnice y
     * @return [0] počáteční a [1] koncový uzel hrany, [2] směrové příznaky,
     *         [3], [4] bod na hraně, [5] atribut hrany, [6] míra vzdálenosti
     */
    static final int[] nearestEdge(int xx, int yy) {
        long nearestRaw = 0xFFFFFF;
        int[] result = new int[7];
        int xxx = xx << 8;
        int yyy = yy << 8;
        for (int i = 1; i < MapCanvas2.nodeCount; i++) {
            int a = MapCanvas2.nodeX[i] << 8;
            int ad = MapCanvas2.nodeY[i] << 8;
            // Nodes more than 100000 shifted units away by Manhattan distance are skipped before
            // their edges are scanned; the loop starts at 1, so node 0 is never an edge start.
            if (MapNavigator.manhattan(a - xxx, ad - yyy) > 100000) {
                continue;
            }
            for (int apbi = MapCanvas2.edgeStart[i]; apbi < MapCanvas2.edgeStart[i + 1]; apbi++) {
                int apbid = MapCanvas2.edgeTargets[apbi] & 0x7fff;
                int b = MapCanvas2.nodeX[apbid] << 8;
                int bd = MapCanvas2.nodeY[apbid] << 8;
                // 2 body nesmi byt v jednom miste
                long ab = integerSqrt(a - b, ad - bd);
                if (ab == 0) {
                    continue;
                }
                long distA = integerSqrt(xxx - a, yyy - ad);
                // Ratio (|PA|+|PB|)/|AB| scaled by 256; it is 256 exactly when the point lies on
                // the segment and grows as the point moves away, so the smallest ratio picks the
                // nearest edge.
                long div = ((distA + integerSqrt(xxx - b, yyy - bd)) << 8) / ab;
                if (div >= nearestRaw) {
                    continue;
                }
                nearestRaw = div;
                result[0] = i;
                result[1] = apbid;
                result[2] = MapCanvas2.edgeStyles[apbi] >> 13 & 3;
                // The point on the edge is placed at the fraction |PA|/|AB| from A; for very short
                // edges (10 or less in shifted units) A plus one is used instead, so the division
                // stays away from tiny divisors.
                result[3] = (ab > 10 ? (int) (a + (b - a) * distA / ab) : a + 1) >> 8;
                result[4] = (ab > 10 ? (int) (ad + (bd - ad) * distA / ab) : ad + 1) >> 8;
                result[5] = MapCanvas2.edgeStyles[apbi] & 0x1fff;
                result[6] = (int) (nearestRaw >> 16);
            }
        }
        // No edge was found within range, so both ends fall back to the nearest node and the
        // caller sees a zero-length edge.
        if (result[0] == 0) {
            result[1] = result[0] = nearestNode(xx, yy);
        }
        return result;
    }

    /**
     * Vypočte celou druhou odmocninu součtu čtverců.
     *
     * @param x2
     *            první složka
     * @param y2
     *            druhá složka
     * @return odmocnina zaokrouhlená nahoru
     */
    static final long integerSqrt(long x2, long y2) {
        long rk, sum, rk1, result;
        // With shifted coordinates the sum of squares can exceed the int range, which is why the
        // arguments are long.
        rk = x2 * x2 + y2 * y2;
        result = rk;
        if (rk > 1) {
            do {
                sum = rk / result + result;
                // Newton step for the square root, rounded up; the loop stops once the estimate no
                // longer decreases.
                rk1 = (sum >> 1) + (sum & 1);
                if (result <= rk1) {
                    break;
                }
                result = rk1;
            } while (true);
        }
        return result;
    }

    /**
     * Vykreslí cestu
     *
     * @param g
     *            grafický kontext
     */
    static final void paintRoute(Graphics g) {
        g.setColor(0xff);
        int x1, y1, x2, y2;
        if (route != null) {
            for (int i = 1; i < routeSize; i++) {
                int n1 = route[i - 1];
                int n2 = route[i];
                x1 = MapCanvas2.nodeX[n1];
                y1 = MapCanvas2.nodeY[n1];
                x2 = MapCanvas2.nodeX[n2];
                y2 = MapCanvas2.nodeY[n2];
                g.drawLine(toScreenX(x1), toScreenY(y1), toScreenX(x2), toScreenY(y2));
            }
            if (goalPointX > 0) {
                x1 = MapCanvas2.nodeX[route[0]];
                y1 = MapCanvas2.nodeY[route[0]];
                g.drawLine(toScreenX(x1), toScreenY(y1), toScreenX(goalPointX), toScreenY(goalPointY));
            }
            if (startPointX > 0) {
                x1 = MapCanvas2.nodeX[route[routeSize - 1]];
                y1 = MapCanvas2.nodeY[route[routeSize - 1]];
                g.drawLine(toScreenX(x1), toScreenY(y1), toScreenX(startPointX), toScreenY(startPointY));
            }
        }
        if (startNode != 0) {
            x1 = toScreenX(startPointX);
            y1 = toScreenY(startPointY);
            g.fillRect(x1 - 4, y1 - 1, 9, 2);
            g.fillRect(x1 - 1, y1 - 4, 2, 9);
        }
    }

    /**
     * Transformuje souřadnici x ze systému uložených dat do systému
     * zobrazovacích pixelů.
     *
     * @param x
     *            souřadnice v uložených datech
     * @return souřadnice v zobrazovacích pixelech
     */
    static final int toScreenX(int x) {
        // Map y increases upward and screen y downward, so y is flipped against viewHeight while x
        // is not.
        return (x - MapCanvas2.centerX) / MapCanvas2.zoom;
    }

    /**
     * Transformuje souřadnici y ze systému uložených dat do systému
     * zobrazovacích pixelů.
     *
     * @param y
     *            souřadnice v uložených datech
     * @return souřadnice v zobrazovacích pixelech
     */
    static final int toScreenY(int y) {
        return MapCanvas2.viewHeight - (y - MapCanvas2.centerY) / MapCanvas2.zoom;
    }

    /**
     * Vrací shrnutí popisu aktuální cesty.
     *
     * @return popis cesty, nebo hlášení, že cesta není spočtena
     */
    static final String describeRoute() {
        if (route == null) {
            // When no route has been computed the message comes from index 89 of the locale
            // strings.
            return msrt.localeStrings[89];
        }
        return msrt.localeStrings[90]+" "+"\"" + fromName + "\" - \"" + toName + "\". "+msrt.localeStrings[91]
                + (distance / 10) * 10;
    }
}
