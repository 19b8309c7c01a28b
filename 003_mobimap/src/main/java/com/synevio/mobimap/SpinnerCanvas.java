/*
 * Animated wait screen: a thread running run() advances a frame counter and repaints a growing
 * filled sector inside a circle until stop clears running. start, pause and stop share the object
 * lock with run, whose wait releases it between frames. A number key asks the owner to cancel the
 * pending request.
 */
package com.synevio.mobimap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class SpinnerCanvas extends Canvas implements Runnable {
	private int frame, turns, frameDelay = 1000, waitMillis, canvasWidth, canvasHeight,
			originX, originY, diameter;
	String label;
	boolean running;
	private msrt owner;

	public SpinnerCanvas(msrt owner) {
		this.owner = owner;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		diameter = Math.min(canvasWidth, canvasHeight) / 2;
		originX = (canvasWidth - diameter) / 2;
		originY = (canvasHeight - diameter) / 2;
	}

	protected void keyPressed(int key) {
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			owner.cancelRequest();
		}
	}

	public synchronized void run() {
		running = true;
		while (running) {
			frame++;
			// wait(0) blocks until notify, so after pause the loop stalls until start or stop.
			// frame runs 1 to 59, and the 60th step resets it and adds a turn.
			if (frame % 60 == 0) {
				turns++;
				frame = 0;
			}
			repaint();
			try {
				wait(waitMillis);
			} catch (InterruptedException e) {
			}
		}
	}

	public synchronized void start() {
		waitMillis = frameDelay;
		turns = 0;
		frame = 0;
		notify();
	}

	public synchronized void pause() {
		waitMillis = 0;
	}

	public synchronized void stop() {
		running = false;
		notify();
	}

	public void paint(Graphics g) {
		if (isShown()) {
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			// The red channel grows 32 per turn up to 255 and green drops 2 per frame.
			g.setColor(Math.min(turns << 5, 255), 240 - (frame << 1), 0);
			g.drawArc(originX, originY, diameter, diameter, 0, 360);
			// Each frame sweeps 6 more degrees clockwise from a start angle that moves back 6
			// degrees per turn.
			g.fillArc(originX, originY, diameter, diameter, 90 - (turns * 6), -(frame * 6));
			if (label != null) {
				g.setColor(0x000000);
				g.drawString(label, canvasWidth >> 1, originY + diameter, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
}
