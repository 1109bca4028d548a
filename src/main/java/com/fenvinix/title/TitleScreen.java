/*
 * Runs the title screen as a blocking frame loop: each pass reads key states, updates menu or
 * tutorial state, redraws, flushes and sleeps. sceneState picks what is drawn. Scene 0 is the
 * animated title with a five-entry main menu or a four-entry options menu. Scene 1 is a gradient
 * background with buttons and one of five tutorial pages. The loop ends when inSubScreen stays
 * true, which endTeach does after ScreenRunner.menuOption and currentScreen are set; the volume
 * and credits screens run nested inside it.
 */
package com.fenvinix.title;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import unnamed.AnimatedSprite;
import unnamed.BuildingPlacer;
import unnamed.ShortArrayCodec;
import unnamed.MapData;
import unnamed.SoundPlayer;

public final class TitleScreen {
	private boolean hasSave = false;
	private int savedLevel;
	private Graphics graphics;
	private Sprite menuSprite1;
	private Sprite menuSprite2;
	private AnimatedSprite titleSprite;
	private int phase;
	/**
	 * Frame counter for scene 1. Its parity throttles button animation to every other frame, and
	 * it resets to 0 on returning to the title.
	 */
	private short tickCount;
	private SoundPlayer music;
	private short menuIndex;
	private short subMenuIndex;
	/**
	 * 0 shows the main menu, indexed by menuIndex 0..4; 1 shows the options menu, indexed by
	 * subMenuIndex 0..3.
	 */
	private short menuLevel;
	private AnimatedSprite startButton;
	private AnimatedSprite optionButton;
	private AnimatedSprite openButton;
	private Image background;
	private Sprite cornerSprite;
	/**
	 * Loop guard for runLoop. It is true while a nested screen runs, and endTeach leaves it true
	 * so runLoop returns.
	 */
	private boolean inSubScreen;
	private long frameDelay;
	@SuppressWarnings("unused")
	private ShortArrayCodec decoder;
	private TitleCanvas canvas;
	private Sprite[] teachFrames;
	private short teachPage;
	/**
	 * True while the tutorial follows a menu choice. Keys then step pages through onKeyPress, and
	 * page arrows and returning to the title are ignored.
	 */
	private boolean inTeach;
	// 0 = title menu, 1 = teach pages
	private static int sceneState = 0;

	/**
	 * Loads title art, menu strips and looping music at the stored volume, and checks for a save.
	 * The scene is reset because it is static and outlives earlier instances.
	 */
	public TitleScreen(TitleCanvas canvas, Graphics g) {
		this.canvas = canvas;
		graphics = g;
		canvas.setFullScreenMode(true);
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		frameDelay = 33;
		phase = 0;
		decoder = new ShortArrayCodec();
		hasSave = TitleCanvas.recordStoreExists();
		savedLevel = 0;
		teachFrames = new Sprite[5];
		titleSprite = AnimatedSprite.load("title", "/file/newsprite/");
		titleSprite.setPosition((canvas.getWidth() - titleSprite.getWidth()) / 2,
				(canvas.getHeight() - titleSprite.getHeight()) / 2);
		menuSprite1 = BuildingPlacer
				.loadSpriteFrames("/images/game/title_1.png", 2, 5);
		cornerSprite = BuildingPlacer.loadSpriteFrames(
				"/images/game/title_2.png", 1, 2);
		menuSprite2 = BuildingPlacer.loadSpriteFrames(
				"/images/game/title_3.png", 2, 4);
		music = new SoundPlayer("/sounds/title.mid", "audio/midi");
		music.setLooping(true);
		music.setVolume(TitleCanvas.getVolume());
		music.play(1);
		System.gc();

		sceneState = 0;
	}

