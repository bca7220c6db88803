/*
 * Models one combat unit on a 24-pixel tile battle map, and also holds the state all units share:
 * the party inventory and gold, sprites, portraits, menus and scratch arrays for pathfinding.
 * Units come only from createUnit, which loads the shared resources when rangeGrid is null and
 * counts instances. release reverses this: it frees the shared resources when the count reaches
 * zero and unlinks the unit from its neighbours in the list. In combat, attackUnit and the partner
 * training in useSpecialAction apply damage, and addExpFromAttack collects experience into the
 * static pendingExp. flushExp later adds that to exp and may trigger levelUp, which calls
 * applyGrowth and unlocks skills, while die saves stats into Battle's templates, checks for
 * victory or defeat and releases the unit. Movement runs buildReach, which calls findPath for
 * every tile in range and stores each route as a PathNode chain, then followPath, which replays a
 * chosen chain through walkTo.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final with a private constructor, so every instance is made by createUnit, which keeps the
 * shared-resource count in step.
 */
public final class Unit {

    // --- Range grid (shared across units) ---
    public static byte[][] rangeGrid = null;

    // --- Status flags ---
    public boolean acted = false;
    /**
     * Set by die; the victory and defeat scan in die counts only units with this flag clear. A
     * unit with acted set and a type other than 11 or 12 is drawn as a still frame instead of its
     * animation.
     */
    public boolean dead = false;

    // --- Stats ---
    public int attack = 0;
    /**
     * Attack and defense already include the equipped weapon and armor values and any type 3 or
     * type 2 buff; selectEquipment and clearBuff subtract those parts again.
     */
    public int defense = 0;
    /**
     * Current HP; attack code clamps it at 0 and calls die when it reaches 0, while the heal
     * methods clamp it at maxHp.
     */
    public int hp = 0;
    /**
     * Current MP; selectSkill refuses a skill whose cost exceeds it.
     */
    public int mp = 0;
    public int maxHp = 0;
    public int maxMp = 0;
    /**
     * Experience toward the next level; applyGrowth carries the surplus over, and the status panel
     * draws it as a bar against expToNext.
     */
    public int exp = 0;
    /**
     * Level-up threshold, which checkLevelUp needs exp to pass strictly. It starts at 130 in
     * initByType and grows by 20 percent per growth: 130, 156, 187.
     */
    public int expToNext = 0;
    /**
     * Movement budget in path-cost points, and also the Manhattan radius buildReach scans and the
     * longest route findPath accepts.
     */
    public int moveRange = 0;
    /**
     * Reach of attacks; a type 6 buff adds one while it lasts.
     */
    public int attackRange = 1;
    /**
     * Stored as a byte and raised by one in applyGrowth; it also scales experience in
     * addExpFromAttack.
     */
    public byte level = 0;
    public int x = 0;
    public int y = 0;
    /**
     * 0 is the player side: only it earns experience, and it is what allPlayersDown checks. 1 is
     * the enemy side, which drops gold on death and blocks side 0 movement in blockedCount.
     */
    public int side = 0;
    /**
     * Index into names and the experience-rate table, and the sequence chosen on the shared map
     * sprite and on wordSprite; many methods also branch on specific values.
     */
    public int type = 0;
    /**
     * Raised together with level in applyGrowth; levelUp and applyGrowth compare it against fixed
     * values to unlock skills, and die passes it to the death animation.
     */
    public byte kind = 0;
    /**
     * Ten skill ids, with -1 marking an empty slot; the constructor fills all of them with -1, and
     * learnSkill takes the first empty one.
     */
    public byte[] skills = new byte[10];
    /**
     * Per-level growth amounts used by applyGrowth: attack and max MP get the full value, defense
     * two thirds and max HP one and a half times. They are bytes, so setStats truncates larger
     * arguments.
     */
    public byte attackGain = 0;
    public byte defenseGain = 0;
    public byte hpGain = 0;
    public byte mpGain = 0;

    // --- Inventory / equipment ---
    public static int gold = 0;
    /**
     * Equipped item ids, -1 for none. An equipped item is not counted in inventory;
     * selectEquipment returns it there when swapping.
     */
    public byte weapon = -1;
    public byte armor = -1;

    // --- Waypoint, team and start position ---
    public int waypoint = -1;
    public int team = -1;
    public int originX = 0;
    public int originY = 0;

    // --- Pathfinding ---
    public PathNode[] path = null;

    // --- Dust trail effect while walking ---
    public static int[] dustX = new int[5];
    public static int[] dustY = new int[5];
    /**
     * Five dust puff slots shared by all units, with dustX and dustY holding pixel positions. A
     * timer of -1 marks a free slot; walkTo starts a puff at 0 and drawAll advances it until it
     * passes 10.
     */
    public static int[] dustTimer = new int[5];

    // --- Item counts by item id ---
    public static int[] inventory = new int[77];

    // --- Shared sprites ---
    public static Actor unitSprite = null;
    /**
     * buffSprite, dustSprite and wordSprite are created by createUnit and released with the last
     * unit; wordSprite supplies unit names and panel titles. healSprite is created by the heal
     * methods on first use.
     */
    public static Actor dustSprite = null;
    public static Actor wordSprite = null;
    public static Actor buffSprite = null;
    public static Actor healSprite = null;

    // --- Buff effect ---
    public int buffType = -1;
    /**
     * Turns left for the buff; applySkill sets 3, and tickBuff clears the buff once the count
     * drops below 0.
     */
    public int buffTurns = 0;
    /**
     * Kept so clearBuff can subtract exactly what applySkill added, and used as the divisor for
     * the drains in tickBuff.
     */
    private int buffStrength = 0;

    // --- Item dialog sprite ---
    public static Actor itemDlgSprite = null;

    // --- Images ---
    private static Image bodyImage = null;
    /**
     * Shown in the status panel for units whose headImage is null, which is every type createUnit
     * has no portrait for.
     */
    private static Image enemyHeadImage = null;
    /**
     * Star strip that drawStatusPanel crops to a width that grows with attack and defense.
     */
    public static Image starImage = null;

    // --- Instance count and sprite state ---
    private static int refCount = 0;
    /**
     * frame, spriteFrame and spriteAction hold this unit's animation state, because every unit
     * draws through the one shared unitSprite; draw and drawAll load them before drawing and store
     * them back afterwards.
     */
    public short frame = 0;
    public int spriteFrame = 0;
    public int spriteAction = 0;
    /**
     * Counter that paces the buff overlay animation in draw.
     */
    private byte animFrame = 0;

    // --- Linked list ---
    public Unit next = null;
    /**
     * Neighbours in the doubly linked unit list walked from Battle.unitList; release splices the
     * unit out by joining these two.
     */
    public Unit prev = null;
    /**
     * Portrait for the status panel; createUnit loads it by type or takes it from a template
     * through copyStats.
     */
    public Image headImage = null;

    // --- Menus ---
    public static Menu menu = null;
    /**
     * Two-entry menu for useSpecialAction: entry 0 feeds the partner, entry 1 trains it.
     */
    private static Menu partnerMenu = null;

    // --- Unit names ---
    public static final String[] names = {
        "艾米", "大青山", "林雨裳", "沙若", "绿儿", "池寒枫", "莱斯林克", "洛克",
        "阿风", "绿儿", "雪熊", "吟风", "吟风", "黑骑士", "骑士首领", "木头傀儡",
        "岩石傀儡", "金属傀儡", "魔法精灵", "骷髅士兵", "骷髅骑士", "雷葛", "吟风"
    };

    // --- Experience gained but not yet applied ---
    public static int pendingExp = 0;

    // --- Pathfinding helpers ---
    static int[] pathX = new int[100];
    /**
     * pathX and pathY list cells findPath has already probed or abandoned, filled up to index
     * queueTail; isInPath refuses any cell in them.
     */
    static int[] pathY = new int[100];
    /**
     * queueX and queueY hold the current route as a stack, with the start at index 0 and the
     * newest cell at queueHead; buildReach copies indexes 1 to queueHead as the steps of a route.
     */
    static int[] queueX = new int[10];
    static int[] queueY = new int[10];
    /**
     * For each route cell, the number of neighbours that passed tryStep when it was entered;
     * backtracking uses it to drop entries from pathX and pathY.
     */
    static int[] queueCost = new int[10];
    /**
     * Movement points left on the current route: it starts at moveRange, drops by pathCost on each
     * step and is refunded on each backtrack.
     */
    static int budget = 0;
    static int queueTail = -1;
    static int queueHead = 0;
    /**
     * Smallest Manhattan distance to the target among neighbours probed this round; it is reset to
     * 1000 each round so any real distance beats it.
     */
    static int bestDist = 1000;
    static int dist;
    /**
     * nextX and nextY are the neighbour tryStep picked for the next step, or -1 when none passed.
     */
    static int nextX;
    static int nextY;

    // =========================================================================
    // Utility
    // =========================================================================

    public final String toString() {
        // Returns the type number as decimal text, e.g. "11".
        return "" + type;
    }

