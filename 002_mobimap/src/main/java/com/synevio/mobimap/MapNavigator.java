package com.synevio.mobimap;

import javax.microedition.lcdui.List;

final class MapNavigator {
	static msrt host;
	static MapCanvas2 state;

	// Endpoints of the last segment clipped by clipLine.
	static short clipX1, clipY1, clipX2, clipY2;

	// Set when a submenu was opened from another list.
	static boolean openedFromList;

	// Cohen-Sutherland outcode: ORs bits for which canvas edges a
	// point's coordinate lies past. 1 = left, 2 = top, 4 = right,
	// 8 = bottom.
	static final int outcode(int px, int py, int cx1, int cy1, int cx2, int cy2) {
		int code = 0;
		if (px < cx1) code |= 1;
		if (py < cy1) code |= 2;
		if (px > cx2) code |= 4;
		if (py > cy2) code |= 8;
		return code;
	}

	// Cohen-Sutherland line clipping against the rectangle
	// (minX, minY)-(maxX, maxY). Stores the clipped endpoints in
	// clipX1..clipY2. Returns 2 if the line lies wholly outside,
	// otherwise 0.
	static final byte clipLine(int x1, int y1, int x2, int y2, int minX, int minY, int maxX, int maxY) {
		int code1 = outcode(x1, y1, minX, minY, maxX, maxY);
		int code2 = outcode(x2, y2, minX, minY, maxX, maxY);
		boolean inside = (code1 | code2) == 0;
		boolean outside = (code1 & code2) != 0;
		if (outside) return 2;
		boolean swapped = false;
		// Only the first endpoint is clipped, so when it is already inside the ends are swapped.
		// After the swap code1 is non-zero, and the end puts the original order back.
		while (!outside && !inside) {
			// Always clip the first endpoint; swap if it already lies inside.
			if (code1 == 0) {
				swapped = true;
				int ti = x1; x1 = x2; x2 = ti;
				ti = y1; y1 = y2; y2 = ti;
				ti = code1; code1 = code2; code2 = ti;
			}
			if ((code1 & 1) != 0) {
				// No division by zero here: the left bit means x1 < minX, and x2 cannot be left
				// too or the trivial-reject test would have ended the loop. So x2 > x1. The same
				// holds for the other three edges.
				y1 = y1 + (y2 - y1) * (minX - x1) / (x2 - x1);
				x1 = minX;
			} else if ((code1 & 2) != 0) {
				x1 = x1 + (x2 - x1) * (minY - y1) / (y2 - y1);
				y1 = minY;
			} else if ((code1 & 4) != 0) {
				y1 = y1 + (y2 - y1) * (maxX - x1) / (x2 - x1);
				x1 = maxX;
			} else if ((code1 & 8) != 0) {
				x1 = x1 + (x2 - x1) * (maxY - y1) / (y2 - y1);
				y1 = maxY;
			}
			code1 = outcode(x1, y1, minX, minY, maxX, maxY);
			code2 = outcode(x2, y2, minX, minY, maxX, maxY);
			inside = (code1 | code2) == 0;
			outside = (code1 & code2) != 0;
		}
		if (outside) return 2;
		if (swapped) {
			int ti = x1; x1 = x2; x2 = ti;
			ti = y1; y1 = y2; y2 = ti;
		}
		// The casts to short keep only the low 16 bits, so the clipped coordinates are meant to
		// fit in a short.
		clipX1 = (short) x1;
		clipY1 = (short) y1;
		clipX2 = (short) x2;
		clipY2 = (short) y2;
		return 0;
	}

	// ===== Integer/string formatting. Digits are written right-aligned
	// ending at index 5 of the given buffer; bufPos and bufLen describe
	// the result. =====
	static int bufPos, bufLen;

	static final void writeInt(int value, char[] buf) {
		bufPos = 5;
		bufLen = 0;
		// A value of 0 or less writes no digits and leaves bufLen 0. Callers must pass a positive
		// value.
		for (; value > 0; value /= 10) {
			buf[bufPos--] = (char) (value % 10 + 48);
			bufLen++;
		}
		bufPos++;
	}

