/*
 * Opens the map, reaches the settings form through menu entry 6, sets six choice groups and
 * confirms with OK. It then checks that the change takes effect at once and that a freshly started
 * instance reads back the stored settings.
 */
package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void settingsTakeEffectAndComeBackAtTheNextStart() throws Exception {
		msrt m = Phone.openMap();
		GameState map = m.mapCanvas;
		Phone.menu(m, 6);
		Form form = (Form) Phone.current(m);
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(5)).setSelectedIndex(0, true);
		Phone.command(m, m.okCommand, form);
		assertSame(map, Phone.current(m));
		assertEquals(3, GameState.colorOffset);
		assertEquals(2, m.settings[4]);
		assertTrue(m.searchScreen.exactMode);
		assertEquals('5', m.searchScreen.keyTable[5][4]);

		// Menu entry 8 runs before the second instance starts, so the values that instance reads
		// must have outlived the first one.
		Phone.menu(m, 8);
		msrt next = new msrt();
		next.startApp();
		assertEquals(1, next.settings[8]);
		assertEquals(1, next.settings[5]);
		assertEquals(1000, next.settings[0]);
	}
}
