package com.synevio.mobimap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class RequestSession implements Runnable {
	static msrt midlet;
	static GameState state;

	static short minX, minY, maxX, maxY;

	static final byte MODE_IDLE = 0;
	static final byte MODE_LOADING = 1;
	static final byte MODE_DONE = 2;

	static int digitPos;
	static int digitCount;
	boolean cancelled;
	boolean running;
	int sessionId;
	boolean failed;
	HttpConnection connection;
	String url;
	final byte headerLength = 13;
	int[] header = new int[headerLength];
	String payload = ".";
	private Thread thread;
	static boolean showExtra;

/* Cohen-Sutherland line clipping of the segment (x0, y0) - (x1, y1) against
* the rectangle (xMin, yMin) - (xMax, yMax).
* The out code of a point tells on which sides of the rectangle it lies.
* If the AND of both codes is non-zero, the segment lies outside and 2 is
* returned. Otherwise an outside end point is moved onto the crossed border
* until both points are inside. The clipped end points are stored in
* minX, minY, maxX and maxY and 0 is returned.
*/

	static int computeOutcode (int x, int y,
								 int xMin, int yMin, int xMax, int yMax) {
		int _code = 0;
		if (x < xMin) _code = 1;
		if (y < yMin) _code |= 2;
		if (x > xMax) _code |= 4;
		if (y > yMax) _code |= 8;
		return _code;
	}

	static byte clipLine(int x0, int y0, int x1, int y1, int xMin, int yMin,
						 int xMax, int yMax) {
		int _code0 = computeOutcode(x0, y0, xMin, yMin, xMax, yMax);
		int _code1 = computeOutcode(x1, y1, xMin, yMin, xMax, yMax);

		boolean _accept = (_code0 | _code1) == 0;
		boolean _discard = (_code0 & _code1) != 0;
		// Both end points lie beyond the same side, so no part of the segment can be visible and
		// minX to maxY are left unchanged.
		if (_discard) return 2;
		boolean change = false;

		while (!_discard && !_accept) {
			// Only end point 0 is ever moved, so an inside first point is swapped with the outside
			// one; change records the swap so the original direction can be restored afterwards.
			if (_code0 == 0) {
				change = true;
				int tempX = x0; x0 = x1; x1 = tempX;
				int tempY = y0; y0 = y1; y1 = tempY;
				int tempCode = _code0; _code0 = _code1; _code1 = tempCode;
			}

			if ((_code0 & 1) != 0) {
				y0 += (y1 - y0) * (xMin - x0) / (x1 - x0);
				x0 = xMin;
			} else if ((_code0 & 2) != 0) {
				x0 += (x1 - x0) * (yMin - y0) / (y1 - y0);
				y0 = yMin;
			} else if ((_code0 & 4) != 0) {
				y0 += (y1 - y0) * (xMax - x0) / (x1 - x0);
				x0 = xMax;
			} else if ((_code0 & 8) != 0) {
				// The loop runs only while the segment is neither accepted nor discarded, so a set
				// side bit guarantees the two end points differ along that axis and the division
				// cannot be by zero.
				x0 += (x1 - x0) * (yMax - y0) / (y1 - y0);
				y0 = yMax;
			}
			_code0 = computeOutcode(x0, y0, xMin, yMin, xMax, yMax);
			_code1 = computeOutcode(x1, y1, xMin, yMin, xMax, yMax);
			_accept = (_code0 | _code1) == 0;
			_discard = (_code0 & _code1) != 0;
		}
		if (_discard) return 2;

		// Undo the swap so minX, minY still hold the clipped first end point and maxX, maxY the
		// second, whatever their actual order.
		if (change) {
			int temp = x0; x0 = x1; x1 = temp;
			temp = y0; y0 = y1; y1 = temp;
		}
		// Results are truncated to short; coordinates outside the short range wrap.
		minX = (short) x0;
		minY = (short) y0;
		maxX = (short) x1;
		maxY = (short) y1;

		return 0;
	}

	static void writeDecimal(int n, char[] ch) {
		digitPos = 5;
		// digits are written right-aligned, the last one at index 5
		digitCount = 0;
		// Nothing is written for zero or a negative n, and digitCount stays 0; more than six
		// digits would write before index 0.
		while (n > 0) {
			ch[digitPos--] = (char) ((n % 10) + '0');
			n /= 10;
			digitCount++;
		}
		digitPos++;
	}
		
	/* integer square root by Newton's iteration */
	static void formatDistance(int dx, int dy, char[] ch) {
		int x = dx * dx + dy * dy;
		// Starting the Newton iteration at x itself converges from above; the loop stops once an
		// estimate no longer decreases, leaving the integer root in last.
		int conv = x, last = x;
		if (x > 1) {
			while (true) {
				int sum = x / conv + conv;
				// Rounds the halved sum up; for x = 25 the estimates go 25, 13, 8, 6, 5, 5 and
				// last ends at 5.
				conv = (sum >> 1) + (sum & 1);
				if (last <= conv) break;
				last = conv;
			}
		}
		// distance in tenths of a kilometre; the last digit goes
		// after the decimal point
		x = last * GameState.pixelScale / 100 + 1;

		writeDecimal(x,ch);

		// here is one past the last digit; the last digit moves one place right to make room for
		// the decimal point, so ch needs at least two free slots after index 5.
		int here = digitPos + digitCount;
		ch[here] = ch[here - 1];
		ch[here - 1] = '.';
		ch[here + 1] = 'k';
		ch[here + 2] = 'm';
		// A single digit distance such as 5 becomes 0.5km by putting a leading zero before the
		// point.
		if (x < 10) {
			ch[--digitPos] = '0';
			digitCount++;
		}
		// Counts the decimal point and the two unit letters.
		digitCount += 3;
	}
	
/* Manhattan length of the vector (x, y) */
	static final int manhattan(int x, int y) {
		return Math.abs(x) + Math.abs(y);
	}

	static final int chebyshev(int x, int y) {
		return Math.max(Math.abs(x), Math.abs(y));
	}

	public RequestSession() {
	}

	/**
	 * The flags are cleared before the thread is started, so the run never sees the previous
	 * values of cancelled and failed.
	 */
	public void start() {
		cancelled = false;
		failed = false;
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		sendRequest();
	}

	public void cancel() {
		cancelled = true;
		try {
			if (connection != null) connection.close();
		} catch (IOException ie) {
		}
		connection = null;
	}

	void sendRequest() {
		int i;
		// The masked time is non-negative and seeds the chain of mixed values; each header and
		// payload value is sent XORed with the next value of that chain.
		int rand = midlet.mix((int) (midlet.currentTime() & 0x7fffffff));
		StringBuffer buf = new StringBuffer(500);
		buf.append("d=");
		buf.append(rand);
		header[0] = 13;
		// header[12] carries the payload length, so the second loop sends exactly one value per
		// payload character.
		header[12] = payload.length();
		for (i = 0; i<13; i++) {
			rand = midlet.mix(rand ^ StreamUtil.mixKey);
			buf.append('X');
			buf.append(header[i] ^ rand);
		}
		for (i = 0; i < header[12]; i++) {
			rand = midlet.mix(rand ^ StreamUtil.mixKey);
			buf.append('X');
			buf.append(payload.charAt(i) ^ rand);
		}
		midlet.resultImage.setImage(null);
		failed = false;
	
		DataInputStream inp = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Content-Language", "en-US");
			connection.setRequestProperty("Accept", "application/octet-stream");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			byte[] data = buf.toString().getBytes();
			connection.setRequestProperty("Content-Length", Integer.toString(data.length));
			midlet.progressScreen.resetTimer();
			OutputStream os = connection.openOutputStream();
			os.write(data);
			os.close();
			short signalCode, signalLength;
			inp = connection.openDataInputStream();
			// The response code is checked before any record is read; a cancelled session is
			// handled the same way as a failed request.
			if ((connection.getResponseCode() != HttpConnection.HTTP_OK) || (cancelled)) {
				inp.close();
				throw new Exception();
			} else {
			// The reply is a sequence of records: a short code, a short length and that many
			// bytes, ended by the code -1.
			do {
				signalCode = inp.readShort();
				if (signalCode == -1) break;
				// Codes above 20 end the session as a failure; unknown codes up to 20 are read and
				// skipped.
				if (signalCode > 20) throw new Exception();
				signalLength = inp.readShort();
				if (signalLength < 0) throw new Exception();
				if (signalLength == 0) continue;
				byte ab[] = new byte[signalLength];
				// read may return fewer bytes than asked for, so the loop repeats until the record
				// is complete, at most 100 bytes per call, and fails on end of stream.
				for (i = 0; i < signalLength; ) {
					int n = inp.read(ab, i, Math.min(100, signalLength - i));
					if (n < 0) throw new IOException();
					i += n;
				}
				DataInputStream inpStream = new DataInputStream(new ByteArrayInputStream(ab));
				switch (signalCode) {
					case 0:
						midlet.importKeys(inpStream,rand);
						break;
					case 1:
						/* result text */
						char[] buffer = new char[signalLength >> 1];
						StreamUtil.toChars(buffer, ab, signalLength >> 1);
						midlet.resultText.setText(new String(buffer));
						break;
					case 2:
						/* result image */
						midlet.resultImage.setImage(Image.createImage(ab,0,signalLength));
						break;
					case 3:
						readTable(inpStream);
						break;
					case 4:
						readBlock(inpStream);
						break;
					case 5:
						readNewLevel(inpStream);
						break;
					case 6:
						mergeData(inpStream);
						break;
					case 11:
						readCursor(inpStream);
						break;
				}
				inpStream.close();
			} while (true);
			inp.close();
			connection.close();
			if (sessionId == 7) setupSelection();
			}
		} catch (Exception e) { 
			try {
				if (connection != null) connection.close();
				if (inp != null) inp.close();
			} catch (IOException ie) {}
			// A cancelled session sets failed and skips showing the result form; any other failure
			// shows the error text.
			if (!cancelled) {
				midlet.resultText.setText(msrt.localeStrings[54]);
			} else failed = true;
			cancelled = false;
			// For sessions above 1 the current level's items and table are cleared so partly read
			// data is not used.
			if (sessionId > 1) {
				GameState.nodeCounts[GameState.levelCount] = 0;
				GameState.nameCounts[GameState.levelCount] = 0;
			}
		}
		if (!failed) {
			midlet.progressScreen.wakeUp();
			midlet.display.setCurrent(midlet.resultForm);
		}
	}

	void readCursor(DataInputStream inp) throws IOException {
		short u, v, k;
		u = inp.readShort();
		v = inp.readShort();
		k = inp.readShort();
		GameState.viewX = u;
		GameState.viewY = v;
		state.fitBounds(u, v, u, v, k, true);
	}

	void readNewLevel(DataInputStream inp) throws IOException {
		GameState.levelCount++;
		// currentLevel never goes beyond 3; a fifth level replaces level 3.
		if (GameState.levelCount == 4) GameState.levelCount = 3;
		GameState.selectedId = 0;
		StreamUtil.readLevelItems(inp,GameState.levelCount);
		StreamUtil.readLevelNames(inp,GameState.levelCount);
		GameState.focusMode = 0;
		GameState.markedPoint = 0;
		GameState.layerVisible[2] = true;
	}

	void mergeData(DataInputStream inp) throws IOException {
		int oldCount = GameState.flagCount;
		short oldNameOffsets[] = GameState.edgeAttrs;
		int oldAttributes[] = GameState.borderColors;
		short oldParents[] = GameState.lineCounts;
		short oldCodes[] = GameState.styleFlags;
		short oldDescOffsets[] = GameState.textStart;
		short len = GameState.tileRows[1];
		char ch[] = GameState.labelChars[1];
		int i;
		StreamUtil.readUnits(inp);
		// Units below 64 keep their previous values after readUnits; only units from 64 on come
		// from the new data.
		for (i = 0; i < 64 && i < oldCount; i++) {
			GameState.edgeAttrs[i] = oldNameOffsets[i];
			GameState.borderColors[i] = oldAttributes[i];
			GameState.lineCounts[i] = oldParents[i];
			GameState.styleFlags[i] = oldCodes[i];
			GameState.textStart[i] = oldDescOffsets[i];
		}
		short len2 = GameState.tileRows[1];
		char ch2[] = GameState.labelChars[1];
		// The new unit texts are appended after the old ones, so offsets of units from 64 on are
		// shifted by the old text length; the sum is truncated to short.
		GameState.tileRows[1] = (short) (len + len2);
		GameState.labelChars[1] = new char[GameState.tileRows[1]];
		for (i = 0; i < len; i++)
			GameState.labelChars[1][i] = ch[i];
		for (i = 0; i < len2; i++)
			GameState.labelChars[1][len + i] = ch2[i];
		// The loop includes unitCount, so the offset arrays must have at least unitCount + 1
		// entries.
		for (i = 64; i <= GameState.flagCount; i++) {
			GameState.edgeAttrs[i] += len;
			GameState.textStart[i] += len;
		}
	}