	static final void writeDistanceKm(int dx, int dy, char[] buf) {
		// The +1 keeps dkm at least 1, so writeInt always writes a digit. dkm counts tenths of a
		// kilometre. For example, 123 gives digits at 3..5, and the steps below turn them into
		// "12.3km" at 3..8 with bufLen 6.
		int dkm = hypot(dx, dy) * state.metersPerPixel / 100 + 1;
		writeInt(dkm, buf);
		// Moves the last digit one place right to make room for the point. buf needs at least 9
		// chars, because indices up to 8 are written.
		buf[bufPos + bufLen] = buf[bufPos + bufLen - 1];
		buf[bufPos + bufLen - 1] = '.';
		buf[bufPos + bufLen + 1] = 'k';
		buf[bufPos + bufLen + 2] = 'm';
		// A single tenth gets a leading zero. For example, 7 becomes "0.7km": bufPos 4, bufLen 5.
		if (dkm < 10) {
			buf[--bufPos] = '0';
			bufLen++;
		}
		bufLen += 3;
	}

	// Integer square root of x*x + y*y by Newton iteration, rounding
	// each step up.
	static final int hypot(int x, int y) {
		// x*x + y*y overflows int once it passes 2^31-1, so the inputs must stay small.
		int dist = x * x + y * y;
		int root = dist;
		// For example, 3,4 gives dist 25. root goes 25, 13, 7, 5, then stays at 5, and the loop
		// stops once it no longer shrinks. 0 and 1 are returned unchanged.
		if (dist > 1) for (;;) {
			int sum = dist / root + root;
			int next = (sum >> 1) + (sum & 1);
			if (root <= next) break;
			root = next;
		}
		return root;
	}

	static final int manhattan(int dx, int dy) { return Math.abs(dx) + Math.abs(dy); }

	static final int chebyshev(int dx, int dy) {
		int ax = Math.abs(dx), ay = Math.abs(dy);
		return ax > ay ? ax : ay;
	}

