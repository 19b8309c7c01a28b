/*
 * Builds and drives the user interface of a mobile map application. On the first start it reads
 * bundled string tables and icons, builds the menu lists and forms, loads configuration and stored
 * settings, and then shows either a startup fetch screen or the map. One commandAction handler is
 * registered on the screens built here and dispatches by comparing the command and the screen by
 * identity. A nine-int settings array is shared by the options form, the record store and the map
 * start position. Server operations are set up on the shared MapLoader session through
 * startOperation, and keys that arrive through receiveKeys are written to record stores.
 */
package com.synevio.mobimap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main MIDLet class, provides user interface management
 */
public class msrt extends MIDlet
		implements CommandListener {
	
	/**
	 * Used in the about text, as the first part of the record store name suffix, and as request
	 * parameter 2.
	 */
	String versionCode = "051226";
	String bannerText = "`EEEEE3Mobimap 3.0.dev}\n(c)2003-2005 Peter Sample\n\n"; 
	String footerText = "\n\nwww.mapapp.example\ninfo@mapapp.example\n\nBuild: ";
	String thanksText = "\n\nThanks for testing to: John Smith, "
			+ "Jane Doe, Max Mustermann and Erika Mustermann ";
	/**
	 * About text as a char array, built once in loadResources; the help menu's third row hands it
	 * to the text viewer.
	 */
	char[] aboutChars;
	
	Display display;
	MapCanvas2 mapCanvas;
	DataUtil dataLoader;
	MapLoader session;
	MapCanvas overview;
	PointListScreen pointList;
	TextViewer textViewer;
	T9InputCanvas searchScreen;
	Alert alert;
	
	private Form progressForm;
	protected Gauge progressGauge;
	
	private Form optionsForm;
	private ChoiceGroup detailChoice;
	private ChoiceGroup spacingChoice;
	private ChoiceGroup inputChoice;
	private ChoiceGroup layoutChoice;
	private ChoiceGroup colorChoice;
	private ChoiceGroup fontChoice;
	
	private Form layerForm;
	private ChoiceGroup layerChoice;
	private int layerChoiceIndex;
	
	private String progressTitle;
	/**
	 * Fourteen ints decoded in loadConfig, and possibly replaced from record stores or by
	 * receiveKeys; entries 10 to 12 give the default map position in settings 0 to 2.
	 */
	private int[] keys;
	private int keyMask;
	long startTime;
	/**
	 * Copied into session header slots 2 to 4 for each request; sessionCodeA is also part of
	 * storeSuffix.
	 */
	short sessionCodeA;
	short sessionCodeB;
	short sessionCodeC;
	/**
	 * Appended to the mobimap1, mobimap2 and mobimap3 record store names. It holds versionCode,
	 * then sessionCodeA, then profile string 5.
	 */
	String storeSuffix;
	/**
	 * Multiplier and addend of nextSeed, read as shorts from the configuration resource.
	 */
	private int multiplier;
	private int addend;
	/**
	 * Nine values: 0 to 2 are the map x, y and zoom passed to MapCanvas2; 3 to 8 are the selected
	 * indexes of layout, detail, spacing, input, colour and font.
	 */
	int[] settings;
	/**
	 * When true, startApp shows the startup list instead of the map, and OK on the result form
	 * returns to that list.
	 */
	private boolean dataInvalid;
	/**
	 * Chooses what OK on the result form does when the session has not failed: 1 shows the list, 2
	 * starts the map, any other value returns to the map.
	 */
	byte pendingAction;
	/**
	 * Shown by OK on the result form when session.failed is set.
	 */
	Displayable previousScreen;
	List resultList;
	private List optionsList;
	private List toolsList;
	private List startupList;
	List mainList;
	List routeList;
	List pointsList;
	List helpList;
	
	Form inputForm;
	private TextField inputField;
	private String inputText;
	private byte inputMode;
	
	protected SpinnerCanvas progressScreen;
	protected Form resultForm;
	protected StringItem statusItem;
	protected ImageItem statusImage;
	
	/**
	 * Target of returnCommand on every screen except resultList.
	 */
	Displayable lastScreen;
	
	int[] onlineActions;
	/**
	 * Number of rows in optionsList, which is also the number of used slots in onlineActions.
	 */
	int onlineCount;
	/**
	 * Taken from characters 0 and 2 of profile string 0. Each one decides whether a main menu row
	 * exists, and commandAction shifts indexes when a row is absent.
	 */
	boolean hasOnlineMenu;
	boolean hasPointsMenu;
	private boolean hasStreetSearch;
	private boolean hasExport;
	private boolean hasObjectRequests;
	
	Image[] icons;
	
	protected static String[] localeStrings;
	protected static String[] profileStrings;
	
	Command menuCommand;
	Command backCommand;
	Command okCommand;
	Command returnCommand;
	Command detailsCommand;
	Command showCommand;
	Command routeHereCommand;
	Command setStartCommand;
	Command objectInfoCommand;

	boolean firstStart = true;
	
	// compiler options
	boolean enableAnywhereSearch = true;
	boolean enableAreaFill = true;
	/**
	 * When true, the points menu gets a fourth row.
	 */
	boolean hasCoordinateMenu = false;
	/**
	 * When true, the online menu gets action 4, which opens the input form in mode 2.
	 */
	boolean hasDebugMenu = false;
	/**
	 * Copied to session.useSessionKey by startOperation.
	 */
	boolean secureMode = false;
	
	/**
	 * Runs once from startApp, before loadConfig, which reads the profileStrings and settings
	 * created here.
	 */
	private void loadResources() {
		int i = 0;
		try {			
			// read application locale strings
			InputStream in = this.getClass().getResourceAsStream("/locale"); 
			DataInputStream datain = new DataInputStream(in);
			short n = datain.readShort();
			localeStrings = new String[n];
			for (i = 0; i < n; i++)
				localeStrings[i] = datain.readUTF();
			datain.close();
		} catch (IOException e) {
		}

		try {
			InputStream in = this.getClass().getResourceAsStream("/profile");
			DataInputStream datain = new DataInputStream(in);
			short n = datain.readShort();
			profileStrings = new String[n];
			for (i = 0; i < n; i++)
				profileStrings[i] = datain.readUTF();
			datain.close();

			// The settings array is created only here. Characters 4 to 8 of profile string 0 are
			// digits that give settings 3 to 7; for example, a '2' at character 6 sets settings[5]
			// to 2. Slots 0 to 2 and 8 start at zero.
			settings = new int[9];
			for (i = 3; i <= 7; i++)
				settings[i] = profileStrings[0].charAt(i+1) - '0';
			
		} catch (IOException e) {
		}
		
		// Loads icons /i/0 to /i/9. A missing one stays null, and its menu row then shows only
		// text.
		icons = new Image[10];
		for (i = 0; i < 10; i++)
			try {
				icons[i] = Image.createImage("/i/"+i);
			} catch (IOException e) {
			}
		
		// About text: banner, profile string 4, footer, build code, package from profile string 5,
		// then the thanks text.
		StringBuffer sb = new StringBuffer(bannerText);
		sb.append(profileStrings[4]);
		sb.append(footerText).append(versionCode).append("\nPackage: ").append(profileStrings[5]);
		sb.append(thanksText).append(' ');
		aboutChars = sb.toString().toCharArray();
				
		display = Display.getDisplay(this);
		
		// commandAction compares commands by identity, so each one is created once here and reused
		// on every screen.
		okCommand = new Command(localeStrings[6], Command.OK, 10);
		backCommand  = new Command(localeStrings[10], Command.CANCEL, 10);
		returnCommand  = new Command(localeStrings[72], Command.BACK, 11);
		menuCommand = new Command(localeStrings[73], Command.SCREEN, 1);
		detailsCommand = new Command(localeStrings[74], Command.SCREEN, 2);
		showCommand = new Command(localeStrings[75], Command.SCREEN, 1);
		routeHereCommand = new Command(localeStrings[95], Command.SCREEN, 4);
		setStartCommand = new Command(localeStrings[103], Command.SCREEN, 3);
		objectInfoCommand = new Command(localeStrings[49], Command.SCREEN, 5);

		alert = new Alert(localeStrings[11]);
		
		hasOnlineMenu = profileStrings[0].charAt(0) == '1';
		hasPointsMenu = profileStrings[0].charAt(2) == '1';
		
		// Row order sets the fixed ids 0 to 9 used in commandAction. Rows 5 and 6 are optional,
		// and commandAction shifts the selected index past them when they are absent.
		mainList = new List(localeStrings[73], Choice.IMPLICIT);
		mainList.setCommandListener(this);
		mainList.append(localeStrings[0], icons[0]);
		mainList.append(localeStrings[34], icons[1]);
		mainList.append(localeStrings[56], icons[2]);
		mainList.append(localeStrings[37], icons[3]);
		mainList.append(localeStrings[82], icons[4]);
		if (hasOnlineMenu)
			mainList.append(localeStrings[48], icons[5]);
		if (hasPointsMenu)
			mainList.append(localeStrings[96], icons[6]);
		mainList.append(localeStrings[24], icons[7]);
		mainList.append(localeStrings[8], icons[8]);
		mainList.append(localeStrings[5], icons[9]);
		mainList.addCommand(backCommand);
		
		searchScreen = new T9InputCanvas(this);
		searchScreen.addCommand(backCommand);
		searchScreen.addCommand(okCommand);
		searchScreen.setCommandListener(this);
		
		// initialize screen options
		optionsForm = new Form(localeStrings[24]);
		// The order of entries in each choice matters: selected indexes are stored directly as
		// settings 3 to 8 and restored by applySettings.
		detailChoice = new ChoiceGroup(localeStrings[27], Choice.EXCLUSIVE);
		detailChoice.append(localeStrings[28], null);
		detailChoice.append(localeStrings[29], null);
		detailChoice.append(localeStrings[30], null);
		spacingChoice = new ChoiceGroup(localeStrings[31], Choice.EXCLUSIVE);
		spacingChoice.append(localeStrings[32], null);
		spacingChoice.append(localeStrings[33], null);
		layoutChoice = new ChoiceGroup(localeStrings[25], Choice.EXCLUSIVE);
		layoutChoice.append(localeStrings[26], null);
		layoutChoice.append(localeStrings[59], null);
		layoutChoice.append(localeStrings[61], null);
		inputChoice = new ChoiceGroup(localeStrings[38], Choice.EXCLUSIVE);
		inputChoice.append(localeStrings[39], null);
		inputChoice.append(localeStrings[40], null);
		inputChoice.append(localeStrings[41], null);
		colorChoice = new ChoiceGroup(localeStrings[47], Choice.EXCLUSIVE);
		colorChoice.append(localeStrings[55], null);
		colorChoice.append(localeStrings[53], null);
		fontChoice = new ChoiceGroup(localeStrings[64], Choice.EXCLUSIVE);
		fontChoice.append(localeStrings[65], null);
		fontChoice.append(localeStrings[78], null);
		optionsForm.append(colorChoice);
		optionsForm.append(detailChoice);
		optionsForm.append(spacingChoice);
		optionsForm.append(inputChoice);
		optionsForm.append(layoutChoice);
		optionsForm.append(fontChoice);
		optionsForm.addCommand(okCommand);
		optionsForm.addCommand(returnCommand);
		optionsForm.setCommandListener(this);
		
		// initialize layers form
		layerForm = new Form(localeStrings[37]);
		layerForm.addCommand(okCommand);
		layerForm.addCommand(returnCommand);
		layerForm.setCommandListener(this);
		
		// initialize route list
		routeList = new List(localeStrings[82], Choice.IMPLICIT);
		routeList.addCommand(backCommand);
		routeList.addCommand(returnCommand);
		routeList.setCommandListener(this);
		routeList.append(localeStrings[83], null);
		routeList.append(localeStrings[84], null);
		routeList.append(localeStrings[85], null);
		routeList.append(localeStrings[88], null);

		hasStreetSearch = profileStrings[0].charAt(1) == '1';
		hasExport = profileStrings[0].charAt(3) == '1';
		// Always true here, so object request actions 0, 1 and 3 always appear in the online menu.
		hasObjectRequests = true;
		
		optionsList = new List(localeStrings[48], Choice.IMPLICIT);
		optionsList.setCommandListener(this);
		// onlineActions maps each visible row of optionsList to a fixed action id. Its six slots match
		// the six possible appends.
		onlineActions = new int[6];
		// Example: with street search off, export on and debug off, the rows map to actions 0, 1,
		// 3 and 5.
		if (hasObjectRequests) {
			optionsList.append(localeStrings[49], null);
			onlineActions[onlineCount++] = 0;
		}
		if (hasObjectRequests) {
			optionsList.append(localeStrings[50], null);
			onlineActions[onlineCount++] = 1;
		}
		if (hasStreetSearch) {
			optionsList.append(localeStrings[51], null);
			onlineActions[onlineCount++] = 2;			
		}
		if (hasObjectRequests) {
			optionsList.append(localeStrings[62], null);
			onlineActions[onlineCount++] = 3;
		}
		if (hasDebugMenu) {
			optionsList.append(localeStrings[110], null);
			onlineActions[onlineCount++] = 4;
		}
		if (hasExport) {
			optionsList.append(localeStrings[77], null);
			onlineActions[onlineCount++] = 5;
		}
		optionsList.addCommand(returnCommand);
		optionsList.addCommand(backCommand);
		
		// commandAction handles rows 1 to 4; selecting row 0 only returns to the map.
		toolsList = new List(localeStrings[56], Choice.IMPLICIT);
		toolsList.setCommandListener(this);
		toolsList.append(localeStrings[109], null);
		toolsList.append(localeStrings[76], null);
		toolsList.append(localeStrings[57], null);
		toolsList.append(localeStrings[58], null);
		toolsList.append(localeStrings[60], null);
		toolsList.addCommand(backCommand);
		toolsList.addCommand(returnCommand);
		
		// Its single row starts a key fetch; back on this list exits the MIDlet.
		startupList = new List(localeStrings[15], Choice.IMPLICIT);
		startupList.setCommandListener(this);
		startupList.append(localeStrings[71], null);
		startupList.addCommand(backCommand);
		
		// Shared by online actions 3 and 4; inputMode records which one opened it.
		inputForm = new Form(localeStrings[110]);
		inputForm.setCommandListener(this);
		inputForm.addCommand(returnCommand);
		inputForm.addCommand(okCommand);
		// Typed text, at most 12 characters, is stored in inputText on OK and sent as request
		// parameter 1.
		inputField = new TextField(localeStrings[62], "", 12, TextField.ANY);
		inputField.addCommand(okCommand);
		inputField.addCommand(backCommand);
		inputForm.append(inputField);
		
		// initialize form for displaying result
		resultForm = new Form(localeStrings[11]);
		resultForm.setCommandListener(this);
		statusItem = new StringItem(null, "R");
		resultForm.addCommand(okCommand);
		resultForm.append(statusItem);
		// Starts with no image.
		statusImage = new ImageItem(null, null, ImageItem.LAYOUT_DEFAULT, null);
		resultForm.append(statusImage);

		// Spinner canvas that is also run as a thread by startMap and by the startup fetch.
		progressScreen = new SpinnerCanvas(this);
		progressScreen.addCommand(backCommand);
		progressScreen.setCommandListener(this);
		
		// initialize points list
		pointsList = new List(localeStrings[96], Choice.IMPLICIT);
		pointsList.setCommandListener(this);
		pointsList.append(localeStrings[97], null);
		pointsList.append(localeStrings[99], null);
		pointsList.append(localeStrings[105], null);
		if (hasCoordinateMenu)
			pointsList.append(localeStrings[111], null);
		pointsList.addCommand(returnCommand);
		pointsList.addCommand(backCommand);
		
		// initialize help submenu
		helpList = new List(localeStrings[8], Choice.IMPLICIT);
		helpList.setCommandListener(this);
		helpList.append(localeStrings[106], null);
		helpList.append(localeStrings[107], null);
		helpList.append(localeStrings[7], null);
		helpList.addCommand(returnCommand);
		helpList.addCommand(backCommand);
		
		// Static back-reference to this MIDlet for MapNavigator, set before the helper screens
		// below are created.
		MapNavigator.host = this;
		
		pointList = new PointListScreen(this);
		session = new MapLoader(this);
		textViewer = new TextViewer(this);
		
		// loadConfig compares record store modification times with this value, and
		// verifyStoredKeys derives a record index from it.
		startTime = now();
	}
	
	/**
	 * The platform may call startApp again after a pause. firstStart limits initialization to the
	 * first call, and the map starts only when no canvas exists yet.
	 */
	public final void startApp() {
		now();

		if (firstStart) {
			loadResources();
			loadConfig();
			applySettings();
		}
		
		firstStart = false;
		
		// Shows an alert that stays until dismissed, then the startup list, so the user can fetch
		// keys.
		if (dataInvalid) {
			Alert alert = new Alert(localeStrings[11], localeStrings[1], null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, startupList);
		}
		else if (mapCanvas == null)
			startMap();	
	}
	
	public final void pauseApp() {
	}
	
	/**
	 * Releases the map canvas before dropping references, then tells the platform the MIDlet has
	 * ended.
	 */
	public final void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		if (mapCanvas != null)
			mapCanvas.release();
		mapCanvas = null;
		session = null;
		progressScreen = null;		
		notifyDestroyed();
	}
	
	/**
	 * Branches mostly set goBackToMap, and the map canvas is shown once at the end. The resultList
	 * and optionsForm blocks run after the main chain, so one command can both navigate and apply
	 * list or option changes.
	 */
	public final void commandAction(Command c, Displayable d) {
		boolean goBackToMap = false;
		if (c == menuCommand) {
			display.setCurrent(mainList);
		}
		else if (c == okCommand) {
			if (d == searchScreen) {
				searchScreen.exportResults();
				showSearchResults();
			} else if (d == layerForm) {
				// Writes the checked layers straight into the shared MapCanvas2.layerEnabled
				// array.
				layerChoice.getSelectedFlags(MapCanvas2.layerEnabled);
				goBackToMap = true;
			} else if (d == inputForm) {
				// Mode 1 sends the text as request parameter 1 of operation 7. Otherwise the text
				// viewer opens the URL in profile string 8.
				inputText = inputField.getString();
				pendingAction = 0;
				if (inputMode == 1)
					startOperation(7);
				else {
					textViewer.setTitle(localeStrings[110]);
					textViewer.openUrl(profileStrings[8]);
				}
			} else if (d == resultForm) {
				// Checked in order: invalid data returns to the startup list, a failed session to
				// previousScreen, and only then pendingAction applies.
				if (dataInvalid)
					display.setCurrent(startupList);
				else
					if (session.failed)
						display.setCurrent(previousScreen);
					else {
						if (pendingAction == 1)
							MapNavigator.showList();
						else
							if (pendingAction == 2)
								startMap();
							else
								goBackToMap = true;
					}
			} else
				goBackToMap = true;
		}
		else if (c == List.SELECT_COMMAND) {
			if (d == mainList) {
				lastScreen = mainList;
				// Example: with the online menu off, visible row 5 becomes id 6, the points list.
				// With both optional rows off, row 5 becomes 6 and then 7, the options form.
				int i = mainList.getSelectedIndex();
				if (!hasOnlineMenu && i >= 5)
					i++;
				if (!hasPointsMenu && i >= 6)
					i++;
				switch (i) {
					case 0:
						showSearch();
						break;
					case 1:
						MapCanvas2.listGroup = 0;
						MapNavigator.showList();
						break;
					case 2:
						display.setCurrent(toolsList);
						break;
					case 3:
						showLayers();
						break;
					case 4:
						display.setCurrent(routeList);
						break;
					case 5:
						display.setCurrent(optionsList);
						break;
					case 6:
						display.setCurrent(pointsList);
						break;
					case 7:
						applySettings();
						display.setCurrent(optionsForm);
						break;
					case 8:
						display.setCurrent(helpList);
						break;
					case 9:
						// The canvas is released and nulled before destroyApp, so destroyApp skips
						// its own release.
						mapCanvas.release();
						mapCanvas = null;
						dataLoader = null;
						progressScreen.stop();
						// Removes the layers choice added by attachLayerGroup, using the index saved
						// there.
						layerForm.delete(layerChoiceIndex);
						destroyApp(true);
						break;
				}
			}
			else if (d == optionsList) {
				lastScreen = optionsList;
				// Each visible row maps to a fixed action id through onlineActions, so rows left
				// out do not shift the cases below.
				int i = onlineActions[optionsList.getSelectedIndex()];
				pendingAction = 0;
				previousScreen = optionsList;
				switch (i) {
					case 0:
						startOperation(1);
						break;
					case 1:
						// With 64 or more categories, list group 64 is shown through MapNavigator
						// instead of starting operation 5.
						if (MapCanvas2.categoryCount >= 64) {
							MapCanvas2.listGroup = 64;
							MapNavigator.showList();						
						}
						else
							startOperation(5);
						break;
					case 2:
						startOperation(3);
						break;
					case 3:
						inputMode = 1;
						inputForm.setTitle(localeStrings[62]);
						display.setCurrent(inputForm);
						break;
					case 4:
						inputMode = 2;
						inputForm.setTitle(localeStrings[110]);
						display.setCurrent(inputForm);
						break;
					case 5:
						startOperation(4);
						break;
				}
			} else
				if (d == toolsList) {
					// go back to map if not exception case
					goBackToMap = true;
					switch (toolsList.getSelectedIndex()) {
						case 1: // overview
							goBackToMap = false;
							display.setCurrent(overview);
							break;
						case 2: // memorize
							// Memorize and recall copy only the static centre and zoom fields
							// between the current and home values.
							MapCanvas2.homeX = MapCanvas2.centerX;
							MapCanvas2.homeY = MapCanvas2.centerY;
							MapCanvas2.homeZoom = MapCanvas2.zoom;
							break;
						case 3: // recall
							MapCanvas2.centerX = MapCanvas2.homeX;
							MapCanvas2.centerY = MapCanvas2.homeY;
							MapCanvas2.zoom = MapCanvas2.homeZoom;
							break;
						case 4: // whole map
							mapCanvas.fitToScreen();
							break;
					}
				} else
					if (d == routeList) {
						lastScreen = routeList;
						// Result codes: 0 returns to the map, 1 shows message 87, 2 shows message
						// 86, and any other value shows message 9. Row 3 shows the route
						// description and never returns to the map.
						int result = 0;
						int i = routeList.getSelectedIndex();
						switch (i) {
							case 0:
								result = RoutePlanner.selectStart(MapCanvas2.selectedCode);
								break;
							case 1:
								result = RoutePlanner.findRoute(MapCanvas2.selectedCode, false, false);
								break;
							case 2:
								result = RoutePlanner.findRoute(MapCanvas2.selectedCode, true, true);
								break;
							case 3:
								showMessage(82, RoutePlanner.describeRoute());
								break;
						}
						if (i != 3) {
							if (result != 0)
								showMessageById(11, (result == 1) ? 87 : ((result == 2) ? 86 : 9));
							else
								goBackToMap = true;
						}
					} else if (d == pointsList) {
						lastScreen = mainList;
						switch (pointsList.getSelectedIndex()) {
						case 0:
							pendingAction = 0;
							previousScreen = mainList;
							// Mode 11 is at least 10, so the request uses profile URL 2. The
							// points layer is shown right after the request starts, without
							// waiting for its result.
							startOperation(11);
							pointList.showPointsLayer();
							break;
						case 1:
							pointList.showList(pointsList);
							break;
						case 2:
							pointList.zoomToPoints();
							break;
						}
					} else
						if (d == helpList) {
							lastScreen = mainList;
							int i = helpList.getSelectedIndex();
							switch (i) {
								case 0:
									textViewer.openResource("/hotkey");
									textViewer.setTitle(localeStrings[106]);
									display.setCurrent(textViewer);
									break;
								case 1:
									textViewer.openUrl(profileStrings[7]);
									textViewer.setTitle(localeStrings[107]);
									display.setCurrent(textViewer);
									break;
								case 2:
									textViewer.setContent(aboutChars);
									textViewer.setTitle(localeStrings[7]);
									display.setCurrent(textViewer);
									break;
							}
						} else
							if (d == startupList) {
								// A fresh session is built for each startup fetch, and session
								// codes are copied into header slots 2 to 4.
								session = new MapLoader(this);
								session.url = profileStrings[3];
								session.header[2] = sessionCodeA;
								session.header[3] = sessionCodeB;
								session.header[4] = sessionCodeC;
								// The spinner thread is started only after the session, and the
								// label is set after both threads start.
								display.setCurrent(progressScreen);
								session.mode = 0;
								session.start();
								new Thread(progressScreen).start();
								progressScreen.label = localeStrings[71];
								// Action 2 makes OK on the result form call startMap once keys
								// have arrived.
								pendingAction = 2;
							}
		}
		else if (c == backCommand) {
			if (d == progressForm) {
				// Back on the map loading form stops the loader and ends the MIDlet.
				dataLoader.abort();
				alert.setString(localeStrings[12]);
				destroyApp(true);
			} else
				if (d == inputForm) {
					display.setCurrent(optionsList);
				} else
					if (d == startupList) {
						// exit the MIDlet
						destroyApp(false);
					} else
						if (d == progressScreen)
							cancelRequest();
						else
							goBackToMap = true;
		}
		else if (c == returnCommand) {
			// On resultList, return runs the parent entry's action through MapNavigator instead of
			// showing lastScreen.
			if (d == resultList)
				MapNavigator.handleAction(MapCanvas2.parentEntry);
			else
				if (lastScreen != null)
					display.setCurrent(lastScreen);
		}
			
		// Runs for every command other than back on resultList, including the return already
		// handled above. Show and route-here turn off autoCenter.
		if (c != backCommand)
			if (d == resultList) {
				MapCanvas2.autoCenter = (c != showCommand) && (c != routeHereCommand);
				// listEntries maps each visible row to the entry code given to MapNavigator.
				int command = MapCanvas2.listEntries[resultList.getSelectedIndex()];
				// try to handle command as menu action
				if (MapNavigator.handleAction(command)) {
					goBackToMap = true;
					// handle as special command
					if (c == routeHereCommand) {
						// Unlike the route list, a result of 2 shows message 9 here, not 86.
						int result = RoutePlanner.findRoute(MapCanvas2.selectedCode, false, false); 
						if (result != 0) {
							showMessageById(11, (result == 1) ? 87 : 9);
							goBackToMap = false;
						}	
					}
					else
						if (c == setStartCommand)
							RoutePlanner.selectStart(MapCanvas2.selectedCode);
						else if (c == objectInfoCommand) {
							pendingAction = 0;
							previousScreen = optionsList;
							startOperation(1);
						}
				}
			}
		
		// Runs for any command on the options form, so Return also keeps the changed choices in
		// settings. Nothing is written to the record store here, and only OK returns to the map.
		if (d == optionsForm) {
			int index = layoutChoice.getSelectedIndex();
			searchScreen.setLanguage(index);
			settings[3] = index;
			
			settings[4] = detailChoice.getSelectedIndex();
			settings[5] = spacingChoice.getSelectedIndex();
			
			index = inputChoice.getSelectedIndex();
			searchScreen.setMode(index);
			settings[6] = index;
			
			index = colorChoice.getSelectedIndex();
			settings[7] = index;
			// Three palette entries per colour choice: index 1 gives 3.
			MapCanvas2.colorOffset = index * 3;
			settings[8] = fontChoice.getSelectedIndex();
			goBackToMap = (c == okCommand);
		}
		
		if (goBackToMap)
			display.setCurrent(mapCanvas);
	}
	
	// starts all components of the map
	final void startMap() {
		// Creates the map at the saved position in settings 0 to 2, the overview canvas, and a
		// DataUtil given the keys. The loader and the spinner each run on their own thread while
		// the progress form is shown.
		mapCanvas = new MapCanvas2(this, settings[0], settings[1], settings[2]);
		mapCanvas.addCommand(menuCommand);
		mapCanvas.setCommandListener(this);
		mapCanvas.setFullScreenMode(true);
		
		// initialize overview screen
		overview  = new MapCanvas(this);
		overview.addCommand(okCommand);
		overview.setCommandListener(this);
		
		dataLoader = new DataUtil(this, mapCanvas, keys);
		
		display.setCurrent(createProgressScreen());
		new Thread(dataLoader).start();
		new Thread(progressScreen).start();
	}
	
	/**
	 * After cancelling, OK on the result form follows the result-form rules in commandAction,
	 * which use session.failed and pendingAction.
	 */
	final void cancelRequest() {
		session.cancel();
		progressScreen.speedUp();
		statusItem.setText(localeStrings[70]);
		display.setCurrent(resultForm);
	}

	final long now() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Linear congruential step: i*multiplier+addend in 64-bit arithmetic, keeping the low 31 bits
	 * so the result is never negative. With multiplier 3 and addend 5, nextSeed(10) is 35.
	 */
	final int nextSeed(int i) {
		return (int)(((long)i*(long)multiplier + (long)addend) & 0x7FFFFFFF);
	}
	
	final void showSearch() {
		searchScreen.initBuffers(mapCanvas);
		display.setCurrent(searchScreen);
	}
	
	/**
	 * Let the search canvas trigger the same OK and back handling as its own commands.
	 */
	final void actionMenuOk() {
		commandAction(okCommand, searchScreen);
	}
	
	final void actionMenuBack() {
		commandAction(backCommand, searchScreen);
	}
	
	/**
	 * Builds a new form on each call, titled from the configuration resource. It has a
	 * non-interactive gauge from 0 to 99 and an optional image /i/l, left out if it cannot be
	 * loaded.
	 */
	private Screen createProgressScreen() {
		progressForm = new Form(progressTitle);
		progressForm.addCommand(backCommand);
		progressForm.setCommandListener(this);
		int maxValue = 99;
		progressGauge = new Gauge(localeStrings[14], false, maxValue, 0);
		progressGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);

		try {
			ImageItem img1 = new ImageItem(null, Image.createImage("/i/l"),
					Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER, "M:3");
			progressForm.append(img1);
		} catch (java.io.IOException e) {
		}

		progressForm.append(progressGauge);
		return progressForm;
	}
	
	private void showSearchResults() {
		// A positive result count opens list group 2 through MapNavigator; otherwise message 16 is
		// shown.
		if (MapCanvas2.resultCount > 0) {
			MapCanvas2.listGroup = 2;
			MapNavigator.openedFromList = false;
			MapNavigator.showList();
		} else
			showMessageById(11, 16);
	}
	
	final void showMessageById(int title, int msg) {
		showMessage(title, localeStrings[msg]);
	}
	
	/**
	 * The alert stays until dismissed, and the display then returns to the screen that was current
	 * before it.
	 */
	final void showMessage(int title, String msg) {
		Alert msgBox = new Alert(localeStrings[title], msg, null, null);
		msgBox.setTimeout(Alert.FOREVER);
		display.setCurrent(msgBox);
	}

	/**
	 * Must run before showLayers, which reads layerChoice. The saved index is used to remove the
	 * group on exit.
	 */
	final void attachLayerGroup() {
		layerChoice  = mapCanvas.buildLayerGroup();
		layerChoiceIndex = layerForm.append(layerChoice);
	}

	final void showLayers() {
		layerChoice.setSelectedFlags(MapCanvas2.layerEnabled);
		display.setCurrent(layerForm);
	}
	
	/**
	 * Reads /d/e in a fixed order: the title, the multiplier and addend, an ignored int, a mask
	 * int d, four shorts each XORed with d, then fourteen key ints.
	 */
	private void loadConfig() {
		dataInvalid = false;
		try {
			InputStream in = this.getClass().getResourceAsStream("/d/e"); 
			DataInputStream datain = new DataInputStream(in);
			String title = datain.readUTF();
			progressTitle = new String(title);
			multiplier = datain.readShort();
			addend = datain.readShort();
			keys = new int[14];
			int i;
			int d;
			datain.readInt();
			d = datain.readInt();
			// keyMask and sessionCodeA keep 15 bits; codes B and C keep 16 bits, so after the
			// short cast they may be negative.
			keyMask = (datain.readShort() ^ d) & 0x7FFF;
			
			sessionCodeA = (short) ((datain.readShort() ^ d) & 0x7FFF);
			sessionCodeB = (short) ((datain.readShort() ^ d) & 0xFFFF);
			sessionCodeC = (short) ((datain.readShort() ^ d) & 0xFFFF);	
			
			storeSuffix = new StringBuffer(versionCode)
				.append(sessionCodeA).append(profileStrings[5]).toString();
			for (i = 0; i < 14; i++) {
				d = datain.readInt();
				// Each key is XORed with three nextSeed values that depend on the multiplier,
				// addend and keyMask read above, so those reads must come first.
				keys[i] = d ^ nextSeed(0) ^ nextSeed(i << 16) ^ nextSeed(keyMask);
			}
			
			// When keys[13] differs from 12345678, verifyStoredKeys may replace the keys from
			// record stores, and its failure marks the data invalid.
			if (keys[13] != 12345678)
				dataInvalid = verifyStoredKeys();				
			
			datain.close();
		} catch (IOException e) {
			System.err.println(e);
		}
		
		if (!dataInvalid) {
			boolean defaultScreen = true;
			try {
				RecordStore rs = RecordStore.openRecordStore("mobimap3"+storeSuffix, true);
				// determine last modified record
				long last = rs.getLastModified(); 
				// Settings records hold 36 bytes, nine big-endian ints. Record 1 is read if the
				// store was last modified before startTime, otherwise record 2.
				if (rs.getNumRecords() > 0) {
					int i = last < startTime ? 1 : 2;
					byte[] buf = rs.getRecord(i);
					for (i = 0; i < 9; i++)
						settings[i] = readIntBE(buf, i << 2);
					defaultScreen = false;
				}
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			// With no stored record, the position comes from keys 10 to 12 and saveSettings adds
			// the first record.
			if (defaultScreen) {
				settings[0] = keys[10];
				settings[1] = keys[11];
				settings[2] = keys[12];
				saveSettings();
			}
		}
	}
	
	/**
	 * Copies settings into the option choices, the search screen and the palette offset. It runs
	 * at first start and before each display of the options form.
	 */
	private void applySettings() {
		detailChoice.setSelectedIndex(settings[4], true);
		spacingChoice.setSelectedIndex(settings[5], true);
		inputChoice.setSelectedIndex(settings[6], true);
		searchScreen.setMode(settings[6]);
		layoutChoice.setSelectedIndex(settings[3], true);
		searchScreen.setLanguage(settings[3]);
		MapCanvas2.colorOffset = 3 * settings[7];
		colorChoice.setSelectedIndex(settings[7], true);
		fontChoice.setSelectedIndex(settings[8], true);
	}
	
	/** 
	 * Loads keys database from RMS
	 * @return true if the stored keys could not be read
	 */
	private boolean verifyStoredKeys() {
		boolean result = false;
		int lastVersion = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore("mobimap1"+storeSuffix, false);
			// Dropping 10 bits gives the same time unit that storeKeys wrote into mobimap2.
			long timeStamp = rs.getLastModified() >> 10;
			byte[] buf;
			
			RecordStore rs2 = RecordStore.openRecordStore("mobimap2"+storeSuffix , false);
			buf = rs2.getRecord(1);
			lastVersion = readIntBE(buf, 0);
			
			buf = rs.getRecord(8);

			// computing the first key record
			int index = (int) ((startTime >> 26) - (lastVersion >> 16) >> readIntBE(buf, 0)) + 1;
			
			// updating the keys array if time stamp is valid
			if (lastVersion == (int)timeStamp) {
				for (int i = 0; i < 14; i++) {
					buf = rs.getRecord(i + index);
					keys[i] = readIntBE(buf, 0);
				}
			}
				
			rs2.closeRecordStore();
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			result = true;		
		} catch (Exception e) {
			result = true;
		}
		return result;
	}
	
	/**
	 * addRecord appends a new record on every call instead of overwriting one.
	 */
	final void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("mobimap3"+storeSuffix, true);

			int length = 4*9;
			byte[] buf = new byte[length];
			for (int i = 0; i < 9; i++)
				writeIntBE(buf, i << 2, settings[i]);
			rs.addRecord(buf, 0, buf.length);
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
	
	final void saveSettingsWithPosition(int x, int y, int zoom) {
		settings[0] = x;
		settings[1] = y;
		settings[2] = zoom;
		
		try {
			RecordStore rs = RecordStore.openRecordStore("mobimap3"+storeSuffix, true);

			int length = 4*9;
			byte[] buf = new byte[length];
			for (int i = 0; i < 9; i++)
				writeIntBE(buf, i << 2, settings[i]);

			// Overwrites record 1. If that record does not exist, setRecord throws a
			// RecordStoreException, which is ignored, and the in-memory settings still hold the
			// new position.
			rs.setRecord(1, buf, 0, buf.length);
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
	
	/**
	 * Big-endian decode: bytes 00 00 01 02 give 258.
	 */
	private int readIntBE(byte[] buf, int index) {
		return ((buf[index + 0] & 0xFF) << 24)
				| ((buf[index + 1] & 0xFF) << 16)
				| ((buf[index + 2] & 0xFF) << 8)
				| (buf[index + 3] & 0xFF);
	}
	
	/**
	 * Inverse of readIntBE: 258 is written as bytes 00 00 01 02.
	 */
	private void writeIntBE(byte[] buf, int index, int val) {
		buf[index + 0] = (byte) ((val >> 24) & 0xFF);
		buf[index + 1] = (byte) ((val >> 16) & 0xFF);
		buf[index + 2] = (byte) ((val >> 8) & 0xFF);
		buf[index + 3] = (byte) ((val >> 0) & 0xFF);
	}	
	
	final void receiveKeys(DataInputStream din, int time) throws IOException {
		int[] ks = new int[14];
		// seed mask
		int k = nextSeed(time) & 0x7FFF;
		for (int i = 0; i < 14; i++) {
			ks[i] = din.readShort() ^ k;
			k = nextSeed(k) & 0x7FFF;
		}
		storeKeys(ks);
		
		// The new keys reset the map position, which is saved at once, and the data is marked
		// valid so the map can start.
		settings[0] = keys[10];
		settings[1] = keys[11];
		settings[2] = keys[12];
		
		saveSettings();
		dataInvalid = false;
		progressScreen.stop();
	}
	
	/**
	 * Appends fourteen 4-byte key records to mobimap1, then mobimap1's modification time shifted
	 * right by 10 to mobimap2. verifyStoredKeys compares these two values.
	 */
	private void storeKeys(int[] ks) {
		try {
			RecordStore rs1 = RecordStore.openRecordStore("mobimap1"+storeSuffix, true);
			RecordStore rs2 = RecordStore.openRecordStore("mobimap2"+storeSuffix, true);
			
			byte[] buf = new byte[4];
			for (int i = 0; i < 14; i++) {
				keys[i] = ks[i];
				writeIntBE(buf, 0, keys[i]);
				rs1.addRecord(buf, 0, buf.length);
			}
			writeIntBE(buf, 0, (int) (rs1.getLastModified() >> 10));
			rs2.addRecord(buf, 0, buf.length);
			
			rs2.closeRecordStore();
			rs1.closeRecordStore();
			
		} catch (RecordStoreException e) {
		}
	}
	
	final void startOperation(int mode) {		
		// Mode 1 needs a selected object (kind 4) and mode 3 a selected street (kind 2); otherwise
		// an alert is shown and no request starts.
		if (mode == 1 && MapCanvas2.selectedKind != 4) {
			showMessageById(11, 52);
			return;
		}
		if (mode == 3 && MapCanvas2.selectedKind != 2) {
			showMessageById(11, 69);
			return;
		}
		
		session.setReturnScreen(resultForm);		
		session.returnToMenu = true;
		session.useSessionKey = secureMode;
		session.params = new String[4];
		session.params[0] =
				(MapCanvas2.selectedKind == 2) ? MapNavigator.readStreetName(MapCanvas2.selectedItem) : ".";
		session.params[1] = inputText;
		session.params[2] = versionCode;
		session.params[3] = textViewer == null ? null : textViewer.url; 
		session.header[1] = mode;
		session.header[2] = sessionCodeA;
		session.header[3] = sessionCodeB;
		session.header[4] = sessionCodeC;
		// selectedItem packs a group in bits 16 to 23 and an index in the low 16 bits; for
		// example, 0x00020005 looks up objectServerIds[2][5].
		session.header[5] =
				(MapCanvas2.selectedKind == 4) ? MapCanvas2.objectServerIds[(MapCanvas2.selectedItem >> 16) & 0xFF][MapCanvas2.selectedItem & 0xFFFF] : 0;		
		
		session.header[6] = (MapCanvas2.listGroup & 0x7FFF);
		session.header[7] = MapCanvas2.centerX;
		session.header[8] = MapCanvas2.centerY;
		session.header[9] = MapCanvas2.zoom;
		
		session.header[10] = MapCanvas2.viewWidth;
		session.header[11] = MapCanvas2.viewHeight;
		
		// Modes below 10 use profile URL 1, and higher modes use URL 2.
		session.url = profileStrings[mode < 10 ? 1 : 2];
		display.setCurrent(progressScreen);
		session.mode = mode;
		session.start();
		progressScreen.label = localeStrings[67];
	}
}
