/*
 * Drives the sample map's canvas through keys, commands and menus, and checks the view, layers,
 * selections, searches, category lists, tools, overview and routes that result. One MIDlet, kept
 * in a static field, serves the whole class. Before each test the map goes back to the main list
 * and is loaded again, the view is set to 1000, 1000 at zoom 5, and '#' is pressed four times.
 * View fields are written through Phone.ui on the event thread, as keys and commands are.
 */
package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** The map jobs of 001, each from the map canvas of the sample map, loaded anew for each test. */
public class MapJobsTest {
	static msrt m;
	MapCanvas map;

	@Before
	public void openMap() throws Exception {
		if (m == null)
			m = Phone.openMap();
		else {
			// Home menu entry 9 returns to the main list and entry 0 of that list loads the map
			// again; the loop has no time bound while it waits for the canvas.
			Phone.menu(m, 9);
			Phone.select(m, m.mainMenu, 0);
			while (!(Phone.current(m) instanceof MapCanvas))
				Thread.sleep(20);
		}
		map = m.mapCanvas;
		view(1000, 1000, 5);
		// The tests count any further '#' presses from these four, which set the selection mode
		// every test starts in.
		Phone.keys(map, '#', '#', '#', '#');
		Phone.paint(map);
	}

	/** Puts the view where a test needs it, between two paints. */
	static void view(final int x, final int y, final int zoom) throws Exception {
		// Running on the event thread keeps the three fields from changing in the middle of a key
		// press or paint.
		Phone.ui(() -> {
			MapCanvas.viewX = x;
			MapCanvas.viewY = y;
			MapCanvas.zoom = zoom;
		});
	}

	private List list() throws Exception {
		return (List) Phone.current(m);
	}

