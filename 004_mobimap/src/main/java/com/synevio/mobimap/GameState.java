/*
 * Draws a scrollable street map on an MIDP Canvas and handles the keys that pan it, zoom it and
 * open other screens. All map data and view state sit in static arrays and fields that other code
 * fills and reads directly; the map arrays must be loaded before init, which sizes its buffers
 * from streetCount and pointCount. keyPressed changes the view or layer flags and then asks for a
 * repaint. paint moves viewX/viewY from the screen centre to the bottom-left corner and derives
 * the clip box in map units. It then draws polylines, graph edges, the highlighted street, street
 * names, labels, objects and points, collects the ids of visible names, moves the view back and
 * draws a scale ruler. Map y grows upward, so every screen y is screenHeight minus the scaled map
 * offset.
 */
package com.synevio.mobimap;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Because every map and view field is static, the constructor and init of a newer instance
 * overwrite what an older one set.
 */
class GameState extends Canvas {
    
    /**
     * Number of nodes; edgeStart is read at i + 1, so it needs nodeCount + 1 entries.
     */
    static int nodeCount;
    static int streetNameCount;
    static int streetCount;
    static int maxPageChars;
    static int pointCount;
    static int pointStepCount;
    static int pointNameCount;
    static int kindCount;
    static int categoryCount;

    /**
     * One count per label class, CLASS_COUNT entries, bounding the inner loop of drawLabels.
     */
    static int[] labelCounts;
    
    /**
     * Object count for each of the four groups indexed by the first dimension of objectX and
     * related arrays.
     */
    static short[] objectCounts;
    static short[] textLengths;
    static short[] polylineCounts;
    
    /**
     * Node coordinates in map units with y growing upward. paint stops its scan once y passes
     * clipMaxY + 1000, so nodes must be stored in ascending y.
     */
    static short[] nodeX;
    static short[] nodeY;

    /**
     * Adjacency offsets: the outgoing edges of node i occupy edgeStart[i] up to edgeStart[i+1] - 1
     * in edgeTargets and edgeStreets.
     */
    static short[] edgeStart;
    static short[] inEdgeStart;
    /**
     * Index of the first node in each 256-unit band of y, letting paint start its scan near
     * clipMinY.
     */
    static short[] rowStarts;
    static short[] edgeTargets;
    static short[] inEdgeSources;
    /**
     * Street index of each edge, used to look up streetClass and to count drawn segments in
     * streetDrawn.
     */
    static short[] edgeStreets;
    
    /**
     * Street i walks the nodes in streetNodes from streetStart[i] to streetStart[i+1] - 1, so this
     * array needs streetCount + 1 entries.
     */
    static short[] streetStart;
    static short[] streetNodes;
    /**
     * The high byte of a name id selects the inner array and the low byte the entry; the name
     * spans nameOffsets[v][w] to nameOffsets[v][w+1] in nameChars[v].
     */
    static short[][] nameOffsets;
    static char[][] nameChars;
    
    /**
     * Street width class, compared against the zoom to decide whether plain edges show and whether
     * major edges stay forced at scale 40 and above.
     */
    static byte[] streetClass;
    /**
     * Packed name id per street, split into array and entry by drawStreetName and tagged for
     * visibleIds.
     */
    static short[] streetNameIds;
    
    /**
     * Label positions, street ids and text offsets, each indexed by label class and then by label.
     */
    static short[][] labelX;
    static short[][] labelY;
    static short[][] labelStreets;
    static short[][] labelOffsets;
    
    /**
     * Signed offset in map units from a point's node to where its marker is drawn.
     */
    static byte[] pointDx;
    static byte[] pointDy;
    /**
     * Low 14 bits index a node; bit 0x4000 flips the side on which the point's digit is anchored.
     */
    static short[] pointNodes;
    static short[] pointSteps;
    static short[] pointStepStart;
    
    static short[] pointNameStart;
    static byte[] pointNameKinds;
    
    static String[] kindNames;
    /**
     * Ink colour per category, also used for the frame of an object's text box.
     */
    static int[] categoryColors;

    static short[] categoryNameStart;
    /**
     * Category text runs from categoryTextStart[s] to categoryTextStart[s+1] in classText[1];
     * equal neighbours mean the category has no text.
     */
    static short[] categoryTextStart;
    static short[] categoryParent;
    /**
     * Bits 8 and 16, masked with 24, choose how an object's text box is aligned to its position.
     */
    static short[] categoryFlags;

    /**
     * Object data indexed by group and object; objectNameStart needs one entry past each group's
     * last object, because drawObject reads j + 1.
     */
    static short[][] objectX;
    static short[][] objectY;
    static short[][] objectCategories;
    static short[][] objectNameStart;
    static short[][] objectServerIds;

    static char[][] classText;
    /**
     * Polyline packets per layer; drawPolylines describes the layout of each packet.
     */
    static short[][] polylineData;
    static short[][] polylineLengths;

    static int serverClass;
    static final int CLASS_COUNT = 4;
    static final int minStep = 3;

    /**
     * Screen points of the clipped street pieces in drawStreetName. Collection stops once 120 are
     * held, and each step adds two, so at most 121 of the 128 slots are used.
     */
    private static short[] xBuf;
    
    private static short[] yBuf;
    
    /**
     * Per-paint state of each street: 0 not drawn, a positive count of drawn segments capped at
     * 127, or -1 once drawStreetName has laid out its name.
     */
    private static byte[] streetDrawn;
    
    /**
     * Set to 1 for each point whose node lay inside the clip box during the latest paint.
     */
    static byte[] pointDrawn;
    
