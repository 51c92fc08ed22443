/*
 * Loads a sprite sheet from a byte stream whose header gives the cell size and the animation
 * sequences, optionally recolours the sheet's PNG palette from the last letter of its name, and
 * draws single cells through Graphics clip rectangles. The constructor parses the header into
 * frameOffsets and frameData, then decodes the trailing PNG into one strip of frameWidth-wide
 * columns. drawFrame, drawClipped and drawCount each pick a column and shift the whole image left
 * so that column lands in the clip box, mirroring it through DirectGraphics where needed. drawAt
 * is the per-entity entry point: it refreshes lastUsed and reports the cell size back to the
 * Actor2.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class AnimatedIcon {
    // --- Instance fields ---

    // Number of animation sequences
    public byte frameCount;
    public int frameWidth;
    public int frameHeight;
    /**
     * Columns in the image strip, equal to image width / frameWidth; drawCount addresses columns *
     * 2 pictures, one plain and one mirrored per column.
     */
    public int columns;
    public Image image = null;
    // Resource name of this icon
    public String channelName;
    // Tick of last draw call
    public long lastUsed;
    // Cell indices of all sequences read from the binary data
    public byte[] frameData;
    // Start offset of each sequence in frameData (length = frameCount + 1)
    public byte[] frameOffsets;
    // Graphics wrapper for drawing mirrored images
    public DirectGraphics directGraphics;
    // Cell value used in the last frame draw
    public int currentCell;

    static {
        MultiME.classLoaded("O0OO000");
    }

    /**
     * The header is read as follows: bytes 2 and 3 are cell width and height, byte 6 is the
     * sequence count n, and bytes 7 to 7 + n are the n + 1 sequence offsets. The cell bytes come
     * next, then the PNG. With n = 3 the offsets occupy bytes 7 to 10 and the cells start at byte
     * 11.
     */
    public AnimatedIcon(byte[] stream, String channelName) {
        this.channelName = channelName;
        this.frameWidth = stream[2] & 255;
        this.frameHeight = stream[3] & 255;
        this.frameCount = stream[6];
        this.frameOffsets = new byte[this.frameCount + 1];
        System.arraycopy(stream, 7, this.frameOffsets, 0, this.frameCount + 1);
        // The last offset doubles as the cell data length, so frameData is sized from
        // frameOffsets[n] and filled using the same header byte.
        byte frameDataLen = stream[(7 + this.frameCount)];
        this.frameData = new byte[this.frameOffsets[this.frameCount]];
        System.arraycopy(stream, 8 + this.frameCount, this.frameData, 0, frameDataLen);
        char colorMode;
        // A trailing upper-case letter picks row letter - 'A' + 1 of paletteMain, and a lower-case
        // one picks the same row of paletteAlt; for example, a name ending in 'b' uses row 2 of
        // paletteAlt. Digits, other characters below 'A', and characters between 'Z' and 'a' leave
        // the colours untouched.
        if ((colorMode = channelName.charAt(channelName.length() - 1)) >= 'A') {
            int paletteIndex;
            byte[] paletteBytes;
            if (colorMode >= 'A' && colorMode <= 'Z') {
                paletteIndex = colorMode - 'A' + 1;
                // 37 bytes past the PNG start covers the 8-byte signature, the 25-byte IHDR chunk
                // and a 4-byte chunk length. That lands on the chunk type when the palette chunk
                // directly follows IHDR, and applyPalette skips those 4 type bytes.
                paletteBytes = WalkScene.readBlock(stream, 8 + this.frameCount + frameDataLen + 37);
                AnimatedIcon.applyPalette(paletteIndex, paletteBytes, WalkScene.paletteMain);
                // The recoloured bytes go back into stream before Image.createImage decodes it
                // below, so this step has to come first.
                WalkScene.writeBlock(paletteBytes, stream, paletteBytes.length, 8 + this.frameCount + frameDataLen + 37);
            } else if (colorMode >= 'a' && colorMode <= 'z') {
                paletteIndex = colorMode - 'a' + 1;
                paletteBytes = WalkScene.readBlock(stream, 8 + this.frameCount + frameDataLen + 37);
                AnimatedIcon.applyPalette(paletteIndex, paletteBytes, WalkScene.paletteAlt);
                WalkScene.writeBlock(paletteBytes, stream, paletteBytes.length, 8 + this.frameCount + frameDataLen + 37);
            }
        }

        // columns assumes the PNG holds all cells side by side in one row; a 96 px image with 24
        // px cells gives 4.
        this.image = Image.createImage(stream, 8 + this.frameCount + frameDataLen, stream.length - (8 + this.frameCount + frameDataLen));
        this.columns = this.image.getWidth() / this.frameWidth;
        this.lastUsed = AppMidlet.tick;
    }

    // Swap colours in the PNG data using the selected palette variant
    private static void applyPalette(int paletteIndex, byte[] encodedData, int[][] palette) {
        for (int i = 4; i < encodedData.length; i += 3) {
            int rgb = (255 & encodedData[i]) << 16 | (255 & encodedData[i + 1]) << 8 | 255 & encodedData[i + 2];
            for (int i2 = 0; i2 < palette[0].length; i2++) {
                if (rgb == palette[0][i2]) {
                    if (palette.length > paletteIndex) {
                        encodedData[i] = (byte) ((palette[paletteIndex][i2] & 0xff0000) >> 16);
                        encodedData[i + 1] = (byte) ((palette[paletteIndex][i2] & 0xff00) >> 8);
                        encodedData[i + 2] = (byte) (palette[paletteIndex][i2] & 255);
                    }
                    break;
                }
            }
        }
    }

    /**
     * screenX + 8 is the horizontal centre of the cell box and screenY is its bottom. Sequence
     * indexes at or past frameCount draw nothing, except 10 and 11, which fall back to sequences 4
     * and 6.
     */
    public final void drawFrame(Graphics g, int screenX, int screenY, int frameIndex, int animTick) {
        try {
            g.setClip(screenX + 8 - this.frameWidth / 2, screenY - this.frameHeight, this.frameWidth, this.frameHeight);
            int cell = 0;
            if (frameIndex >= this.frameCount) {
                if (frameIndex == 10) {
                    this.drawFrame(g, screenX, screenY, 4, animTick);
                    return;
                }

                if (frameIndex == 11) {
                    this.drawFrame(g, screenX, screenY, 6, animTick);
                }
                return;
            }
            if (this.frameOffsets[frameIndex + 1] - this.frameOffsets[frameIndex] == 0) {
                return;
            }
            // The sequence loops. With offsets 3 and 7 the length is 4, so animTick 9 reads
            // frameData[3 + 1]. A cell of 255 draws nothing, 128 and up means column cell - 128
            // mirrored, and anything lower is a plain column.
            cell = this.frameData[this.frameOffsets[frameIndex] + animTick % (this.frameOffsets[frameIndex + 1] - this.frameOffsets[frameIndex])] & 255;
            // currentCell keeps the raw value, with the mirror bit still included.
            this.currentCell = cell;
            if ((cell & 255) < 255) {
                if (cell >= 128) {
                    cell -= 128;
                    int mirrorCenterX = screenX + (8 - this.frameWidth / 2);
                    this.directGraphics = DirectUtils.getDirectGraphics(g);
                    g.setClip(mirrorCenterX, screenY - this.frameHeight, this.frameWidth, this.frameHeight);
                    // After flipping, column c starts
                    // imageWidth - frameWidth * (c + 1) from the left, so 24 px cells in a 96 px
                    // image put column 1 at 48.
                    this.directGraphics.drawImage(this.image, mirrorCenterX - (this.image.getWidth() - this.frameWidth * (cell + 1)), screenY - this.frameHeight, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    // Shifting by frameWidth * cell puts the chosen column inside the clip box.
                    // With 24 px cells, cell 2 and screenX 100, the image is drawn at 48, so its
                    // columns 48 to 71 appear at 96 to 119.
                    screenX += 8 - this.frameWidth / 2 - this.frameWidth * cell;
                    g.drawImage(this.image, screenX, screenY - this.frameHeight, Graphics.TOP | Graphics.LEFT);
                }
            }

        } catch (Exception e) {
            // Bad header data, such as an offset past the end of frameData, is printed and the
            // frame is skipped instead of aborting the paint.
            e.printStackTrace();
        }

        g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
    }

    /**
     * Draws a cell with screenX as its left edge and screenY as its bottom, clipped to the
     * horizontal window clipStartX to clipStartX + clipWidth. With clipStartX 10, clipWidth 100
     * and 24 px cells, screenX 0 shows 14 px starting at x 10, and screenX 100 shows 10 px.
     * Indexes past frameCount use frameData[0], and no mirroring is applied.
     */
    public final void drawClipped(Graphics g, int screenX, int screenY, int frameIndex, int animTick, int clipStartX, int clipWidth) {
        int pixelsVisible = this.frameWidth;
        int adjustedX = screenX;
        if (screenX <= clipStartX) {
            adjustedX = clipStartX;
            pixelsVisible = screenX + this.frameWidth - clipStartX;
            if (pixelsVisible < 0) {
                pixelsVisible = 0;
            }
        }

        if (screenX > clipStartX + clipWidth - this.frameWidth) {
            pixelsVisible = clipStartX + clipWidth - screenX;
        }

        g.setClip(adjustedX, screenY - this.frameHeight, pixelsVisible, 24);
        byte cell = this.frameData[0];
        if (frameIndex < this.frameCount) {
            if (this.frameOffsets[frameIndex + 1] - this.frameOffsets[frameIndex] == 0) {
                return;
            }

            cell = this.frameData[this.frameOffsets[frameIndex] + animTick % (this.frameOffsets[frameIndex + 1] - this.frameOffsets[frameIndex])];
        }

        if ((cell & 255) < 255) {
            screenX += -this.frameWidth * cell;
            g.drawImage(this.image, screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Refreshes lastUsed, reports the cell size to the entity, and plays the entity's pose as the
     * sequence index.
     */
    public final void drawAt(Graphics g, Actor2 entity, int screenX, int screenY, int animTick) {
        this.lastUsed = AppMidlet.tick;
        entity.iconWidth = this.frameWidth;
        entity.iconHeight = this.frameHeight;
        this.drawFrame(g, screenX, screenY, entity.pose, animTick);
    }

    /**
     * Picture n shows column n / 2, mirrored when n is odd; picture 5 is column 2 flipped.
     */
    public final void drawCount(Graphics g, int posX, int posY, int picture, boolean fromCurrentCell) {
        // posY is the vertical centre: both this clip and the VCENTER anchors below are centred on
        // it.
        g.setClip(posX, posY - this.frameHeight / 2, this.frameWidth, this.frameHeight);
        // Pictures past the strip are redirected, and so are pictures from 24 up for exact names
        // "53" and "54" when fromCurrentCell is false. Names starting with "53" or "54" go on in icon "a" +
        // name at n - 24; others draw picture 0 of icon "14" and log the name and index.
        if (picture >= this.columns * 2 || ("53".equals(this.channelName) || "54".equals(this.channelName)) && picture >= 24 && !fromCurrentCell) {
            if (!"53".equals(this.channelName) && !"54".equals(this.channelName) && this.channelName.indexOf("53") != 0 && this.channelName.indexOf("54") != 0) {
                Actor2.loadIcon("14").drawCount(g, posX, posY, 0, false);

                AppMidlet.inbox.addElement(new StringBuffer().append("<msg>ch name ").append(this.channelName).append(" index ").append(picture).toString());
            } else {
                AnimatedIcon companion;
                // The companion is drawn only when it has a picture at index picture - 24;
                // otherwise nothing is drawn.
                if ((companion = Actor2.loadIcon("a" + this.channelName)) != null && companion.columns * 2 > picture - 24) {
                    companion.drawCount(g, posX, posY, picture - 24, false);
                }

            }
        } else {
            DirectGraphics directGraphics;
            if (picture % 2 == 1) {
                directGraphics = DirectUtils.getDirectGraphics(g);
                g.setClip(posX, posY - this.frameHeight / 2, this.frameWidth, this.frameHeight);
                directGraphics.drawImage(this.image, posX - this.image.getWidth() + this.frameWidth + this.frameWidth * ((picture - 1) / 2), posY, Graphics.VCENTER | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                // Even pictures shift left by whole columns, so picture 4 with 24 px cells is
                // drawn at posX - 48.
                g.drawImage(this.image, posX - this.frameWidth * (picture / 2), posY, Graphics.VCENTER | Graphics.LEFT);
            }

        }
        g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
    }

    /**
     * Repeats the MultiME registration that the static initializer performs.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O0OO000");
    }

    public static void staticSuperCleaningRoutine() {}
}
