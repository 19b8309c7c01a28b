/*
 * Draws a vector street map on a full-screen canvas from the static arrays below. It turns keypad
 * presses into panning, zooming, layer toggles and menu calls, and collects the names and objects
 * it drew into visibleIds for the list menu. Map y grows upward: a point lands at screen x (x -
 * viewX) / zoomScale and screen y screenHeight - (y - viewY) / zoomScale, so zoomScale is map
 * units per pixel. initialize must run after the map data is loaded, and releaseData drops that
 * data again. paint moves viewX and viewY to the view's lower-left corner while its helpers draw,
 * then moves them back.
 */
package com.synevio.mobimap;

import com.nokia.mid.ui.FullCanvas;

import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All map data lives in static fields, so only one map is held at a time; instance state covers
 * only visibility, repaint requests, the font and the zero-key prefix.
 */
class MapData extends FullCanvas {

	/**
	 * streetCount and pointCount size streetDrawn and pointDrawn in initialize, and nodeCount
	 * bounds the node loop in paint.
	 */
	static int nodeCount, streetNameCount, streetCount, maxPageChars, pointCount, pointStepCount, pointNameCount, kindCount,
			categoryCount;
	static int[] labelCounts;
	/**
	 * The edges of node j are edgeTargets from edgeStart[j] up to edgeStart[j + 1], so edgeStart
	 * holds nodeCount + 1 entries, and edgeStreets gives each edge's name id. Likewise
	 * streetStart[id] to streetStart[id + 1] indexes streetNodes, whose low 14 bits are node
	 * indexes, and rowStarts[y >> 8] is the first node of each 256-unit row.
	 */
	static short[] objectCounts, textLengths, polylineCounts, nodeX, nodeY, edgeStart, inEdgeStart, rowStarts,
			edgeTargets, inEdgeSources, edgeStreets, streetStart, streetNodes;
	/**
	 * A name ref from streetNameIds splits into a block (ref >> 8) and an entry (low 8 bits); the
	 * name is nameChars[block] from nameOffsets[block][entry] up to the next offset.
	 */
	static short[][] nameOffsets;
	static char[][] nameChars;
	/**
	 * Indexed by the name id of an edge; paint compares it with the zoom to decide which streets
	 * appear.
	 */
	static byte[] streetClass;
	static short[] streetNameIds;
	/**
	 * One row per class for the labels drawn by drawLabels; a non-negative text ref points into
	 * classText of the same class.
	 */
	static short[][] labelX, labelY, labelStreets, labelTextOffsets;
	/**
	 * Per point, in map units: drawPoints adds them to the point's node position, and their signs
	 * pick the corner of the digit.
	 */
	static byte[] labelOffsetX, labelOffsetY;
	/**
	 * pointNodes hold a node index in the low 14 bits and a direction flag in bit 14 (0x4000).
	 */
	static short[] pointNodes, pointSteps, pointStepStart;
	static short[] pointNameStart;
	static byte[] pointNameKinds;
	static String[] kindNames;
	static int[] categoryColors;
	/**
	 * categoryTextStart[type] up to categoryTextStart[type + 1] is the category label in
	 * classText[1]; bits 3 and 4 of categoryFlags (mask 0x18) choose left, right or centred
	 * placement.
	 */
	static short[] categoryNameStart, categoryTextStart, categoryParent, categoryFlags;
	/**
	 * Indexed by class i and entry j; an object's own name runs from objectNameStart[i][j] to
	 * objectNameStart[i][j + 1] in classText[i], so each row needs one more start than there are
	 * objects.
	 */
	static short[][] objectX, objectY, objectCategories, objectNameStart, objectServerIds;
	static char[][] classText;
	/**
	 * polylineData[n] is a run of records whose sizes are in polylineLengths[n]; drawPolylines
	 * reads the record layout.
	 */
	static short[][] polylineData, polylineLengths;
	static int serverClass;
	static final int CLASS_COUNT = 4;
	static final int DETAIL_LEVEL_COUNT = 3;
	/**
	 * Scratch buffers reused every frame: screenPointX and screenPointY hold the clipped path of
	 * one street name, at most 120 points.
	 */
	private static short[] screenPointX;
	private static short[] screenPointY;
	/**
	 * streetDrawn counts drawn edges per id during a frame and is set to -1 once the name is
	 * written; pointDrawn marks the points drawn in the last frame.
	 */
	private static byte[] streetDrawn;
	static byte[] pointDrawn;
	private static char[] reverseBuffer;
	private static char[] labelBuffer;
	/**
	 * These values share one range: LIST_CATEGORIES and LIST_VISIBLE are listGroup values,
	 * KIND_STREET and KIND_OBJECT are selectedKind values, and SERVER_CLASS seeds serverClass.
	 */
	static final byte LIST_CATEGORIES = 0;
	static final byte LIST_VISIBLE = 1;
	static final byte KIND_STREET = 2;
	static final byte SERVER_CLASS = 3;
	static final byte KIND_OBJECT = 4;
	/**
	 * Indexes: 0 horizontal street names, 1 vertical street names, 2 objects, 3 every label rather
	 * than only the selected street's, 4 numbered points.
	 */
	static boolean[] layerEnabled = { true, true, true, false, false };
	static int[] visibleIds;
	static short visibleCount;
	static final int STATE_IDLE = 0;
	static final int STATE_LOCATE = 1;
	static final int STATE_ROUTE = 2;
	static final int ANCHOR_BASELINE = 64;
	/**
	 * Each paint recomputes viewLeft, viewTop, viewRight and viewBottom, with viewTop the smallest
	 * visible map y and viewBottom the largest. homeX, homeY and homeZoom keep the start view;
	 * selectedX and selectedY are the point the target arrow aims at.
	 */
	static int viewX, viewY, zoomScale, screenWidth, screenHeight, halfWidth,
			halfHeight, mapWidth, mapHeight, viewLeft, viewTop,
			viewRight, viewBottom, homeX, homeY, homeZoom, selectedX, selectedY;;
	/**
	 * Divides 100 or 1000 for the scale bar, so it must be positive before the first paint.
	 */
	static short metersPerPixel;
	static boolean autoCenter, showDistance;
	msrt mainMidlet;
	private boolean isVisible, needsRepaint;
	static int[] listEntries;
	static int resultCount, selectedStreet, selectedObject, selectedKind;
	static int[] selectedStreets;
	static int selectedStreetCount, listGroup;
	static int[] resultIds;
	static int parentEntry;
	static final int LIST_CAPACITY = 25;
	private int[] polyBuffer;
	/**
	 * Pressing 0 arms zeroPrefix and records the time; the next key within 3000 ms is read as a
	 * second-level command.
	 */
	long zeroKeyTime;
	boolean zeroPrefix;
	/**
	 * Holds schemes of COLORS_PER_SCHEME colours: background, minor road, major road. colorOffset
	 * picks the scheme and must stay at most 3 so that colorOffset + 2 is inside the six entries.
	 */
	private static int[] colorPalette = { 16777215, 13619151, 8355711,
			14733456, 16311508, 0xffffff };
	static final int COLORS_PER_SCHEME = 3;
	static int colorOffset = 0;
	private static final int COLOR_HORIZONTAL_NAME = 0x3030;
	private static final int COLOR_VERTICAL_NAME = 0x800080;
	private static final int COLOR_SELECTED_NAME = 0xbf00;
	private static final int COLOR_SELECTED_STREET = 0xff7f;
	private Font labelFont;

