/*
 * Loads an animated sprite from a "/name.bin" resource into a SpriteData and plays one of its
 * sequences. Each sequence entry packs a frame number in its low 10 bits and a tick count in bits
 * 10 to 15. setSequence restarts playback, advance moves it on by one tick, and draw renders
 * currentFrame. So setSequence must run before the first advance. release frees the sprite data
 * only while refCount is 0.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

//==================================================================
// Actor Class
//==================================================================
public final class Actor
{
	/**
	 * Nothing shown changes this; while it stays above 0, release keeps the sprite data.
	 */
	public byte refCount = 0;						
	
	private DataInputStream stream = null;
	private SpriteData data;		//our sprite data
	
	//so all the AI can see these we dont make them private
	protected int currentSequence;	//current sequencers index
	protected boolean looping = true;//sequencers looping flag
	protected boolean finished;		//sequencers finished  flag
	protected int frameIndex;		//sequencers current index 
	
	public int currentFrame;	  	//sequencers current frame 
	protected int frameTicks;		//sequencers time passed waiting
		
	public Actor(String bb_Name)	
	{
		try {
			load(bb_Name);
			} 
		catch(Exception e) {e.printStackTrace(); System.out.println("Error Cannot find Actor " + bb_Name);}	
		currentSequence = 0;
	}
	
		//alias
	public Actor(String bb_Name,String alias)
	{
		try{
			loadNamed(bb_Name,alias);
			}catch(Exception e){e.printStackTrace();}
		currentSequence = 0;
	}
	
	public final void release()
	{
		if(refCount > 0)
			return;
		//else
		data.free();
		data = null;
	}

	
	private void load(String fileName) throws Exception
	{
		// Data is loaded at most once, so a second load leaves the first sprite data in place.
		if(data != null)
			return;			
		
		
		// For Actor("hero") this builds "/hero.bin".
		String str = ("/" + fileName + ".bin");			

		
		stream = new DataInputStream(str.getClass().getResourceAsStream(str));		
		
		
		
		if (stream == null)
			System.out.println("loading bin file error !! ");
		
		data = new SpriteData();			
		data.load(stream, fileName);			
		
		stream.close();	
		stream = null;
	}
	
	///alias
	private void loadNamed(String fileName, String alias) throws Exception
	{
		if(data != null)
			return;			
		
		
		String str = ("/" + fileName + ".bin");			

		
		stream = new DataInputStream(str.getClass().getResourceAsStream(str));		
		
		
		
		if (stream == null)
			System.out.println("loading bin file error !! ");
		
		data = new SpriteData();			
		// Reads the same file as load, but gives SpriteData the alias instead of the file name.
		data.load(stream, alias);			
		
		stream.close();	
		stream = null;
	}	
	
	protected final void setSequence(int seq, boolean force)
	{
		// Asking again for the playing sequence without force keeps the current position.
		if (!force && currentSequence == seq)
			return;			
		
		currentSequence = seq;
		frameIndex = 0;			
		// The low 10 bits hold the frame, so an entry of (3 << 10) | 5 shows frame 5.
		currentFrame = (data.sequences[currentSequence][0]) & 1023;
		frameTicks = 0;
		finished = false;	
	}
	
	public final void setFrame(int bb_Frame)
	{	
		// An index past the end is clamped to the sequence's last entry.
		if (bb_Frame >= (data.sequences[currentSequence].length))
			bb_Frame = data.sequences[currentSequence].length -1;
		
		//look up frame, and ticks
		currentFrame = (data.sequences[currentSequence][bb_Frame]) & 1023; 
		// Bits 10 to 15 hold the ticks, so (3 << 10) | 5 gives 3.
		frameTicks = ((data.sequences[currentSequence][bb_Frame]) & 65535) >> 10;
	}	
	
	//for streaming actors set frame via a code
	public final void setFrameCode(short frame)
	{	
		currentFrame = (frame & 1023);
		frameTicks = (frame & 65535 ) >> 10;
	} 
	
	public final short getFrameCode()
	{
		/* ticks go in the upper 6 bits, 
		 * the frame in the lower 10 bits
		 */
		int oneFrame = (frameTicks << 10) | (currentFrame & 1023);
		// This undoes setFrameCode while frameTicks stays within 0 to 63.
		return (short)oneFrame;
	}
	
	public final void advance()
	{
		frameTicks += 1;	
		
		// An entry with 3 ticks stays for three calls and moves on during the third; a count of 0
		// or 1 moves on every call.
		if (frameTicks < (data.sequences[currentSequence][frameIndex] & 65535) >> 10) 	
			return;
		//else
		frameIndex++;	
		
		if (frameIndex >= data.sequences[currentSequence].length)
		{			
			finished = true;			
			
			// finished is set on wrap even when looping; a non-looping sequence holds its last
			// entry.
			if (looping == true)			
				frameIndex = 0;				
			else				
				frameIndex--;			
		}	
		
		currentFrame = data.sequences[currentSequence][frameIndex] & 1023;
		frameTicks = 0;		
	}
	
	public final void draw(Graphics g, int bb_x, int bb_y)
	{
		data.drawFrame(g, bb_x, bb_y, false, false, currentFrame);
	}	
}
