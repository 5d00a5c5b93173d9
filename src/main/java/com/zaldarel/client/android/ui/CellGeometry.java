/*
 * Maps relay servers to pixel positions on a 1280-wide map and turns each position into a square
 * rectangle centered on it. Positions live in a static table keyed by ServerEntry, built from an
 * uppercase country code and a region number with a null location. getCellRect first looks up the
 * entry as given, then retries with its location cleared, and otherwise falls back to a fixed
 * top-center cell. The cell side is fixed once, when the class loads.
 */
package com.zaldarel.client.android.ui;

import android.graphics.PointF;
import android.graphics.RectF;

import app.server.ServerEntry;
import com.zaldarel.client.android.ClientState;

import java.util.HashMap;
import java.util.Map;

/**
 * Places square relay cells on a 1280-wide canvas. Points are keyed by country and a region
 * number, with a fallback lookup that ignores the location.
 */
public class CellGeometry {

    /**
     * Matching depends on ServerEntry's equals and hashCode; every key is stored with a null
     * location so that the less-granular retry in getCellRect can hit it.
     */
    private static Map<ServerEntry, PointF> MAP_POINTS = new HashMap<ServerEntry, PointF>();

    /**
     * Read once at class initialization: 48 if ClientState.isRunning is already true then,
     * otherwise 64; later changes to that flag do not resize cells.
     */
    public static final float CELL_SIZE = ClientState.isRunning ? 48 : 64;

    static {
        // Keys use the uppercased CountryCode enum names, so lookups must build the country string
        // the same way to match; au, ca, in and us carry more than one region number, each with
        // its own point.
        MAP_POINTS.put(new ServerEntry(CountryCode.au.name().toUpperCase(),   6,   null),       new PointF(1143, 573));
        MAP_POINTS.put(new ServerEntry(CountryCode.au.name().toUpperCase(),   8,   null),       new PointF(1120, 595));
        MAP_POINTS.put(new ServerEntry(CountryCode.bh.name().toUpperCase(),   0,   null),       new PointF(787,  322));
        MAP_POINTS.put(new ServerEntry(CountryCode.br.name().toUpperCase(),   6,   null),       new PointF(435,  530));
        MAP_POINTS.put(new ServerEntry(CountryCode.ca.name().toUpperCase(),   4,   null),       new PointF(168,  212));
        MAP_POINTS.put(new ServerEntry(CountryCode.ca.name().toUpperCase(),   6,   null),       new PointF(324,  242));
        MAP_POINTS.put(new ServerEntry(CountryCode.de.name().toUpperCase(),   0,   null),       new PointF(646,  209));
        MAP_POINTS.put(new ServerEntry(CountryCode.es.name().toUpperCase(),   0,   null),       new PointF(591,  257));
        MAP_POINTS.put(new ServerEntry(CountryCode.fr.name().toUpperCase(),   0,   null),       new PointF(615,  215));
        MAP_POINTS.put(new ServerEntry(CountryCode.gb.name().toUpperCase(),   0,   null),       new PointF(604,  200));
        MAP_POINTS.put(new ServerEntry(CountryCode.hk.name().toUpperCase(),   0,   null),       new PointF(1010, 335));
        MAP_POINTS.put(new ServerEntry(CountryCode.id.name().toUpperCase(),   0,   null),       new PointF(984,  459));
        MAP_POINTS.put(new ServerEntry(CountryCode.ie.name().toUpperCase(),   0,   null),       new PointF(580,  193));
        MAP_POINTS.put(new ServerEntry(CountryCode.in.name().toUpperCase(),   4,   null),       new PointF(864,  350));
        MAP_POINTS.put(new ServerEntry(CountryCode.in.name().toUpperCase(),   8,   null),       new PointF(880,  375));
        MAP_POINTS.put(new ServerEntry(CountryCode.jp.name().toUpperCase(),   0,   null),       new PointF(1100, 280));
        MAP_POINTS.put(new ServerEntry(CountryCode.kr.name().toUpperCase(),   0,   null),       new PointF(1057, 270));
        MAP_POINTS.put(new ServerEntry(CountryCode.mx.name().toUpperCase(),   0,   null),       new PointF(254,  350));
        MAP_POINTS.put(new ServerEntry(CountryCode.my.name().toUpperCase(),   0,   null),       new PointF(965,  417));
        MAP_POINTS.put(new ServerEntry(CountryCode.nl.name().toUpperCase(),   0,   null),       new PointF(625,  198));
        MAP_POINTS.put(new ServerEntry(CountryCode.pl.name().toUpperCase(),   0,   null),       new PointF(688,  198));
        MAP_POINTS.put(new ServerEntry(CountryCode.se.name().toUpperCase(),   0,   null),       new PointF(670,  160));
        MAP_POINTS.put(new ServerEntry(CountryCode.sg.name().toUpperCase(),   0,   null),       new PointF(972,  424));
        MAP_POINTS.put(new ServerEntry(CountryCode.tw.name().toUpperCase(),   0,   null),       new PointF(1035, 330));

        MAP_POINTS.put(new ServerEntry(CountryCode.us.name().toUpperCase(),   7,   null),       new PointF(193,  290));
        MAP_POINTS.put(new ServerEntry(CountryCode.us.name().toUpperCase(),   4,   null),       new PointF(174,  267));
        MAP_POINTS.put(new ServerEntry(CountryCode.us.name().toUpperCase(),   1,   null),       new PointF(175,  235));
        MAP_POINTS.put(new ServerEntry(CountryCode.us.name().toUpperCase(),   6,   null),       new PointF(341,  254));

        MAP_POINTS.put(new ServerEntry(CountryCode.za.name().toUpperCase(),   0,   null),       new PointF(675,  580));
    }