    /**
     * Accumulates into the static pendingExp, and flushExp applies it later. The formula is damage
     * as a percent of target.maxHp (integer), times target.level times the target's exp-rate
     * entry, divided by 100. Example: 20 damage on 80 maxHp gives 25%, and with level 3 and rate 10
     * this yields 25*30/100 = 7. target.maxHp must be nonzero.
     */
    public final void addExpFromAttack(int rawDamage, Unit target) {
        // Experience is collected only when this unit is on side 0.
        if (side != 0) return;
        int expRate = GameDataTables.UNIT_EXP_RATES[target.type];
        // Integer division truncates the percent, so small hits on large maxHp give nothing: 1
        // damage on 150 HP is 0 percent.
        int pct = rawDamage * 100 / target.maxHp;
        int expGained = (pct * (target.level * expRate)) / 100;
        pendingExp += expGained;
    }

    /**
     * Applies the experience gathered since the last flush, announces it, then checks for a
     * level-up. checkLevelUp calls levelUp at most once and applyGrowth caps exp, so one flush
     * raises at most one level: with expToNext 130 and exp 400, growth leaves 270 above the new
     * 156 and caps it to 155.
     */
    public final void flushExp() {
        if (pendingExp <= 0) return;
        exp += pendingExp;
        speak("获得了 " + pendingExp + " 点经验。");
        // Cleared before checkLevelUp so its messages follow; pendingExp is static, so any unit's
        // flush empties the shared total.
        pendingExp = 0;
        checkLevelUp();
    }

    /**
     * The current buff is cleared first so its bonus is subtracted before buffStrength is
     * overwritten. Otherwise the old bonus would stay on the stats permanently. Types 2, 3 and 4
     * add buffStrength to defense, attack and move. Type 6 adds one range. Types 5 and 7 act only
     * in tickBuff.
     */
    public final void applySkill(int skill) {
        clearBuff();
        buffStrength = GameDataTables.SKILL_POWER[skill];
        buffType = GameDataTables.SKILL_EFFECT_KINDS[skill];

        if (buffType == 2) {
            defense += buffStrength;
        } else if (buffType == 3) {
            attack += buffStrength;
        } else if (buffType == 4) {
            moveRange += buffStrength;
        } else if (buffType == 6) {
            attackRange++;
        }
        // tickBuff decrements first and clears below 0, so 3 gives four ticks: 3 to 2, 1, 0, then
        // -1 clears.
        buffTurns = 3;
    }

    /**
     * Runs one turn of the current buff: types 5 and 7 drain part of MP or HP, then the counter
     * runs down and clearBuff ends the buff when it is used up.
     */
    public final void tickBuff() {
        // No buff (-1) and out-of-range types return at once without touching buffTurns.
        if (buffType < 2 || buffType > 7) {
            return;
        }

        if (buffType == 5) {
            // Drains a fraction plus one, so at least 1 is taken: with buffStrength 4 and mp 20 it
            // removes 6, leaving 14.
            mp -= (mp / buffStrength) + 1;
            if (mp < 0) mp = 0;
        } else if (buffType == 7) {
            hp -= (hp / buffStrength) + 1;
            // The HP drain floors at 1, so it can weaken a unit but never kill it or trigger die.
            if (hp < 1) hp = 1;
        }

        buffTurns--;
        if (buffTurns < 0) {
            clearBuff();
        }
    }

    /**
     * Reverses exactly what applySkill added, using the stored buffStrength. Once buffType is -1,
     * further calls do nothing.
     */
    public final void clearBuff() {
        if (buffType == 2) {
            defense -= buffStrength;
        } else if (buffType == 3) {
            attack -= buffStrength;
        } else if (buffType == 4) {
            moveRange -= buffStrength;
        } else if (buffType == 6) {
            attackRange--;
        }
        buffType = -1;
    }

    /**
     * Draws this unit at its map tile, skipping units outside the 168-pixel view, and adds the
     * buff overlay when a buff is active.
     */
    public final void draw(Graphics g) {
        // Tiles are 24 pixels, and py is the bottom edge of the tile because the still frame below
        // is drawn from py - 24. A unit at (3, 2) with the view at (1, 1) lands at px 48, py 48.
        int px = (x - Battle.map.viewX) * 24;
        int py = (y - Battle.map.viewY) * 24 + 24;

        if (px < -10 || px > 168 || py < -10 || py > 168) return;

        // Loads this unit's own animation state into the shared sprite before drawing.
        unitSprite.setSequence(spriteAction, true);
        unitSprite.setFrameCode(frame);
        unitSprite.frameIndex = spriteFrame;

        // Units that have acted, except types 11 and 12, show a still 24x24 frame taken from column
        // type*24 of bodyImage.
        if (acted && type != 11 && type != 12) {
            g.drawRegion(bodyImage, type * 24, 0, 24, 24, 0, px, py - 24, 0);
        } else {
            unitSprite.draw(g, px, py);
            unitSprite.advance();
        }

        if (buffType >= 2 && buffType < 8) {
            // Buff types 2 to 7 map to overlay sequences 0 to 5.
            buffSprite.setSequence(buffType - 2, true);
            // The overlay steps two frames on draws where the counter is 5 to 9 and holds still on
            // the others; after 9 it wraps to 0 and the increment makes it 1, so every nine draws
            // give five double steps.
            if (animFrame > 4) {
                buffSprite.advance();
                buffSprite.advance();
                if (animFrame > 8) animFrame = 0;
            }
            animFrame++;
            buffSprite.draw(g, px, py);
        }

        // Stores the advanced state back so the next unit drawn through unitSprite does not
        // disturb this one's animation.
        spriteFrame = unitSprite.frameIndex;
        frame = unitSprite.getFrameCode();
        spriteAction = unitSprite.currentSequence;
    }

    // =========================================================================
    // Visual effects
    // =========================================================================

