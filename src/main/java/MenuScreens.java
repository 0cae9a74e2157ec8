/*
 * Builds and drives three menu screens from static state: a main grid of stage and sub cells, a
 * list of slots for the chosen cell, and an about screen. initState(0) must run before the grid is
 * built, since the grid reads the labels it loads, and initState(1) supplies the frame sprites.
 * handleKeyPress routes keys to the active GradientPainter and switches screens based on its
 * results. It returns -1 to stay in the menu, or 5 or 4 as codes for the caller. paint,
 * handleInput and handleDrag forward to whichever screen state selects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the menu screens as static state: 0 is the main grid, 1 the slot list for the current
 * stage and sub, 2 the about screen. `state` picks which GradientPainter gets paint, key, press and drag
 * calls.
 */
public final class MenuScreens {

	public static int state;
	
	/**
	 * Main grid labels, one per cell; position i matches the cell that indexToCell(i) returns.
	 */
	private static final int[] menuItemIds = {
		80, 153, 154, 155, 65538, 65539, 65540, 65550, 65551, 65552, 65562, 65563, 65564
	};
	
	private static String[] MENU_STRINGS;
	
	private static GradientPainter mainMenu;
	private static GradientPainter subMenu;
	
	private static Sprite lockedFrame;
	private static Sprite unlockedFrame;
	
	private static Sprite emptyFrame;
	private static Sprite threeStarFrame;
	private static Sprite twoStarFrame;
	private static Sprite oneStarFrame;
	private static Sprite clearedFrame;
	
	private static boolean SUB_RETURN_FLAG;
	private static int SUB_RETURN_SLOT;
	// true when the sub menu carries the extra bonus entry after the slots
	private static boolean BONUS_ENTRY_SHOWN;
	// index of the bonus entry in the sub menu
	private static int STAGE_SUFFIX_ID;
	private static GradientPainter aboutMenu;
	/**
	 * Per-slot rank codes filled when the slot list is built: -1 hidden, 1 flagged, 2 to 4 for one
	 * to three stars, 5 for none. There is one spare element past the last slot.
	 */
	private static int[] slotRanks;
	private static int[] lockStates;
	private static boolean SKIP_KEY_ENABLED;
	
	public static void initState(int menuState) {
		
		switch ( menuState ) {
			case 0:
				MENU_STRINGS = new String[menuItemIds.length];
				for ( int i = 0; i < menuItemIds.length; ++i )
					MENU_STRINGS[i] = Platform.getString(menuItemIds[i]);
				break;
				
			case 1:
				short[] data = ResourceLoader.loadData(65536 + 524302, true);
				// The same data is used for all three sprite frames.
				lockedFrame = new Sprite(new short[][] { data, data, data });
				
				data = ResourceLoader.loadData(65536 + 524320, true);
				unlockedFrame = new Sprite(new short[][] { data, data, data });
				
				data = ResourceLoader.loadData(65536 + 524318, true);
				emptyFrame = new Sprite(new short[][] { data, data, data });
				
				data = ResourceLoader.loadData(65536 + 524322, true);
				threeStarFrame = new Sprite(new short[][] { data, data, data });
				data = ResourceLoader.loadData(65536 + 524321, true);
				twoStarFrame = new Sprite(new short[][] { data, data, data });
				data = ResourceLoader.loadData(65536 + 524323, true);
				oneStarFrame = new Sprite(new short[][] { data, data, data });
				data = ResourceLoader.loadData(65536 + 524319, true);
				clearedFrame = new Sprite(new short[][] { data, data, data });
				break;
				
			// Makes sure the first cell is unlocked, and stage 1 sub 0 too unless the game is
			// limited.
			case 2:
				if ( !StageProgress.isUnlocked(0, 0) )
					StageProgress.unlock(0, 0);
				if (!DChocMIDlet.isLimitedGame && !StageProgress.isUnlocked(1, 0) )
					StageProgress.unlock(1, 0);
				break;
		}
	}

	public static void dispose() {
		MENU_STRINGS = null;
		if ( mainMenu != null ) {
			mainMenu.release();
			mainMenu = null;
		}
		if ( subMenu != null ) {
			subMenu.release();
			subMenu = null;
		}
	}

