import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * An instance is an animation player bound to a Sprite (actors, the
 * rider's head, wheels, nitro flame). The statics hold the tile layers of the loaded level (layers
 * 1 and 3 to 7) and the sound channels, one MMAPI Player per channel.
 */
final class GameEngine2 {

    // Step durations are in ticks of one 66 ms frame.
    private static final int TICK_MS = 66;

    // --- animation player ---

    final Sprite sprite;
    private int x;
    private int y;
    // A player that is never told to play (actor 207) shows animation 0, looping.
    private int anim;
    private int step;
    private int stepTime;       // ms spent in the current step
    private int loops = -1;     // passes left; -1 (or 0) = forever
    private boolean finished;
    private int palette;

    GameEngine2(Sprite s, int x, int y) {
        this.sprite = s;
        this.x = x;
        this.y = y;
    }

    Sprite getSprite() {
        return sprite;
    }

    /**
     * Starts anim for loops passes (-1 = forever). Asking again for the animation that is running
     * keeps it going: actor 207 asks for its animation on every draw (GameConfig.drawAll).
     */
    void play(int anim, int loops) {
        if (anim != this.anim || finished) {
            this.anim = anim;
            step = 0;
            stepTime = 0;
            finished = false;
        }
        this.loops = loops;
    }

    void update(int dtMs) {
        if (finished || sprite == null) {
            return;
        }
        stepTime += dtMs;
        int length;
        while (stepTime >= (length = Math.max(1, sprite.frameDuration(anim, step)) * TICK_MS)) {
            stepTime -= length;
            if (++step >= sprite.frameCount(anim)) {
                if (loops > 0 && --loops == 0) {
                    // A finished animation holds its last step.
                    step--;
                    stepTime = 0;
                    finished = true;
                    return;
                }
                step = 0;
            }
        }
    }

    boolean isFinished() {
        return finished;
    }

    int getAnimation() {
        return anim;
    }

    int getStep() {
        return step;
    }

    int getFrame() {
        return sprite.frameIndex(anim, step);
    }

    /**
     * Selects the palette (colour variant) this player draws with. It is also selected on the
     * sprite at once, because the head and flame are drawn straight from getSprite() as well.
     */
    void selectPalette(int pal) {
        palette = pal;
        if (sprite != null) {
            sprite.selectPalette(pal);
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void render() {
        if (sprite == null) {
            return;
        }
        // Sprites are shared between players, so the palette is selected before every draw.
        sprite.selectPalette(palette);
        sprite.drawFrame(GameEngine.graphics, anim, step, x, y, 0);
    }

    // --- tile layers ---

    private static int viewW = 240;
    private static int viewH = 320;
    private static int tileW = 20;
    private static int tileH = 20;
    // Per layer: block A (u16 w, u16 h, then the tiles), block B (flip bits) or null, tileset.
    private static byte[][] maps = new byte[8][];
    private static byte[][] flips = new byte[8][];
    private static Sprite[] tilesets = new Sprite[8];
    private static int[] cols = new int[8];
    private static int[] rows = new int[8];
    // Scroll origin: the layer pixel drawn at the view's top left corner.
    private static int[] originX = new int[8];
    private static int[] originY = new int[8];

    static void configure(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
        viewW = viewWidth;
        viewH = viewHeight;
        tileW = tileWidth;
        tileH = tileHeight;
    }

    /**
     * Creates a layer from a map block and a flip block. The unused block and the last four
     * arguments (always null, false, 16, 2, 2) are not needed here.
     */
    static void addLayer(int layer, byte[] map, byte[] attr, byte[] unused, Sprite tiles,
            boolean b, int i1, int i2, int i3) {
        releaseLayer(layer);
        if (map == null || map.length < 4) {
            return;
        }
        int w = (map[0] & 0xFF) | (map[1] & 0xFF) << 8;
        int h = (map[2] & 0xFF) | (map[3] & 0xFF) << 8;
        if (map.length < 4 + w * h) {
            return;
        }
        maps[layer] = map;
        flips[layer] = attr != null && attr.length >= w * h ? attr : null;
        tilesets[layer] = tiles;
        cols[layer] = w;
        rows[layer] = h;
    }

    static void releaseLayer(int layer) {
        maps[layer] = null;
        flips[layer] = null;
        tilesets[layer] = null;
        cols[layer] = 0;
        rows[layer] = 0;
    }

    static int getXLimit(int layer) {
        return cols[layer] * tileW;
    }

    static int getYLimit(int layer) {
        return rows[layer] * tileH;
    }

    static void setOrigin(int layer, int x, int y) {
        originX[layer] = x;
        originY[layer] = y;
    }

    static int getViewX(int layer) {
        return originX[layer];
    }

    static int getViewY(int layer) {
        return originY[layer];
    }

    /** Tile byte at tile coordinates; 255 = empty or outside the map. */
    static int tileAt(int layer, int tx, int ty) {
        byte[] map = maps[layer];
        if (map == null || tx < 0 || ty < 0 || tx >= cols[layer] || ty >= rows[layer]) {
            return 255;
        }
        return map[4 + ty * cols[layer] + tx] & 0xFF;
    }

    /**
     * Draws the tiles of layer that fall in the view, with the view's top left corner (the
     * layer's scroll origin) at screen point x, y.
     */
    static void drawLayer(Graphics g, int x, int y, int layer) {
        byte[] map = maps[layer];
        Sprite tiles = tilesets[layer];
        if (map == null || tiles == null) {
            return;
        }
        int left = originX[layer];
        int top = originY[layer];
        // The origin may be negative: layers 4 and 5 can start right of or below the view.
        if (left + viewW <= 0 || top + viewH <= 0) {
            return;
        }
        int w = cols[layer];
        byte[] flip = flips[layer];
        int tx0 = left < 0 ? 0 : left / tileW;
        int ty0 = top < 0 ? 0 : top / tileH;
        int tx1 = Math.min(w, (left + viewW + tileW - 1) / tileW);
        int ty1 = Math.min(rows[layer], (top + viewH + tileH - 1) / tileH);
        for (int ty = ty0; ty < ty1; ty++) {
            for (int tx = tx0; tx < tx1; tx++) {
                int i = ty * w + tx;
                int tile = map[4 + i] & 0xFF;
                if (tile != 255) {
                    tiles.draw(g, tile, x + tx * tileW - left, y + ty * tileH - top,
                            flip == null ? 0 : flip[i] & 3);
                }
            }
        }
    }

    // --- sound channels ---

    private static Player[] players = new Player[0];
    // Channel last started to loop forever (the music), or -1.
    private static int music = -1;

    /** Makes room for count channels (the 35 sound ids); channels already loaded are kept. */
    static void allocateChannels(int count) {
        if (count > players.length) {
            Player[] grown = new Player[count];
            System.arraycopy(players, 0, grown, 0, players.length);
            players = grown;
        }
    }

    private static Player channel(int ch) {
        return ch >= 0 && ch < players.length ? players[ch] : null;
    }

    static boolean isLoaded(int ch) {
        return channel(ch) != null;
    }

    /** format is the pack entry's header byte: 1 = MIDI, anything else WAV. */
    static void loadChannel(byte[] data, int format, int ch, boolean unused) {
        unloadChannel(ch);
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(data),
                    format == 1 ? "audio/midi" : "audio/x-wav");
            p.realize();
            p.prefetch();
            allocateChannels(ch + 1);
            players[ch] = p;
        } catch (Throwable t) {
            // No audio device or bad data: the channel stays unloaded and is skipped.
            if (p != null) {
                try {
                    p.close();
                } catch (Throwable t2) {
                }
            }
        }
    }

