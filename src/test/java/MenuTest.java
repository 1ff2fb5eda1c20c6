/*
 * Drives menu and garage jobs through the game's real screens: each test starts a fresh game with
 * Game, moves with key presses, waits for screen ids with waitScreen, and reads or seeds engine
 * statics by reflection. Seeded values such as levelStars and balance are written straight into
 * the running engine's arrays and fields before the keys that use them. Most tests end with stop,
 * so the next start finds the emulator settled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu and garage jobs, each done from the main menu through the real screens. */
public class MenuTest {

    /**
     * Short names for Game's key codes; the left soft key confirms (OK) and the right soft key
     * goes back in these screens.
     */
    private static final int DOWN = Game.DOWN, UP = Game.UP, LEFT = Game.LEFT, RIGHT = Game.RIGHT,
            FIRE = Game.FIRE, OK = Game.SOFT_LEFT, BACK = Game.SOFT_RIGHT;

    /** Main menu: Continue, Garage, Options, Extras, Bonus, Help, About, Exit. */
    private static Game openMainMenuItem(int downs) throws Exception {
        Game game = Game.toMainMenu();
        // downs counts DOWN presses from Continue, so 2 opens Options, 5 Help and 6 About.
        for (int i = 0; i < downs; i++) {
            game.press(DOWN);
        }
        game.press(FIRE);
        // Returns without waiting; each caller waits for the screen id it expects.
        return game;
    }

    /** Garage hub: Bikes, Upgrades, Rider, Awards, Race (the cursor starts on Race). */
    private static Game openGarageItem(int downs) throws Exception {
        // Garage is item 1, and screen 8 is its hub.
        Game game = openMainMenuItem(1);
        game.waitScreen(8, 5000);
        // This first DOWN moves the cursor from Race to Bikes, so downs 0 to 4 select Bikes
        // through Race.
        game.press(DOWN);
        for (int i = 0; i < downs; i++) {
            game.press(DOWN);
        }
        game.press(FIRE);
        return game;
    }

    private static boolean is(Object result) {
        // Throws if the reflected result is null or not a Boolean.
        return ((Boolean) result).booleanValue();
    }

    @Test
    public void continueGoesToTheNextUnplayedLevel() throws Exception {
        Game game = Game.toMainMenu();
        ((byte[]) game.get("levelStars"))[0] = 2;
        // With level 0 already holding stars, Continue must load level 1; screen 37 is reached
        // once the level has loaded.
        game.press(FIRE);
        game.waitScreen(37, 30000);
        assertEquals(1, game.getInt("currentLevel"));
        game.stop();
    }

    @Test
    public void aBikeIsBoughtOnlyWithEnoughMoney() throws Exception {
        Game game = openGarageItem(0);
        game.waitScreen(9, 5000);
        game.press(RIGHT, FIRE);                      // bike 2 costs 5500; there is no money
        assertEquals(2, game.getInt("frame"));        // "not enough money"
        // FIRE closes the message while money is still short, so the FIRE after the balance is set
        // retries the purchase.
        game.press(FIRE);
        game.set("balance", new Integer(6000));
        game.press(FIRE);
        assertEquals(1, game.getInt("frame"));        // the buy confirm
        game.press(OK);
        // 6000 less the 5500 price leaves 500; bike 2 is index 1 for isBikeOwned and selectedBike.
        assertEquals(500, game.getInt("balance"));
        assertTrue(is(game.call("isBikeOwned", new Integer(1))));
        assertEquals(1, game.getInt("selectedBike"));
        game.stop();
    }

    @Test
    public void anUpgradeIsBoughtAndFitted() throws Exception {
        Game game = openGarageItem(1);
        game.waitScreen(10, 5000);
        game.set("balance", new Integer(1500));
        game.press(FIRE, DOWN, FIRE, OK);             // the first part, level 1, buy, confirm
        // 1500 falling to 500 means level 1 of the first part costs 1000.
        assertEquals(500, game.getInt("balance"));
        assertTrue(is(game.call("isUpgradeOwned", new Integer(0), new Integer(0), new Integer(1))));
        // Uses the same three indices that isUpgradeOwned(0, 0, 1) was asked about.
        assertEquals(1, ((byte[][][]) game.get("bikeUpgrades"))[0][0][1]);
        game.stop();
    }

    @Test
    public void anOutfitPartIsBoughtAndWorn() throws Exception {
        Game game = openGarageItem(2);
        game.waitScreen(12, 5000);
        game.set("balance", new Integer(1000));
        game.press(FIRE, RIGHT, FIRE, OK);            // the first part, option 1, buy, confirm
        // 1000 falling to 100 means option 1 of the first part costs 900.
        assertEquals(100, game.getInt("balance"));
        assertTrue(is(game.call("isPartOwned", new Integer(0), new Integer(1))));
        assertEquals(1, ((byte[][]) game.get("partState"))[0][1]);
        game.stop();
    }