	private int indexOf(List l, String s) {
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).equals(s))
				return i;
		// fail throws an AssertionError, so the return below is never reached; it is there only
		// for the compiler.
		fail(s + " not in " + l.getTitle());
		return -1;
	}

	@Test
	public void panAndZoomKeys() throws Exception {
		Phone.keys(map, '6');
		assertEquals(1000 + map.getWidth(), MapCanvas.viewX);
		// The vertical step is height * 5 / 3 at zoom 5 and height * 30 at zoom 90 below: in both
		// cases the zoom times a third of the screen height.
		Phone.keys(map, map.getKeyCode(Canvas.DOWN));
		assertEquals(1000 - map.getHeight() * 5 / 3, MapCanvas.viewY);
		Phone.keys(map, '1');
		assertEquals(6, MapCanvas.zoom);
		Phone.keys(map, '3');
		Phone.keys(map, '3');
		assertEquals(4, MapCanvas.zoom);
		// the largest scale, one step up past the map's top edge, then in again: the paint holds
		view(1000, 1000, 5);
		// Eleven presses of '1' take zoom from 5 to 90, and three of '3' bring it from 90 to 26,
		// so one press does not change zoom by a fixed amount.
		Phone.keys(map, '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1');
		assertEquals(90, MapCanvas.zoom);
		Phone.keys(map, map.getKeyCode(Canvas.UP), '3', '3', '3');
		Phone.paint(map);
		assertEquals(1000 + map.getHeight() * 30, MapCanvas.viewY);
		assertEquals(26, MapCanvas.zoom);
	}

	@Test
	public void streetNameLayersAndPointsLayer() throws Exception {
		Phone.keys(map, '5');
		assertTrue(MapCanvas.isLayerEnabled(MapCanvas.LAYER_HORIZONTAL_NAMES));
		assertFalse(MapCanvas.isLayerEnabled(MapCanvas.LAYER_VERTICAL_NAMES));
		Phone.keys(map, '5');
		assertFalse(MapCanvas.isLayerEnabled(MapCanvas.LAYER_HORIZONTAL_NAMES));
		assertTrue(MapCanvas.isLayerEnabled(MapCanvas.LAYER_VERTICAL_NAMES));
		Phone.keys(map, '0');
		Phone.keys(map, '0');
		Phone.paint(map);
		assertEquals(1, MapCanvas.pointDrawn[0]);
		// '0' followed by '1' shows the text of point 1 in an alert.
		Phone.keys(map, '0');
		Phone.keys(map, '1');
		assertEquals("Point 1:\nBus: 12 34 ", ((Alert) Phone.current(m)).getString());
	}

	@Test
	public void selectionModesMoveAndPick() throws Exception {
		// pickCode keeps the kind in its top byte and the index in the low bits: 0x1000000 | 4 is
		// node 4, and kind 2 belongs to a street.
		Phone.keys(map, '#');
		Phone.keys(map, map.getKeyCode(Canvas.LEFT));
		Phone.paint(map);
		assertEquals(0x1000000 | 4, MapCanvas.pickCode);
		// node 4 is where Church Lane meets the major High Street
		assertEquals("Church Lane / High Street", MapSyncTask.getNodeName(4));
		Phone.keys(map, map.getKeyCode(Canvas.FIRE));
		assertEquals(MapCanvas.MODE_NODE, MapCanvas.selectedKind);
		assertEquals(4, MapCanvas.selected);

		Phone.keys(map, '#');
		Phone.keys(map, '#');
		Phone.keys(map, map.getKeyCode(Canvas.UP));
		assertEquals(2, MapCanvas.pickCode >> 24);
		Phone.keys(map, map.getKeyCode(Canvas.FIRE));
		assertEquals(MapCanvas.MODE_STREET, MapCanvas.selectedKind);

		view(1000, 1000, 5);
		// After the view reset, three more '#' reach the icon mode. Fire then selects an object
		// whose index in slot 0 is the low 16 bits of selected.
		Phone.keys(map, '#', '#', '#');
		Phone.paint(map);
		Phone.keys(map, map.getKeyCode(Canvas.UP), map.getKeyCode(Canvas.FIRE));
		assertEquals(MapCanvas.MODE_ICON, MapCanvas.selectedKind);
		assertEquals("Rose Cafe", MapSyncTask.getItemName(0, MapCanvas.selected & 0xFFFF));
	}

	@Test
	public void zeroPrefixListsFoundItemsAndShowsDistance() throws Exception {
		Phone.ui(() -> m.showSearch());
		Phone.keys(m.searchScreen, '6');
		Phone.keys(m.searchScreen, '6');
		Phone.ui(() -> m.okOnSearch());
		Phone.select(m, list(), 0);
		view(300, 1800, 5);
		final boolean[] asked = new boolean[1];
		// The keys and the draw share one event-thread action, so showDistance is read right after
		// '*' and again after exactly one paint, which leaves it false.
		Phone.ui(() -> {
			map.keyPressed('0');
			map.keyPressed('*');
			asked[0] = MapCanvas.showDistance;
			Phone.draw(map);
		});
		assertTrue(asked[0]);
		// the arrow to the street off screen carries its distance, "1.1km"
		assertEquals(5, MapSyncTask.digitCount);
		assertFalse(MapCanvas.showDistance);
		// '0' then '#' brings back the list of found items, with Mill Road from the search still
		// first.
		Phone.keys(map, '0');
		Phone.keys(map, '#');
		assertEquals("Mill Road", list().getString(0));
	}

	@Test
	public void keysOpenTheOtherScreens() throws Exception {
		Phone.keys(map, '7');
		assertEquals("Categories", list().getTitle());
		Phone.command(m, m.backCommand, list());
		Phone.keys(map, '9');
		assertSame(m.infoScreen, Phone.current(m));
		Phone.keys(map, '*');
		assertSame(m.searchScreen, Phone.current(m));
		Phone.command(m, m.menuCommand, map);
		assertSame(m.homeMenu, Phone.current(m));
	}

	@Test
	public void searchByLettersAndDigits() throws Exception {
		Phone.ui(() -> m.showSearch());
		Phone.keys(m.searchScreen, '6');
		Phone.keys(m.searchScreen, '6');
		Phone.keys(m.searchScreen, '#');
		assertEquals("Mill Road", list().getString(0));

		Phone.ui(() -> m.showSearch());
		m.searchScreen.setDigitMode(true);
		Phone.keys(m.searchScreen, '2');
		Phone.ui(() -> m.okOnSearch());
		List found = list();
		assertEquals(4, found.size());
		assertEquals("Castle Road", found.getString(1));
		// Switched off again because the search screen belongs to the MIDlet that every later test
		// reuses.
		m.searchScreen.setDigitMode(false);

		Phone.ui(() -> m.showSearch());
		Phone.keys(m.searchScreen, '9');
		Phone.ui(() -> m.okOnSearch());
		assertEquals(msrt.strings[16], ((Alert) Phone.current(m)).getString());

		Phone.ui(() -> m.showSearch());
		Phone.keys(m.searchScreen, '9');
		Phone.keys(m.searchScreen, Canvas.KEY_STAR);
		assertSame(map, Phone.current(m));
	}

	@Test
	public void categoryBrowserPagesAndCommands() throws Exception {
		Phone.keys(map, '7');
		List root = list();
		Phone.select(m, root, indexOf(root, "Food"));
		List food = list();
		assertEquals("Cafes", food.getString(0));
		assertEquals("Bakery", food.getString(1));
		// The '..' entry leads back up to the root category list.
		Phone.select(m, food, indexOf(food, ".."));
		Phone.select(m, list(), indexOf(list(), "Shops"));
		List shops = list();
		// Shops is split into pages labelled by letter ranges; the first, C-P, holds 33 entries.
		assertEquals("C-P", shops.getString(0));
		assertEquals("Q-S", shops.getString(1));
		Phone.select(m, shops, 0);
		List page = list();
		assertEquals(33, page.size());
		// Show returns to the map in icon mode and leaves the view at 1000, while Details, below,
		// moves the view to the entry at 1350, 650.
		Phone.command(m, m.showCommand, page);
		assertSame(map, Phone.current(m));
		assertEquals(MapCanvas.MODE_ICON, MapCanvas.selectedKind);
		assertEquals(1000, MapCanvas.viewX);

		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Shops"));
		Phone.select(m, list(), 0);
		Phone.command(m, m.detailsCommand, list());
		assertEquals(1350, MapCanvas.viewX);
		assertEquals(650, MapCanvas.viewY);

		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Food"));
		Phone.command(m, m.closeCommand, list());
		assertEquals("Categories", list().getTitle());
	}

	@Test
	public void toolsMemorizeRecallAndWholeMap() throws Exception {
		// Tools entry 1 stores the view and entry 2 brings it back after the pan and zoom. Entry 3
		// fits the whole 2048-unit map: viewX goes to its middle, 1024, and zoom to the width
		// ratio rounded up, e.g. (2048 + 239) / 240 = 9 on a 240-pixel screen.
		Phone.menu(m, 2);
		List tools = list();
		Phone.select(m, tools, 1);
		Phone.keys(map, '6');
		Phone.keys(map, '1');
		Phone.select(m, tools, 2);
		assertEquals(1000, MapCanvas.viewX);
		assertEquals(5, MapCanvas.zoom);
		Phone.select(m, tools, 3);
		assertEquals(1024, MapCanvas.viewX);
		// the whole map fits: the ratio is rounded up
		assertEquals((2048 + map.getWidth() - 1) / map.getWidth(), MapCanvas.zoom);
		Phone.select(m, tools, 0);
		assertSame(m.infoScreen, Phone.current(m));
	}

	@Test
	public void overviewPansZoomsAndJumps() throws Exception {
		// Details on the Bakery, entry 1 of Food, puts viewX at 650. On the overview an arrow
		// moves the view by three times the overview scale, which is 2048 divided by the width and
		// rounded up.
		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Food"));
		list().setSelectedIndex(1, true);
		Phone.command(m, m.detailsCommand, list());
		Phone.keys(map, '9');
		InfoScreen overview = m.infoScreen;
		Phone.paint(overview);
		int step = 3 * ((2048 + map.getWidth() - 1) / map.getWidth());
		Phone.keys(overview, overview.getKeyCode(Canvas.RIGHT));
		assertEquals(650 + step, MapCanvas.viewX);
		Phone.keys(overview, '3');
		assertEquals(6, MapCanvas.zoom);
		Phone.ui(() -> MapCanvas.viewX = 0);
		// '7' returns viewX from 0 to 650, where the details command had put it.
		Phone.keys(overview, '7');
		assertEquals(650, MapCanvas.viewX);
		Phone.keys(overview, overview.getKeyCode(Canvas.FIRE));
		assertSame(map, Phone.current(m));
		// a map smaller than the screen is drawn at scale 1
		Phone.keys(map, '9');
		// The map size is shrunk for one paint and set back at once, because mapWidth and
		// mapHeight are static and the later tests need 2048; this paint leaves zoom at 6.
		Phone.ui(() -> MapCanvas.mapWidth = MapCanvas.mapHeight = 100);
		Phone.paint(overview);
		Phone.ui(() -> MapCanvas.mapWidth = MapCanvas.mapHeight = 2048);
		assertEquals(6, MapCanvas.zoom);
	}

	@Test
	public void layersFormTogglesWhatIsDrawn() throws Exception {
		Phone.menu(m, 3);
		Form form = (Form) Phone.current(m);
		ChoiceGroup layers = (ChoiceGroup) form.get(0);
		assertEquals("Shops", layers.getString(7));
		// Entry 7, Shops, is cleared and entry 4 checked. After OK, layer number 4 reads as off
		// and the one-way layer as on.
		layers.setSelectedIndex(7, false);
		layers.setSelectedIndex(4, true);
		Phone.command(m, m.okCommand, form);
		assertFalse(MapCanvas.isLayerEnabled(4));
		assertTrue(MapCanvas.isLayerEnabled(MapCanvas.LAYER_ONE_WAY));
		view(1000, 1700, 5);
		Phone.keys(map, '6');
		Phone.keys(map, '4');
		Phone.paint(map);
		// After '6', '4' and a paint, every visible id has FLAG_STREET in its top byte, so nothing
		// but streets is listed there.
		for (int i = 0; i < MapCanvas.visibleCount; i++)
			assertEquals(MapCanvas.FLAG_STREET, MapCanvas.visibleIds[i] & 0xFF000000);
	}

	/** Opens the route list from the map's menu and picks entry i. */
	private void route(int i) throws Exception {
		Phone.menu(m, 4);
		Phone.select(m, list(), i);
	}

	/**
	 * Sets the view, presses '#' once, then selects with Fire whatever Up picks there.
	 */
	private void pickNode(int x, int y) throws Exception {
		view(x, y, 5);
		Phone.keys(map, '#');
		Phone.paint(map);
		Phone.keys(map, map.getKeyCode(Canvas.UP), map.getKeyCode(Canvas.FIRE));
	}

	@Test
	public void routeListRoutesAroundTheOneWayStreet() throws Exception {
		// Route entry 1 runs before entry 0 has been used in this test and answers with the
		// strings[87] alert.
		route(1);
		assertEquals(msrt.strings[87], ((Alert) Phone.current(m)).getString());
		Phone.ui(() -> m.display.setCurrent(map));

		// Node at 1000, 1400 is picked and route entry 0 used, then node at 1000, 600 is picked.
		// From those two nodes, entries 1 and 2 give routes of 3 and 5 steps.
		pickNode(1000, 1400);
		route(0);
		pickNode(1000, 600);
		route(1);
		assertEquals(3, MapOverlay.routeLength);
		route(2);
		assertEquals(5, MapOverlay.routeLength);
		route(3);
		String info = ((Alert) Phone.current(m)).getString();
		assertTrue(info, info.indexOf("Bridge Street / Park Avenue") >= 0);

		Phone.ui(() -> m.display.setCurrent(map));
		// Two '#' presses change the selection mode before Up and Fire, and entry 0 then answers
		// with the strings[86] alert.
		Phone.keys(map, '#', '#', map.getKeyCode(Canvas.UP), map.getKeyCode(Canvas.FIRE));
		route(0);
		assertEquals(msrt.strings[86], ((Alert) Phone.current(m)).getString());
	}
}
