import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on. The first tests work on the game's state while it waits at the
 * main menu; the others play a new game with keys.
 */
public class RulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startToMainMenu(false);
	}

	private static Unit unit(int type, int side, int x, int y)
	{
		Unit unit = Game.gameState.createUnit((byte)type, (byte)side, "0");
		if(side != 0)
			unit.initByType(1);
		unit.x = x;
		unit.y = y;
		return unit;
	}

	@Test
	public void reachFollowsTerrainCostsKeepsOffBlockedTilesAndStaysWithinTheMoveBudget()
	{
		Battle.map.loadLevel(1);
		Unit aimi = unit(0, 0, 0, 0);
		aimi.buildReach();
		// plain tiles cost 1 and the terrain-5 tiles of row 0 cost 2: (3, 0) is 4 away, (4, 0) 6
		assertTrue(Phone.reaches(aimi, 3, 0));
		assertFalse(Phone.reaches(aimi, 4, 0));
		assertTrue(Phone.reaches(aimi, 0, 4));

		// an enemy beside a tile adds 1 to it, which leaves (0, 4) out of the budget
		Unit enemy = unit(15, 1, 1, 2);
		aimi.buildReach();
		assertTrue(Phone.reaches(aimi, 0, 3));
		assertFalse(Phone.reaches(aimi, 0, 4));
		enemy.release();

		// no tile with a unit on it, nor impassable terrain (6, 1)
		unit(1, 0, 2, 0);
		Unit lver = unit(4, 0, 5, 0);
		lver.buildReach();
		assertTrue(Phone.reaches(lver, 6, 0));
		assertFalse(Phone.reaches(lver, 6, 1));
		aimi.buildReach();
		assertFalse(Phone.reaches(aimi, 2, 0));
		Game.gameState.clearUnits();
	}

	@Test
	public void growthRaisesTheLevelAndStatsAndTeachesSkillsAtTheirLevel()
	{
		Unit aimi = unit(0, 0, 0, 0);
		aimi.initByType(5);
		assertEquals(5, aimi.level);
		assertEquals(8 + 4 * 4, aimi.attack);
		assertEquals(4 + 4 * (3 * 2 / 3), aimi.defense);
		assertEquals(25 + 4 * (9 * 3 / 2), aimi.maxHp);
		assertEquals(aimi.maxHp, aimi.hp);
		assertEquals(10 + 4 * 4, aimi.maxMp);
		// 130, 156, 187, 224, 268
		assertEquals(268, aimi.expToNext);

		// experience past the threshold carries over
		aimi.exp = 300;
		aimi.applyGrowth();
		assertEquals(6, aimi.level);
		assertEquals(32, aimi.exp);
		assertEquals(321, aimi.expToNext);

		// the magic spirit learns its fire at level 14
		Unit spirit = unit(18, 1, 5, 5);
		spirit.initByType(13);
		assertEquals(-1, spirit.skills[0]);
		spirit.initByType(14);
		assertEquals(14, spirit.level);
		assertEquals(38, spirit.skills[0]);
		Game.gameState.clearUnits();
	}

	@Test
	public void experienceFollowsTheShareOfHpTakenAndTheTargetsLevelAndType()
	{
		Unit aimi = unit(0, 0, 0, 0);
		Unit bear = unit(10, 1, 1, 0);
		bear.initByType(3);
		bear.maxHp = 80;
		Unit.pendingExp = 0;
		// 20 of 80 hp is 25 %, times level 3 and the bear's rate 51, over 100
		aimi.addExpFromAttack(20, bear);
		assertEquals(38, Unit.pendingExp);
		// enemies earn none
		bear.addExpFromAttack(20, aimi);
		assertEquals(38, Unit.pendingExp);
		Unit.pendingExp = 0;
		Game.gameState.clearUnits();
	}

	@Test
	public void buffsHoldTheirBonusForTheirTurnsAndCursesDrainEachTick()
	{
		Unit lver = unit(4, 0, 0, 0);
		int defense = lver.defense;
		// skill 14 adds 20 defense; the buff lasts while three ticks count down and goes on the
		// fourth
		lver.applySkill(14);
		assertEquals(defense + 20, lver.defense);
		for(int i = 0; i < 3; i++)
			lver.tickBuff();
		assertEquals(defense + 20, lver.defense);
		lver.tickBuff();
		assertEquals(defense, lver.defense);
		assertEquals(-1, lver.buffType);

		// a new buff takes the old one's bonus away first
		int move = lver.moveRange;
		lver.applySkill(14);
		lver.applySkill(15);
		assertEquals(defense, lver.defense);
		assertEquals(move + 1, lver.moveRange);

		// skill 18's curse takes hp / 10 + 1 each tick and never the last point
		lver.hp = 50;
		lver.applySkill(18);
		lver.tickBuff();
		assertEquals(44, lver.hp);
		lver.hp = 1;
		lver.tickBuff();
		assertEquals(1, lver.hp);
		Game.gameState.clearUnits();
	}

	@Test
	public void terrainChangesFollowTheSetsLinksAndStayOnTheMap()
	{
		BattleMap map = Battle.map;
		map.loadLevel(1);
		// set 1, plain terrain 0
		assertEquals(-1, map.changeTerrain(0, 0));
		assertEquals(-1, map.changeTerrain(1, 0));
		assertEquals(23, map.changeTerrain(2, 0));
		assertEquals(24, map.changeTerrain(3, 0));
		// the third table of set 1 ends before terrain 35; the second holds -2 for terrain 27
		map.tiles[0] = 35;
		assertEquals(-1, map.changeTerrain(3, 0));
		map.tiles[0] = 27;
		assertTrue(map.changeTerrain(2, 0) < 0);

		// skill 9 makes a plain tile terrain 24 that no one may enter
		Game.instance.applyTerrainEffect(2, 2, 9);
		assertEquals(24, map.tiles[2 * 10 + 2]);
		assertFalse(map.passable[2 * 10 + 2]);
		// past the right edge is not the next row, past the bottom not past the tiles
		Game.instance.applyTerrainEffect(10, 2, 9);
		assertEquals(0, map.tiles[3 * 10]);
		Game.instance.applyTerrainEffect(3, 9, 9);

		// set 2's plain terrain 2
		map.loadLevel(2);
		assertEquals(-1, map.changeTerrain(1, 0));
		assertEquals(25, map.changeTerrain(2, 0));
		assertEquals(24, map.changeTerrain(3, 0));
	}

	@Test
	public void equipmentSuitsTheUnitsType()
	{
		Unit aimi = unit(0, 0, 0, 0);
		Unit yushang = unit(2, 0, 1, 0);
		Unit sharuo = unit(3, 0, 2, 0);
		assertTrue(aimi.isItemUsable(1));
		assertFalse(aimi.isItemUsable(2));
		assertTrue(yushang.isItemUsable(3));
		assertTrue(yushang.isItemUsable(5));
		assertFalse(yushang.isItemUsable(4));
		assertTrue(sharuo.isItemUsable(4));
		assertTrue(sharuo.isItemUsable(5));
		assertTrue(sharuo.isItemUsable(6));
		Game.gameState.clearUnits();
	}

	@Test
	public void aTargetStruckDownNextToTheAttackerStrikesNoCounter() throws Exception
	{
		Phone.newGame();
		Unit aimi = Phone.unit(0);
		Unit golem = Phone.unit(15);
		golem.x = 2;
		golem.y = 3;
		golem.hp = 1;
		golem.attack = 40;
		Phone.attack(aimi);
		Phone.answerUntil("Game.runPlayerPhase");
		assertTrue(golem.dead);
		assertEquals(25, aimi.hp);
		Phone.quitBattle();
	}

	@Test
	public void lineSkillHitsEnemiesOnItsLineOnlyAndCutsTheGround() throws Exception
	{
		Phone.newGame();
		Unit daqingshan = Phone.unit(1);
		daqingshan.skills[0] = 9;
		daqingshan.mp = 20;
		// Daqingshan at (1, 6); the line reaches 3 tiles right, to (4, 6)
		Unit a = Phone.unit(15);
		Unit b = a.next;
		Unit c = b.next;
		a.x = 3;
		a.y = 6;
		b.x = 4;
		b.y = 6;
		c.x = 5;
		c.y = 6;
		Phone.castSkill(daqingshan, "Game.selectLineTarget");
		Phone.cursorTo(3, 6);
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		// (6 - 5 / 4) * 8 / 10 for the golems; the bear stands past the line
		assertEquals(6, a.hp);
		assertEquals(6, b.hp);
		assertEquals(23, c.hp);
		assertEquals(11, daqingshan.mp);
		for(int x = 2; x <= 4; x++)
			assertFalse(Battle.map.passable[6 * 10 + x]);
		assertTrue(Battle.map.passable[6 * 10 + 1]);
		assertTrue(Battle.map.passable[6 * 10 + 5]);
		Phone.quitBattle();
	}

	@Test
	public void crossAndDiamondSkillsHitEachEnemyInTheirShapeOnce() throws Exception
	{
		Phone.newGame();
		Unit aimi = Phone.unit(0);
		aimi.skills[0] = 12;
		aimi.mp = 60;
		// Aimi at (1, 3)
		Unit a = Phone.unit(15);
		Unit b = a.next;
		Unit c = b.next;
		a.x = 3;
		a.y = 3;
		a.maxHp = a.hp = 30;
		b.x = 2;
		b.y = 4;
		c.x = 1;
		c.y = 7;
		Phone.castSkill(aimi, "Game.selectSpecialTarget");
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		// (8 - 5 / 4) * 15 / 10 and (8 - 7 / 4) * 15 / 10; the golem off the cross is spared
		assertEquals(20, a.hp);
		assertEquals(10, b.hp);
		assertEquals(13, c.hp);
		assertEquals(10, aimi.mp);
		// Daqingshan at (1, 6) casts the diamond: the bear on its column's last cell is hit once,
		// (6 - 4 / 4) * 8 / 10, and the cells past the diamond hit nobody
		Unit daqingshan = Phone.unit(1);
		daqingshan.skills[0] = 27;
		daqingshan.mp = 40;
		c.x = 3;
		c.y = 8;
		c.defense = 4;
		c.maxHp = c.hp = 100;
		Phone.castSkill(daqingshan, "Game.selectSpecialTarget");
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		assertEquals(96, c.hp);
		Phone.quitBattle();
	}

	@Test
	public void healingStopsAtMaxHpAndABuffSkillRaisesAnAlliesDefense() throws Exception
	{
		Phone.newGame();
		Unit aimi = Phone.unit(0);
		Unit daqingshan = Phone.unit(1);
		Unit lver = Phone.unit(4);
		aimi.skills[0] = 13;
		daqingshan.hp = 5;
		Phone.castSkill(aimi, "Game.selectAreaTarget");
		Phone.cursorTo(1, 6);
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		assertEquals(30, daqingshan.hp);
		assertEquals(5, aimi.mp);

		daqingshan.skills[0] = 14;
		daqingshan.mp = 20;
		Phone.castSkill(daqingshan, "Game.selectAreaTarget");
		Phone.cursorTo(2, 5);
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		assertEquals(4 + 20, lver.defense);
		assertEquals(3, lver.buffTurns);
		Phone.quitBattle();
	}

	@Test
	public void itemsRestoreMagicOrBothOrRaiseALevelAndLverTakesNoDrinkNorGear() throws Exception
	{
		Phone.newGame();
		Unit aimi = Phone.unit(0);
		Unit daqingshan = Phone.unit(1);
		Unit lver = Phone.unit(4);
		Unit.inventory[5] = 2;
		Unit.inventory[10] = 1;
		Unit.inventory[16] = 1;
		Unit.inventory[52] = 1;

		// a fruit juice: 10 mp, no more than the maximum
		aimi.mp = 2;
		Phone.act(aimi, 0, 0, 2);
		Phone.waitFor("the item list", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		assertEquals(10, aimi.mp);
		assertEquals(1, Unit.inventory[5]);

		// a bean cake: 10 hp and 10 mp
		daqingshan.hp = 5;
		daqingshan.mp = 0;
		Phone.act(daqingshan, 0, 0, 2);
		Phone.waitFor("the item list", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		assertEquals(15, daqingshan.hp);
		assertEquals(5, daqingshan.mp);

		// Lver turns the juice down and cannot equip, then takes the level
		Phone.act(lver, 0, 0, 2);
		Phone.waitFor("the item list", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.chooseAction");
		assertEquals(1, Unit.inventory[5]);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.chooseAction");
		assertEquals(1, Unit.inventory[52]);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.OK);
		Phone.waitFor("the item list", () -> Phone.top().equals("DialogManager.choose"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.answerUntil("the next turn", () -> Battle.turn == 1 && Phone.atMap());
		assertEquals(2, lver.level);
		assertEquals(0, Unit.inventory[16]);
		Phone.quitBattle();
	}

	@Test
	public void saveIsRefusedOnceAUnitHasActed() throws Exception
	{
		Phone.newGame();
		Phone.act(Phone.unit(0), 0, 0, 3);
		Phone.battleMenu(3);
		Phone.answerUntil("Game.runPlayerPhase");
		try
		{
			RecordStore.openRecordStore("YBTX_3", false);
			assertTrue("a save was written", false);
		}
		catch(javax.microedition.rms.RecordStoreNotFoundException e)
		{
		}
		Phone.quitBattle();
	}

	@Test
	public void menusStopAtTheirEndsAndScrollLongLists() throws Exception
	{
		Phone.newGame();
		// ten steps down the battle menu stop on its last entry, music
		Phone.battleMenu(10);
		Phone.waitFor("music on", () -> Battle.musicOn);
		Phone.battleMenu(5);
		Phone.waitFor("music off", () -> !Battle.musicOn);

		// eight rows scroll in a box of five; up at the top stays there
		Unit aimi = Phone.unit(0);
		aimi.hp = 1;
		for(int i = 0; i < 8; i++)
			Unit.inventory[i] = 1;
		Phone.act(aimi, 0, 0, 2);
		Phone.waitFor("the item list", () -> Phone.top().equals("DialogManager.choose"));
		for(int i = 0; i < 7; i++)
			Phone.press(Phone.DOWN);
		for(int i = 0; i < 7; i++)
			Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		for(int i = 0; i < 7; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.answerUntil("Game.runPlayerPhase");
		assertEquals(0, Unit.inventory[7]);
		assertEquals(1, Unit.inventory[0]);
		Phone.quitBattle();
	}
}
