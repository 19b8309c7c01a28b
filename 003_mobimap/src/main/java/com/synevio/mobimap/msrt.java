/*
 * Runs the map program's screens through one command listener. On the first start it reads the
 * locale and profile string resources, decodes the key file, and restores the settings from a
 * record store. It then shows either the main menu or, when no activation is found, an alert
 * leading to the activation list. commandAction routes each command by its source screen to
 * startList, inMapMenu, options or a server request, and collects every path back to the map in
 * one flag. Requests run in a MapFetchTask while the spinner shows, and readSecureBlock stores the
 * key service's answer in the same storeSuffix-named stores that loadStoredData reads.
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
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet of the Nokia full-screen version: reads the locale, profile and key resources, keeps
 * the licence check and the settings, and runs the screens of the map classes. Its canvases take
 * the whole screen, so the map is left through the in-map menu rather than through commands.
 */
public class msrt extends MIDlet implements CommandListener {
	/**
	 * Goes into the about text, the request payload and storeSuffix, so changing it also changes
	 * every record store name.
	 */
	String buildDate = "051015";

	String aboutText = "Mobimap for Nokia full-screen phones\n\n";

	String contactText = "\n\nBuild: ";

	Display display;

	MapData mapView;

	MapFetchTask session;

	MapLoader loader;

	MapCanvas overview;

	SpinnerCanvas waitIndicator;

	TextInputCanvas textInput;

	Gauge progressGauge;

	private Form progressForm;

	List mainMenu;

	List homeMenu;

	private List optionsList;

	private List activationList;

	List resultList;

	/**
	 * Screen the result form goes back to when a request has failed.
	 */
	Displayable previousScreen;

	/**
	 * Set before each request: 0 by the menu and option requests and by search, 2 by the
	 * activation request.
	 */
	byte pendingAction;

	Form resultForm;

	StringItem statusItem;

	ImageItem imageItem;

	private Form layerForm;

	private ChoiceGroup layerGroup;

	/**
	 * Position of layerGroup in layerForm, kept so leaving the map can delete it before
	 * attachLayerGroup adds a new one.
	 */
	private int layerIndex;

	private Form settingsForm;

	private ChoiceGroup paletteGroup, detailGroup, spacingGroup, fontGroup, inputGroup, layoutGroup;

	private TextBox searchBox;

	private String searchText = "";

	/**
	 * Locale strings from /locale, read by fixed index throughout this class.
	 */
	static String[] messages;

	/**
	 * Entry 0 holds flag and settings digits, 1 and 2 are the request URLs for ops below 10 and
	 * from 10 on, 3 is the activation URL, and 4 and 5 go into the about text.
	 */
	static String[] profileStrings;

	Command okCommand, backCommand, closeCommand, showCommand, detailsCommand, upCommand;

	boolean hasOnlineMenu;

	private boolean streetRequestEnabled, pointsEnabled, exportEnabled;

	private String storeName;

	/**
	 * Decoded key values; keys 10 to 12 also give the default view x, y and zoom.
	 */
	private int[] keys;

	private final byte keyCount = 14;

	private int seed, hashMul, hashAdd;

	long startTime;

	/**
	 * Three values from the key file, sent in header slots 2 to 4 of every request; the last two
	 * also feed storeSuffix.
	 */
	short pageLimit, pageOffset, pageStep;

	String storeSuffix;

	/**
	 * Nine ints: 0 to 2 the view x, y and zoom, then choice indices 3 layout, 4 detail, 5 spacing,
	 * 6 input, 7 palette and 8 font; saved as record 1 of the settings store.
	 */
	int[] settings;

	/**
	 * True when no usable activation was found; it makes startApp show the activation alert and
	 * keeps loadStoredData from reading the settings store.
	 */
	private boolean dataMissing;

	/**
	 * Keeps startApp from rebuilding screens and reloading data after a pause.
	 */
	boolean firstStart = true;

