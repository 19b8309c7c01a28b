/*
 * Runs the online jobs: object info, server lists, street and text search, export, point downloads
 * and the hypertext help. They go against a local HTTP server on port 8642, with one MIDlet for
 * the class. Tests run in name order and share state, so gSpinner runs after fWaiting despite its
 * place here. Before each test the map is made current and the view is set to 1000, 1000 at zoom
 * 5, but the selection is left as it was.
 */
package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 002's online jobs against the map-service stand-in on this machine, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	static msrt m;

	@BeforeClass
	public static void openMap() throws Exception {
		m = Phone.openMap();
	}

	@Before
	public void onTheMap() throws Exception {
		Phone.ui(() -> {
			if (m.display.getCurrent() != m.mapCanvas)
				m.display.setCurrent(m.mapCanvas);
			MapCanvas2.centerX = 1000;
			MapCanvas2.centerY = 1000;
			MapCanvas2.zoom = 5;
		});
	}

	private List list() throws Exception {
		return (List) Phone.current(m);
	}

	/** Picks row i of the online list and waits for the result form. */
	private String online(int i) throws Exception {
		// Menu 5 is the online list; Phone.await blocks until the result form is current.
		Phone.menu(m, 5);
		Phone.select(m, list(), i);
		Phone.await(m, m.resultForm);
		return m.statusItem.getText();
	}

	private void pickBakery() throws Exception {
		Phone.keys(m.mapCanvas, '7');
		List root = list();
		for (int i = 0; i < root.size(); i++)
			if (root.getString(i).equals("Food"))
				Phone.select(m, root, i);
		// Row 1 of Food is the bakery; Details selects it and moves the view to it.
		list().setSelectedIndex(1, true);
		Phone.command(m, m.detailsCommand, list());
	}

	@Test
	public void aObjectInfoNeedsAnObject() throws Exception {
		Phone.menu(m, 5);
		Phone.select(m, list(), 0);
		// With no object selected, row 0 gives the alert with locale string 52 instead of a
		// request.
		assertEquals(msrt.localeStrings[52], ((Alert) Phone.current(m)).getString());

		pickBakery();
		assertEquals("Object 100 near 650, 1050.", online(0));
		assertEquals(16, m.statusImage.getImage().getWidth());
		Phone.command(m, m.okCommand, m.resultForm);
		assertSame(m.mapCanvas, Phone.current(m));
	}

	@Test
	public void bMoreObjectsTheirListAndMoreInfo() throws Exception {
		Phone.menu(m, 5);
		Phone.select(m, list(), 1);
		List server = list();
		assertEquals("Server objects", server.getTitle());
		// The second-to-last row of Server objects asks the server and goes through the result
		// form.
		Phone.select(m, server, server.size() - 2);
		Phone.await(m, m.resultForm);
		assertEquals("More objects of category 64.", m.statusItem.getText());
		Phone.command(m, m.okCommand, m.resultForm);
		assertEquals("More 1", list().getString(0));
		Phone.command(m, m.objectInfoCommand, list());
		Phone.await(m, m.resultForm);
		assertEquals("Object 1600 near 940, 1030.", m.statusItem.getText());

		// More 1 lies 60 units west and 30 north of the view: drawn in its category's colour,
		// and on screen; four presses of # draw the map again, as it was, into this picture
		Phone.command(m, m.okCommand, m.resultForm);
		Phone.await(m, m.mapCanvas);
		Phone.current(m);
		final javax.microedition.lcdui.Image[] map = new javax.microedition.lcdui.Image[1];
		Phone.ui(() -> {
			MapCanvas2.centerX = 1000;
			MapCanvas2.centerY = 1000;
			MapCanvas2.zoom = 5;
			for (int i = 0; i < 4; i++) {
				m.mapCanvas.keyPressed('#');
				m.mapCanvas.keyReleased('#');
			}
			map[0] = Phone.draw(m.mapCanvas);
		});
		int[] rgb = new int[17 * 17];
		// The 17 by 17 box starts 20 px left of the centre column and 14 px above the centre row,
		// taken as viewHeight - halfHeight. At zoom 5, the 60, 30 offset is 12 px left and 6 px
		// up, which lies inside the box.
		map[0].getRGB(rgb, 0, 17, MapCanvas2.halfWidth - 20, MapCanvas2.viewHeight - MapCanvas2.halfHeight - 14, 17, 17);
		boolean drawn = false;
		for (int c : rgb)
			drawn |= (c & 0xFFFFFF) == 0x0000A0;
		assertTrue(drawn);
		boolean shown = false;
		for (int i = 0; i < MapCanvas2.visibleCount; i++)
			shown |= MapCanvas2.visibleIds[i] == (4 << 24 | MapCanvas2.serverClass << 16);
		assertTrue(shown);
	}

	@Test
	public void cStreetSearchAndTextSearch() throws Exception {
		// The selection is cleared so that row 2 stops at the alert with locale string 69.
		Phone.ui(() -> MapCanvas2.selectedKind = 0);
		Phone.menu(m, 5);
		Phone.select(m, list(), 2);
		assertEquals(msrt.localeStrings[69], ((Alert) Phone.current(m)).getString());

		Phone.ui(() -> m.display.setCurrent(m.mapCanvas));
		Phone.keys(m.mapCanvas, '*');
		Phone.keys(m.searchScreen, '6', '6', '#');
		Phone.select(m, list(), 0);
		assertEquals("Street Mill Road: house numbers.", online(2));
		// The house-number reply adds 4 labels and 1 polyline to slot 2.
		assertEquals(4, MapCanvas2.labelCounts[2]);
		assertEquals(1, MapCanvas2.polylineCounts[2]);
		Phone.command(m, m.okCommand, m.resultForm);

		Phone.menu(m, 5);
		Phone.select(m, list(), 3);
		Form input = (Form) Phone.current(m);
		((javax.microedition.lcdui.TextField) input.get(0)).setString("Cafe");
		Phone.command(m, m.okCommand, input);
		Phone.await(m, m.resultForm);
		assertEquals("Found 3 for Cafe.", m.statusItem.getText());
		Phone.command(m, m.okCommand, m.resultForm);
		assertEquals("Cafe 1 (Server objects)", list().getString(0));
	}

	@Test
	public void dExportAndHypertextPages() throws Exception {
		assertEquals("Export of 1000, 1000 at zoom 5.", online(4));
		Phone.command(m, m.okCommand, m.resultForm);

		Phone.menu(m, 8);
		Phone.select(m, list(), 1);
		final TextViewer viewer = m.textViewer;
		// Polls up to 100 times at 50 ms, about 5 s, because the page loads while the test runs.
		for (int i = 0; i < 100 && viewer.linkTargets.size() == 0; i++)
			Thread.sleep(50);
		assertEquals("http://localhost:8642/help", viewer.url);
		assertEquals("/help/next", viewer.linkTargets.elementAt(0));
		// RIGHT moves to the first link; Open joins its relative target to the current host.
		Phone.keys(viewer, viewer.getKeyCode(Canvas.RIGHT));
		Phone.ui(() -> viewer.commandAction(viewer.openCommand, viewer));
		assertEquals("http://localhost:8642/help/next", viewer.url);
		for (int i = 0; i < 100 && viewer.linkTargets.indexOf("/help/next/next") < 0; i++)
			Thread.sleep(50);
		assertEquals("/help/next/next", viewer.linkTargets.elementAt(0));

		// a relative link from a bare host name
		Phone.ui(() -> {
			viewer.url = "http://localhost:8642";
			viewer.navigate("/help");
		});
		assertEquals("http://localhost:8642/help", viewer.url);
		// About's text starts a new history, without Back
		Phone.ui(() -> m.display.setCurrent(m.mapCanvas));
		Phone.menu(m, 8);
		Phone.select(m, list(), 2);
		// The commands are read through reflection to check that Back is not among them.
		java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		assertFalse(((java.util.Vector) commands.invoke(viewer)).contains(viewer.backCommand));
	}

	@Test
	public void gSpinnerDrawsPastEightSeconds() throws Exception {
		Phone.ui(() -> m.display.setCurrent(m.progressScreen));
		java.lang.reflect.Field seconds = SpinnerCanvas.class.getDeclaredField("seconds");
		seconds.setAccessible(true);
		// The private seconds field is set to 8, so the paint reaches that state without the test
		// waiting for it.
		seconds.setInt(m.progressScreen, 8);
		javax.microedition.lcdui.Image img = Phone.paint(m.progressScreen);
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		boolean red = false;
		for (int c : rgb)
			red |= (c & 0xFF00FF) == 0xFF0000;
		// the circle is drawn in full red, which holds at 255
		assertTrue(red);
	}

	@Test
	public void ePointsDownloadListAndZoom() throws Exception {
		Phone.menu(m, 6);
		Phone.select(m, list(), 0);
		Phone.await(m, m.resultForm);
		assertEquals("Points around 1000, 1000.", m.statusItem.getText());
		Phone.command(m, m.okCommand, m.resultForm);
		Phone.menu(m, 6);
		Phone.select(m, list(), 1);
		final List points = list();
		assertEquals("Point 2", points.getString(1));
		points.setSelectedIndex(2, true);
		Phone.ui(() -> m.pointList.commandAction(List.SELECT_COMMAND, points));
		// the point 100 units east and north of the view, back from its latitude and longitude
		assertTrue(MapCanvas2.centerX + "", Math.abs(MapCanvas2.centerX - 1100) <= 1);
		assertTrue(MapCanvas2.centerY + "", Math.abs(MapCanvas2.centerY - 1100) <= 1);
		points.setSelectedIndex(0, true);
		Phone.ui(() -> m.pointList.commandAction(m.setStartCommand, points));
		points.setSelectedIndex(2, true);
		Phone.ui(() -> m.pointList.commandAction(m.routeHereCommand, points));
		assertTrue(RoutePlanner.routeSize > 0);

		// a second download lists only the new points, around the view at the first one
		Phone.menu(m, 6);
		Phone.select(m, list(), 0);
		Phone.await(m, m.resultForm);
		Phone.command(m, m.okCommand, m.resultForm);
		Phone.menu(m, 6);
		Phone.select(m, list(), 1);
		final List again = list();
		again.setSelectedIndex(2, true);
		Phone.ui(() -> m.pointList.commandAction(List.SELECT_COMMAND, again));
		// The second download is around 1100, so its third point, 100 units east, is near 1200;
		// row 2 then moves the centre back near 1100.
		assertTrue(MapCanvas2.centerX + "", Math.abs(MapCanvas2.centerX - 1200) <= 2);
		Phone.menu(m, 6);
		Phone.select(m, list(), 2);
		assertTrue(MapCanvas2.centerX + "", Math.abs(MapCanvas2.centerX - 1100) <= 2);
	}

	@Test
	public void fWaitingCanBeCancelledAndFailuresAreShown() throws Exception {
		// A server socket on a free port that never answers keeps the request waiting; the profile
		// URL points at it until the end.
		java.net.ServerSocket silent = new java.net.ServerSocket(0);
		String url = msrt.profileStrings[1];
		msrt.profileStrings[1] = "http://localhost:" + silent.getLocalPort() + "/map";
		Phone.menu(m, 5);
		Phone.select(m, list(), 4);
		assertSame(m.progressScreen, Phone.current(m));
		// '5' on the progress screen cancels the wait and leaves locale string 70 as the status.
		Phone.keys(m.progressScreen, '5');
		assertEquals(msrt.localeStrings[70], m.statusItem.getText());
		silent.close();

		Phone.ui(() -> m.display.setCurrent(m.mapCanvas));
		// Once the socket is closed, the same request fails and shows locale string 54.
		assertEquals(msrt.localeStrings[54], online(4));
		msrt.profileStrings[1] = url;
	}
}
