/*
 * Draws full-screen transitions as a Panel in AppMidlet.ui.panels. Each paint draws one step of
 * the effect chosen by effectType, then advances frame, and the panel removes itself when its
 * effect ends. Effect 1 covers the screen with images and then swaps itself for an effect 100
 * loading screen, which shows an icon, a progress bar and an optional tip. If that screen runs too
 * long it hands over to effect 0, which steps back through the images. Effects 2 to 7 are strip
 * and band wipes, and the odd-numbered ones set the static transitioning flag while they run.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TransitionPanel implements Panel {

    // Transition effect type and parameters
    public int effectType = 5;
    /**
     * Strips and bands are stepSize pixels across. Each one moves speed px per frame and starts
     * one frame after the one before it, and the panel removes itself once frame reaches duration.
     */
    public int stepSize = 60;
    public int speed = 12;
    public int duration = 5;

    // Frame counter
    public int frame = 0;
    /**
     * Set by every constructor, so it refers to the most recently created panel.
     */
    public static TransitionPanel instance;
    // Rich-text block shown on the loading screen
    public static RichTextBlock mapLoader;
    // Ticks spent on the loading screen; gives up after 200
    public int loadTicks = 0;
    // Icon ids: id / 10 is the key, a non-zero last digit adds a letter suffix
    public int[] mapIds = new int[] {
        1011,1021,1033,1053,1051,1061,
        1071,1080,1100,1112,1123,1142,
        1152,1162,1171,1172,1192,1212,
        1222,1232,1243,1251,1290,1300,
        1400,1410,1562,1580,1590,1600,
        1610,1620,1630,1652,1672,1680,
        1700,1720,1732,1772,1780,1790,
        1810,2370,2380,2391,2400,2410,
        2420,2430,2440,2450,2460,2470,
        2480,2490,2500,2510,2520,2530,
        2540,2550,2560,3010,3020,3030,
        3050,3070,3100,20530};
        // Icon key picked for the loading screen
        public String mapKey;

        /**
         * Set by the loading screen after it draws its bar, so the effect 0 panel that follows can
         * redraw the bar full on its first frame and then clear the flag.
         */
        public static boolean progressVisible = false;
        public static int counter = 0;
        /**
         * True while effect 3, 5 or 7 is running.
         */
        public static boolean transitioning = false;

        static {
            MultiME.classLoaded("O0OO00");
        }

        // Constructor - effect type selects which transition to play
        public TransitionPanel(int effectType) {
            instance = this;
            this.effectType = effectType;
            this.frame = 0;
            loadTicks = 0;
            if (effectType == 100) {
                int id = mapIds[AppMidlet.random(0, mapIds.length)];
                if (id % 10 == 0) {
                    mapKey = id / 10 + "";
                } else {
                    mapKey = id / 10 + "" + (char) ('a' + (id % 10 - 1));
                }
            }
        }

        // Draw one frame of the selected transition effect
        public final void paint(Graphics graphics) {
            graphics.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
            graphics.setColor(0x000000);
            switch (effectType) {
            // Frame 0 is black, frames 1 to 3 show tou7, tou5 and tou3, and from frame 4 the panel
            // removes itself and drops the loading tip.
            case 0:
                if (frame == 0) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);

                    if (progressVisible) {
                        graphics.setColor(0xffffff);
                        graphics.drawRoundRect(30, AppMidlet.screenHeight - 20, AppMidlet.screenWidth - 60, 5, 5, 5);
                        graphics.setColor(0xff0000);
                        // The fill is as wide as the loading bar's full width, inside the outline,
                        // so the bar reads as complete.
                        graphics.fillRoundRect(31, AppMidlet.screenHeight - 19, AppMidlet.screenWidth - 60, 4, 5, 5);
                    }
                    progressVisible = false;

                } else if (frame == 1) {
                    AppMidlet.ui.drawImage(graphics, "tou7", 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
                } else if (frame == 2) {
                    AppMidlet.ui.drawImage(graphics, "tou5", 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
                } else if (frame == 3) {
                    AppMidlet.ui.drawImage(graphics, "tou3", 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
                } else {
                    AppMidlet.ui.panels.removeElement(this);
                    mapLoader = null;
                }
                break;
            // Shows the images in the reverse order of effect 0. At frame 3 the screen goes black
            // and this panel is replaced by a loading screen.
            case 1:
                if (frame == 0) {
                    AppMidlet.ui.drawImage(graphics, "tou3", 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
                } else if (frame == 1) {
                    AppMidlet.ui.drawImage(graphics, "tou5", 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
                } else if (frame == 2) {
                    AppMidlet.ui.drawImage(graphics, "tou7", 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
                } else {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
                    AppMidlet.ui.panels.removeElement(this);
                    AppMidlet.ui.panels.addElement(new TransitionPanel(100));
                    int mc = AppMidlet.ui.loadingTips.size();

                    // A tip is shown only when tips exist and no commands are pending.
                    // AppMidlet.tick % mc picks the tip, so tick 7 with 3 tips gives tip 1.
                    if (mc > 0 && AppMidlet.messages.pendingCommands.size() == 0) {

                        mapLoader = new RichTextBlock();
                        mapLoader.layout((String) AppMidlet.ui.loadingTips.elementAt(AppMidlet.tick % mc), '0', 100);
                    }
                }
                break;
            // Vertical strips open: from frame i, strip i moves right and narrows by speed per
            // frame. With stepSize 60 and speed 12, strip 0 at frame 2 sits at x 24 and is 36
            // wide. Strips whose turn has not come start left of their slot and are wider than
            // stepSize.
            case 2:
                for (int i = 0; i < AppMidlet.screenWidth / stepSize + 1; i++) {
                    graphics.fillRect(i * stepSize + (frame - i) * speed, 0, stepSize - ((frame - i) * speed) < 0 ? 0 : stepSize - ((frame - i) * speed), AppMidlet.screenHeight);
                }
                if (frame >= duration) {
                    AppMidlet.ui.panels.removeElement(this);
                }
                break;
            // Vertical strips close: strip i appears once frame passes i and widens by speed per
            // frame up to stepSize, so strip 1 is 24 wide at frame 3.
            case 3:
                transitioning = true;
                for (int i = 0; i < AppMidlet.screenWidth / stepSize + 1; i++) {
                    if (frame - i > 0) {
                        graphics.fillRect(i * stepSize, 0, (frame - i) * speed < stepSize ? (frame - i) * speed : stepSize, AppMidlet.screenHeight);
                    }
                }
                if (frame >= duration) {
                    transitioning = false;
                    // Inserted at index 0, ahead of any messages already queued.
                    AppMidlet.inbox.insertElementAt("<r>rombat", 0);
                    AppMidlet.ui.panels.removeElement(this);
                }
                break;
            // The same wipe as effect 2, applied to horizontal bands that slide down and shrink.
            case 4:
                for (int i = 0; i < AppMidlet.screenHeight / stepSize + 1; i++) {
                    graphics.fillRect(0, i * stepSize + (frame - i) * speed, AppMidlet.screenWidth, stepSize - ((frame - i) * speed) < 0 ? 0 : stepSize - ((frame - i) * speed));
                }
                if (frame >= duration) {
                    AppMidlet.ui.panels.removeElement(this);
                }
                break;
            // The same closing wipe as effect 3, applied to horizontal bands.
            case 5:
                transitioning = true;
                for (int i = 0; i < AppMidlet.screenHeight / stepSize + 1; i++) {
                    if (frame - i > 0) {
                        graphics.fillRect(0, i * stepSize, AppMidlet.screenWidth, (frame - i) * speed < stepSize ? (frame - i) * speed : stepSize);
                    }
                }
                if (frame >= duration) {
                    transitioning = false;
                    AppMidlet.inbox.insertElementAt("<r>rombat", 0);
                    AppMidlet.ui.panels.removeElement(this);
                }
                break;
            // Bands open from the centre line. Upper band i keeps its top at height / 2 - (i + 1)
            // * stepSize and loses height, while lower band i slides down from height / 2 + i *
            // stepSize, so the gap widens outward.
            case 6:
                for (int i = 0; i < AppMidlet.screenHeight / stepSize / 2 + 1; i++) {
                    graphics.fillRect(0, AppMidlet.screenHeight / 2 - (i + 1) * stepSize, AppMidlet.screenWidth, stepSize - ((frame - i) * speed) < 0 ? 0 : stepSize - ((frame - i) * speed));
                    graphics.fillRect(0, AppMidlet.screenHeight / 2 + i * stepSize + (frame - i) * speed, AppMidlet.screenWidth, stepSize - ((frame - i) * speed) < 0 ? 0 : stepSize - ((frame - i) * speed));
                }
                if (frame >= duration) {
                    AppMidlet.ui.panels.removeElement(this);
                }
                break;
            // Bands close from the centre outward: both halves of band i grow to min((frame - i) *
            // speed, stepSize), the upper one growing upward from height / 2 - i * stepSize. With
            // stepSize 60 and speed 12, frame 2 fills 24 px on each side of the centre.
            case 7:
                transitioning = true;
                for (int i = 0; i < AppMidlet.screenHeight / stepSize / 2 + 1; i++) {
                    if ((frame - i) * speed > 0) {
                        graphics.fillRect(0, AppMidlet.screenHeight / 2 - i * stepSize - (stepSize - (stepSize - ((frame - i) * speed) < 0 ? 0 : stepSize - ((frame - i) * speed))), AppMidlet.screenWidth, (frame - i) * speed < stepSize ? (frame - i) * speed : stepSize);
                        graphics.fillRect(0, AppMidlet.screenHeight / 2 + i * stepSize, AppMidlet.screenWidth, (frame - i) * speed < stepSize ? (frame - i) * speed : stepSize);
                    }
                }
                if (frame >= duration) {
                    transitioning = false;
                    AppMidlet.inbox.insertElementAt("<r>rombat", 0);
                    AppMidlet.ui.panels.removeElement(this);
                }
                break;
            case 100:
                loadTicks++;
                // After 200 paints the load is abandoned: a failure notice goes to the inbox, the
                // pending map is cleared, and an effect 0 panel takes over. This frame is still
                // drawn.
                if (loadTicks > 200) {
                    AppMidlet.inbox.addElement("<smg>切换地图未成功，请再次尝试。");
                    AppMidlet.loadingMap = false;
                    AppMidlet.ui.panels.removeElement(this);
                    AppMidlet.ui.panels.addElement(new TransitionPanel(0));
                    AppMidlet.pendingMap = -1;
                }
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawRect(0, 0, AppMidlet.screenWidth - 2, AppMidlet.screenHeight - 2);
                if (mapLoader != null) {
                    int currentY = 0;
                    // The tip lines are centred vertically inside a 120 px wide rounded box, each
                    // line placed below the previous one by its height.
                    int y = (AppMidlet.screenHeight - mapLoader.height) / 2;
                    graphics.setColor(0xffffff);
                    graphics.drawRoundRect(AppMidlet.screenWidth / 2 - 60, y - 10, 120, mapLoader.height + 20, 10, 10);
                    for (int i = 0; i < mapLoader.lines.size(); i++) {
                        ChatLine line = (ChatLine) mapLoader.lines.elementAt(i);
                        if (line != null) {
                            line.draw(graphics, 0, AppMidlet.screenWidth / 2 - 50, y + currentY, false);
                            currentY += line.height;
                        }
                    }
                }

                // frame is held at 14 so the bar never fills. On a 240 px screen each step is 180
                // / 15 = 12 px, so the bar stops at 168 of 180; the full bar is left to the effect
                // 0 panel through progressVisible.
                if (frame >= 15) {
                    frame = 14;
                }
                graphics.setColor(0xffffff);
                graphics.drawRoundRect(30, AppMidlet.screenHeight - 20, AppMidlet.screenWidth - 60, 5, 5, 5);
                graphics.setColor(0xff0000);
                graphics.fillRoundRect(31, AppMidlet.screenHeight - 19, (AppMidlet.screenWidth - 60) / 15 * frame, 4, 5, 5);
                progressVisible = true;
                // The icon chosen in the constructor plays sequence 5 near the bottom; a null from
                // loadIcon skips it.
                AnimatedIcon icon = Actor2.loadIcon(mapKey);
                if (icon != null) {
                    icon.drawFrame(graphics, AppMidlet.screenWidth / 2 - 50, AppMidlet.screenHeight - 20, 5, AppMidlet.tick);
                }
                // Restores the full-screen clip after the icon so the text below is not cut off.
                graphics.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
                graphics.setColor(0xffffff);
                // The text is 5 characters plus 6 dots, so 5 + tick % 6 shows 0 to 5 dots; tick 9
                // shows 3.
                graphics.drawString("装载地图中......".substring(0, 5 + AppMidlet.tick % 6), AppMidlet.screenWidth / 2 - 20, AppMidlet.screenHeight - 40, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // Runs after every effect, including the ones that have just removed the panel.
            frame++;
        }

        /**
         * This panel takes no input: keys pass through unchanged, pointers return null and getMode
         * reports 0.
         */
        public final int handleKey(int key) {
            return key;
        }

        public final int[] handlePointer(int[] pt) {
            return null;
        }

        public final byte getMode(Vector keys) {
            return 0;
        }

        /**
         * Re-registers with MultiME and clears both flags, leaving instance and mapLoader as they
         * are.
         */
        public static void staticClinitSuperClone() {
            MultiME.classLoaded("O0OO00");
            progressVisible = false;
            transitioning = false;
        }

        /**
         * Resets every static field, dropping the panel and tip references.
         */
        public static void staticSuperCleaningRoutine() {
            mapLoader = null;
            progressVisible = false;
            counter = 0;
            transitioning = false;
            instance = null;
        }
    }
