package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsOnActivationThenLoadsTheMapBehindKeys() throws Exception {
		msrt m = Phone.start();
		Alert a = (Alert) Phone.current(m);
		assertEquals(msrt.messages[1], a.getString());
		List activation = (List) Phone.afterAlert();
		assertEquals(msrt.messages[71], activation.getString(0));

		m.readSecureBlock(Phone.keyAnswer(), 0);
		List start = m.nextScreen;
		assertEquals("Sample City >", start.getString(0));
		Phone.select(m, start, 1);
		assertEquals(msrt.messages[19], ((Alert) Phone.current(m)).getString());

		Phone.select(m, start, 0);
		assertSame(m.progressGauge, ((javax.microedition.lcdui.Form) Phone.current(m)).get(0));
		while (!(Phone.current(m) instanceof MapData))
			Thread.sleep(20);
		assertEquals(10, MapData.segmentCount);
		Phone.keys(m.mapView, '5', '5', '5', '5');
		String shown = " ";
		for (int i = 0; i < MapData.visibleLabelCount; i++)
			shown += Integer.toHexString(MapData.visibleIdList[i]) + " ";
		// High Street (name 5) and the Bakery (object 0) are on screen
		assertTrue(shown, shown.indexOf(" 2000005 ") >= 0 && shown.indexOf(" 4000000 ") >= 0);
	}
}
