/*
 * Starts the MIDlet, answers the key request and begins a map load, then holds the loader at its
 * first progress step until the test has pressed Back. It then checks that loading stopped, the
 * node coordinates were cleared and the MIDlet context is gone.
 */
package com.synevio.mobimap;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

public class LoadAbortTest {
	@Test
	public void backOnTheProgressFormAbortsTheLoad() throws Exception {
		Phone.mapService();
		final msrt m = Phone.start();
		final Displayable startup = Phone.afterAlert();
		Phone.ui(() -> m.display.setCurrent(startup));
		Phone.select(m, (javax.microedition.lcdui.List) startup, 0);
		Phone.await(m, m.resultForm);
		m.receiveKeys(Phone.keyAnswer(), 0);
		// the loader stops at its first progress step until Back has been pressed
		final Object gate = new Object();
		// step[0] is set when the loader reaches the gauge and step[1] when the test has pressed
		// Back; both are read and written only while holding gate.
		final boolean[] step = new boolean[2];
		final Gauge holding = new Gauge(null, false, 99, 0) {
			public void setValue(int v) {
				// A value of 0 passes at once, so only a real progress step holds the caller.
				if (v == 0)
					return;
				synchronized (gate) {
					step[0] = true;
					gate.notify();
					while (!step[1])
						try {
							gate.wait();
						} catch (InterruptedException e) {
						}
				}
			}
		};
		Phone.ui(() -> {
			m.commandAction(m.okCommand, m.resultForm);
			// The gauge is swapped inside the same block as OK, so the loader finds the holding
			// gauge before its first step.
			m.progressGauge = holding;
		});
		Form progress = (Form) Phone.current(m);
		synchronized (gate) {
			while (!step[0])
				gate.wait(5000);
			// Back ends the MIDlet, whose display then runs no more events
			m.commandAction(m.backCommand, progress);
			step[1] = true;
			gate.notify();
		}
		// Gives the released loader time to see the abort and finish before the asserts read its
		// state.
		Thread.sleep(200);
		assertFalse(m.dataLoader.loading);
		assertNull(MapCanvas2.nodeX);
		assertNull(org.microemu.MIDletBridge.getMIDletContext(m));
	}
}
