/*
 * Builds and runs a full-screen form from a markup message. parseContent reads options from the
 * header before '>' and splits the body into rows of text runs (ChatLine) and numbered input slots
 * (MarkupText), wrapping each row to the screen width. paint draws the visible rows, or a 3×3
 * phrase picker while editMode is set. handleKey moves the slot selection and the scroll position,
 * opens a TextBox for the selected slot, or sends the finished form through AppMidlet.sendCommand
 * and removes the panel. commandAction handles the TextBox commands, writes the entered text back
 * into the slot and returns to AppMidlet.ui. parseContent must run before paint or handleKey touch
 * lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;

public final class PhraseMenu
  implements Panel, CommandListener
{
  private FakeDisplay display;
  private ItemRow[] lines;
  private TextBox inputBox;
  private String prefix;
  private String[] commands;
  /**
   * This is the y of the first row on screen. It stays at or below zero while scrolled.
   */
  private int scrollOffset;
  /**
   * paint sets this to scrollOffset plus all row heights. It is the screen y of the content's
   * bottom edge, not the content's height.
   */
  private int totalHeight;
  private boolean showLineBreaks;
  /**
   * This carries layout state from one ChatLine.layout call to the next, across text runs.
   */
  private char lastChar;
  /**
   * pendingLines and currentLine exist only while parseContent builds rows. currentLine is the row
   * still being filled.
   */
  private Vector pendingLines;
  private ItemRow currentLine;
  /**
   * This is the 1-based number of the selected slot, running from 1 to slotCount.
   */
  private int selectedIndex;
  private MarkupText editingSlot;
  /**
   * findEditableSlot sets this so commandAction knows which row's height to grow.
   */
  private int selectedRow;
  /**
   * This asks paint to call adjustScroll until the selected row fits in the visible area.
   */
  private boolean needsScroll;
  private int slotCount;
  private boolean editMode;
  /**
   * This is 0 or 1 and picks one of two pages of nine phrases.
   */
  private int emojiPage;
  private static String selectHint;
  private static String pageHint;

  static
  {
    MultiME.classLoaded("OOOO");
    selectHint = "按数字键选择";
    pageHint = "左右键翻页";
  }

  /**
   * selectedIndex starts at 1 because parseContent numbers slots from 1. The '9' is the initial
   * state passed to ChatLine.layout.
   */
  public PhraseMenu(FakeDisplay disp)
  {
    this.display = disp;
    this.lastChar = '9';
    this.pendingLines = new Vector();
    this.selectedIndex = 1;
  }

  public final void parseContent(String msg)
  {
    int contentStart = msg.indexOf('>');
    int pos = 5;
    // The option scan stops once pos leaves the range (0, contentStart), as when no ')' follows.
    // If there is no '>', contentStart is -1 and no options are read.
    while ((pos > 0) && (pos < contentStart)) {
      if (msg.startsWith("(x:", pos)) {
        this.prefix = msg.substring(pos + 3, msg.indexOf(')', pos));
      } else if (msg.startsWith("(c:", pos)) {
        this.commands = TextUtil.split(msg.substring(pos + 3, msg.indexOf(')', pos)));
      } else if (msg.startsWith("(line", pos)) {
        this.showLineBreaks = true;
      } else if (msg.startsWith("(t:", pos) && msg.startsWith("<input(box)")) {
        // The chat's whisper box has no slot of its own: its (t:) question shows on a row above
        // the text, and a slot at the end takes the typed message.
        msg = msg.substring(0, contentStart + 1) + msg.substring(pos + 3, msg.indexOf(')', pos)) + "\032" + msg.substring(contentStart + 1) + "[]";
      }
      pos = msg.indexOf(')', pos) + 1;
    }
    if (this.commands == null) {
      // paint reads entries 1 and 3 of commands as soft-key labels, so any (c:) list needs at
      // least four entries.
      this.commands = TextUtil.split("[]{ok}确定|[]{del}返回");
    }
    // The body is cut at each [ ... ] pair. The text between pairs goes to appendText, and each
    // pair becomes a numbered slot.
    pos = contentStart + 1;
    for (; ; ) {
      int bracketStart = msg.indexOf(91, pos);
      int bracketEnd = msg.indexOf(93, bracketStart + 1);
      if ((bracketStart < 0) || (bracketEnd <= bracketStart)) {
        break;
      }
      if (bracketStart > 0) {
        appendText(msg.substring(pos, bracketStart));
        // Character 26 before '[' forces a row break, so the slot starts a new row.
        if ((msg.charAt(bracketStart - 1) == 26) && (this.currentLine != null)) {
          this.pendingLines.addElement(this.currentLine);
          this.currentLine = null;
        }
      }
      MarkupText item = new MarkupText();

      this.slotCount += 1;
      // Slots are numbered 1, 2, 3... in reading order. These numbers are what selectedIndex and
      // findEditableSlot match against.
      item.parseMarkup(msg, bracketStart, bracketEnd, this.slotCount);
      appendPiece(item);
      // Character 26 right after ']' ends the row. bracketEnd is moved past it so the next text
      // run does not include it.
      if ((bracketEnd < msg.length() - 3) && (msg.charAt(bracketEnd + 1) == 26) && (this.currentLine != null))
      {
        this.pendingLines.addElement(this.currentLine);
        this.currentLine = null;
        bracketEnd++;
      }
      pos = bracketEnd + 1;
    }
    // The text after the last slot is added, then the unfinished row is closed so it is kept.
    appendText(msg.substring(pos));
    if (this.currentLine != null)
    {
      this.pendingLines.addElement(this.currentLine);
      this.currentLine = null;
    }
    this.lines = new ItemRow[this.pendingLines.size()];
    this.pendingLines.copyInto(this.lines);
    // pendingLines is null from here on, so a form is built by only one parseContent call per
    // instance.
    this.pendingLines = null;
    this.currentLine = null;
  }

  public final void paint(Graphics g)
  {
    AppMidlet.ui.drawFrame(g, 5, 5, AppMidlet.screenWidth - 10, AppMidlet.screenHeight - 10, 0);
    if (this.editMode) {
      // Two font-height bars leave the rest of the 100-pixel dialog for three rows. For example,
      // fontHeight 16 gives cells (100 - 32) / 3 = 22 pixels high.
      int cellHeight = (100 - 2 * AppMidlet.fontHeight) / 3;
      int dialogX = (AppMidlet.screenWidth - 100) / 2;
      int dialogY = (AppMidlet.screenHeight - 100) / 2;
      g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
      g.setColor(16777215);
      g.fillRect(dialogX, dialogY, 100, 100);
      g.setColor(0);
      g.drawRect(dialogX, dialogY, 99, 99);
      g.fillRect(dialogX + 2, dialogY + 2, 96, AppMidlet.fontHeight);
      g.setColor(16777215);
      g.drawString(selectHint, AppMidlet.screenWidth / 2, dialogY + 2, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0);
      g.fillRect(dialogX + 2, dialogY + (100 - AppMidlet.fontHeight), 96, AppMidlet.fontHeight);
      g.setColor(16777215);
      g.drawString(pageHint, AppMidlet.screenWidth / 2 - 6, dialogY + (100 - AppMidlet.fontHeight), Graphics.TOP | Graphics.HCENTER);
      int rowY = dialogY + 4 + AppMidlet.fontHeight;
      g.setColor(0);
      for (int row = 0; row < 3; row++) {
        int colX = dialogX + 2;
        for (int col = 0; col < 3; col++) {
          g.setClip(colX, rowY, 33, cellHeight);
          g.drawString(String.valueOf(row * 3 + col + 1), colX, rowY, Graphics.TOP | Graphics.LEFT);
          colX += 10;
          // Each cell is 33 pixels wide: 10 for the digit and 23 for the icon. The icon index is
          // (2 + page) * 9 plus the cell, so on page 1 the cell at row 1, column 2 shows icon 32.
          AppMidlet.ui.drawIcon(g, colX, rowY, (2 + this.emojiPage) * 9 + (row * 3 + col), true);
          colX += 23;
        }
        rowY += cellHeight;
      }
      AppMidlet.ui.drawArrow(g, dialogX + 2, dialogY + 100 - 11, 0);
      AppMidlet.ui.drawArrow(g, dialogX + 87, dialogY + 100 - 11, 1);
    }
    else
    {
      if (this.lines != null) {
        int y = this.scrollOffset;
        for (int i = 0; i < this.lines.length; i++) {
          // Only rows that overlap the area between the top and 22 pixels above the bottom are
          // drawn. Every row's height is still added so that y stays correct.
          if ((y + this.lines[i].maxHeight > 0) && (y < AppMidlet.screenHeight - 22)) {
            this.lines[i].paint(g, 0, y, this.selectedIndex, this.showLineBreaks);
          }
          y += this.lines[i].maxHeight;
        }
        this.totalHeight = y;
      }
      if (this.needsScroll) {
        adjustScroll();
      }
      if (this.scrollOffset < 0) {
        // The arrows bob with AppMidlet.tick % 6. The upper one means content lies above, the
        // lower one means content lies below the visible area.
        AppMidlet.ui.drawArrow(g, AppMidlet.screenWidth - 20, AppMidlet.tick % 6, 2);
      }
      if (this.totalHeight > AppMidlet.screenHeight - 22) {
        AppMidlet.ui.drawArrow(g, AppMidlet.screenWidth - 20, AppMidlet.screenHeight - 22 - 20 + AppMidlet.tick % 6, 3);
      }
      if (this.commands != null) {
        AppMidlet.ui.drawSoftKeys(g, this.commands[1], this.commands[3], false);
      }
    }
  }

  public final int handleKey(int keyCode)
  {
    // -1000 is passed back unchanged. Every other key is consumed, and the method returns -1000.
    if (keyCode == -1000) {
      return keyCode;
    }
    int gameAction = keyCode == -1000 ? -1000 : AppMidlet.ui.getGameAction(keyCode);
    if (this.editMode) {
      if ((keyCode >= Canvas.KEY_NUM1) && (keyCode <= Canvas.KEY_NUM9)) {
        // Digit n on page p appends phrase p * 9 + n - 1 in braces, but only if the result still
        // fits the box's maximum size. Either way, control returns to the TextBox.
        String phrase = this.inputBox.getString() + "{" + AppMidlet.phrases[(keyCode - Canvas.KEY_NUM1 + this.emojiPage * 9)] + "}";
        if (phrase.length() <= this.inputBox.getMaxSize()) {
          this.inputBox.setString(phrase);
        }
        this.display.setCurrent(this.inputBox);
      }
      else if ((keyCode == -6) || (keyCode == -7)) {
        this.display.setCurrent(this.inputBox);
      }
      else if ((gameAction == Canvas.LEFT) || (gameAction == Canvas.RIGHT)) {
        // LEFT and RIGHT both flip between page 0 and page 1.
        this.emojiPage = (1 - this.emojiPage);
      }
    }
    else if (gameAction == Canvas.UP) {
      if (this.scrollOffset < 0) {
        // Scrolling and selection move together, 16 pixels per press. needsScroll then lets
        // adjustScroll keep the newly selected row in view.
        this.scrollOffset += 16;
      }
      if (this.selectedIndex > 1) {
        this.selectedIndex -= 1;
        this.needsScroll = true;
      }
    }
    else if (gameAction == Canvas.DOWN) {
      // totalHeight is a screen position, so this tests whether content still extends below the
      // visible area.
      if (this.totalHeight > AppMidlet.screenHeight - 22) {
        this.scrollOffset -= 16;
      }
      if (this.selectedIndex < this.slotCount) {
        this.selectedIndex += 1;
        this.needsScroll = true;
      }
    }
    else if (keyCode == -6) {
      // The reply is the optional prefix followed by each row's text in order. The panel then
      // removes itself from AppMidlet.ui.panels.
      StringBuffer msg = new StringBuffer();
      if (this.prefix != null) {
        msg.append(this.prefix);
      }
      for (int i = 0; i < this.lines.length; i++) {
        msg.append(this.lines[i].toString());
      }
      AppMidlet.sendCommand(msg.toString());
      AppMidlet.ui.panels.removeElement(this);
    }
    else if (keyCode == -7) {
      AppMidlet.sendCommand(new StringBuffer().append(this.prefix != null ? this.prefix : "").append("cancel").toString());
      AppMidlet.ui.panels.removeElement(this);
    }
    else {
      // Any other key opens the selected slot for editing. If no slot has that number, nothing
      // happens.
      this.editingSlot = findEditableSlot(this.selectedIndex);
      if (this.editingSlot != null) {
        String title = "输入最多" + this.editingSlot.maxLength + "字";
        // The slot's maxLength is the TextBox max size and its style is the constraints value. The
        // emoji command is added only when the slot is shadowed.
        this.inputBox = new TextBox(title, this.editingSlot.text, this.editingSlot.maxLength, this.editingSlot.style);
        // Command types 1 and 2 are Command.SCREEN and Command.BACK. commandAction tells the
        // commands apart only by their label strings, so the labels here must match those.
        Command okCmd = new Command("确定", 1, 1);
        Command backCmd = new Command("返回", 2, 1);
        this.inputBox.addCommand(okCmd);
        this.inputBox.addCommand(backCmd);
        if (this.editingSlot.shadowed) {
          Command emojiCmd = new Command("表情", 1, 1);
          this.inputBox.addCommand(emojiCmd);
        }
        this.inputBox.setCommandListener(this);
        this.display.setCurrent(this.inputBox);
      }
    }
    return -1000;
  }

  /**
   * Moves the view at most 16 pixels per call toward the row holding the selected slot. paint
   * calls this after drawing, so the change shows on the next paint.
   */
  private void adjustScroll()
  {
    int itemStart = 0;
    int itemEnd = 0;
    int lineY = 0;
    int itemCount = 0;
    for (int i = 0; i < this.lines.length; i++) {
      // The selected slot's row is the first one where the running itemCount reaches
      // selectedIndex. If no row qualifies, both edges stay 0 and needsScroll is cleared.
      if (itemCount + this.lines[i].itemCount >= this.selectedIndex) {
        itemStart = this.scrollOffset + lineY;
        itemEnd = this.scrollOffset + lineY + this.lines[i].maxHeight;
        break;
      }
      lineY += this.lines[i].maxHeight;
      itemCount += this.lines[i].itemCount;
    }
    // With a limit of screenHeight - 22, for example 186, a row spanning 180 to 200 first shifts
    // to 164 to 184. The check then passes and scrolling stops.
    if ((itemStart >= 0) && (itemEnd < AppMidlet.screenHeight - 22)) {
      this.needsScroll = false;
    } else if (itemStart < 0) {
      this.scrollOffset += 16;
    } else if (itemEnd > AppMidlet.screenHeight - 22) {
      this.scrollOffset -= 16;
    }
    // This also stops scrolling when the row's bottom sits exactly on the limit, a case the strict
    // test above lets through.
    if ((itemStart >= 0) && (itemEnd <= AppMidlet.screenHeight - 22)) {
      this.needsScroll = false;
    }
  }

  private MarkupText findEditableSlot(int selectIndex)
  {
    for (int row = 0; row < this.lines.length; row++) {
      for (int col = 0; col < this.lines[row].items.length; col++) {
        MarkupText item;
        if ((this.lines[row].items[col] instanceof MarkupText)) {
          item = (MarkupText)this.lines[row].items[col];
          if (item.selectedIndex == selectIndex) {
            // The row is remembered so commandAction can grow that row if the edited slot becomes
            // taller.
            this.selectedRow = row;
            return item;
          }
        }
      }
    }
    return null;
  }

  private void appendText(String text)
  {
    int pos = 0;
    // Style and link state are cleared at the start of each text run, so markup left open in one
    // run does not carry into the next.
    ChatLine.styleOpen = false;
    ChatLine.linkOpen = false;
    while (pos < text.length()) {
      ChatLine chatLine = new ChatLine();
      int currentWidth = this.currentLine == null ? 0 : this.currentLine.totalWidth;
      // If less than half of AppMidlet.minLineWidth is left on the row, the row is closed. The
      // same pos is then laid out again on an empty row.
      if ((AppMidlet.screenWidth - currentWidth < AppMidlet.minLineWidth / 2) && (this.currentLine != null)) {
        this.pendingLines.addElement(this.currentLine);
        this.currentLine = null;
      }
      else {
        // layout fills at most the width left on the row and returns where it stopped. The loop
        // ends only when pos reaches the end of text.
        pos = chatLine.layout(text, pos, AppMidlet.screenWidth - currentWidth, this.lastChar, this.lastChar);
        this.lastChar = ChatLine.lastToken;
        appendPiece(chatLine);
        // A run that stopped just after character 26 ends its row, unless it is at the very end of
        // the text.
        if ((pos < text.length() - 1) && (pos > 0) && (text.charAt(pos - 1) == 26)) {
          this.pendingLines.addElement(this.currentLine);
          this.currentLine = null;
        }
      }
    }
  }

  private void appendPiece(Object piece)
  {
    // A new row always accepts its first piece, even one wider than the screen. This is why the
    // recursive calls below stop after one level.
    if (this.currentLine == null) {
      this.currentLine = new ItemRow();
      if ((piece instanceof MarkupText)) {
        this.currentLine.addTextItem((MarkupText)piece);
      } else {
        this.currentLine.addListItem((ChatLine)piece);
      }
      return;
    }
    if ((piece instanceof MarkupText)) {
      MarkupText text = (MarkupText)piece;
      // Both kinds of piece fit when the row width plus the piece width is at most screenWidth.
      // Otherwise the row is closed and the piece starts the next one.
      if (this.currentLine.totalWidth + text.width > AppMidlet.screenWidth) {
        this.pendingLines.addElement(this.currentLine);
        this.currentLine = null;
        appendPiece(piece);
      } else {
        this.currentLine.addTextItem(text);
      }
    } else {
      ChatLine chatLine = (ChatLine)piece;
      if (this.currentLine.totalWidth + chatLine.width <= AppMidlet.screenWidth) {
        this.currentLine.addListItem(chatLine);
      } else {
        this.pendingLines.addElement(this.currentLine);
        this.currentLine = null;
        appendPiece(piece);
      }
    }
  }

  public final byte getMode(Vector items)
  {
    return 0;
  }

  public final void commandAction(Command cmd, Displayable displayable)
  {
    // MultiME gets the first look at every command. If it reports the command as handled, nothing
    // else runs.
    if (MultiME.previewCommandAction(this, cmd, displayable)) {
      return;
    }
    if (displayable == this.inputBox) {
      if (cmd.getLabel().equals("确定"))
      {
        this.editingSlot.setText(this.inputBox.getString());
        // A row only grows to fit a taller slot. It never shrinks when the text gets shorter.
        if (this.lines[this.selectedRow].maxHeight < this.editingSlot.height) {
          this.lines[this.selectedRow].maxHeight = this.editingSlot.height;
        }
        this.inputBox = null;
        this.editMode = false;
        this.display.setCurrent(AppMidlet.ui);
      }
      else if (cmd.getLabel().equals("返回")) {
        this.inputBox = null;
        this.editMode = false;
        this.display.setCurrent(AppMidlet.ui);
      } else if (cmd.getLabel().equals("表情")) {
        // inputBox is kept, so after a phrase is picked, handleKey can append to it and show it
        // again.
        this.editMode = true;
        this.display.setCurrent(AppMidlet.ui);
      }
    }
  }

  public final int[] handlePointer(int[] coords) {
    return null;
  }

  // Re-runs the static initialisation when MultiME reloads the class.
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("OOOO");
    selectHint = "按数字键选择";
    pageHint = "左右键翻页";
  }

  // Releases static state when MultiME unloads the class.
  public static void staticSuperCleaningRoutine()
  {
    selectHint = null;
    pageHint = null;
  }
}
