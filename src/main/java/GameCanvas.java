import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Full-screen canvas kept as a single instance with two off-screen image buffers: the game draws
 * into one while paint shows the other.
 */
public final class GameCanvas extends Canvas
{
	//==================================================================
	// global vars
	//==================================================================
	
	/*--- Screen Size ---*/
	public static int screenWidth;
	public static int screenHeight;
	
	/*---- Offsets for screen drawing ----*/
	public static int offsetX;
	public static int offsetY;
	
	/*--- The Font ---*/
	private static Font font = null;
	
	/*--- Frame state---*/
	public static boolean paused = false;
	
	//==================================================================
	// this class is a singleton
	//==================================================================
	private static GameCanvas instance = null;

	
	//==================================================================
	// the buffers as arrays and indexes into those arrays; the index flips
	// from 0 to 1 and back, so we switch between drawing and displaying
	//==================================================================	
	private int bufferIndex = 0;
	/**
	 * Starts at -1 so the first flip makes it +1 and moves bufferIndex from 0 to 1; the next flip
	 * moves it back. bufferIndex - bufferFlip is therefore always the other buffer (index 1, flip
	 * 1 gives 0; index 0, flip -1 gives 1).
	 */
	private int bufferFlip = -1;
	
	private Image[] buffers;
	
	public static Graphics currentGraphics;
	/**
	 * Only indexes 0 and 1 are ever produced by the flip.
	 */
	public static Graphics[] graphicsBuffers = new Graphics[2]; //must be 2
	
	public static DirectGraphics currentDirect = null;
	public static DirectGraphics[] directBuffers = new DirectGraphics[2]; //must be 2	
		
	/* Our Random Generator*/
	public static Random random = new Random();
	
	//==================================================================
	// frame rate
	//==================================================================	
	private static long dueTime		= 0;

	/* sets the next 'due' time for when we are ready to do the next frame */
	public static final void markFrameStart()
	{ 
		dueTime = System.currentTimeMillis(); 
	}

	/* if its not time to update we let other threads have CPU time but then wait until its time for next frame */
	public static final void waitFrames(int millis)
	{
		// millis is added straight to the due time, so waitFrames(50) after
		// markFrameStart waits until 50 ms past the mark. Because dueTime accumulates, a late
		// frame does not wait at all.
		dueTime += millis;		
		while(System.currentTimeMillis() < dueTime)
			Thread.yield();				
	}
		
	//==================================================================
	// screen shake
	//==================================================================
	public static int shakeX = 0, shakeY = 0;

	//==================================================================
	// background image
	//==================================================================
	static Image background = null;
	/**
	 * When set, paint draws the background over the buffer image.
	 */
	static boolean showBackground = false;
	
	//==================================================================
	// Input Handling
	//==================================================================
	
	//set bits when keys down	
	private static int keyState = 0;	
	//set bits for new presses
	private static int keyPressed = 0;
	//holds the previous frames keyState for comparision
	private static int keyPrevious = 0;	
	//keys released that were not held in the previous frame
	private static int keyReleasedFlags = 0;
	

	
	/**
	 * Swaps which soft key counts as OK and which as cancel.
	 */
	public static boolean altControls = false;
	
	//==================================================================
	// Sound Handling
	//==================================================================	
	
	public static boolean musicEnabled = true;

	//==================================================================
	// get our singleton class
	//==================================================================
	public static final GameCanvas getInstance(int bb_Width, int bb_Height, int bb_X, int bb_Y)
	{
		// Only the first call's size and offsets are used; later arguments are ignored.
		if(instance != null) 
			return instance;
		else 
			instance = new GameCanvas(bb_Width, bb_Height, bb_X, bb_Y);
	
		return instance;
	}
	
