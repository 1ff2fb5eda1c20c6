import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class DrawTest {

    @Test
    public void drawsLoadedSpritesAndReadsTheLevelsCollisionLayer() throws Exception {
        Game game = Game.toMainMenu();
        // The logo (sprite slot 74) is a 120 x 60 block centred on the point it is drawn at.
        Object logo = ((Object[]) game.get("sprites"))[74];
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Method draw = logo.getClass().getDeclaredMethod("draw", Graphics.class, int.class, int.class, int.class, int.class);
        draw.setAccessible(true);
        draw.invoke(logo, g, new Integer(0), new Integer(120), new Integer(160), new Integer(0));
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 120, 160, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        image.getRGB(pixel, 0, 1, 59, 160, 1, 1);
        assertEquals(0, pixel[0] & 0xffffff);

        // Continue loads the first level: its ground is tile 24 from row 14 down, air above.
        game.press(Game.FIRE);
        game.waitScreen(37, 30000);
        assertEquals(24, game.call("getTileType", new Integer(3), new Integer(10), new Integer(14)));
        assertEquals(255, game.call("getTileType", new Integer(3), new Integer(10), new Integer(13)));
        game.stop();
    }
}