/* fills the selection list with the items of the current level */
	void setupSelection() {
		int i;
		for (i = 0; i < GameState.nodeCounts[GameState.levelCount] && i < 32; i++) {
			// Selection entries use type 4 in the top byte, the level in bits 16 to 23 and the
			// item index below; at most 32 are taken.
			GameState.labelBuf[i] = 0x04000000 | (GameState.levelCount << 16) | i;
			GameState.selectedId = i+1;
		}
		midlet.pendingAction = 1;
		GameState.navMode = 2;
	}
	
	void readTable(DataInputStream inp) throws IOException {
		int len = inp.readShort();
		if (len < 0) throw new IOException();
		GameState.selectedId = 0;
		GameState.nameCounts[2] = (short) len;
		byte[] data = new byte[len << 1];
		int j;
		
		// These reads are single calls and may fill data only in part.
		inp.read(data);
		GameState.labelX[2] = new short[len];
		StreamUtil.toShorts(GameState.labelX[2], data, len);

		inp.read(data);
		GameState.labelY[2] = new short[len];
		StreamUtil.toShorts(GameState.labelY[2], data, len);

		inp.read(data);
		// The offsets table has one more entry than keys, so entry len marks the end of the last
		// name.
		GameState.labelOffsets[2] = new short[len+1];
		StreamUtil.toShorts(GameState.labelOffsets[2], data, len);
		j = inp.readShort();
		GameState.labelOffsets[2][len] = (short) j;

		StreamUtil.readLevelNames(inp, 2);
		GameState.labelStyles[2] = new short[len];
		int i;
		for (i = 0; i < len; i++)
			GameState.labelStyles[2][i] = (short) GameState.selectedNode;
	}

	void readBlock(DataInputStream inp) throws IOException {
		StreamUtil.readLevelData(inp, 2);
	}

	static void showList() {
		int baseLoc = GameState.navMode & 0x0ffff;
		// The location value holds the base location in its low 16 bits and a range number above
		// them; 0 means no range chosen.
		int number = GameState.navMode >> 0x10;
		int i, j;
		int count = 0; // entries added to the list
		GameState.centerPending = true;
		List list = new List(readName(baseLoc),List.IMPLICIT);

		list.addCommand(midlet.backCommand);
		list.setCommandListener(midlet);
		/* child units */
		for (i = 1; i < GameState.flagCount; i++) {
			if (GameState.lineCounts[i] != baseLoc) continue;
			if (i == 2 && GameState.selectedId == 0) continue;
			if (i == 64 && !midlet.hasFeatureA) continue;
			GameState.labelOrder[count++] = i | 0x08000000;
			list.append(readName(i), null);
		}
		/* items located here; too many of them are split into ranges */
		int e;
		int step = 32;
		boolean skip = false;
		if (number == 0) {
			e = 0;
			for (i = 0; i < 4; i++) {
				for (j = 0; j < GameState.nodeCounts[i]; j++)
						if (GameState.nodeStyles[i][j] == baseLoc) e++;
			}
			// More than 32 items at this location are shown as ranges of 32, each selectable as a
			// range number.
			if (e > step) skip = true;
		}
		if (skip) {
			e = 0;
			int cnt = 0;
			for (i = 0; i < 4; i++) {
				for (j = 0; j < GameState.nodeCounts[i] && count < step; j++)
						if (GameState.nodeStyles[i][j] == baseLoc) {
							if ((e % step) == 0) {
								cnt++;
								GameState.labelOrder[count++] = baseLoc | 0x8000000 | (cnt << 0x10);
								int last = j + step - 1;
								if (last >= GameState.nodeCounts[i]) last = GameState.nodeCounts[i] - 1;
								list.append(""
									+ (char)GameState.labelChars[i][GameState.textOffsets[i][j]]
									+ "-"
									+ (char)GameState.labelChars[i][GameState.textOffsets[i][last]]
									, null
								);
							}
							e++;
						}
			}
		}
		boolean err = false;
		int seq;
		if (!skip) {
			e = 0;
			int cnt = 0;
			for (i = 0; i < 4; i++) {
				for (j = 0; j < GameState.nodeCounts[i] && count < step; j++)
						if (GameState.nodeStyles[i][j] == baseLoc) {
							if ((e % step) == 0) cnt++;
							// With a range number only the items of that range are listed; count
							// stays below 32 in total.
							if ((number == 0) || (number == cnt)) {
								GameState.labelOrder[count++] = j | (i << 0x10) | 0x04000000;
								list.append(
									nameOf(j,i)
									, null
								);
								err = true;
							}
							e++;
						}
			}
			if (err) {
				list.addCommand(midlet.helpCommand);
				list.addCommand(midlet.continueCommand);
			}
		}
		/* extra entry for the units from 64 on */
		if (baseLoc >= 0x40) {
			GameState.labelOrder[count++] = 0;
			list.append(
				msrt.localeStrings[68]
				, null
			);
		}

		/* read results list */
		if (baseLoc == 1) {
			for (j = 0; j < GameState.drawnLabels && count < step; j++) {
								seq = GameState.labelIds[j];
			GameState.labelOrder[count++] = seq;
			int type = seq >> 0x18;
			seq = seq & 0xffffff;
								int x = seq >> 0x10;
			seq = seq & 0xffff;
			if (type == 4) {
				short pos = GameState.nodeStyles[x][seq];
								int vlen = GameState.edgeAttrs[pos+1] - GameState.edgeAttrs[pos];
								String s = nameOf(seq, x);
				if (vlen > 0) s += " (" + new String(GameState.labelChars[1], GameState.edgeAttrs[pos], vlen) + ")";
								list.append(s,null);
							}	else	{
								list.append(labelOf(seq), null);
							}
			}
			GameState.centerPending = false;
		}

	/* read selection list */
	if (baseLoc == 2) {
		for (j = 0; j < GameState.selectedId && count < step; j++) {
							seq = GameState.labelBuf[j];
		GameState.labelOrder[count++] = seq;
		int type = seq >> 0x18;
		seq = seq & 0xffffff;
							int x = seq >> 0x10;
		seq = seq & 0xffff;
		if (type == 4) {
			short pos = GameState.nodeStyles[x][seq];
							int vlen = GameState.edgeAttrs[pos+1] - GameState.edgeAttrs[pos];
							String s = nameOf(seq, x);
			if (vlen > 0) s += " (" + new String(GameState.labelChars[1], GameState.edgeAttrs[pos], vlen) + ")";
							list.append(s,null);
						}	else	{
							list.append(labelOf(seq), null);
			}
		}
		list.addCommand(midlet.helpCommand);
	list.addCommand(midlet.continueCommand);
	}

		/* entry leading to the parent unit */
		if (baseLoc != 0) {
			GameState.labelOrder[count++] = GameState.lastKey
				= (number == 0 ? GameState.lineCounts[baseLoc] : baseLoc) | 0x08000000;
			list.append(
				msrt.localeStrings[35]
				, null
			);
			if (showExtra) list.addCommand(midlet.cancelCommand);
		}
		midlet.choiceList = list;
		midlet.display.setCurrent(list);
	}

