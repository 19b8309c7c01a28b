package com.synevio.mobimap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCanvas extends Canvas {

    msrt midlet;
    private static int step;
    private Image mapImage;

    public MapCanvas(msrt midlet) {
        this.midlet = midlet;
        mapImage = null;
        setFullScreenMode(true);
    }

    protected final void keyPressed(int keyCode) {
        boolean needsUpdate = true;
        int action = getGameAction(keyCode);
        int key = keyCode - 48;
        switch (action) {
            case LEFT: {
                if (MapCanvas2.offsetX > 0) {
                    MapCanvas2.offsetX -= step;
                }
                break;
            }
            case RIGHT: {
                if (MapCanvas2.offsetX < MapCanvas2.viewW) {
                    MapCanvas2.offsetX += step;
                }
                break;
            }
            case UP: {
                if (MapCanvas2.offsetY < MapCanvas2.viewH) {
                    MapCanvas2.offsetY += step;
                }
                break;
            }
            case DOWN: {
                if (MapCanvas2.offsetY > 0) {
                    MapCanvas2.offsetY -= step;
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
                        case 7:
                        if (MapCanvas2.markerCount > 0) {
                            MapCanvas2.offsetX = MapCanvas2.markerX;
                            MapCanvas2.offsetY = MapCanvas2.markerY;
                        }
                        break;
                        case 1:
                        MapCanvas2.markPosition();
                        break;
                        case 3:
                        MapCanvas2.removeMarker();
                        break;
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
        MapCanvas2.clipX = 0;
        MapCanvas2.clipY = 0;
        MapCanvas2.savedViewW = MapCanvas2.viewW;
        MapCanvas2.savedViewH = MapCanvas2.viewH;
        int tmpOffX = MapCanvas2.offsetX;
        int tmpOffY = MapCanvas2.offsetY;
        int tmpZoom = MapCanvas2.zoom;
        int tmpSX = MapCanvas2.logicalX * MapCanvas2.zoom;
        int tmpSY = MapCanvas2.logicalY * MapCanvas2.zoom;
        MapCanvas2.zoom = Math.max(MapCanvas2.viewW / MapCanvas2.imgW, MapCanvas2.viewH / MapCanvas2.imgH);
        MapCanvas2.offsetX = MapCanvas2.viewW / 2 - MapCanvas2.logicalX * MapCanvas2.zoom;
        MapCanvas2.offsetY = MapCanvas2.viewH / 2 - MapCanvas2.logicalY * MapCanvas2.zoom;
        step = MapCanvas2.zoom * 4;
        tmpSX /= MapCanvas2.zoom;
        tmpSY /= MapCanvas2.zoom;
        if (mapImage == null) {
            mapImage = Image.createImage(MapCanvas2.imgW, MapCanvas2.imgH);
            g.setColor(0xffffff);
            g.fillRect(0, 0, MapCanvas2.imgW, MapCanvas2.imgH);
            midlet.mapCanvas.drawLevel(mapImage.getGraphics(), MapCanvas2.originX[1], MapCanvas2.originY[1], MapCanvas2.scale[1]);
            midlet.mapCanvas.drawLevelOverlay(mapImage.getGraphics(), true, 1);
        }
        g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (MapCanvas2.markerCount > 0) {
            g.setColor(0x00ff00);
            g.drawLine(toScreenX(MapCanvas2.markerX), 0, toScreenX(MapCanvas2.markerX), MapCanvas2.imgH);
            g.drawLine(0, toScreenY(MapCanvas2.markerY), MapCanvas2.imgW, toScreenY(MapCanvas2.markerY));
        }
        g.setColor(0x0000ff);
        g.drawLine(toScreenX(tmpOffX), 0, toScreenX(tmpOffX), MapCanvas2.imgH);
        g.drawLine(0, toScreenY(tmpOffY), MapCanvas2.imgW, toScreenY(tmpOffY));
        g.setColor(0x7f7fff);
        g.drawRect(toScreenX(tmpOffX) - tmpSX, toScreenY(tmpOffY) - tmpSY, tmpSX * 2, tmpSY * 2);
        midlet.settingsController.paintPoints(g);
        MapCanvas2.offsetX = tmpOffX;
        MapCanvas2.offsetY = tmpOffY;
        MapCanvas2.zoom = tmpZoom;
    }

    final static int toScreenX(int worldX) {
        return (worldX - MapCanvas2.offsetX) / MapCanvas2.zoom;
    }

    final static int toScreenY(int worldY) {
        return MapCanvas2.imgH - (worldY - MapCanvas2.offsetY) / MapCanvas2.zoom;
    }
}
