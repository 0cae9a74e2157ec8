/*
 * Drives the first-run pages, the main menu, the options and the about page in one emulator
 * session. The tests run in name order because each relies on the page the one before left and on
 * the settings it saved. Settings live in the record evolutionsettings, whose byte 0 holds the
 * language. Test f stops the MIDlet, changes sound and vibration in memory and restarts, so the
 * saved values must win.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The language pages, the menus, the options and the about page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start("");
	}

	@Test
	public void a_firstRunLanguagePageShowsTheHighlightedLabelAndSetsTheTexts() throws Exception {
		// a device that vibrates: the options page then offers vibration
		DChocMIDlet.m_vibrate = true;
		Emulator.waitForScreen(17);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(18);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(7);
		// DOWN only highlights the second language, yet the soft key already shows that language's
		// label; UP brings back English.
		Emulator.press(Emulator.DOWN);
		assertEquals("Auswählen", Platform.getSoftKeyText(0));
		Emulator.press(Emulator.UP);
		assertEquals("Select", Platform.getSoftKeyText(0));
		// LEFT_SOFT confirms English, and the record holds language 0 as soon as page 6 shows.
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForScreen(6);
		assertEquals(0, Platform.loadRecord("evolutionsettings")[0]);
		Emulator.pick(1, 0);
		assertTrue(HintTable.isHintsEnabled());
	}

	@Test
	public void b_mainMenuPagesGoForwardAndBackThroughHistory() throws Exception {
		// twelve items and the limited game's three; item 0 carries the online status
		assertEquals(15, Emulator.view().getFrameCount());
		assertEquals("Online: offline", Emulator.screen().getMenuText(0, 327681, 0));
		Emulator.pick(2, 13);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitForScreen(0);
		Emulator.pick(5, 3);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitForScreen(0);
	}

	@Test
	public void c_optionsAreSavedWhenLeft() throws Exception {
		Emulator.pick(5, 3);
		// Each pick stays on page 3 and toggles one option; the record is read only after
		// RIGHT_SOFT leaves the page.
		Emulator.pick(0, 3);
		assertEquals(0, Platform.getSoundMode());
		Emulator.pick(2, 3);
		assertFalse(Platform.isVibrationEnabled());
		Emulator.pick(3, 3);
		assertFalse(HintTable.isHintsEnabled());
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitForScreen(0);
		byte[] settings = Platform.loadRecord("evolutionsettings");
		// All five bytes are 0, language included, since English is still chosen.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0 }, settings);
	}

	@Test
	public void d_aboutShowsTheRunningVersion() throws Exception {
		Emulator.pick(6, 2);
		String about = Emulator.screen().getMenuText(2, 327711, 0);
		assertTrue(about, about.indexOf("Version 1.0.12\n") >= 0);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitForScreen(0);
	}

	@Test
	public void e_languageFromTheOptionsChangesTheTextsAtOnce() throws Exception {
		Emulator.pick(5, 3);
		// Item 4 opens the language page 8; its item 1 switches to German and returns to the
		// options, with byte 0 rewritten at once.
		Emulator.pick(4, 8);
		Emulator.pick(1, 3);
		assertEquals(1, Platform.getLanguage());
		assertEquals("Optionen", Platform.getString(327720));
		assertEquals(1, Platform.loadRecord("evolutionsettings")[0]);
	}

	@Test
	public void f_settingsAreReadAtTheNextStart() throws Exception {
		Emulator.stop();
		// Changed after stop, so the values seen after the next start must come from the saved
		// record.
		Platform.setSoundMode(3);
		Platform.setVibrationEnabled(true);
		Emulator.start("");
		Emulator.waitForScreen(18);
		Emulator.press(Emulator.FIRE);
		// the language is known and the hints question was saved with the game on leaving page
		// 13, so neither first-run page shows
		Emulator.waitForScreen(0);
		assertEquals(1, Platform.getLanguage());
		assertEquals(0, Platform.getSoundMode());
		assertFalse(Platform.isVibrationEnabled());
	}
}
