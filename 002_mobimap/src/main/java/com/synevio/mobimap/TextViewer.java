/*
 * A scrolling text browser with links. Content comes from a packed resource, from a URL handed to
 * the midlet to load, or from a char array. wrapText breaks it into the lines Vector and turns
 * each ^target^ into a single '^' marker, storing the target, line and column in three parallel
 * vectors. paint reads the markup: ` followed by six hex digits sets the fill colour, '}' resets
 * it to white, and '^' highlights a link. Keys scroll the view and move the link selection.
 * navigate pushes each page onto history, and Back pops it. resetLists must run before wrapText,
 * which only appends.
 */
package com.synevio.mobimap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class TextViewer extends Canvas implements CommandListener
{
	msrt midlet;
	String url;
	Vector lines;
	/**
	 * linkTargets, linkLines and linkColumns share one index per link; selectedLink is -1 when no
	 * link is selected.
	 */
	Vector linkTargets;
	Vector linkLines;
	Vector linkColumns;
	char text[];
	int width;
	int height;
	int marginX;
	int wrapWidth;
	int topOffset;
	int visibleLines;
	int maxScroll;
	int thumbHeight;
	int thumbY;
	boolean fromResource;
	int scrollTop;
	int selectedLink;
	Vector history;
	Command exitCommand;
	Command backCommand;
	Command openCommand;
	GlyphFont font;

	public TextViewer( msrt midlet )
	{
		this.midlet = midlet;
		exitCommand = new Command( msrt.localeStrings[108], Command.CANCEL, 1 );
		openCommand = new Command( msrt.localeStrings[112], Command.OK, 1 );
		backCommand = midlet.returnCommand;
		addCommand( exitCommand );
		setCommandListener( this );
		font = new GlyphFont( "mhg", "mm", 5 );
		width = getWidth();
		height = getHeight();
		marginX = 4;
		// The 14 pixels subtracted from the width leave room for the left margin and the scrollbar
		// strip at the right edge.
		wrapWidth = width - 14;
		topOffset = 12;
		visibleLines = height / font.getHeight();
	}

	private void resetLists()
	{
		lines = new Vector( 40 );
		linkTargets = new Vector( 20 );
		linkLines = new Vector( 20 );
		linkColumns = new Vector( 20 );
		scrollTop = 0;
		selectedLink = -1;
	}

	final void openResource( String resDesc )
	{
		history = new Vector( 10 );
		fromResource = true;
		navigate( resDesc );
	}

	final void openUrl( String url )
	{
		history = new Vector( 10 );
		fromResource = false;
		navigate( url );
	}

	final void setContent( char text[] )
	{
		history = new Vector( 10 );
		removeCommand( backCommand );
		this.text = text;
		resetLists();
		wrapText();
	}

	/**
	 * The header length is read but not used. Only encoding 1 replaces the text; for example, a
	 * count of 3 reads 6 packed bytes into 4 chars. The last char is a space, so wrapText flushes
	 * the final word. A negative count throws.
	 */
	final void loadContent( DataInputStream dis )
			throws IOException
	{
		Object obj = null;
		short hdrLen = dis.readShort();
		short encoding = dis.readShort();
		if( encoding == 1 )
		{
			short numChars = dis.readShort();
			if( numChars < 0 )
			{
				throw new IOException();
			}
			byte packed[] = new byte[ numChars << 1 ];
			text = new char[ numChars + 1 ];
			dis.readFully( packed );
			DataUtil.unpackChars( text, packed, numChars );
			text[ numChars ] = ' ';
			wrapText();
		}
		repaint();
	}

	final void loadResource( String resName )
	{
		// Any failure, including a missing resource, is swallowed, which leaves the lists as reset
		// and the view blank.
		try
		{
			InputStream is = getClass().getResourceAsStream( resName );
			DataInputStream dis = new DataInputStream( is );
			loadContent( dis );
			dis.close();
		}
		catch( Exception exception )
		{
		}
		repaint();
	}

	final void navigate( String url )
	{
		resetLists();
		if( fromResource )
		{
			loadResource( url );
			history.addElement( url );
		}
		else
		{
			if( !url.startsWith( "http://" ) && this.url != null )
			{
				int slash = this.url.indexOf( 47, 7 );
				url = ( slash < 0 ? this.url : this.url.substring( 0, slash ) ) + url;
			}
			this.url = url;
			midlet.startOperation( 8 );
			midlet.session.setReturnScreen( this );
			midlet.session.returnToMenu = false;
			history.addElement( this.url );
		}
		// Back is offered only when there is a previous page, which commandAction relies on.
		if( history.size() > 1 )
		{
			addCommand( backCommand );
		}
		else
		{
			removeCommand( backCommand );
		}
	}

	public final void paint( Graphics g )
	{
		width = getWidth();
		height = getHeight();
		visibleLines = height / font.getHeight();
		maxScroll = lines.size() - visibleLines;
		if( maxScroll < 0 )
		{
			maxScroll = 0;
		}
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, width, height );
		int nLines;
		// With no lines, paint stops early, so openCommand and the scrollbar are left as they
		// were.
		if( ( nLines = lines.size() ) == 0 )
		{
			return;
		}
		int py = topOffset;
		int linkX = 0xffffff;
		if( selectedLink >= 0 )
		{
			linkX = ( (Integer)linkColumns.elementAt( selectedLink ) )
					.intValue();
		}
		int linkY = 0xffffff;
		if( selectedLink >= 0 )
		{
			linkY = ( (Integer)linkLines.elementAt( selectedLink ) )
					.intValue();
		}
		// 0: before the selected link, 1: reached it, 2: drawn, 3: link is above the view
		int mode = linkY < scrollTop ? 3 : 0;
		for(
				int i = scrollTop;
				i < nLines
						&& i < scrollTop + visibleLines;
				i++ )
		{
			String line = (String)lines.elementAt( i );
			int px = marginX;
			for( int j = 0; j < line.length(); j++ )
			{
				char ch = line.charAt( j );
				int color = -1;
				if( mode == 0
						&& ( i > linkY || i == linkY
								&& j >= linkX ) )
				{
					mode = 1;
				}
				switch( ch )
				{
				case '`':
					// A colour code is six hex digits right after the backtick; it sets the fill
					// drawn behind the following glyphs.
					String cls = line.substring( j + 1, j + 7 );
					color = Integer.parseInt( cls, 16 );
					j += 6;
					break;

				case '}':
					color = 0xffffff;
					break;

				case '^':
					if( mode == 1 )
					{
						color = 0x9fefdf;
						mode = 2;
					}
					else
					{
						color = 0xdfffff;
					}
					break;

				default:
					int w = font.getAdvance( ch );
					g.fillRect( px, py - 10, w,
							font.getHeight() );
					if( ch != ' ' )
					{
						font.drawChar( g, ch, px, py );
					}
					px += w;
					break;
				}
				if( color >= 0 )
				{
					g.setColor( color );
				}
			}

			py += font.getHeight();
		}

		if( mode == 2 )
		{
			addCommand( openCommand );
		}
		else
		{
			removeCommand( openCommand );
		}
		g.setColor( 0xbfbfbf );
		g.drawRect( width - 5, -1, width - 1, height );
		int scrollHeight = nLines * font.getHeight();
		if( scrollHeight < height )
		{
			scrollHeight = height;
		}
		// The thumb is scaled to the share of the text in view: a height of 200 over 40 lines of
		// 10 pixels gives a thumb of 100, and scrollTop 10 places it at 50.
		thumbHeight = ( height * height ) / scrollHeight;
		thumbY = ( scrollTop * height ) / nLines;
		g.fillRect( width - 4, thumbY, width - 2, thumbHeight );
		g.setColor( 0xffffff );
		g.drawLine( width - 4, thumbY + thumbHeight / 2, width - 2,
				thumbY + thumbHeight / 2 );
	}

	protected final void keyPressed( int key )
	{
		int action = getGameAction( key );
		boolean flag = false;
		switch( key )
		{
		default:
			// Non-positive key codes scroll by a page less one line; positive codes scroll by one
			// line.
			int inc = key <= 0 ? visibleLines - 1 : 1;
			switch( action )
			{
			case DOWN:
				scrollDown( inc );
				flag = true;
				break;

			case UP:
				scrollUp( inc );
				flag = true;
				break;

			case RIGHT:
				if( selectedLink < linkLines.size() - 1 )
				{
					selectedLink++;
					ensureLinkVisible( key, maxScroll );
					flag = true;
				}
				break;

			case LEFT:
				if( linkLines.size() > 0 )
				{
					if( selectedLink == -1 )
					{
						// With nothing selected, LEFT first sets 1 so that the decrement below
						// selects link 0.
						selectedLink = 1;
					}
					if( selectedLink > 0 )
					{
						selectedLink--;
						ensureLinkVisible( key, maxScroll );
						flag = true;
					}
				}
				break;

			case FIRE:
				if( selectedLink >= 0 )
				{
					navigate( (String)linkTargets
							.elementAt( selectedLink ) );
				}
				break;
			}
			break;

		case KEY_POUND:
			midlet.display.setCurrent( midlet.mapCanvas );
			break;
		}
		if( flag )
		{
			repaint();
		}
	}

	/**
	 * A tap in the scrollbar strip below the thumb pages down and a tap above it pages up. The
	 * positions come from the last paint.
	 */
	protected final void pointerReleased( int x, int y )
	{
		if( x > width - 4 )
		{
			if( y > thumbY + thumbHeight )
			{
				scrollDown( visibleLines - 1 );
			}
			else if( y < thumbY )
			{
				scrollUp( visibleLines - 1 );
			}
			repaint();
		}
	}

	private void scrollDown( int inc )
	{
		scrollTop += inc;
		if( scrollTop > maxScroll )
		{
			scrollTop = maxScroll;
		}
	}

	private void scrollUp( int inc )
	{
		scrollTop -= inc;
		if( scrollTop < 0 )
		{
			scrollTop = 0;
		}
	}

	/**
	 * The key code is passed as direction. When the selected link's line is off screen or on the
	 * last visible line, negative codes first select the first link already in view. Otherwise the
	 * view scrolls so the link's line is at the top, capped at maxScroll as computed by the last
	 * paint.
	 */
	private void ensureLinkVisible( int direction, int maxScroll )
	{
		int linkY;
		if( ( linkY = ( (Integer)linkLines
				.elementAt( selectedLink ) ).intValue() )
				< scrollTop
				|| linkY >= scrollTop
						+ visibleLines - 1 )
		{
			int n = linkLines.size();
			boolean flag = false;
			if( direction < 0 )
			{
				for( int i = 0; i < n; i++ )
				{
					int y;
					if( ( y = ( (Integer)linkLines
							.elementAt( i ) )
							.intValue() ) < scrollTop
							|| y >= scrollTop
									+ visibleLines )
					{
						continue;
					}
					selectedLink = i;
					linkY = y;
					flag = true;
					break;
				}

			}
			if( !flag )
			{
				scrollTop = linkY;
				if( scrollTop > maxScroll )
				{
					scrollTop = maxScroll;
				}
			}
		}
	}

	public final void commandAction( Command cmd, Displayable d )
	{
		if( cmd == exitCommand )
		{
			midlet.display.setCurrent( midlet.mapCanvas );
		}
		else if( cmd == backCommand )
		{
			// The last entry is the current page. Both it and the one before are removed, because
			// navigate adds the previous page again.
			int last = history.size() - 1;
			String url = (String)history.elementAt( last - 1 );
			history.removeElementAt( last );
			history.removeElementAt( last - 1 );
			navigate( url );
		}
		else if( cmd == openCommand && selectedLink >= 0 )
		{
			navigate( (String)linkTargets.elementAt( selectedLink ) );
		}
	}

	/**
	 * Words build up in block until a space or line break. A word wider than wrapWidth flushes the
	 * buffer and is split character by character, and its tail becomes the new buffer. A word that
	 * fits goes into the buffer, which is flushed first if the word would overflow the line. Each
	 * line break also flushes, so a blank line becomes an empty line.
	 */
	final void wrapText()
	{
		boolean lastWasSpace = true;
		int blockLen = 0;
		char block[] = new char[ 80 ];
		int bufLen = 0;
		char buffer[] = new char[ 256 ];
		int bufWidth = 0;
		int textLen = text.length;
		for( int k = 0; k < textLen; k++ )
		{
			char ch = text[ k ];
			if( ch != ' ' && ch != '\n' && ch != '\r' )
			{
				if( ch == '^' )
				{
					// The link target runs up to the next '^'. The recorded column is the buffer
					// length when the word starts.
					int start = ++k;
					do
					{
						ch = text[ ++k ];
					}
					while( ch != '^' && k < textLen - 1 );
					if( k < textLen )
					{
						linkTargets.addElement( new String(
								text, start, k
										- start ) );
						linkLines.addElement( new Integer(
								lines.size() ) );
						linkColumns.addElement( new Integer(
								bufLen ) );
						block = ensureCapacity( block, blockLen + 1 );
						block[ blockLen++ ] = '^';
					}
					lastWasSpace = false;
				}
				else
				{
					block = ensureCapacity( block, blockLen + 1 );
					block[ blockLen++ ] = ch;
					lastWasSpace = false;
				}
				continue;
			}
			if( !lastWasSpace && blockLen > 0 )
			{
				if( blockLen < 80 )
				{
					block[ blockLen++ ] = ' ';
				}
				int blockWidth;
				if( ( blockWidth = measureWidth(
						block, blockLen ) ) > wrapWidth )
				{
					lines.addElement( new String( buffer,
							0, bufLen ) );
					int accum = 0;
					int segStart = 0;
					for( int m = 0; m < blockLen; m++ )
					{
						int cw = font
								.getAdvance( block[ m ] );
						if( accum + cw > wrapWidth )
						{
							lines.addElement( new String(
									block, segStart, m
											- segStart ) );
							accum = 0;
							segStart = m;
						}
						accum += cw;
					}

					bufLen = blockLen - segStart;
					buffer = ensureCapacity( buffer, bufLen );
					System.arraycopy( block, segStart,
							buffer, 0, bufLen );
					bufWidth = measureWidth( buffer, bufLen );
				}
				else
				{
					if( bufWidth + blockWidth > wrapWidth )
					{
						lines.addElement( new String( buffer,
								0, bufLen ) );
						bufLen = 0;
						bufWidth = 0;
					}
					buffer = ensureCapacity( buffer, bufLen + blockLen );
					System.arraycopy( block, 0, buffer, bufLen,
							blockLen );
					bufWidth += blockWidth;
					bufLen += blockLen;
				}
				blockLen = 0;
			}
			if( ch == '\n' || ch == '\r' )
			{
				lines.addElement( new String( buffer, 0,
						bufLen ) );
				bufLen = 0;
				bufWidth = 0;
			}
			lastWasSpace = true;
		}

		if( bufLen > 0 )
		{
			lines.addElement( new String( buffer, 0, bufLen ) );
		}
		System.gc();
	}

	/**
	 * The array grows to at least double its size: an 80-char block that needs 81 becomes 160.
	 */
	private static char[] ensureCapacity( char buf[], int needed )
	{
		if( needed <= buf.length )
		{
			return buf;
		}
		char grown[] = new char[ Math.max( needed, buf.length << 1 ) ];
		System.arraycopy( buf, 0, grown, 0, buf.length );
		return grown;
	}

	/**
	 * Colour codes are skipped (the backtick plus six digits), and '}' and '^' add no width. So
	 * "`ff0000ab}" measures only a and b.
	 */
	private int measureWidth( char buf[], int n )
	{
		int w = 0;
		for( int j = 0; j < n; j++ )
		{
			char ch = buf[ j ];
			if( ch == '`' )
			{
				j += 6;
			}
			else if( ch != '}' && ch != '^' )
			{
				w += font.getAdvance( ch );
			}
		}

		return w;
	}
}
