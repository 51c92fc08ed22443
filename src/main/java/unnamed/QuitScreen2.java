/*
 * Shows a full-screen exit prompt: black background, centred white text lines and two soft-key
 * labels. The lines come from the "quitNote" property cut into 8-character chunks, or from three
 * fixed lines when that property is null. The constructor adds the screen to the scene's layer
 * list. One key code makes a platform request and then flags exit, another flags exit directly,
 * and every key is answered with -1000.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class QuitScreen2 implements Displayable2 {
   public String[] lines;

   static {
      MultiME.classLoaded("dl");
   }

   public QuitScreen2() {
      String note;
      if ((note = GameCanvas.getProperty("quitNote")) != null) {
         // split the note into lines of 8 characters
         this.lines = new String[(note.length() + 7) / 8];

         for (int i = 0; i < this.lines.length; i++) {
            // The final chunk takes whatever remains and the loop stops; for a 16-character note,
            // i=1 gives 16 >= 16, so substring(8) supplies the last 8 characters.
            if (i * 8 + 8 >= note.length()) {
               this.lines[i] = note.substring(i * 8);
               break;
            }

            this.lines[i] = note.substring(i * 8, i * 8 + 8);
         }
      } else {
         this.lines = new String[3];
         this.lines[0] = "访问手机游戏专业网站";
         this.lines[1] = "下载更多免费";
         this.lines[2] = "精彩游戏和实用程序";
      }

      // Every construction appends another instance to the layers, so building two would stack two
      // prompts.
      GameCanvas.scene.layers.addElement(this);
   }

   @Override
   public int onKey(int key) {
      if (key == -6) {
         try {
            // If platformRequest throws, the exception is swallowed and exitRequested stays
            // unchanged, so the prompt stays up.
            GameCanvas.midlet.platformRequest("http://portal.example/td/cexitkd.jsp?ver=" + GameCanvas.getVersion(null));
            GameCanvas.exitRequested = true;
         } catch (Exception e) {
         }
      } else if (key == -7) {
         GameCanvas.exitRequested = true;
      }

      // All keys, handled or not, return the same value.
      return -1000;
   }

   @Override
   public void paint(Graphics g) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(16777215);
      // Integer division centres by whole lines, so three lines start one lineHeight above the
      // middle.
      int y = GameCanvas.screenHeight / 2 - this.lines.length / 2 * GameCanvas.lineHeight;

      for (int i = 0; i < this.lines.length; i++) {
         g.drawString(this.lines[i], GameCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
         y += GameCanvas.lineHeight;
      }

      GameCanvas.leftKeyAction = 34;
      GameCanvas.rightKeyAction = 35;
      GameCanvas.ui.drawSoftKeys(g, "确定", "取消", false);
   }

   @Override
   public byte getMenuState(Vector items) {
      return 0;
   }

   @Override
   public int[] getTouchRegions(int[] regions) {
      return null;
   }

   /**
    * Repeats the static initializer's registration call.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("dl");
   }

   public static void staticSuperCleaningRoutine() {}
}