    static void unloadChannel(int ch) {
        Player p = channel(ch);
        if (p == null) {
            return;
        }
        players[ch] = null;
        try {
            p.close();
        } catch (Exception e) {
        }
    }

    static boolean isPlaying(int ch) {
        Player p = channel(ch);
        return p != null && p.getState() == Player.STARTED;
    }

    static void stopChannel(int ch) {
        Player p = channel(ch);
        if (p != null) {
            try {
                p.stop();
            } catch (Exception e) {
            }
        }
    }

    /** Starts channel ch from its beginning, loops passes (-1 = forever). */
    static void playChannel(int ch, int loops) {
        Player p = channel(ch);
        if (p == null) {
            return;
        }
        try {
            p.stop();
            try {
                p.setMediaTime(0);
            } catch (MediaException e) {
                // Some MIDI players cannot seek; they still start.
            }
            p.setLoopCount(loops < 0 ? -1 : Math.max(1, loops));
            p.start();
            if (loops < 0) {
                music = ch;
            } else if (ch == music) {
                music = -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mode 0: no background sound. Stops the looping channel but lets a one-shot finish, e.g. the
     * click played just before the pause menu opens. Other modes change nothing.
     */
    static void setMode(int mode) {
        if (mode == 0 && music >= 0) {
            stopChannel(music);
            music = -1;
        }
    }

    /**
     * Before a countdown beep, with everything stopped: hands the audio device back from the
     * stopped channels, as many handsets prefetch only one player at a time. start() prefetches
     * them again when they are next played.
     */
    static void deallocateStopped() {
        for (int ch = 0; ch < players.length; ch++) {
            Player p = players[ch];
            if (p != null && p.getState() != Player.STARTED) {
                try {
                    p.deallocate();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Race over: stops every channel, so the win or lose jingle plays alone. */
    static void resetState() {
        for (int ch = 0; ch < players.length; ch++) {
            stopChannel(ch);
        }
        music = -1;
    }

    /** Restart: stops every channel (a jingle may still run) and frees the audio device. */
    static void stopAndRelease() {
        resetState();
        deallocateStopped();
    }
}