	// ===== List construction =====
	// Builds the list screen for the current menu node: its submenus, the
	// items of that category (split into pages when there are more than
	// 32), marked or recent items, and a back entry. listEntries maps each
	// list index to its action code.
	static final void showList() {
		// The low 16 bits of listGroup are the menu node. The high bits are a 1-based page
		// number, where 0 means all pages.
		int listing = state.listGroup & 65535;
		int listingSub = state.listGroup >> 16;
		state.autoCenter = true;
		List resultList = new List(readCategoryName(listing), List.IMPLICIT);
		resultList.addCommand(host.backCommand);
		resultList.setCommandListener(host);
		int nEntries = 0;
		for (int cmd = 1; cmd < state.categoryCount; cmd++) {
			// Entry 2 (recent) is hidden while nothing is recent. Entry 64 is hidden unless the
			// host enables it.
			if (state.categoryParent[cmd] == listing && (cmd != 2 || state.resultCount != 0) && (cmd != 64 || host.hasOnlineMenu)) {
				// 134217728 is 8<<24, the kind that handleAction treats as "open submenu".
				// listEntries is indexed by list position, so each append must be paired with
				// exactly one listEntries write.
				state.listEntries[nEntries++] = cmd | 134217728;
				resultList.append(readCategoryName(cmd), null);
			}
		}
		boolean multi = false;
		boolean hasResults = false;
		if (listingSub == 0) {
			int items = 0;
			for (int r = 0; r < 4; r++) {
				for (int e = 0; e < state.objectCounts[r]; e++) if (state.objectCategories[r][e] == listing) items++;
			}
			if (items > 32) {
				multi = true;
				int seen = 0, page = 0;
				for (int r = 0; r < 4; r++) {
					// The list is capped at 32 entries, so a category with very many items shows
					// only the first page headers that fit.
					for (int e = 0; e < state.objectCounts[r]; e++) if (state.objectCategories[r][e] == listing && nEntries < 32) {
						// Every 32nd matching item starts a new page entry. Its code carries the
						// page in bits 16+, so selecting it reopens this category limited to that
						// page.
						if (seen % 32 == 0) {
							page++;
							state.listEntries[nEntries++] = listing | 134217728 | page << 16;
							int end = e;
							int n = 1;
							for (int f = e + 1; n < 32 && f < state.objectCounts[r]; f++) {
								if (state.objectCategories[r][f] == listing) {
									n++;
									end = f;
								}
							}
							// Each page entry is labelled "first-last" using the first character
							// of the first and last item names in that page. The scan for the last
							// item stays inside row r.
							if (end >= state.objectCounts[r]) end = state.objectCounts[r] - 1;
							resultList.append("" + state.classText[r][state.objectNameStart[r][e]] + "-" + state.classText[r][state.objectNameStart[r][end]], null);
						}
						seen++;
					}
				}
			}
		}
		if (!multi) {
			boolean ordered = false;
			int seen = 0, page = 0;
			for (int r = 0; r < 4; r++) {
				for (int e = 0; e < state.objectCounts[r] && nEntries < 32; e++) {
					if (state.objectCategories[r][e] == listing) {
						if (seen % 32 == 0) page++;
						// Page numbering counts matches the same way as the paging loop above, so
						// page p here lists the same items that header p covered.
						if (listingSub == 0 || listingSub == page) {
							// 67108864 is 4<<24, the item kind. The row is in bits 16..23 and the
							// entry in the low 16 bits.
							state.listEntries[nEntries++] = e | r << 16 | 67108864;
							resultList.append(readObjectName(r, e), null);
							hasResults = true;
							if (r >= 3) ordered = true;
						}
						seen++;
					}
				}
			}
			if (hasResults) {
				resultList.addCommand(host.showCommand);
				resultList.addCommand(host.detailsCommand);
				resultList.addCommand(host.setStartCommand);
				if (RoutePlanner.hasStart()) resultList.addCommand(host.routeHereCommand);
				if (ordered) resultList.addCommand(host.objectInfoCommand);
			}
		}
		if (listing >= 64) {
			state.listEntries[nEntries++] = 0;
			resultList.append(msrt.localeStrings[68], null);
		}
		if (listing == 1) {
			for (int r = 0; r < state.visibleCount && nEntries < 32; r++) {
				int f = state.visibleIds[r];
				// Node marks (kind 1) are left out of this list, and only kinds 4 and 2 get a
				// label. Any other kind would still take a code slot without a list row, which
				// would shift the indices.
				if (f >> 24 != 1) {
					state.listEntries[nEntries++] = f;
					int idx = f & 16777215;
					int ri = idx >> 16;
					int ei = idx & 65535;
					int kind = f >> 24;
					if (kind == 4) resultList.append(describeItem(ri, ei), null);
					else if (kind == 2) resultList.append(readStreetName(ei), null);
				}
			}
			state.autoCenter = false;
			resultList.addCommand(host.setStartCommand);
			if (RoutePlanner.hasStart()) resultList.addCommand(host.routeHereCommand);
		}
		if (listing == 2) {
			for (int r = 0; r < state.resultCount && nEntries < 32; r++) {
				int f = state.resultIds[r];
				state.listEntries[nEntries++] = f;
				int kind = f >> 24;
				int idx = f & 16777215;
				int ri = idx >> 16;
				int ei = idx & 65535;
				if (kind == 4) {
					int wi = state.objectCategories[ri][ei];
					int len = state.categoryNameStart[wi + 1] - state.categoryNameStart[wi];
					String t = readObjectName(ri, ei);
					if (len > 0) t = t + " (" + new String(state.classText[1], state.categoryNameStart[wi], len) + ")";
					resultList.append(t, null);
				} else {
					resultList.append(readStreetName(ei), null);
				}
			}
			resultList.addCommand(host.showCommand);
			resultList.addCommand(host.detailsCommand);
			if (RoutePlanner.hasStart()) resultList.addCommand(host.routeHereCommand);
		}
		if (listing != 0) {
			// The back entry goes to the parent node. From a page view it goes to the unpaged
			// category instead.
			if (listingSub == 0) state.listEntries[nEntries++] = state.categoryParent[listing] | 134217728;
			else state.listEntries[nEntries++] = listing | 134217728;
			state.parentEntry = state.listEntries[nEntries - 1];
			resultList.append(msrt.localeStrings[35], null);
			if (openedFromList) resultList.addCommand(host.returnCommand);
		}
		if (listing == 0 && host.hasPointsMenu) {
			resultList.append(msrt.localeStrings[101], null);
			// 1073741825 is 64<<24 | 1, the external-screen kind. nEntries is not advanced because
			// this is the last entry.
			state.listEntries[nEntries] = 1073741825;
		}
		host.resultList = resultList;
		host.display.setCurrent(resultList);
	}