    /**
     * Both text buffers hold 128 chars, so a street name plus its two padding spaces must fit in
     * 128.
     */
    private static char[] reverseBuf;
    
    private static char[] textBuf;
    
    /**
     * listCategories and listVisible are values for listGroup, while kindStreet and kindObject are
     * values for selectedKind.
     */
    static final byte listCategories = 0;
    static final byte listVisible = 1;
    static final byte kindStreet = 2;
    static final byte modeThree = 3;
    static final byte kindObject = 4;
    
    
    /**
     * Index 0 shows mostly horizontal street names, 1 mostly vertical ones, 2 objects, 3 labels of
     * unselected streets and 4 points.
     */
    static boolean[] layerEnabled = new boolean[] {true, true, true, false, false};
    
    /**
     * Tagged ids of what was visible in the latest paint: street names as name id | 0x2000000,
     * objects as index | group << 16 | 0x4000000.
     */
    static int[] visibleIds;
    static short visibleCount;

    static final int stateIdle = 0;
    static final int stateA = 1;
    static final int stateB = 2;
    
    static final int anchorBottom = 64;
    
    /**
     * Two schemes of COLORS_PER_SCHEME colours each, read at colorOffset: background, then plain
     * edge, then major edge.
     */
    private static int[] palette = new int[] {
        0xFFFFFF, 0xCFCFCF, 0x7F7F7F, 0xE0D090, 0xF8E4D4, 0xFFFFFF
    };
    
    /**
     * Outside paint this is the map point at the screen centre; paint moves it to the bottom-left
     * corner while drawing and then restores it.
     */
    static int viewX;
    static int viewY;
    /**
     * Map units per screen pixel; every drawing step divides by it, so it must stay at least 1.
     */
    static int scale;
    
    static final int COLORS_PER_SCHEME = 3;
    static int colorOffset = 0;
    
    private static final int colorHorizontalName = 0x3030;
    private static final int colorVerticalName = 0x800080;
    private static final int colorSelectedName = 0xBF00;
    private static final int colorSelectedStreet = 0xFF7F;

    static int screenWidth;
    static int screenHeight;
    static int halfWidth;
    static int halfHeight;

    static int mapWidth;
    static int mapHeight;

    /**
     * Meters per map unit at scale 1. The ruler divides by it, so it must be nonzero.
     */
    static short metersPerPixel;
    
    /**
     * Visible map box in map units, computed at the start of each paint and read by all the
     * drawing helpers.
     */
    static int clipMinX;
    static int clipMinY;
    static int clipMaxX;
    static int clipMaxY;
    
    /**
     * View given to the constructor, kept apart from the moving viewX, viewY and scale.
     */
    static int homeX; 
    static int homeY;
    static int homeScale;


    msrt midlet;

    /**
     * Cleared when the canvas is hidden or its buffers are released; paint draws nothing while it
     * is false.
     */
    private boolean active;
    /**
     * Set by key handling and init and cleared at the end of paint, so a repaint without a change
     * since draws nothing.
     */
    private boolean needsRepaint;
    
    static int[] listEntries;

    /**
     * Map point that the off-screen selection arrow points at; for a selected street, paint sets
     * it to the street node nearest the view centre.
     */
    static int targetX;
    static int targetY;
    
    static boolean autoCenter;
    
    /**
     * Asks the next paint to print the distance beside the selection arrow; paint clears it every
     * time.
     */
    static boolean showDistance;

    static int resultCount;
    /**
     * Compared with street name ids in drawStreetName and with label street ids in drawLabels.
     */
    static int selectedStreet; 
    /**
     * Packed as group << 16 | index, matching the object ids in visibleIds; -1 when nothing is
     * selected.
     */
    static int selectedObject;   
    
    static int selectedKind;   
    
    /**
     * Street indexes that paint highlights when selectedKind is kindStreet; init allocates room
     * for 20.
     */
    static int[] selectedStreets;
    static int selectedStreetCount;
    static int listGroup; 
    static int[] resultIds;  
    
    static int parentEntry;
    
    static final int listCapacity = 35;
    
    private int[] hitBuf;   

    /**
     * Time of the latest '0' press, used to let zeroPrefix expire.
     */
    long lastKeyTime;
    boolean zeroPrefix;

    private Font font;

    /**
     * The constructor stores the start view as both the current view and home, links
     * RequestSession to the midlet and this canvas, and clears the selection; buffers are
     * allocated only by init.
     */
    public GameState(msrt m, int vx, int vy, int sc)
    {
        midlet = m;
        viewX = vx;
        homeX = vx;
        viewY = vy;
        homeY = vy;
        scale = sc;
        homeScale = sc;

        RequestSession.midlet = m;
        RequestSession.state = this;

        serverClass = 3;
        selectedStreet = -1;
        
        selectedObject = -1;
        selectedKind = -1;
        autoCenter = true;
        
        resultCount = 0;

    }

    /**
     * init must run after the map arrays are loaded and before the first paint, because paint uses
     * the buffers and half-screen sizes that it sets up.
     */
    public void init() 
    {

        screenWidth = getWidth();
        screenHeight = getHeight();

        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;

        midlet.attachLayerGroup();

        xBuf = new short[128];
        yBuf = new short[128];
        // Buffers are sized from streetCount and pointCount, so map data must be loaded before init
        // runs. streetDrawn gets one spare slot.
        streetDrawn = new byte[streetCount + 1];
        pointDrawn = new byte[pointCount];
        reverseBuf = new char[128];
        textBuf = new char[128];
        
        selectedStreets = new int[20];
        resultIds = new int[35];
        
        listGroup = listCategories;
        
        visibleIds = new int[listCapacity];
        listEntries = new int[listCapacity];
        
        active = true;
        needsRepaint = true;
    }
    
