/*
 * Contract for full-screen panels: painting, key input, pointer input and a mode query.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Panel
{
	public void paint(Graphics g);
	public int handleKey(int i);
	public int[] handlePointer(int ai[]);
	public byte getMode(Vector vector);
}
