/*
 * Drives the sample map through key presses, list picks and menu commands, and checks the
 * resulting view fields, layer flags and screens in MapData. One MIDlet is shared by all tests:
 * the first @Before opens it, and later ones leave through menu entry 10 and reopen the map from
 * the main list. So each test starts on a freshly loaded map at 1000, 1000 and scale 5, with the
 * street-name state reset by four presses of 5.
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

/** The map jobs of 003, each from the map canvas of the sample map, loaded anew for each test. */
public class MapJobsTest {
	/**
	 * Static so that the MIDlet, once started, survives from one test instance to the next.
	 */
	static msrt m;
	MapData map;

	@Before
	public void openMap() throws Exception {
		if (m == null)
			m = Phone.openMap();
		else {
			Phone.menu(m, 10);
			Phone.select(m, m.mainMenu, 0);
			// The reload runs on its own thread, so this polls until the map canvas is current
			// again.
			while (!(Phone.current(m) instanceof MapData))
				Thread.sleep(20);
		}
		map = m.mapView;
		view(1000, 1000, 5);
		// four presses of 5 bring the street names back as they were, and redraw the map
		Phone.keys(map, '5', '5', '5', '5');
	}

	/** Puts the view where a test needs it, between two paints. */
	static void view(final int x, final int y, final int scale) throws Exception {
		Phone.ui(() -> {
			MapData.viewX = x;
			MapData.viewY = y;
			MapData.zoomScale = scale;
		});
	}

	private List list() throws Exception {
		return (List) Phone.current(m);
	}

