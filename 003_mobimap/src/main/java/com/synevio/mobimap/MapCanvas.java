package com.synevio.mobimap;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class MapCanvas extends FullCanvas {
    msrt midlet;

    public MapCanvas(msrt midlet) {
        this.midlet = midlet;
    }

    protected void keyPressed(int key) {
        boolean repaint = true;
        int act = getGameAction(key);
        int num = key - Canvas.KEY_NUM0;
        switch (act) {
            case UP:
                // Y grows upward here: UP increases scrollY, and the axes below are drawn at
                // canvasHeight minus y.
                if (MapData.scrollY < MapData.maxY) {
                    MapData.scrollY += panStep;
                }
                break;
            case DOWN:
                if (MapData.scrollY > 0) {
                    MapData.scrollY -= panStep;
                }
                break;
            case LEFT:
                if (MapData.scrollX > 0) {
                    MapData.scrollX -= panStep;
                }
                break;
            case RIGHT:
                if (MapData.scrollX < MapData.maxX) {
                    MapData.scrollX += panStep;
                }
                break;
            case FIRE:
                if (MapData.hasTarget > 0) {
                    MapData.scrollX = MapData.targetX;
                    MapData.scrollY = MapData.targetY;
                }
                break;
            default:
                // Any other key leaves the overview and returns to the map view without repainting
                // this canvas.
                midlet.display.setCurrent(midlet.mapView);
                repaint = false;
        }
        if (repaint) {
            repaint();
        }
    }

    private static int panStep;

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, MapData.canvasWidth, MapData.canvasHeight);
        MapData.shiftX = 0;
        MapData.shiftY = 0;
        MapData.cachedMaxX = MapData.maxX;
        MapData.cachedMaxY = MapData.maxY;
        // The scroll position and scale are saved, replaced by an overview view for drawing, and
        // restored at the end; any early exit before that leaves the map view zoomed out.
        int oldX = MapData.scrollX, oldY = MapData.scrollY, oldScale = MapData.scale;
        MapData.scrollX = 0;
        MapData.scrollY = 0;
        // Scale is the larger of the two whole-map-to-screen ratios, so the full map fits in both
        // directions; the divisions truncate, so a map smaller than the canvas gives 0 and the
        // divisions below then throw.
        MapData.scale = Math.max(MapData.maxX/MapData.canvasWidth, MapData.maxY/MapData.canvasHeight);
        // Pan step equals three overview pixels in map units, e.g. scale 40 gives 120; it is set
        // only by paint, so keys pressed before the first paint pan by 0.
        panStep = 3*MapData.scale;
        midlet.mapView.draw(g, MapData.layerTiles[1], MapData.layerX[1], MapData.layerY[1]);
        // target axes
        if (MapData.hasTarget > 0) {
            g.setColor(0x00ff00);
            g.drawLine(MapData.targetX/MapData.scale, 0,
                    MapData.targetX/MapData.scale, MapData.canvasHeight);
            g.drawLine(0, MapData.canvasHeight - MapData.targetY/MapData.scale,
                    MapData.canvasWidth, MapData.canvasHeight - MapData.targetY/MapData.scale);
        }
        // view position axes
        g.setColor(0x0000ff);
        // Blue axes mark the saved view position, converted to overview pixels.
        g.drawLine(oldX/MapData.scale, 0, oldX/MapData.scale, MapData.canvasHeight);
        g.drawLine(0, MapData.canvasHeight - oldY/MapData.scale,
                MapData.canvasWidth, MapData.canvasHeight - oldY/MapData.scale);

        MapData.scrollX = oldX;
        MapData.scrollY = oldY;
        MapData.scale = oldScale;
    }
}