	/**
	 * Builds every command and screen from the locale and profile resources; it must run before
	 * loadStoredData and applySettings, which use messages, settings and the choice groups.
	 */
	private void loadResources() {
		try {
			// Resource format: a short count, then that many UTF strings.
			DataInputStream das = new DataInputStream(getClass().getResourceAsStream("/locale"));
			messages = new String[das.readShort()];
			for (int i = 0; i < messages.length; i++)
				messages[i] = das.readUTF();
			das.close();
		} catch (IOException e) {
		}

		try {
			DataInputStream das = new DataInputStream(getClass().getResourceAsStream("/profile"));
			profileStrings = new String[das.readShort()];
			for (int i = 0; i < profileStrings.length; i++)
				profileStrings[i] = das.readUTF();
			das.close();
			// Settings 3 to 7 are the digits at profile characters 4 to 8.
			settings = new int[9];
			// Example: a profile string starting "1101201100" has characters 4 to 8 "20110",
			// giving settings 3 to 7 of 2, 0, 1, 1 and 0, while setting 8 stays 0.
			for (int i = 3; i <= 7; i++)
				settings[i] = profileStrings[0].charAt(i + 1) - '0';
		} catch (IOException e) {
		}

		// Locale entry 18 is replaced by the about text, which entry 2 of the main menu shows.
		messages[18] = aboutText + profileStrings[4] + contactText + buildDate + "\n" + profileStrings[5];

		display = Display.getDisplay(this);

		okCommand = new Command(messages[6], Command.OK, 10);
		backCommand = new Command(messages[10], Command.BACK, 10);
		// Close has Back's label but a separate command object, so commandAction can tell them
		// apart, as it does on resultList.
		closeCommand = new Command(messages[10], Command.CANCEL, 10);
		upCommand = new Command(messages[72], Command.BACK, 11);
		detailsCommand = new Command(messages[74], Command.SCREEN, 2);
		showCommand = new Command(messages[75], Command.SCREEN, 1);

		// Profile characters 0 to 3 switch the optional entries on.
		hasOnlineMenu = profileStrings[0].charAt(0) == '1';
		streetRequestEnabled = profileStrings[0].charAt(1) == '1';
		pointsEnabled = profileStrings[0].charAt(2) == '1';
		exportEnabled = profileStrings[0].charAt(3) == '1';

		// Entries 0 to 7 are always present, the online entry and the points entry are optional,
		// and the exit entry comes last; inMapMenu maps the visible index back to these positions.
		homeMenu = new List(messages[73], List.IMPLICIT);
		homeMenu.append(messages[0], null);
		homeMenu.append(messages[34], null);
		homeMenu.append(messages[76], null);
		homeMenu.append(messages[60], null);
		homeMenu.append(messages[57], null);
		homeMenu.append(messages[58], null);
		homeMenu.append(messages[37], null);
		homeMenu.append(messages[24], null);
		if (hasOnlineMenu)
			homeMenu.append(messages[48], null);
		if (pointsEnabled)
			homeMenu.append(messages[63], null);
		homeMenu.append(messages[5], null);
		homeMenu.addCommand(backCommand);
		homeMenu.setCommandListener(this);

		optionsList = new List(messages[48], List.IMPLICIT);
		optionsList.append(messages[49], null);
		optionsList.append(messages[50], null);
		optionsList.append(messages[62], null);
		if (streetRequestEnabled)
			optionsList.append(messages[51], null);
		if (exportEnabled)
			optionsList.append(messages[77], null);
		optionsList.addCommand(backCommand);
		optionsList.setCommandListener(this);

		textInput = new TextInputCanvas(this);

		layerForm = new Form(messages[37]);
		layerForm.addCommand(okCommand);
		layerForm.setCommandListener(this);

		settingsForm = new Form(messages[24]);
		paletteGroup = choices(47, new int[] { 55, 53 });
		detailGroup = choices(27, new int[] { 28, 29, 30 });
		spacingGroup = choices(31, new int[] { 32, 33 });
		fontGroup = choices(64, new int[] { 65, 78 });
		inputGroup = choices(38, new int[] { 39, 40 });
		layoutGroup = choices(25, new int[] { 26, 59, 61 });
		settingsForm.addCommand(okCommand);
		settingsForm.setCommandListener(this);

		// A single entry; selecting it sends the activation request.
		activationList = new List(messages[15], List.IMPLICIT);
		activationList.append(messages[71], null);
		activationList.addCommand(backCommand);
		activationList.setCommandListener(this);

		// Search text of up to 12 characters of any kind.
		searchBox = new TextBox(messages[62], "", 12, TextField.ANY);
		searchBox.addCommand(okCommand);
		searchBox.addCommand(backCommand);
		searchBox.setCommandListener(this);

		resultForm = new Form(messages[11]);
		statusItem = new StringItem(null, "");
		imageItem = new ImageItem(null, null, 0, null);
		resultForm.append(statusItem);
		resultForm.append(imageItem);
		resultForm.addCommand(okCommand);
		resultForm.setCommandListener(this);

		waitIndicator = new SpinnerCanvas(this);
		waitIndicator.addCommand(backCommand);
		waitIndicator.setCommandListener(this);

		// Gives MapFetchTask its static link back to this MIDlet.
		MapFetchTask.midlet = this;
		// The current time in milliseconds; loadStoredData and loadFromStores derive their time
		// periods from it, so it must be set before they run.
		startTime = seedValue();
	}

