package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// A text cell with optional markup controls:
//
// (n:<size>) maximum text length
// (a:<alignment>) text alignment
// (t:<type>) text style
// (w:<width>) cell width, at most the screen width
//
public final class MarkupText {
	
	static {MultiME.classLoaded("OO0OO");}
	
  //----------------------------------------
  // Variables
  //----------------------------------------

  // Rectangular size
  public int width;
  public int height;

  // Text style
  public int style;

  // Set by the 's' text style
  public boolean shadowed;

  // Alignment controls
  public char alignment;

  // Maximum length of text
  public int maxLength;

  // Text to display
  public String text;

  // Lines of text to paint
  private ChatLine[] lines;

  // Selection highlight index
  public int selectedIndex;

  //----------------------------------------
  // Constructor
  //----------------------------------------

  // Initialise variables
  public MarkupText() {
    // Default maximum text length until an (n:) control changes it.
    this.maxLength = 32;

    this.width = AppMidlet.screenWidth;
    // Matches the two pixels that setText takes off every computed height.
    this.height = AppMidlet.fontHeight - 2;
    this.text = "";
    this.style = 0;
  }

  //----------------------------------------
  // Methods
  //----------------------------------------

  // Parse a piece of markup text; the cell is highlighted
  // when painted with the given index
  public final void parseMarkup(String markup,
                                int start,
                                int end,
                                int slotIndex) {
    this.selectedIndex = slotIndex;
    // Starts one character past start; each step jumps past the next ')', and when none is left
    // indexOf gives -1, so p becomes 0 and the loop ends.
    for (int p = start + 1;
         p > 0 && p < end;
         p = markup.indexOf(')', p) + 1) {

      if (markup.startsWith("(t:", p)) {
        char type = markup.charAt(p + 3);
        switch (type) {
          case 's':
            // Shadowing still uses the plain style; any unknown type letter also falls back to
            // style 0.
            this.style = 0;
            shadowed = true;
            break;
          case 'n':
            this.style = 2;
            break;
          case 'p':
            this.style = 3;
            break;
          default:
            this.style = 0;
        }
      }

      else if (markup.startsWith("(n:", p)) {
        int q = markup.indexOf(')', p);
        if (q > 0 && q < end) {
          maxLength = Integer.parseInt(markup.substring(p + 3, q));
        }
        // Narrows the cell to fit the length even if the number was unreadable, e.g. charWidth 6
        // and (n:20): a width over 60 becomes 62. A later (w:) can widen it again, so control
        // order matters.
        if (width > AppMidlet.charWidth * maxLength / 2) {
          width = AppMidlet.charWidth * maxLength / 2 + 2;
        }
      }

      else if (markup.startsWith("(a:", p)) {
        alignment = markup.charAt(p + 3);
      }

      else if (markup.startsWith("(w:", p)) {
        int q = markup.indexOf(')', p);
        int w = 0;
        if (q > 0 && q < end) {
          w = Integer.parseInt(markup.substring(p + 3, q));
        }
        // With no ')' before end, w stays 0 and the cell gets zero width.
        width = w > AppMidlet.screenWidth ? AppMidlet.screenWidth : w;
      }

      else {
        // The first segment that is not a control is the text and ends parsing, so controls after
        // it are ignored.
        text = markup.substring(p, end);
        break;
      }
    }
    if (text != null) {
      if (text.length() > maxLength) {
        // Cuts the text to maxLength characters before layout.
        text = text.substring(0, maxLength);
      }
      setText(text);
    }
  }

  // Set the text string and lay it out into lines of the cell.
  public final void setText(String text) {
    this.text = text;
    // Only the laid-out copy is shortened; this.text keeps the full string. For example, 250
    // characters are laid out as 196 plus "...", which is 199 characters.
    if (text.length() >= 200) {
      text = text.substring(0, 196) + "...";
    }

    // Calculate the height of the text rectangle
    height = 0;
    ChatLine line;
    int pos = 0;
    Vector v = new Vector();
    // Resets the shared layout state so a previous layout does not carry into this one.
    ChatLine.styleOpen = false;
    ChatLine.linkOpen = false;
    while (pos < text.length()) {

      // Lay out each line of the text
      line = new ChatLine();
      // Two pixels narrower than the cell, matching the x + 2 offset used in paint.
      pos = line.layout(text, pos, width - 2, '9', '9');
      height += line.height;
      v.addElement(line);
    }

    // Empty text still gets one line of height.
    if (height == 0) height = AppMidlet.fontHeight;
    height -= 2;

    lines = new ChatLine[v.size()];
    v.copyInto(lines);
  }

  // Paint the cell
  public final void paint(Graphics g,
                          int x,
                          int y,
                          int selectIndex,
                          boolean underline) {
    if (selectedIndex == selectIndex) {
      // The highlight is filled only when the caller's index matches the one given to parseMarkup.
      g.setClip(x, y, width, height);
      g.setColor(0x30D0FF);
      g.fillRect(x, y, width, height);
    }
    if (lines != null) {
      int lineY = y;
      for (int i = 0; i < lines.length; i++) {
        lines[i].draw(g, 0xFFFFFF, x + 2, lineY, false);
        lineY += lines[i].height;
      }
    }
    g.setClip(x, y, width, height);
    g.setColor(0xFFFFFF);
    if (underline) {
      // An underlined cell draws only a bottom rule instead of a full border.
      g.drawLine(x, y + height - 1, x + width, y + height - 1);
    } else {
      g.drawRect(x, y, width - 1, height - 1);
    }
  }

  // Return the cell as a string: the field marker, then the text without control characters
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("\u001d");
    if (text != null) sb.append(text);
    for (int i = 1; i < sb.length(); i++) {
      if (sb.charAt(i) < ' ') {
        // Steps back after deleting, so the character shifted into this index is checked too.
        sb.deleteCharAt(i--);
      }
    }
    return sb.toString();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("OO0OO");
  }

  public static void staticSuperCleaningRoutine() {}

}
