/*
 * Street-name search screen. Each digit key either adds a digit, for predictive matching where any
 * letter on that key fits, or types and cycles a multi-tap letter. After every change,
 * updateMatches compares the input with the start of each street name. It keeps up to MAX_RESULTS
 * indices and picks a suggested name, which paint draws in grey behind the input. reset must run
 * before any key or paint, because it allocates the input buffers. publishMatches copies the
 * result indices into MapCanvas.
 */
package com.synevio.mobimap;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class MapScreen extends Canvas
{
	static final int MAX_INPUT = 20;
	static final int MAX_RESULTS = 20;
	msrt midlet;
	MapCanvas mapData;
	int inputDigits[];
	char inputChars[];
	char matchChars[];
	int inputLength;
	int matchLength;
	int matchIndices[];
	int matchCount;
	int lastDigit = -1;
	int cycleIndex;
	boolean keyLocked;
	long lastKeyTime;
	String matchText;
	byte digitOfChar[]; // digit of character; digitOfChar[ch] is digit that 'ch' assigned to
	/**
	 * The row index is the key's digit, and a key's first press types the first entry of its row.
	 */
	private static char latinKeys[][] =
	{
		{'0','-'},{' ','1'},{'2','a','b','c'},{'3','d','e','f'}, {'4','g','h','i'},
		{'5','j','k','l'},{'6','m','n','o'},{'7','p','q','r','s'},{'8','t','u','v'},
		{'9','w','x','y','z'}
	};
	private static char cyrillicKeys[][] =
	{
		{'0'},{'1',' '},{'а','б','в','г','2'},
		{'д','е','ё','ж','з','3'},{'и','й','к','л','4'},{'м','н','о','п','5'},
		{'р','с','т','у','6'},{'ф','х','ц','ч','7'},
		{'ш','щ','ъ','ы','8'},{'ь','э','ю','я','9'}
	};
	private static char cyrillicAltKeys[][] =
	{
		{'0'},{'1',' '},{'а','б','в','г','2'},
		{'д','е','ё','ж','з','3'},{'и','й','к','л','4'},{'м','н','о','5'},
		{'п','р','с','6'},{'т','у','ф','х','7'},
		{'ц','ч','ш','щ','ъ','8'},{'ы','ь','э','ю','я','9'}
	};
	char keyTable[][];
	boolean digitMode;
	private final Font boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	private final Font plainFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN,Font.SIZE_MEDIUM);

	MapScreen(msrt midlet)
	{
		this.midlet = midlet;
		// Layout 0 selects the standard Cyrillic table and builds digitOfChar.
		this.setLayout(0);
		digitMode = false;
		matchIndices = new int[MAX_RESULTS];
	}
	void reset(MapCanvas mapData)
	{
		this.mapData = mapData;
		matchChars = new char[MAX_INPUT];
		inputChars = new char[MAX_INPUT];
		inputDigits = new int[MAX_INPUT];
		matchCount = 0;
		matchLength = 0;
		inputLength = 0;
		matchText = null;
		lastDigit = -1;
	}
	/**
	 * In digit mode only digits are stored, and they are matched through digitOfChar. Otherwise
	 * keys work as multi-tap over keyTable.
	 */
	protected void keyPressed(int keyCode)
	{
		int key = keyCode - Canvas.KEY_NUM0;
		int gameAction = this.getGameAction(keyCode);
		long now = new Date().getTime();
		if (key >= 0 && key <= 9)
		{
			if (digitMode) {
				if (inputLength < MAX_INPUT) {
					inputDigits[inputLength++] = key;
				}
			} else {
				// A new character starts when the key differs, more than 3 seconds have passed, or
				// keyLocked is set. Otherwise the last character cycles: pressing 2 twice quickly
				// with latinKeys gives '2' and then 'a'.
				if (key != lastDigit || now > lastKeyTime + 3000 || keyLocked) {
					if (inputLength < MAX_INPUT) {
						cycleIndex = 0;
						inputDigits[inputLength] = key;
						inputChars[inputLength] = keyTable[key][cycleIndex];
						++inputLength;
						lastDigit = key;
					}
				} else {
					++cycleIndex;
					if (cycleIndex >= keyTable[key].length)
						cycleIndex = 0;
					inputChars[inputLength - 1] = keyTable[key][cycleIndex];
				}
				keyLocked = false;
			}
			updateMatches();
			repaint();
		} else if (keyCode == Canvas.KEY_STAR || gameAction == Canvas.LEFT) {
			if (inputLength > 0)
				--inputLength;
			if (inputLength == 0) {
				matchCount = 0;
				midlet.backOnSearch();
			} else {
				updateMatches();
			}
			repaint();
			// Locking makes the next press of the same key start a new character rather than
			// cycle.
			keyLocked = true;
		} else if (keyCode == Canvas.KEY_POUND) {
			midlet.okOnSearch();
		} else if (gameAction == Canvas.RIGHT) {
			keyLocked = true;
		}
		lastKeyTime = now;
	}
	protected void paint(Graphics g)
	{
		int screenWidth = this.getWidth();
		int screenHeight = this.getHeight();
		// In digit mode, positions beyond the matched prefix show as underscores.
		for (int i = matchLength; i < inputLength; ++i)
			matchChars[i] = '_';
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int charHeight = plainFont.getHeight();
		g.setColor(0x000000);
		g.setFont(boldFont);
		g.drawString(msrt.strings[20],
				4, 0, Graphics.TOP | Graphics.LEFT);
		g.setFont(plainFont);
		g.drawString(msrt.strings[21],
				4, charHeight, Graphics.TOP | Graphics.LEFT);
		g.drawString(msrt.strings[22],
				4, charHeight*3, Graphics.TOP | Graphics.LEFT);
		g.drawString(msrt.strings[38] + ':',
				4, charHeight*5, Graphics.TOP | Graphics.LEFT);
		g.drawString(msrt.strings[digitMode?40:39],
				4, charHeight * 6, Graphics.TOP | Graphics.LEFT);
		g.setFont(boldFont);
		g.setColor(0xcfcfcf);
		if (matchText != null)
			g.drawString(matchText, 4, charHeight * 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x0000cf);
		// Digit mode shows the matched letters instead of raw digits, drawn over the grey
		// suggestion on the same row.
		g.drawChars(digitMode?matchChars:inputChars, 0, inputLength,
				4, charHeight * 2, Graphics.TOP | Graphics.LEFT);
		// The count is grey for no matches, red when more than MAX_RESULTS matched, and green
		// otherwise.
		g.setColor(matchCount==0?0xcfcfcf:truncated?0xcf0000:0x00cf00);
		g.drawString(Integer.toString(matchCount), 4, charHeight * 4, Graphics.TOP
				| Graphics.LEFT);
	}
	boolean truncated;
	void updateMatches()
	{
		matchCount = 0;
		truncated = false;
		matchText = null;
		char input[] = new char[inputLength];
		char previous[] = new char[inputLength];
		int prevMatch = 0;
		int maxMatch = -1;
		boolean needFullMatch = true;
		// Names are paged 256 to a page: index 300 reads page 1, offset 44. The end offset comes
		// from the next entry.
		for (int i = 1; i < MapCanvas.streetNameCount; i++)
		{
			int page = i >> 8;
			int texOffIndex = i & 0xff;
			int start = MapCanvas.textOffsets[page][texOffIndex];
			int end = MapCanvas.textOffsets[page][texOffIndex + 1];
			int lineLength = end - start;
			// Only the first inputLength characters of each name are compared.
			int limit = start + inputLength;
			if (end > limit)
				end = limit;
			boolean matches = true;
			boolean sameStart = true;
			int matchLength = 0;
			int pos = start;
			// lines shorter than the input are skipped
			if (lineLength < inputLength)
				continue;
			while (pos < end) {
				char ch = foldCase(MapCanvas.textData[page][pos]);
				// sameStart tracks whether this name repeats the prefix stored in previous, and
				// prevMatch counts such consecutive repeats. The matching prefix with the longest
				// run is copied into matchChars.
				sameStart = sameStart && ch == previous[matchLength];
				// Digit input is matched by digit, so any letter on the key fits. Multi-tap input
				// must equal the folded character.
				if (digitMode)
					matches = matches && digitOfChar[ch] == inputDigits[matchLength];
				else
					matches = matches && ch == inputChars[matchLength];
				if (!matches)
					break;
				input[matchLength] = ch;
				pos++;
				matchLength++;
			}
			if (matches) {
				if (matchCount < MAX_RESULTS)
					matchIndices[matchCount++] = i;
				else
					truncated = true; 
			}
			if (sameStart)
				prevMatch++;
			else
			{
				prevMatch = 0;
				if (matches)
				{
					// A new prefix begins a run, and the next display of it fetches a full name
					// again.
					System.arraycopy(input, 0, previous, 0, inputLength);
					needFullMatch = true;
				}
			}
			if (matches && prevMatch > maxMatch)
			{
				System.arraycopy(input, 0, matchChars, 0, inputLength);
				maxMatch = prevMatch;
				this.matchLength = inputLength;
				if (needFullMatch)
				{
					// The suggested name is stored folded, the same way the input comparison folds
					// it.
					char buffer[] = new char[lineLength];
					System.arraycopy(MapCanvas.textData[page], start, buffer, 0, lineLength);
					for (int j = 0;j < lineLength; j++)
					{
						buffer[j] = foldCase(buffer[j]);
					}
					matchText = new String(buffer);
				}
				needFullMatch = false;
			}
		}
	}
	void publishMatches()
	{
		MapCanvas.resultCount = matchCount;
		for (int i = 0; i < matchCount; i++) {
			// Each result is the name index combined with FLAG_STREET.
			MapCanvas.resultIds[i] = matchIndices[i] | MapCanvas.FLAG_STREET;
		}
	}
	void setLayout(int layout)
	{
		// Layout 0 uses standard Cyrillic, 1 the alternate Cyrillic, and any other value Latin.
		keyTable = layout == 0?cyrillicKeys:layout==1?cyrillicAltKeys:latinKeys;
		digitOfChar = new byte[1184]; // large enough for Latin and basic Cyrillic characters
		for (byte i=0; i < 10; i++)
		{
			// Both the chosen Cyrillic table and the Latin table are indexed, so digit input
			// matches names in either script.
			char array[] = layout==1?cyrillicAltKeys[i]:cyrillicKeys[i];
			for (byte j = 0; j < array.length; j++)
				digitOfChar[array[j]] = i;
			array = latinKeys[i];
			for (byte j = 0; j < array.length; j++)
				digitOfChar[array[j]] = i;
		}
	}
	void setDigitMode(boolean to)
	{
		digitMode = to;
	}
	static char foldCase(char ch)
	{
		// Cyrillic capitals from 'А' up to 'Я' shift by the fixed gap to their lowercase forms.
		// Latin A–Z shift the same way.
		if (ch >= 'А' && ch < 'а')
			ch += 'а' - 'А';
		else if (ch >= 'A' && ch <= 'Z')
			ch += 'a' - 'A';
		return ch;
	}
}
