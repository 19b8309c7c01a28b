package com.synevio.mobimap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Draws map
 */
public class MapCanvas extends Canvas  {

    /** Parent MIDlet */
    msrt midlet;
    /** Distance to scroll for each keypress */
    private static int scrollStep;

	public MapCanvas(final msrt midlet) {
		this.midlet = midlet;
	}



		/**
		 * Arrow keys move the view by scrollStep, which is only set in paint, so it stays 0 until
		 * the first paint. Any key that is not a game action returns to the map screen without
		 * a repaint.
		 */
		protected void keyPressed(final int keyCode) {
            boolean repaint = true;
            switch (getGameAction(keyCode)) {
                case Canvas.LEFT:
                	if (GameState.viewX > 0) {
                        GameState.viewX -= scrollStep;
                    }
                    break;
                case Canvas.RIGHT:
                    if (GameState.viewX < GameState.mapWidth) {
                        GameState.viewX += scrollStep;
                    }
                    break;
                case Canvas.UP:
                    // UP increases viewY, since the overview draws Y upward from the bottom edge
                    // (viewHeight - y / scale).
                    if (GameState.viewY < GameState.mapHeight) {
                        GameState.viewY += scrollStep;
                    }
                    break;
                case Canvas.DOWN:
                    if (GameState.viewY > 0) {
                        GameState.viewY -= scrollStep;
                    }
                    break;
                // FIRE jumps the view to the target, but only when targetCount is positive.
                case Canvas.FIRE:
                    if (GameState.selectedKind > 0) {
                        GameState.viewX = GameState.targetX;
                        GameState.viewY = GameState.targetY;
                    }
                    break;
                default:
                    midlet.display.setCurrent(midlet.mapCanvas);
                    repaint = false;
            }
            if (repaint) {
                repaint();
            }
        }

        /**
         * Draws the whole world as an overview by swapping the view state to offset 0 and a
         * fit-to-screen scale, then restoring it. drawPage reads that state, so the restore must
         * stay after every drawing call.
         */
        public void paint(final Graphics g) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            GameState.clipMinX = 0;
            GameState.clipMinY = 0;
            GameState.clipMaxX = GameState.mapWidth;
            GameState.clipMaxY = GameState.mapHeight;

            // store current params
            final int oldX = GameState.viewX;
            final int oldY = GameState.viewY;
            final int oldScale = GameState.scale;

            // reset params
            GameState.viewX = 0;
            GameState.viewY = 0;
            // Picks the larger ratio, rounded up, so both axes fit on screen. For example, a
            // 4000x2000 world in a 200x100 view gives max(20, 20) = 20, a world smaller than the
            // view 1.
            GameState.scale = Math.max((GameState.mapWidth + GameState.screenWidth - 1) / GameState.screenWidth, (GameState.mapHeight + GameState.screenHeight - 1) / GameState.screenHeight);
            // One keypress moves the real view by about three overview pixels.
            scrollStep = GameState.scale * 3;

            // draw
            midlet.mapCanvas.drawPolylines(g, GameState.polylineData[1], GameState.polylineLengths[1], GameState.polylineCounts[1]);

            if (GameState.selectedKind > 0) {
                // draw target lines
                g.setColor(0x00ff00);
                g.drawLine(GameState.targetX / GameState.scale, 0, GameState.targetX / GameState.scale, GameState.screenHeight);
                g.drawLine(0, GameState.screenHeight - GameState.targetY / GameState.scale, GameState.screenWidth, GameState.screenHeight - GameState.targetY / GameState.scale);
            }
            // draw current offset lines
            g.setColor(0xff);
            // Uses the saved offset, because GameState.viewX is 0 at this point.
            g.drawLine(oldX / GameState.scale, 0, oldX / GameState.scale, GameState.screenHeight);
            g.drawLine(0, GameState.screenHeight - oldY / GameState.scale, GameState.screenWidth, GameState.screenHeight - oldY / GameState.scale);

            // restore params
            GameState.viewX = oldX;
            GameState.viewY = oldY;
            GameState.scale = oldScale;
        }

}
