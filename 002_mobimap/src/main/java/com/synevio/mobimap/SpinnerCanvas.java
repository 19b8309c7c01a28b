package com.synevio.mobimap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Okno pro zobrazování času v průběhu výpočtů.
 *
 */
public final class SpinnerCanvas extends Canvas implements Runnable {
    /**
     * aplikace, do které se vrací po stisku klávesy
     */
    private msrt owner;
    /**
     * počet dokončených kol
     */
    private int seconds;
    /**
     * časový okamžik
     */
    private int tick;
    /**
     * prodleva mezi překresleními v ms
     */
    private int delayMs;
    /**
     * rozměry plátna a kruhu
     */
    private int width, height, left, top, diameter;
    /**
     * informativny popisek indikátoru
     */
    String label;
    /**
     * běží-li časovač
     */
    boolean running;

    public SpinnerCanvas(msrt owner) {
        this.owner = owner;
        width = getWidth();
        height = getHeight();
        diameter = Math.min(width, height) / 2;
        left = (width - diameter) / 2;
        top = (height - diameter) / 2;
    }

    /**
     * Stisk číselné klávesy vyzve k vrácení do hlavní části.
     *
     * @param keyCode
     *            kód stlačenej klávesy
     */
    protected final void keyPressed(int keyCode) {
        // Only the digit keys 0 to 9 hand control back to the owner; other keys are ignored.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode < Canvas.KEY_NUM9 + 1) {
            owner.cancelRequest();
        }
    }

    /**
     * Odpočítava čas.
     */
    public final synchronized void run() {
        running = true;
        while (running) {
            tick++;
            // Each lap has 60 ticks; each tick draws 6 degrees of the arc, so one lap fills the
            // full circle.
            if (tick % 60 == 0) {
                seconds++;
                tick = 0;
            }
            repaint();
            try {
                // wait with a timeout of 0 blocks until notify, so after speedUp the indicator
                // redraws only when reset or stop is called.
                wait(delayMs);
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Nastaví indikáciu v jeho začiatku.
     */
    public final synchronized void reset() {
        delayMs = 1000;
        seconds = 0;
        tick = 0;
        notify();
    }

    /**
     * Vynuluje prodlevu, časovač pak čeká až na další notify.
     */
    public final synchronized void speedUp() {
        delayMs = 0;
    }

    /**
     * Zastaví časovač.
     */
    public final synchronized void stop() {
        running = false;
        notify();
    }

    /**
     * Vykreslí celé postavení indikátoru času.
     *
     * @param g
     *            grafický kontext
     */
    public final void paint(Graphics g) {
        if (!isShown()) {
            return;
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        // zeleno-červený kruh uprostřed plátna
        g.setColor(Math.min(seconds << 5, 255), 240 - (tick << 1), 0x0);
        g.drawArc(left, top, diameter, diameter, 0, 360);
        // Starts at 12 o'clock and moves by seconds*6 degrees; a negative arc angle draws
        // clockwise.
        g.fillArc(left, top, diameter, diameter, 90 - seconds * 6, -tick * 6);
        if (label != null)
        {
            g.setColor(0);
            g.drawString(label, width >> 1, top + diameter, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