/* reads the topic labels for the given level */
	static String describeLevel(int level) {
					int i;   // iterates over level information
					int loc; // index into the label step table
					int fn = -1, cc; // previous and current label category
					String s="";  // label texts
					int label = 1, autoUpdate;

					for (i = 0; i < GameState.labelCount && label < 10; i++) {
									if (GameState.markerHits[i] != 0) {
													if (label == level) {
																	s = msrt.localeStrings[23]+ label + ":\n";
																	int pos = 0;
																	// The level's label positions are stored as steps;
																	// each step is added to pos to get the next label
																	// index, and the last entry of the level is not
																	// used.
																	for (loc = GameState.extraNodes[i]; loc < GameState.extraNodes[i+1]-1; loc++) {
																					pos += GameState.routeNodes[loc];
																					cc = GameState.tileData[pos];
																					if (cc != fn) {
																									s += GameState.placeNames[cc] + ": ";
																									fn = cc;
																					}
																					autoUpdate = GameState.cellIndex[pos+1] - GameState.cellIndex[pos];
																					s += new String(GameState.labelChars[0], GameState.cellIndex[pos], autoUpdate)
																									+ " ";
																	}
													}
													label++;
								}
				}
				return s;
	}
		
/* extract the name of a unit from its text entry */
	static String readName(int i) {
					// A name runs from its offset to the next unit's offset, so the offset table
					// needs one entry past the last unit.
					return new String(GameState.labelChars[1], GameState.edgeAttrs[i],
													GameState.edgeAttrs[i+1] - GameState.edgeAttrs[i]);
	}

