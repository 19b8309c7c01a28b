/*
 * Runs the options, export and news jobs against a map service started on port 8642 of this
 * machine, with one MIDlet opened once for the class. Tests run in name order, and each starts on
 * the map canvas at 1000, 1000, zoom 5. A job is chosen through Phone.menu and Phone.select; the
 * test then waits for the message form and reads messageItem, or reads the alert shown in its
 * place.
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

/** 001's online jobs against the map-service stand-in on this machine, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	/**
	 * Shared by all tests: onTheMap resets the view, but selection statics carry over from one
	 * test to the next.
	 */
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
			MapCanvas.viewX = 1000;
			MapCanvas.viewY = 1000;
			MapCanvas.zoom = 5;
		});
	}

	private List list() throws Exception {
		return (List) Phone.current(m);
	}

	/** Picks entry i of the options list and waits for the result form. */
	private String option(int i) throws Exception {
		Phone.menu(m, 5);
		Phone.select(m, list(), i);
		// await stops polling after about five seconds without failing, so a late answer shows up
		// as a wrong text in the asserts.
		Phone.await(m, m.aboutForm);
		return m.messageItem.getText();
	}

	/**
	 * Opens Food in the category list and uses Details on entry 1, the Bakery, which selects it
	 * for the object jobs.
	 */
	private void pickBakery() throws Exception {
		Phone.keys(m.mapCanvas, '7');
		List root = list();
		for (int i = 0; i < root.size(); i++)
			if (root.getString(i).equals("Food"))
				Phone.select(m, root, i);
		list().setSelectedIndex(1, true);
		Phone.command(m, m.detailsCommand, list());
	}

	@Test
	public void spinnerDrawsPastEightSeconds() throws Exception {
		Phone.ui(() -> m.display.setCurrent(m.statusScreen));
		// seconds is a private field of SpinnerCanvas, so reflection sets it to 8 before the
		// paint.
		java.lang.reflect.Field seconds = SpinnerCanvas.class.getDeclaredField("seconds");
		seconds.setAccessible(true);
		seconds.setInt(m.statusScreen, 8);
		javax.microedition.lcdui.Image img = Phone.paint(m.statusScreen);
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		boolean red = false;
		for (int c : rgb)
			red |= (c & 0xFF00FF) == 0xFF0000;
		// the circle is drawn in full red, which holds at 255
		assertTrue(red);
	}

	@Test
	public void objectInfoNeedsAnObject() throws Exception {
		// With selectedKind cleared to 0, option 0 shows the strings[52] alert at once instead of
		// waiting for the message form.
		Phone.ui(() -> MapCanvas.selectedKind = 0);
		Phone.menu(m, 5);
		Phone.select(m, list(), 0);
		assertEquals(msrt.strings[52], ((Alert) Phone.current(m)).getString());

		pickBakery();
		assertEquals("Object 100 near 650, 1050.", option(0));
		assertEquals(16, m.logoItem.getImage().getWidth());
		Phone.command(m, m.okCommand, m.aboutForm);
		assertSame(m.mapCanvas, Phone.current(m));
	}

	@Test
	public void moreObjectsThenTheirCategoryList() throws Exception {
		Phone.menu(m, 5);
		Phone.select(m, list(), 1);
		List server = list();
		assertEquals("Server objects", server.getTitle());
		// The second-to-last entry of the server list asks for more objects of category 64.
		Phone.select(m, server, server.size() - 2);
		Phone.await(m, m.aboutForm);
		assertEquals("More objects of category 64.", m.messageItem.getText());
		Phone.command(m, m.okCommand, m.aboutForm);
		assertEquals("More 1", list().getString(0));

		// More 1 lies 60 units west and 30 north of the view: drawn in its category's colour,
		// and on screen
		Phone.ui(() -> m.display.setCurrent(m.mapCanvas));
		// the phone hides the list, then shows and paints the map; four presses of # have it
		// drawn again, as it was, into this picture
		Phone.current(m);
		final javax.microedition.lcdui.Image[] map = new javax.microedition.lcdui.Image[1];
		Phone.ui(() -> {
			for (int i = 0; i < 4; i++)
				m.mapCanvas.keyPressed('#');
			map[0] = Phone.draw(m.mapCanvas);
		});
		// At zoom 5, 60 units west is 12 pixels left of the centre and 30 north is 6 pixels up;
		// the 17 by 17 window allows 8 pixels either way.
		int x = MapCanvas.halfWidth - 12, y = MapCanvas.screenHeight - MapCanvas.halfHeight - 6;
		int[] rgb = new int[17 * 17];
		map[0].getRGB(rgb, 0, 17, x - 8, y - 8, 17, 17);
		boolean drawn = false;
		for (int c : rgb)
			drawn |= (c & 0xFFFFFF) == 0x0000A0;
		assertTrue(drawn);
		boolean shown = false;
		for (int i = 0; i < MapCanvas.visibleCount; i++)
			shown |= MapCanvas.visibleIds[i] == (MapCanvas.FLAG_ICON | MapCanvas.serverClass << 16);
		assertTrue(shown);
	}

	@Test
	public void textSearchListsWhatWasFound() throws Exception {
		Phone.menu(m, 5);
		Phone.select(m, list(), 2);
		TextBox box = (TextBox) Phone.current(m);
		box.setString("Cafe");
		Phone.command(m, m.okCommand, box);
		Phone.await(m, m.aboutForm);
		assertEquals("Found 3 for Cafe.", m.messageItem.getText());
		Phone.command(m, m.okCommand, m.aboutForm);
		assertEquals("Cafe 1 (Server objects)", list().getString(0));
		assertEquals(4, list().size());
	}

	@Test
	public void streetInfoLabelsTheSelectedStreet() throws Exception {
		Phone.ui(() -> MapCanvas.selectedKind = 0);
		Phone.menu(m, 5);
		Phone.select(m, list(), 3);
		assertEquals(msrt.strings[69], ((Alert) Phone.current(m)).getString());

		Phone.ui(() -> m.display.setCurrent(m.mapCanvas));
		Phone.ui(() -> m.showSearch());
		// '6', '6', '#' lists Mill Road, and picking it selects that street for option 3.
		Phone.keys(m.searchScreen, '6', '6', '#');
		Phone.select(m, list(), 0);
		assertEquals("Street Mill Road: house numbers.", option(3));
		// The street answer fills slot 2 of the label and polyline tables: four labels, the first
		// on street 6, and one polyline.
		assertEquals(4, MapCanvas.labelCounts[2]);
		assertEquals(6, MapCanvas.labelStreets[2][0]);
		assertEquals(1, MapCanvas.polylineCounts[2]);
	}

	@Test
	public void exportAndNewsFromTheHomeMenu() throws Exception {
		assertEquals("Export of 1000, 1000 at zoom 5.", option(4));
		Phone.command(m, m.okCommand, m.aboutForm);
		Phone.menu(m, 6);
		Phone.await(m, m.aboutForm);
		assertEquals("News for 1000, 1000.", m.messageItem.getText());
		assertEquals(1128, MapCanvas.viewX);
	}

	@Test
	public void waitingCanBeCancelledAndFailuresAreShown() throws Exception {
		// A server socket that accepts connections but never answers keeps the request waiting, so
		// Back can be tried on the status screen.
		java.net.ServerSocket silent = new java.net.ServerSocket(0);
		String url = msrt.profileStrings[1];
		// The service URL in profileStrings[1] is pointed at that socket. This test runs last in
		// name order, so no other test sees the change before the URL is put back.
		msrt.profileStrings[1] = "http://localhost:" + silent.getLocalPort() + "/map";
		Phone.menu(m, 5);
		Phone.select(m, list(), 4);
		assertSame(m.statusScreen, Phone.current(m));
		Phone.command(m, m.backCommand, m.statusScreen);
		assertEquals(msrt.strings[70], m.messageItem.getText());
		silent.close();

		Phone.ui(() -> m.display.setCurrent(m.mapCanvas));
		// With the socket closed, the same URL refuses connections and the job ends with the
		// strings[54] text.
		assertEquals(msrt.strings[54], option(4));
		msrt.profileStrings[1] = url;
	}
}
