/*
 * Builds an animated 16x16 tile from one data block and draws it from four 8x8 sub-tiles. The
 * constructor reads a header byte, 20 sub-tile indices per frame and an embedded image strip, and
 * can first patch the image bytes from a separate resource. drawTile picks each quadrant's
 * sub-tile from the bits of edges, chooses the frame from the frame counter, and draws the strip
 * under an 8x8 clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class Tile
{
	public Image image;
	
	/**
	 * Scratch flags, recomputed from edges on each drawTile call.
	 */
	public boolean
			fastAnimation,
			bit0Set, bit1Set, bit2Set, bit3Set,
			bit4Set, bit5Set, bit6Set, bit7Set;
	
	public int currentFrame;
	public byte quadrantIndices[] = new byte[4];
	
	public byte[] tileIndices;
	public byte frameCount;
	
	public Tile(byte data[], int offset, int length, int tileId)
	{
		// Example: header 0x13 gives low nibble 3, so 4 frames, and bit 4 set means fast
		// animation; there are then 80 index bytes starting at offset + 2.
		frameCount = (byte)((data[offset] & 0xF) + 1);
		fastAnimation = (data[offset] & 0x10) >= 16;
		tileIndices = new byte[20 * frameCount];
		System.arraycopy(data, offset + 2, tileIndices, 0, 20 * frameCount);
		// optional patch data overwrites bytes inside the embedded image
		if (WalkScene.patchSet > -1 && tileId != -1 && WalkScene.tilePatches[WalkScene.patchSet][tileId] > 0)
		{
			// The patch resource name is built from tileId and the patch number; its bytes are
			// written into the caller's data array before the image is decoded.
			byte patch[] = WalkScene.readBytes((new StringBuffer()).append("/d/").append(tileId).append(".tij").append(WalkScene.tilePatches[WalkScene.patchSet][tileId]).toString());
			System.arraycopy(patch, 0, data, offset + 2 + 20 * frameCount + 41, patch.length);
		}
		// Everything after the header byte, one skipped byte and the index table is the image.
		image = Image.createImage(data, offset + 2 + 20 * frameCount, length - (2 + 20 * frameCount));
	}
	
	public final void drawTile(Graphics g, int x, int y, byte edges, int frame)
	{
		int frameStep;
		// The frame advances every 4 counts, or every 2 when fast. Example: frame 10 gives step 2
		// (slow) or 5 (fast).
		if (!fastAnimation)
			frameStep = frame >> 2;
		else
			frameStep = frame >> 1;
		
		// Each quadrant adds 4 when only its first bit is set, 8 when only its second is set and
		// 12 when both are set, and adds 16 when neither is set but its own corner bit (4 to 7)
		// is. Bit 0 serves the top pair, bit 3 the bottom pair, bit 1 the left pair and bit 2 the
		// right pair.
		bit0Set = (edges & 0x01) > 0;
		bit1Set = (edges & 0x02) > 0;
		bit2Set = (edges & 0x04) > 0;
		bit3Set = (edges & 0x08) > 0;
		bit4Set = (edges & 0x10) > 0;
		bit5Set = (edges & 0x20) > 0;
		bit6Set = (edges & 0x40) > 0;
		bit7Set = (edges & 0x80) > 0;
		
		// each 8x8 quadrant picks one of the 20 sub-tiles of a frame from the neighbour bits
		if (bit1Set && bit0Set)
			quadrantIndices[0] = 12;
		else if (bit1Set && !bit0Set)
			quadrantIndices[0] = 4;
		else if (!bit1Set && bit0Set)
			quadrantIndices[0] = 8;
		else if (!bit1Set && !bit0Set && bit4Set)
			quadrantIndices[0] = 16;
		else
			quadrantIndices[0] = 0;
		
		if (bit2Set && bit0Set)
			quadrantIndices[1] = 13;
		else if (bit2Set && !bit0Set)
			quadrantIndices[1] = 5;
		else if (!bit2Set && bit0Set)
			quadrantIndices[1] = 9;
		else if (!bit2Set && !bit0Set && bit5Set)
			quadrantIndices[1] = 17;
		else
			quadrantIndices[1] = 1;
		
		if (bit1Set && bit3Set)
			quadrantIndices[2] = 14;
		else if (bit1Set && !bit3Set)
			quadrantIndices[2] = 6;
		else if (!bit1Set && bit3Set)
			quadrantIndices[2] = 10;
		else if (!bit1Set && !bit3Set && bit6Set)
			quadrantIndices[2] = 18;
		else
			quadrantIndices[2] = 2;
		
		// Example: edges 0x03 give quadrants 12, 9, 6 and 3.
		if (bit2Set && bit3Set)
			quadrantIndices[3] = 15;
		else if (bit2Set && !bit3Set)
			quadrantIndices[3] = 7;
		else if (!bit2Set && bit3Set)
			quadrantIndices[3] = 11;
		else if (!bit2Set && !bit3Set && bit7Set)
			quadrantIndices[3] = 19;
		else
			quadrantIndices[3] = 3;
		
		// Example: step 5 with 4 frames selects frame 1, whose indices start at byte 20.
		currentFrame = frameCount <= 0 ? 0 : frameStep % frameCount;
		// The clip is left on the last quadrant, so later drawing must set its own clip.
		g.setClip(x, y, 8, 8);
		// Sub-tile n is shown by shifting the image n*8 pixels left under the 8x8 clip. Index 3
		// draws at x - 24.
		g.drawImage(image, x - (tileIndices[currentFrame * 20 + quadrantIndices[0]] << 3), y, Graphics.TOP | Graphics.LEFT);
		g.setClip(x + 8, y, 8, 8);
		g.drawImage(image, x + 8 - (tileIndices[currentFrame * 20 + quadrantIndices[1]] << 3), y, Graphics.TOP | Graphics.LEFT);
		g.setClip(x, y + 8, 8, 8);
		g.drawImage(image, x - (tileIndices[currentFrame * 20 + quadrantIndices[2]] << 3), y + 8, Graphics.TOP | Graphics.LEFT);
		g.setClip(x + 8, y + 8, 8, 8);
		g.drawImage(image, x + 8 - (tileIndices[currentFrame * 20 + quadrantIndices[3]] << 3), y + 8, Graphics.TOP | Graphics.LEFT);
	}
	
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("O0000");
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
	
	static
	{
		MultiME.classLoaded("O0000");
	}
}
