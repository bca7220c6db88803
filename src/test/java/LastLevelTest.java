/*
 * Plays to the purchase asked before level 3 with Billing.paid set, so OK pays and opens level 3;
 * winning it must end the game thread and leave the emulator without this MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LastLevelTest
{
	@Test
	public void paidPurchaseOpensLevelThreeAndWinningItEndsTheGame() throws Exception
	{
		Billing.paid = true;
		Phone.startToMainMenu(false);
		Phone.playToThePurchase();
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		assertEquals(3, Battle.level);
		assertEquals(2, Game.creditCount);
		Phone.winBattle();
		Phone.answerUntil("the end", () -> !Phone.game().isAlive());
		assertTrue(Battle.battleOver);
		assertTrue(MIDletBridge.getCurrentMIDlet() != YBTX.instance);
	}
}