	//==================================================================
	// private constructor
	//==================================================================
	private GameCanvas(int width, int height, int offX, int offY)
	{
		setFullScreenMode(true);
				
		buffers = new Image[2];		
		
		try {
			
			buffers[0] = Image.createImage(width, height);					
			buffers[1] = Image.createImage(width, height);					
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
		
		graphicsBuffers[0] = buffers[0].getGraphics();			
		graphicsBuffers[1] = buffers[1].getGraphics();
		
		// Both buffers get the same font so text metrics match whichever buffer is current.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);		
		
		graphicsBuffers[0].setFont(font);
		graphicsBuffers[1].setFont(font);
		
		// Each DirectGraphics wraps one buffer's Graphics and must be rebuilt whenever those are
		// replaced.
		directBuffers[0] = DirectUtils.getDirectGraphics(graphicsBuffers[0]);
		directBuffers[1] = DirectUtils.getDirectGraphics(graphicsBuffers[1]);
		
		// Drawing starts on buffer 0 to match bufferIndex 0.
		currentGraphics = graphicsBuffers[0];
		currentDirect = directBuffers[0];
			
		screenWidth = width;
		screenHeight = height;
		offsetX = offX;
		offsetY = offY;
	}
	
	/**
	 * Draws the dialog into the current buffer, presents it, then blocks until OK or cancel is
	 * newly pressed; returns true for OK.
	 */
	public final boolean drawDialog(int bb_dialogX, int bb_dialogY, int bb_dialogWidth, int bb_dialogHeight, int bb_dialogType, String bb_dialogText)
	{
		char[] cStr = new char[Math.max(40, bb_dialogText.length())];
	
		//create a C string so we can iterate through it
		bb_dialogText.getChars(0,bb_dialogText.length(),cStr, 0);
		
		int i = 0;
		
		// Type 0 draws a dark box with a lighter fill shifted one pixel, leaving a dark top and
		// left edge, then sets black for the text; other types draw text only.
		if (bb_dialogType == 0)
			{
				
				currentGraphics.setColor(100, 100, 100);
				
				currentGraphics.fillRect(bb_dialogX, bb_dialogY, bb_dialogWidth, bb_dialogHeight);
				
				currentGraphics.setColor(200, 200, 200);
				
				currentGraphics.fillRect(bb_dialogX +1, bb_dialogY+1, bb_dialogWidth, bb_dialogHeight);
				
				currentGraphics.setColor(0x00000000);				
				
			
			}

		currentGraphics.getFont().charWidth(cStr[0]);
					
		int bb_charHeight = currentGraphics.getFont().getHeight();
		
		for (int y = bb_dialogY + 2; y < (bb_dialogY + bb_dialogHeight - 2); y += bb_charHeight)
		{
			int x = bb_dialogX + 2;
			
			while (x < (bb_dialogX + bb_dialogWidth - 2) && i < bb_dialogText.length())
			{
				//'|' starts a new line
				if (cStr[i] == '|')
				{
					x = bb_dialogX + 2;
					y += bb_charHeight;
					i++;
				}
				//'<' returns to the left edge
				else if (cStr[i] == '<') 
				{
					x = bb_dialogX + 2;
					i++;
				}
				//'>' right-aligns the rest of the text
				else if (cStr[i] == '>') 
				{		
					// Starts at the right margin and subtracts the width of every remaining
					// character, so the rest ends at the right edge: at x 0, width 100 with two
					// 6-pixel characters left gives x = 98 - 12 = 86.
					x = (bb_dialogX + bb_dialogWidth -2);
					
					for (int c = i + 1;  c < bb_dialogText.length() ; c++)
						{										
						x -= (currentGraphics.getFont().charWidth(cStr[c]));
						}						
					
					i++;
				}
				//'_' jumps to the bottom line
				else if (cStr[i] == '_') 
				{
					y = bb_dialogY + bb_dialogHeight - 2 - bb_charHeight;
					i++;
				}
				else
				{
					int cw = (currentGraphics.getFont().charWidth(cStr[i]));
						
					currentGraphics.drawChar(cStr[i], x, y, 0);
					
					x += cw;
					i++;
				}
			}
		}
				
		present();
		
		try {
			// The short pause and key update make the loop below respond only to presses that are
			// new since an update.
			Thread.sleep(200);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		updateKeys();
		
		while(!isOkPressed() && !isCancelPressed())
		{
			updateKeys();
			Thread.yield();
		}
		
		// If OK and cancel are new in the same update, OK wins.
		return isOkPressed();
	}
/* resizeBuffers
 * inputs: width and height
 * change the buffers to a particular width/height- 
 * NOTES: MEMORY INTENSIVE!!
 */
	public final void resizeBuffers(int width, int height)
	{
		// Old images are dropped before the new ones are allocated so both pairs need not be held
		// at once.
		buffers[0] = null;
		buffers[1] = null;
		
		graphicsBuffers[0] = null;
		graphicsBuffers[1] = null;
		
		buffers[0] = Image.createImage(width, height);			
		buffers[1] = Image.createImage(width, height);			
		
		graphicsBuffers[0] = buffers[0].getGraphics();			
		graphicsBuffers[1] = buffers[1].getGraphics();

		screenWidth = width;
		screenHeight = height;

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);		
		
		graphicsBuffers[0].setFont(font);
		graphicsBuffers[1].setFont(font);

		directBuffers[0] = DirectUtils.getDirectGraphics(graphicsBuffers[0]);
		directBuffers[1] = DirectUtils.getDirectGraphics(graphicsBuffers[1]);

		
		// Drawing stays on the same buffer index as before the resize.
		currentGraphics = graphicsBuffers[bufferIndex];
		currentDirect = directBuffers[bufferIndex];					
	}	
	
	
	public final void setDrawOffset(int xOff, int yOff)
	{
		offsetX = xOff;
		offsetY = yOff;
		// Colour 0 is black in 0xRRGGBB.
		clearScreen(0);		
	}
	
	
	//==================================================================
	// draw from back buffer to front buffer
	//==================================================================	
	public final void copyToBackBuffer()
	{
		// Copies the buffer being drawn into the one paint shows, e.g. index 1 with flip 1 copies
		// into buffer 0.
		graphicsBuffers[bufferIndex - bufferFlip].drawImage(buffers[bufferIndex], 0, 0, 0);
	}
	/* swapBuffers
	 * Inputs: none
	 * Simply increments the buffer flip and index and sets the drawing 
	 * pens to draw to the current back scratch memory- NOTE: Do not use
	 * This function in your code unless you intend to draw off screen 
	 * memory to completely hide the graphics from the main screen
	 */
	public final void swapBuffers()
	{
		// Flips without repainting, so the finished buffer is not shown.
		bufferFlip = -bufferFlip;
		bufferIndex += bufferFlip;
		currentGraphics = graphicsBuffers[bufferIndex];	
		currentDirect = directBuffers[bufferIndex];		
	}
	
	public final void present()
	{
		// hideNotify sets paused; presenting waits until showNotify clears it.
		while(paused) //please dont draw while paused...
			Thread.yield();		
		
		// After the flip, the buffer just drawn is the one paint shows; the new current buffer
		// still holds the frame from two presents ago and is not cleared.
		bufferFlip = -bufferFlip;
		bufferIndex += bufferFlip;
		
		currentGraphics = graphicsBuffers[bufferIndex];	
		currentDirect = directBuffers[bufferIndex];		
		
		repaint();
		// Blocks until paint has run, so the frame is on screen before the caller continues.
		serviceRepaints();
	}
	
	public final void presentWithShake(int x, int y)
	{
		bufferFlip = -bufferFlip;
		bufferIndex += bufferFlip;
		
		currentGraphics = graphicsBuffers[bufferIndex];	
		currentDirect = directBuffers[bufferIndex];		
		
		// Paint uses the shake once and then resets it to zero.
		shakeX = x;
		shakeY = y;

		repaint();	
		serviceRepaints();
	}
	
	protected final void paint(Graphics g)
	{
		// load the background
		if(background == null)
		{
			try 
			{
				// Loaded lazily on first paint; on failure it stays null and loading is retried on
				// each paint.
				background = Image.createImage("/bk.png");
			}			
			catch(Exception e) { e.printStackTrace(); }
		}
		
		// clear the screen
		g.setColor(0);
		// A fixed 300 x 300 area is cleared to black before the buffer is drawn at the offset.
		g.fillRect(0, 0, 300 , 300);
		
		if (shakeX != 0 || shakeY != 0)
		{
			g.drawImage(buffers[bufferIndex - bufferFlip], offsetX + shakeX, offsetY + shakeY, 0);
			shakeX = 0;
			shakeY = 0;
		}
		else
			g.drawImage(buffers[bufferIndex - bufferFlip], offsetX, offsetY, 0);
		
		// Drawn after the buffer, so it covers it.
		if (showBackground == true)
			g.drawImage(background, 0,0, 0);
	}
	
	
	//==================================================================
	// Input Routines
	//==================================================================
	
	
	public static final void updateKeys()
	{ 
		// Bits down now but not at the last update: previous 0b0001 and state 0b0101 give 0b0100.
		// Calls in between see the same result.
		keyPressed = ~keyPrevious & keyState; 
		keyPrevious = keyState;		
		// A key let go before this update was seen as new above and is let go now.
		if(keyReleasedFlags != 0)
		{
			keyState &= ~keyReleasedFlags;
			keyReleasedFlags = 0;
		}
	}
	
	//Canvas method to intecept key presses
	protected final void keyPressed(int keyCode)
	{
		// Runs on the event thread; unmapped keys give 0 and change nothing. A press is new even
		// when the last update saw the key down from an earlier tap.
		keyPrevious &= ~mapKeyToMask(keyCode);
		keyState |= mapKeyToMask(keyCode);
	}
	
	//Canvas method to intecept key released
	protected final void keyReleased(int keyCode)
	{
		//if this is a release for a button they were previously holding, then
		//clear its held bit
		
		if((keyPrevious & mapKeyToMask(keyCode)) != 0)		
			keyState &= ~mapKeyToMask(keyCode);
		
		//otherwise add the release to our flags
		else
			keyReleasedFlags |= mapKeyToMask(keyCode);
	}
	
	//was a key in the mask newly pressed this frame
	public static final boolean isKeyPressed(int mask)
	{
		return ((keyPressed & mask) != 0);
	}
	
	public final void clearScreen(int color)
	{
		currentGraphics.setColor(color);			
		currentGraphics.fillRect(0,0,screenWidth, screenHeight);
	}
	
	public final void clearWithColor(int r,int g, int b)
	{
		int currColor = currentGraphics.getColor();
		currentGraphics.setColor(r,g,b);
		currentGraphics.fillRect(0,0,screenWidth, screenHeight);
		currentGraphics.setColor(currColor);
	}
	
	public final void waitForKey()
	{
		updateKeys();
		
		while(!isAnyKeyPressed() && !isCancelPressed() && !isOkPressed())
		{
			updateKeys();
			Thread.yield();
		}
		
		updateKeys();
	}
	
	
	//any key mapped to the low twelve mask bits
	public static final boolean isAnyKeyPressed()
	{
		// 4095 covers bits 0 to 11, including select, but not the soft keys 4096 and 8192.
		return isKeyPressed(4095);
	}
	
	//map the supplied key to the specific mask bit
	private static int mapKeyToMask(int key)
	{
		// Digits, star and pound arrive as their character codes; negative codes are the special
		// keys. Directions share their bit with 2, 4, 6 and 8, and select shares with 5.
		switch(key)
		{
			case -1:	//up
			case 50: //up					
				return 1; 
				
			case -2:	//down
			case 56: //down						
				return 16;				
				
			case -3: //left						
			case 52: //left
				return 64;
				
			case -4: //right						
			case 54:	//right					
				return 4;
				
			case 49:						
				return 128;
			
			case 51:						
				return 2;	
				
			case 55:						
				return 32;				
			
			case 57:						
				return 8;				
				
			case 35: //pound						
				return 512;				
			
			case 42:	//star					
				return 2048;
			
			case 48:	//0					
				return 1024;					
				
			case -5:	//select
			case 53: //5
				return 0x0100;					
				
			case -6:	//left soft key
				return 4096;
				
			case -7:	//right soft key
				return 8192;				
				
			default:  //unmapped key
				return 0;				
		}
	}
	
	//the cancel soft key depends on the control scheme
	public static final boolean isCancelPressed()
	{
		if (altControls == true)
			{
				return isKeyPressed(4096);
			}					
		else
			{
				return isKeyPressed(8192);
			}
	}
	
	//the ok soft key depends on the control scheme, select always counts
	public static final boolean isOkPressed()
	{
		int mask=0;
				
					if (altControls == true)
						{
							mask = 8192;
						}					
					else
						{
							mask = 4096;
						}				

		// Select always counts as OK, whichever control scheme is set.
		return isKeyPressed(mask | 0x0100);
	}		

	/**
	 * Result is inclusive at both ends and the arguments may come in either order: 3 and 5 give
	 * temp % 3 + 3, one of 3, 4 or 5.
	 */
	public static final int randomInRange(int a,int b)
	{ 	
		if(b == a)
			return a;
		else if (b < a)
			return randomInRange(b, a);
		
		int temp = Math.abs(random.nextInt());
		return temp % (b - a + 1) + a;
	}	
	
	//==================================================================
	// Music Routines
	//==================================================================
	
	private static int currTrack = -1; //id of current track playing
	private static Player[] player;		//player object instance
	
	public static int requestedTrack = -1;
	
	public static final void loadMusic()
	{		
		try
		{
			// Layout: an int count, that many int offsets, then the track data back to back. Track
			// i is offsets[i+1] - offsets[i] bytes long, e.g. offsets 0 and 100 make track 0 100
			// bytes.
			DataInputStream bb_dStream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
			
			//read the number of offsets
			int bb_sampleCount = bb_dStream.readInt();
			
			//create an array of offsets
			int[] bb_offsets = new int[bb_sampleCount];
			
				//read offsets
				for (int j = 0; j < bb_sampleCount; j++)
				{
					bb_offsets[j] = bb_dStream.readInt(); 
				}
				
				
				// Only the first four tracks get players, which needs at least five offsets in the
				// file.
				bb_sampleCount = 4;
				player = new Player[bb_sampleCount];
					
				for(int i = 0; i < bb_sampleCount; i++)
					{
						int bb_trackLength = (bb_offsets[i+1] - bb_offsets[i]);
						
						byte[] trackData = new byte[bb_trackLength];
						
						//read the midi data for this track
						bb_dStream.readFully(trackData);
						
						InputStream byteIn = new ByteArrayInputStream(trackData);
				
						
						player[i] = Manager.createPlayer(byteIn, "audio/midi");					
						byteIn.close();
					}						
			
		bb_dStream.close();
		}catch(Exception e){e.printStackTrace();}
	}

	public static final void playTrack(int track)
	{	
		// stopMusic closes and nulls the players, so they are rebuilt here before use; open ones
		// are kept, as new ones would leave them playing.
		if(player == null || player[0] == null)
			loadMusic();
		
		// With music off or track -1, the track is recorded but requestedTrack is left as it was.
		if(!musicEnabled || track == -1)
		{	
			currTrack = track;
			return;
		}
		
		requestedTrack = track;
		
		// The same track already playing is left alone.
		if(currTrack == track && player[track] != null && player[track].getState() == Player.STARTED)
		{ 
			return;
		}
		
		try
		{			
			if(currTrack != track)
				stopMusic();				//stop the current	
			if(player[0] == null)
				loadMusic();			//stopMusic closed them
			
			currTrack = track;			
			requestedTrack = track;		//stopMusic cleared it
			
			player[currTrack].realize();
			// -1 loops until stopped.
			player[currTrack].setLoopCount(-1);	//loop		
			player[currTrack].start();			//start 
		}                               
		catch(Exception e)				
		{
			e.printStackTrace();
		}
	}
	
	public static final void stopMusic()
	{	
		requestedTrack = -1;
		
		// If no track was started since the last stop, the players are left untouched.
		if(currTrack == -1)
			return;
	
		try			
		{		
			for (int i = 0 ; i < 4 ; i++)
		    	{
					if(player[i] != null)
						{
						player[i].stop();
						player[i].close(); //deallocate manually
						// Nulled so later calls skip closed players.
						player[i] = null;
						}	
				}
		}				
		catch(Exception e){}
		currTrack = -1;
	}
	
	//==================================================================
	// hide pause etc..
	//==================================================================
    protected final void hideNotify()    
    {
    	paused = true;    	

		// stopMusic clears requestedTrack, so it is saved here and restored for showNotify to
		// restart the same track.
		int rt = requestedTrack;
    	stopMusic(); 
		
		requestedTrack = rt;
    	// Held keys are cleared because their releases may not arrive while hidden.
    	keyState = 0;
    }
    
    protected final void showNotify()
    {
    	paused = false;
    	
    	try
   		{
    		Thread.sleep(1000);	//wait for a sec!!!
    	}
    	catch(Exception e) {e.printStackTrace();}
    	
    	//startmusic
    	if(Battle.musicOn)
    		playTrack(requestedTrack);
    }
    
}
