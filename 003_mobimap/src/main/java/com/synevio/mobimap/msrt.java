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
	String buildDate = "051015";

	String aboutText = "Mobimap for Nokia full-screen phones\n\n";

	String contactText = "\n\nBuild: ";

	Display display;

	MapData mapView;

	MapFetchTask session;

	MapLoader loader;

	MapCanvas shortcutScreen;

	SpinnerCanvas waitIndicator;

	TextInputCanvas textInput;

	Gauge progressGauge;

	private Form progressForm;

	List nextScreen;

	List menuScreen;

	private List optionsList;

	private List activationList;

	List currentList;

	Displayable previousScreen;

	byte screenMode;

	Form mainScreen;

	StringItem statusItem;

	ImageItem imageItem;

	private Form layerForm;

	private ChoiceGroup layerGroup;

	private int layerIndex;

	private Form settingsForm;

	private ChoiceGroup paletteGroup, detailGroup, spacingGroup, fontGroup, inputGroup, layoutGroup;

	private TextBox searchBox;

	private String searchText = "";

	static String[] messages;

	static String[] profileStrings;

	Command okCommand, backCommand, closeCommand, showCommand, detailsCommand, upCommand;

	boolean extraCategoryEnabled;

	private boolean streetRequestEnabled, pointsEnabled, exportEnabled;

	private String storeName;

	private int[] keys;

	private final byte keyCount = 14;

	private int seed, hashMul, hashAdd;

	long startTime;

	short pageLimit, pageOffset, pageStep;

	String storeSuffix;

	int[] settings;

	private boolean dataMissing;

	boolean firstStart = true;

	private void loadResources() {
		try {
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
			for (int i = 3; i <= 7; i++)
				settings[i] = profileStrings[0].charAt(i + 1) - '0';
		} catch (IOException e) {
		}

		messages[18] = aboutText + profileStrings[4] + contactText + buildDate + "\n" + profileStrings[5];

		display = Display.getDisplay(this);

		okCommand = new Command(messages[6], Command.OK, 10);
		backCommand = new Command(messages[10], Command.BACK, 10);
		closeCommand = new Command(messages[10], Command.CANCEL, 10);
		upCommand = new Command(messages[72], Command.BACK, 11);
		detailsCommand = new Command(messages[74], Command.SCREEN, 2);
		showCommand = new Command(messages[75], Command.SCREEN, 1);

		// Profile characters 0 to 3 switch the optional entries on.
		extraCategoryEnabled = profileStrings[0].charAt(0) == '1';
		streetRequestEnabled = profileStrings[0].charAt(1) == '1';
		pointsEnabled = profileStrings[0].charAt(2) == '1';
		exportEnabled = profileStrings[0].charAt(3) == '1';

		menuScreen = new List(messages[73], List.IMPLICIT);
		menuScreen.append(messages[0], null);
		menuScreen.append(messages[34], null);
		menuScreen.append(messages[76], null);
		menuScreen.append(messages[60], null);
		menuScreen.append(messages[57], null);
		menuScreen.append(messages[58], null);
		menuScreen.append(messages[37], null);
		menuScreen.append(messages[24], null);
		if (extraCategoryEnabled)
			menuScreen.append(messages[48], null);
		if (pointsEnabled)
			menuScreen.append(messages[63], null);
		menuScreen.append(messages[5], null);
		menuScreen.addCommand(backCommand);
		menuScreen.setCommandListener(this);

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

		activationList = new List(messages[15], List.IMPLICIT);
		activationList.append(messages[71], null);
		activationList.addCommand(backCommand);
		activationList.setCommandListener(this);

		searchBox = new TextBox(messages[62], "", 12, TextField.ANY);
		searchBox.addCommand(okCommand);
		searchBox.addCommand(backCommand);
		searchBox.setCommandListener(this);

		mainScreen = new Form(messages[11]);
		statusItem = new StringItem(null, "");
		imageItem = new ImageItem(null, null, 0, null);
		mainScreen.append(statusItem);
		mainScreen.append(imageItem);
		mainScreen.addCommand(okCommand);
		mainScreen.setCommandListener(this);

		waitIndicator = new SpinnerCanvas(this);
		waitIndicator.addCommand(backCommand);
		waitIndicator.setCommandListener(this);

		MapFetchTask.midlet = this;
		startTime = seedValue();
	}

	private ChoiceGroup choices(int title, int[] entries) {
		ChoiceGroup g = new ChoiceGroup(messages[title], Choice.EXCLUSIVE);
		for (int i = 0; i < entries.length; i++)
			g.append(messages[entries[i]], null);
		settingsForm.append(g);
		return g;
	}

	public void startApp() {
		if (firstStart) {
			loadResources();
			loadStoredData();
			applySettings();
		}
		firstStart = false;
		if (dataMissing) {
			Alert a = new Alert(messages[11], messages[1], null, AlertType.INFO);
			a.setTimeout(Alert.FOREVER);
			display.setCurrent(a, activationList);
		} else
			display.setCurrent(nextScreen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		if (mapView != null)
			mapView.releaseData();
		mapView = null;
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable s) {
		boolean toMap = false;
		if (c == List.SELECT_COMMAND) {
			if (s == nextScreen)
				startList(nextScreen.getSelectedIndex());
			else if (s == menuScreen)
				toMap = inMapMenu(menuScreen.getSelectedIndex());
			else if (s == optionsList)
				options(optionsList.getSelectedIndex());
			else if (s == activationList) {
				session = new MapFetchTask();
				session.serverUrl = profileStrings[3];
				session.header[2] = pageLimit;
				session.header[3] = pageOffset;
				session.header[4] = pageStep;
				screenMode = 2;
				startSession(0, messages[71]);
				new Thread(waitIndicator).start();
			}
		} else if (c == okCommand) {
			if (s == layerForm) {
				layerGroup.getSelectedFlags(MapData.optionFlags);
				toMap = true;
			} else if (s == settingsForm) {
				readSettings();
				toMap = true;
			} else if (s == searchBox) {
				searchText = searchBox.getString();
				screenMode = 0;
				showScreen(7);
			} else if (s == mainScreen) {
				// After a request the next screen follows screenMode: 1 the list again, 2 the start
				// list, otherwise the map.
				if (dataMissing)
					display.setCurrent(activationList);
				else if (session.failed)
					display.setCurrent(previousScreen);
				else if (screenMode == 1)
					MapFetchTask.showListMenu();
				else if (screenMode == 2)
					display.setCurrent(nextScreen);
				else
					toMap = true;
			}
		} else if (c == backCommand) {
			if (s == progressForm) {
				loader.stop();
				Alert a = new Alert(messages[11], messages[12], null, AlertType.INFO);
				display.setCurrent(a, nextScreen);
			} else if (s == activationList)
				destroyApp(false);
			else if (s == waitIndicator)
				fetchMap();
			else if (s == searchBox)
				display.setCurrent(optionsList);
			else
				toMap = true;
		} else if (c == closeCommand)
			toMap = true;
		else if (c == upCommand)
			MapFetchTask.handleAction(MapData.cursorIndex);
		// Every command on a list but Close acts on its selected row; Show keeps the view.
		if (s == currentList && c != closeCommand && c != upCommand) {
			MapData.autoFitEnabled = c != showCommand;
			if (MapFetchTask.handleAction(MapData.labelSortKeys[currentList.getSelectedIndex()]))
				toMap = true;
		}
		if (toMap)
			display.setCurrent(mapView);
	}

	private void startList(int index) {
		switch (index) {
		case 0:
			mapView = new MapData(this, settings[0], settings[1], settings[2]);
			shortcutScreen = new MapCanvas(this);
			loader = new MapLoader(this, mapView, keys);
			if (progressForm == null) {
				progressForm = new Form(storeName);
				progressGauge = new Gauge(messages[14], false, 99, 0);
				progressForm.append(progressGauge);
				progressForm.addCommand(backCommand);
				progressForm.setCommandListener(this);
			} else
				progressGauge.setValue(0);
			display.setCurrent(progressForm);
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

	private boolean inMapMenu(int index) {
		// The optional entries shift the ones after them.
		if (!extraCategoryEnabled && index >= 8)
			index++;
		if (!pointsEnabled && index >= 9)
			index++;
		switch (index) {
		case 0:
			handleStarKey();
			break;
		case 1:
			MapData.navMode = 0;
			MapFetchTask.extraEnabled = false;
			MapFetchTask.showListMenu();
			break;
		case 2:
			display.setCurrent(shortcutScreen);
			break;
		case 3:
			mapView.fitToMap();
			return true;
		case 4:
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
			layerGroup.setSelectedFlags(MapData.optionFlags);
			display.setCurrent(layerForm);
			break;
		case 7:
			display.setCurrent(settingsForm);
			break;
		case 8:
			display.setCurrent(optionsList);
			break;
		case 9:
			screenMode = 0;
			previousScreen = menuScreen;
			showScreen(11);
			break;
		case 10:
			// Leaving the map saves the view and the settings.
			display.setCurrent(nextScreen);
			mapView.releaseData();
			mapView = null;
			loader = null;
			waitIndicator.stop();
			layerForm.delete(layerIndex);
		}
		return false;
	}

	private void options(int index) {
		if (index == 1 && MapData.aggregateCount >= 64) {
			MapData.navMode = 64;
			MapFetchTask.extraEnabled = false;
			MapFetchTask.showListMenu();
		} else if (index == 2)
			display.setCurrent(searchBox);
		else {
			int[] ops = { 1, 2, 7, 3, 4 };
			if (index == 3 && !streetRequestEnabled)
				index++;
			screenMode = 0;
			previousScreen = optionsList;
			showScreen(ops[index]);
		}
	}

	/** Sends server request op about the current view and selection. */
	void showScreen(int op) {
		if (op == 1 && MapData.selectionMode != MapData.MODE_INFO)
			showMessage(11, messages[52]);
		else if (op == 3 && MapData.selectionMode != MapData.MODE_SEARCH)
			showMessage(11, messages[69]);
		else {
			session = new MapFetchTask();
			session.payload = (MapData.selectionMode == MapData.MODE_SEARCH ? MapFetchTask.getItemText(MapData.highlightNameIndex) : ".")
					+ '\u263C' + searchText + '\u263C' + buildDate + '\u263C';
			session.header[1] = op;
			session.header[2] = pageLimit;
			session.header[3] = pageOffset;
			session.header[4] = pageStep;
			session.header[5] = MapData.selectionMode == MapData.MODE_INFO
					? MapData.waypointIds[MapData.pointerPosition >> 16 & 0xFF][MapData.pointerPosition & 0xFFFF] : 0;
			session.header[6] = MapData.navMode & 0x7FFF;
			session.header[7] = MapData.viewX;
			session.header[8] = MapData.viewY;
			session.header[9] = MapData.zoomScale;
			session.header[10] = MapData.screenWidth;
			session.header[11] = MapData.screenHeight;
			session.serverUrl = profileStrings[op < 10 ? 1 : 2];
			startSession(op, messages[67]);
		}
	}

	private void startSession(int op, String label) {
		display.setCurrent(waitIndicator);
		session.level = op;
		session.startWorker();
		waitIndicator.label = label;
	}

	/** Ends the wait: cancels the request and shows the result form with the cancel text. */
	void fetchMap() {
		session.cancel();
		waitIndicator.pause();
		statusItem.setText(messages[70]);
		display.setCurrent(mainScreen);
	}

	void handleStarKey() {
		textInput.reset(mapView);
		display.setCurrent(textInput);
	}

	void onClear() {
		display.setCurrent(mapView);
	}

	void onHash() {
		textInput.commit();
		if (MapData.selectedRoute > 0) {
			MapData.navMode = MapData.MODE_SEARCH;
			MapFetchTask.extraEnabled = false;
			MapFetchTask.showListMenu();
		} else
			showMessage(11, messages[16]);
	}

	/** Builds the layer choices once the map is loaded. */
	void loadMapData() {
		layerGroup = new ChoiceGroup(messages[37], Choice.MULTIPLE);
		layerGroup.append(messages[42], null);
		layerGroup.append(messages[43], null);
		layerGroup.append(messages[44], null);
		layerGroup.append(messages[45], null);
		if (MapData.labelCount > 0)
			layerGroup.append(messages[46], null);
		layerIndex = layerForm.append(layerGroup);
	}

	void showMessage(int title, String text) {
		Alert a = new Alert(messages[title], text, null, null);
		a.setTimeout(Alert.FOREVER);
		display.setCurrent(a);
	}

	int nextRandom(int value) {
		return (int) (((long) value * hashMul + hashAdd) & 0x7FFFFFFF);
	}

	long seedValue() {
		return System.currentTimeMillis();
	}

	private void readSettings() {
		settings[7] = paletteGroup.getSelectedIndex();
		MapData.themeIndex = settings[7] * MapData.THEME_COUNT;
		settings[4] = detailGroup.getSelectedIndex();
		settings[5] = spacingGroup.getSelectedIndex();
		settings[8] = fontGroup.getSelectedIndex();
		settings[6] = inputGroup.getSelectedIndex();
		textInput.setNumericMode(settings[6] != 0);
		settings[3] = layoutGroup.getSelectedIndex();
		textInput.setKeyMode(settings[3]);
	}

	private void applySettings() {
		paletteGroup.setSelectedIndex(settings[7], true);
		detailGroup.setSelectedIndex(settings[4], true);
		spacingGroup.setSelectedIndex(settings[5], true);
		fontGroup.setSelectedIndex(settings[8], true);
		inputGroup.setSelectedIndex(settings[6], true);
		layoutGroup.setSelectedIndex(settings[3], true);
		readSettings();
	}

	private void loadStoredData() {
		dataMissing = false;
		nextScreen = new List(messages[15], List.IMPLICIT);
		nextScreen.setCommandListener(this);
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
			int period = (int) (Math.abs((startTime >> 26) - seed) >> shift);
			pageLimit = (short) ((das.readShort() ^ mask) & 0x7FFF);
			pageOffset = (short) ((das.readShort() ^ mask) & 0xFFFF);
			pageStep = (short) ((das.readShort() ^ mask) & 0xFFFF);
			// The store names follow the build and the key file, so each map keeps its own.
			storeSuffix = buildDate + (nextRandom(pageOffset) & 0x7FFF) + (nextRandom(pageStep) & 0x7FFF);
			for (int i = 0; i < keyCount; i++)
				keys[i] = das.readInt() ^ nextRandom(period) ^ nextRandom(i << 16) ^ nextRandom(seed);
			// Unless key 13 marks a free map, the keys come from an activation kept in the stores.
			if (keys[13] != 12345678)
				dataMissing = loadFromStores();
			das.close();
			nextScreen.append(storeName + " >", null);
		} catch (IOException e) {
		}
		if (!dataMissing) {
			try {
				RecordStore rms = RecordStore.openRecordStore("mobimap3" + storeSuffix, true);
				boolean stored = rms.getNumRecords() > 0;
				if (stored) {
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
		nextScreen.append(messages[8], null);
		nextScreen.append(messages[7], null);
		nextScreen.append(messages[5], null);
	}

	private boolean loadFromStores() {
		try {
			RecordStore data = RecordStore.openRecordStore("mobimap1" + storeSuffix, false);
			RecordStore info = RecordStore.openRecordStore("mobimap2" + storeSuffix, false);
			int stamp = readInt32(info.getRecord(1), 0);
			int precision = readInt32(data.getRecord(8), 0);
			// The stored keys hold for 2^precision periods after the activation.
			int offset = (int) ((startTime >> 26) - (stamp >> 16) >> precision) + 1;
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
		int salt = nextRandom(seed) & 0x7FFF;
		for (int i = 0; i < keyCount; i++) {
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
				data.addRecord(buf, 0, 4);
			}
			writeInt32(buf, 0, (int) (data.getLastModified() >> 10));
			info.addRecord(buf, 0, 4);
			info.closeRecordStore();
			data.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		dataMissing = false;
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
			if (rms.getNumRecords() == 0)
				rms.addRecord(record, 0, 36);
			else
				rms.setRecord(1, record, 0, 36);
			rms.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	private int readInt32(byte[] buf, int offset) {
		return (buf[offset] & 0xFF) << 24 | (buf[offset + 1] & 0xFF) << 16 | (buf[offset + 2] & 0xFF) << 8
				| (buf[offset + 3] & 0xFF);
	}

	private void writeInt32(byte[] buf, int offset, int value) {
		buf[offset] = (byte) (value >> 24);
		buf[offset + 1] = (byte) (value >> 16);
		buf[offset + 2] = (byte) (value >> 8);
		buf[offset + 3] = (byte) value;
	}
}
