package com.synevio.mobimap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** Starts the MIDlet in MicroEmulator's headless phone and reads what it shows. */
class Phone {
	/**
	 * Set by start. ui() and everything built on it use it, so start must run first.
	 */
	static msrt midlet;

	static msrt start() {
		// With the system class loader, the MIDlet's classes are the test's own, so their static
		// fields are shared.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "com.synevio.mobimap.msrt" });
		return midlet = (msrt) org.microemu.MIDletBridge.getCurrentMIDlet();
	}

	/** The screen shown once the display's queued events have run. */
	static Displayable current(msrt m) throws InterruptedException {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		// The lock is taken before queuing, so the notify cannot come before the wait. ran covers
		// a run that happens first.
		synchronized (done) {
			Display.getDisplay(m).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						ran[0] = true;
						done.notify();
					}
				}
			});
			// a destroyed MIDlet's display runs nothing more, so the wait is bounded
			if (!ran[0])
				done.wait(5000);
		}
		Displayable d = Display.getDisplay(m).getCurrent();
		// Flushes pending paints before the screen is returned.
		if (d instanceof javax.microedition.lcdui.Canvas)
			((javax.microedition.lcdui.Canvas) d).serviceRepaints();
		return d;
	}

	/** The screen an alert hands on to when it is dismissed. */
	static Displayable afterAlert() throws Exception {
		java.lang.reflect.Field f = Alert.class.getDeclaredField("nextDisplayable");
		f.setAccessible(true);
		// nextDisplayable is static, hence get(null).
		return (Displayable) f.get(null);
	}

	/** Starts the MIDlet, hands it the keys and opens the map from the main list. */
	static msrt openMap() throws Exception {
		msrt m = start();
		// The keys are handed over directly, without asking the key service.
		m.importKeys(keyAnswer(), 0);
		m.mainList.setSelectedIndex(0, true);
		m.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, m.mainList);
		// Waits at most 100 * 50 ms = 5 s for the map to be shown.
		for (int i = 0; i < 100 && !(current(m) instanceof GameState); i++)
			Thread.sleep(50);
		return m;
	}

	interface Action {
		void run() throws Exception;
	}

	/** Runs an action on the phone's event thread, as its keys and commands are. */
	static void ui(final Action a) throws Exception {
		final Exception[] failed = new Exception[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					a.run();
				} catch (Exception e) {
					failed[0] = e;
				}
			}
		});
		// Returns only after the queued action has run, so its failure can be rethrown here.
		current(midlet);
		if (failed[0] != null)
			throw failed[0];
	}

	/** Presses keys on a canvas, one after another. */
	static void keys(final javax.microedition.lcdui.Canvas c, final int... codes) throws Exception {
		ui(() -> {
			// keyPressed is protected, so it is called by reflection.
			java.lang.reflect.Method k = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
			k.setAccessible(true);
			for (int code : codes)
				k.invoke(c, code);
		});
	}

	/** Fires a command on a screen. */
	static void command(final msrt m, final javax.microedition.lcdui.Command c, final Displayable d) throws Exception {
		ui(() -> m.commandAction(c, d));
	}

	/** Picks entry i of a list the way the phone's select key does. */
	static void select(msrt m, final javax.microedition.lcdui.List l, int i) throws Exception {
		l.setSelectedIndex(i, true);
		command(m, javax.microedition.lcdui.List.SELECT_COMMAND, l);
	}

	/** Opens the map's home menu with its Menu command and picks entry i. */
	static void menu(msrt m, int i) throws Exception {
		command(m, m.menuCommand, m.mapCanvas);
		select(m, m.mainMenu, i);
	}

	/** Starts the map-service stand-in on this machine, unless one is running already. */
	static void mapService() {
		try {
			// Fixed port 8642.
			mapservice.MapService.start(8642);
		} catch (java.io.IOException e) {
			// the port is taken: a stand-in is running already
		}
	}

	/** Waits until the program shows the given screen after a request. */
	static void await(msrt m, Displayable d) throws Exception {
		// At most 200 * 25 ms, plus the waits in current(). A timeout does not fail here; callers
		// assert the result.
		for (int i = 0; i < 200 && current(m) != d; i++)
			Thread.sleep(25);
	}

	/** Paints a canvas as the phone would and returns the picture. */
	static javax.microedition.lcdui.Image paint(javax.microedition.lcdui.Canvas c) throws Exception {
		final javax.microedition.lcdui.Image[] img = new javax.microedition.lcdui.Image[1];
		ui(() -> img[0] = draw(c));
		return img[0];
	}

	/** Paints a canvas from within an action on the event thread. */
	static javax.microedition.lcdui.Image draw(javax.microedition.lcdui.Canvas c) throws Exception {
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(c.getWidth(), c.getHeight());
		// paint is protected, so it is called by reflection on an off-screen image of the canvas
		// size.
		java.lang.reflect.Method p = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
		p.setAccessible(true);
		p.invoke(c, img.getGraphics());
		return img;
	}

	/** The keys of /d/e as the key service hands them back: 14 shorts. */
	static DataInputStream keyAnswer() throws IOException {
		InputStream in = Phone.class.getResourceAsStream("/d/e");
		DataInputStream d = new DataInputStream(in);
		// Skips the UTF header and 20 bytes of fixed fields before the 14 ints.
		d.readUTF();
		d.skipBytes(2 + 2 + 4 + 4 + 2 * 4);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (int i = 0; i < 14; i++)
			o.writeShort(d.readInt());
		return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
	}
}