    public static RectF getCellRect(final ServerEntry serverEntry) {

        PointF pt = MAP_POINTS.get(serverEntry);
        if (pt == null) { // Attempt another, less-granular, lookup
            final String backupLoc = serverEntry.getLocation();
            // The lookup reuses the caller's object: its location is set to null for the second
            // get and put back right after, so the caller sees it unchanged on return.
            serverEntry.setLocation(null);
            pt = MAP_POINTS.get(serverEntry);
            serverEntry.setLocation(backupLoc);
        }

        float cellSize = CELL_SIZE;
        if (pt != null) {
            // Example with CELL_SIZE 64: the point (1143, 573) gives the rect (1111, 541, 1175,
            // 605).
            return new RectF(pt.x - (cellSize / 2), pt.y - (cellSize / 2),
                    pt.x + (cellSize / 2), pt.y + (cellSize / 2));
        }
        else {
            // Unknown servers all share one cell centered at x 640, half the canvas width, and y
            // equal to the cell size; with 64 that is the rect (608, 32, 672, 96).
            return new RectF(   640.0F - (cellSize / 2),
                                cellSize - (cellSize / 2),
                                640.0F + (cellSize / 2),
                                cellSize + (cellSize / 2));
        }
    }

    /**
     * Returns the live static map, not a copy, so entries put through it change later getCellRect
     * results.
     */
    public static Map<ServerEntry, PointF> getMapPoints() {
        return MAP_POINTS;
    }

    /**
     * Always 64, independent of CELL_SIZE, so it differs from CELL_SIZE when the class loaded with
     * ClientState.isRunning true.
     */
    public static float getDefaultCellSize() {
        return 64;
    }

    /**
     * Centers a cell one and a half cells from the right edge and two thirds of a cell from the
     * top; with 64 the center is (1184, 42.67) and the rect (1152, 10.67, 1216, 74.67).
     */
    public static RectF getCornerRect() {
        float cellSize = CELL_SIZE;
        final PointF pt = new PointF(1280 - cellSize * 3 / 2f, cellSize * 2 / 3f);
        return new RectF(   pt.x - (cellSize / 2),
                pt.y - (cellSize / 2),
                pt.x + (cellSize / 2),
                pt.y + (cellSize / 2));
    }
}
