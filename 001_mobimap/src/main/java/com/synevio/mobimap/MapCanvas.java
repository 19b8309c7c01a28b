/*
 * Renders a vector street map onto a full-screen MIDP canvas and turns key presses into panning,
 * zooming, layer toggles and pick navigation. All map data sits in static arrays filled elsewhere;
 * initBuffers sizes the drawing buffers from their counts and releaseResources drops the data
 * again. keyPressed changes the view or pick state, marks the buffer stale and repaints. paint
 * rebuilds the off-screen image through drawMap only when bufferStale is set, then draws the
 * selection, route and either the pick box or a scale bar straight onto the screen. drawMap and
 * paint each shift viewX/viewY from the view centre to the lower-left corner while drawing and
 * shift them back at the end.
 */
package com.synevio.mobimap;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MapCanvas extends Canvas
{
	/**
	 * Counts that bound the static data arrays below; initBuffers sizes its per-frame marker
	 * arrays from nodeCount, streetCount and pointCount, so those must be loaded first.
	 */
	static int nodeCount,streetNameCount,streetCount,maxPageChars,pointCount,pointStepCount,pointNameCount,kindCount,categoryCount;
	static int labelCounts[];
	/**
	 * The edges leaving node i are the edgeTargets/edgeStyles entries from edgeStart[i] up to
	 * edgeStart[i+1], and the nodes of street r are the streetNodes entries from streetStart[r] up
	 * to streetStart[r+1], so both start arrays need one trailing entry. rowStarts[y>>8] is the
	 * first node of that 256-unit row.
	 */
	static short iconCounts[],textLengths[],polylineCounts[],nodeX[],nodeY[],edgeStart[],inEdgeStart[],rowStarts[],edgeTargets[],inEdgeSources[],edgeStyles[],streetStart[],streetNodes[];
	/**
	 * A street name id packs a textOffsets/textData group in its high byte and an index in its low
	 * byte; the name runs from textOffsets[group][index] up to the next offset.
	 */
	static short textOffsets[][];
	static char textData[][];
	static byte streetClass[];
	static short streetNameIds[];
	/**
	 * Indexed [type][index] over LABEL_TYPES types; labelTextPos holds either packed text bounds
	 * or, when negative, a number to print.
	 */
	static short labelX[][],labelY[][],labelStreets[][],labelTextPos[][];
	static byte labelOffsetX[],labelOffsetY[];
	/**
	 * pointNodes keeps a node index in its low 14 bits and a flag in bit 14, both read by
	 * drawPoints.
	 */
	static short pointNodes[],pointSteps[],pointStepStart[],pointNameStart[];
	static byte pointNameKinds[];
	static String kindNames[];
	static int categoryColors[];
	static short categoryNameStart[],categoryTextStart[],categoryParent[],categoryFlags[];
	/**
	 * Indexed [class][index] over four icon classes; iconNameStart[cls][idx] up to [idx+1] bounds
	 * the icon's own name in classText[cls].
	 */
	static short iconX[][],iconY[][],iconCategories[][],iconNameStart[][],iconServerIds[][];
	static char classText[][];
	/**
	 * Layer 0 holds background polylines and layer 2 is drawn only below zoom 3; polylineLengths
	 * gives each record's length.
	 */
	static short polylineData[][],polylineLengths[][];
	static boolean hasOneWay=false;
	static int serverClass;
	static final int LABEL_TYPES=4,POLYLINE_LAYERS=3;
	private static short xBuf[],yBuf[];
	/**
	 * streetDrawn counts drawn edges per street up to 127, or holds -1 once the street's name was
	 * written; all three marker arrays are cleared on every drawMap.
	 */
	private static byte streetDrawn[];
	static byte pointDrawn[],nodeDrawn[];
	private static char reverseBuffer[],textBuffer[];
	static int layerIds[];
	static boolean layerEnabled[];
	static int layerCount;
	/**
	 * Ids with FLAG_* bits collected by drawMap for the objects on screen, at most MAX_VISIBLE.
	 */
	static int visibleIds[];
	static short visibleCount;
	static final short MAX_VISIBLE=250;
	static final int ACTION_MENU=0,ACTION_LOCATE=1,ACTION_SHORTCUT=2,BLOCK_SIZE=64;
	static final int MODE_IDLE=0,MODE_NODE=1,MODE_STREET=2,MODE_ICON=4,MODE_GROUP=8,MODE_LABEL=16;
	/**
	 * Flag bits ORed onto an id so visibleIds, selectedCode and handleCommand can tell the kind of
	 * object; all lie above the class<<16|index packing.
	 */
	static final int FLAG_NODE=0x1000000,FLAG_STREET=0x2000000,FLAG_ICON=0x4000000,FLAG_GROUP=0x8000000,FLAG_LABEL=0x10000000;
	/**
	 * Fixed layer ids are negative so they never clash with category indices, which serve as their
	 * own layer ids.
	 */
	static final int LAYER_HORIZONTAL_NAMES=-1,LAYER_VERTICAL_NAMES=-2,LAYER_BACKGROUND=-3,LAYER_LABELS=-4,LAYER_POINTS=-5,LAYER_ONE_WAY=-6;
	/**
	 * viewX/viewY are the map point at the screen centre and zoom is map units per pixel; map y
	 * grows upward, so screen y is screenHeight minus the scaled offset. With zoom 4 and halfWidth
	 * 120, a centre x of 10000 puts the left edge at 9520 and map x 9600 at pixel 20.
	 */
	static int viewX,viewY,zoom,screenWidth,screenHeight,halfWidth,halfHeight,mapWidth,mapHeight;
	static short metersPerPixel;
	/**
	 * clipLeft to clipBottom are the view bounds in map units set by drawMap; clipTop is the
	 * smallest visible map y, held at 0 or above, and clipBottom the largest.
	 */
	static int clipLeft,clipTop,clipRight,clipBottom,homeX,homeY,homeZoom,nearestX,nearestY;
	static boolean autoCenter,showDistance;
	msrt mainApp;
	/**
	 * visible stops paint while hidden or released, dirty gates paint, and bufferStale decides
	 * whether paint rebuilds the off-screen map or only redraws the overlays over it.
	 */
	private boolean visible,dirty,bufferStale;
	static int listEntries[];
	static int resultCount,selectedKind,selected,selectedCode;
	static int selectedStreets[];
	static int selectedStreetCount,listGroup;
	static int resultIds[];
	static int parentEntry;
	static final int ITEM_CAPACITY=35;
	/**
	 * pickMode 0 means no pick; pickKind is a MODE_* value, pickTarget and pickLabel pack
	 * class<<16|index for icons and labels, and pickX/pickY place the text box.
	 */
	static int pickMode,pickKind,pickTarget,pickCode,pickX,pickY,pickLabel;
	private int[] scratchInts;
	/**
	 * Time of the last '0' key, used to expire zeroPrefix after three seconds.
	 */
	long zeroKeyTime;
	boolean zeroPrefix;
	Image offscreen;
	/**
	 * Two schemes of COLORS_PER_SCHEME entries; colorOffset plus 0, 1 and 2 gives the background,
	 * minor edge and major edge colours.
	 */
	private static int COLORS[]={0xFFFFFF,0xCFCFCF,0x7F7F7F,0xE0D090,0xF8E4D4,0xFFFFFF};
	static final int COLORS_PER_SCHEME=3;
	static int colorOffset=0;
	private static final int COLOR_HORIZONTAL_NAME=0x3030,COLOR_VERTICAL_NAME=0x800080,COLOR_SELECTED_NAME=0xBF00,COLOR_SELECTED_STREET=0xFF7F,COLOR_HIGHLIGHT=0xC0FF;
	private Font labelFont;
	private static final int STATE_IDLE=0,STATE_PAN=1,STATE_ZOOM=2;

	/**
	 * Stores the start view as both current and home view and points MapSyncTask's static app and
	 * mapView at this canvas; initBuffers must still run before the first paint.
	 */
	public MapCanvas(msrt parentRef,int startX,int startY,int startZoom)
	{
		this.mainApp=parentRef;viewX=startX;homeX=startX;viewY=startY;homeY=startY;zoom=startZoom;homeZoom=startZoom;MapSyncTask.app=this.mainApp;MapSyncTask.mapView=this;serverClass=3;selected=0;selectedKind=0;autoCenter=true;resultCount=0;this.setFullScreenMode(true);
	}

	public void initBuffers()
	{
		// Needs the static data loaded, since the marker arrays take their sizes from streetCount,
		// pointCount and nodeCount.
		screenWidth=this.getWidth();screenHeight=this.getHeight();halfWidth=screenWidth>>1;halfHeight=screenHeight>>1;mainApp.attachLayerGroup();
		// streetDrawn gets one extra slot because drawMap indexes streets up to streetCount. The
		// 128-entry buffers match the 128-point polyline cap.
		offscreen=Image.createImage(screenWidth,screenHeight);xBuf=new short[128];yBuf=new short[128];streetDrawn=new byte[streetCount+1];pointDrawn=new byte[pointCount];nodeDrawn=new byte[nodeCount];reverseBuffer=new char[128];textBuffer=new char[128];selectedStreets=new int[20];resultIds=new int[ITEM_CAPACITY];listGroup=0;visibleIds=new int[MAX_VISIBLE];listEntries=new int[ITEM_CAPACITY];
		// All three flags set, so the first paint builds the off-screen map.
		visible=true;dirty=true;bufferStale=true;
	}

	public void releaseResources()
	{
		// Saves the view, then drops the references to the large static arrays so System.gc can
		// reclaim them; paint draws nothing while visible is false.
		mainApp.saveView(viewX,viewY,zoom);visible=false;edgeStart=null;nodeY=null;nodeX=null;edgeStyles=null;edgeTargets=null;streetNodes=null;streetStart=null;textOffsets=null;labelTextPos=null;labelStreets=null;labelY=null;labelX=null;textData=null;pointNameStart=null;pointStepStart=null;pointSteps=null;pointNodes=null;pointNameKinds=null;labelOffsetY=null;labelOffsetX=null;kindNames=null;classText=null;System.gc();
	}

	ChoiceGroup buildLayerGroup()
	{
		// The i-th appended choice matches layerIds[i] and layerEnabled[i]. Both name layers,
		// background and categories start enabled, one-way is explicitly off and labels and points
		// keep the array default of false. Slots left unused keep id 0 and false.
		ChoiceGroup s=new ChoiceGroup(msrt.strings[37],ChoiceGroup.MULTIPLE);layerCount=categoryCount+5;layerIds=new int[layerCount];layerEnabled=new boolean[layerCount];s.append(msrt.strings[42],null);layerIds[0]=LAYER_HORIZONTAL_NAMES;layerEnabled[0]=true;s.append(msrt.strings[43],null);layerIds[1]=LAYER_VERTICAL_NAMES;layerEnabled[1]=true;
		// Category entries begin after the fixed layers, and only top-level categories above
		// index 2 are listed. The arrays are sized categoryCount+5 so that every optional entry
		// still fits.
		int i=2;if(labelCounts[0]>0){s.append(msrt.strings[45],null);layerIds[i++]=LAYER_LABELS;}if(pointStepCount>0){s.append(msrt.strings[46],null);layerIds[i++]=LAYER_POINTS;}if(hasOneWay){s.append(msrt.strings[93],null);layerIds[i]=LAYER_ONE_WAY;layerEnabled[i]=false;i++;}s.append(msrt.strings[94],null);layerIds[i]=LAYER_BACKGROUND;layerEnabled[i]=true;i++;for(int k=0;k<categoryCount;k++)if(categoryParent[k]==0&&k>2){s.append(MapSyncTask.getCategoryName(k),null);layerIds[i]=k;layerEnabled[i]=true;i++;}return s;
	}

	static void setLayerEnabled(int command,boolean isEnabled)
	{
		// Updates every slot carrying this id; an id with no slot changes nothing.
		for(int counter=0;counter<layerCount;counter++)if(layerIds[counter]==command)layerEnabled[counter]=isEnabled;
	}

	static boolean isLayerEnabled(int command)
	{
		// An id absent from layerIds reads as disabled, and with duplicate ids the last slot wins.
		boolean isEnabled=false;for(int counter=0;counter<layerCount;counter++)if(layerIds[counter]==command)isEnabled=layerEnabled[counter];return isEnabled;
	}

	protected void keyPressed(int keyCode)
	{
		// currentKey is keyCode minus '0', so 0-9 for digit keys and negative for any key code
		// below '0'.
		int gameAction=this.getGameAction(keyCode),currentKey=keyCode-'0',amount;boolean doRepaint=true;long timer=(new Date()).getTime();
		// the zero key prefix expires after three seconds
		if(timer>zeroKeyTime+3000)zeroPrefix=false;
		// Every key marks the map for rebuilding unless a branch below clears the flag.
		bufferStale=true;
		// After '0', the next key within three seconds acts as a second key: '0' toggles the
		// points layer, 1-9 passes describePoint's text to showAlert, '#' opens the menu with
		// listGroup 2 and '*' asks the next drawMap for a distance label. '0' then '3' two seconds
		// later asks for point 3, while '3' after four seconds zooms in.
		if(zeroPrefix)
		{
			zeroPrefix=false;
			if(currentKey==0)setLayerEnabled(LAYER_POINTS,!isLayerEnabled(LAYER_POINTS));
			else if(currentKey>=0&&currentKey<=9){String helpText=MapSyncTask.describePoint(currentKey);if(helpText!="")mainApp.showAlert(11,helpText);}
			else if(keyCode=='#'){listGroup=2;MapSyncTask.openedFromList=false;MapSyncTask.buildMenu();doRepaint=false;}
			else if(keyCode=='*')showDistance=true;
		}
		else
		{
			switch(keyCode)
			{
			// '#' cycles the pick mode through 0-3 and clears the current pick.
			case '#':pickMode++;if(pickMode==4)pickMode=0;pickLabel=0;pickTarget=0;pickKind=MODE_IDLE;break;
			case '*':pickMode=0;mainApp.showSearch();doRepaint=false;break;
			case '0':pickMode=0;zeroPrefix=true;zeroKeyTime=timer;doRepaint=false;break;
			case '1':pickMode=0;zoomOut();break;
			case '3':pickMode=0;zoomIn();break;
			// '5' cycles the name layers: both on, horizontal only, vertical only, none, then both
			// again.
			case '5':{boolean horizontalOn=isLayerEnabled(LAYER_HORIZONTAL_NAMES);boolean verticalOn=!isLayerEnabled(LAYER_VERTICAL_NAMES);if(verticalOn)horizontalOn=!horizontalOn;setLayerEnabled(LAYER_HORIZONTAL_NAMES,horizontalOn);setLayerEnabled(LAYER_VERTICAL_NAMES,verticalOn);break;}
			case '7':pickMode=0;listGroup=0;MapSyncTask.buildMenu();doRepaint=false;break;
			case '9':pickMode=0;mainApp.display.setCurrent(mainApp.infoScreen);break;
			default:
				if(currentKey==2)gameAction=Canvas.UP;else if(currentKey==8)gameAction=Canvas.DOWN;else if(currentKey==4)gameAction=Canvas.LEFT;else if(currentKey==6)gameAction=Canvas.RIGHT;
				// Arrow keys with a pick mode active move the pick instead of panning.
				// bufferStale is cleared so the map itself is not redrawn.
				if(currentKey<0&&(gameAction==Canvas.UP||gameAction==Canvas.DOWN||gameAction==Canvas.LEFT||gameAction==Canvas.RIGHT)&&pickMode>0){MapSyncTask.movePick(pickMode,gameAction);bufferStale=false;break;}
				// Digit keys pan by a fifth of the screen, other keys by a third; with
				// screenHeight 320, zoom 3 and amount 3, UP adds 320 to viewY. UP raises viewY
				// because map y grows upward, and each bound is checked before the step, so the
				// view can pass the map edge by one step.
				amount=currentKey>0&&currentKey<9?5:3;
				switch(gameAction)
				{
				case Canvas.UP:if(viewY<mapHeight)viewY+=screenHeight*zoom/amount;break;
				case Canvas.LEFT:if(viewX>0)viewX-=screenWidth*zoom/amount;break;
				case Canvas.RIGHT:if(viewX<mapWidth)viewX+=screenWidth*zoom/amount;break;
				case Canvas.DOWN:if(viewY>0)viewY-=screenHeight*zoom/amount;break;
				default:
					// Any other key confirms a pick: a picked label is sent with FLAG_LABEL,
					// anything else as pickCode, and autoCenter is cleared for the next centerOn
					// call. With no picked object it opens the home menu.
					if(pickMode>0&&pickKind>MODE_IDLE){autoCenter=false;if(pickLabel>0){MapSyncTask.handleCommand(pickLabel|FLAG_LABEL);break;}MapSyncTask.handleCommand(pickCode);break;}
					mainApp.display.setCurrent(mainApp.homeMenu);doRepaint=false;break;
				}
				// Every key reaching this point, the confirm included, leaves pick mode; the
				// pick-move branch above breaks out first and keeps it.
				pickMode=0;
				break;
			}
		}
		// dirty is set for every key so the next paint acts; repaint is skipped where another
		// screen was made current.
		dirty=true;if(doRepaint)repaint();
	}

	/**
	 * A 10000 by 8000 map on a 240 by 320 screen gives ratios 42 and 25, so zoom 42, and the
	 * rounded-up divisions make 240*42 = 10080 cover the full width.
	 */
	public void fitToScreen()
	{
		// The zoom is the larger map-to-screen ratio so the whole map fits, capped at 70 like
		// zoomOut.
		viewX=mapWidth>>1;viewY=mapHeight>>1;int xRatio=(mapWidth+screenWidth-1)/screenWidth,yRatio=(mapHeight+screenHeight-1)/screenHeight;zoom=xRatio>yRatio?xRatio:yRatio;if(zoom>70)zoom=70;
	}

	/**
	 * Zoom never drops below 1 here: 2 becomes 1 and 1 stays.
	 */
	static void zoomIn()
	{
		// Below 8 the zoom changes by one step; above that it scales by 2/3, or by 3/2 in zoomOut.
		// For example, 9 becomes 6 and 8 becomes 12.
		if(zoom>1)if(zoom<8)zoom--;else zoom=zoom*2/3;
	}

	/**
	 * 7 becomes 8, and 60 becomes 90, after which further calls leave it at 90.
	 */
	static void zoomOut()
	{
		if(zoom<8)zoom++;else if(zoom<70)zoom=zoom*3/2;
	}

	protected void showNotify()
	{
		// A hidden canvas that comes back rebuilds the off-screen map on its next paint.
		if(!visible){visible=true;dirty=true;bufferStale=true;}
	}

	protected void hideNotify()
	{
		visible=false;
	}

	protected void paint(Graphics g)
	{
		// drawMap runs before the view shift below because it applies and undoes the same shift
		// itself.
		if(visible&&dirty)
		{
			if(bufferStale)drawMap(offscreen.getGraphics());
			// From here to the end the view origin is the lower-left corner, matching the clip
			// values drawMap left behind.
			g.drawImage(offscreen,0,0,Graphics.TOP|Graphics.LEFT);g.setFont(labelFont);viewX-=halfWidth*zoom;viewY-=halfHeight*zoom;
			// selected packs class<<16|index for an icon and is a node index for MODE_NODE; both
			// are drawn on the screen over the off-screen image.
			if(selectedKind==MODE_ICON)drawIcon(g,selected>>16,selected&0xFFFF,1);
			else if(selectedKind==MODE_NODE){g.setColor(0x00CC00);short selX=nodeX[selected],selY=nodeY[selected];int selScreenY=screenHeight-(selY-viewY)/zoom;g.fillArc((selX-viewX)/zoom-3,selScreenY-3,6,6,0,360);}
			MapOverlay.drawRoute(g);
			// Pick mode draws the picked object in COLOR_HIGHLIGHT and a one-row text box, placed
			// at the top when the anchor is in the lower half of the screen and at the bottom
			// otherwise; with nothing picked it shows prompt string 78+pickMode. Without pick mode
			// a scale bar shows 100 m below zoom 7 and 1 km above; metersPerPixel 2 at zoom 5
			// gives 100/2/5 = 10 pixels. The bar moves to the bottom when nearestY lies beyond
			// clipBottom.
			if(pickMode>0)
			{
				int labelHeight=labelFont.getHeight();String labelText="";int boxY=0;g.setColor(COLOR_HIGHLIGHT);
				switch(pickKind)
				{
				case MODE_IDLE:labelText=msrt.strings[78+pickMode];break;
				case MODE_NODE:{int anchorSy=screenHeight-(pickY-viewY)/zoom;g.drawArc((pickX-viewX)/zoom-3,anchorSy-3,6,6,0,360);boxY=anchorSy>halfHeight?0:screenHeight-labelHeight;labelText=MapSyncTask.getNodeName(pickTarget);break;}
				case MODE_STREET:
					{
						// Every street sharing the picked name id is drawn, keeping a segment when
						// either end passes each clip bound. allAbove stays true only while every
						// drawn segment starts within the top text-row height, and then the box
						// moves to the bottom.
						boolean allAbove=true;
						for(int r=0;r<streetCount;r++)if(streetNameIds[r]==pickTarget){short segFirst=streetStart[r],segLast=streetStart[r+1];for(int n=segFirst;n<segLast;n++){short nodeA=(short)(streetNodes[n]&0x3FFF),ax=nodeX[nodeA],ay=nodeY[nodeA];if(n+1<segLast){short nodeB=(short)(streetNodes[n+1]&0x3FFF),bx=nodeX[nodeB],by=nodeY[nodeB];if((ax<=clipRight||bx<=clipRight)&&(ax>=clipLeft||bx>=clipLeft)&&(ay<=clipBottom||by<=clipBottom)&&(ay>=clipTop||by>=clipTop)){int sy=screenHeight-(ay-viewY)/zoom;g.drawLine((ax-viewX)/zoom,sy,(bx-viewX)/zoom,screenHeight-(by-viewY)/zoom);if(sy>labelHeight)allAbove=false;}}}}
						drawLabels(g,pickTarget);boxY=allAbove?screenHeight-labelHeight:0;labelText=MapSyncTask.getStreetName(pickTarget);
						// A picked label replaces the street text and places the box by pickY.
						if(pickLabel>0){drawLabel(g,pickTarget,pickLabel>>16,pickLabel&0xFFFF,true);labelText=MapSyncTask.describeLabel(pickLabel>>16,pickLabel&0xFFFF);boxY=screenHeight-(pickY-viewY)/zoom>halfHeight?0:screenHeight-labelHeight;}
						break;
					}
				case MODE_ICON:drawIcon(g,pickTarget>>16,pickTarget&0xFFFF,2);labelText=MapSyncTask.getItemLabel(pickTarget>>16,pickTarget&0xFFFF);boxY=screenHeight-(pickY-viewY)/zoom>halfHeight?0:screenHeight-labelHeight;break;
				default:break;
				}
				// The separator sits on the box edge facing the map; text is green when an object
				// is picked and dark red for the prompt.
				g.setColor(0xFFFFFF);g.fillRect(0,boxY,screenWidth,labelHeight);g.setColor(0x000000);if(boxY==0)g.drawLine(0,labelHeight,screenWidth,labelHeight);else g.drawLine(0,boxY,screenWidth,boxY);g.setColor(pickKind>MODE_IDLE?0x7F00:0x7F0000);g.drawString(labelText,1,boxY,Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				// scale bar
				int barWidth,barY;String barText;if(zoom<7){barWidth=100/metersPerPixel/zoom;barText="100 m";}else{barWidth=1000/metersPerPixel/zoom;barText="1 km";}barY=nearestY>clipBottom?screenHeight-5:0;g.setColor(0x60);g.fillRect(0,barY,barWidth+2,5);g.drawString(barText,barWidth+1,barY>0?screenHeight:-1,(barY>0?Graphics.BOTTOM:Graphics.TOP)|Graphics.LEFT);g.setColor(0xFFF000);g.fillRect(1,barY+1,barWidth,3);
			}
			// Undoes the corner shift so viewX/viewY are the centre again for key handling.
			viewX+=halfWidth*zoom;viewY+=halfHeight*zoom;
		}
	}

	/**
	 * Rebuilds the off-screen image in layers: background polylines, edges, the selected street,
	 * street names, labels, icons, points, the selection arrow, then the visibleIds list, and
	 * clears dirty when done.
	 */
	private void drawMap(Graphics g)
	{
		// settings[8] picks the label font size and settings[4] is the detail shift for the edge
		// test below; holding clipTop at 0 keeps the rowStarts index from going negative.
		labelFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,mainApp.settings[8]==0?Font.SIZE_SMALL:Font.SIZE_MEDIUM);visibleCount=0;int detailShift=mainApp.settings[4];g.setColor(COLORS[colorOffset]);g.fillRect(0,0,screenWidth,screenHeight);g.setFont(labelFont);viewX-=halfWidth*zoom;viewY-=halfHeight*zoom;clipLeft=viewX;clipTop=viewY;if(clipTop<0)clipTop=0;clipRight=screenWidth*zoom+viewX;clipBottom=screenHeight*zoom+viewY;
		// Background polylines need zoom below 25 and their layer enabled.
		if(zoom<25&&isLayerEnabled(LAYER_BACKGROUND))drawPolylines(g,polylineData[0],polylineLengths[0],polylineCounts[0]);if(zoom<3&&polylineData[2]!=null)drawPolylines(g,polylineData[2],polylineLengths[2],polylineCounts[2]);for(int i=0;i<streetCount;i++)streetDrawn[i]=0;for(int i=0;i<pointCount;i++)pointDrawn[i]=0;for(int i=0;i<nodeCount;i++)nodeDrawn[i]=0;boolean showOneWay=isLayerEnabled(LAYER_ONE_WAY);
		// nodes are sorted by y; rowStarts gives the first node of each 256-unit row
		// (held at the last row for a view above the map)
		for(int i=rowStarts[Math.min(clipTop>>8,rowStarts.length-1)];i<nodeCount;i++)
		{
			// Nodes below clipTop are skipped and the loop ends 1000 units past clipBottom, so
			// edges from nodes just above the view that reach into it are still drawn.
			short x0=nodeX[i],y0=nodeY[i],firstRef=edgeStart[i],lastRef=edgeStart[i+1];if(y0<clipTop)continue;if(y0>clipBottom+1000)break;boolean hasVisibleRef=false;
			for(int j=firstRef;j<lastRef;j++)
			{
				// The sign bit of an edge target marks a major edge and the low 15 bits are the
				// target node. Bits 13-14 of the style give the one-way direction and the low 13
				// bits index streetClass. At zoom 40 and above only major edges with class above 12
				// stay major.
				short refVal=edgeTargets[j];boolean isMajor=refVal<0;int lineColor=(isMajor?COLORS[colorOffset+2]:COLORS[colorOffset+1]);short target=(short)(refVal&0x7FFF),x1=nodeX[target],y1=nodeY[target];if(y1>clipBottom)continue;if(!(x0<=clipRight||x1<=clipRight))continue;if(!(x0>=clipLeft||x1>=clipLeft))continue;short styleBits=edgeStyles[j];g.setColor(lineColor);int direction=(styleBits>>13)&3;short streetIndex=(short)(styleBits&0x1FFF);if(zoom>=40)isMajor=isMajor&&streetClass[streetIndex]>12;
				// An edge is drawn when major, when zoom is 4 or less, or when
				// (streetClass<<detailShift)+detailShift exceeds zoom; class 3 with shift 1 gives
				// 7, so it shows up to zoom 6.
				if(isMajor||(streetClass[streetIndex]<<detailShift)+detailShift>zoom||zoom<=4)
				{
					// streetDrawn saturates at 127 to fit a byte. The one-way arrow needs a
					// segment longer than 15 pixels: if chebyshevDistance returns 40 for dx=40,
					// dy=0, then px=7 and py=0, giving a 7-pixel shaft set 7 pixels to one side of
					// the midpoint. Direction bit 2 flips its sign and direction 3 draws a red bar
					// without barbs.
					if(streetDrawn[streetIndex]<127)streetDrawn[streetIndex]++;int sx0=(x0-viewX)/zoom,sy0=screenHeight-(y0-viewY)/zoom,sx1=(x1-viewX)/zoom,sy1=screenHeight-(y1-viewY)/zoom;g.drawLine(sx0,sy0,sx1,sy1);hasVisibleRef=true;if(x1>clipLeft&&x1<clipRight&&y1>clipTop)nodeDrawn[target]=2;
					// one-way arrow in the middle of the segment
					if(direction>0&&zoom<4&&showOneWay){int dx=sx1-sx0,dy=sy1-sy0;int len=MapSyncTask.chebyshevDistance(dx,dy);if(len>15){int arrowSize=((direction&2)==2?-7:7);int px=dx*arrowSize/len,py=dy*arrowSize/len;int barbLength=px/3,barbOffset=py/3;int baseX=(sx0+sx1>>1)-barbLength;int baseY=(sy0+sy1>>1)-barbOffset;int arrowX1=baseX-py,arrowY1=baseY+px;int arrowX2=arrowX1+px,arrowY2=arrowY1+py;g.setColor(direction==3?0xCF0000:0x7FFF);g.drawLine(arrowX1,arrowY1,arrowX2,arrowY2);if(direction!=3){g.drawLine(arrowX2,arrowY2,arrowX2-barbLength+barbOffset,arrowY2-barbOffset-barbLength);g.drawLine(arrowX2,arrowY2,arrowX2-barbLength-barbOffset,arrowY2-barbOffset+barbLength);}}}
				}
			}
			// A source node is marked drawn only if one of its edges was drawn and it lies below
			// clipBottom.
			if(hasVisibleRef&&y0<clipBottom)nodeDrawn[i]=1;
		}
		boolean drewNearest=false;
		// nearestX/nearestY becomes the street node closest to the view centre by Chebyshev
		// distance. drewNearest records whether any street segment touched the view, so the edge
		// arrow is drawn only when the street is off screen.
		if(selectedKind==MODE_STREET){nearestX=0;nearestY=0;int bestDist=32767,centerX=(clipLeft+clipRight)>>1;int centerY=(clipTop+clipBottom)>>1;for(int r=0;r<selectedStreetCount;r++){int routeIdx=selectedStreets[r];short segFirst=streetStart[routeIdx],segLast=streetStart[routeIdx+1];g.setColor(COLOR_SELECTED_STREET);for(int n=segFirst;n<segLast;n++){short nx=(short)(streetNodes[n]&0x3FFF),nodeXv=nodeX[nx],nodeYv=nodeY[nx];int dist=MapSyncTask.chebyshevDistance(nodeXv-centerX,nodeYv-centerY);if(dist<bestDist){bestDist=dist;nearestX=nodeXv;nearestY=nodeYv;}if(n+1<segLast){short nx2=(short)(streetNodes[n+1]&0x3FFF),nx2X=nodeX[nx2],nx2Y=nodeY[nx2];if((nodeXv<clipRight&&nodeXv>clipLeft&&nodeYv<clipBottom&&nodeYv>clipTop)||(nx2X<clipRight&&nx2X>clipLeft&&nx2Y<clipBottom&&nx2Y>clipTop)){g.drawLine((nodeXv-viewX)/zoom,screenHeight-(nodeYv-viewY)/zoom,(nx2X-viewX)/zoom,screenHeight-(nx2Y-viewY)/zoom);drewNearest=true;}}}}}
		// Names start at street 1 and depend on streetDrawn from the edge pass; a selected label
		// is drawn again over the rest. The edge arrow runs for icon, node and label selections
		// and for a street with no segment in view, using nearestX/nearestY.
		for(int r=1;r<streetCount;r++)if(streetDrawn[r]>0)drawStreetName(g,r);drawLabels(g,selectedKind==MODE_STREET?selected:-1);if(selectedKind==MODE_LABEL){int selRow=selected>>16,selCol=selected&0xFFFF;drawLabel(g,labelStreets[selRow][selCol],selected>>16,selected&0xFFFF,false);}drawIcons(g);drawPoints(g);if(selectedKind==MODE_ICON||(selectedKind==MODE_STREET&&!drewNearest)||selectedKind==MODE_NODE||selectedKind==MODE_LABEL)drawSelectionArrow(g);
		// A street is listed when its label was drawn (streetDrawn -1) or, below zoom 7, when any
		// of its edges was drawn. Duplicate ids are skipped, and the list is capped at
		// MAX_VISIBLE.
		for(int r=1;r<streetCount&&visibleCount<MAX_VISIBLE;r++){if(streetDrawn[r]<0||(streetDrawn[r]>0&&zoom<7)){int visId=(streetNameIds[r]|FLAG_STREET);for(int k=0;k<visibleCount;k++){if(visibleIds[k]==visId){visId=0;break;}}if(visId>0)visibleIds[visibleCount++]=visId;}}viewX+=halfWidth*zoom;viewY+=halfHeight*zoom;showDistance=false;System.gc();dirty=false;
	}

	// draws an arrow at the screen edge pointing to an off-screen target
	private void drawSelectionArrow(Graphics g)
	{
		// nearestX/nearestY in screen pixels; nothing is drawn while that point is on screen.
		int cx=(nearestX-viewX)/zoom,cy=screenHeight-(nearestY-viewY)/zoom;
		if(cx<0||cx>screenWidth||cy<0||cy>screenHeight){
			// Clipping the line from the target to the screen centre against the full screen gives
			// the arrow tip.
			MapSyncTask.clipLine(cx,cy,halfWidth,halfHeight,0,0,screenWidth,screenHeight);
			short tipX=MapSyncTask.clipMinX,tipY=MapSyncTask.clipMinY;
			// The same line clipped against a rectangle inset by 5 gives the base, so the arrow
			// points outward along that line.
			MapSyncTask.clipLine(cx,cy,halfWidth,halfHeight,5,5,screenWidth-5,screenHeight-5);
			short baseX=MapSyncTask.clipMinX,baseY=MapSyncTask.clipMinY;
			int dx=tipX-baseX,dy=tipY-baseY;
			g.setColor(0xCF00);
			// The base side spans from (-dy,dx) to (dy,-dx) around the base, at right angles to
			// the tip direction.
			g.drawLine(baseX-dy,baseY+dx,baseX+dy,baseY-dx);
			g.drawLine(baseX-dy,baseY+dx,tipX,tipY);
			g.drawLine(tipX,tipY,baseX+dy,baseY-dx);
			if(showDistance){
				// Passes the map-unit offset from the tip to the target; the text is then read
				// from textBuffer at MapSyncTask.digitPos for digitCount chars.
				MapSyncTask.formatDistance(tipX*zoom+viewX-nearestX,(screenHeight-tipY)*zoom+viewY-nearestY,textBuffer);
				int textWidth=labelFont.charsWidth(textBuffer,MapSyncTask.digitPos,MapSyncTask.digitCount),textHeight=labelFont.getHeight();
				g.setColor(0xFFFFFF);
				// The text box sits on the far side of the base from the tip: to the left when
				// dx>0 and above when dy>0.
				g.fillRect(baseX-(dx>0?textWidth:0),baseY-(dy>0?textHeight:0),textWidth,textHeight);
				g.setColor(0xCF00);
				g.drawChars(textBuffer,MapSyncTask.digitPos,MapSyncTask.digitCount,baseX,baseY-1,(dy>0?Graphics.BOTTOM:Graphics.TOP)|(dx>0?Graphics.RIGHT:Graphics.LEFT));
			}
		}
	}

	private void drawLabels(Graphics g,int selId)
	{
		// Labels are drawn only below zoom 4, across all four label types.
		if(zoom<4)for(int cls=0;cls<4;cls++)for(int idx=0;idx<labelCounts[cls];idx++)drawLabel(g,selId,cls,idx,false);
	}

	private void drawLabel(Graphics g,int selId,int typeIndex,int labelIndex,boolean drawBox)
	{
		// Only labels strictly inside the view are drawn. For a non-negative text position, type 0
		// packs the length above bit 12 and the start in the low 12 bits, so 0x3010 means 3 chars
		// from 16; other types take the length from the next label's entry.
		short lx=labelX[typeIndex][labelIndex],ly=labelY[typeIndex][labelIndex];if(lx>clipLeft&&lx<clipRight&&ly>clipTop&&ly<clipBottom){
			// negative text positions are numbers to format
			short textPtr=labelTextPos[typeIndex][labelIndex];char[] chars=textBuffer; int textStart,textLen;if(textPtr<0){MapSyncTask.formatInt(-textPtr,chars);textStart=MapSyncTask.digitPos;textLen=MapSyncTask.digitCount;}else{textLen=textPtr>>12;textStart=textPtr&0xFFF;chars=classText[typeIndex];if(typeIndex>0)textLen=labelTextPos[typeIndex][labelIndex+1]-labelTextPos[typeIndex][labelIndex];}
			// Drawn when its street id equals selId or the labels layer is on. Plain text gets a
			// background-coloured copy one pixel down-right, then 0xAF8D when its street is
			// selected; drawBox instead fills a background box, outlines it and writes the text in
			// COLOR_HIGHLIGHT.
			int px=(lx-viewX)/zoom,py=screenHeight-(ly-viewY)/zoom+2;short lblId=labelStreets[typeIndex][labelIndex];if(selId==lblId||isLayerEnabled(LAYER_LABELS)){g.setColor(COLORS[colorOffset]);if(drawBox){int boxW=labelFont.charsWidth(chars,textStart,textLen)+3,half=(boxW>>1)+1,lh=labelFont.getHeight();g.fillRect(px-half,py-lh,boxW,lh+1);g.setColor(COLOR_HIGHLIGHT);g.drawRect(px-half,py-lh,boxW,lh+1);}else{g.drawChars(chars,textStart,textLen,px+1,py+1,Graphics.BASELINE|Graphics.HCENTER);g.setColor(lblId==selected?0xAF8D:0x8FB6BA);}g.drawChars(chars,textStart,textLen,px,py,Graphics.BASELINE|Graphics.HCENTER);}}
	}

	private void drawIcons(Graphics g)
	{
		// Icons are drawn only below zoom 12, across four classes.
		if(zoom<12)for(int cls=0;cls<4;cls++)for(int idx=0;idx<iconCounts[cls];idx++)drawIcon(g,cls,idx,0);
	}

	private void drawIcon(Graphics g,int cls,int idx,int drawStyle)
	{
		// An icon is drawn when the layer of its category's root is enabled and it lies strictly
		// in view; a root id with no layer entry reads as disabled.
		short sx=iconX[cls][idx],sy=iconY[cls][idx];short category=iconCategories[cls][idx];if(isLayerEnabled(MapSyncTask.findRoot(category))&&sx>clipLeft&&sx<clipRight&&sy>clipTop&&sy<clipBottom){int px=(sx-viewX)/zoom,py=screenHeight-(sy-viewY)/zoom;
			// drawStyle 0 is a normal icon and is added to visibleIds as class<<16|index with
			// FLAG_ICON; 1 is the selection and 2 the pick. The icon's own name replaces the
			// category text below zoom 3, for style 2, or at zoom 7 or less when the style is 1 or
			// the category has no text.
			if(visibleCount<MAX_VISIBLE&&drawStyle==0)visibleIds[visibleCount++]=(idx|(cls<<16)|FLAG_ICON);char[] chars=classText[1];short tStart=categoryTextStart[category],tEnd=categoryTextStart[category+1];boolean emptyText=tStart==tEnd;if(zoom<3||((drawStyle==1||emptyText)&&zoom<=7)||drawStyle==2){chars=classText[cls];tStart=iconNameStart[cls][idx];tEnd=iconNameStart[cls][idx+1];}
			// Category flag bits 0x18 set the anchor: 8 puts the box right of the point, 16 left
			// of it, anything else centres it. A selected or picked icon swaps fill and text
			// colours.
			int textW=labelFont.charsWidth(chars,tStart,tEnd-tStart)+3,halfW=(textW>>1)+1,padMode=Graphics.HCENTER;if((categoryFlags[category]&0x18)==8){padMode=Graphics.LEFT;halfW=0;}else if((categoryFlags[category]&0x18)==16){padMode=Graphics.RIGHT;halfW=textW;}int fillColor=COLORS[colorOffset];int drawColor=categoryColors[category];int markColor=drawColor;if(drawStyle!=0){fillColor=drawColor;drawColor=COLORS[colorOffset];}
			// With no text at all, a 4-pixel square in the category colour marks the spot, boxed
			// at 8 pixels for the selection.
			if(zoom<12||drawStyle!=0){
				if(tStart!=tEnd){int boxH=labelFont.getHeight()+1,boxY=py-(boxH>>1);g.setColor(fillColor);g.fillRect(px-halfW,boxY,textW,boxH);if(!emptyText){g.setColor(categoryColors[category]);g.drawRect(px-halfW,boxY,textW,boxH);}if(drawStyle==2){g.setColor(COLOR_HIGHLIGHT);g.drawRect(px-halfW,boxY,textW,boxH);}g.setColor(drawColor);g.drawChars(chars,tStart,tEnd-tStart,px,boxY+2,Graphics.TOP|padMode);}else{g.setColor(markColor);g.fillRect(px-2,py-2,4,4);if(drawStyle==1)g.drawRect(px-4,py-4,8,8);}}}}

	private void drawPoints(Graphics g)
	{
		// Points need zoom below 6 and the points layer; the first nine in view get digits 1-9 in
		// array order and later ones only the square.
		if(zoom<6&&isLayerEnabled(LAYER_POINTS)){
			g.setColor(0x7F00AF);
			int pinIndex=1;
			for(int i=0;i<pointCount;i++){
				short packed=pointNodes[i];
				// Bit 14 clear marks a first point, which flips the side the digit is anchored to.
				boolean isFirst=(packed&0x4000)==0;
				short nodeIdx=(short)(packed&0x3FFF);
				short nx=nodeX[nodeIdx],ny=nodeY[nodeIdx];
				if(nx>clipLeft&&nx<clipRight&&ny>clipTop&&ny<clipBottom){
					byte offX=labelOffsetX[i],offY=labelOffsetY[i];
					int lx=nx+offX,ly=ny+offY;
					int px=(lx-viewX)/zoom-2,py=screenHeight-(ly-viewY)/zoom-2;
					// The horizontal offset picks top or bottom and the vertical offset left or
					// right, each reversed for a point that is not first.
					int anchorV=(offX>0&&isFirst)||(offX<0&&!isFirst)?Graphics.TOP:Graphics.BOTTOM;
					int anchorH=(offY>0&&isFirst)||(offY<0&&!isFirst)?Graphics.LEFT:Graphics.RIGHT;
					pointDrawn[i]=1;
					g.fillRect(px,py,4,4);
					if(pinIndex<10)g.drawChar((char)(pinIndex+'0'),px+2,py+2,anchorH|anchorV);
					pinIndex++;
				}
			}
		}
	}

	// writes the street name along its visible polyline
	private int drawStreetName(Graphics g,int street)
	{
		// The name is copied between two spaces, so "Main" becomes 6 chars and len counts both.
		char[] chars=textBuffer;short packed=streetNameIds[street];int group=packed>>8,index=packed&0xFF,len=textOffsets[group][index+1]-textOffsets[group][index]+2;
		// rowH is the space per char, 7 or 8 pixels plus 2 when settings[5] is 0; the visible path
		// must be at least rowH*len long.
		System.arraycopy(textData[group],textOffsets[group][index],chars,1,len-2);chars[0]=' ';chars[len-1]=' ';int rowH=(zoom>9?8:7);if(mainApp.settings[5]==0)rowH+=2;int area=rowH*len,count=0;short startIdx=streetStart[street],endIdx=streetStart[street+1];short prevX=0,prevY=0;
		for(int k=startIdx;k<endIdx&&count<120;k++){
			// Screen y here grows upward and is flipped only when the chars are drawn.
			short nodeIdx=(short)(streetNodes[k]&0x3FFF),sx=(short)((nodeX[nodeIdx]-viewX)/zoom),sy=(short)((nodeY[nodeIdx]-viewY)/zoom);
			// Each node pair is clipped to the screen and, unless clipLine returns 2, kept as a
			// two-point segment; the count<120 guard keeps both writes inside the 128-entry
			// buffers.
			if(k>startIdx&&MapSyncTask.clipLine(prevX,prevY,sx,sy,0,0,screenWidth,screenHeight)!=2){xBuf[count]=MapSyncTask.clipMinX;yBuf[count]=MapSyncTask.clipMinY;count++;xBuf[count]=MapSyncTask.clipMaxX;yBuf[count]=MapSyncTask.clipMaxY;count++;}
			prevX=sx;prevY=sy;
		}
		// Fewer than two points means no segment reached the screen.
		if(count<2)return 0;
		int lenSum=0;for(int k=0;k<count-1;k++)lenSum+=MapSyncTask.manhattanDistance(xBuf[k]-xBuf[k+1],yBuf[k]-yBuf[k+1]);
		if(lenSum<area)return 0;
		int spanX=xBuf[count-1]-xBuf[0],spanY=yBuf[count-1]-yBuf[0];
		// keep the text readable from left to right
		if(spanX<0){for(int k=0;k<len;k++)reverseBuffer[k]=chars[len-k-1];for(int k=0;k<len;k++)chars[k]=reverseBuffer[k];}
		// step is the char spacing in quarter pixels, capped at 1.5 row heights: lenSum 100 and
		// len 6 give 400/5 = 80, capped at 42 for rowH 7, so chars sit every 10.5 pixels.
		int step=(lenSum<<2)/(len-1);if(step>rowH*6)step=rowH*6;
		int travel=0,segStep=0;short segX0=0,segY0=0,segX1=0,segY1=0;boolean mostlyHorizontal=Math.abs(spanX)>Math.abs(spanY);
		// The layers LAYER_HORIZONTAL_NAMES and LAYER_VERTICAL_NAMES enable names on streets that
		// run mostly horizontally and mostly vertically, respectively.
		if((isLayerEnabled(LAYER_HORIZONTAL_NAMES)&&mostlyHorizontal)||(isLayerEnabled(LAYER_VERTICAL_NAMES)&&!mostlyHorizontal)){
			// Marking -1 lists the street as visible at any zoom; the selected street's name uses
			// COLOR_SELECTED_NAME.
			streetDrawn[street]=-1;int textColor=((packed|FLAG_STREET)==selectedCode)?COLOR_SELECTED_NAME:(mostlyHorizontal?COLOR_HORIZONTAL_NAME:COLOR_VERTICAL_NAME);int segIdx=0;
			for(int ci=0;ci<len;ci++){
				// Walks segments until travel, the summed length through the current segment,
				// reaches this char's distance ci*step/4.
				for(;travel<(ci*step>>2)&&segIdx<count-1;travel+=segStep,segIdx++){segX0=xBuf[segIdx];segX1=xBuf[segIdx+1];segY0=yBuf[segIdx];segY1=yBuf[segIdx+1];segStep=MapSyncTask.manhattanDistance(segX1-segX0,segY1-segY0);}
				// A segment shorter than 10 places the char at its midpoint; otherwise the point
				// is interpolated back from the segment end by travel minus the target distance.
				int cxp,cyp;if(segStep<10){cxp=(segX0+segX1)>>1;cyp=(segY0+segY1)>>1;}
				else{cxp=segX1-(travel-(ci*step>>2))*(segX1-segX0)/segStep;cyp=segY1-(travel-(ci*step>>2))*(segY1-segY0)/segStep;}
				int drawY=screenHeight-cyp;
				// A background-coloured copy offset by one pixel outlines each char.
				g.setColor(COLORS[colorOffset]);g.drawChar(chars[ci],cxp+1,drawY+1,Graphics.BASELINE|Graphics.HCENTER);
				g.setColor(textColor);g.drawChar(chars[ci],cxp,drawY,Graphics.BASELINE|Graphics.HCENTER);
			}
			// -1 reports the name as drawn, 0 as not drawn.
			return -1;
		}
		return 0;
	}

	void drawPolylines(Graphics g,short[] data,short[] seg,int segCount)
	{
		// Each record holds x0,y0,x1,y1 bounds, an RGB colour, a start offset from (x0,y0), then
		// x,y deltas, and seg[p] is its length in shorts, so a record of 13 draws two lines. A
		// record outside the view is skipped, but offset still advances past it.
		int offset=0;for(int p=0;p<segCount;p++){short x0=data[offset],y0=data[offset+1],x1=data[offset+2],y1=data[offset+3];if(x1>=clipLeft&&y1>=clipTop&&x0<=clipRight&&y0<=clipBottom){g.setColor(data[offset+4],data[offset+5],data[offset+6]);int cx=data[offset+7]+x0,cy=data[offset+8]+y0;for(int k=9;k<seg[p];k+=2){int nx=data[offset+k]+cx,ny=data[offset+k+1]+cy;g.drawLine((cx-viewX)/zoom,screenHeight-(cy-viewY)/zoom, (nx-viewX)/zoom,screenHeight-(ny-viewY)/zoom);cx=nx;cy=ny;}}offset+=seg[p];}
	}

	/**
	 * A 2400 by 600 span on a 240 by 320 screen gives max(600/320, 2400/240) = 10; autoCenter is
	 * set again after every call.
	 */
	void centerOn(int startX,int startY,int endX,int endY,int baseZoom,boolean forceCenter)
	{
		// Automatic centring is skipped once for listGroup 1 or after a key cleared
		// autoCenter. The zoom is chosen to fit the span but is never below baseZoom.
		if(forceCenter||(listGroup!=1&&autoCenter)){viewX=(startX+endX)>>1;viewY=(startY+endY)>>1;zoom=Math.max(Math.abs(endY-startY)/screenHeight,Math.abs(endX-startX)/screenWidth);if(zoom<baseZoom)zoom=baseZoom;this.repaint();}autoCenter=true;
	}
}
