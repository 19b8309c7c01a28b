/*
 * Draws a vector map into an off-screen image and turns key and touch input into panning, zooming,
 * layer toggles and picking of nodes, streets and objects. The map data sits in static arrays that
 * are also shared with MapNavigator and RoutePlanner. initBuffers must run after those arrays are
 * loaded, and release drops many of them again. paint shows the cached image and calls renderMap
 * to rebuild it only when bufferDirty is set. It then draws the selection, the pick bar or scale
 * bar and the touch mode button on top. Map Y grows upward while screen Y grows downward. During
 * painting, centerX/centerY are moved to the view's lower-left corner so each element converts as
 * (x - centerX) / zoom and viewHeight - (y - centerY) / zoom.
 */
package com.synevio.mobimap;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MapCanvas2 extends Canvas {
    static int nodeCount;
    static int streetNameCount;
    static int streetCount;
    static int markerCount;
    static int pointCount;
    static int pointStepCount;
    static int categoryCount;
    /**
     * Label count per label group 0-3, read by drawLabels. A positive labelCounts[0] adds the -4
     * toggle to the layer menu.
     */
    static int[] labelCounts;
    /**
     * Object count per object group 0-3, walked by drawObjects.
     */
    static short[]  objectCounts;
    static short[]  textLengths;
    static short[]  polylineCounts;
    /**
     * Node positions in map units, indexed by node number. Street and point entries reach them
     * through their low 14 bits (mask 16383).
     */
    static short[]  nodeX;
    static short[]  nodeY;
    /**
     * Outgoing edges of node n occupy edgeTargets and edgeStyles from edgeStart[n] up to, but not
     * including, edgeStart[n + 1]. This needs nodeCount + 1 entries.
     */
    static short[]  edgeStart;
    static short[] inEdgeStart;
    /**
     * First node index of each 256-unit band of map Y, used by drawSegments as the start of its
     * walk.
     */
    static short[] rowStarts;
    /**
     * The low 15 bits are the target node. A negative value marks a dim segment drawn with
     * palette[colorOffset + 2] and always shown regardless of street class.
     */
    static short[] edgeTargets;
    static short[] inEdgeSources;
    static short[] edgeStyles;
    /**
     * Line li owns streetNodes from streetStart[li] to streetStart[li + 1], so this holds
     * streetCount + 1 entries.
     */
    static short[]  streetStart;
    static short[]  streetNodes;
    /**
     * A street name id splits into region (high byte) and index (low byte). The name's characters
     * lie in nameChars[region] between nameOffsets[region][index] and the next offset.
     */
    static short[][] nameOffsets;
    static char[][] nameChars;
    /**
     * Per-line class that drawSegments shifts by settings[4] and compares with zoom to hide minor
     * lines when zoomed out.
     */
    static byte[]    streetClass;
    static short[]  streetNameIds;
    /**
     * Label arrays are indexed [group][index] with groups 0-3, matching labelCounts.
     */
    static short[][] labelX;
    static short[][] labelY;
    static short[][] labelStreets;
    /**
     * A negative entry is a number to print. Otherwise, for group 0, bits 12-14 hold the length
     * and the low 12 bits the start in classText. Other groups take the length from the next
     * entry.
     */
    static short[][] labelOffsets;
    /**
     * Per-point offset, in map units, from the point's node to its numbered marker in drawPoints.
     */
    static byte[]  labelDx;
    static byte[]  labelDy;
    /**
     * The low 14 bits are the node. Bit 14 flips which side of the marker the number is anchored
     * to.
     */
    static short[]  pointNodes;
    static short[]  pointSteps;
    static short[] pointStepStart;
    static short[]  pointNameStart;
    static byte[]   pointNameKinds;
    static String[] kindNames;
    static int[]   categoryColors;
    static short[] categoryNameStart;
    /**
     * The short name of category t spans classText[1] from categoryTextStart[t] to
     * categoryTextStart[t + 1]. An empty span means the category has no short name.
     */
    static short[]  categoryTextStart;
    /**
     * A nonzero parent hides the category from the layer menu, and its objects follow the root's
     * layer through MapNavigator.findRoot.
     */
    static short[]  categoryParent;
    /**
     * Bits 3-4 (mask 24) choose the text anchor in drawObject: 8 anchors left, 16 anchors right,
     * anything else centres.
     */
    static short[]  categoryFlags;
    /**
     * Object arrays are indexed [group][index] with groups 0-3. The group and index are packed as
     * group << 16 | index in pick and selection ids.
     */
    static short[][] objectX;
    static short[][] objectY;
    static short[][] objectCategories;
    /**
     * The object's own name spans classText[group] from objectNameStart[group][index] to
     * objectNameStart[group][index + 1].
     */
    static short[][] objectNameStart;
    static short[][] objectServerIds;
    static char[][] classText;
    /**
     * Packed shape records read by drawPolylines. Set 0 is drawn below zoom 30, set 1 from 30 up,
     * and set 2, if present, is added below zoom 3.
     */
    static short[][] polylineData;
    static short[][] polylineLengths;
    static long[] geoReference;
    static long[] cacheStamps;
    static boolean hasOneWay = false;
    static int serverClass;
    private static short[] tmpX;
    private static short[] tmpY;
    /**
     * Per-line count of segments drawn this frame, capped at 127. drawStreetName sets it to -1
     * once a name was placed. Index 0 is never labelled because lines are numbered from 1.
     */
    private static byte[] streetDrawn;
    static byte[] pointDrawn;
    /**
     * 1 when a node's outgoing segment was drawn below the view top, and 2 when it was drawn as a
     * target inside the view. Touch picking in mode 1 accepts only 2.
     */
    static byte[] nodeDrawn;
    /**
     * Both hold 128 chars, so a street name plus its two padding spaces, or a distance plus
     * appended text, must fit in 128.
     */
    private static char[] tmpChars;
    private static char[] textBuffer;
    /**
     * Parallel to layerEnabled. Negative ids are the fixed toggles and non-negative ids are
     * category numbers. Unused trailing slots keep id 0 and false.
     */
    static int[] layerIds;
    static boolean[] layerEnabled;
    static int layerCount;
    /**
     * Pick candidates from the last render, each with its type in the top byte (2 for lines, 4 for
     * objects). At most 250 are kept.
     */
    static int[] visibleIds;
    static short visibleCount;
    /**
     * Outside paint this is the map point at the view centre. Inside paint and renderMap it
     * temporarily holds the lower-left corner.
     */
    static int centerX;
    static int centerY;
    /**
     * Map units per screen pixel, used as a divisor everywhere, so it must stay at least 1.
     */
    static int zoom;
    static int viewWidth;
    static int viewHeight;
    static int halfWidth;
    static int halfHeight;
    static int mapWidth;
    static int mapHeight;
    /**
     * Scales the scale bar: 100 m or 1 km is divided by this and then by zoom to get a width in
     * pixels.
     */
    static short metersPerPixel;
    /**
     * View bounds in map units, set by renderMap and reused by later overlay-only paints. viewMinY
     * is clamped to 0.
     */
    static int viewMinX;
    static int viewMaxX;
    static int viewMinY;
    static int viewMaxY;
    static int homeX;
    static int homeY;
    static int homeZoom;
    /**
     * Map point targeted by the off-screen selection arrow. In route mode it is the route node
     * nearest the view centre. Its Y also decides whether the scale bar sits at the top or the
     * bottom.
     */
    static int hoverX;
    static int hoverY;
    /**
     * When false, the next setViewport call that is not forced leaves the view alone. setViewport
     * always sets it back to true.
     */
    static boolean autoCenter;
    /**
     * One-shot request to print a distance next to the selection arrow. renderMap clears it after
     * each render.
     */
    static boolean showDistance;
    msrt midlet;
    static int[] listEntries;
    static int resultCount;
    /**
     * Kind of the current selection: 1 node, 2 route or street, 4 object, 16 label. Other kinds
     * draw no selection marker.
     */
    static int selectedKind;
    static int selectedItem;
    /**
     * Pick code of the selected street (2 << 24 | name id). drawStreetName compares against it to
     * draw that name in green.
     */
    static int selectedCode;
    static int[] selectedStreets;
    static int selectedStreetCount;
    /**
     * Chooses which list MapNavigator.showList presents: 0 for key 7, 1 for a long press of 7, 2
     * for 0 followed by star. Group 1 also blocks automatic reframing in setViewport.
     */
    static int listGroup;
    static int[] resultIds;
    static int parentEntry;
    /**
     * Pick state: pickKind is 0 before a hit, then 1 node, 2 street or 4 object. pickCode is
     * pickKind << 24 | pickTarget. pickX/pickY hold the hit's map position, and pickLabel packs
     * group << 16 | index.
     */
    static int pickMode;
    static int pickKind;
    static int pickTarget;
    static int pickCode;
    static int pickX;
    static int pickY;
    static int pickLabel;
    /**
     * Time the 0 prefix key was released. The prefix expires 3 s later.
     */
    long zeroPressTime;
    /**
     * Set on every key press. A release more than 1 s later counts as a long press.
     */
    long lastKeyTime;
    boolean zeroHeld;
    /**
     * Off-screen copy of the rendered map, sized once from the canvas on the first paint.
     */
    Image buffer;
    boolean hasPointer;
    /**
     * Top of the 12-pixel pick mode button as drawn in the last paint. pointerReleased hit-tests
     * taps against it.
     */
    int toolbarY;
    /**
     * Base index into palette for the background. Segment colours use colorOffset + 1 and + 2, so
     * with six palette entries it can be at most 3.
     */
    static int colorOffset;
    int pressX;
    int pressY;
    private static int[] palette = new int[] { 0xFFFFFF, 0xCFCFCF, 0x7F7F7F, 0xE0D090, 0xFAEDE0, 0xFFFFFF };
    private Font font;
    /**
     * Glyph fonts used by drawStreetName, one for mostly horizontal and one for mostly vertical
     * lines.
     */
    private GlyphFont horizontalFont;
    private GlyphFont verticalFont;
    /**
     * visible gates all drawing. needsRedraw asks paint to do anything at all. bufferDirty decides
     * whether paint rebuilds the map image or only redraws the overlays on the cached image.
     */
    private boolean visible;
    private boolean needsRedraw;
    private boolean bufferDirty;

    /**
     * Stores the start view as both the current and the home position and links MapNavigator to
     * this canvas and its host. Buffers are not allocated here, so initBuffers must be called
     * before the first paint.
     */
    public MapCanvas2(msrt midlet, int startX, int startY, int startZoom) {
        this.midlet = midlet;
        centerX = startX;
        homeX = centerX;
        centerY = startY;
        homeY = centerY;
        zoom = startZoom;
        homeZoom = zoom;
        MapNavigator.host = midlet;
        MapNavigator.state = this;
        serverClass = 3;
        selectedItem = selectedKind = 0;
        autoCenter = true;
        resultCount = 0;
        hasPointer = hasPointerEvents();
    }

    /**
     * Sizes depend on streetCount, pointCount and nodeCount, so the map data must be loaded
     * before this call. streetDrawn has one extra slot because lines are numbered from 1.
     */
    public final void initBuffers() {
        this.midlet.attachLayerGroup();
        // drawStreetName checks for fewer than 120 points before each step and then adds two, so
        // at most 121 of these 128 slots are used.
        tmpX = new short[128];
        tmpY = new short[128];
        streetDrawn = new byte[streetCount + 1];
        pointDrawn = new byte[pointCount];
        nodeDrawn = new byte[nodeCount];
        tmpChars = new char[128];
        textBuffer = new char[128];
        selectedStreets = new int[20];
        resultIds = new int[35];
        listGroup = 0;
        // Sized to the 250-entry cap checked by drawObject and by the line loop in renderMap.
        visibleIds = new int[250];
        listEntries = new int[35];
        horizontalFont = new GlyphFont("mhg", "mm", 7);
        verticalFont = new GlyphFont("mvg", "mm", 7);
        visible = true;
        needsRedraw = true;
        bufferDirty = true;
    }

    public final void release() {
        this.midlet.saveSettingsWithPosition(centerX, centerY, zoom);
        // With visible false, paint returns at once until showNotify, so the arrays released below
        // are not read by drawing in the meantime.
        visible = false;
        edgeStart = null;
        nodeY = null;
        nodeX = null;
        edgeStyles = null;
        edgeTargets = null;
        streetNodes = null;
        streetStart = null;
        nameOffsets = null;
        labelOffsets = null;
        labelStreets = null;
        labelY = null;
        labelX = null;
        nameChars = null;
        pointNameStart = null;
        pointStepStart = null;
        pointSteps = null;
        pointNodes = null;
        pointNameKinds = null;
        labelDy = null;
        labelDx = null;
        kindNames = null;
        classText = null;
        System.gc();
    }

    /**
     * Builds a MULTIPLE choice group whose entries map to command ids. Negative ids are fixed
     * toggles: -4, -5 and -7 start unchecked and -6 explicitly off. Non-negative ids are object
     * categories, excluding the first three and any with a parent.
     */
    final ChoiceGroup buildLayerGroup() {
        ChoiceGroup group = new ChoiceGroup(msrt.localeStrings[37], ChoiceGroup.MULTIPLE);
        // Room for three fixed toggles (-1, -2, -3), up to four optional ones (-4 to -7) and every
        // category except 0-2. That is at most categoryCount + 4 slots.
        layerCount = categoryCount + 5;
        layerIds = new int[layerCount];
        layerEnabled = new boolean[layerCount];
        group.append(msrt.localeStrings[42], null);
        layerIds[0] = -1;
        layerEnabled[0] = true;
        group.append(msrt.localeStrings[43], null);
        layerIds[1] = -2;
        layerEnabled[1] = true;
        int index = 2;
        if (labelCounts[0] > 0) {
            group.append(msrt.localeStrings[45], null);
            layerIds[index++] = -4;
        }
        if (pointStepCount > 0) {
            group.append(msrt.localeStrings[46], null);
            layerIds[index++] = -5;
        }
        if (hasOneWay) {
            group.append(msrt.localeStrings[93], null);
            layerIds[index] = -6;
            layerEnabled[index++] = false;
        }
        group.append(msrt.localeStrings[94], null);
        layerIds[index] = -3;
        layerEnabled[index++] = true;
        if (midlet.hasPointsMenu) {
            group.append(msrt.localeStrings[101], null);
            layerIds[index++] = -7;
        }
        for (int category = 0; category < categoryCount; ++category) {
            short parent;
            // Only root categories above 2 become entries. Example: with parents {0,0,0,0,3},
            // categories 3 and... only category 3 qualifies, because category 4 has parent 3.
            if ((parent = categoryParent[category]) != 0 || category <= 2) continue;
            group.append(MapNavigator.readCategoryName(category), null);
            layerIds[index] = category;
            layerEnabled[index++] = true;
        }
        return group;
    }

    static final void setLayerEnabled(int id, boolean enabled) {
        // Changes every slot with this id. An id that is not in the table is ignored.
        for (int k = 0; k < layerCount; ++k) {
            if (layerIds[k] != id) continue;
            layerEnabled[k] = enabled;
        }
    }

    static final boolean isLayerEnabled(int id) {
        // An id not in the table reads as false. If an id appeared twice, the last slot would win.
        boolean enabled = false;
        for (int k = 0; k < layerCount; ++k) {
            if (layerIds[k] != id) continue;
            enabled = layerEnabled[k];
        }
        return enabled;
    }

    /**
     * Only the time is recorded, so keyReleased can measure how long the key was held before
     * acting.
     */
    protected final void keyPressed(int keyCode) {
        lastKeyTime = new Date().getTime();
    }

    /**
     * Long-press table: 1 sets zoom 10, 3 sets zoom 2, # clears selection, 5 opens layers, 7 opens
     * the list in listGroup 1. Returns false when another screen is shown.
     */
    private boolean handleControlKey(int keyCode) {
        boolean redraw = true;
        switch (keyCode) {
            case KEY_NUM1: {
                zoom = 10;
                break;
            }
            case KEY_NUM3: {
                zoom = 2;
                break;
            }
            case KEY_POUND: {
                pickMode = 0;
                selectedItem = 0;
                selectedKind = 0;
                selectedCode = 0;
                break;
            }
            case KEY_NUM5: {
                this.midlet.showLayers();
                // Remembers this canvas as the screen to return to after the layer form.
                this.midlet.lastScreen = this;
                redraw = false;
                break;
            }
            case KEY_NUM7: {
                listGroup = 1;
                MapNavigator.openedFromList = false;
                MapNavigator.showList();
                this.midlet.lastScreen = this;
                redraw = false;
                break;
            }
        }
        return redraw;
    }

    protected final void keyReleased(int keyCode) {
        // The device's game action is used for arrow and fire keys. For number keys, digit is 0-9.
        // Star and pound give negative digits (KEY_STAR 42 and KEY_POUND 35 against KEY_NUM0 48).
        int action = getGameAction(keyCode);
        int digit = keyCode - KEY_NUM0;
        boolean redraw = true;
        long time;
        // A 0 prefix left hanging for more than 3 s is dropped before this key is handled.
        if ((time = new Date().getTime()) > (zeroPressTime + 3000L)) {
            zeroHeld = false;
        }
        // long key -> control keys
        if (time > (lastKeyTime + 1000L)) {
            bufferDirty = true;
            redraw = handleControlKey(keyCode);
        } else {
            bufferDirty = true;
            if (zeroHeld) {     // 0 + ...
                zeroHeld = false;
                if (digit == 0) {                 // 0+0
                    setLayerEnabled(-5, !isLayerEnabled(-5));
                } else if (digit >= 0 && digit <= 9) {          // 0+1...9
                    String text;
                    if ((text = MapNavigator.describePoint(digit)) != "") {
                        midlet.showMessage(11, text);
                    }
                } else if (keyCode == KEY_STAR) {     // 0+*
                    listGroup = 2;
                    MapNavigator.openedFromList = false;
                    MapNavigator.showList();
                    redraw = false;
                } else if (keyCode == KEY_POUND) {   // 0+#
                    showDistance = true;
                }
            } else { // normal keys -> 0...9 , * , #
                switch (keyCode) {
                    // Arms the prefix so the next short key is read as a 0 combination. Nothing
                    // visible changes, so no repaint is needed.
                    case KEY_NUM0: {
                        pickMode = 0;
                        zeroHeld = true;
                        zeroPressTime = time;
                        redraw = false;
                        break;
                    }
                    case KEY_NUM1: {
                        pickMode = 0;
                        zoomOut();
                        break;
                    }
                    case KEY_NUM3: {
                        pickMode = 0;
                        zoomIn();
                        break;
                    }
                    case KEY_NUM9: {
                        pickMode = 0;
                        this.midlet.display.setCurrent(this.midlet.overview);
                        break;
                    }

                    case KEY_NUM7: {
                        pickMode = 0;
                        listGroup = 0;
                        MapNavigator.showList();
                        redraw = false;
                        break;
                    }
                    case KEY_STAR: {
                        pickMode = 0;
                        midlet.showSearch();
                        redraw = false;
                        break;
                    }
                    // Cycles pick modes 0-3 (none, nodes, streets, objects) and clears the current pick.
                    case KEY_POUND: {
                        pickMode += 1;
                        if (pickMode == 4) pickMode = 0;
                        pickLabel = 0;
                        pickTarget = 0;
                        pickKind = 0;
                        break;
                    }
                    // Cycles the street name layers (-1 horizontal, -2 vertical) through four
                    // states. Tracing (on, on) gives (on, off), then (off, on), then (off, off),
                    // then back to (on, on).
                    case KEY_NUM5: {
                        boolean enabled = isLayerEnabled(-1);
                        boolean disabled = !isLayerEnabled(-2);
                        if (disabled) {
                            enabled = !enabled;
                        }
                        setLayerEnabled(-1, enabled);
                        setLayerEnabled(-2, disabled);
                        break;
                    }
                    default: {
                        // Number keys 2, 8, 4 and 6 act as arrows. Because digit is positive for
                        // them, they never move a pick and always pan.
                        if (digit == 2) {
                            action = Canvas.UP;
                        } else if (digit == 8) {
                            action = Canvas.DOWN;
                        } else if (digit == 4) {
                            action = Canvas.LEFT;
                        } else if (digit == 6) {
                            action = Canvas.RIGHT;
                        }
                        // Only real direction keys (non-digit key codes) step the pick to a
                        // neighbour while a pick mode is active. Pick mode is kept, and only the
                        // overlay is redrawn.
                        if (digit < 0 && (action == Canvas.UP || action == Canvas.DOWN ||
                                action == Canvas.LEFT || action == Canvas.RIGHT) && pickMode > 0) {
                            MapNavigator.movePick(pickMode, action);
                            bufferDirty = false;
                            break;
                        }
                        // Number keys 1-8 pan a fifth of the view and other keys a third. Example:
                        // viewHeight 320 and zoom 6 move 384 units with key 2, or 640 units with
                        // the arrow key.
                        int divisor = digit > 0 && digit < 9 ? 5 : 3;
                        switch (action) {
                            // Map Y grows upward, so DOWN lowers centerY. Each axis pans only
                            // while the centre is inside the map, but a single step can still
                            // overshoot past 0 or the map size.
                            case DOWN: {
                                if (centerY > 0) {
                                    centerY -= viewHeight * zoom / divisor;
                                }
                                break;
                            }
                            case RIGHT: {
                                if (centerX < mapWidth) {
                                    centerX += viewWidth * zoom / divisor;
                                }
                                break;
                            }
                            case LEFT: {
                                if (centerX > 0) {
                                    centerX -= viewWidth * zoom / divisor;
                                }
                                break;
                            }
                            case UP: {
                                if (centerY < mapHeight) {
                                    centerY += viewHeight * zoom / divisor;
                                }
                                break;
                            }
                            // Fire or any other key: with nothing picked, the main list is shown.
                            // Otherwise the pick is acted on. A picked label is sent with
                            // 0x10000000 set so handleAction can tell it from a pick code.
                            default: {
                                if (pickMode <= 0 || pickKind <= 0) {
                                    midlet.display.setCurrent(midlet.mainList);
                                    redraw = false;
                                    break;
                                }
                                autoCenter = false;
                                if (pickLabel > 0) {
                                    MapNavigator.handleAction(pickLabel | 0x10000000);
                                    break;
                                }
                                MapNavigator.handleAction(pickCode);
                            }
                        }
                        // Panning and selecting both leave pick mode.
                        pickMode = 0;
                        break;
                    }
                }
            }
        }
        // needsRedraw is set even when another screen took over, so a later paint still draws.
        // repaint is requested only when this canvas stays current.
        needsRedraw = true;
        if (redraw) {
            repaint();
        }
    }   // end keyReleased()

    /**
     * Remembers where the touch began, so pointerReleased can tell a drag from a tap.
     */
    protected final void pointerPressed(int x, int y) {
        pressX = x;
        pressY = y;
    }

    protected final void pointerReleased(int x, int y) {
        int pending = 0;
        // By default only the overlays are repainted. The cases that move the map set bufferDirty
        // again.
        bufferDirty = false;
        // mode change
        if (x > (viewWidth - 12) && y >= toolbarY && y <= toolbarY + 12) {
            pickMode = pickMode + 1;
            if (pickMode == 4) {
                pickMode = 0;
            }
            pickLabel = 0;
            pickTarget = 0;
            pickKind = 0;

        } else {
            // The previous code is kept so that tapping the same target twice acts on it.
            int prevCode = pickCode;
            pickTarget = 0;
            pickKind = 0;
            pickCode = 0;
            switch (pickMode) {
                case 0: {
                    // a drag zooms, a tap recenters
                    if (Math.abs(x - pressX) + Math.abs(y - pressY) > 4) {
                        // The sign of (y - pressY) - (x - pressX) picks the direction. Example:
                        // press (100,100) and release (90,120) give 20 + 10 = 30 > 0, so the map
                        // zooms out, while a drag up and right zooms in.
                        if (  pressX + y - x - pressY > 0) {
                            zoomOut();
                        } else {
                            zoomIn();
                        }
                    } else {
                        // The centre is not shifted outside paint, so a pixel becomes (x -
                        // halfWidth) * zoom + centerX. Screen Y is flipped through halfHeight - y.
                        // Each axis moves only if the new value lies inside the map.
                        int newX = (x - halfWidth) * zoom + centerX;
                        int newY = (halfHeight - y) * zoom + centerY;
                        if (newX > 0 && newX < mapWidth) {
                            centerX = newX;
                        }
                        if (newY > 0 && newY < mapHeight) {
                            centerY = newY;
                        }
                    }
                    bufferDirty = true;
                }
                break;
                case 1:
                    for (int k = 0; k < nodeCount; ++k) {
                        // Picks the first node marked 2 in the last render whose screen position
                        // is within 5 pixels in Manhattan distance. toViewPixel is used because
                        // the centre is unshifted here.
                        if (nodeDrawn[k] != 2 || (Math.abs(toViewPixelX(nodeX[k]) - x) + Math.abs(toViewPixelY(nodeY[k]) - y)) >= 6) {
                            continue;
                        }
                        pickKind = 1;
                        pickTarget = k;
                        pickCode = (1 << 24) | k;
                        pickX = nodeX[k];
                        pickY = nodeY[k];
                        break;
                    }
                    break;
                case 2: {
                    int[] hit;
                    // The nearest edge counts only if hit[6] is below 20 and hit[5] is a line
                    // above 0. That line's name id becomes the target, so every line sharing the
                    // name is highlighted.
                    if ((hit = RoutePlanner.nearestEdge(fromViewPixelX(x), fromViewPixelY(y)))[6] < 20 && hit[5] > 0) {
                        int line = hit[5];
                        pickKind = 2;
                        pickTarget = streetNameIds[line];
                        pickCode = (2 << 24) | streetNameIds[line];
                    }
                    break;
                }
                case 3: {
                    for (int k = 0; k < visibleCount; ++k) {
                        int id;
                        // visibleIds entries with 4 in the top byte are objects drawn in the last
                        // render. Bits 16-23 hold the group and the low 16 bits the index.
                        if (((id = visibleIds[k]) >> 24) != 4) {
                            continue;
                        }
                        int stopGroup = (id & 0xFFFFFF) >> 16;
                        int stopIndex = id & 65535;
                        short sx = objectX[stopGroup][stopIndex];
                        short sy = objectY[stopGroup][stopIndex];
                        if ((Math.abs(toViewPixelX(sx) - x) + Math.abs(toViewPixelY(sy) - y)) >= 6) continue;
                        pickKind = 4;
                        // pickTarget keeps the packed group << 16 | index, which paint splits
                        // again to draw and describe the object.
                        pickTarget = id & 16777215;
                        pickCode = (4 << 24) | (id & 16777215);
                        pickX = sx;
                        pickY = sy;
                        break;
                    }
                    break;
                }
            }
            // Only a second tap on the same target runs its action. That also reframes the map and
            // ends pick mode.
            if (pickCode > 0 && pickCode == prevCode) {
                autoCenter = false;
                MapNavigator.handleAction(pickCode);
                bufferDirty = true;
                pickMode = 0;
            }
        }
        needsRedraw = true;
        repaint();
    }

    public final void fitToScreen() {
        centerX = mapWidth >> 1;
        centerY = mapHeight >> 1;
        // Each axis needs the map size divided by the view size, rounded up. Example: a
        // 10000-unit-wide map in a 240-pixel view gives 10239 / 240 = 42, and 42 * 240 = 10080
        // covers it.
        int widthZoom = (mapWidth + viewWidth - 1) / viewWidth;
        int heightZoom = (mapHeight + viewHeight - 1) / viewHeight;
        zoom = widthZoom > heightZoom ? widthZoom : heightZoom;
        // Same cap as zoomOut's growth limit. The ratios are rounded up, so the whole map fits.
        if (zoom > 70) {
            zoom = 70;
        }
    }

    /**
     * Below 8, zoom steps by one, down to 1. From 8 on, it shrinks by a third. Example: 12 becomes
     * 8, and 8 becomes 5.
     */
    static final void zoomIn() {
        if (zoom > 1) {
            if (zoom < 8) {
                --zoom;
            } else zoom = zoom * 2 / 3;
        }
    }

    /**
     * Below 8, zoom grows by one. From 8 up to 69 it grows by half: 8, 12, 18, 27, 40, 60, 90.
     * Growth stops once zoom reaches 70 or more.
     */
    static final void zoomOut() {
        if (zoom < 8) {
            ++zoom;
        } else if (zoom < 70) {
            zoom += zoom / 2;
        }
    }

    /**
     * After being hidden, the next paint rebuilds the whole map image.
     */
    protected final void showNotify() {
        if (!visible) {
            visible = true;
            needsRedraw = true;
            bufferDirty = true;
        }
    }   // end showNotify()

    protected final void hideNotify() {
        visible = false;
    }

    protected final void paint(Graphics graphics) {
        // Nothing is drawn while hidden, or when no input or render has asked for a redraw since
        // the last one.
        if (!visible || !needsRedraw) {
            return;
        }
        // The view size is read only when the buffer is first created, and the half sizes are
        // derived from it here.
        if (buffer == null) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            halfWidth = viewWidth >> 1;
            halfHeight = viewHeight >> 1;
            buffer = Image.createImage(viewWidth, viewHeight);
        }
        // Without bufferDirty, the cached map is reused and only the overlays below are redrawn on
        // top of it.
        if (bufferDirty) {
            renderMap(buffer.getGraphics());
        }
        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The font is created in renderMap. The first paint after initBuffers always renders, so
        // it is set by the time it is used here.
        graphics.setFont(font);
        // The centre moves to the lower-left corner for the overlays and is restored at the end of
        // this method.
        centerX -= halfWidth * zoom;
        centerY -= halfHeight * zoom;
        // A selected object is drawn again in mode 1 with swapped colours. A selected node gets a
        // filled 6-pixel dot.
        if (selectedKind==4){
            int n = selectedItem>>16;
            int i = selectedItem & 65535;
            drawObject(graphics,n,i,1);
        } else if (selectedKind==1){
            graphics.setColor(52224);
            short nodeX = MapCanvas2.nodeX[selectedItem];
            short nodeY = MapCanvas2.nodeY[selectedItem];
            int py = viewHeight - (nodeY - centerY) / zoom;
            graphics.fillArc((nodeX - centerX) / zoom - 3, py - 3, 6, 6, 0, 360);
        }

        int textY = 0;
        if (pickMode > 0) {
            int fontHeight = font.getHeight();
            String text = "";
            graphics.setColor(49407);
            switch (pickKind) {
                case 0: {
                    // Before anything is hit, the bar shows the prompt for the current mode (1-3).
                    text = msrt.localeStrings[78 + pickMode];
                    break;
                }
                case 1: {
                    int py = viewHeight - (pickY - centerY) / zoom;
                    graphics.drawArc((pickX - centerX) / zoom - 3, py - 3, 6, 6, 0, 360);
                    // The text bar goes to the half of the screen away from the pick. A pick in
                    // the lower half (larger screen y) puts the bar at the top.
                    textY = py > halfHeight ? 0 : viewHeight - fontHeight;
                    text = MapNavigator.describeNode(pickTarget);
                    break;
                }
                case 2: {
                    // The bar is drawn at the top unless no highlighted segment starts below the
                    // top strip's height. Only then does it move to the bottom.
                    boolean clear = true;
                    // highlight the picked line
                    for (int li = 0; li < streetCount; ++li) {
                        if (streetNameIds[li] != pickTarget) continue;
                        int from = streetStart[li];
                        int to = streetStart[li + 1];
                        for (int ni = from; ni < to; ++ni) {
                            short n1 = (short) (streetNodes[ni] & 16383);
                            int x1 = nodeX[n1];
                            int y1 = nodeY[n1];
                            if (ni + 1 >= to) continue;
                            short n2 = (short) (streetNodes[ni + 1] & 16383);
                            int x2 = nodeX[n2];
                            int y2 = nodeY[n2];
                            // Skips segments whose two ends both lie beyond the same edge of the
                            // view from the last render.
                            if (x1 > viewMaxX && x2 > viewMaxX || x1 < viewMinX && x2 < viewMinX || y1 > viewMaxY && y2 > viewMaxY || y1 < viewMinY && y2 < viewMinY) continue;
                            int py1 = viewHeight - (y1 - centerY) / zoom;
                            graphics.drawLine((x1 - centerX) / zoom, py1, (x2 - centerX) / zoom, viewHeight - (y2 - centerY) / zoom);
                            if (py1 > fontHeight) {
                                clear = false;
                            }
                        }
                    }
                    // Labels are drawn with the picked name id as the selection, so this has an
                    // effect only below zoom 3.
                    drawLabels(graphics, pickTarget);

                    textY = clear ? viewHeight - fontHeight : 0;
                    text = MapNavigator.readStreetName(pickTarget);
                    // A picked label is drawn boxed, and its description replaces the street name
                    // in the bar, placed according to pickY.
                    if (pickLabel > 0) {
                        drawLabel(graphics, pickTarget, pickLabel >> 16, pickLabel & 0xFFFF, true);
                        text = MapNavigator.describeLabel(pickLabel >> 16, pickLabel & 0xFFFF);
                        int py = viewHeight - (pickY - centerY) / zoom;
                        textY = py > halfHeight ? 0 : viewHeight - fontHeight;
                    }

                    break;
                }
                case 4: {
                    drawObject(graphics, pickTarget >> 16, pickTarget & 0xFFFF, 2);
                    text = MapNavigator.describeItem(pickTarget >> 16, pickTarget & 0xFFFF);
                    int py = viewHeight - (pickY - centerY) / zoom;
                    textY = py > halfHeight ? 0 : viewHeight - fontHeight;
                    break;
                }
            }
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, textY, viewWidth, fontHeight);
            graphics.setColor(0);
            if (textY == 0) {
                graphics.drawLine(0, fontHeight, viewWidth, fontHeight);
            } else {
                graphics.drawLine(0, textY, viewWidth, textY);
            }
            // The text is green (0x7F00) once something is picked, and dark red (0x7F0000) while
            // only the mode prompt is shown.
            graphics.setColor(pickKind > 0 ? 127 << 8 : 127 << 16);
            graphics.drawString(text, 1, textY, Graphics.TOP | Graphics.LEFT);
        } else {
            // draw scale
            int barWidth;
            String barText;
            // Below zoom 7 the bar shows 100 m, otherwise 1 km. Example: with metersPerPixel 2 and
            // zoom 3, 100 m is 100 / 2 / 3 = 16 pixels wide.
            if (zoom < 7) {
                barWidth = 100 / metersPerPixel / zoom;
                barText =  "100 m";
            } else {
                barWidth = 1000 / metersPerPixel / zoom;
                barText = "1 km";
            }
            // When the route target lies above the view, its arrow is at the top, so the scale bar
            // and its text move to the bottom.
            textY = hoverY > viewMaxY ? viewHeight - 5 : 0;
            graphics.setColor(96);
            graphics.fillRect(0, textY, barWidth + 2, 5);
            horizontalFont.drawString(graphics, barText, barWidth + 5, hoverY > viewMaxY ? viewHeight - 1 : 7);
            graphics.setColor(16773120);
            graphics.fillRect(1, textY + 1, barWidth, 3);
        }

        // Restores the view centre shifted at the start of this method.
        centerX += halfWidth * zoom;
        centerY += halfHeight * zoom;
        if (hasPointer) {
            // pick mode button for touch screens
            toolbarY = pickMode > 0 ? textY : hoverY > viewMaxY ? viewHeight - 5 : 0;
            if (toolbarY > viewHeight - 12) toolbarY = viewHeight - 12;
            // The button fill depends on the mode: 0 is white, 1 is 0x00BF00 and 2 is 0xBF0000.
            graphics.setColor(pickMode > 0 ? 191 << (pickMode << 3) : 0xFFFFFF);
            graphics.fillRect(viewWidth-12,toolbarY,12,12);
            graphics.setColor(pickMode > 0 ? 0xFFFFFF : 0x000000);
            graphics.drawRect(viewWidth-12,toolbarY,12,12);
            // These three lines draw a small pointer triangle inside the button.
            graphics.drawLine(viewWidth-11,toolbarY+7, viewWidth-1, toolbarY+1);
            graphics.drawLine(viewWidth-1,toolbarY+1, viewWidth-5, toolbarY+11);
            graphics.drawLine(viewWidth-5,toolbarY+11, viewWidth-11, toolbarY+7);
        }
    }   // end paint()

    private void renderMap(Graphics graphics) {
        // settings[8] chooses the small or the medium system font for all map text.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, midlet.settings[8] == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        // visibleIds is rebuilt on every render by drawObject and the line loop below, so touch
        // picking always matches the last drawn frame.
        visibleCount = 0;
        graphics.setColor(palette[colorOffset]);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        graphics.setFont(font);
        centerX -= halfWidth * zoom;
        centerY -= halfHeight * zoom;
        viewMinX = centerX;
        viewMinY = centerY;
        // rowStarts is indexed by viewMinY >> 8, one entry per 256 map units, so a negative Y would
        // index below zero. viewMinX is not clamped.
        if (viewMinY < 0) viewMinY = 0;
        viewMaxX = viewWidth * zoom + centerX;
        viewMaxY = viewHeight * zoom + centerY;
        // Area and line shapes are drawn first, so roads and text come on top of them.
        if (isLayerEnabled(-3)) {
            if (zoom < 30) {
                drawPolylines(graphics, polylineData[0], polylineLengths[0], polylineCounts[0]);
            } else {
                drawPolylines(graphics, polylineData[1], polylineLengths[1], polylineCounts[1]);
            }
            if (zoom < 3 && polylineData[2] != null) {
                drawPolylines(graphics, polylineData[2], polylineLengths[2], polylineCounts[2]);
            }
        }
        // Per-frame hit state must be cleared before drawSegments, which increments streetDrawn and
        // sets nodeDrawn. Touch picking later reads the values from the last render.
        for (int i = 0; i < streetCount; i++)    streetDrawn[i] = 0;
        for (int i = 0; i < pointCount; i++)   pointDrawn[i] = 0;
        for (int i = 0; i < nodeCount; i++) nodeDrawn[i] = 0;
        // Below zoom 2, the casing pass (mode 1) runs before the fill pass (mode 2), so the fills
        // cover the inner part of each outline.
        if (zoom < 2) drawSegments(graphics, false, 1);
        drawSegments(graphics, false, 2);

        // In route mode, the path node nearest the view centre (Chebyshev distance) becomes
        // hoverX/hoverY. routeDrawn stays 0 when no path segment has an end inside the view, and
        // then drawSelectionArrow points to the route from the edge.
        int routeDrawn = 0;
        if (selectedKind == 2) {
            int dist = 32767;
            hoverX = 0;
            hoverY = 0;
            int midX = (viewMinX + viewMaxX) >> 1;
            int midY = (viewMinY + viewMaxY) >> 1;
            for (int p = 0; p < selectedStreetCount; ++p) {
                int pathLine = selectedStreets[p];
                int from = streetStart[pathLine];
                int to = streetStart[pathLine + 1];
                graphics.setColor(65407);
                for (int ni = from; ni < to; ++ni) {
                    short n1 = (short) (streetNodes[ni] & 16383);
                    short x1 = nodeX[n1];
                    short y1 = nodeY[n1];
                    int dist2;
                    if ((dist2 = MapNavigator.chebyshev(x1 - midX, y1 - midY)) < dist) {
                        dist = dist2;
                        hoverX = x1;
                        hoverY = y1;
                    }
                    if (ni + 1 < to) {
                        short n2 = (short) (streetNodes[ni + 1] & 16383);
                        short x2 = nodeX[n2];
                        short y2 = nodeY[n2];
                        if ((x1 < viewMaxX && x1 > viewMinX && y1 < viewMaxY && y1 > viewMinY) || (x2 < viewMaxX && x2 > viewMinX && y2 < viewMaxY && y2 > viewMinY)) {
                            graphics.drawLine((x1 - centerX) / zoom, viewHeight - (y1 - centerY) / zoom, (x2 - centerX) / zoom, viewHeight - (y2 - centerY) / zoom);
                            routeDrawn = 1;
                        }
                    }
                }
            }
        }
        // Names are placed after all segments, only for lines that had at least one segment drawn
        // this frame.
        for (int i = 1; i < streetCount; ++i) {
            if (streetDrawn[i] > 0) {
                drawStreetName(graphics, i);
            }
        }
        // When a street or route is selected, its labels use the highlight colour.
        drawLabels(graphics, selectedKind == 2 ? selectedItem : -1);
        // A selected label is passed its own street id, so it is drawn even when the -4 label
        // layer is off.
        if (selectedKind == 16) {
            int n = selectedItem >> 16;
            int i = selectedItem & 65535;
            drawLabel(graphics, labelStreets[n][i], selectedItem >> 16, selectedItem & 65535, false);
        }
        drawObjects(graphics);
        drawPoints(graphics);
        midlet.pointList.paintPoints(graphics);
        RoutePlanner.paintRoute(graphics);
        // The arrow is drawn only for the listed kinds. drawSelectionArrow itself does nothing
        // when the target is already on screen.
        if (selectedKind == 4 || selectedKind == 2 && routeDrawn == 0 || selectedKind == 1 || selectedKind == 16) {
            drawSelectionArrow(graphics, hoverX, hoverY, 52992, null);
        }
        // remember labelled lines for picking
        for (int i = 1; i < streetCount && visibleCount < 250; ++i) {
            // Records a line only if it was labelled (streetDrawn < 0) or, from zoom 7 on, merely
            // drawn. The id uses pick type 2 in the top byte, and duplicates are dropped because
            // many nodes share a line id. At most 250 entries are kept.
            if (streetDrawn[i] >= 0 && (streetDrawn[i] <= 0 || zoom >= 7)) continue;
            int id = 33554432 | streetNameIds[i];
            for (int k = 0; k < visibleCount; ++k) {
                if (visibleIds[k] != id) continue;
                id = 0;
                break;
            }
            if (id <= 0) continue;
            visibleIds[visibleCount++] = id;
        }
        centerX += halfWidth * zoom;
        centerY += halfHeight * zoom;
        // The distance text is shown for a single render only.
        showDistance = false;
        System.gc();
        // Clears the request so later paints do nothing until input or showNotify asks again.
        needsRedraw = false;
    }   // end renderMap()

    /**
     * fast draws everything grey and gives up after 2.5 s. mode picks the wide-road pass at low
     * zoom: 1 draws the two side lines and 2 fills the road body.
     */
    final void drawSegments(Graphics graphics, boolean fast, int mode) {
        long start = System.currentTimeMillis();
        // settings[4] raises each class threshold, so larger values keep minor lines visible at
        // higher zoom.
        int shift = midlet.settings[4];
        boolean showArrows = isLayerEnabled(-6);
        // Segments are walked in rising start-Y order, beginning at the first one of the 256-unit
        // row that holds the bottom edge. The walk stops once starts lie more than 1000 units
        // above the top edge. That margin keeps segments that start above the view but end inside
        // it.
        // A view above the map starts at the last row.
        int seg = rowStarts[Math.min(viewMinY >> 8, rowStarts.length - 1)];
        while (seg < nodeCount) {
            int x0 = nodeX[seg];
            int y0 = nodeY[seg];
            int first = edgeStart[seg];
            int end = edgeStart[seg + 1];
            // Nodes below the view bottom are passed over, but the walk continues until starts are
            // far above the view.
            if (y0 >= viewMinY) {
                if (y0 > viewMaxY + 1000) return;
                if (fast && System.currentTimeMillis() - start > 2500L) return;
                int hitFlag = 0;
                for (int q = first; q < end; ++q) {
                    short raw = edgeTargets[q];
                    // A dim segment uses the darker palette colour and is never hidden by class.
                    boolean dim = raw < 0;
                    int color = fast ? 0xA0A0A0 : (dim ? palette[colorOffset + 2] : palette[colorOffset + 1]);
                    int target = (int) raw & Short.MAX_VALUE;
                    short tx = nodeX[target];
                    short ty = nodeY[target];
                    // Drops edges whose target lies above the view top, or whose two ends are both
                    // left or both right of the view. Edges whose target lies below the bottom are
                    // kept.
                    if (ty > viewMaxY || (x0 > viewMaxX && tx > viewMaxX) || (x0 < viewMinX && tx < viewMinX)) continue;
                    int styleRaw = (int) edgeStyles[q];
                    graphics.setColor(color);
                    // Bits 13-14 select the arrow style (0 means none). The low 13 bits are the
                    // line index used for streetClass, streetDrawn and labels.
                    int style = styleRaw >> 13 & 3;
                    int edge = styleRaw & 0x1FFF;
                    int hidden;
                    // hidden == 1 means the segment is drawn. Up to zoom 4 every segment is drawn.
                    // Above that, only dim segments are drawn, or those whose streetClass scaled by
                    // settings[4] still exceeds zoom. Example: streetClass 3 and shift 1 give (3 << 1)
                    // + 1 = 7, so the segment is drawn while zoom < 7.
                    if ((hidden = dim || (streetClass[edge] << shift) + shift > zoom ? 1 : 0) == 0 && zoom > 4)
                        continue;
                    // The counter is capped at 127 to stay inside a byte. The name pass only tests
                    // it for being positive.
                    if (streetDrawn[edge] < 127) streetDrawn[edge]++;
                    int sx1 = (x0 - centerX) / zoom;
                    int sy1 = viewHeight - (y0 - centerY) / zoom;
                    int sx2 = (tx - centerX) / zoom;
                    int sy2 = viewHeight - (ty - centerY) / zoom;
                    // Roads are drawn wide at zooms 1 and 2, and at zoom 3 only when dim. Higher
                    // zooms use plain one-pixel lines.
                    if (zoom <= 3 && (zoom != 3 || dim)) {
                        int nx0 = sx2 - sx1;
                        int ny0 = sy2 - sy1;
                        // skip segment if length < 2
                        int len;
                        if ((len = MapNavigator.chebyshev(nx0, ny0)) < 2) continue;
                        int lw;
                        // The half width is 5 / zoom for dim segments and 3 / zoom otherwise,
                        // turned into a perpendicular offset scaled by the Chebyshev length.
                        // Example: zoom 1, non-dim, dx 30, dy 40 gives len 40 and offsets 3 and 2.
                        int x026 = (lw = (dim ? 5 : 3) / zoom) * ny0 / len;
                        int y026 = lw * nx0 / len;
                        int lw1;
                        int x025 = (lw1 = lw + 1) * ny0 / len;
                        int y025 = lw1 * nx0 / len;
                        if (mode == 1) {
                            graphics.setColor(11770214);
                            graphics.drawLine(sx1 + x025, sy1 - y025, sx2 + x025, sy2 - y025);
                            graphics.drawLine(sx1 - x025, sy1 + y025, sx2 - x025, sy2 + y025);
                        } else if (mode == 2) {
                            graphics.setColor(dim ? 0xFFFFF0 : 0xFFFFFF);
                            // The two triangles share a diagonal and together fill the
                            // quadrilateral of the road body.
                            graphics.fillTriangle(sx1 + x026, sy1 - y026, sx1 - x026, sy1 + y026, sx2 + x026, sy2 - y026);
                            graphics.fillTriangle(sx2 - x026, sy2 + y026, sx1 - x026, sy1 + y026, sx2 + x026, sy2 - y026);
                        }
                    } else {
                        graphics.drawLine(sx1, sy1, sx2, sy2);
                    }
                    hitFlag = 1;
                    // Marks the target as pickable when it lies horizontally inside the view and
                    // above its bottom.
                    if (tx > viewMinX && tx < viewMaxX && ty > viewMinY) {
                        nodeDrawn[target] = 2;
                    }
                    // Direction arrows need a style, zoom below 4, layer -6 on and a segment
                    // longer than 15 pixels on screen.
                    if (style <= 0 || zoom >= 4 || !showArrows) continue;
                    int nx0 = sx2 - sx1;
                    int ny0 = sy2 - sy1;
                    int len;
                    if ((len = MapNavigator.chebyshev(nx0, ny0)) <= 15) continue;
                    // Bit 1 of the style reverses the arrow. ux/uy is a 7-pixel step along the
                    // segment and vx/vy a third of it.
                    int sign = (style & 2) == 2 ? -7 : 7;
                    int ux = nx0 * sign / len;
                    int uy = ny0 * sign / len;
                    int vx = ux / 3;
                    int vy = uy / 3;
                    // The arrow sits near the segment's midpoint, moved back a third of a step and
                    // 7 pixels to the side.
                    int mx = (sx1 + sx2 >> 1) - vx;
                    int my = (sy1 + sy2 >> 1) - vy;
                    int ax1 = mx - uy;
                    int ay1 = my + ux;
                    int bx1 = ax1 + ux;
                    int by1 = ay1 + uy;
                    // Style 3 draws only the plain shaft in its own colour, while styles 1 and 2
                    // add the two head strokes.
                    graphics.setColor(style == 3 ? 13565952 : 32767);
                    graphics.drawLine(ax1, ay1, bx1, by1);
                    if (style != 3) {
                        graphics.drawLine(bx1, by1, bx1 - vx + vy, by1 - vy - vx);
                        graphics.drawLine(bx1, by1, bx1 - vx - vy, by1 - vy + vx);
                    }
                }
                // Set after the edge loop, so it can overwrite a 2 that an earlier node gave this
                // one as a target.
                if (hitFlag != 0 && y0 < viewMaxY) {
                    nodeDrawn[seg] = 1;
                }
            }
            ++seg;
        }
    }

    /**
     * x and y are map units. It is called during renderMap while the centre is shifted, so
     * toPixelX and toPixelY give screen positions.
     */
    final void drawSelectionArrow(Graphics graphics, int x, int y, int color, char[] text) {
        int sx = toPixelX(x);
        int sy = toPixelY(y);
        // An arrow is drawn only when the target is off screen.
        if (sx < 0 || sx > viewWidth || sy < 0 || sy > viewHeight) {
            // Clipping the line from the target toward the screen centre gives the point where it
            // meets the border, which becomes the arrow tip. The 5-pixel inset gives the base.
            // Each result must be read before the next clipLine call overwrites it.
            MapNavigator.clipLine(sx, sy, halfWidth, halfHeight, 0, 0, viewWidth, viewHeight);
            short tipX = MapNavigator.clipX1;
            short tipY = MapNavigator.clipY1;
            MapNavigator.clipLine(sx, sy, halfWidth, halfHeight, 5, 5, viewWidth - 5, viewHeight - 5);
            short baseX = MapNavigator.clipX1;
            short baseY = MapNavigator.clipY1;
            int dx = tipX - baseX;
            int dy = tipY - baseY;
            graphics.setColor(color);
            // The base line is perpendicular to the tip direction, and the two sides join its ends
            // to the tip.
            graphics.drawLine(baseX - dy, baseY + dx, baseX + dy, baseY - dx);
            graphics.drawLine(baseX - dy, baseY + dx, tipX, tipY);
            graphics.drawLine(tipX, tipY, baseX + dy, baseY - dx);
            if (MapCanvas2.showDistance || text != null) {
                int off = 0;
                int len = 0;
                if (MapCanvas2.showDistance) {
                    // Writes the map distance from the tip's map position to the target into
                    // textBuffer. bufPos and bufLen mark the written slice.
                    MapNavigator.writeDistanceKm(tipX * MapCanvas2.zoom + MapCanvas2.centerX - x, (MapCanvas2.viewHeight - tipY) * MapCanvas2.zoom + MapCanvas2.centerY - y, MapCanvas2.textBuffer);
                    off = MapNavigator.bufPos;
                    len = MapNavigator.bufLen;
                }
                if (text != null) {
                    // Extra text follows after one space, so the distance text, the space and the
                    // extra text must fit in the 128-char buffer.
                    MapCanvas2.textBuffer[off + len] = ' ';
                    System.arraycopy(text, 0, MapCanvas2.textBuffer, off + len + 1, text.length);
                    len = len + text.length + 1;
                }
                int charsWidth = font.charsWidth(MapCanvas2.textBuffer, off, len);
                int h = font.getHeight();
                graphics.setColor(16777215);
                // The white box and the text are placed toward the screen inside. A tip at the
                // right edge (dx > 0) anchors the text at its right end.
                graphics.fillRect(baseX - (dx > 0 ? charsWidth : 0), baseY - (dy > 0 ? h : 0), charsWidth, h);
                graphics.setColor(color);
                graphics.drawChars(MapCanvas2.textBuffer, off, len, baseX, baseY - 1, (dy > 0 ? Graphics.BASELINE : Graphics.TOP) | (dx > 0 ? Graphics.RIGHT : Graphics.LEFT));
            }
        }
    }   // end drawSelectionArrow

    /**
     * Labels are drawn only below zoom 3, across all four groups. selectedId highlights the labels
     * of one street.
     */
    private void drawLabels(Graphics graphics, int selectedId) {
        if (zoom < 3) {
            for (int group = 0; group < 4; ++group) {
                for (int index = 0; index < labelCounts[group]; ++index) {
                    drawLabel(graphics, selectedId, group, index, false);
                }
            }
        }
    }

    /**
     * labelId selects highlighting, and also forces the label to show when the -4 layer is off.
     * boxed draws a framed box instead of a shadow.
     */
    private void drawLabel(Graphics graphics, int labelId, int group, int index, boolean boxed) {
        short x = labelX[group][index];
        short y = labelY[group][index];
        // Only labels strictly inside the view bounds from the last render are drawn.
        if (x > viewMinX && x < viewMaxX && y > viewMinY && y < viewMaxY) {
            short id = labelStreets[group][index];
            short offset = labelOffsets[group][index];
            char[] chars = textBuffer;
            int len;
            int start;
            // a negative offset is a number to print instead of a name
            if (offset < 0) {
                MapNavigator.writeInt(-offset, textBuffer);
                start = MapNavigator.bufPos;
                len = MapNavigator.bufLen;
            } else {
                // Example: offset 0x3010 gives length 3 starting at char 16. Bits 12-14 allow
                // lengths up to 7.
                len = offset >> 12;
                start = offset & 4095;
                chars = classText[group];
                if (group > 0) {
                    // Later groups store consecutive starts, so each length is the gap to the next
                    // entry, which needs one entry past the last label.
                    len = labelOffsets[group][index + 1] - labelOffsets[group][index];
                }
            }
            int px = (x - centerX) / zoom;
            int py = viewHeight - (y - centerY) / zoom + 2;
            // A label is shown when its street is the highlighted one or the label layer is on.
            if (labelId == id || isLayerEnabled(-4)) {
                graphics.setColor(palette[colorOffset]);
                // The box is the text width plus 3, centred on the label point with one extra
                // pixel to the left.
                if (boxed) {
                    int pad;
                    int w;
                    int pad2 = (pad = (w = font.charsWidth(chars, start, len) + 3) >> 1) + 1;
                    int h = font.getHeight();
                    graphics.fillRect(px - pad2, py - h, w, h + 1);
                    graphics.setColor(49407);
                    graphics.drawRect(px - pad2, py - h, w, h + 1);
                } else {
                    // Draws a one-pixel shadow in the background colour, then the text in teal for
                    // the selected street or grey-blue otherwise.
                    graphics.drawChars(chars, start, len, px + 1, py + 1, Graphics.BASELINE | Graphics.HCENTER);
                    graphics.setColor(id == selectedItem ? 44941 : 9418426);
                }
                graphics.drawChars(chars, start, len, px, py, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
    }

    private void drawObjects(Graphics graphics) {
        // Objects are drawn only below zoom 12.
        if (zoom < 12) {
            for (int group = 0; group < 4; ++group) {
                for (int index = 0; index < objectCounts[group]; ++index) {
                    drawObject(graphics, group, index, 0);
                }
            }
        }
    }

    /**
     * mode 0 is the normal map pass, 1 a selected object and 2 a picked one.
     */
    private void drawObject(Graphics graphics, int group, int index, int mode) {
        short x = objectX[group][index];
        short y = objectY[group][index];
        short type;
        // An object is drawn only if the layer of its root category is enabled and it lies strictly
        // inside the view.
        if (!isLayerEnabled(MapNavigator.findRoot(type = objectCategories[group][index])) || x <= viewMinX || x >= viewMaxX || y <= viewMinY || y >= viewMaxY) {
            return;
        }
        int px = (x - centerX) / zoom;
        int py = viewHeight - (y - centerY) / zoom;
        // Only map-pass objects (mode 0) become touch-pickable.
        if (visibleCount < 250 && mode == 0) {
            // Stored as 4 << 24 | group << 16 | index, the form that the touch pick in mode 3
            // decodes.
            visibleIds[visibleCount++] = index | group << 16 | (4 << 24);
        }
        // By default the text is the category's short name from the shared pool in classText[1].
        char[] chars = classText[1];
        int nameStart = categoryTextStart[type];
        int nameEnd = categoryTextStart[type + 1];
        boolean noName = nameStart == nameEnd;
        // The short type name is shown by default. The object's own name is used below zoom 3, for
        // selected objects or categories without a name up to zoom 7, and always in mode 2.
        if (zoom < 3 || ((mode == 1 || noName) && zoom <= 7) || mode == 2) {
            chars = classText[group];
            nameStart = objectNameStart[group][index];
            nameEnd = objectNameStart[group][index + 1];
        }
        int w;
        int pad;
        // The box is the text width plus 3. pad2 is the left offset of a centred box.
        int pad2 = (pad = (w = font.charsWidth(chars, nameStart, nameEnd - nameStart) + 3) >> 1) + 1;
        int anchor = 1;
        // The anchor values are the Graphics constants HCENTER (1), LEFT (4) and RIGHT (8). pad2
        // moves the box to match, so it starts at the point or ends at it.
        if ((categoryFlags[type] & 24) == 8) {
            anchor = 4;
            pad2 = 0;
        } else if ((categoryFlags[type] & 24) == 16) {
            anchor = 8;
            pad2 = w;
        }
        int fillColor = palette[colorOffset];
        int textColor = categoryColors[type];
        int markerColor = textColor;
        // Selected (1) and picked (2) objects swap fill and text colours.
        if (mode != 0) {
            fillColor = textColor;
            textColor = palette[colorOffset];
        }
        // Selected and picked objects still draw from zoom 12 up, but normal map objects stop
        // here.
        if (zoom >= 12 && mode == 0) {
            return;
        }
        if (nameStart != nameEnd) {
            int h = font.getHeight() + 1;
            int top = py - (h >> 1);
            graphics.setColor(fillColor);
            graphics.fillRect(px - pad2, top, w, h);
            // The category-coloured frame is drawn only when the category has a short name, which
            // is tested before the text may have been swapped for the object's own name.
            if (!noName) {
                graphics.setColor(categoryColors[type]);
                graphics.drawRect(px - pad2, top, w, h);
            }
            if (mode == 2) {
                graphics.setColor(49407);
                graphics.drawRect(px - pad2, top, w, h);
            }
            graphics.setColor(textColor);
            graphics.drawChars(chars, nameStart, nameEnd - nameStart, px, top + 2, Graphics.TOP | anchor);
        } else {
            // Without text, a 4 px square marks the object; a selected object also gets an 8 px frame.
            graphics.setColor(markerColor);
            graphics.fillRect(px - 2, py - 2, 4, 4);
            if (mode == 1) {
                graphics.drawRect(px - 4, py - 4, 8, 8);
            }
        }
    }   // end drawObject

    /**
     * Points are drawn below zoom 6 when layer -5 is on, each as a 4-pixel square with its number.
     */
    private void drawPoints(Graphics graphics) {
        if (zoom >= 6 || !isLayerEnabled(-5)) return;
        graphics.setColor(8323247);
        // Numbers count only the points drawn in this view, in array order. Only the first nine
        // get a digit.
        int num = 1;
        for (int k = 0; k < pointCount; ++k) {
            int back;
            short raw = pointNodes[k];
            // back is 1 when bit 14 is clear, and it mirrors the anchor choice below.
            back = (raw & 16384) == 0 ? 1 : 0;
            short node = (short) (raw & 16383);
            short nx = nodeX[node];
            short ny = nodeY[node];
            if (nx <= viewMinX || nx >= viewMaxX || ny <= viewMinY || ny >= viewMaxY) continue;
            byte dx = labelDx[k];
            byte dy = labelDy[k];
            int ax = nx + dx;
            int ay = ny + dy;
            int px = (ax - centerX) / zoom - 2;
            int py = viewHeight - (ay - centerY) / zoom - 2;
            // The number goes on the side given by the offset direction and the flag. Example: dx
            // > 0 with back 1 anchors at TOP, and dx > 0 with back 0 anchors at BOTTOM.
            int anchorV = dx > 0 && back != 0 || dx < 0 && !(back != 0) ? Graphics.TOP : Graphics.BOTTOM;
            int anchorH = dy > 0 && back != 0 || dy < 0 && !(back != 0) ? Graphics.LEFT : Graphics.RIGHT;
            // Records which points were drawn in this render.
            pointDrawn[k] = 1;
            graphics.fillRect(px, py, 4, 4);
            if (num < 10) {
                graphics.drawChar((char) (num + '0'), px + 2, py + 2, anchorH | anchorV);
            }
            ++num;
        }
    }

    /**
     * Returns -1 when the name was drawn and 0 when the line is too short on screen, off screen or
     * its layer is off.
     */
    private int drawStreetName(Graphics graphics, int line) {
        char[] chars = textBuffer;
        short raw = streetNameIds[line];
        // The high byte of the name id selects the name region and the low byte the entry within
        // it.
        int region = raw >> 8;
        int idx = raw & 255;
        // Two padding spaces are added around the name, so the name must be at most 126 chars for
        // the 128-char buffers.
        int textLen = nameOffsets[region][idx + 1] - nameOffsets[region][idx] + 2;
        System.arraycopy(nameChars[region], nameOffsets[region][idx], chars, 1, textLen - 2);
        chars[0] = '\u0020';
        chars[textLen - 1] = '\u0020';
        // lineH is the pixel budget per character. area is the on-screen length the line needs
        // before the name is placed.
        int lineH = zoom > 9 ? 8 : 7;
        if (midlet.settings[5] == 0) lineH += 2;
        int area = lineH * textLen;
        int count = 0;
        int first = streetStart[line];
        int end = streetStart[line + 1];
        int px0 = 0;
        int py0 = 0;
        // collect the on-screen part of the line
        for (int ni = first; ni < end && count < 120; ++ni) {
            short n1 = (short) (streetNodes[ni] & 16383);
            short nx1 = (short) ((nodeX[n1] - centerX) / zoom);
            // Y here counts upward from the bottom of the view. It is flipped to screen Y only
            // when each character is drawn.
            short ny1 = (short) ((nodeY[n1] - centerY) / zoom);
            if (ni > first) {
                byte clip;
                // A result of 2 drops the segment. Otherwise its clipped ends are appended, so
                // joined segments add a repeated point of zero length.
                if ((clip = MapNavigator.clipLine(px0, py0, nx1, ny1, 0, 0, viewWidth, viewHeight)) != 2) {
                    tmpX[count] = MapNavigator.clipX1;
                    tmpY[count] = MapNavigator.clipY1;
                    ++count;
                    tmpX[count] = MapNavigator.clipX2;
                    tmpY[count] = MapNavigator.clipY2;
                    ++count;
                    // Collection stops at the first segment that leaves the screen, so only the
                    // first visible stretch carries the name.
                    if (nx1 < 0 || nx1 > viewWidth || ny1 < 0 || ny1 > viewHeight) break;
                }
            }
            px0 = nx1;
            py0 = ny1;
        }
        if (count < 2) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < count - 1; ++i) {
            // Example: a 4-letter name gives textLen 6. With lineH 9 that makes area 54, so a line
            // with less than 54 pixels of Manhattan length on screen gets no name.
            total += MapNavigator.manhattan(tmpX[i] - tmpX[i + 1], tmpY[i] - tmpY[i + 1]);
        }
        if (total < area) {
            return 0;
        }
        int spanX = tmpX[count - 1] - tmpX[0];
        int spanY = tmpY[count - 1] - tmpY[0];
        // reverse the text when the line runs right to left
        if (spanX < 0) {
            for (int i = 0; i < textLen; ++i) {
                tmpChars[i] = chars[textLen - i - 1];
            }
            for (int i = 0; i < textLen; ++i) {
                chars[i] = tmpChars[i];
            }
        }
        int spacing;
        // Spacing is in quarter pixels and capped at 1.5 * lineH pixels. Example: total 120 and
        // textLen 6 give 480 / 5 = 96, and with lineH 9 the cap of 54 applies, so characters are
        // 13.5 pixels apart.
        if ((spacing = (total << 2) / (textLen - 1)) > lineH * 6) {
            spacing = lineH * 6;
        }
        int walked = 0;
        int segLen = 0;
        short x0 = 0;
        short y0 = 0;
        short x1 = 0;
        short y1 = 0;
        boolean horizontal = Math.abs(spanX) > Math.abs(spanY);
        // Mostly horizontal lines need layer -1 and mostly vertical lines need layer -2.
        if (!(isLayerEnabled(-1) && horizontal) && !(isLayerEnabled(-2) && !horizontal)) {
            return 0;
        }
        // Marks the line as labelled, so renderMap records it as a touch pick candidate at any
        // zoom.
        streetDrawn[line] = -1;
        // The selected street's name is green. Others use the horizontal or vertical colour.
        int color = (raw | (2 << 24)) == selectedCode ? 48896 : (horizontal ? 12336 : 8388736);
        GlyphFont font = horizontal ? horizontalFont : verticalFont;
        int seg = 0;
        for (int ch = 0; ch < textLen; ++ch) {
            // Advances along the collected points until the distance walked reaches this
            // character's position.
            while (walked < ch * spacing >> 2 && seg < count - 1) {
                x0 = tmpX[seg];
                x1 = tmpX[seg + 1];
                y0 = tmpY[seg];
                y1 = tmpY[seg + 1];
                segLen = MapNavigator.manhattan(x1 - x0, y1 - y0);
                walked += segLen;
                ++seg;
            }
            int cx;
            int cy;
            // Short segments place the character at their midpoint. Longer ones interpolate back
            // from the segment end by the overshoot.
            if (segLen < 10) {
                cx = x0 + x1 >> 1;
                cy = y0 + y1 >> 1;
            } else {
                cx = x1 - ((walked - (ch * spacing >> 2)) * (x1 - x0) / segLen);
                cy = y1 - ((walked - (ch * spacing >> 2)) * (y1 - y0) / segLen);
            }
            // Converts the upward Y used during collection into screen Y.
            int sy = viewHeight - cy;
            graphics.setColor(palette[colorOffset]);
            graphics.setColor(color);
            font.drawChar(graphics, chars[ch], cx, sy);
        }
        return -1;
    }

    /**
     * Each record has its bounding box in slots 0-3, flags in 4, edge and fill RGB in 5-10, and
     * the first vertex in 11-12. Delta pairs follow up to the record length in lengths[p].
     */
    final void drawPolylines(Graphics graphics, short[] data, short[] lengths, int count) {
        int offset = 0;
        for (int p = 0; p < count; ++p) {
            short x0 = data[offset];
            short y0 = data[offset + 1];
            short w = data[offset + 2];
            short h = data[offset + 3];
            // Slots 0-1 are the box's upper corner and 2-3 its extent, so x1/y1 is the lower
            // corner that vertices are measured from.
            int x1 = x0 - w;
            int y1 = y0 - h;
            // Shapes no larger than one pixel in either direction, or outside the view, are
            // skipped.
            if (w > zoom && h > zoom && x0 + w >= viewMinX && y0 + h >= viewMinY && x1 <= viewMaxX && y1 <= viewMaxY) {
                // Flag bit 0 draws the edges and bit 1 collects the vertices for an area fill.
                short flags = data[offset + 4];
                int fr = data[offset + 5];
                int fg = data[offset + 6];
                int fb = data[offset + 7];
                int lr = data[offset + 8];
                int lg = data[offset + 9];
                int lb = data[offset + 10];
                graphics.setColor(fr, fg, fb);
                int px = data[offset + 11] + x1;
                int py = data[offset + 12] + y1;
                boolean outline;
                int[] xs = null;
                int[] ys = null;
                if ((outline = (flags & 2) > 0)) {
                    // Example: a record of length 19 has the first vertex plus three deltas at
                    // slots 13, 15 and 17, giving (19 - 11) / 2 = 4 vertices.
                    xs = new int[(lengths[p] - 11) / 2];
                    ys = new int[(lengths[p] - 11) / 2];
                    xs[0] = toPixelX(px);
                    ys[0] = toPixelY(py);
                }
                // Each delta is added to the previous vertex, so vertices are relative to one
                // another and not to the box.
                for (int pos = 13, vertex = 1; pos < lengths[p]; pos += 2, ++vertex) {
                    int nx = data[offset + pos] + px;
                    int ny = data[offset + pos + 1] + py;
                    if (outline) {
                        xs[vertex] = toPixelX(nx);
                        ys[vertex] = toPixelY(ny);
                    }
                    if ((flags & 1) > 0) {
                        graphics.drawLine((px - centerX) / zoom, viewHeight - (py - centerY) / zoom, (nx - centerX) / zoom, viewHeight - (ny - centerY) / zoom);
                    }
                    px = nx;
                    py = ny;
                }
                // The fill is applied after the edges and only when midlet.enableAreaFill is set.
                if (outline && midlet.enableAreaFill) {
                    graphics.setColor(lr, lg, lb);
                    Triangulator.fillPolygon(graphics, xs, ys);
                }
            }
            // The offset moves by the record length even for skipped shapes, so records stay
            // aligned.
            offset += lengths[p];
        }
    }   // end drawPolylines

    final void setViewport(int minX, int minY, int maxX, int maxY, int minZoom2, boolean force) {
        // Applies only when forced, or when not in listGroup 1 with autoCenter on. autoCenter is set
        // again afterwards, so a pick suppresses a single automatic reframe. Example: a 3000-unit
        // wide box in a 240 px view gives zoom 12.
        if ( force || listGroup != 1 && autoCenter) {
            if (minX < 0) minX = 0;
            if (minY < 0) minY = 0;
            if (maxX > mapWidth) maxX = mapWidth;
            if (maxY > mapHeight) maxY = mapHeight;
            centerX = (minX + maxX) >> 1;
            centerY = (minY + maxY) >> 1;
            // A box smaller than the view gives 0 here, which the minZoom2 floor then raises.
            zoom = Math.max(Math.abs(maxY - minY) / viewHeight, Math.abs(maxX - minX) / viewWidth);
            if (zoom < minZoom2) zoom = minZoom2;
            repaint();
        }
        autoCenter = true;
    }   //setViewport()

    /**
     * Valid only while the centre holds the lower-left corner, that is during paint and renderMap.
     */
    static final int toPixelX(int x) {
        return (x - centerX) / zoom;
    }
    static final int toPixelY(int y) {
        return viewHeight - (y - centerY) / zoom;
    }
    /**
     * For use outside paint, where the centre is the view middle. Example: zoom 4, halfWidth 120
     * and centerX 5000 map x = 5000 to pixel (5000 - 4520) / 4 = 120.
     */
    static final int toViewPixelX(int x) {
        return (x - (centerX - halfWidth  * zoom)) / zoom;
    }
    static final int toViewPixelY(int y) {
        return viewHeight - (y - (centerY - halfHeight* zoom)) / zoom;
    }
    /**
     * Inverse of toViewPixelX and toViewPixelY, up to the rounding of the integer division.
     */
    static final int fromViewPixelX(int px) {
        return px * zoom + (centerX -  halfWidth *zoom);
    }
    static final int fromViewPixelY(int py) {
        return (viewHeight - py) * zoom + (centerY - halfHeight *zoom);
    }
}
