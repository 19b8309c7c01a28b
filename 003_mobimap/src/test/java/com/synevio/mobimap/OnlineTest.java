/*
 * Runs the online jobs against the map service on port 8642, from the options list that in-map
 * menu entry 8 opens and from menu entry 9. The methods run in name order on one MIDlet, so
 * waitingCanBeCancelledAndFailuresAreShown runs last and its swapped URL touches no earlier test.
 * @Before puts the map back on screen at 1000, 1000 and scale 5.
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

/** 003's online jobs against the map-service stand-in on this machine, in name order. */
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
		Phone.ui(() -> m.display.setCurrent(m.mapView));
		Phone.ui(() -> {
			MapData.viewX = 1000;
			MapData.viewY = 1000;
			MapData.zoomScale = 5;
		});
	}

	private List list() throws Exception {
		return (List) Phone.current(m);
	}

	/** Picks entry i of the options list and waits for the result form. */
	private String option(int i) throws Exception {
		// await polls up to 200 times, 25 ms apart, until the result form is current.
		Phone.menu(m, 8);
		Phone.select(m, list(), i);
		Phone.await(m, m.resultForm);
		return m.statusItem.getText();
	}

	private void pickBakery() throws Exception {
		Phone.keys(m.mapView, '7');
		List root = list();
		for (int i = 0; i < root.size(); i++)
			if (root.getString(i).equals("Food"))
				Phone.select(m, root, i);
		// Entry 1 of Food is the Bakery, and Details makes it the selected object.
		list().setSelectedIndex(1, true);
		Phone.command(m, m.detailsCommand, list());
	}

	@Test
	public void spinnerDrawsPastEightTurns() throws Exception {
		Phone.ui(() -> m.display.setCurrent(m.waitIndicator));
		// The spinner's private turn count is set to 8 through reflection before a single paint.
		java.lang.reflect.Field turns = SpinnerCanvas.class.getDeclaredField("turns");
		turns.setAccessible(true);
		turns.setInt(m.waitIndicator, 8);
		javax.microedition.lcdui.Image img = Phone.paint(m.waitIndicator);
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
		// With no object selected, entry 0 is refused with messages[52].
		Phone.ui(() -> MapData.selectedKind = 0);
		Phone.menu(m, 8);
		Phone.select(m, list(), 0);
		assertEquals(msrt.messages[52], ((Alert) Phone.current(m)).getString());

		pickBakery();
		// The answer gives the Bakery's object id and position, and its image is 16 pixels wide.
		assertEquals("Object 100 near 650, 1050.", option(0));
		assertEquals(16, m.imageItem.getImage().getWidth());
		Phone.command(m, m.okCommand, m.resultForm);
		assertSame(m.mapView, Phone.current(m));
	}

	@Test
	public void moreObjectsThenTheirCategoryList() throws Exception {
		assertEquals("Objects around 1000, 1000.", option(1));
		Phone.command(m, m.okCommand, m.resultForm);
		// After OK the fetched data is in place: 65 categories, and names that MapFetchTask can
		// look up.
		assertEquals(65, MapData.categoryCount);
		assertEquals("Object 1", MapFetchTask.getObjectName(0, 3));
		Phone.menu(m, 8);
		Phone.select(m, list(), 1);
		List server = list();
		assertEquals("Server objects", server.getTitle());
		assertEquals("Object 1", server.getString(0));

		// The next-to-last entry asks for more objects of category 64, whose names then head the
		// list.
		Phone.select(m, server, server.size() - 2);
		Phone.await(m, m.resultForm);
		assertEquals("More objects of category 64.", m.statusItem.getText());
		Phone.command(m, m.okCommand, m.resultForm);
		assertEquals("More 1", list().getString(0));
	}

	@Test
	public void textSearchListsWhatWasFound() throws Exception {
		Phone.menu(m, 8);
		Phone.select(m, list(), 2);
		TextBox box = (TextBox) Phone.current(m);
		box.setString("Cafe");
		Phone.command(m, m.okCommand, box);
		Phone.await(m, m.resultForm);
		// Three hits come back for Cafe, and the list then holds four entries.
		assertEquals("Found 3 for Cafe.", m.statusItem.getText());
		Phone.command(m, m.okCommand, m.resultForm);
		assertEquals("Cafe 1 (Server objects)", list().getString(0));
		assertEquals(4, list().size());
	}

	@Test
	public void streetInfoLabelsTheSelectedStreet() throws Exception {
		Phone.ui(() -> MapData.selectedKind = 0);
		Phone.menu(m, 8);
		Phone.select(m, list(), 3);
		// Street info with no street selected shows messages[69]. Once Mill Road is picked through
		// search, the answer fills slot 2 of the label and polyline tables.
		assertEquals(msrt.messages[69], ((Alert) Phone.current(m)).getString());

		Phone.ui(() -> m.display.setCurrent(m.mapView));
		Phone.ui(() -> m.showSearch());
		Phone.keys(m.textInput, '6', '6', '#');
		Phone.select(m, list(), 0);
		assertEquals("Street Mill Road: house numbers.", option(3));
		assertEquals(4, MapData.labelCounts[2]);
		assertEquals(6, MapData.labelStreets[2][0]);
		assertEquals(1, MapData.polylineCounts[2]);
	}

	@Test
	public void exportAndNewsFromTheHomeMenu() throws Exception {
		assertEquals("Export of 1000, 1000 at zoom 5.", option(4));
		Phone.command(m, m.okCommand, m.resultForm);
		Phone.menu(m, 9);
		Phone.await(m, m.resultForm);
		assertEquals("News for 1000, 1000.", m.statusItem.getText());
		// The news request also moves viewX to 1128.
		assertEquals(1128, MapData.viewX);
	}

	@Test
	public void waitingCanBeCancelledAndFailuresAreShown() throws Exception {
		// A server socket that never answers is swapped in as the service URL, so the request
		// hangs and the spinner stays up.
		java.net.ServerSocket silent = new java.net.ServerSocket(0);
		String url = msrt.profileStrings[1];
		msrt.profileStrings[1] = "http://localhost:" + silent.getLocalPort() + "/map";
		Phone.menu(m, 8);
		Phone.select(m, list(), 4);
		assertSame(m.waitIndicator, Phone.current(m));
		// 5 on the spinner cancels the wait and leaves messages[70] in the status item.
		Phone.keys(m.waitIndicator, '5');
		assertEquals(msrt.messages[70], m.statusItem.getText());
		silent.close();

		Phone.ui(() -> m.display.setCurrent(m.mapView));
		// Once the socket is closed the same request fails, and the result form shows
		// messages[54].
		assertEquals(msrt.messages[54], option(4));
		msrt.profileStrings[1] = url;
	}
}
