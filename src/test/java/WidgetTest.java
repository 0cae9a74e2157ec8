import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the menu widget and of the platform's texts and soft keys that the menus rest on. */
public class WidgetTest {
	@BeforeClass
	public static void start() throws Exception {
		// fonts and the canvas come from the running device
		Emulator.start("");
		Emulator.toMainMenu(true);
	}

	static GradientPainter menu() {
		GradientPainter menu = new GradientPainter();
		menu.init(0, 4, 2);
		menu.setItem(0, 0, "a", (Image[]) null, 10);
		// item 1 is left out, as EvolutionScreen leaves hidden items out
		menu.setItem(2, 0, "c", (Image[]) null, 12);
		menu.setOptionItem(3, "d", (Image[]) null, new String[] { "off", "on" }, (Image[]) null, 13);
		menu.setProperty(0, 0);
		menu.setProperty(5, 1);
		menu.setBounds(0, 0, 176, 200);
		menu.layout();
		return menu;
	}

	@Test
	public void cursorSkipsLeftOutItemsAndPicksWithFireOrSelect() throws Exception {
		GradientPainter menu = menu();
		menu.pressAt(Emulator.DOWN, 0);
		assertEquals(2, menu.getResult());
		menu.pressAt(Emulator.FIRE, 0);
		assertArrayEquals(new int[] { 1, 12 }, menu.update(40));
		assertNull(menu.update(40));
		// command 0 is select, other soft keys of the widget come back as themselves
		menu.pressAt(0, 3);
		assertArrayEquals(new int[] { 1, 12 }, menu.update(40));
		menu.pressAt(5, 3);
		assertArrayEquals(new int[] { 0, 5 }, menu.update(40));
		menu.pressAt(9, 3);
		assertNull(menu.update(40));
	}

	@Test
	public void optionItemsCycleTheirFlagAndLockedItemsAreNotPicked() throws Exception {
		GradientPainter menu = menu();
		menu.setFrame(3);
		menu.pressAt(Emulator.FIRE, 0);
		assertArrayEquals(new int[] { 1, 13 }, menu.update(40));
		assertEquals(1, menu.getFlag(3));
		menu.pressAt(Emulator.FIRE, 0);
		menu.update(40);
		assertEquals(0, menu.getFlag(3));
		menu.setItemLocked(0, 1);
		menu.setFrame(0);
		menu.pressAt(Emulator.FIRE, 0);
		assertNull(menu.update(40));
		// the limited game's entries are dropped from the end
		menu.setStart(2);
		assertEquals(2, menu.getFrameCount());
	}

	@Test
	public void aTapPicksTheItemUnderIt() throws Exception {
		GradientPainter menu = menu();
		int[] cell = null;
		for (int y = 0; y < 200 && cell == null; y++) {
			menu.dragAt(20, y, 0);
			menu.dragAt(20, y, 1);
			int[] r = menu.update(40);
			if (r != null && r[1] == 12) {
				cell = r;
			}
		}
		assertArrayEquals(new int[] { 1, 12 }, cell);
		assertEquals(2, menu.getResult());
	}

	@Test
	public void wrapKeepsLinesWithinTheWidthAndBreaksAtNewLines() throws Exception {
		ImageFont font = EvolutionScreen.staticFont;
		String[] lines = GradientPainter.wrapText("one two three four five six seven\nend", font, 60);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
		}
		assertEquals("end", lines[lines.length - 1]);
	}

	@Test
	public void softKeysTextsAndFormats() throws Exception {
		assertEquals("Score: 42", Platform.format(Platform.getString(78), new String[] { "42" }));
		assertEquals(2, Platform.getKeyAction(5));
		assertEquals(0, Platform.getKeyAction(15));
		Platform.setSoftKey(15, 0);
		Platform.setSoftKeyText(0, "Deutsch");
		// the same command keeps a text set over it; a new command brings its own label
		Platform.setSoftKey(15, 0);
		assertEquals("Deutsch", Platform.getSoftKeyText(0));
		assertEquals(0, Platform.getSoftKeyIndex(15));
		Platform.setSoftKey(3, 0);
		assertEquals("Exit", Platform.getSoftKeyText(0));
		assertEquals(-1, Platform.getSoftKeyIndex(15));
		// \n in a text breaks its line
		assertEquals("Version 1.0.00", Platform.getString(327711).split("\n")[1]);
		Platform.saveRecord("test", new byte[] { 1, 2 }, 0);
		Platform.saveRecord("test", new byte[] { 3 }, 0);
		assertArrayEquals(new byte[] { 3 }, Platform.loadRecord("test"));
		Platform.saveRecord("test", null, 0);
		assertNull(Platform.loadRecord("test"));
	}
}
