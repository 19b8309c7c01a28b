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
	int operation;
	boolean failed;
	HttpConnection connection;
	String url;
	final byte headerLength = 13;
	int[] header = new int[headerLength];
	String payload = ".";
	private Thread thread;
	static boolean openedFromList;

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
		x = last * GameState.metersPerPixel / 100 + 1;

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
		startOperation();
	}

	public void cancel() {
		cancelled = true;
		try {
			if (connection != null) connection.close();
		} catch (IOException ie) {
		}
		connection = null;
	}

	void startOperation() {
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
			rand = midlet.mix(rand ^ StreamUtil.xorKey);
			buf.append('X');
			buf.append(header[i] ^ rand);
		}
		for (i = 0; i < header[12]; i++) {
			rand = midlet.mix(rand ^ StreamUtil.xorKey);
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
						readLabels(inpStream);
						break;
					case 4:
						readPolylines(inpStream);
						break;
					case 5:
						readObjects(inpStream);
						break;
					case 6:
						mergeCategories(inpStream);
						break;
					case 11:
						readViewport(inpStream);
						break;
				}
				inpStream.close();
			} while (true);
			inp.close();
			connection.close();
			if (operation == 7) initSelection();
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
			if (operation > 1) {
				GameState.objectCounts[GameState.serverClass] = 0;
				GameState.labelCounts[GameState.serverClass] = 0;
			}
		}
		if (!failed) {
			midlet.progressScreen.cancelRequest();
			midlet.display.setCurrent(midlet.resultForm);
		}
	}

	void readViewport(DataInputStream inp) throws IOException {
		short x, y, zoom;
		x = inp.readShort();
		y = inp.readShort();
		zoom = inp.readShort();
		GameState.viewX = x;
		GameState.viewY = y;
		state.fitBounds(x, y, x, y, zoom, true);
	}

	void readObjects(DataInputStream inp) throws IOException {
		GameState.serverClass++;
		// serverClass never goes beyond 3; a fourth class replaces class 3.
		if (GameState.serverClass == 4) GameState.serverClass = 3;
		GameState.resultCount = 0;
		StreamUtil.readObjectTable(inp,GameState.serverClass);
		StreamUtil.readCharTable(inp,GameState.serverClass);
		GameState.selectedKind = 0;
		GameState.selectedObject = 0;
		GameState.layerEnabled[2] = true;
	}

	void mergeCategories(DataInputStream inp) throws IOException {
		int oldCount = GameState.categoryCount;
		short oldNameStart[] = GameState.categoryNameStart;
		int oldColors[] = GameState.categoryColors;
		short oldParents[] = GameState.categoryParent;
		short oldFlags[] = GameState.categoryFlags;
		short oldTextStart[] = GameState.categoryTextStart;
		short oldTextLength = GameState.textLengths[1];
		char oldText[] = GameState.classText[1];
		int i;
		StreamUtil.readCategoryTable(inp);
		// Categories below 64 keep their previous values after readCategoryTable; only categories
		// from 64 on come from the new data.
		for (i = 0; i < 64 && i < oldCount; i++) {
			GameState.categoryNameStart[i] = oldNameStart[i];
			GameState.categoryColors[i] = oldColors[i];
			GameState.categoryParent[i] = oldParents[i];
			GameState.categoryFlags[i] = oldFlags[i];
			GameState.categoryTextStart[i] = oldTextStart[i];
		}
		short newTextLength = GameState.textLengths[1];
		char newText[] = GameState.classText[1];
		// The new category texts are appended after the old ones, so offsets of categories from 64 on are
		// shifted by the old text length; the sum is truncated to short.
		GameState.textLengths[1] = (short) (oldTextLength + newTextLength);
		GameState.classText[1] = new char[GameState.textLengths[1]];
		for (i = 0; i < oldTextLength; i++)
			GameState.classText[1][i] = oldText[i];
		for (i = 0; i < newTextLength; i++)
			GameState.classText[1][oldTextLength + i] = newText[i];
		// The loop includes categoryCount, so the offset arrays must have at least categoryCount + 1
		// entries.
		for (i = 64; i <= GameState.categoryCount; i++) {
			GameState.categoryNameStart[i] += oldTextLength;
			GameState.categoryTextStart[i] += oldTextLength;
		}
	}