	public static void setMenuMode(boolean menuMode) {
		if ( menuMode ) {
			SUB_RETURN_FLAG = false;
			buildScreen(0);
		} else {
			buildScreen(1);
		}
	}

	private static void buildScreen(int screenState) {
		
		MenuScreens.state = screenState;
		
		switch ( screenState ) {
			case 0:
				mainMenu = new GradientPainter();
				mainMenu.init(0, menuItemIds.length, 2);
				mainMenu.setTitle(Platform.getString(86), (Image)null, 1);
				// Rebuilt each time so lock states follow the latest progress; a locked cell gets
				// the locked frame and is marked locked in the painter.
				lockStates = new int[menuItemIds.length];
				for ( int i = 0; i < menuItemIds.length; ++i ) {
					Sprite frame;
					int[] arg = indexToCell(i);
					if ( StageProgress.isUnlocked(arg[0], arg[1]) ) {
						lockStates[i] = 0;
						frame = unlockedFrame;
					} else {
						frame = lockedFrame;
						lockStates[i] = 1;
					}
					mainMenu.setItem(i, 0, MENU_STRINGS[i], frame, i);
					mainMenu.setItemLocked(i, lockStates[i]);
				}
				mainMenu.setProperty(0, 0);
				mainMenu.setProperty(13, 1);
				mainMenu.setColumns(2);
				mainMenu.setBounds(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight() - Platform.getSoftKeyHeight());
				mainMenu.layout();
				break;
				
			case 1: {
				final int stage = StageProgress.getCurrentStage();
				final int sub = StageProgress.getCurrentSub();
				final int width = Platform.getScreenWidth();
				final int height = Platform.getScreenHeight() - Platform.getSoftKeyHeight();
				final int slotCount = StageProgress.getSlotCount(stage, sub);
				final int slotOffset = StageProgress.getSlotOffset(stage, sub);
				lockStates = null;
				// Always true here, since state was set at the top, so ranks are rebuilt with each
				// list.
				if ( MenuScreens.state == 1 )
					slotRanks = new int[slotCount + 1];
				BONUS_ENTRY_SHOWN = false;
				// Only the last sub of stage 4 gets the bonus entry after its slots.
				if ( stage == 4 )
					BONUS_ENTRY_SHOWN = sub == StageProgress.getSubCount(stage) - 1;
				subMenu = new GradientPainter();
				subMenu.init(0, slotCount + ( BONUS_ENTRY_SHOWN ? 1 : 0 ), 2);
				// The title table mirrors the main grid: stage 2 sub 1 picks MENU_STRINGS[5], the
				// same label that leads to indexToCell(5). Stage 0 only has sub 0.
				subMenu.setTitle(MENU_STRINGS == null ? null
						: (new String[][] {
							{ MENU_STRINGS[0] },
							{ MENU_STRINGS[1], MENU_STRINGS[2], MENU_STRINGS[3] },
							{ MENU_STRINGS[4], MENU_STRINGS[5], MENU_STRINGS[6] },
							{ MENU_STRINGS[7], MENU_STRINGS[8], MENU_STRINGS[9] },
							{ MENU_STRINGS[10], MENU_STRINGS[11], MENU_STRINGS[12] }
						})[stage][sub], (Image)null, 1);
				String prefix;
				if ( stage == 0 )
					prefix = MENU_STRINGS[0] + " ";
				else
					prefix = Platform.getString(ChapterData.getNameId(chapterOf(stage))) + " ";
				for ( int i1 = 0; i1 < slotCount; ++i1 ) {
					final int slot = slotOffset + i1;
					final boolean locked = !StageProgress.isRevealed(slot);
					Sprite frame;
					if ( locked ) {
						frame = lockedFrame;
						if ( MenuScreens.state == 1 )
							slotRanks[slot - slotOffset] = -1;
					} else if ( StageProgress.isFlagged(slot) ) {
						frame = clearedFrame;
						if ( MenuScreens.state == 1 )
							slotRanks[slot - slotOffset] = 1;
					} else {
						final short stars = StageProgress.getStars(slot);
						if ( stars == 3 ) {
							frame = threeStarFrame;
							if ( MenuScreens.state == 1 )
								slotRanks[slot - slotOffset] = 4;
						} else if ( stars == 2 ) {
							frame = twoStarFrame;
							if ( MenuScreens.state == 1 )
								slotRanks[slot - slotOffset] = 3;
						} else if ( stars == 1 ) {
							frame = oneStarFrame;
							if ( MenuScreens.state == 1 )
								slotRanks[slot - slotOffset] = 2;
						} else {
							frame = emptyFrame;
							if ( MenuScreens.state == 1 )
								slotRanks[slot - slotOffset] = 5;
						}
					}
					// Labels count from one across the cell: with slot offset 10, the first item
					// reads the prefix plus 11, and the value passed last is the global slot 10.
					subMenu.setItem(i1, 0, prefix + ( slotOffset + i1 + 1 ), frame, slotOffset + i1);
					if ( locked )
						subMenu.setItemLocked(i1, 1);
				}
				if ( BONUS_ENTRY_SHOWN ) {
					STAGE_SUFFIX_ID = slotCount;
					// 99 matches the mode the about screen starts.
					subMenu.setItem(STAGE_SUFFIX_ID, 0, "", (Sprite)null, 99);
				}
				subMenu.setProperty(0, 0);
				subMenu.setProperty(5, 1);
				subMenu.setColumns(2);
				subMenu.setBounds(0, 0, width, height);
				subMenu.layout();
				// A return index set by setReturnIndex is used once. It restores the cursor unless
				// it points at the bonus entry, in which case the cursor is left where layout put
				// it.
				if ( SUB_RETURN_FLAG ) {
					SUB_RETURN_FLAG = false;
					if ( BONUS_ENTRY_SHOWN && SUB_RETURN_SLOT == STAGE_SUFFIX_ID )
						break;
					subMenu.setFrame(SUB_RETURN_SLOT);
					return;
				}
				// keep the cursor off the bonus entry
				if ( BONUS_ENTRY_SHOWN && subMenu.getResult() == STAGE_SUFFIX_ID ) {
					subMenu.setFrame(STAGE_SUFFIX_ID - 1);
					return;
				}
				break;
			}
				
			case 2: {
				aboutMenu = new GradientPainter();
				aboutMenu.init(1, 1, 3);
				// When slot 99 is not yet revealed, an extra string is appended and the screen
				// gets a different property set.
				String s = Platform.getString(142);
				if ( !StageProgress.isRevealed(99) )
					s = s + Platform.getString(92);
				aboutMenu.setItem(0, 1, s, (Image[])null, 0);
				if ( StageProgress.isRevealed(99) ) {
					aboutMenu.setProperty(32, 0);
					aboutMenu.setProperty(5, 1);
				} else {
					aboutMenu.setProperty(1, 0);
				}
				aboutMenu.setColumns(4);
				int screenWidth = Platform.getScreenWidth();
				int screenHeight = Platform.getScreenHeight();
				// Margins of one sixteenth of the width and one eighth of the height frame the
				// about box, for example 15 and 40 on a 240x320 screen.
				int marginX = screenWidth >> 4;
				int marginY = screenHeight >> 3;
				aboutMenu.setBounds(marginX, marginY, screenWidth - marginX - marginX, screenHeight - marginY - marginY);
				aboutMenu.layout();
				break;
			}

			default:
				break;
		}
	}

