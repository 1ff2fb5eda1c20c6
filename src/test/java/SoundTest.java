import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import org.junit.Test;

/**
 * The emulator here has no audio device, so no channel loads; each test hands the game's sound
 * channels players that count their starts and keep their state.
 */
public class SoundTest {

    /** A player that counts start() and reports STARTED until stopped. */
    static final class Recorder implements InvocationHandler {
        int starts;
        int state = Player.PREFETCHED;

        public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("start")) {
                starts++;
                state = Player.STARTED;
            } else if (name.equals("stop")) {
                state = Player.PREFETCHED;
            } else if (name.equals("getState")) {
                return new Integer(state);
            } else if (m.getReturnType() == long.class) {
                return new Long(0);
            }
            return null;
        }
    }

    private static Recorder[] giveChannels(Game game) throws Exception {
        Field f = game.type("GameEngine2").getDeclaredField("players");
        f.setAccessible(true);
        Recorder[] recorders = new Recorder[35];
        Object[] players = new Player[35];
        for (int ch = 0; ch < 35; ch++) {
            recorders[ch] = new Recorder();
            players[ch] = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, recorders[ch]);
        }
        f.set(null, players);
        return recorders;
    }

    private static int starts(Recorder[] recorders) {
        int n = 0;
        for (int ch = 0; ch < recorders.length; ch++) {
            n += recorders[ch].starts;
        }
        return n;
    }

    @Test
    public void withSoundOnTheMenusAndThePauseStartAndStopPlayers() throws Exception {
        Game game = Game.toMainMenu();                  // the sound question answered Yes
        Recorder[] rec = giveChannels(game);
        game.press(Game.DOWN, Game.FIRE);               // move (11), select (10), garage theme (0)
        game.waitScreen(8, 5000);
        assertEquals(1, rec[11].starts);
        assertEquals(1, rec[10].starts);
        assertEquals(Player.STARTED, rec[0].state);
        game.press(Game.SOFT_RIGHT);                     // back (12); the theme goes on, not again
        game.waitScreen(3, 5000);
        assertEquals(1, rec[12].starts);
        assertEquals(1, rec[0].starts);
        Method hide = game.engine.getDeclaredMethod("hideNotify");
        hide.invoke(game.get("instance"));               // the MIDlet goes to the background
        assertEquals(Player.PREFETCHED, rec[0].state);
        game.stop();
    }

    @Test
    public void withSoundOffNoPlayerStarts() throws Exception {
        Game game = Game.start();
        game.waitScreen(1, 30000);
        game.press(Game.UP, Game.FIRE);                  // the sound question: No
        game.waitScreen(2, 5000);
        Recorder[] rec = giveChannels(game);
        game.press(Game.FIRE);
        game.waitScreen(3, 5000);
        game.press(Game.DOWN, Game.FIRE);
        game.waitScreen(8, 5000);
        assertEquals(0, starts(rec));
        game.stop();
    }
}
