/*
 * A first start shows an alert with messages[1] ahead of the activation list. Once the key answer
 * from /d/e has been read in, the main list offers the sample city, and its second entry shows
 * messages[19].
 */
package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsOnActivationThenStartListBehindKeys() throws Exception {
		msrt m = Phone.start();
		Alert a = (Alert) Phone.current(m);
		assertEquals(msrt.messages[1], a.getString());
		List activation = (List) Phone.afterAlert();
		assertEquals(msrt.messages[71], activation.getString(0));

		m.readSecureBlock(Phone.keyAnswer(), 0);
		List start = m.mainMenu;
		assertEquals("Sample City >", start.getString(0));
		Phone.select(m, start, 1);
		assertEquals(msrt.messages[19], ((Alert) Phone.current(m)).getString());
	}
}