	public static void flagDataChanged() {
		switch ( state ) {
		case 0:
			StageProgress.paused = true;
			break;
		default:
			break;
		}
	}

	public static int handleKeyPress(int i) {
		int arg[];
		
		// The backdrop sees every key before the active screen does.
		BackdropRenderer.update(i);
		
		switch ( state ) {
			case 0:
				if ( ( arg = mainMenu.update(i) ) != null ) {
					// Result {0, 13} from the grid returns 5 to the caller. Any other result picks
					// a cell, sets the stage and falls through to the list build below.
					if ( arg[0] == 0 && arg[1] == 13 ) {
						return 5;
					}
					arg = indexToCell(arg[1]);
					StageProgress.setStage(arg[0], arg[1]);
					break;
				}
				return -1;
				
			case 1:
				if ( ( arg = subMenu.update(i) ) != null ) {
					// Result {0, 5} goes back to the grid; otherwise the result's second value
					// becomes the mode and 4 is returned.
					if ( arg[0] == 0 && arg[1] == 5 ) {
						buildScreen(0);
						return -1;
					}
					StageProgress.setMode(arg[1]);
					return 4;
				}
				// Moving the cursor onto the bonus entry opens the about screen straight away.
				if ( BONUS_ENTRY_SHOWN && subMenu.getResult() == STAGE_SUFFIX_ID ) {
					buildScreen(2);
				}
				return -1;

			case 2:
				if ( ( arg = aboutMenu.update(i) ) != null ) {
					// Result {0, 5}, or any result while slot 99 is hidden, returns to the slot
					// list.
					if ( arg[0] == 0 && arg[1] == 5 || !StageProgress.isRevealed(99) ) {
						break;
					}
					StageProgress.setMode(99);
					return 4;
				}
				return -1;

			default:
				return -1;
		}
		buildScreen(1);
		return -1;
	}

