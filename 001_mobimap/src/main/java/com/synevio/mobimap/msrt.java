/*
 * Loads localised strings and a profile from bundled resources, builds every menu, form and
 * command, and handles all user input in commandAction. startApp runs loadResources,
 * loadStoredData and restoreSettings once, in that order, because each step uses the strings,
 * settings array and widgets made by the one before. The settings array holds nine ints: view x, y
 * and zoom, then layout, detail, spacing, input, colour and font. It is saved as 36-byte records
 * in a record store whose name ends with storeSuffix. The checksums array comes from the /d/e
 * resource, from two other record stores, or from readKeys, and it supplies the default view.
 * Server requests run as MapSyncTask sessions, started by startOperation or the warning list,
 * while statusScreen is shown.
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
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class msrt extends MIDlet implements CommandListener {
	String buildDate = "050518";

	String aboutText = "Mobimap 2.0.1\n(c)2003-2005 Mapsite.example\nDeveloped by Jan Novak\n\n";

	String contactText = "\n\nwww.mapsite.example\ninfo@mapsite.example\n\nBuild: ";

	Display display;

	protected MapCanvas mapCanvas;

	protected MapSyncTask session;

	protected ResourceLoader worker;

	protected InfoScreen infoScreen;

	protected Alert alert;

	private Form progressForm;

	protected Gauge progressGauge;

	private Form settingsForm;

	private ChoiceGroup detailGroup;

	private ChoiceGroup spacingGroup;

	private ChoiceGroup inputGroup;

	private ChoiceGroup layoutGroup;

	private ChoiceGroup colorGroup;

	private ChoiceGroup fontGroup;

	MapScreen searchScreen;

	private Form layerForm;

	private ChoiceGroup layerGroup;

	private int layerGroupIndex;

	protected List mainMenu;

	private String storeName;

	/**
	 * Fourteen values. Entries 10 to 12 become the default view x, y and zoom, and entry 13
	 * decides whether loadFromStores is consulted. The array is also handed to each
	 * ResourceLoader.
	 */
	private int[] checksums;

	private final byte slotCount = 14;

	/**
	 * A 15-bit value read from /d/e and XOR-ed into every checksum during descrambling.
	 */
	private int seed;

	/**
	 * Set at the end of loadResources. loadStoredData and loadFromStores read it, both for the
	 * shifted time term and to pick the settings record.
	 */
	long startTime;

	long resumeTime;

	/**
	 * pageLimit, pageOffset and pageStep are read from /d/e and copied into headerValues 2 to 4 of
	 * every session. pageOffset and pageStep also feed storeSuffix.
	 */
	short pageLimit;

	short pageOffset;

	short pageStep;

	/**
	 * Appended to every record store name, so each distinct /d/e content uses its own stores.
	 */
	String storeSuffix;

	/**
	 * hashMul and hashAdd are the multiplier and increment of hashValue, read as signed shorts
	 * from /d/e.
	 */
	private int hashMul;

	private int hashAdd;

	/**
	 * Indexes 0 to 2 are view x, y and zoom, and indexes 3 to 8 mirror the six choice groups. Each
	 * record store slot is settings[i] at byte offset 4*i.
	 */
	int[] settings;

	static final byte modeHome = 3, modeNear = 4, modeRoute = 5, modeTrack = 6, modeSaved = 7, modeList = 8,
			modeRegion = 9;

	/**
	 * Set by loadFromStores when a store is absent or unreadable. startApp then shows the warning
	 * list instead of the main menu, and readKeys clears it.
	 */
	private boolean dataMissing;

	/**
	 * Read by the OK handler of the about form: 1 rebuilds the MapSyncTask menu, 2 returns to the
	 * main menu, and 0 returns to the map.
	 */
	byte pendingAction;

	/**
	 * Screen the about form returns to when the session reports failure.
	 */
	Displayable returnScreen;

	List resultList;

	private List optionsList;

	private List toolsList;

	private List warningList;

	List homeMenu;

	List routeList;

	/**
	 * hasOnlineMenu, hasServerPage, hasStreetSearch and hasExport come from characters 0, 2, 1 and
	 * 3 of profileStrings[0]. Each adds a menu entry, and commandAction shifts indexes to match.
	 */
	boolean hasOnlineMenu;

	boolean hasServerPage;

	private boolean hasStreetSearch;

	private boolean hasExport;

	private TextBox searchBox;

	private String searchText = "";

	protected SpinnerCanvas statusScreen;

	protected Form aboutForm;

	protected StringItem messageItem;

	protected ImageItem logoItem;

	protected static String[] strings;

	protected static String[] profileStrings;

	Command okCommand;

	Command backCommand;

	Command menuCommand;

	Command closeCommand;

	Command detailsCommand;

	Command showCommand;

	Command routeHereCommand;

	/**
	 * Keeps startApp from rebuilding resources when the MIDlet is resumed after a pause.
	 */
	boolean firstStart;

	public msrt() {
		firstStart = true;
	}

	private void loadResources() {
		try {
			// The resource holds a short count followed by that many UTF strings. All later code
			// indexes strings by fixed positions.
			InputStream is = getClass().getResourceAsStream("/locale");
			DataInputStream das = new DataInputStream(is);

			short count = das.readShort();

			strings = new String[count];

			for (short i = 0; i < count; i++)
				strings[i] = das.readUTF();

			das.close();
		} catch (IOException e) {

		}

		try {
			InputStream is = getClass().getResourceAsStream("/profile");
			DataInputStream das = new DataInputStream(is);

			short versionCount = das.readShort();

			profileStrings = new String[versionCount];

			for (short i = 0; i < versionCount; i++)
				profileStrings[i] = das.readUTF();

			das.close();

			settings = new int[9];

			// Characters 4 to 8 of the first profile string are single digits giving settings 3 to
			// 7, e.g. the character '2' at position 6 gives settings[5] = 2. settings[8] keeps its
			// int default of 0.
			for (short i = 3; i <= 7; i++)
				settings[i] = profileStrings[0].charAt(i + 1) - '0';

		} catch (IOException e) {
		}

		// Replaces entry 18 with the composed about text, which the main menu shows through
		// showAlertByKey(7, 18).
		strings[18] = aboutText + profileStrings[4] + contactText + buildDate + "\n" + profileStrings[5];

		display = Display.getDisplay(this);

		okCommand = new Command(strings[6], Command.OK, 10);
		backCommand = new Command(strings[10], Command.CANCEL, 10);
		closeCommand = new Command(strings[72], Command.BACK, 11);
		menuCommand = new Command(strings[73], Command.SCREEN, 1);
		detailsCommand = new Command(strings[74], Command.SCREEN, 2);
		showCommand = new Command(strings[75], Command.SCREEN, 1);
		routeHereCommand = new Command(strings[95], Command.SCREEN, 3);

		alert = new Alert(strings[11]);

		hasOnlineMenu = profileStrings[0].charAt(0) == '1';
		hasServerPage = profileStrings[0].charAt(2) == '1';

		// Holds five fixed entries, up to two optional ones, then settings, entry 8 and entry 5.
		// The SELECT handler maps positions back to the full layout.
		homeMenu = new List(strings[73], List.IMPLICIT);

		homeMenu.setCommandListener(this);
		homeMenu.append(strings[0], null);
		homeMenu.append(strings[34], null);
		homeMenu.append(strings[56], null);
		homeMenu.append(strings[37], null);
		homeMenu.append(strings[82], null);

		if (hasOnlineMenu)
			homeMenu.append(strings[48], null);

		if (hasServerPage)
			homeMenu.append(strings[63], null);

		homeMenu.append(strings[24], null);
		homeMenu.append(strings[8], null);
		homeMenu.append(strings[5], null);

		homeMenu.addCommand(backCommand);

		searchScreen = new MapScreen(this);

		searchScreen.addCommand(backCommand);
		searchScreen.addCommand(okCommand);

		searchScreen.setCommandListener(this);

		settingsForm = new Form(strings[24]);

		detailGroup = new ChoiceGroup(strings[27], Choice.EXCLUSIVE);

		detailGroup.append(strings[28], null);
		detailGroup.append(strings[29], null);
		detailGroup.append(strings[30], null);

		spacingGroup = new ChoiceGroup(strings[31], Choice.EXCLUSIVE);

		spacingGroup.append(strings[32], null);
		spacingGroup.append(strings[33], null);

		layoutGroup = new ChoiceGroup(strings[25], Choice.EXCLUSIVE);

		layoutGroup.append(strings[26], null);
		layoutGroup.append(strings[59], null);
		layoutGroup.append(strings[61], null);

		inputGroup = new ChoiceGroup(strings[38], Choice.EXCLUSIVE);

		inputGroup.append(strings[39], null);
		inputGroup.append(strings[40], null);

		colorGroup = new ChoiceGroup(strings[47], Choice.EXCLUSIVE);

		colorGroup.append(strings[55], null);
		colorGroup.append(strings[53], null);

		fontGroup = new ChoiceGroup(strings[64], Choice.EXCLUSIVE);

		fontGroup.append(strings[65], null);
		fontGroup.append(strings[78], null);

		// The form order differs from the settings index order. commandAction and restoreSettings
		// address each group by field, so the order on screen can change freely.
		settingsForm.append(colorGroup);
		settingsForm.append(detailGroup);
		settingsForm.append(spacingGroup);

		settingsForm.append(fontGroup);
		settingsForm.append(inputGroup);

		settingsForm.append(layoutGroup);

		settingsForm.addCommand(okCommand);
		settingsForm.addCommand(closeCommand);

		settingsForm.setCommandListener(this);

		layerForm = new Form(strings[37]);

		layerForm.addCommand(okCommand);
		layerForm.addCommand(closeCommand);
		layerForm.setCommandListener(this);

		routeList = new List(strings[82], List.IMPLICIT);

		routeList.addCommand(okCommand);
		routeList.addCommand(closeCommand);
		routeList.setCommandListener(this);

		routeList.append(strings[83], null);
		routeList.append(strings[84], null);
		routeList.append(strings[85], null);
		routeList.append(strings[88], null);

		hasStreetSearch = profileStrings[0].charAt(1) == '1';
		hasExport = profileStrings[0].charAt(3) == '1';

		optionsList = new List(strings[48], List.IMPLICIT);
		optionsList.setCommandListener(this);

		optionsList.append(strings[49], null);
		optionsList.append(strings[50], null);
		optionsList.append(strings[62], null);

		if (hasStreetSearch)
			optionsList.append(strings[51], null);

		if (hasExport)
			optionsList.append(strings[77], null);

		optionsList.addCommand(closeCommand);

		toolsList = new List(strings[56], List.IMPLICIT);
		toolsList.setCommandListener(this);

		toolsList.append(strings[76], null);
		toolsList.append(strings[57], null);
		toolsList.append(strings[58], null);
		toolsList.append(strings[60], null);

		toolsList.addCommand(closeCommand);

		warningList = new List(strings[15], List.IMPLICIT);
		warningList.setCommandListener(this);
		warningList.append(strings[71], null);
		warningList.addCommand(backCommand);

		// The text box accepts at most 12 characters. Its text becomes searchText in the payload
		// of operation 7.
		searchBox = new TextBox(strings[62], "", 12, TextField.ANY);
		searchBox.addCommand(okCommand);
		searchBox.addCommand(backCommand);
		searchBox.setCommandListener(this);

		aboutForm = new Form(strings[11]);
		aboutForm.setCommandListener(this);
		// Placeholder text, replaced by showAboutForm before the form is shown.
		messageItem = new StringItem(null, "R");
		aboutForm.addCommand(okCommand);

		aboutForm.append(messageItem);

		logoItem = new ImageItem(null, null, 0, null);

		aboutForm.append(logoItem);

		statusScreen = new SpinnerCanvas(this);
		statusScreen.addCommand(backCommand);
		statusScreen.setCommandListener(this);

		// Gives MapSyncTask a static reference to this MIDlet so its workers can reach the screens
		// and fields.
		MapSyncTask.app = this;

		// Must be set before loadStoredData, which derives subSalt and the settings slot from it.
		startTime = currentTime();
	}

	public void startApp() {
		resumeTime = currentTime();

		if (firstStart) {
			loadResources();
			loadStoredData();
			restoreSettings();
		}

		firstStart = false;

		// After a failed store load, an alert that stays until dismissed is followed by the
		// warning list. Selecting its one entry starts a session with operation 0.
		if (dataMissing) {
			Alert a = new Alert(strings[11], strings[1], null, AlertType.INFO);
			a.setTimeout(Alert.FOREVER);

			display.setCurrent(a, warningList);
		} else
			display.setCurrent(mainMenu);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Clears the display before releasing the canvas, so nothing paints with freed resources.
		display.setCurrent(null);

		if (mapCanvas != null)
			mapCanvas.releaseResources();

		mapCanvas = null;
		session = null;
		statusScreen = null;

		this.notifyDestroyed();
	}

	public void commandAction(Command c, Displayable s) {
		// When true at the end, the map canvas becomes current. Branches that show some other
		// screen leave it false.
		boolean result = false;

		if (c == this.menuCommand)
			display.setCurrent(homeMenu);
		else if (c == this.okCommand) {
			if (s == this.searchScreen) {
				searchScreen.publishMatches();
				showSearchResults();
			} else if (s == layerForm) {
				// getSelectedFlags writes into MapCanvas's static array, so the new layer choice
				// takes effect without a copy.
				boolean[] flags = MapCanvas.layerEnabled;
				layerGroup.getSelectedFlags(flags);
				result = true;
			} else if (s == searchBox) {
				searchText = searchBox.getString();
				pendingAction = 0;
				startOperation(7);
			} else if (s == this.aboutForm) {
				// Checked in order: the missing-data state first, then a failed session, then
				// pendingAction. A null session here would throw, so this path expects a session
				// to exist.
				if (dataMissing)
					display.setCurrent(warningList);
				else if (session.failed)
					display.setCurrent(returnScreen);
				else if (pendingAction == 1)
					MapSyncTask.buildMenu();
				else if (pendingAction == 2)
					display.setCurrent(mainMenu);
				else
					result = true;
			} else
				result = true;
		} else if (c == List.SELECT_COMMAND) {
			if (s == mainMenu) {
				switch (mainMenu.getSelectedIndex()) {
					case 0:
						// Opens the map at the saved view. A ResourceLoader thread fills the
						// canvas while the progress form and spinner thread run. Back on the
						// progress form cancels the loader.
						mapCanvas = new MapCanvas(this, settings[0], settings[1], settings[2]);
						mapCanvas.addCommand(menuCommand);
						mapCanvas.setCommandListener(this);

						infoScreen = new InfoScreen(this);

						infoScreen.addCommand(okCommand);
						infoScreen.setCommandListener(this);

						worker = new ResourceLoader(this, mapCanvas, checksums);

						display.setCurrent(progressScreen(storeName));

						new Thread(worker).start();
						new Thread(statusScreen).start();
						break;
					case 1:
						showAlertByKey(8, 19);
						break;
					case 2:
						showAlertByKey(7, 18);
						break;
					case 3:
						this.destroyApp(true);
				}
			} else if (s == homeMenu) {
				int index = homeMenu.getSelectedIndex();

				// Skip entries that are absent from the menu
				if (!hasOnlineMenu && index >= 5)
					index++;

				// Applied after the online-menu shift, so with both entries absent position 5 becomes
				// 7 (settings).
				if (!hasServerPage && index >= 6)
					index++;

				switch (index) {
					case 0:
						// Show search screen
						this.showSearch();
						break;

					case 1:
						MapCanvas.listGroup = 0;
						MapSyncTask.buildMenu();
						break;

					case 2:
						// Show map tools
						display.setCurrent(toolsList);
						break;

					case 3:
						// Show layers form
						showLayers();
						break;

					case 4:
						// Show route list
						display.setCurrent(routeList);
						break;

					case 5:
						// Show options
						display.setCurrent(optionsList);
						break;

					case 6:
						pendingAction = 0;
						returnScreen = homeMenu;
						startOperation(11);
						break;

					case 7:
						// Show settings screen
						display.setCurrent(settingsForm);
						break;

					case 8:
						showAlertByKey(8, 19);
						break;

					case 9:
						// Exit to main menu
						display.setCurrent(mainMenu);
						// Releases the canvas and stops the spinner. The map must then be reopened
						// from the main menu before home menu entries that use mapCanvas work
						// again.
						mapCanvas.releaseResources();
						mapCanvas = null;
						worker = null;

						statusScreen.stop();

						// Removes the group that attachLayerGroup appended, so the next map load can
						// append a fresh one.
						layerForm.delete(layerGroupIndex);
				}
			} else if (s == this.optionsList) {
				int cIndex = optionsList.getSelectedIndex();

				// Position 1 opens list group 64 only once at least 64 categories exist. Otherwise
				// it starts operation 2 through the table below.
				if (cIndex == 1 && MapCanvas.categoryCount >= 64) {
					MapCanvas.listGroup = 64;
					MapSyncTask.buildMenu();
				} else if (cIndex == 2) {
					// Search
					display.setCurrent(searchBox);
				} else {
					// Maps each options list position to an operation code for startOperation.
					// Position 2 (search) never reaches here, and position 1 only does so while
					// categoryCount is below 64.
					byte[] actions = { 1, 2, 7, 3, 4 };

					pendingAction = 0;
					returnScreen = optionsList;

					// Entry 3 is only appended when hasStreetSearch is set. Without it, position 3 is
					// the hasExport entry and maps to actions[4].
					if (cIndex == 3 && !hasStreetSearch)
						cIndex++;

					startOperation(actions[cIndex]);
				}
			} else if (s == this.toolsList) {
				// Every tool except the info screen returns to the map once its effect is applied.
				result = true;

				switch (toolsList.getSelectedIndex()) {
					case 0:
						result = false;
						display.setCurrent(this.infoScreen);
						break;

					case 1:
						// Stores the current view as home. Position 2 copies it back, and the
						// canvas shows it when it becomes current again.
						MapCanvas.homeX = MapCanvas.viewX;
						MapCanvas.homeY = MapCanvas.viewY;
						MapCanvas.homeZoom = MapCanvas.zoom;
						break;

					case 2:
						MapCanvas.viewX = MapCanvas.homeX;
						MapCanvas.viewY = MapCanvas.homeY;
						MapCanvas.zoom = MapCanvas.homeZoom;
						break;

					case 3:
						mapCanvas.fitToScreen();
						break;
				}
			} else if (s == this.routeList) {
				int errorCode = 0;

				int index = routeList.getSelectedIndex();

				switch (index) {
					case 0:
						// Each route call returns 0 on success. Errors map to text 87 for a
						// missing endpoint, 86 for an unsupported request, and 9 otherwise.
						errorCode = MapOverlay.selectStart(MapCanvas.selectedCode);
						break;

					case 1:
						errorCode = MapOverlay.computeRoute(MapCanvas.selectedCode, false, false);
						break;

					case 2:
						errorCode = MapOverlay.computeRoute(MapCanvas.selectedCode, true, true);
						break;

					case 3:
						showAlert(82, MapOverlay.describeRoute());
						break;
				}

				// Position 3 has already shown its own alert, so it neither reports an error nor
				// returns to the map.
				if (index != 3) {
					if (errorCode != 0)
						showAlertByKey(11, (errorCode == MapOverlay.ERROR_NO_ENDPOINT) ? 87 : (errorCode == MapOverlay.ERROR_UNSUPPORTED) ? 86 : 9);
					else
						result = true;
				}
			} else if (s == this.warningList) {
				// Starts operation 0 against the URL in profile string 3. It uses the same paging
				// header values as startOperation, but no payload or view fields.
				session = new MapSyncTask();

				session.url = profileStrings[3];
				session.headerValues[2] = (int) pageLimit;
				session.headerValues[3] = (int) pageOffset;
				session.headerValues[4] = (int) pageStep;

				this.display.setCurrent(statusScreen);

				session.operation = 0;
				session.startWorker();

				new Thread(statusScreen).start();

				statusScreen.label = strings[71];
				// Makes OK on the about form, reached by pressing back during this session, return
				// to the main menu.
				pendingAction = 2;
			}
		} else if (c == this.backCommand) {
			if (s == this.progressForm) {
				worker.cancel();
				alert.setString(strings[12]);

				display.setCurrent(alert, mainMenu);
			} else if (s == searchBox)
				display.setCurrent(optionsList);
			else if (s == warningList)
				this.destroyApp(false);
			else if (s == statusScreen)
				showAboutForm();
			else
				result = true;
		} else if (c == closeCommand) {
			// Close on the result list moves to the parent entry. On every other screen it returns
			// to the home menu.
			if (s == this.resultList)
				MapSyncTask.handleCommand(MapCanvas.parentEntry);
			else
				display.setCurrent(this.homeMenu);
		}

		// Runs for every command except back, including close and select, on the result list.
		// handleCommand returns true when the selection leads back to the map.
		if (c != backCommand && s == resultList) {
			// The view is centred on the entry unless the list was left with the show or route-here
			// command.
			MapCanvas.autoCenter = (c != showCommand) && (c != routeHereCommand);

			int index = resultList.getSelectedIndex();

			if (MapSyncTask.handleCommand(MapCanvas.listEntries[index])) {
				result = true;

				if (c == routeHereCommand) {
					int statusCode = MapOverlay.computeRoute(MapCanvas.selectedCode, false, false);

					if (statusCode != 0) {
						// Here only a missing endpoint has its own text. Any other nonzero status
						// falls back to text 9.
						showAlertByKey(11, (statusCode == MapOverlay.ERROR_NO_ENDPOINT) ? 87 : 9);
						result = false;
					}
				}
			}
		}

		// Any command on the settings form, OK or close, applies the choices to settings, the
		// search screen and the palette. Only OK returns to the map; close has already shown the
		// home menu. Nothing is written to the record store here.
		if (s == settingsForm) {
			int index = layoutGroup.getSelectedIndex();
			searchScreen.setLayout(index);
			settings[3] = index;

			settings[4] = detailGroup.getSelectedIndex();
			settings[5] = spacingGroup.getSelectedIndex();

			index = inputGroup.getSelectedIndex();
			searchScreen.setDigitMode(index != 0);

			settings[6] = index;
			settings[7] = index = colorGroup.getSelectedIndex();
			// Three palette entries per colour choice, e.g. choice 1 starts at index 3.
			MapCanvas.colorOffset = index * MapCanvas.COLORS_PER_SCHEME;

			settings[8] = fontGroup.getSelectedIndex();

			result = c == okCommand;
		}

		if (result)
			display.setCurrent(mapCanvas);
	}

	/**
	 * Cancels the running session and lets the spinner finish before showing message 70 with an OK
	 * command.
	 */
	void showAboutForm() {
		session.cancel();
		statusScreen.fastForward();

		StringBuffer message = new StringBuffer();

		message.append(strings[70]);

		messageItem.setText(message.toString());
		display.setCurrent(aboutForm);
	}

	long currentTime() {
		return System.currentTimeMillis();
	}

	int hashValue(int seed) {
		// Linear hash done in long arithmetic. Masking keeps the low 31 bits, so the result is
		// never negative. For example, with hashMul 3 and hashAdd 5, seed 10 gives 35.
		return (int) (((long) seed * hashMul + hashAdd) & 0x7FFFFFFF);
	}

	void showSearch() {
		searchScreen.reset(this.mapCanvas);
		display.setCurrent(searchScreen);
	}

	/**
	 * okOnSearch and backOnSearch let the search screen raise its commands itself. Back on that
	 * screen falls through to result and shows the map.
	 */
	void okOnSearch() {
		commandAction(okCommand, searchScreen);
	}

	void backOnSearch() {
		commandAction(backCommand, searchScreen);
	}

	private Screen progressScreen(String mapName) {
		// Built on first use and reused afterwards. Later calls only reset the gauge, which runs
		// from 0 to 99, and retitle the form.
		if (progressForm == null) {
			progressForm = new Form(mapName);

			progressForm.addCommand(backCommand);
			progressForm.setCommandListener(this);

			progressGauge = new Gauge(strings[14], false, 99, 0);

			progressForm.append(progressGauge);
		} else {
			progressGauge.setValue(0);
			progressForm.setTitle(mapName);
		}

		return progressForm;
	}

	private void showSearchResults() {
		if (MapCanvas.resultCount > 0) {
			// List group 2 holds the search results. With no matches, alert 16 is shown instead.
			MapCanvas.listGroup = 2;

			MapSyncTask.openedFromList = false;
			MapSyncTask.buildMenu();
		} else
			showAlertByKey(11, 16);
	}

	void showAlertByKey(int titleId, int textId) {
		showAlert(titleId, strings[textId]);
	}

	void showAlert(int titleId, String s) {
		// Without a next screen, the alert returns to the screen that was current when it was
		// dismissed.
		Alert a = new Alert(strings[titleId], s, null, null);
		a.setTimeout(Alert.FOREVER);

		display.setCurrent(a);
	}

	void attachLayerGroup() {
		// Remembers the index the form returns, so that leaving the map can delete this group.
		// showLayers needs a group to have been attached first.
		layerGroup = mapCanvas.buildLayerGroup();
		layerGroupIndex = layerForm.append(layerGroup);
	}

	void showLayers() {
		boolean[] flags = MapCanvas.layerEnabled;

		layerGroup.setSelectedFlags(flags);

		display.setCurrent(layerForm);
	}

	private void loadStoredData() {
		dataMissing = false;

		// Starts with the map name entry, added only if /d/e reads through its checksums, followed
		// by three fixed entries.
		mainMenu = new List(strings[15], List.IMPLICIT);

		mainMenu.setCommandListener(this);

		try {
			InputStream is = getClass().getResourceAsStream("/d/e");
			DataInputStream das = new DataInputStream(is);

			// The resource holds a UTF name, two shorts for the hash, two ints, four shorts, and
			// fourteen ints. All are read in this fixed order.
			String name = das.readUTF();
			storeName = new String(name);

			hashMul = (int) das.readShort();
			hashAdd = (int) das.readShort();

			checksums = new int[slotCount];

			int subSalt1 = hashValue(das.readInt());

			int subSalt2 = das.readInt();

			// The seed and pageLimit keep 15 bits after the XOR, while pageOffset and pageStep
			// keep 16 bits before the cast to short.
			seed = (int) (das.readShort() ^ subSalt2) & 0x7FFF;
			// subSalt depends on startTime shifted right by 26, so it is recomputed on each run.
			int subSalt = (int) (java.lang.Math.abs((startTime >> 26) - seed) >> subSalt1);

			pageLimit = (short) ((das.readShort() ^ subSalt2) & 0x7FFF);
			pageOffset = (short) ((das.readShort() ^ subSalt2) & 0xFFFF);
			pageStep = (short) ((das.readShort() ^ subSalt2) & 0xFFFF);

			// buildDate followed by two decimal numbers of up to five digits each. Every record
			// store name ends with this suffix.
			storeSuffix = buildDate + (hashValue(pageOffset) & 0x7FFF) + (hashValue(pageStep) & 0x7FFF);

			for (int i = 0; i < slotCount; i++) {
				int checksum = das.readInt();

				// Descramble checksum
				checksum ^= hashValue(subSalt);
				checksum ^= hashValue(i << 0x10);
				checksum ^= hashValue(seed);

				checksums[i] = checksum;
			}

			// Any value other than this marker replaces the checksums with those held in the
			// record stores. A failure there sets dataMissing.
			if (checksums[13] != 12345678)
				dataMissing = loadFromStores();

			das.close();

			mainMenu.append(name + " >", null);

		} catch (IOException e) {
			System.err.println(e);
		}

		if (!dataMissing) {
			boolean restore = true;

			// Read settings
			try {
				RecordStore rms = RecordStore.openRecordStore("mobimap3" + storeSuffix, true);

				long modTime = rms.getLastModified();
				byte[] bufSlot;

				if (rms.getNumRecords() > 0) {
					// Picks record 1 if the store was last modified before this run's start time,
					// otherwise record 2. saveSettings adds a new record each time it runs, while
					// saveView rewrites record 1.
					int slotId = (modTime < startTime) ? 1 : 2;

					// Record 2 is absent until saveSettings has run twice. getRecord then throws a
					// RecordStoreException, restore stays true, and defaults are written.
					bufSlot = rms.getRecord(slotId);

					// Each setting is read as a big-endian int at four times its index.
					for (int i = 0; i < 9; i++)
						settings[i] = readInt32(bufSlot, i << 2);

					restore = false;
				}

				rms.closeRecordStore();
			} catch (RecordStoreException e) {
			}

			if (restore) {
				// Restore default bookmark
				settings[0] = checksums[9 + 1];
				settings[1] = checksums[9 + 2];
				settings[2] = checksums[9 + 3];

				saveSettings();
			}
		}

		mainMenu.append(strings[8], null);
		mainMenu.append(strings[7], null);
		mainMenu.append(strings[5], null);
	}

	private void restoreSettings() {
		// Copies the loaded settings into the six choice groups, the search screen and the palette
		// offset. The colour choice scales by COLORS_PER_SCHEME to pick its first palette entry.
		detailGroup.setSelectedIndex(settings[4], true);
		spacingGroup.setSelectedIndex(settings[5], true);
		inputGroup.setSelectedIndex(settings[6], true);
		searchScreen.setDigitMode(settings[6] != 0);
		layoutGroup.setSelectedIndex(settings[3], true);

		searchScreen.setLayout(settings[3]);

		MapCanvas.colorOffset = settings[7] * MapCanvas.COLORS_PER_SCHEME;
		colorGroup.setSelectedIndex(settings[7], true);

		fontGroup.setSelectedIndex(settings[8], true);
	}

	private boolean loadFromStores() {
		boolean missing = false;
		int checksum = 0;

		try {
			// Both stores are opened without creating them, so a missing store throws and the
			// result reports missing data.
			RecordStore rmsData = RecordStore.openRecordStore("mobimap1" + storeSuffix, false);
			// Compared with the value saveKeys wrote. That value is the data store's modification
			// time shifted right by 10, taken after its last record was added.
			long modTime = rmsData.getLastModified() >> 10;

			RecordStore rmsInfo = RecordStore.openRecordStore("mobimap2" + storeSuffix, false);
			byte[] bufInfo = rmsInfo.getRecord(1);

			checksum = readInt32(bufInfo, 0);
			int prec = readInt32(rmsData.getRecord(8), 0);
			// Record ID of the first checksum. When the shifted start time equals the stored value
			// shifted right by 16, offset is 1 and records 1 to 14 are read.
			int offset = (int) ((startTime >> 26) - (checksum >> 16) >> prec) + 1;

			byte[] bufSlot;

			// On a time mismatch the checksums keep their /d/e values and no missing data is
			// reported.
			if (checksum == (int) modTime) {
				for (int i = 0; i < slotCount; i++) {
					bufSlot = rmsData.getRecord(i + offset);
					checksums[i] = readInt32(bufSlot, 0);
				}
			}

			rmsInfo.closeRecordStore();
			rmsData.closeRecordStore();
		} catch (RecordStoreException e) {
			missing = true;
		} catch (Exception e) {
			missing = true;
		}

		return missing;
	}

	/**
	 * Adds a new record on each call. This is why loadStoredData can find a second record.
	 */
	void saveSettings() {
		// Save settings
		try {
			RecordStore rms = RecordStore.openRecordStore("mobimap3" + storeSuffix, true);
			byte[] bufSlot = new byte[9 * 4];

			for (int i = 0; i < 9; i++)
				writeInt32(bufSlot, i << 2, settings[i]);

			rms.addRecord(bufSlot, 0, bufSlot.length);

			rms.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Updates the view part of the settings and overwrites record 1. If the store has no record 1,
	 * setRecord throws and nothing is saved.
	 */
	void saveView(int x, int y, int zoom) {
		settings[0] = x;
		settings[1] = y;
		settings[2] = zoom;

		try {
			RecordStore rms = RecordStore.openRecordStore("mobimap3" + storeSuffix, true);
			byte[] bufSlot = new byte[9 * 4];

			for (int i = 0; i < 9; i++)
				writeInt32(bufSlot, i << 2, settings[i]);

			rms.setRecord(1, bufSlot, 0, bufSlot.length);
			rms.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}

	private int readInt32(byte[] buf, int offset) {
		// Big-endian decoding, the inverse of writeInt32. For example, the bytes 1, 2, 3, 4 give
		// 0x01020304.
		return (int) (buf[offset + 0] & 0xFF) << 24 | (int) (buf[offset + 1] & 0xFF) << 16
				| (int) (buf[offset + 2] & 0xFF) << 8 | (int) (buf[offset + 3] & 0xFF);
	}

	private void writeInt32(byte[] buf, int offset, int value) {
		buf[offset + 0] = (byte) (value >> 24 & 0xFF);
		buf[offset + 1] = (byte) (value >> 16 & 0xFF);
		buf[offset + 2] = (byte) (value >> 8 & 0xFF);
		buf[offset + 3] = (byte) (value >> 0 & 0xFF);
	}

	/**
	 * Reads fourteen shorts, each XOR-ed with a rolling 15-bit salt that starts as
	 * hashValue(filler) and is rehashed after every value. The results are then stored, the
	 * default view is taken from them, and the missing-data state is cleared.
	 */
	void readKeys(DataInputStream das, int filler) throws IOException {
		int[] tmpKeys = new int[slotCount];
		int subSalt = (int) hashValue(filler) & 0x7FFF;

		for (int i = 0; i < tmpKeys.length; i++) {
			// Read checksum
			int checksum = (int) (das.readShort());

			// Descramble checksum with sub salt
			checksum = (int) (checksum ^ subSalt);
			tmpKeys[i] = checksum;

			// Update sub salt
			subSalt = (int) (hashValue(subSalt) & 0x7FFF);
		}

		saveKeys(tmpKeys);

		// Save default bookmark
		settings[0] = checksums[9 + 1];
		settings[1] = checksums[9 + 2];
		settings[2] = checksums[9 + 3];

		saveSettings();

		dataMissing = false;
		statusScreen.stop();
	}

	private void saveKeys(int[] tmpKeys) {
		try {
			// Created if absent. Each of the fourteen checksums becomes its own 4-byte record, in
			// order, and the checksums array is updated too.
			RecordStore rmsData = RecordStore.openRecordStore("mobimap1" + storeSuffix, true);
			RecordStore rmsInfo = RecordStore.openRecordStore("mobimap2" + storeSuffix, true);

			byte[] buf = new byte[4];

			// Save checksums to store
			for (int i = 0; i < slotCount; i++) {
				int checksum = tmpKeys[i];

				checksums[i] = checksum;

				writeInt32(buf, 0, checksum);

				rmsData.addRecord(buf, 0, buf.length);
			}

			// Taken after the last addRecord and before closing, so it matches what loadFromStores
			// reads from this store later.
			long modTime = rmsData.getLastModified();

			writeInt32(buf, 0, (int) (modTime >> 10));
			rmsInfo.addRecord(buf, 0, buf.length);

			rmsInfo.closeRecordStore();
			rmsData.closeRecordStore();
		} catch (RecordStoreException ex1) {
		}
	}

	void startOperation(int operation) {
		// Operation 1 needs a selected icon and operation 3 a selected street. Otherwise an alert is
		// shown and no session starts.
		if (operation == 1 && MapCanvas.selectedKind != MapCanvas.MODE_ICON)
			showAlertByKey(11, 52);
		else if (operation == 3 && MapCanvas.selectedKind != MapCanvas.MODE_STREET)
			showAlertByKey(11, 69);
		else {
			session = new MapSyncTask();

			// The payload is the selected street name, or "." when no street is selected, then the
			// search text and buildDate. Each part is followed by the U+263C separator.
			session.payloadText = (((MapCanvas.selectedKind == MapCanvas.MODE_STREET) ? MapSyncTask
					.getStreetName(MapCanvas.selected) : ".") + '\u263C' + searchText + '\u263C' + buildDate + '\u263C');
			session.headerValues[1] = operation;

			session.headerValues[2] = (int) pageLimit;
			session.headerValues[3] = (int) pageOffset;
			session.headerValues[4] = (int) pageStep;

			// For an icon, bits 16 to 23 of the selection pick the category and the low 16 bits
			// pick the icon within it. Other selections send 0.
			session.headerValues[5] = (MapCanvas.selectedKind == MapCanvas.MODE_ICON) ? MapCanvas.iconServerIds[(MapCanvas.selected >> 16) & 0xFF][MapCanvas.selected & 0xFFFF]
					: 0;

			// The list group is masked to 15 bits.
			session.headerValues[6] = (MapCanvas.listGroup & 0x7FFF);

			session.headerValues[7] = MapCanvas.viewX;
			session.headerValues[8] = MapCanvas.viewY;
			session.headerValues[9] = MapCanvas.zoom;
			session.headerValues[10] = MapCanvas.screenWidth;
			session.headerValues[11] = MapCanvas.screenHeight;

			// Operations below 10 use profile string 1, and higher ones, such as 11 from the home
			// menu, use profile string 2.
			session.url = profileStrings[(operation < 10) ? 1 : 2];

			display.setCurrent(statusScreen);

			// The operation is set before the worker starts, so the worker sees the requested
			// operation.
			session.operation = operation;
			session.startWorker();

			// Set after the worker starts. The label is not in place until the worker is already
			// running.
			statusScreen.label = strings[67];
		}
	}
}
