/*
 * Shows a centred block of text lines with two soft keys, and adds itself to Game.scene.screens on
 * construction. The lines come from the quitNote property in chunks of 8 characters, or else from
 * three fixed strings. Key -6 opens a platform request carrying the game version and then flags
 * quit, key -7 flags quit directly, and every key returns -1000.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class QuitScreen
  implements Screen
{
  public String[] lines;
  
  static
  {
    MultiME.classLoaded("br");
  }
  
  public QuitScreen()
  {
    String note;
    // the quitNote property is split into lines of 8 characters
    if ((note = Game.getProperty("quitNote")) != null)
    {
      // Ceiling division: a 20-character note gives 3 lines of 8, 8 and 4 characters. An empty
      // note gives zero lines.
      this.lines = new String[(note.length() + 7) / 8];
      for (int i = 0; i < this.lines.length; i++) {
        // The last chunk takes the rest of the note. At exactly 16 characters, i = 1 meets 16 >=
        // 16 and takes substring(8).
        if (i * 8 + 8 >= note.length())
        {
          this.lines[i] = note.substring(i * 8);
          break;
        }
        this.lines[i] = note.substring(i * 8, i * 8 + 8);
      }
    }
    else
    {
      this.lines = new String[3];
      this.lines[0] = "访问手机游戏专业网站";
      this.lines[1] = "下载更多免费";
      this.lines[2] = "精彩游戏和实用程序";
    }
    Game.scene.screens.addElement(this);
  }
  
  public final int handleKey(int keyCode)
  {
    // If platformRequest throws, quitRequested stays false and the screen stays up.
    if (keyCode == -6) {
      try
      {
        Game.midlet.platformRequest("http://games.example/td/cexitkd.jsp?ver=" + Game.getVersion(null));
        
        Game.quitRequested = true;
      }
      catch (Exception ignored) {}
    } else if (keyCode == -7) {
      Game.quitRequested = true;
    }
    return -1000;
  }
  
  public final void paint(Graphics g)
  {
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    g.setColor(16777215);
    // Integer halving: with 3 lines the first starts one lineHeight above centre.
    int y = Game.screenHeight / 2 - this.lines.length / 2 * Game.lineHeight;
    for (int j = 0; j < this.lines.length; j++)
    {
      g.drawString(this.lines[j], Game.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
      y += Game.lineHeight;
    }
    // Icon codes are set before drawSoftKeys on every paint.
    Game.leftKeyIcon = 34;
    Game.rightKeyIcon = 35;
    Game.canvas.drawSoftKeys(g, "确定", "取消", false);
  }
  
  public final byte getPriority(Vector vector)
  {
    return 0;
  }
  
  public final int[] getKeyCodes(int[] codes)
  {
    return null;
  }
  
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("br");
  }
  
  public static void staticSuperCleaningRoutine() {}
}
