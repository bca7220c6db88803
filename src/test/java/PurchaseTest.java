/*
 * Plays to the purchase before level 3 with the billing answering unpaid; the question stays open,
 * and CANCEL returns to the main menu with creditCount still 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PurchaseTest
{
	@Test
	public void levelThreeAsksForThePurchaseAndTheUnpaidAnswerLeavesOnlyCancel() throws Exception
	{
		Phone.startToMainMenu(false);
		Phone.playToThePurchase();
		assertEquals(3, Battle.level);
		Phone.press(Phone.OK);
		// the billing answers unpaid, so the question stays
		Phone.press(Phone.SELECT);
		assertEquals("Game.promptPayment", Phone.top());
		assertEquals(1, Game.creditCount);
		Phone.press(Phone.CANCEL);
		Phone.waitFor("the main menu", Phone::atMainMenu);
		assertEquals(1, Game.creditCount);
	}
}
