/*
 * Runs build mode on a diagonal tile grid with the Java ME lcdui sprite API: it moves a cursor
 * over the cells, opens a pointer menu for the cell under it, and drives panels to buy buildings,
 * sell them, show their details or start shop sales. Map state and money live in MapData and
 * GameView statics, which this class reads and rewrites. The key handlers (move, select and cancel
 * methods) only change the cursor, the highlighted entry and the menu indices. update() acts on an
 * action press counted in GameView.actionTicks, while the paint methods step each sprite's opening
 * animation and count actionTimer and frameCounter, which the handlers use as guards. Two flags
 * set the mode, selecting for the pointer menu and popupShown for a panel, and messages pass
 * through showOops and hideOops with a code in GameView.popupCode.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.fenvinix.title.TitleCanvas;

/**
 * Cells of MapData.tiles are read as follows: 0 is empty land; a building's first cell holds 100
 * times its size plus its item index; -5 and -6 mark its second and third cells; -1 is a shop with
 * no sale; 400 plus a sale number is a shop under sale; other values below -1 are ground that
 * cannot be built on. A building runs diagonally, and each further cell lies two steps on in both
 * row and column.
 */
public class BuildingPlacer {

	/**
	 * The limit tables come first because the move and placement code read them. resetState must
	 * run before loadSprites, because loadSprites adds existing buildings to the static leftCount
	 * and rightCount and stamps timestamps, and a later resetState would zero both.
	 */
	public BuildingPlacer(TitleCanvas canvas) {
		// upLimits and downLimits bound gridX for moveDown and moveUp, indexed by stage.
		// rightLimits and leftLimits bound how far a two- or three-cell building may reach forward
		// or backward in that stage.
		upLimits = new int[] { 18, 18, 14, 10 };
		downLimits = new int[] { 8, 4, 0, 0 };
		rightLimits = new int[] { 16, 16, 14, 10 };
		leftLimits = new int[] { 8, 4, 2, 2 };
		// These two bound gridY for moveLeft and moveRight, indexed by step 0 to 7.
		lowerLimits = new int[] { 16, 16, 16, 18, 20, 22, 24, 26 };
		upperLimits = new int[] { 0, 2, 4, 6, 8, 10, 10, 10 };

		this.canvas = canvas;
		// cursor is static, so each full construction replaces the cursor that every instance
		// uses.
		cursor = AnimatedSprite.load("frame1", "/file/newsprite/");
		// Twelve frames side by side in one row; paintCostDisplay draws the money total with them.
		numbers = loadSpriteFrames("/images/game/sys_num.png", 12, 1);

		// Start cell (8, 0), which the cursor mapping gridX*20-40, gridY*10 puts at pixel (120,
		// 0).
		gridX = 8;
		gridY = 0;
		// One selected catalogue index per side, so each side remembers its own choice between
		// panels.
		selectedItem = new short[2];

		// Indexed by the sprite slot MapData.layout % 100 of a building's first cell, so each slot
		// holds at most one building sprite.
		buildingSprites = new AnimatedSprite[24];
		// Entries 0 to 3 hold the banners of the shops at (row 10, col 18), (18, 18), (8, 0) and
		// (16, 0), in that order.
		saleBanners = new AnimatedSprite[24];
		buildingOverlays = new AnimatedSprite[24];

		// Sale rate labels, filled lazily by paintPopup: indices 0 to 2 serve a sale on all shops
		// and 3 to 6 a sale on one shop.
		saleSprites = new Sprite[7];

		// ppDisplay and incomeDisplay show the highlighted item, countDisplay the refund in the
		// sell panel and saleDisplay the sale cost. costDisplay is handed the money total on each
		// draw.
		ppDisplay = new DigitDisplay(5);
		incomeDisplay = new DigitDisplay(5);
		costDisplay = new DigitDisplay(7);
		countDisplay = new DigitDisplay(5);
		saleDisplay = new DigitDisplay(5);
		// Sale start times: index 0 for a sale on all shops, and 1 to 4 for each single shop in
		// saleBanners order.
		timestamps = new long[5];
		resetState();
		loadSprites();

		// Uses the same pixel mapping as paintCursor, so the cursor is already placed before its
		// first paint.
		cursor.setPosition(gridX * 20 - 40, gridY * 10);
		System.gc();
	}

	/**
	 * Puts the flags, menu indices, counters and sale times back to idle. leftCount and rightCount
	 * are static, so this also zeroes the counts that the sale checks read.
	 */
	private void resetState() {
		atHome = false;
		selecting = false;
		pendingPurchase = false;
		popupShown = false;
		actionTimer = 0;

		menuIndex = 0;
		subMenuIndex = 0;
		side = 0;
		state = 0;

		rightCount = 0;
		leftCount = 0;
		saleIndex = 0;
		targetKind = 0;

		oopsVisible = false;
		frameCounter = 0;
		anim14Step = 0;
		anim15Step = 0;

		selectedItem[0] = 0;
		selectedItem[1] = 0;

		for (int i = 0; i < 5; i++) {
			timestamps[i] = 0;
		}
	}

	/**
	 * Rebuilds sprites and counts from the current map. Each building's first cell gets its slot
	 * sprite and an optional overlay, shop cells under sale get their banner, and sale start times
	 * are set to the current time. leftCount and rightCount are only incremented here.
	 */
	public final void loadSprites() {
		// 主動加載建築所需的圖片
		for (int rowIndex = 0; rowIndex < MapData.tiles.length; rowIndex++) {
			for (int colIndex = 0; colIndex < MapData.tiles[0].length; colIndex++) {
				// Areas 1 and 2 are side 0, using row 0 of the name tables and leftCount. A cell
				// counts only when it holds a building's first cell, that is hundreds digit 1 to
				// 3. Example: layout 214 with tile 305 fills slot 14 with
				// buildingSpriteNames[0][5].
				if (MapData.layout[rowIndex][colIndex] / 100 == 1 || MapData.layout[rowIndex][colIndex] / 100 == 2) {
					if (MapData.tiles[rowIndex][colIndex] / 100 > 0 && MapData.tiles[rowIndex][colIndex] / 100 <= 3) {
						// A slot that is already filled is kept, so running this again does not
						// reload sprites.
						if (buildingSprites[MapData.layout[rowIndex][colIndex] % 100] == null) {
							buildingSprites[MapData.layout[rowIndex][colIndex] % 100] = AnimatedSprite.load(
									MapData.buildingSpriteNames[0][MapData.tiles[rowIndex][colIndex] % 100], "/file/newsprite/");
							buildingSprites[MapData.layout[rowIndex][colIndex] % 100].play(1);
						}
						// An overlay loads only when animations are on and the name table has a
						// non-empty name for the item.
						if (GameView.animationsOn) {
							if (MapData.overlaySpriteNames[0][MapData.tiles[rowIndex][colIndex] % 100].equals("") == false) {
								if (buildingOverlays[MapData.layout[rowIndex][colIndex] % 100] == null) {
									buildingOverlays[MapData.layout[rowIndex][colIndex] % 100] = AnimatedSprite.load(MapData.overlaySpriteNames[0][MapData.tiles[rowIndex][colIndex] % 100], "/file/newsprite/");
								}
							}
						}
						leftCount++;
					}
				}

				// Areas 3 and 4 are side 1, using row 1 of the name tables and rightCount.
				if (MapData.layout[rowIndex][colIndex] / 100 == 3 || MapData.layout[rowIndex][colIndex] / 100 == 4) {
					if (MapData.tiles[rowIndex][colIndex] / 100 > 0 && MapData.tiles[rowIndex][colIndex] / 100 <= 3) {
						if (buildingSprites[MapData.layout[rowIndex][colIndex] % 100] == null) {
							buildingSprites[MapData.layout[rowIndex][colIndex] % 100] = AnimatedSprite.load(
									MapData.buildingSpriteNames[1][MapData.tiles[rowIndex][colIndex] % 100], "/file/newsprite/");
							buildingSprites[MapData.layout[rowIndex][colIndex] % 100].play(1);
						}

						if (GameView.animationsOn) {
							if (MapData.overlaySpriteNames[1][MapData.tiles[rowIndex][colIndex] % 100].equals("") == false) {
								if (buildingOverlays[MapData.layout[rowIndex][colIndex] % 100] == null) {
									buildingOverlays[MapData.layout[rowIndex][colIndex] % 100] = AnimatedSprite.load(MapData.overlaySpriteNames[1][MapData.tiles[rowIndex][colIndex] % 100], "/file/newsprite/");
								}
							}
						}

						rightCount++;
					}
				}

				// sale banners of the four shop tiles
				if (MapData.layout[rowIndex][colIndex] == 105 && MapData.tiles[rowIndex][colIndex] / 100 == 4
						&& saleBanners[0] == null) {
					// Layout values 105, 212, 319 and 424 mark the four shop cells, and a 4xx tile
					// there means a sale is running. The banner name takes the sale number, so
					// tile 406 loads "sale6". Each banner has its own animation mode: 0, 2, 1 or
					// 3.
					saleBanners[0] = AnimatedSprite.load(
							"sale" + MapData.tiles[rowIndex][colIndex] % 100, "/file/newsprite/");
					saleBanners[0].play(0);
				}
				if (MapData.layout[rowIndex][colIndex] == 212 && MapData.tiles[rowIndex][colIndex] / 100 == 4
						&& saleBanners[1] == null) {
					saleBanners[1] = AnimatedSprite.load(
							"sale" + MapData.tiles[rowIndex][colIndex] % 100, "/file/newsprite/");
					saleBanners[1].play(2);
				}
				if (MapData.layout[rowIndex][colIndex] == 319 && MapData.tiles[rowIndex][colIndex] / 100 == 4
						&& saleBanners[2] == null) {
					saleBanners[2] = AnimatedSprite.load(
							"sale" + MapData.tiles[rowIndex][colIndex] % 100, "/file/newsprite/");
					saleBanners[2].play(1);
				}
				if (MapData.layout[rowIndex][colIndex] == 424 && MapData.tiles[rowIndex][colIndex] / 100 == 4
						&& saleBanners[3] == null) {
					saleBanners[3] = AnimatedSprite.load(
							"sale" + MapData.tiles[rowIndex][colIndex] % 100, "/file/newsprite/");
					saleBanners[3].play(3);
				}
			}
		}

		// Sale numbers 1 to 3 come from a sale on all shops, which writes all four shop cells
		// alike. Finding one at (10, 18) therefore stamps only the shared start time and returns.
		// Numbers 4 and up are single-shop sales, stamped per shop. A -1 cell gives -1 here and
		// matches neither branch.
		if (MapData.tiles[10][18] % 100 > 0 && MapData.tiles[10][18] % 100 <= 3) {
			timestamps[0] = GameView.now() / 1000;
			return;
		} else if (MapData.tiles[10][18] % 100 >= 4) {
			timestamps[1] = GameView.now() / 1000;
		}
		if (MapData.tiles[18][18] % 100 >= 4) {
			timestamps[2] = GameView.now() / 1000;
		}
		if (MapData.tiles[8][0] % 100 >= 4) {
			timestamps[3] = GameView.now() / 1000;
		}
		if (MapData.tiles[16][0] % 100 >= 4) {
			timestamps[4] = GameView.now() / 1000;
		}
	}

