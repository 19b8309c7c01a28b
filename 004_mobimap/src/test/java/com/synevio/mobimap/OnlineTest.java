/*
 * Runs the online options against the local map service on port 8642. The tests run in name order
 * because they share one MIDlet and the data it loads, so later tests see the categories and
 * objects that earlier requests added. Each request goes through the home menu's options list, and
 * the tests wait for the result form before reading it. Before each test the map canvas is shown
 * again at 1000, 1000, scale 5.
 */
package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 004's online jobs against the map-service stand-in on this machine, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	static msrt m;

	@BeforeClass
	public static void openMap() throws Exception {
		Phone.mapService();
		m = Phone.openMap();
	}

	@Before
	public void onTheMap() throws Exception {
		Phone.ui(() -> m.display.setCurrent(m.mapCanvas));
		Phone.ui(() -> {
			GameState.viewX = 1000;
			GameState.viewY = 1000;
			GameState.scale = 5;
		});
	}

	private List list() throws Exception {
		return (List) Phone.current(m);
	}

	/** Picks entry i of the options list and waits for the result form. */
	private String option(int i) throws Exception {
		Phone.menu(m, 4);
		Phone.select(m, list(), i);
		Phone.await(m, m.resultForm);
		return m.resultText.getText();
	}

	/** Marks an object through the category browser, e.g. Food, Cafes, Rose Cafe. */
	private void pick(String... path) throws Exception {
		Phone.keys(m.mapCanvas, '7');
		for (String name : path) {
			List l = list();
			for (int i = 0; i < l.size(); i++)
				if (l.getString(i).equals(name))
					l.setSelectedIndex(i, true);
			Phone.command(m, name == path[path.length - 1] ? m.detailsCommand : List.SELECT_COMMAND, l);
		}
	}

	private void pickRoseCafe() throws Exception {
		pick("Food", "Cafes", "Rose Cafe");
	}

	@Test
	public void spinnerDrawsPastEightSeconds() throws Exception {
		Phone.ui(() -> m.display.setCurrent(m.progressScreen));
		// The private seconds counter is set to 8 by reflection, so a single paint shows the
		// spinner as it is drawn past eight seconds.
		java.lang.reflect.Field seconds = LoadingCanvas.class.getDeclaredField("seconds");
		seconds.setAccessible(true);
		seconds.setInt(m.progressScreen, 8);
		javax.microedition.lcdui.Image img = Phone.paint(m.progressScreen);
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		boolean red = false;
		// A pixel counts when its red byte is 255 and its blue byte is 0, whatever its green.
		for (int c : rgb)
			red |= (c & 0xFF00FF) == 0xFF0000;
		// the circle is drawn in full red, which holds at 255
		assertTrue(red);
	}

	@Test
	public void objectInfoNeedsAnObject() throws Exception {
		// Clears every selection, so option 0 has nothing to describe and shows locale string 52.
		Phone.ui(() -> {
			GameState.selectedKind = 0;
			GameState.selectedObject = -1;
			GameState.selectedStreet = -1;
		});
		Phone.menu(m, 4);
		Phone.select(m, list(), 0);
		assertEquals(msrt.localeStrings[52], ((Alert) Phone.current(m)).getString());

		pickRoseCafe();
		assertEquals("Object 101 near 1050, 1050.", option(0));
		// The result form also carries a 16-pixel-wide image.
		assertEquals(16, m.resultImage.getImage().getWidth());
		Phone.command(m, m.okCommand, m.resultForm);
		assertSame(m.mapCanvas, Phone.current(m));
		// the first object of the first table goes with its own id too
		pick("Food", "Bakery");
		assertEquals("Object 100 near 650, 1050.", option(0));
		Phone.command(m, m.okCommand, m.resultForm);
	}

	@Test
	public void moreObjectsThenTheirCategoryList() throws Exception {
		pickRoseCafe();
		// Option 1 is expected to raise categoryCount to 65 and make getObjectName(0, 3) return
		// Object 1.
		assertEquals("Objects around 1050, 1050.", option(1));
		Phone.command(m, m.okCommand, m.resultForm);
		assertEquals(65, GameState.categoryCount);
		assertEquals("Object 1", RequestSession.getObjectName(0, 3));
		// the new objects leave the first object of the first table marked
		assertEquals("Object 100 near 1050, 1050.", option(0));
		Phone.command(m, m.okCommand, m.resultForm);
		Phone.menu(m, 4);
		Phone.select(m, list(), 1);
		List server = list();
		assertEquals("Server objects", server.getTitle());
		assertEquals("Object 1", server.getString(0));

		// The entry before the last in the server list asks for more objects of category 64, and
		// the list then starts with More 1.
		Phone.select(m, server, server.size() - 2);
		Phone.await(m, m.resultForm);
		assertEquals("More objects of category 64.", m.resultText.getText());
		Phone.command(m, m.okCommand, m.resultForm);
		assertEquals("More 1", list().getString(0));
	}

	@Test
	public void textSearchListsWhatWasFound() throws Exception {
		Phone.menu(m, 4);
		Phone.select(m, list(), 2);
		TextBox box = (TextBox) Phone.current(m);
		box.setString("Cafe");
		Phone.command(m, m.okCommand, box);
		Phone.await(m, m.resultForm);
		// A text search for Cafe reports three hits, and the list that follows has four entries
		// labelled with their source in brackets.
		assertEquals("Found 3 for Cafe.", m.resultText.getText());
		Phone.command(m, m.okCommand, m.resultForm);
		assertEquals("Cafe 1 (Server objects)", list().getString(0));
		assertEquals(4, list().size());
	}

	@Test
	public void streetInfoLabelsTheSelectedStreet() throws Exception {
		Phone.ui(() -> {
			GameState.selectedKind = 0;
			GameState.selectedObject = -1;
			GameState.selectedStreet = -1;
		});
		Phone.menu(m, 4);
		Phone.select(m, list(), 3);
		// Street info with no selected street ends in locale string 69.
		assertEquals(msrt.localeStrings[69], ((Alert) Phone.current(m)).getString());

		Phone.ui(() -> m.display.setCurrent(m.mapCanvas));
		Phone.keys(m.mapCanvas, '*');
		Phone.keys(m.searchScreen, '6', '6', '#');
		Phone.select(m, list(), 0);
		// Once a street is chosen, option 3 is expected to fill label slot 2 with four labels of
		// street 6 and one polyline.
		assertEquals("Street Mill Road: house numbers.", option(3));
		assertEquals(4, GameState.labelCounts[2]);
		assertEquals(6, GameState.labelStreets[2][0]);
		assertEquals(1, GameState.polylineCounts[2]);
	}

	@Test
	public void exportAndNewsFromTheHomeMenu() throws Exception {
		// Option 4 exports the current view; home-menu entry 5 fetches news, which is expected to
		// move viewX to 1128.
		assertEquals("Export of 1000, 1000 at zoom 5.", option(4));
		Phone.command(m, m.okCommand, m.resultForm);
		Phone.menu(m, 5);
		Phone.await(m, m.resultForm);
		assertEquals("News for 1000, 1000.", m.resultText.getText());
		assertEquals(1128, GameState.viewX);
	}

	@Test
	public void waitingCanBeCancelledAndFailuresAreShown() throws Exception {
		// A server socket that is never read accepts the connection but sends nothing, so the
		// request waits on the progress screen and Back can cancel it with locale string 70.
		java.net.ServerSocket silent = new java.net.ServerSocket(0);
		String url = msrt.profileStrings[1];
		msrt.profileStrings[1] = "http://localhost:" + silent.getLocalPort() + "/map";
		Phone.menu(m, 4);
		Phone.select(m, list(), 4);
		assertSame(m.progressScreen, Phone.current(m));
		Phone.command(m, m.backCommand, m.progressScreen);
		assertEquals(msrt.localeStrings[70], m.resultText.getText());
		// With the socket closed the next request fails with locale string 54, and the service URL
		// is then set back for the tests that follow.
		silent.close();

		Phone.ui(() -> m.display.setCurrent(m.mapCanvas));
		assertEquals(msrt.localeStrings[54], option(4));
		msrt.profileStrings[1] = url;
	}
}
