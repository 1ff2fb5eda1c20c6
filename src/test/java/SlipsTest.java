import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SlipsTest {

    @Test
    public void writeShortWritesItsArgumentAsReadShortReadsIt() throws Exception {
        Game game = Game.start();
        Class util = game.type("GameUtil");
        byte[] buffer = new byte[2];
        game.call(util, "setBuffer", buffer);
        game.call(util, "writeShort", new Short((short) -1234));
        game.call(util, "setBuffer", buffer);
        assertEquals(-1234, ((Integer) game.call(util, "readShort")).intValue());
        game.stop();
    }
}
