/*
 * With the local map service running, picking the first activation entry is expected to show
 * locale string 54 on the result form, and OK to return to that same activation list.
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
		List activation = (List) Phone.current(m);
		Phone.select(m, activation, 0);
		Phone.await(m, m.resultForm);
		assertEquals(msrt.localeStrings[54], m.resultText.getText());
		Phone.command(m, m.okCommand, m.resultForm);
		assertSame(activation, Phone.current(m));
	}
}