	private int indexOf(List l, String s) {
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).equals(s))
				return i;
		// fail throws, so the return of -1 is never reached.
		fail(s + " not in " + l.getTitle());
		return -1;
	}

	@Test
	public void panAndZoomKeys() throws Exception {
		// the joystick pans by a third of the screen; the phone's digit keys carry no game action
		Phone.keys(map, map.getKeyCode(Canvas.RIGHT));
		// Example: at scale 5 on a 240-pixel-wide screen the step is 240 * 5 / 3 = 400, so viewX
		// becomes 1400.
		assertEquals(1000 + map.getWidth() * 5 / 3, MapData.viewX);
		Phone.keys(map, map.getKeyCode(Canvas.DOWN));
		// Down lowers viewY, so map y grows upwards.
		assertEquals(1000 - map.getHeight() * 5 / 3, MapData.viewY);
		Phone.keys(map, '1');
		// 1 zooms out one step and 3 zooms in, so 5 becomes 6, then 5 and 4.
		assertEquals(6, MapData.zoomScale);
		Phone.keys(map, '3', '3');
		assertEquals(4, MapData.zoomScale);
		// the largest scale, one step up past the map's top edge, then in again: the paint holds
		view(1000, 1000, 5);
		Phone.keys(map, '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1');
		assertEquals(90, MapData.zoomScale);
		Phone.keys(map, map.getKeyCode(Canvas.UP), '3', '3', '3');
		Phone.paint(map);
		// At scale 90 the up step adds height * 90 / 3 = height * 30, and zooming in to 26 leaves
		// that y as it was.
		assertEquals(1000 + map.getHeight() * 30, MapData.viewY);
		assertEquals(26, MapData.zoomScale);
	}

	@Test
	public void streetNameLayersAndMarkers() throws Exception {
		Phone.keys(map, '5');
		// Each 5 moves the street-name layers one step through a cycle of four, which is why
		// @Before presses it four times.
		assertTrue(MapData.layerEnabled[0]);
		assertFalse(MapData.layerEnabled[1]);
		Phone.keys(map, '5');
		assertFalse(MapData.layerEnabled[0]);
		assertTrue(MapData.layerEnabled[1]);
		Phone.keys(map, '0', '0');
		Phone.paint(map);
		// After 0, 0 the next paint records one drawing in pointDrawn[0].
		assertEquals(1, MapData.pointDrawn[0]);
		Phone.keys(map, '0', '1');
		assertEquals("Point 1:\nBus: 12 34 ", ((Alert) Phone.current(m)).getString());
	}

	@Test
	public void zeroPrefixListsTheSelectionAndShowsDistance() throws Exception {
		Phone.keys(map, '*');
		Phone.keys(m.textInput, '6', '6', '#');
		Phone.select(m, list(), 0);
		view(300, 1800, 5);
		final boolean[] asked = new boolean[1];
		// The 0 and * presses and the draw share one event-thread action, so the flag that * sets
		// is read before the paint clears it.
		Phone.ui(() -> {
			map.keyPressed('0');
			map.keyPressed('*');
			asked[0] = MapData.showDistance;
			Phone.draw(map);
		});
		assertTrue(asked[0]);
		assertFalse(MapData.showDistance);
		Phone.keys(map, '0', '#');
		assertEquals("Mill Road", list().getString(0));
	}

	@Test
	public void keysOpenTheOtherScreens() throws Exception {
		// # lists what is on screen, 7 the categories, 9 the overview, * the search box and FIRE
		// the in-map menu.
		Phone.keys(map, '#');
		List shown = list();
		assertEquals("On screen", shown.getTitle());
		indexOf(shown, "Bakery (Food)");
		Phone.command(m, m.closeCommand, shown);
		Phone.keys(map, '7');
		assertEquals("Categories", list().getTitle());
		Phone.command(m, m.closeCommand, list());
		Phone.keys(map, '9');
		assertSame(m.overview, Phone.current(m));
		Phone.keys(map, '*');
		assertSame(m.textInput, Phone.current(m));
		Phone.ui(() -> m.display.setCurrent(map));
		Phone.keys(map, map.getKeyCode(Canvas.FIRE));
		assertSame(m.homeMenu, Phone.current(m));
	}

	@Test
	public void searchByLettersAndDigits() throws Exception {
		Phone.keys(map, '*');
		Phone.keys(m.textInput, '6', '6', '#');
		assertEquals("Mill Road", list().getString(0));

		Phone.ui(() -> m.showSearch());
		// In numeric mode 7 finds Park Avenue, the map's last street, and choosing it centres
		// viewY at 1400 at scale 4.
		m.textInput.setNumericMode(true);
		Phone.keys(m.textInput, '7', '#');
		m.textInput.setNumericMode(false);
		// the last street of the map: the view centres on it
		assertEquals("Park Avenue", list().getString(0));
		Phone.select(m, list(), 0);
		assertEquals(1400, MapData.viewY);
		assertEquals(4, MapData.zoomScale);

		Phone.ui(() -> m.showSearch());
		m.textInput.setNumericMode(true);
		Phone.keys(m.textInput, '2', '#');
		List found = list();
		// Numeric 2 matches four streets, with Castle Road second.
		assertEquals(4, found.size());
		assertEquals("Castle Road", found.getString(1));
		m.textInput.setNumericMode(false);

		Phone.ui(() -> m.showSearch());
		Phone.keys(m.textInput, '9', '#');
		// A search that matches nothing shows messages[16]; star in the search box goes back to
		// the map.
		assertEquals(msrt.messages[16], ((Alert) Phone.current(m)).getString());

		Phone.ui(() -> m.showSearch());
		Phone.keys(m.textInput, '9', Canvas.KEY_STAR);
		assertSame(map, Phone.current(m));
	}

	@Test
	public void catalogueUnitsPagesItemsAndStreets() throws Exception {
		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Food"));
		List food = list();
		// Food lists its units, Cafes and Bakery, and .. leads back to the categories.
		assertEquals("Cafes", food.getString(0));
		assertEquals("Bakery", food.getString(1));
		Phone.select(m, food, indexOf(food, ".."));
		Phone.select(m, list(), indexOf(list(), "Shops"));
		List shops = list();
		// Shops is split into alphabetical pages; the second page, K-S, holds 14 entries.
		assertEquals("C-K", shops.getString(0));
		assertEquals("K-S", shops.getString(1));
		Phone.select(m, shops, 1);
		List page = list();
		assertEquals(14, page.size());
		// Show puts the page's objects on the map and leaves viewX where it was.
		Phone.command(m, m.showCommand, page);
		assertSame(map, Phone.current(m));
		assertEquals(MapData.KIND_OBJECT, MapData.selectedKind);
		assertEquals(1000, MapData.viewX);

		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Shops"));
		Phone.select(m, list(), 0);
		// Details on the first shop centres the view on it, at 1350, 650.
		Phone.command(m, m.detailsCommand, list());
		assertEquals(1350, MapData.viewX);
		assertEquals(650, MapData.viewY);

		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Food"));
		Phone.command(m, m.upCommand, list());
		assertEquals("Categories", list().getTitle());

		Phone.keys(map, '*');
		// Choosing a found street selects street 2 alone and leaves viewX at 1000.
		Phone.keys(m.textInput, '2', '2', '2', '#');
		Phone.select(m, list(), 0);
		assertEquals(2, MapData.selectedStreet);
		assertEquals(1, MapData.selectedStreetCount);
		assertEquals(1000, MapData.viewX);
	}

	@Test
	public void menuMemorizesRecallsAndFitsTheView() throws Exception {
		// Entry 4 stores the view, and entry 5 restores it after a pan and a zoom.
		Phone.menu(m, 4);
		Phone.keys(map, map.getKeyCode(Canvas.RIGHT), '1');
		Phone.menu(m, 5);
		assertEquals(1000, MapData.viewX);
		assertEquals(5, MapData.zoomScale);
		Phone.menu(m, 3);
		// Entry 3 fits the whole 2048-unit map: the centre becomes 1024, and the scale is the
		// ceiling of 2048 / width, which is 9 on a 240-pixel screen (2287 / 240).
		assertEquals(1024, MapData.viewX);
		// the whole map fits: the ratio is rounded up
		assertEquals((2048 + map.getWidth() - 1) / map.getWidth(), MapData.zoomScale);
		Phone.menu(m, 2);
		assertSame(m.overview, Phone.current(m));
		// a map smaller than the screen fits at scale 1, on the map and in the overview
		Phone.ui(() -> MapData.mapWidth = MapData.mapHeight = 100);
		Phone.paint(m.overview);
		Phone.ui(() -> m.display.setCurrent(map));
		Phone.menu(m, 3);
		assertEquals(1, MapData.zoomScale);
		Phone.paint(map);
		// The MapData fields are static, so the 2048 size is put back.
		Phone.ui(() -> MapData.mapWidth = MapData.mapHeight = 2048);
	}

	@Test
	public void overviewPansAndJumpsToTheTarget() throws Exception {
		Phone.keys(map, '7');
		Phone.select(m, list(), indexOf(list(), "Food"));
		// Entry 1 of Food is the Bakery, which becomes the target the overview jumps to.
		Phone.select(m, list(), 1);
		Phone.keys(map, '9');
		MapCanvas overview = m.overview;
		Phone.paint(overview);
		int before = MapData.viewX;
		Phone.keys(overview, overview.getKeyCode(Canvas.RIGHT));
		assertTrue(MapData.viewX > before);
		Phone.ui(() -> MapData.viewX = 0);
		Phone.keys(overview, overview.getKeyCode(Canvas.FIRE));
		// With viewX cleared, FIRE jumps back to the Bakery's x, 650, and 5 returns to the map.
		assertEquals(650, MapData.viewX);
		Phone.keys(overview, '5');
		assertSame(map, Phone.current(m));
	}

	@Test
	public void layersFormTogglesWhatIsDrawn() throws Exception {
		Phone.menu(m, 6);
		Form form = (Form) Phone.current(m);
		// Entry 2 of the first choice group is the objects layer; entry 3 is switched on in its
		// place.
		ChoiceGroup layers = (ChoiceGroup) form.get(0);
		assertEquals("Objects", layers.getString(2));
		layers.setSelectedIndex(2, false);
		layers.setSelectedIndex(3, true);
		Phone.command(m, m.okCommand, form);
		assertFalse(MapData.layerEnabled[2]);
		assertTrue(MapData.layerEnabled[3]);
		// A pan there and back makes the visible ids be gathered again. With objects off, each id
		// has top byte 0x02, the tag that street names carry (High Street is 0x2000005 in the load
		// test).
		Phone.keys(map, map.getKeyCode(Canvas.LEFT), map.getKeyCode(Canvas.RIGHT));
		Phone.paint(map);
		for (int i = 0; i < MapData.visibleCount; i++)
			assertEquals(0x2000000, MapData.visibleIds[i] & 0xFF000000);
	}
}
