/*
 * Runs the turn-based battle screen: it builds combat units from server lines, lets the player
 * choose a command from a five-slot menu and then a target, sends the chosen command, and plays
 * back the server's action records as movement, frame scripts, floating numbers and text.
 * processMessages passes each inbox line to handleServerLine, which updates units and menu state
 * or replaces Game.currentScreen with a new CombatScreen or a WalkScene. paint runs every frame
 * and also advances the timers (countdown, animTimer, damage, bubble and bar timers) and the
 * queued actions through updateEffects and playAction, so animation speed follows paint calls. Key
 * and pointer input both end in onKey, with taps mapped to keys -6, -7 and 57. The constructor
 * sets the shared grid statics that computePosition reads for a 22 by 26 cell layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Battle screen state shared by input, server-line handling and painting; most fields are public
 * and are also read or reset by the handlers below.
 */
public final class CombatScreen implements Screen {
	/**
	 * Canvas size capped at 240 by 320 in the constructor; used for the grid and for effect
	 * placement.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Pixel origin of the battle grid, centring the 22 by 26 cells on the real canvas.
	 */
	public static int gridOffsetX;
	public static int gridOffsetY;
	/**
	 * Size of one grid cell, derived from the capped screen size.
	 */
	public static int cellWidth;
	public static int cellHeight;
	/**
	 * One row per menu slot; rows with two labels hold the player text first and the pet text
	 * last, and paint shows the last one in pet mode, so single-label rows read the same for both.
	 */
	public String[][] menuLabels = { { "普通攻击", "宠物攻击" }, { "使用技能", "宠物技能" }, { "使用物品" }, { "进入自动战斗" }, { "逃跑" } };
	/**
	 * True while the pet's action is being chosen after the player's; endTurn switches it.
	 */
	public boolean petMode;
	/**
	 * Command text sent in front of the chosen target's id, such as "attack " or "peta ".
	 */
	public String actionPrefix;
	/**
	 * Frames left before the menu reopens after a round; paint counts it down and parks it at -1
	 * once it fires.
	 */
	public byte animTimer;
	/**
	 * Highlighted menu slot from 0 to 4, or -1 while the menu is hidden.
	 */
	public byte menuIndex = -1;
	/**
	 * Set from "<r>ownpet"; endTurn offers a pet turn only when it is above zero, and paint also
	 * compares it with unit ids.
	 */
	public int petCount;
	/**
	 * Unit id read from the "<r>combat" line; op 5 selects the unit with this id and paint gives
	 * that unit the two-bar display.
	 */
	public int targetId;
	/**
	 * Turn timer shown at the bottom, lowered every 10 frames; -1 hides it.
	 */
	public int countdown = 25;
	/**
	 * Target category being picked (see matchesTarget), or -1 when no target is being chosen.
	 */
	public byte pendingOp;
	/**
	 * Menu names from the skill, pet-skill and item lines; null means none is available and a
	 * notice is shown instead.
	 */
	public String skillName;
	public String petSkillName;
	public String itemName;
	/**
	 * Set by "<r>endfight"; stops the end-of-round action from reopening the menu.
	 */
	public boolean fightEnded;
	/**
	 * While true, paint animates and draws health bars for every unit each frame, not just those
	 * whose bars are animating.
	 */
	public boolean needRedraw;
	/**
	 * The first "<r>quake" line is consumed without shaking.
	 */
	public boolean skipQuake = true;
	public Image background;
	public Image autoImage;
	/**
	 * Only carried over to the next CombatScreen on "<r>combat".
	 */
	public int menuWidth;
	public int menuHeight;
	/**
	 * ResourceCache entries in the order "<r>person" lines arrived; that order drives target
	 * cycling.
	 */
	public Vector units;
	/**
	 * Index into units, stored as a byte, so it only addresses the first 128 entries.
	 */
	public byte selectedUnit;
	/**
	 * BattleAction2 records queued by "<r>act" lines; updateEffects plays them each frame and
	 * drops the finished ones.
	 */
	public Vector pendingActions;
	/**
	 * BattleEffect overlays; paint removes each one once its update returns true.
	 */
	public Vector effects;
	/**
	 * Shared list read by the end-of-round action, which sends every entry at an even index.
	 */
	public static Vector effectLog;
	public static boolean ready;

	static {
		// Class setup registers with MultiME and creates the shared effect list;
		// staticClinitSuperClone repeats exactly these steps.
		MultiME.classLoaded("bp");
		effectLog = new Vector(40);
		ready = false;
	}

	/**
	 * Resets world scrolling and shake, sizes the grid, and drops any pending dialog, reply wait
	 * and "<pmg" inbox lines so the battle starts from a quiet state.
	 */
	public CombatScreen() {
		Game.world.viewOffsetX = 0;
		Game.world.viewOffsetY = 0;
		this.screenWidth = Game.canvasWidth;
		this.screenHeight = Game.canvasHeight;
		if (this.screenWidth > 240) {
			this.screenWidth = 240;
		}

		if (this.screenHeight > 320) {
			this.screenHeight = 320;
		}

		// Example: a 360 by 640 canvas is capped to 240 by 320, giving cells of 10 by 12, so the
		// grid spans 220 by 312 and is offset by (360-220)/2 = 70 and (640-312)/2 = 164.
		cellWidth = this.screenWidth / 22;
		cellHeight = this.screenHeight / 26;
		gridOffsetX = (Game.canvasWidth - cellWidth * 22) >> 1;
		gridOffsetY = (Game.canvasHeight - cellHeight * 26) >> 1;
		// -1 in both quake fields means no screen shake.
		Game.quakeAmount = -1;
		Game.quakeMode = -1;
		Game.scrollX = 0;
		Game.scrollY = 0;

		for (int i = 0; i < Game.inbox.size(); ++i) {
			if (((String) Game.inbox.elementAt(i)).startsWith("<pmg")) {
				// Blanked rather than removed so the loop's indices stay valid.
				Game.inbox.setElementAt("", i);
			}
		}

		this.units = new Vector();
		this.pendingActions = new Vector();
		this.effects = new Vector();
		this.pendingOp = -1;
		this.autoImage = Game.loadImage("auto");
		Game.world.dialogQueue.removeAllElements();
		Game.world.waiting = false;
		Game.awaitingReply = false;
		Game.pendingCommand = -1;
	}

