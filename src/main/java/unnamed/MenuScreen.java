/*
 * Shows a framed, scrollable list of laid-out text lines with up to two soft-key commands.
 * setContent reads option tokens from the header (commands, title prefix, clear, images). It
 * appends the body as ChatLine items and scrolls to the end unless the user has scrolled away.
 * paint draws from scrollIndex down to bottom and records lastVisible, scrollOffset and the arrow
 * positions. handleKey and handlePointer read these values, so they depend on a paint having run.
 * A soft-key press sends a command or goes back, then removes the panel from the ui list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MenuScreen
	implements Panel {
	
	static {MultiME.classLoaded("OOO0OO");}
	
  //----------------------------------------
  // Variables
  //----------------------------------------

  public int textWidth;
  /**
   * Pixel height filled by the last paint; RIGHT paging divides it by the font height.
   */
  public int scrollOffset;
  public int contentHeight;
  /**
   * Pixel limits of the content area; setContent sets top to 5 and bottom to the screen height
   * minus 26.
   */
  public int top;
  public int bottom;

  // Commands available in lower band
  public String[] softKeys;

  // Raw command entries from the (c:) token
  public String[] commands;

  // Content items to paint
  public Vector items;
  /**
   * Index of the first item painted.
   */
  public int scrollIndex;
  /**
   * Index of the last item fully drawn by the last paint; LEFT paging also uses it as a loop
   * variable.
   */
  public int lastVisible;

  // Key reported when leaving the screen
  public char returnKey;

  // Prefix added to the commands sent from this screen
  public String title;

  // Y positions of the scroll arrows, -1000 when hidden
  public int upArrowY;
  public int downArrowY;

  //----------------------------------------
  // Constructors
  //----------------------------------------

  // Create a new context
  public MenuScreen() {

    // An empty title leaves commands unchanged until an (x:) token sets a prefix.
    title = "";
    textWidth = AppMidlet.screenWidth - 20;

    items = new Vector();
  }

  //----------------------------------------
  // Implemented method(s)
  //----------------------------------------

  // Paint canvas
  public final void paint(Graphics g) {
    g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
    AppMidlet.ui.drawFrame(g,
                   2,
                   top - 2,
                   textWidth + 4,
                   bottom - top + 4,
                   0);

    scrollOffset = 0;
    // Drawing stops when the items run out or the next line would cross bottom.
    for (int i = scrollIndex > 0 ? scrollIndex : 0;
         scrollOffset <= bottom - top && i != items.size(); i++) {
      ChatLine line = (ChatLine) items.elementAt(i);

      // If no more can be drawn, exit
      if (top + scrollOffset + line.height > bottom) {
        break;
      }
      g.setClip(5, top, textWidth, bottom - top);
      line.width = textWidth;
      line.draw(g, 0, 5, top + scrollOffset, false);
      scrollOffset += line.height;
      lastVisible = i;
    }

    // Hidden arrows get -1000 so they fail the upArrowY >= 0 and downArrowY >= 0 tests in
    // handlePointer.
    upArrowY = downArrowY = -1000;
    if (contentHeight > bottom - top) {
      // The arrows shift by 0 to 3 pixels as tick advances.
      int offset = AppMidlet.tick % 4;

      // Show an arrow if items above the top line
      if (scrollIndex > 0) {
        upArrowY = top + 0
                   - offset + 3;
        AppMidlet.ui.drawArrow(g, textWidth, upArrowY, 2);
      }
      if (lastVisible < items.size() - 1) {
        downArrowY = bottom - 12 + offset;
        AppMidlet.ui.drawArrow(g, textWidth, downArrowY, 3);
      }
    }

    if (softKeys != null) {
      AppMidlet.ui.drawSoftKeys(g,
                      softKeys[1],
                      softKeys[3],
                      true);
    }
    ChatLine.styleActive = false;
    ChatLine.colorActive = false;
  }

  // Handle key presses
  public final int handleKey(int keyCode) {
    AppMidlet.handleDown = false;
    AppMidlet.handlePress = false;
    int direction = AppMidlet.mapKey(keyCode);
    if (direction == Canvas.UP) {
      if (contentHeight > bottom - top) {
        if (scrollIndex > 0) --scrollIndex;
      }
    } else if (direction == Canvas.DOWN) {
      if (contentHeight > bottom - top) {
        if (lastVisible < items.size() - 1) ++scrollIndex;
      }
    } else if (direction == Canvas.LEFT) {
      // Pages back by summing heights from the item before scrollIndex until they exceed the area.
      // With an area of 100, items 40 high and scrollIndex 5, items 4, 3 and 2 sum to 120 at index
      // 2, so scrollIndex becomes 3.
      if (scrollIndex > 0) {
        int pagedHeight = 0;
        for (lastVisible = scrollIndex - 1; lastVisible >= 0; lastVisible--) {
          pagedHeight += ((ChatLine) items.elementAt(lastVisible)).height;
          if (pagedHeight > bottom - top) {
            scrollIndex = lastVisible + 1;
            return -1000;
          }
        }
        scrollIndex = 0;
      }
    } else if (direction == Canvas.RIGHT) {
      if (lastVisible < items.size() - 1) {
        // The next page starts after the last visible item, clamped using the number of
        // font-height rows shown. With 20 items and scrollOffset 60 at font height 12, any index
        // above 15 becomes 16.
        scrollIndex = lastVisible + 1;
        if (scrollIndex > items.size() - scrollOffset / AppMidlet.fontHeight) {
          scrollIndex = items.size() - scrollOffset / AppMidlet.fontHeight + 1;
        }
      }
    } else {
      if (softKeys != null) {
        // The left key dismisses only when commands is null, which happens after a two-entry (c:)
        // list.
        if (softKeys[1] != null && keyCode == -6) {
          if (commands == null) dismiss(title + softKeys[0]);
        } else if (softKeys[3] != null && keyCode == -7) {
          dismiss(title + softKeys[2]);
        }
      }
    }
    return -1000;
  }

  // Handle pen strokes
  public final int[] handlePointer(int[] point) {
    if (point == null) return point;
    if (AppMidlet.hitsLeftSoftKey(point)) {
      AppMidlet.pendingPoint = null;
      handleKey(-6);
      return null;
    } else if (AppMidlet.hitsRightSoftKey(point)) {
      AppMidlet.pendingPoint = null;
      handleKey(-7);
      return null;
    }

    // Detect pen stroke to scroll up or down
    if (upArrowY >= 0 && AppMidlet.hitTest(point, AppMidlet.screenWidth - 40, upArrowY - 10, 40, 28)) {
      handleKey(AppMidlet.ui.getKeyCode(Canvas.LEFT));
      AppMidlet.pendingPoint = null;
      return null;
    } else if (downArrowY >= 0 && AppMidlet.hitTest(point,
                                     AppMidlet.screenWidth - 40, downArrowY - 10,
                                     40, 38)) {
      handleKey(AppMidlet.ui.getKeyCode(Canvas.RIGHT));
      AppMidlet.pendingPoint = null;
      return null;
    }
    if (AppMidlet.consumePointer(this)) return null;
    return null;
  }

  // Return the mode of this panel
  public final byte getMode(Vector otherLayers) {
    return 0;
  }

  //----------------------------------------
  // Methods
  //----------------------------------------

  // Send a command, or go back on escape, and close the screen
  private void dismiss(String command) {
    // Callers pass title plus the command, so going back happens only when the title is empty and
    // the command is the escape character.
    if (command.equals("\u001b")) {
      AppMidlet.goBack(title, returnKey);
    } else {
      String resolved = AppMidlet.resolveCommand(command);
      // An empty resolution sends nothing, but the screen still closes.
      if (resolved.length() > 0) {
        AppMidlet.sendCommand(resolved);
      }
    }
    AppMidlet.ui.panelOpen = false;
    AppMidlet.ui.panels.removeElement(this);
  }

  // Lay out the text into lines and add them to the items
  private int layoutText(String text,
                         char breakChar,
                         int width) {
    ChatLine.styleActive = false;
    ChatLine.colorActive = false;
    ChatLine line;
    int startIndex = 0;
    int addedHeight = 0;
    // lastBreak stays at the first break char, while breakChar follows ChatLine.lastToken so each
    // line continues from the previous one.
    char lastBreak = breakChar;
    ChatLine.styleOpen = false;
    ChatLine.linkOpen = false;
    while (startIndex < text.length()) {

      // Create the next text item
      line = new ChatLine();
      startIndex = line.layout(text,
                            startIndex,
                            width,
                            breakChar,
                            lastBreak);
      breakChar = ChatLine.lastToken;
      addedHeight += line.height;

      // contentHeight keeps growing across calls until a (clr) token resets it.
      contentHeight += line.height;
      items.addElement(line);
    }
    return addedHeight;
  }

  // Set the content of the screen from a string with
  // optional tokens
  public final void setContent(String text) {

    // Parse any optional tokens in the preface
    int preLength = TextUtil.headerEnd(text);
    String token;
    // Scanning starts at offset 5 and jumps past each ')'. A missing ')' makes indexOf return -1,
    // so p becomes 0 and the loop ends.
    for (int p = 5; p > 0 && p < preLength; p = text.indexOf(')', p) + 1) {

      if (text.startsWith("(c:", p)) {
        String entries = text.substring(p + 3, text.indexOf(')', p));
        Vector tokens = new Vector();
        AppMidlet.ui.tokenize(entries, 0, "|[");
        while ((token = AppMidlet.ui.nextToken()) != null) tokens.addElement(token);
        if (tokens.size() > 0) {
          commands = new String[tokens.size()];
          tokens.copyInto(commands);
        }
      }

      else if (text.startsWith("(x:", p)) {
        title = text.substring(p + 3, text.indexOf(')', p));
      }

      else if (text.startsWith("(clr)", p)) {
        // Clears items, scrolling, commands, loaded images and the message page top.
        items.removeAllElements();
        contentHeight = 0;
        top = 5;
        bottom = 0;

        commands = null;
        softKeys = null;
        scrollIndex = 0;
        lastVisible = 0;
        TextUtil.images.count = 0;
        AppMidlet.messages.pageTop = 0;

      } else if (text.startsWith("(im:", p)) {
        TextUtil.images.load(text, true);
      }
    }

    // Lets the scroll check below tell whether the view was at the previous last item.
    int oldCount = items.size();
    layoutText(text.substring(preLength + 1), '9', AppMidlet.screenWidth - 10);

    bottom = AppMidlet.screenHeight - 26;
    if (commands != null) {
      if (commands.length == 2) {
        softKeys = new String[4];
        int bracket = commands[0].indexOf(']');
        // Each entry is split at its first ']' with the first character skipped: "xok]Yes" gives
        // command "ok" and label "Yes".
        softKeys[0] = commands[0].substring(1, bracket);
        softKeys[1] = commands[0].substring(bracket + 1);
        bracket = commands[1].indexOf(']');
        softKeys[2] = commands[1].substring(1, bracket);
        softKeys[3] = commands[1].substring(bracket + 1);
        commands = null;
      } else {
        // Any other count gets fixed labels and empty commands, and commands stays set, so the
        // left key does not dismiss.
        softKeys = new String[4];
        softKeys[0] = "";
        softKeys[1] = "菜单";
        softKeys[2] = "";
        softKeys[3] = "返回";
      }
    }

    textWidth = AppMidlet.screenWidth - 10;

    // Scroll to the end unless the user scrolled away from it
    if (lastVisible > 0 && lastVisible != oldCount - 1) return;
    top = 0 + 5;
    scrollIndex = lastVisible = items.size() - 1;
    // Walks back from the last item while more than one font height of space remains. With an area
    // of 100, items 30 high and font height 12, the space goes 70, 40, 10, so three items show.
    for (int space = bottom - top; scrollIndex > 0;) {
      space -= ((ChatLine) items.elementAt(scrollIndex)).height;
      if (space <= AppMidlet.fontHeight) break;
      --scrollIndex;
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("OOO0OO");
  }

  public static void staticSuperCleaningRoutine() {}

}
