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
	/**
	 * Game actions are tested first, so digit keys the device maps to a direction or to fire never
	 * reach the digit switch. Any unhandled key returns to the game screen.
	 */
	protected void keyPressed(int keyCode)
	{
	    int gameAction = this.getGameAction(keyCode);
	    int key = keyCode - Canvas.KEY_NUM0;
		boolean doRepaint = true;
		switch (gameAction) {
		case Canvas.RIGHT:
			// The bound is checked before stepping, so the view can end up to panStep - 1 past the
			// edge.
			if (MapModel.viewX < MapModel.mapWidth)
				MapModel.viewX+=panStep;
			break;
		case Canvas.UP:
			if (MapModel.viewY < MapModel.mapHeight)
				MapModel.viewY+=panStep;
			break;
		case Canvas.LEFT:
			if (MapModel.viewX > 0)
				MapModel.viewX-=panStep;
			break;
		case Canvas.DOWN:
			if (MapModel.viewY > 0)
				MapModel.viewY-=panStep;
			break;
		case Canvas.FIRE:
			midlet.display.setCurrent(midlet.gameScreen);
			doRepaint = false;
			break;
		default:
			switch (key)
			{
			case 1:
				MapModel.zoomIn();
				break;
			case 3:
				MapModel.zoomOut();
				break;
			case 7:
				if (MapModel.viewMode > 0) {
					MapModel.viewX = MapModel.nearestX;
					MapModel.viewY = MapModel.nearestY;
				}
				break;
			default:
				midlet.display.setCurrent(midlet.gameScreen);
				doRepaint = false;
			}
		}
		if (doRepaint)
			repaint();
	}
	public void paint(Graphics graphics)
	{
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, MapModel.screenWidth, MapModel.screenHeight);
		MapModel.clipLeft = MapModel.clipTop = 0;
		MapModel.clipRight = MapModel.mapWidth;
		MapModel.clipBottom = MapModel.mapHeight;
		int x = MapModel.viewX;
		int y = MapModel.viewY;
		int zoom = MapModel.zoom;
		int zoomedWidth = MapModel.halfWidth * zoom;
		int zoomedHeight = MapModel.halfHeight * zoom;
		// The shared view fields are switched to a whole-map overview for drawPolylines and
		// restored at the end, so the main map keeps its position and zoom.
		MapModel.viewX = MapModel.viewY = 0;
		// Integer ratio of map size to screen size: a 2400-unit map on a 240-pixel screen gives
		// zoom 10.
		MapModel.zoom = Math.max(MapModel.mapWidth / MapModel.screenWidth,
				MapModel.mapHeight / MapModel.screenHeight);
		// One key press moves three overview pixels; zoom 10 gives 30 map units.
		panStep = MapModel.zoom*3;
		// Main view half-size in overview pixels: halfWidth 120 at zoom 2 is 240 map units, which
		// is 24 pixels at overview zoom 10.
		int halfViewWidth = zoomedWidth / MapModel.zoom;
		int halfViewHeight = zoomedHeight / MapModel.zoom;
		midlet.gameScreen.drawPolylines(graphics, MapModel.polylineData[1],
				MapModel.polylineLengths[1],
				MapModel.iconSizes[1]);
		if (MapModel.viewMode > 0)
		{
			graphics.setColor(0x00ff00);
			graphics.drawLine(MapModel.nearestX / MapModel.zoom, 0, MapModel.nearestX / MapModel.zoom,
			MapModel.screenHeight);
			// Map y grows upward, so it is flipped against the screen height.
			graphics.drawLine(0, MapModel.screenHeight - MapModel.nearestY / MapModel.zoom,
					MapModel.screenWidth, MapModel.screenHeight - MapModel.nearestY / MapModel.zoom);
		}
		graphics.setColor(0x0000ff);
		graphics.drawLine(x / MapModel.zoom, 0, x / MapModel.zoom, MapModel.screenHeight);
		graphics.drawLine(0, MapModel.screenHeight - y / MapModel.zoom, MapModel.screenWidth, MapModel.screenHeight - y / MapModel.zoom);
		graphics.setColor(0x7f7fff);
		graphics.drawRect(x / MapModel.zoom - halfViewWidth,
				MapModel.screenHeight - y / MapModel.zoom - halfViewHeight, halfViewWidth * 2,
				halfViewHeight * 2);
		MapModel.viewX = x;
		MapModel.viewY = y;
		MapModel.zoom = zoom;
	}
}