/* extract the name of an item of the given level */
	static String nameOf(int i, int cc) {
					return new String(GameState.labelChars[cc], GameState.textOffsets[cc][i],
													GameState.textOffsets[cc][i+1] - GameState.textOffsets[cc][i]);
	}

/* extract a label; the high byte selects the bank, the low byte the entry */
	static String labelOf(int e) {
		int cc = e >> 8;
		e = e & 0xff;
		int pos = GameState.nameOffsets[cc][e];
		int lng = GameState.nameOffsets[cc][e + 1] - pos;
		return new String(GameState.nameChars[cc],pos,lng);
	}
	
/* react to selection of an item in a list or position on the map */
	static boolean handleAction(int mapping) {
		boolean needUpdate = true;
		// The top byte selects the action: 0 starts a request, 2 a region, 4 an item, 8 a location
		// list.
		int actionType = mapping >> 24;
		int targetEntry = mapping & 0x0ffffff;
		GameState.focusMode = actionType;
		if (actionType == 0) {
			midlet.pendingAction = 1;
			midlet.returnScreen = midlet.choiceList;
			// Location 0x40 sends request 6, every other location request 5.
			midlet.sendRequest(GameState.navMode == 0x40 ? 6 : 5);
			needUpdate = false;
		} else
			/* focus on a region */
			if (actionType == 2) {
				GameState.markedPoint = -1;
				selectRegion(targetEntry);
			} else
				/* focus on a single item */
				if (actionType == 4) {
									int x = targetEntry >> 0x10;
									int y = targetEntry & 0xffff;
									GameState.markedPoint = targetEntry;
									GameState.selectedNode = -1;
									GameState.targetX = GameState.nodeXs[x][y];
									GameState.targetY = GameState.nodeYs[x][y];
					midlet.reader.fitBounds(GameState.targetX, GameState.targetY, GameState.targetX, GameState.targetY, 7, false);
									GameState.navMode = GameState.nodeStyles[x][y];
									GameState.layerVisible[2] = true;
				} else
				/* open the list of the given location */
				if (actionType == 8) {
					GameState.navMode = targetEntry;
					showExtra = true;
					showList();
					needUpdate = false;
					}
			GameState.showNames = true;
			return needUpdate;
	}

		/* collects the polygons of the given region and zooms to their bounding box */
		static void selectRegion(int region) {
				// Starting values make the first point set both bounds; with no polygon in the
				// region the box stays inverted.
				short rl=32767, rr=0, rt=32767, rb=0;
				int i;
				GameState.selectedNode = region;
				GameState.highlightCount = 0;
				for (i = 0; i < GameState.pathCount; i++) {
					if (GameState.pathNameIds[i] == GameState.selectedNode) {
								GameState.pathIndices[GameState.highlightCount++]=i;
								short first = GameState.pathStart[i], last = GameState.pathStart[i+1];
								// bounding box computation
								int y, x;
								int e;
								for (e = first; e<last; e++) {
										// Only the low 14 bits of a polygon entry are a point
										// index.
										short ii = (short) (GameState.pathNodes[e] & 0x3fff);
										x = GameState.nodeX[ii];
										y = GameState.nodeY[ii];
										if (x < rl) rl = (short) x;
										if (x > rr) rr = (short) x;
										if (y < rt) rt = (short) y;
										if (y > rb) rb = (short) y;
								}
					}
				}
				midlet.reader.fitBounds(rl, rt, rr, rb, 4, false);
				GameState.focusMode = 2;
				GameState.showNames = true;
		}
}
