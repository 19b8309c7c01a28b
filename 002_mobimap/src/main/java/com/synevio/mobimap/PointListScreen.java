/*
 * Keeps the points received from the server, lists them for the user and draws them on the map.
 * readPoints appends each new batch to the vector and records where the batch starts in
 * firstIndex. The list, the zoom-to-all bounds and the unfiltered paint use only that latest
 * batch. The List is dropped on every new batch and rebuilt by showList, so list index i matches
 * points index firstIndex + i. selectedName, set by the "only this" command, limits painting to
 * points with that exact label across all batches.
 */
package com.synevio.mobimap;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class PointListScreen implements CommandListener {

    private msrt midlet;
    private Vector points;
    /**
     * Index of the first point of the latest batch; earlier points stay in the vector.
     */
    private int firstIndex = 0;
    private List list;
    private Command onlyThisCommand;
    private Command showAllCommand;
    /**
     * Null means every point of the latest batch is painted.
     */
    private String selectedName;
    private Displayable previous;

    public PointListScreen(msrt midlet) {
        this.midlet = midlet;
        points = new Vector(20);
        onlyThisCommand = new Command(midlet.localeStrings[104], Command.SCREEN, 6);
        showAllCommand = new Command(midlet.localeStrings[105], Command.SCREEN, 7);
    }

    final void showPointsLayer() {
        // Layer −7 gates all point painting in paintPoints.
        MapCanvas2.setLayerEnabled(-7, true);
    }

    final void showList(Displayable returnTo) {
        previous = returnTo;
        if (points.isEmpty()) {
            midlet.showMessageById(11, 102);
            return;
        }
        // Built once per batch, because readPoints resets list to null.
        if (list == null) {
            list = new List(midlet.localeStrings[101], javax.microedition.lcdui.List.IMPLICIT);
            list.setCommandListener(this);
            list.addCommand(midlet.okCommand);
            list.addCommand(midlet.returnCommand);
            list.addCommand(midlet.routeHereCommand);
            list.addCommand(midlet.setStartCommand);
            list.addCommand(onlyThisCommand);
            list.addCommand(showAllCommand);
            for (int i = firstIndex; i < points.size(); i++) {
                MapPoint point = (MapPoint) points.elementAt(i);
                list.append(point.label, null);
            }
        }
        midlet.display.setCurrent(list);
    }

    final void zoomToPoints() {
        if (points.isEmpty()) {
            midlet.showMessageById(11, 102);
            return;
        }
        selectedName = null;
        // x1/y1 grow to the largest point-plus-radius and x2/y2 shrink to the smallest
        // point-minus-radius; e.g. (100,200,r10) and (300,50,r5) give setViewport(90, 45, 305,
        // 210, …).
        int x1 = 0;
        int y1 = 0;
        int x2 = 65535;
        int y2 = 65535;
        MapPoint mp = null;
        for (int i = firstIndex; i < points.size(); i++) {
            mp = (MapPoint) points.elementAt(i);
            x1 = Math.max(x1, mp.mapX + mp.radius);
            y1 = Math.max(y1, mp.mapY + mp.radius);
            x2 = Math.min(x2, mp.mapX - mp.radius);
            y2 = Math.min(y2, mp.mapY - mp.radius);
        }
        midlet.mapCanvas.setViewport(x2, y2, x1, y1, 5, true);
        midlet.display.setCurrent(midlet.mapCanvas);
    }

    public final void commandAction(Command command, Displayable currentDisplay) {
        boolean returnToMap = false;
        if (command == List.SELECT_COMMAND) {
            int index = list.getSelectedIndex();
            // List positions start at the latest batch, hence firstIndex + index.
            MapPoint mp = (MapPoint) points.elementAt(firstIndex + index);
            int x = mp.mapX;
            int y = mp.mapY;
            short radius = mp.radius;
            // The viewport spans the radius on each side horizontally, with zero height at y.
            midlet.mapCanvas.setViewport(x - radius, y, x + radius, y, 5, true);
            midlet.display.setCurrent(midlet.mapCanvas);
            showPointsLayer();
        } else if (command == midlet.routeHereCommand) {
            int index = list.getSelectedIndex();
            MapPoint mp = (MapPoint) points.elementAt(firstIndex + index);
            int result;
            // A non-zero result is an error: 1 shows message 87 and any other value shows 9; zero
            // returns to the map.
            if ((result = RoutePlanner.findNamedRoute(mp.mapX, mp.mapY, mp.label, false, false)) != 0) {
                midlet.showMessageById(11, result == 1 ? 87 : 9);
            } else {
                returnToMap = true;
            }
        } else if (command == midlet.setStartCommand) {
            int index = list.getSelectedIndex();
            MapPoint mp = (MapPoint) points.elementAt(firstIndex + index);
            RoutePlanner.selectNearestStart(mp.mapX, mp.mapY);
            returnToMap = true;
        } else if (command == onlyThisCommand) {
            int index = list.getSelectedIndex();
            MapPoint mp = (MapPoint) points.elementAt(firstIndex + index);
            selectedName = mp.label;
            showPointsLayer();
            returnToMap = true;
        } else if (command == showAllCommand) {
            selectedName = null;
            // zoomToPoints shows the map itself, so returnToMap stays false.
            zoomToPoints();
        } else if (command == midlet.returnCommand) {
            midlet.display.setCurrent(previous);
        } else
        {
            // OK and any other command simply go back to the map.
            returnToMap = true;
        }
        if (returnToMap) {
            midlet.display.setCurrent(midlet.mapCanvas);
        }
    }

    final void readPoints(DataInputStream dataIn) {
        // New points are appended after the current ones, and the old list is dropped so showList
        // rebuilds it for this batch.
        firstIndex = points.size();
        list = null;
        try {
            // Each record holds int lat, int lon, short radius, int time, short hidden flag and
            // short char count, followed by two bytes per char.
            short cnt = dataIn.readShort();
            while (cnt > 0) {
                int lat = dataIn.readInt();
                int lon = dataIn.readInt();
                short radius = dataIn.readShort();
                int time = dataIn.readInt();
                short hidden = dataIn.readShort();
                short len = dataIn.readShort();
                if (len < 0) {
                    throw new IOException();
                }
                byte[] name = new byte[len << 1];
                dataIn.readFully(name);
                char[] chars;
                DataUtil.unpackChars(chars = new char[len], name, len);
                // Hidden points (flag 1) get a different colour, and only points whose MapPoint
                // reports visible are kept.
                int color = hidden == 1 ? 0x3030f0 : 0x404090;
                MapPoint mp = new MapPoint(lat, lon, radius, time, hidden == 1, new String(chars), color);
                if (mp.visible) {
                    points.addElement(mp);
                }
                cnt--;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void paintPoints(Graphics g) {
        // With no name filter the latest batch is drawn unhighlighted; with one, every point with
        // that exact label is drawn highlighted.
        if (selectedName == null) {
            for (int i = firstIndex; i < points.size(); i++) {
                if (MapCanvas2.isLayerEnabled(-7)) {
                    ((MapPoint) points.elementAt(i)).draw(g, midlet.mapCanvas, false);
                }
            }
        } else {
            for (Enumeration e = points.elements(); e.hasMoreElements();) {
                MapPoint mp = (MapPoint) e.nextElement();
                if (mp.label.compareTo(selectedName) == 0 && MapCanvas2.isLayerEnabled(-7)) {
                    mp.draw(g, midlet.mapCanvas, true);
                }
            }
        }
    }
}
