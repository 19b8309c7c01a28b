package com.synevio.mobimap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SpinnerCanvas extends Canvas implements Runnable {
    private int frame;
    private int seconds;
    private final int frameDelay = 1000;
    private int waitMillis;
    private int width;
    private int height;
    private int originX;
    private int originY;
    private int diameter;
    String label;

    boolean running;
    private msrt midlet;

    /**
     * SpinnerCanvas is a full-screen animation canvas. It shows an
     * hour-hand-like spinning icon and is driven by its own run loop.
     */
    public SpinnerCanvas(msrt midlet) {
        this.midlet = midlet;
        width = getWidth();
        height = getHeight();
        // The circle is half the shorter side and centred, so the label drawn below it stays on
        // screen.
        diameter = Math.min(width, height) / 2;
        originX = (width - diameter) / 2;
        originY = (height - diameter) / 2;
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    protected void keyPressed(int keyCode) {
        // any digit key opens the about form
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            midlet.showAboutForm();
    }

    public synchronized void run() {
        running = true;
        while (running) {
            // perform drawing
            frame++;
            // Sixty frames make one second; the frame count resets so the sweep angle starts again
            // from zero.
            if (frame % 60 == 0) {
                seconds++;
                frame = 0;
            }
            repaint();

            // wait for next tick
            try {
                // A wait of 0 blocks until notify, so after fastForward the loop advances only
                // when start or stop wakes it.
                wait(waitMillis);
            } catch (InterruptedException e) {
            }
        }
    }

    public synchronized void start() {
        waitMillis = frameDelay;
        seconds = 0;
        frame = 0;
        notify();
    }

    public synchronized void fastForward() {
        waitMillis = 0;
    }

    public synchronized void stop() {
        running = false;
        notify();
    }

    public void paint(Graphics g) {
        if (isShown()) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            // Red grows 32 per second up to 255 and green falls 2 per frame from 240; at 60 frames
            // green reaches 122.
            g.setColor(Math.min(seconds << 5, 255), (240 - (frame << 1)), 0);
            g.drawArc(originX, originY, diameter, diameter, 0, 360);
            // The sector starts at 12 o'clock moved back 6 degrees per second and sweeps clockwise
            // 6 degrees per frame, so 60 frames fill a full turn.
            g.fillArc(originX, originY, diameter, diameter, 90 - seconds * 6,
                    -frame * 6);
            if (label != null) {
                g.setColor(0);
                g.drawString(label, width >> 1, originY + diameter,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
