import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The toolkit of statics the game runs on: screen, texts in the chosen language, records, music,
 * vibration, soft keys, keys, settings and resources. Ids are (file << 16) | index; soft-key labels
 * are the texts of file 3, indexed by command value.
 */
public final class Platform {
	private static final int[] BACK_COMMANDS = { 1, 5, 13 };

	private static String[][] languages;
	private static int language;
	private static Hashtable texts;
	private static Hashtable entries = new Hashtable();
	private static int[] softKeys = { -1, -1 };
	private static String[] softKeyTexts = new String[2];
	private static int soundMode = 3;
	private static boolean vibration = true;
	private static Player player;
	private static BackStage backStage;

	public static final int getScreenWidth() {
		return DChocMIDlet.getInstance().canvas.getWidth();
	}

	public static final int getScreenHeight() {
		return DChocMIDlet.getInstance().canvas.getHeight();
	}

	/** The soft-key bar that DChocMIDlet draws at the bottom. */
	public static final int getSoftKeyHeight() {
		return DChocMIDlet.BAR_FONT.getHeight() + 4;
	}

	// ------------------------------------------------------------------ texts

	/** Lines of "code;name;soft-key label" in /text/languages.txt. */
	public static final String[][] getLanguages() {
		if (languages == null) {
			Vector lines = readLines("/text/languages.txt");
			languages = new String[lines.size()][];
			for (int i = 0; i < languages.length; i++) {
				String line = (String) lines.elementAt(i);
				int codeEnd = line.indexOf(';');
				int nameEnd = line.indexOf(';', codeEnd + 1);
				languages[i] = new String[] { line.substring(codeEnd + 1, nameEnd), line.substring(nameEnd + 1), line.substring(0, codeEnd) };
			}
		}
		return languages;
	}

	public static final int getLanguage() {
		return language;
	}

	/** Loads /text/CODE.txt: lines of "id=text", where \n in a text breaks the line. */
	public static final void setLanguage(int index) {
		language = index;
		texts = new Hashtable();
		Vector lines = readLines("/text/" + getLanguages()[index][2] + ".txt");
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int eq = line.indexOf('=');
			StringBuffer text = new StringBuffer(line.substring(eq + 1));
			for (int j = 0; j < text.length() - 1; j++) {
				if (text.charAt(j) == '\\' && text.charAt(j + 1) == 'n') {
					text.deleteCharAt(j);
					text.setCharAt(j, '\n');
				}
			}
			texts.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), text.toString());
		}
	}

	/** Null for an id without text. */
	public static final String getString(int id) {
		if (texts == null) {
			setLanguage(0);
		}
		return (String) texts.get(new Integer(id));
	}

	/** Replaces {0}, {1}, ... by the arguments. */
	public static final String format(String format, String[] args) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (c == '{' && i + 2 < format.length() && format.charAt(i + 2) == '}') {
				sb.append(args[format.charAt(i + 1) - '0']);
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	static Vector readLines(String name) {
		Vector lines = new Vector();
		try {
			InputStream in = Platform.class.getResourceAsStream(name);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					String s = line.toString().trim();
					if (s.length() > 0 && s.charAt(0) != '#') {
						lines.addElement(s);
					}
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (IOException e) {
		}
		return lines;
	}

	// ------------------------------------------------------------------ resources

	/** The bytes of /data/ID, or null when there are none (id -1). */
	public static final byte[] loadBytes(int id) {
		return readResource("/data/" + id);
	}

	static byte[] readResource(String name) {
		InputStream in = Platform.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static final byte[] loadFontMetrics(int id) {
		return loadBytes(id);
	}

	/** /img/ID.png, or null when there is no such image (id -1). */
	public static final Image loadImage(int id) {
		try {
			return Image.createImage("/img/" + id + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/** An entry of the record table that DCEvolution.loadResources reads: a type's sprite data and model. */
	public static final void registerEntry(int type, int spriteDataId, int model) {
		entries.put(new Integer(type), new int[] { spriteDataId, model });
	}

	public static final int[] getEntry(int type) {
		return (int[]) entries.get(new Integer(type));
	}

	/** The application property "Setting-N", or null. */
	public static final String getSetting(int n) {
		return DChocMIDlet.getInstance().getAppProperty("Setting-" + n);
	}

	public static final void freeMemory() {
		System.gc();
	}

	public static final BackStage getBackStage() {
		if (backStage == null) {
			backStage = new BackStage(DChocMIDlet.getInstance());
		}
		return backStage;
	}

	// ------------------------------------------------------------------ records

	public static final byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/** Null data deletes the record. */
	public static final void saveRecord(String name, byte[] data, int flag) {
		try {
			if (data == null) {
				RecordStore.deleteRecordStore(name);
				return;
			}
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// ------------------------------------------------------------------ sound and vibration

	public static final int getSoundMode() {
		return soundMode;
	}

	/** 0 is off and stops the music. */
	public static final void setSoundMode(int mode) {
		soundMode = mode;
		if (mode == 0) {
			stopMusic();
		}
	}

	/** Plays /music/ID.mid loops times (-1 for ever) when the sound is on. */
	public static final void playMusic(int id, int loops) {
		stopMusic();
		if (soundMode == 0) {
			return;
		}
		try {
			player = Manager.createPlayer(Platform.class.getResourceAsStream("/music/" + id + ".mid"), "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	public static final void stopMusic() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public static final boolean isVibrationEnabled() {
		return vibration;
	}

	public static final void setVibrationEnabled(boolean on) {
		vibration = on;
	}

	public static final void vibrate(int ms) {
		if (vibration) {
			Display.getDisplay(DChocMIDlet.getInstance()).vibrate(ms);
		}
	}

	// ------------------------------------------------------------------ keys

	/** Digit keys stay as they are; the device's arrows and fire become 2, 8, 4, 6 and 5. */
	public static final int getGameAction(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			return keyCode;
		}
		switch (DChocMIDlet.getInstance().canvas.getGameAction(keyCode)) {
		case Canvas.UP:
			return 50;
		case Canvas.DOWN:
			return 56;
		case Canvas.LEFT:
			return 52;
		case Canvas.RIGHT:
			return 54;
		case Canvas.FIRE:
			return 53;
		default:
			return keyCode;
		}
	}

	/** The command shown in slot 0 (left) or 1 (right); -1 empties the slot. */
	public static final void setSoftKey(int command, int slot) {
		if (softKeys[slot] != command) {
			softKeys[slot] = command;
			softKeyTexts[slot] = command == -1 ? null : getString((3 << 16) | command);
		}
	}

	public static final void clearSoftKeys() {
		setSoftKey(-1, 0);
		setSoftKey(-1, 1);
	}

	public static final int getSoftKey(int slot) {
		return softKeys[slot];
	}

	public static final void setSoftKeyText(int slot, String text) {
		softKeyTexts[slot] = text;
	}

	public static final String getSoftKeyText(int slot) {
		return softKeyTexts[slot];
	}

	/** The slot that shows the command, or -1. */
	public static final int getSoftKeyIndex(int command) {
		return softKeys[0] == command ? 0 : softKeys[1] == command ? 1 : -1;
	}

	/** The type of a command: 2 for the back commands, else 0. */
	public static final int getKeyAction(int command) {
		for (int i = 0; i < BACK_COMMANDS.length; i++) {
			if (BACK_COMMANDS[i] == command) {
				return 2;
			}
		}
		return 0;
	}
}