	// maps a main menu index to its { stage, sub } pair
	private static final int[] indexToCell(int index) {
		// Indices 1 to 12 map row by row to stages 1 to 4 with subs 0 to 2; 0 and any other index
		// give {0, 0}.
		switch ( index ) {
		case 1:
			return new int[] { 1, 0 };
		case 2:
			return new int[] { 1, 1 };
		case 3:
			return new int[] { 1, 2 };
		case 4:
			return new int[] { 2, 0 };
		case 5:
			return new int[] { 2, 1 };
		case 6:
			return new int[] { 2, 2 };
		case 7:
			return new int[] { 3, 0 };
		case 8:
			return new int[] { 3, 1 };
		case 9:
			return new int[] { 3, 2 };
		case 10:
			return new int[] { 4, 0 };
		case 11:
			return new int[] { 4, 1 };
		case 12:
			return new int[] { 4, 2 };
		default:
			return new int[] { 0, 0 };
		}
	}

	public static void paint(Graphics g) {
		BackdropRenderer.paint(g);
		switch ( state ) {
			case 0:
				mainMenu.paint(g);
				break;
				
			case 1:
				subMenu.paint(g);
				break;

			case 2:
				aboutMenu.paint(g);
				break;

			default:
				break;
		}
	}

	public static void handleInput(int key, int arg) {
		switch ( state ) {
			case 0:
				mainMenu.pressAt(key, arg);
				break;
				
			case 1:
				subMenu.pressAt(key, arg);
				
				// '1' key marks the selected slot as completed
				if (SKIP_KEY_ENABLED && arg == 0 && key == 49) {
					int selection = subMenu.getResult();
					int index = selection + StageProgress.getSlotOffset(StageProgress.getCurrentStage(), StageProgress.getCurrentSub());
					
					StageProgress.reveal(index);
					StageProgress.updateStars(index, 1000);
					
					subMenu.setItemLocked(selection, 0);
					buildScreen(1);
				}
				break;

			case 2:
				aboutMenu.pressAt(key, arg);
				break;

			default:
				break;
		}
	}

	public static void handleDrag(int state, int x, int y) {
		// The parameter named state shadows the field, hence the qualified name here.
		switch ( MenuScreens.state ) {
		case 0:
			mainMenu.dragAt(x, y, state);
			break;
			
		case 1:
			subMenu.dragAt(x, y, state);
			break;

		case 2:
			aboutMenu.dragAt(x, y, state);
			break;

		default:
			break;
		}
	}

	public static int chapterOf(int stage) {
		// Identity map for stages 0 to 4; any other stage throws ArrayIndexOutOfBoundsException.
		final int[] chapters = { 0, 1, 2, 3, 4 };
		return chapters[stage];
	}

	/**
	 * Read by the next slot list build, which clears the flag.
	 */
	public static void setReturnIndex(int i) {
		SUB_RETURN_FLAG = true;
		SUB_RETURN_SLOT = i;
	}

	public static void setSkipKeyEnabled(boolean en) {
		SKIP_KEY_ENABLED = en;
	}
}
