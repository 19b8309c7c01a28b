/*
 * Drives the map canvas keys, search, category browser, tools, overview and layers form against
 * the sample map. One MIDlet is started for the whole class and kept in the static field. Before
 * each test the map is loaded again through the main list and the view is set to 1000, 1000 at
 * scale 5. Every key and command goes through Phone, so it runs on the display's event thread, and
 * the asserts read GameState only after that queue has drained.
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

/** The map jobs of 004, each from the map canvas of the sample map, loaded anew for each test. */
public class MapJobsTest {
	static msrt m;
	GameState map;

	@Before
	public void openMap() throws Exception {
		// Only the first test starts the MIDlet. Later ones leave the map by home-menu entry 8,
		// pick the map again and poll until the canvas shows, so each test starts from a freshly
		// loaded map.
		if (m == null)
			m = Phone.openMap();
		else {
			Phone.menu(m, 8);
			Phone.select(m, m.mainList, 0);
			while (!(Phone.current(m) instanceof GameState))
				Thread.sleep(20);
		}
		map = m.mapCanvas;
		view(1000, 1000, 5);
		// four presses of 5 bring the street names back as they were, and redraw the map
		Phone.keys(map, '5', '5', '5', '5');
	}

	/** Puts the view where a test needs it, between two paints. */
	static void view(final int x, final int y, final int scale) throws Exception {
		// Setting all three fields inside one queued action keeps any paint from seeing x, y and
		// scale taken from different views.
		Phone.ui(() -> {
			GameState.viewX = x;
			GameState.viewY = y;
			GameState.scale = scale;
		});
	}

	private List list() throws Exception {
		return (List) Phone.current(m);
	}

