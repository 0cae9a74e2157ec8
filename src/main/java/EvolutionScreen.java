/*
 * Runs a game's screens, each named by an integer id, through public methods that branch on that
 * id: handleKey advances a screen by the elapsed milliseconds and returns a result code, render
 * draws it, handleInput and handleTouch route keys and pointer events, and the load, unload and
 * menu methods prepare resources and menus in numbered steps. Screen 25 is the play screen. On it
 * a private state machine (evo_gameState, changed only through setState) moves between dialog
 * states, the level-browsing states 2 and 12 and the score state 5, while GameBoard reports events
 * back through onActionResult. Saved progress is read once in the constructor from the record
 * evolutiondata and written by saveGame in the same order. Language, sound, vibration and hints
 * live in a separate five-byte record. Music follows the screen id through applyMusicForScreen,
 * which keeps a track playing rather than restarting it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EvolutionScreen
{
	/**
	 * Host midlet; this code uses it only to switch the language.
	 */
	private DCEvolution evo_midlet;
	/**
	 * Play field for screen 25, created once in the constructor and resized to the current screen
	 * by updateScreen.
	 */
	private GameBoard evo_board;

	/**
	 * Loaded in resource group 4 step 0, drawn centred on screen 17, and dropped when group 4 is
	 * unloaded.
	 */
	private Image evo_splashImage;

	/**
	 * Countdown in milliseconds for screens 17 and 18. handleKey returns -2 once it falls below
	 * zero. A confirm key or a tap sets it to 0, so the next tick ends the screen. enterScreen
	 * resets it to 5000 for screen 18.
	 */
	private int evo_inputTimer = 3000;

	private Image evo_backgroundImage;

	/**
	 * Menu passed to the latest enterScreen call; handleInput reads its result and onMenuAction
	 * reads its flags.
	 */
	private GradientPainter evo_menu;

	/**
	 * Set last in enterScreen; updateScreen and the test-mode key replay branch on it.
	 */
	private int evo_screenId;

	/**
	 * Copied from evo_screenId at the start of every handleKey tick.
	 */
	static int lastScreenId;

	/**
	 * Set by markDirty and consumed by the next handleKey tick.
	 */
	private boolean needUpdateMusic;

	/**
	 * Music id last handed to applyMusicForScreen. A value of -1 makes the next call start
	 * playback even if the screen's track is unchanged.
	 */
	private int evo_lastSoundMode = -1;

	/**
	 * -1 until a language is chosen. checkCondition(34) and isScreenEnabled(7) use that value to
	 * offer the first-run language screen, and saveSettings stores it as byte 0.
	 */
	private int evo_languageIndex = -1;

	// key sequence that switches on the test mode
	private static final int[] cheatCode = { 55, 56, 54, 51, 50, 50, 52, 51, 50,
			56 };

	/**
	 * Becomes true once the last keys match cheatCode. It blocks saveGame, enables the key replay
	 * and lets key char 49 spawn points.
	 */
	private boolean canTest;
	/**
	 * Ring buffer of the last cheatCode.length game actions, allocated on the first menu key
	 * press.
	 */
	private int[] keyBuffer;
	/**
	 * Count of keys stored so far; the slot written is this count modulo the buffer length.
	 */
	private int keyBufferIndex;
	/**
	 * Popup shown on menu screens 0 and 65536 after test mode switches on; released when hintTime
	 * runs out.
	 */
	private GradientPainter hintLayout;
	/**
	 * Milliseconds left for hintLayout; counted down at the end of handleKey.
	 */
	private int hintTime;

	private boolean isMIDPause;
	/**
	 * True when the back stage reported state 4, either at construction or as the last non-zero
	 * value from its update. It swaps item 0 of menu type 2 to text 19.
	 */
	private boolean isSpecialMode = false;
	private BackStage backStageInstance;

	/**
	 * Result of backStageInstance.request(2) in resource group 3 step 0. It answers
	 * checkCondition(35) and decides whether step 1 refreshes the back stage.
	 */
	private boolean hasContinue;

	/**
	 * Set by skipNextSlice. handleKey then returns 0 once, without doing anything else.
	 */
	private boolean needSkipSlice;

	/**
	 * Built in the constructor from system fonts and handed to menus by drawOptions. If building
	 * throws IOException, they stay null.
	 */
	private ImageFont smallFont, boldFont;

	/**
	 * Medium font given to the constructor, later passed to DialogScreen and ScoreScreen when
	 * screen 25 loads.
	 */
	public static ImageFont staticFont;

	/**
	 * Once true, getLoadSteps(0) reports no work; unloading group 0 clears it.
	 */
	private boolean baseResourcesLoaded;

	/**
	 * Set by a confirm on screens 0 or 65536 while the menu result is 2; the next handleKey tick
	 * clears it and returns 2.
	 */
	private boolean bBackPress;
	/**
	 * Armed by a press on the board in phase 0. It is cleared on entering screens 9, 65538 and
	 * 65539, and board pointer events pass only while it is set.
	 */
	private boolean bPointerPush;

	/**
	 * Play-screen state. setState is the only writer, and render, handleKey, handleGameKey,
	 * handleTouch and updateHud all branch on it.
	 */
	private int evo_gameState;
	/**
	 * Milliseconds since the last setState, advanced every tick on screen 25.
	 */
	private int evo_stateTimer;

	/**
	 * Last value returned by evo_board.update; a change triggers updateHud.
	 */
	private int evo_lastBoardResult;
	/**
	 * These once-per-round flags keep each guidance dialog (states 14 and 17 to 20) from repeating
	 * until resetLevel clears them.
	 */
	private boolean firstLevelMessaged;
	private boolean isGuideMesaageHead1000;
	private boolean isGuideMesaageLimitTask;
	private boolean isGuideMesaageWaterMsg;
	private boolean isGuideMesaageLighting;

	/**
	 * Lets onActionResult show state 23 at most once per round in mode 2.
	 */
	private boolean isArriveFirstLevel;
	private boolean boardReady;

	/**
	 * Set by the quit, resume and restart menu actions. While it is set, screen 25 has no load
	 * steps and resetLevel only clears it and refreshes the soft keys, so the running round is
	 * kept.
	 */
	private boolean quitGame;

	/**
	 * Time of the last press on the selected board item; a release within 1000 ms after it counts
	 * as a tap.
	 */
	private long touchEventTime;

	// reward item ids, indexed by mode
	private static final int[] rewardIds = { 0x00010001, 0x00010002, 0x00010003,
			0x00010004, 0x00010005, 0x00010006, 0x00010007, 0x00010008,
			0x00010009, 0x0001000A, 0x0001000B, 0x0001000C, 0x0001000D,
			0x0001000E, 0x0001000F, 0x00010010, 0x00010011, 0x00010012,

			0x00020000, 0x00020001, 0x00020002, 0x00020003, 0x00020004,
			0x00020005, 0x00020006, 0x00020007, 0x00020008, 0x00020009,
			0x0002000A, 0x0002000B, 0x0002000C, 0x0002000D, 0x0002000E,
			0x0002000F, 0x00020010, 0x00020011, 0x00020012,

			0x00030000, 0x00030001, 0x00030002, 0x00030003, 0x00030004,
			0x00030005, 0x00030006, 0x00030007, 0x00030008, 0x00030009,
			0x0003000A, 0x0003000B, 0x0003000C, 0x0003000D, 0x0003000E,
			0x0003000F,

			0x00040000, 0x00040001, 0x00040002, 0x00040003, 0x00040004,
			0x00040005, 0x00040006, 0x00040007, 0x00040008, 0x00040009,
			0x0004000A, 0x0004000B, 0x0004000C, 0x0004000D, 0x0004000E,
			0x0004000F, 0x00040010,

			0x00050000, 0x00050001, 0x00050002, 0x00050003, 0x00050004,
			0x00050005, 0x00050006, 0x00050007, 0x00050008, 0x00050009,
			0x0005000A, 0x0005000B, 0x0005000C, 0x0005000D, 0x0005000E,

			0x00060000, 0x00060001, 0x00060002, 0x00060003, 0x00060004,
			0x00060005, 0x00060006, 0x00060007, 0x00060008, 0x00060009,
			0x0006000A, 0x0006000B, 0x0006000C, 0x0006000D, 0x0006000E, };

	// automatic key replay in test mode
	private int autoKeyTimer;
	/**
	 * Step 0 to 3 of the replay: press and release of key 35, then press and release of key 53.
	 */
	private int autoKeyStep;
	/**
	 * While true, handleKey feeds replayed keys into handleInput; it stops after step 3 unless
	 * autoKeyRepeat is set.
	 */
	private boolean autoKeyActive;
	private boolean autoKeyRepeat = false;

	/**
	 * Creates and sizes the board and builds the two small fonts. It then reads saved progress
	 * and, after that, the settings record, which may switch the language through the midlet.
	 */
	public EvolutionScreen(DCEvolution midlet, ImageFont font, ImageFont mediumFont,
			ImageFont largeFont)
	{
		evo_midlet = midlet;

		evo_board = new GameBoard();
		evo_board.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
		evo_board.setListener(this);

		staticFont = mediumFont;

		isMIDPause = false;

		backStageInstance = Platform.getBackStage();

		// Only back-stage state 4 turns the special mode on.
		if (backStageInstance.getState() == 4)
			isSpecialMode = true;
		else
			isSpecialMode = false;

		try
		{
			// If the first font throws, the second is not attempted and both stay null.
			smallFont = new ImageFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
			boldFont = new ImageFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff,
					0);
		} catch (IOException e)
		{
		}

		DChocMIDlet.skipManualPause();

		// first load game system data
		byte[] systemData = Platform.loadRecord("evolutiondata");
		// A null record means nothing was saved yet, so the stores keep their current contents. An
		// IOException part way through stops reading there and is ignored.
		if (systemData != null)
		{
			try
			{
				DataInputStream is = new DataInputStream(
						new ByteArrayInputStream(systemData));
				StageProgress.load(is);
				LevelData.load(is);
				HintTable.load(is);
				EvoPoints.load(is);
				// Read twice because saveGame writes the OptionsStore state twice; the sequence
				// must stay symmetric with saveGame.
				OptionsStore.readState(is);
				OptionsStore.readState(is);
			} catch (IOException ioe)
			{
			}
		}

		// Forces the first applyMusicForScreen call to start playback.
		evo_lastSoundMode = -1;
		loadSettings();

		BackdropRenderer.init();
	}

	/**
	 * Used by handleGameKey when soft key 9 arrives in states 2 and 12.
	 */
	public final void markDirty()
	{
		needUpdateMusic = true;
		// make applyMusicForScreen(currentScreen) can redo
		evo_lastSoundMode = -1;
	}

	/**
	 * Refreshes the back stage, the dialog or StageProgress depending on the current screen group,
	 * then resizes the board to the current screen dimensions.
	 */
	public final void updateScreen()
	{
		if (evo_screenId == 18 || evo_screenId == 19 || evo_screenId == 29
				|| evo_screenId == 26 || evo_screenId == 20 || evo_screenId == 21)
		{
			// nothing to refresh
		} else if (evo_screenId == 24 || evo_screenId == 22 || evo_screenId == 27
				|| evo_screenId == 28 || evo_screenId == 23)
		{
			backStageInstance.refresh();
		} else if (evo_screenId == 31 || evo_screenId == 33
				|| evo_screenId == 32)
		{
			// nothing to refresh
		} else if (evo_screenId == 25)
			DialogScreen.refresh();
		else if (evo_screenId == 30)
			StageProgress.onPause();

		evo_board.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
	}

	/**
	 * Result codes are -1 to stay, 0 for a skipped slice, -2 or -3 when a timed or back-stage
	 * screen ends, 2 after a back press, 6 or 8 from the play screen, and StageProgress's own code
	 * on screen 30. The steps run in fixed order: key replay, the skip check, music, then the
	 * per-screen update. The hint countdown at the end runs only for screens whose case breaks out
	 * of the switch.
	 */
	public final int handleKey(int screenId, int delta)
	{
		// Each time the accumulated delta passes 50 ms one replay step fires. With 20 ms ticks
		// that is every third tick (60 > 50), so a full press-release cycle of both keys takes
		// twelve ticks.
		if (canTest && autoKeyActive)
		{
			autoKeyTimer += delta;
			if (autoKeyTimer > 50)
			{
				autoKeyTimer = 0;

				switch (autoKeyStep)
				{
				case 0:
					handleInput(evo_screenId, 35, 0);
					break;
				case 1:
					handleInput(evo_screenId, 35, 1);
					break;
				case 2:
					handleInput(evo_screenId, 53, 0);
					break;
				case 3:
					handleInput(evo_screenId, 53, 1);
					if (!autoKeyRepeat)
					{
						autoKeyActive = false;
					}
					break;
				default:
					break;
				}

				autoKeyStep++;
				if (autoKeyStep >= 4)
					autoKeyStep = 0;
			}
		}

		lastScreenId = evo_screenId;

		// Every screen except the play screen calls skipTimer on each tick.
		if (screenId != 25)
			DChocMIDlet.skipTimer();

		if (needSkipSlice)
		{
			needSkipSlice = false;
			return 0;
		}

		// On the play screen this returns 6 and leaves DChocMIDlet.mUpdateMusic untouched; on
		// other screens it becomes a music refresh just below.
		if (needUpdateMusic)
		{
			needUpdateMusic = false;
			if (screenId == 25)
				return 6;

			DChocMIDlet.mUpdateMusic = true;
		}

		if (DChocMIDlet.mUpdateMusic)
		{
			applyMusicForScreen(screenId);
			DChocMIDlet.mUpdateMusic = false;
		}

		switch (screenId)
		{
		case 0:
		case 65536:
			if (bBackPress)
			{
				bBackPress = false;
				return 2;
			}
			BackdropRenderer.update(delta);
			break;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 8:
		case 9:
		case 10:
		case 13:
		case 14:
		case 65537:
		case 65538:
			BackdropRenderer.update(delta);
			break;

		case 17:
		case 18:
			// Each tick counts at least 5 ms, so the timer also ends with zero deltas. From 3000
			// at 5 ms per tick it reaches exactly 0 after 600 ticks and goes negative on tick 601.
			if (delta < 5)
			{
				evo_inputTimer -= 5;
			} else
			{
				evo_inputTimer -= delta;
			}
			if (evo_inputTimer < 0)
			{
				return -2;
			}
			break;

		case 22:
		case 23:
		case 24:
		case 27:
		case 28:
		{
			// A non-zero back-stage result ends the screen and re-derives the special mode from
			// that result; only screen 24 returns -3.
			int value = backStageInstance.update(delta);
			if (value != 0)
			{
				isSpecialMode = value == 4;

				if (screenId == 24)
					return -3;
				return -2;
			}
			break;
		}

		case 25:
		{
			int len = delta;
			EvoPoints.update(len);
			int needPoints = LevelData.getRequiredPoints(LevelData.getCurrentLevel());
			// Panel mode 2 means the board is ready and either the points cover the current
			// level's requirement or the state is 12. Mode 0 covers board phases other than 0 and
			// 1, and mode 1 covers everything else.
			if (evo_board.isReady() && (needPoints <= EvoPoints.getPoints() || evo_gameState == 12))
				OptionsPanel.setMode(2);
			else if (evo_board.getPhase() != 0 && evo_board.getPhase() != 1)
				OptionsPanel.setMode(0);
			else
				OptionsPanel.setMode(1);

			OptionsPanel.update(len);

			int result = evo_board.update(len);

			// boardReady follows the latest board result every tick (4 is ready) and gates the start
			// soft key in showStartSoftKey.
			boardReady = result == 4;
			if (result != evo_lastBoardResult)
			{
				evo_lastBoardResult = result;
				updateHud();
			}

			DialogScreen.update(len);

			evo_stateTimer += len;

			switch (evo_gameState)
			{
			// After the fade reports 2, a valid mode 0, 1 or higher opens intro dialog 7, 11 or
			// 22. Without a valid mode, the story label of the current mode opens dialog state 1,
			// or play starts directly in state 2 when there is no label.
			case 0:
				if (FadeTransition.update(len) == 2)
				{
					if (StageProgress.isValidMode())
					{
						if (StageProgress.getMode() == 0)
						{
							setState(7);
						} else if (StageProgress.getMode() == 1)
						{
							setState(11);
						} else
						{
							setState(22);
						}
					} else
					{
						String storyMessage = HintTable.loadLabel(StageProgress.getMode());
						if (storyMessage != null)
						{
							DialogScreen.reset();
							DialogScreen.selectFrame(StageProgress.getNextIndex());
							DialogScreen.setText(storyMessage);
							setState(1);
						} else
						{
							setState(2);
						}
					}
				}
				break;

			// A board result of 11 moves on by mode and then saves. On a limited game, the first
			// time in a valid mode of 2 or more it marks the entry, saves, starts billing and asks
			// for the main menu. The break leaves the switch, so the state stays and the second
			// save is skipped.
			case 12:
			case 2:
				if (result == 11)
				{
					if (StageProgress.isValidMode())
					{
						if (StageProgress.getMode() == 0)
						{
							setState(9);
						} else if (StageProgress.getMode() == 1)
						{
							setState(21);
						} else
						{
							if (DChocMIDlet.isLimitedGame && !DChocMIDlet.isEnterlip)
							{
								DChocMIDlet.isEnterlip = true;
								saveGame();
								DChocMIDlet.billingStart();
								DChocMIDlet.back_to_main_menu = true;
								break;
							}
							setState(24);
						}
					} else
					{
						setState(3);
					}
					saveGame();
				}
				break;

			case 5:
			{
				// -2 from the score screen moves to state 6, and 13 restarts the board and begins
				// a new round.
				int flag = ScoreScreen.update(len);
				if (flag == -2)
				{
					setState(6);
					break;
				}
				if (flag == 13)
				{
					evo_board.restart();
					resetLevel();
				}
				break;
			}

			// State 6 keeps returning 8 on every tick until the screen changes.
			case 6:
				return 8;

			default:
				break;
			}
			return -1;
		}

		case 30:
		case 65539:
			// Called every tick, but applyMusicForScreen only restarts playback when the track id
			// changes.
			applyMusicForScreen(screenId);
			return StageProgress.update(delta);

		case 31:
		case 32:
		case 33:
			return -1;

		default:
			break;
		}

		// count down the hint shown after the test mode was switched on
		if (hintTime > 0)
		{
			hintTime -= delta;
			if (hintTime <= 0)
			{
				if (hintLayout != null)
				{
					hintLayout.release();
					hintLayout = null;
				}
			}
		}
		return -1;
	}

	/**
	 * Splash (17) and background (18) are centred on white. Back-stage screens draw the backdrop
	 * first. The play screen always draws the board first and then the overlay for the current
	 * state.
	 */
	public final void render(int screenId, Graphics g)
	{
		switch (screenId)
		{
		case 17:
			g.setColor(0xffffff);
			g.fillRect(0, 0, Platform.getScreenWidth(),
					Platform.getScreenHeight());

			g.drawImage(evo_splashImage, Platform.getScreenWidth() >> 1,
					Platform.getScreenHeight() >> 1, Graphics.HCENTER
							| Graphics.VCENTER);
			return;

		case 18:
			g.setColor(0xffffff);
			g.fillRect(0, 0, Platform.getScreenWidth(),
					Platform.getScreenHeight());

			g.drawImage(evo_backgroundImage, Platform.getScreenWidth() >> 1,
					Platform.getScreenHeight() >> 1, Graphics.HCENTER
							| Graphics.VCENTER);
			return;

		case 22:
		case 23:
		case 24:
		case 27:
		case 28:
			BackdropRenderer.paint(g);

			backStageInstance.paint(g);
			return;

		case 25:
			evo_board.paint(g);

			switch (evo_gameState)
			{
			case 0:
				FadeTransition.render(g);
				return;

			case 1:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				DialogScreen.paint(g);
				return;

			case 2:
			case 3:
			case 4:
			case 12:
			{
				// The gauge gets the score scaled to 0..1024 and a rank of 1 to 4; a bonus id of
				// -9999 is drawn as 0.
				int evoValue = scaleProgress(evo_board.getScore());
				int evoRank = getRank(evo_board.getScore());

				if (evo_board.getBonusId() == -9999)
					EvolutionGauge.draw(g, evoValue, evoRank, 0);
				else
					EvolutionGauge.draw(g, evoValue, evoRank, evo_board
							.getBonusId());

				OptionsPanel.paint(g);
				DialogScreen.paint(g);
				return;
			}

			case 5:
				// The board is painted a second time here, under the score screen.
				evo_board.paint(g);
				ScoreScreen.paint(g);
				return;

			case 6:
				g.setColor(0x010101);
				g.fillRect(0, 0,
						Platform.getScreenWidth(), Platform.getScreenHeight());
				return;

			default:
				return;
			}

		case 30:
			StageProgress.paint(g);
			return;

		case 31:
		case 32:
		case 33:
			return;

		default:
			break;
		}
	}

	/**
	 * Runs per-screen preparation, then applies music. The menu and screen id are stored last, so
	 * the switch still sees the previous values in the fields.
	 */
	public final void enterScreen(int fromScreen, int screenId, GradientPainter menu)
	{
		switch (screenId)
		{
		case 0:
		case 65536:
			// Leaving screen 3 for the main menu saves the settings, and coming back from 21 sets
			// menu frame 7.
			if (fromScreen == 3)
				saveSettings();

			if (fromScreen == 21)
				menu.setFrame(7);

			break;

		case 9:
		case 65538:
		case 65539:
			bPointerPush = false;
			break;

		case 18:
			evo_inputTimer = 5000;
			break;

		case 25:
			// With quitGame set this only clears it and refreshes the soft keys, so the paused
			// round continues.
			resetLevel();
			break;

		case 30:
			// The main grid opens when entering from screens 13 or 43, or when StageProgress was
			// paused; otherwise the slot list. The paused flag is consumed here.
			if (fromScreen != 13 && fromScreen != 43
					&& !StageProgress.paused)
			{
				StageProgress.setMenuMode(false);
				break;
			}
			StageProgress.paused = false;
			StageProgress.setMenuMode(true);
			break;

		default:
			break;
		}
		applyMusicForScreen(screenId);
		evo_menu = menu;
		evo_screenId = screenId;
	}

	public final void handleInput(int screenId, int keyChar, int keyType)
	{
		// Keys are compared as game actions. confirm is a press (type 0) of action 53, or a type-3
		// event on soft key index 0.
		int key = Platform.getGameAction(keyChar);
		boolean confirm = (keyType == 0 && key == 53)
				|| (keyType == 3 && Platform.getSoftKeyIndex(keyChar) == 0);

		switch (screenId)
		{
		case 0:
		case 65536:
			if (evo_menu.getResult() == 2
					&& (keyType == 0 && key == 53 || keyType == 3 && keyChar == 32))
			{
				bBackPress = true;
			}

			// Cheat entry works only on presses and only when setting 16 exists.
			if (keyType == 0 && Platform.getSetting(16) != null)
			{
				// remember the last keys and compare them with the cheat code
				if (keyBuffer == null)
				{
					keyBuffer = new int[cheatCode.length];
				}
				// The newest key goes to slot index % length, and the loop reads from slot index +
				// 1, the oldest. This compares the last ten keys in arrival order with cheatCode.
				// For example, on the twelfth key the index is 11, the newest key sits in slot 1
				// and comparison starts at slot 2.
				keyBuffer[keyBufferIndex % cheatCode.length] = key;
				boolean mismatch = false;
				for (int i = 0; i < cheatCode.length && !mismatch; i++)
				{
					if (keyBuffer[(keyBufferIndex + i + 1) % cheatCode.length] != cheatCode[i])
					{
						mismatch = true;
					}
				}
				if (!mismatch)
				{
					canTest = true;
					evo_board.setTestMode(canTest);
					StageProgress.setTestMode(canTest);

					// The popup is three quarters of the width and three quarters of the height
					// minus the soft keys, centred. On 240x320 with 40 px soft keys it is 180x200
					// at (30, 60).
					int hintWidth = Platform.getScreenWidth() - (Platform.getScreenWidth() >> 2);
					int hintHeight = Platform.getScreenHeight() - (Platform.getScreenHeight() >> 2)
							- Platform.getSoftKeyHeight();
					int hintX = Platform.getScreenWidth() - hintWidth >> 1;
					int hintY = Platform.getScreenHeight() - hintHeight >> 1;
					hintTime = 2000;
					hintLayout = new GradientPainter();
					hintLayout.init(1, 1, 3);
					hintLayout.setItem(0, 1, Platform.getString(20), (Image[]) null, -1);
					hintLayout.setProperty(1, 0);
					hintLayout.setStyle(4);
					hintLayout.setBounds(hintX, hintY, hintWidth, hintHeight);
				}
				keyBufferIndex++;
			}
			break;

		case 7:
			// After key 50 or 56, soft key 0 shows column 1 of the highlighted language's row.
			if (keyType == 0 && (key == 50 || key == 56))
			{
				int index = evo_menu.getResult();
				Platform.setSoftKeyText(0, Platform.getLanguages()[index][1]);
				return;
			}
			break;

		case 17:
		case 18:
		case 65539:
			// Zeroing the timer ends screens 17 and 18 on the next handleKey tick.
			if (confirm)
			{
				evo_inputTimer = 0;
				return;
			}
			break;

		case 19:
		case 20:
		case 21:
		case 26:
		case 29:
		case 30:
			// Keys go to both the dialog and StageProgress on these screens.
			DialogScreen.handleKey(keyChar, keyType);
			StageProgress.handleKey(keyChar, keyType);
			return;

		case 22:
		case 23:
		case 24:
		case 27:
		case 28:
			backStageInstance.handleKey(keyChar, keyType);
			return;

		case 25:
			// The dialog sees the key before the game-state handler. Key char 48 in test mode then
			// toggles repeat mode and restarts the replay when repeat turns on.
			DialogScreen.handleKey(keyChar, keyType);

			handleGameKey(keyChar, keyType, key);

			// toggles the automatic key replay in test mode
			if (keyChar == 48 && keyType == 0)
			{
				if (canTest)
				{
					autoKeyRepeat = !autoKeyRepeat;
					if (autoKeyRepeat)
					{
						autoKeyActive = true;
					}
				}
				return;
			}
			break;

		case 31:
		case 32:
		case 33:
			return;

		default:
			break;
		}
	}

	public final void handleTouch(int screenId, int x, int y, int touchType)
	{
		switch (screenId)
		{
		case 7:
			if (touchType == 0)
			{
				int index = evo_menu.getResult();
				Platform.setSoftKeyText(0, Platform.getLanguages()[index][1]);
				return;
			}
			break;

		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 26:
		case 29:
			if (touchType == 0)
			{
				evo_inputTimer = 0;
				return;
			}
			break;

		case 22:
		case 23:
		case 24:
		case 27:
		case 28:
			backStageInstance.handlePointer(x, y, touchType);
			return;

		case 25:
		{
			// In the score state any press acts as soft key 15.
			if (evo_gameState == 5 && touchType == 0)
			{
				handleGameKey(15, 3, 0);
			}
			// A dialog hit is also reported as soft key 15 and consumes the event.
			if (DialogScreen.pointerHit(x, y, touchType))
			{
				handleGameKey(15, 3, 0);
				return;
			}

			BoardItem item = evo_board.getSelectedItem();
			Sprite sprite = item.getSprite();
			int itemX = item.getX();
			int itemY = item.getY();
			// Hit box is the selected item's sprite grown by 5 px on each side. An item at (100,
			// 80) with anchor (16, 16) and a 32x32 sprite gives left 79, top 59, 42x42, so x from
			// 79 to 120 hits.
			int left = itemX - sprite.getAnchorX() - 5;
			int top = itemY - sprite.getAnchorY() - 5;
			int width = sprite.getWidth() + 10;
			int height = sprite.getHeight() + 10;
			boolean onItem = false;
			if (x >= left && x < left + width && y >= top && y < top + height)
			{
				if (evo_board.getPhase() != 1)
				{
					// a quick tap on the item acts like the key 50
					if (touchType == 0)
					{
						touchEventTime = System.currentTimeMillis();
					} else if (touchType == 1
							&& System.currentTimeMillis() - touchEventTime <= 1000L)
					{
						handleGameKey(0, 0, 50);
					}
				}
				// Touch type 2 inside the box still falls through to the panel and board checks
				// below.
				onItem = touchType != 2;
			}

			if (!onItem)
			{
				// A panel hit becomes a press of action 53 in phases 0 and 4 and a release in
				// phase 1; other phases drop it.
				if (OptionsPanel.handlePointer(x, y, touchType))
				{
					if (evo_board.getPhase() == 0)
					{
						handleGameKey(0, 0, 53);
						return;
					}
					if (evo_board.getPhase() == 1)
					{
						handleGameKey(0, 1, 53);
						return;
					}
					if (evo_board.getPhase() == 4)
					{
						handleGameKey(0, 0, 53);
						return;
					}
					break;
				}
				// The board receives pointer input only in states 2 and 12.
				if (evo_gameState != 2 && evo_gameState != 12)
				{
					break;
				}
				if (evo_board.getPhase() == 0 && touchType == 0)
				{
					bPointerPush = true;
				}
				// In phase 0 events pass only after an armed press and while the dialog state is
				// not 2, 4 or 6. In phase 17 every event is forwarded as type 0.
				if (evo_board.getPhase() == 0 && bPointerPush && DialogScreen.state != 4
						&& DialogScreen.state != 6 && DialogScreen.state != 2)
				{
					evo_board.handlePointer(x, y, touchType);
				}
				if (evo_board.getPhase() == 17 && bPointerPush)
				{
					evo_board.handlePointer(x, y, 0);
				}
			}
			break;
		}

		case 30:
			DialogScreen.pointerHit(x, y, touchType);
			StageProgress.handlePointer(x, y, touchType);
			return;

		case 31:
		case 32:
		case 33:
			return;

		default:
			break;
		}
	}

	/**
	 * Query 34 holds until a language is chosen, 35 reports the stored continue, 38 and 39 ask the
	 * back stage, 43 asks HintTable, and the rest are fixed.
	 */
	public final boolean checkCondition(int type)
	{
		switch (type)
		{
		case 34:
			return evo_languageIndex == -1;

		case 35:
			return hasContinue;

		case 36:
			return true;

		case 37:
			return false;

		case 38:
			return backStageInstance.request(3);

		case 39:
			return backStageInstance.request(5);

		case 40:
		case 41:
		case 42:
			return false;

		case 43:
			return HintTable.isFirstRun();

		default:
			return false;
		}
	}

	/**
	 * The test-mode popup is drawn over the menu only on screens 0 and 65536.
	 */
	public final void renderOverlay(int screenId, Graphics g,
			GradientPainter menu)
	{
		BackdropRenderer.paint(g);
		menu.paint(g);

		if ((screenId == 65536 || screenId == 0) && hintLayout != null)
		{
			hintLayout.paint(g);
		}
	}

	public final void onMenuAction(int action)
	{
		switch (action)
		{
		case -262:
		case 1:
			saveSettings();
			return;

		case -258:
			return;

		case -257:
			// Sound follows menu flag 0, then track 524289 plays with argument 1, not the -1 that
			// applyMusicForScreen uses.
			setSound(evo_menu.getFlag(0) != 0);
			Platform.playMusic(524289, 1);
			return;

		case -256:
		case 9:
			// Aborting the board and setting quitGame lets a later entry to screen 25 skip loading
			// and keep the round.
			evo_board.abort();
			quitGame = true;
			return;

		case 3:
			DChocMIDlet.getInstance().pauseRequested = true;
			return;

		case 4:
		{
			int mode = StageProgress.getMode();
			// rewardIds has 100 entries. A mode at or beyond that makes this lookup throw
			// ArrayIndexOutOfBoundsException.
			evo_board.showReward(rewardIds[mode], !StageProgress.isDone(mode),
					mode + 1);
			return;
		}

		case 10:
		case 16:
		{
			// Action 16 reads flag 0 and action 10 reads flag 1, the slots where drawOptions
			// writes the sound flag for menus 3 or 65538 and for menu 9.
			int flagIndex = action == 16 ? 0 : 1;
			setSound(evo_menu.getFlag(flagIndex) != 0);
			Platform.playMusic(524289, 1);
			return;
		}

		case 25:
			// resume: back to the round as it was, as a quit does, without giving up
			quitGame = true;
			return;

		case 11:
		case 17:
			return;

		case 12:
			saveGame();
			break;

		case 13:
			quitGame = true;
			// resetLevel sees quitGame right after it is set, so it only clears the flag and
			// refreshes the soft keys; no level is reloaded.
			evo_board.restart();
			resetLevel();
			return;

		case 14:
			HintTable.setHintsEnabled(true);
			HintTable.clearFirstRun();
			return;

		case 15:
			HintTable.setHintsEnabled(false);
			HintTable.clearFirstRun();
			return;

		case 18:
			Platform.setVibrationEnabled(evo_menu.getFlag(2) != 0);
			Platform.vibrate(100);
			return;

		case 19:
			HintTable.setHintsEnabled(evo_menu.getFlag(3) != 0);
			return;

		case 20:
			// The chosen index is kept in memory even when it equals the current language, but
			// only a different language is applied and saved.
			evo_languageIndex = evo_menu.getResult();
			if (evo_languageIndex != Platform.getLanguage())
			{
				evo_midlet.setLanguage(evo_languageIndex);
				saveSettings();
				return;
			}
			break;

		case 21:
			// Resets every progress store, OptionsStore twice as in loading, then writes the
			// evolutiondata record with null contents and argument 1.
			StageProgress.reset();
			LevelData.reset();
			HintTable.reset();
			EvoPoints.reset();
			OptionsStore.resetState();
			OptionsStore.resetState();

			Platform.saveRecord("evolutiondata", null, 1);
			return;

		case 22:
			setSound(true);
			return;

		case 23:
			setSound(false);
			return;

		case 24:
			evo_languageIndex = evo_menu.getResult();
			// Unlike action 20, this applies and saves the language even when it is unchanged.
			evo_midlet.setLanguage(evo_languageIndex);
			saveSettings();
			return;

		default:
			break;
		}
	}

	public final String getMenuText(int menuType, int textId, int itemIndex)
	{
		// Menu type 2 may swap item 0's text for text 19 in special mode. It returns null for
		// missing or empty text and rewrites version tags; the other menu types return null for
		// certain items or the back-stage status.
		if (menuType == 2)
		{
			if (itemIndex == 0 && isSpecialMode)
			{
				textId = 19;
			}
			String text = Platform.getString(textId);
			if (text == null || text.length() == 0)
			{
				return null;
			}
			String result = text;
			String versionTag = "1.0.";
			// The tag plus the two characters after it are replaced. For example, "Version 1.0.12
			// build" becomes "Version " + str_Version + " build".
			int indexOf = text.indexOf(versionTag);
			if (indexOf >= 0)
			{
				// replace the version in the text with the running version
				String head = new StringBuffer().append(text.substring(0, indexOf))
						.append(DChocMIDlet.str_Version).toString();
				result = new StringBuffer().append(head)
						.append(text.substring(indexOf + versionTag.length() + 2)).toString();
			}
			return result;
		}
		if (menuType == 65536)
		{
			if (itemIndex == 0)
			{
				return backStageInstance.getStatusText();
			}
			if (itemIndex == 6)
			{
				return null;
			}
		} else if (menuType == 65537)
		{
			if (itemIndex == 1)
			{
				return null;
			}
		} else if (menuType == 0)
		{
			if (itemIndex == 0)
			{
				return backStageInstance.getStatusText();
			}
			if (itemIndex == 11)
			{
				return null;
			}
			if (itemIndex == 4)
			{
				return null;
			}
		}
		return Platform.getString(textId);
	}

	/**
	 * Stage 1 assigns fonts by menu type. Stage 2 sets the toggle flags from the current settings,
	 * and any non-zero sound mode counts as on.
	 */
	public final void drawOptions(int type, GradientPainter menu, int stage)
	{
		if (stage == 1)
		{
			switch (type)
			{
			case 6:
			case 7:
				menu.setFonts(null, smallFont, smallFont);
				return;

			case 8:
				menu.setFonts(null, boldFont, boldFont);
				break;

			default:
				break;
			}
			return;
		}

		if (stage == 2)
		{
			int soundFlag = Platform.getSoundMode() == 0 ? 0 : 1;

			switch (type)
			{
			case 3:
				menu.setFlag(0, soundFlag);
				menu.setFlag(2, Platform.isVibrationEnabled() ? 1 : 0);
				menu.setFlag(3, HintTable.isHintsEnabled() ? 1 : 0);
				break;

			case 9:
				menu.setFlag(1, soundFlag);
				break;

			case 65538:
				menu.setFlag(0, soundFlag);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Language screens are disabled when only one language exists; screen 7 is also disabled once
	 * a language has been chosen.
	 */
	public final boolean isScreenEnabled(int screenId)
	{
		if (screenId == 7 || screenId == 8)
		{
			if (screenId == 7 && evo_languageIndex != -1)
			{
				return false;
			}
			if (Platform.getLanguages().length == 1)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when otherType is 1 and type is 0 or 2.
	 */
	public final boolean staysLoadedWith(int type, int otherType)
	{
		if (otherType == 1)
		{
			if (type != 0 && type != 2)
			{
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Step counts per resource group; group 0 needs one step until baseResourcesLoaded is set.
	 */
	public final int getLoadSteps(int group)
	{
		switch (group)
		{
		case 0:
			if (baseResourcesLoaded)
			{
				return 0;
			}
			return 1;
		case 2:
			return 1;
		case 3:
			return 5;
		case 4:
			return 20;
		default:
			return 0;
		}
	}

	public final void loadResourceStep(int group, int step)
	{
		DChocMIDlet.skipManualPause();
		switch (group)
		{
		case 0:
			if (!baseResourcesLoaded)
			{
				baseResourcesLoaded = true;
			}
			break;

		// Group 3 declares 5 steps, but only step 0 (ask for a continue) and step 1 (refresh when
		// one exists) do work.
		case 3:
			if (step == 0)
			{
				hasContinue = backStageInstance.request(2);
				return;
			}
			if (step == 1)
			{
				if (hasContinue)
				{
					backStageInstance.refresh();
					return;
				}
				break;
			}
			break;

		// Group 4 declares 20 steps, but only steps 0 and 1 load images. The background is loaded
		// only if absent.
		case 4:
			if (step == 0)
			{
				evo_splashImage = ResourceLoader.loadImage(589827, 0, 1024);
				return;
			}
			if (step == 1)
			{
				DChocMIDlet.skipManualPause();
				if (evo_backgroundImage == null)
				{
					evo_backgroundImage = Platform.loadImage(458752);
				}
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Releases per group; Assets is flushed after every group, including groups with nothing to
	 * release.
	 */
	public final void unloadResources(int group)
	{
		switch (group)
		{
		case 0:
			baseResourcesLoaded = false;
			break;

		case 2:
			EvolutionGauge.release();
			OptionsPanel.release();
			ScoreScreen.release();
			if (evo_board != null)
			{
				evo_board.release();
			}
			break;

		case 4:
			evo_splashImage = null;
			evo_backgroundImage = null;
			break;

		case 5:
			break;

		case 6:
			break;

		case 7:
			StageProgress.release();
			break;

		default:
			break;
		}
		Assets.get().flush();
	}

	public final int getScreenLoadSteps(int screenId)
	{
		switch (screenId)
		{
		case 19:
		case 20:
		case 21:
		case 24:
			return 100;
		// The 117 steps are 0 to 3 for setup, idle step 4, and steps 5 to 116 feeding board steps
		// 0 to 111. After a quit there is nothing to load.
		case 25:
			if (quitGame)
			{
				return 0;
			}
			return 117;
		case 30:
			return StageProgress.getLoadSteps();
		case 31:
			return 3;
		case 32:
			return 6;
		case 33:
			return 3;
		default:
			return 0;
		}
	}

	public final void onPause(boolean paused)
	{
		// Pausing stops music and resets evo_lastSoundMode, so the next applyMusicForScreen
		// restarts the track; resuming resets the host timer.
		if (paused)
		{
			Platform.stopMusic();
			evo_lastSoundMode = -1;
			return;
		}
		DChocMIDlet.getInstance().resetTimer();
	}

	public final void loadScreenStep(int screenId, int step)
	{
		DChocMIDlet.skipManualPause();
		switch (screenId)
		{
		case 19:
		case 20:
		case 21:
		case 24:
			// Of the 100 steps for these screens only step 1 works: request(4) followed by a
			// refresh.
			if (step == 1)
			{
				backStageInstance.request(4);
				backStageInstance.refresh();
				return;
			}
			break;

		case 25:
			if (step == 0)
			{
				Assets.get().flush();
				EvolutionGauge.init();
				OptionsPanel.init();
				return;
			}
			if (step != 1)
			{
				if (step == 2)
				{
					DialogScreen.initAssets(staticFont);
					return;
				}
				if (step == 3)
				{
					ScoreScreen.initAssets(staticFont);
					return;
				}
				// In effect any step from 5 on while no quit is pending. The final board step 111
				// restarts the board and hands its evolution to the gauge.
				if (step != 4 && !quitGame && step >= 5)
				{
					evo_board.loadStep(step - 5);
					if (step - 5 == 111)
					{
						evo_board.restart();
						EvolutionGauge.setEvolution(evo_board.getEvolution());
					}
				}
			}
			break;

		case 30:
			StageProgress.loadStep(step);
			return;

		case 31:
		case 32:
		case 33:
			return;

		default:
			break;
		}
	}

	public final void onExitScreen(int screenId)
	{
		switch (screenId)
		{
		// Screen 13 saves the game and falls through to also save settings, as screen 10 does;
		// screen 31 saves the game only.
		case 13:
			saveGame();
		case 10:
			saveSettings();
			break;
		case 31:
			saveGame();
			return;
		default:
			break;
		}
	}

	/**
	 * On maps to sound mode 3 and off to 0.
	 */
	private static void setSound(boolean on)
	{
		int mode;
		if (on)
		{
			mode = 3;
		} else
		{
			mode = 0;
		}
		Platform.setSoundMode(mode);
	}

	/**
	 * Does nothing while DChocMIDlet.isEnterlip is set. Listed screens map to one of two tracks
	 * and other screens stop music. Going from screen 0 to 1 keeps 524288 playing, moving on to 25
	 * switches to 589824, and screen 17 stops playback.
	 */
	private void applyMusicForScreen(int screenId)
	{
		if (DChocMIDlet.isEnterlip)
		{
			return;
		}
		int music = -1;
		switch (screenId)
		{
		case 0:
		case 1:
		case 2:
		case 4:
		case 13:
		case 14:
		case 31:
		case 32:
		case 33:
		case 65536:
		case 65537:
		case 65539:
			music = 524288;
			break;
		case 25:
		case 30:
			music = 589824;
			break;
		default:
			break;
		}
		if (music == -1)
		{
			Platform.stopMusic();
		} else if (music != evo_lastSoundMode)
		{
			Platform.playMusic(music, -1);
		}
		evo_lastSoundMode = music;
	}

	private void saveSettings()
	{
		DChocMIDlet.skipManualPause();
		// Slot 3 stays zero. A language index of -1, meaning none chosen, is written as the
		// byte -1.
		byte[] bytes = new byte[5];
		// Byte 0 is the language, 1 the sound mode, 2 vibration and 4 hints; loadSettings reads
		// the same offsets.
		bytes[0] = (byte) evo_languageIndex;
		bytes[1] = (byte) Platform.getSoundMode();
		bytes[2] = Platform.isVibrationEnabled() ? (byte) 1 : (byte) 0;
		bytes[4] = HintTable.hintsEnabled ? (byte) 1 : (byte) 0;
		Platform.saveRecord("evolutionsettings", bytes, 1);
	}

	/**
	 * Reads what saveSettings writes. Without the record no language is chosen yet, so the
	 * first-run language screen shows.
	 */
	private void loadSettings()
	{
		byte[] bytes = Platform.loadRecord("evolutionsettings");
		if (bytes != null)
		{
			evo_languageIndex = bytes[0];
			if (evo_languageIndex != -1)
				evo_midlet.setLanguage(evo_languageIndex);
			// Any non-zero stored sound byte comes back through setSound as mode 3.
			setSound(bytes[1] != 0);
			Platform.setVibrationEnabled(bytes[2] != 0);
			HintTable.setHintsEnabled(bytes[4] != 0);
		}
	}

	private void saveGame()
	{
		DChocMIDlet.skipManualPause();
		// nothing is saved in test mode
		if (!canTest)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			try
			{
				// The order must match the read order in the constructor: StageProgress, LevelData,
				// HintTable, EvoPoints, OptionsStore twice. An IOException leaves the stored
				// record untouched.
				StageProgress.save(os);
				LevelData.save(os);
				HintTable.save(os);
				EvoPoints.save(os);
				OptionsStore.writeState(os);
				OptionsStore.writeState(os);
				os.close();

				// Saved with argument 0, where settings and the progress wipe pass 1.
				Platform.saveRecord("evolutiondata", baos.toByteArray(), 0);
				return;
			} catch (IOException e)
			{
				return;
			}
		}
	}

	public final void skipNextSlice()
	{
		needSkipSlice = true;
	}

	/**
	 * Per-menu visibility filter; items not matched are shown. Item 0 of menus 0 and 65536 appears
	 * only when the back stage has status text, the same text getMenuText returns for it.
	 */
	private boolean isMenuItemShown(int menuType, int itemId)
	{
		switch (menuType)
		{
		case 0:
			if (itemId == 3)
				return false;
			if (itemId == 8)
				return false;
			if (itemId == 1)
				return false;
			if (itemId == 7)
				return false;
			if (itemId == 4)
				return false;
			if (itemId == 0)
			{
				if (backStageInstance.getStatusText() != null)
					return true;
				return false;
			}
			if (itemId == 11)
				return false;
			if (itemId == 9)
				return false;
			if (itemId == 3)
				return false;
			break;

		case 3:
			if (itemId == 0)
				return true;
			if (itemId == 1)
				return false;
			if (itemId == 2)
				return true;
			if (itemId == 4)
			{
				if (Platform.getLanguages().length > 1)
					return true;
				return false;
			}
			break;

		case 9:
			if (itemId == 1)
				return true;
			if (itemId == 2)
				return false;
			break;

		case 65536:
			if (itemId == 4)
				return false;
			if (itemId == 1)
				return false;
			if (itemId == 3)
				return false;
			if (itemId == 0)
			{
				if (backStageInstance.getStatusText() != null)
					return true;
				return false;
			}
			if (itemId == 6)
				return false;
			if (itemId == 5)
				return false;
			break;

		case 65537:
			if (itemId == 0)
				return false;
			if (itemId == 1)
				return false;
			break;

		case 65538:
			if (itemId == 0)
				return true;
			if (itemId == 1)
				return false;
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Screens 7 and 8 ignore itemCount and list one item per language, with style 24 on screen 7
	 * and 20 on screen 8.
	 */
	public final void initMenuItems(int screenId, GradientPainter menu, int menuId, int itemCount, int flags)
	{
		if (screenId != 7 && screenId != 8)
		{
			menu.init(menuId, itemCount, flags);
			return;
		}
		// the language screens list every available language
		String[][] languages = Platform.getLanguages();
		menu.init(menuId, languages.length, flags);
		int style = screenId == 7 ? 24 : 20;
		for (int i = 0; i < languages.length; i++)
		{
			menu.setItem(i, 0, languages[i][0], (Image[]) null, style);
		}
	}

	public final void setMenuTitle(GradientPainter menu, String title, Sprite sprite, int flags)
	{
		// Text is passed only when no sprite is given; the image overload below does the same.
		menu.setTitle(sprite == null ? title : null, sprite, flags);
	}

	public final void setMenuTitle(GradientPainter menu, String title, Image image, int flags)
	{
		menu.setTitle(image == null ? title : null, image, flags);
	}

	public final void setMenuProperty(GradientPainter menu, int property, int value)
	{
		menu.setProperty(property, value);
	}

	public final void addMenuItem(int menuType, GradientPainter menu, int itemId, int column, String text,
			Sprite sprite, Image[] images, int flags)
	{
		// Hidden items are never added. A sprite takes precedence over the image array.
		if (isMenuItemShown(menuType, itemId))
		{
			if (sprite != null)
			{
				menu.setItem(itemId, column, text, sprite, flags);
				return;
			}
			menu.setItem(itemId, column, text, images, flags);
		}
	}

	public final void addMenuOption(int menuType, GradientPainter menu, int itemId, String text, Sprite sprite,
			Image[] images, String[] options, Sprite optionSprite, Image[] optionImages, int flags)
	{
		if (isMenuItemShown(menuType, itemId))
		{
			// Either sprite selects the sprite overload, with both image arrays ignored.
			if (sprite != null || optionSprite != null)
			{
				menu.setOptionItem(itemId, text, sprite, options, optionSprite, flags);
				return;
			}
			menu.setOptionItem(itemId, text, images, options, optionImages, flags);
		}
	}

	public final void setMenuStyle(GradientPainter menu, int style)
	{
		menu.setStyle(style);
	}

	public final void layoutMenu(GradientPainter menu)
	{
		// Menus fill the screen except types 4 and 5, which take their preferred size centred in
		// the area above the soft keys. On 240x320 with 40 px soft keys and a 200x150 preferred
		// size they sit at (20, 65).
		int width = Platform.getScreenWidth();
		int height = Platform.getScreenHeight();
		int x = 0;
		int y = 0;
		// menus of type 4 and 5 are centered above the soft keys
		if (menu.getType() == 4 || menu.getType() == 5)
		{
			int areaWidth = Platform.getScreenWidth();
			int areaHeight = Platform.getScreenHeight() - Platform.getSoftKeyHeight();
			int preferredWidth = menu.getPreferredWidth(areaWidth);
			int preferredHeight = menu.getPreferredHeight(preferredWidth, areaHeight);
			width = preferredWidth;
			height = preferredHeight;
			x = areaWidth - width >> 1;
			y = areaHeight - height >> 1;
		}
		menu.setBounds(x, y, width, height);
	}

	/**
	 * Screens 6, 7, 17 and 18 have no soft keys.
	 */
	public final boolean hasSoftKeys(int screenId)
	{
		switch (screenId)
		{
		case 6:
		case 7:
		case 17:
		case 18:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Draws the loading screen with a progress bar.
	 */
	public final void drawProgressBar(Graphics g, int percent)
	{
		// The bar is half the screen width, centred, with its top at two thirds of the height and
		// a height of at least 5 px. On 240x320 at 50% it is a 120x5 frame at (60, 214) with a 58
		// px fill.
		int screenWidth = Platform.getScreenWidth();
		int screenHeight = Platform.getScreenHeight();

		int startX = screenWidth >> 1;
		int startY = screenHeight / 3;

		g.setColor(0xFEFEFE);
		// fill background
		g.fillRect(0, 0, screenWidth, screenHeight);

		int width = startX;
		int height = Math.max(screenHeight >> 6, 5);

		startX -= width >> 1;
		startY = screenHeight - startY;

		int fillWidth = (width - 4) * percent / 100;

		g.setColor(0x00);
		g.drawRect(startX, startY, width - 1, height - 1);
		g.fillRect(startX + 2, startY + 2, fillWidth, height - 4);
	}

	/**
	 * Starts a new round unless a quit is pending. It clears the guidance flags, begins the fade
	 * in state 0 and picks the level: mode 0 forces level 0, otherwise it steps down from the
	 * current level to the nearest unlocked one. Then it loads that level's layout.
	 */
	private final void resetLevel()
	{
		if (quitGame)
		{
			quitGame = false;
			updateHud();
			return;
		}

		firstLevelMessaged = false;

		isGuideMesaageHead1000 = false;
		isGuideMesaageLimitTask = false;
		isGuideMesaageWaterMsg = false;
		isGuideMesaageLighting = false;
		isArriveFirstLevel = false;
		boardReady = false;

		DialogScreen.reset();

		setState(0);

		int currentLevel = LevelData.getCurrentLevel();

		if (StageProgress.isValidMode() && StageProgress.getMode() == 0)
			currentLevel = 0;
		else
		{
			// fall back to the highest unlocked level
			while (!LevelData.isUnlocked(currentLevel))
				currentLevel--;
		}
		LevelData.setCurrentLevel(currentLevel);
		evo_board.loadLevel(LevelData.getLayout(currentLevel), 100,
				0x0007);
	}

	/**
	 * Resets the state timer, refreshes the soft keys and clears the board selection before
	 * preparing the dialog. States 3 and 4 chain on: 3 without story text moves to 4, and 4
	 * without bonus text moves to 5, each nested call refreshing the soft keys again.
	 */
	private final void setState(int state)
	{
		evo_stateTimer = 0;
		evo_gameState = state;

		updateHud();
		evo_board.clearSelection();

		switch (state)
		{
		case 0:
			FadeTransition.start(0, 1100, null);
			return;

		case 3:
		{
			String storyMessage = StageProgress.getText();

			StageProgress.clearText();

			if (storyMessage != null)
			{
				DialogScreen.reset();
				DialogScreen.selectFrame(StageProgress.getNextIndex());
				DialogScreen.setText(storyMessage);
				return;
			}
			setState(4);
			return;
		}

		case 4:
		{
			String text = BonusCheck.run();

			if (text != null)
			{
				// When bonus text appears on the last entry of a row, StageProgress is marked to
				// advance and the row flag is cleared.
				if (StageProgress.lastInRow)
				{
					StageProgress.advancePending = true;
					StageProgress.lastInRow = false;
				}
				DialogScreen.reset();
				DialogScreen.selectFrame(StageProgress.getNextIndex());
				DialogScreen.setText(text);
				return;
			}
			setState(5);
			break;
		}

		case 7:
			DialogScreen.reset();
			DialogScreen.selectFrame(0);
			DialogScreen.setText(Platform.getString(65573));
			return;

		case 8:
			DialogScreen.reset();
			DialogScreen.selectFrame(0);
			DialogScreen.setText(Platform.getString(65574));
			return;

		case 9:
			DialogScreen.reset();
			DialogScreen.selectFrame(0);
			DialogScreen.setText(Platform.getString(65575));
			return;

		case 10:
			DialogScreen.reset();
			DialogScreen.selectFrame(0);
			DialogScreen.setText(Platform.getString(65576));
			return;

		case 11:
			DialogScreen.reset();
			DialogScreen.selectFrame(0);
			DialogScreen.setText(Platform.getString(65577));
			return;

		case 13:
			DialogScreen.reset();
			DialogScreen.selectFrame(0);
			DialogScreen.setText(Platform.getString(65578));
			return;

		case 14:
			DialogScreen.reset();
			DialogScreen.selectFrame(1);
			DialogScreen.setText(Platform.getString(65579));
			return;

		case 15:
			DialogScreen.reset();
			DialogScreen.selectFrame(1);
			DialogScreen.setText(Platform.getString(65580));
			return;

		case 16:
			DialogScreen.reset();
			DialogScreen.selectFrame(StageProgress.getNextIndex());
			DialogScreen.setText(Platform.getString(65582));
			return;

		case 17:
			DialogScreen.reset();
			DialogScreen.selectFrame(0);
			DialogScreen.setText(Platform.getString(65583));
			return;

		case 18:
			DialogScreen.reset();
			DialogScreen.selectFrame(2);
			DialogScreen.setText(Platform.getString(65584));
			return;

		case 19:
			DialogScreen.reset();
			DialogScreen.selectFrame(3);
			DialogScreen.setText(Platform.getString(65585));
			return;

		case 20:
			DialogScreen.reset();
			DialogScreen.selectFrame(4);
			DialogScreen.setText(Platform.getString(65586));
			return;

		case 21:
			DialogScreen.reset();
			DialogScreen.selectFrame(0);
			DialogScreen.setText(Platform.getString(65587));
			return;

		case 22:
			DialogScreen.reset();
			DialogScreen.selectFrame(0);
			DialogScreen.setText(Platform.getString(65588));
			return;

		case 23:
			DialogScreen.reset();
			DialogScreen.selectFrame(0);
			DialogScreen.setText(Platform.getString(65589));
			return;

		case 24:
			DialogScreen.reset();
			DialogScreen.selectFrame(0);
			DialogScreen.setText(Platform.getString(65590));
			return;

		case 25:
			DialogScreen.reset();
			DialogScreen.selectFrame(0);
			DialogScreen.setText(Platform.getString(131075));
			return;

		default:
			break;
		}
	}

	/**
	 * Maps 0..1000 to 0..1024 and clamps. 500 gives 512, 1200 gives 1228, which clamps to 1024,
	 * and negatives give 0.
	 */
	private final static int scaleProgress(int progress)
	{
		int result = (progress << 10) / 1000;

		if (result < 0)
			result = 0;
		else
		{
			if (result > 1024)
				result = 1024;
		}

		return result;
	}

	/**
	 * Rank 4 comes from the board; otherwise 666 and above is 3, 333 and above is 2, and anything
	 * lower is 1. For example, 500 gives 2.
	 */
	private final int getRank(int value)
	{
		if (evo_board.isMaxRank())
			return 4;

		if (value >= 666)
			return 3;
		else if (value >= 333)
			return 2;
		else
			return 1;
	}

	/**
	 * Handles key events on the play screen. confirm is soft key 15 or a press of action 53, and
	 * each dialog state moves to a fixed next state on confirm.
	 */
	private final void handleGameKey(int keyChar, int keyType, int key)
	{
		boolean confirm = (keyType == 3 && keyChar == 15)
				|| (keyType == 0 && key == 53);

		switch (evo_gameState)
		{
		case 1:
			if (confirm)
			{
				DialogScreen.markFinished();
				setState(2);
				return;
			}
			break;

		case 2:
		{
			// Outside mode 0, keys 50 and 56 cycle levels 0 to 4, skipping locked ones except in
			// mode 1. With levels 0, 1 and 3 unlocked and level 1 current, key 50 lands on 3. If
			// the loop returns to the current level, state 25 opens.
			if (keyType == 3 && keyChar == 9)
			{
				markDirty();
				return;
			}

			boolean fire = (keyType == 0) && (key == 53);
			boolean selectLevel = (keyType == 3 && keyChar == LevelData
					.getStartCommand(LevelData.getCurrentLevel()));

			evo_board.handleKey(keyType, key);

			if (!fire && !selectLevel)
			{
				if (keyType == 0
						&& (!StageProgress.isValidMode() || StageProgress.getMode() != 0))
				{
					boolean needCheckMessage = StageProgress.isValidMode()
							&& StageProgress.getMode() == 1;
					if (key == 50 && evo_board.getPhase() != 18)
					{
						int index = LevelData.getCurrentLevel();
						// move to the next unlocked level
						do
						{
							if (++index >= 5)
								index = 0;
						} while (!LevelData.isUnlocked(index) && !needCheckMessage);

						if (index == LevelData.getCurrentLevel())
							setState(25);
						else
						{
							LevelData.setCurrentLevel(index);
							evo_board.loadLevel(LevelData.getLayout(index), 100,
									7);
							updateHud();
						}

					} else if (key == 56 && evo_board.getPhase() != 18)
					{
						int index = LevelData.getCurrentLevel();
						// move to the previous unlocked level
						do
						{
							if (--index < 0)
								index = 4;
						} while (!LevelData.isUnlocked(index) && !needCheckMessage);

						if (index == LevelData.getCurrentLevel())
							setState(25);
						else
						{
							LevelData.setCurrentLevel(index);
							evo_board.loadLevel(LevelData.getLayout(index), 100,
									7);
							updateHud();
						}
					}

					// In mode 1, the first visit to levels 0, 2, 3 or 4 opens guidance states 17
					// to 20 once each.
					if (StageProgress.isValidMode() && StageProgress.getMode() == 1)
					{
						if (!isGuideMesaageHead1000
								&& LevelData.getCurrentLevel() == 0)
						{
							isGuideMesaageHead1000 = true;
							setState(17);
						} else if (!isGuideMesaageLimitTask
								&& LevelData.getCurrentLevel() == 2)
						{
							isGuideMesaageLimitTask = true;
							setState(18);
						} else if (!isGuideMesaageWaterMsg
								&& LevelData.getCurrentLevel() == 3)
						{
							isGuideMesaageWaterMsg = true;
							setState(19);
						} else if (!isGuideMesaageLighting
								&& LevelData.getCurrentLevel() == 4)
						{
							isGuideMesaageLighting = true;
							setState(20);
						}
					}
				}
			} else
			{
				// Starting needs a ready board and points covering the required amount. The board
				// is triggered with getCost, while getRequiredPoints is the amount spent.
				int level = LevelData.getCurrentLevel();
				int cost = LevelData.getCost(level);
				int levelDefaultCost = LevelData.getRequiredPoints(level);

				if (evo_board.isReady() && levelDefaultCost <= EvoPoints.getPoints())
				{
					evo_board.trigger(cost);
					EvoPoints.spend(levelDefaultCost);

					updateHud();
				}
			}

			// Test-mode key char 49 spawns points at the screen centre.
			if (canTest && keyType == 0 && keyChar != 50 && keyChar == 49)
			{
				EvoPoints.spawnAt(Platform.getScreenWidth() >> 1,
						Platform.getScreenHeight() >> 1);
			}
			return;
		}

		case 3:
			if (confirm)
			{
				DialogScreen.markFinished();
				setState(4);
				return;
			}
			break;

		case 4:
			if (confirm)
			{
				DialogScreen.markFinished();
				setState(5);
				return;
			}
			break;

		case 5:
			ScoreScreen.onKey(keyChar, keyType);
			break;

		case 7:
			if (confirm)
			{
				setState(8);
				return;
			}
			break;

		case 8:
		case 10:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 22:
		case 23:
		case 25:
			if (confirm)
			{
				DialogScreen.markFinished();
				setState(2);
				return;
			}
			break;

		case 9:
		case 21:
		case 24:
			if (confirm)
			{
				DialogScreen.markFinished();
				setState(4);
				return;
			}
			break;

		case 11:
		case 13:
		case 14:
		case 15:
			if (confirm)
			{
				DialogScreen.markFinished();
				setState(12);
				return;
			}
			break;

		case 12:
		{
			if (keyType == 3 && keyChar == 9)
			{
				markDirty();
				return;
			}

			boolean fire = (keyType == 0) && (key == 53);
			boolean selectLevel = (keyType == 3 && keyChar == LevelData
					.getStartCommand(LevelData.getCurrentLevel()));

			// In state 12, fire on any level but 1 opens dialog 13. Browsing here ignores locks,
			// the first arrival on level 1 shows dialog 14, and starting spends no points.
			if (LevelData.getCurrentLevel() != 1 && fire)
			{
				setState(13);
				return;
			}

			evo_board.handleKey(keyType, key);

			if (!fire && !selectLevel)
			{
				if (keyType == 0)
				{
					if (key == 50)
					{
						int nextLevel = LevelData.getCurrentLevel();
						if (++nextLevel >= 5)
							nextLevel = 0;
						LevelData.setCurrentLevel(nextLevel);
						evo_board.loadLevel(LevelData.getLayout(nextLevel), 100,
								7);
						updateHud();
					} else if (key == 56)
					{
						int nextLevel = LevelData.getCurrentLevel();
						if (--nextLevel < 0)
							nextLevel = 4;
						LevelData.setCurrentLevel(nextLevel);
						evo_board.loadLevel(LevelData.getLayout(nextLevel), 100,
								7);
						updateHud();
					}

					if (!firstLevelMessaged && LevelData.getCurrentLevel() == 1)
					{
						firstLevelMessaged = true;
						setState(14);
					}
				}
				return;
			}

			int cost = LevelData.getCost(LevelData.getCurrentLevel());
			if (evo_board.isReady())
			{
				evo_board.trigger(cost);
				updateHud();
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Dialog states show soft key 15 in slot 0. State 2 shows 9 plus the start command once points
	 * suffice, state 12 shows it only on level 1, and state 5 hands over to the score screen.
	 */
	private final void updateHud()
	{
		Platform.clearSoftKeys();

		switch (evo_gameState)
		{
		case 1:
		case 3:
		case 4:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			Platform.setSoftKey(15, 0);
			return;

		case 2:
		{
			Platform.setSoftKey(9, 0);

			int currentLevel = LevelData.getCurrentLevel();
			if (EvoPoints.getPoints() >= LevelData.getRequiredPoints(currentLevel))
			{
				showStartSoftKey(currentLevel);
				return;
			}
			break;
		}

		case 5:
			ScoreScreen.onVisible();
			break;

		case 12:
			Platform.setSoftKey(9, 0);

			if (LevelData.getCurrentLevel() == 1)
			{
				showStartSoftKey(1);
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Places the level's start command in slot 1; handleGameKey treats the same command id as
	 * selectLevel.
	 */
	private final void showStartSoftKey(int level)
	{
		if (!boardReady)
		{
			return;
		}

		Platform.setSoftKey(LevelData.getStartCommand(level), 1);
	}

	/**
	 * Board event callbacks. 0 spawns points at the item, 1 marks the mode done, 2 opens dialog 15
	 * from state 12, 3 handles mode messages and empty scores, 4 scores the round, 5 adds 10
	 * points and 6 ends the round.
	 */
	public final void onActionResult(int action, BoardItem actionInstance)
	{
		switch (action)
		{
		case 0:
			EvoPoints.spawnAt(actionInstance.getX(), actionInstance.getY());
			updateHud();
			return;

		case 1:
			StageProgress.markDone(StageProgress.getMode());
			return;

		case 2:
			if (evo_gameState == 12)
			{
				setState(15);
				return;
			}
			break;

		case 3:
			if (StageProgress.isValidMode() && StageProgress.getMode() == 0)
			{
				setState(10);
			} else if (StageProgress.isValidMode() && StageProgress.getMode() == 1
					&& evo_gameState == 12 && actionInstance.value < 49000)
			{
				setState(16);
			} else if (!isArriveFirstLevel && StageProgress.isValidMode()
					&& StageProgress.getMode() == 2)
			{
				isArriveFirstLevel = true;
				setState(23);
			}

			// With no score, in an invalid mode or one from 2 up, the round ends with trigger 10
			// and a score screen with rank 0 and last argument 1.
			if (evo_board.getScore() <= 0
					&& (!StageProgress.isValidMode() || StageProgress.getMode() >= 2))
			{
				evo_board.trigger(10);
				ScoreScreen.start((short) 0, false, 0, 0, 1);
				return;
			}
			break;

		case 4:
		{
			int score = evo_board.getScore();
			// A zero or negative score counts as 1. Valid modes 0 and 1 always record 1000 and
			// show rank 0.
			if (score <= 0)
				score = 1;
			boolean guiding = evo_board.getAssistMode() == 1;

			StageProgress.setFlag(StageProgress.getMode(), guiding);

			if (StageProgress.isValidMode() && StageProgress.getMode() < 2)
			{
				StageProgress.updateStars(StageProgress.getMode(), 1000);
				evo_board.trigger(9);
				ScoreScreen.start((short) 0, false, 0, 0, 0);
				return;
			}

			short rank = StageProgress.updateStars(StageProgress.getMode(), score);

			// Rank 1 triggers 8 then 9, rank 2 triggers 7 then 9, rank 3 triggers 6 then 10, and
			// any other rank triggers only 10.
			if (rank == 1)
			{
				evo_board.trigger(8);
				evo_board.trigger(9);
			} else if (rank == 2)
			{
				evo_board.trigger(7);
				evo_board.trigger(9);
			} else
			{
				if (rank == 3)
					evo_board.trigger(6);
				evo_board.trigger(10);
			}

			ScoreScreen.start(rank, guiding, score, scaleProgress(evo_board.getScore()),
					getRank(evo_board.getScore()));
			return;
		}

		case 5:
			EvoPoints.add(10);
			updateHud();
			return;

		case 6:
			evo_board.trigger(10);
			ScoreScreen.start((short) 0, false, 0, 0, 4);
			break;

		default:
			break;
		}
	}

}
