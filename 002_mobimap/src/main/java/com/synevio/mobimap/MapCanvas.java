/*
 * Draws an overview of the whole map on a full-screen canvas, and lets the keypad move or zoom the
 * main map view before going back to it. All map state lives in static fields of MapCanvas2, which
 * the main map canvas shares. keyPressed shifts the stored origin or zoom. paint swaps in an
 * origin and zoom that fit the whole map, draws through toScreenX/toScreenY, then restores the
 * saved values. The map layers are rendered once into a cached image, and later paints draw only
 * the markers on top of it.
 */
package com.synevio.mobimap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCanvas extends Canvas {

    msrt midlet;
    /**
     * Distance in world units moved per arrow key. paint sets it to four overview pixels, so it
     * stays 0 until the first paint.
     */
    private static int step;
    /**
     * Built on the first paint and reused afterwards, so the map layers are drawn into it only
     * once.
     */
    private Image mapImage;

    public MapCanvas(msrt midlet) {
        this.midlet = midlet;
        mapImage = null;
        setFullScreenMode(true);
    }

    protected final void keyPressed(int keyCode) {
        boolean needsUpdate = true;
        int action = getGameAction(keyCode);
        // Offset from KEY_NUM0 so the digit keys become 0 to 9; it is only used for keys that have
        // no game action.
        int key = keyCode - KEY_NUM0;
        switch (action) {
            case LEFT: {
                if (MapCanvas2.centerX > 0) {
                    MapCanvas2.centerX -= step;
                }
                break;
            }
            case RIGHT: {
                if (MapCanvas2.centerX < MapCanvas2.mapWidth) {
                    MapCanvas2.centerX += step;
                }
                break;
            }
            // UP increases centerY because toScreenY places larger world y higher on the screen.
            case UP: {
                if (MapCanvas2.centerY < MapCanvas2.mapHeight) {
                    MapCanvas2.centerY += step;
                }
                break;
            }
            case DOWN: {
                if (MapCanvas2.centerY > 0) {
                    MapCanvas2.centerY -= step;
                }
                break;
            }
            case FIRE:
                midlet.display.setCurrent(midlet.mapCanvas);
                needsUpdate = false;
                break;
            default:
                {
                    switch(key) {
                        // Key 7 moves the view to the hover point, but only while something is
                        // selected.
                        case 7:
                        if (MapCanvas2.selectedKind > 0) {
                            MapCanvas2.centerX = MapCanvas2.hoverX;
                            MapCanvas2.centerY = MapCanvas2.hoverY;
                        }
                        break;
                        case 1:
                        MapCanvas2.zoomOut();
                        break;
                        case 3:
                        MapCanvas2.zoomIn();
                        break;
                        // Any other key leaves the overview without a repaint, as FIRE does.
                        default:
                        midlet.display.setCurrent(midlet.mapCanvas);
                        needsUpdate = false;
                    }
                }
        }
        if (needsUpdate) {
            repaint();
        }
    }

    public final void paint(Graphics g) {
        MapCanvas2.viewMinX = 0;
        MapCanvas2.viewMinY = 0;
        MapCanvas2.viewMaxX = MapCanvas2.mapWidth;
        MapCanvas2.viewMaxY = MapCanvas2.mapHeight;
        int tmpOffX = MapCanvas2.centerX;
        int tmpOffY = MapCanvas2.centerY;
        int tmpZoom = MapCanvas2.zoom;
        // Half the main view's size in world units, taken with the saved main zoom before it is
        // overwritten; divided by the overview zoom below, it becomes the half-size of the
        // viewport rectangle in overview pixels.
        int tmpSX = MapCanvas2.halfWidth * MapCanvas2.zoom;
        int tmpSY = MapCanvas2.halfHeight * MapCanvas2.zoom;
        // Ceiling division picks the smallest whole zoom at which the map fits both ways; e.g. a
        // 1000×800 map on a 240×320 view gives max(1239/240, 1119/320) = max(5, 3) = 5.
        MapCanvas2.zoom = Math.max((MapCanvas2.mapWidth + MapCanvas2.viewWidth - 1) / MapCanvas2.viewWidth, (MapCanvas2.mapHeight + MapCanvas2.viewHeight - 1) / MapCanvas2.viewHeight);
        // centerX/centerY act as the world coordinates of the left and bottom screen edges (see
        // toScreenX/Y), so this centres the map; e.g. with halfWidth 120 and the numbers above,
        // 500 − 120·5 = −100.
        MapCanvas2.centerX = MapCanvas2.mapWidth / 2 - MapCanvas2.halfWidth * MapCanvas2.zoom;
        MapCanvas2.centerY = MapCanvas2.mapHeight / 2 - MapCanvas2.halfHeight * MapCanvas2.zoom;
        step = MapCanvas2.zoom * 4;
        tmpSX /= MapCanvas2.zoom;
        tmpSY /= MapCanvas2.zoom;
        if (mapImage == null) {
            mapImage = Image.createImage(MapCanvas2.viewWidth, MapCanvas2.viewHeight);
            g.setColor(0xffffff);
            g.fillRect(0, 0, MapCanvas2.viewWidth, MapCanvas2.viewHeight);
            midlet.mapCanvas.drawPolylines(mapImage.getGraphics(), MapCanvas2.polylineData[1], MapCanvas2.polylineLengths[1], MapCanvas2.polylineCounts[1]);
            midlet.mapCanvas.drawSegments(mapImage.getGraphics(), true, 1);
        }
        g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (MapCanvas2.selectedKind > 0) {
            g.setColor(0x00ff00);
            g.drawLine(toScreenX(MapCanvas2.hoverX), 0, toScreenX(MapCanvas2.hoverX), MapCanvas2.viewHeight);
            g.drawLine(0, toScreenY(MapCanvas2.hoverY), MapCanvas2.viewWidth, toScreenY(MapCanvas2.hoverY));
        }
        g.setColor(0x0000ff);
        // The blue cross marks the saved main-view origin, and the rectangle drawn around it has
        // half-size tmpSX by tmpSY.
        g.drawLine(toScreenX(tmpOffX), 0, toScreenX(tmpOffX), MapCanvas2.viewHeight);
        g.drawLine(0, toScreenY(tmpOffY), MapCanvas2.viewWidth, toScreenY(tmpOffY));
        g.setColor(0x7f7fff);
        g.drawRect(toScreenX(tmpOffX) - tmpSX, toScreenY(tmpOffY) - tmpSY, tmpSX * 2, tmpSY * 2);
        midlet.pointList.paintPoints(g);
        // Restores the main canvas's own origin and zoom; without this it would keep the overview
        // values.
        MapCanvas2.centerX = tmpOffX;
        MapCanvas2.centerY = tmpOffY;
        MapCanvas2.zoom = tmpZoom;
    }

    final static int toScreenX(int worldX) {
        return (worldX - MapCanvas2.centerX) / MapCanvas2.zoom;
    }

    final static int toScreenY(int worldY) {
        // Flips y, because world y grows upwards while screen y grows downwards; e.g. viewHeight
        // 320, worldY − centerY = 300 and zoom 5 give 320 − 60 = 260.
        return MapCanvas2.viewHeight - (worldY - MapCanvas2.centerY) / MapCanvas2.zoom;
    }
}
