import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Interruptions, the limited game, the online screens and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start("");
		Emulator.toMainMenu(true);
	}

	@Test
	public void a_onlineScreensOpenAndCloseThroughTheStandIn() throws Exception {
		Emulator.pick(0, 22);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(1);
		String[] lines = (String[]) Emulator.get(Platform.getBackStage(), "lines");
		assertEquals("-: 0", lines[lines.length - 1]);
		Emulator.pick(0, 24);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(1);
		Emulator.pick(2, 28);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(1);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitForScreen(0);
	}

	@Test
	public void b_hideAndShowInPlayGoToThePauseMenu() throws Exception {
		Emulator.toLevelSelect();
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(25);
		Display display = Display.getDisplay(DChocMIDlet.getInstance());
		display.setCurrent(new Form(""));
		Emulator.ticks(3);
		display.setCurrent(DChocMIDlet.getInstance().canvas);
		Emulator.waitForScreen(9);
		// the pause page has no music; the track is forgotten so that play starts it again
		Emulator.pick(0, 25);
		assertEquals(589824, ((Integer) Emulator.get(Emulator.screen(), "evo_lastSoundMode")).intValue());
	}

	@Test
	public void c_sizeChangeLaysThePagesOutAgain() throws Exception {
		Emulator.confirmUntil(2);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForScreen(9);
		final GradientPainter before = Emulator.view();
		Emulator.display().sizeChanged();
		// the pages are dropped and the one shown is built and laid out anew
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.view() != null && Emulator.view() != before;
			}
		});
		Emulator.waitForScreen(9);
		Emulator.pick(4, 25);
		Emulator.playToEnd();
		Emulator.slotListToMainMenu();
	}

	@Test
	public void d_theLimitedGameStaysLimitedWhileBillingAnswersUnpaid() throws Exception {
		assertEquals(15, Emulator.view().getFrameCount());
		// the other two extra entries ask the device to open their pages
		final StringBuffer requests = new StringBuffer();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				requests.append(text).append('\n');
			}
		});
		Emulator.select(12);
		Emulator.press(Emulator.FIRE);
		Emulator.select(14);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return requests.toString().indexOf("/more-games\n") > 0 && requests.toString().indexOf("/full-version\n") > 0;
			}
		});
		Emulator.select(13);
		Emulator.press(Emulator.FIRE);
		assertTrue(DChocMIDlet.isEnterlip);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return !DChocMIDlet.isEnterlip;
			}
		});
		Emulator.waitForScreen(0);
		assertTrue(DChocMIDlet.isLimitedGame);
		// the end of a round of slot 2 starts billing too, and unpaid play goes back to the main menu
		StageProgress.reveal(2);
		Emulator.toLevelSelect();
		Emulator.press(Emulator.FIRE);
		// the slot list has two columns: slot 2 is below slot 0
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(25);
		assertEquals(2, StageProgress.getMode());
		Emulator.playToEnd();
		assertEquals(0, DChocMIDlet.screenID);
		assertTrue(DChocMIDlet.isLimitedGame);
		assertFalse(StageProgress.isUnlocked(1, 0));
	}

	@Test
	public void e_exitEndsTheMidlet() throws Exception {
		Emulator.select(10);
		Emulator.press(Emulator.FIRE);
		assertFalse(((Boolean) Emulator.get(DChocMIDlet.getInstance(), "running")).booleanValue());
	}
}