	// Describes the n-th drawn numbered point (1-based, at most 9): a title line,
	// then the names, each run prefixed by its kind name.
	static final String describePoint(int route) {
		String text = "";
		int shown = 1;
		// Only drawn points are counted, and numbering starts at 1 and stops after
		// 9.
		for (int r = 0; r < state.pointCount && shown < 10; r++) {
			if (state.pointDrawn[r] == 0) continue;
			if (shown == route) {
				text = msrt.localeStrings[23] + ' ' + shown + ":\n";
				int nameIndex = 0, lastKind = -1;
				// pointSteps holds deltas. The name index is their running sum from 0, and the last
				// step of the point's range is not read.
				for (int s = state.pointStepStart[r]; s < state.pointStepStart[r + 1] - 1; s++) {
					int i = nameIndex += state.pointSteps[s];
					int kind = state.pointNameKinds[i];
					if (kind != lastKind) {
						text = text + state.kindNames[kind] + ": ";
						lastKind = kind;
					}
					int length = state.pointNameStart[i + 1] - state.pointNameStart[i];
					text = text + new String(state.classText[0], state.pointNameStart[i], length) + " ";
				}
			}
			shown++;
		}
		return text;
	}

	// ===== Typed string extraction helpers =====

	// Returns the name of a menu node or category from text pool 1.
	static final String readCategoryName(int id) {
		int len = state.categoryNameStart[id + 1] - state.categoryNameStart[id];
		return new String(state.classText[1], state.categoryNameStart[id], len);
	}

	// Returns the name of item e in row r.
	static final String readObjectName(int r, int e) {
		int len = state.objectNameStart[r][e + 1] - state.objectNameStart[r][e];
		return new String(state.classText[r], state.objectNameStart[r][e], len);
	}

	// Label for a numbered entry: "street, number". A negative value is
	// the number itself; otherwise it locates the number's text in the
	// text pool.
	static final String describeLabel(int r, int e) {
		int v = state.labelOffsets[r][e];
		String name = readStreetName(state.labelStreets[r][e]);
		String label = name + ", ";
		if (v < 0) label = label + -v;
		else {
			bufLen = v >> 12;
			bufPos = v & 4095;
			// For rows above 0, the text length comes from the next entry's offset, not from the
			// high bits. So labelOffsets[r] needs one entry past the last.
			if (r > 0) bufLen = state.labelOffsets[r][e + 1] - state.labelOffsets[r][e];
			label = label + new String(state.classText[r], bufPos, bufLen);
		}
		return label;
	}

	// Label for an item: its name, plus its category name in parentheses
	// when that is not empty.
	static final String describeItem(int r, int e) {
		int wi = state.objectCategories[r][e];
		int len = state.categoryNameStart[wi + 1] - state.categoryNameStart[wi];
		String result = readObjectName(r, e);
		if (len > 0) result = result + " (" + new String(state.classText[1], state.categoryNameStart[wi], len) + ")";
		return result;
	}

	// Reads a street name; the id holds the table in its high byte and
	// the entry in its low byte.
	static final String readStreetName(int arg) {
		int r = arg >> 8;
		int e = arg & 255;
		int off = state.nameOffsets[r][e];
		int len = state.nameOffsets[r][e + 1] - off;
		return new String(state.nameChars[r], off, len);
	}

	// ===== Dispatchers =====
	// Labels node j with the names of up to two different streets that
	// meet there, joined as "A / B"; falls back to a default text.
	static final String describeNode(int j) {
		int word1 = 0, word2 = 0;
		String label = msrt.localeStrings[92];
		for (int x = state.edgeStart[j]; x < state.edgeStart[j + 1]; x++) {
			// Only the low 13 bits of edgeStyles are the street index.
			int bi = state.edgeStyles[x] & 8191;
			if (bi != state.streetCount) {
				int word = state.streetNameIds[bi];
				if (word != 0) {
					if (word1 == 0) {
						word1 = word;
						label = readStreetName(word);
					} else if (word != word1) {
						word2 = word;
						label = label + " / " + readStreetName(word);
						break;
					}
				}
			}
		}
		for (int u = state.inEdgeStart[j]; u < state.inEdgeStart[j + 1]; u++) {
			int id = state.inEdgeSources[u];
			for (int x = state.edgeStart[id]; x < state.edgeStart[id + 1]; x++) {
				if ((state.edgeTargets[x] & 32767) == j) {
					int bi = state.edgeStyles[x] & 8191;
					if (bi != state.streetCount) {
						int word = state.streetNameIds[bi];
						if (word != 0) {
							if (word1 == 0) {
								word1 = word;
								label = readStreetName(word);
							} else if (word2 == 0 && word != word1) {
								word2 = word;
								label = label + " / " + readStreetName(word);
								break;
							}
						}
					}
				}
			}
		}
		return label;
	}

