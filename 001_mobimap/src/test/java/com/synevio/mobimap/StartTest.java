/*
 * Starts the MIDlet without keys, where an alert leads to the activation list. It then hands over
 * the keys from /d/e and checks the main list and the alerts that its second and third entries
 * show.
 */
package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsOnActivationThenMainListBehindKeys() throws Exception {
		msrt m = Phone.start();
		Alert a = (Alert) Phone.current(m);
		assertEquals(msrt.strings[1], a.getString());
		List activation = (List) Phone.afterAlert();
		assertEquals(msrt.strings[71], activation.getString(0));

		// keyAnswer turns the 14 ints of /d/e into the shorts that readKeys reads.
		m.readKeys(Phone.keyAnswer(), 0);
		List main = m.mainMenu;
		assertEquals("Sample City >", main.getString(0));
		assertEquals(4, main.size());

		main.setSelectedIndex(1, true);
		m.commandAction(List.SELECT_COMMAND, main);
		assertEquals(msrt.strings[19], ((Alert) Phone.current(m)).getString());
		main.setSelectedIndex(2, true);
		m.commandAction(List.SELECT_COMMAND, main);
		assertTrue(((Alert) Phone.current(m)).getString().startsWith("Mobimap 2.0.1"));
	}
}