	/**
	 * Repositions from the grid before each paint, so moves show on the next frame. paintAt
	 * receives the map scroll offsets. The cursor animation steps once every fourth action tick
	 * unless hidePointer is set.
	 */
	public final void paintCursor(Graphics g, boolean hidePointer) {
		cursor.setPosition(gridX * 20 - 40, gridY * 10);
		cursor.paintAt(g, GameView.scrollX, GameView.scrollY);
		if (hidePointer == false) {
			if (GameView.actionTicks % 4 == 0) {
				cursor.advance();
			}
		}
	}

	private int[] upLimits;
	private int[] downLimits;
	private int[] rightLimits;
	private int[] leftLimits;
	private int[] lowerLimits;
	private int[] upperLimits;

	/**
	 * Fixes stage and step only on the four shop cells, which act as anchors. Elsewhere both keep
	 * the values the move methods left, so the limits depend on the route the cursor took.
	 */
	private void updateLimits() {
		if (gridX == 18 && gridY == 10) {
			stage = 0;
			step = 5;
		}
		if (gridX == 18 && gridY == 18) {
			stage = 1;
			step = 7;
		}
		if (gridX == 0 && gridY == 8) {
			stage = 2;
			step = 0;
		}
		if (gridX == 0 && gridY == 16) {
			stage = 3;
			step = 2;
		}
	}

	/**
	 * Moves one diagonal cell by (+4, -4) while gridY stays above upperLimits[step]; stage first
	 * counts down by one. Cells that fall off the shape snap back to a valid cell with its stage
	 * and step, e.g. (22, 6) becomes the shop cell (18, 10). Has no effect while the menu or a
	 * panel is open.
	 */
	public final void moveRight() {
		if (!selecting && popupShown == false) {
			updateLimits();
			if (stage > 0) {
				stage--;
			}
			// Example: step 5 has upperLimits 10, so from (14, 14) the cursor goes to (18, 10),
			// and from (18, 10) it does not move.
			if (gridY > upperLimits[step]) {
				gridX += 4;
				gridY -= 4;
				if (gridX == 20 && gridY == 12) {
					gridX = 18;
					gridY = 10;
					stage = 0;
					step = 5;
				}
				if (gridX == 22 && gridY == 14) {
					gridX = 18;
					gridY = 10;
					stage = 0;
					step = 5;
				}
				if (gridX == 16 && gridY == 0) {
					gridX = 12;
					gridY = 4;
					stage = 1;
					step = 0;
				}
				if (gridX == 18 && gridY == 2) {
					gridX = 14;
					gridY = 6;
					stage = 1;
					step = 1;
				}
				if (gridX == 20 && gridY == 4) {
					gridX = 16;
					gridY = 8;
					stage = 1;
					step = 2;
				}
				if (gridX == 22 && gridY == 6) {
					gridX = 18;
					gridY = 10;
					stage = 1;
					step = 4;
				}
			}
			// Any cursor move dismisses a message shown by showOops.
			hideOops();
		}
	}

	/**
	 * Mirror of moveRight: -4 in x and +4 in y, bounded by lowerLimits[step], with the same
	 * snapping of edge cells.
	 */
	public final void moveLeft() {
		// stage counts up to at most 3 before the bound check. Example: at step 7, lowerLimits is
		// 26, so (6, 22) moves to (2, 26) and snaps back to (6, 22).
		if (!selecting && popupShown == false) {
			updateLimits();
			if (stage <= 2) {
				stage++;
			}
			if (gridY < lowerLimits[step]) {
				gridX -= 4;
				gridY += 4;
				if (gridX == -4 && gridY == 12) {
					gridX = 0;
					gridY = 16;
					stage = 3;
					step = 2;
				}
				if (gridX == -2 && gridY == 14) {
					gridX = 0;
					gridY = 16;
					stage = 3;
					step = 2;
				}
				if (gridX == 2 && gridY == 26) {
					gridX = 6;
					gridY = 22;
					stage = 2;
					step = 7;
				}
				if (gridX == 4 && gridY == 28) {
					gridX = 8;
					gridY = 24;
					stage = 2;
					step = 7;
				}

			}
			hideOops();
		}
	}

