/*
 * Picks Exit from the main menu, confirms Yes, then checks the engine's last key code and that the
 * emulator no longer runs this MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitConfirmedEndsTheMidlet() throws Exception {
        Game game = Game.toMainMenu();
        game.press(Game.UP, Game.FIRE);                // Exit, the last item
        game.waitScreen(18, 5000);
        game.press(Game.DOWN, Game.FIRE);              // Yes
        // The pause lets the game loop handle the confirmation first.
        Thread.sleep(500);
        assertEquals(-1, game.getInt("lastKeyCode"));
        assertTrue(MIDletBridge.getCurrentMIDlet() != game.midlet);
    }
}
