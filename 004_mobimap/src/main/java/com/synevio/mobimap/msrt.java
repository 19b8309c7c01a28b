/*
 * Runs the map application as a MIDlet. On first start it reads locale and profile resources into
 * static string tables and builds every menu and form. It then reads a key resource to derive
 * per-install keys and the record-store suffix, and decides whether a setup step must run before
 * the map can open. commandAction is the single listener for all screens: it routes by command and
 * displayable to switch screens, edit static GameState fields or start a RequestSession through
 * startOperation. startApp must call loadResources, loadProfile and applySettings in that order,
 * because each depends on arrays and fields the previous one fills.
 */
package com.synevio.mobimap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the UI objects, the decoded keys and the nine persisted settings shared by every handler
 * below.
 */
public class msrt extends MIDlet implements CommandListener {
	
	String buildDate = "050417";
	String aboutText = "Mapview 1.7.1\n(c)2003-2005 mapview.example\nDeveloped by Jan Novak\n\n";
	String contactText = "\n\nwww.mapview.example\ninfo@mapview.example\n\nCore build: ";

	Display display;
	protected GameState mapCanvas;
	protected RequestSession session; 
	protected PageLoader loader;
	protected MapCanvas overview;
	protected Alert alert;

	private Form loadingForm; 
	protected Gauge progressGauge; 
	private Form settingsForm;
	private ChoiceGroup detailGroup, spacingGroup, inputGroup, layoutGroup, colorGroup, fontGroup;
	T9InputCanvas searchScreen;
	private Form layerForm;
	private ChoiceGroup layerGroup;
	private int layerGroupIndex; 
	
	protected List mainList;
	private String profileName;
	private int keys[];
	/**
	 * Number of key ints decoded per profile and stored one per record; entries 10 to 12 seed the
	 * default view and the last one is compared with a fixed constant.
	 */
	private final byte recordCount = 14;
	private int seed;
	long loadTime;
	long launchTime;
	/**
	 * Decoded from the key resource and sent as header slots 2 to 4 of every request; offsetB and
	 * offsetC also feed storeSuffix.
	 */
	short offsetA, offsetB, offsetC;
	String storeSuffix;
	/**
	 * Multiplier and addend used by mix, both read as signed shorts from the key resource.
	 */
	private int mulKey, addKey;
	/**
	 * Indices 0 to 2 hold view x, y and zoom (see saveView); 3 is layout/language, 4 detail, 5
	 * spacing, 6 input mode, 7 colour scheme, 8 font, matching the choice groups.
	 */
	int[] settings;

	static final byte MODE_FIRST = 3;
	static final byte  
	   MODE_SECOND = 4, MODE_THIRD = 5, MODE_FOURTH = 6
	   , MODE_FIFTH = 7, MODE_SIXTH = 8, MODE_SEVENTH = 9;	
	private boolean needsSetup;

	/**
	 * Selects what OK on resultForm does: 1 reopens the result list, 2 returns to mainList, any
	 * other value shows the map.
	 */
	byte pendingAction;
	/**
	 * Screen restored by OK on resultForm when the session reports failure.
	 */
	Displayable returnScreen; 
	List resultList;
	
	private List optionsList, toolsList;
	private List lockedList;
	List mainMenu;
	boolean hasOnlineMenu, hasServerPage;
	private boolean hasStreetSearch, hasExport;
	private TextBox searchBox;
	private String searchText = "";

	protected LoadingCanvas progressScreen;
	protected Form resultForm;
	protected StringItem resultText;
	protected ImageItem resultImage;

	// localized strings
	protected static String[] localeStrings;
	protected static String[] profileStrings;

    Command 
       okCommand,
       backCommand,
       menuCommand,           // return to main menu
       closeCommand,
       detailsCommand,
       showCommand;
	/**
	 * Keeps startApp from rebuilding everything when the MIDlet resumes from pause.
	 */
	boolean firstRun = true;

	public msrt() {
	}

