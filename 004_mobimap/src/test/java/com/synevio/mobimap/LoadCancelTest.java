/*
 * Opens the sample map and leaves it through home-menu entry 8, which empties the node data. It
 * then starts a second load, cancels it midway with Back and expects locale string 12 in an alert
 * that leads to the main list. A third load must then complete with 10 nodes.
 */
package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class LoadCancelTest {
	@Test
	public void backToTheMainListCancelsAndReloads() throws Exception {
		msrt m = Phone.openMap();
		Phone.paint(m.mapCanvas);
		String shown = " ";
		for (int i = 0; i < GameState.visibleCount; i++)
			shown += Integer.toHexString(GameState.visibleIds[i]) + " ";
		// High Street (name 5) and the Bakery (object 0) are on screen
		assertTrue(shown, shown.indexOf(" 2000005 ") >= 0 && shown.indexOf(" 4000000 ") >= 0);
		Phone.menu(m, 8);
		assertSame(m.mainList, Phone.current(m));
		assertNull(GameState.nodeX);
		final Object gate = new Object();
		final boolean[] reached = new boolean[2];
		// The replacement gauge blocks the loading thread when progress reaches 10 until the test
		// has pressed Back. The gate handshake runs both ways, reached[0] and then reached[1], so
		// the cancel always lands at the same point of the load.
		m.progressGauge = new javax.microedition.lcdui.Gauge(null, false, 99, 0) {
			public void setValue(int v) {
				synchronized (gate) {
					if (v == 10 && !reached[0]) {
						reached[0] = true;
						gate.notify();
						while (!reached[1])
							try {
								gate.wait();
							} catch (InterruptedException e) {
							}
					}
				}
			}
		};
		Phone.select(m, m.mainList, 0);
		synchronized (gate) {
			while (!reached[0])
				gate.wait();
			Phone.command(m, m.backCommand, Phone.current(m));
			reached[1] = true;
			gate.notify();
		}
		// The cancelled load empties nodeX on its own thread, so the test polls until it is null
		// again instead of asserting at once.
		while (GameState.nodeX != null)
			Thread.sleep(20);
		assertEquals(msrt.localeStrings[12], ((Alert) Phone.current(m)).getString());
		assertSame(m.mainList, Phone.afterAlert());

		Phone.select(m, m.mainList, 0);
		while (!(Phone.current(m) instanceof GameState))
			Thread.sleep(20);
		assertEquals(10, GameState.nodeCount);
	}
}