    @Test
    public void theAwardsListOpensAnAwardsDetails() throws Exception {
        Game game = openGarageItem(3);
        game.waitScreen(11, 5000);
        assertEquals(14, game.getInt("unlockCount"));
        // The details open over the list: shown turns true and statusText holds the award's text,
        // and BACK clears shown while the screen stays 11.
        game.press(DOWN, FIRE);
        assertTrue(is(game.get("shown")));
        assertEquals("Restart more than 100 times", game.get("statusText"));
        game.press(BACK);
        assertFalse(is(game.get("shown")));
        assertEquals(11, game.screen());
        game.stop();
    }

    @Test
    public void aWorldLockedByTheStarTotalCannotBeEntered() throws Exception {
        Game game = openGarageItem(4);
        game.waitScreen(15, 5000);
        // Screen 15 asks about the tutorial first; DOWN then OK answers No and leads to world
        // select, screen 13.
        game.press(DOWN, OK);                          // tutorial first? No
        game.waitScreen(13, 5000);
        // UP from the first world reaches world 2, which still needs stars, so the screen stays
        // 13.
        game.press(UP, FIRE);                          // world 2 needs stars
        assertEquals(13, game.screen());
        game.press(DOWN, FIRE);                        // world 1 is open
        game.waitScreen(14, 5000);
        game.stop();
    }

    @Test
    public void aFinishedTutorialIsNotOfferedAgain() throws Exception {
        Game game = Game.toMainMenu();
        ((byte[]) game.get("levelStars"))[25] = 0;
        // Level 25 is the tutorial, the level Help loads in the test below; with its stars set to
        // 0, Race skips the tutorial question and goes straight to world select.
        game.press(DOWN, FIRE);
        game.waitScreen(8, 5000);
        game.press(FIRE);                              // Race
        game.waitScreen(13, 5000);
        game.stop();
    }

    @Test
    public void theTutorialStartsFromHelp() throws Exception {
        // Help is item 5, and its second entry starts the tutorial.
        Game game = openMainMenuItem(5);
        game.waitScreen(5, 5000);
        game.press(DOWN, FIRE);
        game.waitScreen(27, 30000);                    // the tutorial has no objective screen
        assertEquals(25, game.getInt("currentLevel"));
        game.stop();
    }

    @Test
    public void optionsSwitchSoundAndTheControlScheme() throws Exception {
        Game game = openMainMenuItem(2);
        game.waitScreen(4, 5000);
        // shopItems holds the option rows' text ids; FIRE changes row 0 from 1047 to 1048 in
        // place, so the same array is checked twice.
        short[] items = (short[]) game.get("shopItems");
        assertEquals(1047, items[0]);                  // sound: on
        game.press(FIRE);
        assertFalse(is(game.get("altSoftRight")));
        assertEquals(1048, items[0]);                  // sound: off
        game.press(DOWN, DOWN, DOWN, FIRE);            // controls
        game.waitScreen(16, 5000);
        // RIGHT moves to the next scheme and OK confirms, returning to Options with controlScheme
        // 1.
        game.press(RIGHT, OK);
        game.waitScreen(4, 5000);
        assertEquals(1, game.getInt("controlScheme"));
        game.stop();
    }

    @Test
    public void resetProgressPutsBackAFirstStart() throws Exception {
        Game game = Game.toMainMenu();
        ((byte[]) game.get("levelStars"))[0] = 3;
        game.set("balance", new Integer(700));
        game.press(DOWN, DOWN, FIRE);
        game.waitScreen(4, 5000);
        game.press(UP, FIRE);                          // reset progress, the last item
        // Screen 19 is the reset confirmation.
        game.waitScreen(19, 5000);
        game.press(DOWN, FIRE);                        // Yes
        game.waitScreen(4, 5000);
        // After the reset, levelStars[0] is back to -2 and balance to 0.
        assertEquals(-2, ((byte[]) game.get("levelStars"))[0]);
        assertEquals(0, game.getInt("balance"));
        game.stop();
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Game game = openMainMenuItem(6);
        game.waitScreen(6, 5000);
        assertTrue(((String) game.get("playerName")).indexOf("1.0") >= 0);
        game.hold(UP);                                 // slow scrolling still scrolls
        Thread.sleep(300);
        // The scroll position is read after the key has been held for a while and must be smaller
        // 1.5 seconds later.
        int y = game.getInt("creditScrollY");
        Thread.sleep(1500);
        assertTrue(game.getInt("creditScrollY") < y);
        game.release(UP);
        game.press(BACK);
        game.waitScreen(3, 5000);
        game.stop();
    }

    @Test
    public void keypadCodesGiveMoneyAndUnlockTheSelectedWorld() throws Exception {
        Game game = openGarageItem(4);
        game.waitScreen(15, 5000);
        game.press(DOWN, OK);
        game.waitScreen(13, 5000);
        // The chars widen to their character codes, such as 35 for '#' and 56 for '8', the key
        // codes MIDP gives keypad keys.
        game.press('#', '8', '2', '3', '8', '2', '3');
        assertEquals(999999, game.getInt("balance"));
        int world = game.getInt("currentSlot");
        game.press('*', '7', '2', '1', '7', '2', '1');
        // After the second code, the selected world's entry in levelThresholds must be -1.
        world = game.getInt("currentSlot");
        assertEquals(-1, ((int[]) game.get("levelThresholds"))[world]);
        game.stop();
    }
}
