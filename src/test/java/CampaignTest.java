/*
 * Plays long stretches of the campaign through Phone, which presses keys into the running game and
 * waits until the game thread's stack shows the expected place, then checks the game's static
 * state in Battle and Unit. The game is started once for the class and kept running, so each test
 * begins at the main menu with Phone.newGame and must leave it at the main menu again, through
 * Phone.quitBattle or a defeat. Tests write fields directly (gold, hit points, positions, tiles)
 * before pressing keys, to force the outcome they check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Victory and the town, defeat, the enemy and neutral phases, and saving and continuing.
 */
public class CampaignTest
{
	/**
	 * Runs once, with music off; every test shares this one running game.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startToMainMenu(false);
	}

	@Test
	public void victoryLeadsThroughTheTownToLevelTwoWithThePartyAsItWas() throws Exception
	{
		Phone.newGame();
		// Gives enough gold for the shop purchases; later price checks compare against the gold
		// read once the town opens, not against this number.
		Unit.gold = 100;
		Phone.winBattle();
		Phone.answerUntil("Game.runTown");
		assertEquals(2, Battle.level);
		// In the town the unit list holds no units; the party is checked again after leaving for
		// level 2.
		assertEquals(null, Battle.unitList.next);
		int gold = Unit.gold;

		// item shop: buy the first item, sell it for half, view
		Phone.press(Phone.OK);
		Phone.waitFor("the item shop", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.OK);
		Phone.waitFor("its goods", () -> Phone.top().equals("DialogManager.choose") && Phone.at("Game.buyItems"));
		Phone.press(Phone.OK);
		// Answers the purchase messages until the goods list waits for keys again.
		Phone.answerUntil("DialogManager.choose");
		assertEquals(1, Unit.inventory[0]);
		assertEquals(gold - GameDataTables.ITEM_PRICES[0], Unit.gold);
		gold = Unit.gold;
		Phone.press(Phone.CANCEL);
		Phone.waitFor("the item shop", () -> Phone.top().equals("DialogManager.choose") && !Phone.at("Game.buyItems"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.waitFor("its sale list", () -> Phone.top().equals("DialogManager.choose") && Phone.at("Game.sellItems"));
		Phone.press(Phone.OK);
		Phone.answerUntil("DialogManager.choose");
		assertEquals(0, Unit.inventory[0]);
		// A sale pays half the price in integer division, so an odd price rounds down.
		assertEquals(gold + GameDataTables.ITEM_PRICES[0] / 2, Unit.gold);
		Phone.waitFor("the item shop", () -> !Phone.at("Game.sellItems"));
		Phone.press(Phone.CANCEL);
		Phone.waitFor("the town", () -> Phone.top().equals("Game.runTown"));

		// weapon shop: buy the first piece, a coat for Aimi, and put it on her
		Phone.press(Phone.DOWN);
		// The town menu's cursor is back on the item shop after leaving it, so one step down
		// reaches the weapon shop.
		Phone.press(Phone.OK);
		Phone.waitFor("the weapon shop", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.OK);
		Phone.waitFor("its goods", () -> Phone.top().equals("DialogManager.choose") && Phone.at("Game.buyItems"));
		Phone.press(Phone.OK);
		Phone.answerUntil("DialogManager.choose");
		// Slot 20 of the inventory is the coat bought here; it is also the armor value checked
		// below.
		assertEquals(1, Unit.inventory[20]);
		Phone.press(Phone.CANCEL);
		Phone.waitFor("the weapon shop", () -> !Phone.at("Game.buyItems"));
		// Two steps down from buying reach the shop entry that opens the equipment screen.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.answerUntil("DialogManager.choose");
		// OK picks the first party member, Aimi.
		Phone.press(Phone.OK);
		Phone.waitFor("Aimi's equipment", () -> Phone.top().equals("DialogManager.choose") && Phone.at("Unit.selectEquipment"));
		Phone.press(Phone.OK);
		// Equipping stores the item's index in armor, so 20 means the coat is on.
		Phone.waitFor("the coat on", () -> Battle.templateA.armor == 20);
		Phone.waitFor("Aimi's equipment", () -> Phone.top().equals("GameCanvas.waitForKey"));
		Phone.press(Phone.CANCEL);
		Phone.waitFor("the weapon shop", () -> Phone.top().equals("DialogManager.choose") && !Phone.at("Unit.selectEquipment"));
		Phone.press(Phone.CANCEL);

		// the pub, then away
		Phone.waitFor("the town", () -> Phone.top().equals("Game.runTown"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.waitFor("the rumour", () -> Phone.top().equals("DialogManager.showPages"));
		// leaveTown first answers the rumour's pages until the town waits for keys again.
		Phone.leaveTown();
		Phone.answerUntil("Game.runPlayerPhase");
		assertEquals(2, Battle.level);
		Unit aimi = Phone.unit(0);
		assertEquals(20, aimi.armor);
		// Aimi's defense is her base 4 plus the coat's value from the item table.
		assertEquals(4 + GameDataTables.ITEM_VALUES[20], aimi.defense);
		assertNotNull(Phone.unit(3));
		assertNotNull(Phone.unit(2));
		Phone.quitBattle();
	}

	@Test
	public void enemiesCastWalkAndStrikeAndTheNeutralKnightFightsThem() throws Exception
	{
		Phone.newGame();
		Phone.winBattle();
		Phone.leaveTown();
		Phone.answerUntil("Game.runPlayerPhase");
		Unit aimi = Phone.unit(0);
		// The large hit points keep Aimi alive through the cast and strikes, so the battle does
		// not end during the enemy phase.
		aimi.maxHp = aimi.hp = 500;
		// the caster stands 3 tiles from Aimi, within the 4 its skill reaches
		Unit caster = Phone.unit(18);
		caster.x = 4;
		caster.y = 3;
		Unit knight = Phone.unit(13);
		Unit golem = Phone.unit(15);
		// Ending the turn runs the enemy and neutral phases before the player's next turn.
		Phone.endTurn();
		// skill 38: (46 - 4 / 4) * 8 / 10, for 1 mp, and the ground around Aimi turns to terrain 25
		assertEquals(464, aimi.hp);
		assertEquals(74, caster.mp);
		// At this level the tiles run row by row, 11 to a row, so these are (1, 3) and (2, 3)
		// beside Aimi.
		assertEquals(25, Battle.map.tiles[3 * 11 + 1]);
		assertEquals(25, Battle.map.tiles[3 * 11 + 2]);
		// the golem walks from (6, 3) toward its waypoint (3, 5); the knight from (3, 9) toward
		// (9, 5) and strikes the type 16 enemy down
		assertEquals(5, golem.x);
		assertEquals(4, golem.y);
		assertEquals(5, knight.x);
		assertEquals(6, knight.y);
		// A unit struck down leaves the unit list, so no unit of type 16 is found.
		assertEquals(null, Phone.unit(16));
		Phone.quitBattle();
	}

	@Test
	public void defeatLeadsBackToTheMainMenu() throws Exception
	{
		Phone.newGame();
		Unit aimi = Phone.unit(0);
		// Takes next before release so the walk survives the unit leaving the list; only party
		// units are released, leaving Aimi alone on her side.
		for(Unit u = aimi.next, next; u != null; u = next)
		{
			next = u.next;
			if(u.side == 0)
				u.release();
		}
		aimi.hp = 1;
		Unit golem = Phone.unit(15);
		// Places the golem beside Aimi at (1, 3) so its attack reaches her at once.
		golem.x = 2;
		golem.y = 3;
		golem.waypoint = -1;
		// Entry 2 ends the turn, and the enemy phase strikes Aimi down.
		Phone.battleMenu(2);
		// Answers the defeat messages until the main menu waits for keys.
		Phone.answerUntil("the main menu", Phone::atMainMenu);
		assertTrue(aimi.dead);
	}

	@Test
	public void saveFromTheBattleMenuAndContinueBringBackTheBattle() throws Exception
	{
		Phone.newGame();
		// Ending one turn makes the saved turn 1, checked after continuing.
		Phone.endTurn();
		Unit aimi = Phone.unit(0);
		aimi.hp = 7;
		aimi.weapon = 52;
		aimi.skills[0] = 2;
		Unit.gold = 321;
		Unit.inventory[5] = 2;
		// Level 1's tiles run 10 to a row, so this is (2, 2); after loading, its passability must
		// follow the restored terrain.
		Battle.map.tiles[2 * 10 + 2] = 23;
		Battle.spiritKind = 2;
		Battle.spiritX = 6;
		Battle.spiritY = 6;
		Battle.itemDropIds[1] = -1;
		// Snapshot of every unit, compared as text after continuing.
		String units = units();
		Phone.battleMenu(3);
		Phone.waitFor("the overwrite question", () -> Phone.top().equals("DialogManager.showPages"));
		// Confirms the save question; the save is written only after this answer.
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		Phone.quitBattle();

		// Entry 1 of the main menu continues from the save.
		Phone.mainMenu(1);
		Phone.answerUntil("Game.runPlayerPhase");
		assertEquals(1, Battle.level);
		assertEquals(1, Battle.turn);
		assertEquals(units, units());
		assertEquals(52, Phone.unit(0).weapon);
		assertEquals(2, Phone.unit(0).skills[0]);
		assertEquals(321, Unit.gold);
		assertEquals(2, Unit.inventory[5]);
		assertEquals(23, Battle.map.tiles[2 * 10 + 2]);
		assertFalse(Battle.map.passable[2 * 10 + 2]);
		assertEquals(2, Battle.spiritKind);
		assertEquals(6, Battle.spiritX);
		// Drop 0 was never changed, so it must come back unchanged beside the changed drop 1.
		assertEquals(0, Battle.itemDropIds[0]);
		assertEquals(-1, Battle.itemDropIds[1]);
		Phone.quitBattle();
	}

	/**
	 * One line per unit, in list order, with type, side, position, hit points, attack and level,
	 * so a whole battle compares with a single equals.
	 */
	private static String units()
	{
		StringBuilder text = new StringBuilder();
		for(Unit u = Battle.unitList.next; u != null; u = u.next)
			text.append(u.type).append(' ').append(u.side).append(' ').append(u.x).append(',').append(u.y).append(' ').append(u.hp).append('/').append(u.maxHp).append(' ').append(u.attack).append(' ').append(u.level).append('\n');
		return text.toString();
	}
}
