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
		 * the first paint. Any key that is not a game action returns to the reader screen without
		 * a repaint.
		 */
		protected void keyPressed(final int keyCode) {
            boolean repaint = true;
            switch (getGameAction(keyCode)) {
                case Canvas.LEFT:
                	if (GameState.offsetX > 0) {
                        GameState.offsetX -= scrollStep;
                    }
                    break;
                case Canvas.RIGHT:
                    if (GameState.offsetX < GameState.worldWidth) {
                        GameState.offsetX += scrollStep;
                    }
                    break;
                case Canvas.UP:
                    // UP increases offsetY, since the overview draws Y upward from the bottom edge
                    // (viewHeight - y / scale).
                    if (GameState.offsetY < GameState.worldHeight) {
                        GameState.offsetY += scrollStep;
                    }
                    break;
                case Canvas.DOWN:
                    if (GameState.offsetY > 0) {
                        GameState.offsetY -= scrollStep;
                    }
                    break;
                // FIRE jumps the view to the target, but only when targetCount is positive.
                case Canvas.FIRE:
                    if (GameState.targetCount > 0) {
                        GameState.offsetX = GameState.targetX;
                        GameState.offsetY = GameState.targetY;
                    }
                    break;
                default:
                    midlet.display.setCurrent(midlet.reader);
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
            g.fillRect(0, 0, GameState.viewWidth, GameState.viewHeight);
            GameState.clipX = 0;
            GameState.clipY = 0;
            GameState.lastWorldWidth = GameState.worldWidth;
            GameState.lastWorldHeight = GameState.worldHeight;

            // store current params
            final int oldX = GameState.offsetX;
            final int oldY = GameState.offsetY;
            final int oldScale = GameState.scale;

            // reset params
            GameState.offsetX = 0;
            GameState.offsetY = 0;
            // Picks the larger ratio so both axes fit on screen. For example, a 4000x2000 world in
            // a 200x100 view gives max(20, 20) = 20. Integer division gives 0 if the world is
            // smaller than the view, and the divisions below then fail.
            GameState.scale = Math.max(GameState.worldWidth / GameState.viewWidth, GameState.worldHeight / GameState.viewHeight);
            // One keypress moves the real view by about three overview pixels.
            scrollStep = GameState.scale * 3;

            // draw
            midlet.reader.drawPage(g, GameState.pageStarts[1], GameState.pageOffsets[1], GameState.pageSizes[1]);

            if (GameState.targetCount > 0) {
                // draw target lines
                g.setColor(0x00ff00);
                g.drawLine(GameState.targetX / GameState.scale, 0, GameState.targetX / GameState.scale, GameState.viewHeight);
                g.drawLine(0, GameState.viewHeight - GameState.targetY / GameState.scale, GameState.viewWidth, GameState.viewHeight - GameState.targetY / GameState.scale);
            }
            // draw current offset lines
            g.setColor(0xff);
            // Uses the saved offset, because GameState.offsetX is 0 at this point.
            g.drawLine(oldX / GameState.scale, 0, oldX / GameState.scale, GameState.viewHeight);
            g.drawLine(0, GameState.viewHeight - oldY / GameState.scale, GameState.viewWidth, GameState.viewHeight - oldY / GameState.scale);

            // restore params
            GameState.offsetX = oldX;
            GameState.offsetY = oldY;
            GameState.scale = oldScale;
        }

}
