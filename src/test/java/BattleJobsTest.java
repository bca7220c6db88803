/*
 * Drives the running game from JUnit through the Phone helpers: the game starts once to its main
 * menu, each test opens a new game and each ends by quitting the battle. A test sets unit fields
 * or the inventory directly, then presses keys and waits until Phone.top() names the game-thread
 * method it expects before it asserts on the static state in Battle and Unit. Because that state
 * is static and shared with the game thread, every check waits for the game to reach a known step
 * first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle's jobs, each from a new game to the main menu again.
 */
public class BattleJobsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Runs once for the whole class, so the game thread and its screen stay up between tests.
		Phone.startToMainMenu(false);
	}

	@Before
	public void newGame() throws Exception
	{
		// Each test starts from a new game rather than from the board the previous test left.
		Phone.newGame();
	}

	@After
	public void quit() throws Exception
	{
		Phone.quitBattle();
	}

	@Test
	public void newGameStartsLevelOneWithItsUnits()
	{
		assertEquals(1, Battle.level);
		assertEquals(0, Battle.turn);
		// Each row is type, side, x and y in list order. Side 0 is the party and side 1 the
		// enemies.
		int[][] expected = {{0, 0, 1, 3}, {1, 0, 1, 6}, {4, 0, 2, 5}, {15, 1, 7, 3}, {15, 1, 8, 5}, {10, 1, 8, 7}};
		Unit unit = Battle.unitList.next;
		for(int[] e : expected)
		{
			assertEquals(e[0], unit.type);
			assertEquals(e[1], unit.side);
			assertEquals(e[2], unit.x);
			assertEquals(e[3], unit.y);
			unit = unit.next;
		}
		// The list ends after exactly these six units.
		assertNull(unit);
		// Enemy units take their level from the script line through initByType, so this checks
		// that it was applied.
		assertEquals(2, Phone.unit(10).level);
	}

	@Test
	public void unitMovesWithinItsReachAndCancelPutsItBack() throws Exception
	{
		Unit aimi = Phone.unit(0);
		// the cursor starts on Aimi at (1, 3); seven steps right scroll the view
		for(int i = 0; i < 7; i++)
			Phone.press(Phone.RIGHT);
		Phone.waitFor("the cursor", () -> Battle.map.cursorX == 8);
		// moveCursor gives viewX = max(cursorX - 6, min(viewX, cursorX)), which is max(2, min(0,
		// 8)) = 2 once the cursor reaches 8.
		assertEquals(2, Battle.map.viewX);
		for(int i = 0; i < 7; i++)
			Phone.press(Phone.LEFT);
		Phone.waitFor("the cursor", () -> Battle.map.cursorX == 1);
		// Going back to 1 gives max(-5, min(2, 1)) = 1, so the view follows the cursor left.
		assertEquals(1, Battle.map.viewX);
		// a tap let go before the game reads the keys again moves the cursor, and so does the next
		for(int i = 0; i < 2; i++)
		{
			int y = Battle.map.cursorY;
			// Waits for the map first, so the tap arrives while the map is reading its input.
			Phone.waitFor("the map", Phone::atMap);
			Game.screen.keyPressed(Phone.DOWN);
			Game.screen.keyReleased(Phone.DOWN);
			Phone.waitFor("the tap", () -> Battle.map.cursorY == y + 1);
		}
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		// Two steps up bring the cursor from 5 back to Aimi's row.
		Phone.waitFor("the cursor", () -> Battle.map.cursorY == 3);

		Phone.press(Phone.OK);
		Phone.waitFor("the reach", () -> Phone.top().equals("Game.selectMove"));
		assertTrue(Phone.reaches(aimi, 3, 3));
		assertFalse(Phone.reaches(aimi, 6, 3));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.OK);
		Phone.waitFor("the action menu", () -> Phone.top().equals("Game.chooseAction"));
		assertEquals(3, aimi.x);
		assertEquals(3, aimi.y);
		Phone.press(Phone.CANCEL);
		Phone.waitFor("the map", Phone::atMap);
		// Cancelling from the action menu returns Aimi to (1, 3) without spending the turn.
		assertEquals(1, aimi.x);
		assertEquals(3, aimi.y);
		assertFalse(aimi.acted);
	}

	@Test
	public void attackHurtsDrawsACounterGivesExperienceAndKillsForGoldAndALevel() throws Exception
	{
		Unit aimi = Phone.unit(0);
		Unit golem = Phone.unit(15);
		golem.x = 2;
		golem.y = 3;
		// The golem gets enough hp to survive the first attack and a strong attack, so its counter
		// surely lands.
		golem.maxHp = golem.hp = 30;
		golem.attack = 40;
		Phone.attack(aimi);
		Phone.answerUntil("Game.runPlayerPhase");
		assertTrue(golem.hp < 30);
		assertTrue(aimi.hp < 25);
		assertTrue(aimi.exp > 0);
		assertTrue(aimi.acted);

		// Daqingshan reaches two tiles in line, where no counter comes back
		Unit daqingshan = Phone.unit(1);
		// The experience is set high, so the kill raises Daqingshan to level 2.
		daqingshan.exp = 129;
		// The unit after the golem is placed at (1, 8), two tiles below Daqingshan at (1, 6).
		Unit other = golem.next;
		other.x = 1;
		other.y = 8;
		other.hp = 1;
		int gold = Unit.gold;
		Phone.attack(daqingshan);
		Phone.answerUntil("Game.runPlayerPhase");
		assertTrue(other.dead);
		// A unit that dies is unlinked from the list.
		assertTrue(golem.next != other);
		assertTrue(Unit.gold > gold);
		assertEquals(2, daqingshan.level);
		assertEquals(9, daqingshan.skills[0]);
	}

	@Test
	public void skillNeedsItsMagicThenHitsTheAreaAroundTheTarget() throws Exception
	{
		Unit aimi = Phone.unit(0);
		Unit golem = Phone.unit(15);
		golem.x = 3;
		golem.y = 3;
		aimi.skills[0] = 2;
		// The last argument picks the action-menu row. Here row 1 is the skill, and rows 2 to 5
		// are used below for item, rest, equipment and Lver.
		Phone.act(aimi, 0, 0, 1);
		Phone.waitFor("the skill list", () -> Phone.top().equals("DialogManager.choose") && Phone.at("Unit.selectSkill"));
		Phone.press(Phone.OK);
		// 10 mp is short of the 12 it costs
		Phone.answerUntil("Game.chooseAction");
		// The golem is untouched, because the failed cast spends nothing.
		assertEquals(10, golem.hp);
		aimi.mp = 20;
		Phone.press(Phone.OK);
		Phone.waitFor("the skill list", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.OK);
		Phone.waitFor("the target", () -> Phone.top().equals("Game.selectAreaTarget"));
		Phone.cursorTo(3, 3);
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		// (8 - 5 / 4) * 6 / 10
		assertEquals(6, golem.hp);
		// 20 mp less the cost of 12 leaves 8.
		assertEquals(8, aimi.mp);
		assertTrue(aimi.acted);
	}

	@Test
	public void itemChosenWithOkRestoresHpAndCancelUsesNone() throws Exception
	{
		Unit aimi = Phone.unit(0);
		aimi.hp = 5;
		Unit.inventory[0] = 1;
		Phone.act(aimi, 0, 0, 2);
		Phone.waitFor("the item list", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.CANCEL);
		Phone.waitFor("the action menu", () -> Phone.top().equals("Game.chooseAction"));
		assertEquals(1, Unit.inventory[0]);
		assertEquals(5, aimi.hp);
		Phone.press(Phone.OK);
		Phone.waitFor("the item list", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		assertEquals(0, Unit.inventory[0]);
		// The item is used up, and Aimi's hp goes from 5 back to 25.
		assertEquals(25, aimi.hp);
		assertTrue(aimi.acted);
	}

	@Test
	public void restGivesBackATenthOfMaxHp() throws Exception
	{
		Unit daqingshan = Phone.unit(1);
		daqingshan.hp = 5;
		Phone.act(daqingshan, 0, 0, 3);
		Phone.answerUntil("Game.runPlayerPhase");
		// Rest adds 3 to the 5 hp it had.
		assertEquals(8, daqingshan.hp);
		assertTrue(daqingshan.acted);
	}

	@Test
	public void equipmentFromTheInventorySwapsAttack() throws Exception
	{
		Unit aimi = Phone.unit(0);
		Unit.inventory[51] = 1;
		Unit.inventory[52] = 1;
		Phone.act(aimi, 0, 0, 4);
		Phone.waitFor("the equipment list", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.OK);
		Phone.waitFor("the bronze sword", () -> aimi.weapon == 51);
		// The base attack of 8 plus 3 for the bronze sword.
		assertEquals(8 + 3, aimi.attack);
		Phone.waitFor("the equipment list", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.OK);
		Phone.waitFor("the iron sword", () -> aimi.weapon == 52);
		assertEquals(8 + 10, aimi.attack);
		// The swap puts the bronze sword back in the inventory and takes the iron sword out.
		assertEquals(1, Unit.inventory[51]);
		assertEquals(0, Unit.inventory[52]);
		Phone.waitFor("the equipment list", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.CANCEL);
		// equipping leaves the turn to the action menu
		Phone.waitFor("the action menu", () -> Phone.top().equals("Game.chooseAction"));
		Phone.press(Phone.CANCEL);
		Phone.waitFor("the map", Phone::atMap);
		assertFalse(aimi.acted);
	}

	@Test
	public void lverIsFedThenTrainedWithAKickThatHitsTheArea() throws Exception
	{
		Unit aimi = Phone.unit(0);
		Unit lver = Phone.unit(4);
		lver.x = 2;
		lver.y = 3;
		lver.mp = 0;
		Unit.inventory[17] = 1;
		Phone.act(aimi, 0, 0, 5);
		Phone.waitFor("feed or train", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		// Feeding item 17 uses it up and raises Lver's max hp and mp.
		assertEquals(21, lver.maxHp);
		assertEquals(2, lver.mp);
		assertEquals(0, Unit.inventory[17]);

		// Daqingshan kicks from below: Lver lands two tiles above, at (2, 1)
		Unit golem = Phone.unit(15);
		golem.x = 3;
		golem.y = 1;
		golem.maxHp = golem.hp = 100;
		// Daqingshan moves from (1, 6) to (2, 4), just below Lver at (2, 3).
		Phone.act(Phone.unit(1), 1, -2, 5);
		Phone.waitFor("feed or train", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		// the kick spends Lver too, so with all three done the enemies have their turn
		Phone.answerUntil("the next turn", () -> Battle.turn == 1 && Phone.atMap());
		// 4 - 5 / 4 + 2 * 6
		assertEquals(85, golem.hp);
		assertEquals(5, lver.defense);
		// The kick spends all of Lver's mp.
		assertEquals(0, lver.mp);
	}

	@Test
	public void endingAMoveOnADropAndTheSpiritCollectsThem() throws Exception
	{
		Unit aimi = Phone.unit(0);
		Battle.spiritKind = 0;
		Battle.spiritX = 4;
		Battle.spiritY = 2;
		// Aimi moves from (1, 3) onto the spirit at (4, 2) and rests there.
		Phone.act(aimi, 3, -1, 3);
		Phone.answerUntil("Game.runPlayerPhase");
		assertEquals(1, Unit.inventory[0]);
		assertEquals(-1, Battle.itemDropIds[0]);
		// Spirit kind 0 raises Aimi's attack by one, from 8 to 9, and drop slot 0 is emptied.
		assertEquals(9, aimi.attack);
	}

	@Test
	public void okOnAnotherUnitShowsItsSkills() throws Exception
	{
		Unit golem = Phone.unit(15);
		golem.skills[0] = 2;
		Phone.cursorTo(golem.x, golem.y);
		Phone.press(Phone.OK);
		Phone.waitFor("its skills", () -> Phone.top().equals("DialogManager.choose"));
		// Only the golem's one skill is listed, and cancelling leaves it without having acted.
		assertEquals(1, Unit.menu.count);
		assertEquals(GameDataTables.SKILL_NAMES[2], Unit.menu.labels[0]);
		Phone.press(Phone.CANCEL);
		Phone.waitFor("the map", Phone::atMap);
		assertFalse(golem.acted);
	}

	@Test
	public void battleMenuGoesBackTogglesMusicShowsHelpAndEndsTheTurn() throws Exception
	{
		// The argument is the battle-menu row: 0 goes back, 5 toggles the music and 4 opens the
		// help.
		Phone.battleMenu(0);
		Phone.waitFor("the map", Phone::atMap);
		Phone.battleMenu(5);
		Phone.waitFor("music on", () -> Battle.musicOn);
		Phone.battleMenu(5);
		Phone.waitFor("music off", () -> !Battle.musicOn);
		Phone.battleMenu(4);
		Phone.waitFor("the help", () -> Phone.at("Game.showHelp"));
		Phone.press(Phone.CANCEL);
		Phone.endTurn();
		// Ending the turn lets the enemies act, and the turn count becomes 1.
		assertEquals(1, Battle.turn);
	}
}
