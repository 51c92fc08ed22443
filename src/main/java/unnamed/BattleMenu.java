/*
 * Runs a turn-based battle screen. handleCommand turns "<r>" server lines into actors, settings
 * and timed Action objects, and runCommands feeds queued lines into it. Each frame, render replays
 * those actions through drawEffects and runAction, which move actors and spawn Effect objects that
 * render updates until they report done. Input switches between two modes held in shared fields:
 * menuCursor of 0 or more shows the five-slot command bar, and actionType of 0 or more means a
 * target is being chosen among actors. Screen positions come from a 22 by 26 grid whose static
 * cell size and offsets are set by the constructor, so computePosition relies on a BattleMenu
 * having been built first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleMenu implements Displayable2 {
  /**
   * One row per command bar slot. A second entry, where present, is the label shown in pet mode;
   * render picks the last entry of the row in pet mode.
   */
  public String[][] menuLabels;
  /**
   * Actors added by "<r>person" lines, in arrival order; targetIndex and the target search index
   * into this vector.
   */
  public Vector actors;
  /**
   * Pending Action objects from "<r>act" lines; drawEffects removes each one once runAction
   * returns non-zero.
   */
  public Vector actions;
  /**
   * Effect objects drawn each frame; render drops one when its update call returns true.
   */
  public Vector effects;
  /**
   * Target kind being chosen, or -1 when not choosing. Kinds 0, 1, 5 and 6 are tested by
   * matchesTarget, 7 sends at once to the first actor, and 2 and 3 send without a target.
   */
  public byte actionType;
  /**
   * While true, render animates and draws health bars for every qualifying actor, not only those
   * whose bars are animating.
   */
  public boolean needRedraw;
  /**
   * Index into actors of the selected target; being a byte, it can address at most 128 actors.
   */
  public byte targetIndex;
  public Image background;
  public int sceneId;
  public int stageIndex;
  /**
   * Id of the player's own actor, parsed from the "<r>combat" line; its bar also shows mana, and
   * it is target kind 5.
   */
  public int ownerId;
  public String skillName;
  /**
   * Pet id from "<r>ownpet"; when positive, resetMode hands a second turn to the pet.
   */
  public int ownPetId;
  public String petSkillName;
  public String itemName;
  /**
   * True while the bar chooses the pet's action; resetMode flips it after each sent action.
   */
  public boolean petMode;
  /**
   * Set by "<r>endfight"; stops action '9' from scheduling the menu to reopen.
   */
  public boolean endFightReceived;
  public boolean firstQuake;
  /**
   * Text sent before the chosen target's id, so the prefix "attack " with target id 12 sends
   * "attack 12".
   */
  public String commandPrefix;
  /**
   * Canvas size capped at 240 by 320, used for the grid cell size and for placing message effects.
   */
  public int screenWidth;
  public int screenHeight;
  /**
   * Counter shown at the bottom of the screen; render lowers it once every 10 frames and leaves
   * target mode when it drops below zero.
   */
  public int countdown = 25;
  /**
   * Selected command bar slot from 0 to 4, or -1 while the bar is hidden.
   */
  public byte menuCursor = -1;
  /**
   * Frames left before the menu reopens after a round; action '9' sets it to 6, render counts it
   * down, and -1 marks it as spent.
   */
  public byte fightDelay;
  public Image autoImage;
  /**
   * Grid geometry is static, so every BattleMenu shares it and each constructor rewrites it.
   */
  public static int gridOffsetX;
  public static int gridOffsetY;
  public static int cellWidth;
  public static int cellHeight;
  /**
   * Action '9' sends only the entries at even indexes of this vector in its "eft " command.
   */
  public static Vector effectLog;
  public static boolean loaded;

  /**
   * Starts a fresh battle. It resets the engine's scroll, quake and pan state, clears the engine's
   * option list and pending target, and derives the grid from the capped screen size.
   */
  public BattleMenu() {
    this.menuLabels = new String[][]{{"普通攻击", "宠物攻击"}, {"使用技能", "宠物技能"}, {"使用物品"}, {"进入自动战斗"}, {"逃跑"}};
    this.countdown = 25;
    this.menuCursor = -1;
    this.firstQuake = true;
    Engine.messages.scrollX = 0;
    Engine.messages.scrollY = 0;
    this.screenWidth = Engine.canvasWidth;
    this.screenHeight = Engine.canvasHeight;
    if (this.screenWidth > 240) {
      this.screenWidth = 240;
    }

    if (this.screenHeight > 320) {
      this.screenHeight = 320;
    }

    // On a 176 by 208 canvas the cells are 8 by 8 and both offsets are 0. On a 360 by 640 canvas
    // the cap gives 240/22 = 10 by 320/26 = 12, so the offsets (360-220)>>1 = 70 and (640-312)>>1
    // = 164 centre the grid.
    cellWidth = this.screenWidth / 22;
    cellHeight = this.screenHeight / 26;
    gridOffsetX = Engine.canvasWidth - cellWidth * 22 >> 1;
    gridOffsetY = Engine.canvasHeight - cellHeight * 26 >> 1;
    Engine.quakeY = -1;
    Engine.quakeX = -1;
    Engine.panOffset = 0;
    Engine.panOffsetY = 0;

    // Pending "<pmg" lines are blanked in place rather than removed, so the vector's size and the
    // loop's indexes stay unchanged.
    for(int i = 0; i < Engine.lines.size(); ++i) {
      if (((String)Engine.lines.elementAt(i)).startsWith("<pmg")) {
        Engine.lines.setElementAt("", i);
      }
    }

    this.actors = new Vector();
    this.actions = new Vector();
    this.effects = new Vector();
    this.actionType = -1;
    this.autoImage = Engine.loadImage("auto");
    Engine.messages.optionList.removeAllElements();
    Engine.messages.waitingForChoice = false;
    Engine.needRedraw = false;
    Engine.pendingTarget = -1;
  }

  /**
   * Every path returns -1000, and key -1000 itself is passed straight back. Digits 1, 3, 7 and 0
   * send a prefixed digit command, and 9 toggles autoBattle locally and announces it. Other keys
   * drive either the command bar or target choice, and neither works while auto battle is on.
   */
  public final int handleKey(int key) {
    if (key == -1000) {
      return -1000;
    } else if (key == Canvas.KEY_STAR) {
      // The mode command is sent only when no option list is open.
      if (Engine.messages.optionList.size() == 0) {
        Engine.sendCommand("\u001cfModeSet");
      }

      return -1000;
    } else {
      // Subtracting KEY_NUM0 leaves non-digit keys outside 0 to 9, so they skip every digit branch
      // and fall through to game actions.
      int digit = key - Canvas.KEY_NUM0;
      int action = Engine.getGameAction(key);
      // The flag is read before the 9 key can flip it, so a key press in the same call is judged
      // against the old state.
      boolean auto = Engine.autoBattle;
      if (digit == 1 || digit == 3 || digit == 7 || digit == 0) {
        Engine.sendCommand("\u001cf" + String.valueOf(digit));
        return -1000;
      } else {
        if (digit == 9) {
          Engine.sendCommand("f9");
          Engine.autoBattle = !Engine.autoBattle;
          Engine.messages.appendMessage("<msg>正在" + (Engine.autoBattle ? "打开" : "关闭") + "自动战斗，请等待");
          // Turning auto off hides the bar. A later "<r>fmenu" or "<r>fight" line brings it back.
          if (!Engine.autoBattle) {
            this.menuCursor = -1;
            this.needRedraw = false;
          }
        } else if (this.menuCursor >= 0 && !auto) {
          // Left and right wrap around the five slots, so moving left from slot 0 lands on slot 4.
          if (action == Canvas.LEFT) {
            --this.menuCursor;
            if (this.menuCursor < 0) {
              this.menuCursor = 4;
            }
          } else if (action == Canvas.RIGHT) {
            ++this.menuCursor;
            if (this.menuCursor > 4) {
              this.menuCursor = 0;
            }
          } else if (action == Canvas.FIRE || key == -6) {
            // In pet mode, slot 0 starts choosing an enemy with the prefix "peta ". Slots 1 and 2
            // use the localized name when Engine.localize returns one. Slot 4 sends "pete" and
            // slot 3 sends "~f9", and every pet branch ends by hiding the bar.
            if (this.petMode) {
              if (this.menuCursor == 0) {
                this.actionType = 1;
                this.needRedraw = true;
                this.targetIndex = 0;
                this.commandPrefix = "peta ";
                this.selectTarget(this.actionType, true);
              } else if (this.menuCursor == 2) {
                if (this.itemName == null) {
                  Engine.messages.showNotice("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                } else if (Engine.localize(this.itemName) != null) {
                  Engine.messages.useItem(Engine.localize(this.itemName), true);
                } else {
                  Engine.messages.useItem(this.itemName, true);
                }

                this.menuCursor = -1;
              } else if (this.menuCursor == 1) {
                if (this.petSkillName == null) {
                  Engine.messages.showNotice("<pmg(g:z)>你的宠物还没有学会任何技能。");
                } else if (Engine.localize(this.petSkillName) != null) {
                  Engine.messages.useItem(Engine.localize(this.petSkillName), true);
                } else {
                  Engine.messages.useItem(this.petSkillName, true);
                }
              } else if (this.menuCursor == 4) {
                Engine.sendCommand("pete");
              } else if (this.menuCursor == 3) {
                Engine.sendCommand("~f9");
              }

              this.menuCursor = -1;
            } else if (this.menuCursor == 0) {
              this.actionType = 1;
              this.needRedraw = true;
              this.targetIndex = 0;
              this.commandPrefix = "attack ";
              this.selectTarget(this.actionType, true);
              this.menuCursor = -1;
            } else if (this.menuCursor == 2) {
              if (this.itemName == null) {
                Engine.messages.showNotice("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
              } else {
                Engine.messages.useItem(this.itemName, true);
              }

              this.menuCursor = -1;
            } else if (this.menuCursor == 1) {
              if (this.skillName == null) {
                Engine.messages.showNotice("<pmg(g:z)>你当前没有可用的战斗技能。");
              } else if (Engine.localize(this.skillName) != null) {
                Engine.messages.useItem(Engine.localize(this.skillName), true);
              } else {
                Engine.messages.useItem(this.skillName, true);
              }

              this.menuCursor = -1;
            } else if (this.menuCursor == 4) {
              Engine.sendCommand("escape");
              this.resetMode();
            } else if (this.menuCursor == 3) {
              Engine.sendCommand("~f9");
            }

            // Every confirmed slot, in either mode, ends by passing "<r>fmenu" to Engine.dispatch.
            Engine.dispatch("<r>fmenu", 'a');
          }
        } else if (this.actionType >= 0 && !auto) {
          // In target mode, up and down cycle through matching actors backward and forward, and
          // key -7 backs out.
          if (action != Canvas.FIRE && key != -6) {
            if (action == Canvas.UP) {
              this.selectTarget(this.actionType, false);
            } else if (action == Canvas.DOWN) {
              this.selectTarget(this.actionType, true);
            } else if (key == -7) {
              this.needRedraw = false;
              this.clearTargetMode();

              try {
                Engine.lines.addElement(Engine.actionStack.peek());
              } catch (Exception e) {
                this.menuCursor = -1;
              }

              this.commandPrefix = "";
            }
          } else {
            // Fire sends the prefix plus the selected actor's id, then clears the selection and
            // action stack and lets resetMode pass the turn on.
            Actor target = (Actor)this.actors.elementAt(this.targetIndex);
            Engine.sendCommand(this.commandPrefix + target.id);
            this.clearTargetMode();
            this.needRedraw = false;
            Engine.actionStack.removeAllElements();
            this.resetMode();
          }
        }

        return -1000;
      }
    }
  }

  /**
   * Always returns null. Taps are tested in a fixed order: the two soft-key areas (mapped to keys
   * -6 and -7), the command bar slots, actors in target mode, and the auto banner.
   */
  public final int[] handlePointer(int[] point) {
    if (point != null) {
      if (Engine.isCancelArea(point)) {
        this.handleKey(-6);
        return null;
      }

      if (Engine.isOkArea(point)) {
        this.handleKey(-7);
        return null;
      }

      if (this.menuCursor != -1) {
        // The slot row starts 3 px right of the bar's left edge, (canvasWidth-172)/2, which render
        // also uses. On a 240-wide canvas barX is 37 and slot 2 spans x 105 to 138. A first tap
        // selects a slot, and a second tap on the same slot confirms it.
        int barX = Engine.canvasWidth / 2 - 86 + 3;
        int barY = Engine.canvasHeight * 3 / 4 - 16;

        for(int slot = 0; slot < 5; ++slot) {
          if (Engine.pointInRect(point, barX + slot * 34, barY, 34, 34)) {
            if (this.menuCursor != slot) {
              this.menuCursor = (byte)slot;
            } else {
              this.handleKey(-6);
            }

            return null;
          }
        }
      }

      if (this.actionType >= 0 && !Engine.autoBattle) {
        Sprite sprite = null;

        // Each actor's hit box is its sprite's size, centred on homeX+8 with its bottom at homeY;
        // frame "54" supplies the size when no sprite is loaded.
        for(int i = 0; i < this.actors.size(); ++i) {
          int kind = 10000;
          Actor actor;
          if ((actor = (Actor)this.actors.elementAt(i)).frameName != null) {
            sprite = Actor.loadFrame(actor.frameName);
          }

          if (sprite == null) {
            sprite = Actor.loadFrame("54");
          }

          if (Engine.pointInRect(point, actor.homeX + 8 - sprite.frameWidth / 2, actor.homeY - sprite.frameHeight, sprite.frameWidth, sprite.frameHeight)) {
            // The side tests come first, so an owner who is a living side-0 actor counts as kind
            // 0, not 5. The value 10000 matches no actionType.
            if (actor.side == 0 && !actor.ghost) {
              kind = 0;
            } else if (actor.side == 1 && !actor.ghost) {
              kind = 1;
            } else if (actor.id == this.ownerId) {
              kind = 5;
            } else if (actor.side == 0 && actor.ghost) {
              kind = 6;
            }

            // Tapping a new matching actor moves the selection to it, and tapping the already
            // selected one confirms it like key -6.
            if (kind == this.actionType) {
              if (this.targetIndex != i) {
                ((Actor)this.actors.elementAt(this.targetIndex)).selected = false;
                this.targetIndex = (byte)i;
                actor.selected = true;
              } else {
                this.handleKey(-6);
              }

              return null;
            }
          }
        }
      }

      // The rectangle matches where render draws autoImage. Key 57 is KEY_NUM9, so the tap toggles
      // auto battle.
      if (Engine.autoBattle && Engine.pointInRect(point, Engine.canvasWidth / 2 - 52, Engine.fontHeight, 104, 13)) {
        this.handleKey(57);
        return null;
      }

      if (Engine.isHandledBy(this)) {
        return null;
      }
    } else if (Engine.lastPointer != null && this.menuCursor != -1) {
      int barX = Engine.canvasWidth / 2 - 86 + 3;
      int barY = Engine.canvasHeight * 3 / 4 - 16;

      for(int slot = 0; slot < 5; ++slot) {
        if (Engine.pointInRect(Engine.lastPointer, barX + slot * 34, barY, 34, 34) && Engine.dragDistance > 7) {
          this.handleKey(-6);
          Engine.lastPointer = null;
          return null;
        }
      }
    }

    return null;
  }

  /**
   * Each non-array element goes to handleCommand. A result of 0 keeps the line and moves on. Any
   * other result removes it, except -2, and the same index is read again because the next line has
   * shifted into it. A negative result stops the walk and is returned. For ["<r>fight", "x"],
   * "<r>fight" is removed and "x" stays, so the vector ends as ["x"] and 0 is returned.
   */
  public final byte runCommands(Vector commands) {
    int i = 0;

    while(i < commands.size()) {
      Object command = commands.elementAt(i);
      byte result = 0;
      if (!command.getClass().isArray()) {
        result = this.handleCommand((String)command);
      }

      if (result != 0) {
        // Result -2 comes from lines that replace Engine.currentScreen; that line and all later
        // ones stay in the vector.
        if (commands.size() > i && result != -2) {
          commands.removeElementAt(i);
        }

        if (result < 0) {
          return result;
        }

        continue;
      }

      ++i;
    }

    return 0;
  }

  /**
   * Draws one frame in order: background, actors, actions, effects, floating numbers and bars, the
   * menu label, speech bubbles, then either the auto banner or the countdown, command bar and
   * prompts. Any exception is printed and ends only this frame's drawing.
   */
  public final void render(Graphics g) {
    try {
      g.setColor(0);
      g.fillRect(0, 0, Engine.canvasWidth, Engine.canvasHeight);
      // The delay counts only while auto battle is off. On reaching zero it opens the bar at slot
      // 0 with a fresh countdown, then becomes -1 so this happens once.
      if (this.fightDelay > 0 && !Engine.autoBattle) {
        --this.fightDelay;
        if (this.fightDelay == 0) {
          this.menuCursor = 0;
          this.countdown = 25;
          this.needRedraw = true;
          this.fightDelay = -1;
        }
      }

      g.setClip(0, 0, Engine.canvasWidth, Engine.canvasHeight);
      g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawActors(g, this.actors);
      g.setClip(0, 0, Engine.canvasWidth, Engine.canvasHeight);

      // Visibility is restored after drawing, so actors hidden by '%' or '!' scripts in the
      // actions below are hidden only in the next frame's drawActors unless a script hides them
      // again.
      for(int i = 0; i < this.actors.size(); ++i) {
        ((Actor)this.actors.elementAt(i)).visible = true;
      }

      this.drawEffects(g);

      // Walking backwards keeps the indexes of entries not yet visited valid when one is removed.
      for(int i = this.effects.size() - 1; i >= 0; --i) {
        Effect effect;
        if ((effect = (Effect)this.effects.elementAt(i)).update(g, Engine.frameCounter)) {
          this.effects.removeElementAt(i);
        }
      }

      for(int i = 0; i < this.actors.size(); ++i) {
        Actor actor = (Actor)this.actors.elementAt(i);
        int barX = actor.x;
        int barY = actor.y;
        // floatTimer starts at 15 and drops by one each frame, so the number rises one pixel per
        // frame from floatY+15 to floatY+1. When it expires floatValue resets, so hits within
        // those 15 frames add up into one number.
        if (actor.floatTimer > 0) {
          drawDamageNumbers(g, actor.floatX, actor.floatY + actor.floatTimer, (actor.floatValue > 0 ? "+" : "") + actor.floatValue);
          --actor.floatTimer;
        } else {
          actor.floatValue = 0;
        }

        // hpDisplay steps toward hpTarget by hpStep, then holds for barHold frames before the
        // animation stops. With display 80, target 40 and step 10, it shows 70, 60, 50 and 40,
        // then holds for 4 frames.
        if (this.needRedraw || actor.barAnimating) {
          if (actor.hpIncreasing) {
            if (actor.hpDisplay < actor.hpTarget) {
              actor.hpDisplay += actor.hpStep;
            } else if (actor.barHold > 0) {
              --actor.barHold;
            } else {
              actor.barAnimating = false;
            }
          } else if (actor.hpDisplay > actor.hpTarget) {
            actor.hpDisplay -= actor.hpStep;
          } else if (actor.barHold > 0) {
            --actor.barHold;
          } else {
            actor.barAnimating = false;
          }

          // A bar is shown for a non-ghost actor when option 2 is on, or when the actor is
          // selected, animating, the owner or the owner's pet.
          if (!actor.ghost && (!Engine.displayOptions[2] && actor.selected || Engine.displayOptions[2] || actor.barAnimating || actor.id == this.ownerId || actor.id == this.ownPetId)) {
            // Bars are 20 px wide for hp on a 0 to 100 scale: width (hp+4)/5 maps 100 to 20, 1 to
            // 1 and 0 to 0. Other actors get a 3 px hp bar; the owner and pet get a 2 px hp bar
            // with a 2 px mana bar under it.
            if (actor.id != this.ownerId && actor.id != this.ownPetId) {
              g.setColor(0);
              g.drawRect(barX - 1, barY - 1, 21, 4);
              g.setColor(6625330);
              g.fillRect(barX, barY, 20, 3);
              if (actor.hpIncreasing) {
                g.setColor(16751923);
                g.fillRect(barX, barY, (actor.hpDisplay + 4) / 5, 3);
              } else {
                g.setColor(16121944);
                g.fillRect(barX, barY, (actor.hpDisplay + 4) / 5, 3);
                g.setColor(16751923);
                g.fillRect(barX, barY, (actor.hpTarget + 4) / 5, 3);
              }
            } else {
              g.setColor(0);
              g.drawRect(barX - 1, barY - 1, 21, 3);
              g.setColor(6625330);
              g.fillRect(barX, barY, 20, 2);
              if (actor.hpIncreasing) {
                g.setColor(16751923);
                g.fillRect(barX, barY, (actor.hpDisplay + 4) / 5, 2);
              } else {
                g.setColor(16121944);
                g.fillRect(barX, barY, (actor.hpDisplay + 4) / 5, 2);
                g.setColor(16751923);
                g.fillRect(barX, barY, (actor.hpTarget + 4) / 5, 2);
              }

              g.setColor(0);
              g.drawRect(barX - 1, barY + 2, 21, 3);
              g.setColor(4871423);
              g.fillRect(barX, barY + 3, 20, 2);
              g.setColor(2817023);
              g.fillRect(barX, barY + 3, (actor.mp + 4) / 5, 2);
            }
          }
        }
      }

      if (this.menuCursor >= 0) {
        int labelIndex;
        if (this.petMode) {
          // Rows with one entry give index 0, so those slots show the same label in both modes.
          labelIndex = this.menuLabels[this.menuCursor].length - 1;
        } else {
          labelIndex = 0;
        }

        g.setClip(0, 0, Engine.canvasWidth, Engine.canvasHeight);
        g.setColor(0);
        // The label is drawn twice, one pixel apart, to give it a shadow.
        g.drawString(this.menuLabels[this.menuCursor][labelIndex], Engine.canvasWidth >> 1, Engine.canvasHeight / 4, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        g.drawString(this.menuLabels[this.menuCursor][labelIndex], (Engine.canvasWidth >> 1) - 1, Engine.canvasHeight / 4 - 1, Graphics.TOP | Graphics.HCENTER);
      }

      // Bubbles sit above the sprite, or at speechX and speechY when speechX is above -1. They are
      // clamped between x 5 and canvasWidth-width-9. On a 200-wide canvas, a 60-wide bubble for an
      // actor at x 180 starts at 158 and is pulled back to 131. When speechTimer runs out, the
      // lines are dropped.
      for(int i = 0; i < this.actors.size(); ++i) {
        Actor actor;
        int bubbleY = (actor = (Actor)this.actors.elementAt(i)).y - 16;
        if (actor.bubbleLines != null && actor.speechTimer > 0) {
          int bubbleWidth = actor.bubbleLines[0].width;
          int bubbleX = actor.x - bubbleWidth / 2 + 8;
          if (actor.speechX > -1) {
            bubbleX = actor.speechX;
            bubbleY = actor.speechY;
          }

          if (bubbleX < 5) {
            bubbleX = 5;
          }

          if (bubbleX > Engine.canvasWidth - bubbleWidth - 9) {
            bubbleX = Engine.canvasWidth - bubbleWidth - 9;
          }

          --actor.speechTimer;
          g.setClip(0, 0, Engine.canvasWidth, Engine.canvasHeight);
          int bubbleHeight;
          if (actor.bubbleLines[1] == null) {
            bubbleHeight = actor.bubbleLines[0].height;
          } else {
            // With a second line, the height is two font lines plus padding instead of the first
            // line's own height.
            bubbleHeight = (Engine.fontHeight + 4) * 2;
          }

          g.setColor(16777215);
          g.fillRoundRect(bubbleX - 4, bubbleY - actor.spriteHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
          g.setColor(0);
          g.drawRoundRect(bubbleX - 4, bubbleY - actor.spriteHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
          int lineOffset = 0;

          for(int line = 0; line < 2 && actor.bubbleLines[line] != null; ++line) {
            actor.bubbleLines[line].draw(g, 16777215, bubbleX, bubbleY - actor.spriteHeight - 0 - bubbleHeight + lineOffset, false);
            lineOffset += actor.bubbleLines[line].height;
          }

          int tailX;
          // The tail follows the actor but stays at least 20 px inside both ends of the bubble.
          if ((tailX = actor.x + 8) < bubbleX + 20) {
            tailX = bubbleX + 20;
          } else if (tailX > bubbleX + bubbleWidth - 20) {
            tailX = bubbleX + bubbleWidth - 20;
          }

          Image tail;
          if ((tail = Engine.getImage("sa")) != null) {
            g.drawImage(tail, tailX, bubbleY - actor.spriteHeight - 0, Graphics.TOP | Graphics.HCENTER);
          }
        } else {
          actor.bubbleLines = null;
        }
      }

      // In auto battle the frame ends here, so no countdown, command bar, soft keys or prompt is
      // drawn.
      if (Engine.autoBattle) {
        g.setClip(0, 0, Engine.canvasWidth, Engine.canvasHeight);
        g.drawImage(this.autoImage, Engine.canvasWidth / 2 - 52, Engine.fontHeight, Graphics.TOP | Graphics.LEFT);
        return;
      }

      // The icon cycles through four frames (36 to 39). From 25 the counter needs 26 drops, about
      // 260 frames, to go below zero and end target mode.
      if (this.countdown >= 0) {
        g.setClip(0, 0, Engine.canvasWidth, Engine.canvasHeight);
        Engine.ui.drawIcon(g, Engine.canvasWidth / 2 - 17, Engine.canvasHeight - 16, 36 + Engine.frameCounter % 4, false);
        Engine.ui.drawText(g, Engine.canvasWidth / 2, Engine.canvasHeight - 13, String.valueOf(this.countdown), 0, -1);
        if (Engine.frameCounter % 10 == 0) {
          --this.countdown;
        }

        if (this.countdown < 0) {
          this.clearTargetMode();
        }
      }

      if (this.menuCursor >= 0 && this.menuCursor <= 4) {
        // The left edge matches the slot hit test in handlePointer.
        drawCommandBar(g, (Engine.canvasWidth - 172) / 2, Engine.canvasHeight * 3 / 4 - 16, this.menuCursor);
        Engine.softKeyWidth = 34;
        Engine.ui.drawSoftKeys(g, "确定", null, false);
        if (this.petMode) {
          Engine.drawText(g, 0, 0, "选择宠物的动作", 16777215, Graphics.TOP | Graphics.LEFT);
        }
      }

      if (this.actionType >= 0) {
        Engine.softKeyWidth = 34;
        Engine.softKeyGap = 35;
        Engine.ui.drawSoftKeys(g, "确定", "返回", false);
      }

      // The prompt appears only for kinds 1 and 3.
      if (this.actionType == 1 || this.actionType == 3) {
        Engine.drawText(g, 0, 0, "请选择目标", 16777215, Graphics.TOP | Graphics.LEFT);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Every pending action runs once per frame. Finished ones are removed afterwards from the end,
   * so indexes stay valid and results[i] still matches its action.
   */
  private void drawEffects(Graphics g) {
    int size = this.actions.size();
    byte[] results = new byte[size];

    for(int i = 0; i < size; ++i) {
      results[i] = this.runAction(g, (Action)this.actions.elementAt(i));
    }

    for(int i = size - 1; i >= 0; --i) {
      if (results[i] != 0) {
        this.actions.removeElementAt(i);
      }
    }

  }

  /**
   * Draws the backing image and the "fmenu" strip clipped to 172 by 30. For the selected slot
   * only, it redraws other regions of the same strip by shifting the image under a smaller clip: a
   * 40 by 40 highlight and a 20 by 20 icon. It then places the cursor above the slot and restores
   * the full clip.
   */
  private static void drawCommandBar(Graphics g, int x, int y, int selected) {
    Image bar = Engine.getImage("fmenu");
    g.setClip(x, y + 1, 172, 30);
    g.drawImage(Engine.getImage("tou7"), x, y, Graphics.TOP | Graphics.LEFT);
    g.drawImage(bar, x, y, Graphics.TOP | Graphics.LEFT);

    for(int slot = 0; slot < 5; ++slot) {
      if (slot == selected) {
        g.setClip(x - 2 + slot * 34, y - 3, 40, 40);
        g.drawImage(bar, x - 2 + 3 + slot * 34 - 178, y + 1 - 3, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + 9 + slot * 34, y + 6, 20, 20);
        g.drawImage(bar, x + 9 + slot * 34 - slot * 20, y + 5 - 47, Graphics.TOP | Graphics.LEFT);
        Engine.ui.drawCursor(g, x + 19 + slot * 34, y - 17, selected);
      }
    }

    g.setClip(0, 0, Engine.canvasWidth, Engine.canvasHeight);
  }

  /**
   * Returns 1 when a line is consumed, 0 when it is not recognised (runCommands leaves it queued),
   * and -2 when the line replaces Engine.currentScreen. Offsets such as substring(10) count the
   * tag's length plus one separator.
   */
  private byte handleCommand(String command) {
    // An action hides the menu and countdown, queues the parsed Action stamped with the current
    // frame, and leaves target mode.
    if (command.startsWith("<r>act")) {
      this.needRedraw = false;
      Engine.pendingTarget = -1;
      this.menuCursor = -1;
      this.countdown = -1;
      Action action;
      (action = new Action()).parse(command, Engine.frameCounter);
      this.actions.addElement(action);
      if (this.actionType != -1) {
        this.clearTargetMode();
      }

      return 1;
    }

    if (command.equals("<r>fight")) {
      this.countdown = 25;
      if (!Engine.autoBattle) {
        this.menuCursor = 0;
        this.needRedraw = true;
      }

      return 1;
    }

    // Builds a new BattleMenu that keeps this one's background, scene and stage. The owner id is
    // read from index 10, so "<r>combat 123" gives 123.
    if (command.startsWith("<r>combat")) {
      BattleMenu menu;
      (menu = new BattleMenu()).background = this.background;
      menu.sceneId = this.sceneId;
      menu.stageIndex = this.stageIndex;
      Engine.messages.pendingMenu = null;
      menu.ownerId = (short)Integer.parseInt(command.substring(10));
      Engine.currentScreen = menu;
      Engine.messages.optionList.removeAllElements();
      return -2;
    }

    // The bar reopens at slot 0 only when auto battle is off, but the action stack is cleared in
    // both cases.
    if (command.startsWith("<r>fmenu")) {
      if (!Engine.autoBattle) {
        this.menuCursor = 0;
        this.needRedraw = true;
      }

      Engine.actionStack.removeAllElements();
      return 1;
    }

    if (command.startsWith("<r>cnt")) {
      Engine.needRedraw = false;
      Engine.pendingTarget = -1;
      return 1;
    }

    // Index 9 holds the kind digit and the text from index 11 is the prefix, so "<r>select1
    // attack" gives kind 1 and prefix "attack ". Kinds 2 and 3 send that text alone. Kind 7 sends
    // at once to the actor at index 0. Other kinds start target choice, and with no match the bar
    // returns and a notice is added to Engine.lines.
    if (command.startsWith("<r>select")) {
      this.actionType = (byte)(command.charAt(9) - 48);
      if (this.actionType != 2 && this.actionType != 3) {
        if (this.actionType == 7) {
          this.commandPrefix = command.substring(11) + " ";
          this.needRedraw = true;
          this.targetIndex = 0;
          Actor target = (Actor)this.actors.elementAt(this.targetIndex);
          Engine.sendCommand(this.commandPrefix + target.id);
          this.clearTargetMode();
          this.needRedraw = false;
          Engine.actionStack.removeAllElements();
          this.resetMode();
        } else {
          this.commandPrefix = command.substring(11) + " ";
          this.needRedraw = true;
          this.targetIndex = 0;
          if (this.selectTarget(this.actionType, true) == null) {
            this.menuCursor = 0;
            this.commandPrefix = null;
            Engine.lines.addElement("<pmg>没有合适的对象");
          }
        }
      } else {
        Engine.sendCommand(command.substring(11));
        this.actionType = -1;
        this.resetMode();
      }

      return 1;
    }

    // Moves the actor 16 px off home: +16 when facing is 1 and -16 when it is 0.
    if (command.startsWith("<r>step")) {
      Actor actor;
      if ((actor = this.findActor(Integer.parseInt(command.substring(8)))) != null) {
        actor.x = actor.homeX + 16 * (actor.facing * 2 - 1);
      }

      return 1;
    }

    // Tokens after "<r>lm " are the actor id, the new hp target and the mana value; an unknown id
    // leaves them unread.
    if (command.startsWith("<r>lm")) {
      Engine.ui.tokenize(command, 6, ",");
      Actor actor;
      if ((actor = this.findActor(Integer.parseInt(Engine.ui.nextToken()))) != null) {
        actor.hpTarget = Integer.parseInt(Engine.ui.nextToken());
        actor.mp = Integer.parseInt(Engine.ui.nextToken());
      }

      return 1;
    }

    if (command.startsWith("<r>auto")) {
      // The flag is the character after "<r>auto ". Switching on also hides the bar and ends
      // target choice.
      if (command.charAt(8) == '1') {
        Engine.autoBattle = true;
        Engine.messages.showSystemMessage("<msg>开始自动战斗");
        this.menuCursor = -1;
        this.actionType = -1;
        this.clearTargetMode();
      } else {
        Engine.autoBattle = false;
        Engine.messages.showSystemMessage("<msg>自动战斗已经关闭");
      }

      return 1;
    }

    // Either tag replaces the screen with a new PaletteCodec and asks for garbage collection
    // before returning -2.
    if (command.startsWith("<r>walk") || command.startsWith("<r>follow")) {
      Engine.currentScreen = new PaletteCodec();
      System.gc();
      return -2;
    }

    if (command.startsWith("<r>person")) {
      this.actors.addElement(this.parseActor(command));
      return 1;
    }

    if (command.startsWith("<r>skill")) {
      // Text from index 9 is the skill name; a line shorter than 10 characters clears it, so the
      // bar then shows the "no skill" notice.
      if (command.length() < 10) {
        this.skillName = null;
      } else {
        this.skillName = command.substring(9);
      }

      return 1;
    }

    if (command.startsWith("<r>item")) {
      // Same rule as skills, one character shorter: the name starts at index 8, and a line shorter
      // than 9 characters clears it.
      if (command.length() < 9) {
        this.itemName = null;
      } else {
        this.itemName = command.substring(8);
      }

      return 1;
    }

    if (command.startsWith("<r>ownpet")) {
      this.ownPetId = Integer.parseInt(command.substring(9));
      return 1;
    }

    if (command.startsWith("<r>peti")) {
      if (command.length() >= 8) {
        command.substring(7);
      }

      return 1;
    }

    if (command.startsWith("<r>pets")) {
      // The pet skill name is everything from index 7, right after the tag.
      if (command.length() < 8) {
        this.petSkillName = null;
      } else {
        this.petSkillName = command.substring(7);
      }

      return 1;
    }

    if (command.startsWith("<r>endfight")) {
      this.endFightReceived = true;
      return 1;
    }

    if (command.startsWith("<r>quake")) {
      // The first quake of a fight is ignored.
      if (this.firstQuake) {
        this.firstQuake = false;
        return 1;
      }

      // Tokens after "<r>quake " are the quake x and y values stored in Engine.
      Engine.ui.tokenize(command, 9, ",");
      Engine.quakeX = Integer.parseInt(Engine.ui.nextToken());
      Engine.quakeY = Integer.parseInt(Engine.ui.nextToken());
      return 1;
    }

    if (command.startsWith("<r>dXYZ")) {
      // Tokens are actor id, grid column, grid row and an optional default frame; the column and
      // row pass through computePosition. Without a numeric fourth token, the default frame
      // becomes 11 for side 0 and 10 otherwise.
      Engine.ui.tokenize(command, 8, ",");
      Actor actor = this.findActor(Integer.parseInt(Engine.ui.nextToken()));
      int column = Integer.parseInt(Engine.ui.nextToken());
      int row = Integer.parseInt(Engine.ui.nextToken());
      if (actor != null) {
        actor.homeX = this.computePosition(column, row)[0];
        actor.homeY = this.computePosition(column, row)[1];
      }

      try {
        actor.defaultFrame = Integer.parseInt(Engine.ui.nextToken());
      } catch (NumberFormatException e) {
        actor.defaultFrame = actor.side == 0 ? 11 : 10;
      }

      return 1;
    }

    if (command.startsWith("<r>emotion")) {
      // Tokens are actor id, timer, emotion text and an anchor flag. An unknown id returns 0, so
      // the line stays queued for a later pass. The flag "n" fixes the bubble at the actor's
      // current position.
      Engine.ui.tokenize(command, 11, ",");
      Actor actor;
      if ((actor = this.findActor(Integer.parseInt(Engine.ui.nextToken()))) == null) {
        return 0;
      }

      actor.speechTimer = Integer.parseInt(Engine.ui.nextToken());
      actor.setEmotion(Engine.ui.nextToken());
      if ("n".equals(Engine.ui.nextToken())) {
        actor.speechX = actor.x - actor.bubbleLines[0].width / 2 + 8;
        actor.speechY = actor.y - 16;
      }

      return 1;
    }

    return 0;
  }

  /**
   * Alternates turns: once the player has acted and a pet exists, the bar opens again in pet mode
   * at slot 0. Once the pet has acted, pet mode and target mode end. With ownPetId of 0 or less
   * nothing changes.
   */
  private void resetMode() {
    if (this.petMode) {
      this.petMode = false;
      this.actionType = -1;
    } else {
      if (this.ownPetId > 0) {
        this.petMode = true;
        this.commandPrefix = null;
        this.menuCursor = 0;
      }

    }
  }

  /**
   * Builds an actor from a "<r>person" line. Index 10 holds the side flag and index 12 the facing
   * digit. The tokens from index 15 are name, frame code, id, hp, mana, ghost flag, column and
   * row.
   */
  private Actor parseActor(String command) {
    Actor actor;
    (actor = new Actor()).visible = true;
    Engine.ui.tokenize(command, 15, ",");
    String name = Engine.ui.nextToken();
    int frameCode = Integer.parseInt(Engine.ui.nextToken());
    // A frame code ending in 0 names the frame code/10, and any other last digit adds a letter
    // from 'a': 120 gives "12" and 123 gives "12c".
    if (frameCode % 10 == 0) {
      actor.frameName = "" + frameCode / 10;
    } else {
      actor.frameName = "" + frameCode / 10 + (char)(frameCode % 10 - 1 + 97);
    }

    actor.id = (short)Integer.parseInt(Engine.ui.nextToken());
    actor.hpTarget = Integer.parseInt(Engine.ui.nextToken());
    actor.hpDisplay = actor.hpTarget;
    actor.mp = Integer.parseInt(Engine.ui.nextToken());
    actor.ghost = "1".equals(Engine.ui.nextToken());
    boolean hasPosition = false;
    String column = Engine.ui.nextToken();
    String row = Engine.ui.nextToken();
    // Empty or "0" values count as absent. Only a row marks the actor as placed, so a column
    // without a row is kept as raw homeX and never converted.
    if (column != null && !"".equals(column) && !"0".equals(column)) {
      actor.homeX = Integer.parseInt(column);
    }

    if (row != null && !"".equals(row) && !"0".equals(row)) {
      actor.homeY = Integer.parseInt(row);
      hasPosition = true;
    }

    actor.setText(name, 1000);
    // A leading ':' is stripped from the first name line.
    if (actor.textLines[0].startsWith(":")) {
      actor.textLines[0] = actor.textLines[0].substring(1);
    }

    actor.facing = (byte)(command.charAt(12) - 48);
    if (hasPosition) {
      if (command.charAt(10) == '0') {
        actor.side = 0;
      } else {
        actor.side = 1;
      }

      if (actor.facing == 0) {
        actor.frame = 10;
      } else {
        actor.frame = 11;
      }

      actor.defaultFrame = actor.frame;
      Sprite sprite;
      if ((sprite = Actor.loadFrame(actor.frameName)) != null) {
        actor.spriteWidth = sprite.frameWidth;
        actor.spriteHeight = sprite.frameHeight;
      } else {
        actor.spriteWidth = 0;
        actor.spriteHeight = 0;
      }

      // Converts the grid cell into a home point offset by half the sprite. With 8 px cells at
      // offset 0, column 3 and row 10 give (28, 84); a 32 by 48 sprite then gives x 28+16-8 = 36
      // and y 84+24 = 108.
      actor.x = this.computePosition(actor.homeX, actor.homeY)[0] + actor.spriteWidth / 2 - 8;
      actor.y = this.computePosition(actor.homeX, actor.homeY)[1] + (actor.spriteHeight + 1) / 2;
      actor.homeX = actor.x;
      actor.homeY = actor.y;
    }

    return actor;
  }

  /**
   * For each visible actor it draws the name (if option 0 is on), the sprite, a ghost icon, a
   * selection marker and name, and, when option 1 is on, an overlay sprite.
   */
  private static void drawActors(Graphics g, Vector actors) {
    for(int i = 0; i < actors.size(); ++i) {
      Actor actor;
      int x = (actor = (Actor)actors.elementAt(i)).x;
      int y = actor.y;
      if (actor.visible) {
        String name = actor.textLines[0];
        if (!Engine.displayOptions[0]) {
          name = null;
        } else {
          g.setClip(0, 0, Engine.canvasWidth, Engine.canvasHeight);
          g.setColor(0);
          g.drawString(name, x + 8 + 1, actor.y - actor.spriteHeight - Engine.fontHeight + 1, Graphics.TOP | Graphics.HCENTER);
          g.setColor(actor.nameColors[0]);
          g.drawString(name, x + 8, actor.y - actor.spriteHeight - Engine.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }

        Sprite sprite = null;
        if (actor.frameName != null) {
          sprite = Actor.loadFrame(actor.frameName);
        }

        // With no sprite, the name is drawn but the marker and overlay are skipped.
        if (sprite == null) {
          continue;
        }

        sprite.drawWithSizes(g, actor, x, y, Engine.frameCounter);
        if (actor.ghost) {
          Engine.ui.drawIcon(g, x, y - 16, 32, false);
        }

        // The marker is placed 20 px to the side the actor faces; for side 0 it moves a further 10
        // px right.
        if (actor.facing == 1) {
          x += 20;
        } else {
          x -= 20;
        }

        int markerY = y - actor.spriteHeight / 2;
        g.setClip(0, 0, Engine.canvasWidth, Engine.canvasHeight);
        if (actor.selected) {
          markerY -= 2;
          if (actor.side == 0) {
            if (actor.facing == 1) {
              Engine.ui.drawIcon(g, x + 10, markerY, 40, false);
            } else {
              Engine.ui.drawIcon(g, x + 10, markerY, 41, false);
            }
          } else if (actor.facing == 0) {
            Engine.ui.drawIcon(g, x, markerY, 41, false);
          } else {
            Engine.ui.drawIcon(g, x, markerY, 40, false);
          }
        }

        if (actor.selected) {
          int drawX = actor.x + 8;
          int drawY = actor.y - actor.spriteHeight - Engine.fontHeight;
          Engine.drawText(g, drawX + 1, drawY + 1, actor.textLines[0], 0, Graphics.TOP | Graphics.HCENTER);
          Engine.drawText(g, drawX, drawY, actor.textLines[0], actor.nameColors[0], Graphics.TOP | Graphics.HCENTER);
        }

        if (Engine.displayOptions[1] && actor.overlayName != null) {
          int overlayY = actor.y - actor.spriteHeight;
          // The overlay is raised by one font line when a name was drawn above the sprite.
          if (name != null && !"".equals(name)) {
            overlayY -= Engine.fontHeight;
          }

          if ((sprite = Actor.loadFrame(actor.overlayName)) != null) {
            sprite.drawFrame(g, actor.x, overlayY, 0, Engine.frameCounter);
          }
        }
      }
    }

  }

  /**
   * Kind 7 returns null at once. Otherwise it clears all selections and searches forward from
   * targetIndex+1 with wrap-around, or backward from targetIndex-1, with the current index checked
   * last. With matches at 1 and 3 out of 5 actors and targetIndex 3, a forward search checks 4,
   * then 0 and 1, and picks 1. With no match it returns null and targetIndex is unchanged.
   */
  private Actor selectTarget(int kind, boolean forward) {
    if (kind == 7) {
      return null;
    } else {
      int size = this.actors.size();

      for(int i = 0; i < size; ++i) {
        ((Actor)this.actors.elementAt(i)).selected = false;
      }

      if (forward) {
        for(int i = this.targetIndex + 1; i < size; ++i) {
          Actor actor = (Actor)this.actors.elementAt(i);
          if (this.matchesTarget(kind, actor)) {
            this.targetIndex = (byte)i;
            actor.selected = true;
            return actor;
          }
        }

        for(int i = 0; i <= this.targetIndex; ++i) {
          Actor actor = (Actor)this.actors.elementAt(i);
          if (this.matchesTarget(kind, actor)) {
            this.targetIndex = (byte)i;
            actor.selected = true;
            return actor;
          }
        }
      } else {
        for(int i = this.targetIndex - 1; i >= 0; --i) {
          Actor actor = (Actor)this.actors.elementAt(i);
          if (this.matchesTarget(kind, actor)) {
            this.targetIndex = (byte)i;
            actor.selected = true;
            return actor;
          }
        }

        for(int i = size - 1; i >= this.targetIndex; --i) {
          Actor actor = (Actor)this.actors.elementAt(i);
          if (this.matchesTarget(kind, actor)) {
            this.targetIndex = (byte)i;
            actor.selected = true;
            return actor;
          }
        }
      }

      return null;
    }
  }

  /**
   * Kind 0 accepts any side-0 actor, ghosts included. Kind 1 accepts living side-1 actors, kind 5
   * the owner and kind 6 side-0 ghosts; every other kind accepts none.
   */
  private boolean matchesTarget(int kind, Actor actor) {
    if (kind == 0) {
      if (actor.side == 0) {
        return true;
      }
    } else if (kind == 1) {
      if (actor.side == 1 && !actor.ghost) {
        return true;
      }
    } else if (kind == 5) {
      if (actor.id == this.ownerId) {
        return true;
      }
    } else if (kind == 6 && actor.side == 0 && actor.ghost) {
      return true;
    }

    return false;
  }

  /**
   * Returns 0 to keep the action for another frame and non-zero to have drawEffects remove it.
   * Before startTick it only waits. Once started, elapsed counts frames from the start and the
   * type character picks the behaviour. Unknown types return 0 and are kept.
   */
  private byte runAction(Graphics g, Action act) {
    if (Engine.frameCounter < act.startTick) {
      return 0;
    } else {
      int elapsed = Engine.frameCounter - act.startTick;
      // Type '0' is a hit. targetId carries the new hp target. The actor is pushed 8 px per frame
      // away from its facing for two frames, then from frame 4 sits 16 px off home. It ends when
      // its sprite script reports done, or after 2 frames when there is no script.
      if (act.type == '0') {
        Actor actor = this.findActor(act.actorId);
        actor.hpTarget = act.targetId;
        if (elapsed < 2) {
          if (actor.facing == 1) {
            actor.x -= 8;
          } else {
            actor.x += 8;
          }
        }

        if (act.damageText != null) {
          this.addDamageEffect(actor, act);
        }

        if (act.speechText != null) {
          this.addSpeechBubble(actor, act);
        }

        if (act.message != null) {
          this.addFloatingText(actor, act);
        }

        if (elapsed >= 4) {
          actor.x = actor.homeX + (actor.facing * 2 - 1) * 16;
          actor.y = actor.homeY;
        }

        if (act.floatText != null) {
          if (this.drawTextSprites(g, act, actor.x, actor.y, actor.x, actor.y, act.startTick, Engine.frameCounter) > 0) {
            return 1;
          }
        } else if (elapsed >= 2) {
          return 1;
        }
      } else if (act.type == '1') {
        Actor attacker = this.findActor(act.actorId);
        Actor target = this.findActor(act.targetId);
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

        if (act.message != null) {
          this.addMessageEffect(attacker, act);
        }

        if (elapsed > 4) {
          attacker.x = attacker.homeX + (attacker.side * -2 + 1) * 16;
          attacker.y = attacker.homeY;
          return 1;
        }
      } else if (act.type == '2') {
        Actor actor = this.findActor(act.actorId);
        actor.hpTarget = act.targetId;
        if (act.message != null) {
          this.addFloatingText(actor, act);
        }

        // The damage effect starts only after 2 frames, while the hp target is set at once.
        if (elapsed > 2 && act.damageText != null) {
          this.addDamageEffect(actor, act);
        }

        if (act.speechText != null) {
          this.addSpeechBubble(actor, act);
        }

        if (this.drawTextSprites(g, act, actor.x, actor.y, actor.x, actor.y, act.startTick, Engine.frameCounter) > 0) {
          return 1;
        }
      } else if (act.type == '3') {
        Actor actor = this.findActor(act.actorId);
        int fromX = actor.x;
        int fromY = actor.y;
        int toX;
        int toY;
        // A targetId of -1 aims at the actor's own edge (x 32 for side 0), and 0 aims at the
        // opposite edge; both cases start and end at half the screen height. Any other value aims
        // at that actor.
        if (act.targetId == -1) {
          if (actor.side == 0) {
            toX = 32;
          } else {
            toX = this.screenWidth - 32;
          }

          toY = fromY = this.screenHeight / 2;
        } else if (act.targetId == 0) {
          if (actor.side == 0) {
            toX = this.screenWidth - 32;
          } else {
            toX = 32;
          }

          toY = fromY = this.screenHeight / 2;
        } else {
          Actor target;
          toX = (target = this.findActor(act.targetId)).x;
          toY = target.y;
        }

        if (act.message != null) {
          this.addMessageEffect(actor, act);
        }

        if (this.drawTextSprites(g, act, fromX, fromY, toX, toY, act.startTick, Engine.frameCounter) > 0) {
          return 1;
        }
      } else if (act.type == '4') {
        // Types '4' and '5' set or clear ghost status and end at once.
        this.findActor(act.actorId).ghost = true;
        return 1;
      } else if (act.type == '5') {
        this.findActor(act.actorId).ghost = false;
        return 1;
      } else if (act.type == '6') {
        Actor actor;
        if ((actor = this.findActor(act.actorId)) != null) {
          actor.x = actor.homeX + 16 * (actor.side * 2 - 1);
        }

        return 1;
      } else if (act.type == '7') {
        // Clearing the message lets no later effect reuse it.
        this.addBannerEffect(act);
        act.message = null;
        return 1;
      } else if (act.type == '8') {
        Engine.lines.addElement(act.message);
        act.message = null;
        return 1;
      } else if (act.type == '9') {
        // Type '9' ends a round. Everyone goes home, the menu is scheduled to reopen after 6
        // frames unless "<r>endfight" arrived, and the log is sent. Returning 2 still removes the
        // action.
        int size = this.actors.size();

        for(int i = 0; i < size; ++i) {
          Actor actor = (Actor)this.actors.elementAt(i);
          actor.x = actor.homeX;
          actor.y = actor.homeY;
        }

        if (!this.endFightReceived) {
          this.fightDelay = 6;
          this.needRedraw = true;
        }

        StringBuffer buffer = new StringBuffer("eft ");

        for(int i = 0; i < effectLog.size(); i += 2) {
          buffer.append((String)effectLog.elementAt(i) + ",");
        }

        Engine.sendCommand(buffer.toString());
        return 2;
      } else if (act.type == 'a') {
        // The script is drawn in every cell of a grid of cellSize squares centred on the canvas.
        // All cells share one timing, so the OR of their results ends the action when the script
        // finishes.
        int columns = Engine.canvasWidth / act.cellSize;
        int rows = Engine.canvasHeight / act.cellSize;
        int left = Engine.canvasWidth - columns * act.cellSize >> 1;
        int top = Engine.canvasHeight - rows * act.cellSize >> 1;
        int result = 0;

        for(int column = 0; column < columns; ++column) {
          for(int row = 0; row < rows; ++row) {
            result |= this.drawTextSprites(g, act, left + column * act.cellSize, top + row * act.cellSize + act.cellSize, left + column * act.cellSize, top + row * act.cellSize + act.cellSize, act.startTick, Engine.frameCounter);
          }
        }

        if (result > 0) {
          return 1;
        }
      } else if (act.type == 'b') {
        // The grid point becomes pixels on the start frame and overwrites act.x and act.y, so
        // later frames use those pixels directly.
        if (Engine.frameCounter == act.startTick) {
          int[] position = this.computePosition(act.x, act.y);
          act.x = position[0];
          act.y = position[1];
        }

        if (this.drawTextSprites(g, act, act.x, act.y, act.x, act.y, act.startTick, Engine.frameCounter) > 0) {
          return 1;
        }
      } else if (act.type == 'c') {
        return 1;
      } else if (act.type == 's') {
        int[] position = this.computePosition(act.x, act.y);
        this.addPointEffect(act, position[0], position[1]);
        return 1;
      } else if (act.type == 'z') {
        this.findActor(act.actorId);
        int separator;
        if ((separator = act.message.indexOf("\u001e")) > 0) {
          act.message.substring(0, separator);
          Integer.parseInt(act.message.substring(separator + 1), 16);
        }

        return 1;
      } else if (act.type == 'x') {
        Actor actor = this.findActor(act.actorId);
        int[] position = this.computePosition(act.x, act.y);
        Sprite sprite;
        if ((sprite = Actor.loadFrame(actor.frameName)) != null) {
          actor.spriteWidth = sprite.frameWidth;
          actor.spriteHeight = sprite.frameHeight;
        } else {
          actor.spriteWidth = 0;
          actor.spriteHeight = 0;
        }

        // The target point gets the same sprite offset parseActor uses for home positions.
        position[0] = position[0] + actor.spriteWidth / 2 - 8;
        position[1] += (actor.spriteHeight + 1) / 2;
        // The per-frame step is fixed on the start frame: moving 40 px over a span of 8 gives 5 px
        // per frame.
        if (act.startTick == Engine.frameCounter) {
          actor.stepX = (position[0] - actor.x) / act.span;
          actor.stepY = (position[1] - actor.y) / act.span;
        }

        // A letter selects a walking frame (d 1, l 5, r 7, u 3), applied only when the sprite
        // loads; digits set the frame number directly.
        if (act.param.charAt(0) >= 'a' && act.param.charAt(0) <= 'z') {
          if (sprite != null) {
            switch(act.param.charAt(0)) {
            case 'd':
              actor.frame = 1;
              break;
            case 'l':
              actor.frame = 5;
              break;
            case 'r':
              actor.frame = 7;
              break;
            case 'u':
              actor.frame = 3;
              break;
            default:
              break;
            }
          }
        } else {
          actor.frame = (byte)Integer.parseInt(act.param);
        }

        // When the span ends the actor snaps to the exact target, which absorbs the remainder lost
        // in the integer step.
        if (Engine.frameCounter >= act.startTick + act.span) {
          actor.x = position[0];
          actor.y = position[1];
          --actor.frame;
          return 1;
        }

        actor.x += actor.stepX;
        actor.y += actor.stepY;
      } else if (act.type == 'r') {
        Vector targets;
        (targets = new Vector()).removeAllElements();
        // An actorId of -1 or less moves every actor home. Once the span is over, each actor is
        // put home and the action ends with the last one.
        if (act.actorId > -1) {
          targets.addElement(this.findActor(act.actorId));
        } else {
          targets = this.actors;
        }

        for(int i = 0; i < targets.size(); ++i) {
          Actor actor = (Actor)targets.elementAt(i);
          if (act.startTick == Engine.frameCounter) {
            actor.stepX = (actor.homeX - actor.x) / act.span;
            actor.stepY = (actor.homeY - actor.y) / act.span;
            if (Actor.loadFrame(actor.frameName) != null) {
              ++actor.frame;
            }
          }

          if (Engine.frameCounter >= act.startTick + act.span) {
            actor.x = actor.homeX;
            actor.y = actor.homeY;
            actor.frame = (byte)actor.defaultFrame;
            if (i == targets.size() - 1) {
              return 1;
            }
            continue;
          }

          actor.x += actor.stepX;
          actor.y += actor.stepY;
        }
      } else if (act.type == 'y') {
        Actor actor = this.findActor(act.actorId);
        // Type 'y' applies the new hp, damage and speech in one frame and ends at once.
        actor.hpTarget = act.targetId;
        if (act.damageText != null) {
          this.addDamageEffect(actor, act);
        }

        if (act.speechText != null) {
          this.addSpeechBubble(actor, act);
        }
        return 1;
      } else if (act.type == 'q') {
        // The quake's y value comes from act.x; the x value is always 0.
        Engine.quakeX = 0;
        Engine.quakeY = act.x;
        return 1;
      } else if (act.type == 'e') {
        // Queues an "<r>emotion" line built from the message onto Engine.lines.
        Engine.lines.addElement("<r>emotion " + act.message);
        return 1;
      } else if (act.type == 'h') {
        Actor actor = this.findActor(act.actorId);
        // An empty or null message removes the overlay.
        if (act.message != null && !act.message.equals("")) {
          actor.overlayName = act.message;
        } else {
          actor.overlayName = null;
        }

        return 1;
      }

      return 0;
    }
  }

  /**
   * Plays act.floatText as a sprite script. It returns -1 before the start, 1 once the frame
   * offset exceeds the number of '$', and 0 otherwise. At offset k the loop skips up to and
   * including the (k+1)th '$' and draws until the next one. So "A$B$C" draws B at offset 0, C at
   * offset 1, nothing at offset 2, and returns 1 from offset 3.
   */
  private byte drawTextSprites(Graphics g, Action act, int fromX, int fromY, int toX, int toY, int startTick, int now) {
    if (act.floatText == null) {
      return 0;
    }

    Sprite sprite = null;
    StringBuffer buffer = new StringBuffer("");
    boolean reading = false;
    boolean useActorFrame = false;
    int charCount = 0;
    // Segments are separated by '$'; one segment is played per tick.
    int remaining;
    if ((remaining = now - startTick) < 0) {
      return -1;
    }

    int steps = 0;
    for(int i = 0; i < act.floatText.length(); ++i) {
      if (act.floatText.charAt(i) == '$') {
        ++steps;
      }
    }

    if (remaining > steps) {
      return 1;
    }

    int baseX;
    int baseY;
    // The base point is from + (to - from) / (steps - offset), and equals to on the last offset.
    // From 0 to 60 with 3 '$' gives 20, 30, 60 and 60 for offsets 0 to 3.
    if (remaining != steps) {
      baseX = (toX - fromX) / (steps - remaining) + fromX;
      baseY = (toY - fromY) / (steps - remaining) + fromY;
    } else {
      baseX = toX;
      baseY = toY;
    }

    int actorFrame = 0;

    for(int i = 0; i < act.floatText.length(); ++i) {
      char c = act.floatText.charAt(i);
      if (remaining > -1) {
        if (c == '$') {
          --remaining;
        }
      } else if (c == '_') {
        if (useActorFrame) {
          Actor actor = this.findActor(act.actorId);
          if ((sprite = Actor.loadFrame(actor.frameName)) != null) {
            int frame;
            if ((frame = sprite.currentFrame) >= 128) {
              actorFrame = (frame - 128) * 2 + 1;
            } else {
              actorFrame = frame * 2;
            }
          }

          useActorFrame = false;
        } else {
          sprite = Actor.loadFrame(buffer.toString());
        }

        charCount = 0;
        reading = true;
        buffer.delete(0, buffer.length());
      } else if (c == '|') {
        reading = false;
        buffer.delete(0, buffer.length());
      } else if (c == '*') {
        useActorFrame = true;
      } else if (c == '$') {
        return 0;
      } else if (c == '%') {
        this.findActor(act.actorId).visible = false;
      } else if (c == '!') {
        for(int j = 0; j < this.actors.size(); ++j) {
          Actor other;
          if ((other = (Actor)this.actors.elementAt(j)).id != act.actorId) {
            other.visible = false;
          }
        }
      } else if (reading) {
        buffer.append(c);
        // Each group of four characters is two digits of frame index (or "DQ" for the mapped actor
        // frame, drawn mirrored), then two letters for x and y offsets, with 8 added to x.
        if (++charCount == 4) {
          String code = buffer.toString().substring(0, 2);
          int frame;
          boolean mirrored;
          if (code.equals("DQ")) {
            frame = actorFrame;
            mirrored = true;
          } else {
            mirrored = false;
            frame = Integer.parseInt(code);
          }

          int offsetX = charOffset(buffer.toString().charAt(2)) + 8;
          int offsetY = charOffset(buffer.toString().charAt(3));
          buffer.delete(0, buffer.length());
          charCount = 0;
          int drawX = baseX + offsetX;
          int drawY = baseY + offsetY;
          if (sprite != null) {
            sprite.drawIndex(g, drawX, drawY, frame, mirrored);
          }
        }
      } else {
        buffer.append(c);
      }
    }

    return 0;
  }

  /**
   * Capitals give 0, 4, … 100 and lower case gives 0, -4, … -100, so 'C' is 8 and 'c' is -8; any
   * other character gives 0.
   */
  private static int charOffset(char what) {
    if (what <= 'Z' && what >= 'A') {
      return (what - 65) * 4;
    } else if (what <= 'z' && what >= 'a') {
      return (97 - what) * 4;
    } else {
      return 0;
    }
  }

  /**
   * Text may be "value|variant". Without '|' the variant is random from 0 to 2, and a non-numeric
   * variant throws. Clearing damageText makes the effect fire once, although runAction calls this
   * on many frames.
   */
  private void addDamageEffect(Actor actor, Action act) {
    actor.barAnimating = true;
    Effect effect;
    (effect = new Effect()).kind = 2;
    int separator = act.damageText.indexOf('|');
    if (separator == -1) {
      effect.text = act.damageText;
      effect.variant = (byte)(Math.abs(Engine.random.nextInt()) % 3);
    } else {
      effect.text = act.damageText.substring(0, separator);
      effect.variant = Byte.parseByte(act.damageText.substring(separator + 1, act.damageText.length()));
    }

    effect.style = 0;
    effect.fromPlayerSide = actor.side == 0;
    effect.startX = actor.x - 8;
    effect.startY = actor.y - actor.spriteHeight - 8;
    effect.textY = effect.startY - 4;
    effect.endX = effect.startX;
    effect.lifetime = 2;
    if (actor.hpTarget > actor.hpDisplay) {
      actor.hpIncreasing = true;
    } else {
      actor.hpIncreasing = false;
    }

    actor.barHold = 4;
    // The bar catches up in four steps of a quarter of the difference (at least 1), then holds for
    // 4 frames.
    actor.hpStep = Math.max(1, Math.abs(actor.hpDisplay - actor.hpTarget) / 4);
    this.effects.addElement(effect);
    act.damageText = null;
    actor.floatTimer = 15;
    // A leading '+' is stripped so Integer.parseInt can read the value added to the floating
    // number.
    if (effect.text.charAt(0) == '+') {
      effect.text = effect.text.substring(1);
    }

    actor.floatValue += Integer.parseInt(effect.text);
    actor.floatX = actor.x;
    actor.floatY = actor.y - 30;
  }

  /**
   * Parses "text|variant" like addDamageEffect but leaves the health bar alone. Clearing
   * speechText keeps it from being added twice.
   */
  private void addSpeechBubble(Actor actor, Action act) {
    Effect effect;
    (effect = new Effect()).kind = 1;
    int separator = act.speechText.indexOf('|');
    if (separator == -1) {
      effect.text = act.speechText;
      effect.variant = (byte)(Math.abs(Engine.random.nextInt()) % 3);
    } else {
      effect.text = act.speechText.substring(0, separator);
      effect.variant = Byte.parseByte(act.speechText.substring(separator + 1, act.speechText.length()));
    }

    effect.style = 0;
    effect.fromPlayerSide = actor.side == 0;
    effect.startX = actor.x - 8;
    effect.startY = actor.y - actor.spriteHeight - 8;
    effect.textY = effect.startY - 4;
    effect.endX = effect.startX;
    effect.lifetime = 2;
    this.effects.addElement(effect);
    act.speechText = null;
  }

  /**
   * The message slides between the screen's thirds toward the other side: for side 0 on a 240-wide
   * screen, from 80 to 160.
   */
  private void addMessageEffect(Actor actor, Action act) {
    Effect effect;
    (effect = new Effect()).message = act.message;
    effect.measure();
    if (actor.side == 0) {
      effect.startX = this.screenWidth / 3;
      effect.endX = this.screenWidth / 3 * 2;
    } else {
      effect.startX = this.screenWidth / 3 * 2;
      effect.endX = this.screenWidth / 3;
    }

    effect.lifetime = 3;
    effect.style = 4;
    this.effects.addElement(effect);
    act.message = null;
  }

  /**
   * The banner is centred horizontally at a quarter of the screen height, and the action's span is
   * used as its style.
   */
  private void addBannerEffect(Action act) {
    Effect effect;
    (effect = new Effect()).message = act.message;
    effect.measure();
    effect.startX = this.screenWidth / 2 - effect.width / 2;
    effect.endX = effect.startX;
    effect.startY = this.screenHeight / 4;
    effect.textY = effect.startY;
    effect.lifetime = 0;
    effect.style = act.span;
    this.effects.addElement(effect);
    act.message = null;
  }

  /**
   * Maps three ranges. Columns 0 to 21 give a cell's centre; columns 22 to 43 give a cell's
   * corner, with 22 taken from the column and 26 from the row; columns of 44 or more give (0, 0).
   * With 8 px cells at offset 0, (3, 10) gives (28, 84) and (25, 36) gives (24, 80).
   */
  private int[] computePosition(int column, int row) {
    int[] position = new int[2];
    if (column < 0) {
      // A negative column refers to the actor whose id is given as row.
      Actor actor = this.findActor(row);
      position[0] = actor.x - actor.spriteWidth / 2;
      // With a negative column, the x is the actor's x less half its sprite width. Column -1 takes
      // the sprite top, -2 its middle, and any other negative value the actor's y.
      if (column == -1) {
        position[1] = actor.y - actor.spriteHeight;
      } else if (column == -2) {
        position[1] = actor.y - actor.spriteHeight / 2;
      } else {
        position[1] = actor.y;
      }
    } else if (column < 22) {
      position[0] = gridOffsetX + cellWidth * column + (cellWidth >> 1);
      position[1] = gridOffsetY + cellHeight * row + (cellHeight >> 1);
    } else if (column < 44) {
      position[0] = gridOffsetX + cellWidth * (column - 22);
      position[1] = gridOffsetY + cellHeight * (row - 26);
    }

    return position;
  }

  /**
   * Centres the message on the given pixel point for both width and font height.
   */
  private void addPointEffect(Action act, int x, int y) {
    Effect effect;
    (effect = new Effect()).message = act.message;
    effect.measure();
    effect.startX = x - (effect.width >> 1);
    effect.startY = y - (Engine.fontHeight >> 1);
    effect.endX = effect.startX;
    effect.textY = effect.startY;
    effect.lifetime = 0;
    effect.style = 4;
    this.effects.addElement(effect);
    act.message = null;
  }

  /**
   * Side-0 actors get the text at the left edge; others get it right-aligned 10 px from the canvas
   * edge, at the top of the sprite.
   */
  private void addFloatingText(Actor actor, Action act) {
    Effect effect;
    (effect = new Effect()).message = act.message;
    effect.measure();
    if (actor.side == 0) {
      effect.startX = 0;
    } else {
      effect.startX = Engine.canvasWidth - effect.width - 10;
    }

    effect.startY = actor.y - actor.spriteHeight;
    effect.style = 4;
    this.effects.addElement(effect);
    act.message = null;
  }

  /**
   * Returns null when no actor has this id.
   */
  private Actor findActor(int id) {
    // Linear scan in list order; with duplicate ids the earliest actor wins.
    Actor actor = null;
    int size = this.actors.size();

    for(int i = 0; i < size; ++i) {
      actor = (Actor)this.actors.elementAt(i);
      if (id == actor.id) {
        return actor;
      }
    }

    return null;
  }

  /**
   * Ends target choice without touching menuCursor, so the bar keeps its state.
   */
  private void clearTargetMode() {
    this.actionType = -1;
    int size = this.actors.size();

    for(int i = 0; i < size; ++i) {
      ((Actor)this.actors.elementAt(i)).selected = false;
    }

  }

  /**
   * Glyphs are 13 by 16 cells in the "damage" strip: digits at 13 times the digit, '+' at 130 and
   * '-' at 143. Other characters leave a blank 13 px gap. Text is centred on x, so "-25" (39 px)
   * starts 19 px left of x.
   */
  private static void drawDamageNumbers(Graphics g, int x, int y, String text) {
    Image image = Engine.getImage("damage");
    int pos = x - text.length() * 13 / 2;

    for(int i = 0; i < text.length(); ++i) {
      char ch = text.charAt(i);
      g.setClip(pos, y, 13, 16);
      if (ch >= '0' && ch <= '9') {
        g.drawImage(image, pos - 13 * (ch - 48), y, Graphics.TOP | Graphics.LEFT);
      } else if (ch == '-') {
        g.drawImage(image, pos - 143, y, Graphics.TOP | Graphics.LEFT);
      } else if (ch == '+') {
        g.drawImage(image, pos - 130, y, Graphics.TOP | Graphics.LEFT);
      }

      pos += 13;
    }

    g.setClip(0, 0, Engine.canvasWidth, Engine.canvasHeight);
  }

  /**
   * Repeats the static initialiser, giving a fresh empty effectLog with capacity 40.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("dj");
    effectLog = new Vector(40);
    loaded = false;
  }

  /**
   * Zeroes the grid and drops effectLog. staticClinitSuperClone must run again before an action
   * '9' reads effectLog or a new BattleMenu rebuilds the grid.
   */
  public static void staticSuperCleaningRoutine() {
    gridOffsetX = 0;
    gridOffsetY = 0;
    cellWidth = 0;
    cellHeight = 0;
    effectLog = null;
    loaded = false;
  }

  static {
    // Creates the shared effectLog once when the class loads.
    MultiME.classLoaded("dj");
    effectLog = new Vector(40);
    loaded = false;
  }
}
