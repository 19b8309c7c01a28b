/*
 * Checks start-up: until importKeys takes Phone's key answer, the current screen is a list other
 * than mainList. Afterwards mainList holds four entries, and selecting entries 1 and 2 each shows
 * an alert with the expected text.
 */
package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsOnActivationListThenMainListBehindKeys() throws Exception {
		msrt m = Phone.start();
		List activation = (List) Phone.current(m);
		assertEquals(msrt.localeStrings[71], activation.getString(0));
		assertNotSame(m.mainList, activation);

		m.importKeys(Phone.keyAnswer(), 0);
		List main = m.mainList;
		assertEquals("Sample City >", main.getString(0));
		assertEquals(4, main.size());

		main.setSelectedIndex(1, true);
		m.commandAction(List.SELECT_COMMAND, main);
		assertEquals(msrt.localeStrings[19], ((Alert) Phone.current(m)).getString());
		main.setSelectedIndex(2, true);
		m.commandAction(List.SELECT_COMMAND, main);
		// Only the prefix is compared, so any text after the version may vary.
		assertTrue(((Alert) Phone.current(m)).getString().startsWith("Mapview 1.7.1"));
	}
}
