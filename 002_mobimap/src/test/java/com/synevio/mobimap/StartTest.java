/*
 * Checks the MIDlet's first run end to end in the headless phone: the startup alert and the list
 * behind it, then the loaded sample map's contents, and that a pause followed by a resume leaves
 * the same map canvas on screen.
 */
package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsOnActivationThenLoadsTheMapBehindKeys() throws Exception {
		Phone.mapService();
		msrt m = Phone.start();
		// The first screen is an alert, and afterAlert reads the list it hands on to when
		// dismissed.
		assertEquals(msrt.localeStrings[1], ((Alert) Phone.current(m)).getString());
		List startup = (List) Phone.afterAlert();
		assertEquals(msrt.localeStrings[71], startup.getString(0));

		m = Phone.openMap();
		assertTrue(Phone.current(m) instanceof MapCanvas2);
		assertEquals(10, MapCanvas2.nodeCount);
		assertEquals("High Street", MapNavigator.readStreetName(5));
		assertEquals("Bakery", MapNavigator.readObjectName(0, 0));
		// a pause and a resume keep the loaded map on screen
		final msrt app = m;
		MapCanvas2 map = m.mapCanvas;
		Phone.ui(() -> {
			app.pauseApp();
			app.startApp();
		});
		assertSame(map, m.mapCanvas);
		assertSame(map, Phone.current(m));
	}
}
