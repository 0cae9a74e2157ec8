/*
 * Reads a binary screen table through Platform.loadBytes and drives navigation among three ranges
 * of ids: menu pages built into GradientPainter views, link-list ids holding a list of action
 * codes, and link-pair ids that choose one of two actions. A screen change sets pendingPage, which
 * advance then runs as a sliced job: resource steps, screen steps, page builds, draining queued
 * images, and finally a 150 ms hold. Once nothing is pending, advance feeds elapsed time, engine
 * key results and view results into handleAction. handleAction maps action codes to target ids
 * through pageTargets and keeps a back-history stack. paint shows the progress bar from
 * getProgress while loading, and input is ignored during loading.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelController {
	private EvolutionScreen engine;	
	/**
	 * Raw table bytes, kept for the whole run because pages, link lists and link pairs are parsed
	 * from it on demand.
	 */
	private byte[] data;
	/**
	 * Maps an action code to a target id; -1 means the code causes no screen change.
	 */
	private short[] pageTargets;
	/**
	 * Start of each id's record in data, indexed by id across all three ranges.
	 */
	private short[] dataOffsets;
	/**
	 * Resource group of each id; pages of one type share resources loaded through the engine, and
	 * -1 means no shared group.
	 */
	private byte[] pageTypes;
	private int currentPage = -1;
	/**
	 * Set by loadLevel from the table, so the first advance call loads the start screen.
	 */
	private int pendingPage = -1;
	private GradientPainter currentView;
	private short[] activeLinks;
	private short[] activeActions;
	/**
	 * One built view per menu page, null until built or after releasePage.
	 */
	private GradientPainter[] pages;
	/**
	 * Flat (item index, action code) pairs per menu page, null when the page record has none.
	 */
	private short[][] pageActions;
	private short[][] linkLists;
	private short[][] linkPairs;
	/**
	 * Id ranges: [0, pageCount) are menu pages, [pageCount, totalCount) are link lists, and from
	 * totalCount on are link pairs.
	 */
	private int pageCount;
	private int linkListBase;
	private int extraCount;
	private int totalCount;
	/**
	 * True after a forward jump, which opens the target at frame 0; a back move instead restores
	 * the frame saved in pageStates.
	 */
	private boolean jumping;
	private boolean historyEnabled;
	/**
	 * Back stack of page ids, sized to the count of all ids in loadLevel.
	 */
	private short[] history;
	private int historySize;
	private boolean loading;
	private int loadTotal;
	private int loadProgress;
	private int preloadCount;
	private int fixedLoadCount;
	/**
	 * Percent of the bar kept for the second phase, in which queued images are loaded.
	 */
	private int loadStep;
	private boolean loadingData;
	private short[] pendingLoads;
	/**
	 * Last getResult of each menu page, stored as a byte and read back with & 255.
	 */
	private byte[] pageStates;
	private boolean delayStarted = false;
	private long delayStartTime;
	/**
	 * Images and animation of entry 7 of the first page built with such an entry, reused for entry
	 * 2 of page 3.
	 */
	private javax.microedition.lcdui.Image[] cachedImages = null;
	private Sprite cachedAnimation = null;

	
	public LevelController(int screen, EvolutionScreen engine) {
		this.loadLevel(screen, engine);
	}

	/**
	 * While a change is pending, each call does one slice of it and returns, so paint can draw the
	 * bar between slices. Otherwise the elapsed time goes to the engine and then to the current view.
	 */
	public final void advance(int delta) {
		// When the flag is set, the already built page 0 gets its start moved to three frames
		// before its frame count, is laid out again and is reset to frame 0; clearing the flag
		// makes this run once.
		if (DChocMIDlet.Loading_again) {
			DChocMIDlet.Loading_again = false;
			if (pages[0] != null) {
				pages[0].setStart(pages[0].getFrameCount() - 3);
				engine.layoutMenu(pages[0]);
				pages[0].setFrame(0);
			}
			if (DChocMIDlet.begin_loading_again) {			
				DChocMIDlet.begin_loading_again = false;
			}	
		}
		
		// Only queues page 0 and returns, so the change starts on the next call.
		if(DChocMIDlet.back_to_main_menu && DChocMIDlet.isLimitedGame){
			this.pendingPage = 0;
			DChocMIDlet.back_to_main_menu = false;
			return;
		}

		if (this.pendingPage != -1) {
			DChocMIDlet.skipTimer();
			
			// Loops so that a change needing no load steps, or a link-pair page that queues
			// another page through handleAction, completes within one call; it returns only when
			// loading starts or one slice has been done.
			while(this.pendingPage != -1) {	
				if (!this.loading) {
					byte oldType = -1;
					if (this.currentPage != -1) {
						oldType = this.pageTypes[this.currentPage];
					}

					byte newType = this.pageTypes[this.pendingPage];
					if (this.currentPage != -1) {
						if (oldType != -1) {
							// Switching to a different type releases every built page of the old
							// type, unless staysLoadedWith pairs the two types. A page of type -1
							// releases only itself.
							if (oldType != newType && !this.engine.staysLoadedWith(oldType, newType)) {
								this.engine.unloadResources(oldType);
								
								for (int i = this.pageTypes.length; --i >= 0;) {
									if (this.pageTypes[i] == oldType && this.isNormalPage(i)) {
										this.releasePage(i);
									}
								}
							}
						} else {
							// Same type, or a shared one: nothing else is released.
							if (this.isNormalPage(this.currentPage)) {
								this.releasePage(this.currentPage);
							}
						}

						this.engine.onExitScreen(this.currentPage);
					
						// References are dropped before Platform.freeMemory so the old view is no
						// longer held by this object.
						this.currentView = null;
						this.activeLinks = null;
						this.activeActions = null;
						Platform.freeMemory();
					}

					this.preloadCount = 0;
					int num = 0;
					int i;
					// With the same type, or type -1, only the target page itself may need
					// building; if it is already built, pendingLoads is empty.
					if (newType == -1 || newType == oldType) {
						i = this.pendingPage;
						if (this.isNormalPage(i) && this.pages[i] == null) {
							this.pendingLoads = new short[]{(short)i};
						} else {
							this.pendingLoads = new short[0];
						}
					} else {
						// The arguments are in the reverse order from the release check above.
						if (!this.engine.staysLoadedWith(newType, oldType)) {
							this.preloadCount = this.engine.getLoadSteps(newType);
						}

						// Two passes: the first counts the unbuilt pages of the new type, so the
						// second can fill an array of exactly that size.
						for (i = 0; i < this.pageTypes.length; ++i) {
							if (this.pageTypes[i] == newType && this.isNormalPage(i) && this.pages[i] == null) {
								++num;
							}
						}
						this.pendingLoads = new short[num];
						
						num = 0;
						for (i = 0; i < this.pageTypes.length; ++i) {
							if (this.pageTypes[i] == newType && this.isNormalPage(i) && this.pages[i] == null) {
								this.pendingLoads[num++] = (short)i;
							}
						}
					}

					this.fixedLoadCount = this.engine.getScreenLoadSteps(this.pendingPage);
					// Steps run in order: preloadCount loadResourceStep calls, fixedLoadCount
					// loadScreenStep calls, then one page build per pendingLoads entry.
					this.loadTotal = this.preloadCount + this.fixedLoadCount + this.pendingLoads.length;
					this.loadStep = 10;
					
					// With loadTotal 0 there is no return here, and control goes straight to the
					// switch below in this same call.
					if (this.loadTotal > 0) {
						// Paired with onPause(false) once loading and the hold are done.
						this.engine.onPause(true);
						this.loadProgress = 0;
						this.loading = true;
						this.loadingData = false;
						Platform.freeMemory();
						return;
					}
				} else {
					if (this.loadProgress < this.loadTotal) {
						// load step by step, spending about 50 ms per call
						long time = System.currentTimeMillis();
						int elapsed;
						do {	
							int step;
							if (this.loadingData) {
								ResourceLoader.loadNext();
							} else if ((step = this.loadProgress) < this.preloadCount) {
								this.engine.loadResourceStep(this.pageTypes[this.pendingPage], step);
							} else if ((step -= this.preloadCount) < this.fixedLoadCount) {
								this.engine.loadScreenStep(this.pendingPage, step);
							} else {
								// Page record at dataOffsets[num]: item count, menuId, flags, style,
								// a 4-byte title id, one image ref, align, two (index, link) byte
								// pairs, then the items.
								short num = this.pendingLoads[step - this.fixedLoadCount];
								// A disabled screen still uses up one step, but pages[num] stays
								// null.
								if (this.engine.isScreenEnabled(num)) {
									byte[] result = this.data;
									int offset = this.dataOffsets[num];
									int count = result[offset++];
									
									// the limited version shows three extra entries on page 0
									if (DChocMIDlet.isLimitedGame && num == 0) {
										count += 3;
									}
									
									Vector actionList = new Vector();
									// One-element arrays serve as out-parameters for
									// readImageRefs.
									Image[][] images = new Image[1][];
									Sprite[] animations = new Sprite[1];
									byte menuId = result[offset++];
									byte flags = result[offset++];
									GradientPainter view = new GradientPainter();
									// drawOptions is called with phases 0 and 1 around the
									// building of the items, and with 2 and 3 around layout when
									// the page is entered.
									this.engine.drawOptions(num, view, 0);
									this.engine.initMenuItems(num, view, menuId, count, flags);
									
									byte style = result[offset++];
									this.engine.setMenuStyle(view, style);
									int idx = readInt(result, offset);
									offset += 4;
									String title = this.engine.getMenuText(num, idx, -1);
									offset = readImageRefs(result, offset, 1, images, animations);
									Image image = images[0] == null ? null : images[0][0];
									Sprite animation = animations[0];
									byte align = result[offset++];
									// The title is set only if there is text, an animation or an
									// image, and an animation takes precedence over an image.
									if (title != null && title.length() != 0 || animation != null || image != null) {
										if (animation != null) {
											this.engine.setMenuTitle(view, title, animation, align);
										} else {
											this.engine.setMenuTitle(view, title, image, align);
										}
									}

									byte fromIdx = result[offset++];
									int link;
									// A link byte of 255 means no action. Otherwise the index and
									// the link are stored as a pair, which is later matched
									// against the view's result.
									if ((link = result[offset++] & 255) != 255) {
										actionList.addElement(new Integer(fromIdx));
										actionList.addElement(new Integer(link));
									}

									this.engine.setMenuProperty(view, fromIdx, 0);
									byte toIdx = result[offset++];
									if ((link = result[offset++] & 255) != 255) {
										actionList.addElement(new Integer(toIdx));
										actionList.addElement(new Integer(link));
									}

									this.engine.setMenuProperty(view, toIdx, 1);
									// Entries 2, 6 and 7 store their graphics here for the extra
									// entries 13, 14 and 12 of page 0.
									Image[] knifeImages = null;
									Image[] starImages = null;
									Image[] tools3Images = null;
									Sprite knifeAni = null;
									Sprite starAni = null;
									Sprite tools3Ani = null;

									for (int b=0; b<count; ++b) {
										// On page 0 no type byte is read for entries at index 12
										// or more, and they are taken as type 0.
										byte itemType = (num == 0 && b >= 12) ? 0x00 : result[offset++];
										String label;
										short actionIdx;
										
										switch(itemType) {															
										case 0:
											// Extra entries: 12 uses entry 7's graphics with
											// action -4, 13 uses entry 2's with -5, and 14 uses
											// entry 6's with -6; handleAction treats these three
											// codes specially.
											if(DChocMIDlet.isLimitedGame && (b >= 12) && (num == 0)){																			
												if(b == 12) {
													label = Platform.getString(52);
													this.engine.addMenuItem(num, view, b, itemType, label, knifeAni, knifeImages, -4);
												} else if(b == 13) {
													label = Platform.getString(50);
													this.engine.addMenuItem(num, view, b, itemType, label, starAni, starImages, -5);
												} else if (b == 14) {
													label = Platform.getString(51);
													this.engine.addMenuItem(num, view, b, itemType, label, tools3Ani, tools3Images, -6);
												}
												break;
											}		
											
											// Type 0 record: a 4-byte text id, three 5-byte image
											// refs, then one action byte.
											idx = readInt(result, offset);
											offset += 4;
											label = this.engine.getMenuText(num, idx, b);
											offset = readImageRefs(result, offset, 3, images, animations);
											Image[] images2 = images[0];
											Sprite animation2 = animations[0];

											if (b == 2) {
												starImages = images2;
												starAni = animation2;
											} else if (b == 6) {
												tools3Images = images2;
												tools3Ani = animation2;
											} else if (b == 7) {
												knifeImages = images2;
												knifeAni = animation2;
												
												// Set only while null, so a later rebuild of that
												// page leaves the first cached value in place.
												if (this.cachedImages == null) {
													this.cachedImages = images2;
													this.cachedAnimation = animation2;
												}
											}

											// 255 becomes -1, which handleAction ignores.
											actionIdx = toShortIndex(result[offset++]);
											this.engine.addMenuItem(num, view, b, itemType, label, animation2, images2, actionIdx);
											break;
										case 1:
											// Type 1 record: a text id, four image refs, a count
											// byte, that many text ids, that many image refs, then
											// one action byte.
											idx = readInt(result, offset);
											offset += 4;
											label = this.engine.getMenuText(num, idx, b);
											offset = readImageRefs(result, offset, 4, images, animations);
											Image[] images3 = images[0];
											Sprite animation3 = animations[0];
											byte len = result[offset++];
											String[] labels = new String[len];

											for (int k = 0; k < len; ++k) {
												idx = readInt(result, offset);
												offset += 4;
												labels[k] = this.engine.getMenuText(num, idx, b);
											}

											offset = readImageRefs(result, offset, len, images, animations);
											Image[] delayImages = images[0];
											Sprite delayAni = animations[0];
											// Takes the graphics cached from entry 7; they are
											// null if no page with such an entry has been built
											// yet.
											if (num == 3 && b == 2) {
												label = Platform.getString(49);
												images3 = this.cachedImages;
												animation3 = this.cachedAnimation;
											}
											actionIdx = toShortIndex(result[offset++]);
											// The entry is skipped only after all of its bytes are
											// read, so the offset stays aligned for the next
											// entry.
											if (!DChocMIDlet.m_vibrate && num == 3 && b == 2) {
												break;
											}
											this.engine.addMenuOption(num, view, b, label, animation3, images3, labels, delayAni, delayImages, actionIdx);
											break;
										case 2:
											// Type 2 is parsed only to move the offset along,
											// although readImageRefs still performs its loads.
											offset += 4;
											offset = readImageRefs(result, offset, 4, images, animations);
											offset += 3;
											break;
										case 3:
											offset += 9;
											offset = readImageRefs(result, offset, 3, images, animations);
											offset += 2;
											break;
										case 4:
											idx = readInt(result, offset);
											offset += 4;
											label = this.engine.getMenuText(num, idx, b);
											offset = readImageRefs(result, offset, 1, images, animations);
											images2 = images[0];
											Sprite shape = animations[0];
											// Added as item type 1 with action -1, so selecting it
											// triggers no action.
											this.engine.addMenuItem(num, view, b, 1, label, shape, images2, -1);
											break;
										}
									}

									this.engine.drawOptions(num, view, 1);
									this.engine.layoutMenu(view);
									view.setFrame(0);
									this.pages[num] = view;
									if (actionList.size() > 0) {
										short[] actions = new short[actionList.size()];

										for (int i1 = 0; i1 < actionList.size(); ++i1) {
											actions[i1] = (short)((Integer)actionList.elementAt(i1)).intValue();
										}

										this.pageActions[num] = actions;
									}
								}
							}

							// Each pass counts one step, and the loop stops after 50 ms or at the
							// end; with 20 ms steps, three steps run (20, 40 and 60 ms elapsed).
							++this.loadProgress;
							elapsed = (int)(System.currentTimeMillis() - time);
						} while(this.loadProgress < this.loadTotal && elapsed < 50); 
						return;
					}

					if (!this.loadingData) {
						// Second phase: drain the images ResourceLoader queued during the builds,
						// shown as the last loadStep percent of the bar.
						this.loadTotal = ResourceLoader.getPendingCount();
						if (this.loadTotal > 0) {
							this.loadProgress = 0;
							this.loadingData = true;
							return;
						}
					}

					// keep the finished progress bar visible for a short moment
					if (!this.delayStarted) {
						this.delayStarted = true;
						this.delayStartTime = System.currentTimeMillis();
					}
					
					int ready;
					// Until 150 ms have passed, each call returns, and getProgress reports 100
					// because delayStarted is set.
					if ((int)(System.currentTimeMillis() - this.delayStartTime) >= 150) {
						this.delayStarted = false;
						ready = 1;
					} else {
						ready = 0;
					}
					
					if (ready == 0) {
						return;
					}

					this.engine.onPause(false);
					this.loading = false;
				}
					
				int previousPage = this.currentPage;
				this.currentPage = this.pendingPage;
				this.pendingPage = -1;
				// Searches the stack from the top for the new page and cuts the stack below it;
				// with history [0, 3, 5] and a move to 3, historySize becomes 1.
				int pos = this.historySize;

				while(true) {
					if (--pos < 0) {
						break;
					}
	
					if (this.history[pos] == this.currentPage) {
						this.historySize = pos;
						break;
					}
				}

				int id = this.currentPage;
				DChocMIDlet.screenID = id;
				// Dispatch by id range.
				if (id < this.pageCount) {
					this.currentView = this.pages[id];
					if (this.jumping) {
						this.currentView.setFrame(0);
					} else {
						this.currentView.setFrame(this.pageStates[this.currentPage] & 255);
					}

					this.engine.drawOptions(id, this.currentView, 2);
					this.currentView.layout();
					this.engine.drawOptions(id, this.currentView, 3);
					this.historyEnabled = this.engine.hasSoftKeys(id);
				} else if (id < this.pageCount + this.extraCount) {
					if (this.linkLists[id - this.linkListBase] == null) {
						this.buildLinkList(id);
					}

					this.activeLinks = this.linkLists[id - this.linkListBase];
					this.historyEnabled = this.engine.hasSoftKeys(id);
				} else {
					if (this.linkPairs[id - this.totalCount] == null) {
						this.buildLinkPair(id);
					}

					this.activeActions = this.linkPairs[id - this.totalCount];
					// Link-pair ids are never pushed onto the history.
					this.historyEnabled = false;
				}
				this.engine.enterScreen(previousPage, this.currentPage, this.currentView);
				
				if (this.activeActions != null) {
					// A link-pair page picks entry 0 or 1 by checkCondition and runs it at once, so it
					// is never shown itself.
					this.handleAction(this.activeActions[this.engine.checkCondition(this.currentPage) ? 0 : 1]);
				} 
			}
			return;
		}
		
		// The engine's key result is handled as an action code on every frame; -1 does nothing.
		this.handleAction(this.engine.handleKey(this.currentPage, delta));
		if (this.currentView != null) {
			int[] result = this.currentView.update(delta);
			this.pageStates[this.currentPage] = (byte)this.currentView.getResult();
			if (result != null) {
				// Result kind 1 carries an action code directly, while kind 0 carries an item
				// index that is looked up in pageActions; every matching pair runs, not only the
				// first.
				if (result[0] == 1) {
					this.handleAction(result[1]);
					return;
				}

				if (result[0] == 0) {
					boolean linked = false;
					short[] actions;
					if ((actions = this.pageActions[this.currentPage]) != null) {
						for(int i = 0; i < actions.length;) {
							int index = actions[i++];
							int action = actions[i++];
							if (index == result[1]) {
								this.handleAction(action);
								linked = true;
							}
						}
					}

					// With no matching pair, a value that Platform.getKeyAction maps to 2 goes back.
					if (!linked) {
						if (Platform.getKeyAction(result[1]) == 2) {
							this.handleAction(-3);
						}
					}
				}
			}
		}

	}

	public final void paint(Graphics graphics) {
		// Nothing is drawn while DChocMIDlet.isEnterlip is set.
		if(DChocMIDlet.isEnterlip){
			return;
		}
		if (this.loading) {
			this.engine.drawProgressBar(graphics, this.getProgress());
		} else {
			this.engine.render(this.currentPage, graphics);
			if (this.currentView != null) {
				this.engine.renderOverlay(this.currentPage, graphics, this.currentView);
			}

		}
	}

	public final void handleKey(int keyCode, int keyType) {
		// Input is dropped during loading; the view gets it before the engine.
		if (!this.loading) {
			if (this.currentView != null) {
				this.currentView.pressAt(keyCode, keyType);
			}

			if (this.engine != null) {
				this.engine.handleInput(this.currentPage, keyCode, keyType);
			}

		}
	}

	public final void handlePointer(int x, int y, int type) {
		if (!this.loading) {
			if (this.currentView != null) {
				this.currentView.dragAt(x, y, type);
			}

			if (this.engine != null) {
				this.engine.handleTouch(this.currentPage, x, y, type);
			}

		}
	}

	/**
	 * Releases every built page and queues the current page again, so the next advance rebuilds it
	 * from the start; if a change is already pending, that target is kept. Page 25 keeps its
	 * current and loading state.
	 */
	private void resetToStart() {
		for(int i = this.pageCount; --i >= 0;) {
			this.releasePage(i);
		}

		if (this.currentPage != 25) {
			if (this.pendingPage == -1) {
				this.pendingPage = this.currentPage;
			}

			this.currentPage = -1;
			this.currentView = null;
			this.loading = false;
			this.delayStarted = false;
		}

	}

	public final void reset() {
		this.resetToStart();
	}

	/**
	 * These lifecycle calls forward to the engine, and deactivate also drops every built page
	 * first.
	 */
	public final void suspend() {
		this.engine.markDirty();
	}

	public final void deactivate() {
		this.resetToStart();
		this.engine.updateScreen();
	}

	public final void resume() {
		this.engine.skipNextSlice();
	}

	/**
	 * Header layout: byte 0 is the target count, then one skipped byte and the targets as
	 * big-endian shorts, then one more skipped byte, pageCount, extraCount, the link-pair count,
	 * one type byte per id, one offset short per id, and the start id. With 2 targets, pageCount
	 * is at byte 7.
	 */
	private void loadLevel(int type, EvolutionScreen game) {
		this.engine = game;
		byte[] data = Platform.loadBytes(type);
		this.data = data;
		int size = data[0] & 255;
		int pos = 2;
		this.pageTargets = new short[size];

		for(int i = 0; i < size; ++i) {
			this.pageTargets[i] = (short)((data[pos++] & 255) << 8 | data[pos++] & 255);
		}

		++pos;
		this.pageCount = data[pos++] & 255;
		this.linkListBase = this.pageCount;
		this.extraCount = data[pos++] & 255;
		this.totalCount = this.linkListBase + this.extraCount;
		int extraLinks = data[pos++] & 255;
		size = this.pageCount + this.extraCount + extraLinks;
		this.pageTypes = new byte[size];

		for(int i = 0; i < size; ++i) {
			this.pageTypes[i] = data[pos++];
		}

		this.dataOffsets = new short[size];

		for(int i = 0; i < size; ++i) {
			this.dataOffsets[i] = (short)((data[pos++] & 255) << 8 | data[pos++] & 255);
		}

		this.pendingPage = data[pos] & 255;
		this.pages = new GradientPainter[this.pageCount];
		this.pageActions = new short[this.pageCount][];
		this.linkLists = new short[this.extraCount][];
		this.linkPairs = new short[extraLinks][];
		this.pageStates = new byte[this.pageCount];
		int id = this.pageCount;

		// id advances in the loop header and i in the body, so every link list and then every link
		// pair is built here in advance.
		for(int i = 0; i < this.extraCount; ++id) {
			this.buildLinkList(id);
			++i;
		}

		for(int i = 0; i < extraLinks; ++id) {
			this.buildLinkPair(id);
			++i;
		}

		this.history = new short[this.pageCount + extraLinks + this.extraCount];
		this.historySize = 0;
		this.historyEnabled = false;
	}

	private boolean isNormalPage(int id) {
		return id < this.pageCount;
	}

	/**
	 * Each ref is 5 bytes: a 4-byte id and a kind byte; count 3 consumes 15 bytes. If every id is
	 * -1 nothing is loaded and both holders stay null. If any kind is 2 or 3, all ids go into one
	 * Sprite. Otherwise each ref yields an Image: kind 0 through Platform.loadImage, kind 1
	 * through ResourceLoader.loadImage, and null for any other kind.
	 */
	private static int readImageRefs(byte[] data, int pos, int count, Image[][] imgHolder, Sprite[] spriteHolder) {
		imgHolder[0] = null;
		spriteHolder[0] = null;
		int[] ids = new int[count];
		byte[] ids2 = new byte[count];
		int spritePresent = 0;
		int anyVisible = 0;

		for(int i = 0; i < count; ++i) {
			ids[i] = readInt(data, pos);
			pos += 4;
			anyVisible |= ids[i] != -1 ? 1 : 0;
			ids2[i] = data[pos++];
			spritePresent |= ids2[i] == 2 || ids2[i] == 3 ? 1 : 0;
		}

		if (anyVisible != 0) {
			if (spritePresent != 0) {
				spriteHolder[0] = new Sprite(ResourceLoader.loadShortArrays(ids), true);
			} else {
				imgHolder[0] = new Image[count];

				for(int i = 0; i < count; ++i) {
					Image img = null;
					if (ids2[i] == 0) {
						img = Platform.loadImage(ids[i]);
					} else if (ids2[i] == 1) {
						img = ResourceLoader.loadImage(ids[i], 0, 1024);
					}

					imgHolder[0][i] = img;
				}
			}
		}

		return pos;
	}

	/**
	 * Because linkListBase equals pageCount, the offset index works out to id itself. The record
	 * is a count byte followed by that many action bytes.
	 */
	private void buildLinkList(int id) {
		byte[] data = this.data;
		int pos = this.dataOffsets[this.pageCount + (id - this.linkListBase)];
		int count = data[pos++] & 255;
		short[] entries = new short[count];

		for(int i = 0; i < count; ++i) {
			entries[i] = toShortIndex(data[pos++]);
		}

		this.linkLists[id - this.linkListBase] = entries;
	}

	/**
	 * Reads the byte as unsigned, keeping 0 to 254 and mapping 255 to -1; for example 0xFE gives
	 * 254.
	 */
	private static short toShortIndex(byte value) {
		short result = (short)(value & 255);
		if (result == 255) {
			result = -1;
		}

		return result;
	}

	/**
	 * Big-endian signed int; the first byte is left unmasked so its sign carries, so FF FF FF FF
	 * gives -1 and 00 00 01 02 gives 258.
	 */
	public static int readInt(byte[] data, int pos) {
		return data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos] & 255;
	}

	/**
	 * pageCount + extraCount equals totalCount, so the offset index is id; the record is two
	 * action bytes, used as the true and false branches of checkCondition.
	 */
	private void buildLinkPair(int id) {
		byte[] data = this.data;
		int pos = this.dataOffsets[this.pageCount + this.extraCount + (id - this.totalCount)];
		short[] entry = new short[2];
		entry[0] = toShortIndex(data[pos++]);
		entry[1] = toShortIndex(data[pos]);
		this.linkPairs[id - this.totalCount] = entry;
	}

	/**
	 * -1 is ignored. -2 runs the first entry of the active link list, if there is one. -3 goes
	 * back to the top of the history, where an empty history gives -1, meaning no change. -4 to -6
	 * open DChocMIDlet screens. Codes of 0 or more go through pageTargets, and other negative
	 * codes do nothing.
	 */
	private void handleAction(int code) {
		short prev = -1;
		if (this.historySize > 0) {
			prev = this.history[this.historySize - 1];
		}

		if (code != -1) {
			if (code == -2) {
				if (this.activeLinks != null && this.activeLinks.length > 0) {
					this.handleAction(this.activeLinks[0]);
					return;
				}
			} else if (code == -3 || code == -4 || code == -5 || code == -6) {
				if (code == -3) {
					this.jumping = false;
					this.pendingPage = prev;
					if (this.historySize > 0) {
						--this.historySize;
					}
				} else if (code == -4) {
					DChocMIDlet.show(7);
				} else if (code == -5) {
					DChocMIDlet.billingStart();
				} else if (code == -6) {
					DChocMIDlet.show(2);
				}
			} else if (code >= 0) {
				short target;
				if ((target = this.pageTargets[code]) != -1) {
					this.jumping = true;
					this.pendingPage = target;
					// The frame of the page being left is saved so that a later back move restores
					// it.
					if (this.isNormalPage(this.currentPage)) {
						this.pageStates[this.currentPage] = (byte)this.currentView.getResult();
					}

					// Moving to the page on top of the stack counts as a back move: it pops the
					// stack instead of pushing onto it.
					if (prev == target) {
						this.jumping = false;
						--this.historySize;
					} else if (this.historyEnabled) {
						this.history[this.historySize++] = (short)this.currentPage;
					}
				}

				// Called for every non-negative code, even when the target is -1.
				this.engine.onMenuAction(code);
			}
		}

	}

	private void releasePage(int id) {
		if (this.pages[id] != null) {
			this.pages[id].release();
			this.pages[id] = null;
		}

	}

	/**
	 * Returns -1 when not loading and 100 during the hold. With loadStep 10, phase one maps to
	 * 0–90: loadProgress 10 of 20 gives 45. Phase two maps to 90–100: 2 of 4 gives 95.
	 */
	public final int getProgress() {
		int progress = -1;
		if (this.loading) {
			if (this.delayStarted) {
				progress = 100;
			} else {
				int remaining = 100 - this.loadStep;
				if (this.loadingData) {
					progress = remaining + this.loadProgress * this.loadStep / this.loadTotal;
				} else {
					progress = this.loadProgress * remaining / this.loadTotal;
					// Once every build step is done and no images are queued, the bar shows 100
					// straight away.
					if (this.loadProgress == this.loadTotal && ResourceLoader.getPendingCount() == 0) {
						progress = 100;
					}
				}
			}
		}

		return progress;
	}
}
