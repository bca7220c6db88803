import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//==================================================================
// SpriteData Class - the frames and sequences behind an Actor
//==================================================================
public final class SpriteData
{
	private Image image;				//the frames are regions of this image
	
	// per frame: x, y, width and height of its region, then the drawing offset dx, dy
	private short[][] frames;
	
	/**
	 * One array per sequence; each entry packs the frame in the low 10 bits and its tick count in
	 * the bits above.
	 */
	public short[][] sequences;
	
	/**
	 * Reads the frame count, six shorts per frame, the sequence count, then each sequence as its
	 * length and that many entries; the image is "/" + imageName + ".png".
	 */
	public final void load(DataInputStream in, String imageName) throws Exception
	{
		frames = new short[in.readShort()][6];
		for(int i = 0; i < frames.length; i++)
			for(int j = 0; j < 6; j++)
				frames[i][j] = in.readShort();
		
		sequences = new short[in.readShort()][];
		for(int i = 0; i < sequences.length; i++)
		{
			sequences[i] = new short[in.readShort()];
			for(int j = 0; j < sequences[i].length; j++)
				sequences[i][j] = in.readShort();
		}
		
		image = Image.createImage("/" + imageName + ".png");
	}
	
	public final void drawFrame(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame)
	{
		short[] f = frames[frame];
		
		int transform = flipH ? (flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
		
		g.drawRegion(image, f[0], f[1], f[2], f[3], transform, x + f[4], y + f[5], 0);
	}
	
	public final void free()
	{
		image = null;
		frames = null;
		sequences = null;
	}
}