	// Walks parent pointers on the menu tree until 0 (root) or an invalid
	// index, returning the last ID that was seen as non-zero.
	static final int findRoot(int id) {
		int kinds = id;
		// An index outside categoryParent throws, and that is caught here. The result is then the last
		// index that was read without error.
		try {
			while (id != 0) {
				kinds = id;
				id = state.categoryParent[id];
			}
		} catch (Exception ex) {}
		// For a node under the root, this returns the child of the root that it descends from. For
		// 0 it returns 0.
		return kinds;
	}

	// Central action dispatch. Every tree entry packs (kind<<24 | id);
	// showDistance=true shows the distance label after this action. Returns
	// true if the menu should close after dispatch.
	static final boolean handleAction(int encoded) {
		boolean closeMenu = true;
		// The kind is the top byte and the index the low 24 bits. For kind 4 and 16 that index is
		// split again into a row (high 8 bits) and an entry (low 16 bits).
		int kind = encoded >> 24;
		int idx = encoded & 16777215;

		if (kind == 0) {
			host.pendingAction = 1;
			host.previousScreen = host.resultList;
			host.startOperation(state.listGroup == 64 ? 6 : 5);
			closeMenu = false;
		} else if (kind == 8) {
			state.listGroup = idx;
			openedFromList = true;
			showList();
			closeMenu = false;
		} else if (kind == 64) {
			host.pointList.showList(host.resultList);
			closeMenu = false;
		} else {
			state.selectedKind = kind;
			state.selectedItem = idx;
			state.selectedCode = encoded;
			// Any positive kind other than 8 and 64 drops the current route before the new
			// selection is applied.
			if (kind > 0) RoutePlanner.clearRoute();
			if (kind == 1) {
				state.hoverX = state.nodeX[idx];
				state.hoverY = state.nodeY[idx];
				host.mapCanvas.repaint();
			} else if (kind == 2) {
				showStreet(idx);
			} else if (kind == 4) {
				int objectClass = idx >> 16;
				int objectIndex = idx & 65535;
				state.hoverX = state.objectX[objectClass][objectIndex];
				state.hoverY = state.objectY[objectClass][objectIndex];
				host.mapCanvas.setViewport(state.hoverX, state.hoverY, state.hoverX, state.hoverY, 7, false);
				state.listGroup = state.objectCategories[objectClass][objectIndex];
				state.setLayerEnabled(findRoot(state.objectCategories[objectClass][objectIndex]), true);
			} else if (kind == 16) {
				int labelClass = idx >> 16;
				int labelIndex = idx & 65535;
				state.hoverX = state.labelX[labelClass][labelIndex];
				state.hoverY = state.labelY[labelClass][labelIndex];
			}
		}
		state.showDistance = true;
		return closeMenu;
	}

	// Computes a bounding box over every street whose name id equals the
	// selected one (many streets can share one name), records those
	// streets, and asks the map view to frame the box.
	static final void showStreet(int j) {
		// The maxima start at 0, so coordinates are expected to be non-negative. If no street
		// matches, the box stays inverted, with min 32767 and max 0.
		short minX = Short.MAX_VALUE, maxX = 0;
		short minY = Short.MAX_VALUE, maxY = 0;
		state.selectedStreetCount = 0;
		for (int r = 0; r < state.streetCount; r++) {
			if (state.streetNameIds[r] == state.selectedItem) {
				state.selectedStreets[state.selectedStreetCount++] = r;
				short start = state.streetStart[r];
				short end = state.streetStart[r + 1];
				for (int u = start; u < end; u++) {
					// Only the low 14 bits of streetNodes are the node index.
					short i = (short) (state.streetNodes[u] & 16383);
					short x = state.nodeX[i];
					short y = state.nodeY[i];
					if (x < minX) minX = x;
					if (x > maxX) maxX = x;
					if (y < minY) minY = y;
					if (y > maxY) maxY = y;
				}
			}
		}
		host.mapCanvas.setViewport(minX, minY, maxX, maxY, 4, false);
		state.selectedKind = 2;
		state.showDistance = true;
	}