    public final void slideStatusPanelIn(int titleSequence) {
        // Over 5 frames the four offsets move from the start values to (0, -3, 73, 123), which
        // slides the panel pieces in. slideStatusPanelOut runs the reverse.
        int headY = -65, statsX = -73, listX = 168, footerY = 168;
        // Each of the five frames moves every piece one fifth of its distance: the head 13 down,
        // the stats 14 right, the list 19 left and the footer 9 up.
        for (int i = 0; i < 5; i++) {
            GameCanvas.markFrameStart();
            headY += 13;
            statsX += 14;
            listX -= 19;
            footerY -= 9;
            drawStatusPanel(headY, statsX, listX, footerY, titleSequence);
            Game.screen.present();
            Game.screen.copyToBackBuffer();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
    }

    /**
     * Adds MP up to maxMp and plays the heal sprite's second sequence over the unit, 14 frames
     * with a wait of 75 each. If MP was already full, nothing is restored and no animation plays.
     */
    public final void restoreMagic(int amount) {
        int oldMp = mp;
        mp += amount;
        if (mp > maxMp) mp = maxMp;
        int actual = mp - oldMp;
        if (actual == 0) return;

        int px = (x - Battle.map.viewX) * 24;
        // Unlike draw, py here is the tile's top edge, so the sprite is drawn at py + 24.
        int py = (y - Battle.map.viewY) * 24;

        if (healSprite == null) healSprite = new Actor("heal");
        healSprite.setSequence(1, true);

        // This loop counter shadows the instance field frame, so the unit's stored animation state
        // is untouched.
        for (int frame = 0; frame < 14; frame++) {
            GameCanvas.markFrameStart();
            Game.gameState.render(false);
            healSprite.draw(GameCanvas.currentGraphics, px, py + 24);
            Game.screen.present();
            healSprite.advance();
            GameCanvas.waitFrames(75);
        }
    }

    /**
     * Raises MP and HP by the same amount, each clamped to its maximum. The animation and number
     * depend on HP alone, so a unit at full HP gains MP silently.
     */
    public final void restoreHpAndMagic(int amount) {
        mp += amount;
        if (mp > maxMp) mp = maxMp;

        int oldHp = hp;
        hp += amount;
        if (hp > maxHp) hp = maxHp;
        int actualHp = hp - oldHp;

        // Returns before any animation when HP was already full, after MP has been applied.
        if (actualHp == 0) return;

        if (healSprite == null) healSprite = new Actor("heal");
        int px = (x - Battle.map.viewX) * 24;
        int py = (y - Battle.map.viewY) * 24;

        // Plays heal sequence 0 and then sequence 1, 14 frames each, and then floats the HP gain
        // upward.
        healSprite.setSequence(0, true);
        for (int f = 0; f < 14; f++) {
            GameCanvas.markFrameStart();
            Game.gameState.render(false);
            healSprite.draw(GameCanvas.currentGraphics, px, py + 24);
            Game.screen.present();
            healSprite.advance();
            GameCanvas.waitFrames(75);
        }

        healSprite.setSequence(1, true);
        for (int f = 0; f < 14; f++) {
            GameCanvas.markFrameStart();
            Game.gameState.render(false);
            healSprite.draw(GameCanvas.currentGraphics, px, py + 24);
            Game.screen.present();
            healSprite.advance();
            GameCanvas.waitFrames(75);
        }

        // The number is drawn at the tile top plus i for i from 15 down to 1, so it rises 14
        // pixels over 15 frames.
        for (int i = 15; i > 0; i--) {
            GameCanvas.markFrameStart();
            Game.gameState.render(false);
            Battle.showNumber(actualHp, (x - Battle.map.viewX) * 24, (y - Battle.map.viewY) * 24 + i);
            Game.screen.present();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
    }

    /**
     * Heals HP only, clamped at maxHp, and shows heal sequence 0 and the HP actually gained: maxHp
     * 30, hp 25 and amount 10 shows 5.
     */
    public final void restoreHp(int amount) {
        int oldHp = hp;
        hp += amount;
        if (hp > maxHp) hp = maxHp;
        int actualDelta = hp - oldHp;
        // No animation when nothing was restored.
        if (actualDelta == 0) return;

        int px = (x - Battle.map.viewX) * 24;
        int py = (y - Battle.map.viewY) * 24;

        if (healSprite == null) healSprite = new Actor("heal");
        healSprite.setSequence(0, true);

        for (int f = 0; f < 14; f++) {
            GameCanvas.markFrameStart();
            Game.gameState.render(false);
            healSprite.draw(GameCanvas.currentGraphics, px, py + 24);
            Game.screen.present();
            healSprite.advance();
            GameCanvas.waitFrames(75);
        }

        for (int f = 15; f > 0; f--) {
            GameCanvas.markFrameStart();
            Game.gameState.render(false);
            Battle.showNumber(actualDelta, px, py + f);
            Game.screen.present();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
    }

    /**
     * Runs the slide-in motion in reverse, starting from the resting layout and ending with the
     * head at -65, stats at -70, list at 168 and footer at 168.
     */
    public final void slideStatusPanelOut(int titleSequence) {
        int headY = 0, statsX = 0, listX = 73, footerY = 123;
        for (int i = 0; i < 5; i++) {
            headY -= 13;
            statsX -= 14;
            listX += 19;
            footerY += 9;
            GameCanvas.markFrameStart();
            drawStatusPanel(headY, statsX, listX, footerY, titleSequence);
            Game.screen.present();
            Game.screen.copyToBackBuffer();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
    }

    /**
     * Draws the panel with every piece at rest: head 0, stats 0, list 73, footer 123.
     */
    public final void drawPanel(int titleSequence) {
        drawStatusPanel(0, 0, 73, 123, titleSequence);
    }

    // =========================================================================
    // Stat modifications
    // =========================================================================

    public final void restoreFull() {
        // Refills HP and MP and ends any buff, which reverses its stat bonus.
        mp = maxMp;
        hp = maxHp;
        clearBuff();
    }

    /**
     * Maps an item's user-class code from ITEM_USER_CLASSES to the unit types that may use it: 6
     * means any type, 1 to 4 mean types 0, 1, 2 and 3 in turn, and 5 means type 2 or 3. Every
     * other code is refused.
     */
    public final boolean isItemUsable(int itemType) {
        if (itemType == 6) return true;
        if (itemType == 1 && type == 0) return true;
        if (itemType == 2 && type == 1) return true;
        if (itemType == 3 && type == 2) return true;
        if (itemType == 4 && type == 3) return true;
        if (itemType == 5 && type == 2) return true;
        if (itemType == 5 && type == 3) return true;
        return false;
    }

    /**
     * Equipment loop: lists the usable gear in the inventory, lets the player pick, swaps it into
     * the matching slot and shows the list again with the new counts, until the player cancels or
     * the list is empty. Every exit returns -1.
     */
    public final int selectEquipment(boolean inTown) {
        // Type 4 units cannot equip anything and get a message instead of the menu.
        if (type == 4) {
            Battle.stage.showMessage("绿儿没法装备东西……");
            return -1;
        }

        int itemId = -1;
        Game.screen.copyToBackBuffer();

        while (true) {
            int candidateCount = 0;
            // Equipment ids run from 18 to 76. The count pass sizes the menu before the fill pass,
            // and an id held twice is listed twice, e.g. inventory[20] = 2 gives two entries with
            // id 20.
            for (int i = 18; i < 77; i++) {
                if (inventory[i] > 0 && isItemUsable(GameDataTables.ITEM_USER_CLASSES[i])) {
                    candidateCount += inventory[i];
                }
            }

            menu.setCount(candidateCount);
            int idx = 0;
            for (int i = 18; i < 77; i++) {
                if (inventory[i] > 0 && isItemUsable(GameDataTables.ITEM_USER_CLASSES[i])) {
                    for (int j = 0; j < inventory[i]; j++) {
                        menu.setItem(idx++, GameDataTables.ITEM_NAMES[i], i);
                    }
                }
            }

            // Reset each round so a cancel in this round is not mistaken for the previous pick.
            itemId = -1;
            slideStatusPanelIn(24);
            drawPanel(24);
            GameCanvas.updateKeys();

            if (idx > 0) {
                itemId = Game.dialogs.choose(menu, 1, 0);
            } else {
                Game.screen.waitForKey();
            }

            // Redraws the background before sliding out: the battle map during battle, the city
            // screen in town.
            if (!inTown) {
                Game.gameState.render(false);
            } else {
                Game.drawCityScreen(169, 169, -4, 73, 113, 1);
            }

            Game.screen.copyToBackBuffer();
            slideStatusPanelOut(24);

            if (itemId == -1) return -1;
            if (idx <= 0) return -1;

            // Kind 0 goes to the weapon slot and any other kind to armor. Swapping takes the old
            // bonus off and returns the old item: with a value 5 weapon worn, picking a value 8
            // weapon nets +3 attack, the old id's count rises by one and the new one's drops by
            // one.
            byte slotType = GameDataTables.ITEM_KINDS[itemId];
            if (slotType == 0) {
                if (weapon != -1) {
                    attack -= GameDataTables.ITEM_VALUES[weapon];
                    inventory[weapon]++;
                }
                weapon = (byte) itemId;
                attack += GameDataTables.ITEM_VALUES[weapon];
                inventory[weapon]--;
            } else {
                if (armor != -1) {
                    defense -= GameDataTables.ITEM_VALUES[armor];
                    inventory[armor]++;
                }
                armor = (byte) itemId;
                defense += GameDataTables.ITEM_VALUES[armor];
                inventory[armor]--;
            }
        }
    }

    /**
     * Lists the learned skills, lets the player pick one and returns 100 plus its id, e.g. 113 for
     * skill 13. Returns -1 on cancel, with no skills, or when MP is below the skill's cost; MP is
     * only checked here, not spent.
     */
    public final int selectSkill() {
        int max = 0;
        for (int i = 0; i < 10; i++) {
            if (skills[i] != -1) max++;
        }

        menu.setCount(max);
        int idx = 0;
        for (int i = 0; i < 10; i++) {
            if (skills[i] != -1) {
                // The value passed with each entry is the skill id, which the code after choose
                // uses to index the cost table and build the result.
                menu.setItem(idx++, GameDataTables.SKILL_NAMES[skills[i]], skills[i]);
            }
        }

        slideStatusPanelIn(23);
        drawPanel(23);
        int itemId = -1;
        System.out.println("max:" + idx);
        if (idx > 0) {
            itemId = Game.dialogs.choose(menu, 1, 1);
        } else {
            // With no skills the panel still slides in and waits for a key, and itemId stays -1.
            Game.screen.waitForKey();
        }
        Game.gameState.render(false);
        Game.screen.copyToBackBuffer();
        slideStatusPanelOut(23);
        if (itemId == -1) return -1;

        if (GameDataTables.SKILL_MP_COSTS[itemId] > mp) {
            speak("魔力值不足。");
            return -1;
        }
        return 100 + itemId;
    }

    /**
     * Lets a unit standing beside a type 4 or 9 partner feed or train it. Returns 0 after either
     * action and -1 on cancel or when a check fails.
     */
    public final int useSpecialAction() {
        GameCanvas screen = Game.screen;

        // The partner types themselves cannot use the action.
        if (type == 4 || type == 9) {
            Battle.stage.showMessage("你不能喂自己。");
            return -1;
        }

        // Neighbours are tried left, right, up, down; the first one of type 4 or 9 becomes the
        // partner, and any other unit found is discarded.
        Unit partner = Game.gameState.unitAt(x - 1, y);
        if (partner == null || (partner.type != 4 && partner.type != 9)) {
            partner = Game.gameState.unitAt(x + 1, y);
        }
        if (partner == null || (partner.type != 4 && partner.type != 9)) {
            partner = Game.gameState.unitAt(x, y - 1);
        }
        if (partner == null || (partner.type != 4 && partner.type != 9)) {
            partner = Game.gameState.unitAt(x, y + 1);
        }
        if (partner == null || (partner.type != 4 && partner.type != 9)) {
            partner = null;
        }

        if (partner == null) {
            Battle.stage.showMessage("必须移动到绿儿的身边才可以。");
            return -1;
        }

        Game.gameState.render(false);
        screen.copyToBackBuffer();
        // The info panel slides in over eight frames with a wait of 50 each, is drawn at its
        // resting places 35 and 92 for the menu, and slides back out the same way after the
        // choice.
        int topY = -56, bottomY = 169;
        for (int i = 0; i < 8; i++) {
            GameCanvas.markFrameStart();
            drawInfoPanel(GameCanvas.currentGraphics, topY, bottomY);
            topY += 11;
            bottomY -= 9;
            screen.present();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(50);
        }
        drawInfoPanel(GameCanvas.currentGraphics, 35, 92);
        int choice = Game.dialogs.choose(partnerMenu, 2, 0);

        Game.gameState.render(false);
        screen.copyToBackBuffer();
        topY = 35;
        bottomY = 92;
        for (int i = 0; i < 8; i++) {
            GameCanvas.markFrameStart();
            drawInfoPanel(GameCanvas.currentGraphics, topY, bottomY);
            topY -= 11;
            bottomY += 9;
            screen.present();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(50);
        }

        if (choice == -1) return -1;

        System.out.println("DGRES:" + choice);
        if (choice == 0) {
            // Feeding uses up one item 17 and needs the partner's MP below maximum.
            if (inventory[17] <= 0) {
                Battle.stage.showMessage("兜里已经没有绿儿爱吃的东西了……");
                return -1;
            }
            if (partner.mp == partner.maxMp) {
                Battle.stage.showMessage("绿儿已经吃撑了……");
                return -1;
            }

            // Feeding raises max HP and HP by one and restores half of max MP, clamped: maxMp 10
            // and mp 2 becomes 7.
            partner.maxHp++;
            partner.hp++;
            partner.mp += (partner.maxMp * 50) / 100;
            if (partner.mp > partner.maxMp) partner.mp = partner.maxMp;
            Battle.stage.showMessage(names[type] + "抓起一把蜥蜴干，塞进了绿儿嘴里。");
            partner.speak("哧呼哧呼……(狼吞虎咽)");
            inventory[17]--;
            Battle.stage.showMessage("绿儿的生命上限增加，并且恢复了魔力。");
        } else if (choice == 1) {
            // Training needs MP left and a partner that has not acted yet, since it ends with the
            // partner marked acted and drained.
            if (partner.mp <= 0 || partner.acted) {
                Battle.stage.showMessage("绿儿已经没力气了……");
                return -1;
            }

            // Landing spot: two tiles beyond the partner, away from this unit
            int targetX = partner.x;
            int targetY = partner.y;
            // Unit at (5, 5) and partner at (6, 5): the unit is left of the partner, so the
            // landing spot is (8, 5). The 3x3 area around it spans one to three tiles past the
            // partner, so neither the partner nor this unit is inside it.
            if (x > partner.x) {
                targetX -= 2;
            } else if (x < partner.x) {
                targetX += 2;
            } else if (y > partner.y) {
                targetY -= 2;
            } else if (y < partner.y) {
                targetY += 2;
            }

            System.out.println("xy:" + x + "," + y + " txy:" + targetX + "," + targetY + " dxy:" + partner.x + "," + partner.y);
            Battle.stage.showMessage(names[type] + "走到绿儿背后，飞起一脚踢在它的屁股上。");
            Battle.stage.focusOn(partner.x, partner.y);
            partner.speak("!@#$%^&");
            Battle.stage.focusOn(targetX, targetY);
            Game.gameState.render(false);

            Game.screen.copyToBackBuffer();
            // Effect sequence 42 plays once at the centre of the landing tile until the sprite
            // reports finished.
            Game.effectSprite.setSequence(42, true);
            while (!Game.effectSprite.finished) {
                GameCanvas.markFrameStart();
                Game.effectSprite.draw(GameCanvas.currentGraphics,
                    (targetX - Battle.map.viewX) * 24 + 12,
                    (targetY - Battle.map.viewY) * 24 + 12);
                Game.screen.present();
                Game.screen.copyToBackBuffer();
                Game.effectSprite.advance();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

            // For 15 frames a rising number is shown over every unit in the 3x3 area around the
            // landing spot, whatever its side.
            for (int i = 0; i < 15; i++) {
                GameCanvas.markFrameStart();
                for (int xi = targetX - 1; xi <= targetX + 1; xi++) {
                    for (int yi = targetY - 1; yi <= targetY + 1; yi++) {
                        Unit u = Game.gameState.unitAt(xi, yi);
                        if (u == null) continue;
                        int hit = partner.attack - u.defense;
                        if (hit < 1) hit = 1;
                        // Preview numbers only. Since partner.mp/100 is integer division, the MP term
                        // adds nothing below 100 MP.
                        hit = -(hit + partner.mp / 100 * 6);
                        Battle.showNumber(hit, (u.x - Battle.map.viewX) * 24, (u.y - Battle.map.viewY) * 24 + i);
                    }
                }
                Game.screen.present();
                Game.screen.copyToBackBuffer();
                GameCanvas.waitFrames(Battle.frameDelay);
            }
            partner.speak("呜呜……");
            partner.defense++;
            Battle.stage.showMessage("绿儿的防御力增加了1点。");

            // Applies the real damage to each unit in the 3x3 area, whatever its side.
            for (int xi = targetX - 1; xi <= targetX + 1; xi++) {
                for (int yi = targetY - 1; yi <= targetY + 1; yi++) {
                    Unit u = Game.gameState.unitAt(xi, yi);
                    if (u == null) continue;
                    // The real hit is attack minus a quarter of defense plus six per MP point:
                    // attack 10, defense 8 and mp 5 give 10 - 2 + 30 = 38 damage.
                    int hit = -(partner.attack - u.defense / 4 + partner.mp * 6);
                    u.hp += hit;
                    int dealt = -hit;
                    // Experience counts only the damage the unit could absorb: hp 20 hit for 38
                    // leaves -18, so 20 is credited.
                    if (u.hp < 0) dealt += u.hp;
                    partner.addExpFromAttack(dealt, u);
                    if (u.hp < 0) u.hp = 0;
                    // Each kill raises the partner's attack at once, so units later in the sweep
                    // take one more damage per earlier kill.
                    if (u.hp <= 0) {
                        u.die();
                        partner.attack++;
                        Battle.stage.showMessage("绿儿的攻击力增加了1点。");
                    }
                }
            }
            // Training marks the partner as acted with 0 MP, and its experience is applied now.
            partner.acted = true;
            partner.flushExp();
            // MP is zeroed after flushExp, so a level-up during the flush cannot leave MP behind.
            partner.mp = 0;

            // Returns the camera to the acting unit.
            Battle.stage.focusOn(x, y);
        }
        return 0;
    }

    /**
     * Draws the partner menu frame: itemDlgSprite sequence 5 at topY and sequence 6 at bottomY,
     * both at x 84, each preceded by a Game.drawRegion over a rectangle just below its anchor.
     */
    public final void drawInfoPanel(Graphics g, int topY, int bottomY) {
        itemDlgSprite.setSequence(5, true);
        Game.drawRegion(49, topY + 8, 70, 40);
        itemDlgSprite.draw(g, 84, topY);

        itemDlgSprite.setSequence(6, true);
        Game.drawRegion(5, bottomY + 10, 157, 61);
        itemDlgSprite.draw(g, 84, bottomY);
    }

    /**
     * Lists consumables, ids 0 to 16 with one entry per copy, applies the chosen one to this unit
     * and uses it up. Returns 0 when an item was used and -1 on cancel or refusal, in which case
     * the count is unchanged.
     */
    public final int useItemMenu() {
        int max = 0;
        for (int i = 0; i < 17; i++) {
            if (inventory[i] > 0) max += inventory[i];
        }

        menu.setCount(max);
        int idx = 0;
        for (int i = 0; i < 17; i++) {
            if (inventory[i] > 0) {
                for (int j = 0; j < inventory[i]; j++) {
                    menu.setItem(idx++, GameDataTables.ITEM_NAMES[i], i);
                }
            }
        }

        int itemId = -1;
        slideStatusPanelIn(25);
        drawPanel(25);
        GameCanvas.updateKeys();
        if (idx > 0) {
            itemId = Game.dialogs.choose(menu, 1, 0);
        } else {
            Game.screen.waitForKey();
        }
        Game.gameState.render(false);
        Game.screen.copyToBackBuffer();
        slideStatusPanelOut(25);

        if (itemId == -1) return -1;

        // ITEM_KINDS picks the effect and ITEM_VALUES its size: 2 heals HP, 3 restores MP (refused
        // for type 4), 4 restores both by the value, 5 refills both through an amount of 9999 that
        // the clamps cut to the maxima, and 6 grants a level.
        byte categoryId = GameDataTables.ITEM_KINDS[itemId];
        int statVal = GameDataTables.ITEM_VALUES[itemId];
        if (categoryId < 1 || categoryId > 6) return -1;

        if (categoryId == 2) {
            restoreHp(statVal);
        } else if (categoryId == 3) {
            if (type == 4) {
                Battle.stage.showMessage("绿儿闻了闻，把头撇开了……");
                return -1;
            }
            restoreMagic(statVal);
        } else if (categoryId == 4) {
            restoreHpAndMagic(statVal);
        } else if (categoryId == 5) {
            restoreHpAndMagic(9999);
        } else if (categoryId == 6) {
            levelUp();
        }
        // The count drops only after an effect has run; the refusals above return first.
        inventory[itemId]--;
        return 0;
    }

    // =========================================================================
    // Drawing
    // =========================================================================

    public final void drawStatusPanel(int headY, int statsX, int listX, int footerY, int titleSequence) {
        // Lays out the status panel from four offsets: headY moves the portrait and title, statsX
        // the name, stars, gear names and bars, listX the list frame and footerY the footer piece.
        // The slide methods animate these offsets.
        Game.drawRegion(5, headY + 6, 62, 57);
        Game.drawRegion(statsX + 5, 71, 61, 91);
        Game.drawRegion(listX + 5, 32, 83, 85);

        itemDlgSprite.setSequence(0, true);
        itemDlgSprite.draw(GameCanvas.currentGraphics, 0, headY);

        itemDlgSprite.setSequence(1, true);
        itemDlgSprite.draw(GameCanvas.currentGraphics, listX, 26);

        itemDlgSprite.setSequence(2, true);
        itemDlgSprite.draw(GameCanvas.currentGraphics, statsX, 66);

        itemDlgSprite.setSequence(3, true);
        itemDlgSprite.draw(GameCanvas.currentGraphics, 73, footerY);

        itemDlgSprite.setSequence(4, true);
        itemDlgSprite.draw(GameCanvas.currentGraphics, statsX, 66);

        // The name graphic is wordSprite sequence type, and titleSequence picks the panel title
        // from the same sprite.
        wordSprite.setSequence(type, true);
        int xOffset = 36;
        // Centres the name by its character count: four characters start at 23, three at 26,
        // anything else at 36.
        if (names[type].length() == 4) {
            xOffset = 23;
        } else if (names[type].length() == 3) {
            xOffset = 26;
        }
        wordSprite.draw(GameCanvas.currentGraphics, statsX + xOffset, 77);

        if (headImage != null) {
            GameCanvas.currentGraphics.drawImage(headImage, 5, headY, 0);
        } else {
            GameCanvas.currentGraphics.drawImage(enemyHeadImage, 5, headY, 0);
        }

        wordSprite.setSequence(titleSequence, true);
        wordSprite.draw(GameCanvas.currentGraphics, 122, headY + 20);

        if (attack != 0) {
            // Star width is 235 per mille of the stat plus 5, capped at 47: attack 20 gives 4 + 5
            // = 9 pixels, attack 180 gives 42 + 5 = 47.
            int w = (235 * attack) / 1000 + 5;
            if (w > 47) w = 47;
            GameCanvas.currentGraphics.drawRegion(starImage, 0, 0, w, 11, 0, statsX + 19, 96, 0);
        }
        if (defense != 0) {
            int w = (235 * defense) / 1000 + 5;
            if (w > 47) w = 47;
            GameCanvas.currentGraphics.drawRegion(starImage, 0, 0, w, 11, 0, statsX + 19, 112, 0);
        }

        String weaponName = null;
        GameCanvas.currentGraphics.setColor(255, 233, 111);
        if (weapon == -1) {
            weaponName = "无";
        } else {
            weaponName = GameDataTables.ITEM_NAMES[weapon];
        }
        GameCanvas.currentGraphics.drawString(weaponName, statsX + 18, 126, 0);

        String armorName = null;
        if (armor == -1) {
            armorName = "无";
        } else {
            armorName = GameDataTables.ITEM_NAMES[armor];
        }
        GameCanvas.currentGraphics.setColor(255, 233, 111);
        GameCanvas.currentGraphics.drawString(armorName, statsX + 18, 144, 0);

        if (maxHp != 0) {
            // Bars are 53 pixels at full, with the per-point width kept in thousandths of a pixel.
            // maxHp 30 gives 1766 per point, so hp 15 draws 15 * 1766 / 1000 = 26 pixels.
            int perHp = 53000 / maxHp;
            int w = (hp * perHp) / 1000;
            GameCanvas.currentGraphics.setColor(234, 18, 39);
            GameCanvas.currentGraphics.fillRect(statsX + 10, 79, w, 3);
            GameCanvas.currentGraphics.setColor(252, 97, 77);
            GameCanvas.currentGraphics.fillRect(statsX + 10 - 1, 80, w + 2, 1);
            GameCanvas.currentGraphics.setColor(99, 93, 82);
            // A one-pixel grey mark ends a bar that is not full.
            if (hp != maxHp)
                GameCanvas.currentGraphics.fillRect(statsX + w + 10, 79, 1, 3);
        }
        if (maxMp != 0) {
            int perMp = 53000 / maxMp;
            int w = (mp * perMp) / 1000;
            GameCanvas.currentGraphics.setColor(0, 168, 255);
            GameCanvas.currentGraphics.fillRect(statsX + 10, 85, w, 3);
            GameCanvas.currentGraphics.setColor(90, 244, 254);
            GameCanvas.currentGraphics.fillRect(statsX + 10 - 1, 86, w + 2, 1);
            GameCanvas.currentGraphics.setColor(99, 93, 82);
            if (mp != maxMp)
                GameCanvas.currentGraphics.fillRect(statsX + w + 10, 85, 1, 3);
        }
        // The experience bar is skipped at 0 exp; otherwise it is scaled against expToNext.
        if (exp != 0) {
            int perExp = 53000 / expToNext;
            int w = (exp * perExp) / 1000;
            GameCanvas.currentGraphics.setColor(66, 246, 0);
            GameCanvas.currentGraphics.fillRect(statsX + 10, 91, w, 3);
            GameCanvas.currentGraphics.setColor(161, 255, 110);
            GameCanvas.currentGraphics.fillRect(statsX + 10 - 1, 92, w + 2, 1);
            GameCanvas.currentGraphics.setColor(99, 93, 82);
            if (exp != expToNext)
                GameCanvas.currentGraphics.fillRect(statsX + w + 10, 91, 1, 3);
        }
    }

    /**
     * Copies the persistent parts of a unit (portrait, stats, level, position, side, type, kind,
     * skills, growth and equipment); buff, turn flags and sprite state are not copied. Does
     * nothing if either unit is null.
     */
    public static final void copyStats(Unit source, Unit dest) {
        if (dest == null || source == null) return;
        dest.headImage = source.headImage;
        dest.attack = source.attack;
        dest.defense = source.defense;
        dest.hp = source.hp;
        dest.mp = source.mp;
        dest.maxHp = source.maxHp;
        dest.maxMp = source.maxMp;
        dest.exp = source.exp;
        dest.moveRange = source.moveRange;
        dest.expToNext = source.expToNext;
        dest.attackRange = source.attackRange;
        dest.level = source.level;
        dest.x = source.x;
        dest.y = source.y;
        dest.side = source.side;
        dest.type = source.type;
        dest.kind = source.kind;
        // Skills are copied element by element into the destination's own array, so the two units
        // do not share it.
        for (int i = 0; i < 10; i++) dest.skills[i] = source.skills[i];
        dest.attackGain = source.attackGain;
        dest.defenseGain = source.defenseGain;
        dest.hpGain = source.hpGain;
        dest.mpGain = source.mpGain;
        dest.weapon = source.weapon;
        dest.armor = source.armor;
    }

    /**
     * Draws the walking unit at an explicit pixel position together with the active dust puffs,
     * and advances the shared sprite two frames per call for a faster walk cycle.
     */
    public final void drawAll(Graphics g, int px, int py) {
        for (int i = 0; i < 5; i++) {
            if (dustTimer[i] != -1) {
                // The puff frame is the timer halved: timers 0 to 10 show frames 0 to 5 over
                // eleven draws, and the slot is freed when the timer reaches 11.
                dustSprite.setFrame(dustTimer[i]++ / 2);
                dustSprite.draw(g, dustX[i] + 12, dustY[i]);
                if (dustTimer[i] > 10) dustTimer[i] = -1;
            }
        }

        unitSprite.setSequence(spriteAction, true);
        unitSprite.setFrameCode(frame);
        unitSprite.frameIndex = spriteFrame;
        unitSprite.draw(g, px, py);
        unitSprite.advance();
        unitSprite.advance();

        spriteFrame = unitSprite.frameIndex;
        frame = unitSprite.getFrameCode();
        spriteAction = unitSprite.currentSequence;
    }

    // =========================================================================
    // Level up
    // =========================================================================

    public final void applyGrowth() {
        // Carries the surplus over the old threshold, raises the threshold by 20 percent, then
        // caps exp just below it: exp 150 with threshold 130 becomes 20 against 156.
        if (exp > expToNext) exp -= expToNext;
        expToNext = (120 * expToNext) / 100;
        if (exp > expToNext) exp = expToNext - 1;

        // Defense grows by two thirds and max HP by three halves of their gains, truncated: hpGain
        // 9 adds 13, defenseGain 4 adds 2.
        attack += attackGain;
        defense += (defenseGain * 2) / 3;
        maxHp += (hpGain * 3) / 2;
        maxMp += mpGain;
        hp = maxHp;

        // Types 4 and 9 keep their MP, only clamped to the new maximum; other types refill it.
        if (type != 4 && type != 9) {
            mp = maxMp;
        }
        if (mp > maxMp) mp = maxMp;

        // kind and level rise by one per growth, and the skill unlock checks below compare against
        // the new value.
        kind++;
        level++;
        // Growth-time skills for the types listed here are learned silently, so levels gained in
        // initByType add them without messages.
        if (type == 11 || type == 12) {
            if (kind == 10) learnSkillSilently(28);
        } else if (type == 13 || type == 14 || type == 20) {
            if (kind == 10) learnSkillSilently(29);
        } else if (type == 18) {
            if (kind == 13) learnSkillSilently(38);
        }
    }

    /**
     * Adds a skill with an announcement. Ids outside 0 to 42 and skills already known are ignored
     * before any message is shown.
     */
    public final void learnSkill(int skillId) {
        byte si = (byte) skillId;
        if (si < 0 || si > 42) return;
        for (int i = 0; i < 10; i++) {
            if (skills[i] == si) return;
        }
        for (int i = 0; i < 10; i++) {
            if (skills[i] == -1) {
                skills[i] = si;
                break;
            }
        }
        speak("获得了新技能[" + GameDataTables.SKILL_NAMES[si] + "]");
    }

    /**
     * Same range check, duplicate check and first-empty-slot rule as learnSkill, without the
     * message.
     */
    public final void learnSkillSilently(int skillId) {
        byte si = (byte) skillId;
        if (si < 0 || si > 42) return;
        for (int i = 0; i < 10; i++) {
            if (skills[i] == si) return;
        }
        for (int i = 0; i < 10; i++) {
            if (skills[i] == -1) {
                skills[i] = si;
                return;
            }
        }
    }

    /**
     * Applies one growth, announces the gain fields, then unlocks skills for types 0 to 3 by the
     * new kind value, e.g. a type 1 unit reaching kind 18 learns skill 11.
     */
    public final void levelUp() {
        applyGrowth();
        speak("升级了。|攻击力增加 " + attackGain + " ，防御力增加 " + defenseGain + " ，生命增加 " + hpGain + " ，魔法增加 " + mpGain);
        if (type == 0) {
            if (kind == 1) learnSkill(0);
            else if (kind == 13) learnSkill(3);
            else if (kind == 16) learnSkill(4);
            else if (kind == 22) learnSkill(7);
        } else if (type == 1) {
            if (kind == 1) learnSkill(9);
            else if (kind == 18) learnSkill(11);
            else if (kind == 22) learnSkill(12);
        } else if (type == 3) {
            if (kind == 1) learnSkill(19);
            else if (kind == 2) learnSkill(13);
            else if (kind == 3) learnSkill(14);
            else if (kind == 13) learnSkill(15);
            else if (kind == 15) learnSkill(16);
            else if (kind == 18) learnSkill(17);
            else if (kind == 21) learnSkill(18);
        } else if (type == 2) {
            if (kind == 1) learnSkill(19);
            else if (kind == 2) learnSkill(24);
            else if (kind == 13) learnSkill(21);
            else if (kind == 16) learnSkill(22);
            else if (kind == 19) learnSkill(23);
            else if (kind == 21) learnSkill(27);
        }
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    public static final Unit createUnit(Actor mapSprite, int unitType) {
        // rangeGrid doubles as the "shared state loaded" flag. release() sets it to null when the
        // last unit goes, so the next call loads everything again. If image loading fails, the
        // error is only logged.
        Unit u;
        if (rangeGrid == null) {
            rangeGrid = new byte[21][21];
            // The inventory is replaced with an empty one each time shared state is loaded, so
            // item counts start at zero.
            inventory = new int[77];
            try {
                // The partner menu gets its two fixed entries here; the main menu is refilled by
                // each method that uses it.
                partnerMenu = new Menu(51, 43, 70, 45, 0xFF8888, 0xFFF36C, 1, 2);
                partnerMenu.setItem(0, "喂养绿儿", 0);
                partnerMenu.setItem(1, "训练绿儿", 1);
                menu = new Menu(81, 35, 80, 80, 0xFF8888, 0xFFF36C, 1, 0);
                bodyImage = Image.createImage("/bf_stand.png");
                starImage = Image.createImage("/star.png");
                enemyHeadImage = Image.createImage("/enemy_head.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (itemDlgSprite == null) itemDlgSprite = new Actor("skill_item_dlg");
            if (dustSprite == null) dustSprite = new Actor("yancheng");
            if (wordSprite == null) wordSprite = new Actor("word");
            if (buffSprite == null) buffSprite = new Actor("buff");
        }

        // refCount counts live units from this factory; release frees the shared state when it
        // returns to 0.
        refCount++;
        u = new Unit(mapSprite, unitType);

        try {
            // Types without a branch here keep a null headImage and show the enemy portrait in the
            // status panel; types 4 and 9 share one portrait.
            if (unitType == 0) u.headImage = Image.createImage("/aimi_head.png");
            else if (unitType == 1) u.headImage = Image.createImage("/daqingshan_head.png");
            else if (unitType == 3) u.headImage = Image.createImage("/sharuo_head.png");
            else if (unitType == 2) u.headImage = Image.createImage("/yushang_head.png");
            else if (unitType == 4) u.headImage = Image.createImage("/lver_head.png");
            else if (unitType == 9) u.headImage = Image.createImage("/lver_head.png");
            else if (unitType == 5) u.headImage = Image.createImage("/chihanfeng_head.png");
            else if (unitType == 6) u.headImage = Image.createImage("/laisilinke_head.png");
            else if (unitType == 21) u.headImage = Image.createImage("/leige_head.png");
            else if (unitType == 8) u.headImage = Image.createImage("/afeng_head.png");
            else if (unitType == 11) u.headImage = Image.createImage("/yinfeng_head.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A type with a saved template takes its stats, so a new unit of that type resumes from
        // the saved values; types 4 and 9 share templateE.
        if (unitType == 0 && Battle.templateA != null) copyStats(Battle.templateA, u);
        else if (unitType == 1 && Battle.templateB != null) copyStats(Battle.templateB, u);
        else if (unitType == 3 && Battle.templateC != null) copyStats(Battle.templateC, u);
        else if (unitType == 2 && Battle.templateD != null) copyStats(Battle.templateD, u);
        else if (unitType == 4 && Battle.templateE != null) copyStats(Battle.templateE, u);
        else if (unitType == 9 && Battle.templateE != null) copyStats(Battle.templateE, u);

        return u;
    }

    /**
     * Every skill slot starts empty. The first map sprite given becomes the shared unitSprite, set
     * here to this unit's type sequence with the state saved into the unit. Each unit also gets
     * room for 60 route chains.
     */
    private Unit(Actor mapSprite, int unitType) {
        for (int i = 0; i < 10; i++) skills[i] = -1;
        if (mapSprite != null) {
            if (unitSprite == null) unitSprite = mapSprite;
            unitSprite.setSequence(unitType, true);
            spriteFrame = unitSprite.frameIndex;
            frame = unitSprite.getFrameCode();
            spriteAction = unitSprite.currentSequence;
            mapSprite.refCount++;
        }
        path = new PathNode[60];
    }

    /**
     * Drops this unit: the count falls and the skill array is dropped, and the last unit also
     * frees the shared images, sprites, inventory, rangeGrid and its own route chains. The splice
     * out of the list runs in every case.
     */
    public final void release() {
        refCount--;
        // A released unit has no skill array, so it must not be used again.
        skills = null;
        if (refCount == 0) {
            starImage = null;
            inventory = null;
            bodyImage = null;
            enemyHeadImage = null;
            buffSprite.release();
            rangeGrid = null;
            for (int i = 0; i < 60; i++) {
                if (path[i] != null) path[i].unlinkAll();
            }
            dustSprite.release();
            itemDlgSprite.release();
            wordSprite.release();
            dustSprite = wordSprite = itemDlgSprite = buffSprite = null;
            unitSprite.release();
            unitSprite = null;
        }
        if (prev != null) prev.next = next;
        if (next != null) next.prev = prev;
        prev = next = null;
    }

    /**
     * Resets level and experience, loads base stats for the type and grows the unit to
     * targetLevel. For type 0 to level 3, two growths take attack from 8 to 16 and expToNext from
     * 130 to 156 to 187.
     */
    public final void initByType(int targetLevel) {
        level = 1;
        exp = 0;
        expToNext = 130;
        // Negative types stop after the reset, with no stats loaded.
        if (type < 0) return;

        // setStats arguments in order: starting level, attack, defense, max HP, max MP, move,
        // range, then the attack, defense, HP and MP gains.
        if (type == 0) {
            setStats(1, 8, 4, 25, 10, 4, 1, 4, 3, 9, 4);
        } else if (type == 1) {
            setStats(1, 6, 6, 30, 5, 4, 2, 3, 4, 10, 3);
        } else if (type == 3) {
            setStats(1, 4, 4, 10, 15, 3, 1, 1, 2, 6, 6);
        } else if (type == 2) {
            setStats(1, 5, 4, 5, 20, 3, 1, 2, 2, 6, 8);
        } else if (type == 4) {
            setStats(1, 4, 4, 20, 5, 3, 1, 5, 5, 8, 1);
        } else if (type == 9) {
            setStats(1, 4, 4, 20, 5, 3, 1, 5, 5, 8, 1);
        } else if (type == 10) {
            setStats(1, 7, 5, 10, 0, 4, 1, 4, 3, 9, 0);
        } else if (type == 15) {
            setStats(1, 7, 5, 10, 0, 3, 1, 5, 3, 7, 0);
        } else if (type == 16) {
            setStats(1, 7, 5, 10, 0, 3, 1, 5, 4, 9, 0);
        } else if (type == 17) {
            setStats(1, 7, 5, 10, 0, 3, 1, 7, 4, 5, 0);
        } else if (type == 18) {
            setStats(1, 7, 5, 10, 10, 4, 1, 3, 2, 5, 5);
        } else if (type == 13) {
            setStats(1, 30, 10, 20, 10, 5, 2, 4, 4, 8, 5);
        } else if (type == 14) {
            setStats(1, 30, 10, 20, 10, 5, 2, 4, 3, 80, 5);
        } else if (type == 19) {
            setStats(1, 30, 10, 10, 10, 4, 1, 6, 4, 4, 5);
        } else if (type == 20) {
            setStats(1, 30, 10, 10, 10, 4, 1, 6, 5, 5, 5);
        } else if (type == 11) {
            setStats(1, 180, 150, 1000, 255, 0, 1, 0, 0, 0, 0);
        } else if (type == 12) {
            setStats(1, 180, 150, 1000, 255, 0, 1, 0, 0, 0, 0);
        }

        // Each applyGrowth raises level by one, so from level 1 the loop runs targetLevel - 1
        // times, and not at all for targetLevel 1 or less.
        while (level < targetLevel) {
            applyGrowth();
        }
    }

    /**
     * Sets base stats with HP and MP full, stores t as the level and casts the four gains to
     * bytes.
     */
    public final void setStats(int t, int atk, int def, int mhp, int mmp, int mov, int range, int ag, int dg, int hg, int mg) {
        level = (byte) t;
        attack = atk;
        defense = def;
        maxHp = mhp;
        maxMp = mmp;
        hp = maxHp;
        mp = maxMp;
        moveRange = mov;
        attackRange = range;
        attackGain = (byte) ag;
        defenseGain = (byte) dg;
        hpGain = (byte) hg;
        mpGain = (byte) mg;
    }

    // =========================================================================
    // Speech
    // =========================================================================

    public final void speak(String message) {
        // Prefixes the unit's name and shows the text in the shared message box, passing this unit
        // to the dialog.
        Game.dialogs.show(Game.messageBox, names[type] + "：" + message, this);
    }

    // =========================================================================
    // Combat
    // =========================================================================

    public final void attackUnit(Game game, Unit target) {
        // Damage is the attack-defense gap plus a random extra from randomInRange(0, gap),
        // negated: attack 12 against defense 5 with a random 3 gives -(7 + 3) = -10.
        int rawDamage = -(attack - target.defense + GameCanvas.randomInRange(0, attack - target.defense));
        // The counter uses the target's gap against this unit's defense, divided by 4: gap 5 with
        // random 2 gives -(7 / 4) = -1.
        int counter = -((target.attack - defense + GameCanvas.randomInRange(0, target.attack - defense)) / 4);
        // The target only strikes back when within one tile on each axis
        if (Game.abs(target.x - x) > 1 || Game.abs(target.y - y) > 1) counter = 0;
        // At least 1 damage is always dealt, and the counter can never heal.
        if (rawDamage > -1) rawDamage = -1;
        if (counter > 0) counter = 0;
        // A target this blow would kill does not strike back.
        if (target.hp + rawDamage <= 0) counter = 0;

        int maxRawDamage = 0;
        // Only side 0 attackers earn experience, based on the damage the target could actually
        // take: hp 6 hit for 10 credits 6.
        if (side == 0) {
            int expHp = target.hp + rawDamage;
            if (expHp < 0) expHp = 0;
            maxRawDamage = target.hp - expHp;
        }

        // Music stops for the attack animation, and if music is on, track 1 starts again
        // afterwards.
        GameCanvas.stopMusic();
        Game.playAttackAnimation(this, target, rawDamage, counter);
        Game.pauseBriefly();

        if (Battle.musicOn) {
            GameCanvas.stopMusic();
            GameCanvas.playTrack(1);
        }

        for (int t = 0; t < 15; t++) {
            GameCanvas.markFrameStart();
            Game.gameState.render(false);
            Battle.showNumber(rawDamage, (target.x - Battle.map.viewX) * 24, (target.y - Battle.map.viewY) * 24 + t);
            Game.screen.present();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
        Game.gameState.render(false);
        Game.screen.present();
        // HP changes only after the animation and number have played, and experience is added
        // before death is checked.
        target.hp += rawDamage;
        if (maxRawDamage > 0) addExpFromAttack(maxRawDamage, target);
        if (target.hp < 0) target.hp = 0;
        if (target.hp == 0) {
            // A killed target ends the exchange, so no counter runs.
            target.die();
            return;
        }

        if (counter == 0) return;

        for (int t = 0; t < 15; t++) {
            GameCanvas.markFrameStart();
            Game.gameState.render(false);
            Battle.showNumber(counter, (x - Battle.map.viewX) * 24, (y - Battle.map.viewY) * 24 + t);
            Game.screen.present();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
        Game.gameState.render(false);
        Game.screen.present();
        // The counter hits this unit, and a side 0 target gains experience on it, less any
        // overkill below 0.
        hp += counter;
        if (target.side == 0) {
            int cappedCounter = -counter;
            if (hp < 0) cappedCounter += hp;
            target.addExpFromAttack(cappedCounter, this);
        }
        if (hp < 0) hp = 0;
        if (hp == 0) die();
    }

    // =========================================================================
    // Death
    // =========================================================================

    public final void checkLevelUp() {
        // Levels only when exp is strictly above expToNext; an equal value waits.
        if (exp > expToNext) levelUp();
    }

    public final void die() {
        // restoreFull runs first, and its clearBuff removes any temporary stat bonus. The stats
        // saved into the template are then full and buff-free.
        restoreFull();
        // Types with a template write their stats into it, and createUnit reads it back for the
        // next unit of that type.
        if (type == 0) copyStats(this, Battle.templateA);
        else if (type == 1) copyStats(this, Battle.templateB);
        else if (type == 3) copyStats(this, Battle.templateC);
        else if (type == 2) copyStats(this, Battle.templateD);
        else if (type == 4) copyStats(this, Battle.templateE);
        else if (type == 9) copyStats(this, Battle.templateE);

        System.out.println("An unit has died.");
        // Plays the death animation, keyed by kind.
        Battle.stage.setAnim((byte) 8, (byte) 0, (byte) 0, kind);
        dead = true;
        // Scans living units: any side 1 unit clears allEnemiesDown and any side 0 unit clears
        // allPlayersDown, and the scan stops once both are cleared. Other sides affect neither
        // flag.
        boolean allEnemiesDown = true;
        boolean allPlayersDown = true;
        for (Unit u = Battle.unitList.next; u != null; u = u.next) {
            if (!u.dead) {
                if (u.side == 1) allEnemiesDown = false;
                if (u.side == 0) allPlayersDown = false;
                if (!allEnemiesDown && !allPlayersDown) break;
            }
        }
        if (allEnemiesDown) {
            // On victory every unit's acted flag is cleared, starting from the list head itself.
            for (Unit u = Battle.unitList; u != null; u = u.next) u.acted = false;
            Battle.stage.setAnim((byte) 17, (byte) 0, (byte) 0, (byte) 0);
            System.out.println("All Enemys down.");
        }
        if (allPlayersDown) {
            Battle.stage.setAnim((byte) 16, (byte) 0, (byte) 0, (byte) 0);
            System.out.println("All Players down.");
        }
        // Enemies drop a third of their attack plus randomInRange(0, attack / 3): attack 30 drops
        // 10 plus randomInRange(0, 10).
        if (side == 1) {
            int g = (attack / 3) + GameCanvas.randomInRange(0, attack / 3);
            gold += g;
            Game.dialogs.show(Game.messageBox, "得到 " + g + " 个金币。");
        }
        // release comes last, after every other use of this unit's fields.
        release();
    }

    // =========================================================================
    // Pathfinding
    // =========================================================================

    public final boolean findPath(int tx, int ty) {
        // Greedy depth-first search from the unit to (tx, ty): from the newest route cell it
        // probes four neighbours, steps to the one nearest the target by Manhattan distance and
        // backtracks on a dead end. Returns true once a step lands on the target and false when
        // the route outgrows moveRange or all options run out; the route stays in queueX and
        // queueY for buildReach.
        for (int i = 0; i < 50; i++) {
            pathX[i] = pathY[i] = 0;
            if (i < 10) queueX[i] = queueY[i] = 0;
        }
        queueX[0] = x;
        queueY[0] = y;
        // The budget starts at moveRange, and each step subtracts its pathCost.
        budget = moveRange;
        queueTail = -1;
        queueHead = 0;

        // Negative targets are rejected after the reset.
        if (tx < 0 || ty < 0 || tx > Battle.map.mapWidth || ty > Battle.map.mapHeight) return false;

        while (nextX != tx || nextY != ty) {
            bestDist = 1000;
            nextX = nextY = -1;
            int moveSteps = 0;
            int westX = queueX[queueHead] - 1, westY = queueY[queueHead];
            int eastX = queueX[queueHead] + 1, eastY = queueY[queueHead];
            int northX = queueX[queueHead], northY = queueY[queueHead] - 1;
            int southX = queueX[queueHead], southY = queueY[queueHead] + 1;
            // All four probes run, in west, east, north, south order; on equal distance the
            // earlier one is kept because tryStep replaces only on a strictly smaller distance.
            boolean sw = tryStep(westX, westY, tx, ty);
            boolean se = tryStep(eastX, eastY, tx, ty);
            boolean sn = tryStep(northX, northY, tx, ty);
            boolean ss = tryStep(southX, southY, tx, ty);
            if (sw) moveSteps++;
            if (se) moveSteps++;
            if (sn) moveSteps++;
            if (ss) moveSteps++;
            if (nextX == -1) {
                // Dead end: drop the probed neighbours, mark this cell visited and step back
                queueTail -= queueCost[queueHead];
                queueTail++;
                pathX[queueTail] = queueX[queueHead];
                pathY[queueTail] = queueY[queueHead];
                queueHead--;
                // Refunds the cost of the cell being left; falling below index 0 means the start
                // itself is a dead end.
                budget += pathCost(pathX[queueTail], pathY[queueTail]);
                if (queueHead < 0) return false;
            } else {
                // All four probed neighbours are recorded as visited, rejected ones included, so
                // isInPath will not offer them again.
                pathX[++queueTail] = westX; pathY[queueTail] = westY;
                pathX[++queueTail] = eastX; pathY[queueTail] = eastY;
                pathX[++queueTail] = northX; pathY[queueTail] = northY;
                pathX[++queueTail] = southX; pathY[queueTail] = southY;
                queueHead++;
                queueX[queueHead] = nextX;
                queueY[queueHead] = nextY;
                queueCost[queueHead] = moveSteps;
                budget -= pathCost(nextX, nextY);
                // A route longer than moveRange steps fails even with budget left; queueX holds 10
                // cells.
                if (queueHead > moveRange) return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the routes to every reachable tile: it clears the old chains, scans each tile
     * within Manhattan distance moveRange except the unit's own, runs findPath and stores a chain
     * for each success. A radius r has 2r(r+1) such tiles, 60 for r = 5.
     */
    public final void buildReach() {
        for (int i = 0; i < 60; i++) {
            if (path[i] != null) {
                path[i].unlinkAll();
                path[i] = null;
            }
        }
        int pathIndex = 0;
        for (int ty = y - moveRange; ty <= y + moveRange; ty++) {
            for (int currentX = x - moveRange; currentX <= x + moveRange; currentX++) {
                int distCurrent = Game.abs(x - currentX) + Game.abs(y - ty);
                if (distCurrent > moveRange) continue;
                if (distCurrent == 0) continue;
                if (!findPath(currentX, ty)) continue;
                // The head node's posX and posY name the destination, which followPath matches on.
                path[pathIndex] = new PathNode();
                path[pathIndex].posX = currentX;
                path[pathIndex].posY = ty;
                path[pathIndex].targetX = currentX;
                path[pathIndex].targetY = ty;
                PathNode cur = path[pathIndex++];
                // The loop writes route step i into the current node and then appends a fresh one,
                // so the head holds step 1, each following node the next step, and a final node is
                // left as constructed.
                for (int i = 1; i <= queueHead; i++) {
                    cur.next = new PathNode();
                    cur.posX = currentX;
                    cur.posY = ty;
                    cur.targetX = queueX[i];
                    cur.targetY = queueY[i];
                    cur = cur.next;
                }
            }
        }
    }

    /**
     * Walks the route built for (tx, ty) one step at a time through walkTo; if no chain names that
     * destination, nothing moves. Dust slots are cleared before and after.
     */
    public final void followPath(int tx, int ty) {
        for (int i = 0; i < 5; i++) dustTimer[i] = -1;
        for (int i = 0; i < 60; i++) {
            if (path[i] != null && path[i].posX == tx && path[i].posY == ty) {
                PathNode cur = path[i];
                while (cur != null) {
                    // Nodes with a -1 target are skipped.
                    if (cur.targetX != -1 && cur.targetY != -1) {
                        walkTo(cur.targetX, cur.targetY);
                    }
                    cur = cur.next;
                }
                for (int j = 0; j < 5; j++) dustTimer[j] = -1;
                return;
            }
        }
    }

    /**
     * Cost of entering a cell: tileCost + 1, plus 1 for each orthogonal neighbour holding an
     * opposing unit. A cell with tileCost 0 next to two opposing units costs 3.
     */
    private int pathCost(int cx, int cy) {
        int cost = Battle.map.tileCost(cx, cy) + 1;
        cost += blockedCount(cx + 1, cy);
        cost += blockedCount(cx - 1, cy);
        cost += blockedCount(cx, cy + 1);
        cost += blockedCount(cx, cy - 1);
        return cost;
    }

    private int blockedCount(int cx, int cy) {
        int blocked = 0;
        Unit other = Game.gameState.unitAt(cx, cy);
        // Side 1 treats every unit of another side as opposing; any other side treats only side 1
        // units so.
        if (side == 1) {
            if (other != null && other.side != 1) blocked = 1;
        } else {
            if (other != null && other.side == 1) blocked = 1;
        }
        return blocked;
    }

    /**
     * Accepts a neighbour when the budget covers its cost, it is walkable and it is not already on
     * the route or visited, and makes it the next step if it is the closest so far. The return
     * value only says the neighbour was acceptable.
     */
    private boolean tryStep(int nx, int ny, int tx, int ty) {
        int remaining = budget - pathCost(nx, ny);
        if (remaining < 0) return false;
        if (!Game.gameState.isWalkable(nx, ny) || isInPath(nx, ny)) return false;
        dist = Game.abs(tx - nx) + Game.abs(ty - ny);
        if (bestDist > dist) {
            nextX = nx;
            nextY = ny;
            bestDist = dist;
        }
        return true;
    }

    /**
     * Checks the route stack up to queueHead and the visited list up to queueTail.
     */
    private boolean isInPath(int cx, int cy) {
        for (int i = 0; i <= queueHead; i++) {
            if (cx == queueX[i] && cy == queueY[i]) return true;
        }
        for (int i = 0; i <= queueTail; i++) {
            if (cx == pathX[i] && cy == pathY[i]) return true;
        }
        return false;
    }

    /**
     * Moves the unit one tile at a time toward (tx, ty), taking the axis with the larger remaining
     * distance and the vertical one on ties, and animates each tile over six frames of 4 pixels,
     * 24 in all.
     */
    public final void walkTo(int tx, int ty) {
        int dx = -100, dy = -100;
        while (x != tx || y != ty) {
            int distX = Game.abs(x - tx);
            int distY = Game.abs(y - ty);
            int ox = x, oy = y;
            // From (2, 2) to (5, 3): distances 3 and 1 move x to (3, 2) and (4, 2); the tie at 1
            // and 1 then moves y to (4, 3) before x finishes at (5, 3).
            if (distX > distY) {
                if (x > tx) x--;
                else if (x < tx) x++;
                else if (y > ty) y--;
                else if (y < ty) y++;
            } else {
                if (y > ty) y--;
                else if (y < ty) y++;
                else if (x > tx) x--;
                else if (x < tx) x++;
                // The map cursor follows only on vertical-first steps; after the loop it is set to
                // the end point.
                Battle.map.cursorX = x;
                Battle.map.cursorY = y;
            }

            // px and py start at the old tile's pixel position, with py at the tile's bottom edge
            // as in draw.
            int px = (ox - Battle.map.viewX) * 24;
            int py = (oy - Battle.map.viewY) * 24 + 24;

            for (int t = 0; t < 6; t++) {
                GameCanvas.markFrameStart();
                // Each frame moves the sprite 4 pixels toward the new tile.
                if (px > (x - Battle.map.viewX) * 24) px -= 4;
                if (px < (x - Battle.map.viewX) * 24) px += 4;
                if (py > (y - Battle.map.viewY) * 24 + 24) py -= 4;
                if (py < (y - Battle.map.viewY) * 24 + 24) py += 4;
                Game.gameState.beginHighlight();

                // Every other unit is redrawn normally, while this unit is drawn by drawAll at the
                // moving pixel position.
                for (Unit u = Battle.unitList.next; u != null; u = u.next) {
                    if (u == this) continue;
                    u.draw(GameCanvas.currentGraphics);
                }

                // A puff is dropped when the sprite is more than 6 pixels from the last one; dx
                // and dy start at -100 so the first frame qualifies. With all five slots busy,
                // none is added.
                if (Game.abs(dx - px) > 6 || Game.abs(dy - py) > 6) {
                    for (int j = 0; j < 5; j++) {
                        if (dustTimer[j] == -1) {
                            dustTimer[j] = 0;
                            dustX[j] = px;
                            dustY[j] = py;
                            dx = px;
                            dy = py;
                            break;
                        }
                    }
                }

                drawAll(GameCanvas.currentGraphics, px, py);
                Game.screen.present();
                GameCanvas.waitFrames(Battle.frameDelay);
            }
        }
        Battle.map.cursorX = x;
        Battle.map.cursorY = y;
    }
}
