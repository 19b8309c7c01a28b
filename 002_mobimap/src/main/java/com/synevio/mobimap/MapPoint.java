/*
 * Places a point on the map and draws it. The constructor converts raw latitude and longitude into
 * map coordinates using the shared reference values and scale in MapCanvas2, and hides any point
 * that falls outside the map. draw then converts those map coordinates to screen pixels and
 * renders a radius circle when it is large enough, a dot, a label with an optional time, and a
 * selection arrow.
 */
package com.synevio.mobimap;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public final class MapPoint
{
	int mapX;
	int mapY;
	short radius;
	int timestamp;
	String label;
	int color;
	boolean visible;

	public MapPoint( int rawLat, int rawLon, short radius, int timestamp,
			boolean visible, String label, int color )
	{
		this.visible = true;
		// The longitude is scaled by geoReference[0] per 100000 raw units, offset by
		// geoReference[2] and divided by metersPerPixel; a result outside the map width is reset
		// to 0 and hides the point.
		mapX = (int)( ( rawLon * MapCanvas2.geoReference[0] / 100000L
				+ MapCanvas2.geoReference[2] ) / MapCanvas2.metersPerPixel );
		if( mapX < 0 || mapX >= MapCanvas2.mapWidth )
		{
			mapX = 0;
			this.visible = false;
		}
		mapY = (int)( ( rawLat * MapCanvas2.geoReference[4] / 100000L
				+ MapCanvas2.geoReference[5] ) / MapCanvas2.metersPerPixel );
		if( mapY < 0 || mapY >= MapCanvas2.mapHeight )
		{
			mapY = 0;
			this.visible = false;
		}
		this.radius = radius;
		this.timestamp = timestamp;
		this.label = label;
		this.color = color;
	}

	public final void draw( Graphics g, MapCanvas2 canvas, boolean showTime )
	{
		int lightColor = ( color + 0x2fffffd ) >> 2;
		g.setColor( lightColor );
		int px = MapCanvas2.toPixelX( mapX );
		int py = MapCanvas2.toPixelY( mapY );
		// The radius is divided by the zoom, and small circles are skipped: a radius of 40 at zoom
		// 8 gives 5, which draws nothing.
		int rad = radius / MapCanvas2.zoom;
		if( rad > 5 )
		{
			g.drawArc( px - rad, py - rad, rad << 1, rad << 1, 0, 360 );
		}
		String txt = label;
		if( showTime )
		{
			Calendar cal = Calendar.getInstance();
			// Timestamp is in seconds. The hour of day and minute are added as "{hh:mm}".
			cal.setTime( new Date( timestamp * 1000L ) );
			int hour = cal.get( Calendar.HOUR_OF_DAY );
			int min = cal.get( Calendar.MINUTE );
			txt = new StringBuffer().append( txt ).append( " {" )
					.append( hour < 10 ? "0" : "" ).append( hour )
		.append( ':' ).append( min < 10 ? "0" : "" )
					.append( min ).append( '}' )
					.toString();
		}
		g.setColor( color );
		g.fillArc( px - 2, py - 2, 4, 4, 0, 360 );
		g.drawString( txt, px, py, Graphics.BOTTOM | Graphics.LEFT );
		// The arrow is given map coordinates, not the pixel position computed above.
		canvas.drawSelectionArrow( g, mapX, mapY, color, txt.toCharArray() );
	}
}
