package com.synevio.mobimap;

import com.nokia.mid.ui.FullCanvas;

import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class MapData extends FullCanvas {

	static int segmentCount, pathCount, nodeCount, keyCountK, labelCount, highlightIndex, markerCount, adjacencyCount,
			aggregateCount;
	static int[] roadTypeCounts;
	static short[] symbolCounts, zoneIds, layerCounts, nodeX, nodeY, nodeEdgeStart, vertexFlags, gridRowStart,
			edgeTargets, pathPoints, edgeLabelIds, routeStart, routeNodes;
	static short[][] roadNameOffsets;
	static char[][] nameChars;
	static byte[] nodeWeight;
	static short[] nameIndex;
	static short[][] labelX, labelY, labelFlags, labelTextOffsets;
	static byte[] labelOffsetX, labelOffsetY;
	static short[] symbolFlags, cachedIndex, edgeCost;
	static short[] mapTileData;
	static byte[] stringBytes;
	static String[] labelStrings;
	static int[] labelBorderColors;
	static short[] gridCellIds, labelTextStart, roadWidths, labelStyles;
	static short[][] symbolX, symbolY, symbolTextIndex, labelTextIndex, waypointIds;
	static char[][] labelChars;
	static short[][] backgroundLines, backgroundStarts;
	static int initialMode;
	static final int ROAD_CLASS_COUNT = 4;
	static final int DETAIL_LEVEL_COUNT = 3;
	private static short[] screenPointX;
	private static short[] screenPointY;
	private static byte[] nodeHitCount;
	static byte[] labelDrawnFlags;
	private static char[] reverseBuffer;
	private static char[] labelBuffer;
	static final byte MODE_NONE = 0;
	static final byte MODE_ROUTE = 1;
	static final byte MODE_SEARCH = 2;
	static final byte MODE_TRACK = 3;
	static final byte MODE_INFO = 4;
	static boolean[] optionFlags = { true, true, true, false, false };
	static int[] visibleIdList;
	static short visibleLabelCount;
	static final int STATE_IDLE = 0;
	static final int STATE_LOCATE = 1;
	static final int STATE_ROUTE = 2;
	static final int ANCHOR_BASELINE = 64;
	static int viewX, viewY, zoomScale, screenWidth, screenHeight, halfWidth,
			halfHeight, mapWidth, mapHeight, viewLeft, viewTop,
			viewRight, viewBottom, homeX, homeY, homeZoom, selectedX, selectedY;;
	static short metersPerPixel;
	static boolean autoFitEnabled, showNames;
	msrt mainMidlet;
	private boolean isVisible, needsRepaint;
	static int[] labelSortKeys;
	static int selectedRoute, highlightNameIndex, pointerPosition, selectionMode;
	static int[] visibleRouteIndices;
	static int visibleRouteCount, navMode;
	static int[] labelOrder;
	static int cursorIndex;
	static final int MAX_LABEL_SLOTS = 25;
	private int[] polyBuffer;
	long keyTime;
	boolean digitPrefixPending;
	private static int[] colorPalette = { 16777215, 13619151, 8355711,
			14733456, 16311508, 0xffffff };
	static final int THEME_COUNT = 3;
	static int themeIndex = 0;
	private static final int COLOR_TRAIL_A = 0x3030;
	private static final int COLOR_PURPLE = 0x800080;
	private static final int COLOR_GREEN = 0xbf00;
	private static final int COLOR_CYAN = 0xff7f;
	private Font labelFont;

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
		initialMode = MODE_TRACK;
		highlightNameIndex = -1;
		pointerPosition = -1;
		selectionMode = -1;
		autoFitEnabled = true;
		selectedRoute = STATE_IDLE;
	}

	public void initialize() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;		
		// Map data must be loaded before nodeHitCount and labelDrawnFlags are sized from nodeCount
		// and labelCount.
		mainMidlet.loadMapData();
		
		screenPointX = new short[128];
		screenPointY = new short[128];
		nodeHitCount = new byte[nodeCount + 1];
		labelDrawnFlags = new byte[labelCount];
		reverseBuffer = new char[128];
		labelBuffer = new char[128];
		visibleRouteIndices = new int[20];
		labelOrder = new int[25];
		navMode = MODE_NONE;
		visibleIdList = new int[25];
		labelSortKeys = new int[25];
		isVisible = true;
		needsRepaint = true;
	}

	public void releaseData() {
		// The view is saved before the arrays are dropped. isVisible is cleared so paint draws
		// nothing with the released arrays.
		mainMidlet.saveViewState(viewX, viewY, zoomScale);
		isVisible = false;
		nodeEdgeStart = null;
		nodeY = nodeX = edgeLabelIds = edgeTargets = routeNodes = routeStart = null;
		roadNameOffsets = labelTextOffsets = labelFlags = labelY = labelX = null;
		nameChars = null;
		mapTileData = edgeCost = cachedIndex = symbolFlags = null;
		stringBytes = null;
		labelOffsetY = labelOffsetX = null;
		labelStrings = null;
		labelChars = null;
		System.gc();
	}

	protected void keyPressed(int keyCode) {
		int hasChanges = 1;
		int ga = getGameAction(keyCode);
		int digit = keyCode - 48;
		int divisor = 3;
		long currentTime = new Date().getTime();
		// A '0' press opens a two-key prefix that lasts 3000 ms. After that the next key is read
		// normally.
		if (currentTime > keyTime + 3000) {
			digitPrefixPending = false;
		}
		if (digitPrefixPending) {
			digitPrefixPending = false;
			if (digit == 0)
				optionFlags[4] = !optionFlags[4];
			else if ((digit >= 0) && (digit <= 9)) {
				String s = MapFetchTask.buildDescription(digit);
				if (s != "")
					mainMidlet.showMessage(11, s);
			} else if (keyCode == 35) {
				navMode = MODE_SEARCH;
				MapFetchTask.extraEnabled = false;
				MapFetchTask.showListMenu();
				hasChanges = 0;
			} else if (keyCode == 42)
				showNames = true;
		} else {
			switch (keyCode) {
			case 35:
				navMode = MODE_ROUTE;
				MapFetchTask.extraEnabled = false;
				MapFetchTask.showListMenu();
				hasChanges = 0;
				break;
			case 42:
				mainMidlet.handleStarKey();
				hasChanges = 0;
				break;
			case 48:
				digitPrefixPending = true;
				keyTime = currentTime;
				// Zero here means no repaint at the end of the handler.
				hasChanges = STATE_IDLE;
				break;
			case 49:
				// Below 8 the zoom steps by 1. Above that it grows by half each press, for example
				// 8, 12, 18, 27, 40, 60, 90, so it can pass 70 once.
				if (zoomScale < 8)
					++zoomScale;
				else if (zoomScale < 70)
					zoomScale = (zoomScale * 3) / 2;
				break;
			case 51:
				// Zooming in never drops below 1. The guard and the decrement stop at 1, and 8 * 2
				// / 3 gives 5. Paint divides by zoomScale.
				if (zoomScale > 1) {
					if (zoomScale < 8)
						--zoomScale;
					else
						zoomScale = (zoomScale * 2) / 3;
				}
				break;
			case 53:
				boolean showHorizontal = optionFlags[0];
				// Pressing '5' cycles the horizontal and vertical name flags through (T,T), (T,F),
				// (F,T), (F,F) and back.
				boolean showVertical = !optionFlags[1];
				if (showVertical)
					showHorizontal = !showHorizontal;
				optionFlags[0] = showHorizontal;
				optionFlags[1] = showVertical;
				break;
			case 55:
				navMode = MODE_NONE;
				MapFetchTask.showListMenu();
				hasChanges = STATE_IDLE;
				break;
			case 57:
				mainMidlet.display.setCurrent(mainMidlet.shortcutScreen);
				break;
			default:
				// Digit keys that map to directions pan a fifth of the screen, and other direction
				// keys pan a third. The bound is checked before the step, so a pan can pass the
				// map edge by one step.
				if (digit > 0 && digit < 9) {
					divisor = 5;
				}
				switch (ga) {
				case 1:
					if (viewY < mapHeight)
						viewY += (screenHeight * zoomScale) / divisor;
					break;
				case 2:
					if (viewX > 0)
						viewX -= (screenWidth * zoomScale) / divisor;
					break;
				case 5:
					if (viewX < mapWidth)
						viewX += (screenWidth * zoomScale) / divisor;
					break;
				case 6:
					if (viewY > 0)
						viewY -= (screenHeight * zoomScale) / divisor;
					break;
				default:
					// Any key without a direction opens the menu.
					mainMidlet.display.setCurrent(mainMidlet.menuScreen);
					hasChanges = STATE_IDLE;
					break;
				}
			}
		}		
		needsRepaint = true;
		if (hasChanges != STATE_IDLE)
			repaint();
	}

	public void fitToMap() {
		viewX = mapWidth >> 1;
		viewY = mapHeight >> 1;
		int widthRatio = (mapWidth + screenWidth - 1) / (screenWidth);
		int heightRatio = (mapHeight + screenHeight - 1) / (screenHeight);
		zoomScale = (widthRatio > heightRatio) ? widthRatio : heightRatio;
		// The fitted zoom is capped at 70.
		if (zoomScale > 70)
			zoomScale = 70;
	}

	protected void showNotify() {
		if (!isVisible) {
			isVisible = true;
			needsRepaint = true;
		}
	}

	protected void hideNotify() {
		isVisible = false;
	}

	protected void paint(Graphics g) {
		if (isVisible && needsRepaint) {
			labelFont = Font.getFont(0, 0,
					(mainMidlet.settings[8] == 0) ? 8 : 0);
			visibleLabelCount = 0;
			int bgScale = mainMidlet.settings[4];
			int startX = 0;
			int startY = 0;
			int i, j, k, fromX = 0;
			g.setColor(colorPalette[themeIndex]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setFont(labelFont);
			// From here until the matching additions after the label loop, viewX and viewY hold
			// the bottom-left corner of the view, not its centre. Every screen transform in
			// between depends on this. For example, halfWidth 88 at zoom 4 moves viewX by 352.
			viewX -= halfWidth * zoomScale;
			viewY -= halfHeight * zoomScale;
			viewLeft = viewX;
			viewTop = viewY;
			if (viewTop < 0)
				viewTop = 0;
			viewRight = viewX + screenWidth * zoomScale;
			viewBottom = viewY + screenHeight * zoomScale;
			if (zoomScale < 25) {
				drawPolylines(g, backgroundLines[0], backgroundStarts[0],
						layerCounts[0]);
			}
			if (zoomScale < 3 && backgroundLines[2] != null) {
				drawPolylines(g, backgroundLines[2], backgroundStarts[2],
						layerCounts[2]);
			}
			for (i = 0; i < nodeCount; ++i) {
				nodeHitCount[i] = 0;
			}
			for (i = 0; i < labelCount; ++i) {
				labelDrawnFlags[i] = 0;
			}
			// Nodes are assumed sorted by y: rows of 256 map units are indexed through
			// gridRowStart, and the loop stops at the first node more than 1000 units above the
			// view. viewTop is clamped to 0 above so the row index is never negative.
			// The index is held at the last row for a view above the map.
			for (j = gridRowStart[Math.min(viewTop >> 8, gridRowStart.length - 1)]; j < segmentCount; ++j) {
				fromX = nodeX[j];
				int fromY = nodeY[j];
				int edgeStart = nodeEdgeStart[j];
				int edgeEnd = nodeEdgeStart[j + 1];
				
				if (fromY < viewTop)
					continue;
				if (fromY > viewBottom + 1000)
					break;
				for (k = edgeStart; k < edgeEnd; ++k) {
					// low 13 bits: target node, bits 13-14: direction arrow, sign bit: major road
					int edge = edgeTargets[k];
					boolean major = edge < 0
							? true
							: false;
					int color = major ? colorPalette[themeIndex + 2]
							: colorPalette[themeIndex + 1];
					i = (edge >> 13) & 3;
					int target = (short) (edge & 0x1fff);
					int toX = nodeX[target];
					int toY = nodeY[target];
					if (toY > viewBottom || fromX > viewRight && toX > viewRight
							|| fromX < viewLeft && toX < viewLeft)
						continue;
					int nameId = edgeLabelIds[k];
					g.setColor(color);
					// Three tests decide whether an edge is drawn. Major roads are drawn below
					// zoom 40, or above it only with weight over 12. Any edge is drawn while
					// (weight << bgScale) + bgScale exceeds the zoom. Everything is drawn at zoom
					// 4 or less. For example, weight 3 with bgScale 2 gives 14, so the edge shows
					// up to zoom 13.
					major = (major && zoomScale < 40 || zoomScale >= 40
							&& major && nodeWeight[nameId] > 12) ? true : false;
					major = (major || (nodeWeight[nameId] << bgScale) + bgScale > zoomScale) ? true
							: false;
					major = (major || zoomScale <= 4) ? true : false;
					if (major) {
						// Counts visible edges per name id. A positive count later triggers
						// drawRouteName, which sets it to -1 once the name has been placed.
						if (nodeHitCount[nameId] < 127)
							++nodeHitCount[nameId];
						int sx1 = (fromX - viewX) / zoomScale;
						// Map y grows upward, so screen y is flipped against screenHeight.
						int sy1 = screenHeight - (fromY - viewY) / zoomScale;
						int sx2 = (toX - viewX) / zoomScale;
						int sy2 = screenHeight - (toY - viewY) / zoomScale;
						g.drawLine(sx1, sy1, sx2, sy2);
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
								// (ax, ay) is a vector of about 7 pixels along the edge. The tail
								// is offset by its perpendicular (-ay, ax). A negative size for
								// direction bit 2 points the arrow the other way, and direction 3
								// draws only the shaft.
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
			if (selectionMode == MODE_SEARCH) {
				selectedX = selectedY = 0;
				// Route nodes 32767 or more units from the centre are never picked. If none is
				// closer, the target stays at 0,0.
				int bestDistance = 0x7fff;
				int centerX = (viewLeft + viewRight) >> 1;
				int centerY = (viewTop + viewBottom) >> 1;
				for (int r = 0; r < visibleRouteCount; ++r) {
					int route = visibleRouteIndices[r];
					int first = routeStart[route];
					int last = routeStart[route + 1];
					g.setColor(COLOR_CYAN);
					for (k = first; k < last; ++k) {
						int node = (short) (routeNodes[k] & 0x3fff);
						int px = nodeX[node];
						int py = nodeY[node];
						int distance = MapFetchTask.chebyshevDistance(px - centerX, py - centerY);
						if (distance < bestDistance) {
							bestDistance = distance;
							selectedX = px;
							selectedY = py;
						}
						if (k + 1 < last) {
							int next = (short) (routeNodes[k + 1] & 0x3fff);
							int qx = nodeX[next];
							int qy = nodeY[next];
							if ((px <= viewRight || qx <= viewRight)
									&& (px >= viewLeft || qx >= viewLeft)
									&& (py <= viewBottom || qy <= viewBottom)
									&& (py >= viewTop || qy >= viewTop)) {
								g.drawLine((px - viewX) / zoomScale, screenHeight
										- (py - viewY) / zoomScale, (qx - viewX)
										/ zoomScale, screenHeight
										- (qy - viewY) / zoomScale);
								// A visible route segment means the target needs no off-screen
								// pointer.
								hasExplicitTarget = true;
							}
						}
					}
				}
			}
			for (i = 1; i < nodeCount; ++i) {
				if (nodeHitCount[i] > 0)
					drawRouteName(g, i);
			}
			drawRoadNames(g);
			drawSymbolLabels(g);
			drawWaypoints(g);
			if (selectionMode == MODE_INFO) {
				// pointerPosition packs the class index in the high 16 bits and the entry index in
				// the low 16.
				drawLabel(g, pointerPosition >> 16, pointerPosition & 0xffff,
						true);
			}
			if ((selectionMode == MODE_SEARCH && !hasExplicitTarget)
					|| selectionMode == MODE_INFO) {
				drawTargetArrow(g);
			}
			for (i = 1; i < nodeCount && visibleLabelCount < MAX_LABEL_SLOTS - 3;
					++i) {
				if (nodeHitCount[i] < 0 || (nodeHitCount[i] > 0 && zoomScale < 5)) {
					// List entries are tagged: 0x2000000 marks a road name, and 0x4000000 marks a
					// symbol label packed as j | i << 16. At most MAX_LABEL_SLOTS - 3 entries are
					// filled, within the 25-slot arrays.
					k = nameIndex[i] | 0x2000000;
					boolean found = false;
					for (int slot = 0; slot < visibleLabelCount; ++slot) {
						if (visibleIdList[slot] == k)
							found = true;
					}

					if (!found && k > 0)
						visibleIdList[visibleLabelCount++] = k;
				}
			}

			viewX += halfWidth * zoomScale;
			viewY += halfHeight * zoomScale;
			int barWidth;
			String scaleText;
			if (zoomScale < 12) {
				// metersPerPixel must be nonzero. For example, 2 m per unit at zoom 5 gives a 100
				// m bar of 100 / 2 / 5 = 10 pixels.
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
			g.drawString(scaleText, barWidth + 1, startY > 0 ? screenHeight : -1,
					Graphics.LEFT
							| ((startY > 0) ? Graphics.BASELINE : Graphics.TOP));
			g.setColor(0xfff000);
			g.fillRect(startX + 1, startY + 1, barWidth, 3);
			showNames = false;
			System.gc();
			needsRepaint = false;
		}
	}

	private void drawTargetArrow(Graphics g) {
		int sx = (selectedX - viewX) / zoomScale;
		int sy = screenHeight - (selectedY - viewY) / zoomScale;
		if (sx < 0 || sx > screenWidth || sy < 0 || sy > screenHeight) {
			// The line from the target to the screen centre is clipped twice, to the screen edge
			// and to a 5-pixel inset. The difference between the two points gives the arrow
			// direction and size.
			MapFetchTask.clipLine(sx, sy, halfWidth, halfHeight, 0, 0, screenWidth,
					screenHeight);
			short tx0 = MapFetchTask.clipLeft;
			short ty0 = MapFetchTask.clipTop;
			MapFetchTask.clipLine(sx, sy, halfWidth, halfHeight, 5, 5,
					screenWidth - 5, screenHeight - 5);
			short tx1 = MapFetchTask.clipLeft;
			short ty1 = MapFetchTask.clipTop;
			int dx = tx0 - tx1;
			int dy = ty0 - ty1;
			g.setColor(0xcf00);
			g.drawLine(tx1 - dy, ty1 + dx, tx1 + dy, ty1 - dx);
			g.drawLine(tx1 - dy, ty1 + dx, tx0, ty0);
			g.drawLine(tx0, ty0, tx1 + dy, ty1 - dx);
			if (showNames) {
				// The distance is measured from the arrow tip at the screen edge, in map units,
				// not from the screen centre.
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

	private void drawRoadNames(Graphics g) {
		if (zoomScale < 4) {
			for (int i = 0; i < ROAD_CLASS_COUNT; ++i) {
				for (int j = 0; j < roadTypeCounts[i]; ++j) {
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
							// A non-negative reference packs the length above bit 12 and the
							// offset in the low 12 bits. Classes above 0 take the length from the
							// next entry instead, so entry j + 1 must exist.
							length = textRef >> 12;
							offset = textRef & 0xfff;
							text = labelChars[i];
							if (i > 0)
								length = labelTextOffsets[i][j + 1]
										- labelTextOffsets[i][j];
						}
						x = (x - viewX) / zoomScale;
						y = screenHeight - (y - viewY) / zoomScale + 2;
						boolean visible = labelFlags[i][j] == highlightNameIndex
								|| optionFlags[3] ? true : false;
						if (visible) {
							g.setColor(colorPalette[themeIndex]);
							// A background-coloured copy one pixel down and right serves as the
							// text shadow.
							g.drawChars(text, offset, length, x + 1, y + 1,
									Graphics.BASELINE | Graphics.HCENTER);
							if (labelFlags[i][j] == highlightNameIndex)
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

	private void drawSymbolLabels(Graphics g) {
		if (zoomScale < 12) {
			for (int i = 0; i < ROAD_CLASS_COUNT; ++i) {
				for (int j = 0; j < symbolCounts[i]; ++j) {
					drawLabel(g, i, j, false);
				}
			}
		}
	}

	private void drawLabel(Graphics g, int i, int j, boolean selected) {
		int x = symbolX[i][j];
		int y = symbolY[i][j];
		int type = symbolTextIndex[i][j];
		if (optionFlags[2] && x > viewLeft && x < viewRight && y > viewTop
				&& y < viewBottom) {
			x = (x - viewX) / zoomScale;
			y = screenHeight - (y - viewY) / zoomScale;
			if (visibleLabelCount < MAX_LABEL_SLOTS - 3 && !selected)
				visibleIdList[visibleLabelCount++] = j | (i << 16) | 0x4000000;
			int layer = 1;
			char[] text = labelChars[layer];
			int start = labelTextStart[type];
			int end = labelTextStart[type + 1];
			boolean empty = start == end;
			// close up, or for empty and selected labels, the label's own text is shown
			boolean useOwnText = (zoomScale >= 3 && (!selected && !empty || zoomScale > 7)) ? false
					: true;
			if (useOwnText) {
				layer = i;
				text = labelChars[layer];
				start = labelTextIndex[i][j];
				end = labelTextIndex[i][j + 1];
			}
			int width = labelFont.charsWidth(text, start, end - start) + 3;
			int shift = (width >> 1) + 1;
			int anchor = Graphics.HCENTER;
			// Style bits 3-4 select the anchor: 8 is left, 16 is right, otherwise centred. shift
			// moves the box to match. For example, text 20 pixels wide gives width 23 and shift 12
			// when centred.
			if ((labelStyles[type] & 0x18) == 8) {
				anchor = Graphics.LEFT;
				shift = 0;
			} else if ((labelStyles[type] & 0x18) == 16) {
				anchor = Graphics.RIGHT;
				shift = width;
			}
			int background = colorPalette[themeIndex];
			int foreground = labelBorderColors[type];
			int dotColor = foreground;
			if (selected) {
				background = foreground;
				foreground = colorPalette[themeIndex];
			}
			if (zoomScale < 12 || selected) {
				if (start != end) {
					int height = labelFont.getHeight() + 1;
					int top = y - (height >> 1);
					g.setColor(background);
					g.fillRect(x - shift, top, width, height);
					if (!empty) {
						g.setColor(labelBorderColors[type]);
						g.drawRect(x - shift, top, width, height);
					}
					g.setColor(foreground);
					g.drawChars(text, start, end - start, x, top + 2, Graphics.TOP | anchor);
				} else {
					// A label with no text is drawn as a 4x4 dot.
					g.setColor(dotColor);
					g.fillRect(x - 2, y - 2, 4, 4);
				}
			}
		}
	}

	private void drawWaypoints(Graphics g) {
		if (zoomScale < 6 && optionFlags[4]) {
			g.setColor(0x7f00af);
			int number = 1;
			for (int j = 0; j < labelCount; ++j) {
				short ref = symbolFlags[j];
				// Bit 14 reverses which side the digit is placed on. The low 14 bits hold the
				// node.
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
					// 16 and 32 are TOP and BOTTOM, 4 and 8 are LEFT and RIGHT.
					int anchor = flip ? 16 : 32;
					flip = (offY > 0 && forward) || (offY < 0 && !forward);
					anchor |= flip ? 4 : 8;
					labelDrawnFlags[j] = 1;
					g.fillRect(sx, sy, 4, 4);
					// Only the first nine visible waypoints get a digit, but all get a dot.
					if (number < 10)
						g.drawChar((char) (number + 48), sx + 2, sy + 2, anchor);
					++number;
				}
			}
		}
	}

	private void drawRouteName(Graphics g, int id) {
		char text[] = labelBuffer;
		short nameRef = nameIndex[id];
		// The high byte selects the name block and the low byte the entry within it.
		int block = nameRef >> 8;
		int entry = nameRef & 0xff;
		// The name is padded with a space at each end, so it must fit in 126 characters of
		// labelBuffer.
		int charCount = (roadNameOffsets[block][entry + 1] - roadNameOffsets[block][entry]) + 2;
		System.arraycopy(nameChars[block], roadNameOffsets[block][entry], text, 1, charCount - 2);
		text[0] = ' ';
		text[charCount - 1] = ' ';
		int charWidth = zoomScale <= 9 ? 7 : 8;
		charWidth += mainMidlet.settings[5] != 0 ? 0 : 2;
		// For example, a 5-letter name gives 7 characters at 9 pixels each, so the path needs at
		// least 63 pixels.
		int minLength = charWidth * charCount;
		int pointCount = 0;
		int prevY = 0;
		int prevX = 0;
		// collect the visible parts of the route as screen segments
		for (int i = routeStart[id]; i < routeStart[id + 1] && pointCount < screenPointX.length - 8; ++i) {
			int node = (short) (routeNodes[i] & 0x3fff);
			short x = (short) ((nodeX[node] - viewX) / zoomScale);
			short y = (short) ((nodeY[node] - viewY) / zoomScale);
			if (i > routeStart[id]) {
				boolean outside = MapFetchTask.clipLine(prevX, prevY, x, y, 0, 0, screenWidth, screenHeight) == 2;
				if (!outside) {
					screenPointX[pointCount] = MapFetchTask.clipLeft;
					screenPointY[pointCount] = MapFetchTask.clipTop;
					pointCount++;
					screenPointX[pointCount] = MapFetchTask.clipRight;
					screenPointY[pointCount] = MapFetchTask.clipBottom;
					pointCount++;
				}
			}
			prevX = x;
			prevY = y;
		}

		if (pointCount < 2) {
			return;
		}

		int len = 0;
		for (int i = 0; i < pointCount - 1; ++i) {
			len += MapFetchTask.manhattanDistance((screenPointX[i] - screenPointX[i + 1]),
					(screenPointY[i] - screenPointY[i + 1]));
		}

		if (len < minLength) {
			return;
		}
		// keep the text readable left to right
		if (screenPointX[pointCount - 1] - screenPointX[0] < 0) {
			for (int i = 0; i < charCount; ++i) {
				reverseBuffer[i] = text[(charCount - i) - 1];
			}

			for (int i = 0; i < charCount; ++i) {
				text[i] = reverseBuffer[i];
			}
		}
		// Spacing is in quarter pixels and capped at 1.5 characters. For example, 120 pixels over
		// 7 characters gives 80, which is then capped at 54 (13.5 pixels).
		int spacing = (len << 2) / (charCount - 1);
		if (spacing > charWidth * 6)
			spacing = charWidth * 6;
		int walked = 0;
		int segmentLength = 0;
		int x0 = 0, y0 = 0, x1 = 0, y1 = 0, segment = 0;
		boolean horizontal = (Math.abs(screenPointX[pointCount - 1] - screenPointX[0]) > Math
				.abs(screenPointY[pointCount - 1] - screenPointY[0]) ? true : false);
		// Marked as placed before the orientation filter below, so a name hidden by that filter is
		// still added to the visible id list.
		nodeHitCount[id] = -1;
		int color;
		if ((optionFlags[0] && horizontal) || (optionFlags[1] && !horizontal)) {
			color = nameRef == highlightNameIndex && selectionMode == MODE_SEARCH ? COLOR_GREEN
					: horizontal ? COLOR_TRAIL_A : COLOR_PURPLE;
		} else {
			return;
		}
		for (int pos = 0; pos < charCount; ++pos) {
			// advance along the segments up to this character's distance
			while (walked < (pos * spacing) >> 2 && segment < pointCount - 1) {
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
			// On segments shorter than 10 pixels the character sits at the midpoint. Otherwise it
			// is stepped back from the segment end by the overshoot.
			if (segmentLength < 10) {
				cx = (x0 + x1) >> 1;
				cy = (y0 + y1) >> 1;
			} else {
				cx = x1 - (((walked - ((pos * spacing) >> 2)) * (x1 - x0)) / segmentLength);
				cy = y1 - (((walked - ((pos * spacing) >> 2)) * (y1 - y0)) / segmentLength);
			}
			int sy = screenHeight - cy;
			g.setColor(colorPalette[themeIndex]);
			g.drawChar(text[pos], cx + 1, sy + 1, Graphics.BASELINE
					| Graphics.HCENTER);
			g.setColor(color);
			g.drawChar(text[pos], cx, sy, Graphics.BASELINE | Graphics.HCENTER);
		}

	}
	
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
			// lengths[k] is the whole record length in shorts. Records are skipped by it whether
			// drawn or not.
			j += lengths[k];
		}

	}

	void centerOnBounds(int minX, int minY, int maxX, int maxY, int minZoom,
			boolean flag) {
		// In route mode the view is refitted only when forced. The auto-fit flag is re-armed after
		// every call either way.
		if (flag || (navMode != 1 && autoFitEnabled)) {
			// Shift binds looser than +, so this is (minX + maxX) >> 1.
			viewX = minX + maxX >> 1;
			viewY = minY + maxY >> 1;
			zoomScale = Math.max(Math.abs(maxY - minY) / screenHeight, Math
					.abs(maxX - minX) / screenWidth);
			if (zoomScale < minZoom)
				zoomScale = minZoom;
			repaint();
		}
		autoFitEnabled = true;
	}
}