    /**
     * Saves the current view through the midlet, stops painting and drops most map arrays so that
     * System.gc can reclaim them.
     */
    public void releaseBuffers() {
        midlet.saveView(viewX, viewY, scale);

        active = false;

        edgeStart = null;
        nodeY = null;
        nodeX = null;
        edgeStreets = null;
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
        pointDy = null;
        pointDx = null;
        kindNames = null;
        classText = null;

        System.gc();
    }


    
    /**
     * Digit keys give digit 0 to 9; '#' and '*' give negative values, so they never pass the digit
     * range tests.
     */
    protected void keyPressed(int key) {
        int action = super.getGameAction(key);
        int digit = key - 48;
        // Set to 0 whenever another screen is shown or a prefix is pending, so no repaint is
        // requested then.
        int dispatch = 1;
        
        long now = new Date().getTime();
        // a pending '0' prefix expires after three seconds
        if (now > lastKeyTime + 3000) zeroPrefix = false;
        
        // A key pressed within three seconds after '0' picks a secondary command. '0' toggles
        // points, a digit shows a point description, '#' opens the results list (group 2), and '*'
        // shows distance text on the next paint.
        if (zeroPrefix)
        {
            zeroPrefix = false;
            
            if (digit == 0) layerEnabled[4] = !layerEnabled[4];
            else if (digit >= 0 && digit <= 9)
            {
                String message = RequestSession.describePoint(digit);
                if (message != "") midlet.showAlert(11, message);
            }
            else if (key == '#') {
                listGroup = 2;
                RequestSession.openedFromList = false;
                RequestSession.showList();
                dispatch = 0;
            }
            else if (key == '*') {
                showDistance = true;
            }
        }
        else
        {
            switch (key) {
                // Zooms out by one below 8 and by half above, e.g. 8, 12, 18, 27, 40, 60, 90;
                // growth stops once scale reaches 70 or more.
                case '1':
                    if (scale < 8) scale++;
                    else if (scale < 70) scale = scale * 3 / 2;
                    break;
                // Zooms in by a third from 8 upward and by one below, e.g. 90, 60, 40, 26, 17, 11,
                // 7, then down to 1.
                case '3':
                    if (scale > 1) {
                        if (scale < 8) scale--;
                        else scale = scale * 2 / 3;
                    }
                    break;
                case '5': {
                    // Each press cycles the two street-label layers through (on,on), (on,off),
                    // (off,on), (off,off) and back.
                    boolean c = layerEnabled[0], p = !layerEnabled[1];
                    if (p) c = !c;
                    layerEnabled[0] = c;
                    layerEnabled[1] = p;
                }
                    break;
                case '7':
                    listGroup = listCategories;
                    RequestSession.showList();
                    dispatch = 0;
                    break;
                case '9':
                    midlet.display.setCurrent(midlet.overview);
                    break;
                case '*':
                    midlet.showSearch();
                    dispatch = 0;
                    break;
                case '#':
                    listGroup = listVisible;
                    RequestSession.openedFromList = false;
                    RequestSession.showList();
                    dispatch = 0;
                    break;
                case '0':
                    zeroPrefix = true;
                    lastKeyTime = now;
                    dispatch = 0;
                    break;
                // Of the digits 1 to 8 only 2, 4, 6 and 8 reach this branch; they pan a fifth of
                // the screen, while other keys pan a third. E.g. width 120 at scale 10 with step 5
                // moves 240 map units.
                default: {
                    int step;
                    if (digit > 0 && digit < 9) step = 5;
                    else step = 3;
                    switch (action) {
                        case Canvas.LEFT:
                            if (viewX > 0) viewX -= screenWidth * scale / step;
                            break;
                        case Canvas.RIGHT:
                            if (viewX < mapWidth) viewX += screenWidth * scale / step;
                            break;
                        // Up raises viewY, because map y grows toward the top of the screen.
                        case Canvas.UP:
                            if (viewY < mapHeight) viewY += screenHeight * scale / step;
                            break;
                        case Canvas.DOWN:
                            if (viewY > 0) viewY -= screenHeight * scale / step;
                            break;
                        // Any key without a pan action opens the main menu instead of redrawing.
                        default:
                            midlet.display.setCurrent(midlet.mainMenu);
                            dispatch = 0;
                            break;
                    }
                }
            }
        }
        needsRepaint = true;
        if (dispatch != 0) repaint();
    }

    

    /**
     * Centres on the map and picks the smallest integer scale that fits both axes, capped at 70.
     * E.g. width 5000 on 176 pixels gives (5000 + 175) / 176 = 29. It does not repaint.
     */
    public void fitToView() {
        viewX = mapWidth >> 1;
        viewY = mapHeight >> 1;
        int xScale = (mapWidth + screenWidth - 1) / screenWidth;
        int yScale = (mapHeight + screenHeight - 1) / screenHeight;
        scale = xScale > yScale ? xScale : yScale;
        if (scale > 70) scale = 70;
    }

    /**
     * Re-enables painting after the canvas becomes visible again and forces a full redraw.
     */
    protected void showNotify() {
        if (!active) {
            active = true;
            needsRepaint = true;
        }
    }

    protected void hideNotify() { active = false; }
    