	/** Loads locale strings and the profile, then builds the commands and screens */
	private void loadResources() {
		// load locale strings
		try {
			// The resource holds a short count followed by that many UTF strings; the profile
			// resource below uses the same layout.
			InputStream is = getClass().getResourceAsStream("/locale");
			DataInputStream dis = new DataInputStream(is);
			
			short size = dis.readShort();
			localeStrings = new String[size];
			for (short i = 0; i < size; i++) localeStrings[i] = dis.readUTF();
			dis.close();

		} catch(IOException e) {
			// do nothing
		}
		try {
			InputStream is = getClass().getResourceAsStream("/profile");
			DataInputStream dis = new DataInputStream(is);
			
			short size = dis.readShort();
			profileStrings = new String[size];
			for (short i = 0; i < size; i++) profileStrings[i] = dis.readUTF();
			dis.close();
			
			// default values of settings 3..7 are digits of the first profile entry
			settings = new int[9];
			// Chars 4 to 8 of profile entry 0 are single digits, so settings[3] comes from char 4
			// and settings[7] from char 8; a '2' at char 4 gives settings[3] = 2.
			for (short i=3; i<=7; i++)  
			    settings[i] = profileStrings[0].charAt(i+1) - '0';

		} catch(IOException e) {
			// do nothing
		}
		// Entry 18 becomes the About text, combining fixed text, profile entries 4 and 5 and
		// buildDate; main list entry 2 shows it through showAlertKey(7, 18).
		localeStrings[18] = aboutText + profileStrings[4] 
		   + contactText + buildDate + "\n" + profileStrings[5] ;
	
		
		// create main components
		display = Display.getDisplay(this);

		okCommand = new Command(localeStrings[6], Command.OK, 10);
		backCommand = new Command(localeStrings[10], Command.CANCEL, 11); 
		closeCommand = new Command(localeStrings[72], Command.BACK, 11); 
		menuCommand = new Command(localeStrings[73], Command.SCREEN, 1); 
		detailsCommand = new Command(localeStrings[74], Command.SCREEN, 2); 
		showCommand = new Command(localeStrings[75], Command.SCREEN, 1); 

		alert = new Alert(localeStrings[11]);

		// main menu
		hasOnlineMenu = profileStrings[0].charAt(0) == '1';
		hasServerPage = profileStrings[0].charAt(2) == '1';
		// The order of appends fixes the case numbers used for mainMenu in commandAction, so both
		// must change together.
		mainMenu = new List(localeStrings[73], List.IMPLICIT);
		mainMenu.setCommandListener(this);
		mainMenu.append(localeStrings[0], null); // Search
		mainMenu.append(localeStrings[34], null);
		mainMenu.append(localeStrings[56], null); // Tools
		mainMenu.append(localeStrings[37], null); // Layers
		if (hasOnlineMenu) mainMenu.append(localeStrings[48], null); // Online
		if (hasServerPage) mainMenu.append(localeStrings[63], null);
		mainMenu.append(localeStrings[24], null);
		mainMenu.append(localeStrings[8], null);
		mainMenu.append(localeStrings[5], null);
		mainMenu.addCommand(backCommand);

		// search screen and settings form
		searchScreen = new T9InputCanvas(this);
		searchScreen.addCommand(backCommand);
		searchScreen.addCommand(okCommand);
		searchScreen.setCommandListener(this);

		settingsForm = new Form(localeStrings[24]);

		detailGroup = new ChoiceGroup(localeStrings[27], Choice.EXCLUSIVE);
		detailGroup.append(localeStrings[28], null);
		detailGroup.append(localeStrings[29], null);
		detailGroup.append(localeStrings[30], null);
		spacingGroup = new ChoiceGroup(localeStrings[31], Choice.EXCLUSIVE);
		spacingGroup.append(localeStrings[32], null);
		spacingGroup.append(localeStrings[33], null);
		layoutGroup = new ChoiceGroup(localeStrings[25], Choice.EXCLUSIVE);
		layoutGroup.append(localeStrings[26], null);
		layoutGroup.append(localeStrings[59], null);
		layoutGroup.append(localeStrings[61], null);
		inputGroup = new ChoiceGroup(localeStrings[38], Choice.EXCLUSIVE);
		inputGroup.append(localeStrings[39], null);
		inputGroup.append(localeStrings[40], null);
		colorGroup = new ChoiceGroup(localeStrings[47], Choice.EXCLUSIVE);
		colorGroup.append(localeStrings[55], null);
		colorGroup.append(localeStrings[53], null);
		fontGroup = new ChoiceGroup(localeStrings[64], Choice.EXCLUSIVE);
		fontGroup.append(localeStrings[65], null);
		fontGroup.append(localeStrings[78], null);

		settingsForm.append(colorGroup);
		settingsForm.append(detailGroup);
		settingsForm.append(spacingGroup);
		settingsForm.append(fontGroup);
		settingsForm.append(inputGroup);
		settingsForm.append(layoutGroup);

		settingsForm.addCommand(okCommand);
		settingsForm.addCommand(closeCommand);
		settingsForm.setCommandListener(this);		
		
 		layerForm = new Form(localeStrings[37]);
		layerForm.addCommand(okCommand);
		layerForm.addCommand(closeCommand);
		layerForm.setCommandListener(this);

		// options menu
		hasStreetSearch = profileStrings[0].charAt(1) == '1';
		hasExport = profileStrings[0].charAt(3) == '1';
		optionsList = new List(localeStrings[48], Choice.IMPLICIT);
		optionsList.setCommandListener(this);
		optionsList.append(localeStrings[49], null);
		optionsList.append(localeStrings[50], null);
		optionsList.append(localeStrings[62], null);
		if(hasStreetSearch) optionsList.append(localeStrings[51], null);
		if(hasExport) optionsList.append(localeStrings[77], null);
		optionsList.addCommand(closeCommand);

		// tools menu
		toolsList = new List(localeStrings[56], Choice.IMPLICIT);
		toolsList.setCommandListener(this);
		toolsList.append(localeStrings[76], null);
		toolsList.append(localeStrings[57], null); // Memorize center
		toolsList.append(localeStrings[58], null); // Recall center
		toolsList.append(localeStrings[60], null);  // Whole map
		toolsList.addCommand(closeCommand);
		
		// list shown while setup is required
		lockedList = new List(localeStrings[15], Choice.IMPLICIT);
		lockedList.setCommandListener(this);
		lockedList.append(localeStrings[71], null);
		lockedList.addCommand(backCommand);

		// text input
		searchBox = new TextBox(localeStrings[62], "", 12, TextField.ANY);
		searchBox.addCommand(okCommand);
		searchBox.addCommand(backCommand);
		searchBox.setCommandListener(this);

		// result screen
		resultForm = new Form(localeStrings[11]);
		resultForm.setCommandListener(this);
				
		// The "R" text is only a placeholder until cancelRequest or other callers set the real
		// message.
		resultText = new StringItem(null, "R");
		resultForm.addCommand(okCommand);
		resultForm.append(resultText);
				
		resultImage = new ImageItem(null, null, 0, null);
		resultForm.append(resultImage);

		progressScreen = new LoadingCanvas(this);
        progressScreen.addCommand(backCommand);       
		progressScreen.setCommandListener(this);
		
		// Gives RequestSession a static back reference to this MIDlet for its callbacks.
		RequestSession.midlet = this;
		// loadTime must be set before loadProfile, which uses it to derive keys and to choose
		// which settings record to read.
		loadTime = currentTime();
	}
		
	
	public void startApp() {
		launchTime = currentTime();
		if (firstRun) {
			loadResources(); 
			loadProfile();
			applySettings();	
		}
		firstRun = false;
		// When setup is required, only lockedList is offered; it either starts the setup request
		// or exits.
		if (needsSetup) display.setCurrent(lockedList);
		else			display.setCurrent(mainList);
	}
	
