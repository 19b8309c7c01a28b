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
	static msrt start() {
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "com.synevio.mobimap.msrt" });
		return (msrt) org.microemu.MIDletBridge.getCurrentMIDlet();
	}

	/** The screen shown once the display's queued events have run. */
	static Displayable current(msrt m) throws InterruptedException {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		synchronized (done) {
			Display.getDisplay(m).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						ran[0] = true;
						done.notify();
					}
				}
			});
			while (!ran[0])
				done.wait(5000);
		}
		return Display.getDisplay(m).getCurrent();
	}

	/** The screen an alert hands on to when it is dismissed. */
	static Displayable afterAlert() throws Exception {
		java.lang.reflect.Field f = Alert.class.getDeclaredField("nextDisplayable");
		f.setAccessible(true);
		return (Displayable) f.get(null);
	}

	/** The keys of /d/e as the key service hands them back: 14 shorts. */
	static DataInputStream keyAnswer() throws IOException {
		InputStream in = Phone.class.getResourceAsStream("/d/e");
		DataInputStream d = new DataInputStream(in);
		d.readUTF();
		d.skipBytes(2 + 2 + 4 + 4 + 2 * 4);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (int i = 0; i < 14; i++)
			o.writeShort(d.readInt());
		return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
	}
}
