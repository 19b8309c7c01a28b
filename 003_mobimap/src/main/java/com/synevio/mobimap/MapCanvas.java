/*
 * Shows a whole-map overview screen. paint widens the shared MapData view to the full map, picks a
 * scale that fits it on screen, and draws the layer-1 polylines with crosshairs for the selected
 * target (green) and the saved view position (blue), then restores the view. Direction keys pan
 * that saved position by panStep, FIRE jumps it to the target, and any other key returns to
 * midlet.mapView.
 */
package com.synevio.mobimap;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class MapCanvas extends FullCanvas {
    msrt midlet;

    public MapCanvas(msrt midlet) {
        this.midlet = midlet;
    }

    /**
     * Each bound is checked before the step is applied, so the position can end up to panStep - 1
     * beyond 0 or the map size.
     */
    protected void keyPressed(int key) {
        boolean repaint = true;
        int act = getGameAction(key);
        int num = key - Canvas.KEY_NUM0;
        switch (act) {
            case UP:
                // Y grows upward here: UP increases viewY, and the axes below are drawn at
                // screenHeight minus y.
                if (MapData.viewY < MapData.mapHeight) {
                    MapData.viewY += panStep;
                }
                break;
            case DOWN:
                if (MapData.viewY > 0) {
                    MapData.viewY -= panStep;
                }
                break;
            case LEFT:
                if (MapData.viewX > 0) {
                    MapData.viewX -= panStep;
                }
                break;
            case RIGHT:
                if (MapData.viewX < MapData.mapWidth) {
                    MapData.viewX += panStep;
                }
                break;
            case FIRE:
                // Jumps only when a target exists, which is when selectedKind is above zero.
                if (MapData.selectedKind > 0) {
                    MapData.viewX = MapData.selectedX;
                    MapData.viewY = MapData.selectedY;
                }
                break;
            // Keys that are not one of the four directions or FIRE leave for mapView without
            // repainting this canvas.
            default:
                midlet.display.setCurrent(midlet.mapView);
                repaint = false;
        }
        if (repaint) {
            repaint();
        }
    }

    /**
     * Pan distance in map units, three overview pixels at the last painted scale; zero until the
     * first paint.
     */
    private static int panStep;

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, MapData.screenWidth, MapData.screenHeight);
        // drawPolylines reads these shared view fields. The bounds stay at the full map
        // afterwards, while viewX, viewY and zoomScale are restored at the end.
        MapData.viewLeft = 0;
        MapData.viewTop = 0;
        MapData.viewRight = MapData.mapWidth;
        MapData.viewBottom = MapData.mapHeight;
        int oldX = MapData.viewX, oldY = MapData.viewY, oldScale = MapData.zoomScale;
        MapData.viewX = 0;
        MapData.viewY = 0;
        // Scale is the larger of the two whole-map-to-screen ratios, rounded up so the full map fits
        // in both directions; a map smaller than the canvas gives 1.
        MapData.zoomScale = Math.max((MapData.mapWidth + MapData.screenWidth - 1)/MapData.screenWidth, (MapData.mapHeight + MapData.screenHeight - 1)/MapData.screenHeight);
        // Example: a 1000 x 500 map on a 128 x 160 screen gives max(1127/128, 659/160) = max(8, 4)
        // = 8, so panStep is 24 map units.
        panStep = 3*MapData.zoomScale;
        midlet.mapView.drawPolylines(g, MapData.polylineData[1], MapData.polylineLengths[1], MapData.polylineCounts[1]);
        // target axes
        if (MapData.selectedKind > 0) {
            g.setColor(0x00ff00);
            g.drawLine(MapData.selectedX/MapData.zoomScale, 0,
                    MapData.selectedX/MapData.zoomScale, MapData.screenHeight);
            g.drawLine(0, MapData.screenHeight - MapData.selectedY/MapData.zoomScale,
                    MapData.screenWidth, MapData.screenHeight - MapData.selectedY/MapData.zoomScale);
        }
        // view position axes
        g.setColor(0x0000ff);
        g.drawLine(oldX/MapData.zoomScale, 0, oldX/MapData.zoomScale, MapData.screenHeight);
        g.drawLine(0, MapData.screenHeight - oldY/MapData.zoomScale,
                MapData.screenWidth, MapData.screenHeight - oldY/MapData.zoomScale);

        // Restoring lets mapView resume at the panned position with its own zoom.
        MapData.viewX = oldX;
        MapData.viewY = oldY;
        MapData.zoomScale = oldScale;
    }
}