	public void pauseApp() {
	}

	/**
	 * Releases the map buffers before dropping references so their memory can be reclaimed, then
	 * ends the MIDlet.
	 */
	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		if (mapCanvas != null) mapCanvas.releaseBuffers();
		mapCanvas = null;
		session = null;
		progressScreen = null;
		notifyDestroyed();
	}
	
	/**
	 * Branches set needsRefresh rather than showing the map themselves, so a single setCurrent at
	 * the end returns to mapCanvas.
	 */
	public void commandAction(Command c, Displayable d) {
		boolean needsRefresh = false;
		if(c == menuCommand) {
			display.setCurrent(mainMenu);
		} else if(c == okCommand) {
			if (d == searchScreen) {
				searchScreen.commitMatches();
				showSearchResults();
			} else if (d == settingsForm) {
				// The layout group index is both passed to the search screen as the language and
				// stored as setting 3.
				int temp = layoutGroup.getSelectedIndex();
				searchScreen.setLanguage(temp);
				settings[3] = temp;
				settings[4] = detailGroup.getSelectedIndex();
				settings[5] = spacingGroup.getSelectedIndex();
				temp = inputGroup.getSelectedIndex();
				searchScreen.setExactMode(temp != 0);
				settings[6] = temp;
				// The colour index is stored as setting 7 and also kept in temp for the palette
				// offset.
				settings[7] = temp = colorGroup.getSelectedIndex();
				// Colour index 0 or 1 gives a palette offset of 0 or 3; applySettings uses the same factor.
				GameState.colorOffset = temp * GameState.COLORS_PER_SCHEME;				
				settings[8] = fontGroup.getSelectedIndex();
				needsRefresh  = true;
			} else if (d == layerForm) {
				// layerEnabled must be at least as long as layerGroup has entries, which is 4 or 5
				// depending on pointStepCount.
				layerGroup.getSelectedFlags(GameState.layerEnabled);
				needsRefresh  = true;
			} else if (d == searchBox) {
				searchText = searchBox.getString();
				pendingAction = 0;
				startOperation(7);
			} else if (d == resultForm) {
				if (needsSetup) display.setCurrent(lockedList);
				else if (session.failed) display.setCurrent(returnScreen);
				else if (pendingAction == 1) RequestSession.showList();
				else if (pendingAction == 2) display.setCurrent(mainList);
				else needsRefresh  = true;
			} else {
				needsRefresh  = true;
			}
		} else if(c == List.SELECT_COMMAND) {
			// mainList holds the profile entry, the entry for string 8, About and Exit, in that
			// order.
			if (d == mainList) {
				switch (mainList.getSelectedIndex()) {
					// start loading
					case 0: {
						// The map starts from the saved view in settings 0 to 2; the loader and
						// progress screen then run on two separate threads while loadingForm is
						// shown.
						mapCanvas = new GameState(this, settings[0], settings[1], settings[2]);
						mapCanvas.addCommand(menuCommand);
						mapCanvas.setCommandListener(this);			
						overview = new MapCanvas(this);
						overview.addCommand(okCommand);
						overview.setCommandListener(this);	
						loader = new PageLoader(this, mapCanvas, keys);
						display.setCurrent(getProgressScreen(profileName));
						(new Thread(loader)).start();
						(new Thread(progressScreen)).start();
					} break;
					case 1: showAlertKey(8, 19); break;
					case 2: showAlertKey(7, 18); break; // About
					case 3: destroyApp(true); break;	// Exit
				}
			} else if (d == mainMenu) {
				int option = mainMenu.getSelectedIndex();
				// With no Online entry the visible index 4 is really item 5; with neither optional
				// entry, visible 4 (Settings) becomes 5 and then 6.
				if (!hasOnlineMenu && option >= 4) option++;
				if (!hasServerPage && option >= 5) option++;
				switch (option) {
					case 0: showSearch(); break; 				// Search
					case 1: GameState.listGroup = 0; RequestSession.showList(); break;
					case 2: display.setCurrent(toolsList); break;	// Tools
					case 3: showLayers(); break;     			// Layers
					case 4: display.setCurrent(optionsList); break; // Online
					case 5: pendingAction = 0;
						returnScreen = mainMenu;
						startOperation(11); 
						break;
					case 6: display.setCurrent(settingsForm); break;
					case 7: showAlertKey(8, 19); break;
					case 8: 
						display.setCurrent(mainList);
						// This entry assumes a mapCanvas exists, which holds only after loading was
						// started from mainList.
						mapCanvas.releaseBuffers();
						mapCanvas = null;
						loader = null;
						progressScreen.stop();
						// Removes the slot group added by attachLayerGroup; layerGroupIndex is only valid
						// after that call.
						layerForm.delete(layerGroupIndex);
						break;
				}

			} else if (d == optionsList) {
				int option = optionsList.getSelectedIndex();
				// Option 1 opens list group 64 only when at least 0x40 categories exist; otherwise
				// it falls through to the request table like the other options.
				if (option == 1 && GameState.categoryCount >= 0x40) {
					GameState.listGroup = 64;
					RequestSession.showList();
				} else if (option == 2) {
					display.setCurrent(searchBox);
				} else {
					byte[] cmdTable =  {1, 2, 7, 3, 4};
					pendingAction = 0;
					returnScreen = optionsList;					
					// Without the street entry the export entry sits at index 3, so it is moved to
					// 4; option 3 then maps to cmdTable[4] = 4 and option 0 maps to request 1.
					if (option == 3 && !hasStreetSearch) option++;	
					startOperation(cmdTable[option]);
				}
			} else if (d == toolsList) {
				needsRefresh = true;
				switch (toolsList.getSelectedIndex()) {
					case 0: 
						needsRefresh = false;
						display.setCurrent(overview); 
						break;
					// Memorize copies the current view and scale into the home fields; Recall
					// copies them back.
					case 1: GameState.homeX = GameState.viewX; GameState.homeY = GameState.viewY; GameState.homeScale = GameState.scale; break;
					case 2: GameState.viewX = GameState.homeX; GameState.viewY = GameState.homeY; GameState.scale = GameState.homeScale; break;
					case 3: mapCanvas.fitToView(); break;
				}
			} else if (d == lockedList) {
				// The setup request uses profile entry 3 as its URL and operation 0, and sets
				// pendingAction 2 so OK on the result returns to mainList.
				session = new RequestSession();
				session.url = profileStrings[3];
				session.header[2] = offsetA;
				session.header[3] = offsetB;
				session.header[4] = offsetC;

				display.setCurrent(progressScreen);
				session.operation = 0;
				session.start();  (new Thread(progressScreen)).start();
				progressScreen.label = localeStrings[71];
				pendingAction = 2;
			} 
		} else if(c == backCommand) {
			// Back during map loading cancels the loader and shows an alert that returns to
			// mainList.
			if (d == loadingForm) {
				loader.cancel();
				alert.setString(localeStrings[12]); 
				display.setCurrent(alert, mainList);
			} else if (d == searchBox) {
				display.setCurrent(optionsList);
			} else if (d == lockedList) {
				destroyApp(false);
			} else if (d == progressScreen) {
				cancelRequest();
			} else {
				needsRefresh = true;
			}			
		} else if(c == closeCommand) {
			if (d == resultList) {
				RequestSession.handleAction(GameState.parentEntry);
			} else {
				display.setCurrent(mainMenu);
			}
		} 
		// Every command other than back, when it comes from resultList, also runs the selected
		// entry; the show command turns off auto-centring for that action.
		if (c != backCommand && d == resultList) {
			GameState.autoCenter = c != showCommand;
			int index = resultList.getSelectedIndex();
			if (RequestSession.handleAction(GameState.listEntries[index])) needsRefresh = true;
		}
		
		
		if(needsRefresh) display.setCurrent(mapCanvas);
	}

	/**
	 * Stops both the network session and its progress display, then reports cancellation on
	 * resultForm.
	 */
	void cancelRequest() {
		session.cancel();
		progressScreen.cancelRequest();
		resultText.setText(localeStrings[70]);
		display.setCurrent(resultForm);
	}
	
	long currentTime() {
		return System.currentTimeMillis();
	}
	
	/**
	 * The product is formed in a long so it cannot overflow, then masked to 31 bits so the result
	 * is never negative; with mulKey 3 and addKey 5, mix(10) = 35.
	 */
	int mix(int n) {
		long ll = (long)n * mulKey + addKey;
		return (int) ((ll & Integer.MAX_VALUE));
	}
	
	void showSearch() {
		searchScreen.reset(mapCanvas);
		display.setCurrent(searchScreen);
	}

	/**
	 * Let the search canvas trigger OK and back as if they came from its own commands.
	 */
	void okOnSearch() {
		commandAction(okCommand, searchScreen);
	}

	void backOnSearch() {
		commandAction(backCommand, searchScreen);
	}

	/**
	 * Creates the loading form once and reuses it, resetting the 0 to 99 gauge and the title on
	 * each later load.
	 */
	private Screen getProgressScreen(String name) {
		if (loadingForm == null) {
			loadingForm = new Form(name);
			loadingForm.addCommand(backCommand);
			loadingForm.setCommandListener(this);
			progressGauge = new Gauge(localeStrings[14], false, 99, 0);
			loadingForm.append(progressGauge);
		} else {
			progressGauge.setValue(0); 
			loadingForm.setTitle(name);
		}
		return loadingForm;
	}	

	/**
	 * Results go to list group 2; with zero results an alert is shown instead.
	 */
	private void showSearchResults() {
		if (GameState.resultCount > 0) {
			GameState.listGroup = 2;
			RequestSession.openedFromList = false;
			RequestSession.showList();
		} else showAlertKey(11, 16);
	}

	void showAlertKey(int key, int message) {
		showAlert(key, localeStrings[message]);
	}

	/**
	 * With FOREVER the alert stays until dismissed, after which the display returns to the screen
	 * that was current before.
	 */
	void showAlert(int key, String message) {
		Alert a = new Alert(localeStrings[key], message, null, null);
		a.setTimeout(Alert.FOREVER);
		display.setCurrent(a);
	}

	/**
	 * The list has four entries, plus a fifth when pointStepCount is positive; the returned index
	 * is kept so the group can be deleted when the map is closed.
	 */
	void attachLayerGroup() {
		layerGroup = new ChoiceGroup(localeStrings[37], ChoiceGroup.MULTIPLE);
		layerGroup.append(localeStrings[42], null);
		layerGroup.append(localeStrings[43], null);
		layerGroup.append(localeStrings[44], null);
		layerGroup.append(localeStrings[45], null);
		if (GameState.pointStepCount > 0) layerGroup.append(localeStrings[46], null);
		layerGroupIndex = layerForm.append(layerGroup);
	}

	void showLayers() {
		layerGroup.setSelectedFlags(GameState.layerEnabled);
		display.setCurrent(layerForm);
	}

	/**
	 * Reads the key resource: a UTF profile name, mulKey and addKey shorts, a shift int, an XOR
	 * int, a seed short, three offset shorts and then recordCount encrypted ints.
	 */
	private void loadProfile() {
		needsSetup = false;
		mainList = new List(localeStrings[15], List.IMPLICIT);
		mainList.setCommandListener(this);  

		try {
			InputStream is = getClass().getResourceAsStream("/d/e");
			DataInputStream dis = new DataInputStream(is);
			
			String profile =  dis.readUTF();	
			profileName = new String(profile);
			
			mulKey = dis.readShort();
			addKey = dis.readShort();
			keys = new int[recordCount];
			
			// derive the shift and the seed
			int keyX = mix(dis.readInt());
			int encKey = dis.readInt();
			// The seed and offsetA keep 15 bits after the XOR, while offsetB and offsetC keep 16
			// bits and can turn negative when cast to short.
			seed = (dis.readShort() ^ encKey) & 0x7fff;
			// loadTime >> 26 counts blocks of 2^26 milliseconds; the shift by keyX uses only its
			// low six bits, as Java does for long shifts, so the decoded keys depend on the launch
			// time.
			int time = (int) (((loadTime >> 26) - seed) >> keyX);
			
			offsetA = (short)((dis.readShort() ^ encKey) & 0x7fff);
			offsetB = (short)((dis.readShort() ^ encKey) & 0xffff);
			offsetC = (short)((dis.readShort() ^ encKey) & 0xffff);	
			// Every record store name ends with this suffix, so any change to buildDate, mulKey,
			// addKey or the offsets moves settings and keys to different stores.
			storeSuffix = buildDate + (mix(offsetB) & 0x7fff) + (mix(offsetC) & 0x7fff);
			// build decryption sequence
			int key, val;
			for(int i=0; i<recordCount; i++) {
				val = dis.readInt();
				// Each record gets its own mask from three mix values, with i << 16 separating the
				// positions.
				key = mix(time) ^ mix(i << 16) ^ mix(seed);
				keys[i] = val ^ key;	
			}
			// When the last decoded key differs from the fixed constant, the stored keys are
			// tried; needsSetup becomes true only if reading them throws.
			if (keys[recordCount-1] != 12345678) needsSetup = checkIntegrity();
			dis.close();	
			// The profile entry is appended only after the whole resource has been read without an
			// IOException.
			mainList.append(profile + " >", null);
		}
		catch(IOException e) { 
			System.err.println(e); }

		boolean needsInitialization = true;
		if (!needsSetup) {
			// load settings stored on the device
			try {
				RecordStore rs = RecordStore.openRecordStore("mobimap3" + storeSuffix, true);
				long updateTime = rs.getLastModified();
				if (rs.getNumRecords() > 0) {
					// saveSettings appends a record on each call, so the store holds record 1 and
					// possibly 2; record 1 is used when the store was last modified before this
					// launch.
					byte[] backup = rs.getRecord(updateTime < loadTime ? 1 : 2);
					
					for (int i=0; i<9; i++) {
						// Each setting is a big-endian int at byte offset 4*i, so the nine values
						// fill 36 bytes.
						settings[i] = readInt32(backup, i << 2);
					}
					needsInitialization = false;
				}
				rs.closeRecordStore();
			} catch(RecordStoreException e) {
			}
			// setup settings
			if (needsInitialization) {
				// Without saved settings, the default view comes from keys 10 to 12 and is written
				// at once.
				settings[0] = keys[10];
				settings[1] = keys[11];
				settings[2] = keys[12];
				saveSettings();
			}
		}
			
		mainList.append(localeStrings[8], null);
		mainList.append(localeStrings[7], null);   // About
		mainList.append(localeStrings[5], null);  // Exit
	}
	
	/**
	 * Each stored index must be within its group's size (three entries for detail, two for most
	 * others), or setSelectedIndex throws.
	 */
	private void applySettings() {
		detailGroup.setSelectedIndex(settings[4], true);
		spacingGroup.setSelectedIndex(settings[5], true);
		inputGroup.setSelectedIndex(settings[6], true);
		searchScreen.setExactMode(settings[6] != 0);
		layoutGroup.setSelectedIndex(settings[3], true);
		searchScreen.setLanguage(settings[3]);
		GameState.colorOffset = GameState.COLORS_PER_SCHEME * settings[7];
		colorGroup.setSelectedIndex(settings[7], true);
		fontGroup.setSelectedIndex(settings[8], true);
	}

	/**
	 * Both stores are opened without create, so a store that does not exist raises a
	 * RecordStoreException and the method returns true. A stamp mismatch leaves keys as decoded
	 * and returns false.
	 */
	private boolean checkIntegrity() {
		boolean invalidData = false;
		try {
			RecordStore rs = RecordStore.openRecordStore("mobimap1" + storeSuffix, false);
			long updateTime = rs.getLastModified() >> 10;
			
			RecordStore rsTiming = RecordStore.openRecordStore("mobimap2" + storeSuffix, false);
			int key2 = readInt32(rsTiming.getRecord(1), 0);
		  	
			// Record IDs start at 1, hence the +1; a computed value of 0 makes the loop read
			// records 1 to 14.
			int effTime = (int) (((loadTime >> 26) - (key2 >> 16)) >> readInt32(rs.getRecord(8), 0)) + 1;

			// The timing record holds the key store's last-modified time >> 10, as written by
			// saveKeys; only a matching stamp lets the stored keys replace the decoded ones.
			if (key2 == (int)(updateTime)) {
				for (int i=0; i<recordCount; i++) {
					byte[] bs = rs.getRecord(i+effTime);
					keys[i] = readInt32(bs, 0);
				} 
			}	
			rsTiming.closeRecordStore();
			rs.closeRecordStore();
		} catch(RecordStoreException e) {
			invalidData = true;
		} catch(Exception e) {
			invalidData = true;
		}
		return invalidData;
	}

	/**
	 * Appends a new 36-byte record rather than overwriting, which is how record 2 comes to exist
	 * for loadProfile.
	 */
	void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("mobimap3" + storeSuffix, true);

			byte[] backup = new byte[36];
			for (int i=0; i<9; i++) writeInt32(backup, i << 2, settings[i]); 
			rs.addRecord(backup, 0, backup.length);

			rs.closeRecordStore();
			
		} catch(RecordStoreException e) {
		} 
	}

	// store the first three settings and overwrite the saved settings record
	void saveView(int x, int y, int zoom) {	
		settings[0] = x;
		settings[1] = y;
		settings[2] = zoom;
		
		try {
			RecordStore rs = RecordStore.openRecordStore("mobimap3" + storeSuffix, true);
			byte[] backup = new byte[36];
			for (int i=0; i<9; i++) writeInt32(backup, i << 2, settings[i]); 
			// Only record 1 is overwritten; if it does not exist, InvalidRecordIDException, a
			// RecordStoreException, is caught and nothing is stored.
			rs.setRecord(1, backup, 0, backup.length);
			
			rs.closeRecordStore();
			
		} catch(RecordStoreException e) {
		} 
	}
	
	/**
	* Reads 32bit integer from the array <code>data</code>,
	* starting from the given <code>offset</code>.
	* Bytes must be ordered according to bigEndian rule.
	* @param data array containing integer to be read
	* @param offset position where read is started
	*/
	private int readInt32(byte[] data, int offset) {
	  // Masking with 0xFF stops sign extension, so bytes 0x00 0x00 0x01 0xFF give 511 instead of
	  // -1.
	  return ( ((int)(data[offset+0])&0xFF)<<24) |
			 ( ((int)(data[offset+1])&0xFF)<<16) |
			 ( ((int)(data[offset+2])&0xFF)<<8) |
			 ( ((int)(data[offset+3])&0xFF)) ;
	}

	/**
	* Writes 32bit integer to the array <code>data</code>,
	* starting from the given <code>offset</code>.
	* Value is written to the low bytes,
	* bytes are put according to bigEndian rule.
	* @param data array to write integer
	* @param offset position where write is started
	* @param val integer to be written
	*/
	private void writeInt32(byte[] data, int offset, int val) {
	  data[offset+0]=(byte)((val>>24)&0xFF);
	  data[offset+1]=(byte)((val>>16)&0xFF);
	  data[offset+2]=(byte)((val>>8)&0xFF);
	  data[offset+3]=(byte)((val)&0xFF);
	}

	/**
	 * Key stream: the first validator is mix(key) & 0x7fff, and each next one is mix of the
	 * previous one masked again, so every short is XORed with a different 15-bit value.
	 */
	void importKeys(DataInputStream dis, int key) throws IOException {
		int[] rawData = new int[recordCount];
		int validator = mix(key) & 0x7fff;
		for (int i=0; i<recordCount; i++) {
			// readShort sign-extends, so negative shorts keep their upper bits set after the XOR.
			rawData[i] = dis.readShort() ^ validator;	
			validator = mix(validator) & 0x7fff;
		}
		// After the keys are stored, the default view is rebuilt from them, setup is cleared and
		// the progress screen stops.
		saveKeys(rawData);
		
		settings[0] = keys[10];
		settings[1] = keys[11];
		settings[2] = keys[12];
		saveSettings();
		needsSetup = false;		
		progressScreen.stop();
	}
	
	/**
	 * Writes each key as its own 4-byte record and updates keys on the way, then stores the stamp
	 * that checkIntegrity compares.
	 */
	private void saveKeys(int data[]) {
		try {
			RecordStore rs = RecordStore.openRecordStore("mobimap1" + storeSuffix, true);
			RecordStore rsTiming = RecordStore.openRecordStore("mobimap2" + storeSuffix, true);
			byte[] temp = new byte[4];
			for (int i=0; i<recordCount; i++) {
				writeInt32(temp, 0, keys[i] = data[i]); 		
				rs.addRecord(temp, 0, temp.length);
			}
			// The stamp is taken only after all key records are added, so it matches the store's
			// final last-modified time.
			writeInt32(temp, 0, (int)(rs.getLastModified() >> 10)); 		
			rsTiming.addRecord(temp, 0, temp.length);
			
			rsTiming.closeRecordStore();
			rs.closeRecordStore();
		} catch(RecordStoreException e) {
		} 
	}

	/**
	 * Request 1 needs a selected object and request 3 a selected street; otherwise an alert is
	 * shown and no session starts.
	 */
	void startOperation(int requestId) {
		if (requestId == 1 && GameState.selectedObject < 0) showAlertKey(11, 52);
		else if (requestId == 3 && GameState.selectedStreet <= 0) showAlertKey(11, 69);
		else {
			session = new RequestSession();	
			session.payload = ((GameState.selectedStreet > 0) ? RequestSession.getStreetName(GameState.selectedStreet) : ".") + '\u263c'
				+ searchText + '\u263c' + buildDate + '\u263c';
			session.header[1] = requestId;
			session.header[2] = offsetA;
			session.header[3] = offsetB;
			session.header[4] = offsetC;			
			// selectedObject packs a table index in bits 16 to 23 and an entry index in the low 16
			// bits; 0x00020005 reads objectServerIds[2][5].
			session.header[5] = GameState.selectedObject >= 0 ? (int) GameState.objectServerIds[GameState.selectedObject >> 16 & 0xff][GameState.selectedObject & 0xffff] : 0;
			session.header[6] = GameState.listGroup & 0x7fff; 			
			session.header[7] = GameState.viewX; 
			session.header[8] = GameState.viewY; 
			session.header[9] = GameState.scale;
			session.header[10] = GameState.screenWidth;
			session.header[11] = GameState.screenHeight;
			// IDs below 10 use profile entry 1 as URL and the rest use entry 2, so the server
			// request 11 from the main menu goes to entry 2.
			session.url = profileStrings[requestId < 10 ? 1 : 2];

			display.setCurrent(progressScreen);
			session.operation = requestId;
			session.start();
			progressScreen.label = localeStrings[67]; 
		}
	}
}
