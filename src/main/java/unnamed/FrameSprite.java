/*
 * Builds a strip image of equal-width frames from a byte array and draws single frames from it.
 * The header gives the frame size, an offsets table and a sequence; each animation number owns a
 * slice of the sequence, a tick picks a value in that slice, and the value picks a column, with
 * 128 and up mirrored and 255 drawing nothing. drawIndex instead maps index pairs to a column and
 * its mirror. A letter at the end of the name recolours the palette before decoding.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class FrameSprite
{
	public String name;
	public int frameWidth;
	public int frameHeight;
	public byte frameCount;
	public byte[] frameOffsets;
	public byte[] frameSequence;
	public Image image = null;
	public int columnCount;
	public long lastTick;
	public DirectGraphics directGraphics;
	public int currentFrame;

	static 
	{
        MultiME.classLoaded("cf");
    }

	/**
	 * Width and height come from bytes 2 and 3, the animation count from byte 6; the offsets table
	 * starts at byte 7 and the image data follows the sequence.
	 */
	public FrameSprite(byte[] data, String name)
	{
		this.name = name;
		frameWidth = data[2] & 0xff;
		frameHeight = data[3] & 0xff;
		frameCount = data[6];
		// frameCount + 1 entries, so animation i spans frameOffsets[i] up to frameOffsets[i + 1].
		frameOffsets = new byte[frameCount + 1];
		System.arraycopy(data, 7, frameOffsets, 0, frameCount + 1);
		byte seqLength = data[7 + frameCount];
		frameSequence = new byte[frameOffsets[frameCount]];
		System.arraycopy(data, 8 + frameCount, frameSequence, 0, seqLength);
		
		// A trailing letter in the name selects a recoloured palette variant
		char last;
		// Characters below 'A' (65), such as digits, skip recolouring; 'A' picks row 1 of the
		// upper-case palettes and 'a' row 1 of the lower-case ones.
		if ((last = name.charAt(name.length() - 1)) >= 65)
		{
			if (last >= 65 && last <= 90)
			{
				int recolorIndex = last - 65 + 1;
				// The palette is written back into data before createImage, so the image decodes
				// with the new colours.
				byte[] palette = PaletteCodec.readPalette(data, 8 + frameCount + seqLength + 37);
				recolor(recolorIndex, palette, PaletteCodec.upperCasePalettes);
				PaletteCodec.writePalette(palette, data, palette.length, 8 + frameCount + seqLength + 37);
			}
			else if (last >= 97 && last <= 122)
			{
				int recolorIndex = last - 97 + 1;
				byte[] palette = PaletteCodec.readPalette(data, 8 + frameCount + seqLength + 37);
				recolor(recolorIndex, palette, PaletteCodec.lowerCasePalettes);
				PaletteCodec.writePalette(palette, data, palette.length, 8 + frameCount + seqLength + 37);
			}
		}
		image = Image.createImage(data, 8 + frameCount + seqLength, data.length - (8 + frameCount + seqLength));
		columnCount = image.getWidth() / frameWidth;
		lastTick = GameCanvas.frameCounter;
	}

	// Replaces every RGB triple found in the base palette row with the same entry of the chosen row
	private static void recolor(int index, byte[] bytes, int[][] palettes)
	{
		// RGB triples start at byte 4.
		for (int p = 4; p < bytes.length; p += 3)
		{
			int color = (0xff & bytes[p]) << 16 | (0xff & bytes[p + 1]) << 8 | 0xff & bytes[p + 2];
			int k = 0;
			while (k < palettes[0].length)
            {
                if (color != palettes[0][k])
                {
                    k ++;
                    continue;
                }
				// A colour matching row 0 at column k takes row index's column k; if that row does
				// not exist, the colour stays unchanged.
				if (palettes.length > index)
				{
					bytes[p] = (byte)((palettes[index][k] & 16711680) >> 16);
					bytes[p + 1] = (byte)((palettes[index][k] & 65280) >> 8);
					bytes[p + 2] = (byte)(palettes[index][k] & 0xff);
				}
				break;
            }
		}
	}

	/**
	 * tick picks within the animation's slice: offsets 0, 3, 5 with frame 1 and tick 7 read
	 * frameSequence[3 + 7 % 2] = frameSequence[4].
	 */
	public final void drawFrame(Graphics graphics, int x, int y, int frame, int tick)
	{
		try
		{
			// Centres the frame on x + 8 with its bottom edge at y.
			graphics.setClip(x + 8 - frameWidth / 2, y - frameHeight, frameWidth, frameHeight);
			if (frame >= frameCount)
			{
				
				// Animation 10 falls back to 4 and 11 to 6; other numbers past the table draw
				// nothing.
				if (frame == 10)
				{
					drawFrame(graphics, x, y, 4, tick);
					return;
				}
				
				if (frame == 11) 
					drawFrame(graphics, x, y, 6, tick);
				return;
			}
			// An empty slice returns before the modulo would divide by zero.
			if (frameOffsets[frame + 1] - frameOffsets[frame] == 0)
				return;
			int step = frameSequence[frameOffsets[frame] + tick % (frameOffsets[frame + 1] - frameOffsets[frame])] & 255;
            int dx = 0;
            // Keeps the raw value, mirror bit included.
            currentFrame = step;
			if ((step & 255) < 255)
			{
				// Values from 128 up are mirrored frames
				if (step >= 128)
				{
					step -= 128;
					dx = x + (8 - frameWidth / 2);
					directGraphics = DirectUtils.getDirectGraphics(graphics);
					graphics.setClip(dx, y - frameHeight, frameWidth, frameHeight);
					// With the horizontal flip, column c lands at imageWidth - frameWidth *
					// (c + 1), so this shift puts it onto dx.
					directGraphics.drawImage(image, dx - (image.getWidth() - frameWidth * (step + 1)), y - frameHeight, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				else
				{
					// Shifts the strip left so that column step lines up with the clip.
					dx = x + (8 - frameWidth / 2 - frameWidth * step);
					graphics.drawImage(image, dx, y - frameHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Reset even after an exception.
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public final void drawRepeated(Graphics graphics, int x, int y, int frame, int tick, int left, int width)
	{
		int startX = x;
		int clipW = frameWidth;
        int clipX = startX;
        if (x <= left)
		{
			// Clips the frame to the band from left to left + width: left 10, frameWidth 16 and x
			// 5 give width 11 starting at x 10.
			clipW = startX + frameWidth - left;
			if (clipW < 0)
				clipW = 0;
			clipX = left;
		}
		if (x > left + width - frameWidth)
			clipW = left + width - startX;
		graphics.setClip(clipX, y - frameHeight, clipW, 24);
		// An animation number outside the table uses the first sequence value.
		byte value = frameSequence[0];
		if (frame < frameCount)
		{
			
			if (frameOffsets[frame + 1] - frameOffsets[frame] == 0)
				return;
			value = frameSequence[frameOffsets[frame] + tick % (frameOffsets[frame + 1] - frameOffsets[frame])];
		}
		if ((value & 255) < 255)
		{
			int dx = x + -frameWidth * value;
			graphics.drawImage(image, dx, y, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public final void drawWithSizes(Graphics graphics, Actor actor, int x, int y, int index)
	{
		// Records the frame size on the actor and draws its current animation, using index as the
		// tick.
		lastTick = GameCanvas.frameCounter;
		actor.spriteWidth = frameWidth;
		actor.spriteHeight = frameHeight;
		drawFrame(graphics, x, y, actor.animation, index);
	}

	public final void drawIndex(Graphics graphics, int x, int y, int index, boolean fromCurrentFrame)
	{
		// Index 2c draws column c and 2c + 1 draws it mirrored, so valid indices stay below
		// columnCount * 2: index 5 is column 2 flipped. The image is centred vertically on y.
		graphics.setClip(x, y - frameHeight / 2, frameWidth, frameHeight);
		FrameSprite other;
		// For "53" and "54", indices from 24 on go to the companion sprite even when in range, unless
		// fromCurrentFrame is set.
		if (index >= columnCount * 2 || ("53".equals(name) || "54".equals(name)) && (index >= 24 && !fromCurrentFrame))
		{
			
			if ("53".equals(name) || "54".equals(name) || name.indexOf("53") == 0 || name.indexOf("54") == 0)
			{
				
				// Indices past the first 24 continue in the companion "a" sprite
				if ((other = Actor.getSprite(new StringBuffer().append("a").append(name).toString())) != null && other.columnCount * 2 > index - 24)
				{
					other.drawIndex(graphics, x, y, index - 24, false);
				}
			}
			else
			{
				// Other sprites draw index 0 of sprite "14" and queue a message naming the sprite
				// and index.
				Actor.getSprite("14").drawIndex(graphics, x, y, 0, false);
				GameCanvas.pendingCommands.addElement(new StringBuffer().append("<msg>ch name ").append(name).append(" index ").append(index).toString());
			}
		}
		else if (index % 2 == 1)
		{
			// Odd indices are drawn mirrored
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
			graphics.setClip(x, y - frameHeight / 2, frameWidth, frameHeight);
			directGraphics.drawImage(image, x - image.getWidth() + frameWidth + frameWidth * ((index - 1) / 2), y, Graphics.VCENTER | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		}
		else
		{
			graphics.drawImage(image, x - frameWidth * (index / 2), y, Graphics.VCENTER | Graphics.LEFT);
		}
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public static void staticClinitSuperClone() 
	{
        MultiME.classLoaded("cf");
    }

	public static void staticSuperCleaningRoutine() 
	{}
}
