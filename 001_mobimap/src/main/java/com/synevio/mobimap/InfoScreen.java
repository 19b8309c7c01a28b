/*
 * Shows the whole map shrunk to fit the screen, with a blue crosshair and rectangle marking the
 * main view's centre and extent, and a green crosshair at the nearest point when one is selected.
 * Keys pan or zoom that view through MapCanvas's shared statics. FIRE, or any key not handled,
 * returns to the map canvas. paint borrows viewX, viewY and zoom to draw the overview, then puts
 * them back, so the main map keeps its own view.
 */
package com.synevio.mobimap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class InfoScreen extends Canvas
{
	msrt midlet;
	private static int panStep; // map units per key press
	public InfoScreen(msrt midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
	}
	protected void keyPressed(int keyCode)
	{
	    int gameAction = this.getGameAction(keyCode);
	    // The digit offset is only consulted when the key has no direction or FIRE game action.
	    int key = keyCode - Canvas.KEY_NUM0;
		boolean doRepaint = true;
		switch (gameAction) {
		case Canvas.RIGHT:
			if (MapCanvas.viewX < MapCanvas.mapWidth)
				MapCanvas.viewX+=panStep;
			break;
		// UP raises viewY because paint draws map y upward from the bottom edge.
		case Canvas.UP:
			if (MapCanvas.viewY < MapCanvas.mapHeight)
				MapCanvas.viewY+=panStep;
			break;
		case Canvas.LEFT:
			if (MapCanvas.viewX > 0)
				MapCanvas.viewX-=panStep;
			break;
		case Canvas.DOWN:
			if (MapCanvas.viewY > 0)
				MapCanvas.viewY-=panStep;
			break;
		case Canvas.FIRE:
			midlet.display.setCurrent(midlet.mapCanvas);
			doRepaint = false;
			break;
		default:
			switch (key)
			{
			case 1:
				MapCanvas.zoomOut();
				break;
			case 3:
				MapCanvas.zoomIn();
				break;
			case 7:
				// A positive selectedKind means nearestX/nearestY hold a point, so key 7 centres
				// the view on it.
				if (MapCanvas.selectedKind > 0) {
					MapCanvas.viewX = MapCanvas.nearestX;
					MapCanvas.viewY = MapCanvas.nearestY;
				}
				break;
			default:
				midlet.display.setCurrent(midlet.mapCanvas);
				doRepaint = false;
			}
		}
		if (doRepaint)
			repaint();
	}
	public void paint(Graphics graphics)
	{
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, MapCanvas.screenWidth, MapCanvas.screenHeight);
		MapCanvas.clipLeft = MapCanvas.clipTop = 0;
		MapCanvas.clipRight = MapCanvas.mapWidth;
		MapCanvas.clipBottom = MapCanvas.mapHeight;
		// The main view is saved here because the overview overwrites the shared statics before
		// drawing.
		int x = MapCanvas.viewX;
		int y = MapCanvas.viewY;
		int zoom = MapCanvas.zoom;
		int zoomedWidth = MapCanvas.halfWidth * zoom;
		int zoomedHeight = MapCanvas.halfHeight * zoom;
		// A zero origin places map point (0,0) at the bottom-left corner of the overview.
		MapCanvas.viewX = MapCanvas.viewY = 0;
		// Ratio of map size to screen size, rounded up so the whole map fits: a 2400-unit map on a
		// 240-pixel screen gives zoom 10, a map smaller than the screen zoom 1.
		MapCanvas.zoom = Math.max((MapCanvas.mapWidth + MapCanvas.screenWidth - 1) / MapCanvas.screenWidth,
				(MapCanvas.mapHeight + MapCanvas.screenHeight - 1) / MapCanvas.screenHeight);
		// panStep is 0 until the first paint, so moves before then do nothing; after that, one
		// press moves 3 overview pixels.
		panStep = MapCanvas.zoom*3;
		// The main view's half-width in overview pixels: halfWidth 120 at zoom 4 is 480 map units,
		// or 48 pixels at overview zoom 10.
		int halfViewWidth = zoomedWidth / MapCanvas.zoom;
		int halfViewHeight = zoomedHeight / MapCanvas.zoom;
		midlet.mapCanvas.drawPolylines(graphics, MapCanvas.polylineData[1],
				MapCanvas.polylineLengths[1],
				MapCanvas.polylineCounts[1]);
		if (MapCanvas.selectedKind > 0)
		{
			graphics.setColor(0x00ff00);
			graphics.drawLine(MapCanvas.nearestX / MapCanvas.zoom, 0, MapCanvas.nearestX / MapCanvas.zoom,
			MapCanvas.screenHeight);
			graphics.drawLine(0, MapCanvas.screenHeight - MapCanvas.nearestY / MapCanvas.zoom,
					MapCanvas.screenWidth, MapCanvas.screenHeight - MapCanvas.nearestY / MapCanvas.zoom);
		}
		graphics.setColor(0x0000ff);
		graphics.drawLine(x / MapCanvas.zoom, 0, x / MapCanvas.zoom, MapCanvas.screenHeight);
		graphics.drawLine(0, MapCanvas.screenHeight - y / MapCanvas.zoom, MapCanvas.screenWidth, MapCanvas.screenHeight - y / MapCanvas.zoom);
		graphics.setColor(0x7f7fff);
		graphics.drawRect(x / MapCanvas.zoom - halfViewWidth,
				MapCanvas.screenHeight - y / MapCanvas.zoom - halfViewHeight, halfViewWidth * 2,
				halfViewHeight * 2);
		// Restoring view and zoom leaves the main map unchanged; the clip bounds stay at the full
		// map.
		MapCanvas.viewX = x;
		MapCanvas.viewY = y;
		MapCanvas.zoom = zoom;
	}
}
