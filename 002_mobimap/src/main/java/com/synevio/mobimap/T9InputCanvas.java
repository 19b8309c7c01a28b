package com.synevio.mobimap;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class T9InputCanvas extends Canvas {
	
	private final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	msrt app;
	
	int columns, cellWidth, cellHeight, gridTop, gridLeft, gridRight, gridIndex;
	char[] gridChars;
	
	int[] 	digitBuf; 	// digits of the keys pressed
	char[] 	typed, 		// the current word typed so far, mixed case, diacritics etc.
		   	matchBuf; 	// the current word matched so far, lowercase
	
	// for dictionary lookups
	int scanPos, 		// current position/index in dictionary
		scanLen, 		// length of current dictionary entry
		length, 		// length of word typed so far
		matchLen, 		// matched portion of current word
		candidateCount; // # of exact matches so far
	boolean truncated;	// # of exact matches > limit
	char[] scanBuf;	// entry at scanner
	int[] scanPosByTable;
	int[] candidates; // all possible results
	String suggestion; // best partial match
	
	byte[] charToKey;

	// flags
	int mode;
	boolean numericMode, alternateMode;
	
	int lastKey=-1, cycleIndex;
	long lastKeyTime;
	boolean pendingCommit;

	// initializes the relevant objects & state
	final void initBuffers(MapCanvas2 canvas) {
		// temporary storages 
		this.matchBuf   = new char[20];
		this.typed      = new char[20];
		this.digitBuf   = new int[20];
		reset();
	}

	// clears lookup state
	final void reset() {
		candidateCount = length = matchLen = 0;
		suggestion = null;
		lastKey = -1;
	}

	T9InputCanvas(msrt app) {
		this.app = app;
		setTitle(msrt.localeStrings[20]);
		setLanguage(0);
		candidates = new int[30];
		gridChars  = new char[100];
	}
	
	protected void keyPressed(int keyCode) {
		int idx = keyCode - Canvas.KEY_NUM0;
		int action = getGameAction(keyCode);
		
		long now = new Date().getTime();
		
		if ((idx >= 0) && (idx <= 9)) {
			if (numericMode) {
				if (length < 20)
					digitBuf[length++] = idx;
			}
			else {
				// if same key being cycled
				if (idx == lastKey && now <= lastKeyTime + 3000L && pendingCommit == false) {
					cycleIndex++;
					// iterate within the key
					if (cycleIndex >= keyTable[idx].length)
						cycleIndex = 0;
					// insert the new character
					typed[length - 1] = keyTable[idx][cycleIndex];
				}
				// if a new key, check buffer limit
				else if (length < 20) {
					cycleIndex = 0;
					digitBuf[length] = idx;
					typed[length] = keyTable[idx][cycleIndex];
					length++;
					lastKey = idx;
				}
				// Any digit press clears the commit flag, so the next press of the same key cycles
				// again.
				pendingCommit = false;
			}
			updateMatches();
			repaint();
		}
		// handle non-numeric keys
		else {
			// backspace
			if (keyCode == Canvas.KEY_STAR || action == LEFT) {
				deleteChar(); 
				pendingCommit = true;
			}
			else if (keyCode == Canvas.KEY_POUND)
				app.actionMenuOk();
			// commit the current key
			else if (action == RIGHT) {
				pendingCommit = true;
			}
			// switch modes
			else if (action == UP) {
				// UP steps forward and DOWN backward through the three modes; adding 2 mod 3 is
				// one step back.
				setMode((mode + 1) % 3);
				reset();
				repaint();
			}
			else if (action == DOWN) {
				setMode((mode + 2) % 3);
				reset();
				repaint();
			}
		}
		lastKeyTime = now;
	}

	// removes the last character typed
	private void deleteChar() {
		if (length > 0)
			length--; 
		if (length == 0) {
			candidateCount = 0;
			app.actionMenuBack();
		} else
			updateMatches();
		repaint();
	} 

	// tap to input a character
	protected void pointerReleased(int x, int y) {
		// only responds to grid area
		if (y <= gridTop || x <= gridLeft || x >= gridRight + gridLeft)
			return;
		int row = (y - gridTop) / cellHeight;
		int col  = (x - gridLeft) / cellWidth;
		int index = row * columns + col;
		// taps below the keyboard fall outside the grid
		if (index >= gridChars.length)
			return;
		char c = gridChars[index];
		// allows direct input over numeric keypad
		if (mode == 1) {
			// A tap in numeric mode switches to text mode, since the tapped char cannot be stored
			// as a key digit.
			setMode(0);
			reset();
		}
		if (c > 0) {
			if (c == '<') {
				deleteChar();
				pendingCommit = true;
			} else if (length < 20) {
				// append highlighted character to typed string
				typed[length++] = c;
				updateMatches();
				repaint();
			}
		}
	}

	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		// mark the unmatched rest of the word
		for (int i = matchLen; i < length; i++)
			matchBuf[i] = '_';
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		int lineHeight = plainFont.getHeight();
		g.setColor(0x000000);
		g.setFont(plainFont);
		g.drawString(msrt.localeStrings[21], 4, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString(msrt.localeStrings[22], 4, lineHeight * 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(msrt.localeStrings[38] + ":", 4, lineHeight * 4, Graphics.TOP | Graphics.LEFT);
		g.drawString(msrt.localeStrings[alternateMode ? 41 : numericMode ? 40 : 39], 4, lineHeight * 5, Graphics.TOP | Graphics.LEFT);
		g.setFont(boldFont);
		g.setColor(0xcfcfcf);
		if (suggestion != null && mode != 2)
			g.drawString(suggestion, 4, lineHeight, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x0000cf);
		g.drawChars(numericMode ? matchBuf : typed, 0, length, 4, lineHeight, Graphics.TOP | Graphics.LEFT);
		// grey: no matches, red: more than listed, green: all listed
		g.setColor(candidateCount == 0 ? 0xcfcfcf : truncated ? 0xcf0000 : 0x00cf00);
		g.drawString(Integer.toString(candidateCount), 4, lineHeight * 3, Graphics.TOP | Graphics.LEFT);
		if (hasPointerEvents())
			layoutKeyboard(g, lineHeight * 6 + 4);
	}

	private final static char[][] keyTableLatin = { 
		{'0', '-'}, 
		{' ', '1'}, 
		{'2', 'a', 'b', 'c', 'à', 'á', 'â', 'ã', 'ä', 'å', 'æ', 'ā', 'č'}, 
		{'3', 'd', 'e', 'f', 'è', 'é', 'ê', 'ë', 'ē'}, 
		{'4', 'g', 'h', 'i', 'ì', 'í', 'î', 'ï', 'ģ', 'ī'}, 
		{'5', 'j', 'k', 'l', 'ķ', 'ļ', 'ł'},
		{'6', 'm', 'n', 'o', 'ñ', 'ò', 'ó', 'ô', 'õ', 'ö', 'ø', 'ņ', 'ō',},
		{'7', 'p', 'q', 'r', 's', 'ŕ', 'ŗ', 'ř', 'ş', 'š',}, 
		{'8', 't', 'u', 'v', 'ù', 'ú', 'û', 'ü', 'ū',}, {'9', 'w', 'x', 'y', 'z', 'ž',} 
		};
	
	private final static char[][] keyTableCyrillic = { 
		{'0', '-'}, 
		{' ', '1'}, 
		{'а', 'б', 'в', 'г', '2'}, {'д', 'е', 'ё', 'ж', 'з', '3'}, 
		{'и', 'й', 'к', 'л', '4'}, {'м', 'н', 'о', 'п', '5'},
		{'р', 'с', 'т', 'у', '6'}, {'ф', 'х', 'ц', 'ч', '7'},
		{'ш', 'щ', 'ъ', 'ы', '8'}, {'ь', 'э', 'ю', 'я', '9'}
		};	

	private final static char[][] keyTableCyrillicAlt = 
			{ {'0', '-'}, 
			{' ', '1'}, 
			{'а', 'б', 'в', 'г', '2'}, 
			{'д', 'е', 'ё', 'ж', 'з', '3'}, 
			{'и', 'й', 'к', 'л', '4'},
			{'м', 'н', 'о', '5'},
			{'п', 'р', 'с', '6'}, 
			{'т', 'у', 'ф', 'х', '7'},
			{'ц', 'ч', 'ш', 'щ', 'ъ', '8'}, 
			{'ы', 'ь', 'э', 'ю', 'я', '9'} 
		}; 

	char[][] keyTable;
	
	// diacritic folding table
	private final static char[] accentFold = { 
	'à', 'a', 'á', 'a', 'â', 'a', 'ã', 'a', 'ä', 'a', 'å', 'a', 'æ', 
	'a', 'ā', 'a', 'č', 'c', 'è', 'e', 'é', 'e', 'ê', 'e', 'ë', 
	'e', 'ē', 'e', 'ì', 'i', 'í', 'i', 'î', 'i', 'ï', 'i', 'ģ', 
	'g', 'ī', 'i', 'ķ', 'k', 'ļ', 'l', 'ł', 'l', 'ñ', 'n', 'ņ', 
	'n', 'ò', 'o', 'ó', 'o', 'ô', 'o', 'õ', 'o', 'ö', 'o', 'ø', 
	'o', 'ņ', 'n', 'ō', 'o', 'ŕ', 'r', 'ŗ', 'r', 'ř', 'r', 'ş', 
	's', 'š', 's', 'ţ', 't', 'ù', 'u', 'ú', 'u', 'û', 'u', 'ü', 
	'u', 'ū', 'u', 'ž', 'z' 
	};

	// renders the buttons
	final void layoutKeyboard(Graphics g, int startY) {
		gridTop = startY;
		cellHeight = plainFont.getHeight() + 1;
		int w = getWidth();
		cellWidth = 12;
		g.setFont(plainFont);		
		// Four pixels of margin each side; a 100 pixel wide screen gives 7 columns of 12.
		columns = (w - 8) / cellWidth;
		gridLeft = 4;
		gridRight = ((w - 8) / cellWidth) * cellWidth;
		gridIndex = 0;
		// backspace key
		drawCharRange(g, '<', '<', true);
		// space, numbers, lowercase alphabet
		drawCharRange(g, ' ', ' ', false);
		drawCharRange(g, '0', '9', false);
		if (keyTable == keyTableLatin)
			drawCharRange(g, 'a', 'z', false);
		else 
			drawCharRange(g, 'а', 'я', false);		
		}

	private void drawCharRange(Graphics g, int start, int end, boolean header) {
		int p, q, bg, fg;
		bg = header ? 0x00007f : 0xffffff;
		fg = header ? 0xffffff : 0x000000;
		for (int c = start; c <= end; c++, gridIndex++) {
			p = (gridIndex % columns) * cellWidth + gridLeft;
			q = (gridIndex / columns) * cellHeight + gridTop;
			gridChars[gridIndex] = (char)c;
			// Wraps a cell that would pass the right edge to the next row at the left margin.
			if (p > gridRight) {
				p = 4; 
				q += cellHeight;
			}
			g.setColor(bg);
			g.fillRect(p, q, cellWidth, cellHeight);
			g.setColor(0xcfcfcf);
			g.drawRect(p, q, cellWidth, cellHeight);
			g.setColor(fg);
			g.drawChar((char)c, p + cellWidth / 2, q + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Returns the next dictionary entry at least as long as the typed word, copied into scanBuf,
	 * or 0 when every list is exhausted. Primary entries are tagged 0x2000000 plus their index;
	 * secondary ones 0x4000000, the table number shifted left 16, plus their index, so a non-zero
	 * result always means a hit.
	 */
	final int scanDictionary() {
		int result = 0;
		boolean done = false;
		// primary
		while (scanPos < MapCanvas2.streetNameCount && !done) {
			// Primary offsets are stored in pages of 256; index 0x1A3 reads page 1, slot 0xA3, and
			// the next slot holds the end of the entry.
			int vi = scanPos >> 8, vj = scanPos & 0xff;
			int pos = MapCanvas2.nameOffsets[vi][vj]; 
			int len = MapCanvas2.nameOffsets[vi][vj + 1] - pos;
			// only entries at least as long as the typed word
			if (len >= length) {
				// Entries longer than 20 are cut to 20 so they fit scanBuf.
				scanLen = len < 20 ? len : 20;
				System.arraycopy(MapCanvas2.nameChars[vi], pos, scanBuf, 0, scanLen);
				done = true;
				result = 0x2000000 | scanPos;
			}
			scanPos++;
		}
		// secondary
		if (!done) {
			// Secondary tables are scanned only after the primary list is used up, table 0 through
			// 3 in order, each resuming from its own position in scanPosByTable.
			for (int p=0; p<4 && !done; p++) {
				while (scanPosByTable[p] < MapCanvas2.objectCounts[p] && done == false) {
					int pos = MapCanvas2.objectNameStart[p][scanPosByTable[p]]; 
					int len = MapCanvas2.objectNameStart[p][scanPosByTable[p] + 1] - pos;
					if (len >= length) {
						scanLen = len < 20 ? len : 20;
						System.arraycopy(MapCanvas2.classText[p], pos, scanBuf, 0, scanLen);
						done = true;
						result = 0x4000000 | (p << 16) | scanPosByTable[p];
					}
					scanPosByTable[p]++;
				}
			}
		}
		return result;
	}

	// filters the dictionary.
	// generates best partial match and all possible exact match.
	final void updateMatches() {
		candidateCount = 0;
		truncated = false;
		suggestion = null;
		// lowercase chars of the last exact match that started a new run
		char[] typedNoDiacritics = new char[length];
		char[] noDiacritics = new char[length];
		int cp;

		// find the best partial match
		int currentMatch = 0;
		int startSnap = -1;
		boolean hasCandidate = true;
		scanBuf = new char[20];
		scanPos = 0;
		scanPosByTable = new int[4];
		// The scan stops at the first truncation, except in numeric mode, where the whole
		// dictionary is still walked.
		while ((cp = scanDictionary()) > 0 && (!truncated || numericMode)) {
			boolean exactMatch = true;
			// in alternate mode, also match at every offset inside the entry
			int offset, scanCount = alternateMode ?  scanLen - length : 0;
			boolean partialMatch = true;			
			for (offset = 0; offset <= scanCount; offset++) {
				exactMatch = true;
				int j = 0;
				for (int k = offset; j < length; j++, k++) {
					noDiacritics[j] = normalize(scanBuf[k]);
					// check if current dictionary char. matches char. from last exact match
					partialMatch = partialMatch && noDiacritics[j] == typedNoDiacritics[j];
					// Numeric mode compares the key digit of each dictionary char; otherwise the
					// accent-folded dictionary char must equal the typed char, so typed accented
					// letters never match.
					exactMatch &= numericMode ? 
							(charToKey[noDiacritics[j]] == digitBuf[j]) : 
							(foldAccent(noDiacritics[j]) == typed[j]);
					if (!exactMatch) 
						break;
				}
				if (exactMatch) {
					// record the entry reference in the candidate list
					if (candidateCount < 30) {
						candidates[candidateCount++] = cp;
					} else 
						truncated = true;
				}
				// count consecutive matches
				if (partialMatch) 
					currentMatch++;
				else {
					currentMatch = 0;
					// An exact match that breaks the run becomes the new reference prefix and
					// allows the suggestion to be replaced.
					if (exactMatch) {
						System.arraycopy(noDiacritics, 0, typedNoDiacritics, 0, length);
						hasCandidate = true;
					}
				}
				// is a new best longest prefix match?
				if (exactMatch && currentMatch > startSnap) {
					// update the global match
					System.arraycopy(noDiacritics, 0, matchBuf, 0, length);
					// store it internally for comparisons
					startSnap = currentMatch;
					// record matching length
					matchLen = length;
					// The suggestion is only refreshed for the first best match after a new run
					// starts; later improvements update matchBuf but keep the old suggestion.
					if (hasCandidate) {
						// store string
						char[] best = new char[scanLen];
						for (int k = 0; k < scanLen; k++)
							best[k] = normalize(scanBuf[k]);
						this.suggestion = new String(best);
					}
					hasCandidate = false;
				} 
			}
		}
	}

	// copies the candidates into the shared search results
	final void exportResults() {
		MapCanvas2.resultCount = this.candidateCount;
		for (int j = 0; j < candidateCount; j++)
			MapCanvas2.resultIds[j] = candidates[j];
	}

	final void setLanguage(int lang) {
		keyTable = lang == 0 ? 
				keyTableCyrillic : 
				lang == 1 ? 
						keyTableCyrillicAlt : 
						keyTableLatin;
		// Indexed directly by char code, so every char in the key tables must be below 1120;
		// Cyrillic up to 'я' and the Latin extended letters used here all are.
		charToKey = new byte[1120];
		// Latin letters are mapped after the Cyrillic table, so keys 0 and 1 end up with Latin
		// assignments where both define the same char.
		for (byte i = 0; i < 10; i++) {
			char[] mapping = lang == 1 ? 
				keyTableCyrillicAlt[i] : keyTableCyrillic[i]; 
			for (byte k = 0; k < mapping.length; k++)
				charToKey[mapping[k]] = i;
			// add latin mapping as well
			mapping = keyTableLatin[i];
			for (byte k = 0; k < mapping.length; k++)
				charToKey[mapping[k]] = i;			
							
		}
	}

	final void setMode(int mode) {
		// alternate mode only when enabled, otherwise move on to the next mode
		if (!app.enableAnywhereSearch && mode == 2)
			mode = (mode + 1) % 3;
		this.mode = mode;
		this.numericMode = mode == 1; 
		this.alternateMode = mode == 2; 
		app.settings[6] = this.mode;
	}

	// deaccentuate
	static final char foldAccent(char c) {
		// Only chars from U+00C0 up to U+017F are looked up; others return unchanged.
		if (c >= 'À' && c < 'ƀ') {
			for (int i = 0; i < accentFold.length; i += 2) 
				if (c == accentFold[i]) {
					c = accentFold[i + 1];
					break;
				}
		} 
		return c;
	}

	// make lower case
	static final char normalize(char c) {
		// Upper-case Cyrillic А to Я sits 0x20 below lower case; Latin extended pairs differ in
		// the low bit, the lower case odd except from Ĺ to ň and from Ź to ž, where it is even.
		if (c >= '\u0410' && c < '\u0430')
			c += 0x20;
		else if (c >= 'A' && c <= 'Z')
			c += 0x20;
		else if ((c > '\u0138' && c < '\u0149') || (c > '\u0178' && c < '\u017f')) {
			c = (char) ((c + 1) & ~1);
		} else if (c >= '\u0100' && c < '\u0180') { // latin extended
			c |= 0x1;
		} else if (c >= '\u00c0' && c < '\u00df') { // latin-1 upper case
			c += 0x20;
		}
		return c;
	}

}
