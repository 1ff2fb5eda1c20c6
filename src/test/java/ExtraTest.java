/*
 * Opens Extras (three DOWNs, then FIRE) on screen 7; the right soft key must lead back to main
 * menu screen 3.
 */
import org.junit.Test;

public class ExtraTest {

    @Test
    public void extrasOpensTheModuleScreenAndBackReturns() throws Exception {
        Game game = Game.toMainMenu();
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitScreen(7, 5000);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(3, 5000);
        game.stop();
    }
}