	/**
	 * Handles every key and returns -1000 on all paths. Star sends a mode command when no dialog
	 * is open, digits 0, 1, 3 and 7 are forwarded to the server, and 9 toggles auto battle. Other
	 * keys move or confirm the menu, or cycle and confirm the target; both are ignored while auto
	 * battle is on.
	 */
	public final int onKey(int keyCode) {
		if (keyCode == -1000) {
			return -1000;
		} else if (keyCode == Canvas.KEY_STAR) {
			if (Game.world.dialogQueue.size() == 0) {
				Game.sendCommand("\u001cfModeSet");
			}

			return -1000;
		} else {
			// For keys that are not digits this value falls outside 0..9 (for -6 it is -54), so
			// those keys reach the menu and target branches.
			int digit = keyCode - Canvas.KEY_NUM0;
			int gameAction = Game.getGameAction(keyCode);
			// Snapshot of the auto flag taken before any toggle, used to block menu and target
			// input.
			boolean auto = Game.autoBattle;
			if (digit != 1 && digit != 3 && digit != 7 && digit != 0) {
				if (digit == 9) {
					Game.sendCommand("f9");
					// Toggled locally at once; a later "<r>auto" line sets the flag again from the
					// server's side.
					Game.autoBattle = !Game.autoBattle;
					Game.world.showNotice("<msg>正在" + (Game.autoBattle ? "打开" : "关闭") + "自动战斗，请等待");
					if (!Game.autoBattle) {
						this.menuIndex = -1;
						this.needRedraw = false;
					}
				} else if (this.menuIndex >= 0 && !auto) {
					// Left and right wrap around the five slots, so moving left from slot 0 lands
					// on slot 4.
					if (gameAction == Canvas.LEFT) {
						--this.menuIndex;
						if (this.menuIndex < 0) {
							this.menuIndex = 4;
						}
					} else if (gameAction == Canvas.RIGHT) {
						++this.menuIndex;
						if (this.menuIndex > 4) {
							this.menuIndex = 0;
						}
					} else if (gameAction == Canvas.FIRE || keyCode == -6) {
						// In pet mode slot 0 starts target selection with the "peta " prefix
						// against live side-1 units, slots 1 and 2 open menus, and slots 3 and 4
						// send commands; the menu then always closes.
						if (this.petMode) {
							if (this.menuIndex == 0) {
								this.pendingOp = 1;
								this.needRedraw = true;
								this.selectedUnit = 0;
								this.actionPrefix = "peta ";
								this.selectTarget(this.pendingOp, true);
							} else if (this.menuIndex == 2) {
								if (this.itemName == null) {
									Game.world.showMessage("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
								} else if (Game.resolveMenu(this.itemName) != null) {
									Game.world.openMenu(Game.resolveMenu(this.itemName), true);
								} else {
									Game.world.openMenu(this.itemName, true);
								}

								this.menuIndex = -1;
							} else if (this.menuIndex == 1) {
								if (this.petSkillName == null) {
									Game.world.showMessage("<pmg(g:z)>你的宠物还没有学会任何技能。");
								} else if (Game.resolveMenu(this.petSkillName) != null) {
									Game.world.openMenu(Game.resolveMenu(this.petSkillName), true);
								} else {
									Game.world.openMenu(this.petSkillName, true);
								}
							} else if (this.menuIndex == 4) {
								Game.sendCommand("pete");
							} else if (this.menuIndex == 3) {
								Game.sendCommand("~f9");
							}

							this.menuIndex = -1;
						} else if (this.menuIndex == 0) {
							this.pendingOp = 1;
							this.needRedraw = true;
							this.selectedUnit = 0;
							this.actionPrefix = "attack ";
							this.selectTarget(this.pendingOp, true);
							this.menuIndex = -1;
						} else if (this.menuIndex == 2) {
							if (this.itemName == null) {
								Game.world.showMessage("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
							} else {
								Game.world.openMenu(this.itemName, true);
							}

							this.menuIndex = -1;
						} else if (this.menuIndex == 1) {
							if (this.skillName == null) {
								Game.world.showMessage("<pmg(g:z)>你当前没有可用的战斗技能。");
							} else if (Game.resolveMenu(this.skillName) != null) {
								Game.world.openMenu(Game.resolveMenu(this.skillName), true);
							} else {
								Game.world.openMenu(this.skillName, true);
							}

							this.menuIndex = -1;
						} else if (this.menuIndex == 4) {
							// Fleeing counts as the player's action, so endTurn may hand over to
							// the pet.
							Game.sendCommand("escape");
							this.endTurn();
						} else if (this.menuIndex == 3) {
							Game.sendCommand("~f9");
						}

						// "<r>fmenu" is the line handleServerLine answers by reopening the menu at
						// slot 0 and clearing Game.commandStack.
						Game.postMessage("<r>fmenu", 'a');
					}
				} else if (this.pendingOp >= 0 && !auto) {
					if (gameAction != Canvas.FIRE && keyCode != -6) {
						if (gameAction == Canvas.UP) {
							this.selectTarget(this.pendingOp, false);
						} else if (gameAction == Canvas.DOWN) {
							this.selectTarget(this.pendingOp, true);
						} else if (keyCode == -7) {
							this.needRedraw = false;
							this.clearSelection();

							try {
								// Re-queues the top of Game.commandStack so that command line is
								// handled again; if peek throws, the menu is hidden instead.
								Game.inbox.addElement(Game.commandStack.peek());
							} catch (Exception e) {
								this.menuIndex = -1;
							}

							this.actionPrefix = "";
						}
					} else {
						// Sends prefix plus id, for example "attack " and id 12 give "attack 12",
						// then ends selection and hands the turn to endTurn.
						ResourceCache target = (ResourceCache) this.units.elementAt(this.selectedUnit);
						Game.sendCommand(this.actionPrefix + target.id);
						this.clearSelection();
						this.needRedraw = false;
						Game.commandStack.removeAllElements();
						this.endTurn();
					}
				}
			} else {
				Game.sendCommand("\u001cf" + String.valueOf(digit));
			}

			return -1000;
		}
	}

	/**
	 * After the pet acts, pet mode ends and selection stops; after the player acts with a pet
	 * present, pet mode starts with the menu on slot 0; with no pet nothing changes.
	 */
	private void endTurn() {
		if (this.petMode) {
			this.petMode = false;
			this.pendingOp = -1;
		} else if (this.petCount > 0) {
			this.petMode = true;
			this.actionPrefix = null;
			this.menuIndex = 0;
		}
	}

	/**
	 * A non-null point is a tap, checked in order against soft keys, menu slots, units, the auto
	 * banner and Game.handlePointer; a null point checks a held press on a menu slot. Every path
	 * returns null.
	 */
	public final int[] onPointer(int[] point) {
		if (point != null) {
			if (Game.isLeftSoftKey(point)) {
				this.onKey(-6);
				return null;
			}

			if (Game.isRightSoftKey(point)) {
				this.onKey(-7);
				return null;
			}

			if (this.menuIndex != -1) {
				// Slot geometry matches drawSelectMenu: on a 240-wide canvas the bar starts at 34
				// and slots begin at 37, each 34 pixels wide.
				int left = Game.canvasWidth / 2 - 86 + 3;
				int top = Game.canvasHeight * 3 / 4 - 16;

				for (int i = 0; i < 5; ++i) {
					if (Game.hitTest(point, left + i * 34, top, 34, 34)) {
						// The first tap on a slot highlights it and a second tap on the same slot
						// confirms it.
						if (this.menuIndex != i) {
							this.menuIndex = (byte) i;
						} else {
							this.onKey(-6);
						}

						return null;
					}
				}
			}

			if (this.pendingOp >= 0 && !Game.autoBattle) {
				// The layer is not reset for each unit, so a unit without a spriteKey uses the
				// layer found for an earlier unit; "54" serves only when none has been found yet.
				Layer layer = null;

				for (int i = 0; i < this.units.size(); ++i) {
					int category = 10000;
					ResourceCache unit = (ResourceCache) this.units.elementAt(i);
					if (unit.spriteKey != null) {
						layer = ResourceCache.getLayer(unit.spriteKey);
					}

					if (layer == null) {
						layer = ResourceCache.getLayer("54");
					}

					// The hit box is the sprite's size, centred on homeX + 8 and extending up from
					// homeY.
					if (Game.hitTest(point, unit.homeX + 8 - layer.width / 2, unit.homeY - layer.height, layer.width, layer.height)) {
						// Categories match the ops of matchesTarget (0 live own side, 1 live side
						// 1, 5 the target id, 6 dead own side); the first true branch wins and
						// 10000 matches no op.
						if (unit.side == 0 && !unit.dead) {
							category = 0;
						} else if (unit.side == 1 && !unit.dead) {
							category = 1;
						} else if (unit.id == this.targetId) {
							category = 5;
						} else if (unit.side == 0 && unit.dead) {
							category = 6;
						}

						// Tapping another valid unit moves the selection; tapping the selected one
						// confirms it.
						if (category == this.pendingOp) {
							if (this.selectedUnit != i) {
								((ResourceCache) this.units.elementAt(this.selectedUnit)).selected = false;
								this.selectedUnit = (byte) i;
								unit.selected = true;
							} else {
								this.onKey(-6);
							}

							return null;
						}
					}
				}
			}

			// The auto-battle banner is 104 by 13 at the top; tapping it acts like key 57, the 9
			// key, which toggles auto battle.
			if (Game.autoBattle && Game.hitTest(point, Game.canvasWidth / 2 - 52, Game.fontHeight, 104, 13)) {
				this.onKey(57);
				return null;
			}

			if (Game.handlePointer(this)) {
				return null;
			}
		} else if (Game.pressedPoint != null && this.menuIndex != -1) {
			int left = Game.canvasWidth / 2 - 86 + 3;
			int top = Game.canvasHeight * 3 / 4 - 16;

			for (int i = 0; i < 5; ++i) {
				if (Game.hitTest(Game.pressedPoint, left + i * 34, top, 34, 34) && Game.pressFrames > 7) {
					this.onKey(-6);
					Game.pressedPoint = null;
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Lines handled with result 0 stay and the index moves on; any other result removes the line
	 * without moving the index, except -2, which leaves it. A negative result stops the walk and
	 * is returned. Example: ["<r>fight", "x", "<r>walk"] removes the first, keeps "x", then
	 * returns -2 with ["x", "<r>walk"] left.
	 */
	public final byte processMessages(Vector messages) {
		int index = 0;

		while (index < messages.size()) {
			Object message = messages.elementAt(index);
			byte result = 0;
			// Array elements are never handled and stay in the vector.
			if (!message.getClass().isArray()) {
				result = this.handleServerLine((String) message);
			}

			if (result != 0) {
				if (messages.size() > index && result != -2) {
					messages.removeElementAt(index);
				}

				if (result < 0) {
					return result;
				}
			} else {
				++index;
			}
		}

		return 0;
	}

	/**
	 * Draws one battle frame: background, units, action playback, overlays, damage numbers, health
	 * bars, menu label, speech bubbles, then either the auto banner or the timer, menu and soft
	 * keys.
	 */
	public final void paint(Graphics g) {
		try {
			g.setColor(0);
			g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
			// The round-end timer only runs with auto battle off; reaching 0 reopens the menu,
			// restarts the countdown and parks the timer at -1 so it fires once.
			if (this.animTimer > 0 && !Game.autoBattle) {
				--this.animTimer;
				if (this.animTimer == 0) {
					this.menuIndex = 0;
					this.countdown = 25;
					this.needRedraw = true;
					this.animTimer = -1;
				}
			}

			g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
			g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawUnits(g, this.units);
			g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);

			// Units hidden by '%' or '!' in a frame script stay hidden only for the drawUnits pass
			// that follows; updateEffects below can hide them again for the next frame.
			for (int i = 0; i < this.units.size(); ++i) {
				ResourceCache unit = (ResourceCache) this.units.elementAt(i);
				unit.visible = true;
			}

			// Actions are played before the overlay loop, so overlays they add this frame are
			// drawn this frame.
			this.updateEffects(g);

			// Walks backwards so removing an element does not skip the next one.
			for (int i = this.effects.size() - 1; i >= 0; --i) {
				BattleEffect effect;
				if ((effect = (BattleEffect) this.effects.elementAt(i)).update(g, Game.frameCount)) {
					this.effects.removeElementAt(i);
				}
			}

			for (int i = 0; i < this.units.size(); ++i) {
				ResourceCache unit;
				int barX = (unit = (ResourceCache) this.units.elementAt(i)).x;
				int barY = unit.y;
				// The total is drawn at damageY plus the timer, so as the timer falls from 15 it
				// rises one pixel per frame; once the timer reaches 0 the total resets for the
				// next hits.
				if (unit.damageTimer > 0) {
					drawDamage(g, unit.damageX, unit.damageY + unit.damageTimer, (unit.damageTotal > 0 ? "+" : "") + unit.damageTotal);
					unit.damageTimer--;
				} else {
					unit.damageTotal = 0;
				}

				// shownHp moves toward hp by barStep each frame, then holds for barHold frames
				// before animation stops. Example: shownHp 40, hp 80, step 10 reaches 80 in four
				// frames, then holds four more.
				if (this.needRedraw || unit.barAnimating) {
					if (unit.barRising) {
						if (unit.shownHp < unit.hp) {
							unit.shownHp += unit.barStep;
						} else if (unit.barHold > 0) {
							--unit.barHold;
						} else {
							unit.barAnimating = false;
						}
					} else if (unit.shownHp > unit.hp) {
						unit.shownHp -= unit.barStep;
					} else if (unit.barHold > 0) {
						--unit.barHold;
					} else {
						unit.barAnimating = false;
					}

					if (!unit.dead) {
						// A bar is drawn when displayOptions[2] is set, or the unit is selected,
						// animating, or has the id of targetId or petCount.
						if (!Game.displayOptions[2] && unit.selected || Game.displayOptions[2] || unit.barAnimating || unit.id == this.targetId || unit.id == this.petCount) {
							// Bars are 20 pixels wide and filled to (hp + 4) / 5, so hp 37 fills 8
							// pixels and hp from 96 to 100 fills the whole frame.
							if (unit.id != this.targetId && unit.id != this.petCount) {
								g.setColor(0);
								g.drawRect(barX - 1, barY - 1, 21, 4);
								g.setColor(6625330);
								g.fillRect(barX, barY, 20, 3);
								g.setColor(unit.barRising ? 16751923 : 16121944);
								g.fillRect(barX, barY, (unit.shownHp + 4) / 5, 3);
								// When falling, shownHp is drawn first and the real hp on top in
								// another colour, so the lost part trails behind; when rising,
								// only the growing shownHp is drawn.
								if (!unit.barRising) {
									g.setColor(16751923);
									g.fillRect(barX, barY, (unit.hp + 4) / 5, 3);
								}
							} else {
								// own units also show a mana bar below the health bar
								g.setColor(0);
								g.drawRect(barX - 1, barY - 1, 21, 3);
								g.setColor(6625330);
								g.fillRect(barX, barY, 20, 2);
								g.setColor(unit.barRising ? 16751923 : 16121944);
								g.fillRect(barX, barY, (unit.shownHp + 4) / 5, 2);
								if (!unit.barRising) {
									g.setColor(16751923);
									g.fillRect(barX, barY, (unit.hp + 4) / 5, 2);
								}

								g.setColor(0);
								g.drawRect(barX - 1, barY + 2, 21, 3);
								g.setColor(4871423);
								g.fillRect(barX, barY + 3, 20, 2);
								g.setColor(2817023);
								g.fillRect(barX, barY + 3, (unit.mp + 4) / 5, 2);
							}
						}
					}
				}
			}

			// The label is drawn twice, one pixel apart, to give it a shadow.
			if (this.menuIndex >= 0) {
				int labelIndex = 0;
				if (this.petMode) {
					labelIndex = this.menuLabels[this.menuIndex].length - 1;
				}

				g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
				g.setColor(0);
				g.drawString(this.menuLabels[this.menuIndex][labelIndex], Game.canvasWidth >> 1, Game.canvasHeight / 4, Graphics.TOP | Graphics.HCENTER);
				g.setColor(16777215);
				g.drawString(this.menuLabels[this.menuIndex][labelIndex], (Game.canvasWidth >> 1) - 1, Game.canvasHeight / 4 - 1, Graphics.TOP | Graphics.HCENTER);
			}

			// Bubbles come from "<r>emotion" lines and last bubbleTimer frames; a bubbleX above -1
			// pins the bubble, and its left edge is kept between 5 and the canvas width minus the
			// bubble width minus 9.
			for (int i = 0; i < this.units.size(); ++i) {
				ResourceCache unit;
				int bubbleBottom = (unit = (ResourceCache) this.units.elementAt(i)).y - 16;
				if (unit.bubbleLines == null || unit.bubbleTimer <= 0) {
					unit.bubbleLines = null;
				} else {
					int bubbleWidth = unit.bubbleLines[0].width;
					int bubbleLeft = unit.x - bubbleWidth / 2 + 8;
					if (unit.bubbleX > -1) {
						bubbleLeft = unit.bubbleX;
						bubbleBottom = unit.bubbleY;
					}

					if (bubbleLeft < 5) {
						bubbleLeft = 5;
					}

					if (bubbleLeft > Game.canvasWidth - bubbleWidth - 9) {
						bubbleLeft = Game.canvasWidth - bubbleWidth - 9;
					}

					--unit.bubbleTimer;
					g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
					// A second line makes the bubble two font rows plus padding tall; otherwise
					// the first line's own height is used.
					int bubbleHeight = unit.bubbleLines[1] == null ? unit.bubbleLines[0].height : (Game.fontHeight + 4) * 2;
					g.setColor(16777215);
					g.fillRoundRect(bubbleLeft - 4, bubbleBottom - unit.spriteHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
					g.setColor(0);
					g.drawRoundRect(bubbleLeft - 4, bubbleBottom - unit.spriteHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
					int lineOffset = 0;

					for (int line = 0; line < 2 && unit.bubbleLines[line] != null; ++line) {
						unit.bubbleLines[line].draw(g, 16777215, bubbleLeft, bubbleBottom - unit.spriteHeight - 0 - bubbleHeight + lineOffset, false);
						lineOffset += unit.bubbleLines[line].height;
					}

					int tailX;
					// The tail follows the unit but stays at least 20 pixels inside each bubble
					// edge.
					if ((tailX = unit.x + 8) < bubbleLeft + 20) {
						tailX = bubbleLeft + 20;
					} else if (tailX > bubbleLeft + bubbleWidth - 20) {
						tailX = bubbleLeft + bubbleWidth - 20;
					}

					Image tail;
					if ((tail = Game.getImage("sa")) != null) {
						g.drawImage(tail, tailX, bubbleBottom - unit.spriteHeight - 0, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}

			if (Game.autoBattle) {
				g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
				g.drawImage(this.autoImage, Game.canvasWidth / 2 - 52, Game.fontHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				if (this.countdown >= 0) {
					g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
					// The timer icon cycles through icons 36 to 39 with the frame count.
					Game.toolkit.drawIcon(g, Game.canvasWidth / 2 - 17, Game.canvasHeight - 16, 36 + Game.frameCount % 4, false);
					Game.toolkit.drawNumber(g, Game.canvasWidth / 2, Game.canvasHeight - 13, String.valueOf(this.countdown), 0, -1);
					// Dropping from 25 to below 0 takes 26 decrements, about 260 frames; then
					// target picking is cancelled.
					if (Game.frameCount % 10 == 0) {
						--this.countdown;
					}

					if (this.countdown < 0) {
						this.clearSelection();
					}
				}

				// The menu bar is drawn in every non-auto frame while a slot is highlighted.
				if (this.menuIndex >= 0 && this.menuIndex <= 4) {
					drawSelectMenu(g, (Game.canvasWidth - 172) / 2, Game.canvasHeight * 3 / 4 - 16, this.menuIndex);
					Game.leftSoftKeyWidth = 34;
					Game.toolkit.drawSoftKeys(g, "确定", null, false);
					if (this.petMode) {
						Game.drawText(g, 0, 0, "选择宠物的动作", 16777215, Graphics.TOP | Graphics.LEFT);
					}
				}

				// While a target is being picked, both soft keys are shown for confirm and back.
				if (this.pendingOp >= 0) {
					Game.leftSoftKeyWidth = 34;
					Game.rightSoftKeyWidth = 35;
					Game.toolkit.drawSoftKeys(g, "确定", "返回", false);
				}

				if (this.pendingOp == 1 || this.pendingOp == 3) {
					Game.drawText(g, 0, 0, "请选择目标", 16777215, Graphics.TOP | Graphics.LEFT);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Plays every queued action once, then removes those that returned a nonzero result, walking
	 * backwards so indices stay valid; the count is taken first, so actions added during playback
	 * wait for the next frame.
	 */
	private void updateEffects(Graphics g) {
		int count = this.pendingActions.size();
		byte[] results = new byte[count];

		int i;
		for (i = 0; i < count; ++i) {
			results[i] = this.playAction(g, (BattleAction2) this.pendingActions.elementAt(i));
		}

		for (i = count - 1; i >= 0; --i) {
			if (results[i] != 0) {
				this.pendingActions.removeElementAt(i);
			}
		}

	}

	/**
	 * Draws the menu bar and the highlighted slot from the "fmenu" sheet. The highlight frame sits
	 * 178 pixels to the right in the sheet, and each slot's icon sits 47 rows down and 20 pixels
	 * per slot across; clips select these parts before the cursor is drawn.
	 */
	private static void drawSelectMenu(Graphics g, int x, int y, int selected) {
		Image menuImage = Game.getImage("fmenu");
		g.setClip(x, y + 1, 172, 30);
		g.drawImage(Game.getImage("tou7"), x, y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(menuImage, x, y, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < 5; ++i) {
			if (i == selected) {
				g.setClip(x - 2 + i * 34, y - 3, 40, 40);
				g.drawImage(menuImage, x - 2 + 3 + i * 34 - 178, y + 1 - 3, Graphics.TOP | Graphics.LEFT);
				g.setClip(x + 9 + i * 34, y + 6, 20, 20);
				g.drawImage(menuImage, x + 9 + i * 34 - i * 20, y + 5 - 47, Graphics.TOP | Graphics.LEFT);
				Game.toolkit.drawMenuCursor(g, x + 19 + i * 34, y - 17, selected);
			}
		}

		g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
	}

	/**
	 * Dispatches one server line by prefix and returns 1 when it is handled, 0 when it is not
	 * recognised (or names an unknown unit), and -2 after replacing the current screen. The checks
	 * run in order, so a line matching an earlier prefix never reaches a later one.
	 */
	private byte handleServerLine(String line) {
		// An action record closes the menu and hides the timer; its frames are counted from the
		// current frame.
		if (line.startsWith("<r>act")) {
			this.needRedraw = false;
			Game.pendingCommand = -1;
			this.menuIndex = -1;
			this.countdown = -1;
			BattleAction2 entry = new BattleAction2();
			entry.parse(line, Game.frameCount);
			this.pendingActions.addElement(entry);
			if (this.pendingOp != -1) {
				this.clearSelection();
			}

			return 1;
		} else if (line.equals("<r>fight")) {
			this.countdown = 25;
			if (!Game.autoBattle) {
				this.menuIndex = 0;
				this.needRedraw = true;
			}

			return 1;
		} else if (line.startsWith("<r>combat")) {
			CombatScreen next;
			(next = new CombatScreen()).background = this.background;
			next.menuWidth = this.menuWidth;
			next.menuHeight = this.menuHeight;
			Game.world.activeMenu = null;
			next.targetId = (short) Integer.parseInt(line.substring(10));
			Game.currentScreen = next;
			Game.world.dialogQueue.removeAllElements();
			return -2;
		} else {
			if (line.startsWith("<r>fmenu")) {
				if (!Game.autoBattle) {
					this.menuIndex = 0;
					this.needRedraw = true;
				}

				Game.commandStack.removeAllElements();
				return 1;
			} else {
				// Any "<r>cnt" line clears the wait for a reply.
				if (line.startsWith("<r>cnt")) {
					Game.awaitingReply = false;
					Game.pendingCommand = -1;
					return 1;
				}

				// Index 9 holds the op digit and the command starts at index 11; "<r>select1
				// attack" gives op 1 and the prefix "attack ".
				if (line.startsWith("<r>select")) {
					this.pendingOp = (byte) (line.charAt(9) - 48);
					// Ops 2 and 3 send the command at once without a target; op 7 sends it against
					// the first unit in the list; other ops start target picking.
					if (this.pendingOp != 2 && this.pendingOp != 3) {
						if (this.pendingOp == 7) {
							this.actionPrefix = line.substring(11) + " ";
							this.needRedraw = true;
							this.selectedUnit = 0;
							ResourceCache target = (ResourceCache) this.units.elementAt(this.selectedUnit);
							Game.sendCommand(this.actionPrefix + target.id);
							this.clearSelection();
							this.needRedraw = false;
							Game.commandStack.removeAllElements();
							this.endTurn();
						} else {
							this.actionPrefix = line.substring(11) + " ";
							this.needRedraw = true;
							this.selectedUnit = 0;
							// When no unit matches, the menu reopens and a notice is queued in the
							// inbox.
							if (this.selectTarget(this.pendingOp, true) == null) {
								this.menuIndex = 0;
								this.actionPrefix = null;
								Game.inbox.addElement("<pmg>没有合适的对象");
							}
						}
					} else {
						Game.sendCommand(line.substring(11));
						this.pendingOp = -1;
						this.endTurn();
					}

					return 1;
				}

				// "<r>step " is 8 characters; the unit moves 16 pixels from home, to the right for
				// facing 1 and to the left for facing 0.
				if (line.startsWith("<r>step")) {
					ResourceCache unit;
					if ((unit = this.findUnit(Integer.parseInt(line.substring(8)))) != null) {
						unit.x = unit.homeX + 16 * (unit.facing * 2 - 1);
					}

					return 1;
				}

				// Fields after "<r>lm " are id, hp and mp separated by commas.
				if (line.startsWith("<r>lm")) {
					Game.toolkit.split(line, 6, ",");
					ResourceCache unit;
					if ((unit = this.findUnit(Integer.parseInt(Game.toolkit.nextToken()))) != null) {
						unit.hp = Integer.parseInt(Game.toolkit.nextToken());
						unit.mp = Integer.parseInt(Game.toolkit.nextToken());
					}

					return 1;
				}

				// The character after "<r>auto " is the flag; '1' turns auto battle on and ends
				// any menu or target choice.
				if (line.startsWith("<r>auto")) {
					if (line.charAt(8) == '1') {
						Game.autoBattle = true;
						Game.world.pushNotice("<msg>开始自动战斗");
						this.menuIndex = -1;
						this.pendingOp = -1;
						this.clearSelection();
					} else {
						Game.autoBattle = false;
						Game.world.pushNotice("<msg>自动战斗已经关闭");
					}

					return 1;
				}

				// Leaving battle swaps in a WalkScene and returns -2 so processMessages stops.
				if (line.startsWith("<r>walk") || line.startsWith("<r>follow")) {
					Game.currentScreen = new WalkScene();
					System.gc();
					return -2;
				}

				if (line.startsWith("<r>person")) {
					this.units.addElement(this.parseUnit(line));
					return 1;
				}

				// "<r>skill " is 9 characters, so a shorter line carries no skill name.
				if (line.startsWith("<r>skill")) {
					if (line.length() < 10) {
						this.skillName = null;
					} else {
						this.skillName = line.substring(9);
					}

					return 1;
				}

				// "<r>item " is 8 characters, so a shorter line carries no item name.
				if (line.startsWith("<r>item")) {
					if (line.length() < 9) {
						this.itemName = null;
					} else {
						this.itemName = line.substring(8);
					}

					return 1;
				}

				// The count is read from index 9, straight after "<r>ownpet", and must parse as an
				// int.
				if (line.startsWith("<r>ownpet")) {
					this.petCount = Integer.parseInt(line.substring(9));
					return 1;
				}

				if (line.startsWith("<r>peti")) {
					if (line.length() >= 8) {
						line.substring(7);
					}

					return 1;
				}

				// "<r>pets" is 7 characters; anything after it is the pet-skill menu name.
				if (line.startsWith("<r>pets")) {
					if (line.length() < 8) {
						this.petSkillName = null;
					} else {
						this.petSkillName = line.substring(7);
					}

					return 1;
				}

				if (line.startsWith("<r>endfight")) {
					this.fightEnded = true;
					return 1;
				}

				// After the first one, the fields after "<r>quake " set the shake mode and amount.
				if (line.startsWith("<r>quake")) {
					if (this.skipQuake) {
						this.skipQuake = false;
						return 1;
					}

					Game.toolkit.split(line, 9, ",");
					Game.quakeMode = Integer.parseInt(Game.toolkit.nextToken());
					Game.quakeAmount = Integer.parseInt(Game.toolkit.nextToken());
					return 1;
				}

				// Moves the unit's home to a grid cell and reads an optional idle action; if that
				// field does not parse, the idle action is 11 for side 0 and 10 for any other
				// side.
				if (line.startsWith("<r>dXYZ")) {
					Game.toolkit.split(line, 8, ",");
					ResourceCache unit = this.findUnit(Integer.parseInt(Game.toolkit.nextToken()));
					int gridX = Integer.parseInt(Game.toolkit.nextToken());
					int gridY = Integer.parseInt(Game.toolkit.nextToken());
					if (unit != null) {
						unit.homeX = computePosition(gridX, gridY)[0];
						unit.homeY = computePosition(gridX, gridY)[1];
					}

					try {
						unit.idleAction = Integer.parseInt(Game.toolkit.nextToken());
					} catch (NumberFormatException e) {
						unit.idleAction = unit.side == 0 ? 11 : 10;
					}

					return 1;
				}

				// Fields after "<r>emotion " are id, frames to show, text and a flag; an unknown
				// id returns 0, leaving the line queued. The flag "n" pins the bubble to where the
				// unit stands now.
				if (line.startsWith("<r>emotion")) {
					Game.toolkit.split(line, 11, ",");
					ResourceCache unit;
					if ((unit = this.findUnit(Integer.parseInt(Game.toolkit.nextToken()))) == null) {
						return 0;
					} else {
						unit.bubbleTimer = Integer.parseInt(Game.toolkit.nextToken());
						unit.setBubbleText(Game.toolkit.nextToken());
						if ("n".equals(Game.toolkit.nextToken())) {
							unit.bubbleX = unit.x - unit.bubbleLines[0].width / 2 + 8;
							unit.bubbleY = unit.y - 16;
						}

						return 1;
					}
				}
			}

			return 0;
		}
	}

	/**
	 * Builds a unit from a "<r>person" line: the side digit sits at index 10, the facing digit at
	 * index 12, and the comma-separated fields from index 15 are name, sprite code, id, hp, mp,
	 * dead flag, x and y.
	 */
	private ResourceCache parseUnit(String line) {
		ResourceCache unit;
		(unit = new ResourceCache()).visible = true;
		Game.toolkit.split(line, 15, ",");
		String name = Game.toolkit.nextToken();
		int spriteCode = Integer.parseInt(Game.toolkit.nextToken());
		// The tens part is the sprite key and a last digit from 1 to 9 adds the letter 'a' to 'i';
		// 230 gives "23" and 232 gives "23b".
		if (spriteCode % 10 == 0) {
			unit.spriteKey = "" + spriteCode / 10;
		} else {
			unit.spriteKey = "" + spriteCode / 10 + (char) (spriteCode % 10 - 1 + 97);
		}

		unit.id = (short) Integer.parseInt(Game.toolkit.nextToken());
		unit.hp = Integer.parseInt(Game.toolkit.nextToken());
		unit.shownHp = unit.hp;
		unit.mp = Integer.parseInt(Game.toolkit.nextToken());
		unit.dead = "1".equals(Game.toolkit.nextToken());
		boolean positioned = false;
		String xText = Game.toolkit.nextToken();
		String yText = Game.toolkit.nextToken();
		// Empty or "0" coordinates leave the default; only a y value marks the unit as placed.
		if (xText != null && !"".equals(xText) && !"0".equals(xText)) {
			unit.homeX = Integer.parseInt(xText);
		}

		if (yText != null && !"".equals(yText) && !"0".equals(yText)) {
			unit.homeY = Integer.parseInt(yText);
			positioned = true;
		}

		unit.setName(name, 1000);
		// A leading ':' is dropped from the shown name.
		if (unit.names[0].startsWith(":")) {
			unit.names[0] = unit.names[0].substring(1);
		}

		unit.facing = (byte) (line.charAt(12) - 48);
		// Placed units get a side, an idle pose (10 for facing 0, 11 otherwise), their sprite size
		// and a pixel home. Example: cell (3, 5) on a 240 by 320 canvas is centred at (45, 70); a
		// 32 by 48 sprite then gives x 45 + 16 - 8 = 53 and y 70 + 24 = 94.
		if (positioned) {
			if (line.charAt(10) == '0') {
				unit.side = 0;
			} else {
				unit.side = 1;
			}

			if (unit.facing == 0) {
				unit.action = 10;
			} else {
				unit.action = 11;
			}

			unit.idleAction = unit.action;
			Layer layer;
			if ((layer = ResourceCache.getLayer(unit.spriteKey)) != null) {
				unit.spriteWidth = layer.width;
				unit.spriteHeight = layer.height;
			} else {
				unit.spriteWidth = 0;
				unit.spriteHeight = 0;
			}

			unit.x = computePosition(unit.homeX, unit.homeY)[0] + unit.spriteWidth / 2 - 8;
			unit.y = computePosition(unit.homeX, unit.homeY)[1] + (unit.spriteHeight + 1) / 2;
			unit.homeX = unit.x;
			unit.homeY = unit.y;
		}

		return unit;
	}

	/**
	 * Draws each visible unit: its name when displayOptions[0] is set, its sprite, a death icon, a
	 * side marker and repeated name when selected, and a head icon when displayOptions[1] is set.
	 * A unit whose sprite layer is missing gets only its name.
	 */
	private static void drawUnits(Graphics g, Vector unitList) {
		for (int i = 0; i < unitList.size(); ++i) {
			ResourceCache unit;
			int drawX = (unit = (ResourceCache) unitList.elementAt(i)).x;
			int drawY = unit.y;
			if (unit.visible) {
				String name = unit.names[0];
				if (Game.displayOptions[0]) {
					g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
					g.setColor(0);
					g.drawString(name, drawX + 8 + 1, unit.y - unit.spriteHeight - Game.fontHeight + 1, Graphics.TOP | Graphics.HCENTER);
					g.setColor(unit.nameColors[0]);
					g.drawString(name, drawX + 8, unit.y - unit.spriteHeight - Game.fontHeight, Graphics.TOP | Graphics.HCENTER);
				} else {
					name = null;
				}

				Layer layer = null;
				if (unit.spriteKey != null) {
					layer = ResourceCache.getLayer(unit.spriteKey);
				}

				if (layer == null) {
					continue;
				}

				layer.drawUnit(g, unit, drawX, drawY, Game.frameCount);
				if (unit.dead) {
					Game.toolkit.drawIcon(g, drawX, drawY - 16, 32, false);
				}

				// The marker sits 20 pixels toward the side the unit faces.
				if (unit.facing == 1) {
					drawX += 20;
				} else {
					drawX -= 20;
				}

				int markerY = drawY - unit.spriteHeight / 2;
				g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
				if (unit.selected) {
					markerY -= 2;
					if (unit.side == 0) {
						if (unit.facing == 1) {
							Game.toolkit.drawIcon(g, drawX + 10, markerY, 40, false);
						} else {
							Game.toolkit.drawIcon(g, drawX + 10, markerY, 41, false);
						}
					} else if (unit.facing == 0) {
						Game.toolkit.drawIcon(g, drawX, markerY, 41, false);
					} else {
						Game.toolkit.drawIcon(g, drawX, markerY, 40, false);
					}
				}

				if (unit.selected) {
					int nameX = unit.x + 8;
					int nameY = unit.y - unit.spriteHeight - Game.fontHeight;
					Game.drawText(g, nameX + 1, nameY + 1, unit.names[0], 0, Graphics.TOP | Graphics.HCENTER);
					Game.drawText(g, nameX, nameY, unit.names[0], unit.nameColors[0], Graphics.TOP | Graphics.HCENTER);
				}

				// The head icon sits above the sprite, raised one more font row when a name is
				// drawn.
				if (Game.displayOptions[1] && unit.headIcon != null) {
					int iconY = unit.y - unit.spriteHeight;
					if (name != null && !"".equals(name)) {
						iconY -= Game.fontHeight;
					}

					Layer iconLayer;
					if ((iconLayer = ResourceCache.getLayer(unit.headIcon)) != null) {
						iconLayer.drawEffect(g, unit.x, iconY, 0, Game.frameCount);
					}
				}
			}
		}

	}

	/**
	 * Clears every selection, then scans from just past selectedUnit in the chosen direction and
	 * wraps around to include the current index last. Example: with five units, selection 3 and
	 * matches at 1 and 3, a forward scan checks 4, then 0 and 1, and picks 1. Returns null with no
	 * change when nothing matches or op is 7.
	 */
	private ResourceCache selectTarget(int op, boolean forward) {
		if (op == 7) {
			return null;
		} else {
			int count = this.units.size();

			int i;
			for (i = 0; i < count; ++i) {
				ResourceCache unit = (ResourceCache) this.units.elementAt(i);
				unit.selected = false;
			}

			if (forward) {
				for (i = this.selectedUnit + 1; i < count; ++i) {
					ResourceCache unit = (ResourceCache) this.units.elementAt(i);
					if (this.matchesTarget(op, unit)) {
						this.selectedUnit = (byte) i;
						unit.selected = true;
						return unit;
					}
				}

				for (i = 0; i <= this.selectedUnit; ++i) {
					ResourceCache unit = (ResourceCache) this.units.elementAt(i);
					if (this.matchesTarget(op, unit)) {
						this.selectedUnit = (byte) i;
						unit.selected = true;
						return unit;
					}
				}
			} else {
				for (i = this.selectedUnit - 1; i >= 0; --i) {
					ResourceCache unit = (ResourceCache) this.units.elementAt(i);
					if (this.matchesTarget(op, unit)) {
						this.selectedUnit = (byte) i;
						unit.selected = true;
						return unit;
					}
				}

				for (i = count - 1; i >= this.selectedUnit; --i) {
					ResourceCache unit = (ResourceCache) this.units.elementAt(i);
					if (this.matchesTarget(op, unit)) {
						this.selectedUnit = (byte) i;
						unit.selected = true;
						return unit;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Op 0 accepts any side-0 unit, dead or alive; op 1 accepts live side-1 units; op 5 accepts
	 * the unit with targetId; op 6 accepts dead side-0 units; any other op accepts none.
	 */
	private boolean matchesTarget(int op, ResourceCache unit) {
		if (op == 0) {
			if (unit.side == 0) {
				return true;
			}
		} else if (op == 1) {
			if (unit.side == 1 && !unit.dead) {
				return true;
			}
		} else if (op == 5) {
			if (unit.id == this.targetId) {
				return true;
			}
		} else if (op == 6) {
			if (unit.side == 0 && unit.dead) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Plays one frame of a queued action once Game.frameCount reaches its start. It returns 0 to
	 * keep the action, 1 when it is finished and 2 at the end of a round; unknown types return 0
	 * and stay queued. For types '0', '2' and 'y', targetId carries the unit's new hp.
	 */
	private byte playAction(Graphics g, BattleAction2 entry) {
		if (Game.frameCount >= entry.startFrame) {
			int elapsed = Game.frameCount - entry.startFrame;
			if (entry.type == '0') {
				ResourceCache unit;
				(unit = this.findUnit(entry.actorId)).hp = entry.targetId;
				// During the first two frames the unit is pushed 8 pixels per frame away from the
				// way it faces.
				if (elapsed < 2) {
					if (unit.facing == 1) {
						unit.x -= 8;
					} else {
						unit.x += 8;
					}
				}

				// Each add method nulls the text it uses, so overlays are created only once even
				// though this runs every frame.
				if (entry.damageText != null) {
					this.addNumberEffect(unit, entry);
				}

				if (entry.statusText != null) {
					this.addTextEffect(unit, entry);
				}

				if (entry.message != null) {
					this.addBubbleEffect(unit, entry);
				}

				if (elapsed >= 4) {
					unit.x = unit.homeX + (unit.facing * 2 - 1) * 16;
					unit.y = unit.homeY;
				}

				if (entry.script != null) {
					if (this.playTextEffect(g, entry, unit.x, unit.y, unit.x, unit.y, entry.startFrame, Game.frameCount) > 0) {
						return 1;
					}
				} else if (elapsed >= 2) {
					return 1;
				}
			} else if (entry.type == '1') {
				ResourceCache attacker = this.findUnit(entry.actorId);
				ResourceCache target = this.findUnit(entry.targetId);
				// The attacker closes a quarter of the remaining gap each frame for four frames,
				// then stands 4 pixels short of the target on its own side. Example: a 100-pixel
				// gap shrinks by 25, 18, 14 and 10.
				if (elapsed < 4) {
					attacker.x += (target.x - attacker.x) / 4;
					attacker.y += (target.y - attacker.y) / 4;
				} else {
					if (attacker.side == 0) {
						attacker.x = target.x - 4;
					} else {
						attacker.x = target.x + 4;
					}

					attacker.y = target.y;
				}

				if (entry.message != null) {
					this.addBannerEffect(attacker, entry);
				}

				// Afterwards the attacker waits 16 pixels from home (right for side 0, left for
				// side 1) and the action ends.
				if (elapsed > 4) {
					attacker.x = attacker.homeX + (attacker.side * -2 + 1) * 16;
					attacker.y = attacker.homeY;
					return 1;
				}
			} else if (entry.type == '2') {
				ResourceCache unit;
				(unit = this.findUnit(entry.actorId)).hp = entry.targetId;
				if (entry.message != null) {
					this.addBubbleEffect(unit, entry);
				}

				// The damage number only appears from the third frame.
				if (elapsed > 2 && entry.damageText != null) {
					this.addNumberEffect(unit, entry);
				}

				if (entry.statusText != null) {
					this.addTextEffect(unit, entry);
				}

				if (this.playTextEffect(g, entry, unit.x, unit.y, unit.x, unit.y, entry.startFrame, Game.frameCount) > 0) {
					return 1;
				}
			} else if (entry.type == '3') {
				ResourceCache unit;
				int fromX = (unit = this.findUnit(entry.actorId)).x;
				int fromY = unit.y;
				int toX;
				int toY;
				// Target -1 flies toward the actor's own screen edge and 0 toward the far edge,
				// both at mid-height; any other value flies to that unit.
				if (entry.targetId == -1) {
					if (unit.side == 0) {
						toX = 32;
					} else {
						toX = this.screenWidth - 32;
					}

					toY = fromY = this.screenHeight / 2;
				} else if (entry.targetId == 0) {
					if (unit.side == 0) {
						toX = this.screenWidth - 32;
					} else {
						toX = 32;
					}

					toY = fromY = this.screenHeight / 2;
				} else {
					ResourceCache target;
					toX = (target = this.findUnit(entry.targetId)).x;
					toY = target.y;
				}

				if (entry.message != null) {
					this.addBannerEffect(unit, entry);
				}

				if (this.playTextEffect(g, entry, fromX, fromY, toX, toY, entry.startFrame, Game.frameCount) > 0) {
					return 1;
				}
			} else {
				if (entry.type == '4') {
					this.findUnit(entry.actorId).dead = true;
					return 1;
				}

				if (entry.type == '5') {
					this.findUnit(entry.actorId).dead = false;
					return 1;
				}

				if (entry.type == '6') {
					ResourceCache unit;
					if ((unit = this.findUnit(entry.actorId)) != null) {
						// Side 1 moves 16 pixels right of home and side 0 16 pixels left.
						unit.x = unit.homeX + 16 * (unit.side * 2 - 1);
					}

					return 1;
				}

				if (entry.type == '7') {
					this.addTitleEffect(entry);
					entry.message = null;
					return 1;
				}

				if (entry.type == '8') {
					Game.inbox.addElement(entry.message);
					entry.message = null;
					return 1;
				}

				// End of round: every unit returns home, the menu is scheduled six frames later
				// unless the fight has ended, and the even-indexed effectLog entries are sent;
				// entries [a, b, c] send "eft a,c,".
				if (entry.type == '9') {
					int count = this.units.size();

					for (int i = 0; i < count; ++i) {
						ResourceCache unit;
						(unit = (ResourceCache) this.units.elementAt(i)).x = unit.homeX;
						unit.y = unit.homeY;
					}

					if (!this.fightEnded) {
						this.animTimer = 6;
						this.needRedraw = true;
					}

					StringBuffer buffer = new StringBuffer();
					buffer.append("eft ");

					for (int i = 0; i < effectLog.size(); i += 2) {
						buffer.append((String) effectLog.elementAt(i) + ",");
					}

					Game.sendCommand(buffer.toString());
					return 2;
				}

				if (entry.type != 'a') {
					if (entry.type == 'b') {
						// Grid coordinates become pixels on the first frame and are stored back,
						// so later frames reuse them.
						if (Game.frameCount == entry.startFrame) {
							int[] position = computePosition(entry.posX, entry.posY);
							entry.posX = position[0];
							entry.posY = position[1];
						}

						if (this.playTextEffect(g, entry, entry.posX, entry.posY, entry.posX, entry.posY, entry.startFrame, Game.frameCount) > 0) {
							return 1;
						}
					} else {
						if (entry.type == 'c') {
							return 1;
						}

						if (entry.type == 's') {
							int[] position = computePosition(entry.posX, entry.posY);
							this.addPositionEffect(entry, position[0], position[1]);
							return 1;
						}

						if (entry.type == 'z') {
							this.findUnit(entry.actorId);
							int separator;
							if ((separator = entry.message.indexOf("\u001e")) > 0) {
								entry.message.substring(0, separator);
								Integer.parseInt(entry.message.substring(separator + 1), 16);
							}

							return 1;
						}

						// Walks a unit to a grid cell over entry.duration frames. The per-frame
						// step is set once by integer division and the unit snaps to the cell at
						// the end; for example, 50 pixels over 4 frames moves 12 a frame and the
						// last 2 come from the snap.
						if (entry.type == 'x') {
							ResourceCache unit = this.findUnit(entry.actorId);
							int[] destination = computePosition(entry.posX, entry.posY);
							Layer layer;
							if ((layer = ResourceCache.getLayer(unit.spriteKey)) != null) {
								unit.spriteWidth = layer.width;
								unit.spriteHeight = layer.height;
							} else {
								unit.spriteWidth = 0;
								unit.spriteHeight = 0;
							}

							destination[0] += unit.spriteWidth / 2 - 8;
							destination[1] += (unit.spriteHeight + 1) / 2;
							if (entry.startFrame == Game.frameCount) {
								unit.stepX = (destination[0] - unit.x) / entry.duration;
								unit.stepY = (destination[1] - unit.y) / entry.duration;
							}

							// A letter d, l, r or u picks walk pose 1, 5, 7 or 3 when the sprite
							// exists; a number sets the pose directly, and arrival lowers the pose
							// by one.
							if (entry.direction.charAt(0) >= 'a' && entry.direction.charAt(0) <= 'z') {
								if (layer != null) {
									switch (entry.direction.charAt(0)) {
										case 'd':
											unit.action = 1;
											break;
										case 'l':
											unit.action = 5;
											break;
										case 'r':
											unit.action = 7;
											break;
										case 'u':
											unit.action = 3;
											break;
										default:
											break;
									}
								}
							} else {
								unit.action = (byte) Integer.parseInt(entry.direction);
							}

							if (Game.frameCount >= entry.startFrame + entry.duration) {
								unit.x = destination[0];
								unit.y = destination[1];
								--unit.action;
								return 1;
							}

							unit.x += unit.stepX;
							unit.y += unit.stepY;
						} else if (entry.type == 'r') {
							// Returns one unit, or every unit when actorId is -1 or below, to its
							// home over entry.duration frames. The pose is raised by one on the
							// first frame and reset to the idle action on arrival; the action ends
							// when the last unit in the list arrives.
							Vector movers;
							(movers = new Vector()).removeAllElements();
							if (entry.actorId > -1) {
								movers.addElement(this.findUnit(entry.actorId));
							} else {
								movers = this.units;
							}

							for (int i = 0; i < movers.size(); ++i) {
								ResourceCache unit = (ResourceCache) movers.elementAt(i);
								if (entry.startFrame == Game.frameCount) {
									unit.stepX = (unit.homeX - unit.x) / entry.duration;
									unit.stepY = (unit.homeY - unit.y) / entry.duration;
									if (ResourceCache.getLayer(unit.spriteKey) != null) {
										++unit.action;
									}
								}

								if (Game.frameCount >= entry.startFrame + entry.duration) {
									unit.x = unit.homeX;
									unit.y = unit.homeY;
									unit.action = (byte) unit.idleAction;
									if (i == movers.size() - 1) {
										return 1;
									}
									continue;
								}

								unit.x += unit.stepX;
								unit.y += unit.stepY;
							}
						} else if (entry.type == 'y') {
							ResourceCache unit;
							(unit = this.findUnit(entry.actorId)).hp = entry.targetId;
							if (entry.damageText != null) {
								this.addNumberEffect(unit, entry);
							}

							if (entry.statusText != null) {
								this.addTextEffect(unit, entry);
							}
							return 1;
						} else {
							// A shake of the given strength in mode 0.
							if (entry.type == 'q') {
								Game.quakeMode = 0;
								Game.quakeAmount = entry.posX;
								return 1;
							}

							// Re-queued as an emotion line so handleServerLine shows the bubble.
							if (entry.type == 'e') {
								Game.inbox.addElement("<r>emotion " + entry.message);
								return 1;
							}

							// An empty or missing message clears the unit's head icon.
							if (entry.type == 'h') {
								ResourceCache unit = this.findUnit(entry.actorId);
								if (entry.message != null && !entry.message.equals("")) {
									unit.headIcon = entry.message;
								} else {
									unit.headIcon = null;
								}

								return 1;
							}
						}
					}
				} else {
					// Runs the frame script once per tile over the whole canvas, with the grid
					// centred; the action ends when any tile reports its script finished.
					int cols = Game.canvasWidth / entry.tileSize;
					int rows = Game.canvasHeight / entry.tileSize;
					int originX = (Game.canvasWidth - cols * entry.tileSize) >> 1;
					int originY = (Game.canvasHeight - rows * entry.tileSize) >> 1;
					int result = 0;

					for (int col = 0; col < cols; ++col) {
						for (int row = 0; row < rows; ++row) {
							result |= this.playTextEffect(g, entry, originX + col * entry.tileSize, originY + row * entry.tileSize + entry.tileSize, originX + col * entry.tileSize, originY + row * entry.tileSize + entry.tileSize, entry.startFrame, Game.frameCount);
						}
					}

					if (result > 0) {
						return 1;
					}
				}
			}
		}

		return 0;
	}

	// Plays the frame script of an action: '$' separates steps, '_' starts a frame list, '|' ends it, '*' uses the actor's own sprite.
	private byte playTextEffect(Graphics g, BattleAction2 entry, int fromX, int fromY, int toX, int toY, int startFrame, int now) {
		// Returns -1 before the start frame, 1 once more frames have passed than there are '$'
		// steps, and 0 while drawing. On frame e it skips to the segment after the (e + 1)th '$'
		// and parses up to the next '$'.
		if (entry.script == null) {
			return 0;
		} else {
			Layer layer = null;
			StringBuffer buffer = new StringBuffer("");
			boolean collecting = false;
			boolean useActor = false;
			int count = 0;
			int elapsed;
			if ((elapsed = now - startFrame) < 0) {
				return -1;
			} else {
				int steps = 0;

				for (int i = 0; i < entry.script.length(); ++i) {
					if (entry.script.charAt(i) == '$') {
						++steps;
					}
				}

				if (elapsed > steps) {
					return 1;
				} else {
					int drawX;
					int drawY;
					if (elapsed != steps) {
						// The draw point is recomputed from the start each frame. Example: from 0
						// to 90 over 3 steps gives 30, 45, 90, then 90.
						drawX = (toX - fromX) / (steps - elapsed) + fromX;
						drawY = (toY - fromY) / (steps - elapsed) + fromY;
					} else {
						drawX = toX;
						drawY = toY;
					}

					int actorFrame = 0;

					// Characters outside a frame list collect a layer key; '_' loads that layer
					// (or the actor's after '*') and starts the list.
					for (int i = 0; i < entry.script.length(); ++i) {
						char ch = entry.script.charAt(i);
						if (elapsed > -1) {
							if (ch == '$') {
								--elapsed;
							}
						} else if (ch == '_') {
							if (useActor) {
								ResourceCache actor = this.findUnit(entry.actorId);
								if ((layer = ResourceCache.getLayer(actor.spriteKey)) != null) {
									int baseFrame;
									// Base frames of 128 or more map to odd actor frames and lower
									// ones to even; 130 gives 5 and 3 gives 6.
									if ((baseFrame = layer.baseFrame) >= 128) {
										actorFrame = (baseFrame - 128) * 2 + 1;
									} else {
										actorFrame = baseFrame * 2;
									}
								}

								useActor = false;
							} else {
								layer = ResourceCache.getLayer(buffer.toString());
							}

							count = 0;
							collecting = true;
							buffer.delete(0, buffer.length());
						} else if (ch == '|') {
							collecting = false;
							buffer.delete(0, buffer.length());
						} else if (ch == '*') {
							useActor = true;
						} else {
							if (ch == '$') {
								return 0;
							}

							// '%' hides the actor and '!' hides every other unit; paint makes them
							// visible again after the next unit pass.
							if (ch == '%') {
								this.findUnit(entry.actorId).visible = false;
							} else if (ch == '!') {
								for (int j = 0; j < this.units.size(); ++j) {
									ResourceCache unit;
									if ((unit = (ResourceCache) this.units.elementAt(j)).id != entry.actorId) {
										unit.visible = false;
									}
								}
							} else if (collecting) {
								buffer.append(ch);
								// Each frame entry is four characters: a two-digit frame number,
								// or "DQ" for the actor's frame drawn flipped, then x and y offset
								// letters decoded by charIndex.
								if (++count == 4) {
									String frameText;
									int frame;
									boolean flip;
									if ((frameText = buffer.toString().substring(0, 2)).equals("DQ")) {
										frame = actorFrame;
										flip = true;
									} else {
										flip = false;
										frame = Integer.parseInt(frameText);
									}

									int offsetX = charIndex(buffer.toString().charAt(2)) + 8;
									int offsetY = charIndex(buffer.toString().charAt(3));
									buffer.delete(0, buffer.length());
									count = 0;
									int frameX = drawX + offsetX;
									int frameY = drawY + offsetY;
									if (layer != null) {
										layer.drawFrame(g, frameX, frameY, frame, flip);
									}
								}
							} else {
								buffer.append(ch);
							}
						}
					}

					return 0;
				}
			}
		}
	}

	/**
	 * Uppercase letters give steps of 4 upward from 'A' at 0 and lowercase letters steps of 4
	 * downward from 'a' at 0; 'C' gives 8 and 'c' gives -8, and any other character gives 0.
	 */
	private static int charIndex(char ch) {
		if (ch <= 'Z' && ch >= 'A') {
			return (ch - 65) * 4;
		} else {
			return ch <= 'z' && ch >= 'a' ? (97 - ch) * 4 : 0;
		}
	}

	/**
	 * Adds a floating damage number and starts the health-bar animation. The text may end in "|n"
	 * to set the colour index; otherwise the index comes from Game.random modulo 3.
	 */
	private void addNumberEffect(ResourceCache unit, BattleAction2 entry) {
		unit.barAnimating = true;
		BattleEffect effect;
		(effect = new BattleEffect()).style = 2;
		int separator;
		if ((separator = entry.damageText.indexOf(124)) == -1) {
			effect.text = entry.damageText;
			effect.colorIndex = (byte) (Math.abs(Game.random.nextInt()) % 3);
		} else {
			effect.text = entry.damageText.substring(0, separator);
			effect.colorIndex = Byte.parseByte(entry.damageText.substring(separator + 1, entry.damageText.length()));
		}

		effect.lifetime = 0;
		effect.facingLeft = unit.side == 0;
		effect.x = unit.x - 8;
		effect.y = unit.y - unit.spriteHeight - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.motion = 2;
		// The bar rises when the new hp is above the shown value and falls otherwise.
		if (unit.hp > unit.shownHp) {
			unit.barRising = true;
		} else {
			unit.barRising = false;
		}

		unit.barHold = 4;
		// The hp gap closes in about 4 frames. For example, going from 80 to 40 moves 10 per
		// frame (at least 1), then holds for 4 frames.
		unit.barStep = Math.max(1, Math.abs(unit.shownHp - unit.hp) / 4);
		this.effects.addElement(effect);
		entry.damageText = null;
		unit.damageTimer = 15;
		// A leading '+' is removed before parsing; hits inside the 15-frame window add up, so
		// "-12" then "-8" show as -20.
		if (effect.text.charAt(0) == '+') {
			effect.text = effect.text.substring(1);
		}

		unit.damageTotal += Integer.parseInt(effect.text);
		unit.damageX = unit.x;
		unit.damageY = unit.y - 30;
	}

	/**
	 * Adds floating status text with the same "text|colour" format, without touching the health
	 * bar.
	 */
	private void addTextEffect(ResourceCache unit, BattleAction2 entry) {
		BattleEffect effect;
		(effect = new BattleEffect()).style = 1;
		int separator;
		if ((separator = entry.statusText.indexOf(124)) == -1) {
			effect.text = entry.statusText;
			effect.colorIndex = (byte) (Math.abs(Game.random.nextInt()) % 3);
		} else {
			effect.text = entry.statusText.substring(0, separator);
			effect.colorIndex = Byte.parseByte(entry.statusText.substring(separator + 1, entry.statusText.length()));
		}

		effect.lifetime = 0;
		effect.facingLeft = unit.side == 0;
		effect.x = unit.x - 8;
		effect.y = unit.y - unit.spriteHeight - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.motion = 2;
		this.effects.addElement(effect);
		entry.statusText = null;
	}

	/**
	 * Shows the message at the left edge for side 0 and near the right edge otherwise.
	 */
	private void addBubbleEffect(ResourceCache unit, BattleAction2 entry) {
		BattleEffect effect;
		(effect = new BattleEffect()).message = entry.message;
		effect.layout();
		if (unit.side == 0) {
			effect.x = 0;
		} else {
			effect.x = Game.canvasWidth - effect.width - 10;
		}

		effect.y = unit.y - unit.spriteHeight;
		effect.lifetime = 4;
		this.effects.addElement(effect);
		entry.message = null;
	}

	/**
	 * The message slides across the middle third of the screen from the actor's side; at width 240
	 * it runs from 80 to 160 for side 0.
	 */
	private void addBannerEffect(ResourceCache unit, BattleAction2 entry) {
		BattleEffect effect;
		(effect = new BattleEffect()).message = entry.message;
		effect.layout();
		if (unit.side == 0) {
			effect.x = this.screenWidth / 3;
			effect.targetX = this.screenWidth / 3 * 2;
		} else {
			effect.x = this.screenWidth / 3 * 2;
			effect.targetX = this.screenWidth / 3;
		}

		effect.motion = 3;
		effect.lifetime = 4;
		this.effects.addElement(effect);
		entry.message = null;
	}

	/**
	 * Centred message at quarter height that lasts entry.duration.
	 */
	private void addTitleEffect(BattleAction2 entry) {
		BattleEffect effect;
		(effect = new BattleEffect()).message = entry.message;
		effect.layout();
		effect.x = this.screenWidth / 2 - effect.width / 2;
		effect.targetX = effect.x;
		effect.y = this.screenHeight / 4;
		effect.targetY = effect.y;
		effect.motion = 0;
		effect.lifetime = entry.duration;
		this.effects.addElement(effect);
		entry.message = null;
	}

	// Negative x refers to the unit with id y; 0..21 are cell centres, 22..43 cell corners.
	private int[] computePosition(int x, int y) {
		int[] position = new int[2];
		if (x < 0) {
			ResourceCache unit;
			// The unit's x less half its sprite width; x -1 picks the sprite top, -2 its middle
			// and any other negative value its feet.
			position[0] = (unit = this.findUnit(y)).x - unit.spriteWidth / 2;
			if (x == -1) {
				position[1] = unit.y - unit.spriteHeight;
			} else if (x == -2) {
				position[1] = unit.y - unit.spriteHeight / 2;
			} else {
				position[1] = unit.y;
			}
		} else if (x < 22) {
			// Example: with cells of 10 by 12 and offsets 10 and 4, cell (0, 0) is centred at (15,
			// 10).
			position[0] = gridOffsetX + cellWidth * x + (cellWidth >> 1);
			position[1] = gridOffsetY + cellHeight * y + (cellHeight >> 1);
		} else if (x < 44) {
			// The corner form subtracts 26 from y as well, so (22, 26) is the grid origin; x of 44
			// or more yields (0, 0).
			position[0] = gridOffsetX + cellWidth * (x - 22);
			position[1] = gridOffsetY + cellHeight * (y - 26);
		}

		return position;
	}

	/**
	 * Centres the message horizontally on the point and vertically on half a font height.
	 */
	private void addPositionEffect(BattleAction2 entry, int x, int y) {
		BattleEffect effect;
		(effect = new BattleEffect()).message = entry.message;
		effect.layout();
		effect.x = x - (effect.width >> 1);
		effect.y = y - (Game.fontHeight >> 1);
		effect.targetX = effect.x;
		effect.targetY = effect.y;
		effect.motion = 0;
		effect.lifetime = 4;
		this.effects.addElement(effect);
		entry.message = null;
	}

	// Returns the unit with the given id, or null when none matches.
	private ResourceCache findUnit(int id) {
		// Scans in list order, so with repeated ids the earliest unit wins.
		ResourceCache unit = null;
		int count = this.units.size();

		for (int i = 0; i < count; ++i) {
			unit = (ResourceCache) this.units.elementAt(i);
			if (id == unit.id) {
				return unit;
			}
		}

		return null;
	}

	/**
	 * Ends target picking and clears every unit's selected mark.
	 */
	private void clearSelection() {
		this.pendingOp = -1;
		int count = this.units.size();

		for (int i = 0; i < count; ++i) {
			ResourceCache unit = (ResourceCache) this.units.elementAt(i);
			unit.selected = false;
		}

	}

	/**
	 * Draws text from the "damage" strip of 13-pixel glyphs: digits 0 to 9 at slots 0 to 9, '+' at
	 * 10 and '-' at 11; other characters leave a blank slot. The text is centred on x, so "-20"
	 * starts 19 pixels left of x.
	 */
	private static void drawDamage(Graphics g, int x, int y, String text) {
		Image digits = Game.getImage("damage");
		int drawX = x - text.length() * 13 / 2;

		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			g.setClip(drawX, y, 13, 16);
			if (ch >= '0' && ch <= '9') {
				g.drawImage(digits, drawX - 13 * (ch - 48), y, Graphics.TOP | Graphics.LEFT);
			} else if (ch == '-') {
				g.drawImage(digits, drawX - 143, y, Graphics.TOP | Graphics.LEFT);
			} else if (ch == '+') {
				g.drawImage(digits, drawX - 130, y, Graphics.TOP | Graphics.LEFT);
			}

			drawX += 13;
		}

		g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
	}

	/**
	 * Repeats the class setup: registers with MultiME, creates a new effect list and clears the
	 * ready flag.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bp");
		effectLog = new Vector(40);
		ready = false;
	}

	/**
	 * Resets the shared grid values and drops effectLog; staticClinitSuperClone must run again
	 * before an end-of-round action reads the list.
	 */
	public static void staticSuperCleaningRoutine() {
		gridOffsetX = 0;
		gridOffsetY = 0;
		cellWidth = 0;
		cellHeight = 0;
		effectLog = null;
		ready = false;
	}

}
