/*
 * Runs the map-canvas jobs against one MIDlet that is opened once for the class: keys, long
 * presses, touches, lists, menus and settings. Results are checked through the static fields of
 * MapCanvas2 and a few other classes. Before each test the canvas is made current, the view is set
 * to 1000, 1000 at zoom 5 and # is pressed four times. The tests share that static state, so each
 * test here that turns off a layer, shrinks the map or changes settings sets it back at its end.
 */
package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The map jobs of 002 on the sample map, each from the map canvas at the same view. */
public class MapJobsTest {
	/**
	 * Shared by every test and never reopened, so state left by one test is seen by the next.
	 */
	static msrt m;
	static MapCanvas2 map;

	@BeforeClass
	public static void openMap() throws Exception {
		m = Phone.openMap();
		map = m.mapCanvas;
	}

	@Before
	public void onTheMap() throws Exception {
		// shown anew only from another screen: the emulator hides a screen that is set again
		Phone.ui(() -> {
			if (m.display.getCurrent() != map)
				m.display.setCurrent(map);
		});
		view(1000, 1000, 5);
		Phone.keys(map, '#', '#', '#', '#');
	}

	/** Puts the view where a test needs it, between two paints. */
	static void view(final int x, final int y, final int zoom) throws Exception {
		Phone.ui(() -> {
			MapCanvas2.centerX = x;
			MapCanvas2.centerY = y;
			MapCanvas2.zoom = zoom;
		});
	}

	/** Holds a key down for more than a second. */
	static void longKey(final int code) throws Exception {
		Phone.ui(() -> {
			map.keyPressed(code);
			// Moving lastKeyTime back by 1500 ms makes keyReleased see a hold longer than a
			// second, without the test having to sleep.
			map.lastKeyTime -= 1500;
			map.keyReleased(code);
		});
	}

	private List list() throws Exception {
		return (List) Phone.current(m);
	}