	// ===== Keyboard navigation =====
	// Moves the map cursor in direction dir: mode 1 between nodes, mode 2
	// through marked streets and their numbers, mode 3 between marked
	// items.
	static final void movePick(int mode, int dir) {
		switch (mode) {
		case 1:
			selectNearestNode(dir);
			break;
		case 2:
			selectNextStreet(dir);
			break;
		case 3:
			selectNearestObject(dir);
			break;
		}
	}

	// Moves the cursor to the nearest node of type 2 that lies in
	// direction dir (1/6 vertical, 5/2 horizontal).
	private static void selectNearestNode(int dir) {
		int best = -1;
		int shortest = 65535;
		int curX = state.pickKind == 0 ? state.centerX : state.pickX;
		int curY = state.pickKind == 0 ? state.centerY : state.pickY;
		for (int i = 0; i < state.nodeCount; i++) {
			if (state.nodeDrawn[i] != 2) continue;
			if (i == state.pickTarget) continue;
			short x = state.nodeX[i];
			short y = state.nodeY[i];
			int dx = x - curX;
			int dy = y - curY;
			int dist = manhattan(dx, dy);
			// Candidates at Manhattan distance 65535 or more are never chosen, so the cursor stays
			// put when nothing qualifies.
			if (dist >= shortest) continue;
			// The candidate's dominant axis picks which test applies. Vertical moves accept |dy|
			// >= |dx|, horizontal moves accept |dy| < |dx|. Ties go to vertical.
			boolean matchVertical = (dir == 1 && dy >= 0) || (dir == 6 && dy < 0);
			boolean matchHorizontal = (dir == 5 && dx >= 0) || (dir == 2 && dx < 0);
			if ((Math.abs(dy) >= Math.abs(dx) && matchVertical) || (Math.abs(dy) < Math.abs(dx) && matchHorizontal)) {
				shortest = dist;
				best = i;
			}
		}
		if (best >= 0) {
			state.pickKind = 1;
			state.pickTarget = best;
			state.pickCode = 16777216 | best;
			state.pickX = state.nodeX[best];
			state.pickY = state.nodeY[best];
		}
	}

	// Directions 1/6 step forward/backward through the marked streets;
	// other directions step through the numbers along the selected
	// street, wrapping around when the end is reached.
	private static void selectNextStreet(int dir) {
		if (dir == 1 || dir == 6) {
			int best = 0;
			if (state.pickKind == 2) for (int i = 0; i < state.visibleCount; i++) {
				// 33554432 is 2<<24: the current street's position among the marks is used as the
				// starting point.
				if ((state.pickTarget | 33554432) == state.visibleIds[i]) {
					best = i;
					break;
				}
			}
			boolean found = false;
			int step = dir == 1 ? 1 : -1;
			for (int i = 1; i <= state.visibleCount; i++) {
				// Adding visibleCount keeps the index non-negative when stepping backwards. Since i
				// starts at 1, the current mark is tested last. With no marks the loop does not
				// run and nothing changes.
				int idx = (i * step + best + state.visibleCount) % state.visibleCount;
				if (state.visibleIds[idx] >> 24 == 2) {
					best = idx;
					found = true;
					break;
				}
			}
			if (found) {
				state.pickKind = 2;
				state.pickCode = state.visibleIds[best];
				state.pickTarget = state.pickCode & 16777215;
			}
			state.pickLabel = 0;
		} else if (state.pickKind == 2) {
			int prev = state.pickTarget;
			int prevFrom = state.pickLabel;
			int tieBreak = state.pickLabel == 0 ? 0 : labelNumber(state.pickLabel >> 16, state.pickLabel & 65535);
			if (!selectInRange(dir, prev, prevFrom, tieBreak)) {
				// If no number lies beyond the current one, the search runs again from the low end
				// (0) or the high end (65535), so the cursor wraps around.
				if (dir == 5) selectInRange(dir, prev, prevFrom, 0);
				else selectInRange(dir, prev, prevFrom, 65535);
			}
		}
	}