	/**
	 * A missing entry fails the test with the list's title; the return after fail is never
	 * reached.
	 */
	private int indexOf(List l, String s) {
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).equals(s))
				return i;
		fail(s + " not in " + l.getTitle());
		return -1;
	}

	@Test
	public void panAndZoomKeys() throws Exception {
		// the joystick pans by a third of the screen; the phone's digit keys carry no game action
		Phone.keys(map, map.getKeyCode(Canvas.RIGHT));
		// At scale 5 a 240-pixel-wide canvas moves the view 240 * 5 / 3 = 400 map units.
		assertEquals(1000 + map.getWidth() * 5 / 3, GameState.viewX);
		Phone.keys(map, map.getKeyCode(Canvas.DOWN));
		// DOWN lowers viewY, so map y grows upwards.
		assertEquals(1000 - map.getHeight() * 5 / 3, GameState.viewY);
		Phone.keys(map, '1');
		// From 5, key 1 is expected to give 6, and two presses of 3 to bring 6 down to 4.
		assertEquals(6, GameState.scale);
		Phone.keys(map, '3', '3');
		assertEquals(4, GameState.scale);
		// the largest scale, one step up past the map's top edge, then in again: the paint holds
		view(1000, 1000, 5);
		Phone.keys(map, '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1');
		assertEquals(90, GameState.scale);
		Phone.keys(map, map.getKeyCode(Canvas.UP), '3', '3', '3');
		Phone.paint(map);
		// UP at scale 90 moves viewY by screenHeight * 90 / 3, that is screenHeight * 30; the
		// paint after zooming back in must leave it there.
		assertEquals(1000 + GameState.screenHeight * 30, GameState.viewY);
		assertEquals(26, GameState.scale);
	}

	@Test
	public void streetNameLayersAndMarkers() throws Exception {
		// Key 5 cycles the two street-name layers: the first press shows layer 0 alone, the second
		// layer 1 alone.
		Phone.keys(map, '5');
		assertTrue(GameState.layerEnabled[0]);
		assertFalse(GameState.layerEnabled[1]);
		Phone.keys(map, '5');
		assertFalse(GameState.layerEnabled[0]);
		assertTrue(GameState.layerEnabled[1]);
		// The pair 0 0 is expected to draw point 0 exactly once on the next paint, and 0 1 to show
		// point 1's text in an alert.
		Phone.keys(map, '0', '0');
		Phone.paint(map);
		assertEquals(1, GameState.pointDrawn[0]);
		Phone.keys(map, '0', '1');
		assertEquals("Point 1:\nBus: 12 34 ", ((Alert) Phone.current(m)).getString());
	}

	@Test
	public void zeroPrefixListsTheSelectionAndShowsDistance() throws Exception {
		Phone.keys(map, '*');
		Phone.keys(m.searchScreen, '6', '6', '#');
		Phone.select(m, list(), 0);
		view(300, 1800, 5);
		final boolean[] asked = new boolean[1];
		// Both presses and the draw run in one action, so showDistance can be read after 0 * and
		// before any paint, and the draw is expected to clear it.
		Phone.ui(() -> {
			map.keyPressed('0');
			map.keyPressed('*');
			asked[0] = GameState.showDistance;
			Phone.draw(map);
		});
		assertTrue(asked[0]);
		assertFalse(GameState.showDistance);
		// 0 # opens the selection list, whose first entry is the street picked by the search.
		Phone.keys(map, '0', '#');
		assertEquals("Mill Road", list().getString(0));
	}

	@Test
	public void keysOpenTheOtherScreens() throws Exception {
		// Each key opens its screen and Back returns to the map: # the on-screen list, 7 the
		// categories, 9 the overview, * the search. FIRE opens the home menu just as the Menu
		// command does.
		Phone.keys(map, '#');
		List shown = list();
		assertEquals("On screen", shown.getTitle());
		indexOf(shown, "Bakery (Food)");
		Phone.command(m, m.backCommand, shown);
		Phone.keys(map, '7');
		assertEquals("Categories", list().getTitle());
		Phone.command(m, m.backCommand, list());
		Phone.keys(map, '9');
		assertSame(m.overview, Phone.current(m));
		Phone.keys(map, '*');
		assertSame(m.searchScreen, Phone.current(m));
		Phone.command(m, m.menuCommand, map);
		assertSame(m.mainMenu, Phone.current(m));
		Phone.ui(() -> m.display.setCurrent(map));
		Phone.keys(map, map.getKeyCode(Canvas.FIRE));
		assertSame(m.mainMenu, Phone.current(m));
	}

	@Test
	public void searchByLettersAndDigits() throws Exception {
		Phone.keys(map, '*');
		Phone.keys(m.searchScreen, '6', '6', '#');
		assertEquals("Mill Road", list().getString(0));

		Phone.ui(() -> m.showSearch());
		// In exact mode the single digit 2 with OK is expected to list four entries, with Castle
		// Road second.
		m.searchScreen.setExactMode(true);
		Phone.keys(m.searchScreen, '2');
		Phone.command(m, m.okCommand, m.searchScreen);
		List found = list();
		assertEquals(4, found.size());
		assertEquals("Castle Road", found.getString(1));
		m.searchScreen.setExactMode(false);

		Phone.ui(() -> m.showSearch());
		// 9 then # is expected to end in an alert with locale string 16, while 9 then star leaves
		// the search for the map.
		Phone.keys(m.searchScreen, '9', '#');
		assertEquals(msrt.localeStrings[16], ((Alert) Phone.current(m)).getString());

		Phone.ui(() -> m.showSearch());
		Phone.keys(m.searchScreen, '9', Canvas.KEY_STAR);
		assertSame(map, Phone.current(m));
	}

	@Test
	public void catalogueUnitsPagesItemsAndStreets() throws Exception {
		Phone.keys(map, '7');
		// Food lists the subcategory Cafes before its object Bakery, and .. goes back up a level.
		Phone.select(m, list(), indexOf(list(), "Food"));
		List food = list();
		assertEquals("Cafes", food.getString(0));
		assertEquals("Bakery", food.getString(1));
		Phone.select(m, food, indexOf(food, ".."));
		Phone.select(m, list(), indexOf(list(), "Shops"));
		// Shops is split into letter-range pages, C-P and Q-S, and the second page holds four
		// entries.
		List shops = list();
		assertEquals("C-P", shops.getString(0));
		assertEquals("Q-S", shops.getString(1));
		Phone.select(m, shops, 1);
		List page = list();
		assertEquals(4, page.size());
		Phone.command(m, m.showCommand, page);
		assertSame(map, Phone.current(m));
		assertEquals(GameState.kindObject, GameState.selectedKind);
		assertEquals(1000, GameState.viewX);

		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Shops"));
		Phone.select(m, list(), 0);
		// Details on the first page's first entry centres the view on that object, at 1350, 650.
		Phone.command(m, m.detailsCommand, list());
		assertEquals(1350, GameState.viewX);
		assertEquals(650, GameState.viewY);

		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Food"));
		// Close on a subcategory list goes back to the category list.
		Phone.command(m, m.closeCommand, list());
		assertEquals("Categories", list().getTitle());

		Phone.keys(map, '*');
		// Three presses of 2 find a street; selecting it makes street 2 the one selected street.
		Phone.keys(m.searchScreen, '2', '2', '2', '#');
		Phone.select(m, list(), 0);
		assertEquals(2, GameState.selectedStreet);
		assertEquals(1, GameState.selectedStreetCount);
		assertEquals(1000, GameState.viewX);
	}

	@Test
	public void toolsRememberRecallAndFit() throws Exception {
		Phone.menu(m, 2);
		List tools = list();
		// Tools entry 1 stores the view, entry 2 restores it after a pan and a zoom, and entry 3
		// fits the whole map.
		Phone.select(m, tools, 1);
		Phone.keys(map, map.getKeyCode(Canvas.RIGHT), '1');
		Phone.select(m, tools, 2);
		assertEquals(1000, GameState.viewX);
		assertEquals(5, GameState.scale);
		Phone.select(m, tools, 3);
		// Fitting centres the 2048-unit map at 1024; on a 240-pixel canvas the scale becomes (2048
		// + 239) / 240 = 9.
		assertEquals(1024, GameState.viewX);
		// the whole map fits: the ratio is rounded up
		assertEquals((2048 + map.getWidth() - 1) / map.getWidth(), GameState.scale);
		Phone.select(m, tools, 0);
		assertSame(m.overview, Phone.current(m));
		// a map smaller than the screen fits at scale 1, in the overview and on the map
		Phone.ui(() -> GameState.mapWidth = GameState.mapHeight = 100);
		Phone.paint(m.overview);
		Phone.ui(() -> m.display.setCurrent(map));
		Phone.select(m, tools, 3);
		assertEquals(1, GameState.scale);
		Phone.paint(map);
		Phone.ui(() -> GameState.mapWidth = GameState.mapHeight = 2048);
	}

	@Test
	public void overviewPansAndJumpsToTheTarget() throws Exception {
		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Food"));
		// Marks the second Food entry, the Bakery, so the overview has a target.
		Phone.select(m, list(), 1);
		Phone.keys(map, '9');
		MapCanvas overview = m.overview;
		Phone.paint(overview);
		int before = GameState.viewX;
		Phone.keys(overview, overview.getKeyCode(Canvas.RIGHT));
		assertTrue(GameState.viewX > before);
		Phone.ui(() -> GameState.viewX = 0);
		// FIRE in the overview moves the view to the marked object's x of 650 even after viewX was
		// zeroed, and key 5 returns to the map.
		Phone.keys(overview, overview.getKeyCode(Canvas.FIRE));
		assertEquals(650, GameState.viewX);
		Phone.keys(overview, '5');
		assertSame(map, Phone.current(m));
	}

	@Test
	public void layersFormTogglesWhatIsDrawn() throws Exception {
		Phone.menu(m, 3);
		Form form = (Form) Phone.current(m);
		ChoiceGroup layers = (ChoiceGroup) form.get(0);
		assertEquals("Objects", layers.getString(2));
		// Choice 2 is Objects. With it off and choice 3 on, only ids with top byte 0x02, the
		// street names, may stay on screen.
		layers.setSelectedIndex(2, false);
		layers.setSelectedIndex(3, true);
		Phone.command(m, m.okCommand, form);
		assertFalse(GameState.layerEnabled[2]);
		assertTrue(GameState.layerEnabled[3]);
		// Panning left and then right brings the view back to where it started before the paint.
		Phone.keys(map, map.getKeyCode(Canvas.LEFT), map.getKeyCode(Canvas.RIGHT));
		Phone.paint(map);
		for (int i = 0; i < GameState.visibleCount; i++)
			assertEquals(0x2000000, GameState.visibleIds[i] & 0xFF000000);
	}
}