	/**
	 * Stores the start view as both the current and the home view, and hands the midlet and this
	 * canvas to MapFetchTask's static fields; -1 in the three selection fields means nothing is
	 * selected.
	 */
	public MapData(msrt gameMidlet, int centerX, int centerY, int startZoom) {
		mainMidlet = gameMidlet;
		viewX = centerX;
		homeX = centerX;
		viewY = centerY;
		homeY = centerY;
		zoomScale = startZoom;
		homeZoom = startZoom;
		MapFetchTask.midlet = gameMidlet;
		MapFetchTask.mapView = this;
		serverClass = SERVER_CLASS;
		selectedStreet = -1;
		selectedObject = -1;
		selectedKind = -1;
		autoCenter = true;
		resultCount = 0;
	}

	/**
	 * Must run after the canvas has its final size, since the half sizes feed every pan and paint.
	 * The buffers hold one frame: 128 chars per label, 20 selected streets and LIST_CAPACITY list
	 * entries.
	 */
	public void initialize() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;		
		// Map data must be loaded before streetDrawn and pointDrawn are sized from streetCount
		// and pointCount.
		mainMidlet.attachLayerGroup();
		
		screenPointX = new short[128];
		screenPointY = new short[128];
		streetDrawn = new byte[streetCount + 1];
		pointDrawn = new byte[pointCount];
		reverseBuffer = new char[128];
		labelBuffer = new char[128];
		selectedStreets = new int[20];
		resultIds = new int[LIST_CAPACITY];
		listGroup = LIST_CATEGORIES;
		visibleIds = new int[LIST_CAPACITY];
		listEntries = new int[LIST_CAPACITY];
		isVisible = true;
		needsRepaint = true;
	}

	/**
	 * Saves the centre and zoom through the midlet and clears the visibility flag so paint skips
	 * drawing. It then drops the node, edge, street, label, point and text arrays and asks for
	 * garbage collection; polylines, objects, categories and rowStarts are not cleared here.
	 */
	public void releaseData() {
		mainMidlet.saveViewState(viewX, viewY, zoomScale);
		isVisible = false;
		edgeStart = null;
		nodeY = nodeX = edgeStreets = edgeTargets = streetNodes = streetStart = null;
		nameOffsets = labelTextOffsets = labelStreets = labelY = labelX = null;
		nameChars = null;
		pointNameStart = pointStepStart = pointSteps = pointNodes = null;
		pointNameKinds = null;
		labelOffsetY = labelOffsetX = null;
		kindNames = null;
		classText = null;
		System.gc();
	}

	/**
	 * Each key first expires a 0 prefix older than 3000 ms. With the prefix armed, the key is used
	 * once and the prefix is cleared. Otherwise the switch handles direct commands, and unlisted
	 * keys fall through to panning by game action. Repaint is skipped for keys that open a list,
	 * search or menu, or that arm the prefix.
	 */
	protected void keyPressed(int keyCode) {
		int doRepaint = 1;
		int gameAction = getGameAction(keyCode);
		int digit = keyCode - KEY_NUM0;
		int divisor = 3;
		long currentTime = new Date().getTime();
		if (currentTime > zeroKeyTime + 3000) {
			zeroPrefix = false;
		}
		// 0 then 0 toggles the numbered points, 0 then 1 to 9 passes the digit to
		// MapFetchTask.describePoint, 0 then # opens list group 2, and 0 then * shows the target
		// distance for one frame.
		if (zeroPrefix) {
			zeroPrefix = false;
			if (digit == 0)
				layerEnabled[4] = !layerEnabled[4];
			else if ((digit >= 0) && (digit <= 9)) {
				String s = MapFetchTask.describePoint(digit);
				if (s != "")
					mainMidlet.showMessage(11, s);
			} else if (keyCode == KEY_POUND) {
				listGroup = 2;
				MapFetchTask.openedFromList = false;
				MapFetchTask.showListMenu();
				doRepaint = 0;
			} else if (keyCode == KEY_STAR)
				showDistance = true;
		} else {
			switch (keyCode) {
			case KEY_POUND:
				listGroup = LIST_VISIBLE;
				MapFetchTask.openedFromList = false;
				MapFetchTask.showListMenu();
				doRepaint = 0;
				break;
			case KEY_STAR:
				mainMidlet.showSearch();
				doRepaint = 0;
				break;
			case KEY_NUM0:
				zeroPrefix = true;
				zeroKeyTime = currentTime;
				doRepaint = 0;
				break;
			// Raises units per pixel, which zooms out: by 1 up to 8, then by half while below 70,
			// giving 8, 12, 18, 27, 40, 60, 90, after which the key stops.
			case KEY_NUM1:
				if (zoomScale < 8)
					++zoomScale;
				else if (zoomScale < 70)
					zoomScale = (zoomScale * 3) / 2;
				break;
			// Zooms in, never below 1; integer rounding makes the path differ from zooming out, as
			// 90 goes to 60, 40, 26, 17, 11, 7 and then down by one.
			case KEY_NUM3:
				if (zoomScale > 1) {
					if (zoomScale < 8)
						--zoomScale;
					else
						zoomScale = (zoomScale * 2) / 3;
				}
				break;
			// Cycles the two name layers through four states: both, horizontal only, vertical
			// only, none, then both again.
			case KEY_NUM5:
				boolean showHorizontal = layerEnabled[0];
				boolean showVertical = !layerEnabled[1];
				if (showVertical)
					showHorizontal = !showHorizontal;
				layerEnabled[0] = showHorizontal;
				layerEnabled[1] = showVertical;
				break;
			case KEY_NUM7:
				listGroup = LIST_CATEGORIES;
				MapFetchTask.showListMenu();
				doRepaint = 0;
				break;
			case KEY_NUM9:
				mainMidlet.display.setCurrent(mainMidlet.overview);
				break;
			default:
				// Keys 2, 4, 6 and 8 arrive here as digits and pan a fifth of the screen; other
				// direction keys pan a third. Example: zoomScale 4 on a 128-pixel width moves 170
				// units per third and 102 per fifth. The bound is checked before the move, so one
				// step can pass the map edge.
				if (digit > 0 && digit < 9) {
					divisor = 5;
				}
				switch (gameAction) {
				case UP:
					if (viewY < mapHeight)
						viewY += (screenHeight * zoomScale) / divisor;
					break;
				case LEFT:
					if (viewX > 0)
						viewX -= (screenWidth * zoomScale) / divisor;
					break;
				case RIGHT:
					if (viewX < mapWidth)
						viewX += (screenWidth * zoomScale) / divisor;
					break;
				case DOWN:
					if (viewY > 0)
						viewY -= (screenHeight * zoomScale) / divisor;
					break;
				// Any other key leaves the map for the home menu.
				default:
					mainMidlet.display.setCurrent(mainMidlet.homeMenu);
					doRepaint = 0;
					break;
				}
			}
		}		
		// Set even without a repaint, so the next paint after returning redraws the whole frame.
		needsRepaint = true;
		if (doRepaint != 0)
			repaint();
	}

	/**
	 * Centres the map and takes the larger of the two size ratios, each rounded up. Example: a
	 * 10000-unit width on 128 pixels gives (10000 + 127) / 128 = 79, which the cap lowers to 70,
	 * so such a map overflows the screen.
	 */
	public void fitToMap() {
		viewX = mapWidth >> 1;
		viewY = mapHeight >> 1;
		int widthRatio = (mapWidth + screenWidth - 1) / (screenWidth);
		int heightRatio = (mapHeight + screenHeight - 1) / (screenHeight);
		zoomScale = (widthRatio > heightRatio) ? widthRatio : heightRatio;
		if (zoomScale > 70)
			zoomScale = 70;
	}

	/**
	 * A fresh show forces a full redraw, because paint draws only while needsRepaint is set.
	 */
	protected void showNotify() {
		if (!isVisible) {
			isVisible = true;
			needsRepaint = true;
		}
	}

	protected void hideNotify() {
		isVisible = false;
	}

	/**
	 * Draws in layers: background, polylines, street edges with arrows, the selected street,
	 * street names, labels, objects, points, the selected object, the target arrow and the scale
	 * bar; each layer overdraws the earlier ones. The centre shift at the start is undone before
	 * the scale bar, so nothing in between may return early.
	 */
	protected void paint(Graphics g) {
		if (isVisible && needsRepaint) {
			labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					(mainMidlet.settings[8] == 0) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
			visibleCount = 0;
			// settings[4] enters the street-class test below; a larger value shows minor streets
			// at higher zooms.
			int bgScale = mainMidlet.settings[4];
			int startX = 0;
			int startY = 0;
			int i, j, k, fromX = 0;
			g.setColor(colorPalette[colorOffset]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setFont(labelFont);
			viewX -= halfWidth * zoomScale;
			viewY -= halfHeight * zoomScale;
			viewLeft = viewX;
			viewTop = viewY;
			if (viewTop < 0)
				viewTop = 0;
			viewRight = viewX + screenWidth * zoomScale;
			viewBottom = viewY + screenHeight * zoomScale;
			if (zoomScale < 25) {
				drawPolylines(g, polylineData[0], polylineLengths[0],
						polylineCounts[0]);
			}
			if (zoomScale < 3 && polylineData[2] != null) {
				drawPolylines(g, polylineData[2], polylineLengths[2],
						polylineCounts[2]);
			}
			for (i = 0; i < streetCount; ++i) {
				streetDrawn[i] = 0;
			}
			for (i = 0; i < pointCount; ++i) {
				pointDrawn[i] = 0;
			}
			// Nodes are assumed sorted by y: rows of 256 map units are indexed through
			// rowStarts, and the loop stops at the first node more than 1000 units above the
			// view. viewTop is clamped to 0 above so the row index is never negative.
			// The index is held at the last row for a view above the map.
			for (j = rowStarts[Math.min(viewTop >> 8, rowStarts.length - 1)]; j < nodeCount; ++j) {
				fromX = nodeX[j];
				int fromY = nodeY[j];
				int firstEdge = edgeStart[j];
				int endEdge = edgeStart[j + 1];
				
				if (fromY < viewTop)
					continue;
				if (fromY > viewBottom + 1000)
					break;
				for (k = firstEdge; k < endEdge; ++k) {
					// low 13 bits: target node, bits 13-14: direction arrow, sign bit: major road
					int edge = edgeTargets[k];
					boolean major = edge < 0;
					int color = major ? colorPalette[colorOffset + 2]
							: colorPalette[colorOffset + 1];
					// i is reused as the edge's 2-bit arrow code: 0 draws no arrow, bit 1 reverses
					// it, and 3 draws only a shaft in a different colour.
					i = (edge >> 13) & 3;
					// Only 13 bits address the target, so an edge can reach nodes 0 to 8191.
					int target = (short) (edge & 0x1fff);
					int toX = nodeX[target];
					int toY = nodeY[target];
					// An edge is skipped when its target lies above the view or both ends lie on
					// the same side of it.
					if (toY > viewBottom || fromX > viewRight && toX > viewRight
							|| fromX < viewLeft && toX < viewLeft)
						continue;
					int nameId = edgeStreets[k];
					g.setColor(color);
					// An edge shows if it is major below zoom 40, if it is major with class above
					// 12 at zoom 40 or more, if (class << bgScale) + bgScale exceeds the zoom, or
					// at zoom 4 or less. Example: class 3 with bgScale 1 gives 7, so the edge
					// shows while zoomScale is under 7.
					major = (major && zoomScale < 40 || zoomScale >= 40
							&& major && streetClass[nameId] > 12);
					major = (major || (streetClass[nameId] << bgScale) + bgScale > zoomScale);
					major = (major || zoomScale <= 4);
					if (major) {
						// Counts visible edges per name id. A positive count later triggers
						// drawStreetName, which sets it to -1 once the name has been placed.
						if (streetDrawn[nameId] < 127)
							++streetDrawn[nameId];
						int sx1 = (fromX - viewX) / zoomScale;
						int sy1 = screenHeight - (fromY - viewY) / zoomScale;
						int sx2 = (toX - viewX) / zoomScale;
						int sy2 = screenHeight - (toY - viewY) / zoomScale;
						g.drawLine(sx1, sy1, sx2, sy2);
						// Arrows appear below zoom 4 on segments longer than 15 pixels. (ax, ay)
						// is a 7-pixel step along the segment, or against it when bit 1 is set,
						// and the shaft is offset by (-ay, ax). Example: dx 30, dy 0 gives ax 7,
						// ay 0, head 2, so the shaft runs from 2 pixels before the midpoint to 5
						// after, 7 pixels down, with head lines back to (tipX - 2, tipY - 2) and
						// (tipX - 2, tipY + 2).
						if (i > 0 && zoomScale < 4) {
							int dx = sx2 - sx1;
							int dy = sy2 - sy1;
							int length = MapFetchTask.chebyshevDistance(dx, dy);
							if (length > 15) {
								int arrowSize = (i & 2) == 2 ? -7 : 7;
								int ax = (dx * arrowSize) / length;
								int ay = (dy * arrowSize) / length;
								int headX = ax / 3;
								int headY = ay / 3;
								int midX = ((sx1 + sx2) >> 1) - headX;
								int midY = ((sy1 + sy2) >> 1) - headY;
								int tailX = midX - ay;
								int tailY = midY + ax;
								int tipX = tailX + ax;
								int tipY = tailY + ay;
								g.setColor((i == 3) ? 13565952 : 32767);
								g.drawLine(tailX, tailY, tipX, tipY);
								if (i != 3) {
									g.drawLine(tipX, tipY, (tipX - headX) + headY, (tipY - headY)
											- headX);
									g.drawLine(tipX, tipY, (tipX - headX) - headY, (tipY - headY)
											+ headX);
								}
							}
						}
					}
				}
			}

			boolean hasExplicitTarget = false;
			// Every street in selectedStreets is drawn, and the node nearest the view centre by
			// Chebyshev distance becomes the target.
			if (selectedKind == KIND_STREET) {
				selectedX = selectedY = 0;
				// Street nodes 32767 or more units from the centre are never picked. If none is
				// closer, the target stays at 0,0.
				int bestDistance = 0x7fff;
				int centerX = (viewLeft + viewRight) >> 1;
				int centerY = (viewTop + viewBottom) >> 1;
				for (int r = 0; r < selectedStreetCount; ++r) {
					int route = selectedStreets[r];
					int first = streetStart[route];
					int last = streetStart[route + 1];
					g.setColor(COLOR_SELECTED_STREET);
					for (k = first; k < last; ++k) {
						int node = (short) (streetNodes[k] & 0x3fff);
						int px = nodeX[node];
						int py = nodeY[node];
						int distance = MapFetchTask.chebyshevDistance(px - centerX, py - centerY);
						if (distance < bestDistance) {
							bestDistance = distance;
							selectedX = px;
							selectedY = py;
						}
						if (k + 1 < last) {
							int next = (short) (streetNodes[k + 1] & 0x3fff);
							int qx = nodeX[next];
							int qy = nodeY[next];
							// A segment is drawn when its bounding box overlaps the view, even if
							// the line itself misses it.
							if ((px <= viewRight || qx <= viewRight)
									&& (px >= viewLeft || qx >= viewLeft)
									&& (py <= viewBottom || qy <= viewBottom)
									&& (py >= viewTop || qy >= viewTop)) {
								g.drawLine((px - viewX) / zoomScale, screenHeight
										- (py - viewY) / zoomScale, (qx - viewX)
										/ zoomScale, screenHeight
										- (qy - viewY) / zoomScale);
								// A visible street segment means the target needs no off-screen
								// pointer.
								hasExplicitTarget = true;
							}
						}
					}
				}
			}
			// Index 0 is skipped here and in the list loop below.
			for (i = 1; i < streetCount; ++i) {
				if (streetDrawn[i] > 0)
					drawStreetName(g, i);
			}
			drawLabels(g);
			drawObjects(g);
			drawPoints(g);
			if (selectedKind == KIND_OBJECT) {
				// selectedObject packs the class index in the high 16 bits and the entry index in
				// the low 16.
				drawObject(g, selectedObject >> 16, selectedObject & 0xffff,
						true);
			}
			if ((selectedKind == KIND_STREET && !hasExplicitTarget)
					|| selectedKind == KIND_OBJECT) {
				drawTargetArrow(g);
			}
			for (i = 1; i < streetCount && visibleCount < LIST_CAPACITY - 3;
					++i) {
				if (streetDrawn[i] < 0 || (streetDrawn[i] > 0 && zoomScale < 5)) {
					// List entries are tagged: 0x2000000 marks a street name, and 0x4000000 marks a
					// object packed as j | i << 16. At most LIST_CAPACITY - 3 entries are
					// filled, within the 25-slot arrays.
					k = streetNameIds[i] | 0x2000000;
					boolean found = false;
					for (int slot = 0; slot < visibleCount; ++slot) {
						if (visibleIds[slot] == k)
							found = true;
					}

					// A negative name ref gives a negative k and is not listed; the linear search
					// above keeps a name shared by several ids to one entry.
					if (!found && k > 0)
						visibleIds[visibleCount++] = k;
				}
			}

			// Restores the centre; viewLeft to viewBottom still describe this frame's visible
			// area.
			viewX += halfWidth * zoomScale;
			viewY += halfHeight * zoomScale;
			int barWidth;
			String scaleText;
			// The bar spans the pixels for 100 m, or for 1 km from zoom 12 on. Example:
			// metersPerPixel 2 and zoomScale 5 give 100 / 2 / 5 = 10 pixels.
			if (zoomScale < 12) {
				barWidth = ((100 / (metersPerPixel)) / zoomScale);
				scaleText = "100 m";
			} else {
				barWidth = ((1000 / (metersPerPixel)) / zoomScale);
				scaleText = "1 km";
			}
			// the scale bar goes to the bottom while the target lies above the view
			startY = selectedY > viewBottom ? screenHeight - 5 : 0;
			g.setColor(0x60);
			g.fillRect(0, startY, barWidth + 2, 5);
			// At the top the text hangs from y -1; at the bottom it stands on the screen's last
			// row as its baseline.
			g.drawString(scaleText, barWidth + 1, startY > 0 ? screenHeight : -1,
					Graphics.LEFT
							| ((startY > 0) ? Graphics.BASELINE : Graphics.TOP));
			g.setColor(0xfff000);
			g.fillRect(startX + 1, startY + 1, barWidth, 3);
			// A distance requested with 0 then * lasts for this frame only.
			showDistance = false;
			System.gc();
			needsRepaint = false;
		}
	}

	/**
	 * The line from the target to the screen centre is clipped against the full screen and against
	 * a rectangle inset by 5, reading MapFetchTask.clipX1 and clipY1 after each call. The first
	 * point is the apex, and the difference to the second sets the direction and size of the base
	 * drawn across the second point.
	 */
	private void drawTargetArrow(Graphics g) {
		int sx = (selectedX - viewX) / zoomScale;
		int sy = screenHeight - (selectedY - viewY) / zoomScale;
		if (sx < 0 || sx > screenWidth || sy < 0 || sy > screenHeight) {
			MapFetchTask.clipLine(sx, sy, halfWidth, halfHeight, 0, 0, screenWidth,
					screenHeight);
			short tx0 = MapFetchTask.clipX1;
			short ty0 = MapFetchTask.clipY1;
			MapFetchTask.clipLine(sx, sy, halfWidth, halfHeight, 5, 5,
					screenWidth - 5, screenHeight - 5);
			short tx1 = MapFetchTask.clipX1;
			short ty1 = MapFetchTask.clipY1;
			int dx = tx0 - tx1;
			int dy = ty0 - ty1;
			g.setColor(0xcf00);
			g.drawLine(tx1 - dy, ty1 + dx, tx1 + dy, ty1 - dx);
			g.drawLine(tx1 - dy, ty1 + dx, tx0, ty0);
			g.drawLine(tx0, ty0, tx1 + dy, ty1 - dx);
			// The distance runs from the map position under the apex to the target;
			// formatDistanceKm writes it into labelBuffer at digitPos for digitCount chars, and
			// the box extends from the base away from the apex.
			if (showDistance) {
				MapFetchTask.formatDistanceKm(
						tx0 * zoomScale + viewX - selectedX,
						(screenHeight - ty0) * zoomScale + viewY - selectedY,
						labelBuffer);
				int tw = labelFont.charsWidth(labelBuffer, MapFetchTask.digitPos, MapFetchTask.digitCount);
				int th = labelFont.getHeight();
				g.setColor(0xffffff);
				g.fillRect(tx1 - ((dx > 0) ? tw : 0), ty1 - ((dy > 0) ? th : 0),
						tw, th);
				g.setColor(0xcf00);
				g.drawChars(labelBuffer, MapFetchTask.digitPos, MapFetchTask.digitCount, tx1, ty1 - 1,
						((dy > 0) ? Graphics.BASELINE : Graphics.TOP)
								| ((dx > 0) ? Graphics.RIGHT : Graphics.LEFT));
			}
		}
	}

	/**
	 * Drawn only below zoom 4, and only for the selected street unless layer 3 is on; each label
	 * gets a one-pixel shadow in the background colour.
	 */
	private void drawLabels(Graphics g) {
		if (zoomScale < 4) {
			for (int i = 0; i < CLASS_COUNT; ++i) {
				for (int j = 0; j < labelCounts[i]; ++j) {
					int x = labelX[i][j];
					int y = labelY[i][j];
					if (x > viewLeft && x < viewRight && y > viewTop
							&& y < viewBottom) {
						int textRef = labelTextOffsets[i][j];
						char[] text = labelBuffer;
						int length, offset;
						if (textRef < 0) {
							// negative references are numbers written into the buffer
							MapFetchTask.writeDecimal(-textRef, text);
							offset = MapFetchTask.digitPos;
							length = MapFetchTask.digitCount;
						} else {
							// Class 0 packs the length above bit 12 and the offset in the low 12
							// bits; other classes take the length from the next ref, so their rows
							// need labelCounts[i] + 1 refs.
							length = textRef >> 12;
							offset = textRef & 0xfff;
							text = classText[i];
							if (i > 0)
								length = labelTextOffsets[i][j + 1]
										- labelTextOffsets[i][j];
						}
						x = (x - viewX) / zoomScale;
						y = screenHeight - (y - viewY) / zoomScale + 2;
						boolean visible = labelStreets[i][j] == selectedStreet
								|| layerEnabled[3];
						if (visible) {
							g.setColor(colorPalette[colorOffset]);
							g.drawChars(text, offset, length, x + 1, y + 1,
									Graphics.BASELINE | Graphics.HCENTER);
							if (labelStreets[i][j] == selectedStreet)
								g.setColor(0xaf8d);
							else
								g.setColor(0x8fb6ba);
							g.drawChars(text, offset, length, x, y, Graphics.BASELINE
									| Graphics.HCENTER);
						}
					}
				}
			}
		}
	}

	/**
	 * Objects appear only below zoom 12; drawObject does its own culling and records each visible
	 * object in visibleIds.
	 */
	private void drawObjects(Graphics g) {
		if (zoomScale < 12) {
			for (int i = 0; i < CLASS_COUNT; ++i) {
				for (int j = 0; j < objectCounts[i]; ++j) {
					drawObject(g, i, j, false);
				}
			}
		}
	}

	/**
	 * Draws object j of class i as a boxed label, or as a 4 by 4 dot when the chosen text is
	 * empty. With selected set the colours invert and the object is not added to visibleIds again.
	 */
	private void drawObject(Graphics g, int i, int j, boolean selected) {
		int x = objectX[i][j];
		int y = objectY[i][j];
		int type = objectCategories[i][j];
		if (layerEnabled[2] && x > viewLeft && x < viewRight && y > viewTop
				&& y < viewBottom) {
			x = (x - viewX) / zoomScale;
			y = screenHeight - (y - viewY) / zoomScale;
			if (visibleCount < LIST_CAPACITY - 3 && !selected)
				visibleIds[visibleCount++] = j | (i << 16) | 0x4000000;
			int layer = 1;
			char[] text = classText[layer];
			int start = categoryTextStart[type];
			int end = categoryTextStart[type + 1];
			boolean empty = start == end;
			// close up, or for empty and selected labels, the label's own text is shown
			boolean useOwnText = !(zoomScale >= 3 && (!selected && !empty || zoomScale > 7));
			if (useOwnText) {
				layer = i;
				text = classText[layer];
				start = objectNameStart[i][j];
				end = objectNameStart[i][j + 1];
			}
			int width = labelFont.charsWidth(text, start, end - start) + 3;
			int shift = (width >> 1) + 1;
			int anchor = Graphics.HCENTER;
			// Bits 0x18 equal to 8 anchor the text at its left edge and 16 at its right; shift
			// moves the box so the text sits inside it.
			if ((categoryFlags[type] & 0x18) == 8) {
				anchor = Graphics.LEFT;
				shift = 0;
			} else if ((categoryFlags[type] & 0x18) == 16) {
				anchor = Graphics.RIGHT;
				shift = width;
			}
			int background = colorPalette[colorOffset];
			int foreground = categoryColors[type];
			int dotColor = foreground;
			if (selected) {
				background = foreground;
				foreground = colorPalette[colorOffset];
			}
			// At zoom 12 and above only a selected object draws, since drawObjects stops there.
			// The border uses the category colour and is left out when the category text is empty.
			if (zoomScale < 12 || selected) {
				if (start != end) {
					int height = labelFont.getHeight() + 1;
					int top = y - (height >> 1);
					g.setColor(background);
					g.fillRect(x - shift, top, width, height);
					if (!empty) {
						g.setColor(categoryColors[type]);
						g.drawRect(x - shift, top, width, height);
					}
					g.setColor(foreground);
					g.drawChars(text, start, end - start, x, top + 2, Graphics.TOP | anchor);
				} else {
					g.setColor(dotColor);
					g.fillRect(x - 2, y - 2, 4, 4);
				}
			}
		}
	}

	/**
	 * Numbered points appear below zoom 6 with layer 4 on. Numbers follow array order among
	 * visible points only, so a point's digit can change as the view moves.
	 */
	private void drawPoints(Graphics g) {
		if (zoomScale < 6 && layerEnabled[4]) {
			g.setColor(0x7f00af);
			int number = 1;
			for (int j = 0; j < pointCount; ++j) {
				short ref = pointNodes[j];
				boolean forward = (ref & 0x4000) == 0;
				int node = ref & 0x3fff;
				int x = nodeX[node];
				int y = nodeY[node];
				if (x > viewLeft && x < viewRight && y > viewTop
						&& y < viewBottom) {
					int offX = labelOffsetX[j];
					int offY = labelOffsetY[j];
					int px = x + offX;
					int py = y + offY;
					int sx = ((px - viewX) / zoomScale) - 2;
					int sy = (screenHeight - (py - viewY) / zoomScale) - 2;
					boolean flip = (offX > 0 && forward) || (offX < 0 && !forward);
					int anchor = flip ? Graphics.TOP : Graphics.BOTTOM;
					flip = (offY > 0 && forward) || (offY < 0 && !forward);
					anchor |= flip ? Graphics.LEFT : Graphics.RIGHT;
					pointDrawn[j] = 1;
					g.fillRect(sx, sy, 4, 4);
					// Only the first nine visible points get a digit, but all get a dot.
					if (number < 10)
						g.drawChar((char) (number + '0'), sx + 2, sy + 2, anchor);
					++number;
				}
			}
		}
	}

	/**
	 * Writes a street's name along its on-screen path. The name, padded with a space on each side,
	 * goes into labelBuffer; the street's visible pieces are clipped to the screen, and nothing is
	 * written when their length is under charWidth per char or the layer for that direction is
	 * off.
	 */
	private void drawStreetName(Graphics g, int id) {
		char text[] = labelBuffer;
		short nameRef = streetNameIds[id];
		int block = nameRef >> 8;
		int entry = nameRef & 0xff;
		// charCount includes the two spaces, so it is at least 2 and the later division by
		// charCount - 1 cannot be by zero.
		int charCount = (nameOffsets[block][entry + 1] - nameOffsets[block][entry]) + 2;
		System.arraycopy(nameChars[block], nameOffsets[block][entry], text, 1, charCount - 2);
		text[0] = ' ';
		text[charCount - 1] = ' ';
		// Glyph width in pixels, 7 or 8 by zoom, plus 2 when settings[5] is 0.
		int charWidth = zoomScale <= 9 ? 7 : 8;
		charWidth += mainMidlet.settings[5] != 0 ? 0 : 2;
		int minLength = charWidth * charCount;
		int clippedCount = 0;
		int prevY = 0;
		int prevX = 0;
		// collect the visible parts of the street as screen segments
		for (int i = streetStart[id]; i < streetStart[id + 1] && clippedCount < screenPointX.length - 8; ++i) {
			int node = (short) (streetNodes[i] & 0x3fff);
			short x = (short) ((nodeX[node] - viewX) / zoomScale);
			// y stays unflipped here; the flip to screen rows happens when each char is drawn.
			short y = (short) ((nodeY[node] - viewY) / zoomScale);
			if (i > streetStart[id]) {
				// A return of 2 counts as fully outside; each kept segment adds its clipped start
				// and end, so points come in pairs and the loop stops by 120 points.
				boolean outside = MapFetchTask.clipLine(prevX, prevY, x, y, 0, 0, screenWidth, screenHeight) == 2;
				if (!outside) {
					screenPointX[clippedCount] = MapFetchTask.clipX1;
					screenPointY[clippedCount] = MapFetchTask.clipY1;
					clippedCount++;
					screenPointX[clippedCount] = MapFetchTask.clipX2;
					screenPointY[clippedCount] = MapFetchTask.clipY2;
					clippedCount++;
				}
			}
			prevX = x;
			prevY = y;
		}

		if (clippedCount < 2) {
			return;
		}

		// The Manhattan total also counts the jumps between separate visible pieces.
		int len = 0;
		for (int i = 0; i < clippedCount - 1; ++i) {
			len += MapFetchTask.manhattanDistance((screenPointX[i] - screenPointX[i + 1]),
					(screenPointY[i] - screenPointY[i + 1]));
		}

		if (len < minLength) {
			return;
		}
		// keep the text readable left to right
		if (screenPointX[clippedCount - 1] - screenPointX[0] < 0) {
			for (int i = 0; i < charCount; ++i) {
				reverseBuffer[i] = text[(charCount - i) - 1];
			}

			for (int i = 0; i < charCount; ++i) {
				text[i] = reverseBuffer[i];
			}
		}
		// Spacing is in quarter pixels. Example: len 100 and 11 chars give 400 / 10 = 40, 10
		// pixels per char; with charWidth 7 the cap is 42, so 40 stays.
		int spacing = (len << 2) / (charCount - 1);
		if (spacing > charWidth * 6)
			spacing = charWidth * 6;
		int walked = 0;
		int segmentLength = 0;
		int x0 = 0, y0 = 0, x1 = 0, y1 = 0, segment = 0;
		boolean horizontal = Math.abs(screenPointX[clippedCount - 1] - screenPointX[0]) > Math
				.abs(screenPointY[clippedCount - 1] - screenPointY[0]);
		// Marked as placed before the layer check, so a name hidden by the 5 key is still listed
		// as visible.
		streetDrawn[id] = -1;
		int color;
		if ((layerEnabled[0] && horizontal) || (layerEnabled[1] && !horizontal)) {
			// The selected colour needs nameRef, not the street id, to equal selectedStreet.
			color = nameRef == selectedStreet && selectedKind == KIND_STREET ? COLOR_SELECTED_NAME
					: horizontal ? COLOR_HORIZONTAL_NAME : COLOR_VERTICAL_NAME;
		} else {
			return;
		}
		for (int pos = 0; pos < charCount; ++pos) {
			// advance along the segments up to this character's distance
			while (walked < (pos * spacing) >> 2 && segment < clippedCount - 1) {
				x0 = screenPointX[segment];
				x1 = screenPointX[segment + 1];
				y0 = screenPointY[segment];
				y1 = screenPointY[segment + 1];
				segmentLength = MapFetchTask.manhattanDistance(
						(x1 - x0), (y1 - y0));
				walked += segmentLength;
				segment++;
			}

			int cx, cy;
			// Once the segments run out, the last one keeps being used. On a segment shorter than
			// 10 the char sits at its midpoint; otherwise it steps back from the segment end by
			// the overshoot walked minus the target distance.
			if (segmentLength < 10) {
				cx = (x0 + x1) >> 1;
				cy = (y0 + y1) >> 1;
			} else {
				cx = x1 - (((walked - ((pos * spacing) >> 2)) * (x1 - x0)) / segmentLength);
				cy = y1 - (((walked - ((pos * spacing) >> 2)) * (y1 - y0)) / segmentLength);
			}
			int sy = screenHeight - cy;
			g.setColor(colorPalette[colorOffset]);
			g.drawChar(text[pos], cx + 1, sy + 1, Graphics.BASELINE
					| Graphics.HCENTER);
			g.setColor(color);
			g.drawChar(text[pos], cx, sy, Graphics.BASELINE | Graphics.HCENTER);
		}

	}
	
	/**
	 * Each record is lengths[k] shorts: min x, min y, max x, max y, red, green, blue, start offset
	 * from the min corner, then x and y steps relative to the previous point. A 9-short record
	 * draws nothing, and j advances by the full length whether or not the record was culled.
	 */
	void drawPolylines(Graphics g, short lines[], short lengths[], int count) {
		int j = 0;
		for (int k = 0; k < count; ++k) {
			int x = lines[j];
			int y = lines[j + 1];
			int x2 = lines[j + 2];
			int y2 = lines[j + 3];
			// bounding box, colour, start point, then relative steps
			if (x2 >= viewLeft && y2 >= viewTop && x <= viewRight && y <= viewBottom) {
				g.setColor(lines[j + 4], lines[j + 5], lines[j + 6]);
				x += lines[j + 7];
				y += lines[j + 8];
				for (int p = 9; p < lengths[k]; p += 2) {
					x2 = x + lines[j + p];
					y2 = y + lines[(j + p) + 1];
					g.drawLine((x - viewX) / zoomScale, screenHeight
							- (y - viewY) / zoomScale, (x2 - viewX) / zoomScale,
							screenHeight - (y2 - viewY) / zoomScale);
					x = x2;
					y = y2;
				}

			}
			j += lengths[k];
		}

	}

	/**
	 * Because + binds tighter than >>, the centre is (min + max) >> 1. The zoom is the larger
	 * span-to-screen ratio rounded down, then raised to minZoom, which keeps a one-point box from
	 * a zero zoom that paint divides by. Example: a 300 by 100 box on a 128 by 160 screen gives
	 * max(0, 2) = 2.
	 */
	void centerOnBounds(int minX, int minY, int maxX, int maxY, int minZoom,
			boolean force) {
		// In list group 1 (visible items) the view is refitted only when forced. The auto-fit flag is
		// re-armed after every call either way.
		if (force || (listGroup != 1 && autoCenter)) {
			viewX = minX + maxX >> 1;
			viewY = minY + maxY >> 1;
			zoomScale = Math.max(Math.abs(maxY - minY) / screenHeight, Math
					.abs(maxX - minX) / screenWidth);
			if (zoomScale < minZoom)
				zoomScale = minZoom;
			repaint();
		}
		autoCenter = true;
	}
}