	// Among the visible numbered entries of street prev, selects the one
	// whose number comes next after (dir 5) or before (dir 2) tieBreak,
	// ties broken by entry code against prevFrom. Returns whether one was
	// found.
	private static boolean selectInRange(int dir, int prev, int prevFrom, int tieBreak) {
		int bestR = 0;
		int shortest = dir == 5 ? 65535 : 0;
		boolean found = false;
		// Rows are walked from high to low, but ties on equal numbers are still settled by the
		// packed row/entry code.
		for (int r = 3; r >= 0; r--) {
			for (int e = 0; e < state.labelCounts[r]; e++) {
				int encoded = r << 16 | e;
				if (state.labelStreets[r][e] != prev) continue;
				short x = state.labelX[r][e];
				short y = state.labelY[r][e];
				// Only entries strictly inside the current view bounds can be selected.
				if (x <= state.viewMinX || x >= state.viewMaxX || y <= state.viewMinY || y >= state.viewMaxY) continue;
				int n = labelNumber(r, e);
				if (dir == 5 && (n > tieBreak || n == tieBreak && encoded > prevFrom) && (n < shortest || n == shortest && encoded < bestR)
						|| dir == 2 && (n < tieBreak || n == tieBreak && encoded < prevFrom)
								&& (n > shortest || n == shortest && encoded > bestR)) {
					shortest = n;
					bestR = encoded;
					state.pickLabel = r << 16 | e;
					state.pickX = x;
					state.pickY = y;
					found = true;
				}
			}
		}
		return found;
	}

	// Reads an entry's number (negative = stored directly, non-negative =
	// leading digits of its text in the text pool) as an int; used to
	// order the entries along a street.
	private static int labelNumber(int r, int e) {
		int value = 0;
		int v = state.labelOffsets[r][e];
		if (v < 0) {
			value = -v;
		} else {
			bufLen = v >> 12;
			bufPos = v & 4095;
			if (r > 0) bufLen = state.labelOffsets[r][e + 1] - state.labelOffsets[r][e];
			int n = 0;
			// Only the leading digits count. For example, "12a" gives 12, and text that starts
			// with a non-digit gives 0.
			while (n < bufLen) {
				int dv = state.classText[r][bufPos + n] - 48;
				if (dv < 0 || dv > 9) break;
				value = value * 10 + dv;
				n++;
			}
		}
		return value;
	}

	// Moves the cursor to the nearest marked item that lies in direction
	// dir (1/6 vertical, 5/2 horizontal).
	private static void selectNearestObject(int dir) {
		int best = -1;
		int shortest = 65535;
		int curX = state.pickKind == 0 ? state.centerX : state.pickX;
		int curY = state.pickKind == 0 ? state.centerY : state.pickY;
		for (int i = 0; i < state.visibleCount; i++) {
			int entry = state.visibleIds[i];
			int idx = entry & 16777215;
			if (entry >> 24 != 4) continue;
			// The item under the cursor is skipped by its full code, so moving never selects it
			// again.
			if (entry == state.pickCode) continue;
			int cls = idx >> 16;
			int index = idx & 65535;
			short x = state.objectX[cls][index];
			short y = state.objectY[cls][index];
			int dx = x - curX;
			int dy = y - curY;
			int dist = manhattan(dx, dy);
			if (dist >= shortest) continue;
			boolean matchVertical = (dir == 1 && dy >= 0) || (dir == 6 && dy < 0);
			boolean matchHorizontal = (dir == 5 && dx >= 0) || (dir == 2 && dx < 0);
			if ((Math.abs(dy) >= Math.abs(dx) && matchVertical) || (Math.abs(dy) < Math.abs(dx) && matchHorizontal)) {
				shortest = dist;
				best = idx;
			}
		}
		if (best >= 0) {
			state.pickKind = 4;
			state.pickTarget = best;
			state.pickCode = 67108864 | best;
			state.pickX = state.objectX[best >> 16][best & 65535];
			state.pickY = state.objectY[best >> 16][best & 65535];
		}
	}
}