/* fills the selection list with the objects of the server class */
	void initSelection() {
		int i;
		for (i = 0; i < GameState.objectCounts[GameState.serverClass] && i < 32; i++) {
			// Selection entries use type 4 in the top byte, the level in bits 16 to 23 and the
			// item index below; at most 32 are taken.
			GameState.resultIds[i] = 0x04000000 | (GameState.serverClass << 16) | i;
			GameState.resultCount = i+1;
		}
		midlet.pendingAction = 1;
		GameState.listGroup = 2;
	}
	
	void readLabels(DataInputStream inp) throws IOException {
		int len = inp.readShort();
		if (len < 0) throw new IOException();
		GameState.resultCount = 0;
		GameState.labelCounts[2] = (short) len;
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

		StreamUtil.readCharTable(inp, 2);
		GameState.labelStreets[2] = new short[len];
		int i;
		for (i = 0; i < len; i++)
			GameState.labelStreets[2][i] = (short) GameState.selectedStreet;
	}

	void readPolylines(DataInputStream inp) throws IOException {
		StreamUtil.readPolylineLayer(inp, 2);
	}

	static void showList() {
		int baseLoc = GameState.listGroup & 0x0ffff;
		// The location value holds the base location in its low 16 bits and a range number above
		// them; 0 means no range chosen.
		int number = GameState.listGroup >> 0x10;
		int i, j;
		int count = 0; // entries added to the list
		GameState.autoCenter = true;
		List list = new List(getCategoryName(baseLoc),List.IMPLICIT);

		list.addCommand(midlet.backCommand);
		list.setCommandListener(midlet);
		/* child categories */
		for (i = 1; i < GameState.categoryCount; i++) {
			if (GameState.categoryParent[i] != baseLoc) continue;
			if (i == 2 && GameState.resultCount == 0) continue;
			if (i == 64 && !midlet.hasOnlineMenu) continue;
			GameState.listEntries[count++] = i | 0x08000000;
			list.append(getCategoryName(i), null);
		}
		/* items located here; too many of them are split into ranges */
		int e;
		int step = 32;
		boolean skip = false;
		if (number == 0) {
			e = 0;
			for (i = 0; i < 4; i++) {
				for (j = 0; j < GameState.objectCounts[i]; j++)
						if (GameState.objectCategories[i][j] == baseLoc) e++;
			}
			// More than 32 items at this location are shown as ranges of 32, each selectable as a
			// range number.
			if (e > step) skip = true;
		}
		if (skip) {
			e = 0;
			int cnt = 0;
			for (i = 0; i < 4; i++) {
				for (j = 0; j < GameState.objectCounts[i] && count < step; j++)
						if (GameState.objectCategories[i][j] == baseLoc) {
							if ((e % step) == 0) {
								cnt++;
								GameState.listEntries[count++] = baseLoc | 0x8000000 | (cnt << 0x10);
								int last = j + step - 1;
								if (last >= GameState.objectCounts[i]) last = GameState.objectCounts[i] - 1;
								list.append(""
									+ (char)GameState.classText[i][GameState.objectNameStart[i][j]]
									+ "-"
									+ (char)GameState.classText[i][GameState.objectNameStart[i][last]]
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
				for (j = 0; j < GameState.objectCounts[i] && count < step; j++)
						if (GameState.objectCategories[i][j] == baseLoc) {
							if ((e % step) == 0) cnt++;
							// With a range number only the items of that range are listed; count
							// stays below 32 in total.
							if ((number == 0) || (number == cnt)) {
								GameState.listEntries[count++] = j | (i << 0x10) | 0x04000000;
								list.append(
									getObjectName(j,i)
									, null
								);
								err = true;
							}
							e++;
						}
			}
			if (err) {
				list.addCommand(midlet.showCommand);
				list.addCommand(midlet.detailsCommand);
			}
		}
		/* extra entry for the categories from 64 on */
		if (baseLoc >= 0x40) {
			GameState.listEntries[count++] = 0;
			list.append(
				msrt.localeStrings[68]
				, null
			);
		}

		/* read results list */
		if (baseLoc == 1) {
			for (j = 0; j < GameState.visibleCount && count < step; j++) {
								seq = GameState.visibleIds[j];
			GameState.listEntries[count++] = seq;
			int type = seq >> 0x18;
			seq = seq & 0xffffff;
								int x = seq >> 0x10;
			seq = seq & 0xffff;
			if (type == 4) {
				short pos = GameState.objectCategories[x][seq];
								int vlen = GameState.categoryNameStart[pos+1] - GameState.categoryNameStart[pos];
								String s = getObjectName(seq, x);
				if (vlen > 0) s += " (" + new String(GameState.classText[1], GameState.categoryNameStart[pos], vlen) + ")";
								list.append(s,null);
							}	else	{
								list.append(getStreetName(seq), null);
							}
			}
			GameState.autoCenter = false;
		}

	/* read selection list */
	if (baseLoc == 2) {
		for (j = 0; j < GameState.resultCount && count < step; j++) {
							seq = GameState.resultIds[j];
		GameState.listEntries[count++] = seq;
		int type = seq >> 0x18;
		seq = seq & 0xffffff;
							int x = seq >> 0x10;
		seq = seq & 0xffff;
		if (type == 4) {
			short pos = GameState.objectCategories[x][seq];
							int vlen = GameState.categoryNameStart[pos+1] - GameState.categoryNameStart[pos];
							String s = getObjectName(seq, x);
			if (vlen > 0) s += " (" + new String(GameState.classText[1], GameState.categoryNameStart[pos], vlen) + ")";
							list.append(s,null);
						}	else	{
							list.append(getStreetName(seq), null);
			}
		}
		list.addCommand(midlet.showCommand);
	list.addCommand(midlet.detailsCommand);
	}

		/* entry leading to the parent category */
		if (baseLoc != 0) {
			GameState.listEntries[count++] = GameState.parentEntry
				= (number == 0 ? GameState.categoryParent[baseLoc] : baseLoc) | 0x08000000;
			list.append(
				msrt.localeStrings[35]
				, null
			);
			if (openedFromList) list.addCommand(midlet.closeCommand);
		}
		midlet.resultList = list;
		midlet.display.setCurrent(list);
	}

/* describes the n-th drawn numbered point */
	static String describePoint(int pointNumber) {
					int i;   // iterates over the points
					int stepIndex; // index into the point step table
					int lastKind = -1, kind; // previous and current name kind
					String text="";  // description text
					int shown = 1, length;

					for (i = 0; i < GameState.pointCount && shown < 10; i++) {
									if (GameState.pointDrawn[i] != 0) {
													if (shown == pointNumber) {
																	text = msrt.localeStrings[23]+ shown + ":\n";
																	int pos = 0;
																	// The point's name positions are stored as steps;
																	// each step is added to pos to get the next name
																	// index, and the last entry of the point is not
																	// used.
																	for (stepIndex = GameState.pointStepStart[i]; stepIndex < GameState.pointStepStart[i+1]-1; stepIndex++) {
																					pos += GameState.pointSteps[stepIndex];
																					kind = GameState.pointNameKinds[pos];
																					if (kind != lastKind) {
																									text += GameState.kindNames[kind] + ": ";
																									lastKind = kind;
																					}
																					length = GameState.pointNameStart[pos+1] - GameState.pointNameStart[pos];
																					text += new String(GameState.classText[0], GameState.pointNameStart[pos], length)
																									+ " ";
																	}
													}
													shown++;
								}
				}
				return text;
	}
		
/* extract the name of a category from its text entry */
	static String getCategoryName(int i) {
					// A name runs from its offset to the next category's offset, so the offset table
					// needs one entry past the last category.
					return new String(GameState.classText[1], GameState.categoryNameStart[i],
													GameState.categoryNameStart[i+1] - GameState.categoryNameStart[i]);
	}

/* extract the name of an object of the given class */
	static String getObjectName(int i, int cc) {
					return new String(GameState.classText[cc], GameState.objectNameStart[cc][i],
													GameState.objectNameStart[cc][i+1] - GameState.objectNameStart[cc][i]);
	}

/* extract a street name; the high byte selects the page, the low byte the entry */
	static String getStreetName(int e) {
		int cc = e >> 8;
		e = e & 0xff;
		int pos = GameState.nameOffsets[cc][e];
		int lng = GameState.nameOffsets[cc][e + 1] - pos;
		return new String(GameState.nameChars[cc],pos,lng);
	}
	
/* react to selection of an item in a list or position on the map */
	static boolean handleAction(int code) {
		boolean needUpdate = true;
		// The top byte selects the action: 0 starts a request, 2 a region, 4 an item, 8 a location
		// list.
		int actionType = code >> 24;
		int targetEntry = code & 0x0ffffff;
		GameState.selectedKind = actionType;
		if (actionType == 0) {
			midlet.pendingAction = 1;
			midlet.returnScreen = midlet.resultList;
			// Location 0x40 sends request 6, every other location request 5.
			midlet.startOperation(GameState.listGroup == 0x40 ? 6 : 5);
			needUpdate = false;
		} else
			/* focus on a street */
			if (actionType == 2) {
				GameState.selectedObject = -1;
				showStreet(targetEntry);
			} else
				/* focus on a single item */
				if (actionType == 4) {
									int x = targetEntry >> 0x10;
									int y = targetEntry & 0xffff;
									GameState.selectedObject = targetEntry;
									GameState.selectedStreet = -1;
									GameState.targetX = GameState.objectX[x][y];
									GameState.targetY = GameState.objectY[x][y];
					midlet.mapCanvas.fitBounds(GameState.targetX, GameState.targetY, GameState.targetX, GameState.targetY, 7, false);
									GameState.listGroup = GameState.objectCategories[x][y];
									GameState.layerEnabled[2] = true;
				} else
				/* open the list of the given location */
				if (actionType == 8) {
					GameState.listGroup = targetEntry;
					openedFromList = true;
					showList();
					needUpdate = false;
					}
			GameState.showDistance = true;
			return needUpdate;
	}

		/* collects the polylines of the streets with the given name id and zooms to their bounding box */
		static void showStreet(int nameId) {
				// Starting values make the first point set both bounds; with no street of that
				// name the box stays inverted.
				short boxMinX=32767, boxMaxX=0, boxMinY=32767, boxMaxY=0;
				int i;
				GameState.selectedStreet = nameId;
				GameState.selectedStreetCount = 0;
				for (i = 0; i < GameState.streetCount; i++) {
					if (GameState.streetNameIds[i] == GameState.selectedStreet) {
								GameState.selectedStreets[GameState.selectedStreetCount++]=i;
								short first = GameState.streetStart[i], last = GameState.streetStart[i+1];
								// bounding box computation
								int y, x;
								int e;
								for (e = first; e<last; e++) {
										// Only the low 14 bits of a street entry are a node
										// index.
										short node = (short) (GameState.streetNodes[e] & 0x3fff);
										x = GameState.nodeX[node];
										y = GameState.nodeY[node];
										if (x < boxMinX) boxMinX = (short) x;
										if (x > boxMaxX) boxMaxX = (short) x;
										if (y < boxMinY) boxMinY = (short) y;
										if (y > boxMaxY) boxMaxY = (short) y;
								}
					}
				}
				midlet.mapCanvas.fitBounds(boxMinX, boxMinY, boxMaxX, boxMaxY, 4, false);
				GameState.selectedKind = 2;
				GameState.showDistance = true;
		}
}