	public final void runLoop() {
		while (!inSubScreen) {
			// Each case pairs two key codes for one action; any other value only redraws.
			switch (canvas.getKeyStates()) {
			case -2:
			case 56:
				onKeyPress();
				if (sceneState == 0) {
					// Menu moves happen only once the title animation has reached mode 3. The
					// index wraps, so moving down from 4 goes to 0.
					if (titleSprite.mode == 3) {
						if (menuLevel == 0) {
							menuIndex++;
							if (menuIndex > 4)
								menuIndex = 0;
						} else {
							subMenuIndex++;
							if (subMenuIndex > 3)
								subMenuIndex = 0;
						}
					}
				}
				break;
			case -1:
			case 50:
				onKeyPress();
				if (sceneState == 0) {
					if (titleSprite.mode == 3) {
						if (menuLevel == 0) {
							menuIndex--;
							if (menuIndex < 0)
								menuIndex = 4;
						} else {
							subMenuIndex--;
							if (subMenuIndex < 0)
								subMenuIndex = 3;
						}
					}
				}
				break;
			case -3:
			case 52:
				onKeyPress();
				// Page arrows work only in scene 1 outside the tutorial. Pages wrap, so left from
				// page 0 shows page 4.
				if (!inTeach && sceneState == 1) {
					teachPage--;
					if (teachPage < 0)
						teachPage = 4;
					showTeachPage();
				}
				break;
			case -4:
			case 54:
				onKeyPress();
				if (!inTeach && sceneState == 1) {
					teachPage++;
					if (teachPage > 4)
						teachPage = 0;
					showTeachPage();
				}
				break;
			case -5:
			case 53:
				onKeyPress();
				if (sceneState == 0) {
					if (titleSprite.mode == 3) {
						if (menuLevel == 0) {
							// Entry 0, and entry 1 without a save, both open the tutorial.
							if (menuIndex == 0) {
								sceneState = 1;
								initMenuSprites();
								showTeachPage();
								buildBackground();
								inTeach = true;
							} else if (menuIndex == 1) {
								if (hasSave) {
									loadRecords();
									// A saved level of 1 skips the tutorial: menuOption 1 is
									// passed on and endTeach leaves the loop. Any other value
									// shows the tutorial, and a failed read leaves savedLevel
									// unchanged.
									if (savedLevel != 1) {
										sceneState = 1;
										initMenuSprites();
										showTeachPage();
										buildBackground();
										inTeach = true;
									} else {
										ScreenRunner.menuOption = 1;
										endTeach();
									}
								} else {
									sceneState = 1;
									initMenuSprites();
									showTeachPage();
									buildBackground();
									inTeach = true;
								}
							} else if (menuIndex == 2) {
								if (menuLevel == 0) {
									menuLevel = 1;
								}
							} else if (menuIndex == 3)
								openWebsite();
							else if (menuIndex == 4)
								exitGame();
						} else {
							if (subMenuIndex == 0) {
								// The volume screen's own loop blocks this one; clearing the flag
								// afterwards lets the title loop resume.
								inSubScreen = true;
								VolumeBar vb = new VolumeBar(canvas, graphics,
										music, 0);
								vb.runLoop();
								inSubScreen = false;
							} else if (subMenuIndex == 1) {
								// Shows the pages without setting inTeach, so the arrows browse
								// them and select returns to the title.
								sceneState = 1;
								initMenuSprites();
								showTeachPage();
								buildBackground();
							} else if (subMenuIndex == 2) {
								inSubScreen = true;
								CreditsScreen cs = new CreditsScreen(canvas,
										graphics);
								cs.runLoop();
								inSubScreen = false;
							} else if (subMenuIndex == 3) {
								menuLevel = 0;
								subMenuIndex = 0;
							}
						}
					}
				} else if (!inTeach) {
					sceneState = 0;
					tickCount = 0;
					teachPage = 0;
				}
				break;
			case -7:
				// This key skips onKeyPress. On the title it exits only in modes 1 or 3; in scene
				// 1 it returns to the title like select.
				if (sceneState == 0) {
					if (titleSprite.mode == 1 || titleSprite.mode == 3)
						exitGame();
				} else if (!inTeach) {
					sceneState = 0;
					tickCount = 0;
					teachPage = 0;
				}
				break;
			case -6:
				onKeyPress();
				break;
			}

			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			if (sceneState == 0) {
				titleSprite.paint(graphics);
				cornerSprite.setFrame(0);
				// Corner frames 0 and 1 sit on the bottom-left and bottom-right corners of the
				// title sprite.
				cornerSprite.setPosition(titleSprite.getX(), titleSprite.getY()
						+ titleSprite.getHeight() - cornerSprite.getHeight());
				cornerSprite.paint(graphics);
				cornerSprite.setFrame(1);
				cornerSprite.setPosition(titleSprite.getX() + titleSprite.getWidth()
						- cornerSprite.getWidth(), titleSprite.getY()
						+ titleSprite.getHeight() - cornerSprite.getHeight());
				cornerSprite.paint(graphics);

				// Title animation chain: mode 0 plays through and switches to 1; mode 1 keeps
				// updating until onKeyPress switches it to 2; mode 2 plays through into 3, the
				// only mode that draws menus.
				if (titleSprite.mode == 0) {
					if (titleSprite.frame < titleSprite.sequence.length - 1)
						titleSprite.update(frameDelay);
					else {
						titleSprite.play(1);
						titleSprite.frame = 0;
					}
				} else if (titleSprite.mode == 1) {
					titleSprite.update(frameDelay);
				} else if (titleSprite.mode == 2) {
					if (titleSprite.frame < titleSprite.sequence.length - 1)
						titleSprite.update(frameDelay);
					else {
						titleSprite.play(3);
						titleSprite.frame = 0;
					}
				} else if (titleSprite.mode == 3) {
					titleSprite.update(frameDelay);
					if (menuLevel == 0) {
						// Draws each entry in its even frame (0, 2, ..., 8) in 14-pixel rows
						// starting 90 pixels above the title's bottom, then overdraws the selected
						// row with the odd frame after it. For example, menuIndex 2 paints frame 5
						// at offset +28.
						for (int i = 0; i < 5; i++) {
							menuSprite1.setFrame(i * 2);
							menuSprite1.setPosition(titleSprite.getX() + 23,
									titleSprite.getY() + titleSprite.getHeight() - 90 + 14
											* i);
							menuSprite1.paint(graphics);
						}
						if (menuIndex == 0) {
							menuSprite1.setFrame(1);
							menuSprite1.setPosition(titleSprite.getX() + 23,
									titleSprite.getY() + titleSprite.getHeight() - 90);
							menuSprite1.paint(graphics);
						} else if (menuIndex == 1) {
							menuSprite1.setFrame(3);
							menuSprite1.setPosition(titleSprite.getX() + 23,
									titleSprite.getY() + titleSprite.getHeight() - 90 + 14);
							menuSprite1.paint(graphics);
						} else if (menuIndex == 2) {
							menuSprite1.setFrame(5);
							menuSprite1.setPosition(titleSprite.getX() + 23,
									titleSprite.getY() + titleSprite.getHeight() - 90 + 28);
							menuSprite1.paint(graphics);
						} else if (menuIndex == 3) {
							menuSprite1.setFrame(7);
							menuSprite1.setPosition(titleSprite.getX() + 23,
									titleSprite.getY() + titleSprite.getHeight() - 90 + 42);
							menuSprite1.paint(graphics);
						} else if (menuIndex == 4) {
							menuSprite1.setFrame(9);
							menuSprite1.setPosition(titleSprite.getX() + 23,
									titleSprite.getY() + titleSprite.getHeight() - 90 + 56);
							menuSprite1.paint(graphics);
						}
					} else {
						// Same layout for the options menu, with four rows starting 80 pixels
						// above the bottom.
						for (int i = 0; i < 4; i++) {
							menuSprite2.setFrame(i * 2);
							menuSprite2.setPosition(titleSprite.getX() + 23,
									titleSprite.getY() + titleSprite.getHeight() - 80 + 14
											* i);
							menuSprite2.paint(graphics);
						}
						if (subMenuIndex == 0) {
							menuSprite2.setFrame(1);
							menuSprite2.setPosition(titleSprite.getX() + 23,
									titleSprite.getY() + titleSprite.getHeight() - 80);
							menuSprite2.paint(graphics);
						} else if (subMenuIndex == 1) {
							menuSprite2.setFrame(3);
							menuSprite2.setPosition(titleSprite.getX() + 23,
									titleSprite.getY() + titleSprite.getHeight() - 80 + 14);
							menuSprite2.paint(graphics);
						} else if (subMenuIndex == 2) {
							menuSprite2.setFrame(5);
							menuSprite2.setPosition(titleSprite.getX() + 23,
									titleSprite.getY() + titleSprite.getHeight() - 80 + 28);
							menuSprite2.paint(graphics);
						} else if (subMenuIndex == 3) {
							menuSprite2.setFrame(7);
							menuSprite2.setPosition(titleSprite.getX() + 23,
									titleSprite.getY() + titleSprite.getHeight() - 80 + 42);
							menuSprite2.paint(graphics);
						}
					}
				}
			} else {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				graphics.drawImage(background, 0, 0, 20);

				// On frames where tickCount is even, a button past frame 0 switches to animation 1
				// at frame 0, and otherwise steps one frame. startButton's mode decides whether
				// startButton or optionButton is animated.
				if (startButton.mode == 0) {
					if (startButton.frame > 0) {
						if (tickCount % 2 == 0) {
							startButton.play(1);
							startButton.frame = 0;
						}
					} else {
						if (tickCount % 2 == 0)
							startButton.advance();
					}
				} else if (startButton.mode == 1) {
					if (optionButton.frame > 0) {
						if (tickCount % 2 == 0) {
							optionButton.play(1);
							optionButton.frame = 0;
						}
					} else {
						if (tickCount % 2 == 0)
							optionButton.advance();
					}
				}
				openButton.update(frameDelay);
				openButton.paint(graphics);
				startButton.paint(graphics);
				optionButton.paint(graphics);
				// The page must already have been loaded by showTeachPage, or this slot is null.
				teachFrames[teachPage].paint(graphics);

				tickCount++;
			}
			canvas.flushGraphics();
			try {
				// The sleep also sets frameDelay to 30, so every update after the first frame
				// advances animations by 30 instead of the constructor's 33.
				Thread.sleep(frameDelay = 30);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs before most keys' own handling. On the title it moves mode 1 into mode 2. In the
	 * tutorial it turns one page, and on page 4 it passes menuOption 0 on and ends the loop, which
	 * also stops the second check from turning past 4.
	 */
	private void onKeyPress() {
		if (sceneState == 0) {
			if (titleSprite.mode == 1) {
				titleSprite.play(2);
				titleSprite.frame = 0;
			}
		} else if (inTeach) {
			if (teachPage == 4) {
				ScreenRunner.menuOption = 0;
				endTeach();
			}
			if (teachPage != 4) {
				teachPage++;
				showTeachPage();
			}
		}
	}

	/**
	 * Loads the three scene-1 sprites once and restarts their animation 0 on every call.
	 * startButton is centred in the gameHeight band, 15 pixels up. This must run before
	 * showTeachPage, which positions pages from startButton.
	 */
	private void initMenuSprites() {
		if (startButton == null) {
			startButton = AnimatedSprite.load("sys1", "/file/newsprite/");
			startButton.setPosition(
					(canvas.getWidth() - startButton.getWidth()) / 2,
					(canvas.getHeight() - TitleCanvas.gameHeight) / 2
							+ (TitleCanvas.gameHeight - startButton.getHeight()) / 2
							- 15);
			optionButton = AnimatedSprite.load("sys4", "/file/newsprite/");
			optionButton.setPosition(startButton.getX(), startButton.getY());
			openButton = AnimatedSprite.load("open1", "/file/newsprite/");
			openButton.setPosition((canvas.getWidth() - openButton.getWidth()) / 2, 142);
		}
		startButton.play(0);
		optionButton.play(0);
		openButton.play(0);
	}

	private void showTeachPage() {
		// Loads each page image the first time it is shown and offsets it 47 pixels from
		// startButton's corner. The bound check keeps the index inside the five-slot array.
		if (teachPage < 5 && teachFrames[teachPage] == null) {
			teachFrames[teachPage] = BuildingPlacer
					.loadSprite("/images/game/teach" + teachPage + ".png");
			teachFrames[teachPage].setPosition(startButton.getX() + 47,
					startButton.getY() + 47);
		}
	}

	/**
	 * Paints a gradient in 10-pixel bands into a reused off-screen image, from 0x44, 0x2B, 0x53 at
	 * the top to black. Band i scales each channel by 1 - i/n, with n = height/10. For example, on
	 * a 320-pixel screen n is 32 and band 16 gets 0x22, 0x16, 0x2A.
	 */
	private void buildBackground() {
		if (background == null)
			background = Image.createImage(canvas.getWidth(), canvas
					.getHeight());
		Graphics g = background.getGraphics();
		for (int i = 0; i <= canvas.getHeight() / 10; i++) {
			g.setColor(0x44 - i * 0x44 / (canvas.getHeight() / 10), 0x2B - i
					* 0x2B / (canvas.getHeight() / 10), 0x53 - i * 0x53
					/ (canvas.getHeight() / 10));
			g.fillRect(0, i * 10, canvas.getWidth(), 10);
		}

	}

	/**
	 * exitGame runs only if platformRequest returns without throwing.
	 */
	private void openWebsite() {
		try {
			GameMidlet.instance.platformRequest("http://portal.example/");
			exitGame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the music before ending the MIDlet through the registered instance.
	 */
	private void exitGame() {
		if (music != null) {
			music.close();
			music = null;
		}
		GameMidlet.instance.destroyApp(true);
		GameMidlet.instance.notifyDestroyed();
		System.gc();
	}

	/**
	 * Makes runLoop stop at its next check and hands control on through currentScreen 3. Callers
	 * set ScreenRunner.menuOption first: 0 after the tutorial, and 1 for a saved level of 1.
	 */
	private void endTeach() {
		inSubScreen = true;
		ScreenRunner.currentScreen = 3;
		if (music != null) {
			music.close();
			music = null;
		}
		System.gc();
	}

	/**
	 * Opens the existing store without creating it. If it is absent, nothing is read and
	 * savedLevel keeps its value.
	 */
	private void loadRecords() {
		RecordStore rs = null;
		System.gc();
		try {
			rs = RecordStore.openRecordStore("RMS", false);
		} catch (Exception e) {
		}
		if (rs != null) {
			try {
				// Record 1 is decoded into a grid with the same dimensions as MapData.tiles.
				byte[] recBuffer = rs.getRecord(1);
				MapData.tiles = ShortArrayCodec.toShorts(recBuffer,
						MapData.tiles.length, MapData.tiles[0].length);
				// Only record 9 is kept here; the others are still parsed
				recBuffer = rs.getRecord(2);
				// A missing record or non-numeric text jumps to the catch, so later records,
				// savedLevel included, are not read, although the tiles may already be replaced.
				Integer.parseInt(new String(recBuffer));
				recBuffer = rs.getRecord(3);
				Integer.parseInt(new String(recBuffer));
				recBuffer = rs.getRecord(4);
				Integer.parseInt(new String(recBuffer));
				recBuffer = rs.getRecord(5);
				Integer.parseInt(new String(recBuffer));
				recBuffer = rs.getRecord(6);
				Integer.parseInt(new String(recBuffer));
				recBuffer = rs.getRecord(7);
				Integer.parseInt(new String(recBuffer));
				recBuffer = rs.getRecord(8);
				Integer.parseInt(new String(recBuffer));
				recBuffer = rs.getRecord(9);
				savedLevel = Integer.parseInt(new String(recBuffer));
				recBuffer = rs.getRecord(10);
				Integer.parseInt(new String(recBuffer));
				rs.closeRecordStore();
				System.gc();
			} catch (Exception e) {
				System.err.println("Failed reading record!");
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}
}