	private int indexOf(List l, String s) {
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).equals(s))
				return i;
		// fail throws, so the -1 below is never returned.
		fail(s + " not in " + l.getTitle());
		return -1;
	}

	@Test
	public void panAndZoomKeysAndLongPresses() throws Exception {
		// At zoom 5, '6' moves the centre east by getWidth() units. DOWN moves it south by
		// height*zoom/3, for example 300 units for a height of 180.
		Phone.keys(map, '6');
		assertEquals(1000 + map.getWidth(), MapCanvas2.centerX);
		Phone.keys(map, map.getKeyCode(Canvas.DOWN));
		assertEquals(1000 - map.getHeight() * 5 / 3, MapCanvas2.centerY);
		// '1' zooms out one step, from 5 to 6, and two presses of '3' bring it from 6 to 4; the
		// long presses then jump straight to 10 and 2.
		Phone.keys(map, '1');
		assertEquals(6, MapCanvas2.zoom);
		Phone.keys(map, '3', '3');
		assertEquals(4, MapCanvas2.zoom);
		longKey('1');
		assertEquals(10, MapCanvas2.zoom);
		longKey('3');
		assertEquals(2, MapCanvas2.zoom);
		// the largest scale, one step up past the map's top edge, then in again: the paint holds
		view(1000, 1000, 5);
		// Eleven presses of '1' from zoom 5 stop at the top step, 90, and do not go past it.
		Phone.keys(map, '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1');
		assertEquals(90, MapCanvas2.zoom);
		Phone.keys(map, map.getKeyCode(Canvas.UP), '3', '3', '3');
		Phone.paint(map);
		// UP steps height*zoom/3, as DOWN did at zoom 5; at zoom 90 that is height*30, and the
		// centre stays there after the paint.
		assertEquals(1000 + map.getHeight() * 30, MapCanvas2.centerY);
		assertEquals(26, MapCanvas2.zoom);
	}

	@Test
	public void streetNameLayersMarkersAndLayersForm() throws Exception {
		// A single '5' leaves layer -1 on and -2 off; the three further presses bring the count to
		// four before the marker checks.
		Phone.keys(map, '5');
		assertTrue(MapCanvas2.isLayerEnabled(-1));
		assertFalse(MapCanvas2.isLayerEnabled(-2));
		Phone.keys(map, '5', '5', '5');
		// '0','0' turns markers on, so one point is drawn once the map is painted; '0','1' then
		// opens point 1's alert.
		Phone.keys(map, '0', '0');
		Phone.paint(map);
		assertEquals(1, MapCanvas2.pointDrawn[0]);
		Phone.keys(map, '0', '1');
		assertEquals("Point 1:\nBus: 12 34 ", ((Alert) Phone.current(m)).getString());

		Phone.ui(() -> m.display.setCurrent(map));
		// A long '5' opens the layers form. Clearing its second-to-last entry, Shops, and pressing
		// OK turns layer 4 off.
		longKey('5');
		Form form = (Form) Phone.current(m);
		ChoiceGroup layers = (ChoiceGroup) form.get(0);
		assertEquals("Shops", layers.getString(layers.size() - 2));
		layers.setSelectedIndex(layers.size() - 2, false);
		Phone.command(m, m.okCommand, form);
		assertFalse(MapCanvas2.isLayerEnabled(4));
		view(1000, 1700, 5);
		Phone.keys(map, '5', '5', '5', '5');
		// The layer sits in the top byte of each visible id, so no id drawn around 1000, 1700 may
		// carry layer 4.
		for (int i = 0; i < MapCanvas2.visibleCount; i++)
			assertTrue((MapCanvas2.visibleIds[i] >> 24) != 4);
		// Turned back on here, since layer state is static and the later tests expect Shops to be
		// visible.
		MapCanvas2.setLayerEnabled(4, true);
	}

	@Test
	public void pickModesMoveOpenAndClear() throws Exception {
		Phone.keys(map, '#', map.getKeyCode(Canvas.LEFT));
		// The code holds kind 1 in the top byte and item 4 in the low bits.
		assertEquals((1 << 24) | 4, MapCanvas2.pickCode);
		// a long press after moving the pick redraws the map at its new zoom
		longKey('1');
		// At zoom 10, the visible span is ten map units for each pixel of width.
		assertEquals(map.getWidth() * 10, MapCanvas2.viewMaxX - MapCanvas2.viewMinX);
		view(1000, 1000, 5);
		assertEquals("Church Lane / High Street", MapNavigator.describeNode(4));
		Phone.keys(map, map.getKeyCode(Canvas.FIRE));
		assertEquals(1, MapCanvas2.selectedKind);
		assertEquals(4, MapCanvas2.selectedItem);

		// Three more presses of # change the pick mode; UP and FIRE then select an object of kind
		// 4, whose low 16 bits index its name.
		Phone.keys(map, '#', '#', '#', map.getKeyCode(Canvas.UP), map.getKeyCode(Canvas.FIRE));
		assertEquals(4, MapCanvas2.selectedKind);
		assertEquals("Rose Cafe", MapNavigator.readObjectName(0, MapCanvas2.selectedItem & 0xFFFF));
		// A long '#' clears the selection.
		longKey('#');
		assertEquals(0, MapCanvas2.selectedKind);
	}

	@Test
	public void touchRecentresZoomsAndPicks() throws Exception {
		Phone.ui(() -> {
			map.pointerPressed(88, 50);
			map.pointerReleased(88, 50);
		});
		// A tap recentres the view on the tapped pixel, scaled by zoom 5. With a width of 240, x
		// 88 is 32 px left of the middle, so centerX becomes 840. Y is taken the other way round,
		// since screen rows grow downward.
		assertEquals(1000 + (88 - map.getWidth() / 2) * 5, MapCanvas2.centerX);
		assertEquals(1000 + (map.getHeight() / 2 - 50) * 5, MapCanvas2.centerY);
		// A drag from (20,20) to (60,60) zooms in from 5 to 4.
		Phone.ui(() -> {
			map.pointerPressed(20, 20);
			map.pointerReleased(60, 60);
		});
		assertEquals(4, MapCanvas2.zoom);
		view(1000, 1000, 5);
		Phone.paint(map);
		// Three taps on the right end of the toolbar row step pickMode to 3.
		final int x = map.getWidth() - 5, y = map.toolbarY + 5;
		Phone.ui(() -> {
			for (int i = 0; i < 3; i++) {
				map.pointerPressed(x, y);
				map.pointerReleased(x, y);
			}
		});
		assertEquals(3, MapCanvas2.pickMode);
		// This point is 10 px right of and 10 px above the centre, which is 50 map units each way
		// at zoom 5. Two taps on it leave the cafe selected.
		final int cafeX = map.getWidth() / 2 + 10, cafeY = map.getHeight() / 2 - 10;
		Phone.ui(() -> {
			map.pointerPressed(cafeX, cafeY);
			map.pointerReleased(cafeX, cafeY);
			map.pointerPressed(cafeX, cafeY);
			map.pointerReleased(cafeX, cafeY);
		});
		assertEquals(4, MapCanvas2.selectedKind);
		assertEquals("Rose Cafe", MapNavigator.readObjectName(0, MapCanvas2.selectedItem & 0xFFFF));
	}

	@Test
	public void zeroPrefixListsResultsAndShowsDistance() throws Exception {
		Phone.keys(map, '*');
		Phone.keys(m.searchScreen, '6', '6', '#');
		Phone.select(m, list(), 0);
		view(300, 1800, 5);
		// showDistance is read in the same block as the draw because the draw clears it, as the
		// assertFalse below shows.
		final boolean[] asked = new boolean[1];
		Phone.ui(() -> {
			map.keyPressed('0');
			map.keyReleased('0');
			map.keyPressed('#');
			map.keyReleased('#');
			asked[0] = MapCanvas2.showDistance;
			Phone.draw(map);
		});
		assertTrue(asked[0]);
		assertFalse(MapCanvas2.showDistance);
		// '0' then '*' shows the result list again, still headed by Mill Road.
		Phone.keys(map, '0', '*');
		assertEquals("Mill Road", list().getString(0));
	}

	@Test
	public void keysOpenTheOtherScreens() throws Exception {
		Phone.keys(map, '7');
		assertEquals("Categories", list().getTitle());
		Phone.command(m, m.backCommand, list());
		longKey('7');
		assertEquals("On screen", list().getTitle());
		Phone.ui(() -> m.display.setCurrent(map));
		Phone.keys(map, '9');
		assertSame(m.overview, Phone.current(m));
		Phone.keys(map, '*');
		assertSame(m.searchScreen, Phone.current(m));
		Phone.command(m, m.menuCommand, map);
		assertSame(m.mainList, Phone.current(m));
	}

	@Test
	public void searchStreetsAndObjectsByLettersAndDigits() throws Exception {
		Phone.keys(map, '*');
		Phone.keys(m.searchScreen, '6', '6', '#');
		assertEquals("Mill Road", list().getString(0));

		Phone.ui(() -> m.showSearch());
		// The mode is set directly on the shared search screen and put back to 0 once the letter
		// search is done.
		m.searchScreen.setMode(1);
		Phone.keys(m.searchScreen, '2', '2', '#');
		assertEquals("Castle Road", list().getString(0));
		m.searchScreen.setMode(0);

		Phone.ui(() -> m.showSearch());
		Phone.keys(m.searchScreen, '2', '2', '2', m.searchScreen.getKeyCode(Canvas.RIGHT), '2', '2', '#');
		assertEquals("Bakery (Food)", list().getString(0));

		Phone.ui(() -> m.showSearch());
		Phone.keys(m.searchScreen, '9', '#');
		// '9','#' ends in an alert with locale string 16.
		assertEquals(msrt.localeStrings[16], ((Alert) Phone.current(m)).getString());

		Phone.ui(() -> m.showSearch());
		// KEY_STAR leaves the search and returns to the map.
		Phone.keys(m.searchScreen, '9', Canvas.KEY_STAR);
		assertSame(map, Phone.current(m));

		// names are matched with accents folded, in upper and lower case
		String accented = "ÉéÅåæĀāŁłĻļŅņŽž", plain = "eeaaaaallllnnzz";
		// Each accented character is normalized and then folded, and compared with the plain
		// letter at the same index; the message names the character that failed.
		for (int i = 0; i < accented.length(); i++)
			assertEquals(accented.substring(i, i + 1), plain.charAt(i),
					T9InputCanvas.foldAccent(T9InputCanvas.normalize(accented.charAt(i))));
	}

	@Test
	public void areaFillFindsVerticesInsideWideTriangles() {
		assertTrue(Triangulator.isInTriangle(150, 100, 0, 0, 300, 0, 150, 300));
		// The left edge runs from (0,0) to (150,300), so x = y/2. At y 250 it lies at x 125, which
		// puts (20,250) outside.
		assertFalse(Triangulator.isInTriangle(20, 250, 0, 0, 300, 0, 150, 300));
	}

	@Test
	public void objectListsAndTheirCommands() throws Exception {
		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Food"));
		List food = list();
		assertEquals("Cafes", food.getString(0));
		assertEquals("Bakery", food.getString(1));
		Phone.select(m, food, indexOf(food, ".."));
		Phone.select(m, list(), indexOf(list(), "Shops"));
		Phone.select(m, list(), 0);
		List page = list();
		// The first Shops page holds 33 rows.
		assertEquals(33, page.size());
		Phone.command(m, m.showCommand, page);
		assertSame(map, Phone.current(m));
		assertEquals(4, MapCanvas2.selectedKind);
		assertEquals(1000, MapCanvas2.centerX);

		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Food"));
		list().setSelectedIndex(1, true);
		Phone.command(m, m.detailsCommand, list());
		// Details on Bakery, row 1 of Food, recentres the view on it at 650.
		assertEquals(650, MapCanvas2.centerX);
		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Food"));
		list().setSelectedIndex(1, true);
		Phone.command(m, m.setStartCommand, list());
		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Shops"));
		Phone.select(m, list(), 0);
		Phone.command(m, m.routeHereCommand, list());
		// Start set at the bakery, destination at the first shop; a found route has more than one
		// node.
		assertTrue(RoutePlanner.routeSize > 1);
	}

	@Test
	public void toolsAndOverview() throws Exception {
		// '#', LEFT and FIRE select a node before the Tools menu, row 2, opens.
		Phone.keys(map, '#', map.getKeyCode(Canvas.LEFT), map.getKeyCode(Canvas.FIRE));
		Phone.menu(m, 2);
		List tools = list();
		Phone.select(m, tools, 2);
		Phone.keys(map, '6', '1');
		// Row 3 restores the view from before '6','1' moved and zoomed it.
		Phone.select(m, tools, 3);
		assertEquals(1000, MapCanvas2.centerX);
		assertEquals(5, MapCanvas2.zoom);
		Phone.select(m, tools, 4);
		// Row 4 fits the whole map, centring at 1024, half of the 2048 units that the end of this
		// test sets back.
		assertEquals(1024, MapCanvas2.centerX);
		Phone.select(m, tools, 0);
		assertSame(map, Phone.current(m));

		Phone.select(m, tools, 1);
		MapCanvas overview = m.overview;
		Phone.paint(overview);
		int before = MapCanvas2.centerX;
		Phone.keys(overview, overview.getKeyCode(Canvas.RIGHT));
		assertTrue(MapCanvas2.centerX > before);
		Phone.keys(overview, '7');
		assertEquals(600, MapCanvas2.centerX);
		Phone.keys(overview, overview.getKeyCode(Canvas.FIRE));
		assertSame(map, Phone.current(m));
		// a map smaller than the screen fits at scale 1, on the map and in the overview
		Phone.ui(() -> MapCanvas2.mapWidth = MapCanvas2.mapHeight = 100);
		Phone.select(m, tools, 4);
		assertEquals(1, MapCanvas2.zoom);
		Phone.select(m, tools, 1);
		Phone.paint(overview);
		Phone.ui(() -> MapCanvas2.mapWidth = MapCanvas2.mapHeight = 2048);
	}

	private void pickNode(int x, int y) throws Exception {
		view(x, y, 5);
		Phone.keys(map, '#');
		Phone.paint(map);
		Phone.keys(map, map.getKeyCode(Canvas.UP), map.getKeyCode(Canvas.FIRE));
	}

	@Test
	public void routeListRoutesAroundTheOneWayStreet() throws Exception {
		// A long '#' clears the selection, so Route to here, row 1, ends in the alert with locale
		// string 87.
		longKey('#');
		Phone.menu(m, 4);
		Phone.select(m, list(), 1);
		assertEquals(msrt.localeStrings[87], ((Alert) Phone.current(m)).getString());

		// Row 0 sets the picked node at 1000, 1400 as start, and row 1 routes to the one at 1000,
		// 600. Row 2 routes the same pair another way, giving 5 nodes against 3.
		pickNode(1000, 1400);
		Phone.menu(m, 4);
		Phone.select(m, list(), 0);
		pickNode(1000, 600);
		Phone.menu(m, 4);
		Phone.select(m, list(), 1);
		assertEquals(3, RoutePlanner.routeSize);
		Phone.menu(m, 4);
		Phone.select(m, list(), 2);
		assertEquals(5, RoutePlanner.routeSize);
		Phone.menu(m, 4);
		Phone.select(m, list(), 3);
		String info = ((Alert) Phone.current(m)).getString();
		assertTrue(info, info.indexOf("Bridge Street / Park Avenue") >= 0);
	}

	@Test
	public void settingsTakeEffect() throws Exception {
		Phone.menu(m, 7);
		Form form = (Form) Phone.current(m);
		// Six choice groups, each set here and then read back through the fields asserted below.
		assertEquals(6, form.size());
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(4)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(5)).setSelectedIndex(1, true);
		Phone.command(m, m.okCommand, form);
		assertSame(map, Phone.current(m));
		assertEquals(3, MapCanvas2.colorOffset);
		assertEquals(2, m.settings[4]);
		assertEquals(1, m.settings[5]);
		assertTrue(m.searchScreen.numericMode);
		assertEquals(1, m.settings[8]);
		// The second pass edits the earlier form reference, so menu 7 must show the same Form
		// object. Groups 2 and 5 keep their new values.
		Phone.menu(m, 7);
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(4)).setSelectedIndex(2, true);
		Phone.command(m, m.okCommand, form);
	}

	/** The text of the viewer's lines, with the spaces wrapping puts between words left out. */
	private String shownText() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < m.textViewer.lines.size(); i++)
			b.append(m.textViewer.lines.elementAt(i));
		// Whitespace is stripped on both sides, so line wrapping cannot change the comparison.
		return b.toString().replaceAll("\\s", "");
	}

	@Test
	public void helpShowsTheHotkeysPageFirstAndAfterAbout() throws Exception {
		Phone.menu(m, 8);
		Phone.select(m, list(), 0);
		// The resource begins with 4 bytes that are skipped, then a short count, then that many
		// two-byte chars.
		java.io.DataInputStream in = new java.io.DataInputStream(getClass().getResourceAsStream("/hotkey"));
		in.skipBytes(4);
		char[] text = new char[in.readShort()];
		for (int i = 0; i < text.length; i++)
			text[i] = in.readChar();
		String hotkeys = new String(text).replaceAll("\\s", "");
		assertEquals(hotkeys, shownText());
		Phone.paint(m.textViewer);
		// characters just past a glyph block have no glyph
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(20, 20).getGraphics();
		assertEquals(0, m.textViewer.font.drawChar(g, '\u0080', 0, 12));
		assertEquals(0, m.textViewer.font.getAdvance('\u0460'));
		Phone.command(m, m.backCommand, m.textViewer);
		Phone.menu(m, 8);
		// Row 2, About, is shown in between, so the last check proves that Help still opens on the
		// hotkeys page.
		Phone.select(m, list(), 2);
		Phone.command(m, m.backCommand, m.textViewer);
		Phone.menu(m, 8);
		Phone.select(m, list(), 0);
		assertEquals(hotkeys, shownText());
	}
}
