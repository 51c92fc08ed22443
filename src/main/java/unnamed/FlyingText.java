/*
 * Draws a short-lived label that moves on screen and reports through animate when it has finished.
 * Each call to animate moves the label, draws it, and returns true once its motion is over. The
 * label moves in one of two ways. If pathIndex is set, it follows a fixed table of per-frame
 * steps. Otherwise it counts frameCount down every frameStep ticks and, if homing is set, eases
 * toward (targetX, targetY). It is drawn either as a named image through AppMidlet.ui or as
 * shadowed text clipped to the width that measure stores.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class FlyingText
{
  public String text;
  public int textWidth;
  public int x;
  public int y;
  public int targetX;
  public int targetY;
  /**
   * Any positive value turns on easing toward the target. Zero keeps the label still while
   * frameCount counts down.
   */
  public int homing = 0;
  /**
   * animate takes tick modulo this value, so it must not be zero.
   */
  public int frameStep = 1;
  public String imageName;
  public byte imageAnchor;
  /**
   * -1 means no jump path. Any other value selects a row of jumpPaths and skips the tick-based
   * countdown.
   */
  public byte pathIndex = -1;
  public boolean forward;
  /**
   * In path mode this counts frames up from the start of the row. Otherwise it is the number of
   * steps left, and the label ends when it reaches zero.
   */
  public int frameCount;
  /**
   * Each row holds (x step, y step) pairs, one pair per frame, so every row has an even length.
   * The rows give 10, 10, 10 and 8 frames.
   */
  public static byte[][] jumpPaths;

  static
  {
    MultiME.classLoaded("OOOO0O");
    jumpPaths = new byte[][] { { 3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3 }, { 3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15 }, { 6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8 }, { 2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0 } };
  }

  public final boolean animate(Graphics g, int tick)
  {
    if (this.pathIndex >= 0) {
      // forward chooses the horizontal direction. The same row can mirror to the left.
      if (this.forward) this.x += jumpPaths[this.pathIndex][(this.frameCount * 2)];
      else {
        this.x -= jumpPaths[this.pathIndex][(this.frameCount * 2)];
      }
      // The y step is subtracted, so positive entries move the label up the screen.
      this.y -= jumpPaths[this.pathIndex][(this.frameCount * 2 + 1)];
      this.frameCount += 1;
    }
    if (this.imageName != null) {
      AppMidlet.ui.drawText(g, this.x, this.y, this.imageName, this.imageAnchor, -1);
    }
    else {
      // The clip uses textWidth, so measure must have run first. Otherwise the clip keeps whatever
      // width is stored.
      g.setClip(this.x, this.y, this.textWidth, 30);
      g.setColor(0);
      // A one-pixel offset copy drawn in colour 0 under the main text gives a shadow.
      g.drawString(this.text, this.x + 1, this.y + 1, Graphics.TOP | Graphics.LEFT);

      g.setColor(16777215);
      g.drawString(this.text, this.x, this.y, Graphics.TOP | Graphics.LEFT);
    }
    if (this.pathIndex >= 0) {
      // The path is over when the next pair would lie past the end of the row. For example, an
      // 8-pair row finishes on the call that makes frameCount 8.
      if (this.frameCount * 2 >= jumpPaths[this.pathIndex].length) return true;

      return false;
    }
    if (tick % this.frameStep == 0) {
      if (this.homing > 0) {
        int dx = Math.abs(this.targetX - this.x);
        int dy = Math.abs(this.targetY - this.y);
        // When fewer pixels remain than steps, frameCount is cut to the larger distance. For
        // example, frameCount 50 with dx 4 and dy 2 becomes 4, so the label moves about one pixel
        // per step.
        if ((this.frameCount > dx) && (this.frameCount > dy)) this.frameCount = (dx > dy ? dx : dy);

        if (this.frameCount > 0) {
          // Each step covers 1/frameCount of what is left, so the label lands on the target as the
          // count runs out. For example, x 0 to 30 with frameCount 3 moves to 10, then 20, then
          // 30.
          this.x += (this.targetX - this.x) / this.frameCount;
          this.y += (this.targetY - this.y) / this.frameCount;
        }
      }
      this.frameCount -= 1;
    }
    if (this.frameCount <= 0) return true;

    return false;
  }

  public final int measure()
  {
    // An image label is sized at a fixed 7 pixels per character of its name.
    if (this.imageName != null) this.textWidth = (7 * this.imageName.length());
    else {
      this.textWidth = AppMidlet.font.stringWidth(this.text);
    }
    return this.textWidth;
  }

  // Re-runs the static initialisation when MultiME reloads the class.
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("OOOO0O");
    jumpPaths = new byte[][] { { 3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3 }, { 3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15 }, { 6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8 }, { 2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0 } };
  }

  // Releases static state when MultiME unloads the class.
  public static void staticSuperCleaningRoutine()
  {
    jumpPaths = null;
  }
}
