/*
 * Lets the user type a street-name prefix on the number keys and live-matches it against the name
 * tables in GameState. There are two modes: multi-tap builds letters into typed, and exact mode
 * stores only key digits and matches any letter on that key through keyMap. Each digit or delete
 * calls updateSuggestions, which fills matchIndexes, the match count, displayChars and a suggested
 * full name for paint. The # key and deleting the last character hand control back to the midlet,
 * which can then call commitMatches. reset must run before the first key press, because it
 * allocates the input arrays.
 */
package com.synevio.mobimap;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class T9InputCanvas extends Canvas {
    static final int maxInput = 20;
    static final int maxMatches = 20;
    msrt midlet;
    GameState gameState;
    /**
     * Key digits in input order; in multi-tap mode they are stored but matching reads typed
     * instead.
     */
    int[] digits;
    /**
     * Letters of the best match's prefix; paint fills the unmatched tail with '_' and shows it in
     * exact mode.
     */
    char[] displayChars;
    int length;
    int matchLength;
    int matchIndexes[];
    int matchCount;
    boolean overflow;
    String suggestion;
    /**
     * Indexed directly by character code; each character in the chosen tables maps to its key
     * digit.
     */
    byte[] keyMap;
    boolean exactMode;
    int lastKey = -1;
    int letterIndex;
    /**
     * Multi-tap letters; the last one is rewritten while the same key is tapped repeatedly.
     */
    char[] typed;
    char[][] keyTable;
    long lastKeyTime;
    /**
     * Set by delete and RIGHT so that the next digit starts a new letter even if it is the same
     * key.
     */
    boolean skipNext;

    private final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private static char[][] keyLetters = new char[][]{
            {'0', '-'},
            {' ', '1'},
            {'2', 'a', 'b', 'c'},
            {'3', 'd', 'e', 'f'},
            {'4', 'g', 'h', 'i'},
            {'5', 'j', 'k', 'l'},
            {'6', 'm', 'n', 'o'},
            {'7', 'p', 'q', 'r', 's'},
            {'8', 't', 'u', 'v'},
            {'9', 'w', 'x', 'y', 'z'}
    };

    private static char[][] cyrillicTable = new char[][]{
            {'0'},
            {'1', ' '},
            {'\u0430', '\u0431', '\u0432', '\u0433', '2'},
            {'\u0434', '\u0435', '\u0451', '\u0436', '\u0437', '3'},
            {'\u0438', '\u0439', '\u043A', '\u043B', '4'},
            {'\u043C', '\u043D', '\u043E', '\u043F', '5'},
            {'\u0440', '\u0441', '\u0442', '\u0443', '6'},
            {'\u0444', '\u0445', '\u0446', '\u0447', '7'},
            {'\u0448', '\u0449', '\u044A', '\u044B', '8'},
            {'\u044C', '\u044D', '\u044E', '\u044F', '9'}
    };

    private static char[][] cyrillicAltTable = new char[][]{
            {'0'},
            {'1', ' '},
            {'\u0430', '\u0431', '\u0432', '\u0433', '2'},
            {'\u0434', '\u0435', '\u0451', '\u0436', '\u0437', '3'},
            {'\u0438', '\u0439', '\u043A', '\u043B', '4'},
            {'\u043C', '\u043D', '\u043E', '5'},
            {'\u043F', '\u0440', '\u0441', '6'},
            {'\u0442', '\u0443', '\u0444', '\u0445', '7'},
            {'\u0446', '\u0447', '\u0448', '\u0449', '\u044A', '8'},
            {'\u044B', '\u044C', '\u044D', '\u044E', '\u044F', '9'}
    };

    T9InputCanvas(final msrt midlet) {
        this.midlet = midlet;
        // Multi-tap starts with cyrillicTable until setLanguage is called again.
        setLanguage(0);
        this.exactMode = false;
        matchIndexes = new int[maxMatches];
    }

    void reset(final GameState gameState) {
        this.gameState = gameState;
        displayChars = new char[maxInput];
        typed = new char[maxInput];
        digits = new int[maxInput];
        matchCount = 0;
        matchLength = 0;
        length = 0;
        suggestion = null;
        lastKey = -1;
    }

	protected void keyPressed(final int keyCode) {
		final int n = keyCode - Canvas.KEY_NUM0;
		final int action = getGameAction(keyCode);
		// Every key press updates lastKeyTime at the end, so any key restarts the 3 second window.
		final long now = (new Date()).getTime();
		if (n >= 0 && n <= 9) {
			if (exactMode) {
				if (length < maxInput) {
					digits[length++] = n;
				}
			} else {
				// multi-tap: the same key pressed again within 3 seconds cycles its letters
				if (n == lastKey && now <= lastKeyTime + 3000L && !skipNext) {
					// With cyrillicTable, key 2 has five entries: taps one to five pick indexes 0
					// to 4, and a sixth tap wraps back to index 0.
					++letterIndex;
					if (letterIndex >= keyTable[n].length) {
						letterIndex = 0;
					}
					typed[length - 1] = keyTable[n][letterIndex];
				} else if (length < maxInput) {
					letterIndex = 0;
					digits[length] = n;
					typed[length] = keyTable[n][letterIndex];
					++length;
					lastKey = n;
				}
				skipNext = false;
			}
			updateSuggestions();
			repaint();
		} else if (keyCode == Canvas.KEY_STAR || action == Canvas.LEFT) {
			if (length > 0) {
				--length;
			}
			// Deleting the last character clears the matches and leaves the search through the
			// midlet instead of matching an empty prefix.
			if (length == 0) {
				matchCount = 0;
				midlet.backOnSearch();
			} else {
				updateSuggestions();
			}
			repaint();
			skipNext = true;
		} else if (keyCode == Canvas.KEY_POUND) {
            midlet.okOnSearch();
		} else if (action == Canvas.RIGHT) {
			skipNext = true;
		}
		lastKeyTime = now;
	}



    protected void paint(final Graphics g) {
        final int w = getWidth();
        final int h = getHeight();

        // Positions past the matched prefix have no best-match letter, so they show '_'.
        for (int i = matchLength; i < length; ++i) {
            displayChars[i] = '_';
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        int y = plainFont.getHeight();
        g.setColor(0x000000);
        g.setFont(boldFont);
        g.drawString(msrt.localeStrings[20], 4, 0, Graphics.LEFT | Graphics.TOP);
        g.setFont(plainFont);
        g.drawString(msrt.localeStrings[21], 4, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(msrt.localeStrings[22], 4, y * 3, Graphics.LEFT | Graphics.TOP);
        g.setFont(boldFont);
        g.setColor(0xcfcfcf);
        if (suggestion != null) {
            // The suggestion is drawn in grey at the same spot as the input, so only its letters
            // beyond the input stay visible.
            g.drawString(suggestion, 4, y << 1, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0x0000cf);
        g.drawChars(exactMode ? displayChars : typed, 0, length, 4, y << 1, Graphics.LEFT | Graphics.TOP);
        // match count
        g.setColor((matchCount == 0) ? 0xcfcfcf : (overflow ? 0xcf0000 : 0x00cf00));
        g.drawString(Integer.toString(matchCount), 4, y << 2, Graphics.LEFT | Graphics.TOP);
    }

    void updateSuggestions() {
        matchCount = 0;
        overflow = false;
        suggestion = null;
        final char wordBuf[] = new char[length];
        final char prevBuf[] = new char[length];
        int len, i, ch;
        int wordIndex, wordOffset, wordStart, wordEnd;
        int matchOffset;
        int wordPage;
        boolean isMatch, isNextMatch;
        boolean first = true;
        int streak = 0;
        int maxStreak = -1;

        wordIndex = 1;
        // Index 0 is never tested; the scan runs from 1 up to streetNameCount - 1.
        while (wordIndex < GameState.streetNameCount) {
            // Names are stored in pages of 256: index 300 gives page 1, offset 44, and the name
            // spans nameOffsets[1][44] up to nameOffsets[1][45] in nameChars[1].
            wordPage = (wordIndex >> 8);
            wordOffset = (wordIndex & 0xff);
            wordStart = GameState.nameOffsets[wordPage][wordOffset];
            wordEnd = GameState.nameOffsets[wordPage][wordOffset + 1];
            len = wordEnd - wordStart;
            isMatch = isNextMatch = true;
            // match prefix
            matchOffset = wordStart + length;
            if (wordEnd > matchOffset) {
                wordEnd = matchOffset;
            }
            // Names shorter than the input cannot match and are skipped completely.
            if (len >= length) {
                for (i = wordStart, matchOffset = 0; i < wordEnd; ++i, ++matchOffset) {
                    ch = toLowerCase(GameState.nameChars[wordPage][i]);
                    // Tracks whether this name agrees with prevBuf, the prefix of the last match
                    // group, on every character compared so far.
                    isNextMatch = isNextMatch && (ch == prevBuf[matchOffset]);
                    if (exactMode) {
                        isMatch = isMatch && (keyMap[ch] == digits[matchOffset]);
                    } else {
                        isMatch = isMatch && (ch == typed[matchOffset]);
                    }
                    if (!isMatch) break;
                    wordBuf[matchOffset] = (char) ch;
                }
                if (isMatch) {
                    if (matchCount < maxMatches) {
                        matchIndexes[matchCount++] = wordIndex;
                    } else {
                        // matchCount stops at maxMatches; later matches only set the overflow
                        // flag.
                        overflow = true;
                    }
                }
                if (isNextMatch) {
                    // The streak grows while consecutive names agree with the stored prefix on the
                    // compared characters.
                    ++streak;
                } else {
                    streak = 0;
                    if (isMatch) {
                        // A match with a new prefix starts a new group, and its first name becomes
                        // the next candidate for the suggestion.
                        System.arraycopy(wordBuf, 0, prevBuf, 0, length);
                        first = true;
                    }
                }
                // The match whose streak beats every earlier one supplies displayChars; if it
                // opened its group, its full lowercased name becomes the suggestion.
                if (isMatch && streak > maxStreak) {
                    System.arraycopy(wordBuf, 0, displayChars, 0, length);
                    maxStreak = streak;
                    matchLength = length;
                    if (first) {
                        char wordField[] = new char[len];
                        System.arraycopy(GameState.nameChars[wordPage], wordStart, wordField, 0, len);
                        for (i = 0; i < len; ++i) {
                            wordField[i] = toLowerCase(wordField[i]);
                        }
                        suggestion = new String(wordField);
                        first = false;
                    }
                }
            }
            ++wordIndex;
        }
    }

    void commitMatches() {
        GameState.resultCount = matchCount;
        for (int i = 0; i < matchCount; ++i) {
            // Each stored result is a name index ORed with 0x2000000.
            GameState.resultIds[i] = (0x2000000 | matchIndexes[i]);
        }
        // The current view is saved as the home position only when there are results.
        if (matchCount > 0) {
            GameState.homeX = GameState.viewX;
            GameState.homeY = GameState.viewY;
            GameState.homeScale = GameState.scale;
        }
    }

    void setLanguage(final int lang) {
        // 0 selects cyrillicTable, 1 selects cyrillicAltTable, and any other value selects the
        // Latin keyLetters.
        keyTable = (lang == 0 ? cyrillicTable :
                (lang == 1 ? cyrillicAltTable : keyLetters));
        keyMap = new byte[1184];
        for (byte i = 0; i < 10; ++i) {
            // Whatever the language, keyMap holds one Cyrillic layout plus the Latin letters, so
            // exact mode matches names in either alphabet; the Latin pass runs second and
            // overwrites any shared characters.
            char[] keyChars = (lang == 1 ? cyrillicAltTable[i] : cyrillicTable[i]);
            for (byte j = 0; j < keyChars.length; ++j) {
                keyMap[keyChars[j]] = i;
            }
            keyChars = keyLetters[i];
            for (byte j = 0; j < keyChars.length; ++j) {
                keyMap[keyChars[j]] = i;
            }
        }
    }

    void setExactMode(final boolean exactMode) {
        this.exactMode = exactMode;
    }

    static char toLowerCase(final char ch) {
        return ((ch >= '\u0410' && ch < '\u0430') ?
                (char) (ch + 32) : ((ch >= 'A' && ch <= 'Z') ?
                (char) (ch + 32) : ch));
    }
}
