/*
 * Choosing the main menu's last entry must end the game thread and leave the emulator without this
 * MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest
{
	@Test
	public void quitEndsTheMidlet() throws Exception
	{
		Phone.startToMainMenu(false);
		Phone.mainMenu(5);
		Phone.waitFor("the game to end", () -> !Phone.game().isAlive());
		assertTrue(MIDletBridge.getCurrentMIDlet() != YBTX.instance);
	}
}