	/**
	 * Appends an exclusive group to settingsForm, so the form's item order follows the order of
	 * the calls above; title and entries are locale indices.
	 */
	private ChoiceGroup choices(int title, int[] entries) {
		ChoiceGroup g = new ChoiceGroup(messages[title], Choice.EXCLUSIVE);
		for (int i = 0; i < entries.length; i++)
			g.append(messages[entries[i]], null);
		settingsForm.append(g);
		return g;
	}

	/**
	 * Only the first call loads resources, keys and settings, in that order, since applySettings
	 * needs both the groups and the stored values.
	 */
	public void startApp() {
		if (firstStart) {
			loadResources();
			loadStoredData();
			applySettings();
		}
		firstStart = false;
		// Without an activation, the alert shows first and hands on to the activation list when it
		// is dismissed.
		if (dataMissing) {
			Alert a = new Alert(messages[11], messages[1], null, AlertType.INFO);
			a.setTimeout(Alert.FOREVER);
			display.setCurrent(a, activationList);
		} else
			display.setCurrent(mainMenu);
	}

	public void pauseApp() {
	}

	/**
	 * Clears the screen and frees the map data before telling the platform the MIDlet has ended;
	 * the exit entries and Back on the activation list call it directly.
	 */
	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		if (mapView != null)
			mapView.releaseData();
		mapView = null;
		notifyDestroyed();
	}

	/**
	 * Dispatches first on the command, then on the screen it came from; every branch that should
	 * end on the map sets toMap, and the map is shown once at the end.
	 */
	public void commandAction(Command c, Displayable s) {
		boolean toMap = false;
		if (c == List.SELECT_COMMAND) {
			if (s == mainMenu)
				startList(mainMenu.getSelectedIndex());
			else if (s == homeMenu)
				toMap = inMapMenu(homeMenu.getSelectedIndex());
			else if (s == optionsList)
				options(optionsList.getSelectedIndex());
			else if (s == activationList) {
				// The activation request is operation 0 to profile URL 3, carrying the three
				// key-file values, and after success pendingAction 2 leads to the main menu.
				session = new MapFetchTask();
				session.serverUrl = profileStrings[3];
				session.header[2] = pageLimit;
				session.header[3] = pageOffset;
				session.header[4] = pageStep;
				pendingAction = 2;
				startSession(0, messages[71]);
				// The spinner runs on its own thread while the worker fetches.
				new Thread(waitIndicator).start();
			}
		} else if (c == okCommand) {
			if (s == layerForm) {
				// The checked layers are written straight into MapData.layerEnabled.
				layerGroup.getSelectedFlags(MapData.layerEnabled);
				toMap = true;
			} else if (s == settingsForm) {
				readSettings();
				toMap = true;
			} else if (s == searchBox) {
				searchText = searchBox.getString();
				pendingAction = 0;
				startOperation(7);
			} else if (s == resultForm) {
				// After a request the next screen follows pendingAction: 1 the list again, 2 the start
				// list, otherwise the map.
				if (dataMissing)
					display.setCurrent(activationList);
				else if (session.failed)
					display.setCurrent(previousScreen);
				else if (pendingAction == 1)
					MapFetchTask.showListMenu();
				else if (pendingAction == 2)
					display.setCurrent(mainMenu);
				else
					toMap = true;
			}
		} else if (c == backCommand) {
			// Back during loading stops the loader, and an alert leads back to the main menu.
			if (s == progressForm) {
				loader.stop();
				Alert a = new Alert(messages[11], messages[12], null, AlertType.INFO);
				display.setCurrent(a, mainMenu);
			} else if (s == activationList)
				destroyApp(false);
			else if (s == waitIndicator)
				cancelRequest();
			else if (s == searchBox)
				display.setCurrent(optionsList);
			else
				toMap = true;
		} else if (c == closeCommand)
			toMap = true;
		else if (c == upCommand)
			MapFetchTask.handleAction(MapData.parentEntry);
		// Every command on a list but Close acts on its selected row; Show keeps the view.
		if (s == resultList && c != closeCommand && c != upCommand) {
			// Show moves to the entry without recentring the view; any other command recentres it.
			MapData.autoCenter = c != showCommand;
			// handleAction returning true means the entry is to be shown on the map.
			if (MapFetchTask.handleAction(MapData.listEntries[resultList.getSelectedIndex()]))
				toMap = true;
		}
		if (toMap)
			display.setCurrent(mapView);
	}

	/**
	 * Main menu actions: 0 loads the map, 1 and 2 show locale texts in alerts, and 3 quits.
	 */
	private void startList(int index) {
		switch (index) {
		case 0:
			// A new map starts at the view saved in settings 0 to 2.
			mapView = new MapData(this, settings[0], settings[1], settings[2]);
			overview = new MapCanvas(this);
			loader = new MapLoader(this, mapView, keys);
			// The progress form is built on the first load and reused later with its gauge set
			// back to 0.
			if (progressForm == null) {
				progressForm = new Form(storeName);
				progressGauge = new Gauge(messages[14], false, 99, 0);
				progressForm.append(progressGauge);
				progressForm.addCommand(backCommand);
				progressForm.setCommandListener(this);
			} else
				progressGauge.setValue(0);
			display.setCurrent(progressForm);
			// The loader and the spinner each run on their own thread.
			new Thread(loader).start();
			new Thread(waitIndicator).start();
			break;
		case 1:
			showMessage(8, messages[19]);
			break;
		case 2:
			showMessage(7, messages[18]);
			break;
		case 3:
			destroyApp(true);
		}
	}

	/**
	 * Returns true when the caller should show the map afterwards.
	 */
	private boolean inMapMenu(int index) {
		// The optional entries shift the ones after them.
		if (!hasOnlineMenu && index >= 8)
			index++;
		// Example: with the online entry off and points on, visible index 8 (points) becomes 9 and
		// 9 (exit) becomes 10; with both off, visible 8 (exit) becomes 9 and then 10.
		if (!pointsEnabled && index >= 9)
			index++;
		switch (index) {
		case 0:
			showSearch();
			break;
		case 1:
			MapData.listGroup = 0;
			MapFetchTask.openedFromList = false;
			MapFetchTask.showListMenu();
			break;
		case 2:
			display.setCurrent(overview);
			break;
		case 3:
			mapView.fitToMap();
			return true;
		case 4:
			// Entry 4 keeps the current view as home, and entry 5 goes back to it.
			MapData.homeX = MapData.viewX;
			MapData.homeY = MapData.viewY;
			MapData.homeZoom = MapData.zoomScale;
			return true;
		case 5:
			MapData.viewX = MapData.homeX;
			MapData.viewY = MapData.homeY;
			MapData.zoomScale = MapData.homeZoom;
			return true;
		case 6:
			layerGroup.setSelectedFlags(MapData.layerEnabled);
			display.setCurrent(layerForm);
			break;
		case 7:
			display.setCurrent(settingsForm);
			break;
		case 8:
			display.setCurrent(optionsList);
			break;
		case 9:
			pendingAction = 0;
			previousScreen = homeMenu;
			startOperation(11);
			break;
		case 10:
			// Leaving the map saves the view and the settings.
			display.setCurrent(mainMenu);
			mapView.releaseData();
			mapView = null;
			loader = null;
			waitIndicator.stop();
			// Removing the layer group lets attachLayerGroup add a fresh one for the next map.
			layerForm.delete(layerIndex);
		}
		return false;
	}

	/**
	 * Entry 1 opens list group 64 when there are at least 64 categories, entry 2 opens the search
	 * box, and every other case sends a request chosen through ops.
	 */
	private void options(int index) {
		if (index == 1 && MapData.categoryCount >= 64) {
			MapData.listGroup = 64;
			MapFetchTask.openedFromList = false;
			MapFetchTask.showListMenu();
		} else if (index == 2)
			display.setCurrent(searchBox);
		else {
			// Example: without street requests, visible index 3 is export, so it becomes 4 and
			// sends op 4; with them, 3 sends op 3 and 4 sends op 4, and index 1 sends op 2 when
			// there are fewer than 64 categories.
			int[] ops = { 1, 2, 7, 3, 4 };
			if (index == 3 && !streetRequestEnabled)
				index++;
			pendingAction = 0;
			previousScreen = optionsList;
			startOperation(ops[index]);
		}
	}

	/** Sends server request op about the current view and selection. */
	void startOperation(int op) {
		// Op 1 needs a selected object and op 3 a selected street; otherwise an alert explains,
		// and nothing is sent.
		if (op == 1 && MapData.selectedKind != MapData.KIND_OBJECT)
			showMessage(11, messages[52]);
		else if (op == 3 && MapData.selectedKind != MapData.KIND_STREET)
			showMessage(11, messages[69]);
		else {
			session = new MapFetchTask();
			// The payload is the selected street's name or ".", then the search text and the build
			// date, each followed by the U+263C separator.
			session.payload = (MapData.selectedKind == MapData.KIND_STREET ? MapFetchTask.getStreetName(MapData.selectedStreet) : ".")
					+ '\u263C' + searchText + '\u263C' + buildDate + '\u263C';
			session.header[1] = op;
			session.header[2] = pageLimit;
			session.header[3] = pageOffset;
			session.header[4] = pageStep;
			// selectedObject packs a group in bits 16 to 23 and an index in the low 16 bits, which
			// together pick the object's server id.
			session.header[5] = MapData.selectedKind == MapData.KIND_OBJECT
					? MapData.objectServerIds[MapData.selectedObject >> 16 & 0xFF][MapData.selectedObject & 0xFFFF] : 0;
			session.header[6] = MapData.listGroup & 0x7FFF;
			session.header[7] = MapData.viewX;
			session.header[8] = MapData.viewY;
			session.header[9] = MapData.zoomScale;
			session.header[10] = MapData.screenWidth;
			session.header[11] = MapData.screenHeight;
			// Ops below 10 go to profile URL 1, and the rest to URL 2.
			session.serverUrl = profileStrings[op < 10 ? 1 : 2];
			startSession(op, messages[67]);
		}
	}

	/**
	 * Shared by the activation and the ordinary requests: it shows the spinner, starts the worker
	 * and labels the wait.
	 */
	private void startSession(int op, String label) {
		display.setCurrent(waitIndicator);
		session.operation = op;
		session.startWorker();
		waitIndicator.label = label;
	}

	/** Ends the wait: cancels the request and shows the result form with the cancel text. */
	void cancelRequest() {
		session.cancel();
		waitIndicator.pause();
		statusItem.setText(messages[70]);
		display.setCurrent(resultForm);
	}

	void showSearch() {
		textInput.reset(mapView);
		display.setCurrent(textInput);
	}

	void backOnSearch() {
		display.setCurrent(mapView);
	}

	/**
	 * After the text input commits, any matches open as list group 2, and no match gives an alert.
	 */
	void okOnSearch() {
		textInput.commit();
		if (MapData.resultCount > 0) {
			MapData.listGroup = 2;
			MapFetchTask.openedFromList = false;
			MapFetchTask.showListMenu();
		} else
			showMessage(11, messages[16]);
	}

	/** Builds the layer choices once the map is loaded. */
	void attachLayerGroup() {
		// Four layers are always listed; the points layer is added only when the map has points.
		layerGroup = new ChoiceGroup(messages[37], Choice.MULTIPLE);
		layerGroup.append(messages[42], null);
		layerGroup.append(messages[43], null);
		layerGroup.append(messages[44], null);
		layerGroup.append(messages[45], null);
		if (MapData.pointCount > 0)
			layerGroup.append(messages[46], null);
		layerIndex = layerForm.append(layerGroup);
	}

	/**
	 * The alert has no next screen, so dismissing it returns to the screen that was current
	 * before.
	 */
	void showMessage(int title, String text) {
		Alert a = new Alert(messages[title], text, null, null);
		a.setTimeout(Alert.FOREVER);
		display.setCurrent(a);
	}

	/**
	 * A linear step, value times hashMul plus hashAdd, done in long and masked to 31 bits so the
	 * result is never negative; with hashMul 3 and hashAdd 5, 10 gives 35.
	 */
	int nextRandom(int value) {
		return (int) (((long) value * hashMul + hashAdd) & 0x7FFFFFFF);
	}

	long seedValue() {
		return System.currentTimeMillis();
	}

	/**
	 * Copies the form choices into settings and passes them on to MapData and the text input;
	 * saving them is left to saveViewState.
	 */
	private void readSettings() {
		settings[7] = paletteGroup.getSelectedIndex();
		// Each palette index selects its own block of COLORS_PER_SCHEME colours.
		MapData.colorOffset = settings[7] * MapData.COLORS_PER_SCHEME;
		settings[4] = detailGroup.getSelectedIndex();
		settings[5] = spacingGroup.getSelectedIndex();
		settings[8] = fontGroup.getSelectedIndex();
		settings[6] = inputGroup.getSelectedIndex();
		textInput.setNumericMode(settings[6] != 0);
		settings[3] = layoutGroup.getSelectedIndex();
		textInput.setKeyMode(settings[3]);
	}

	/**
	 * Sets the form to the stored settings, then reads them back so MapData and the text input
	 * receive them as well.
	 */
	private void applySettings() {
		paletteGroup.setSelectedIndex(settings[7], true);
		detailGroup.setSelectedIndex(settings[4], true);
		spacingGroup.setSelectedIndex(settings[5], true);
		fontGroup.setSelectedIndex(settings[8], true);
		inputGroup.setSelectedIndex(settings[6], true);
		layoutGroup.setSelectedIndex(settings[3], true);
		readSettings();
	}

	/**
	 * Reads /d/e in order: the store name, two hash constants, masked header fields and then the
	 * masked keys. Afterwards it restores the settings unless the activation is missing, and it
	 * fills the main menu.
	 */
	private void loadStoredData() {
		dataMissing = false;
		mainMenu = new List(messages[15], List.IMPLICIT);
		mainMenu.setCommandListener(this);
		try {
			InputStream is = getClass().getResourceAsStream("/d/e");
			DataInputStream das = new DataInputStream(is);
			storeName = das.readUTF();
			hashMul = das.readShort();
			hashAdd = das.readShort();
			keys = new int[keyCount];
			int shift = nextRandom(das.readInt());
			int mask = das.readInt();
			seed = (das.readShort() ^ mask) & 0x7FFF;
			// The period is how far startTime shifted right by 26 lies from seed, shifted right
			// again by shift; it goes into the unmasking of every key.
			int period = (int) (Math.abs((startTime >> 26) - seed) >> shift);
			pageLimit = (short) ((das.readShort() ^ mask) & 0x7FFF);
			pageOffset = (short) ((das.readShort() ^ mask) & 0xFFFF);
			pageStep = (short) ((das.readShort() ^ mask) & 0xFFFF);
			// The store names follow the build and the key file, so each map keeps its own.
			storeSuffix = buildDate + (nextRandom(pageOffset) & 0x7FFF) + (nextRandom(pageStep) & 0x7FFF);
			// Each key is unmasked with the hashes of period, of its index shifted left by 16, and
			// of seed.
			for (int i = 0; i < keyCount; i++)
				keys[i] = das.readInt() ^ nextRandom(period) ^ nextRandom(i << 16) ^ nextRandom(seed);
			// Unless key 13 marks a free map, the keys come from an activation kept in the stores.
			if (keys[13] != 12345678)
				dataMissing = loadFromStores();
			das.close();
			mainMenu.append(storeName + " >", null);
		} catch (IOException e) {
		}
		if (!dataMissing) {
			try {
				RecordStore rms = RecordStore.openRecordStore("mobimap3" + storeSuffix, true);
				boolean stored = rms.getNumRecords() > 0;
				if (stored) {
					// Record 1 holds nine big-endian ints at offsets 0, 4, up to 32.
					byte[] record = rms.getRecord(1);
					for (int i = 0; i < 9; i++)
						settings[i] = readInt32(record, i << 2);
				}
				rms.closeRecordStore();
				// Without stored settings the view starts at the one given by keys 10 to 12.
				if (!stored)
					saveViewState(keys[10], keys[11], keys[12]);
			} catch (RecordStoreException e) {
			}
		}
		// These three entries follow the map entry, in the order startList expects: 1, 2 and 3.
		mainMenu.append(messages[8], null);
		mainMenu.append(messages[7], null);
		mainMenu.append(messages[5], null);
	}

	/**
	 * Returns true, meaning the activation is missing, when either store is absent or any read
	 * fails, and false otherwise, even when the stamp check leaves the keys unread.
	 */
	private boolean loadFromStores() {
		try {
			RecordStore data = RecordStore.openRecordStore("mobimap1" + storeSuffix, false);
			RecordStore info = RecordStore.openRecordStore("mobimap2" + storeSuffix, false);
			int stamp = readInt32(info.getRecord(1), 0);
			int precision = readInt32(data.getRecord(8), 0);
			// The stored keys hold for 2^precision periods after the activation.
			int offset = (int) ((startTime >> 26) - (stamp >> 16) >> precision) + 1;
			// The keys are read only when the stamp equals the data store's last-modified time
			// divided by 1024.
			if (stamp == (int) (data.getLastModified() >> 10))
				for (int i = 0; i < keyCount; i++)
					keys[i] = readInt32(data.getRecord(i + offset), 0);
			info.closeRecordStore();
			data.closeRecordStore();
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	/** Stores the key service's answer: 14 shorts, each masked by a chained hash of seed. */
	void readSecureBlock(DataInputStream das, int seed) throws IOException {
		int[] answer = new int[keyCount];
		// Each short is unmasked with its own salt, and each salt is the 15-bit hash of the one
		// before it.
		int salt = nextRandom(seed) & 0x7FFF;
		for (int i = 0; i < keyCount; i++) {
			// readShort sign-extends, so a short with its top bit set becomes a negative int
			// before the XOR.
			answer[i] = das.readShort() ^ salt;
			salt = nextRandom(salt) & 0x7FFF;
		}
		try {
			RecordStore data = RecordStore.openRecordStore("mobimap1" + storeSuffix, true);
			RecordStore info = RecordStore.openRecordStore("mobimap2" + storeSuffix, true);
			byte[] buf = new byte[4];
			for (int i = 0; i < keyCount; i++) {
				keys[i] = answer[i];
				writeInt32(buf, 0, answer[i]);
				// The keys are appended as 4-byte records, in order.
				data.addRecord(buf, 0, 4);
			}
			// The info record stamps the data store's modification time in units of 1024 ms, which
			// loadFromStores checks.
			writeInt32(buf, 0, (int) (data.getLastModified() >> 10));
			info.addRecord(buf, 0, 4);
			info.closeRecordStore();
			data.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		dataMissing = false;
		// The default view from keys 10 to 12 becomes the saved view.
		saveViewState(keys[10], keys[11], keys[12]);
		waitIndicator.stop();
	}

	/** Keeps the view and the settings as record 1 of the settings store. */
	void saveViewState(int x, int y, int zoom) {
		settings[0] = x;
		settings[1] = y;
		settings[2] = zoom;
		try {
			RecordStore rms = RecordStore.openRecordStore("mobimap3" + storeSuffix, true);
			byte[] record = new byte[36];
			for (int i = 0; i < 9; i++)
				writeInt32(record, i << 2, settings[i]);
			// The first save adds record 1; later saves overwrite it.
			if (rms.getNumRecords() == 0)
				rms.addRecord(record, 0, 36);
			else
				rms.setRecord(1, record, 0, 36);
			rms.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Big-endian: the bytes 00 00 01 02 give 258.
	 */
	private int readInt32(byte[] buf, int offset) {
		return (buf[offset] & 0xFF) << 24 | (buf[offset + 1] & 0xFF) << 16 | (buf[offset + 2] & 0xFF) << 8
				| (buf[offset + 3] & 0xFF);
	}

	/**
	 * The inverse of readInt32: writes value big-endian into four bytes from offset.
	 */
	private void writeInt32(byte[] buf, int offset, int value) {
		buf[offset] = (byte) (value >> 24);
		buf[offset + 1] = (byte) (value >> 16);
		buf[offset + 2] = (byte) (value >> 8);
		buf[offset + 3] = (byte) value;
	}
}
