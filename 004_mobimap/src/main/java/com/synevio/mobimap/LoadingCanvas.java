package com.synevio.mobimap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Animated waiting screen
 */
public class LoadingCanvas extends Canvas implements Runnable {
    private msrt midlet;
    private int frame;
    private int seconds;
    private final int frameDelay = 1000;
    private int waitMs;
    private int width;
    private int height;
    private int originX;
    private int originY;
    private int diameter;
    String label;

    boolean running;

    /**
     * The geometry is fixed at construction from the canvas size at that time. The circle takes
     * half of the smaller side and is centred.
     */
    public LoadingCanvas(msrt midlet) {
        this.midlet = midlet;
        this.width = getWidth();
        this.height = getHeight();
        this.diameter = Math.min(width, height) / 2;
        this.originX = (width - diameter) / 2;
        this.originY = (height - diameter) / 2;
    }

    protected void keyPressed(final int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode < KEY_NUM9 + 1) {
            midlet.cancelRequest();
        }
    }

    /**
     * The loop exits only after stop(). The wait releases the lock so resetTimer, cancelRequest and stop
     * can run. Every 60 frames counts as one second.
     */
    public synchronized void run() {
        running = true;

        while (running) {
            if (++frame % 60 == 0) {
                ++seconds;
                frame = 0;
            }
            repaint();
            try {
                // wait(0) blocks until notify, so after cancelRequest frames advance only on notify.
                wait(waitMs);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Restarts the animation with one frame per second and wakes the run loop
     */
    public synchronized void resetTimer() {
        waitMs = 1000;
        seconds = 0;
        frame = 0;
        notify();
    }

    /**
     * Sets the wait period to 0, so the run loop then waits until notified
     */
    public synchronized void cancelRequest() {
        waitMs = 0;
    }

    /**
     * Stops the run loop and wakes it
     */
    public synchronized void stop() {
        running = false;
        notify();
    }

    public void paint(final Graphics g) {
        if (isShown()) {
            // clear
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);

            // draw circle
            g.setColor(Math.min(seconds << 5, 255), (240 - (frame << 1)), 0);
            g.drawArc(originX, originY, diameter, diameter, 0, 360);

            // fill circle
            g.fillArc(originX, originY, diameter, diameter, 90 - seconds * 6, -frame * 6);

            if (label != null) {
                g.setColor(0x000000);
                g.drawString(label, width >> 1, originY + diameter, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

}
