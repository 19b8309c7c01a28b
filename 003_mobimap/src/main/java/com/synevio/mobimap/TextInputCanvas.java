/*
 * Street-name search entry. Number keys build a query, either as multi-tap letters from the chosen
 * key table or as plain digits, and after each change updateMatches scans every name in MapData
 * for those starting with the query. Up to bufferSize matches are kept, and the best shared prefix
 * is copied into display. One full name is kept as spelling, which paint draws behind the typed
 * text. Star or LEFT deletes, pound goes to owner.okOnSearch, and commit copies the match ids into
 * MapData. reset must run before the first key because it allocates the query buffers.
 */
package com.synevio.mobimap;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextInputCanvas extends Canvas {
    msrt owner;
    MapData model;
    // key palette
    private final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Capacity of the query, display and match buffers; input past it is dropped, and extra
     * matches only set overflow.
     */
    static final int bufferSize = 20;
    static final int anchor = Graphics.LEFT | Graphics.TOP;
    /**
     * Row n lists the characters key n cycles through, in tap order. setKeyMode also uses these
     * rows to map each character back to its key digit.
     */
    private static char[][] latinKeys = {
        {'0', '-'},
        {' ', '1'},
        {'2', 'a', 'b', 'c'},
        {'3', 'd', 'e', 'f'},
        {'4', 'g', 'h', 'i'},
        {'5', 'j', 'k', 'l'},
        {'6', 'm', 'n', 'o'},
        {'7', 'p', 'q', 'r', 's'},
        {'8', 't', 'u', 'v'},
        {'9', 'w', 'x', 'y', 'z'},
    };
    private static char[][] cyrillicKeys = {
        {'0',},
        {'1', ' ',},
        {'\u0430', '\u0431', '\u0432', '\u0433', '2',},
        {'\u0434', '\u0435', '\u0451', '\u0436', '\u0437', '3',},
        {'\u0438', '\u0439', '\u043a', '\u043b', '4',},
        {'\u043c', '\u043d', '\u043e', '\u043f', '5',},
        {'\u0440', '\u0441', '\u0442', '\u0443', '6',},
        {'\u0444', '\u0445', '\u0446', '\u0447', '7',},
        {'\u0448', '\u0449', '\u044a', '\u044b', '8',},
        {'\u044c', '\u044d', '\u044e', '\u044f', '9',},
    };
    private static char[][] cyrillicAltKeys = {
        {'0'},
        {'1', ' '},
        {'\u0430', '\u0431', '\u0432', '\u0433', '2'},
        {'\u0434', '\u0435', '\u0451', '\u0436', '\u0437', '3'},
        {'\u0438', '\u0439', '\u043a', '\u043b', '4'},
        {'\u043c', '\u043d', '\u043e', '5'},
        {'\u043f', '\u0440', '\u0441', '6'},
        {'\u0442', '\u0443', '\u0444', '\u0445', '7'},
        {'\u0446', '\u0447', '\u0448', '\u0449', '\u044a', '8'},
        {'\u044b', '\u044c', '\u044d', '\u044e', '\u044f', '9'},
    };
    // key state
    int lastKey = -1, cycleIndex;
    int[] digits;
    char[] letters;
    int length;
    int matchStart;
    char[] display;
    int[] matchIndexes;
    int matchCount;
    boolean overflow;
    String spelling;
    // key mode
    char[][] keyTable;
    byte[] keyIndexMap;
	boolean numericMode;
    // times
    long lastKeyTime;
    /**
     * Set by backspace or RIGHT so the next number key starts a new letter even when it repeats
     * the last key within the timeout.
     */
    boolean skipCycle;

	TextInputCanvas(msrt owner) {
		this.owner = owner;
		setKeyMode(0);
		numericMode = false;
        matchIndexes = new int[bufferSize];
	}

    /**
     * lastKey = -1 makes the first tap always start a new letter.
     */
    void reset(MapData model) {
        this.model = model;
        display = new char[bufferSize];
        letters = new char[bufferSize];
        digits = new int[bufferSize];
        matchCount = 0;
        matchStart = 0;
        length = 0;
        spelling = null;
        lastKey = -1;
    }

	protected void keyPressed(int key) {
		int num = key - Canvas.KEY_NUM0;
		int act = getGameAction(key);
        long timeNow = new Date().getTime();
		if (num >= 0 && num <= 9) {
			if (numericMode) {
				if (length < bufferSize) {
					digits[length] = num;
					length++;
				}
			} else {
				// multi-tap letter entry
                if ((num != lastKey) || timeNow > lastKeyTime + 3000 || skipCycle) {
                    if (length < bufferSize) {
                        cycleIndex = 0;
                        digits[length] = num;
                        letters[length] = keyTable[num][cycleIndex];
                        length++;
                        lastKey = num;
                    }
                } else {
                    cycleIndex++;
                    if (cycleIndex >= keyTable[num].length) {
                        cycleIndex = 0;
                    }
                    letters[length - 1] = keyTable[num][cycleIndex];
                }
                skipCycle = false;
			}
            updateMatches();
            repaint();

		} else {
            if ((key == Canvas.KEY_STAR) || (act == LEFT)) {
                if (length > 0) {
                    length--;
                }
                // Deleting the last character clears the count and hands control to
                // owner.backOnSearch instead of rescanning.
                if (length == 0) {
                    matchCount = 0;
                    owner.backOnSearch();
                } else {
                    updateMatches();
                }
                repaint();
                skipCycle = true;

            } else if (key == KEY_POUND) {
                owner.okOnSearch();

            } else if (act == RIGHT) {
                skipCycle = true;

            }
		}
        // Every key, not just number keys, restarts the 3000 ms multi-tap window.
        lastKeyTime = timeNow;
	}

	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		// update
        for (int d = matchStart, l = length; d < l; d++) {
            display[d] = '_';
        }

		// render
		int lineStep = plainFont.getHeight();
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, width, height);
		// z-index - from far background to foreground
		g.setColor(0x00000000);
		g.setFont(boldFont);
		g.drawString(msrt.messages[20], 4, 0, anchor);
		g.setFont(plainFont);
        g.drawString(msrt.messages[21], 4, lineStep, anchor);
		g.drawString(msrt.messages[22], 4, lineStep * 3, anchor);
		g.setFont(boldFont);
		g.setColor(0x00cfcfcf);
		if (spelling != null) {
			g.drawString(spelling, 4, lineStep << 1, anchor);
		}
		g.setColor(0x000000cf);
		g.drawChars(numericMode ? display : letters, 0, length, 4, lineStep << 1, anchor);
		// Gray for no matches, red when more than bufferSize matched, green otherwise.
		g.setColor(matchCount == 0 ? 0x00cfcfcf : overflow ? 0x00cf0000 : 0x0000cf00);
		g.drawString(Integer.toString(matchCount), 4, lineStep << 2, anchor);
	}

	void updateMatches() {
        matchCount = 0;
        overflow = false;
        spelling = null;
		int length1 = length;
		char[] text1 = new char[length1];
		char[] text2 = new char[length1];
		int prefix = 0;
		int longestPrefix = -1;
		boolean firstPrefix = true;
		// iterate in partitions
		for (int w = 1; w < MapData.streetNameCount; w++) {
			// trie, partition
			int tr = w >> 8;
			int pr = w & 255;
			int pid = MapData.nameOffsets[tr][pr];
			int pLength = MapData.nameOffsets[tr][pr + 1] - pid;
			// compare no more chars than were typed
            int textLength;
            if (pid + length > MapData.nameOffsets[tr][pr + 1]) {
                textLength = MapData.nameOffsets[tr][pr + 1] - pid;
            } else {
                textLength = length1;
            }
			// Only names at least as long as the query can match. Since textLength never exceeds
			// the query length, matchPart starts equal to matchAll.
			boolean matchAll = pLength >= length1;
			boolean matchPart = matchAll || textLength >= length1;
			if (matchPart) {
				int j, o;
				for (j = pid, o = j + textLength; j < o; j++) {
                    char cj = toLower(MapData.nameChars[tr][j]);
					matchPart = matchPart && (cj == text2[j - pid]);
					if (numericMode) {
						// Digit mode compares the key digit of each lowercased name character,
						// looked up in keyIndexMap, so 'c' matches key 2.
						matchAll = matchAll && (keyIndexMap[cj] == digits[j - pid]);
					} else {
						matchAll = matchAll && (cj == letters[j - pid]);
					}
                    // Stopping at the first mismatch leaves text1 filled only up to the characters
                    // compared so far.
                    if (!matchAll) {
                   		break;
                    }
                    text1[j - pid] = cj;
				}
				if (matchAll) {
                    if (matchCount < bufferSize) {
                        matchIndexes[matchCount++] = w;
                    } else {
                        overflow = true;
                    }
				}
				// count consecutive words sharing the remembered prefix
				if (matchPart) {
					prefix++;
				} else {
					// A name that differs from text2 restarts the count. If it matches the query,
					// its first query-length characters become the new remembered prefix.
					prefix = 0;
                    // assign new prefix spelling from matching word
					if (matchAll) {
                        System.arraycopy(text1, 0, text2, 0, length1);
						firstPrefix = true;
					}
				}
				// keep the prefix shared by the most words
				if (matchAll && prefix > longestPrefix) {
					System.arraycopy(text1, 0, display, 0, length1);
					longestPrefix = prefix;
					matchStart = length1;
					// spelling comes from the first name that becomes best for a prefix,
					// lowercased in full; later names with that prefix update display but not
					// spelling.
					if (firstPrefix) {
						char[] zoomSpelling = new char[pLength];
						System.arraycopy(MapData.nameChars[tr], pid, zoomSpelling, 0, pLength);
						for (int z = 0; z < pLength; z++) {
							zoomSpelling[z] = toLower(zoomSpelling[z]);
						}
						spelling = new String(zoomSpelling);
					}
					firstPrefix = false;
				}
			}
		}
    }

	/**
	 * Each published id is the match id ORed with 0x2000000. With at least one match, the current
	 * view position and zoom are saved as home.
	 */
	void commit() {
		MapData.resultCount = matchCount;
		for (int i = 0; i < matchCount; i++) {
            MapData.resultIds[i] = matchIndexes[i] | 0x2000000;
		}
		// lock map position
		if (matchCount > 0) {
			MapData.homeX = MapData.viewX;
			MapData.homeY = MapData.viewY;
			MapData.homeZoom = MapData.zoomScale;
		}
	}
    
    void setKeyMode(int mode) {
        keyTable = mode == 0 ? cyrillicKeys : mode == 1 ? cyrillicAltKeys : latinKeys;
        // Indexed by character code, so the size must exceed the highest table character (0x451,
        // 1105). Latin rows are written after the Cyrillic ones, and the alternate Cyrillic rows
        // are used only in mode 1.
        keyIndexMap = new byte[1184];
        for (byte i = 0; i < 10; i++) {
            char[] alphabet = mode == 1 ? cyrillicAltKeys[i] : cyrillicKeys[i];
            for (byte j = 0; j < alphabet.length; j++) {
                keyIndexMap[alphabet[j]] = i;
            }
            char[] latin = latinKeys[i];
            for (byte k = 0; k < latin.length; k++) {
                keyIndexMap[latin[k]] = i;
            }
        }
    }
    
	void setNumericMode(boolean mode) {
		numericMode = mode;
	}
    
    /**
     * Adds 0x20 only to Cyrillic capitals 0x410 to 0x42F and to ASCII A to Z; any other character
     * is returned unchanged.
     */
    static char toLower(char c) {
        if (c >= '\u0410' && c < '\u0430') {
            c += 0x20;
        } else if (c >= 'A' && c <= 'Z') {
            c += 0x20;
        }
        return c;
    }
}
