/*
 * Shows a full-screen quit prompt. The constructor takes the note from the "quitNote" property, or
 * uses three built-in lines if it is absent, and adds the screen to the ui panel list. paint draws
 * the lines centred in white on black, with two soft keys. handleKey sets AppMidlet.quitRequested:
 * for key -6 it does so only after a platform request succeeds, and for key -7 it does so
 * directly.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ExitScreen implements Panel {

  static {MultiME.classLoaded("OO0OOO");}

  //----------------------------------------
  // Variables
  //----------------------------------------

  // The note to show to the user
  public String[] lines;

  //----------------------------------------
  // Constructor
  //----------------------------------------

  public ExitScreen() {

    // Split the note into lines of 8 characters
    String quitNote = AppMidlet.getProperty("quitNote");
    if (quitNote != null) {
      // Ceiling division gives one slot per started 8-character chunk: a 20-character note gives
      // (20 + 7) / 8 = 3 lines, covering characters 0–8, 8–16 and 16–20. An empty note gives zero
      // lines.
      lines = new String[(quitNote.length() + 7) / 8];
      for (int i = 0; i < lines.length; i++) {
        // The last chunk takes whatever remains. For a 16-character note, i = 1 hits 16 >= 16 and
        // stores substring(8).
        if (i * 8 + 8 >= quitNote.length()) {
          lines[i] = quitNote.substring(i * 8);
          break;
        }
        lines[i] = quitNote.substring(i * 8, i * 8 + 8);
      }
    } else {
      lines = new String[3];
      lines[0] = "访问手机游戏专业网站";
      lines[1] = "下载更多免费";
      lines[2] = "精彩游戏和实用程序";
    }

    AppMidlet.ui.panels.addElement(this);
  }

  //----------------------------------------
  // Implemented method(s)
  //----------------------------------------

  // Draw the canvas
  public final void paint(Graphics g) {
    g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
    g.setColor(0x000000);
    g.fillRect(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);

    g.setColor(0xFFFFFF);
    // The block is lifted by half the line count in whole lines: 3 lines give 3 / 2 = 1, so
    // drawing starts one font height above the middle.
    int y = AppMidlet.screenHeight / 2 - lines.length / 2 * AppMidlet.fontHeight;
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], AppMidlet.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
      y += AppMidlet.fontHeight;
    }

    AppMidlet.leftSoftKeyIcon = 34;
    AppMidlet.rightSoftKeyIcon = 35;
    AppMidlet.ui.drawSoftKeys(g, "确定", "取消", false);
  }

  // Handle key presses
  public final int handleKey(int keyCode) {
    if (keyCode == -6) {
      try {
        AppMidlet.midlet.platformRequest("http://games.example/td/cexitkd.jsp?ver=" + AppMidlet.getVersion(null));
        // If platformRequest throws, the flag stays unset and the screen remains.
        AppMidlet.quitRequested = true;
      } catch (Exception e) {
      }
    } else if (keyCode == -7) {
      AppMidlet.quitRequested = true;
    }
    // Every key, handled or not, returns -1000.
    return -1000;
  }

  // Return the mode of this panel
  public final byte getMode(Vector panels) {
    return 0;
  }

  // Handle pen strokes
  public final int[] handlePointer(int[] point) {
    return null;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("OO0OOO");
  }

  public static void staticSuperCleaningRoutine() {}

}