	/**
	 * With nothing open, steps the cursor by (-2, -2) while gridX is above downLimits[stage]; step
	 * first counts down. Inside an open panel the same key moves the selection of whichever panel
	 * is active.
	 */
	public final void moveUp() {
		if (!selecting && popupShown == false) {
			updateLimits();
			if (step > 0) {
				step--;
			}
			// Example: stage 2 has downLimits 0, so from (2, 10) the cursor reaches (0, 8). There
			// updateLimits fixes stage 2, and further presses are refused.
			if (gridX > downLimits[stage]) {
				gridX -= 2;
				gridY -= 2;
			}
			hideOops();
		}

		// Reached only with the pointer menu closed. The first branch needs infoFrame in mode 1,
		// which paintPopup sets after the frame's opening run.
		if (!selecting && popupShown) {
			if (pointer.mode == 2 && infoFrame.mode == 1) {// 購買階段
				// The catalogue range comes from the side's unlock level, with 3 read as 2,
				// through maxItemIndex. Stepping below 0 wraps to the last index for that level.
				int lv;
				selectedItem[side]--;
				if (side == 0) {
					if (GameView.stageAUnlock == 3) {
						lv = 2;
					} else {
						lv = GameView.stageAUnlock;
					}
				} else {
					if (GameView.stageBUnlock == 3) {
						lv = 2;
					} else {
						lv = GameView.stageBUnlock;
					}
				}

				if (selectedItem[side] < 0) {
					selectedItem[side] = (short) MapData.maxItemIndex[side][lv];
				}

				// Caps the price and income at 99999, the largest five-digit value. The cap is
				// written back into MapData.
				if (MapData.prices[side][selectedItem[side]] >= 99999) {
					MapData.prices[side][selectedItem[side]] = 99999;
				}

				if (MapData.incomes[side][selectedItem[side]] >= 99999) {
					MapData.incomes[side][selectedItem[side]] = 99999;
				}

				ppDisplay.setValue(MapData.prices[side][selectedItem[side]]);
				incomeDisplay.setValue(MapData.incomes[side][selectedItem[side]]);

				hideOops();
			} else if (pointer.mode == 14 && sideButton.mode == 1) {
				// The sell panel has two entries, 0 sells and 1 goes back, and the index wraps
				// between them.
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 1;
				}
			} else if (pointer.mode == 10 && subPanel.mode == 1) {
				// First step of the sale panel: subMenuIndex 0 is a sale on all shops, 1 a shop in
				// areas 1 and 2, and 2 a shop in areas 3 and 4, as the checks in update show.
				// Clearing popupCode drops any earlier 16 or 17 result.
				subMenuIndex--;
				if (subMenuIndex < 0) {
					subMenuIndex = 2;
				}
				GameView.popupCode = -1;
				hideOops();
			} else if (pointer.mode == 10 && subPanel.mode == 2) { // 折價率
				GameView.popupCode = -1;
				// There are three rates for all shops and four for a single shop, matching the
				// three- and four-frame markers loaded in update.
				if (subMenuIndex == 0) {
					saleIndex--;
					if (saleIndex < 0)
						saleIndex = 2;
				} else {
					saleIndex--;
					if (saleIndex < 0)
						saleIndex = 3;
				}
				// saleCosts is indexed by scope and rate. The display updates at once, so the new
				// cost shows on the next frame.
				saleDisplay.setValue(MapData.saleCosts[subMenuIndex][saleIndex]);
			} else if (pointer.mode == 10) {
				// Reached while subPanel is in any other mode, such as its opening run or modes 3
				// and 4 shown for codes 16 and 17. It returns the panel to the choice step with
				// the new highlight.
				GameView.popupCode = -1;
				subMenuIndex--;
				if (subMenuIndex < 0) {
					subMenuIndex = 2;
				}
				subPanel.play(1);
				subPanel.frame = subMenuIndex;
			}
		}
	}

	/**
	 * Mirror of moveUp: steps by (+2, +2) while gridX is below upLimits[stage], with step counting
	 * up to at most 7. Inside panels it moves selections the other way, with the same wraps.
	 */
	public final void moveDown() {
		if (!selecting && popupShown == false) {
			updateLimits();
			if (step <= 6) {
				step++;
			}
			// Example: stage 0 has upLimits 18, so from (16, 8) the cursor reaches the shop cell
			// (18, 10) and stops.
			if (gridX < upLimits[stage]) {
				gridX += 2;
				gridY += 2;
			}
			hideOops();
		}

		if (!selecting && popupShown) {
			if (pointer.mode == 2 && infoFrame.mode == 1) {// 購買階段
				int lv;
				selectedItem[side]++;

				if (side == 0) {
					if (GameView.stageAUnlock == 3) {
						lv = 2;
					} else {
						lv = GameView.stageAUnlock;
					}
				} else {
					if (GameView.stageBUnlock == 3) {
						lv = 2;
					} else {
						lv = GameView.stageBUnlock;
					}
				}
				// Past the last index for the current unlock level, the choice wraps to item 0.
				if (selectedItem[side] > MapData.maxItemIndex[side][lv]) {
					selectedItem[side] = 0;
				}

				if (MapData.prices[side][selectedItem[side]] >= 99999) {
					MapData.prices[side][selectedItem[side]] = 99999;
				}

				if (MapData.incomes[side][selectedItem[side]] >= 99999) {
					MapData.incomes[side][selectedItem[side]] = 99999;
				}

				ppDisplay.setValue(MapData.prices[side][selectedItem[side]]);
				incomeDisplay.setValue(MapData.incomes[side][selectedItem[side]]);

				hideOops();
			} else if (pointer.mode == 14 && sideButton.mode == 1) {
				menuIndex++;
				if (menuIndex > 1) {
					menuIndex = 0;
				}
			} else if (pointer.mode == 10 && subPanel.mode == 1) {
				subMenuIndex++;
				if (subMenuIndex > 2) {
					subMenuIndex = 0;
				}
				GameView.popupCode = -1;
				hideOops();
			} else if (pointer.mode == 10 && subPanel.mode == 2) { // 折價率
				GameView.popupCode = -1;
				if (subMenuIndex == 0) {
					saleIndex++;
					if (saleIndex > 2)
						saleIndex = 0;
				} else {
					saleIndex++;
					if (saleIndex > 3)
						saleIndex = 0;
				}
				saleDisplay.setValue(MapData.saleCosts[subMenuIndex][saleIndex]);
			} else if (pointer.mode == 10) {
				GameView.popupCode = -1;
				subMenuIndex++;
				if (subMenuIndex > 2) {
					subMenuIndex = 0;
				}
				subPanel.play(1);
				subPanel.frame = subMenuIndex;
			}
		}
	}

	/**
	 * Handles an action press in a fixed order: messages for the tile, messages for menu entries
	 * that do not fit the tile, opening the pointer menu, then opening or confirming a panel. Each
	 * part reads the popupCode left by the parts before it. The panel part zeroes
	 * GameView.actionTicks, so one press is not acted on twice.
	 */
	public final void update() {
		int where;

		// While the week or sale notice is playing, a press only closes it.
		if (anim14Step > 0) {
			hideOops();
			GameView.actionTicks = 0;
		}

		if (anim15Step > 0) {
			hideOops();
			GameView.actionTicks = 0;
		}

		// With the menu closed, a press raises code 0 on ground that cannot be built on, 7 on a
		// shop while no buildings exist, and 8 on a shop already under sale.
		if (GameView.actionTicks > 0 && !selecting) {
			// A negative gridX is off the tile array: none of the tile checks below apply to it.
			if (gridX < 0) {
				// do nothing
			} else if (MapData.tiles[gridY][gridX] < -1 && MapData.tiles[gridY][gridX] != -5
					&& MapData.tiles[gridY][gridX] != -6) {
				GameView.popupCode = 0;
				showOops(GameView.popupCode);
			}

			if (gridX >= 0 && MapData.tiles[gridY][gridX] == -1 && rightCount == 0 && leftCount == 0) {
				GameView.popupCode = 7;
				showOops(GameView.popupCode);
			}

			if (gridX >= 0 && MapData.tiles[gridY][gridX] / 100 == 4) {
				GameView.popupCode = 8;
				showOops(GameView.popupCode);
			}

		}

		// With the pointer menu open, confirming an entry that does not fit the tile shows the
		// matching message; the states come from the four select methods.
		if (selecting && !popupShown) {
			if (GameView.actionTicks > 0) {
				// On empty land, entry 3 gives code 6, entry 4 gives code 4 and entry 5 gives code
				// 9. Any other entry clears the code.
				if (MapData.tiles[gridY][gridX] == 0) {
					if (state == 3) {
						GameView.popupCode = 6;
					} else if (state == 4) {
						GameView.popupCode = 4;
					} else if (state == 5) {
						GameView.popupCode = 9;
					} else {
						GameView.popupCode = -1;
					}
					if (GameView.popupCode > 0) {
						showOops(GameView.popupCode);
					}
				}

				// On a building cell (a value above 0, or -5 and below), entry 12 gives code 2,
				// entry 15 gives code 9 and entry 11 clears the code. Entries 13 and 14 leave
				// popupCode unchanged.
				if (MapData.tiles[gridY][gridX] > 0 || MapData.tiles[gridY][gridX] <= -5) {
					if (state == 12) {
						GameView.popupCode = 2;
					} else if (state == 15) {
						GameView.popupCode = 9;
					} else if (state == 11) {
						GameView.popupCode = -1;
					}
					if (GameView.popupCode > 0) {
						showOops(GameView.popupCode);
					}
				}

				// On a shop, entry 7 gives code 1, entry 8 gives code 5 and entry 9 gives code 3;
				// entry 6 clears the code.
				if (MapData.tiles[gridY][gridX] == -1) {
					if (state == 7) {
						GameView.popupCode = 1;
					} else if (state == 8) {
						GameView.popupCode = 5;
					} else if (state == 9) {
						GameView.popupCode = 3;
					} else if (state == 6) {
						GameView.popupCode = -1;
					}
					if (GameView.popupCode > 0) {
						showOops(GameView.popupCode);
					}
				}
			}
		}

		// Opens the pointer menu. On the home shop cell it opens unless the checks above just
		// raised code 7 or 8. Elsewhere it needs gridX of at least 0 and a tile of 0 or more, or
		// -5 or less.
		if (GameView.actionTicks > 0 && !selecting && popupShown == false) {
			atHome = false;
			// atHome compares only against the shop cell tied to the current stage, so it depends
			// on stage as the move methods left it.
			if (stage == 0) {
				if (gridX == 18 && gridY == 10) {
					atHome = true;
				}
			} else if (stage == 1) {
				if (gridX == 18 && gridY == 18) {
					atHome = true;
				}
			} else if (stage == 2) {
				if (gridX == 0 && gridY == 8) {
					atHome = true;
				}
			} else if (stage == 3) {
				if (gridX == 0 && gridY == 16) {
					atHome = true;
				}
			}

			if (!atHome) {
				if (gridX >= 0 && (MapData.tiles[gridY][gridX] >= 0 || MapData.tiles[gridY][gridX] <= -5)) {
					showPointer();
				}
			} else {
				if (GameView.popupCode != 7 && GameView.popupCode != 8) {
					showPointer();
				}
			}
		}

		// The panel part runs only when no message is pending and a pointer menu exists.
		if (GameView.popupCode < 0 && GameView.actionTicks > 0) {
			if (pointer != null) {
				// open the panel for the chosen pointer entry
				if (pointer.mode >= 2 && pointer.mode != 6 && pointer.mode != 11
						&& panel == null) {
					// Entries 0, 1, 6 and 11 open no panel. The panel == null test stops an open
					// panel from being rebuilt on later presses, while the confirm code below
					// still runs.
					popupShown = true;
					selecting = false;

					// Centering example: a 240×320 canvas with gameHeight 300 and a 200×150 panel
					// puts the panel at (20, 85). That is half of the 20 px band plus the panel
					// centered within the 300 px area.
					if (panel == null) {
						panel = AnimatedSprite.load("sys1", "/file/newsprite/");
					}
					// center the panel in the game area
					panel.setPosition(
							(canvas.getWidth() - panel.getWidth()) / 2,
							(canvas.getHeight() - TitleCanvas.gameHeight)
									/ 2
									+ (TitleCanvas.gameHeight - panel
											.getHeight()) / 2);
					// Entry 2 is the purchase panel; its info frame and price icon share the
					// panel's origin.
					if (pointer.mode == 2) {
						if (infoFrame == null) {
							infoFrame = AnimatedSprite.load("sys7", "/file/newsprite/");
						}
						infoFrame.setPosition(panel.getX(), panel.getY());
						if (priceIcon == null) {
							priceIcon = AnimatedSprite.load("sys3", "/file/newsprite/");
						}
						priceIcon.setPosition(panel.getX(), panel.getY());
					} else if (pointer.mode == 13) {
						if (closeButton == null) {
							closeButton = AnimatedSprite.load("sys6", "/file/newsprite/");
						}
						closeButton.setPosition(panel.getX(), panel.getY());
					} else if (pointer.mode == 14) {
						if (sideButton == null) {
							sideButton = AnimatedSprite.load("sys5", "/file/newsprite/");
						}
						sideButton.setPosition(panel.getX(), panel.getY());
						if (MapData.layout[gridY][gridX] / 100 == 1
								|| MapData.layout[gridY][gridX] / 100 == 2) {
							side = 0;
							if (leftWall2 == null) {
								leftWall2 = loadSpriteFrames("/images/game/sys7_w2.png", 1, 15);
							}
							leftWall2.setPosition(panel.getX() + 77, panel.getY() + 70);

						}
						if (MapData.layout[gridY][gridX] / 100 == 3
								|| MapData.layout[gridY][gridX] / 100 == 4) {
							side = 1;
							if (rightWall1 == null) {
								rightWall1 = loadSpriteFrames("/images/game/sys7_w1.png", 1, 15);
							}
							rightWall1.setPosition(panel.getX() + 83, panel.getY() + 70);

						}
						if (digitSprite3 == null)
							digitSprite3 = loadSpriteFrames("/images/game/sys_num4.png", 10, 1);

						// The refund is looked up from the building's first cell, two steps back
						// from a -5 cell and four from a -6 cell. Java's % keeps the sign, so -5 %
						// 100 stays -5, while a first cell of 207 gives item 7.
						if (MapData.tiles[gridY][gridX] % 100 == -5) {
							countDisplay.setValue(MapData.sellValues[side][MapData.tiles[gridY - 2][gridX - 2] % 100]);
						} else if (MapData.tiles[gridY][gridX] % 100 == -6) {
							countDisplay.setValue(MapData.sellValues[side][MapData.tiles[gridY - 4][gridX - 4] % 100]);
						} else {
							countDisplay
									.setValue(MapData.sellValues[side][MapData.tiles[gridY][gridX] % 100]);
						}

					} else if (pointer.mode == 10) {
						if (subPanel == null) {
							subPanel = AnimatedSprite.load("sys2", "/file/newsprite/");
						}
						subPanel.setPosition(panel.getX(), panel.getY());
						if (priceIcon == null) {
							priceIcon = AnimatedSprite.load("sys3", "/file/newsprite/");
						}
						priceIcon.setPosition(panel.getX(), panel.getY());
						if (rangeArrow == null) {
							rangeArrow = loadSpriteFrames("/images/game/sys_a5.png", 1, 3);
						}

						rangeArrow.setPosition(panel.getX() + panel.getWidth()
								- (rangeArrow.getWidth() + 7), panel.getY() + 77);
					}
					// Shared by the purchase, detail and sale panels. It sets side from the area,
					// places the side's two sprites, loads the digit and rating sprites once, and
					// shows the price and income of the item last chosen on that side.
					if (pointer.mode == 2 || pointer.mode == 13 || pointer.mode == 10) {

						if (MapData.layout[gridY][gridX] / 100 == 1
								|| MapData.layout[gridY][gridX] / 100 == 2) {
							side = 0;
							if (leftWall2 == null) {
								leftWall2 = loadSpriteFrames("/images/game/sys7_w2.png", 1, 15);
							}
							leftWall2.setPosition(panel.getX() + 77, panel.getY() + 30);
							if (leftWall4 == null) {
								leftWall4 = loadSpriteFrames("/images/game/sys7_w4.png", 1, 15);
							}
							leftWall4.setPosition(panel.getX() + 82, panel.getY() + 44);
						}
						if (MapData.layout[gridY][gridX] / 100 == 3
								|| MapData.layout[gridY][gridX] / 100 == 4) {
							side = 1;
							if (rightWall1 == null) {
								rightWall1 = loadSpriteFrames("/images/game/sys7_w1.png", 1, 15);
							}
							rightWall1.setPosition(panel.getX() + 83, panel.getY() + 30);
							if (rightWall3 == null) {
								rightWall3 = loadSpriteFrames("/images/game/sys7_w3.png", 1, 15);
							}
							rightWall3.setPosition(panel.getX() + 82, panel.getY() + 44);
						}

						if (digitSprite == null) {
							digitSprite = loadSpriteFrames("/images/game/sys_num2.png", 10, 1);
						}
						if (ppIcon == null) {
							ppIcon = loadSprite("/images/game/sys_pp.png");
						}
						if (incomeIcon == null) {
							incomeIcon = loadSprite("/images/game/sys_income.png");
						}
						if (digitSprite2 == null) {
							digitSprite2 = loadSpriteFrames("/images/game/sys_num3.png", 10, 1);
						}

						if (digitSprite3 == null) {
							digitSprite3 = loadSpriteFrames("/images/game/sys_num4.png", 10, 1);
						}

						if (MapData.prices[side][selectedItem[side]] >= 99999) {
							MapData.prices[side][selectedItem[side]] = 99999;
						}

						if (MapData.incomes[side][selectedItem[side]] >= 99999) {
							MapData.incomes[side][selectedItem[side]] = 99999;
						}
						ppDisplay.setValue(MapData.prices[side][selectedItem[side]]);
						incomeDisplay.setValue(MapData.incomes[side][selectedItem[side]]);

					}

				}
				// Buying needs infoFrame in mode 1, which paintPopup sets after the frame's
				// opening run.
				if (pointer.mode == 2) {
					// confirm purchase
					if (infoFrame.mode == 1) {
						// Affordability is checked against the full price. After paying, reserve
						// is clamped at 0.
						if (GameView.reserve - MapData.prices[side][selectedItem[side]] >= 0) {
							if (pendingPurchase == false) {
								pendingPurchase = true;
							}
							if (pendingPurchase) {
								// A one-cell building needs the cursor cell to be empty; otherwise
								// this branch changes nothing and the panel stays open. Example:
								// item 3 writes 103.
								if (MapData.sizes[side][selectedItem[side]] == 1) {
									if (MapData.tiles[gridY][gridX] == 0) {
										MapData.tiles[gridY][gridX] = (short) (100 + selectedItem[side]);
										loadBuildingSprite(0);
										GameView.reserve -= MapData.prices[side][selectedItem[side]];
										if (GameView.reserve <= 0) {
											GameView.reserve = 0;
										}
										// Closing sequence used after each completed action:
										// timers and flags go back to idle, panel parts and the
										// pointer are dropped, and state becomes 0. The panel
										// sprite itself is dropped by the cleanup at the end of
										// this block, since popupShown is now false.
										actionTimer = 0;
										selecting = false;
										pendingPurchase = false;
										popupShown = false;
										clearPopupSprites();
										if (pointer != null) {
											pointer = null;
											System.gc();
										}
										state = 0;
										hideOops();
									}

								} else if (MapData.sizes[side][selectedItem[side]] == 2) {
									// try to place towards larger coordinates first, then backwards
									if (gridX + 2 <= rightLimits[stage]
											&& MapData.tiles[gridY][gridX] == 0
											&& MapData.tiles[gridY + 2][gridX + 2] == 0) {
										// Example: item 4 at gridX 12, gridY 10 with rightLimits
										// 16 fits forward when both cells are empty. tiles[10][12]
										// becomes 204 and tiles[12][14] becomes -5.
										MapData.tiles[gridY][gridX] = (short) (200 + selectedItem[side]);
										MapData.tiles[gridY + 2][gridX + 2] = -5;
										loadBuildingSprite(0);
										GameView.reserve -= MapData.prices[side][selectedItem[side]];
										if (GameView.reserve <= 0) {
											GameView.reserve = 0;
										}
										actionTimer = 0;
										selecting = false;
										pendingPurchase = false;
										popupShown = false;
										clearPopupSprites();
										if (pointer != null) {
											pointer = null;
											System.gc();
										}
										state = 0;
										hideOops();
									} else if (gridX - 2 >= leftLimits[stage]
											&& MapData.tiles[gridY][gridX] == 0
											&& MapData.tiles[gridY - 2][gridX - 2] == 0) {
										// Backward placement puts the first cell two steps back
										// and leaves the cursor on the -5 cell.
										// loadBuildingSprite(2) reads the slot from that first
										// cell.
										MapData.tiles[gridY - 2][gridX - 2] = (short) (200 + selectedItem[side]);
										MapData.tiles[gridY][gridX] = -5;
										loadBuildingSprite(2);
										GameView.reserve -= MapData.prices[side][selectedItem[side]];

										if (GameView.reserve <= 0) {
											GameView.reserve = 0;
										}
										actionTimer = 0;
										selecting = false;
										pendingPurchase = false;
										popupShown = false;
										clearPopupSprites();
										if (pointer != null) {
											pointer = null;
											System.gc();
										}
										state = 0;
										hideOops();
									} else {
										// Neither direction fits: code 13 is shown and the panel
										// stays open.
										GameView.popupCode = 13;
										showOops(GameView.popupCode);
									}
								} else if (MapData.sizes[side][selectedItem[side]] == 3) {
									// Needs three free cells in a row. Forward placement puts the
									// first cell at the cursor with -5 and -6 after it. Backward
									// placement ends with the cursor on the -6 cell and the first
									// cell four steps back.
									if (gridX + 4 <= rightLimits[stage]
											&& MapData.tiles[gridY][gridX] == 0
											&& MapData.tiles[gridY + 2][gridX + 2] == 0
											&& MapData.tiles[gridY + 4][gridX + 4] == 0) {
										MapData.tiles[gridY][gridX] = (short) (300 + selectedItem[side]);
										MapData.tiles[gridY + 2][gridX + 2] = -5;
										MapData.tiles[gridY + 4][gridX + 4] = -6;
										loadBuildingSprite(0);
										GameView.reserve -= MapData.prices[side][selectedItem[side]];
										if (GameView.reserve <= 0) {
											GameView.reserve = 0;
										}
										actionTimer = 0;
										selecting = false;
										pendingPurchase = false;
										popupShown = false;
										clearPopupSprites();
										if (pointer != null) {
											pointer = null;
											System.gc();
										}
										state = 0;
										hideOops();
									} else if (gridX - 4 >= leftLimits[stage]
											&& MapData.tiles[gridY][gridX] == 0
											&& MapData.tiles[gridY - 2][gridX - 2] == 0
											&& MapData.tiles[gridY - 4][gridX - 4] == 0) {
										MapData.tiles[gridY - 4][gridX - 4] = (short) (300 + selectedItem[side]);
										MapData.tiles[gridY - 2][gridX - 2] = -5;
										MapData.tiles[gridY][gridX] = -6;
										loadBuildingSprite(4);
										GameView.reserve -= MapData.prices[side][selectedItem[side]];

										if (GameView.reserve <= 0) {
											GameView.reserve = 0;
										}
										actionTimer = 0;
										selecting = false;
										pendingPurchase = false;
										popupShown = false;
										clearPopupSprites();
										if (pointer != null) {
											pointer = null;
											System.gc();
										}
										state = 0;
										hideOops();
									} else {
										GameView.popupCode = 13;
										showOops(GameView.popupCode);
									}
								}
							}
						} else {
							// not enough funds
							GameView.popupCode = 12;
							showOops(GameView.popupCode);
						}
					}
				} else if (pointer.mode == 14) {
					// Selling waits until sideButton has finished its opening run.
					if (sideButton.mode == 1) {
						if (menuIndex == 0) {
							// refund and clear the building
							if (MapData.tiles[gridY][gridX] % 100 == -5) {
								where = MapData.tiles[gridY - 2][gridX - 2] % 100;
								GameView.reserve += MapData.sellValues[side][where];
							} else if (MapData.tiles[gridY][gridX] % 100 == -6) {
								where = MapData.tiles[gridY - 4][gridX - 4] % 100;
								GameView.reserve += MapData.sellValues[side][where];
							} else {
								where = MapData.tiles[gridY][gridX] % 100;
								GameView.reserve += MapData.sellValues[side][where];
							}

							if (GameView.reserve <= 0) {
								GameView.reserve = 0;
							}
							pendingPurchase = false;

							// Clears the building from whichever of its cells the cursor is on.
							// The three checks run in turn on the same cell, and each sets the
							// cursor cell to 0, so only the first that matches takes effect.
							// removeBuilding gets the offset back to the first cell: 0, -2 or -4.
							if (MapData.tiles[gridY][gridX] / 100 > 0) {

								if (MapData.tiles[gridY][gridX] / 100 == 1) {

									MapData.tiles[gridY][gridX] = 0;
								} else if (MapData.tiles[gridY][gridX] / 100 == 2) {
									MapData.tiles[gridY][gridX] = 0;
									MapData.tiles[gridY + 2][gridX + 2] = 0;
								} else if (MapData.tiles[gridY][gridX] / 100 == 3) {

									MapData.tiles[gridY][gridX] = 0;
									MapData.tiles[gridY + 2][gridX + 2] = 0;
									MapData.tiles[gridY + 4][gridX + 4] = 0;
								}

								removeBuilding(0);
							}
							// cursor on the second tile of a building
							if (MapData.tiles[gridY][gridX] == -5) {
								// On a -5 cell, the first cell two steps back gives the size. For
								// a three-cell building, the -6 cell two steps forward is cleared
								// as well.
								if (MapData.tiles[gridY - 2][gridX - 2] / 100 == 2) {
									MapData.tiles[gridY][gridX] = 0;
									MapData.tiles[gridY - 2][gridX - 2] = 0;
								} else if (MapData.tiles[gridY - 2][gridX - 2] / 100 == 3) {
									MapData.tiles[gridY][gridX] = 0;
									MapData.tiles[gridY - 2][gridX - 2] = 0;
									MapData.tiles[gridY + 2][gridX + 2] = 0;

								}
								removeBuilding(-2);
							}
							// cursor on the third tile of a building
							if (MapData.tiles[gridY][gridX] == -6) {
								MapData.tiles[gridY][gridX] = 0;
								MapData.tiles[gridY - 2][gridX - 2] = 0;
								MapData.tiles[gridY - 4][gridX - 4] = 0;
								removeBuilding(-4);
							}

							clearPopupSprites();

							GameView.popupCode = -1;

							actionTimer = 0;
							selecting = false;
							pendingPurchase = false;
							popupShown = false;
							clearPopupSprites();
							if (pointer != null) {
								pointer = null;
								System.gc();
							}

							state = 0;
							hideOops();

						} else if (menuIndex == 1) {
							// Back: closes the sell panel and returns to the pointer menu with
							// selecting set.
							pendingPurchase = false;
							clearPopupSprites();
							popupShown = false;
							selecting = true;
							actionTimer = 0;
						}
					}

				} else if (pointer.mode == 10) {
					// Validates the scope chosen in the sale panel. A sale on all shops needs
					// buildings on both sides and no shop already on sale (code 8); with only one
					// side built it gives 11 or 10. A single-shop sale must match the cursor's
					// side: codes 16 and 17 are not passed to showOops but make paintPopup switch
					// subPanel to modes 3 and 4. A side with no buildings gives 6.
					if (subPanel.mode == 1) {
						if (subMenuIndex == 0) {
							if (rightCount > 0 && leftCount > 0) {
								if (MapData.tiles[10][18] != -1 || MapData.tiles[18][18] != -1
										|| MapData.tiles[8][0] != -1 || MapData.tiles[16][0] != -1) {
									GameView.popupCode = 8;
									showOops(GameView.popupCode);
								}
							} else if (rightCount > 0 && leftCount == 0) {
								GameView.popupCode = 11;
								showOops(GameView.popupCode);
							} else if (rightCount == 0 && leftCount > 0) {
								GameView.popupCode = 10;
								showOops(GameView.popupCode);
							}
						} else if (subMenuIndex == 1) {
							if (MapData.layout[gridY][gridX] / 100 > 2) {
								GameView.popupCode = 16;
							} else if (leftCount <= 0) {
								GameView.popupCode = 6;
								showOops(GameView.popupCode);
							}
						} else if (subMenuIndex == 2) {
							if (MapData.layout[gridY][gridX] / 100 < 3) {
								GameView.popupCode = 17;
							} else if (rightCount <= 0) {
								GameView.popupCode = 6;
								showOops(GameView.popupCode);
							}
						}

						// no error: switch to the discount selection
						if (GameView.popupCode < 0) {
							// subPanel mode 2 is the rate step. The markers load once per panel,
							// with three frames for all shops and four for one shop. actionTimer
							// is reset, so the confirm below waits for at least one paintPopup
							// call.
							subPanel.play(2);
							subPanel.frame = 0;
							if (subMenuIndex == 0) {
								if (marker1 == null) {
									marker1 = loadSpriteFrames("/images/game/sys2_a1.png", 1, 3);
								}
								marker1.setPosition(panel.getX() + 62, panel.getY() + 35);
								if (marker2 == null) {
									marker2 = loadSpriteFrames("/images/game/sys2_a3.png", 1, 3);
								}
								marker2.setPosition(panel.getX() + 80, panel.getY() + 50);
							} else if (subMenuIndex > 0) {
								if (marker1 == null) {
									marker1 = loadSpriteFrames("/images/game/sys2_a2.png", 1, 4);
								}
								marker1.setPosition(panel.getX() + 60, panel.getY() + 35);
								if (marker2 == null) {
									marker2 = loadSpriteFrames("/images/game/sys2_a4.png", 1, 4);
								}
								marker2.setPosition(panel.getX() + 78, panel.getY() + 50);
							}
							saleDisplay.setValue(MapData.saleCosts[subMenuIndex][saleIndex]);

							actionTimer = 0;
						}
					} else if (subPanel.mode == 2 && actionTimer > 0) {
						if (subMenuIndex == 0) {
							if (GameView.reserve >= MapData.saleCosts[subMenuIndex][saleIndex]) {
								// Sale on all shops: the four shop cells get 400 plus the rate
								// number 1 to 3 (saleIndex 2 writes 403), and only the shared
								// start time timestamps[0] is set.
								MapData.tiles[10][18] = (short) (400 + (saleIndex + 1));
								MapData.tiles[18][18] = (short) (400 + (saleIndex + 1));
								MapData.tiles[8][0] = (short) (400 + (saleIndex + 1));
								MapData.tiles[16][0] = (short) (400 + (saleIndex + 1));

								if (saleBanners[0] == null) {
									saleBanners[0] = AnimatedSprite.load("sale"
											+ (saleIndex + 1), "/file/newsprite/");
									saleBanners[0].play(0);
								}
								if (saleBanners[1] == null) {
									saleBanners[1] = AnimatedSprite.load("sale"
											+ (saleIndex + 1), "/file/newsprite/");
									saleBanners[1].play(2);
								}
								if (saleBanners[2] == null) {
									saleBanners[2] = AnimatedSprite.load("sale"
											+ (saleIndex + 1), "/file/newsprite/");
									saleBanners[2].play(1);
								}
								if (saleBanners[3] == null) {
									saleBanners[3] = AnimatedSprite.load("sale"
											+ (saleIndex + 1), "/file/newsprite/");
									saleBanners[3].play(3);
								}
								timestamps[0] = GameView.now() / 1000;

								GameView.reserve -= MapData.saleCosts[subMenuIndex][saleIndex];
								if (GameView.reserve <= 0) {
									GameView.reserve = 0;
								}
								actionTimer = 0;
								selecting = false;
								popupShown = false;
								atHome = false;
								if (marker1 != null) {
									marker1 = null;
								}
								if (marker2 != null) {
									marker2 = null;
								}
								clearPopupSprites();
								hideOops();

								// Rate and scope reset, so the next sale panel starts at its first
								// entries.
								saleIndex = 0;
								subMenuIndex = 0;

							} else {
								// not enough funds
								GameView.popupCode = 12;
								showOops(GameView.popupCode);
							}
						} else if (subMenuIndex > 0) {
							if (GameView.reserve >= MapData.saleCosts[subMenuIndex][saleIndex]) {
								// Single-shop sale: the rate numbers are 4 to 7 (saleIndex 0
								// writes 404 at the cursor), and only that shop's banner and start
								// time are set.
								MapData.tiles[gridY][gridX] = (short) (400 + (saleIndex + 4));

								if (gridY == 10 && gridX == 18) {
									if (saleBanners[0] == null) {
										saleBanners[0] = AnimatedSprite.load("sale"
												+ (saleIndex + 4), "/file/newsprite/");
									}
									saleBanners[0].play(0);
									timestamps[1] = GameView.now() / 1000;
								}
								if (gridY == 18 && gridX == 18) {
									if (saleBanners[1] == null) {
										saleBanners[1] = AnimatedSprite.load("sale"
												+ (saleIndex + 4), "/file/newsprite/");
									}
									saleBanners[1].play(2);
									timestamps[2] = GameView.now() / 1000;
								}
								if (gridY == 8 && gridX == 0) {
									if (saleBanners[2] == null) {
										saleBanners[2] = AnimatedSprite.load("sale"
												+ (saleIndex + 4), "/file/newsprite/");
									}
									saleBanners[2].play(1);
									timestamps[3] = GameView.now() / 1000;
								}
								if (gridY == 16 && gridX == 0) {
									if (saleBanners[3] == null) {
										saleBanners[3] = AnimatedSprite.load("sale"
												+ (saleIndex + 4), "/file/newsprite/");
									}
									saleBanners[3].play(3);
									timestamps[4] = GameView.now() / 1000;
								}

								GameView.reserve -= MapData.saleCosts[subMenuIndex][saleIndex];
								if (GameView.reserve <= 0) {
									GameView.reserve = 0;
								}
								actionTimer = 0;
								selecting = false;
								popupShown = false;
								atHome = false;
								if (marker1 != null) {
									marker1 = null;
								}
								if (marker2 != null) {
									marker2 = null;
								}
								clearPopupSprites();
								hideOops();

								saleIndex = 0;
								subMenuIndex = 0;
							} else {
								// not enough funds
								GameView.popupCode = 12;
								showOops(GameView.popupCode);
							}
						}
					}
				} else if (pointer.mode == 1 || pointer.mode == 6 || pointer.mode == 11) {
					// Entries 1, 6 and 11 close the pointer menu only after paintPointer has
					// counted more than five calls since the menu became interactive. A press that
					// lands sooner is ignored.
					if (actionTimer > 5) {
						actionTimer = 0;
						selecting = false;
						pendingPurchase = false;
						GameView.popupCode = -1;
						atHome = false;
						if (pointer != null) {
							pointer = null;
							System.gc();
						}
					}
				}

				// Drops the panel sprite once the panel has closed. A code 4 message survives this
				// cleanup and is shown again; any other code is cleared.
				if (popupShown == false && panel != null) {
					panel = null;
					popupShown = false;
					if (GameView.popupCode != 4) {
						GameView.popupCode = -1;
					} else {
						showOops(GameView.popupCode);
					}
					System.gc();
				}
			}
			// The press is consumed here only when the panel part ran; presses that took other
			// paths stay pending for the checks below.
			GameView.actionTicks = 0;
		}

		// A press that was not consumed above dismisses a message that has been on screen for at
		// least one frame.
		if (frameCounter > 0 && oopsVisible && GameView.actionTicks > 0) {
			hideOops();
		}

		// For the detail panel (entry 13), the panel closes back to the pointer menu as soon as
		// closeButton is in mode 1. paintPopup sets that mode after the button's opening frames,
		// and no press is needed.
		if (state == 13 && popupShown && closeButton.mode == 1) {
			pendingPurchase = false;
			if (panel != null) {
				panel = null;
				System.gc();
			}
			clearPopupSprites();

			popupShown = false;
			selecting = true;
			actionTimer = 0;
		}
	}

	/**
	 * selectRight, selectLeft, selectDown and selectUp move the highlight in the pointer menu.
	 * Entries are numbered 1 to 5 for empty land, 6 to 10 for a shop and 11 to 15 for a building;
	 * pointer.mode is the entry shown now and state the entry to show next. They act only while
	 * the pointer menu is open and already past its opening animation.
	 */
	public final void selectRight() {
		// The entries form a cross. On empty land, 1 is in the middle with 3 left, 5 right, 4
		// above and 2 below; shop entries add 5 and building entries add 10. Left and right cycle
		// through 3, 1, 5 with wrap. From 2 or 4, a sideways key jumps to 3 or 5. Example: entry 2
		// with right gives 5.
		if (GameView.checkKey0())
			return;
		if (selecting && !popupShown) {
			if (pointer.mode > 0) {
				if (targetKind == 1) {
					if (pointer.mode == 1) {
						state = 5;
					} else if (pointer.mode == 2) {
						state = 5;
					} else if (pointer.mode == 3) {
						state = 1;
					} else if (pointer.mode == 4) {
						state = 5;
					} else if (pointer.mode == 5) {
						state = 3;
					}

				} else if (targetKind == 11) {
					if (pointer.mode == 11) {
						state = 15;
					} else if (pointer.mode == 12) {
						state = 15;
					} else if (pointer.mode == 13) {
						state = 11;
					} else if (pointer.mode == 14) {
						state = 15;
					} else if (pointer.mode == 15) {
						state = 13;
					}

				} else if (targetKind == 6) {
					if (pointer.mode == 6) {
						state = 10;
					} else if (pointer.mode == 7) {
						state = 10;
					} else if (pointer.mode == 8) {
						state = 6;
					} else if (pointer.mode == 9) {
						state = 10;
					} else if (pointer.mode == 10) {
						state = 8;
					}
				}

				hideOops();
				// Restarting at frame 0 plays the new highlight from its start. state is also what
				// update reads to choose messages.
				pointer.play(state);
				pointer.frame = 0;
			}
		}
	}

	/**
	 * Reverse of selectRight on the same cross.
	 */
	public final void selectLeft() {
		if (selecting && !popupShown) {
			if (pointer.mode > 0) {
				if (targetKind == 1) { // empty land
					if (pointer.mode == 1) {
						state = 3;
					} else if (pointer.mode == 2) {
						state = 3;
					} else if (pointer.mode == 3) {
						state = 5;
					} else if (pointer.mode == 4) {
						state = 3;
					} else if (pointer.mode == 5) {
						state = 1;
					}

				} else if (targetKind == 11) {
					if (pointer.mode == 11) {
						state = 13;
					} else if (pointer.mode == 12) {
						state = 13;
					} else if (pointer.mode == 13) {
						state = 15;
					} else if (pointer.mode == 14) {
						state = 13;
					} else if (pointer.mode == 15) {
						state = 11;
					}
				} else if (targetKind == 6) {
					if (pointer.mode == 6) {
						state = 8;
					} else if (pointer.mode == 7) {
						state = 8;
					} else if (pointer.mode == 8) {
						state = 10;
					} else if (pointer.mode == 9) {
						state = 8;
					} else if (pointer.mode == 10) {
						state = 6;
					}
				}

				hideOops();
				pointer.play(state);
				pointer.frame = 0;
			}
		}
	}

	/**
	 * Moving down cycles 1, 2, 4 in that order; from 3 or 5 the highlight drops to 2.
	 */
	public final void selectDown() {
		if (selecting && !popupShown) {
			if (pointer.mode > 0) {
				if (targetKind == 1) {
					if (pointer.mode == 1) {
						state = 2;
					} else if (pointer.mode == 3) {
						state = 2;
					} else if (pointer.mode == 5) {
						state = 2;
					} else if (pointer.mode == 4) {
						state = 1;
					} else if (pointer.mode == 2) {
						state = 4;
					}

				} else if (targetKind == 11) {
					if (pointer.mode == 11) {
						state = 12;
					} else if (pointer.mode == 12) {
						state = 14;
					} else if (pointer.mode == 13) {
						state = 12;
					} else if (pointer.mode == 14) {
						state = 11;
					} else if (pointer.mode == 15) {
						state = 12;
					}
				} else if (targetKind == 6) {
					if (pointer.mode == 6) {
						state = 7;
					} else if (pointer.mode == 7) {
						state = 9;
					} else if (pointer.mode == 8) {
						state = 7;
					} else if (pointer.mode == 9) {
						state = 6;
					} else if (pointer.mode == 10) {
						state = 7;
					}
				}

				hideOops();
				pointer.play(state);
				pointer.frame = 0;
			}
		}
	}

	/**
	 * Moving up cycles 1, 4, 2 in that order; from 3 or 5 the highlight rises to 4.
	 */
	public final void selectUp() {
		if (selecting && !popupShown) {
			if (pointer.mode > 0) {
				if (targetKind == 1) { // empty land
					if (pointer.mode == 1) {
						state = 4;
					} else if (pointer.mode == 3) {
						state = 4;
					} else if (pointer.mode == 5) {
						state = 4;
					} else if (pointer.mode == 4) {
						state = 2;
					} else if (pointer.mode == 2) {
						state = 1;
					}
				} else if (targetKind == 11) {
					if (pointer.mode == 11) {
						state = 14;
					} else if (pointer.mode == 12) {
						state = 11;
					} else if (pointer.mode == 13) {
						state = 14;
					} else if (pointer.mode == 14) {
						state = 12;
					} else if (pointer.mode == 15) {
						state = 14;
					}
				} else if (targetKind == 6) {
					if (pointer.mode == 6) {
						state = 9;
					} else if (pointer.mode == 7) {
						state = 6;
					} else if (pointer.mode == 8) {
						state = 9;
					} else if (pointer.mode == 9) {
						state = 7;
					} else if (pointer.mode == 10) {
						state = 9;
					}
				}

				hideOops();
				pointer.play(state);
				pointer.frame = 0;
			}
		}
	}

	/**
	 * Back key: closes the pointer menu once it is interactive, steps a panel back one level, or,
	 * with nothing open, dismisses a message. The blocks run in order in one call, so closing the
	 * pointer menu also runs the dismiss block.
	 */
	public final void cancelPlacement() {
		// actionTimer above 0 means paintPointer has drawn the menu since it became interactive.
		// Zeroing actionTicks drops a pending press.
		if (selecting && actionTimer > 0) {
			actionTimer = 0;
			pendingPurchase = false;
			atHome = false;

			selecting = false;
			GameView.popupCode = -1;
			GameView.actionTicks = 0;
			popupShown = false;
			if (pointer != null) {
				pointer = null;
				System.gc();
			}
			state = 0;
		}

		if (popupShown) {
			// In the rate step of the sale panel, back returns to the scope step with the same
			// scope highlighted. Other panels close back to the pointer menu, which stays
			// selected.
			if (subPanel != null && subPanel.mode == 2) {
				subPanel.play(1);
				subPanel.frame = subMenuIndex;

				if (marker1 != null) {
					marker1 = null;
				}
				if (marker2 != null) {
					marker2 = null;
				}
				GameView.popupCode = -1;
				saleIndex = 0;
				System.gc();
			} else {
				pendingPurchase = false;
				if (panel != null) {
					panel = null;
					System.gc();
				}
				clearPopupSprites();
				popupShown = false;
				selecting = true;
				actionTimer = 0;
			}
		}

		if (!selecting && !popupShown) {
			// Once the message has left mode 0, the pending press is dropped, so update cannot
			// also act on it.
			if (oopsPanel != null) {
				if (oopsPanel.mode != 0)
					GameView.actionTicks = 0;
			}
			hideOops();
		}
	}

	/**
	 * Same dismissal as the last block of cancelPlacement, skipped when GameView.checkKey0() is
	 * true.
	 */
	public final void hideOopsIfIdle() {
		if (GameView.checkKey0())
			return;
		if (!selecting && !popupShown) {
			if (oopsPanel != null) {
				if (oopsPanel.mode != 0)
					GameView.actionTicks = 0;
			}
			hideOops();
		}
	}

	/**
	 * Does nothing until a message panel exists. It rewinds the panel and flash to mode 0, so the
	 * next showOops replays their opening. It also ends a running week or sale notice by clearing
	 * its step count and the GameView flag that paintAnim14 or paintAnim15 waits on.
	 */
	private void hideOops() {
		if (oopsPanel != null) {
			GameView.popupCode = -1;
			oopsPanel.play(0);
			oopsPanel.frame = 0;
			if (oopsFlash != null) {
				oopsFlash.play(0);
				oopsFlash.frame = 0;
			}
			atHome = false;
			oopsVisible = false;
			if (anim14Step != 0) {
				anim14Step = 0;
				GameView.weekPassed = false;
			}
			if (anim15Step != 0) {
				anim15Step = 0;
				GameView.salesEnded = false;
			}
		}

	}

	/**
	 * Drops every panel part and message sprite and clears the message code. The panel sprite and
	 * the sale markers are not touched here; callers null them separately.
	 */
	private void clearPopupSprites() { // not for pointer
		if (infoFrame != null) {
			infoFrame = null;
		}
		if (subPanel != null) {
			subPanel = null;
		}

		if (rangeArrow != null) {
			rangeArrow = null;
		}

		for (int i = 0; i < 7; i++) {
			if (saleSprites[i] != null) {
				saleSprites[i] = null;
			}
		}

		if (closeButton != null) {
			closeButton = null;
		}

		if (sideButton != null) {
			sideButton = null;
		}

		if (priceIcon != null) {
			priceIcon = null;
		}

		if (leftWall2 != null) {
			leftWall2 = null;
		}
		if (leftWall4 != null) {
			leftWall4 = null;
		}

		if (rightWall1 != null) {
			rightWall1 = null;
		}
		if (rightWall3 != null) {
			rightWall3 = null;
		}

		if (digitSprite != null) {
			digitSprite = null;
		}

		if (ppIcon != null) {
			ppIcon = null;
		}

		if (incomeIcon != null) {
			incomeIcon = null;
		}

		if (digitSprite2 != null) {
			digitSprite2 = null;
		}

		if (digitSprite3 != null) {
			digitSprite3 = null;
		}

		if (oopsSprite != null) {
			oopsSprite = null;
		}

		if (oopsPanel != null) {
			oopsPanel = null;
		}

		if (oopsFlash != null) {
			oopsFlash = null;
		}

		oopsVisible = false;
		frameCounter = 0;
		GameView.popupCode = -1;
		System.gc();
	}

	/**
	 * Opens the pointer menu over the cursor. It drops any message, loads the menu sprite once and
	 * starts its opening run (mode 0). It also sets targetKind, the entry that paintPointer
	 * switches to afterwards: 1 for empty land, 11 for a building cell and 6 for a shop.
	 */
	private void showPointer() {
		int pos1 = 0;
		int pos2 = 0;

		if (oopsSprite != null) {
			oopsSprite = null;
			oopsPanel = null;
			if (oopsFlash != null) {
				oopsFlash = null;
			}
			frameCounter = 0;
			System.gc();
		}
		if (pointer == null) {
			pointer = AnimatedSprite.load("sys0", "/file/newsprite/");
		}
		// keep the pointer menu inside the screen margins
		if (cursor.getX() >= 25 && cursor.getX() <= canvas.getWidth() - pointer.getWidth() - 25) {
			pos1 = cursor.getX();
		} else {
			// Example: with a canvas 240 wide, a menu 100 wide and the cursor at x 140, the right
			// limit is 240 - 100 - 25 = 115, so the menu goes to x 115.
			if (cursor.getX() < 25) {
				pos1 = 25;
			}
			if (cursor.getX() > canvas.getWidth() - pointer.getWidth() - 25) {
				pos1 = canvas.getWidth() - pointer.getWidth() - 25;
			}
		}
		// Vertically the margin is 50 px, applied the same way.
		if (cursor.getY() >= 50 && cursor.getY() <= canvas.getHeight() - pointer.getHeight() - 50) {
			pos2 = cursor.getY();
		} else {
			if (cursor.getY() < 50) {
				pos2 = 50;
			}
			if (cursor.getY() > canvas.getHeight() - pointer.getHeight() - 50) {
				pos2 = canvas.getHeight() - pointer.getHeight() - 50;
			}
		}
		pointer.setPosition(pos1, pos2);
		pointer.play(0);
		selecting = true;

		if (MapData.tiles[gridY][gridX] == 0) {
			targetKind = 1;
		}
		if (MapData.tiles[gridY][gridX] > 0 || MapData.tiles[gridY][gridX] == -5 || MapData.tiles[gridY][gridX] == -6) {
			targetKind = 11;
		}
		if (MapData.tiles[gridY][gridX] == -1) {
			targetKind = 6;
		}

	}

	/**
	 * which is the distance back from the cursor to the building's first cell: 0, 2 or 4. The slot
	 * comes from that cell's layout value, and the sprite name from the current side and selected
	 * item. A sprite already in the slot is kept.
	 */
	private void loadBuildingSprite(int which) {
		if (buildingSprites[MapData.layout[gridY - which][gridX - which] % 100] == null) {
			buildingSprites[MapData.layout[gridY - which][gridX - which] % 100] = AnimatedSprite.load(
					MapData.buildingSpriteNames[side][selectedItem[side]], "/file/newsprite/");
		}

		if (GameView.animationsOn) {
			if (MapData.overlaySpriteNames[side][selectedItem[side]].equals("") == false) {
				if (buildingOverlays[MapData.layout[gridY - which][gridX - which] % 100] == null) {
					buildingOverlays[MapData.layout[gridY - which][gridX - which] % 100] = AnimatedSprite.load(MapData.overlaySpriteNames[side][selectedItem[side]], "/file/newsprite/");
				}
			}
		}
	}

	/**
	 * which is the signed offset to the first cell: 0, -2 or -4. It frees the slot's sprite, and
	 * the overlay only when animations are on, then lowers the current side's count without going
	 * below 0.
	 */
	private void removeBuilding(int which) {
		if (buildingSprites[MapData.layout[gridY + which][gridX + which] % 100] != null) {
			buildingSprites[MapData.layout[gridY + which][gridX + which] % 100] = null;
		}

		if (GameView.animationsOn) {
			if (buildingOverlays[MapData.layout[gridY + which][gridX + which] % 100] != null) {
				buildingOverlays[MapData.layout[gridY + which][gridX + which] % 100] = null;
			}
		}
		System.gc();

		if (side == 0) {
			if (leftCount > 0) {
				leftCount--;
			}
		} else {
			if (rightCount > 0) {
				rightCount--;
			}
		}
	}

	/**
	 * Shows message number which. The panel is created once per display, centered and 130 px above
	 * the bottom of the game area. The image /images/game/ooops<which>.png is reloaded on every
	 * call and centered in the panel, 10 px right of center. The flash exists only with animations
	 * on.
	 */
	private void showOops(int which) {
		if (oopsPanel == null) {
			oopsPanel = AnimatedSprite.load("sys9", "/file/newsprite/");

			oopsPanel.setPosition((canvas.getWidth() - oopsPanel.getWidth()) / 2,
					TitleCanvas.offsetY + TitleCanvas.gameHeight - 130);
			oopsVisible = true;

		}
		if (oopsSprite != null) {
			oopsSprite = null;
			System.gc();
		}
		if (oopsSprite == null) {
			oopsSprite = loadSprite("/images/game/ooops" + which + ".png");
			oopsSprite.setPosition(
					oopsPanel.getX() + (oopsPanel.getWidth() - oopsSprite.getWidth()) / 2
							+ 10,
					oopsPanel.getY() + (oopsPanel.getHeight() - oopsSprite.getHeight()) / 2);
		}
		if (GameView.animationsOn) {
			if (oopsFlash == null) {
				oopsFlash = AnimatedSprite.load("open4", "/file/newsprite/");

				oopsFlash.setPosition((canvas.getWidth() - oopsFlash.getWidth()) / 2,
						oopsPanel.getY());
			}
		}
	}

	/**
	 * Codes 0 to 15 are drawn; any other code only advances frameCounter. Mode 0 of the panel is
	 * its opening run through frames 0 to 3, after which it loops in mode 1. While visible, the
	 * panel steps every second call and the flash every fourth, and the flash also opens through
	 * frames 0 to 3 first.
	 */
	private void paintOops(Graphics g, int which) {
		if (which >= 0 && which <= 15) {
			if (oopsPanel != null && oopsPanel.mode == 0) {
				if (oopsPanel.frame < 3) {
					oopsPanel.advance();
				} else {
					oopsPanel.play(1);
					oopsPanel.frame = 0;
					oopsVisible = true;
				}
				oopsPanel.paint(g);
			}
			if (oopsVisible) {
				if (frameCounter % 2 == 0) {
					oopsPanel.advance();
				}
				if (oopsFlash != null) {
					if (oopsFlash.mode == 0) {
						if (oopsFlash.frame < 3) {
							if (frameCounter % 4 == 0) {
								oopsFlash.advance();
							}
						} else {
							oopsFlash.play(1);
							oopsFlash.frame = 0;
						}
					} else {
						if (frameCounter % 4 == 0) {
							oopsFlash.advance();
						}
					}
					oopsFlash.paint(g);
				}

				oopsPanel.paint(g);
				oopsSprite.paint(g);
			}
		}

		// Counts calls. update reads it, the pacing above uses it, and clearPopupSprites and
		// showPointer reset it.
		frameCounter++;
	}

	/**
	 * Week notice, message 14. On its first frame it rewinds the message panel so it opens afresh,
	 * then shows and paints it on each call. While anim14Step is non-zero, update turns a press
	 * into hideOops, which clears weekPassed and ends the notice.
	 */
	public final void paintAnim14(Graphics g, int which) {
		if (GameView.checkKey0())
			return;
		if (GameView.weekPassed && !selecting && !popupShown) {
			if (anim14Step == 0) {
				GameView.popupCode = -1;
				if (oopsPanel != null) {
					oopsPanel.play(0);
					oopsPanel.frame = 0;
				}
				if (oopsFlash != null) {
					oopsFlash.play(0);
					oopsFlash.frame = 0;
				}
				atHome = false;
				oopsVisible = false;
			}
			showOops(14);
			paintOops(g, 14);
			anim14Step++;
		}
	}

	/**
	 * Works like paintAnim14 for the sales-ended notice, message 15, cleared through salesEnded;
	 * this one has no checkKey0 test.
	 */
	public final void paintAnim15(Graphics g, int which) {
		if (GameView.salesEnded && !selecting && !popupShown) {
			if (anim15Step == 0) {
				GameView.popupCode = -1;
				if (oopsPanel != null) {
					oopsPanel.play(0);
					oopsPanel.frame = 0;
				}
				if (oopsFlash != null) {
					oopsFlash.play(0);
					oopsFlash.frame = 0;
				}
				atHome = false;
				oopsVisible = false;
			}
			showOops(15);
			paintOops(g, 15);
			anim15Step++;
		}
	}

	/**
	 * Paints the pointer menu unless a message is visible and which is 0 or more. It drives the
	 * opening run: frames 0 to 2 of mode 0 advance every other call, then the menu switches to the
	 * targetKind entry and actionTimer restarts at 0. After that actionTimer counts one per call,
	 * which cancelPlacement and update use as a guard.
	 */
	public final void paintPointer(Graphics g, int which) {
		if (selecting && !popupShown) {
			if (!oopsVisible || which < 0) {
				pointer.paint(g);
			}
			if (pointer.mode == 0) {
				if (pointer.frame <= 2) {
					if (actionTimer % 2 == 0) {
						pointer.advance();
					}
				} else {
					pointer.play(targetKind);
					pointer.frame = 0;
					actionTimer = 0;
				}
			} else {
				if (pointer.mode > 0) {
					if (actionTimer % 2 == 0) {
						pointer.advance();
					}
				}
			}
			actionTimer++;
		}

		if (which >= 0) {
			paintOops(g, which);
		}
	}

	/**
	 * Paints the open panel and its contents and steps their opening animations every other call,
	 * using actionTimer, which it increments once per call. Contents appear only after the panel
	 * reaches mode 1. A visible message with code 0 to 14 hides the panel and most contents; codes
	 * of 15 and up, or no code, leave them drawn.
	 */
	public final void paintPopup(Graphics g) {
		int where = 0;
		if (!selecting && popupShown) {
			if (!oopsVisible || GameView.popupCode < 0 || GameView.popupCode >= 15) {
				panel.paint(g);
			}
			if (panel.mode == 0) {
				if (panel.frame <= 0) {
					if (actionTimer % 2 == 0) {
						panel.advance();
					}
				} else {
					if (actionTimer % 2 == 0) {
						panel.play(1);
						panel.frame = 0;
					}
				}
			}
			if (pointer.mode == 2) {
				if (panel.mode == 1) {
					if (!oopsVisible || GameView.popupCode < 0 || GameView.popupCode >= 15) {
						infoFrame.paint(g);
						priceIcon.paint(g);
					}
					if (infoFrame.frame <= 0) {
						if (infoFrame.mode == 0) {
							if (actionTimer % 2 == 0) {
								infoFrame.advance();
							}
						}
					} else {
						if (actionTimer % 2 == 0) {
							infoFrame.play(1);
							infoFrame.frame = 0;
						}
					}
					if (actionTimer % 2 == 0) {
						priceIcon.advance();
					}
					if (!oopsVisible || GameView.popupCode < 0 || GameView.popupCode >= 15) {
						// Shows the details of the item highlighted for the current side.
						paintPriceInfo(g, selectedItem[side]);
						ppDisplay.draw(g, digitSprite, panel.getX() + 73, panel.getY() + 76,
								0);
					}

				}
			} else if (pointer.mode == 13) {
				if (panel.mode == 1) {
					closeButton.paint(g);
					if (closeButton.frame <= 0) {
						if (closeButton.mode == 0) {
							if (actionTimer % 2 == 0) {
								closeButton.advance();
							}
						}
					} else {
						if (actionTimer % 2 == 0) {
							closeButton.play(1);
							closeButton.frame = 0;
						}
					}
					// The detail panel shows the building under the cursor, found from any of its
					// cells.
					if (MapData.tiles[gridY][gridX] % 100 == -5) {
						where = MapData.tiles[gridY - 2][gridX - 2] % 100;
						paintPriceInfo(g, where);
					} else if (MapData.tiles[gridY][gridX] % 100 == -6) {
						where = MapData.tiles[gridY - 4][gridX - 4] % 100;
						paintPriceInfo(g, where);
					} else {
						where = MapData.tiles[gridY][gridX] % 100;
						paintPriceInfo(g, where);
					}
				}
			} else if (pointer.mode == 14) {
				if (panel.mode == 1) {
					sideButton.paint(g);
					if (sideButton.frame <= 0) {
						if (sideButton.mode == 0) {
							if (actionTimer % 2 == 0) {
								sideButton.advance();
							}
						}
					} else {
						if (actionTimer % 2 == 0) {
							sideButton.play(1);
							sideButton.frame = 0;
						}
					}
					// The frame is menuIndex, which highlights sell (0) or back (1).
					if (sideButton.mode == 1) {
						sideButton.frame = menuIndex;
					}

					if (side == 0) {
						if (MapData.tiles[gridY][gridX] % 100 == -5) {
							where = MapData.tiles[gridY - 2][gridX - 2] % 100;
							leftWall2.setFrame(where);
						} else if (MapData.tiles[gridY][gridX] % 100 == -6) {
							where = MapData.tiles[gridY - 4][gridX - 4] % 100;
							leftWall2.setFrame(where);
						} else {
							where = MapData.tiles[gridY][gridX] % 100;
							leftWall2.setFrame(where);
						}
						leftWall2.paint(g);
					} else {
						if (MapData.tiles[gridY][gridX] % 100 == -5) {
							where = MapData.tiles[gridY - 2][gridX - 2] % 100;
							rightWall1.setFrame(where);
						} else if (MapData.tiles[gridY][gridX] % 100 == -6) {
							where = MapData.tiles[gridY - 4][gridX - 4] % 100;
							rightWall1.setFrame(where);
						} else {
							where = MapData.tiles[gridY][gridX] % 100;
							rightWall1.setFrame(where);
						}
						rightWall1.paint(g);
					}

					// Shows the refund that was set when the panel opened.
					countDisplay.draw(g, digitSprite3, panel.getX() + 125,
							panel.getY() + 88, 0);

				}
			} else if (pointer.mode == 10) {
				if (panel.mode == 1) {
					if (!oopsVisible || GameView.popupCode < 0 || GameView.popupCode >= 15) {
						subPanel.paint(g);
					}
					if (subPanel.frame <= 1) {
						if (subPanel.mode == 0) {
							if (actionTimer % 2 == 0) {
								subPanel.advance();
							}
						}
					} else {
						if (actionTimer % 2 == 0) {
							subPanel.play(1);
							subPanel.frame = 0;
						}
					}

					// Codes 16 and 17 switch subPanel to modes 3 and 4 instead of showing a
					// message. Other codes go through paintOops, which draws only codes 0 to 15.
					if (subPanel.mode == 1) {
						if (GameView.popupCode == 16) {
							subPanel.play(3);
						} else if (GameView.popupCode == 17) {
							subPanel.play(4);
						} else {
							subPanel.frame = subMenuIndex;
							paintOops(g, GameView.popupCode);
						}

					} else if (subPanel.mode == 2) {
						// Rate labels load on first use: index saleIndex (0 to 2) for all shops
						// and saleIndex + 3 (3 to 6) for one shop. Each is right-aligned 18 px
						// inside the panel.
						if (subMenuIndex == 0) {
							if (saleSprites[saleIndex] == null) {
								saleSprites[saleIndex] = loadSprite("/images/game/sale_w"
										+ saleIndex + ".png");
								saleSprites[saleIndex].setPosition(
										panel.getX()
												+ panel.getWidth()
												- saleSprites[saleIndex].getWidth()
												- 18, panel.getY() + 90);
							}
						} else {
							if (saleSprites[saleIndex + 3] == null) {
								saleSprites[saleIndex + 3] = loadSprite("/images/game/sale_w"
										+ (saleIndex + 3) + ".png");
								saleSprites[saleIndex + 3]
										.setPosition(
												panel.getX()
														+ panel.getWidth()
														- saleSprites[saleIndex + 3]
																.getWidth() - 18,
												panel.getY() + 90);
							}
						}
						// The marker frames follow the rate, and the arrow frame follows the
						// scope.
						marker1.setFrame(saleIndex);
						marker2.setFrame(saleIndex);
						rangeArrow.setFrame(subMenuIndex);

						if (!oopsVisible || GameView.popupCode < 0 || GameView.popupCode >= 15) {
							marker1.paint(g);
							marker2.paint(g);
							priceIcon.paint(g);

							rangeArrow.paint(g);

							if (subMenuIndex == 0) {
								saleSprites[saleIndex].paint(g);
							} else {
								saleSprites[saleIndex + 3].paint(g);
							}

							saleDisplay.draw(g, digitSprite3, panel.getX() + 57,
									panel.getY() + 80, 0);
						}

						if (actionTimer % 2 == 0) {
							priceIcon.advance();
						}
					}
				}
			}

			actionTimer++;
		}
	}

	/**
	 * Draws item which for the current side: the side's two framed sprites set to that frame, its
	 * size as a digit at panel +157, the ppRatings and incomeRatings counts as rows of icons 11 px
	 * apart, and its income value. Example: ppRatings 3 puts icons at panel x +98, +109 and +120.
	 */
	private void paintPriceInfo(Graphics g, int which) {
		if (side == 0) {
			leftWall4.setFrame(which);
			leftWall4.paint(g);
			leftWall2.setFrame(which);
			leftWall2.paint(g);
		} else {
			rightWall3.setFrame(which);
			rightWall3.paint(g);
			rightWall1.setFrame(which);
			rightWall1.paint(g);
		}
		digitSprite.setFrame(MapData.sizes[side][which]);
		digitSprite.setPosition(panel.getX() + 157, panel.getY() + 76);
		digitSprite.paint(g);
		for (int i = 0; i < MapData.ppRatings[side][which]; i++) {
			ppIcon.setPosition(panel.getX() + 98 + i * 11, panel.getY() + 88);
			ppIcon.paint(g);
		}
		for (int x = 0; x < MapData.incomeRatings[side][which]; x++) {
			incomeIcon.setPosition(panel.getX() + 97 + x * 11, panel.getY() + 100);
			incomeIcon.paint(g);
		}
		incomeDisplay.draw(g, digitSprite2, panel.getX() + 97, panel.getY() + 113, 1);
	}

	/**
	 * Passes the current GameView.reserve on each call and draws it with the 12-frame numbers
	 * sprite.
	 */
	public final void paintCostDisplay(Graphics g, int x, int y) {
		costDisplay.drawAt(g, numbers, x, y, GameView.reserve);
	}

	/**
	 * Builds an instance without limit tables, sprites or displays, and touches no static field.
	 */
	public BuildingPlacer() {
	}

	/**
	 * Loads a whole image as a one-frame sprite. An IOException becomes a RuntimeException whose
	 * message starts with the path and ends with the exception.
	 */
	public static Sprite loadSprite(String path) {
		try {
			Image image = Image.createImage(path);
			return new Sprite(image);
		} catch (IOException e) {
			throw new RuntimeException(path + "\u9019\u5f35\u767c\u751f\u932f\u8aa4:" + e);
		}
	}

	/**
	 * Cuts the image into columns × rows equal frames by integer division, dropping any remainder.
	 * Example: a strip 120 px wide with 12 columns gives 10 px frames.
	 */
	public static Sprite loadSpriteFrames(String path, int columns, int rows) {
		try {
			Image image = Image.createImage(path);
			return new Sprite(image, image.getWidth() / columns, image.getHeight() / rows);
		} catch (IOException e) {
			throw new RuntimeException(path + "\u9019\u5f35\u767c\u751f\u932f\u8aa4:" + e);
		}
	}

	/**
	 * Public and static, so one cursor serves all instances; each full construction replaces it.
	 */
	public static AnimatedSprite cursor;

	/**
	 * The cursor cell. update checks for a negative gridX before looking up tiles.
	 */
	public static int gridX, gridY;

	/**
	 * stage and step place the cursor along each diagonal and index the limit tables: stage runs 0
	 * to 3 and step 0 to 7.
	 */
	private int stage;
	private int step;
	/**
	 * True when the cursor is on the shop cell tied to the current stage; update recomputes it on
	 * each press.
	 */
	private static boolean atHome;
	/**
	 * True while the pointer menu is open. popupShown is true while a panel is open, and the key
	 * methods branch on the pair.
	 */
	public static boolean selecting;
	private boolean pendingPurchase;
	public static boolean popupShown;
	/**
	 * Calls counted by paintPointer and paintPopup since the last reset; used as a minimum wait
	 * before confirms and cancels.
	 */
	private int actionTimer;
	private short[] selectedItem;
	private short menuIndex, subMenuIndex;
	/**
	 * 0 for areas 1 and 2, 1 for areas 3 and 4; indexes every per-side MapData table.
	 */
	private int side;
	private AnimatedSprite pointer;
	/**
	 * Menu entry last chosen by the select methods, 1 to 15, or 0 when idle. update maps it to
	 * messages and to closing the detail panel.
	 */
	private int state;
	private AnimatedSprite panel, infoFrame, subPanel;
	private AnimatedSprite closeButton, sideButton, priceIcon;
	private Sprite rightWall1, rightWall3;
	/**
	 * Buildings on side 1 and side 0, counted by loadSprites and lowered by removeBuilding; the
	 * sale checks read both.
	 */
	public static int rightCount;
	private Sprite leftWall2, leftWall4;
	public static int leftCount;
	private Sprite marker1, marker2;

	private TitleCanvas canvas;

	/**
	 * Rate index: 0 to 2 for a sale on all shops, 0 to 3 for one shop.
	 */
	private short saleIndex;
	private Sprite rangeArrow;
	private Sprite[] saleSprites;
	/**
	 * First menu entry for the cell under the cursor: 1 for empty land, 6 for a shop, 11 for a
	 * building.
	 */
	private int targetKind;
	private Sprite digitSprite, ppIcon, incomeIcon, digitSprite2, digitSprite3;
	private DigitDisplay ppDisplay, incomeDisplay, countDisplay, costDisplay,
			saleDisplay;
	private Sprite numbers;

	private Sprite oopsSprite;
	private AnimatedSprite oopsPanel, oopsFlash;
	/**
	 * Set when the message panel is created or finishes opening; hideOops and clearPopupSprites
	 * reset it.
	 */
	private boolean oopsVisible;
	private int frameCounter;
	/**
	 * Frame counts of the week and sale notices; non-zero means that notice is on screen.
	 */
	private short anim14Step, anim15Step;

	/**
	 * Building sprites and overlays are indexed by layout slot, sale banners by shop order.
	 */
	public static AnimatedSprite[] buildingSprites;
	public static AnimatedSprite[] saleBanners;
	public static AnimatedSprite[] buildingOverlays;
	/**
	 * Sale start times in whole seconds, GameView.now() / 1000.
	 */
	public static long[] timestamps;

}
