/*
 * Drives a single headless run of the game through its menus, moves, fights, saves, scripts, maps
 * and defeats, then closes the MIDlet. Tests read and set game fields and call game methods by
 * name through the harness, and some also check pixels the game drew. Under name order the c8
 * tests run between c7 and c9a, and z9 runs last, so the MIDlet ends only after every other test.
 * The static helpers look at the current state and reload or start a game only when an earlier
 * test left it elsewhere. Tests that set testPaid, captureEffect or mainLevel put them back, so
 * later tests do not see those changes.
 */
import static org.junit.Assert.*;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs, one test each, through MainMid's own classes in headless MicroEmulator: keys go in
 * as MIDP key codes, results are read from the game's state or the screen it drew. One game runs per
 * JVM, so the tests run in name order and each brings the game to the state it needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends GameHarness {

    @Test
    public void a0_startReachesMainMenu() throws Exception {
        // Start-up gets a 20 s allowance before state 2 must hold; menu state 5 is the base menu
        // that every a-test goes back to with SOFT_RIGHT.
        assertNotNull(start());
        assertTrue(waitFor(20000, () -> state() == 2));
        await(5, () -> menuState());
    }

    @Test
    public void a1_helpPagesAndBack() throws Exception {
        // Item 3 opens menu state 7. The page check runs only when the panel reports a next page,
        // so a help text of one page passes without it.
        menuItem(3);
        await(7, () -> menuState());
        Object panel = get(menu(), "textPanel");
        int page = num(call(panel, "getPage"));
        if (num(call(panel, "hasNext")) == 1) {
            key(RIGHT);
            assertEquals(page + 1, num(call(panel, "getPage")));
        }
        key(SOFT_RIGHT);
        await(5, () -> menuState());
    }

    @Test
    public void a2_aboutAndBack() throws Exception {
        // Item 4 opens menu state 8, whose panel must hold at least one page.
        menuItem(4);
        await(8, () -> menuState());
        assertTrue(num(call(get(menu(), "textPanel"), "getPageCount")) > 0);
        key(SOFT_RIGHT);
        await(5, () -> menuState());
    }

    @Test
    public void a3_moreGamesAndBack() throws Exception {
        menuItem(2);
        await(9, () -> menuState());
        key(SOFT_RIGHT);
        await(5, () -> menuState());
    }

    @Test
    public void a4_continueWithoutSaveSaysNoSave() throws Exception {
        // The test expects no save yet, so item 1 shows menu state 18 and the game stays in state
        // 2 instead of loading.
        menuItem(1);
        await(18, () -> menuState());
        assertEquals(2, state());
        key(SOFT_RIGHT);
        await(5, () -> menuState());
    }

    @Test
    public void b0_newGameShowsMapZeroWithHud() throws Exception {
        // After a new game the hero's kind must be 4 and his y must settle at 303, the ground line
        // every placement in these tests uses.
        newGame();
        assertEquals(0, mapId());
        assertEquals(4, spr("getKind", heroList(), heroIdx()));
        await(303, () -> heroY());
        assertTrue(waitFor(3000, () -> pixel(60, 18) != 0)); // the hp bar is drawn
    }

    @Test
    public void b1_introScriptDialogPanSpawnWaitUnlock() throws Exception {
        newGame();
        Object vm = vm();
        assertTrue(waitFor(3000, () -> num(call(vm, "getMenuState")) == 1)); // first dialog
        assertEquals(1, num(call(vm, "isRunning"))); // input locked
        // Enemy 13 is not in list 1 yet; the script spawns it later in this test.
        assertEquals(-1, find(1, 13));
        while (num(call(vm, "getMenuState")) == 1) key(KEY0);
        Object info = get("game.engine.logic.BossAi", "screenInfo");
        // The camera must pan to x 200 or beyond before the spawned enemy is looked for.
        assertTrue(waitFor(5000, () -> num(call(info, "getCameraX")) >= 200)); // pan to the enemies
        assertTrue(waitFor(3000, () -> find(1, 13) != -1)); // spawned enemy
        // Plays the script on, answering any dialog with KEY0 and otherwise stepping one frame,
        // until wait state 5 is reached or the script stops. If it stopped first, the assert below
        // fails.
        while (num(call(vm, "getWaitState")) != 5 && num(call(vm, "isRunning")) == 1) {
            if (num(call(vm, "getMenuState")) != -1) key(KEY0); else frames(1);
        }
        assertEquals(1, num(call(vm, "isRunning")));
        key(FIRE); // the wait ends on fire
        assertTrue(waitFor(3000, () -> num(call(vm, "isRunning")) == 0 && num(call(vm, "isBusy")) == 0));
    }

    /**
     * Keeps the current game when it is already in state 3 on map 0 with a hero and no running
     * script, and starts a new game only otherwise. In either case it skips any script, clears a
     * message and parks the hero at rest at x 40.
     */
    static void inMapZero() throws Exception {
        if (state() != 3 || mapId() != 0 || heroIdx() < 0 || num(call(vm(), "isRunning")) == 1) newGame();
        skipScript();
        call(screen3(), "dismissMessage");
        restAt(40);
    }

    /** Puts the hero on the ground at x and waits until he stands there at rest (action 0). */
    static void restAt(int x) throws Exception {
        // putHero is repeated inside the poll because the hero can be moved again after one
        // placement. The wait succeeds only when x, y and action 0 all hold in the same poll.
        assertTrue(waitFor(8000, () -> {
            if (heroX() != x || heroY() != 303) putHero(x, 303);
            return heroX() == x && heroY() == 303 && heroAction() == 0;
        }));
    }

    /** Takes the enemies off the map, so that no hit changes the hero's hp or place while a test reads it. */
    static void noEnemies() throws Exception {
        // The count is read again on each pass. Every slot of list 1, the list these tests search
        // for enemies, is marked removed.
        for (int i = 0; i < num(call(sprites(), "getCount", 1)); i++) call(sprites(), "setRemoved", 1, i, true);
    }

    /** Map 0 with enemy id alive, on a new game when an earlier fight killed it; returns its index. */
    static int enemyInMapZero(int id) throws Exception {
        inMapZero();
        // An enemy counts as killed when it is missing or when its param 0, the life c1 reads, is
        // 0 or less. The game is then restarted and the search is done again.
        if (find(1, id) == -1 || spr("getParam", 1, find(1, id), 0) <= 0) {
            newGame();
            inMapZero();
        }
        return find(1, id);
    }

    @Test
    public void c0_heroWalksTurnsAndJumps() throws Exception {
        inMapZero();
        press(RIGHT);
        // Holding RIGHT walks the hero from his rest at x 40 past x 60.
        assertTrue(waitFor(3000, () -> heroX() > 60));
        release(RIGHT);
        // Direction 3 is the facing after walking right, and the attack tests set it to face an
        // enemy on the hero's right.
        assertEquals(3, spr("getDirection", heroList(), heroIdx()));
        key(LEFT);
        // A single tap of LEFT turns him to direction 2.
        await(2, () -> spr("getDirection", heroList(), heroIdx()));
        press(UP);
        // Holding UP jumps, so y falls below 290 within a second and returns to 303 on landing.
        assertTrue(waitFor(1000, () -> heroY() < 290));
        release(UP);
        assertTrue(waitFor(3000, () -> heroY() == 303));
    }

    @Test
    public void c1_attackHurtsEnemy() throws Exception {
        int e = enemyInMapZero(11);
        int life = spr("getParam", 1, e, 0);
        // Each poll places the hero again 18 px left of the enemy and facing it, then taps FIRE,
        // because the enemy can move between tries. The wait ends on the first drop of param 0
        // below its starting value.
        assertTrue(waitFor(5000, () -> {
            if (spr("getParam", 1, e, 0) < life) return true;
            putHero(spr("getX", 1, e) - 18, 303);
            spr("setDirection", heroList(), heroIdx(), 3);
            key(FIRE);
            return false;
        }));
    }

    @Test
    public void c2_comboChainsAttacksAndCounts() throws Exception {
        int e = enemyInMapZero(12);
        putHero(spr("getX", 1, e) - 18, 303);
        spr("setDirection", heroList(), heroIdx(), 3);
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        // The loop does twelve press and release pairs and reads the action after each half, so
        // the set holds whatever action was current at those moments. It must contain both 13 and
        // 15.
        for (int i = 0; i < 12; i++) {
            press(FIRE);
            seen.add(heroAction());
            release(FIRE);
            seen.add(heroAction());
        }
        assertTrue("actions " + seen, seen.contains(13) && seen.contains(15));
        // ljSum must be 2 or more after the chain.
        assertTrue(num(get(hero(), "ljSum")) >= 2);
    }

    @Test
    public void c3_healBoxRestoresHp() throws Exception {
        inMapZero();
        // With the enemies gone, only the box can change hp.
        noEnemies();
        // The box is id 2 in list 0, the object list.
        int box = find(0, 2);
        spr("setAction", 0, box, 0); // closed
        restAt(spr("getX", 0, box));
        assertTrue(waitFor(3000, () -> num(get("HeroGame", "objectIndex")) == box)); // the box is offered
        // Hp is lowered to 40 so the refill to 90 shows. After use the box must be in action 2.
        setHp(40);
        key(FIRE);
        await(90, () -> hp());
        assertEquals(2, spr("getAction", 0, box));
    }

    @Test
    public void c4_savePointSaves() throws Exception {
        inMapZero();
        noEnemies();
        // An empty djsave record is written first, so the 77 that loadState reads back can only
        // come from the save made here.
        call("game.core.platform.SaveData", "openWrite", "djsave", 1); // an empty record
        call("game.core.platform.SaveData", "close");
        setHp(77);
        int point = find(0, 1);
        restAt(spr("getX", 0, point));
        assertTrue(waitFor(3000, () -> num(get("HeroGame", "objectIndex")) == point)); // the point is offered
        key(FIRE); // the prompt
        // pendingAction 0 means the prompt is open, and the second FIRE answers it.
        await(0, () -> num(get("HeroGame", "pendingAction")));
        key(FIRE); // yes: save
        await(1, () -> num(get(screen3(), "active"))); // the saved message
        // resetState followed by loadState proves the hp comes from the record and not from the
        // live hero.
        call(hero(), "resetState");
        call(hero(), "loadState");
        assertEquals(77, hp());
        assertTrue(waitFor(3000, () -> heroIdx() >= 0 && heroY() == 303)); // the hero is on the map
    }

    @Test
    public void c5_inGameMenuHelpAndBack() throws Exception {
        inMapZero();
        // SOFT_LEFT opens the in-game menu (gameScreen 1). DOWN then FIRE picks its second entry,
        // which sets the scene's menuState to 2. Two SOFT_RIGHT presses bring back gameScreen 0.
        key(SOFT_LEFT);
        await(1, () -> gameScreen());
        key(DOWN);
        key(FIRE);
        await(2, () -> num(get(get(engine(), "gameScene"), "menuState")));
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        await(0, () -> gameScreen());
        // Walking right afterwards checks that input reaches the hero again once the menu is
        // closed.
        int x = heroX();
        press(RIGHT);
        assertTrue(waitFor(3000, () -> heroX() > x));
        release(RIGHT);
    }

    @Test
    public void c6_hudHpBarFollowsHp() throws Exception {
        inMapZero();
        noEnemies();
        setHp(100);
        // Two frames let the HUD redraw after each hp change.
        frames(2);
        int full = pixel(128, 18);
        setHp(25);
        frames(2);
        // At 25 hp the pixel at x 128 must change while the pixel at x 50 keeps the full-hp
        // colour, so the bar gets shorter instead of being drawn in another colour.
        assertNotEquals(full, pixel(128, 18));
        assertEquals(pixel(50, 18), full);
    }

    @Test
    public void c7_pauseAndResume() throws Exception {
        inMapZero();
        noEnemies();
        // hideNotify must put the game in state 0, and showNotify alone must not leave it.
        call(canvas, "hideNotify");
        await(0, () -> state());
        int x = heroX();
        call(canvas, "showNotify");
        // RIGHT keeps state 0 and does not move the hero. FIRE resumes state 3, and x is still the
        // value read before.
        key(RIGHT);
        assertEquals(0, state());
        key(FIRE);
        await(3, () -> state());
        assertEquals(x, heroX());
    }

    /** Sends the hero into the exit trigger of the current map and waits for the next map. */
    static void takeExit(int next) throws Exception {
        // x 600 on the ground is where c8b finds a trigger tile.
        skipScript();
        putHero(600, 303);
        // The first wait also ends early when a dialog opens, since && binds before ||. The second
        // wait then demands the next map in state 3.
        assertTrue(waitFor(10000, () -> mapId() == next && num(call(vm(), "isBusy")) == 0 || num(call(vm(), "getMenuState")) != -1));
        assertTrue(waitFor(5000, () -> mapId() == next && state() == 3));
    }

    /** Live sprites of a kind in a list. */
    static int count(int list, int kind) throws Exception {
        // Slots marked removed stay in the list, so they are skipped here instead of counted.
        int n = 0;
        for (int i = 0; i < num(call(sprites(), "getCount", list)); i++)
            if (spr("isRemoved", list, i) == 0 && spr("getKind", list, i) == kind) n++;
        return n;
    }

    /** Lets the MIDlet's class loader also read the test-only scripts in src/test/resources/script. */
    static void testScripts() throws Exception {
        call(loader, "addURL", GameTest.class.getProtectionDomain().getCodeSource().getLocation());
    }

    @Test
    public void c9a_scriptSkipAndFrameWait() throws Exception {
        inMapZero();
        testScripts();
        Object h = hero();
        call(get(vm(), "script"), "run", "t1"); // test script: 44 5, 18, 44 9, 19 20, 44 6
        // Ops 44 write mainLevel, as the asserts below show. The wait for a non-zero value marks
        // the start of the script.
        assertTrue(waitFor(1000, () -> num(get(h, "mainLevel")) != 0));
        long t0 = System.currentTimeMillis();
        // The 44 5 value is still there, so op 18 skipped 44 9.
        assertEquals(5, num(get(h, "mainLevel"))); // 18 skipped "44 9"
        assertTrue(waitFor(5000, () -> num(get(h, "mainLevel")) == 6));
        // Twenty frames at 55 ms are 1100 ms, and the bound of 700 ms allows for timing slack
        // while still proving the wait ran.
        assertTrue(System.currentTimeMillis() - t0 > 700); // 20 frames of 55 ms
        set(h, "mainLevel", Byte.valueOf((byte) 0));
    }

    @Test
    public void c9b_grabHoldsEnemyAndOrbCapturesIt() throws Exception {
        // Checking enemy 12 first means any restart in either call happens before an index is
        // kept. Both indexes below then belong to the same game.
        enemyInMapZero(12);
        int e = enemyInMapZero(11);
        int f = find(1, 12);
        int life = spr("getParam", 1, e, 0);
        putHero(spr("getX", 1, e) - 18, 303);
        spr("setDirection", heroList(), heroIdx(), 3);
        press(DOWN); // guard, fire: grab (hero action 2)
        key(FIRE);
        release(DOWN);
        assertTrue(waitFor(1000, () -> spr("getAction", 1, e) == 6)); // held
        assertEquals(life, spr("getParam", 1, e, 0)); // a grab does no damage
        // While the enemy is held its param 11 must be 1.
        assertEquals(1, spr("getParam", 1, e, 11));
        assertTrue(count(4, 73) > 0); // capture marker
        assertEquals(-1, num(get("HeroGame", "capturedEnemy"))); // no orb yet: nothing captured
        // The orb is added to list 4 at the enemy's place and handed to the game through
        // captureEffect.
        int orb = spr("addSprite", 4, spr("getX", 1, e), spr("getY", 1, e), 31, 4, 3, 0, 0, 0, 0);
        set("HeroGame", "captureEffect", Integer.valueOf(orb)); // the capture orb (31, action 4)
        // The finally block clears the capture fields, removes the orb and sets the enemy's action
        // back to 0, so later tests see no capture even when an assert fails.
        try {
            assertTrue(waitFor(1000, () -> num(get("HeroGame", "capturedEnemy")) == e));
            assertEquals(5, spr("getAction", 4, orb)); // the orb sits on the enemy
            // A captured enemy must report canAct 0.
            assertEquals(0, num(call(get(engine(), "loader"), "canAct", 1, e)));
            spr("setPosition", 1, f, spr("getX", 1, e), spr("getY", 1, e)); // the captured body hits once a contact
            int fLife = spr("getParam", 1, f, 0);
            assertTrue(waitFor(3000, () -> spr("getParam", 1, f, 0) < fLife));
            int afterHit = spr("getParam", 1, f, 0);
            // Enemy 12 must not be hurt again in five more frames while the two bodies still
            // overlap.
            frames(5);
            assertEquals(afterHit, spr("getParam", 1, f, 0));
            frames(45); // past the 40 frames of action 6: still held
            assertEquals(6, spr("getAction", 1, e));
        } finally {
            set("HeroGame", "captureEffect", Integer.valueOf(-1));
            set("HeroGame", "capturedEnemy", Integer.valueOf(-1));
            call(sprites(), "setRemoved", 4, orb, true);
            spr("setAction", 1, e, 0);
        }
    }

    @Test
    public void d0_exitTriggerLeadsToBossMap() throws Exception {
        inMapZero();
        // The new map puts the hero at (40, 303) and holds enemy 20.
        takeExit(11);
        assertEquals(40, heroX());
        assertEquals(303, heroY());
        assertNotEquals(-1, find(1, 20));
    }

    /** Map 11 with its script played through, so that the boss acts (the op-56 flag is on); returns the boss. */
    static int inBossMap() throws Exception {
        // The current map is reused only when it is map 11 with enemy 20 present and flagEnabled
        // on. Otherwise it goes back through map 0 and the exit.
        if (state() != 3 || mapId() != 11 || find(1, 20) == -1 || num(get(vm(), "flagEnabled")) == 0) {
            inMapZero();
            takeExit(11);
        }
        // Dialogs are answered with KEY0 on each poll until flagEnabled turns on.
        assertTrue(waitFor(10000, () -> { // scr12 turns the boss on
            if (num(call(vm(), "getMenuState")) != -1) key(KEY0);
            return num(get(vm(), "flagEnabled")) == 1;
        }));
        skipScript();
        return find(1, 20);
    }

    @Test
    public void d0a_bossActsOnlyWhileFlagEnabled() throws Exception {
        int boss = inBossMap();
        Object vm = vm();
        set(vm, "flagEnabled", Boolean.FALSE);
        spr("setAction", 1, boss, 0);
        spr("setParam", 1, boss, 1, 2000);
        spr("setParam", 1, boss, 14, 0);
        putHero(spr("getX", 1, boss) - 40, 303);
        frames(8);
        assertEquals(0, spr("getParam", 1, boss, 14)); // no boss AI: timers stand still
        assertEquals(2000, spr("getParam", 1, boss, 1));
        // Param 5 is set to 159, so one tick brings it to 160. With the hero 40 px ahead, which
        // lies within 20-60, the boss must pick action 2.
        spr("setParam", 1, boss, 5, 159);
        set(vm, "flagEnabled", Boolean.TRUE);
        assertTrue(waitFor(1000, () -> spr("getAction", 1, boss) == 2)); // timer 160, hero 20-60 px ahead
        // The 2000 set while the AI was off comes back as 1500 once the AI runs.
        assertEquals(1500, spr("getParam", 1, boss, 1)); // life capped on map 11
        assertEquals(1500, spr("getParam", 1, boss, 0));
        putHero(40, 303);
    }

    @Test
    public void d1_bossDefeatRunsScriptToNextMap() throws Exception {
        int boss = inBossMap();
        // Boss life 1 means one hit ends the fight.
        spr("setParam", 1, boss, 0, 1);
        // Each poll answers a dialog with KEY0, or else keeps the hero 36 px left of the boss
        // facing it and taps FIRE, until the defeat script has moved the game to map 13.
        assertTrue(waitFor(20000, () -> {
            if (mapId() == 13) return true;
            if (num(call(vm(), "getMenuState")) != -1) { key(KEY0); return false; }
            if (spr("isRemoved", 1, boss) == 0) {
                putHero(spr("getX", 1, boss) - 36, 303);
                spr("setDirection", heroList(), heroIdx(), 3);
            }
            key(FIRE);
            return false;
        }));
        // Map 13 places the hero at x 48.
        assertTrue(waitFor(3000, () -> heroX() == 48));
        assertEquals(-1, num(get("HeroGame", "bossIndex"))); // no boss bar on map 13
    }

    /** Map 13 (set up the way script op 35 asks for it), loaded again when an earlier fight killed its shooter. */
    static void inMap13() throws Exception {
        // Instead of playing the game up to map 13, it sets loadIndex 13 and busy on the hero from
        // map 0 and waits up to 15 s for that map in state 3.
        if (state() != 3 || mapId() != 13 || find(1, 13) == -1) {
            inMapZero();
            set(hero(), "loadIndex", Byte.valueOf((byte) 13));
            set(hero(), "busy", Boolean.TRUE);
            assertTrue(waitFor(15000, () -> mapId() == 13 && state() == 3));
        }
        skipScript();
    }

    @Test
    public void d2_skillWhenCharged() throws Exception {
        inMap13();
        set(hero(), "bsSum", Byte.valueOf((byte) 1));
        assertTrue(waitFor(3000, () -> heroAction() == 0));
        key(KEY9);
        assertTrue(waitFor(1000, () -> heroAction() == 22));
        assertTrue(waitFor(6000, () -> heroAction() != 22));
    }

    @Test
    public void d2a_killCountsDownScriptAndDropsPickups() throws Exception {
        inMap13();
        testScripts();
        Object h = hero();
        // Hp is set to maxHp and the hero is placed at x 48, so he stays up through the kill.
        setHp(num(get(h, "maxHp")));
        putHero(48, 303);
        call(get(vm(), "script"), "run", "t2"); // test script: 39 1, 44 8
        int e = find(1, 13); // shooter, kind 69
        spr("setParam", 1, e, 4, 2); // drop count
        // Life 0 together with action 3 is the setup where the enemy dies at the end of that
        // action.
        spr("setParam", 1, e, 0, 0);
        // Kind-67 sprites in list 4 are counted first, so the two new drops can be told apart from
        // existing ones.
        int before = count(4, 67);
        frames(5);
        assertNotEquals(8, num(get(h, "mainLevel"))); // 39 waits for a kill
        spr("setAction", 1, e, 3); // down: at its end the enemy dies
        assertTrue(waitFor(3000, () -> spr("isRemoved", 1, e) == 1));
        // Two pickups of kind 67 match the drop count of 2 set above.
        await(before + 2, () -> count(4, 67)); // two pickups
        assertEquals(0, count(4, 72)); // pickDrop gives no drop
        assertTrue(waitFor(1000, () -> num(get(h, "mainLevel")) == 8));
        set(h, "mainLevel", Byte.valueOf((byte) 0));
    }

    /** Brings the hero, with 1 hp left, down: on map 13 by the fire pit once no earlier pulse runs, elsewhere by the nearest enemy. */
    static void beDefeated() throws Exception {
        // e is found before the loop and is used only away from map 13.
        call(screen3(), "dismissMessage");
        setHp(1);
        int e = find(1, 11);
        assertTrue(waitFor(10000, () -> {
            // The defeat counts as begun when any of these holds: a screen other than the game, a
            // state other than 3, or a suspended hero.
            if (gameScreen() != 0 || state() != 3 || num(get(hero(), "suspended")) == 1) return true;
            // Hp is set back to 1 whenever it has risen, so a single hit brings the hero down.
            if (hp() > 1) setHp(1);
            // The hero is moved to (512, 290) only when he is not at x 512 and no pulse is active,
            // so a running pulse ends first.
            if (mapId() == 13 && heroX() != 512 && num(get(hero(), "pulseActive")) == 0) putHero(512, 290);
            if (mapId() != 13 && Math.abs(heroX() - spr("getX", 1, e)) > 40) putHero(spr("getX", 1, e) - 18, 303);
            return false;
        }));
    }

    @Test
    public void d3_defeatWithContinue() throws Exception {
        inMap13();
        set(screen3(), "itemB", Byte.valueOf((byte) 1));
        beDefeated();
        // gameScreen 3 is the continue prompt, and FIRE accepts it.
        await(3, () -> gameScreen());
        putHero(100, 303); // off the pit
        key(FIRE);
        await(0, () -> gameScreen());
        // A continue refills hp to maxHp and uses up the itemB.
        assertEquals(num(get(hero(), "maxHp")), hp());
        assertEquals(0, num(get(screen3(), "itemB")));
    }

    /** A defeat on map 13 with no continue left. */
    static void defeatWithoutContinue() throws Exception {
        inMap13();
        set(screen3(), "itemB", Byte.valueOf((byte) 0));
        beDefeated();
        putHero(100, 303);
    }

    @Test
    public void d4_gameOverOpensShop() throws Exception {
        defeatWithoutContinue();
        // Without a continue the game shows gameScreen 2 and then goes to state 4.
        await(2, () -> gameScreen());
        await(4, () -> state());
        assertEquals(3, num(get(engine(), "prevState"))); // popState goes back to the game
    }

    @Test
    public void d5_shopAnswersUnpaid() throws Exception {
        // The shop left open by d4 is reused. A defeat is staged only when the game is elsewhere.
        if (state() != 4) defeatWithoutContinue();
        await(4, () -> state());
        Object s3 = screen3();
        Object settings = get(engine(), "settings");
        key(FIRE);
        // FIRE brings settings state 1. SOFT_LEFT must then end in state 3, and SOFT_RIGHT leaves
        // the shop for state 2.
        await(1, () -> num(get(settings, "state")));
        key(SOFT_LEFT); // confirm the purchase
        assertTrue(waitFor(2000, () -> num(get(settings, "state")) == 3)); // failed
        key(SOFT_RIGHT);
        assertTrue(waitFor(8000, () -> state() == 2));
        assertEquals(0, num(get(s3, "itemB"))); // nothing granted
    }

    @Test
    public void d6_boughtItemKeptAcrossStarts() throws Exception {
        // testPaid is set in the try/finally below, so the purchase succeeds here and the flag is
        // cleared even when an assert fails.
        inMap13();
        set(screen3(), "itemB", Byte.valueOf((byte) 0));
        set("Settings", "testPaid", Boolean.TRUE);
        try {
            beDefeated();
            Object settings = get(engine(), "settings");
            key(FIRE);
            key(SOFT_LEFT);
            assertTrue(waitFor(2000, () -> num(get(settings, "state")) == 5)); // paid: done
            key(SOFT_LEFT);
            // A paid purchase sets itemB to 5.
            await(5, () -> num(get(screen3(), "itemB")));
            await(3, () -> gameScreen()); // the continue hint; Back leaves it for the main menu
            key(SOFT_RIGHT);
            await(0, () -> gameScreen());
        } finally {
            set("Settings", "testPaid", Boolean.FALSE);
        }
        // A new game still shows itemB 5, so the item outlives the run. It is then zeroed and
        // saved, so later tests start with none.
        newGame();
        assertEquals(5, num(get(screen3(), "itemB")));
        set(screen3(), "itemB", Byte.valueOf((byte) 0));
        call(screen3(), "saveProgress");
    }

    @Test
    public void e0_continueLoadsTheSave() throws Exception {
        inMapZero();
        noEnemies();
        set(hero(), "maxHp", Short.valueOf((short) 150));
        setHp(120);
        // The save holds maxHp 150 and hp 120. Continue must then load hasSave 1, map 0 and hp
        // 120.
        call(hero(), "saveState");
        menuItem(1);
        assertTrue(waitFor(8000, () -> state() == 3 && hero() != null));
        assertEquals(1, num(get("HeroGame", "hasSave")));
        assertEquals(0, mapId());
        assertEquals(120, hp());
        assertTrue(waitFor(3000, () -> heroIdx() >= 0 && heroY() == 303)); // the hero is on the map
    }

    @Test
    public void e1_defeatOnLastMapShowsEnding() throws Exception {
        inMap13();
        set(hero(), "loadIndex", Byte.valueOf((byte) 14));
        set(hero(), "busy", Boolean.TRUE);
        // Map 14 is loaded the same way inMap13 loads map 13.
        assertTrue(waitFor(15000, () -> mapId() == 14 && state() == 3));
        beDefeated();
        // On map 14 a defeat suspends the hero. endTimer must reach 160 before SOFT_RIGHT leads
        // back to state 2.
        assertEquals(1, num(get(hero(), "suspended")));
        assertTrue(waitFor(2000, () -> num(get(hero(), "endTimer")) >= 160));
        key(SOFT_RIGHT);
        assertTrue(waitFor(8000, () -> state() == 2));
    }

    @Test
    public void c8a_keyMapping() throws Exception {
        // Each pair is a key code and the index keyIndex must return for it. The positive codes
        // are the MIDP codes of the 0-9, * and # keys, and code 65 must give 125.
        int[][] map = {{-1, 0}, {-2, 1}, {-3, 2}, {-4, 3}, {-5, 4}, {48, 5}, {49, 6}, {51, 7}, {55, 8}, {57, 9},
            {42, 10}, {35, 11}, {-6, 12}, {-7, 13}, {50, 14}, {56, 15}, {52, 16}, {54, 17}, {53, 18}, {65, 125}};
        for (int[] m : map) assertEquals("key " + m[0], m[1], num(call("game.engine.logic.BossAi", "keyIndex", m[0])));
    }

    @Test
    public void c8b_triggerAndTileCollision() throws Exception {
        inMapZero();
        Object gs = get("game.engine.logic.BossAi", "GameState");
        // A trigger is found at (600, 303) but not at x 100 or at height 200.
        assertNotEquals(-1, num(call(gs, "findTile", 600, 303)));
        assertEquals(-1, num(call(gs, "findTile", 100, 303)));
        assertEquals(-1, num(call(gs, "findTile", 600, 200)));
        // At x 100, y 310 below the ground line is solid and y 290 above it is not.
        assertEquals(1, num(call("app.game.engine.Collision", "isTile", 100, 310, 1)));
        assertEquals(0, num(call("app.game.engine.Collision", "isTile", 100, 290, 1)));
        assertEquals(5, num(call(get("game.engine.logic.BossAi", "screenInfo"), "getTile", 500, 310))); // fire pit
        assertEquals(1, num(call("app.game.engine.Collision", "isTile", 5, 100, 8))); // wall blocks sideways
    }

    @Test
    public void c8c_saveLayoutRoundTrip() throws Exception {
        inMapZero();
        noEnemies();
        Object h = hero();
        set(h, "maxHp", Short.valueOf((short) 150));
        setHp(120);
        set(h, "mp", Short.valueOf((short) 7));
        // The values saved here must come back through resetState and loadState, along with
        // loadIndex 0 for the map they were saved on.
        call(h, "saveState");
        call(h, "resetState");
        call(h, "loadState");
        assertEquals(120, hp());
        assertEquals(150, num(get(h, "maxHp")));
        assertEquals(7, num(get(h, "mp")));
        assertEquals(0, num(get(h, "loadIndex"))); // the map it was saved on
    }

    @Test
    public void c8d_damageRules() throws Exception {
        inMapZero();
        noEnemies();
        Object h = hero();
        setHp(100);
        // A hit of 30 takes hp from 100 to 70 and puts the hero in action 9.
        call(h, "hitHero", 1, 30);
        assertEquals(70, hp());
        assertEquals(9, heroAction());
        call(h, "hitHero", 0, 500); // below map 12 a defeat refills hp
        assertEquals(num(get(h, "maxHp")), hp());
        assertEquals(8, heroAction());
        // Action 22 is the skill action d2 waits for.
        spr("setAction", heroList(), heroIdx(), 22);
        call(h, "hitHero", 0, 30); // no damage during the skill
        assertEquals(num(get(h, "maxHp")), hp());
    }

    @Test
    public void c8e_stateStackKeepsOneLevel() throws Exception {
        inMapZero();
        // pushState from state 3 gives state 4, and popState returns to 3.
        call(engine(), "pushState");
        assertEquals(4, state());
        call(engine(), "popState");
        assertEquals(3, state());
    }

    @Test
    public void z9_exitEndsTheMidlet() throws Exception {
        // Item 5 opens menu state 11, and SOFT_RIGHT goes back to 5. FIRE then SOFT_LEFT must end
        // the MIDlet: the canvas drops its engine and stops running.
        menuItem(5);
        await(11, () -> menuState());
        key(SOFT_RIGHT);
        await(5, () -> menuState());
        key(FIRE);
        key(SOFT_LEFT);
        assertTrue(waitFor(5000, () -> get(canvas, "engine") == null));
        assertEquals(0, num(get(canvas, "running")));
    }
}
