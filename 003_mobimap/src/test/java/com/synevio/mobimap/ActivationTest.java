/*
 * Picks the first entry of the activation list that the start alert leads to, with the local map
 * service running. The result form must show messages[54], and OK must lead back to that same
 * list.
 */
package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ActivationTest {
	@Test
	public void theKeyServiceRefusesAndTheActivationListStays() throws Exception {
		Phone.mapService();
		msrt m = Phone.start();
		List activation = (List) Phone.afterAlert();
		Phone.ui(() -> m.display.setCurrent(activation));
		Phone.select(m, activation, 0);
		Phone.await(m, m.resultForm);
		assertEquals(msrt.messages[54], m.statusItem.getText());
		Phone.command(m, m.okCommand, m.resultForm);
		assertSame(activation, Phone.current(m));
	}
}