    /**
     * The order matters: the view shift must come before the clip box, and the edge pass fills
     * streetDrawn before names are placed. drawStreetName sets -1 before the visible-id pass, and
     * the view is restored before the ruler is drawn.
     */
    protected void paint(Graphics g) {

        if (!active || !needsRepaint) return;
        // settings[8] picks a small or medium system font, and the font is fetched again on each
        // paint.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, midlet.settings[8] == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        visibleCount = 0;

        // Detail setting that widens the range of zooms at which plain edges stay visible.
        int detailShift = midlet.settings[4];

        g.setColor(palette[colorOffset]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        
        // Turns the centre into the bottom-left corner, e.g. centre 5000 with half width 60 at
        // scale 10 gives corner 4400.
        viewX -= halfWidth * scale;
        viewY -= halfHeight * scale;
        
        clipMinX = viewX;
        clipMinY = viewY;
        if (clipMinY < 0) clipMinY = 0;
        clipMaxX = screenWidth * scale + viewX;
        clipMaxY = screenHeight * scale + viewY;
        

        // Polyline layer 0 shows below scale 25 and layer 2, when present, below scale 3.
        if (scale < 25) drawPolylines(g, polylineData[0], polylineLengths[0], polylineCounts[0]);

        if (scale < 3 && polylineData[2] != null) drawPolylines(g, polylineData[2], polylineLengths[2], polylineCounts[2]);
        
        // Clears the per-paint hit counters that drawStreetName and the label pass read later in
        // this paint.
        for (int i = 0; i < streetCount; i++) streetDrawn[i] = 0;
        for (int i = 0; i < pointCount; i++) pointDrawn[i] = 0;
        

        // Nodes are scanned in ascending y, starting at the 256-unit row bucket for clipMinY.
        // clipMinY was clamped to zero so this index is never negative.
        // It is held at the last row for a view above the map.
        for (int i = rowStarts[Math.min(clipMinY >> 8, rowStarts.length - 1)]; i < nodeCount; i++) {
            
            short sx = nodeX[i], sy = nodeY[i];
            short edgeBegin = edgeStart[i], edgeEnd = edgeStart[i + 1];

            // A band can begin below clipMinY, so nodes under the view are skipped one by one.
            if (sy < clipMinY) continue;
            // The 1000-unit margin keeps scanning nodes just above the view, so edges starting
            // there whose targets are not above the view are still drawn.
            if (sy > clipMaxY + 1000) break;
            
            for (short s = edgeBegin; s < edgeEnd; s++) {
                short edgeTarget = edgeTargets[s];
                boolean major = edgeTarget < 0;
                
                // Palette entries are read up to colorOffset+2, so with six colours colorOffset can
                // be at most 3.
                int color = major ? palette[colorOffset + 2] : palette[colorOffset + 1];
                // Each edgeTarget packs three fields: the sign bit marks a major edge, bits
                // 13-14 the arrow kind, and the low 13 bits the target node, so at most 8192 nodes
                // can be addressed.
                byte arrow = (byte) (edgeTarget >> 13 & 3);
                int j = edgeTarget & 0x1fff;
                short ex = nodeX[j], ey = nodeY[j];

                // Skipped when the target lies above the view or both ends fall on the same side
                // outside it; edges starting below the view were already passed over.
                if (ey > clipMaxY || sx > clipMaxX && ex > clipMaxX || sx < clipMinX && ex < clipMinX) continue;
                
                short edgeId = edgeStreets[s];

                // hides some street at lower scale
                g.setColor(color);
                // At scale 40 and above, a major edge skips the width test below only when its
                // width exceeds 12.
                if (scale >= 40) major = major && streetClass[edgeId] > 12;
                // A plain edge is drawn only when its shifted width beats the zoom. E.g. width 3
                // with detailShift 1 gives (3<<1)+1 = 7, so it shows at scale 6 and below. At scale
                // 4 and below every edge is drawn.
                if (major || (streetClass[edgeId] << detailShift) + detailShift > scale || scale <= 4) {
                    
                    // Counts drawn segments per street; a positive count later triggers that street's
                    // label.
                    if (streetDrawn[edgeId] < 127) streetDrawn[edgeId]++;
                    
                    // Map to screen, e.g. x 1500 with corner 1000 at scale 5 gives pixel 100; y is
                    // flipped by subtracting from screenHeight.
                    int x1 = (sx - viewX) / scale, y1 = screenHeight - (sy - viewY) / scale;
                    int x2 = (ex - viewX) / scale, y2 = screenHeight - (ey - viewY) / scale;
                    g.drawLine(x1, y1, x2, y2);
                   
                    // Direction arrows are drawn only at scale below 4 and only on segments longer
                    // than 15 pixels.
                    if (arrow > 0 && scale < 4) {
                        
                        int dx = x2 - x1, dy = y2 - y1;
                        int len = RequestSession.chebyshev(dx, dy);
                        if (len > 15) {
                            // Bit 1 of the arrow kind reverses the arrow along the segment.
                            int d = (arrow & 2) == 2 ? -7 : 7;
                            // (dx, dy) -> extended arrow vector
                            dx = dx * d / len;
                            dy = dy * d / len;
                            // (ax, ay) -> arrow foot vector
                            int ax = dx / 3, ay = dy / 3;
                            // (ax, ay) + (x3, y3) -> middle point of the arrow foot
                            int x3 = (x1 + x2 >> 1) - ax, y3 = (y1 + y2 >> 1) - ay;
                            // (fx1, fy1) -> one end of the arrow foot
                            // (fx2, fy2) -> other end of the arrow foot
                            int fx1 = x3 - dy, fy1 = y3 + dx, fx2 = fx1 + dx, fy2 = fy1 + dy;
                            
                            // draw the arrow
                            g.setColor(arrow == 3 ? 0xCF0000 : 0x7FFF);
                            g.drawLine(fx1, fy1, fx2, fy2);
                            if (arrow != 3) {
                                g.drawLine(fx2, fy2, fx2 - ax + ay, fy2 - ay - ax);
                                g.drawLine(fx2, fy2, fx2 - ax - ay, fy2 - ay + ax);
                            }
                        }
                    }
                }
            }
        }
        
        boolean arrowHidden = false;

        if (selectedKind == kindStreet) {
            targetX = 0;
            targetY = 0;
            // Starts at 0x7FFF, so only a node within that Chebyshev distance of the centre
            // becomes the target; otherwise the target stays at 0, 0.
            int l = 0x7FFF;

            int cmpX = clipMinX + clipMaxX >> 1;
            int cmpY = clipMinY + clipMaxY >> 1;

            for (int i = 0; i < selectedStreetCount; i++) {
                int streetIndex = selectedStreets[i];
                short edgeBegin = streetStart[streetIndex], edgeEnd = streetStart[streetIndex + 1];
                
                g.setColor(colorSelectedStreet);
                for (int k = edgeBegin; k < edgeEnd; k++) {
                    // The top two bits of a streetNodes entry are flags; only the low 14 bits index
                    // a node.
                    short pathNode = (short) (streetNodes[k] & 0x3fff);
                    short sx = nodeX[pathNode], sy = nodeY[pathNode];
                    
                    // remember the street node closest to the screen centre
                    int t = RequestSession.chebyshev(sx - cmpX, sy - cmpY);
                    if (t < l) {
                        l = t;
                        targetX = sx;
                        targetY = sy;
                    }
                    
                    // Each node is joined to the next one on the street's path; the last node only
                    // takes part in the nearest-node search.
                    if (k + 1 < edgeEnd) {
                        pathNode = (short) (streetNodes[k + 1] & 0x3fff);
                        short ex = nodeX[pathNode], ey = nodeY[pathNode];
                        if (sx > clipMaxX && ex > clipMaxX || sx < clipMinX && ex < clipMinX || sy > clipMaxY && ey > clipMaxY
                                || sy < clipMinY && ey < clipMinY) continue;
                        g.drawLine((sx - viewX) / scale, screenHeight - (sy - viewY) / scale, (ex - viewX) / scale, screenHeight - (ey - viewY) / scale);
                        // Set once any highlighted segment is on screen, so the off-screen pointer
                        // arrow is drawn only when none of the street is visible.
                        arrowHidden = true;
                    }
                }
            }
        }

        // Street 0 is never labelled; both label loops start at 1.
        for (int i = 1; i < streetCount; i++) {
            if (streetDrawn[i] > 0) drawStreetName(g, i);
        }

        // Labels, objects and points are drawn after street names, so they sit on top of them.
        drawLabels(g);
        
        drawObjects(g);
        drawPoints(g);
        
        // The selected object is drawn again in inverted colours on top of everything else.
        if (selectedKind == kindObject) drawObject(g, selectedObject >> 16, selectedObject & 0xFFFF, true);
        
        if (selectedKind == kindStreet && !arrowHidden || selectedKind == kindObject) drawSelectionArrow(g);
        
        // Stops three short of listCapacity, leaving the last three slots of visibleIds unused by these
        // loops.
        for (int i = 1; i < streetCount && visibleCount < listCapacity - 3; i++) {
            // A count of -1 means drawStreetName laid the name out. Below scale 5, any drawn street
            // counts too.
            if (streetDrawn[i] < 0 || streetDrawn[i] > 0 && scale < 5)
            {
                // street labels are tagged with 0x2000000, skip duplicates
                int l = streetNameIds[i] | 0x2000000;
                for (int j = 0; j < visibleCount; j++) {
                    if (visibleIds[j] == l) {
                        l = 0;
                        break;
                    }
                }
                // A duplicate sets l to 0, so each street name enters visibleIds once.
                if (l > 0) visibleIds[visibleCount++] = l;
            }
        }
        
        // Restores viewX and viewY to the screen centre, undoing the shift made at the start of
        // paint.
        viewX += halfWidth * scale;
        viewY += halfHeight * scale;
        
        int rulerWidth;
        String rulerText;
        if (scale < 12) {
            // Ruler length in pixels for 100 m. E.g. metersPerPixel 2 and scale 5 give 100 / 2 / 5 =
            // 10 pixels, with truncation at each division.
            rulerWidth = 100 / metersPerPixel / scale;
            rulerText = "100 m";
        }
        else {               
            // E.g. metersPerPixel 2 at scale 20 gives 1000 / 2 / 20 = 25 pixels for 1 km.
            rulerWidth = 1000 / metersPerPixel / scale;
            rulerText = "1 km";
        }
        
        // The ruler moves to the bottom edge when the target lies above the visible area, and
        // otherwise stays at the top.
        int py = targetY > clipMaxY ? screenHeight - 5 : 0;
        g.setColor(0x60);
        g.fillRect(0, py, rulerWidth + 2, 5);
        g.drawString(rulerText, rulerWidth + 1, py > 0 ? screenHeight : -1, (py > 0 ? Graphics.BASELINE : Graphics.TOP) | Graphics.LEFT);
        g.setColor(0xFFF000);
        g.fillRect(1, py + 1, rulerWidth, 3);
        
        showDistance = false;
        System.gc();
        needsRepaint = false;
    }

    /**
     * Runs only when the target's screen position is outside the screen. It clips the line from
     * the target to the screen centre twice, once against the screen and once against a box inset
     * by 5 pixels. It takes the endpoints that clipLine leaves in RequestSession.minX and minY as
     * the arrow tip (sx, sy) and the arrow base (ex, ey).
     */
    private void drawSelectionArrow(Graphics g) {
        int mx = (targetX - viewX) / scale;
        int my = screenHeight - (targetY - viewY) / scale;
        
        if (mx < 0 || mx > screenWidth || my < 0 || my > screenHeight) {
            
            RequestSession.clipLine(mx, my, halfWidth, halfHeight, 0, 0, screenWidth, screenHeight);
            short sx = RequestSession.minX;
            short sy = RequestSession.minY;
            
            RequestSession.clipLine(mx, my, halfWidth, halfHeight, 5, 5, screenWidth - 5, screenHeight - 5);
            short ex = RequestSession.minX;
            short ey = RequestSession.minY;
    
            // (dx, dy) points from the base toward the tip, which is toward the target.
            int dx = sx - ex;
            int dy = sy - ey;
    
            g.setColor(0xCF00);
            // The base runs perpendicular to (dx, dy) through (ex, ey), and the two sides join its
            // ends to the tip.
            g.drawLine(ex - dy, ey + dx, ex + dy, ey - dx);
            g.drawLine(ex - dy, ey + dx, sx, sy);
            g.drawLine(sx, sy, ex + dy, ey - dx);
            
            if (showDistance) {
                // Passes the map-unit offset from the tip to the target; the formatted text is
                // read back from textBuf at digitPos for digitCount chars.
                RequestSession.formatDistance(sx * scale + viewX - targetX, (screenHeight - sy) * scale + viewY - targetY, textBuf);
                int width = font.charsWidth(textBuf, RequestSession.digitPos, RequestSession.digitCount);
                int height = font.getHeight();
                g.setColor(0xFFFFFF);
                // The white box extends away from the screen edge that the arrow points at, so it
                // stays on screen.
                g.fillRect(ex - (dx > 0 ? width : 0), ey - (dy > 0 ? height : 0), width, height);
                g.setColor(0xCF00);
                g.drawChars(textBuf, RequestSession.digitPos, RequestSession.digitCount, ex, ey - 1, (dy > 0 ? Graphics.BASELINE : Graphics.TOP) | (dx > 0 ? Graphics.RIGHT : Graphics.LEFT));
            }
        }
    }

    /**
     * Draws class labels only below scale 4 and only for positions strictly inside the clip box.
     */
    private void drawLabels(Graphics g) {
        if (scale < 4) {
            for (int i = 0; i < CLASS_COUNT; i++) {
                for (int j = 0; j < labelCounts[i]; j++) {
                    short sx = labelX[i][j], sy = labelY[i][j];
                    if (sx <= clipMinX || sx >= clipMaxX || sy <= clipMinY || sy >= clipMaxY) continue;
                    short label = labelOffsets[i][j];
                    char[] text = textBuf;
                    int begin, size;
                    // A negative offset stores a number to write in decimal. Otherwise the low 12
                    // bits are the start in classText and the higher bits the length.
                    if (label < 0) {
                        RequestSession.writeDecimal(-label, text);
                        begin = RequestSession.digitPos;
                        size = RequestSession.digitCount;
                    }
                    else {
                        // E.g. label 0x3005 gives length 3 starting at char 5; since label is
                        // non-negative here, a length is at most 7.
                        size = label >> 12;
                        begin = label & 0xFFF;
                        text = classText[i];
                        // Beyond class 0 the length comes from the next offset, so those offset
                        // arrays need one entry past the last name.
                        if (i > 0) size = labelOffsets[i][j + 1] - labelOffsets[i][j];
                    }
                    
                    int x = (sx - viewX) / scale;
                    int y = screenHeight - (sy - viewY) / scale + 2;

                    short l = labelStreets[i][j];
                    // Unless layer 3 is on, only labels of the selected street are drawn.
                    if (l != selectedStreet && !layerEnabled[3]) continue;
                    
                    // A copy one pixel down and right in the background colour acts as a shadow
                    // behind the text.
                    g.setColor(palette[colorOffset]);
                    g.drawChars(text, begin, size, x + 1, y + 1, Graphics.HCENTER | Graphics.BASELINE);
                    g.setColor(l == selectedStreet ? 0xAF8D : 0x8FB6BA);
                    g.drawChars(text, begin, size, x, y, Graphics.HCENTER | Graphics.BASELINE);
                }
            }
        }
    }
    
    /**
     * Objects are drawn only below scale 12; each call also records the object in visibleIds.
     */
    private void drawObjects(Graphics g) {
        if (scale < 12) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < objectCounts[i]; j++) {
                    drawObject(g, i, j, false);
                }
            }
        }
    }
    
    /**
     * A marked object swaps its fill and ink and is not added to visibleIds, so a selected object
     * is not listed twice.
     */
    private void drawObject(Graphics g, int i, int j, boolean marked) {

        short sx = objectX[i][j], sy = objectY[i][j];
        short s = objectCategories[i][j];

        if (!layerEnabled[2]) return;
        if (sx <= clipMinX || sx >= clipMaxX || sy <= clipMinY || sy >= clipMaxY) return;
        
        int x = (sx - viewX) / scale;
        int y = screenHeight - (sy - viewY) / scale;

        // node labels are tagged with 0x4000000
        if (visibleCount < listCapacity - 3 && !marked) visibleIds[visibleCount++] = j | i << 16 | 0x4000000;

        char[] chars = classText[1];
        short begin = categoryTextStart[s], end = categoryTextStart[s + 1];
        boolean hidden = begin == end;

        // The object's own name replaces the category text below scale 3, or up to scale 7 when
        // the object is marked or its category has no text.
        if (scale < 3 || (marked || hidden) && scale <= 7) {
            chars = classText[i];
            begin = objectNameStart[i][j];
            end = objectNameStart[i][j + 1];
        }

        int size = font.charsWidth(chars, begin, end - begin) + 3;
        // By default ox is 1, which equals Graphics.HCENTER, and the box starts half its width to
        // the left of the point.
        int ox = 1, oy = (size >> 1) + 1;
        // Flag 8 starts the box at the point with left-aligned text, and flag 16 ends it at the
        // point with right-aligned text.
        switch (categoryFlags[s] & 24) {
            case 8:
                ox = Graphics.LEFT;
                oy = 0;
                break;
            case 16:
                ox = Graphics.RIGHT;
                oy = size;
                break;
        }

        // hoverColor keeps the category colour for the bare marker, even when marked swaps fill
        // and ink.
        int fill = palette[colorOffset], ink = categoryColors[s], hoverColor = ink;

        if (marked) {
            fill = ink;
            ink  = palette[colorOffset];
        }

        // Only a marked object gets past here at scale 12 or more, since drawObjects makes no
        // calls at that scale.
        if (scale >= 12 && !marked) return;

        if (begin != end) {
            // The box is one pixel taller than the font and centred vertically on the position.
            int h = font.getHeight() + 1;
            y -= h >> 1;
            g.setColor(fill);
            g.fillRect(x - oy, y, size, h);
            // The frame follows the category text, so an object whose category lacks text gets no
            // frame even when its own name is shown.
            if (!hidden) {
                g.setColor(categoryColors[s]);
                g.drawRect(x - oy, y, size, h);
            }
            g.setColor(ink);
            g.drawChars(chars, begin, end - begin, x, y + 2, Graphics.TOP | ox);
        }
        else {
            g.setColor(hoverColor);
            g.fillRect(x - 2, y - 2, 4, 4);
        }

    }
    
    // points
    private void drawPoints(Graphics g) {
        // Points are drawn only below scale 6 with layer 4 on, numbered from 1 in the order of
        // on-screen points.
        if (scale < 6 && layerEnabled[4]) {
            g.setColor(0x7F00AF);
            int n = 1;
            for (int j = 0; j < pointCount; j++) {
                short markerNode = (short) pointNodes[j];
                // Bit 0x4000 flips the side on which the point digit sits; the low 14 bits index
                // the node.
                boolean in = (markerNode & 0x4000) == 0;
                markerNode &= 0x3FFF;
                short sx = nodeX[markerNode], sy = nodeY[markerNode];
                if (sx <= clipMinX || sx >= clipMaxX || sy <= clipMinY || sy >= clipMaxY) continue;
                byte dx = (byte) pointDx[j], dy = (byte) pointDy[j];
                int x = sx + dx, y = sy + dy;
                // Subtracting 2 centres the 4-pixel square on the point.
                x = (x - viewX) / scale - 2;
                y = screenHeight - (y - viewY) / scale - 2;
                
                // judge the position of the point
                // top(16) or bottom(32)
                int p = dx > 0 && in || dx < 0 && !in ? Graphics.TOP : Graphics.BOTTOM;
                // left(4) or right(8)
                p |= dy > 0 && in || dy < 0 && !in ? Graphics.LEFT : Graphics.RIGHT;
                // Records which points were on screen this paint.
                pointDrawn[j] = 1;

                g.fillRect(x, y, 4, 4);
                // Only the first nine on-screen points get a digit.
                if (n < 10) g.drawChar((char) (n + '0'), x + 2, y + 2, p);
                
                n++;
            }
        }
    }
    
    
    /**
     * Copies the name padded with a space at each end into textBuf and gathers the street's
     * clipped on-screen pieces. It gives up if their Manhattan length is too short for the name,
     * reverses the text for leftward streets and spreads the characters evenly along the path.
     */
    private void drawStreetName(Graphics g, int streetIndex) {
        char[] c = textBuf;
        short nameId = streetNameIds[streetIndex];
        // E.g. name id 0x0203 selects nameOffsets[2] and entry 3.
        int v = nameId >> 8, w = nameId & 0xff;
        int length = nameOffsets[v][w+1] - nameOffsets[v][w] + 2;
        System.arraycopy(nameChars[v], nameOffsets[v][w], c, 1, length - 2);
        c[0] = ' ';
        c[length-1] = ' ';
        // po is the pixels allowed per character. A name is placed only if the visible street is at
        // least po * length pixels long (Manhattan).
        int po = scale > 9 ? 8 : 7;
        if (midlet.settings[5] == 0) po += 2;
        int minLogicalDistance = po * length;

        int k = 0, firstEntry = streetStart[streetIndex], endEntry = streetStart[streetIndex + 1];
        
        short xl = 0, yl = 0, x = 0, y = 0;
        
        // collect the on-screen parts of the street
        for (int i = firstEntry; i < endEntry && k < 120; i++) {
            short j = (short) (streetNodes[i] & 0x3FFF);
            x = (short) ((nodeX[j] - viewX) / scale);
            // Screen y is left unflipped here, in upward units, and is flipped only when each
            // character is drawn.
            y = (short) ((nodeY[j] - viewY) / scale);

            // Each segment of the street is clipped against the screen. Any result other than 2
            // adds both clipped endpoints, so the pieces are stored in pairs and touching pieces
            // add zero-length joins.
            if (i > firstEntry && RequestSession.clipLine(xl, yl, x, y, 0, 0, screenWidth, screenHeight) != 2) {
                xBuf[k] = RequestSession.minX;
                yBuf[k] = RequestSession.minY;
                k++;
                xBuf[k] = RequestSession.maxX;
                yBuf[k] = RequestSession.maxY;
                k++;
            }
            xl = x;
            yl = y;
        }
        // Fewer than two points means no part of the street is on screen.
        if (k < 2) return;

        int logicalDistance = 0;

        for (int i = 0; i < k - 1; i++) {
            int dx = xBuf[i] - xBuf[i+1], dy = yBuf[i] - yBuf[i+1];
            logicalDistance += RequestSession.manhattan(dx, dy);
        }

        if (logicalDistance < minLogicalDistance) return;

        // The span from the first point to the last decides both the reading direction and whether
        // the name counts as horizontal or vertical.
        int spanX = xBuf[k-1] - xBuf[0];
        int spanY = yBuf[k-1] - yBuf[0];

        // keep the text readable from left to right
        if (spanX < 0) {
            for (int i = 0; i < length; i++) reverseBuf[i] = c[length - i - 1];
            for (int i = 0; i < length; i++) c[i] = reverseBuf[i];
        }

        // Character spacing in quarter pixels, capped at 1.5 * po pixels. E.g. 200 px of street and
        // length 10 give 800 / 9 = 88 (22 px), capped to 42 (10.5 px) when po is 7.
        int m = (logicalDistance << 2) / (length - 1);
        if (m > po * 6) m = po * 6;

        int remaining = 0, segmentLength = 0, startX = 0, startY = 0, endX = 0, endY = 0;

        // 1 for mostly horizontal streets, 2 for mostly vertical; each is drawn only if its layer is
        // visible.
        byte d = (byte) (Math.abs(spanX) > Math.abs(spanY) ? 1 : 2);
        
        // Marked as laid out even when its layer is hidden, so the name still enters visibleIds.
        streetDrawn[streetIndex] = -1;
        if (layerEnabled[0] && d == 1 || layerEnabled[1] && d == 2) {

            int color = nameId == selectedStreet && selectedKind == kindStreet ? colorSelectedName : d == 1 ? colorHorizontalName : colorVerticalName;

            // Character i belongs at i*m/4 pixels along the path. Whole segments are consumed
            // until their running total reaches that distance, and the position is then found back
            // from the segment end. E.g. m 40 with segments of 25 and 20 places char 3 at 30, 5
            // pixels into the second.
            int index = 0;
            for (int i = 0; i < length; i++) {
                while (remaining < (i* m) >> 2 && index < k - 1) {
                    startX = xBuf[index];
                    endX = xBuf[index + 1];
                    startY = yBuf[index];
                    endY = yBuf[index + 1];
                    segmentLength = RequestSession.manhattan(endX - startX, endY - startY);
                    remaining += segmentLength;
                    index++;
                }
                int textX, textY;
                // On segments shorter than 10 pixels the character sits at the midpoint instead of
                // being interpolated.
                if (segmentLength < 10) {
                    textX = (startX + endX) >> 1;
                    textY = (startY + endY) >> 1;
                }
                else {
                    textX = endX - (remaining - ((i * m) >> 2)) * (endX - startX) / segmentLength;
                    textY = endY - (remaining - ((i * m) >> 2)) * (endY - startY) / segmentLength;
                }
                textY = screenHeight - textY;
                g.setColor(palette[colorOffset]);
                g.drawChar(c[i], textX + 1, textY + 1, Graphics.HCENTER | Graphics.BASELINE);
                g.setColor(color);
                g.drawChar(c[i], textX, textY, Graphics.HCENTER | Graphics.BASELINE);
            }
        }
    }

    /**
     * Each packet holds a bounding box x0, y0, x1, y1, then red, green and blue, then the first
     * vertex's offset from (x0, y0), then dx, dy pairs. packetLengths[p] gives its total length in
     * shorts, so base always advances past it, including when it is skipped.
     */
    void drawPolylines(Graphics g, short[] polylinePackets, short[] packetLengths, int maxPackets) {
        int base = 0;
        
        for (int p = 0; p < maxPackets; p++) {
            int x0 = polylinePackets[base], y0 = polylinePackets[base + 1];
            int x1 = polylinePackets[base + 2], y1 = polylinePackets[base + 3];
            // Packets whose box does not meet the clip box are skipped without drawing.
            if (x1 < clipMinX || y1 < clipMinY || x0 > clipMaxX || y0 > clipMaxY) {
                base += packetLengths[p];
                continue;
            }
            g.setColor(polylinePackets[base + 4], polylinePackets[base + 5], polylinePackets[base + 6]);
            // Each vertex is stored relative to the previous one, so drawing must proceed in
            // order.
            int basex = x0 + polylinePackets[base + 7];
            int basey = y0 + polylinePackets[base + 8];
            for (int j = 9; j < packetLengths[p];) {
                int x = basex + polylinePackets[base + j];
                int y = basey + polylinePackets[base + j + 1];
                g.drawLine((basex - viewX) / scale, screenHeight - (basey - viewY) / scale,
                        (x - viewX) / scale, screenHeight - (y - viewY) / scale);
                basex = x;
                basey = y;
                j += 2;
            }
            base += packetLengths[p];
        }
    }

    /**
     * Centres on the box and takes the larger integer ratio of box to screen on either axis,
     * raised to minScale. E.g. a 3000 by 1200 box on a 200 by 100 screen gives 15.
     */
    void fitBounds(int x1, int y1, int x2, int y2, int minScale, boolean force) {
        // Recentres when forced, or when not in listVisible with autoCenter set. autoCenter is
        // set again either way.
        if (force || listGroup != listVisible && autoCenter) {

            viewX = (x1 + x2) >> 1;
            viewY = (y1 + y2) >> 1;
            int ys = Math.abs(y2 - y1) / screenHeight, xs = Math.abs(x2 - x1) / screenWidth;
            scale = ys > xs ? ys : xs;
            if (scale < minScale) scale = minScale;
            
            repaint();
        }
        autoCenter = true;
    }

}
