import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen Nokia canvas that also runs as a Runnable. FullCanvas hands the soft keys to the key
 * handlers as ordinary key codes, which is why -6 and -7 appear in the key table below. Almost all
 * state is static and shared by every instance. The constructor stores itself in both instance and
 * canvas.
 */
public final class GameEngine extends FullCanvas implements CostTable, Runnable {
    static MIDlet midlet;
    private static GameEngine canvas;
    public static boolean bloodEnabled;
    public static int gameState;
    private static long startTime;
    private static int tickCount;
    private static boolean suspended;
    private static long lastFrameTime;
    private static long frameDuration;
    private static long pauseTime;
    private static boolean repaintPending;
    private static boolean inputLocked;
    static int screenState;
    private static int[] screenStack;
    private static int selectedIndex;
    private static int stackDepth;
    private static int transitionKind;
    private static boolean dirty;
    private static int[][] keyMap;
    private static int keyMapCount;
    private static boolean isMenuOpen;
    private static boolean fadeOut;
    private static int[][] frameTable;
    public static int currentLevel;
    private static boolean hasFocus;
    private static boolean soundOn;
    private static int fadeStep;
    private static int delay;
    private static short[] mainMenuItems;
    private static int animFrame;
    private static int holdFrames;
    private static int colCount;
    private static boolean altSoftLeft;
    private static int lastKey;
    private static short[] shopItems;
    private static int shopIndex;
    private static short[] itemIds;
    private static String playerIdent;
    private static short[] menuOptions;
    private static int menuCursor;
    private static int menuTop;
    private static int menuCount;
    private static int health;
    private static int extrasCursor;
    private static int keyHeld;
    private static int lineHeightSum;
    private static int elapsedSeconds;
    private static int colOffset;
    private static boolean fullscreen;
    private static int cellSize;
    private static int itemScroll;
    private static short[] buttonCodes;
    private static int[][] baseStats;
    private static byte[][][] upgradeStats;
    private static int rowCursor;
    private static int dialTarget;
    private static int frameIndex;
    private static int[] upgradeBonus;
    private static int animPhase;
    private static int animState;
    private static String statusText;
    private static int hudOffset;
    private static short[] skillIcons;
    private static short[] skillNameIds;
    private static short[][] upgradeLevelNameIds;
    private static byte[] previewLevels;
    private static int shopCursor;
    private static int selectedPart;
    private static int fadeMax;
    private static int blockIndex;
    private static int[] unlockQueue;
    private static int unlockCount;
    private static boolean confirmed;
    private static int[] colors;
    private static int bonusCount;
    private static int bonusTimer;
    private static int[] partLabelFrames;
    private static int[] partNameIds;
    private static int[][] partOptionFrames;
    private static byte[] previewSelection;
    private static int endFlag;
    private static int scaleX;
    private static int dragX;
    private static int dragY;
    private static final int[] tickerState;
    private static final int[] tickerTimer;
    private static final int[] tickerX;
    private static final int[] tickerScroll;
    private static final int[] tickerY;
    private static final int[] tickerAnchor;
    private static final int[] tickerWidth;
    private static final int[] tickerGap;
    private static final int[] tickerSpeed;
    private static final String[] tickerText;
    private static final int[] tickerFont;
    private static final int[] tickerPalette;
    private static final int[] tickerTextWidth;
    static int currentSlot;
    private static int[] slotValues;
    private static int[] slotTargets;
    static int[] backgroundIds;
    private static int[] heroIds;
    private static final Font bodyFont;
    private static int fontHeight;
    private static int cursorWorld;
    private static short[] levelIcons;
    private static int[] iconOffsets;
    private static byte iconState;
    private static int eventIndex;
    private static short[] eventTable;
    private static int itemCursor;
    private static int itemTotal;
    private static short[] itemList;
    private static int cardCursor;
    private static short[] cardIds;
    private static boolean sceneChanged;
    private static long raceTime;
    static long elapsedTime;
    private static int penaltyCount;
    private static long timeLimitMs;
    private static long lastTimestamp;
    static long gameStartMs;
    private static long pauseStartMs;
    private static long savedBonusTime;
    static int pickupCount;
    static int specialCount;
    private static int bossPhase;
    private static int bossHp;
    private static int bossTimer;
    private static int bossX;
    private static int bossY;
    private static int comboCount;
    private static int comboTimer;
    private static int highlightFrames;
    private static int savedPickupCount;
    private static int savedSpecialCount;
    private static int fadeDir;
    private static int flashTimer;
    private static int shotCooldown;
    private static int reloadTimer;
    private static int savedScore;
    private static int[][] levelRecords;
    public static int[] levelParams;
    static int playMode;
    private static int mainMenuId;
    private static int goalType;
    private static int menuSelection;
    public static boolean demoMode;
    public static int cursorColor;
    private static short cursorFrame;
    private static int messageTimer;
    private static int aimAngle;
    private static int minAimAngle;
    private static int maxAimAngle;
    private static int aimAngleRange;
    private static int aimStart;
    private static String currentName;
    private static String levelName;
    private static int itemCount;
    private static int popupHeight;
    private static int lowestScore;
    private static int bestLabelWidth;
    private static int countLabelWidth;
    private static byte[] colorBuffer;
    public static int cursorX2;
    public static int cursorY2;
    public static boolean raceWon;
    private static int aimVelocity;
    private static short selectedItemId;
    private static int upgradeCursor;
    private static int bannerSpeed;
    private static short[] menuItemIds;
    private static boolean[] menuItemEnabled;
    private static final int maxUpgradeSlots;
    private static int hintTimer;
    private static boolean returnToList;
    static int introPhase;
    private static int chapterIndex;
    private static String hintText;
    private static int lastSavedSlot;
    private static int lastLoadedSlot;
    private static int pendingAction;
    private static int[] scoreTargets;
    private static int[] scoreShown;
    private static int statIndex;
    private static int stateMenu;
    private static int tallyRunning;
    private static int tallyDone;
    private static int statValue;
    private static int statMax;
    private static int statTimer;
    private static int hudHeight;
    private static int hudY;
    private static int hudX;
    private static int hudWidth;
    private static boolean showDebug;
    static int debugMode;
    private static String[] modeNames;
    private static int[] soundMap;
    public static final int[] colorPalette;
    private static boolean soundLoaded;
    private static boolean musicPlaying;
    private static int currentTrack;
    private static boolean vibrationOn;
    private static boolean soundPending;
    public static boolean disabled;
    public static int volume;
    private static int soundId;
    private static boolean loopSound;
    private static boolean isBusy;
    private static byte[][][] animData;
    private static short[] animFrames;
    private static short[] animDurations;
    private static int[][] animOffsets;
    private static boolean animLoop;
    private static boolean animDone;
    private static int animCounter;
    private static boolean spritesLoaded;
    private static boolean isStarted;
    private static boolean firstRun;
    private static int spriteCount;
    private static int spriteIndex;
    private static int maxParticles;
    private static GameConfig[] activeSprites;
    private static int[] particleTimers;
    private static int particleCount;
    private static long fpsStart = -1;
    private static long fpsTime;
    private static int fpsValue;
    private static boolean showFps;
    public static int[] defaultParams;
    private static String[] debugLines;
    public static boolean textLoaded;
    private static String[] hintTexts;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int lineSpacing;
    private static int textColor;
    private static int logLevel;
    private static int textScroll;
    private static String[] textLines;
    private static int pageIndex;
    private static int pageCount;
    private static int pageTimer;
    private static short[] pageIds;
    private static Sprite[] fonts;
    public static Sprite[] sprites;
    private static int[] entityOrder;
    private static byte[] packedData;
    private static short[][] comboTable;
    private static byte[][] conditionExprs;
    private static int[] screenMode;
    private static int[] counters;
    private static boolean[] unlockedLevels;
    private static boolean[] clearedLevels;
    private static int[] slotOrder;
    private static int queueLength;
    private static boolean paletteLoaded;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapOffset;
    private static boolean mapLoaded;
    private static byte[] mapData;
    static GameConfig player;
    static GameConfig nextConfig;
    private static boolean rollBack;
    private static int viewTop;
    private static int viewHeight;
    private static Sprite[] activeUnits;
    private static int worldWidth;
    private static int worldHeight;
    private static int[] bikePrices;
    private static int[][] upgradePrices;
    private static int[][] partPrices;
    private static boolean hasPendingSave;
    private static byte[] levelStars;
    private static int starTotal;
    private static int balance;
    private static byte[][][] bikeUpgrades;
    static int frameCount;
    private static byte[][] partState;
    private static int saveSlot;
    private static int saveVersion;
    public static byte controlScheme;
    private static int coins;
    public static long playTime;
    private static int recordCount;
    private static int recordIndex;
    private static boolean recordDirty;
    private static String recordName;
    private static int loadStep;
    private static int loadTotal;
    private static int loadTimer;
    private static boolean hasLoadedSave;
    private static boolean altSoftRight;
    private static byte[][][] frameAlpha;
    private static int[] alphaValues;
    private static String[] codeStrings;
    private static int forcedStars;
    static boolean cheatEnabled;
    private static StringBuffer inputBuffer;
    private static String codeInput;
    private static long[] pixelBuffer;
    private static String[] nameList;
    private static String[] descList;
    private static String[] toastLabels;
    private static int[] toastCounts;
    private static byte[] toastKinds;
    private static byte[] toastScoring;
    private static int[] toastAges;
    private static int[] costTable;
    private static int[] rangeTable;
    private static int[] speedTable;
    private static int[] cooldownTable;
    private static int[] toastValues;
    private static Object[] cacheObjects;
    private static int listSize;
    private static int listCursor;
    private static boolean difficultyChanged;
    private static int inputRepeat;
    private static String[] lineBuf;
    private static int totalSteps;
    private static int charIndex;
    private static boolean hasBestScore;
    private static boolean isTimerUp;
    private static int anim;
    private static short[][][] screenLayouts;
    private static short[] frameBuffer;
    private static int[] flags;
    public static int cameraX;
    public static int cameraY;
    private static int cameraVelX;
    private static int cameraVelY;
    private static int pressCount;
    private static int focusLost;
    private static int focusTime;
    private static int confirmAction;
    private static int confirmTextId;
    private static short[] confirmAnswers;
    private static int confirmChoice;
    private static int confirmDefault;
    private static int[] toneDurations;
    public static Graphics graphics = null;
    /** Bit L: every special pickup of level L taken. Saved. */
    static long timeBits;
    /** Scratch pixels for rotated sprites, grown on demand. */
    static int[] renderBuffer;
    private static Graphics backGraphics = null;
    private static DirectGraphics directGraphics = null;
    private static Graphics lastGraphics = null;
    static boolean needsRepaint;
    private static int lastKeyCode;
    private static long frameStart;
    /**
     * These match the 240 by 320 screen, which the constructor sets to full-screen mode, and the
     * viewHeight of 320 set in the static block. Keep them in step.
     */
    static int screenWidth = 240;
    private static int screenHeight = 320;
    private static Display display;
    /**
     * At 66 ms per frame the target rate is about 1000 / 66 ≈ 15 frames per second.
     */
    private static int frameDelay = 66;
    private long lastPaintTime;
    private static int noSelection = -1;
    private static Image backBuffer = null;
    private static Graphics backBufferGraphics = null;
    private static boolean useBackBuffer = true;
    static int frameDelta;
    private static long lastTickTime;
    private static int elapsedMs;
    private static int animTick;
    static GameEngine instance;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static int noValue = -9999;
    private static int lastValue;
    private static Hashtable keyTable;
    private static Hashtable actionTable;
    private static int bufferSize = 24;
    private static int cacheSize = 256;
    private static Random random;
    private static int[] sinTable;
    private static int[] angleTable;
    /**
     * This and the other fields with initializers above are set before the angle constants below.
     * Fields assigned in the static block are still zero or null at that point.
     */
    private static int angleRange = 256;
    /**
     * These call toFixedAngle during class initialization, in declaration order and before the static
     * block runs. toFixedAngle must not depend on anything the static block assigns.
     */
    static final int angle90 = toFixedAngle(90);
    static final int angle180 = toFixedAngle(180);
    private static int angle270 = toFixedAngle(270);
    static final int angle360 = toFixedAngle(360);
    static final int angleScale;
    private static InputStream dataStream;
    private static boolean streamOpen;
    private static String dataPath;
    private static int dataOffset;
    private static int dataSize;
    private static int[] dataIndex;
    private static String packName;
    private static InputStream stringStream;
    private static int readPos;
    private static byte[] readBuffer;
    private static int streamPos;
    private static int readLimit;
    private static short lastCount;
    private static int bitValue;
    private static boolean bitFlag;
    private static byte[][] scriptBytes;
    private static int bytesRead;
    private static String encodingName;
    private static int[] blockStarts;
    private static byte[][] blockData;
    private static int[] spriteSizes;
    private static int[][] spriteRects2;
    private static String[][] textTables;
    private static RecordStore recordStore;
    private static int fillColor;
    private static int[] fillPixels;
    private static Image bgImage;
    private static boolean hasBackground;
    static final boolean clipEnabled;
    private static boolean debugOverlay;
    private static int effectFlags;
    private static int[][] gridCells;
    static boolean layerVisible;
    static int originX;
    static int originY;
    private static Image tempImage;
    private static Graphics tempGraphics;
    private static Image maskImage;
    private static int secondaryFlags;
    private static int spawnY;
    static long frameTime = 0;
    private static long fpsShown = 0;
    private static long fpsFrames = 0;
    private static long elapsedTime2 = 0;
    private static boolean active2;
    public static int frameCounter;
    private static int holdCountdown;
    private static boolean actionPending;
    private static int modalTicks;
    private static String currentText;
    private static boolean freshStart = false;
    private static boolean altSoftCenter = false;
    private static boolean transitionPending;
    static boolean isCodeValid;
    private static int baseIndex;
    private static int[] levelThresholds;
    private static int pendingScreen;
    private static short[] cellTypes;
    public static boolean active;
    private static int stateTimer;
    private static boolean keysLocked;
    private static int[] keyCodes;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean paintRequested;
    private static boolean sizeChanged;
    private static int[][] screenParams;
    private static boolean loadingDone;
    private static int titleOffsetX;
    private static int optionsCursor;
    private static String playerName;
    private static short[] shortBuffer;
    private static int creditScrollY;
    private static int scrollBaseY;
    private static int scrollSpeed;
    private static int scrollTime;
    private static int firstLine;
    private static int creditVisibleLines;
    private static int textAreaTop;
    private static int creditLineHeight;
    private static int lineGap;
    private static boolean fullRedraw;
    private static int extrasScroll;
    private static int menuIndex;
    private static int frame;
    private static int[] levelScores;
    private static int messageId;
    private static String messageText;
    private static int blockCount;
    private static int dialogResult;
    private static boolean inputEnabled;
    private static int[] tempValues;
    private static int[][] rects;
    private static byte[] saveBuffer;
    private static int levelCursor;
    private static short[] soundIds;
    private static byte bounceStep;
    private static short[] tabItems;
    private static boolean hasCompleted;
    public static boolean dialogShown;
    private static boolean finished;
    private static int chargeLevel;
    private static int selectedBike;
    private static int lastLevel;
    private static String[] itemNames;
    private static String[] classNames;
	 private static int[] keyStates;
	 private static int keyCode;
	 private static boolean interrupted;
	 private static boolean shown;
	 private static boolean loading;
	 private static boolean exitRequested;
	 private static short[] tempEntry;
	 private static int starCount;
	 private static int hudTimer;
	 private static short[] entryBuffer;
	 private static long lastFrameTimeMs;
	 private static long bonusTime;
	 private static int levelScore;
	 private static int barValue;
	 private static int barTarget;
	 static int barMin;
	 private static String levelTitle;
	 private static boolean canContinue;
	 private static byte[] musicData;
	 private static int trackTime;
	 private static int idleTicks;
	 private static String message;
	 private static int toastCount;
    private static int idleTimer;
    private static boolean busy;
    private static int[] intBuffer;
    private static int frameTimer;
    private static int scrollOffset;
    private static int posX;
    private static int posY;
    private static boolean overlayVisible;
    private static boolean queued;
    private static boolean redraw;
    private static int mode;
    private static boolean started;
    private static int[][] grid;
    private static byte[][][] resourceData;
    private static String text;
    private static short[] layoutBuffer;
    private static boolean toggled;

    // ── Customization screen state ────────────────────────────────

    private static int partIndex;
    private static int shopState;
    private static int partScroll;
    private static int previewX;
    private static int previewY;
    static int[] scoreTable;
    private static int[] buttonBounds;
    private static int levelType;
    private static boolean waiting;
    private static int offsetValue;
    private static int widthValue;
    private static boolean marked;
    private static int yOffset;
    private static boolean notified;
    private static boolean prepared;
    private static boolean quitting;
    private static boolean ready;
    private static int entryIndex;
    private static short[] shortData;
    private static int gaugeValue;
    private static int heightValue;
    private static int jumpValue;
    private static int keyValue;
    private static int lapCount;
    private static int modeValue;
    private static int orderValue;
    private static byte[][][] byteTables;
    private static String nameText;
    private static int yPosition;
    private static int[] indices;
    private static byte[] byteData;
    private static short[] shortValues;
    private static int baseScore;
    private static int baseSpeed;
    private static int titleOffset;
    private static short rotation;
    private static int carX;
    private static boolean[] menuEnabled;
    private static int introTime;
    private static int introFrame;
    private static int nextMessage;
    private static int unlockedGroup;
    private static int stars;
    private static int tallyState;
    private static int tallyTicks;
    private static int tallyRow;
    private static int newUnlocks;
    private static boolean introPaused;
    private static int textBoxText;
    private static int textBoxFont;
    private static int textBoxColor;
    private static int textBoxMode;
    private static int lineHeight;
    private static int visibleLines;
    private static int lineCount;
	private static int keyLeftHeld;
	private static int deaths;
	private static short[] attackIds;
	private static byte[] byteBuffer;
	private static int itemSpacing;
	private static int exitStep;
	private static int returnScreen;
	private static boolean isInTransition;
	private static int statsPage;
	private static boolean forceRedraw;
	private static boolean hintOpen;
	public static int debugLevel;
	private static int debugCounter;
	private static boolean isRecording;
	private static byte[][][] scriptSections;
	private static short[] scriptIds;
	private static short[] scriptTicks;
	private static int[][] scriptOffsets;
	private static boolean isEnding;
	private static int pendingSound;
	private static boolean hasInput;
	private static boolean showMinimap;
	private static int lastScoreDelta;
	private static int comboBonus;
	private static int activeSpriteCount;
    private static int rowOffset;
    private static int resultCode;
    private static int pressDelay;
    private static int menuOffset;
    private static boolean isBossFight;
    private static boolean autoFire;
    private static long saveTimestamp;
    private static long lastInputMs;
    private static int inputLagFrames;
    private static int hintIndex;
    private static int pageMax;
    private static int creditStartY;
    private static boolean[] doneFlags;
    private static int animStep;
    private static int stepCount;
    private static int queueTail;
    private static boolean[] loadedFlags;
    private static boolean menuBuilt;
    private static boolean cacheValid;
    private static int[] valueTable;
    private static int[] indexTable;
    private static int[] offsetTable;
    private static short[][] tileData;
    private static int[] soundParams;

    private static short[] paletteData;
    private static int[] opcodeLengths;
    private static int[] iconIds2;
    static GameConfig rightPanel;
    private static int action;
    private static int phase;
    private static int localIdx;
    public static boolean paused2;
    private static boolean markerVisible;
    private static int eventKey;
  private static boolean dataLoaded;
  private static String lastName;
  private static int resourceSize;
  private static byte[] resourceBuffer;
    private static int[][] spriteRects;

    private static String[][] stringTable;
    private static int selectedLevel;
    static public int padSpeed;
    static boolean gridDirty;
    public static boolean debugEnabled;
    private static int[][] armorTable;
    /**
     * Side output: the width of the last produced buffer, swapped with resultHeight when a rotation
     * (transform bit 4) is applied.
     */
    static int resultWidth;
    static int resultHeight;
	/** Effect parameters: setTableEntry and setLevels write them, the effect routines read slots 0 to 5. */
	public static int[] intTable = new int[6];
	static boolean hasTransparency;
	static int cachedW;
	static int cachedH;

    static {
        angleScale = 804;
        bytesRead = 0;
        encodingName = "UTF-8";
        hasBackground = false;
        clipEnabled = true;
        debugOverlay = false;
        effectFlags = 0;
        gridCells = null;
        tempImage = null;
        tempGraphics = null;
        maskImage = null;
        secondaryFlags = 0;
        spawnY = 0;
        pauseTime = -1L;
        repaintPending = false;
        inputLocked = false;
        // -1 can never be a valid array index, so screenState, selectedIndex, currentSlot,
        // lastSavedSlot, lastLoadedSlot and forcedStars all start out of range.
        screenState = -1;
        screenStack = new int[8];
        selectedIndex = -1;
        keyMap = new int[128][2];
        frameTable = new int[16][2];
        soundOn = true;
        altSoftLeft = true;
        shopItems = new short[]{1047, 1049, 1055, 1058, 1057};
        itemIds = new short[]{1060, 1061};
        health = 0;
        extrasCursor = 0;
        keyHeld = 0;
        lineHeightSum = 0;
        fullscreen = false;
        buttonCodes = new short[]{14, 15, 16, 17, 18};
        // Every row adds up to 100 (for example 20 + 20 + 30 + 30). The six rows are the six
        // possible orderings of two 20s and two 30s.
        baseStats = new int[][]{{20, 20, 30, 30}, {20, 30, 20, 30}, {20, 30, 30, 20}, {30, 30, 20, 20}, {30, 20, 30, 20},
                {30, 20, 20, 30}};
        // Five layers of four rows with four bytes each. Within a layer, row k is k times row 1.
        // For layer 0, row 1 is (8, 5), so row 3 is (24, 15). Layer 1 is all zero.
        upgradeStats = new byte[][][]{{{0, 0, 0, 0}, {8, 5, 0, 0}, {16, 10, 0, 0}, {24, 15, 0, 0}},
                {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
                {{0, 0, 0, 0}, {5, 8, 0, 0}, {10, 16, 0, 0}, {15, 24, 0, 0}},
                {{0, 0, 0, 0}, {5, 5, 0, 0}, {10, 10, 0, 0}, {15, 15, 0, 0}},
                {{0, 0, 0, 0}, {5, 0, 5, 0}, {10, 0, 10, 0}, {15, 0, 15, 0}}};
        upgradeBonus = null;
        skillIcons = new short[]{9, 17, 15, 11, 13};
        skillNameIds = new short[]{1072, 1075, 1074, 1073, 1076};
        // Five groups of four consecutive values. Together they use 32 to 51 exactly once each,
        // with the groups in the order 32, 44, 40, 36, 48.
        upgradeLevelNameIds = new short[][]{{32, 33, 34, 35}, {44, 45, 46, 47}, {40, 41, 42, 43}, {36, 37, 38, 39}, {48, 49, 50, 51}};
        previewLevels = new byte[5];
        unlockQueue = new int[14];
        unlockCount = 0;
        colors = new int[8];
        // Entry i is 2 * i: 0, 2, 4, 6, 8.
        partLabelFrames = new int[]{0, 2, 4, 6, 8};
        partNameIds = new int[]{1079, 1080, 1081, 1082, 1083};
        // Five groups of four consecutive values, covering 56 to 75 in order.
        partOptionFrames = new int[][]{{56, 57, 58, 59}, {60, 61, 62, 63}, {64, 65, 66, 67}, {68, 69, 70, 71}, {72, 73, 74, 75}};
        previewSelection = new byte[5];
        tickerState = new int[8];
        tickerTimer = new int[8];
        tickerX = new int[8];
        tickerScroll = new int[8];
        tickerY = new int[8];
        tickerAnchor = new int[8];
        tickerWidth = new int[8];
        tickerGap = new int[8];
        tickerSpeed = new int[8];
        tickerText = new String[8];
        tickerFont = new int[8];
        tickerPalette = new int[8];
        tickerTextWidth = new int[8];
        currentSlot = -1;
        // Five entries, the same count as heroIds, skillIcons, skillNameIds, upgradeLevelNameIds, partOptionFrames,
        // partNameIds and buttonCodes.
        backgroundIds = new int[]{89, 87, 91, 88, 90};
        heroIds = new int[]{4, 2, 6, 3, 5};
        // In MIDP, 0, 0, 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        bodyFont = Font.getFont(0, 0, 8);
        cursorWorld = -1;
        levelIcons = new short[5];
        eventTable = new short[]{1085, 1096, 1087, 1097, 2049, 2050, 2136, 2137, 2138, 2139};
        itemList = new short[]{1047, 1049, 1055, 1058};
        cardIds = new short[]{1060, 1061};
        sceneChanged = false;
        goalType = 0;
        demoMode = false;
        minAimAngle = toFixedAngle(-130);
        // The assignment inside the parentheses sets maxAimAngle first. The range is then max
        // minus min, so both ends are fixed in one statement. The window runs from -130 to 50
        // degrees, 180 degrees wide.
        aimAngleRange = (maxAimAngle = toFixedAngle(50)) - minAimAngle;
        // Starting at the smallest int means any real score compares greater than or equal to it.
        lowestScore = Integer.MIN_VALUE;
        colorBuffer = new byte[8];
        bannerSpeed = 6;
        menuItemIds = new short[]{2071, 2072, 2073, 1062, 1053, 2074, 2076, 1063};
        // With eight menu item ids this is 15 * 8 + 10 = 130. Adding or removing ids changes it.
        maxUpgradeSlots = 15 * menuItemIds.length + 10;
        lastSavedSlot = -1;
        lastLoadedSlot = -1;
        scoreTargets = new int[8];
        scoreShown = new int[8];
        stateMenu = 0;
        tallyRunning = 1;
        tallyDone = 2;
        hudHeight = 20;
        modeNames = new String[]{"HEAP", "FPS", "LOADING"};
        soundMap = new int[]{5, 1, 2, 3, 4, 7, 9, 13, 15, 6};
        colorPalette = new int[]{30, 29, 24, 13, 21, 9};
        disabled = false;
        isBusy = false;
        isStarted = true;
        firstRun = true;
        // maxParticles has to be assigned before particleTimers is sized from it two lines down. If
        // it were set later, the array would be created with length 0.
        maxParticles = 32;
        activeSprites = new GameConfig[32];
        particleTimers = new int[maxParticles];
        defaultParams = null;
        debugLines = new String[64];
        hintTexts = new String[256];
        logLevel = 1;
        comboTable = new short[27][];
        slotOrder = new int[256];
        viewHeight = 320;
        worldWidth = 0;
        worldHeight = 0;
        // Values rise strictly from 0 to 8900.
        bikePrices = new int[]{0, 5500, 6200, 7000, 7500, 8900};
        // Each row starts at 0 and never decreases. Row 1 is all zero.
        upgradePrices = new int[][]{{0, 1000, 1500, 2500}, {0, 0, 0, 0}, {0, 3000, 3500, 4100}, {0, 2000, 3500, 5000},
                {0, 1500, 2000, 2500}};
        // Each row starts at 0 and increases.
        partPrices = new int[][]{{0, 900, 1000, 1250}, {0, 600, 850, 1060}, {0, 300, 420, 500}, {0, 280, 400, 550},
                {0, 500, 650, 1000}};
        hasPendingSave = false;
        levelStars = new byte[64];
        bikeUpgrades = new byte[6][5][2];
        partState = new byte[5][2];
        hasLoadedSave = false;
        altSoftRight = false;
        frameAlpha = new byte[3][][];
        alphaValues = new int[3];
        int[] codeValues = {2134982977, 2134982977, 1598112065, 1598112065, 2134982977, 2133535531, 2134982977, 2134982977,
                2134982977, 2134982977, 2134982977};
        codeStrings = new String[]{"*#123_", "*#2233", "*#8877", "*721721", "#823823", "*#*377"};
        forcedStars = -1;
        inputBuffer = new StringBuffer(13);
        pixelBuffer = new long[10];
        toastLabels = new String[16];
        toastCounts = new int[16];
        toastKinds = new byte[16];
        toastScoring = new byte[16];
        toastAges = new int[16];
        costTable = new int[16];
        rangeTable = new int[16];
        speedTable = new int[16];
        cooldownTable = new int[16];
        toastValues = new int[16];
        // This holds references to the ten arrays, not copies. A write through cacheObjects is
        // seen through the named field, and the other way round. Every array listed must be
        // created above this line, or a null is stored in its place.
        cacheObjects = new Object[]{toastLabels, toastCounts, toastKinds, toastScoring, toastAges, costTable, rangeTable, speedTable, cooldownTable, toastValues};
        lineBuf = new String[4];
        screenLayouts = new short[33][][];
        frameBuffer = new short[17];
        flags = new int[4];
        cameraVelX = 0;
        cameraVelY = 0;
        confirmAnswers = new short[]{1027, 1026};
        toneDurations = new int[]{200, 250, 100, 150, 100, 200};
    }

    /**
     * Both arguments are cast straight away. Anything other than a MIDlet and a Display throws
     * ClassCastException here.
     */
    GameEngine(Object midletObject, Object displayObject) {
        super();
        instance = this;
        lastKeyCode = -1;
        isStarted = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        setFullScreenMode(true);
        actionTable = new Hashtable();
        // number pad and soft keys to game actions
        (keyTable = new Hashtable()).put(new Integer(48), new Integer(6));
        keyTable.put(new Integer(49), new Integer(7));
        keyTable.put(new Integer(50), new Integer(1));
        keyTable.put(new Integer(51), new Integer(9));
        keyTable.put(new Integer(52), new Integer(3));
        keyTable.put(new Integer(53), new Integer(5));
        keyTable.put(new Integer(54), new Integer(4));
        keyTable.put(new Integer(55), new Integer(13));
        keyTable.put(new Integer(56), new Integer(2));
        keyTable.put(new Integer(57), new Integer(15));
        keyTable.put(new Integer(35), new Integer(17));
        keyTable.put(new Integer(42), new Integer(16));
        keyTable.put(new Integer(-6), new Integer(18));
        keyTable.put(new Integer(-7), new Integer(19));
        // direction keys and fire
        actionTable.put(new Integer(-5), new Integer(5));
        actionTable.put(new Integer(-1), new Integer(1));
        actionTable.put(new Integer(-2), new Integer(2));
        actionTable.put(new Integer(-3), new Integer(3));
        actionTable.put(new Integer(-4), new Integer(4));
        // lastPaintTime starts at the same instant, so the first frame's elapsed time is measured
        // from construction.
        lastTickTime = System.currentTimeMillis();
        lastPaintTime = lastTickTime;
        canvas = this;
        sprites = new Sprite[130];
        fonts = new Sprite[3];
        activeUnits = new Sprite[8];
        screenMode = new int[4];
        counters = new int[51];
        try {
            // The loads only run while the static tables are still null. A second engine reuses
            // tables that are already loaded.
            if (packedData == null) {
                loadResInfo();
            }
            if (conditionExprs == null) {
                loadConditionExprs();
            }
        } catch (Exception ignored) {}
        // Applied at once: update only applies requested screens while one is current.
        requestScreen(40);
        applyTransition();
        clearKeys();
        // the "HAS-BLOOD" application property turns blood effects on
        String appProperty = midlet.getAppProperty("HAS-BLOOD");
        // Blood is on only when the property exists and reads exactly "1" after trimming, so " 1 "
        // also counts. A missing property or any other value leaves it off.
        bloodEnabled = false;
        if (appProperty != null && appProperty.trim().equals("1")) {
            bloodEnabled = true;
        }
    }


    private void update() {
        frameTime += frameDelta;

        // Wraps the running clock so it stays within 0..2000 ms.
        if (frameTime > 2000) frameTime = 0;

        frameCounter++;

        if(screenState>=0){

            // Countdown that must reach zero or below before a holding screen reacts to key 18 or
            // a pending action.
            holdCountdown--;
            if(!isHolding())actionPending=false;
            if((isHolding() && !isMenuOpen && !fadeOut && holdCountdown <= 0)){

                if(isMenuOpen || fadeOut)actionPending=false;
                // Pushes screen 30 over the current one, except on screen 26, and applies it at
                // once. The return skips the rest of this frame, including code input.
                if(isKeyPressed(18)||actionPending){
                    if(screenState !=26){
                        clearKeys();
                        GameEngine2.stopChannel(0);
                        if(!actionPending){this.playSfx(10);}
                        requestPush(30);actionPending=false;
                        applyTransition();
                        return;
                    }else{
                        actionPending=false;
                    }
                }

            }

            if(isMenuOpen){
                handleScreenEvent(screenState, 6);
                if(isMenuOpen)tick();
            } else {

                if(fadeOut){
                    handleScreenEvent(screenState, 7);
                    if(fadeOut)tick();
                }else{

                    if(isActive()){

                        if((isUpPressed() || isDownPressed())){
                            // Flips between the two entries of confirmAnswers. This assumes confirmChoice
                            // is only ever 0 or 1.
                            confirmChoice = 1 - confirmChoice;
                            this.playSfx(11);

                        }else if(isSelectPressed()){
                            if(confirmAnswers[confirmChoice] == 1027){

                                switch(confirmAction){
                                    case 0:
                                        altSoftRight=altSoftLeft=false;
                                        requestScreen(2);
                                        break;
                                    case 3:startGame();requestScreen(13);break;
                                    default:
                                        requestBack();
                                        break;
                                }

                            }else{

                                switch(confirmAction){
                                    case 0:altSoftRight=altSoftLeft=true;
                                        requestScreen(2);
                                        break;
                                    case 1:saveTrail(false) ; lastKeyCode = -1; break;
                                    case 2:
                                        // Read before resetTrail and saveTrail run, so the later
                                        // check sees the value from before them. A failed resource
                                        // load is ignored, and screen 4 still opens.
                                        boolean hadPath = baseIndex != 0;
                                        resetTrail() ;
                                        saveTrail(false);
                                        if(hadPath){
                                            try{
                                                loadResource(157 + baseIndex);
                                            }catch(Throwable ignore){}
                                        }
                                        requestScreen(4);break;
                                    case 3: loadLevel(25);applyLevelStats(); break;
                                    case 4:
                                        exitGame();
                                        stopSounds();break;
                                    case 5:showStatus(8);break;
                                    case 6: startGame();showStatus(3);break;
                                    case 7: if(returnToList) showStatus(5); else {startGame();showStatus(8);}break;
                                    case 8:showMenuOrQuit();break;
                                    case 9: startGame();saveTrail(false);lastKeyCode = -1; break;
                                }

                            }
                            this.playSfx(10);

                        }
                    }
                    handleScreenEvent(screenState, 4);

                }
            }

            if(screenState >= 0){

                // Frame count since the screen was entered. applyTransition resets it to 0 on
                // entry, and getVisitCount reads it.
                keyMap[screenState][0]++;
                // Only timers whose first slot is positive advance, by frameDelta each frame.
                for(int k = 0; k < 16; k++)
                    if(frameTable[k][0] > 0)
                        frameTable[k][1] += frameDelta;

            }

            handleScreenEvent(screenState, 5);

            if((isHolding() && holdCountdown <= 0))
                runRecord(screenLayouts[5][18]);
            applyTransition();
        }

        String[] codes = codeStrings;
        currentText = null;
        int cmd = -1;

        int last = bufferSize;
        int current = -1;
        // Finds the highest index of bufferA holding 1, or -1 if none. Key input is skipped only
        // when that index is 0.
        while (--last >= 0) if (bufferA[last] == 1) { current = last; break; }

        if(current != 0) {
            char ch = ' ';

            if (isKeyPressed(16)) ch = '*';
            else if (isKeyPressed(17)) ch = '#';
            else if (isKeyPressed(6)) ch = '0';
            else if (isKeyPressed(7)) ch = '1';
            else if (isUpPressed()) ch = '2';
            else if (isKeyPressed(9)) ch = '3';
            else if (isLeftPressed()) ch = '4';
            else if (isFirePressed()) ch = '5';
            else if (isRightPressed()) ch = '6';
            else if (isKeyPressed(13)) ch = '7';
            else if (isDownPressed()) ch = '8';
            else if (isKeyPressed(15)) ch = '9';

            if (ch != ' ') {
                inputBuffer.append(ch);
                // Keeps at most the last 12 typed keys, so no code longer than 12 can match.
                if(inputBuffer.length()>12)inputBuffer.deleteCharAt(0);
                int len = inputBuffer.length();

                // match the end of the typed keys against each code; '_' matches any key
                mainloop:
                for (int j = 0; j < codes.length; j++) {

                    int codeLength = codes[j].length();

                    if(codeLength <= len) {
                        for (int l = 1; l <= codeLength; l++)
                            if (codes[j].charAt(codeLength - l) != '_' && inputBuffer.charAt(len - l) != codes[j].charAt(codeLength - l))
                                continue mainloop;

                        // Trims the buffer to the matched suffix, then clears it so the same keys
                        // cannot match again. For example, "12345" against code "_45" leaves
                        // "345".
                        inputBuffer.delete(0, len - codeLength);
                        currentText = inputBuffer.toString();
                        inputBuffer.setLength(0);
                        cmd = j;
                        break;
                    }
                }
            }
        }
        if (cmd >= 0) {
            switch(cmd){
                // Code 5 toggles the frame-rate display below.
                case 5: dirty=!dirty; fpsStart=-1; fpsFrames=0; break;
                case 3:
                    if(screenState == 13){
                        if(levelThresholds[currentSlot] > starTotal)
                            levelThresholds[currentSlot] = -1;
                    }else	if(screenState == 14){
                        if(levelParams[7] > starTotal){
                            levelParams[7] = -1;
                            handleScreenEvent(14, 0);
                        }
                    }
                    break;
                case 4:balance = 999999;break;
            }

            if(screenState == 27){

                switch (cmd) {
                    case 2:
                        isCodeValid = !isCodeValid;
                        flags[3] = 1;
                        break;
                    case 0:
                        // The last typed key picks the mode: '0'..'3' set forcedStars and call
                        // beginRound(true), and '4' calls beginRound(false). Other keys do
                        // nothing. currentText is non-null here because cmd is set only on a
                        // match.
                        switch (currentText.charAt(currentText.length() - 1)) {
                            case '0':
                                forcedStars = 0;
                                beginRound(true);
                                break;
                            case '1':
                                forcedStars = 1;
                                beginRound(true);
                                break;
                            case '2':
                                forcedStars = 2;
                                beginRound(true);
                                break;
                            case '3':
                                forcedStars = 3;
                                beginRound(true);
                                break;
                            case '4':beginRound(false);
                        }
                        break;
                }
            }
        }

        if(dirty){
            // -1 marks the counting window as unstarted. Each window that passes 1000 ms stores
            // its frame count in elapsedTime.
            if(fpsStart == -1)fpsStart = System.currentTimeMillis();
            fpsFrames += 1;
            long timeElapsed = System.currentTimeMillis() - fpsStart;
            if (timeElapsed > 1000) {
                fpsShown = fpsFrames;
                fpsFrames = 0;
                fpsStart = System.currentTimeMillis();

                active2 = false;
            }
        }

        if(dirty){
            graphics.setColor(255);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.getFont().getHeight();
            graphics.drawString("FPS    : "+fpsShown, 65, 10, 0);
        }
    }


    public static String getText(int id){
        return getBlockString(id);
    }


    private static int getVisitCount(){return keyMap[screenState][0];}

    private static void tick(){modalTicks++;}

    /**
     * keyMap[s][1] bits: 1 opens the menu phase on entry, 2 starts the fade phase when a
     * transition is requested, 4 marks holding, 8 marks active.
     */
    private static void setHolding(){keyMap[screenState][1] |= 4;}

    private static boolean isHolding(){
        if(screenState < 0) return false;
        if((keyMap[screenState][1] & 4) == 4) return true;
        return false;
    }


    private static boolean isActive(){

        if(screenState < 0) return false;
        if((keyMap[screenState][1] & 8) == 8) return true;
        return false;

    }

    private static void refreshModal(){
        if(screenState >= 0){

            // Set when a transition is requested. applyTransition waits while fadeOut is true, so
            // the screen finishes its fade phase (event 7) first.
            fadeOut = ((screenState < 0) ? false : ((keyMap[screenState][1] & 2) == 2));
            modalTicks = 0;

        }
    }


    private static void popStack(){
        // Lowers the depth only while the screen below receives events 8 and 5, then restores it.
        // The stack itself is left as it was.
        int savedDepth = stackDepth, screen;

        if((screen = peekScreen()) == -1)return;
        stackDepth--;
        handleScreenEvent(screen, 8);
        handleScreenEvent(screen, 5);

        stackDepth = savedDepth;
    }


    /**
     * Replace request. Only one request is pending at a time, so a later request in the same frame
     * overrides it.
     */
    public static void requestScreen(int screenId){

        transitionKind = 0;
        pendingScreen = screenId;
        transitionPending = true;
        refreshModal();

    }


    private static void applyTransition(){

        // Deferred while the menu or fade phase runs; the request stays pending until both end.
        if(!transitionPending || isMenuOpen || fadeOut) return;

        // Replace: the current screen gets events 3 then 1, every stacked screen is unwound, and
        // the new screen gets 0 then 2 with its frame count cleared.
        if(transitionKind == 0){

            int id = pendingScreen;

            if(screenState >= 0){

                handleScreenEvent(screenState, 3);
                handleScreenEvent(screenState, 1);

            }
            while(stackDepth > 0)unwindScreen();

            stackDepth = 0;

            screenState = id;

            handleScreenEvent(screenState, 0);

            handleScreenEvent(screenState, 2);

            keyMap[screenState][0] = 0;

        }

        // Push: screenStack[1..stackDepth] holds the screens underneath, and index 0 is never written.
        // The covered screen gets only event 3, not 1.
        if(transitionKind == 1){

            int id = pendingScreen;

            handleScreenEvent(screenState, 3);

            stackDepth++;
            screenStack[stackDepth] = screenState;

            screenState = id;

            handleScreenEvent(screenState, 0);

            handleScreenEvent(screenState, 2);

            keyMap[screenState][0] = 0;

        }

        if(transitionKind == 2){

            unwindScreen();

        }
        if(screenState >= 0){

            // Bit 1 of the new or restored screen opens its menu phase.
            isMenuOpen = ((screenState < 0) ? false : ((keyMap[screenState][1] & 1) == 1));
            modalTicks = 0;

        }
        transitionPending = false;
    }


    private static void unwindScreen(){

        handleScreenEvent(screenState, 3);

        handleScreenEvent(screenState, 1);

        // Restores the screen saved at the current depth before lowering the depth, the reverse of
        // the push order.
        screenState = screenStack[stackDepth];

        handleScreenEvent(screenState, 2);

        stackDepth--;
    }


    private static int peekScreen(){

        // -1 when the stack is empty.
        return stackDepth == 0 ? -1 : screenStack[stackDepth];
    }


    private static void requestPush(int screenId){

        transitionKind = 1;
        pendingScreen = screenId;
        transitionPending = true;
        refreshModal();

    }


    private static void requestBack(){

        transitionKind = 2;
        transitionPending = true;
        refreshModal();

    }


    // Handles one event of a screen: 0 enters it, 1 leaves it, 4 updates it and 5 draws it.
    private static void handleScreenEvent(int screenId, int event) {
        switch (screenId)
        {
        case 0:
            {
                if (event == 0)
                {
                    // Entering screen 0 resets the loading progress. The bar's minimum width
                    // starts at 3, and charge starts at -2, which is drawn as 0.
                    finished = false;
                    delay = 3;
                    chargeLevel = -2;

                    // Mode 5 builds four threshold labels for the loading screen.
                    if (screenMode[0] == 5)
                    {
                        itemNames = new String[4];
                        classNames = new String[4];

                        switch (goalType)
                        {
                            case 0:
                            case 1:
                            case 2:
                                // In these modes the thresholds are seconds, scaled to
                                // milliseconds for formatTime. The labels are stored in reverse:
                                // index 3 takes thresholds[1] and index 0 takes thresholds[4].
                                // Both arrays hold the same string.
                                classNames[3] = itemNames[3] = GameUtil.formatTime(levelParams[1] * 1000L);
                                classNames[2] = itemNames[2] = GameUtil.formatTime(levelParams[2] * 1000L);
                                classNames[1] = itemNames[1] = GameUtil.formatTime(levelParams[3] * 1000L);
                                classNames[0] = itemNames[0] = GameUtil.formatTime(levelParams[4] * 1000L);
                                break;
                            case 3: {
                                // Score mode fills only indices 1 to 3, so index 0 of both arrays
                                // stays null in this mode.
                                classNames[3] = GameUtil.formatInt(levelParams[1]);
                                classNames[2] = GameUtil.formatInt(levelParams[2]);
                                classNames[1] = GameUtil.formatInt(levelParams[3]);
                                // Parameter 0 is shared, so it is set again right before each
                                // expandTemplate call on template 1078.
                                String template = getText(1078);
                                for (int i = 3; i >= 1; i--) {
                                    setTemplateArg(0, classNames[i]);
                                    itemNames[i] = expandTemplate(template);
                                }
                                // dialogShown is cleared only in score mode.
                                dialogShown = false;
                                break;
                            }
                            // Any other mode leaves every label null.
                            default: break;
                        }

                        // Mode 0 shows text 1036. Other modes show 1037 plus the slot, so slot 2
                        // gives 1039.
                        screenLayouts[10][2][8] = (short) (goalType == 0 ? 1036 : 1037 + currentSlot);
                        // This offset is added to row 6's x when it is drawn, placing the title
                        // relative to x 80. A text 30 pixels wide gives 50. difficulty is used
                        // minus 1, so difficulty 1 picks text 1043.
                        titleOffsetX = 80 - lookupString(1, 1043 + playMode - 1);
                    }

                    // Sprite 61 may be absent. Mode 4 plays its animation; other modes only set
                    // it.
                    if (sprites[61] != null)
                    {
                        if (screenMode[0] == 4)
                        {
                            sprites[61].playAnim(0, 0, -1, -1);

                        } else {
                            sprites[61].setAnim(0, -1);
                        }
                    }

                    stopSounds();

                    // With sound off, pack 157+baseIndex is loaded. Any Throwable is swallowed, so
                    // loading goes on without the pack.
                    if (!soundOn) {
                        try {
                            loadResource(157 + baseIndex);
                        } catch (Throwable ignored) {}
                    }

                    // Pack 3 is loaded only while sprite 1 is missing. On an Exception, memory is
                    // collected and the screen carries on, so sprite 1 may still be null.
                    if (sprites[1] == null)
                    {
                        try { loadResource(3); }
                        catch (Exception e) { gcNow(); }
                    }
                }

                if (event == 4)
                {
                    // Once loading has finished, the next screen is started and the break below
                    // skips loading any further chunk.
                    if (finished)
                    {
                        // Mode 4 just moves on to the screen stored in screenMode[3].
                        if (screenMode[0] == 4) {
                            requestScreen(screenMode[3]);
                        }

                        if (screenMode[0] == 5)
                        {
                            // Game state is reset before either branch, so the script path and the
                            // plain path both start from the reset state.
                            resetLevel(true);

                            // With hasCompleted, the script named by record column 18 runs.
                            // Otherwise screen screenMode[3] is requested. startLevel runs in both
                            // cases.
                            if (hasCompleted)
                            {
                                loadStats();
                                startScript(findScriptIndex(levelRecords[currentLevel][18]), false, true);
                            } else {
                                requestScreen(screenMode[3]);
                            }

                            resetScreen();

                            // Record column 15 picks the start position. A value of 0 uses the
                            // player position; otherwise columns 16 and 17 give x and y. Both
                            // paths flush input and then close dialog 1, in that order.
                            if (levelRecords[currentLevel][15] == 0)
                            {
                                centerCameraOn(player.x, player.y);
                                clearKeys();
                                followPlayer(1);

                            } else {
                                setCameraTarget(levelRecords[currentLevel][16], levelRecords[currentLevel][17]);
                                clearKeys();
                                followPlayer(1);
                            }

                        } break;
                    }
                    // A failed chunk load only frees memory. finished stays false, so the same
                    // load is tried again on the next update.
                    try { advanceLoading(); }
                    catch (Exception e) { gcNow(); }
                }

                if (event == 5) {

                    // chargeLevel starts at -2 on entry, and negative values are drawn as 0.
                    int currentCharge = chargeLevel < 0 ? 0 : chargeLevel;

                    if (screenMode[0] == 5)
                    {
                        short[][] rows;
                        int rowCount = (rows = screenLayouts[10]).length;

                        for (int row = 0; row < rowCount; row++)
                        {
                            // Hidden rows fall into the empty branch and are skipped.
                            if (drawRecordIfVisible(10, row))
                            {
                            } else {

                                if (row == 6)
                                {
                                    copyRecord(10, row);
                                    // Row 6 is drawn from frameBuffer after copyRecord, so the
                                    // title offset can be added for this draw.
                                    frameBuffer[2] += titleOffsetX;
                                    runRecord(frameBuffer);
                                }

                                // Rows 9 to 17 are drawn only when difficulty is not 0.
                                if (row >= 9 && row <= 17 && playMode != 0) {
                                    runRecord(rows[row]);
                                }

                                if (row == 18)
                                {
                                    copyRecord(10, row);
                                    // Bar width is the charge scaled to 240 pixels, never below
                                    // the previous width. Charge 50 of a loadTotal of 200 gives
                                    // 60. loadTotal must be non-zero here.
                                    frameBuffer[5] = (short) Math.max(currentCharge * 240 / loadTotal, delay);
                                    // delay keeps the widest width drawn so far, so the bar never
                                    // shrinks. It starts at 3 on entry.
                                    delay = frameBuffer[5];

                                    runRecord(frameBuffer);
                                }

                                if (row == 22) {
                                    runRecord(rows[row]);
                                }
                            }
                        }
                    } else {
                        // Other modes clear to colour 0 and draw only the progress row 18. The
                        // null check covers layouts that are not loaded yet.
                        fillBackground(0);

                        if (screenLayouts == null || screenLayouts[10] == null) {
                            break;
                        }

                        int rowCount = screenLayouts[10].length;

                        for (int row = 18; row < rowCount; row++)
                        {
                            if (drawRecordIfVisible(10, row))
                            {
                            } else if (row == 18)
                            {
                                copyRecord(10, row);
                                // Same width rule as mode 5: charge scaled to 240, never below the
                                // last width.
                                frameBuffer[5] = (short) Math.max(currentCharge * 240 / loadTotal, delay);
                                delay = frameBuffer[5];

                                runRecord(frameBuffer);
                            }
                        }
                    }
                    break;
                }
                break;
            }

        case 1:
            {
                if (event == 0) {
                    openConfirm(0, 126, 1026);
                }

                int accepted = 0;

                if (event == 4) {
                    // Key 18 confirms. Entry 1 (confirmChoice == 1) turns both altSoftRight and
                    // altSoftLeft on; any other entry turns both off. Screen 2 follows.
                    if (isKeyPressed(18)) {
                        if (confirmChoice == 1) {
                            altSoftRight = true;
                            altSoftLeft = true;
                        } else {
                            altSoftRight = false;
                            altSoftLeft = false;
                        }
                        accepted = 1;
                    }

                    if (accepted != 0) {
                        requestScreen(2);
                    }
                }

                if (event == 5) {
                    int rowCount = screenLayouts[0].length;

                    for (int row = 0; row < rowCount; row++)
                    {
                        if (drawRecordIfVisible(0, row))
                        {
                        } else if (row == 2) {
                            // Row 2 lists confirmAnswers with confirmChoice as the highlighted entry.
                            drawSequence(confirmAnswers, 0, confirmChoice, 0, row, -1, 3, -1, 4, -1, -1, 5, 4);
                        }
                    }
                }
                break;
            }

        case 2:
            {
                if (event == 0) {
                    playSfx(0);
                }

                if (event == 4) {
                    // Any key moves on to the main menu, screen 3.
                    if (isAnyKeyPressed()) {
                        requestScreen(3);
                    }
                }

                if (event == 5) {
                    int row;
                    int rowCount = screenLayouts[21].length;

                    for (row = 0; row < rowCount; row++) {
                        // Each row goes through drawRecordIfVisible; nothing else is drawn on this screen.
                        if (drawRecordIfVisible(21, row))
                        {
                        }
                    }
                }

                break;
            }

        case 3:
        {
            if (event == 0) {
                    // The list is built only on first entry. While mainMenuItems is non-null,
                    // later changes to the ExtraScreen flags are not picked up. Capacity 8 covers
                    // three fixed entries, two optional ones and three more.
                    if (mainMenuItems == null)
                    {
                        mainMenuItems = new short[8];

                        int count = 0;
                        mainMenuItems[count++] = 10;
                        mainMenuItems[count++] = 11;
                        mainMenuItems[count++] = 1062;

                        if (ExtraScreen.isMenuEntryEnabled()) {
                            mainMenuItems[count++] = 12;
                        }

                        if (ExtraScreen.isBonusEntryEnabled()) {
                            mainMenuItems[count++] = 129;
                        }

                        mainMenuItems[count++] = 1053;
                        mainMenuItems[count++] = 1054;
                        mainMenuItems[count++] = 13;
                        // Trimmed so that length is the real entry count, which the cursor wrap
                        // below relies on.
                        mainMenuItems = GameUtil.resizeShortArray(mainMenuItems, count);
                    }

                    // animFrame is the cursor and holdFrames is the first of the four visible
                    // entries.
                    animFrame = 0;
                    holdFrames = 0;
                    colCount = 0;

                    // Sums the positive flags of levels 0 to 24.
                    for (int level = 0; level < 25; level++)
                    {
                        if (levelStars[level] > 0) {
                            colCount += levelStars[level];
                        }
                    }

                    // Scales the sum by 100/75 with integer division: 75 gives 100, 30 gives 40.
                    colCount = (colCount * 100) / 75;

                    playSfx(0);
            }

                if (event == 4) {
                    if (isUpPressed()) {
                        // Going up from the top wraps to the last entry and scrolls the window so
                        // that entry is the fourth one visible. With 7 entries, holdFrames becomes
                        // 3.
                        if (--animFrame < 0)
                        {
                            animFrame = mainMenuItems.length - 1;

                            if (mainMenuItems.length > 4) {
                                holdFrames = mainMenuItems.length - 4;
                            }

                        } else if (holdFrames > animFrame) {
                            // Scrolls up when the cursor moves above the window.
                            holdFrames--;
                        }

                        playSfx(11);

                    } else if (isDownPressed()) {
                        // Going down past the end wraps to the top. Otherwise the window scrolls
                        // once the cursor is four entries below its first visible entry.
                        if (++animFrame >= mainMenuItems.length)
                        {
                            animFrame = 0;
                            holdFrames = 0;

                        } else if (animFrame - holdFrames >= 4) {
                            holdFrames++;
                        }

                        playSfx(11);

                    } else if (isSelectPressed()) {
                        playSfx(10);

                        switch (mainMenuItems[animFrame]) {
                            case 10:
                            {
                                returnToList = false;
                                int levelIndex = -1;

                                // Picks the first level from 0 to 25 with flag -2 whose record
                                // column 7 is within starTotal. If none qualifies, lastLevel is
                                // used. Levels are grouped five per slot, so level 13 gives slot
                                // 2, position 3.
                                for (int level = 0; level < 26; level++) {
                                    if (levelStars[level] == -2 && starTotal >= levelRecords[level][7]) {
                                        levelIndex = level;
                                        break;
                                    }
                                }

                                if (levelIndex < 0) {
                                    levelIndex = lastLevel;
                                }

                                currentSlot = levelIndex / 5;
                                levelCursor = levelIndex % 5;

                                loadLevelAndSetup(levelIndex);
                            }
                            break;

                            case 11:
                            {
                                requestScreen(8);
                            }
                            break;

                            case 12:
                            {
                                requestScreen(7);
                            }
                            break;

                            case 13:
                            {
                                requestPush(18);
                            }
                            break;

                            case 1062:
                                requestScreen(4);
                            break;

                            case 129:
                            {
                                // Resources are released before control passes to ExtraScreen,
                                // which is given key 0 and painted at once.
                                releaseScreenResources();
                                ExtraScreen.open();
                                ExtraScreen.handleKey(0);
                                ExtraScreen.paint(graphics);
                            }
                            break;

                            case 1053:
                                requestScreen(5);
                            break;

                            case 1054:
                                requestScreen(6);
                            break;

                            default: break;
                        }
                    }
                }

                if (event == 5)
                {
                    int rowCount = screenLayouts[11].length;

                    for (int row = 0; row < rowCount; row++)
                    {
                        if (drawRecordIfVisible(11, row))
                        {
                            continue;
                        }

                        // The list row is drawn only while screen 3 is current. Screen 18 calls
                        // this draw as its backdrop and draws its own list on top.
                        if (row == 2 && screenState == 3) {
                            drawSequence(mainMenuItems, holdFrames, animFrame, 11, row, 3, 4, 5, 6, 9, 8, 7, 0);
                        }
                    }
                }

                break;
            }

        case 4:
        {
                if (event == 0) {
                    // Rebuilt on every entry, unlike the main menu. Entry 1057 appears only when
                    // some level flag differs from -2.
                    shopItems = new short[8];

                    int count = 0;
                    shopItems[count++] = 1047;
                    shopItems[count++] = 1049;
                    shopItems[count++] = 1055;
                    shopItems[count++] = 1058;

                    boolean anyProgress = false;

                    for (int index = 0; index < levelStars.length; index++)
                    {
                        if (levelStars[index] != -2) {
                            anyProgress = true;
                            break;
                        }
                    }

                    if (anyProgress) {
                        shopItems[count++] = 1057;
                    }

                    shopItems = GameUtil.resizeShortArray(shopItems, count);

                    // shopCursor is the cursor into shopItems.
                    shopCursor = 0;

                    remapSoftKeys(shopItems);
                    playSfx(0);
                }

                int rowCount;
                if (event == 4) {
                    if (isSelectPressed()) {
                        switch (shopItems[shopCursor])
                        {
                            // Each toggle accepts either id of its pair, and every toggle saves at
                            // once.
                            case 1047:
                            case 1048:
                                altSoftRight = !altSoftRight;
                                remapSoftKeys(shopItems);
                                saveTrail(false);
                            break;

                            case 1049:
                            case 1050:
                                altSoftLeft = !altSoftLeft;
                                if (!altSoftLeft)
                                {
                                    stopSounds();
                                }

                                remapSoftKeys(shopItems);
                                saveTrail(false);

                                if (altSoftLeft)
                                {
                                    // altSoftRight is forced true for this one playSfx call and
                                    // then restored, so the sample sound plays whatever that
                                    // setting is.
                                    boolean altSoftRValue = altSoftRight;
                                    altSoftRight = true;
                                    playSfx(0);
                                    altSoftRight = altSoftRValue;
                                }
                             // Returns so the select sound at the end of the switch does not play
                             // as well.
                             return;

                            case 1055:
                            case 1056:
                                altSoftCenter = !altSoftCenter;
                                // Turning the option on gives a vibration of 100.
                                if (altSoftCenter) { vibrate(100); }

                                remapSoftKeys(shopItems);
                                saveTrail(false);
                             break;

                            case 1057:
                            {
                                requestPush(19);
                            }
                            break;

                            case 1058:
                            {
                                requestScreen(16);
                            }
                            break;
                            default: break;
                        }

                        playSfx(10);
                    } else if (isBackPressed()) {
                        requestScreen(3);
                        playSfx(12);
                    }

                    else if (isUpPressed()) {
                        playSfx(11);

                        if (--shopCursor < 0)
                        {
                            shopCursor = shopItems.length - 1;
                        }
                    } else if (isDownPressed()) {
                        playSfx(11);

                        if (++shopCursor >= shopItems.length) {
                            shopCursor = 0;
                        }
                    }
                }

                if (event == 5)
                {
                    short[][] rows;
                    rowCount = (rows = screenLayouts[19]).length;

                    for (int row = 0; row < rowCount; row++)
                    {

                        if (drawRecordIfVisible(19, row))
                        {
                            continue;
                        }

                        // Rows are drawn only while screen 4 is current. Screen 19 uses this draw
                        // as its backdrop.
                        if (screenState == 4) {
                            if (row == 4 || row == 3)
                            {
                                runRecord(rows[row]);
                            }

                            if (row == 8)
                            {
                                drawSequence(shopItems, 0, shopCursor, 19, row, -1, 9, -1, 10, -1, -1, 11, 4);
                            }
                        }
                    }
                }
                break;
            }

        case 5:
        {
                if (event == 0) {
                    optionsCursor = 0;
                    playSfx(0);
                }

                if (event == 4) {
                    if (isUpPressed() || isDownPressed()) {
                        // The cursor has two positions, so up and down both flip it. itemIds needs
                        // at least two entries.
                        optionsCursor = 1 - optionsCursor;
                        playSfx(11);

                    } else if (isSelectPressed()) {
                        playSfx(10);
                        int option = itemIds[optionsCursor];

                        switch (option) {
                            case 1060:
                                requestScreen(17);
                            break;
                            case 1061:
                            {
                                // Entry 1061 starts level 25 from slot 0 with returnToList set.
                                // The main menu start clears returnToList instead.
                                currentSlot = 0;
                                returnToList = true;
                                loadLevelAndSetup(25);
                            }
                            break;

                            default: break;
                        }
                    } else if (isBackPressed()) {
                        playSfx(12);
                        requestScreen(3);
                    }
                }

                int rowCount;
                if (event == 5) {
                    short[][] rows;
                    rowCount = (rows = screenLayouts[16]).length;

                    for (int row = 0; row < rowCount; row++)
                    {
                        if (drawRecordIfVisible(16, row))
                        {
                            continue;
                        }

                        if (row == 8)
                        {
                            drawSequence(itemIds, 0, optionsCursor, 16, row, -1, 9, -1, 10, -1, -1, 11, 4);
                        }
                    }
                }

                break;
            }

        case 6:
        {
                if (event == 0)
                {
                    // The app version fills parameter 0 of text 125.
                    setTemplateArg(0, GloftMOTR.instance.getAppProperty("MIDlet-Version"));
                    playerName = expandTemplate(getText(125));

                    setFontColor(1, 0);

                    // Line spacing is raised by 4 here and restored on leave. Enter and leave must
                    // stay paired, or the font keeps the wider spacing.
                    fonts[1].setLineSpacing(fonts[1].getLineSpacing() + 4);
                    // Wrapped to 232 pixels with no line limit. shortBuffer[0] is then read as the
                    // number of lines.
                    shortBuffer = fonts[1].wrapText(playerName, 232, 0x7FFFFFFF);
                    creditLineHeight = fonts[1].getLineHeight();
                    lineGap = fonts[1].getLineSpacing();
                    // The lines that fit the 230-pixel text area, plus two for partly shown lines.
                    // Line height 12 and gap 6 give 230/18 + 2 = 14.
                    creditVisibleLines = 230 / (creditLineHeight + lineGap) + 2;
                    firstLine = 0;
                    // Text starts at y 286, the bottom of the area that runs from 56 to 286, and
                    // scrolls up.
                    scrollBaseY = 286;
                    creditScrollY = 286;
                    scrollSpeed = -20;
                    scrollTime = 0;

                    // The screen is cleared once on entry; later frames redraw only the text area.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);

                    fullRedraw = true;

                    playSfx(0);
                }

                if (event == 1) {
                    playerName = null;
                    shortBuffer = null;
                    fonts[1].restoreLineSpacing();
                }

                if (event == 4)
                {
                    if (isBackPressed()) {
                        requestScreen(3);
                        playSfx(12);

                    } else {
                        // Default speed is -20 per 1000 time units. Keys 8 or 1 slow it to -10;
                        // keys 14 or 2 raise it to -60.
                        if (!(isKeyDown(8) || isKeyDown(1) || isKeyDown(14) || isKeyDown(2)) && scrollSpeed != -20) {
                            scrollSpeed = -20;
                            scrollBaseY = creditScrollY;
                            scrollTime = 0;
                        }

                        // The base is re-anchored only when the speed changes, keeping the
                        // position continuous.
                        if ((isKeyDown(8) || isKeyDown(1)) && scrollSpeed != -10) {
                            scrollSpeed = -10;
                            scrollBaseY = creditScrollY;
                            scrollTime = 0;
                        }

                        if ((isKeyDown(14) || isKeyDown(2)) && scrollSpeed != -60) {
                            scrollSpeed = -60;
                            scrollBaseY = creditScrollY;
                            scrollTime = 0;
                        }

                        int linesToSkip;
                        // Once the text has moved 40 or more pixels above the area top, whole
                        // lines are dropped from the front. The base moves down by their height so
                        // nothing jumps. With 18-pixel lines, 2 lines and 36 pixels are dropped.
                        if (56 - creditScrollY >= 40 && firstLine + creditVisibleLines < shortBuffer[0]) {
                            linesToSkip = 40 / (creditLineHeight + lineGap);
                            int offset = linesToSkip * (creditLineHeight + lineGap);

                            offset = 56 - creditScrollY - offset;
                            firstLine += linesToSkip;
                            scrollBaseY = 56 - offset;
                            scrollTime = 0;
                        }

                        scrollTime += frameDelta;

                        // Position is the base plus speed times elapsed time over 1000. Speed -20
                        // over 500 moves the text 10 pixels up.
                        creditScrollY = scrollBaseY + (scrollSpeed * scrollTime) / 1000;

                        // When the last lines are shown and have scrolled above y 56, the text
                        // starts again from the bottom.
                        if (firstLine + creditVisibleLines >= shortBuffer[0]) {
                            if (creditScrollY + creditVisibleLines * (creditLineHeight + lineGap) < 56)
                            {
                                scrollBaseY = 286;
                                creditScrollY = 286;
                                scrollTime = 0;
                                firstLine = 0;
                            }
                        }
                    }
                }

                if (event == 5)
                {
                    short[][] layout = screenLayouts[12];
                    int rowCount = layout.length;

                    // The first frame after entry clips to the whole screen. Later frames clip to
                    // the text area so the frame around it is not overdrawn.
                    if (fullRedraw) {
                        setClipRect(graphics, 0, 0, 240, 320);
                    } else {
                        setClipRect(graphics, 0, 56, 240, 230);
                    }

                    // Called for its effect; the result is not used.
                    drawRecordIfVisible(12, 0);

                    fonts[1].drawWrapped(graphics, playerName, shortBuffer, 120, creditScrollY, firstLine, creditVisibleLines, 17);

                    setClipRect(graphics, 0, 0, 240, 320);

                    if (fullRedraw) {
                        for (int row = 0; row < rowCount; row++) {
                            if (row != 0) {
                                drawRecordIfVisible(12, row);
                            }
                        }

                        fullRedraw = false;

                    } else {
                        // On later frames, only rows 4 and 5 are redrawn over the text.
                        drawRecordIfVisible(12, 4);
                        drawRecordIfVisible(12, 5);
                    }
                }

                break;
            }

        case 7:
        {
                if (event == 0) {
                    releaseScreenResources();
                    ExtraScreen.setTitle(getBlockString(1033), 0);

                    // A pending save is written once on entering this screen.
                    if (hasLoadedSave) {
                        hasLoadedSave = false;
                        saveTrail(false);
                    }
                }

                if (event == 4) {
                    // key stays 0 when nothing is pressed. When ExtraScreen.handleKey returns
                    // true, control returns to the main menu.
                    int key = 0;

                    if (isUpPressed()) {
                        key = 16 + 5;

                    } else if (isDownPressed()) {
                        key = 16 + 6;

                    } else if (isLeftPressed()) {
                        key = 16 + 7;

                    } else if (isRightPressed()) {
                        key = 16 + 8;

                    } else if (isAnyKeyPressed() || isKeyPressed(18)) {
                        key = 16 + 9;

                    } else if (isKeyPressed(19)) {
                        key = 16 + 10;
                    }

                    if (ExtraScreen.handleKey(key)) {
                        requestScreen(3);
                    }
                }

                if (event == 5) {
                    ExtraScreen.paint(graphics);
                }

                break;
            }

        case 8:
        {
                if (event == 0) {
                    extrasScroll = 0;
                    // The cursor starts on entry 18. When that entry is fifth or later, the
                    // four-entry window scrolls so it is the last one visible; index 5 gives a
                    // scroll of 2.
                    extrasCursor = GameUtil.indexOfShort(buttonCodes, 18);

                    if (extrasCursor >= 4) {
                        extrasScroll = extrasCursor - 3;
                    }

                    playSfx(0);
                }

                if (event == 4) {
                    if (isUpPressed()) {
                        if (--extrasCursor < 0) {
                            extrasCursor = buttonCodes.length - 1;
                            if (buttonCodes.length > 4) {
                                extrasScroll = buttonCodes.length - 4;
                            }

                        } else if (extrasScroll > extrasCursor) {
                            extrasScroll--;
                        }

                        playSfx(11);

                    } else if (isDownPressed()) {
                        if (++extrasCursor >= buttonCodes.length) {
                            extrasCursor = 0;
                            extrasScroll = 0;
                        } else if (extrasCursor - extrasScroll >= 4) {
                            extrasScroll++;
                        }

                        playSfx(11);

                    } else if (isSelectPressed()) {
                        playSfx(10);

                        switch (buttonCodes[extrasCursor]) {
                            case 14:
                                requestScreen(9);
                            break;

                            case 15:
                                requestScreen(10);
                            break;

                            case 17:
                                resetSlots(null);
                            break;

                            case 16:
                                requestScreen(12);
                            break;

                            case 18:
                                requestScreen(15);
                            break;

                            default: break;
                        }

                    } else if (isKeyPressed(19)) {
                        playSfx(12);
                        requestScreen(3);
                    }
                }

                if (event == 5) {
                    short[][] rows;
                    int rowCount = (rows = screenLayouts[13]).length;

                    for (int row = 0; row < rowCount; row++) {
                        if (!drawRecordIfVisible(13, row)) {
                            if (row == 6) {
                                drawSequence(buttonCodes, extrasScroll, extrasCursor, 13, row, 7, 8, 9, 10, 11, 12, -1, 0);
                            }
                        }
                    }
                }

                break;
            }

        case 9:
        {
                if (event == 0) {
                    // dialTarget is the x of the centre bike, and 133 is its rest position.
                    dialTarget = 133;
                    menuIndex = selectedBike;
                    frame = 0;
                    playSfx(0);
                }

                if (event == 4) {
                    // Each update passes dialTarget through GameUtil.approach with 10 and 133. A move
                    // sets it 168 away from 133 so the new bike slides in.
                    dialTarget = GameUtil.approach(dialTarget, 10, 133);

                    switch (frame) {
                        case 0:
                        {
                            if (isLeftPressed())
                            {
                                // Moving wraps over six bikes. The slide starts 168 pixels
                                // from centre, matching the spacing the draw code uses for the
                                // neighbour.
                                dialTarget = 133;

                                if (--menuIndex < 0)
                                {
                                    menuIndex = 5;
                                }

                                dialTarget -= 168;

                                playSfx(11);

                            } else if (isRightPressed()) {
                                dialTarget = 133;

                                if (++menuIndex >= 6)
                                {
                                    menuIndex = 0;
                                }

                                dialTarget += 168;

                                playSfx(11);

                            } else if (isSelectPressed()) {
                                playSfx(10);

                                // An owned bike becomes the active one and is saved.
                                // Otherwise its price in bikePrices picks message 27 (frame 2) or
                                // the confirm message 28 (frame 1).
                                if (isBikeOwned(menuIndex)) {
                                    selectedBike = menuIndex;
                                    requestScreen(8);
                                    saveTrail(false);

                                } else if (balance < bikePrices[menuIndex]) {
                                    frame = 2;
                                    setLabel(27);

                                } else {
                                    frame = 1;
                                    setTemplateArg(0, GameUtil.formatNumber(bikePrices[menuIndex]));
                                    setLabel(28);
                                }

                            } else if (isKeyPressed(19)) {
                                playSfx(12);
                                requestScreen(8);
                            }
                        } break;

                        case 1:
                        {
                            if (isKeyPressed(18))
                            {
                                int bike = menuIndex;

                                // The price is deducted only after key 18 confirms.
                                balance -= bikePrices[bike];

                                // A new bike owns level 0 of each part (mask bit 0) and has
                                // it equipped.
                                for (int part = 0; part < 5; part++)
                                {
                                    bikeUpgrades[bike][part][0] = 1;
                                    bikeUpgrades[bike][part][1] = 0;
                                }

                                // Part 1's mask becomes -1, with all bits set, so every level of
                                // that part counts as owned.
                                bikeUpgrades[bike][1][0] = -1;
                                // The bought bike becomes the active one.
                                selectedBike = menuIndex;

                                saveTrail(false);

                                frame = 0;
                                playSfx(10);

                            } else if (isBackPressed()) {
                                frame = 0;
                                playSfx(12);
                            }
                        }
                        break;

                        case 2:
                        {
                            if (isSelectPressed())
                            {
                                frame = 0;
                                playSfx(12);
                            }
                        }
                        break;

                        default: break;
                    }
                }

                if (event == 5) {
                    short[][] rows;
                    int rowCount = (rows = screenLayouts[15]).length;

                    for (int row = 0; row < rowCount; row++) {
                        if (drawRecordIfVisible(15, row))
                        {
                            continue;
                        }

                        // Rows 9 to 14 are the six bike icons, in state 0 to 3 by ownership
                        // and cursor.
                        if (row >= 9 && row <= 14)
                        {
                            int bike = row - 9;

                            copyRecord(15, row);
                            int state;

                            if (isBikeOwned(bike)) {
                                if (bike == menuIndex) {
                                    state = 3;
                                } else {
                                    state = 2; // unlocked
                                }

                            } else if (bike == menuIndex) {
                                state = 1; // highlighted
                            } else {
                                state = 0;
                            }

                            frameBuffer[7] = (short) state;

                            runRecord(frameBuffer);
                        }

                        if (row == 26)
                        {
                            // Draws the centre bike and, while sliding, its neighbour 168
                            // pixels away on the side it comes from.
                            drawBodyParts(dialTarget, 262, menuIndex);

                            if (dialTarget < 133) {
                                drawBodyParts(dialTarget + 168, 262, (menuIndex + 1) % 6);
                            } else if (dialTarget > 133) {
                                drawBodyParts(dialTarget - 168, 262, (menuIndex + 6 - 1) % 6);
                            }
                        }

                        // Rows 28 and 34 show the lock and the price only for bikes not yet
                        // owned.
                        if (row == 28 && !isBikeOwned(menuIndex))
                        {
                            runRecord(rows[row]);
                        }

                        if (row == 34 && !isBikeOwned(menuIndex))
                        {
                            setTemplateArg(0, GameUtil.formatNumber(bikePrices[menuIndex]));
                            runRecord(rows[row]);
                        }

                        if (row >= 22 && row <= 25) {
                            int stat = row - 22; // which category we're doing

                            short xPos = rows[row][2];
                            short yPos = rows[row][3];
                            short barWidth = rows[row][5];
                            short barHeight = rows[row][6];

                            // Bars have five segments inside a 2-pixel margin, so width 54 gives
                            // segments of 10.
                            int segment = (barWidth - 4) / 5;
                            drawBar(0x808080, 100, xPos, yPos, segment, barHeight); // just draw background

                            // The active bike's stat is its base plus the equipped level's
                            // value for each of the 5 parts.
                            int current = baseStats[selectedBike][stat];

                            for (int part = 0; part < 5; part++) {
                                current += upgradeStats[part][bikeUpgrades[selectedBike][part][1]][stat];
                            }

                            // For a bike not owned, only the base stat is compared, with no
                            // upgrades.
                            int shown = baseStats[menuIndex][stat];

                            if (isBikeOwned(menuIndex)) {
                                for (int part = 0; part < 5; part++) {
                                    shown += upgradeStats[part][bikeUpgrades[menuIndex][part][1]][stat];
                                }
                            }

                            // A gain is drawn in green and a loss in red, with the common part
                            // drawn last in blue over it.
                            if (shown > current) {
                                drawBar(0x00FF00, shown, xPos, yPos, segment, barHeight);
                                drawBar(0x3490F5, current, xPos, yPos, segment, barHeight);
                            } else if (shown < current) {
                                drawBar(0xFF0000, current, xPos, yPos, segment, barHeight);
                                drawBar(0x3490F5, shown, xPos, yPos, segment, barHeight);
                            } else {
                                drawBar(0x3490F5, current, xPos, yPos, segment, barHeight);
                            }
                        }

                        if (row == 30 && screenState == 9)
                        {
                            runRecord(rows[row]);
                        }

                        if (row == 31 && screenState == 9)
                        {
                            copyRecord(15, row);

                            switch (frame)
                            {
                                case 0:
                                    // Soft key labels follow the frame state. Text 4 replaces 1024
                                    // when the bike is not owned.
                                    frameBuffer[8] = (short) (isBikeOwned(menuIndex) ? 1024 : 4);
                                    frameBuffer[10] = 1025;
                                break;

                                case 1:
                                    frameBuffer[8] = 1026;
                                    frameBuffer[10] = 1027;
                                break;

                                case 2:
                                    frameBuffer[8] = 0;
                                break;

                                default: break;
                            }

                            runRecord(frameBuffer);
                        }
                    }

                    if (frame == 1 || frame == 2)
                    {
                        updateAnimation();
                    }
                }

                break;
            }

        case 10:
        {
                if (event == 0) {
                    // selectedPart is the chosen part and blockCount the first of five visible parts.
                    // With five parts, blockCount stays 0.
                    selectedPart = 0;
                    blockCount = 0;

                    blockIndex = 0;

                    // previewLevels holds the previewed level of each part, starting from the
                    // equipped ones.
                    for (int part = 0; part < 5; part++)
                    {
                        previewLevels[part] = bikeUpgrades[selectedBike][part][1];
                    }

                    playSfx(0);
                }

                if (event == 4) {
                    // blockIndex 0 picks a part, 1 picks a level, 2 confirms a purchase, and 3
                    // shows the not-enough-money message.
                    switch (blockIndex) {
                        case 0:
                            if (isLeftPressed()) {
                                if (--selectedPart < 0)
                                {
                                    selectedPart = 4;
                                } else if (selectedPart < blockCount) {
                                    blockCount--;
                                }

                                playSfx(11);

                            } else if (isRightPressed()) {
                                if (++selectedPart >= 5)
                                {
                                    selectedPart = 0;
                                    blockCount = 0;
                                } else if (selectedPart - blockCount >= 5) {
                                    blockCount++;
                                }

                                playSfx(11);

                            } else if (isSelectPressed()) {
                                blockIndex = 1;
                                playSfx(10);

                            } else if (isBackPressed()) {
                                playSfx(12);
                                requestScreen(8);

                                // Leaving writes the preview levels back as equipped and saves.
                                for (int part = 0; part < 5; part++) {
                                    bikeUpgrades[selectedBike][part][1] = previewLevels[part];
                                }

                                saveTrail(false);
                            } break;

                        case 1: {
                            if (isUpPressed()) {

                                // Cycles through upgradeLevelNameIds[part].length levels, wrapping both
                                // ways.
                                if (--previewLevels[selectedPart] < 0)
                                {
                                    previewLevels[selectedPart] = (byte) (upgradeLevelNameIds[selectedPart].length - 1);
                                }

                                playSfx(11);

                            } else if (isDownPressed())
                            {

                                if (++previewLevels[selectedPart] >= upgradeLevelNameIds[selectedPart].length)
                                {
                                    previewLevels[selectedPart] = 0;
                                }

                                playSfx(11);

                            } else if (isLeftPressed()) {
                                // Moving to another part drops the preview of the part being left.
                                previewLevels[selectedPart] = bikeUpgrades[selectedBike][selectedPart][1];
                                if (--selectedPart < 0)
                                {
                                    selectedPart = 4;
                                } else if (selectedPart < blockCount) {
                                    blockCount--;
                                }

                                playSfx(11);

                            } else if (isRightPressed()) {
                                previewLevels[selectedPart] = bikeUpgrades[selectedBike][selectedPart][1];
                                if (++selectedPart >= 5)
                                {
                                    selectedPart = 0;
                                    blockCount = 0;
                                } else if (selectedPart - blockCount >= 5) {
                                    blockCount++;
                                }

                                playSfx(11);

                            } else if (isSelectPressed()) {
                                // An owned level is equipped at once and the method returns with
                                // no sound. Other levels need a purchase.
                                if (isUpgradeOwned(selectedBike, selectedPart, previewLevels[selectedPart])) {
                                    blockIndex = 0;

                                    bikeUpgrades[selectedBike][selectedPart][1] = previewLevels[selectedPart];

                                    return;
                                }

                                // The price upgradePrices[part][level] is checked against balance to
                                // pick message 27 or the confirm message 29.
                                if (balance < upgradePrices[selectedPart][previewLevels[selectedPart]]) {
                                    blockIndex = 3;
                                    setLabel(27);
                                } else {
                                    blockIndex = 2;
                                    setTemplateArg(0, GameUtil.formatNumber(upgradePrices[selectedPart][previewLevels[selectedPart]]));
                                    setLabel(29);
                                }

                                playSfx(10);

                            } else if (isBackPressed()) {
                                blockIndex = 0;
                                previewLevels[selectedPart] = bikeUpgrades[selectedBike][selectedPart][1];
                                playSfx(12);
                            }
                        } break;

                        case 2:
                            if (isKeyPressed(18)) {
                                int bike = selectedBike;
                                int skill = selectedPart;
                                byte level = previewLevels[selectedPart];

                                balance -= upgradePrices[skill][level];

                                // Sets the level's bit in the part's ownership mask; level 2 adds
                                // the value 4.
                                bikeUpgrades[bike][skill][0] |= 1 << level;

                                bikeUpgrades[selectedBike][selectedPart][1] = previewLevels[selectedPart];

                                saveTrail(false);
                                blockIndex = 1;
                                playSfx(10);

                                // After any purchase, checks that all six bikes are owned and
                                // every level of every part is owned. The labelled break leaves
                                // both loops at the first gap.
                                boolean allOwned = true;

                                check:
                                for (int bikeIndex = 0; bikeIndex < 6; bikeIndex++)
                                {
                                    if (!isBikeOwned(bikeIndex))
                                    {
                                        allOwned = false;
                                        break;
                                    }

                                    for (int part = 0; part < 5; part++) {
                                        for (int levelIndex = 0; levelIndex < upgradeLevelNameIds[part].length; levelIndex++) {
                                            if ((bikeUpgrades[bikeIndex][part][0] & 1 << levelIndex) == 0) {
                                                allOwned = false;
                                                break check;
                                            }
                                        }
                                    }
                                }

                                if (allOwned) {
                                    // unlockCount is cleared so the reward shows only if
                                    // tryAddItem(11) raised it.
                                    unlockCount = 0;
                                    tryAddItem(11);

                                    if (unlockCount > 0) {
                                        saveTrail(false);
                                        resetSlots(unlockQueue);
                                    }
                                }

                            } else if (isBackPressed()) {
                                blockIndex = 1;
                                playSfx(12);
                            }
                            break;

                        case 3:
                            if (isSelectPressed()) {
                                blockIndex = 1;
                                playSfx(12);
                            }
                            break;

                        default: break;
                    }
                }

                if (event == 5) {
                    short[][] rows;
                    int rowCount = (rows = screenLayouts[20]).length;

                    for (int row = 0; row < rowCount; row++) {

                        if (drawRecordIfVisible(20, row))
                        {
                            continue;
                        }

                        // Drawing stops once another screen is current, and the message box below
                        // is skipped too.
                        if (screenState != 10) {
                            return;
                        }

                        if (row == 3) {
                            runRecord(rows[row]);
                        }

                        if ((row == 50
                            || row == 51) && blockIndex == 1) {
                            runRecord(rows[row]);
                        }

                        if (row == 4) {
                            copyRecord(20, row);

                            switch (blockIndex) {
                                case 0:
                                    frameBuffer[8] = 1024;
                                    frameBuffer[10] = 1025;
                                break;

                                case 1:
                                    frameBuffer[8] = (short) (isUpgradeOwned(selectedBike, selectedPart, previewLevels[selectedPart]) ? 1024 : 4);
                                    frameBuffer[10] = 1025;
                                break;

                                case 2:
                                    frameBuffer[8] = 1026;
                                    frameBuffer[10] = 1027;
                                break;

                                case 3:
                                    frameBuffer[8] = 0;
                                break;

                                default: break;
                            }

                            runRecord(frameBuffer);
                        }

                        if (row >= 22 && row <= 26) {
                            int skill = blockCount + row - 22; // which skill type we're drawing

                            copyRecord(20, row);

                            // The icon id is increased by 1 for parts other than the selected one.
                            frameBuffer[7] = skillIcons[skill];

                            if (skill != selectedPart)
                            {
                                frameBuffer[7]++;
                            }

                            runRecord(frameBuffer);
                        }

                        if (row >= 27 && row <= 31) {
                            int skill = row - 27 + blockCount;

                            // The lock overlay is drawn when any level of the part is not owned.
                            boolean hasLocked = false;
                            for (int level = 0; level < upgradeLevelNameIds[skill].length; level++) {
                                if ((bikeUpgrades[selectedBike][skill][0] & 1 << level) == 0) {
                                    hasLocked = true;
                                    break;
                                }
                            }

                            if (hasLocked)
                            {
                                runRecord(rows[row]);
                            }
                        }

                        if (row == 33 && blockIndex == 0)
                        {
                            copyRecord(20, row);

                            // Row 33 is shifted by the part name's width minus 80.
                            frameBuffer[2] += lookupString(1, skillNameIds[selectedPart]) - 80;
                            runRecord(frameBuffer);
                        }

                        if (row == 34 && blockIndex == 0)
                        {
                            copyRecord(20, row);

                            frameBuffer[8] = skillNameIds[selectedPart];

                            runRecord(frameBuffer);
                        }

                        if (row == 36 && blockIndex == 1)
                        {
                            byte level = previewLevels[selectedPart];

                            copyRecord(20, row);

                            if (level > 0)
                            {
                                // The cursor moves by the offset between row 38+level and row 38,
                                // so level rows must start at row 38 with one row per level.
                                frameBuffer[2] += rows[level + 38][2] - screenLayouts[20][38][2];
                                frameBuffer[3] += rows[level + 38][3] - screenLayouts[20][38][3];
                            }

                            // The value pulses over 20 ticks: phase rises from 0 to 10 and falls
                            // back, mapped between 128 and 250.
                            int phase = frameCounter % 20;

                            frameBuffer[7] = (short) GameUtil.lerp(phase < 10 ? (long) phase : 20 - phase, 10L, 128, 250);

                            runRecord(frameBuffer);
                        }

                        // At most four levels per part are drawn, in rows 38 to 41.
                        if (row >= 38 && row <= 41
                            && blockIndex == 1 && row - 38 < upgradeLevelNameIds[selectedPart].length) {
                            int level = row - 38;

                            if (selectedPart == 1) {
                                copyRecord(20, 37);

                                if (level > 0)
                                {
                                    frameBuffer[2] += rows[level + 38][2] - screenLayouts[20][38][2];
                                    frameBuffer[3] += rows[level + 38][3] - screenLayouts[20][38][3];
                                }

                                if (level == bikeUpgrades[selectedBike][selectedPart][1])
                                {
                                    frameBuffer[7] = 2;
                                } else if (level == previewLevels[selectedPart]) {
                                    frameBuffer[7] = 1;
                                } else {
                                    frameBuffer[7] = 0;
                                }

                                // Part 1 draws per-bike icons with id (bike×4)+level+1,
                                // so bike 2, level 1 gives 10. Equipped is state 2 and
                                // previewed is state 1.
                                frameBuffer[6] = (short) ((selectedBike << 2) + level + 1);

                                runRecord(frameBuffer);
                            } else {
                                copyRecord(20, row);

                                if (level == bikeUpgrades[selectedBike][selectedPart][1])
                                {
                                    frameBuffer[7] = 3;
                                } else {
                                    frameBuffer[7] = 1;
                                }

                                frameBuffer[8] = upgradeLevelNameIds[selectedPart][level];

                                runRecord(frameBuffer);
                            }
                        }

                        // Price and overlay rows appear only for levels not yet owned.
                        if (row >= 42 && row <= 45 && blockIndex == 1
                            && row - 42 < upgradeLevelNameIds[selectedPart].length
                            && !isUpgradeOwned(selectedBike, selectedPart, row - 42)) {
                            int level = row - 42;

                            copyRecord(20, row);

                            if (level == bikeUpgrades[selectedBike][selectedPart][1])
                            {
                                frameBuffer[7] = 3;
                            } else {
                                frameBuffer[7] = 1;
                            }

                            drawTextRecord(GameUtil.formatNumber(upgradePrices[selectedPart][level]), frameBuffer);
                        }

                        if (row >= 46 && row <= 49
                            && blockIndex == 1 && row - 46 < upgradeLevelNameIds[selectedPart].length
                            && !isUpgradeOwned(selectedBike, selectedPart, row - 46)) {
                            runRecord(rows[row]);
                        }

                        if (row >= 12 && row <= 15) {
                            int stat = row - 12;

                            short xPos = rows[row][2];
                            short yPos = rows[row][3];
                            short barWidth = rows[row][5];
                            short barHeight = rows[row][6];

                            int segment = (barWidth - 4) / 5;
                            drawBar(0x808080, 100, xPos, yPos, segment, barHeight); // just draw background

                            // preview sums the levels in previewLevels and current the equipped
                            // ones, with the same colour rule as screen 9.
                            int current = baseStats[selectedBike][stat];
                            int preview = current;

                            for (int part = 0; part < 5; part++) {
                                current += upgradeStats[part][bikeUpgrades[selectedBike][part][1]][stat];
                                preview += upgradeStats[part][previewLevels[part]][stat];
                            }

                            if (preview > current) {
                                drawBar(0x00FF00, preview, xPos, yPos, segment, barHeight);
                                drawBar(0x3490F5, current, xPos, yPos, segment, barHeight);
                            } else if (preview < current) {
                                drawBar(0xFF0000, current, xPos, yPos, segment, barHeight);
                                drawBar(0x3490F5, preview, xPos, yPos, segment, barHeight);
                            } else {
                                drawBar(0x3490F5, current, xPos, yPos, segment, barHeight);
                            }
                        }
                    }

                    if (blockIndex == 2 || blockIndex == 3) {
                        updateAnimation();
                    }
                }

                break;
            }

        case 11: {
                handleKey(event);
                break;
            }

        case 12: {
                customizeScreen(event);
                break;
            }

        case 13: {
                worldSelectScreen(event);
                break;
            }

        case 14: {
                levelSelectScreen(event);
                break;
            }

        case 15:
        {
                if (event == 0) {
                    returnToList = false;

                    openConfirm(3, 31, 1026);

                    // If level 25's flag is 0, goes straight on to story screen 13. The request is
                    // applied at once: applyTransition clears any request made while entering.
                    if (levelStars[25] == 0) {
                        requestScreen(13);
                        startGame();
                        applyTransition();
                    }
                }

                if (event == 5) {
                    int rowCount = screenLayouts[25].length;

                    for (int row = 0; row < rowCount; row++)
                    {
                        if (drawRecordIfVisible(25, row))
                        {
                            continue;
                        }

                        if (row == 2)
                        {
                            drawSequence(confirmAnswers, 0, confirmChoice, 25, row, -1, 3, -1, 4, -1, -1, 5, 4);
                        }
                    }
                }

                break;
            }

        case 16:
        {
                if (event == 0) {
                    // bounceStep is the working choice. controlScheme changes only on key 18; Back
                    // discards the choice.
                    bounceStep = controlScheme;
                    drawHint();

                    playSfx(0);
                }

                if (event == 4) {
                    updateScrollState();

                    if (isLeftPressed()) {
                        playSfx(11);

                        // Two choices, wrapping both ways.
                        if (--bounceStep < 0) {
                            bounceStep = 1;
                        }

                        drawHint();

                    } else if (isRightPressed()) {
                        playSfx(11);

                        if (++bounceStep >= 2) {
                            bounceStep = 0;
                        }

                        drawHint();

                    } else if (isBackPressed()) {
                        playSfx(12);
                        leaveControls();

                    } else if (isKeyPressed(18)) {
                        playSfx(10);
                        controlScheme = bounceStep;
                        saveTrail(false);
                        leaveControls();
                    }
                }

                if (event == 5) {
                    short[][] rows;
                    int rowCount = (rows = screenLayouts[23]).length;

                    for (int row = 0; row < rowCount; row++)
                    {
                        if (drawRecordIfVisible(23, row))
                        {
                            continue;
                        }

                        if (row == 10)
                        {
                            copyRecord(23, row);
                            // Text id 1098 for choice 0 and 1100 for choice 1.
                            frameBuffer[8] = (short) (1098 + (bounceStep << 1));
                            runRecord(frameBuffer);
                        }

                        if (row == 11) {
                            drawScrollingText(5, 122, 230, 120, 0x11);
                        }

                        if (row == 12 && canScrollUp()) {
                            runRecord(rows[row]);
                        }

                        if (row == 13 && canScrollDown()) {
                            runRecord(rows[row]);
                        }
                    }
                }

                break;
            }

        case 17: {
                handleScreen17(event);
                break;
            }

        case 18:
        {
                if (event == 0) {
                    openConfirm(1, 1059);
                }

                if (event == 5) {
                    // Draws the main menu as a backdrop first; its list row is skipped because
                    // screenState is 18.
                    handleScreenEvent(3, 5);
                    short[][] rows;
                    int rowCount = (rows = screenLayouts[27]).length;

                    for (int row = 0; row < rowCount; row++)
                    {
                        if (drawRecordIfVisible(27, row))
                        {
                            continue;
                        }

                        if (row == 4)
                        {
                            drawSequence(confirmAnswers, 0, confirmChoice, 27, row, -1, 5, -1, 6, -1, -1, 7, 4);
                        }
                    }
                }

                break;
            }

        case 19:
        {
                if (event == 0) {
                    openConfirm(2, 127);
                }

                if (event == 5) {
                    // Draws options screen 4 as a backdrop; its rows are skipped because
                    // screenState is 19.
                    handleScreenEvent(4, 5);
                    short[][] rows;
                    int rowCount = (rows = screenLayouts[28]).length;

                    for (int row = 0; row < rowCount; row++)
                    {
                        if (drawRecordIfVisible(28, row))
                        {
                            continue;
                        }

                        if (row == 1)
                        {
                            drawSequence(confirmAnswers, 0, confirmChoice, 28, row, -1, 2, -1, 3, -1, -1, 4, 4);
                        }
                    }
                }

                break;
            }

        case 21: {
                handleScreen21(event);
                break;
            }

        case 23: {
                handleScreen17(event);
                break;
            }

        case 25: {
                handleScreen25(event);
                break;
            }

        case 27: {
                handleScreen27(event);
                break;
            }

        case 28: {
                handleMenu(event);
                break;
            }

        case 29: {
                handleGameplay(event);
                break;
            }

        case 30: {
                handleShop(event);
                break;
            }

        case 31: {
                handleIntro(event);
                break;
            }

        case 33:
            handleOptions(event);
            break;

        case 34:
            handleResults(event);
            break;

        case 35:
            handleStats(event);
            break;

        case 36:
            updateItemScreen(event);
            break;
        case 37:
            updateMainScreen(event);
            break;
        case 38:
            updateStatsScreen(event);
            break;
        case 39:
            runScript(event);
            break;
        case 40:
            handleStateIntro(event);
            break;
        case 41:
            handleStateBattle(event);
            break;
        case 42:
            handleStateLoad(event);
            break;
        case 43:
            handleStateMenu(event);
            break;

        // Screen 32, and any id above 43, falls here and does nothing.
        default: break;
        }
    }

	
    private static void advanceStage()
    {
        // Five levels per slot, so slot 2 with levelCursor 3 loads level 13.
        currentLevel = 0 + (5 * currentSlot) + levelCursor;
        loadLevel(currentLevel);
    }

    
    private static void loadLevel(final int level) {
        currentLevel = level;
        GameEngine.levelParams = GameEngine.levelRecords[GameEngine.currentLevel];
        GameEngine.playMode = GameEngine.levelParams[0];
        GameEngine.goalType = GameEngine.playMode;
        // The default of 5999000 ms is 5999 s, or 99:59. Only difficulty 2 replaces it with
        // thresholds[4] seconds.
        GameEngine.timeLimitMs = 5999000L;
      
        if (GameEngine.playMode == 2) {
            GameEngine.timeLimitMs = GameEngine.levelParams[4] * 1000L;
        }
        // Titles are indexed by game mode from 1, so mode 1 reads string 1029.
        GameEngine.levelTitle = getBlockString(1029 + GameEngine.goalType - 1);
        // level 25 clears the slot selection
        if (currentLevel == 25) {
            currentSlot = 0;
            levelCursor = 0;
        }
    }

    
    private static void loadLevelAndSetup(final int level) {
        loadLevel(level);
        applyLevelStats();
    }

    
    private static void applyLevelStats()
    {
    	if (currentLevel == 25)
    	{
    		canContinue = true;
    	}
    	// disabled is recomputed on every call. Levels 1 and 2 are disabled when their cell flag
    	// is not negative.
    	disabled = false;
        switch (currentLevel) {
        case 1:
        case 2:
            if (GameEngine.levelStars[GameEngine.currentLevel] >= 0) {
                GameEngine.disabled = true;
                break;
            }
            break;
        }
    	
    	final byte[][] parts = GameEngine.bikeUpgrades[selectedBike];
    	GameConfig.unlockGrid[7][0] = GameEngine.partState[0][1];
    	GameConfig.unlockGrid[8][0] = GameEngine.partState[1][1];
    	GameConfig.unlockGrid[9][0] = GameEngine.partState[2][1];
    	GameConfig.unlockGrid[10][0] = GameEngine.partState[3][1];
    	GameConfig.unlockGrid[11][0] = GameEngine.partState[4][1];
    	GameConfig.unlockGrid[1][0] = selectedBike;
    	GameConfig.unlockGrid[1][1] = parts[1][1];
    	GameConfig.unlockGrid[4][0] = parts[3][1];
        // 0x27 has bits 0, 1, 2 and 5 set, so bikes 0, 1, 2 and 5 keep the raw value and every
        // other bike adds 4.
        if ((0x27 & 1 << selectedBike) == 0x0) {
            GameConfig.unlockGrid[4][0] += 4;
        }
    	GameConfig.unlockGrid[5][0] = -1;
    	byte part;
    	if ((part = parts[2][1]) > 0) {
    		// Part values start at 1 and each bike has three of them; for example bike 2 and part
    		// 1 give 6. A part of 0 or less leaves the -1.
    		GameConfig.unlockGrid[5][0] = selectedBike * 3 + part - 1;
    	}
    	GameConfig.unlockGrid[6][0] = parts[0][1];
    	// base stats plus the bonus of each of the five chosen parts
    	final int[] stats = new int[5];
        for (int i = 0; i < 4; ++i) { 
        	stats[i] = GameEngine.baseStats[GameEngine.selectedBike][i];
            for (int j = 0; j < 5; ++j) {
            	stats[i] += GameEngine.upgradeStats[j][bikeUpgrades[selectedBike][j][1]][i];
            }
        }
        GameEngine.upgradeBonus = stats;
        resetScreenMode();
        GameEngine.screenMode[0] = 5;
        GameEngine.screenMode[1] = GameEngine.currentLevel;
        GameEngine.screenMode[3] = 31;
        requestScreen(0);
        setLevelStars(-1);
        // Five levels share one base; level 25 gives 5, which is out of range and falls back to 0.
        if ((GameEngine.baseIndex = GameEngine.currentLevel / 5) < 0 || GameEngine.baseIndex > 4) {
        	GameEngine.baseIndex = 0;
        }
         // Level 25 is never stored as the last level and never saved.
         if (currentLevel != 25)
         {
        	 lastLevel = currentLevel;
        	 saveTrail(false);
         }
        unlockCount = 0;
    }

    
    public static void collectRewards()
    {
    	// Pending rewards are applied once and then cleared. Kind 2 entries are skipped.
    	if (toastCount != 0)
    	{
    		for (int i=0; i < toastCount; ++i)
    		{
    			if (toastKinds[i]!= 2)
    			{
    				switch (toastScoring[i])
    				{
    				default:
    					break;
    					
    				case 1:
    					// A positive count multiplies the value; otherwise the value is added
    					// once.
    					if (toastCounts[i] > 0)
    					{
    						levelScore += (toastValues[i] * toastCounts[i]); 
    					}
    					else
    						levelScore += toastValues[i];
    					break;
    					
    				case 2:
    					levelScore += toastValues[i];
    					break;
    				}
    			}
    		}
    		
    		toastCount = 0;
    		// The score is capped at 9999.
    		levelScore = Math.min(9999, levelScore);
    	}
    	boolean allowed = true;
    	switch (goalType)
    	{	
    	default:
    		break;
    	case 3:
    		// In mode 3 the round may continue only when the score reaches thresholds[4].
    		allowed = (levelScore >= levelParams[4]);
    		break;
    	}
    	
    	beginRound(allowed);
    }


    /** A fresh ride's camera: no lead and no shake. */
    static void initCamera() {
        cameraVelX = 0;
        cameraVelY = 0;
        pressCount = 0;
    }


    /** A fresh ride's HUD: no award pop-up or message, the hint box closed. */
    static void initHud() {
        bonusTimer = 0;
        messageTimer = 0;
        hintOpen = false;
        isTimerUp = false;
    }


    /** Air time of more than a second, added up for the tally. */
    static void addTime(long ms) {
        bonusTime += ms;
    }


    /** A landed trick scores its points, shown as a toast. */
    static void awardTrick(int trick, int points) {
        addToast("+" + points, 0, points);
    }


    /** A full turn in the air: the spin toast of this jump counts one more, or a new one opens. */
    static void onSpin(int degrees) {
        int last = toastCount - 1;
        if (last >= 0 && toastKinds[last] == 1 && toastAges[last] < TOAST_MS) {
            toastCounts[last]++;
            toastAges[last] = 0;
            toastLabels[last] = toastCounts[last] + " x 360";
        } else {
            addToast("360", 1, SPIN_POINTS);
        }
    }


    /** Shows a line of text in the middle of the ride's screen for a while. */
    static void showMessage(String text) {
        message = text;
        messageTimer = TOAST_MS;
    }


    /** How long a toast, an award pop-up or a message stays up, in ms. */
    private static final int TOAST_MS = 2000;
    /** Points of one full turn in the air. */
    private static final int SPIN_POINTS = 100;


    /**
     * Adds a score toast (kind 0: its value once; kind 1: its value times its count). It is
     * settled into the score when it has been up TOAST_MS, or at the finish by collectRewards.
     */
    private static void addToast(String label, int kind, int value) {
        if (toastCount == 16) {
            return;
        }
        toastLabels[toastCount] = label;
        toastKinds[toastCount] = (byte) kind;
        toastScoring[toastCount] = (byte) (kind == 1 ? 1 : 2);
        toastCounts[toastCount] = kind;
        toastValues[toastCount] = value;
        toastAges[toastCount++] = 0;
    }


    /**
     * The ride's HUD over time: toasts age and are settled into the score, the award pop-up and
     * the message run out, and the heat gauge moves towards the heat.
     */
    private static void updateMessage() {
        for (int i = 0; i < toastCount;) {
            if ((toastAges[i] += frameDelta) < TOAST_MS) {
                i++;
                continue;
            }
            levelScore = Math.min(9999, levelScore + toastValues[i] * (toastScoring[i] == 1 ? toastCounts[i] : 1));
            toastCount--;
            for (int j = i; j < toastCount; j++) {
                toastLabels[j] = toastLabels[j + 1];
                toastKinds[j] = toastKinds[j + 1];
                toastScoring[j] = toastScoring[j + 1];
                toastCounts[j] = toastCounts[j + 1];
                toastValues[j] = toastValues[j + 1];
                toastAges[j] = toastAges[j + 1];
            }
        }
        if (bonusCount > 0 && (bonusTimer += frameDelta) >= TOAST_MS) {
            bonusTimer = 0;
            System.arraycopy(colors, 1, colors, 0, --bonusCount);
        }
        if (message != null && (messageTimer -= frameDelta) <= 0) {
            message = null;
        }
        barTarget = GameConfig.heat;
        barValue = GameUtil.approach(barValue, 2, barTarget);
    }


    /**
     * The ride's HUD: the race time (the time left in a time-limit level), the score in a score
     * level, the heat gauge, the toasts rising as they age, and the award just won.
     */
    private static void drawResultPanel() {
        setFontColor(0, 1);
        fonts[0].drawText(graphics, GameUtil.formatTime(goalType == 2 ? lastTimestamp : raceTime), 4, 4, 20);
        if (goalType == 3) {
            fonts[0].drawText(graphics, GameUtil.formatInt(levelScore), 236, 4, 24);
        }
        drawBar(0xff8000, barValue, 4, 22, 12, 5);
        for (int i = 0; i < toastCount; i++) {
            fonts[0].drawText(graphics, toastLabels[i], 120, 130 - toastAges[i] / 40, 17);
        }
        if (bonusCount > 0) {
            fonts[0].drawText(graphics, getBlockString(1102 + (colors[0] << 1)), 120, 40, 17);
        }
    }


    /** The message of showMessage, in the middle of the screen. */
    private static void drawMessage() {
        if (message != null) {
            setFontColor(0, 1);
            fonts[0].drawText(graphics, message, 120, 150, 17);
        }
    }


    /**
     * Opens the hint box on text id: its lines are laid out to the box's width and shown four at
     * a time, revealed after the box has opened. Ride and scripts wait while it is open.
     */
    static void startStage(int textId) {
        eventKey = textId;
        layoutText(0, getBlockString(textId), 160);
        inputRepeat = 0;
        prepareLines();
        isTimerUp = true;
        anim = 0;
        hintOpen = true;
    }


    /** Moves the next four hint lines into lineBuf ("" past the end) and restarts their reveal. */
    private static void prepareLines() {
        totalSteps = 0;
        for (int i = 0; i < 4; i++, inputRepeat++) {
            lineBuf[i] = inputRepeat < hintIndex ? hintTexts[inputRepeat] : "";
            totalSteps += lineBuf[i].length();
        }
        charIndex = 0;
    }

    
    private static void showStatus(int statusKey)
    {
    	resetScreenMode();
        GameEngine.screenMode[0] = 4;
        GameEngine.screenMode[3] = statusKey;
        requestScreen(0);
        
    }

    
    /**
     * Saves the values a restart returns to; resetLevel's restart branch copies each pair back, so
     * a field added here needs its restore there too. Pending rewards are counted into the saved
     * score but are neither applied nor cleared.
     */
    public static void snapshotState()
    {
    	savedPickupCount = pickupCount;
    	savedSpecialCount = specialCount;
    	int score = levelScore;
    	
    	for (int i=0; i<toastCount;++i)
    	{
    		if (toastKinds[i] != 2)
    		{
    			switch (toastScoring[i])
    			{
    			default:
    				break;
    				
    			case 1:
    				if (toastCounts[i] > 0)
    				{
    					score += toastValues[i] * toastCounts[i];
    				}
    				else 
    					score += toastValues[i];
    				break;
    				
    			case 2:
    				score += toastValues[i];
    				break;
    			}
    		}
    	}
    	savedScore = score;
    	fadeDir = bossPhase;
    	flashTimer = bossHp;
    	shotCooldown = bossTimer;
    	reloadTimer = bossX;
    	savedBonusTime = bonusTime;
    }

    
    /**
     * True starts the level fresh and clears all progress, including the snapshot copies. False
     * restarts it from the last snapshot and counts a penalty.
     */
    private static void resetLevel(final boolean fresh) {
    	GameConfig.finished = false;
        GameEngine.raceWon = false;
        GameEngine.freshStart = fresh;
        for (int i = 0; i < GameEngine.toastCount; ++i) {
        	GameEngine.toastLabels[i] = null;
        }
        GameEngine.toastCount = 0;
        GameEngine.message = null;
        if (GameEngine.freshStart) {
        	GameEngine.demoMode = false;
        	GameEngine.goalType = GameEngine.playMode;
        	GameEngine.bonusCount = 0;
        	GameEngine.levelName = null;
        	GameEngine.raceTime = 0L;
        	GameEngine.penaltyCount = 0;
        	GameConfig.currentActorId = -1;
        	GameEngine.savedPickupCount = 0;
        	GameEngine.pickupCount = 0;
        	GameEngine.savedSpecialCount = 0;
        	GameEngine.specialCount = 0;
        	GameEngine.fadeDir = 0;
        	GameEngine.bossPhase = 0;
        	GameEngine.savedScore = 0;
        	GameEngine.levelScore = 0;
        	GameEngine.comboCount = 0;
        	GameEngine.flashTimer = 0;
        	GameEngine.bossHp = 0;
        	GameEngine.shotCooldown = 0;
        	GameEngine.bossTimer = 0;
        	GameEngine.reloadTimer = 0;
        	GameEngine.bossX = 0;
        	GameEngine.savedBonusTime = 0L;
        	GameEngine.bonusTime = 0L;
        }
        else {
            // restart: restore the values saved by snapshotState
            ++GameEngine.penaltyCount;
            // After more than 100 restarts, item 1 is granted. The trail is saved here either way,
            // as confirmSelection saves only when it grants the item.
            if (++GameEngine.idleTicks > 100) {
                confirmSelection(1);
            }
            saveTrail(true);
            GameEngine.pickupCount = GameEngine.savedPickupCount;
            GameEngine.specialCount = GameEngine.savedSpecialCount;
            GameEngine.bossPhase = GameEngine.fadeDir;
            // Both the score and the combo count restart from the score saved by snapshotState, so
            // points gained after the snapshot are lost on a restart.
            GameEngine.comboCount = GameEngine.levelScore = GameEngine.savedScore;
            GameEngine.bossHp = GameEngine.flashTimer;
            GameEngine.bossTimer = GameEngine.shotCooldown;
            GameEngine.bossX = GameEngine.reloadTimer;
            GameEngine.bonusTime = GameEngine.savedBonusTime;
        }
        GameEngine.gameStartMs = 0L;
        GameEngine.comboTimer = 0;
        GameEngine.messageId = 0;
        // raceTime is cleared only on a fresh start, so after a restart the remaining time
        // keeps counting down from where it was.
        if (goalType == 2) {
        	GameEngine.lastTimestamp = GameEngine.timeLimitMs - GameEngine.raceTime;
        }
        GameEngine.colorBuffer = new byte[8];
        if (!GameEngine.freshStart) {
            GameConfig next;
            // The next actor is read before the current one is reset. Type 207 keeps its state.
            for (GameConfig actor = GameConfig.actorLayers[1]; actor != null; actor = next) {
                next = actor.nextActor;
                if (actor.type != 207) {
                    actor.clearFlags();
                    actor.setup(actor.type, actor.data);
                }
                // A type 203 or 204 actor that has a last id and is not the current actor gets
                // flag 16.
                if ((actor.type == 203 || actor.type == 204) && actor.lastActorId >= 0 && actor.lastActorId != GameConfig.currentActorId) {
                    actor.addFlag(16);
                }
            }
            // With no actor chosen yet, the stage's own id is used as the start actor.
            if (GameConfig.currentActorId == -1) {
            	GameConfig.currentActorId = GameConfig.currentStageId;
            }
            final GameConfig current;
            if ((current = GameConfig.findActor(GameConfig.currentActorId)) != null) {
            	// The car is placed 64 units below the start actor.
            	GameEngine.player.initCar(current.x, current.y + 64);
            }
            GameConfig.broadcastNine(1);
            GameConfig.clearLayer(2);
        }
        else {
        	GameConfig.clearAllLayers();
            parseScript(musicData);
            GameConfig.broadcastZero(1);
        }
        GameEngine.player.computeBounds();
        GameEngine.initCamera();
        GameEngine.initHud();
        GameEngine.cursorFrame = -1;
        GameEngine.barValue = GameEngine.barMin;
        GameEngine.barTarget = GameEngine.barMin;
        // Column 15 of the level record chooses the start: 0 uses the player's position, and any
        // other value uses columns 16 and 17.
        if (GameEngine.levelRecords[GameEngine.currentLevel][15] == 0) {
            GameEngine.centerCameraOn(GameEngine.player.x, GameEngine.player.y);
            GameConfig.updateCenter();
            GameEngine.clearKeys();
            GameEngine.flags[3] = 1;
        }
        else {
            GameEngine.setCameraTarget(GameEngine.levelRecords[GameEngine.currentLevel][16], GameEngine.levelRecords[GameEngine.currentLevel][17]);
            GameConfig.updateCenter();
            GameEngine.clearKeys();
            GameEngine.flags[3] = 1;
        }
        GameConfig.updateCenter();
        GameEngine.clearKeys();
        GameConfig.updateAll();
        GameConfig.trickIndex = -1;
        GameConfig.trickFrames = 0;
        GameEngine.clearKeys();
        GameConfig.inputLocked = false;
    }

    
    private static void vibrate(final int vibrateCount) {
        try {
            // Vibrates only when the center soft-key flag is set. Any exception is ignored so the
            // caller carries on.
            if (GameEngine.altSoftCenter) {
                Display.getDisplay(GameEngine.midlet).vibrate(100);
            }
            return;
        }
        catch (Exception ex) {}
    }


    /**
     * Plays sound id 0-34 on its channel when sound is on (altSoftRight); the themes and jingles,
     * ids below 8, also need music on (altSoftLeft). The setup int of the sound's record is its
     * loop count, -1 for ever; a looping sound that already plays goes on.
     */
    static void playSfx(int id) {
        if (!altSoftRight || id < 8 && !altSoftLeft || soundParams == null) {
            return;
        }
        int loops = soundParams[id];
        if (loops != -1 || !GameEngine2.isPlaying(id)) {
            GameEngine2.playChannel(id, loops);
        }
    }


    static boolean isSoundPlaying(int id) {
        return GameEngine2.isPlaying(id);
    }


    static void stopSounds() {
        GameEngine2.resetState();
    }

    
    /**
     * Each pair of ids is rewritten in place to whichever member its flag selects.
     */
    private static void remapSoftKeys(final short[] keys) {
        for (int i = 0; i < keys.length; ++i) {
            switch (keys[i]) {
                case 1049:
                case 1050: {
                    keys[i] = (short) (GameEngine.altSoftLeft ? 1049 : 1050);
                    break;
                }
                case 1047:
                case 1048: {
                    keys[i] = (short) (GameEngine.altSoftRight ? 1047 : 1048);
                    break;
                }
                case 1055:
                case 1056: {
                    keys[i] = (short) (GameEngine.altSoftCenter ? 1055 : 1056);
                    break;
                }
            }
        }
    }

    
    private static void drawBodyParts(final int x, final int y, final int bikeIndex) {
        // On screen 10, previewLevels is drawn as it already stands instead of being reloaded from
        // the saved parts.
        if (GameEngine.screenState != 10) {
            for (int i = 0; i < 5; ++i) {
            	GameEngine.previewLevels[i] = GameEngine.bikeUpgrades[bikeIndex][i][1];
            }
        }
        final byte[] parts = GameEngine.previewLevels;
        final int spriteIndex = bikeIndex + 67;
        // Each bike has its own sprite from 67 on. The frames are part 3 from 0, part 0 from
        // 4, a fixed frame 8, part 1 from 9 and part 2 from 13, and they are drawn in this
        // layering order.
        GameEngine.sprites[spriteIndex].draw(GameEngine.graphics, 0 + parts[3], x, y, 0);
        GameEngine.sprites[spriteIndex].draw(GameEngine.graphics, 4 + parts[0], x, y, 0);
        GameEngine.sprites[spriteIndex].draw(GameEngine.graphics, 8, x, y, 0);
        GameEngine.sprites[spriteIndex].draw(GameEngine.graphics, 9 + parts[1], x, y, 0);
        GameEngine.sprites[spriteIndex].draw(GameEngine.graphics, 13 + parts[2], x, y, 0);
    }

    
    // draws up to five segments, each full segment standing for 20 units
    private static void drawBar(int barColor, int value, int barX, final int barY, final int barUnitWidth, final int barHeight) {
        for (int segment = 0; segment < 5; ++segment) {
            // For example, a value of 45 with a unit of 10 draws segments of 10, 10 and 2, one
            // pixel apart. Values above 100 stop at five segments.
            final int width = (value >= 20) ? barUnitWidth : (barUnitWidth * value / 20);
            GameEngine.graphics.setColor(barColor);
            GameEngine.fillRectOnScreen(barX, barY, width, barHeight);
            value -= 20;
            if (value <= 0) {
                break;
            }
            barX += barUnitWidth + 1;
        }
    }

    
    private static void setLabel(final int textId) {
    	// Restarts the open animation from phase 0.
    	GameEngine.animState = (GameEngine.animPhase = 0);
        GameEngine.statusText = expandTemplate(getBlockString(textId));
    }

    
    private static void updateAnimation() {
        switch (GameEngine.animState) {
            case 0: {
                if (++GameEngine.animPhase == 10) {
                	GameEngine.animState = 1;
                    break;
                }
                break;
            }
            case 2: {
                if (--GameEngine.animPhase == 0) {
                	GameEngine.animState = -1;
                    break;
                }
                break;
            }
        }
        if (GameEngine.animState == -1) {
            return;
        }
        int shift = 0;
        final short[][] layout;
        for (int count = (layout = GameEngine.screenLayouts[29]).length, i = 0; i < count; ++i) {
            if (!drawRecordIfVisible(29, i)) {
                if (i == 1) {
                    if (GameEngine.animState == 1) {
                    	runRecord(layout[i]);
                    }
                    else {
                    	// grow the panel from its center while opening or closing
                    	copyRecord(29, i);
                        // The panel grows from its center. With a full width of 100 and phase 4,
                        // it is 40 wide, and shift is 30.
                        final int center = GameEngine.frameBuffer[3] + GameEngine.frameBuffer[6] / 2;
                        final int width = GameEngine.frameBuffer[6] * GameEngine.animPhase / 10;
                        shift = (GameEngine.frameBuffer[6] - width) / 2;
                        GameEngine.frameBuffer[3] = (short)(center - width / 2);
                        GameEngine.frameBuffer[6] = (short)width;
                        runRecord(GameEngine.frameBuffer);
                    }
                }
                // Rows 5 and 6 move right by the shift and rows 7 and 8 move left, so they follow
                // the panel edges. Row 1 must come first to set the shift.
                if (i == 5 || i == 6) {
                	copyRecord(29, i);
                	GameEngine.frameBuffer[3] = (short)(GameEngine.frameBuffer[3] + shift);
                	runRecord(GameEngine.frameBuffer);
                }
                if (i == 7 || i == 8) {
                	copyRecord(29, i);
                	GameEngine.frameBuffer[3] = (short)(GameEngine.frameBuffer[3] - shift);
                	runRecord(GameEngine.frameBuffer);
                }
                // The text appears only while the panel is fully open.
                if (i == 9 && GameEngine.animState == 1) {
                    drawTextRecord(GameEngine.statusText, layout[i]);
                }
            }
        }
    }

    
    
    /** Opens the description of an award chosen in the full awards list (screen 11). */
    private static void showAwardDescription(int award) {
        setLabel(1103 + (award << 1));
        shown = true;
    }


    /**
     * Back to the menus from a level, or on from the garage to the level choice: the sounds stop
     * and the race clock with them. Safe with no level loaded.
     */
    private static void startGame() {
        stopSounds();
        demoMode = false;
    }


    /** Before the extra-content module takes over: its sounds stop and memory is freed. */
    private static void releaseScreenResources() {
        stopSounds();
        collectGarbage();
    }


    private static void resetSlots(final int[] queue) {
    	GameEngine.confirmed = (queue == null);
        // A null queue shows all 14 items in order with the cursor enabled. Otherwise the current
        // list is kept and can only be scrolled.
        if (queue == null) {
            for (int i = 0; i < 14; ++i) {
            	GameEngine.unlockQueue[i] = i;
            }
            
            unlockCount = 14;
        }
        requestScreen(11);
    }

    
    public static void confirmSelection(final int itemId) {
        // Difficulty 0 never grants items.
        if (GameEngine.playMode == 0) {
            return;
        }
        int start = GameEngine.unlockCount;
        if (!tryAddItem(itemId)) {
            return;
        }
        // Copies every entry added by this call, which may include the automatic item 13, onto the
        // end of colors.
        System.arraycopy(GameEngine.unlockQueue, start, GameEngine.colors, GameEngine.bonusCount, GameEngine.unlockCount - start);
        GameEngine.bonusCount += GameEngine.unlockCount - start;
        saveTrail(true);
    }

    
    /**
     * Returns false, adding nothing, when the item is already owned. Item ids must stay below 32
     * to fit the int mask.
     */
    private static boolean tryAddItem(final int itemId) {
        if (isBitSet(itemId)) {
            return false;
        }
        GameEngine.unlockQueue[GameEngine.unlockCount++] = itemId;
        GameEngine.trackTime |= 1 << itemId;
        if (itemId == 13) {
            return true;
        }
        // item 13 is added once all the others are owned
        for (int i = 0; i < 14; ++i) {
            if (i != 13 && !isBitSet(i)) {
                return true;
            }
        }
        // This recursion can add a second entry, so unlockCount may grow by two in one call.
        tryAddItem(13);
        return true;
    }

    
    /**
     * fadeMax is the first of three visible rows, and blockIndex is the cursor. The cursor is
     * always kept inside rows fadeMax to fadeMax+2.
     */
    private static void handleKey(final int state) {
        if (state == 0) {
        	GameEngine.fadeMax = (GameEngine.blockIndex = 0);
            shown = false;
            playSfx(0);
        }
        if (state == 4 && shown) {
            // An award's details are open: select or back closes them.
            if (isSelectPressed() || isBackPressed()) {
                shown = false;
                playSfx(12);
            }
            return;
        }
        if (state == 4) {
            if (isUpPressed()) {
                if (GameEngine.confirmed) {
                    playSfx(11);
                    if (GameEngine.blockIndex > 0) {
                        --GameEngine.blockIndex;
                        if (GameEngine.fadeMax > GameEngine.blockIndex) {
                            --GameEngine.fadeMax;
                        }
                    }
                    else {
                    	// Moving up from the first entry wraps to the last and scrolls the window
                    	// so that entry is the bottom row.
                    	GameEngine.blockIndex = GameEngine.unlockCount - 1;
                        if (GameEngine.unlockCount > 3) {
                        	GameEngine.fadeMax = GameEngine.unlockCount - 3;
                        }
                    }
                }
                else if (GameEngine.fadeMax > 0) {
                    --GameEngine.fadeMax;
                    playSfx(11);
                }
                else if (GameEngine.unlockCount > 3) {
                	GameEngine.fadeMax = GameEngine.unlockCount - 3;
                    playSfx(11);
                }
            }
            else if (isDownPressed()) {
                if (GameEngine.confirmed) {
                    playSfx(11);
                    if (GameEngine.blockIndex + 1 < GameEngine.unlockCount) {
                        ++GameEngine.blockIndex;
                        if (GameEngine.blockIndex == GameEngine.fadeMax + 3) {
                            ++GameEngine.fadeMax;
                        }
                    }
                    else {
                    	// Moving down from the last entry wraps back to the top.
                    	GameEngine.fadeMax = (GameEngine.blockIndex = 0);
                    }
                }
                else if (GameEngine.fadeMax + 3 < GameEngine.unlockCount) {
                    ++GameEngine.fadeMax;
                    playSfx(11);
                }
                else if (GameEngine.unlockCount > 3) {
                	GameEngine.fadeMax = 0;
                    playSfx(11);
                }
            }
            else {
                if (isKeyPressed(19)) {
                    requestScreen(8);
                    playSfx(12);
                    return;
                }
                
                    if (isFirePressed()) {
                        if (GameEngine.confirmed) {
                            showAwardDescription(GameEngine.unlockQueue[GameEngine.blockIndex]);
                            playSfx(10);
                        }
                    }
                    else if (isKeyPressed(18)) {
                        if (!GameEngine.confirmed) {
                            selectNextSlot();
                            playSfx(10);
                        }
                        else {
                            showAwardDescription(GameEngine.unlockQueue[GameEngine.blockIndex]);
                            playSfx(10);
                        }
                    }
                
            }
        }
        // draws the visible three rows of the list
        if (state == 5) {
            final short[][] layout;
            for (int count = (layout = GameEngine.screenLayouts[30]).length, i = 0; i < count; ++i) {
                if (!drawRecordIfVisible(30, i)) {
                    // Drawing stops once the screen is no longer 11.
                    if (screenState != 11) {
                        return;
                    }
                    if (i >= 3 && i <= 5) {
                        // Each group of layout rows maps to list entries from fadeMax onward, and
                        // a row whose entry is past the end is not drawn.
                        final int idx = GameEngine.fadeMax + i - 3;
                        if (idx < GameEngine.unlockCount) {
                        	copyRecord(30, i);
                            if (GameEngine.confirmed && idx == GameEngine.blockIndex) {
                            	GameEngine.frameBuffer[7] = 192;
                            }
                            runRecord(GameEngine.frameBuffer);
                        }
                    }
                    if (i >= 6 && i <= 9) {
                        // Row 6 maps one entry above the window, so rows 6 to 9 cover fadeMax-1 to
                        // fadeMax+2.
                        final int idx = GameEngine.fadeMax + i - 6 - 1;
                        if (idx < GameEngine.unlockCount) {
                        	runRecord(layout[i]);
                        }
                    }
                    if (i >= 10 && i <= 12) {
                        final int idx = GameEngine.fadeMax + i - 10;
                        if (idx < GameEngine.unlockCount) {
                            final int selected = (GameEngine.confirmed && idx == GameEngine.blockIndex) ? 1 : 0;
                            final int item = GameEngine.unlockQueue[idx];
                            copyRecord(30, i);
                            int frame;
                            // Frames 36 and 37 mark owned items and 38 and 39 unowned ones; the
                            // odd frame is the selected row.
                            if (isBitSet(item)) {
                                if (selected != 0) {
                                    frame = 37;
                                }
                                else {
                                    frame = 36;
                                }
                            }
                            else if (selected != 0) {
                                frame = 39;
                            }
                            else {
                                frame = 38;
                            }
                            GameEngine.frameBuffer[7] = (short)frame;
                            runRecord(GameEngine.frameBuffer);
                        }
                    }
                    if (i >= 13 && i <= 15) {
                        final int idx = GameEngine.fadeMax + i - 13;
                        if (idx < GameEngine.unlockCount) {
                            // Each item has two strings, so item 3 reads string 1108.
                            final String text = getBlockString(1102 + (GameEngine.unlockQueue[idx] << 1));
                            drawTextRecord(text, layout[i]);
                        }
                    }
                    if (i == 16 && GameEngine.unlockCount > 3) {
                        runRecord(layout[i]);
                    }
                    if (i == 17 && GameEngine.unlockCount > 3) {
                        runRecord(layout[i]);
                    }
                    if (i == 18) {
                        runRecord(layout[i]);
                    }
                    if (i == 19) {
                    	copyRecord(30, i);
                        if (GameEngine.confirmed) {
                        	GameEngine.frameBuffer[8] = 1024;
                        	GameEngine.frameBuffer[10] = 1025;
                        }
                        else {
                        	GameEngine.frameBuffer[8] = 8;
                        	GameEngine.frameBuffer[10] = 9;
                        }
                        runRecord(GameEngine.frameBuffer);
                    }
                }
            }
            if (shown) {
                updateAnimation();
            }
        }
    }


    // ── Customization screen ──────────────────────────────────────

    // event 0 = init, 4 = update, 5 = paint
    private static void customizeScreen(int event) {
        if (event == 0) {
            partIndex = 0;
            partScroll = 0;
            shopState = 0;
            for (int part = 0; part < 5; part++) {
                // partState[part][0] is a bitmask of owned options, with bit n for option n.
                // partState[part][1] is the equipped option. The preview starts from the equipped
                // options.
                previewSelection[part] = partState[part][1];
            }
            previewX = screenLayouts[14][6][2];
            previewY = screenLayouts[14][6][3];
            playSfx(0);
        }
        if (event == 4) {
            // The preview is moved toward the layout position of the selected part's slot (6 +
            // partIndex) on each update instead of jumping there.
            previewX = GameUtil.approach(previewX, 5, screenLayouts[14][6 + partIndex][2]);
            previewY = GameUtil.approach(previewY, 5, screenLayouts[14][6 + partIndex][3]);
            switch (shopState) {
                case 0:
                    if (isUpPressed()) {
                        if (--partIndex < 0) {
                            partIndex = 4;
                        } else if (partIndex < partScroll) {
                            partScroll--;
                        }
                        playSfx(11);
                        break;
                    }
                    if (isDownPressed()) {
                        if (++partIndex >= 5) {
                            partIndex = 0;
                            partScroll = 0;
                        } else if (partIndex - partScroll >= 5) {
                            partScroll++;
                        }
                        playSfx(11);
                        break;
                    }
                    if (isFirePressed()) {
                        shopState = 1;
                        playSfx(10);
                        break;
                    }
                    if (isKeyDown(19)) {
                        playSfx(12);
                        requestScreen(8);
                        // Leaving the screen equips whatever is in the preview. An unowned preview
                        // is always reverted before the state returns to 0, so only owned options
                        // can be saved here.
                        for (int part = 0; part < 5; part++) {
                            partState[part][1] = previewSelection[part];
                        }
                        saveTrail(false);
                    }
                    break;
                case 1:
                    if (isLeftPressed()) {
                        if (--previewSelection[partIndex] < 0) {
                            previewSelection[partIndex] = (byte) (partOptionFrames[partIndex].length - 1);
                        }
                        playSfx(11);
                        break;
                    }
                    if (isRightPressed()) {
                        if (++previewSelection[partIndex] >= partOptionFrames[partIndex].length) {
                            previewSelection[partIndex] = 0;
                        }
                        playSfx(11);
                        break;
                    }
                    if (isUpPressed()) {
                        // Moving to another part drops any unconfirmed preview of the current one
                        // back to the equipped option.
                        previewSelection[partIndex] = partState[partIndex][1];
                        if (--partIndex < 0) {
                            partIndex = 4;
                        } else if (partIndex < partScroll) {
                            partScroll--;
                        }
                        playSfx(11);
                        break;
                    }
                    if (isDownPressed()) {
                        previewSelection[partIndex] = partState[partIndex][1];
                        if (++partIndex >= 5) {
                            partIndex = 0;
                            partScroll = 0;
                        } else if (partIndex - partScroll >= 5) {
                            partScroll++;
                        }
                        playSfx(11);
                        break;
                    }
                    if (isFirePressed()) {
                        // An owned option is equipped at once and the method returns early. No
                        // confirm sound plays and nothing is saved until the screen is left.
                        if (isPartOwned(partIndex, previewSelection[partIndex])) {
                            shopState = 0;
                            partState[partIndex][1] = previewSelection[partIndex];
                            return;
                        }
                        if (balance < partPrices[partIndex][previewSelection[partIndex]]) {
                            // not enough coins
                            shopState = 3;
                            setLabel(27);
                        } else {
                            // ask to confirm the purchase
                            shopState = 2;
                            setTemplateArg(0, GameUtil.formatNumber(partPrices[partIndex][previewSelection[partIndex]]));
                            setLabel(30);
                        }
                        playSfx(10);
                        break;
                    }
                    if (isKeyDown(19)) {
                        shopState = 0;
                        // Backing out keeps an owned preview, which is equipped when the screen
                        // closes, but reverts an unowned one.
                        if (!isPartOwned(partIndex, previewSelection[partIndex])) {
                            previewSelection[partIndex] = partState[partIndex][1];
                        }
                        playSfx(12);
                    }
                    break;
                case 2:
                    if (isKeyDown(18)) {
                        int part = partIndex;
                        byte option = previewSelection[partIndex];
                        // Coins were checked against this price before state 2 was entered, so the
                        // balance cannot drop below zero here.
                        balance -= partPrices[part][option];
                        // Setting this bit marks the option as owned. The loops below and in the
                        // paint code test the same bit.
                        partState[part][0] |= 1 << option;
                        partState[partIndex][1] = previewSelection[partIndex];
                        saveTrail(false);
                        shopState = 1;
                        playSfx(10);
                        // check whether every option of every part is now owned
                        boolean allOwned = true;
                        outer:
                        for (int p = 0; p < 5; p++) {
                            for (int opt = 0; opt < partOptionFrames[p].length; opt++) {
                                if ((partState[p][0] & 1 << opt) == 0) {
                                    allOwned = false;
                                    break outer;
                                }
                            }
                        }
                        if (allOwned) {
                            // unlockCount is cleared first so that only awards granted by
                            // tryAddItem(12) are counted. The data is saved a second time only
                            // when an award was granted.
                            unlockCount = 0;
                            tryAddItem(12);
                            if (unlockCount > 0) {
                                saveTrail(false);
                                resetSlots(unlockQueue);
                            }
                        }
                        break;
                    }
                    if (isKeyDown(19)) {
                        shopState = 1;
                        playSfx(12);
                    }
                    break;
                case 3:
                    if (isFirePressed()) {
                        shopState = 1;
                        playSfx(12);
                    }
                    break;
                default:
                    break;
            }
        }
        if (event == 5) {
            short[][] elements = screenLayouts[14];
            int count = elements.length;
            for (int id = 0; id < count; id++) {
                if (!drawRecordIfVisible(14, id)) {
                    if (screenState != 12) {
                        // Painting stops at once if the current screen is no longer 12.
                        return;
                    }
                    if (id == 3) {
                        runRecord(elements[id]);
                    }
                    if ((id == 44 || id == 45) && shopState == 1) {
                        runRecord(elements[id]);
                    }
                    if (id == 4) {
                        copyRecord(14, id);
                        switch (shopState) {
                            case 0:
                                frameBuffer[8] = 1024;
                                frameBuffer[10] = 1025;
                                break;
                            case 1:
                                frameBuffer[8] = (short) (isPartOwned(partIndex, previewSelection[partIndex]) ? 1024 : 4);
                                frameBuffer[10] = 1025;
                                break;
                            case 2:
                                frameBuffer[8] = 1026;
                                frameBuffer[10] = 1027;
                                break;
                            case 3:
                                frameBuffer[8] = 0;
                                break;
                            default:
                                break;
                        }
                        runRecord(frameBuffer);
                    }
                    if (id == 6 + partIndex) {
                        // preview of the rider in the selected parts
                        int x = previewX;
                        int y = previewY;
                        short spriteId = elements[id][5];
                        // Each part owns a block of four frames: part 4 from 16, part 3 from 12,
                        // part 1 from 8, part 2 from 4 and part 0 from 0. Adding the selected
                        // option picks the frame. Parts are painted back to front, so part 0 ends
                        // up on top.
                        sprites[spriteId].draw(graphics, 16 + previewSelection[4], x, y, 0);
                        sprites[spriteId].draw(graphics, 12 + previewSelection[3], x, y, 0);
                        sprites[spriteId].draw(graphics, 8 + previewSelection[1], x, y, 0);
                        sprites[spriteId].draw(graphics, 4 + previewSelection[2], x, y, 0);
                        sprites[spriteId].draw(graphics, 0 + previewSelection[0], x, y, 0);
                    }
                    if (id >= 17 && id <= 21) {
                        int part = partScroll + id - 17;
                        copyRecord(14, id);
                        frameBuffer[7] = (short) partLabelFrames[part];
                        if (part != partIndex) {
                            // The selected part uses its label frame; every other part uses the
                            // next frame.
                            frameBuffer[7]++;
                        }
                        runRecord(frameBuffer);
                    }
                    if (id >= 22 && id <= 26) {
                        int part = id - 22 + partScroll;
                        boolean hasUnowned = false;
                        for (int opt = 0; opt < partOptionFrames[part].length; opt++) {
                            if ((partState[part][0] & 1 << opt) == 0) {
                                hasUnowned = true;
                                break;
                            }
                        }
                        if (hasUnowned) {
                            runRecord(elements[id]);
                        }
                    }
                    if (id == 28 && shopState == 0) {
                        copyRecord(14, id);
                        // Shifts the element by how much wider the part name is than 80 pixels. A
                        // 100-pixel name moves it 20 to the right.
                        frameBuffer[2] += lookupString(1, partNameIds[partIndex]) - 80;
                        runRecord(frameBuffer);
                    }
                    if (id == 29 && shopState == 0) {
                        copyRecord(14, id);
                        frameBuffer[8] = (short) partNameIds[partIndex];
                        runRecord(frameBuffer);
                    }
                    if (id == 31 && shopState == 1) {
                        byte option = previewSelection[partIndex];
                        copyRecord(14, id);
                        if (option > 0) {
                            // Option 0 keeps the cursor's own layout position. Other options shift
                            // it by the distance from slot 32 to slot 32 + option.
                            frameBuffer[2] += elements[option + 32][2] - screenLayouts[14][32][2];
                            frameBuffer[3] += elements[option + 32][3] - screenLayouts[14][32][3];
                        }
                        // pulsing cursor
                        int phase = frameCounter % 20;
                        // phase runs from 0 to 19. Folding it gives a triangle that rises from 0
                        // to 10 and falls back (phase 13 gives 7). That value is passed with 10 as
                        // the full range, so the value moves between 128 and 250.
                        frameBuffer[7] = (short) GameUtil.lerp(phase < 10 ? (long) phase : 20 - phase, 10L, 128, 250);
                        runRecord(frameBuffer);
                    }
                    // Only as many option slots are drawn as the part has options. Slots 32 to 35
                    // limit the display to four.
                    if (id >= 32 && id <= 35 && shopState == 1 && id - 32 < partOptionFrames[partIndex].length) {
                        int option = id - 32;
                        copyRecord(14, id);
                        // The equipped option gets frame 3 and the others frame 1.
                        if (option == partState[partIndex][1]) {
                            frameBuffer[7] = 3;
                        } else {
                            frameBuffer[7] = 1;
                        }
                        frameBuffer[8] = (short) partOptionFrames[partIndex][option];
                        runRecord(frameBuffer);
                    }
                    if (id >= 36 && id <= 39 && shopState == 1 && id - 36 < partOptionFrames[partIndex].length
                            && !isPartOwned(partIndex, id - 36)) {
                        int option = id - 36;
                        copyRecord(14, id);
                        if (option == partState[partIndex][1]) {
                            frameBuffer[7] = 3;
                        } else {
                            frameBuffer[7] = 1;
                        }
                        drawTextRecord(GameUtil.formatNumber(partPrices[partIndex][option]), frameBuffer);
                    }
                    if (id >= 40 && id <= 43 && shopState == 1 && id - 40 < partOptionFrames[partIndex].length
                            && !isPartOwned(partIndex, id - 40)) {
                        runRecord(elements[id]);
                    }
                }
            }
            if (shopState == 2 || shopState == 3) {
                updateAnimation();
            }
        }
    }


    // ── Tickers ───────────────────────────────────────────────────

    private static void resetTickers() {
        // State 0 turns a slot off: updateTicker draws nothing for it.
        for (int slot = 0; slot < 8; slot++) {
            tickerState[slot] = 0;
        }
    }


    private static void initTicker(int slot, int x, int y, int width, int height, int anchor, int gap, int speed,
            String label, int font, int palette) {
        tickerTimer[slot] = 0;
        tickerX[slot] = x;
        tickerScroll[slot] = 0;
        tickerY[slot] = y;
        tickerWidth[slot] = width;
        tickerAnchor[slot] = anchor;
        tickerGap[slot] = gap;
        tickerSpeed[slot] = speed;
        tickerText[slot] = label;
        tickerFont[slot] = font;
        tickerPalette[slot] = palette;
        tickerTextWidth[slot] = drawTextWidth(font, label);
        // The anchor uses the Graphics constants: 0xd keeps the horizontal bits (HCENTER 1, LEFT
        // 4, RIGHT 8) and 0x32 the vertical ones (VCENTER 2, TOP 16, BOTTOM 32). The box given by
        // x, y, width and height is turned into the single point those anchors expect.
        int horizontal = anchor & 0xd;
        int vertical = anchor & 0x32;
        if (vertical == 2) {
            tickerY[slot] += height / 2;
        } else if (vertical == 32) {
            tickerY[slot] += height;
        }
        if (tickerTextWidth[slot] <= width) {
            // text fits: drawn static
            tickerState[slot] = 1;
            if (horizontal == 1) {
                tickerX[slot] += width / 2;
            } else if (horizontal == 8) {
                tickerX[slot] += width;
            }
        } else {
            // text too wide: scrolls after a pause
            tickerState[slot] = 2;
            // Scrolling text is always laid out from the left edge of the box, keeping only the
            // vertical part of the requested anchor.
            tickerAnchor[slot] = 4 | vertical;
        }
    }


    private static void updateTickers() {
        for (int slot = 0; slot < 8; slot++) {
            updateTicker(slot);
        }
    }


    private static void updateTicker(int slot) {
        setFontColor(tickerFont[slot], tickerPalette[slot]);
        int scroll = tickerScroll[slot];
        switch (tickerState[slot]) {
            case 1:
                drawTextBlock(tickerFont[slot], tickerText[slot], tickerX[slot], tickerY[slot], tickerAnchor[slot]);
                break;
            case 2:
                if (++tickerTimer[slot] >= 20) {
                    tickerState[slot] = 3;
                    tickerTimer[slot] = 0;
                }
                // Clipping to the ticker's own column hides text outside its width; the height of
                // 320 spans the whole screen.
                setClipArea(tickerX[slot], 0, tickerWidth[slot], 320);
                drawTextBlock(tickerFont[slot], tickerText[slot], tickerX[slot], tickerY[slot], tickerAnchor[slot]);
                break;
            case 3:
                {
                    boolean moved = false;
                    if (tickerSpeed[slot] > 0) {
                        moved = true;
                        tickerScroll[slot] -= tickerSpeed[slot];
                    } else if (tickerSpeed[slot] < 0) {
                        // negative speed: one pixel every -speed frames
                        tickerTimer[slot]++;
                        if (tickerTimer[slot] >= -tickerSpeed[slot]) {
                            tickerTimer[slot] = 0;
                            moved = true;
                            tickerScroll[slot]--;
                        }
                    }
                    if (moved && tickerScroll[slot] <= -tickerTextWidth[slot]) {
                        // Jumping forward by one text width plus the gap puts the first copy
                        // exactly where the second copy was, so the loop has no visible jump. With
                        // width 100 and gap 37, a scroll of -100 becomes 37.
                        tickerScroll[slot] += tickerTextWidth[slot] + tickerGap[slot];
                    }
                    setClipArea(tickerX[slot], 0, tickerWidth[slot], 320);
                    // This draw uses the scroll value read before this frame's move, so the text
                    // on screen lags the stored offset by one step.
                    drawTextBlock(tickerFont[slot], tickerText[slot], tickerX[slot] + scroll, tickerY[slot], 6);
                    // A second copy follows one text width plus the gap behind the first and is
                    // drawn only while it starts inside the visible box.
                    int nextX = scroll + (tickerTextWidth[slot] + tickerGap[slot]);
                    if (nextX < tickerWidth[slot]) {
                        drawTextBlock(tickerFont[slot], tickerText[slot], tickerX[slot] + nextX, tickerY[slot], tickerAnchor[slot]);
                    }
                    break;
                }
            default:
                break;
        }
        clearScreen();
    }


    private static void setupWorldTicker() {
        // Each world has its own text id, 1037 + currentSlot. The ticker is rebuilt whenever the
        // selected world changes.
        initTicker(0, 79, 230, 75, 20, 3, 37, 2, getBlockString(1037 + currentSlot), 1, 0);
    }


    // ── World select screen ───────────────────────────────────────

    // event 0 = init, 4 = update, 5 = paint
    private static void worldSelectScreen(int event) {
        if (event == 0) {
            int levelIdx = 0;
            if (levelThresholds == null) {
                // a world unlocks at the lowest score required by one of its levels
                levelThresholds = new int[5];
                for (int world = 0; world < 5; world++) {
                    levelThresholds[world] = 999;
                    int level = 0;
                    while (level < 5) {
                        int required = levelRecords[levelIdx][7];
                        levelThresholds[world] = Math.min(levelThresholds[world], required);
                        level++;
                        levelIdx++;
                    }
                }
            }
            if (levelScores == null) {
                levelScores = new int[5];
            }
            int index = 0;
            for (int world = 0; world < 5; world++) {
                levelScores[world] = 0;
                int level = 0;
                while (level < 5) {
                    // Only positive star counts add to the total; negative markers such as -2 are
                    // skipped.
                    if (levelStars[index] > 0) {
                        levelScores[world] += levelStars[index];
                    }
                    level++;
                    index++;
                }
                // The total is scaled against 15 with integer division, so 15 stars give 100 and 7
                // give 46.
                levelScores[world] = levelScores[world] * 100 / 15;
            }
            if (currentSlot < 0) {
                currentSlot = 0;
                for (int world = 0; world < levelThresholds.length; world++) {
                    // The loop stops at the first world the score unlocks. The default is
                    // therefore the lowest unlocked world, or world 0 when none is unlocked.
                    if (starTotal >= levelThresholds[world]) {
                        currentSlot = world;
                        break;
                    }
                }
            }
            resetTickers();
            setupWorldTicker();
        }
        if (event == 4) {
            // Down moves to the previous world and up to the next, both wrapping around.
            if (isDownPressed()) {
                if (--currentSlot < 0) {
                    currentSlot = levelThresholds.length - 1;
                }
                setupWorldTicker();
                playSfx(11);
            } else if (isUpPressed()) {
                if (++currentSlot >= levelThresholds.length) {
                    currentSlot = 0;
                }
                setupWorldTicker();
                playSfx(11);
            } else if (isFirePressed()) {
                // A locked world cannot be entered; fire does nothing and plays no sound.
                if (starTotal < levelThresholds[currentSlot]) {
                    return;
                }
                requestScreen(14);
                playSfx(10);
            } else if (isKeyDown(19)) {
                requestScreen(8);
                playSfx(12);
            }
        }
        if (event == 5) {
            short[][] elements = screenLayouts[18];
            int count = elements.length;
            for (int id = 0; id < count; id++) {
                if (!drawRecordIfVisible(18, id)) {
                    if (id >= 4 && id <= 8) {
                        int world = id - 4;
                        // Unselected worlds are drawn in slot order. The selected one is skipped
                        // here and drawn after slot 8 so that it lies on top. Locked worlds use
                        // frame 30 and unlocked ones 32, with 31 and 33 for the selected world.
                        if (world != currentSlot) {
                            copyRecord(18, id);
                            if (starTotal < levelThresholds[world]) {
                                frameBuffer[7] = 30;
                            } else {
                                frameBuffer[7] = 32;
                            }
                            runRecord(frameBuffer);
                        }
                        // the selected world is drawn last, on top
                        if (id == 8) {
                            copyRecord(18, 4 + currentSlot);
                            if (starTotal < levelThresholds[currentSlot]) {
                                frameBuffer[7] = 31;
                            } else {
                                frameBuffer[7] = 33;
                            }
                            runRecord(frameBuffer);
                        }
                    }
                    if (id == 11) {
                        updateTicker(0);
                    }
                    if (id == 15) {
                        setFontColor(1, 0);
                        // A locked world shows the score it requires; an unlocked one shows its
                        // scaled star total.
                        if (starTotal < levelThresholds[currentSlot]) {
                            setTemplateArg(0, new StringBuffer().append(levelThresholds[currentSlot]).append("").toString());
                            drawConfirmPrompt(1, 77, 78, 120, 282, 3);
                        } else {
                            setTemplateArg(0, new StringBuffer().append(levelScores[currentSlot]).append("").toString());
                            runRecord(elements[id]);
                        }
                    }
                    if (id == 17) {
                        copyRecord(18, id);
                        if (starTotal < levelThresholds[currentSlot]) {
                            frameBuffer[8] = -1;
                        }
                        runRecord(frameBuffer);
                    }
                }
            }
        }
    }


    // ── Level select screen ───────────────────────────────────────

    // event 0 = init, 4 = update, 5 = paint
    private static void levelSelectScreen(int event) {
        if (event == 0) {
            if (currentSlot < 0) {
                currentSlot = 0;
            }
            // The cursor is recomputed only when the world changes, so returning to the same world
            // keeps the last chosen level. If no level is unlocked, the cursor stays on 0.
            if (cursorWorld != currentSlot) {
                // place the cursor on the first unlocked level of the world
                cursorWorld = currentSlot;
                levelCursor = 0;
                int index = 0 + currentSlot * 5;
                int level = 0;
                while (level < 5) {
                    int required = levelRecords[index][7];
                    if (starTotal >= required) {
                        levelCursor = level;
                        break;
                    }
                    level++;
                    index++;
                }
            }
            int index = 0 + currentSlot * 5;
            int level = 0;
            while (level < 5) {
                levelParams = levelRecords[index];
                int required = levelParams[7];
                levelType = levelParams[0];
                if (starTotal < required) {
                    // Icon 27 marks a level as locked. The fire handler and the paint code both
                    // test for this value.
                    levelIcons[level] = 27;
                } else {
                    switch (levelType) {
                        case 1:
                            levelIcons[level] = 25;
                            break;
                        case 2:
                            levelIcons[level] = 21;
                            break;
                        case 3:
                            levelIcons[level] = 23;
                            break;
                        default:
                            break;
                    }
                }
                level++;
                index++;
            }
            advanceStage();
            resetTickers();
            initTicker(0, 31, 240, 75, 16, 3, 37, 2, getBlockString(1037 + currentSlot), 1, 0);
        }
        if (event == 4) {
            if (isUpPressed()) {
                if (--levelCursor < 0) {
                    levelCursor = 4;
                }
                advanceStage();
                playSfx(11);
            } else if (isDownPressed()) {
                if (++levelCursor == 5) {
                    levelCursor = 0;
                }
                advanceStage();
                playSfx(11);
            } else if (isFirePressed()) {
                if (levelIcons[levelCursor] == 27) {
                    return;
                }
                applyLevelStats();
                playSfx(10);
            } else if (isKeyDown(19)) {
                requestScreen(13);
                playSfx(12);
            }
        }
        if (event == 5) {
            boolean locked = levelIcons[levelCursor] == 27;
            short[][] elements = screenLayouts[17];
            int count = elements.length;
            for (int id = 0; id < count; id++) {
                if (!drawRecordIfVisible(17, id)) {
                    if (id >= 3 && id <= 7) {
                        int level = id - 3;
                        copyRecord(17, id);
                        frameBuffer[7] = (short) (level == levelCursor ? 20 : 19);
                        runRecord(frameBuffer);
                    }
                    if (id >= 8 && id <= 12) {
                        int level = id - 8;
                        copyRecord(17, id);
                        frameBuffer[7] = levelIcons[level];
                        runRecord(frameBuffer);
                    }
                    if (id >= 13 && id <= 17) {
                        int level = id - 13;
                        int index = 0 + currentSlot * 5 + level;
                        // The element for a star value of -2 is shown only on unlocked levels.
                        if (levelStars[index] == -2 && levelIcons[level] != 27) {
                            runRecord(elements[id]);
                        }
                    }
                    if (id >= 18 && id <= 22) {
                        int index = 0 + currentSlot * 5 + (id - 18);
                        byte stars = levelStars[index];
                        // Only positive star counts are drawn, and the count itself is used as the
                        // frame.
                        if (stars > 0) {
                            copyRecord(17, id);
                            frameBuffer[7] = stars;
                            runRecord(frameBuffer);
                        }
                    }
                    if (id == 27) {
                        copyRecord(17, id);
                        frameBuffer[8] = (short) (80 + currentLevel);
                        runRecord(frameBuffer);
                    }
                    if (id >= 28 && id <= 31 && !locked) {
                        if (id == 31) {
                            updateTickers();
                        } else {
                            runRecord(elements[id]);
                        }
                    }
                    if (id == 32 && locked) {
                        runRecord(elements[id]);
                    }
                    if (id == 33 && locked) {
                        setFontColor(1, 0);
                        setTemplateArg(0, new StringBuffer().append(levelParams[7]).append("").toString());
                        drawConfirmPrompt(1, 77, 78, 120, 230, 3);
                    }
                    if (id == 39) {
                        copyRecord(17, id);
                        if (locked) {
                            frameBuffer[8] = -1;
                        }
                        runRecord(frameBuffer);
                    }
                }
            }
        }
    }


    // ── Prompts ───────────────────────────────────────────────────

    // Draws texts 77 and 78 centred around the button icon at the given y
    private static void drawConfirmPrompt(int fontId, int leftId, int rightId, int centerX, int y, int anchor) {
        String leftText = expandTemplate(getBlockString(77));
        String rightText = expandTemplate(getBlockString(78));
        raceWon = false;
        Sprite icon = sprites[63];
        if (buttonBounds == null) {
            buttonBounds = new int[4];
            icon.getFrameBounds(buttonBounds, 0, 0, 120, 160, 0);
            int width = buttonBounds[2] - buttonBounds[0];
            int height = buttonBounds[3] - buttonBounds[1];
            // The bounds are measured with the icon at the screen centre (120, 160). Subtracting
            // 240 and 320 from the summed edges turns them into the offset of the icon box's
            // centre from its draw origin. Edges 110 and 130 give 0 and a width of 20. The result
            // is cached for every later prompt.
            buttonBounds[0] = (buttonBounds[2] + buttonBounds[0] - 240) / 2;
            buttonBounds[1] = (buttonBounds[3] + buttonBounds[1] - 320) / 2;
            buttonBounds[2] = width;
            buttonBounds[3] = height;
        }
        Sprite textFont = fonts[1];
        int leftWidth = 0;
        if (leftText != null && leftText.length() > 0) {
            textFont.measure(leftText);
            // Each side text reserves two character spacings and a space as padding next to the
            // icon.
            leftWidth = Sprite.getLastWidth() + (textFont.getCharSpacing() << 1) + textFont.getSpaceWidth();
        }
        int rightWidth = 0;
        if (rightText != null && rightText.length() > 0) {
            textFont.measure(rightText);
            rightWidth = Sprite.getLastWidth() + (textFont.getCharSpacing() << 1) + textFont.getSpaceWidth();
        }
        int totalWidth = leftWidth + rightWidth + buttonBounds[2];
        int lineHeight = textFont.getHeight();
        // The whole row of left text, icon and right text is centred on x 120, half of the
        // 240-pixel screen width.
        int x = 120 - totalWidth / 2;
        // Adding half a line, rounded up, puts the bottom of the text (anchor 36 is BOTTOM|LEFT)
        // half a line below y, so the text is vertically centred on y.
        int textY = y + (lineHeight + 1) / 2;
        if (leftText != null && leftText.length() > 0) {
            drawTextBlock(1, leftText, x, textY, 36);
            x += leftWidth;
        }
        // Subtracting the cached offsets places the icon's left edge at x and its bottom edge on
        // textY, level with the bottom of the text.
        icon.drawFrame(graphics, 0, 0, x + buttonBounds[2] / 2 - buttonBounds[0],
                textY - (buttonBounds[3] + 1) / 2 - buttonBounds[1], 0);
        int rightX = x + (buttonBounds[2] + (textFont.getCharSpacing() << 1) + textFont.getSpaceWidth());
        if (rightText != null && rightText.length() > 0) {
            drawTextBlock(1, rightText, rightX, textY, 36);
        }
    }


    // ── Other ─────────────────────────────────────────────────────

    private static void drawHint() {
        int lineStep = fonts[1].getLineHeight() + fonts[1].getLineSpacing();
        // Hint strings are spaced two ids apart from 1099, so hint n starts at 1099 + 2n. 120 /
        // lineStep is the number of whole lines that fit in 120 pixels, for example 8 with a
        // 15-pixel step.
        openTextBox(1, 0, 1099 + (bounceStep << 1), 230, lineStep, 120 / lineStep);
    }


    /**
     * In state 30 only a cell with flag 0 counts as valid. In other states flag 0 is always valid
     * and flag 1 is valid during the first four of every eight frames. Any other flag is never
     * valid.
     */
    private static boolean isValidCell(int index) {
        if (screenState == 30) {
            if (levelStars[index] == 0) {
                return true;
            }
            return false;
        }
        // flag 1 blinks with the frame counter
        if (levelStars[index] != 0 && (levelStars[index] != 1 || frameCounter % 8 >= 4)) {
            return false;
        }
        return true;
    }


    public static void resetCursor() {
        cursorX2 = -1;
        cursorY2 = -1;
    }


    /**
     * Draws string stringId in font 1, centred 2 pixels right of and below (x, y). The first and
     * last parameters are not read.
     */
    private static void drawCenteredLabel(int unused, int stringId, int x, int y, int unusedAnchor) {
        String string = getBlockString(stringId);

        setFontColor(1, 0);
        int halfWidth = drawTextWidth(1, string) / 2;

        // keep the label inside the screen
        int labelX = x + 2;
        // Clamps the label so its text plus a 4-pixel margin stays within 0..240. Example: a
        // 100-pixel label at x 10 gives halfWidth 50 and labelX 12. Since 12 - 50 - 4 < 0, labelX
        // becomes 54.
        if (labelX - halfWidth - 4 < 0) {
            labelX = halfWidth + 4;
        }
        if (labelX + halfWidth + 4 > 240) {
            labelX = 240 - halfWidth - 4;
        }

        drawTextBlock(1, string, labelX, y + 2, 3);
    }


    /**
     * As in the other handle methods, stage 0 sets up, stage 4 updates and stage 5 draws. Other
     * stage values do nothing here.
     */
    /**
     * How to play, from the help menu (17), and the same text over the pause menu (23): a text
     * box that up and down scroll. Back returns to the help menu, or pops to the pause menu.
     */
    private static void handleScreen17(int event) {
        if (event == 0) {
            int lineStep = fonts[1].getLineHeight() + fonts[1].getLineSpacing();
            openTextBox(1, 0, 1084, 230, lineStep, 200 / lineStep);
            playSfx(0);
        }
        if (event == 4) {
            scrollStep();
            if (isBackPressed()) {
                playSfx(12);
                if (screenState == 23) {
                    requestBack();
                } else {
                    requestScreen(5);
                }
            }
        }
        if (event == 5) {
            short[][] rows = screenLayouts[22];
            for (int row = 0; row < rows.length; row++) {
                if (drawRecordIfVisible(22, row)) {
                    continue;
                }
                if (row == 4) {
                    drawScrollingText(5, rows[row][3], 230, 200, 0x11);
                }
                if (row == 5 && canScrollUp() || row == 6 && canScrollDown()) {
                    runRecord(rows[row]);
                }
            }
        }
    }


    /**
     * Options over the pause menu (21): sound, music and vibration switch as on screen 4 and are
     * saved at once; controls opens screen 16 over it. Back pops to the pause menu.
     */
    private static void handleScreen21(int event) {
        if (event == 0) {
            itemCursor = 0;
            remapSoftKeys(itemList);
        }
        if (event == 4) {
            if (isUpPressed()) {
                if (--itemCursor < 0) {
                    itemCursor = itemList.length - 1;
                }
                playSfx(11);
            } else if (isDownPressed()) {
                if (++itemCursor >= itemList.length) {
                    itemCursor = 0;
                }
                playSfx(11);
            } else if (isBackPressed()) {
                requestBack();
                playSfx(12);
            } else if (isSelectPressed()) {
                switch (itemList[itemCursor]) {
                    case 1047:
                    case 1048:
                        altSoftRight = !altSoftRight;
                        break;
                    case 1049:
                    case 1050:
                        altSoftLeft = !altSoftLeft;
                        if (!altSoftLeft) {
                            stopSounds();
                        }
                        break;
                    case 1055:
                    case 1056:
                        altSoftCenter = !altSoftCenter;
                        if (altSoftCenter) {
                            vibrate(100);
                        }
                        break;
                    case 1058:
                        requestPush(16);
                        break;
                }
                remapSoftKeys(itemList);
                saveTrail(false);
                playSfx(10);
            }
        }
        if (event == 5) {
            handleScreenEvent(30, 5);
            short[][] rows = screenLayouts[24];
            for (int row = 0; row < rows.length; row++) {
                if (!drawRecordIfVisible(24, row) && row == 8) {
                    drawSequence(itemList, 0, itemCursor, 24, row, -1, 9, -1, 10, -1, -1, 11, 4);
                }
            }
        }
    }


    /**
     * The pause menu's confirm (25): the yes/no dialog of the type and title that the pause menu
     * chose, over the pause menu. update() acts on the answer; No pops back.
     */
    private static void handleScreen25(int event) {
        if (event == 0) {
            openConfirm(confirmAction, confirmTextId);
        }
        if (event == 5) {
            handleScreenEvent(30, 5);
            short[][] rows = screenLayouts[31];
            for (int row = 0; row < rows.length; row++) {
                if (drawRecordIfVisible(31, row)) {
                    continue;
                }
                if (row == 1) {
                    copyRecord(31, row);
                    frameBuffer[8] = (short) confirmTextId;
                    runRecord(frameBuffer);
                }
                if (row == 4) {
                    drawSequence(confirmAnswers, 0, confirmChoice, 31, row, -1, 5, -1, 6, -1, -1, 7, 4);
                }
            }
        }
    }


    /**
     * The ride. Entering marks the screen as holding, so the left soft key or a return from the
     * background opens the pause menu. The ride waits while a hint is open. Each frame runs the
     * actors and the bike; the race clock runs once started, and in a time-limit level (goal 2)
     * the time left runs out into screen 43. A crash goes to screen 28 once the fall has played.
     */
    private static void handleScreen27(int event) {
        if (event == 0) {
            setHolding();
        }
        if (event == 4) {
            if (hintOpen) {
                updateHintTimer();
                return;
            }
            GameConfig.updateAll();
            if (demoMode) {
                raceTime += frameDelta;
                if (goalType == 2 && (lastTimestamp -= frameDelta) <= 0) {
                    lastTimestamp = 0;
                    requestScreen(43);
                }
            }
            updateMessage();
            // The fall (head animation 25, 27, 29 or 31) is followed by the next, even one.
            if (GameConfig.isCarDead() && (GameConfig.headSprite.getAnimation() & 1) == 0) {
                requestScreen(28);
            }
        }
        if (event == 5) {
            setClipArea(0, 0, screenWidth, screenHeight);
            GameConfig.drawAll();
            drawResultPanel();
            drawMessage();
            if ((hintOpen || isTimerUp) && totalSteps > 0) {
                drawHintScreen(charIndex * 100 / totalSteps, 0, 0);
            }
        }
    }


    /** Leaves the control scheme screen (16) for the options it was opened from. */
    private static void leaveControls() {
        if (peekScreen() == 21) {
            requestBack();
        } else {
            requestScreen(4);
        }
    }


    private static void handleMenu(int stage) {
        if (stage == 0) {
            playSfx(15);
            vibrate(100);
            setHolding();
        }

        if (stage == 4) {
            GameConfig.updateAll();

            // The screen leaves on its own after 80 visits. Key 5 only counts from the fourth
            // visit on.
            if (getVisitCount() > 80 || getVisitCount() >= 4 && isKeyPressed(5)) {
                showMenuOrQuit();

                return;
            }
        }

        if (stage == 5) {
            setClipArea(0, 0, screenWidth, screenHeight);
            GameConfig.drawAll();
            drawPanel(28, 2068);
        }
    }


    private static void drawPanel(int blinkState, int titleId) {
        copyRecord(5, 22);
        frameBuffer[8] = (short) titleId;
        runRecord(frameBuffer);

        // Text 1035 blinks at (120, 160) for four of every eight frames, and only while the
        // current state equals blinkState.
        if (frameCounter % 8 < 4 && screenState == blinkState) {
            setFontColor(1, 2);
            drawTextById(1, 1035, 120, 160, 3);
        }
    }


    private static void handleGameplay(int stage) {
        if (stage == 0) {
            GameEngine2.resetState();

            if (raceWon) {
                playSfx(7);
            } else {
                playSfx(6);
            }

            GameConfig.bonusTimer = 0;
            GameConfig.stopWheels();

            // A loss goes straight to screen 33. The title, rotation and car setup below apply
            // only to a win.
            if (!raceWon) {
                requestScreen(33);
                applyTransition();
                return;
            }

            GameConfig.headSprite.play(20, -1);
            short titleId = (short) (raceWon ? 1064 : 1065);
            short[][] frames = screenLayouts[6];
            frames[4][8] = titleId;
            frames[5][8] = titleId;
            // The title starts shifted right by half its width, and stage 4 eases the offset back
            // to 0 in steps of 12.
            titleOffset = 120 + lookupString(frames[4][7] >> 4, titleId) / 2;
            rotation = 20;
            carX = -60;
        }

        if (stage == 4) {
            titleOffset = GameUtil.approach(titleOffset, 12, 0);
            // The rotation turns towards 360 and the car drives from -60 towards 287, both at the
            // bannerSpeed rate.
            rotation = (short) GameUtil.approach(rotation, bannerSpeed, 360);
            carX = GameUtil.approach(carX, bannerSpeed, 287);

            // Input is ignored for the first 20 visits, the same point at which frame 10 appears
            // in stage 5.
            if (getVisitCount() >= 20 && isKeyPressed(5)) {
                playSfx(10);

                if (playMode == 0) {
                    if (returnToList) {
                        showStatus(5);
                    } else {
                        showStatus(8);
                    }
                } else {
                    requestScreen(raceWon ? 34 : 33);
                }

            }

            GameConfig.trickFrames = 0;
            GameConfig.trickIndex = -1;
            GameConfig.updateAll();
        }

        if (stage == 5) {
            setClipArea(0, 0, screenWidth, screenHeight);
            GameConfig.drawAll();
            GameConfig.bonusTimer = 0;
            GameConfig.trickFrames = 0;
            GameConfig.trickIndex = -1;

            short[][] frames = screenLayouts[6];
            int length = frames.length;

            for (int i = 0; i < length; i++) {
                if (!drawRecordIfVisible(6, i)) {
                    if (i == 2 || i == 3) {
                        if (getVisitCount() >= 10) {
                            runRecord(frames[i]);
                        } else {
                            copyRecord(6, i);
                            // Frames 2 and 3 ramp field 7 over the first 10 visits as visits * 255
                            // / 10, so it is 127 at visit 5. From visit 10 they draw unchanged.
                            frameBuffer[7] = (short) (getVisitCount() * 255 / 10);
                            runRecord(frameBuffer);
                        }
                    }

                    if (i == 4) {
                        copyRecord(6, i);
                        frameBuffer[2] += titleOffset;
                        runRecord(frameBuffer);
                    }

                    if (i == 8 && raceWon) {
                        copyRecord(6, i);
                        frameBuffer[2] = rotation;
                        runRecord(frameBuffer);
                    }

                    if (i == 9 && raceWon) {
                        // The alternate car sprites are switched on for this one draw and off
                        // again, so other car drawing keeps the normal set.
                        GameConfig.useAltSprites = true;
                        player.drawCar(carX, 280, true);
                        GameConfig.useAltSprites = false;
                    }

                    if (i == 10 && getVisitCount() >= 20) {
                        runRecord(frames[i]);
                    }
                }
            }
        }
    }


    private static void beginRound(boolean won) {
        raceWon = won;

        // Only a win outside mode 0 earns stars and unlocks. Mode 0 records 0 stars, and a loss
        // skips straight to screen 29.
        if (won) {
            if (playMode == 0) {
                setLevelStars(0);
                requestScreen(29);
                return;
            }

            stars = 0;

            switch (goalType) {
                case 1:
                case 2:
                    // The limits in levelParams[1..3] are seconds and raceTime is milliseconds,
                    // and lower is better. Example: limits of 60, 90 and 120 with a time of 75000
                    // give 2 stars.
                    if (raceTime <= levelParams[1] * 1000L) {
                        stars = 3;
                        break;
                    }

                    if (raceTime <= levelParams[2] * 1000L) {
                        stars = 2;
                        break;
                    }

                    if (raceTime <= levelParams[3] * 1000L) {
                        stars = 1;
                    }

                    break;

                case 3:
                    // For goal 3 the counts in levelParams[1..3] are minimums, and higher is
                    // better.
                    if (levelScore >= levelParams[1]) {
                        stars = 3;
                        break;
                    }

                    if (levelScore >= levelParams[2]) {
                        stars = 2;
                        break;
                    }

                    if (levelScore >= levelParams[3]) {
                        stars = 1;
                    }

                    break;

                default:
                    break;
            }

            // A forced star count overrides the computed one once and is then cleared.
            if (forcedStars != -1) {
                stars = forcedStars;
            }

            forcedStars = -1;
            // starTotal is read before and after setLevelStars, and unlocks are processed only if
            // it rose.
            int previousStarTotal = starTotal;
            newUnlocks = 0;
            setLevelStars(stars);
            nextMessage = -1;
            unlockedGroup = -1;

            if (previousStarTotal < starTotal) {
                short[][] frames = screenLayouts[9];
                // Each new unlock fills a block of layouts[9] rows, with blocks 7 apart starting
                // at row 7. The first unlock uses rows 7, 9, 10 and 11, and the second uses rows
                // 14, 16, 17 and 18.
                int slot = 5;
                int entry = 0;

                // levelRecords is walked as 5 groups of 5, so entry runs 0..24. An entry is new
                // when the previous total < unlock[7] <= the new total.
                for (int group = 0; group < 5; group++) {
                    // 0: nothing yet, 1: group already had an unlock, 2: first unlock of the group is new
                    int groupState = 0;

                    for (int k = 0; k < 5; k++) {
                        int[] unlock = levelRecords[entry];
                        int threshold = unlock[7];

                        if (threshold <= previousStarTotal) {
                            groupState = 1;
                        } else if (threshold > previousStarTotal && threshold <= starTotal) {
                            if (groupState == 0) {
                                groupState = 2;
                            }

                            switch (unlock[0]) {
                                case 1:
                                    frames[slot + 7 - 5][7] = 25;

                                    break;

                                case 2:
                                    frames[slot + 7 - 5][7] = 21;

                                    break;

                                case 3:
                                    frames[slot + 7 - 5][7] = 23;

                                    break;

                                default:
                                    break;
                            }

                            frames[slot + 9 - 5][8] = (short) (1037 + entry / 5);
                            frames[slot + 11 - 5][8] = (short) (entry + 80);
                            frames[slot + 10 - 5][8] = (short) (1042 + unlock[0]);
                            newUnlocks++;
                            slot += 7;
                        }

                        entry++;
                    }

                    // The group message (2100 + group) is queued only when the group gained an
                    // unlock and none of its entries was unlocked before. A later group overwrites
                    // an earlier one.
                    if (groupState == 2) {
                        unlockedGroup = group;
                        nextMessage = group + 2101 - 1;
                    }
                }
            }

            unlockCount = 0;

            if (penaltyCount == 0) {
                tryAddItem(0);
            }

            int starSum = 0;

            // Sums the five star records of the track, skipping negative ones. A sum of 15 means
            // three stars on all five.
            for (int k = 0, index = currentSlot * 5; k < 5; k++, index++) {
                if (levelStars[index] > 0) {
                    starSum += levelStars[index];
                }
            }

            if (starSum == 15) {
                // Message 2130 replaces any group message when item 4 + currentSlot was added and
                // bits 4 to 8 are all set.
                boolean allSet = tryAddItem(4 + currentSlot);

                if (allSet) {
                    for (int bit = 4; bit <= 8; bit++) {
                        if (!isBitSet(bit)) {
                            allSet = false;

                            break;
                        }
                    }
                }

                if (allSet) {
                    nextMessage = 2130;
                }
            }

            saveTrail(false);
        }

        // Both wins and losses end on screen 29.
        requestScreen(29);
    }


    private static void handleShop(int stage) {
        if (stage == 0) {
            // menuEnabled is allocated once and kept between visits, so it has to stay as long as
            // menuItemIds.
            if (menuEnabled == null) {
                menuEnabled = new boolean[menuItemIds.length];

                for (int i = 0; i < menuEnabled.length; i++) {
                    menuEnabled[i] = true;
                }
            }

            for (int i = 0; i < menuItemIds.length; i++) {
                // Items 2074 and 2075 share one slot: it shows 2075 in mode 0 and 2074 otherwise.
                switch (menuItemIds[i]) {
                    case 2074:
                    case 2075:
                        menuItemIds[i] = (short) (playMode == 0 ? 2075 : 2074);

                        break;

                    default:
                        break;
                }
            }

            boolean fromState27 = peekScreen() == 27;
            // Items 2072 and 2073 are enabled only when the previous state was 27, and 1053 only
            // outside mode 0.
            menuEnabled[GameUtil.indexOfShort(menuItemIds, 2072)] = fromState27;
            menuEnabled[GameUtil.indexOfShort(menuItemIds, 2073)] = fromState27;
            menuEnabled[GameUtil.indexOfShort(menuItemIds, 1053)] = playMode != 0;
            GameEngine2.setMode(0);
            menuIndex = 0;

            String title = getBlockString(playMode == 0 ? 1036 : 1037 + currentSlot);
            resetTickers();

            initTicker(0, 112, 50, 128, 20, 6, 64, 2, getBlockString(2077) + ": " + levelTitle, 1, 0);
            initTicker(1, 18, 52, 75, 20, 3, 37, -2, title, 1, 0);
        }

        if (stage == 4) {
            if (isUpPressed()) {
                // Movement wraps round and skips disabled items. At least one item has to be
                // enabled, or this loop never ends.
                do {
                    if (--menuIndex < 0) {
                        menuIndex = menuItemIds.length - 1;
                    }
                } while (!menuEnabled[menuIndex]);

                playSfx(11);
            } else if (isDownPressed()) {
                do {
                    if (++menuIndex == menuItemIds.length) {
                        menuIndex = 0;
                    }
                } while (!menuEnabled[menuIndex]);

                playSfx(11);
            } else if (isKeyPressed(19)) {
                requestBack();
                playSfx(12);
            } else if (isSelectPressed() && menuEnabled[menuIndex]) {
                switch (menuItemIds[menuIndex]) {
                    case 1053:
                        requestPush(23);

                        break;

                    case 1062:
                        requestPush(21);

                        break;

                    case 1063:
                        // Each of these choices sets confirmAction and confirmTextId before calling
                        // requestPush(25).
                        confirmAction = 9;
                        confirmTextId = 1059;
                        requestPush(25);

                        break;

                    case 2071:
                        requestBack();

                        break;

                    case 2072:
                        confirmAction = 8;
                        confirmTextId = 2135;
                        requestPush(25);

                        break;

                    case 2073:
                        confirmAction = 4;
                        confirmTextId = 2131;
                        requestPush(25);

                        break;

                    case 2074:
                        confirmAction = 5;
                        confirmTextId = 2132;
                        requestPush(25);

                        break;

                    case 2075:
                        confirmAction = 7;
                        confirmTextId = 2134;
                        requestPush(25);

                        break;

                    case 2076:
                        confirmAction = 6;
                        confirmTextId = 2133;
                        requestPush(25);

                        break;

                    default:
                        break;
                }

                playSfx(10);
            }
        }

        if (stage == 5) {
            if (sprites[backgroundIds[currentSlot]] != null) {
                sprites[backgroundIds[currentSlot]].draw(graphics, 0, 0, 0, 0);
            }

            short[][] frames = screenLayouts[2];
            int length = frames.length;

            for (int i = 0; i < length; i++) {
                // Nothing in this layout is drawn outside state 30.
                if (!drawRecordIfVisible(2, i) && screenState == 30) {
                    switch (i) {
                        case 4:
                        case 6:
                        case 12:
                        case 13:
                            runRecord(frames[i]);

                            break;

                        case 5:
                            updateTicker(0);

                            break;

                        case 7:
                            updateTicker(1);

                            break;

                        case 8:
                            drawSequenceFull(menuItemIds, menuEnabled, 0, menuIndex, 2, i, -1, 10, -1, 11, -1, -1, 9, 4);

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    private static void exitGame() {
        exitRequested = true;
        requestScreen(42);
    }


    private static void handleIntro(int stage) {
        if (stage == 0) {
            loadStats();
            stopSounds();
            GameEngine2.setMode(0);
            GameEngine2.setMode(0);
            Thread.yield();
            setHolding();

            introTime = 0;
            introPhase = -1;
            raceWon = false;

            player.handleEvent(2);
        }

        if (stage == 1) {
            demoMode = true;
        }

        if (stage == 4) {
            // While paused, introTime does not advance, so the countdown holds.
            if (introPaused) {
                return;
            }

            introTime += frameDelta;

            // The countdown runs four steps of 1000 ms, showing introFrame 2, 1, 0 and then 3.
            // Sound 33 plays for the first three and sound 34 for the last, and after the last
            // step the screen changes to 27. introTime restarts at 0 on each step.
            switch (introPhase) {
                case -1:
                    introPhase = 0;

                    GameEngine2.setMode(0);
                    GameEngine2.setMode(0);
                    GameEngine2.deallocateStopped();

                    playSfx(33);

                    introFrame = 2;
                    introTime = 0;

                    Thread.yield();

                    break;

                case 0:
                    if (hasElapsed(1000L)) {
                        introPhase = 1;

                        GameEngine2.setMode(0);
                        GameEngine2.setMode(0);

                        stopSounds();
                        GameEngine2.deallocateStopped();

                        playSfx(33);

                        introFrame = 1;
                        introTime = 0;

                        Thread.yield();
                    }

                    break;

                case 1:
                    if (hasElapsed(1000L)) {
                        introPhase = 2;

                        GameEngine2.setMode(0);
                        GameEngine2.setMode(0);

                        stopSounds();
                        GameEngine2.deallocateStopped();

                        playSfx(33);

                        introFrame = 0;
                        introTime = 0;

                        Thread.yield();
                    }

                    break;

                case 2:
                    if (hasElapsed(1000L)) {
                        introPhase = 3;

                        GameEngine2.setMode(0);
                        GameEngine2.setMode(0);

                        stopSounds();
                        GameEngine2.deallocateStopped();

                        playSfx(34);

                        introFrame = 3;
                        introTime = 0;

                        Thread.yield();
                    }

                    break;

                case 3:
                    if (hasElapsed(1000L)) {
                        GameEngine2.setMode(0);
                        GameEngine2.setMode(0);

                        stopSounds();
                        GameEngine2.deallocateStopped();

                        requestScreen(27);

                        elapsedTime = 0L;

                        Thread.yield();
                    }

                    break;

                default:
                    break;
            }
        }

        if (stage == 5) {
            setClipArea(0, 0, screenWidth, screenHeight);
            GameConfig.drawAll();

            // The sliding frame is drawn only in state 31.
            if (screenState != 31) {
                return;
            }

            int x = 120;

            // slide in, hold, then slide out
            if (introTime < 100) {
                x = GameUtil.lerp(introTime, 100L, -50, 120);
            } else if (introTime > 600) {
                return;
            } else if (introTime > 500) {
                x = GameUtil.lerp(introTime - 500, 100L, 120, 290);
            }

            sprites[80].drawFrame(graphics, introFrame, 0, x, 120, 0);
        }
    }


    private static boolean hasElapsed(long ms) {
        if (introTime >= ms) {
            return true;
        }
        return false;
    }


    private static void loadStats() {
        resetScripts();

        // These values are shifted left 8 bits into fixed point. maxDrive is (levelParams[10] *
        // 10) << 8, because * binds tighter than <<.
        GameConfig.gravity = levelParams[9] << 8;
        GameConfig.maxDrive = levelParams[10] * 10 << 8;
        GameConfig.tiltForce = levelParams[11] << 8;
        // upgrade bonuses are given in per mille
        GameConfig.speedLimit = (levelParams[14] << 8) / 20;
        // Example: levelParams[14] = 40 gives 10240 / 20 = 512, and a bonus of 150 adds 76 to give
        // 588.
        GameConfig.speedLimit = GameConfig.speedLimit + GameConfig.speedLimit * upgradeBonus[0] / 1000;
        GameConfig.maxDrive += GameConfig.maxDrive * upgradeBonus[1] / 1000;
        GameConfig.tiltForce += GameConfig.tiltForce * upgradeBonus[2] / 1000;

        // baseSpeed keeps the speed after the upgrade bonus.
        baseSpeed = GameConfig.speedLimit;
    }


    private static void handleOptions(int stage) {
        if (stage == 0) {
            GameEngine2.resetState();

            playSfx(6);

            drawScore(randomRange(2059, 2064));

            resetTickers();

            initTicker(0, 47, 232, 75, 20, 3, 37, 2, getBlockString(1037 + currentSlot), 1, 0);

            screenLayouts[7][2][8] = 1065;
        }

        if (stage == 4) {
            updateScrollState();

            // Key 18 quits the game. Key 19 returns to status 5, or to status 8 after
            // prepareReturn.
            if (isKeyPressed(18)) {
                playSfx(10);
                exitGame();
                return;
            }

            if (isKeyPressed(19)) {
                playSfx(12);

                if (returnToList) {
                    showStatus(5);
                    return;
                }

                startGame();
                showStatus(8);
                return;
            }
        }

        if (stage == 5) {
            drawItems();
        }
    }


    private static void drawItems() {
        boolean inPlace = getVisitCount() >= 10;
        short[][] frames = screenLayouts[7];
        int length = frames.length;

        for (int i = 0; i < length; i++) {
            if (!drawRecordIfVisible(7, i)) {
                if (i >= 3 && i <= 7) {
                    if (inPlace) {
                        runRecord(frames[i]);
                    } else {
                        copyRecord(7, i);
                        // Frames 3 to 7 slide in from the right over the first 10 visits with
                        // offset (10 - visits) * 240 / 10. That is 240 at visit 0, 120 at visit 5
                        // and 0 from visit 10.
                        frameBuffer[2] += (10 - getVisitCount()) * 240 / 10;
                        runRecord(frameBuffer);
                    }
                }

                if (i == 8 && inPlace) {
                    // textBoxMode -1 draws the text id in one box, with font and colour packed as
                    // (font << 4) + colour. Other modes draw the split lines clipped to
                    // visibleLines rows from y 87, shifted by scrollOffset.
                    if (textBoxMode == -1) {
                        drawIfBlockLoaded((textBoxFont << 4) + textBoxColor, textBoxText, 10, 87, 132, 72, 3, 1);
                    } else {
                        setFontColor(textBoxFont, textBoxColor);
                        setClipArea(0, 87, 240, lineHeight * visibleLines);

                        int lineY = 87 + scrollOffset;

                        for (int line = 0; line < lineCount; line++) {
                            drawTextBlock(textBoxFont, textLines[line], 76, lineY, 17);
                            lineY += lineHeight;
                        }

                        clearScreen();
                    }
                }

                if (i == 10) {
                    updateTickers();
                }

                // Frame 13 is drawn only after a loss, and frame 14 only after a win from the 21st
                // visit.
                if (i == 13 && !raceWon) {
                    runRecord(frames[i]);
                }

                if (i == 14 && raceWon && getVisitCount() > 20) {
                    runRecord(frames[i]);
                }
            }
        }
    }


    private static void drawScore(int stringId) {
        // The line size is the width plus the height of font sprite 0, and the box fits 72 /
        // lineSize lines. For example, 8 + 10 = 18 gives 4 lines.
        int lineSize = fonts[0].getWidth() + fonts[0].getHeight();
        openTextBox(0, 1, stringId, 132, lineSize, 72 / lineSize);
    }


    private static void handleResults(int stage) {
        if (stage == 0) {
            GameEngine2.resetState();

            playSfx(7);

            drawScore(2105 + currentLevel);

            resetTickers();

            initTicker(0, 47, 232, 75, 20, 3, 37, 2, getBlockString(1037 + currentSlot), 1, 0);

            screenLayouts[7][2][8] = 1064;
        }

        if (stage == 4) {
            updateScrollState();

            // After 20 visits, the first left press shows the pending unlock message, if any, and
            // clears it. The next press goes to status 35.
            if (getVisitCount() > 20 && isFirePressed()) {
                playSfx(10);

                if (nextMessage < 0) {
                    showStatus(35);
                } else {
                    drawScore(nextMessage);
                    nextMessage = -1;
                }
            }
        }

        if (stage == 5) {
            drawItems();
        }
    }


    private static void handleStats(int stage) {
        if (stage == 0) {
            tallyState = 0;

            tallyTicks = 0;
            tallyRow = 1;

            long bestTime = 60000L;
            long worstTime = 300000L;

            // The time score defaults to 60 s best and 300 s worst, unless goal type 1 or 2
            // supplies the limits.
            if (goalType == 1 || goalType == 2) {
                bestTime = levelParams[1] * 1000L;
                worstTime = levelParams[3] * 1000L;
            }

            // This gives 2000 points at or under the best time and 200 at or over the worst,
            // interpolated between.
            if (raceTime <= bestTime) {
                scoreTargets[0] = 2000;
            } else if (raceTime >= worstTime) {
                scoreTargets[0] = 200;
            } else {
                scoreTargets[0] = GameUtil.lerp(raceTime - bestTime, worstTime - bestTime, 2000, 200);
            }

            // Bonus time is rounded to the nearest second at 10 points each, so 2499 ms gives 20
            // and 2500 ms gives 30.
            scoreTargets[1] = (int) ((bonusTime + 500L) / 1000L * 10L);
            scoreTargets[2] = baseScore;
            scoreTargets[3] = 20 * comboCount;
            scoreTargets[4] = 10 * pickupCount;
            scoreTargets[5] = 20 * specialCount;
            scoreTargets[6] = -100 * penaltyCount;
            scoreTargets[7] = 0;

            // Row 7 holds the sum of rows 0..6, floored at 0. The stored total is capped at
            // 999999.
            for (int i = 0; i < 7; i++) {
                scoreTargets[7] += scoreTargets[i];
            }

            scoreTargets[7] = Math.max(0, scoreTargets[7]);

            for (int i = 0; i < 8; i++) {
                scoreShown[i] = 0;
            }

            // save with the new total, but keep the shown total until the tally ends
            int previousTotal = balance;
            balance = Math.min(999999, balance + scoreTargets[7]);
            saveTrail(false);
            balance = previousTotal;
        }

        if (stage == 4) {
            tallyTicks++;

            if (tallyState != tallyDone) {
                // Pressing left skips the count-up: every row shows its target and the total is
                // added at once.
                if (isFirePressed()) {
                    playSfx(23);

                    tallyState = tallyDone;
                    tallyRow = 8;

                    for (int i = 0; i < 8; i++) {
                        scoreShown[i] = scoreTargets[i];
                    }

                    balance = Math.min(999999, balance + scoreTargets[7]);
                }
            } else if (newUnlocks <= 0 && unlockCount <= 0) {
                if (isKeyPressed(18)) {
                    playSfx(10);
                    selectNextSlot();
                } else if (isKeyPressed(19)) {
                    playSfx(12);
                    requestScreen(8);
                }
            } else if (isFirePressed()) {
                playSfx(10);

                if (newUnlocks > 0) {
                    requestScreen(36);
                } else {
                    resetSlots(unlockQueue);
                }
            }
        }

        if (stage == 5) {
            short[][] frames = screenLayouts[1];
            int length = frames.length;

            for (int i = 0; i < length; i++) {
                if (!drawRecordIfVisible(1, i)) {
                    if (i == 7 && stars > 0) {
                        // Stars are centred on 118 at 20-pixel spacing, so 3 stars sit at 98, 118
                        // and 138.
                        int starX = 118 - (stars - 1) * 20 / 2;

                        if (tallyState > 0) {
                            for (int k = 0; k < stars; k++) {
                                drawAnimatedSprite(63, 0, 0L, starX, 74, 0);
                                starX += 20;
                            }
                        } else if (tallyState == 0) {
                            Sprite star = sprites[63];

                            for (int k = 0; k < stars; k++) {
                                if (tallyTicks < k * 10) {
                                    return;
                                }

                                if (tallyTicks - k * 10 < 10) {
                                    return;
                                }

                                star.drawFrame(graphics, 0, 0, starX, 74, 0);
                                starX += 20;
                            }
                        }
                    }

                    if (i == 10 && stars <= 0) {
                        runRecord(frames[i]);
                    }

                    if (tallyState == 0) {
                        tallyState = tallyRunning;
                        tallyTicks = 0;
                    }

                    if (i >= 15 && i <= 29) {
                        // Frames 15..29 map two to a row as (i - 15) / 2, giving rows 0..7. Frame
                        // 29 is row 7, the total.
                        int row = (i - 15) / 2;
                        boolean rowDone = true;

                        if (tallyState == tallyRunning) {
                            if (scoreTargets[row] == scoreShown[row]) {
                                rowDone = true;
                            } else {
                                rowDone = false;
                                // Each frame a row approaches its target in steps of 50. Returning
                                // below stops the later rows from drawing until this row arrives.
                                scoreShown[row] = GameUtil.approach(scoreShown[row], 50, scoreTargets[row]);
                            }
                        }

                        copyRecord(1, i);
                        drawTextRecord(GameUtil.formatNumberCode(scoreShown[row], 1132), frames[i]);

                        if (tallyState == tallyRunning) {
                            if (!rowDone) {
                                return;
                            }

                            // When the current row finishes, the next row starts. At frame 29 the
                            // tally ends and the total is added to balance.
                            if (row == tallyRow - 1) {
                                if (i == 29) {
                                    playSfx(23);

                                    tallyState = tallyDone;
                                    tallyTicks = 0;
                                    balance = Math.min(999999, balance + scoreTargets[row]);
                                } else {
                                    playSfx(26);
                                }

                                tallyRow++;

                                return;
                            }
                        }
                    }

                    if (i == 5 && tallyState == tallyDone && newUnlocks == 0 && unlockCount == 0) {
                        runRecord(frames[i]);
                    }

                    if (i == 6 && (tallyState != tallyDone || newUnlocks > 0 || unlockCount > 0)) {
                        runRecord(frames[i]);
                    }
                }
            }
        }
    }


	// Searches the last loaded group, then the rest of the current group, then all others, for a playable level.
	private static void selectNextSlot() {
		int targetSlot = -1;
		int slot;
		if (lastLoadedSlot >= 0) {
			int groupStart;
			int slotEnd;
			// The last loaded group is searched first, all five of its slots; slot s belongs to
			// group s / 5.
			for (slotEnd = (groupStart = 5 * lastLoadedSlot) + 5 - 1, slot = groupStart; slot <= slotEnd && targetSlot < 0; ++slot) {
				if (isSlotReady(slot))
					targetSlot = slot;
			}
		}
		int slotBase;
		int slotEnd;
		// Then the rest of the current group after currentLevel, then its slots before it;
		// currentLevel itself is only checked by the first loop.
		for (slotEnd = (slotBase = 5 * currentSlot) + 5 - 1, slot = currentLevel + 1; slot <= slotEnd && targetSlot < 0; ++slot) {
			if (isSlotReady(slot))
				targetSlot = slot;
		}
		for (slot = slotBase; slot < currentLevel && targetSlot < 0; ++slot) {
			if (isSlotReady(slot))
				targetSlot = slot;
		}
		// Then later groups up to slot 24, and last the earlier groups from slot 0.
		for (slot = slotEnd + 1; slot < 25 && targetSlot < 0; ++slot) {
			if (isSlotReady(slot))
				targetSlot = slot;
		}
		for (slot = 0; slot < slotBase && targetSlot < 0; ++slot) {
			if (isSlotReady(slot))
				targetSlot = slot;
		}
		// With no ready slot the group and position stay as they were, and screen 14 still opens.
		if (targetSlot >= 0) {
			cursorWorld = currentSlot = targetSlot / 5;
			// Example: slot 13 gives group 2, position 3.
			levelCursor = targetSlot % 5;
		}
		requestScreen(14);
	}


	private static boolean isSlotReady(int slotIndex) {
		// A slot counts only when flagged -2 and starTotal has reached column 7 of its record.
		return levelStars[slotIndex] == -2 && starTotal >= levelRecords[slotIndex][7];
	}


	private static void updateItemScreen(int event) {

		if (event==0){
			// Centres up to three items 68 apart: one item shifts by 68, two by 34, three by 0.
			itemSpacing=(3-newUnlocks)*68/2;
			resetTickers();
			// Item i is built from layout row 11 + 7 * i.
			for (int i=0,j=11;i<newUnlocks;i++,j+=7){
				short[] sd=screenLayouts[9][j];
				initTicker(i,sd[2],sd[3]+itemSpacing,sd[5],sd[6],sd[9],sd[5]/2,2,getBlockString(sd[8]),sd[7]>>4,sd[7]&0xF);
			}
		}
		//keys
		if (event==4){

			// Keys are ignored until the screen has been visited hudHeight times.
			if (getVisitCount()< hudHeight)return;
			if (unlockCount> 0){
				if (isFirePressed()){playSfx(10);		resetSlots(unlockQueue);	}

			}else{
				if (isKeyPressed(18)){
					playSfx(10);
					selectNextSlot();
				}else if (isKeyPressed(19)){
					playSfx(12);
					requestScreen(8);
				}
			}
		}

		if (event==5){
			short[][] sd=screenLayouts[9];
			for (int i2=0;i2<sd.length;i2++){
				if (drawRecordIfVisible(9,i2))continue;
				if (i2==1)
				{
					copyRecord(9,i2);
					setTemplateArg(0,newUnlocks+"");
					if (newUnlocks>1)
						frameBuffer[8]='|';
					runRecord(frameBuffer);
				}
				if (i2>=5){
					// every item occupies 7 rows, starting at row 5
					int m=(i2-5)/7;
					// The first row belonging to an item beyond newUnlocks ends the loop, so no
					// later row is drawn.
					if (m>=newUnlocks)break;

					// Each block's slot row is drawn by updateTicker; the other rows get the same
					// shift, except row 5.
					if ((i2-11)%7==0){
						updateTicker(m);
					}else{
						copyRecord(9,i2);
						if (i2!=5)	frameBuffer[3]+=itemSpacing;
						runRecord(frameBuffer);
					}
				}
				if (i2==3 && unlockCount==0)runRecord(sd[i2]);
				if (i2==4 && unlockCount >0)runRecord(sd[i2]);

			}
		}
	}


	private static void updateMainScreen(int event) {
		if (event==0){
			exitStep=11;
			clearKeys();
			playSfx(mainMenuId);
		}
		if (event==4){

			// Exit takes two steps: the key drops exitStep to 10, paint then sets it to 0, and
			// the next key event returns to returnScreen.
			if (exitStep>10 && getVisitCount()>1 && isFirePressed())
				exitStep=10;
			if (exitStep==0)
				requestScreen(returnScreen);
		}
		if (event==5){
			// The screen underneath is painted first; if that paint switched screens, nothing is
			// drawn over it.
			handleScreenEvent(returnScreen,event);
			if (screenState!=37 ) return;
			short[][] sd=screenLayouts[8];
			if (exitStep >10 ){
				for (int i=0;i<sd.length;i++){
					if (drawRecordIfVisible(8,i))continue;

					if (i==14 && getVisitCount()>1)
						runRecord(sd[i]);

				}
			}else{
				exitStep=0;
			}
		}
	}


	private static void resetScreen() {
		// With difficulty 0 no overlay is shown.
		if (playMode == 0)  {
			return;
		}
		isInTransition = true;
		returnScreen = pendingScreen;
		applyTransition();
		// The target screen gets a key event before its init event, then overlay 37 opens on top
		// and later returns to it.
		handleScreenEvent(returnScreen, 4);
		handleScreenEvent(returnScreen, 0);
		requestScreen(37);
		applyTransition();
		isInTransition = false;
	}

	private static void updateStatsScreen(int event) {

		//init
		if (event==0){
			statsPage=0;
		}

		//keys
		if (event==4){
			if (isLeftPressed()){
				// The index wraps both ways within modeNames.
				if (--statsPage<0)
					statsPage=modeNames.length-1;
			}else if (isRightPressed()){
				if (++statsPage==modeNames.length)
					statsPage=0;
			}else if (isKeyPressed(19)){
				requestBack();
			}
		}

		//paint
		if (event==5){
			fillBackground(0);
			Font font=bodyFont;
			graphics.setFont(font);
			graphics.setColor(0xff0000);
			// Shows the count and the 1-based index, e.g. "3-1" for the first of three.
			drawText(modeNames.length+"-"+(1+statsPage),80,30,20);
			drawText(modeNames[statsPage],110,30,20);
			graphics.setColor(0xff00);
			switch (statsPage) {
				case 0:
					drawText("CUR:  "+formatNumber(0, 0),20,50,20);
					drawText("MAX:  "+formatNumber(1, 0),20,70,20);
					break;
				case 1:
					drawText("AVG:  "+pixelBuffer[2],20,50,20);
					drawText("MAX:  "+pixelBuffer[3],20,70,20);
					drawText("MIN:  "+pixelBuffer[4],20,90,20);
					break;
				case 2:
					drawText("LAST:  "+formatNumber(7, 0)+" ms",20,50,20);
					drawText("MAX :  "+formatNumber(8, 0)+" ms",20,70,20);
					break;
				default:
					break;
			}

			//draw bottom
			drawText("BACK",239,319,40);
			graphics.setColor(0xffffff);
				drawText("Resume:",20,240,20);
				drawText("Press RSK",80,240,20);
				drawText("Switch:",20,260,20);
				drawText("Press LEFT/RIGHT",80,260,20);
				drawText("Reset:",20,280,20);
				drawText("Press 0",80,280,20);
			System.gc();
		}
	}

	// Runs the cutscene scripts: every track is a list of keyframes with commands and events.
	private static void runScript(int event){
		if (event==0){
			hintOpen =false;
			frameCount =0;
			debugCounter =0;
			isRecording =false;
			isTimerUp =false;
			clearKeys();
			if (canContinue){
				canContinue =false;
				playSfx(mainMenuId);
			}
		}
		if (event==4){
			boolean endScript = true;
			// While a stage runs, scripts are frozen and only updateHintTimer is called.
			if (hintOpen){
				updateHintTimer();
				return;
			}
			lastScoreDelta =0;
			comboBonus =0;
			// Key 19 skips when hasInput is set; a queued script is then not started.
			if (hasInput && isKeyDown(19)){
				isEnding =true;
				clearKeys();
			}
			for (int i=0;i<scriptIds.length;i++){
				// A negative time marks a track that isn't running.
				if (scriptTicks[i]<0)
					continue;
				endScript =true;
				byte[][] scr=scriptSections[i];
				// Post-increment: scriptTime is this tick's time, and the track is one tick further
				// next call.
				short scriptTime= scriptTicks[i]++;

				for (int k=0;k<scr.length;k++) {
					GameConfig targetSprite = null;
					byte[] def = scr[k];
					// An entry is finished once its read position reaches its last two bytes,
					// which are kept for the rewind below.
					if (scriptOffsets[i][k] < def.length - 2) {
						byte entryType ;
						switch (entryType = def[0]) {
							case 2:
								// Type 2 entries act on an actor found by the 16-bit little-endian
								// id in bytes 2 and 3; the entry is skipped if none exists.
								if ((targetSprite = GameConfig.findActor((def[2] & 255) + ((def[3] & 255) << 8))) == null)
									continue;
								break;
							case 3:
								int particleId;
								int h;
								for (particleId = ((short) ((def[2] & 255) + ((def[3] & 255) << 8)) << 16) + (i << 8) + k, h = 0; h < activeSpriteCount; h++) {
									if (activeSprites[h] != null && activeSprites[h].data[1] == particleId) {
										targetSprite = activeSprites[h];
										break;
									}
								}
						}
						register:
						if (targetSprite != null) {
							// Registered sprites carry flag 4096 until their track ends; past
							// maxParticles nothing more is registered, and particleTimers keeps
							// the entry index that command 13 looks up.
							targetSprite.addFlag(4096);
							int h;
							for (h = 0; h < activeSpriteCount; h++) {
								if (activeSprites[h] == targetSprite) break register;
							}
							if (activeSpriteCount < maxParticles) {
								particleTimers[activeSpriteCount] = k;
								activeSprites[activeSpriteCount++] = targetSprite;
							}
						}

						int pc = scriptOffsets[i][k];
						int px = 0, py = 0;
						short animFinish = -1;
						// A keyframe is a 16-bit little-endian time, a command count byte, then
						// the commands; the short cast makes values signed, so bytes FF FF read as
						// -1.
						short keyTime = (short) ((def[pc] & 255) + ((def[pc + 1] & 255) << 8));

						pc += 2;
						byte cmdnum = def[pc++];
						for (int e = 0; e < cmdnum; e++) {

							byte opcode;
							// Codes 100 and up are events; their arguments are skipped by
							// opcodeLength whether or not they fire.
							if ((opcode = def[pc++]) >= 100) {
								// events only fire on their own keyframe
								int ap = pc;
								int argLength = opcodeLength(opcode);
								if (scriptTime == keyTime) {
									switch ((int) opcode) {
										case 101: {
											short scriptId = (short) ((def[ap] & 255) + ((def[ap + 1] & 255) << 8));
											// Once pendingSound is -2, event 101 sets it to -1
											// instead of a script index.
											if (pendingSound != -2) {
												pendingSound = findScriptIndex(scriptId);
												break;
											}
											pendingSound = -1;
											break;
										}
										case 102: {
											int index;
											if ((index = def[ap] & 255) >= 0) {
												playSfx(colorPalette[index]);
											}
											break;
										}
										case 103:
											stopSounds();
											break;
										case 105: {
											int stage = (def[ap++] & 255) + ((def[ap] & 255) << 8);
											hintOpen = true;
											startStage(stage);
											debugLevel = -1;
											break;
										}
										case 106:
											targetSprite.setState((short) ((def[ap] & 255) + ((def[ap + 1] & 255) << 8)));
											break;
										case 107: {
											int newX = def[ap++] & 255;
											int newY;
											// 2141 leaves cursorY2 unchanged.
											if ((newY = (def[ap++] & 255) + ((def[ap] & 255) << 8)) == 2141)
												newY = -1;
											if (newY >= 0)
												cursorY2 = newY;
											cursorX2 = newX;
											break;
										}
										case 108:
											resetCursor();
											break;
										case 110:
											goalType = def[ap] & 255;
											break;
										case 111: {
											int value = def[ap++] & 255;
											int index = def[ap] & 255;
											colorBuffer[index] = (byte) value;
											break;
										}
										case 114: {
											int soundIndex = def[ap++] & 255;
											int stage = (def[ap++] & 255) + ((def[ap] & 255) << 8);
											hintOpen = true;
											startStage(stage);
											debugLevel = soundMap[soundIndex];
											break;
										}
										case 115: {
											short v = (short) ((def[ap++] & 255) + ((def[ap] & 255) << 8));
											GameConfig.setVelocityX(v << 8);
											break;
										}
										case 116: {
											short v = (short) ((def[ap++] & 255) + ((def[ap] & 255) << 8));
											GameConfig.setVelocityY(v << 8);
											break;
										}
										case 117: {
											int startX = (def[ap++] & 255) + ((def[ap++] & 255) << 8);
											int startY = (def[ap++] & 255) + ((def[ap++] & 255) << 8);
											int degrees = (def[ap++] & 255) + ((def[ap] & 255) << 8);
											player.placeCarAt(startX, startY, degrees);
											break;
										}
										case 122:
											GameConfig.unlockInput();
											break;
										case 123:
											GameConfig.lockInput();
											break;
										case 125:
											forceRedraw = true;
											break;
										case 126:
											raceTime = 0L;
											break;
										case 129:
											demoMode = true;
											break;
										default:
											break;
									}
								}

								pc += argLength;

							} else {

								switch (opcode) {
									case 11:
									case 12:
									case 21:
									case 31:
									case 41: {
										short targetX = (short) ((def[pc] & 255) + ((def[pc + 1] & 255) << 8));
										pc += 2;
										short targetY = (short) ((def[pc] & 255) + ((def[pc + 1] & 255) << 8));
										pc += 2;
										// Targets are taken only up to the keyframe's time; after
										// that the next keyframe is read.
										if (scriptTime <= keyTime) {
											px = targetX;
											py = targetY;
											if (opcode == 21) {
												// For command 21 a negative coordinate keeps the
												// sprite's current one.
												if (targetX < 0) px = targetSprite.x;
												if (targetY < 0) py = targetSprite.y;
											}
											if (opcode == 12) {
												// Command 12 gives a centre point; subtracting half
												// of 240 x 320 turns it into the view's top-left
												// corner.
												px -= 120;
												py -= 160;
											}
											if (opcode == 11 || opcode == 12) {
												// The view stays inside the map: x in
												// 0..worldWidth-240, y in 0..worldHeight-320.
												if (px < 0) px = 0;
												else if (px > worldWidth - 240) px = worldWidth - 240;
												if (py < 0) py = 0;
												else if (py > worldHeight - 320) py = worldHeight - 320;
											}

											animFinish = keyTime;
										}
										// At time 0 a type 3 sprite is placed at once instead of
										// moving there.
										if (entryType == 3 && scriptTime == 0 && keyTime == 0) {
											targetSprite.setPosition(targetX, targetY);
											targetSprite.computeBounds();
										}
										break;
									}
									case 13: {
										// move relative to another registered sprite
										int refEntry = def[pc++] & 255;

										short offsetX = (short) ((def[pc++] & 255) + ((def[pc++] & 255) << 8));
										short offsetY = (short) ((def[pc++] & 255) + ((def[pc++] & 255) << 8));

										GameConfig refSprite = null;
										for (int g = 0; g < activeSpriteCount; g++) {
											if (particleTimers[g] == refEntry) {
												refSprite = activeSprites[g];
												break;
											}
										}

										px = refSprite.x + offsetX - 120;
										py = refSprite.y + offsetY - 160;
										animFinish = keyTime;
										break;
									}
									case 22:
									case 32:
									case 42:
										if (keyTime <= scriptTime) {
											int anim = def[pc];
											if (opcode == 22) {
												anim = (short) ((def[pc] & 255) + ((def[pc + 1] & 255) << 8));
											}
											// Single-byte animation ids are read as 0..255.
											if (anim < 0)
												anim += 256;

											targetSprite.playSpriteLooped(anim);
											targetSprite.computeBounds();
										}

										if (opcode == 22)
											pc += 2;
										else pc += 1;
										break;
									case 23:
									case 43:
										if (keyTime <= scriptTime) {
											targetSprite.addFlag((def[pc] & 255) + ((def[pc + 1] & 255) << 8) + ((def[pc + 2] & 255) << 16) + ((def[pc + 3] & 255) << 24));
										}

										pc += 4;
										break;
									case 24:
									case 44:
										if (keyTime <= scriptTime) {
											targetSprite.removeFlag((def[pc] & 255) + ((def[pc + 1] & 255) << 8) + ((def[pc + 2] & 255) << 16) + ((def[pc + 3] & 255) << 24));
										}
										pc += 4;
										break;
									default:
										break;
								}
							}
						}
						// The read position moves on only once the keyframe's time has come;
						// before that the same keyframe is read again each tick.
						if (keyTime == scriptTime)
							scriptOffsets[i][k] = pc;
						else if (keyTime < scriptTime)
							scriptOffsets[i][k] = pc;
						if (scriptOffsets[i][k] < def.length - 2)    //not finished yet
							endScript = false;

						if (animFinish >= 0)    //a movement is running
						{
							if (entryType == 1) {
								// Each tick covers 1/(ticks left + 1) of the remaining distance,
								// landing on the target at the keyframe's time: 40 px with 3 ticks
								// left moves 10.
								lastScoreDelta = (px - cameraX) / (animFinish - scriptTime + 1);
								cameraX += lastScoreDelta;
								comboBonus = (py - cameraY) / (animFinish - scriptTime + 1);
								cameraY += comboBonus;
								setTargetWithMode(cameraX, cameraY, 0, 0);
							} else if (targetSprite != null) {
								targetSprite.setPosition(targetSprite.x + (px - targetSprite.x) / (animFinish - scriptTime + 1), targetSprite.y + (py - targetSprite.y) / (animFinish - scriptTime + 1));
								targetSprite.computeBounds();
							}
						}
					}
				}
				if (endScript) {
					scriptTicks[i] = -2;
					// Unregisters every sprite of the track, clearing flag 4096 and shifting the
					// list down.
					while (activeSpriteCount > 0) {
						int entry = particleTimers[activeSpriteCount - 1];
						for (int w = 0; w < activeSpriteCount; w++) {
							if (particleTimers[w] == entry) {
								GameConfig sprite = activeSprites[w];
								sprite.removeFlag(4096);
								for (int d = w; d < activeSpriteCount; d++)
									if (d == maxParticles - 1) {
										activeSprites[d] = null;
										particleTimers[d] = 0;
										break;
									} else {
										activeSprites[d] = activeSprites[d + 1];
										particleTimers[d] = particleTimers[d + 1];
									}
								activeSpriteCount--;
								activeSprites[activeSpriteCount] = null;
								break;
							}
						}
					}
					activeSpriteCount = 0;
					if (!showMinimap) {
						// Unless showMinimap is set, the track goes idle and each entry's position
						// is rewound from its last two bytes.
						scriptTicks[i] = -1;
						byte[][] s = scriptSections[i];
						for (int k = 0; k < s.length; k++) {
							scriptOffsets[i][k] = (s[k][s[k].length - 2] & 255) + ((s[k][s[k].length - 1] & 255) << 8);
						}
					}
					// A script queued by event 101 starts here unless the player skipped.
					if (pendingSound >= 0 && !isEnding) {
						startScript(pendingSound, true, true);
						byte[][] s = scriptSections[i];
						for (int k = 0; k < s.length; k++) {
							scriptOffsets[i][k] = (s[k][s[k].length - 2] & 255) + ((s[k][s[k].length - 1] & 255) << 8);
						}
					}
				}
			}

			if (endScript && !hintOpen) {
				// When no stage runs and the script is done, screen 27 is requested once, and 31
				// too if hasCompleted and forceRedraw are set.
				if (27 != screenState) {
					requestScreen(27);
					if (hasCompleted) {
						if (forceRedraw)
							requestScreen(31);
					}
					flags[3] = 1;
				}
				hasCompleted = false;

			}


			if (endScript==false)frameCount++;
			GameConfig.updateAll();
			updateMessage();
		}

		if (event==5){

			// The first frame after start isn't painted unless a stage is running.
			if (frameCount!=1 || hintOpen){
				setClipArea(0,0,screenWidth,screenHeight);
				GameConfig.drawAll();

				drawResultPanel();
				if (screenState != 39)
					return;
				drawMessage();

				if (hintOpen ||isTimerUp) {
					if (totalSteps > 0) {
						drawHintScreen(charIndex * 100 / totalSteps, 0, 0);
					}

				}
				graphics.setColor(0);
				// Letterbox bars: debugCounter 8 shows both 30-px bars fully, 0 pushes them off
				// screen, 4 leaves each half visible; the counter falls by one each paint.
				fillRectOnScreen(0, 0-(8-debugCounter)*30/8, 240, 30);
				fillRectOnScreen(0, 290+(8-debugCounter)*30/8, 240, 30);
				if (--debugCounter <0 )debugCounter =0;
			}
		}

	}


    // Splits the script blob into per-section byte arrays; each copy keeps its body offset in its last two bytes.
    private static void loadScripts(byte[] data) {
        // A null blob leaves the previous script tables in place.
        if (data == null) {
            return;
        }

        int pos = 0;
        // Layout: one count byte, then for each script a little-endian id, a section count and two
        // bytes that are skipped.
        int scriptCount = data[pos++];

        scriptSections = new byte[scriptCount][][];
        scriptIds = new short[scriptCount];
        scriptOffsets = new int[scriptCount][];
        for (int k = 0; k < scriptCount; k++) {
            // Little-endian: bytes 0x34 0x12 give id 0x1234.
            scriptIds[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            byte sectionCount = data[pos++];
            ++pos;
            ++pos;

            scriptSections[k] = new byte[sectionCount][];
            scriptOffsets[k] = new int[sectionCount];
            for (int j = 0; j < sectionCount; j++) {
                int start = pos;
                // Section header: type, one skipped byte, two more bytes for types 2 and 3, then a
                // little-endian command count. A type 2 section therefore has a 6-byte header, so
                // its body offset is 6.
                byte sectionType = data[pos++];
                ++pos;

                switch (sectionType) {
                case 2:
                    pos++;
                    pos++;
                    break;

                case 3:
                    pos++;
                    pos++;
                    break;

                default:
                    break;
                }

                short commandCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                int bodyStart = pos;
                // Each command is two bytes, an op count, then its ops. The loop only measures
                // them so the section can be copied whole.
                for (int cmd = 0; cmd < commandCount; cmd++) {
                    pos++;
                    pos++;
                    byte opCount = data[pos++];
                    for (int op = 0; op < opCount; op++) {
                        byte opcode;
                        // Opcodes below 100 have their operand sizes listed here, and an unlisted
                        // one takes no operand bytes. Opcodes from 100 up take theirs from costs.
                        if ((opcode = data[pos++]) < 100) {
                            switch (opcode) {
                            case 11:
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                break;

                            case 22:
                                pos += 2;
                                break;

                            case 41:
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                break;

                            case 42:
                                pos++;
                                break;

                            case 43:
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                break;

                            case 44:
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                break;

                            case 24:
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                break;

                            case 105:
                                pos++;
                                pos++;
                                break;

                            case 111:
                                pos++;
                                pos++;
                                break;

                            case 12:
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                break;

                            case 13:
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                break;

                            case 110:
                                pos++;
                                break;

                            case 21:
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                break;

                            case 107:
                                pos++;
                                pos++;
                                pos++;
                                break;

                            case 114:
                                pos++;
                                pos++;
                                pos++;
                                break;

                            case 23:
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                break;

                            case 31:
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                break;

                            case 32:
                                pos++;
                                break;

                            case 35:
                            case 34:
                            case 36:
                                // Shift binds after addition, so the size is 2, 4 or 6 plus 2:
                                // opcode 34 skips 4 bytes, 35 skips 6 and 36 skips 8.
                                pos += ((opcode - 34) % 3 + 1 << 1) + 2;
                                break;

                            case 38:
                            case 37:
                            case 39:
                                // The same sizes without the extra 2: 37 skips 2 bytes, 38 skips 4
                                // and 39 skips 6.
                                pos += ((opcode - 34) % 3 + 1 << 1);
                                break;
                            }
                        } else {
                            pos += opcodeLength(opcode);
                        }
                    }
                }

                int sectionLength = pos - start;
                // Two spare bytes hold the body offset, low byte first, so resetScripts can
                // rebuild scriptOffsets from the copy alone.
                scriptSections[k][j] = new byte[sectionLength + 2];
                scriptOffsets[k][j] = bodyStart - start;
                System.arraycopy(data, start, scriptSections[k][j], 0, sectionLength);
                scriptSections[k][j][sectionLength] = (byte) scriptOffsets[k][j];
                scriptSections[k][j][sectionLength + 1] = (byte) (scriptOffsets[k][j] >> 8);
            }

        }

        // Allocated after parsing so its length matches the script count. resetScripts marks every
        // entry -1, which hasRunningScript treats as not running.
        scriptTicks = new short[scriptCount];
        resetScripts();
    }


    /**
     * Clears the boss and pending-sound state, marks every script idle and rewinds each section's
     * offset from its trailer. scriptSections and scriptOffsets must have been built for the same
     * scriptIds.
     */
    private static void resetScripts() {
        isBossFight = false;
        pendingSound = -1;
        if (scriptTicks != null) {
            for (int i = 0; i < scriptTicks.length; i++) {
                scriptTicks[i] = -1;
            }
        }
        if (scriptIds != null) {
            for (int i = 0; i < scriptIds.length; i++) {
                byte[][] sections = scriptSections[i];
                for (int j = 0; j < sections.length; j++) {
                    byte[] section = sections[j];
                    scriptOffsets[i][j] = (section[section.length - 2] & 0xff) + ((section[section.length - 1] & 0xff) << 8);
                }

            }

        }
    }


    /**
     * A negative index is ignored, so the -1 that findScriptIndex returns for an unknown id starts
     * nothing. Setting scriptTicks[scriptIndex] to 0 marks the script running. If a different
     * script was pending, pendingSound becomes -2.
     */
    public static void startScript(int scriptIndex, boolean skippable, boolean unusedFlag) {
        if (scriptIndex < 0) {
            return;
        }
        hasInput = skippable;
        showMinimap = true;
        scriptTicks[scriptIndex] = 0;
        if (pendingSound >= 0 && scriptIndex != pendingSound) {
            pendingSound = -2;
        }
        requestScreen(39);
        applyTransition();
    }


    /**
     * Linear search that returns -1 when the id is absent. scriptIds must be loaded first.
     */
    public static int findScriptIndex(int id) {
        for (int j = 0; j < scriptIds.length; j++) {
            if (scriptIds[j] == id) {
                return j;
            }
        }

        return -1;
    }


    /**
     * Any entry at 0 or above counts as running. When none is, autoFire is cleared as a side
     * effect, so this is not a pure query.
     */
    public static boolean hasRunningScript() {
        if (scriptTicks != null) {
            for (int i = 0; i < scriptTicks.length; i++) {
                if (scriptTicks[i] >= 0) {
                    return true;
                }
            }

        }
        autoFire = false;
        return false;
    }


    /**
     * Only for opcodes from 100 up: opcode 100 reads costs[0]. Smaller values index out of range.
     */
    private static int opcodeLength(int opcode) {
        return costs[opcode - 100];
    }


    private static void handleStateIntro(int event) {
        if (event == 0) {
            try {
                loadResource(156);
            } catch (Exception exception) {
                // A failed load is swallowed after requesting garbage collection, and the state
                // still runs.
                System.gc();
            }
        }
        if (event == 4) {
            try {
                lastInputMs = System.currentTimeMillis();
                // The 3-second timeout counts from the first drawn frame, because saveTimestamp is
                // only set in phase 5, not on entry.
                if (saveTimestamp > 0L && lastInputMs - saveTimestamp >= 3000L) {
                    resetScreenMode();
                    screenMode[0] = 4;
                    screenMode[3] = 1;
                    requestScreen(0);
                }
            } catch (Exception exception) {
                System.gc();
            }
        }

        if (event == 5) {
            fillBackground(0);
            drawAnimatedFrame(sprites[74], 0, 0L, 120, 160, 0);
            // Set only once, so later frames don't push the timeout back.
            if (saveTimestamp <= 0L) {
                saveTimestamp = System.currentTimeMillis();
            }
        }
    }


    private static void handleStateBattle(int event) {
        if (event == 0) {
            setHolding();

        }
        if (event == 4) {
            GameConfig.updateAll();
            // Leaves after more than 80 visits, or on key 5 from the fourth visit on. A press
            // during the first three visits is ignored.
            if (getVisitCount() > 80 || getVisitCount() >= 4 && isKeyPressed(5)) {
                showMenuOrQuit();

                return;
            }
        }
        if (event == 5) {
            GameConfig.drawAll();
            drawPanel(41, 2070);
        }
    }


    private static void showMenuOrQuit() {
        // From 999 penalties on, a new round starts instead of screen 42.
        if (penaltyCount >= 999) {
            beginRound(false);
            return;
        }
        exitRequested = false;
        requestScreen(42);
    }


    private static void collectGarbage() {
        try {
            System.gc();
            Thread.sleep(2L);
        } catch (Exception exception1) {
            return;
        }

    }


    private static void handleStateLoad(int event) {
        if (event == 0) {
            inputLagFrames = 0;
            if (currentLevel == 25 && exitRequested) {
                canContinue = true;
            }
        }

        if (event == 4) {

            // Counts update ticks since entry. It is reset only in phase 0, so the check below
            // fires once per visit.
            inputLagFrames++;
            if (exitRequested) {
                // GameEngine2.stopAndRelease runs only on the sixth tick, while the reset and
                // screen request below repeat every tick.
                if (6 == inputLagFrames)
                    GameEngine2.stopAndRelease();

                resetLevel(true);
                if (hasCompleted) {
                    startScript(findScriptIndex(levelRecords[currentLevel][18]), false, true);

                } else {
                    requestScreen(31);

                }

                resetScreen();

            } else {
                hasCompleted = false;
                resetLevel(false);
                requestScreen(27);
            }
        }
    }


    private static void handleStateMenu(int event) {
        if (event == 0) {
            setHolding();

        }
        if (event == 4) {
            // Same exit rule as the battle state, but checked before GameConfig.updateAll, so the
            // exitRequested tick does no update.
            if (getVisitCount() > 80 || getVisitCount() >= 4 && isKeyPressed(5)) {
                beginRound(false);

                return;
            }

            GameConfig.updateAll();
        }
        if (event == 5) {
            GameConfig.drawAll();
            setFontColor(2, 0);
            drawTextById(2, 2069, 120, 80, 3);
            // Blinks with 4 frames on and 4 off, and only on screen 43.
            if (frameCounter % 8 < 4 && screenState == 43) {
                drawTextById(1, 0x40b, 120, 160, 3);
            }
        }
    }


    /**
     * Always fills the whole 240x320 screen with black, whatever color is.
     */
    private static void fillBackground(int color) {
        graphics.setColor(0);
        fillRectOnScreen(0, 0, 240, 320);
    }


    private static void clearScreen() {
        setClipArea(0, 0, 240, 320);
    }


    private static void drawSpriteFrame(Graphics g, int x, int y, int width, int height, int color) {
        setFillColor(color);

        fillTiled(g, x, y, width, height);
    }


    /**
     * Sums the frame durations of an action, reading the frame count unsigned (0 to 255). Durations
     * 2, 3 and 5 give 10.
     */
    private static int frameTotalWidth(Sprite sprite, int actionId) {
        int total = 0;
        for (int step = 0; step < (sprite.frameCount(actionId) & 0xff); step++) {
            total += sprite.frameDuration(actionId, step);
        }

        return total;
    }


    /**
     * Picks the frame whose time window contains time modulo the cycle length. With durations 2, 3
     * and 5 and time 13, 13 % 10 = 3 falls in frame 1 (times 2 to 4). The durations must sum above
     * zero, or the modulo throws ArithmeticException.
     */
    private static void drawAnimatedFrame(Sprite sprite, int actionId, long time, int x, int y, int drawFlags) {
        if (sprite != null) {
            int cycleLength = frameTotalWidth(sprite, actionId);
            int cycleTime = (int) (time % cycleLength);
            int step = 0;
            int stepStart = 0;
            do {
                if (step >= (sprite.frameCount(actionId) & 0xff) || cycleTime >= stepStart && cycleTime < stepStart + sprite.frameDuration(actionId, step)) {
                    break;
                }
                stepStart += sprite.frameDuration(actionId, step);
                step++;
            } while (true);
            sprite.drawFrame(graphics, actionId, step, x, y, drawFlags);

        }
    }


    private static void drawAnimatedSprite(int spriteIdx, int actionId, long time, int x, int y, int drawFlags) {
        drawAnimatedFrame(sprites[spriteIdx], actionId, time, x, y, drawFlags);
    }


    private static int lookupString(int font, int stringId) {
        return drawTextWidth(font, getBlockString(stringId));
    }


    /**
     * The width comes from a static value that measure leaves behind, so it must be read right
     * after measure.
     */
    private static int drawTextWidth(int font, String s) {
        fonts[font].measure(s);

        return Sprite.getLastWidth();
    }


    private static void setFontColor(int font, int color) {
        fonts[font].setColor(color);
    }


    /**
     * Stores value as template argument $0, whatever argIndex is, and arms expansion for the next
     * text draw only.
     */
    public static void setTemplateArg(int argIndex, String value) {
        debugLines[0] = value;
        dialogShown = true;
    }


    /**
     * "$$" gives "$", "$0" to "$9" give debugLines[0..9], and letters give debugLines[10..35]
     * regardless of case. With debugLines[0] = "Bob", "Hi $0!" becomes "Hi Bob!". Any other
     * character after '$' is dropped along with it, and a trailing '$' is dropped.
     */
    public static String expandTemplate(String s) {
        StringBuffer stringbuffer = new StringBuffer();
        int length = s.length();
        for (int j = 0; j < length; j++) {
            if ('$' == s.charAt(j)) {
                if (j >= length - 1) {
                    break;
                }
                char c;
                if ((c = s.charAt(j + 1)) == '$') {
                    stringbuffer.append('$');
                } else if (c >= '0' && c <= '9') {
                    stringbuffer.append(debugLines[c - 48]);
                } else if (c >= 'A' && c <= 'Z') {
                    stringbuffer.append(debugLines[(c - 65) + 10]);
                } else if (c >= 'a' && c <= 'z') {
                    stringbuffer.append(debugLines[(c - 97) + 10]);
                }
                j++;
            } else {
                stringbuffer.append(s.charAt(j));
            }
        }

        return stringbuffer.toString();
    }


    private static void drawTextById(int font, int stringId, int x, int y, int anchor) {
        drawTextBlock(font, getBlockString(stringId), x, y, anchor);
    }


    private static void drawTextBlock(int font, String s, int x, int y, int anchor) {
        // One-shot: the flag is cleared after the first expansion, so a second draw shows the raw
        // "$" codes.
        if (dialogShown) {
            s = expandTemplate(s);
            dialogShown = false;
        }
        fonts[font].drawText(graphics, s, x, y, anchor);
    }


    // Wraps the text and splits it into hintTexts lines, carrying the active "\_", "\^" and other "\x" markers onto each new line.
    private static void layoutText(int font, String s, int width) {
        hintIndex = 0;
        if (s == null || s.length() <= 0) {
            return;
        }
        if (dialogShown) {
            s = expandTemplate(s);
            dialogShown = false;
        }
        String text = fonts[font].wrapText(s, width);
        if (text.length() == 0) {
            return;
        }
        hintIndex = 0;
        hintTexts[hintIndex] = "";
        int underscoreOn = 0;
        boolean caretOn = false;
        String lastMarker = null;
        boolean endedOnNewline = false;
        for (int k = 0; k < text.length(); k++) {
            char c;
            // Marker characters are still copied into the line; only their state is tracked here.
            // The last marker other than "\_" and "\^" stays active for all later lines.
            if ((c = text.charAt(k)) == '\\' && k + 1 < text.length()) {
                switch (text.charAt(k + 1)) {
                case 95: // '_'
                    underscoreOn = underscoreOn == 0 ? 1 : 0;
                    break;

                case 94: // '^'
                    caretOn = caretOn ? false : true;
                    break;

                default:
                    lastMarker = text.substring(k, k + 2);
                    break;
                }
            }
            if (c == '\n') {
                hintTexts[++hintIndex] = "";
                if (underscoreOn != 0) {
                    hintTexts[hintIndex] = new StringBuffer().append(hintTexts[hintIndex]).append("\\_").toString();
                }
                if (caretOn) {
                    hintTexts[hintIndex] = new StringBuffer().append(hintTexts[hintIndex]).append("\\^").toString();
                }
                if (lastMarker != null) {
                    hintTexts[hintIndex] = new StringBuffer().append(hintTexts[hintIndex]).append(lastMarker).toString();
                }
                endedOnNewline = true;
            } else {
                hintTexts[hintIndex] = new StringBuffer().append(hintTexts[hintIndex]).append(c).toString();
                endedOnNewline = false;
            }
        }

        // hintIndex ends as the line count: "a\nb" gives 2, and "a\n" gives 1 because the empty
        // line after a final newline is not counted.
        if (!endedOnNewline) {
            hintIndex++;
        }
    }


    private static void drawTextLayer(int font, String s, int x, int y, int width, int anchor) {
        if (dialogShown) {
            s = expandTemplate(s);
            dialogShown = false;
        }
        String text = fonts[font].wrapText(s, width);
        fonts[font].drawLines(graphics, text, x, y, anchor);
    }


    /**
     * Lays out string textId into a fresh 256-line buffer, which becomes textLines, then restores
     * the previous hintTexts and hintIndex.
     */
    private static void openTextBox(int font, int color, int textId, int wrapWidth, int rowHeight, int maxVisible) {
        String[] savedTexts = hintTexts;
        int savedIndex = hintIndex;
        hintTexts = new String[256];
        layoutText(font, getBlockString(textId), wrapWidth);
        textLines = hintTexts;
        lineCount = hintIndex;
        hintTexts = savedTexts;
        hintIndex = savedIndex;
        // A visible line count larger than the text's line count is clamped to it.
        if (maxVisible > lineCount) {
            maxVisible = lineCount;
        }

        textBoxFont = font;
        textBoxColor = color;
        textBoxText = textId;
        textBoxMode = 0;
        pageMax = 20;
        visibleLines = maxVisible;
        scrollOffset = 0;
        creditStartY = 0;
        lineHeight = rowHeight;
        // When all lines fit, textBoxMode -1 switches to static drawing and turns scrolling off.
        if (lineCount <= visibleLines) {
            textBoxMode = -1;
            return;
        } else {
            // The lowest scroll offset: 10 lines, 4 visible and line height 12 give -72.
            // scrollOffset stays between this value and 0.
            creditStartY = -lineHeight * (lineCount - visibleLines);
            return;
        }
    }


    private static boolean canScrollUp() {
        if (textBoxMode == -1) {
            return false;
        }
        if (scrollOffset < 0) {
            return true;
        } else {
            return false;
        }
    }


    private static boolean canScrollDown() {
        if (textBoxMode == -1) {
            return false;
        }
        if (scrollOffset > creditStartY) {
            return true;
        } else {
            return false;
        }
    }


    private static void scrollStep() {
        if (textBoxMode == -1) {
            return;
        }
        // Passes one page (line height times visible lines) as the step, toward the top (0) or the
        // bottom (creditStartY).
        if (isUpPressed()) {
            scrollOffset = GameUtil.approach(scrollOffset, lineHeight * visibleLines, 0);
        } else if (isDownPressed()) {
            scrollOffset = GameUtil.approach(scrollOffset, lineHeight * visibleLines, creditStartY);
        }
    }


    /**
     * Auto-scroll cycle: phase 0 waits 20 ticks at the top, phase 1 scrolls by logLevel per tick
     * toward the bottom, and phase 2 waits 40 ticks, then jumps back to the top. pageMax counts
     * down on every call, in any phase.
     */
    private static void updateScrollState() {
        pageMax--;
        switch (textBoxMode) {
        case 0:
            if (pageMax < 0) {
                textBoxMode = 1;
            } else {
                return;
            }
            // fall through

        case 1:
            // Entered on the same tick that phase 0 expires.
            if ((scrollOffset = GameUtil.approach(scrollOffset, logLevel, creditStartY)) == creditStartY) {
                textBoxMode = 2;
                pageMax = 40;
            } else {
                return;
            }
            break;

        case 2:
            if (pageMax < 0) {
                textBoxMode = 0;
                pageMax = 20;
                scrollOffset = 0;
            }
            break;
        }
    }


    private static void drawScrollingText(int x, int y, int width, int height, int anchor) {
        if (textBoxMode == -1) {
            drawIfBlockLoaded((textBoxFont << 4) + textBoxColor, textBoxText, x, y, 230, height, anchor, 1);
            return;
        }
        setFontColor(textBoxFont, textBoxColor);
        int hAlign;
        // Keeps the horizontal anchor bits (1, 4 and 8 as in Graphics) and centers or right-aligns
        // within a 230-pixel box. 0x10 forces top alignment.
        if ((hAlign = anchor & 0xd) == 1) {
            x += 115;
        } else if (hAlign == 8) {
            x += 230;
        }

        int lineAnchor = 0x10 | hAlign;
        int line = -scrollOffset / lineHeight;
        int row = 0;
        do {
            if (row >= visibleLines) {
                break;
            }
            drawTextBlock(textBoxFont, textLines[line], x, y, lineAnchor);

            row++;
            line++;
            y += lineHeight;
        } while (true);
    }


    private static void loadResInfo() throws IOException {
        InputStream inputstream = "/ResInfo.bin".getClass().getResourceAsStream("/ResInfo.bin");
        packedData = new byte[4180];
        new DataInputStream(inputstream).readFully(packedData);
        inputstream.close();

        // Each 10-byte record starts with its type and its index within that type.
        int[] typeCounts = new int[27];
        // Expects 4180 bytes, which is 418 records. A first pass counts records per type so each
        // row can be sized exactly; types must be below 27.
        int k = 0;
        while (k < packedData.length) {
            byte types = packedData[k];
            typeCounts[types]++;
            k += 10;
        }

        for (k = 0; k < packedData.length;)
        {
            byte types = packedData[k];

            int index = packedData[k + 1] & 0xFF;
            // Record number, not byte offset: the record at byte 50 maps to 5. comboTable must
            // already have its 27 rows, and each index must be below its type's count.
            int dat = k / 10;
            if (comboTable[types] == null) {
                comboTable[types] = new short[typeCounts[types]];
            }
            comboTable[types][index] = (short) dat;
            k += 10;
        }
    }


    private static void loadConditionExprs() throws IOException {
        GameUtil.ip = "/ConditionExpr.bin".getClass().getResourceAsStream("/ConditionExpr.bin");
        conditionExprs = new byte[51][];
        // The leading int is read and discarded; 51 length-prefixed expressions follow.
        GameUtil.readStreamInt();

        for (int i = 0; i < 51; i++) {
            int length = GameUtil.readStreamInt();

            conditionExprs[i] = new byte[length];
            GameUtil.readStream(conditionExprs[i]);
        }

        GameUtil.ip.close();
        // GameUtil.ip is shared, and it is left null after closing.
        GameUtil.ip = null;
    }


    private static void resetScreenMode() {
        for (int i = 0; i < screenMode.length; i++) {
            screenMode[i] = 0;
        }

    }


    private static int popValue() {
        // No bounds checks: popping an empty stack throws ArrayIndexOutOfBoundsException.
        return slotOrder[--queueLength];
    }


    private static void pushValue(int value) {
        slotOrder[queueLength] = value;
        queueLength++;

    }


    // Runs a compiled condition expression on the value stack and caches its result.
    private static int evaluateCondition(int index) {
        // Cached results are returned while doneFlags[index] stays set, even if screenMode has
        // changed since.
        if (doneFlags[index]) {
            return counters[index];
        }
        byte[] expr;
        int length = (expr = conditionExprs[index]).length;
        int pos = 0;
        // Opcodes 2, 4 and 6 read a 4-byte operand through GameUtil.readIntBE. All others read
        // none, and unknown ones are skipped.
        while (pos < length) {
            byte opcode = expr[pos];
            pos++;
            int value;
            int right;
            int left;
            switch (opcode) {
            case 2:
                value = GameUtil.readIntBE(expr, pos);
                pos += 4;
                pushValue(value);
                break;

            case 4:
                value = GameUtil.readIntBE(expr, pos);
                pos += 4;
                pushValue(screenMode[value]);
                break;

            case 6:
                value = GameUtil.readIntBE(expr, pos);
                pos += 4;
                // Nested expressions share the stack. An expression must not reach itself through
                // this opcode, since its cache flag is set only after it finishes.
                pushValue(evaluateCondition(value));
                break;

            case 7:
                // Pops else, then and condition, in reverse of push order. The condition is true
                // only above 0, so -1 picks the else value.
                right = popValue();
                left = popValue();
                if (popValue() > 0) {
                    pushValue(left);
                    break;
                }
                pushValue(right);
                break;

            case 9:
                right = popValue();
                left = popValue();
                // Logical or and and treat only positive values as true, unlike the bitwise ops 11
                // to 13.
                pushValue(left <= 0 && right <= 0 ? 0 : 1);
                break;

            case 10:
                right = popValue();
                left = popValue();
                pushValue(left > 0 && right > 0 ? 1 : 0);
                break;

            case 11:
                right = popValue();
                left = popValue();
                pushValue(left | right);
                break;

            case 12:
                right = popValue();
                left = popValue();
                pushValue(left ^ right);
                break;

            case 13:
                right = popValue();
                left = popValue();
                pushValue(left & right);
                break;

            case 14:
                right = popValue();
                left = popValue();
                pushValue(left == right ? 1 : 0);
                break;

            case 15:
                right = popValue();
                left = popValue();
                pushValue(left != right ? 1 : 0);
                break;

            case 16:
                right = popValue();
                left = popValue();
                pushValue(left < right ? 1 : 0);
                break;

            case 17:
                right = popValue();
                left = popValue();
                pushValue(left > right ? 1 : 0);
                break;

            case 18:
                right = popValue();
                left = popValue();
                pushValue(left <= right ? 1 : 0);
                break;

            case 19:
                right = popValue();
                left = popValue();
                pushValue(left >= right ? 1 : 0);
                break;

            case 20:
                right = popValue();
                left = popValue();
                // Java uses only the low 5 bits of the shift count, so a shift by 33 acts as a
                // shift by 1.
                pushValue(left << right);
                break;

            case 21:
                right = popValue();
                left = popValue();
                pushValue(left >> right);
                break;

            case 22:
                right = popValue();
                left = popValue();
                pushValue(left + right);
                break;

            case 23:
                right = popValue();
                left = popValue();
                pushValue(left - right);
                break;

            case 24:
                right = popValue();
                left = popValue();
                pushValue(left * right);
                break;

            case 26:
                right = popValue();
                left = popValue();
                // Integer division truncates toward zero, and a zero divisor throws
                // ArithmeticException. -7 / 2 gives -3 and -7 % 2 gives -1.
                pushValue(left / right);
                break;

            case 27:
                right = popValue();
                left = popValue();
                pushValue(left % right);
                break;

            case 28:
                value = popValue();
                // Logical not: 5 gives 0, while 0 and -3 give 1.
                pushValue(value > 0 ? 0 : 1);
                break;

            case 29:
                value = popValue();
                pushValue(~value);
                break;

            case 30:
                value = popValue();
                pushValue(-value);
                break;

            case 31:
                value = popValue();
                pushValue(value);
                break;

            default:
                break;
            }
        }

        // The result is the top of the shared stack. A well-formed expression leaves exactly one
        // value, so queueLength returns to where it started.
        int result = popValue();
        doneFlags[index] = true;
        counters[index] = result;
        return result;
    }


    private static void advanceLoading() throws IOException {
        // chargeLevel is a state. -2 asks for a reset, -1 rebuilds the flag set, and 0 and up
        // counts loaded resources toward loadTotal.
        if (chargeLevel == -2) {
            chargeLevel = -1;
            loadTotal = 100;
            collectGarbage();
            return;
        }
        if (chargeLevel == -1) {
            loadTotal = 0;
            chargeLevel = 0;
            queueTail = 0;
            loadedFlags = new boolean[418]; // resources 0..417 false
            doneFlags = new boolean[51];
            for (int i = 0; i < 51; i++) { // clear all 51 counters + done flags
                counters[i] = 0;
                doneFlags[i] = false;
            }
            for (int i = 0; i < 51; i++) { // evaluate each counter
                evaluateCondition(i);
            }
            for (int i = 0; i < 418; i++) { // mark resources whose slot has counter > 0
                // Byte 2 of every record must be 0 to 50, since it indexes counters. A record is
                // kept when its counter is positive.
                loadedFlags[i] = counters[packedData[i * 10 + 2]]>0;
                if (loadedFlags[i]) {
                    loadTotal++;
                }
            }

            // The forced marks go in before the unload pass below, so these records are not freed.
            if (!soundOn) {
                markLoaded(157+baseIndex);
            }

            if (screenMode[0] == 5) {
                markLoaded(163 + currentSlot);
            }
            for (int i = 0; i < 418; i++) { // free resources that are not needed
                if (!loadedFlags[i]) {
                    unloadResource(i);
                }
            }

            // The level loads only after the unload pass has emptied the unneeded slots.
            if (screenMode[0] == 5) {
                GameConfig.loadVehicle();
            }

            // clear cache flag + GC
            cacheValid = false;
            System.gc();
            // These five records load at once, whatever their flags, and a failure is ignored.
            // Flagged ones are queued again later; only kinds that check their slot first skip the
            // repeat.
            try {
                loadResource(7);
                loadResource(4);
                loadResource(9);
                loadResource(12);
                loadResource(11);
            } catch (Exception e) {
            }
            collectGarbage();

            return;
        }
        int prevType = -1;
        for (int batch = 0; batch < 4; batch++) {
            if (chargeLevel < loadTotal) {
                // This loop ends only because loadTotal equals the number of true flags.
                // markLoaded keeps that count, so any other change to loadedFlags or loadTotal can
                // run queueTail past 417.
                while (loadedFlags[queueTail] == false) { // skip unmarked slots
                    queueTail++;
                }
                int recOff = queueTail * 10;
                int type = packedData[recOff + 7] & 255;
                if (prevType == -1) { // for first resource: record type
                    prevType = type;
                }
                // A resource of another kind stays at queueTail for the next call, so one call
                // never loads two kinds.
                if (prevType != type) { // different type: stop, continue next batch
                    break;
                }
                loadResource(queueTail);
                chargeLevel++;
                queueTail++;
            } else {
                // Nothing is left to load, but chargeLevel still grows so the end test below is
                // reached.
                chargeLevel++;
            }

            // With loadTotal 10 the batch stops once chargeLevel reaches 8, so the last two
            // resources load one per call. With loadTotal 0, a single call pads chargeLevel to 1
            // and finishes.
            if (chargeLevel >= loadTotal - 2) { // nearly done: stop early
                break;
            }

        }
        if (chargeLevel >= loadTotal) { // all done: close stream and release buffers
            GameUtil.closeStream();
            releaseResources();
            GameUtil.buffer = null;
            finished = true;

        }
        collectGarbage();

    }


    /**
     * Marks a record for loading. It is ignored before the first rebuild creates loadedFlags. A
     * second mark is not counted again, which keeps loadTotal equal to the number of true flags.
     */
    public static void markLoaded(int key) {
        if (loadedFlags == null) {
            return;
        }
        if (loadedFlags[key]) {
            return;
        }
        loadedFlags[key] = true;
        loadTotal++;
    }


    /**
     * A negative idx means no linked record; otherwise comboTable holds a record index.
     */
    private static void markLinked(int index, int idx) {
        if (idx < 0) {
            return;
        }
        markLoaded(comboTable[index][idx]);
    }


    /**
     * Only record 85 is handled. It builds a 126-entry frame map of four bytes per entry: two
     * little-endian 16-bit frame numbers, from and to. Returns true when handled, so the caller
     * skips its layer setup.
     */
    private static boolean buildSpecialTiles(Sprite sprite, int id) {
        if (id == 85) {
            int recLen = 504;
            int mapSize = 126;
            byte[] data = new byte[recLen];

            // The default map is identity, so entry 5 holds the bytes 5, 0, 5, 0.
            for (int i = 0; i < mapSize; i++) {
                int pos = i * 4;
                data[pos] = (byte) i;
                data[pos + 1] = (byte) (i >> 8);
                data[pos + 2] = (byte) i;
                data[pos + 3] = (byte) (i >> 8);
            }

            int entryCount = GameConfig.stageTable.length;
            for (int i = 0; i < entryCount; i++) {
                int[] arr = GameConfig.stageTable[i];
                int start = arr[0];
                int count = arr[1];
                int baseImgId = arr[3];
                int overrideIdx;

                // Row i+7 of unlockGrid picks the override for stage i; 0 keeps the stage's own
                // frames.
                overrideIdx = GameConfig.unlockGrid[i + 7][0];

                if (overrideIdx == 0) {
                    sprite.setRange(0, start, start + count-1, -1);
                } else {
                    // Example: start 10, count 4, base 50 and override 2 give baseId 54, so
                    // entries 10 to 13 map to frames 54 to 57. start + count must stay within 126.
                    int baseId = baseImgId + (overrideIdx - 1) * count;
                    for (int j = 0; j < count; j++) {
                        int pos = (start + j) << 2;
                        data[pos] = (byte) (start + j);
                        data[pos + 1] = (byte) ((start + j) >> 8);
                        data[pos + 2] = (byte) (baseId + j);
                        data[pos + 3] = (byte) ((baseId + j) >> 8);
                    }
                    sprite.setRange(0, baseId, baseId + count-1, -1);
                }
            }

            sprite.setFrameData(0, data);
            sprite.setMode(0);
            sprite.reset();

            return true;
        }
        return false;
    }


    /**
     * Creates, or sets up again, the sprite in arr[idx]. imageId -1 sets up the existing sprite
     * again; a filled slot with a real id is left as it is. In setup the low four bits pick the
     * mode and bits 4 to 19 select layers, bit 4+i for layer i. 0x100000 skips the reset, and
     * 0x200000 shifts frames and leaves the last layer alone.
     */
    private static void loadImageSlot(Sprite[] arr, int imageId, int idx, int setup, int recordId) {
        if (arr[idx] != null && imageId != -1) {
            return;
        }

        boolean shiftFrames = (setup & 0x200000) != 0;
        if (arr[idx] == null) {
            Sprite sp = new Sprite();
            int type = 0;
            byte[] data;
            if ((data = readBlock(imageId)) == null || data.length <= 0) {
                return;
            }
            int len = data.length;
            int off = 0;
            String ver = "";
            // The last 17 bytes are read as text, so a block must be at least 17 bytes long. When
            // the marker is present, the little-endian int just before it is the offset of the
            // frame tables.
            for (int i = 1; i <= 17; i++) {
                ver = (char) data[len - i] + ver;
            }
            if ("WithModuleMapping".equals(ver)) {
                type = 1;
                off = GameUtil.readIntLE(data, len - 17 - 4);
            }
            sp.loadData(data, 0);

            if (type == 0) {

                sp.setFrameData(0, null);
                sp.setMode(-1);

            } else {

                // The frame tables are a little-endian short count, then for each table a short
                // length and that many bytes.
                int frDataLen = GameUtil.readShortLE(data, off);
                off += 2;
                for (int i = 0; i < frDataLen; i++) {
                    int tableLength = GameUtil.readShortLE(data, off);
                    off += 2;
                    byte[] table = new byte[tableLength];
                    System.arraycopy(data, off, table, 0, tableLength);
                    off += tableLength;
                    sp.setFrameData(i, table);
                }
            }
            arr[idx] = sp;
        }

        Sprite sprite = arr[idx];
        if (shiftFrames) {
            sprite.dirty = true;
        }
        int setupMode = setup & 15;
        int layerMask = setup & 0xffff0;
        // No layer bits, or mode 7, selects every layer.
        boolean all = (layerMask == 0) || (setupMode == 7);
        if (buildSpecialTiles(sprite, recordId)) {
            return;
        }
        // setup 0 means load only: no layer setup and no reset.
        if (setup == 0) {
            return;
        }
        if (setupMode == 1 || setupMode == 5 || setupMode == 2 || setupMode == 3 || setupMode == 7) { // set up all layers, or those selected by the mask bits
            int cnt = sprite.layerCount;
            for (int i = 0; i < cnt; i++) {
                if (shiftFrames && i == cnt - 1) {
                    continue;
                }
                if (all || ((layerMask & (16 << i)) != 0)) {
                    if (setupMode == 1 || setupMode == 7) {
                        sprite.setRange(i, 0, -1, -1);
                    }
                    if (setupMode == 5) {
                        sprite.setLocked(true);
                        sprite.setLayerTransform(i, 0, -1);
                    }
                    if (setupMode == 2) {
                        sprite.setLayerTransform(i, 0, -1);
                    }
                    if (setupMode == 3) {
                        sprite.setLocked(true);
                        sprite.setRange(i, 0, -1, -1);
                    }
                    sprite.commitLayer(i);
                }

            }
        }
        // Mode 4 sets up no layers and skips the reset.
        if (setupMode == 4) {
            return;
        }
        if (((setup & 0x100000) == 0)) { // reset; modes 6 and 7 keep the layer transforms
            boolean keepTransforms = setupMode == 6 || setupMode == 7;
            if (keepTransforms) {
                int[][] backXf = sprite.layerTransforms;
                sprite.reset();
                sprite.layerTransforms = backXf;
                return;
            }
            sprite.reset();
        }
    }


    /**
     * Writes the setup int of a record into bytes 3 to 6, big-endian, the order loadResource reads
     * back. 0x00200105 is stored as 00 20 01 05.
     */
    public static void setRecordInt(int row, int value) {
        int recOff = row * 10;
        int pos = recOff + 3;
        packedData[pos + 3] = (byte) value;
        packedData[pos + 2] = (byte) (value >> 8);
        packedData[pos + 1] = (byte) (value >> 16);
        packedData[pos] = (byte) (value >>> 24);
    }


    /**
     * Loads one record by its kind. The pack path is "/" plus byte 7, so 45 gives "/45"; 255 keeps
     * whatever pack is already open. Most kinds return early when their slot is already filled.
     */
    private static void loadResource( int index) {
        int recOff = index * 10;
        byte type = packedData[recOff];
        int idx = packedData[recOff + 1] & 255;
        int pack = packedData[recOff+ 7] & 255;
        int dataId = ((packedData[recOff + 8] & 255) << 8) + ((packedData[recOff + 8 + 1] & 255));
        int setup = ((packedData[recOff + 3] & 255) << 24) + ((packedData[recOff + 3 + 1] & 255) << 16)
                + ((packedData[recOff + 3 + 2] & 255) << 8) + ((packedData[recOff + 3 + 3] & 255));

        // Byte 2 is also the counter index read by advanceLoading. Such a record is still marked
        // and counted there, but nothing is loaded for it.
        if (packedData[index * 10 + 2] == 2) { // flag 2: never loaded here
            return;
        }
        String packPath = new StringBuffer().append("/").append(pack).toString();

        switch (type) {
            case 0:
                return;
            case 1:
                if (sprites == null) {
                    sprites = new Sprite[130];
                }
                if (sprites[idx] != null) {
                    return;
                }
                if (pack != 255) {
                    loadResource(packPath);
                }
                loadImageSlot(sprites, dataId, idx, setup, index);
                return;
            case 2:
                if (fonts == null) {
                    fonts = new Sprite[3];
                }
                if (fonts[idx] != null) {
                    return;
                }
                if (pack != 255) {
                    loadResource(packPath);
                }
                if (idx != 2) {
                    loadImageSlot(fonts, dataId, idx, setup, index);
                } else {// slot 2 shares slot 1's sprite
                    // fonts[1] must already be loaded, since loadFrames and setPalette below act
                    // on this shared sprite.
                    fonts[idx] = fonts[1];
                }
                // This uses paletteData as it stands now; a later kind 18 load does not apply it
                // again.
                fonts[idx].setPalette(paletteData);
                return;
            case 3:
                if (screenLayouts[idx] != null) {
                    return;
                }
                if (pack != 255) {
                    loadResource(packPath);
                }
                loadScreenLayout(dataId, idx);
                return;
            case 4:
                if (isBlockLoaded(dataId)) {
                    return;
                }
                if (pack != 255) {
                    loadResource(packPath);
                }
                try {
                    loadStringBlock(packPath, dataId);
                } catch (Exception ex) {
                }
                return;
            case 5:
                // Built once; this method never clears menuBuilt.
                if (menuBuilt) {
                    return;
                }
                if (pack != 255) {
                    loadResource(packPath);
                }
                loadResource(packPath);
                sinTable = (int[])readObject(0);
                readObject(1);
                releaseResources();
                arcTangent(0, 1);
                menuBuilt = true;
                return;
            case 6:
                if (pack != 255) {
                    loadResource(packPath);
                }
                musicData= readBlock(dataId);
                parseScript(musicData);
                return;
            case 8:
                if (true) {
                    // isBusy is set before loading and cleared only by the kind 8 unload, so a
                    // second kind 8 record is skipped until then.
                    if (isBusy){
                        return;
                    }
                    else{
                        isBusy=true;
                    }
                }
                if (pack != 255) {
                    loadResource(packPath);
                }
                // Blocks are read in pairs from 0, and only for the channels that are added, so
                // the numbering depends on the level. With one tile count and three item counts,
                // channels 1, 3, 4, 6 and 7 take blocks 0 to 9.
                int imgIdx=0;
                GameEngine2.configure(screenWidth, screenHeight, 20, 20);
                byte[] resource = readBlock(imgIdx++);
                byte[] resource2 = readBlock(imgIdx++);

                GameEngine2.addLayer(1, resource, resource2, null, activeUnits[heroIds[currentSlot]], false, 16, 2, 2);
                resource = readBlock(imgIdx++);
                resource2 = readBlock(imgIdx++);
                GameEngine2.addLayer(3, resource, resource2, null, activeUnits[7], false, 16, 2, 2);
                if(LevelData.stageLimits[currentLevel].length==0){
                    break;
                }
                resource = readBlock(imgIdx++);
                resource2 = readBlock(imgIdx++);
                GameEngine2.addLayer(4, resource, resource2, null, activeUnits[heroIds[currentSlot]], false, 16, 2, 2);
                if(LevelData.stageLimits[currentLevel].length>2){
                    resource = readBlock(imgIdx++);
                    resource2 = readBlock(imgIdx++);
                    GameEngine2.addLayer(5, resource, resource2, null, activeUnits[heroIds[currentSlot]], false, 16, 2, 2);
                }
                if(LevelData.stageTargets[currentLevel].length>0){
                    resource = readBlock(imgIdx++);
                    resource2 = readBlock(imgIdx++);
                    GameEngine2.addLayer(6, resource, resource2, null, activeUnits[7], false, 16, 2, 2);
                }else{
                    break;
                }
                if(LevelData.stageTargets[currentLevel].length>2){
                    resource = readBlock(imgIdx++);
                    resource2 = readBlock(imgIdx++);
                    GameEngine2.addLayer(7, resource, resource2, null, activeUnits[7], false, 16, 2, 2);
                }
                return;
            case 12:
                if (pack != 255) {
                    loadResource(packPath);
                }
                loadScripts(readBlock(dataId));
                return;
            case 16:
                if (true) {
                    // This always reads pack "/45", whatever byte 7 holds, with blocks 0 to 25
                    // giving one level each in 24 ints.
                    packPath = "/45";
                    loadResource(packPath);
                    levelRecords = null;
                    levelRecords = new int[26][];   // 24 fields per level
                    // A failure stops parsing, and the levels after the failing one stay null.
                    try {
                        int l = 0;
                        do {
                            if (l >= 26) {
                                break;
                            }
                            byte block[] = readBlock(l);
                            levelRecords[l] = new int[24];
                            // Every tag needs a known length, or the offset falls out of step with
                            // the records.
                            for (int off = 0; off < block.length;) {
                                int tag = block[off] & 255;
                                if (tag == 228) { // E4: level field record
                                    int startOff = off;
                                    // An E4 record spans 49 bytes: a 7-byte header, 20 stored
                                    // shorts and one skipped short after field 7.
                                    off += 7;
                                    levelRecords[l][0] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][1] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][2] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][3] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][4] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][5] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][6] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][7] = readShort(block, off);
                                    off += 2;
                                    // Fields 8 and 19 are zeroed here and counted from CB records,
                                    // so only CB records after the last E4 in a block count.
                                    levelRecords[l][8] = 0;
                                    levelRecords[l][19] = 0;
                                    off += 2;
                                    levelRecords[l][9] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][10] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][11] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][12] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][13] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][14] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][15] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][18] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][20] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][21] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][22] = readShort(block, off);
                                    off += 2;
                                    levelRecords[l][23] = readShort(block, off);
                                    off += 2;
                                    if (levelRecords[l][15] == 1) {
                                        // Fields 16 and 17 come from header bytes 3 and 5, and
                                        // only when field 15 is 1.
                                        levelRecords[l][16] = readShort(block, startOff + 3);
                                        levelRecords[l][17] = readShort(block, startOff + 5);
                                    }
                                    if (levelRecords[l][0] == 2) {

                                        // Example: a field 3 of 40 makes field 4 equal to 50.
                                        levelRecords[l][4] = levelRecords[l][3];
                                        levelRecords[l][4] += 10;
                                    }
                                    continue;
                                }
                                if (tag == 234) { // EA: variable-length record
                                    off += 7 + readEntry(block, off + 7);
                                    continue;
                                }
                                if (tag == 203) { // CB: count by the sub-type byte that ends the record
                                    off += 7 + opcodeCost(tag) - 1;
                                    int subType = block[off++] & 255;
                                    if (subType == 0) {
                                        levelRecords[l][8]++;
                                        continue;
                                    }
                                    if (subType == 3) {
                                        levelRecords[l][19]++;
                                    }
                                    continue;
                                } else {// non-special: skip standard record size
                                    off += 7 + opcodeCost(tag);
                                }
                            }

                            l++;
                        } while (true);
                    } catch (Exception ex) {
                            ex.printStackTrace();
                    }
                }
                releaseResources();
                System.gc();
                return;
            case 17:
                if (activeUnits == null) {
                    activeUnits = new Sprite[8];
                }
                if (pack != 255) {
                    loadResource(packPath);
                }
                if (activeUnits[idx] != null) {
                    return;
                }
                loadImageSlot(activeUnits, dataId, idx, setup, index);
                return;
            case 18:
                if (paletteData != null) {
                    return;
                }
                if (pack != 255) {
                    loadResource(packPath);
                }
                paletteData = (short[]) readObject(dataId);
                return;
            case 20:
                // the record named by dataId selects the slot to set up again
                int infoOff = dataId * 10;
                int info[] = new int[5];
                info[0] = packedData[infoOff];
                info[1] = packedData[infoOff + 1] & 255;
                info[2] = packedData[infoOff + 7] & 255;
                info[3] = (packedData[infoOff + 8 + 1] & 255) + ((packedData[infoOff + 8] & 255) << 8);
                int infoArg = infoOff + 3;
                info[4] = (packedData[infoArg + 3] & 255) + ((packedData[infoArg + 2] & 255) << 8)
                        + ((packedData[infoArg + 1] & 255) << 16) + ((packedData[infoArg] & 255) << 24);
                int kind=info[0];
                // imageId -1 keeps the existing sprite; this record's own setup and index drive the
                // setup.
                if(kind == 1)loadImageSlot(sprites, -1, info[1], setup, index);
                if(kind == 17){
                    loadImageSlot(activeUnits, -1, info[1], setup, index);
                    return;
                }
                break;
            case 21:
                unloadResource(index);
                if (GameEngine2.isLoaded(idx)) {
                    return;
                }
                if (pack != 255) {
                    loadResource(packPath);
                }
                if (soundParams == null) {
                    soundParams = new int[35];
                }

                byte channelData[] = readBlock(dataId);

                GameEngine2.loadChannel(channelData, bitValue, idx, false);
                // dataId indexes soundParams, so it must be below 35.
                soundParams[dataId] = setup;

                // Records 48 to 52 set mainMenuId to 1 to 5.
                if (index >= 48 && index <= 52) {
                    mainMenuId = (index + 1) - 48;
                }
                return;
            case 22:
                loadTrail();
                // soundOn is cleared before the nested load, so that load runs once until soundOn
                // is set again. advanceLoading marks the same record when sound is off.
                if (soundOn) {
                    soundOn = false;
                    loadResource(157+baseIndex);
                    return;
                }
                break;
            case 23:
                if (scriptBytes != null) {
                    return;
                }
                if (pack != 255) {
                    loadResource(packPath);
                }
                loadStrings("/0");
                GameEngine2.allocateChannels(35);
                return;
            case 24:
                return;
            case 25:
                return;
            default:
               break;
        }
    }


    /**
     * Frees what loadResource set up for a record; advanceLoading calls it for every unmarked
     * record. Kinds 19, 22, 23, 24 and 25 hold nothing to free.
     */
    private static void unloadResource(int index) {
        int recOff = index * 10;
        byte type = packedData[recOff];
        int idx = packedData[recOff + 1] & 0xFF;
        int dataId = ((packedData[recOff + 8] & 0xFF) << 8) + (packedData[recOff + 8 + 1] & 0xFF);
        switch (type) {
            case 6:
                GameConfig.resetStatics();
                GameConfig.clearAllLayers();
                GameConfig.backgroundSprite = null;
                break;
            case 17:
                if (activeUnits == null) {
                    return;
                }
                activeUnits[idx] = null;
                return;
            case 23:
                return;
            case 24:
                return;
            case 19:
                return;
            case 18:
                paletteData = null;
                return;
            case 8:
                // Cleared first, so the next kind 8 record loads the channels again.
                isBusy=false;
                GameEngine2.releaseLayer(1);
                GameEngine2.releaseLayer(3);
                if(LevelData.stageLimits[currentLevel].length==0){
                    return;
                }
                GameEngine2.releaseLayer(4);
                GameEngine2.releaseLayer(6);
                if(LevelData.stageLimits[currentLevel].length>2){
                    GameEngine2.releaseLayer(5);
                }
                if(LevelData.stageTargets[currentLevel].length>2){
                    GameEngine2.releaseLayer(7);
                }
                break;
            case 2:
                fonts[idx] = null;
                return;
            case 1:
                sprites[idx] = null;
                return;
            case 4: // string blocks
                unloadBlock(dataId);
                return;
            case 21:
                if (true) {
                    try {
                        // Channel 0 is stopped before the unload. Sound errors are swallowed, so
                        // one failing channel does not stop the unload pass.
                        if (GameEngine2.isLoaded(idx)) {
                            try {
                                if (GameEngine2.isPlaying(0)) {
                                    GameEngine2.stopChannel(0);
                                }
                            } catch (Exception ex1) {
                                new StringBuffer().append("SOUND CRASH : ").append(ex1);
                            }
                            GameEngine2.unloadChannel(idx);
                        }
                    } catch (Exception e) {
                    }
                }
                return;
            case 25:
                return;
            case 22:
                return;
            default:
                break;
        }
    }


    /**
     * Reads the 7-byte header of a level-file record at pos into out: the tag, then the id, x and
     * y as little-endian shorts. Returns the position of the record's body.
     */
    static int readEntry(byte[] script, int pos, int[] out) {
        out[0] = script[pos] & 0xFF;
        out[1] = readShort(script, pos + 1);
        out[2] = readShort(script, pos + 3);
        out[3] = readShort(script, pos + 5);
        return pos + 7;
    }


    /**
     * Body length of a tag 234 record whose body starts at bodyPos: its 10 fixed bytes, then as
     * many commands as byte 9 counts, each an opcode byte and its operands.
     */
    static int readEntry(byte[] script, int bodyPos) {
        int pos = bodyPos + 10;
        for (int i = script[bodyPos + 9] & 0xFF; i > 0; i--) {
            pos += 1 + opcodeLength(script[pos] & 0xFF);
        }
        return pos - bodyPos;
    }


    /**
     * Body length of a level-file record with this tag, after its header; for tag 234 the fixed
     * part before its commands. The bike's record, 232, has no body.
     */
    static int opcodeCost(int tag) {
        switch (tag) {
            case 236:
                return 2;
            case 230:
            case 238:
                return 3;
            case 209:
            case 210:
                return 4;
            case 241:
                return 5;
            case 203:
            case 225:
            case 234:
            case 237:
            case 239:
                return 10;
            case 207:
                return 11;
            case 201:
            case 202:
                return 12;
            case 204:
            case 235:
                return 14;
            case 205:
            case 240:
                return 17;
            case 233:
                return 18;
            case 228:
                return 42;
            default:
                return 0;
        }
    }


    /**
     * Builds a level from a packed script. It spawns the fixed actors, then one actor per record,
     * then sets the view bounds and completion flags. An exception from a single spawn is printed
     * and the next record is still read. Any other exception, such as a truncated script, stops
     * parsing, but the bounds and flags below are still set. An empty script spawns only the fixed
     * actors.
     */
    private static void parseScript(byte[] script) {
        try {
            int[] values = new int[5];
            rightPanel = GameConfig.spawnActor(13, values);
            flags[3] = 1;
            GameConfig.spawnActor(20, values);
            GameConfig.spawnActor(21, values);
            // Actors 22 and 23 use the same thresholds as the bounds step below: any entries, and
            // more than two entries.
            if (LevelData.stageLimits[GameEngine.currentLevel].length > 0) {
                GameConfig.spawnActor(22, values);
            }
            if (LevelData.stageLimits[GameEngine.currentLevel].length > 2) {
                GameConfig.spawnActor(23, values);
            }
            int pos = 0;
            while (pos < script.length) {
                // The byte is masked to unsigned because every handled opcode is above 127 and
                // would otherwise read as negative.
                int opcode = script[pos] & 0xFF;
                // Record 234 has a variable tail, so its size is the body length readEntry measures
                // from offset 7. Every other opcode has a fixed size.
                int size = opcode == 234 ? GameEngine.readEntry(script, pos + 7) : GameEngine.opcodeCost(opcode);
                // Opcode fields start at icon[4]. The four lower slots receive the entry header
                // from readEntry, and icon[1] is read back for 207.
                int[] icon = new int[size + 4];
                switch (opcode) {
                    case 232: {
                        // The body of 232 is not decoded. Its opcodeCost bytes are skipped.
                        pos = GameEngine.readEntry(script, pos, icon) + GameEngine.opcodeCost(opcode);
                        break;
                    }
                    // Unknown opcodes are skipped as 7 plus opcodeCost bytes, and that must equal
                    // the record length or every later record is misread. The spawn below still
                    // runs for them, with the fields left at zero.
                    default: {
                        pos += 7 + GameEngine.opcodeCost(opcode);
                        break;
                    }
                    case 210: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[5] = GameEngine.readShort(script, pos);
                        pos += 2;
                        break;
                    }
                    case 209: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[5] = GameEngine.readShort(script, pos);
                        pos += 2;
                        break;
                    }
                    case 207: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[6] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[7] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[8] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[9] = script[pos] & 0xFF;
                        ++pos;
                        icon[10] = script[pos] & 0xFF;
                        ++pos;
                        // If several 207 records carry flag 1, the last one sets the focus.
                        if (icon[10] == 1) {
                            GameConfig.currentActorId = icon[1];
                            GameConfig.currentStageId = icon[1];
                        }
                        break;
                    }
                    case 205: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = script[pos] & 0xFF;
                        ++pos;
                        icon[6] = script[pos] & 0xFF;
                        ++pos;
                        icon[7] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[8] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[9] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[10] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[11] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[12] = GameEngine.readShort(script, pos);
                        pos += 2;
                        // The value is shifted left 8 bits and then divided by 20. For example, 40
                        // gives 40*256/20 = 512, which is 2 << 8.
                        icon[13] = (GameEngine.readShort(script, pos) << 8) / 20;
                        pos += 2;
                        break;
                    }
                    case 204: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[6] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[7] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[8] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[9] = script[pos] & 0xFF;
                        ++pos;
                        icon[10] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[11] = GameEngine.readShort(script, pos);
                        pos += 2;
                        break;
                    }
                    case 203: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[6] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[7] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[8] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[9] = script[pos] & 0xFF;
                        ++pos;
                        break;
                    }
                    case 225: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[6] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[7] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[8] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[9] = script[pos] & 0xFF;
                        ++pos;
                        break;
                    }
                    case 202: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[6] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[7] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[8] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[9] = script[pos] & 0xFF;
                        ++pos;
                        // The value is scaled by 1000, so 3 is stored as 3000.
                        icon[10] = GameEngine.readShort(script, pos) * 1000;
                        pos += 2;
                        break;
                    }
                    case 201: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        // Unlike the other cases, 201 keeps these two bytes signed, so 0xFF is
                        // stored as -1, not 255.
                        icon[4] = script[pos];
                        ++pos;
                        icon[5] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[6] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[7] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[8] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[9] = script[pos];
                        ++pos;
                        icon[10] = GameEngine.readShort(script, pos);
                        pos += 2;
                        break;
                    }
                    case 239: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = script[pos] & 0xFF;
                        ++pos;
                        icon[6] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[7] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[8] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[9] = GameEngine.readShort(script, pos);
                        pos += 2;
                        break;
                    }
                    case 230: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        // The first byte goes to icon[6], not icon[4]. Byte order and slot order
                        // differ here.
                        icon[6] = script[pos] & 0xFF;
                        ++pos;
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = script[pos] & 0xFF;
                        ++pos;
                        break;
                    }
                    case 237: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = script[pos] & 0xFF;
                        ++pos;
                        icon[6] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[7] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[8] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[9] = GameEngine.readShort(script, pos);
                        pos += 2;
                        break;
                    }
                    case 236: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = GameEngine.readShort(script, pos);
                        pos += 2;
                        break;
                    }
                    case 235: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = script[pos] & 0xFF;
                        ++pos;
                        icon[6] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[7] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[8] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[9] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[10] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[11] = GameEngine.readShort(script, pos);
                        pos += 2;
                        break;
                    }
                    case 234: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[5] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[6] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[7] = script[pos] & 0xFF;
                        ++pos;
                        icon[8] = script[pos] & 0xFF;
                        ++pos;
                        icon[9] = script[pos] & 0xFF;
                        ++pos;
                        icon[10] = script[pos] & 0xFF;
                        ++pos;
                        // icon[10] sub-entries follow, each an opcode byte and its argument bytes, packed after index 10
                        int slot = 1;
                        // The icon array sized from the offset-7 value must hold all these bytes.
                        // Otherwise the index exception ends parsing of the rest of the script.
                        for (int i = 0; i < icon[10]; ++i) {
                            int subOpcode;
                            icon[slot + 10] = subOpcode = script[pos] & 0xFF;
                            ++pos;
                            ++slot;
                            for (int j = 0; j < GameEngine.opcodeLength(subOpcode); ++j) {
                                icon[slot + 10] = script[pos] & 0xFF;
                                ++pos;
                                ++slot;
                            }
                        }
                        break;
                    }
                    case 233: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = script[pos] & 0xFF;
                        ++pos;
                        icon[6] = script[pos] & 0xFF;
                        ++pos;
                        icon[7] = script[pos] & 0xFF;
                        ++pos;
                        icon[8] = script[pos] & 0xFF;
                        ++pos;
                        icon[9] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[10] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[11] = script[pos] & 0xFF;
                        ++pos;
                        icon[12] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[13] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[14] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[15] = GameEngine.readShort(script, pos) * 1000;
                        pos += 2;
                        break;
                    }
                    case 241: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = script[pos] & 0xFF;
                        ++pos;
                        icon[6] = script[pos] & 0xFF;
                        ++pos;
                        icon[7] = GameEngine.readShort(script, pos);
                        pos += 2;
                        break;
                    }
                    case 238: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = script[pos] & 0xFF;
                        ++pos;
                        icon[6] = script[pos] & 0xFF;
                        ++pos;
                        break;
                    }
                    // This is the last label, so it ends without a break. A label added after it
                    // would be entered by fall-through.
                    case 240: {
                        pos = GameEngine.readEntry(script, pos, icon);
                        icon[4] = script[pos] & 0xFF;
                        ++pos;
                        icon[5] = script[pos] & 0xFF;
                        ++pos;
                        icon[6] = script[pos] & 0xFF;
                        ++pos;
                        icon[7] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[8] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[9] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[10] = GameEngine.readShort(script, pos);
                        pos += 2;
                        icon[11] = GameEngine.readShort(script, pos) * 1000;
                        pos += 2;
                        icon[12] = GameEngine.readShort(script, pos) * 1000;
                        pos += 2;
                        icon[13] = script[pos] & 0xFF;
                        ++pos;
                        icon[14] = script[pos] & 0xFF;
                        ++pos;
                    }
                }
                // Only the spawn is guarded here, so one failing actor does not stop the loop.
                try {
                    if (opcode == 232) {
                        // player keeps the last 232 actor. The continue skips the generic
                        // spawn so that the record is not spawned twice.
                        player = GameConfig.spawnActor(232, icon);
                        continue;
                    }
                    GameConfig.spawnActor(opcode, icon);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        GameConfig.broadcastZero(1);
        int limitX = GameEngine2.getXLimit(1);
        int targetX = GameEngine2.getXLimit(3);
        int limitY = GameEngine2.getYLimit(1);
        int targetY = GameEngine2.getYLimit(3);
        // Each stageLimits row must have 0, 2 or at least 4 entries. A non-empty row reads [0] and
        // [1], a row longer than 2 reads [2] and [3], and this code is outside both try blocks.
        if (LevelData.stageLimits[GameEngine.currentLevel].length != 0) {
            // Each limit is the larger of the base limit and the stage offset plus its own extra.
            // For example, a base of 100 with 50 + 70 gives 120.
            limitX = limitX > LevelData.stageLimits[GameEngine.currentLevel][0] + GameEngine2.getXLimit(4) ? limitX : LevelData.stageLimits[GameEngine.currentLevel][0] + GameEngine2.getXLimit(4);
            limitY = limitY > LevelData.stageLimits[GameEngine.currentLevel][1] + GameEngine2.getYLimit(4) ? limitY : LevelData.stageLimits[GameEngine.currentLevel][1] + GameEngine2.getYLimit(4);
            if (LevelData.stageLimits[GameEngine.currentLevel].length > 2) {
                limitX = limitX > LevelData.stageLimits[GameEngine.currentLevel][2] + GameEngine2.getXLimit(5) ? limitX : LevelData.stageLimits[GameEngine.currentLevel][2] + GameEngine2.getXLimit(5);
                limitY = limitY > LevelData.stageLimits[GameEngine.currentLevel][3] + GameEngine2.getYLimit(5) ? limitY : LevelData.stageLimits[GameEngine.currentLevel][3] + GameEngine2.getYLimit(5);
            }
        }
        // stageTargets follows the same 0, 2 or 4+ entry rule and the same max logic, using extras
        // 6 and 7.
        if (LevelData.stageTargets[GameEngine.currentLevel].length != 0) {
            targetX = targetX > LevelData.stageTargets[GameEngine.currentLevel][0] + GameEngine2.getXLimit(6) ? targetX : LevelData.stageTargets[GameEngine.currentLevel][0] + GameEngine2.getXLimit(6);
            targetY = targetY > LevelData.stageTargets[GameEngine.currentLevel][1] + GameEngine2.getYLimit(6) ? targetY : LevelData.stageTargets[GameEngine.currentLevel][1] + GameEngine2.getYLimit(6);
            if (LevelData.stageTargets[GameEngine.currentLevel].length > 2) {
                targetX = targetX > LevelData.stageTargets[GameEngine.currentLevel][2] + GameEngine2.getXLimit(7) ? targetX : LevelData.stageTargets[GameEngine.currentLevel][2] + GameEngine2.getXLimit(7);
                targetY = targetY > LevelData.stageTargets[GameEngine.currentLevel][3] + GameEngine2.getYLimit(7) ? targetY : LevelData.stageTargets[GameEngine.currentLevel][3] + GameEngine2.getYLimit(7);
            }
        }
        // The view extent is the smaller of target and limit. For example, targetX 90 and limitX
        // 120 give worldWidth 90.
        worldWidth = targetX < limitX ? targetX : limitX;
        worldHeight = targetY < limitY ? targetY : limitY;
        // These flags are reset on every parse so that no state from the previous level carries
        // over.
        hasCompleted = false;
        forceRedraw = false;
        exitRequested = false;
        // Any value other than -1 in slot 18 of the level's record marks the level completed,
        // unless disabled is set.
        if (!disabled && levelRecords[GameEngine.currentLevel][18] != -1) {
            hasCompleted = true;
        }
        // Input is unlocked only after the actors, bounds and flags are in place.
        GameConfig.inputLocked = false;
    }


    /**
     * Draws a centred banner box whose height grows with step.
     */
    private static void drawResultBox(int step, int centerY, int height) {
        // step runs from 0 to 4. With height 68, step 2 gives a 34 px box centred on centerY.
        int boxH = step * height / 4;
        int ty = centerY - (boxH >> 1);
        int by = ty + boxH;
        setClipArea(0, ty, 240, by - ty);
        drawAnimatedSprite(62, 0, 0L, 120, centerY, 0);
        drawAnimatedSprite(75 + baseIndex, 2, frameCounter, 0, by, 0);
        clearScreen();
        graphics.setColor(14671839);
        // The light lines sit on the box edges and the black lines lie one pixel outside them.
        drawLineOnScreen(0, ty, 240, ty);
        drawLineOnScreen(0, by, 240, by);
        graphics.setColor(0);
        drawLineOnScreen(0, ty - 1, 240, ty - 1);
        drawLineOnScreen(0, by + 1, 240, by + 1);
    }


    /**
     * Draws the hint box: its four lines are revealed letter by letter, by percentage.
     */
    private static void drawHintScreen(int percent, int aVal, int bVal) {
        if (difficultyChanged) {
            difficultyChanged = false;
            // eventTable holds pairs, and only the even entries are compared with eventKey.
            for (int i = 0; i < eventTable.length; i += 2) {
                if (eventTable[i] == eventKey) {
                    startStage(eventKey);
                    return;
                }
            }
        }
        if (isTimerUp) {
            drawResultBox(anim, 106, 68);
            return;
        }
        drawResultBox(4, 106, 68);
        drawAnimatedSprite(62, 1, frameCounter, 234, 134, 0);
        // This centres the font in a 14 px row. A 10 px font gives yOff 2 and an extra line gap of
        // 4.
        int yOff = (14 - fonts[0].getHeight()) / 2;
        int gapY = yOff << 1;
        setFontColor(0, 1);
        if (percent != 0) {
            String[] lines = lineBuf;
            int startY = yOff + 76;
            int total = 0;
            for (int i = 0; i < 4; i++) total += lines[i].length();
            int lineH = fonts[0].getHeight();
            if (gapY == -1) {
                gapY = fonts[0].getHeight();
            }
            // percent is a share of all four lines. At 50 with 80 characters in total, 40
            // characters are shown.
            int maxChars = percent * total / 100;
            int count = 0;
            for (int i = 0; i < 4; i++) {
                String line = lines[i];
                fonts[0].measure(line);
                if (count + line.length() > maxChars) {
                    int end = maxChars - count;
                    String sub = line.substring(0, end);
                    // A cut never ends on an escape character.
                    if (sub.length() > 0 && sub.charAt(sub.length() - 1) == '\\') sub = line.substring(0, end + 1);
                    line = sub;
                }
                fonts[0].drawText(graphics, line, 70, startY + i * (lineH + gapY), 20);
                count += line.length();
                if (count >= maxChars) break;
            }
        }
        drawAnimatedSprite(75 + baseIndex, 2, frameCounter, 0, 139, 0);
    }


    private static void updateHintTimer() {
      // hasBestScore keeps the hintOpen value from before this update.
      hasBestScore = hintOpen;
      if (hintIndex == 0 || totalSteps <= 0) { hintOpen = false; return; }
      if (isTimerUp) { if (++anim < 4) return; anim = 4; isTimerUp = false; return; }

      if ((isKeyPressed(5) || (debugLevel != -1 && (isKeyPressed(debugLevel) || isKeyDown(debugLevel))))) {
        playSfx(11);
        // The first press completes the current reveal. The next press loads more lines while
        // inputRepeat < hintIndex, and after that the hint closes.
        if (charIndex < totalSteps) { charIndex = totalSteps; }
        else if (inputRepeat < hintIndex) { prepareLines(); }
        else if (debugLevel == -1) { hintOpen = false; paused2 = false; }
        else if (isKeyPressed(debugLevel) || isKeyDown(debugLevel)) { hintOpen = false; paused2 = false; }
      }

      // The reveal advances 4 characters per frame and stops at totalSteps.
      charIndex += 4;
      if (charIndex > totalSteps) charIndex = totalSteps;
    }


    /**
     * Loads a screen layout from its binary data.
     */
    private static void loadScreenLayout(int resId, int layerIndex) {
        Vector layoutData = new Vector(10);
        // The stream is a sequence of records, each with 4 shorts of header, a byte count n, and
        // then n shorts. frameBuffer must hold 4+n entries.
        GameUtil.setBuffer(readBlock(resId));

        while (!GameUtil.isEnd()) {
            for (int i = 0; i < 4; i++) {
                frameBuffer[i] = (short) GameUtil.readShortLittleEndian();
            }

            int itemCount = GameUtil.readByte();

            for (int i = 0; i < itemCount; i++) {
                frameBuffer[i + 4] = (short) GameUtil.readShortLittleEndian();
            }

            // Each record is stored trimmed to its own length, because frameBuffer is reused for
            // the next one.
            short[] tempBuf = GameUtil.resizeShortArray(frameBuffer, 4 + itemCount);
            layoutData.addElement(tempBuf);
        }

        short[][] layoutArray = new short[layoutData.size()][];
        layoutData.copyInto(layoutArray);
        screenLayouts[layerIndex] = layoutArray;

        layoutData.removeAllElements();
        GameUtil.setBuffer(null);
    }


    /**
     * Copies a layout record into frameBuffer.
     */
    private static void copyRecord(int layerIndex, int itemIndex) {
        GameUtil.copyShortArray(screenLayouts[layerIndex][itemIndex], frameBuffer);
    }


    /**
     * Draws a layout record unless it is hidden; returns false when it is hidden.
     */
    private static boolean drawRecordIfVisible(int layerIndex, int itemIndex) {
        short[] record = screenLayouts[layerIndex][itemIndex];
        // Slot [4] is the visibility flag, and 0 hides the record.
        if (record[4] == 0) {
            return false;
        }
        runRecord(record);
        return true;
    }


    /**
     * Draws one layout record, which may be a modified copy.
     */
    private static void runRecord(short[] data) {
        // Layout records share one shape: [0] is the type, [2] and [3] the x and y, [4] a
        // visibility flag, and [5] onward depend on the type. The loop runs again only when a case
        // swaps in a new record and leaves looping true, as case 19 does.
        boolean looping = true;
        while (looping) {
            int baseX = data[2];
            int baseY = data[3];
            short type = data[0];

            switch (type) {
                case 1: {
                    int outX = baseX;
                    int outY = baseY;
                    short width = data[5];
                    short height = data[6];
                    // Each of data[7..10] must be in 0..255. They are shorts, so a larger or
                    // negative value would spill into the neighbouring channel when shifted and
                    // ORed.
                    int alpha = data[7] << 24 | data[8] << 16 | data[9] << 8 | data[10];
                    // Graphics.setColor(int) uses only the low 24 bits, so the alpha byte matters
                    // only on the drawSpriteFrame path.
                    if (data[11] == 0) {
                        graphics.setColor(alpha);
                        fillRect(graphics, outX, outY, width, height);
                    } else {
                        drawSpriteFrame(graphics, outX, outY, width, height, alpha);
                    }
                    looping = false;
                    break;
                }

                case 2:
                    setClipArea(baseX, baseY, data[5], data[6]);
                    looping = false;
                    break;

                case 3:
                    clearScreen();
                    looping = false;
                    break;

                case 4: {
                    int width = data[5];
                    int height = data[6];
                    int bandSize = data[8];
                    int startA = data[9];
                    int startR = data[10];
                    int startG = data[11];
                    int startB = data[12];
                    int endA = data[13];
                    int endR = data[14];
                    int endG = data[15];
                    int endB = data[16];
                    int spanA = endA - startA;
                    int spanR = endR - startR;
                    int spanG = endG - startG;
                    int spanB = endB - startB;
                    // Gradient fill: 0 is horizontal, 1 vertical.
                    switch (data[7]) {
                        case 0:
                            // The band size data[8] must be at least 1. For a width of 100 and a
                            // band of 10, steps is 9, so nine bands cover x+0..x+89. The last call
                            // then fills x+90..x+99 with the exact end colour, because i/steps
                            // never reaches 1.
                            int steps = (width - 1) / bandSize;
                            int px = baseX;
                            int endPos = baseX + width;
                            for (int i = 0; i < steps; i++) {
                                // Each channel moves linearly from its start value toward its end
                                // value. With startA=0, endA=255, 9 steps, band 4 gets 0+255*4/9 =
                                // 113.
                                int color = (startA + spanA * i / steps) << 24
                                    | (startR + spanR * i / steps) << 16
                                    | (startG + spanG * i / steps) << 8
                                    | (startB + spanB * i / steps);
                                drawSpriteFrame(graphics, baseX, baseY, bandSize, height, color);
                                px += bandSize;
                                baseX += bandSize;
                            }
                            // px has advanced with baseX, so the remaining width is endPos - px.
                            // This covers the division remainder plus one band.
                            drawSpriteFrame(graphics, px, baseY, endPos - px, height, endA << 24 | endR << 16 | endG << 8 | endB);
                            looping = false;
                            break;
                        case 1:
                            // This is the vertical form of the gradient. Height replaces width and
                            // baseY advances instead of baseX.
                            steps = (height - 1) / bandSize;
                            px = baseY;
                            endPos = baseY + height;
                            for (int i = 0; i < steps; i++) {
                                int color = (startA + spanA * i / steps) << 24
                                    | (startR + spanR * i / steps) << 16
                                    | (startG + spanG * i / steps) << 8
                                    | (startB + spanB * i / steps);
                                drawSpriteFrame(graphics, baseX, baseY, width, bandSize, color);
                                px += bandSize;
                                baseY += bandSize;
                            }
                            drawSpriteFrame(graphics, baseX, px, width, endPos - px, endA << 24 | endR << 16 | endG << 8 | endB);
                            looping = false;
                    }
                    looping = false;
                    break;
                }

                case 5:
                    if (data[8] >= 0) {
                        drawIfBlockLoaded(data[7], data[8], baseX, baseY, data[5], data[6], data[9], data[10]);
                    }
                    looping = false;
                    break;

                case 6: {
                    if (data[5] < 0 || data[7] < 0) { looping = false; break; }
                    int spriteId = data[5];
                    // A missing sprite ends the whole record without drawing.
                    if (sprites == null || sprites[spriteId] == null) return;
                    long timeValue = data[8];
                    // A negative time value makes the animation follow the global animTick.
                    if (timeValue < 0L) {
                        timeValue = animTick;
                    }
                    sprites[spriteId].selectPalette(data[6]);
                    drawAnimatedSprite(spriteId, data[7], timeValue, baseX, baseY, data[9]);
                    looping = false;
                    break;
                }

                case 7: {
                    int width = data[5];
                    int leftTextId = data[8];
                    int rightTextId = data[10];
                    int centerTextId = data[12];
                    int displayY = baseY + data[6];
                    if (leftTextId >= 0) {
                        short combo = data[7];
                        // The low four bits choose the font. The remaining bits become the colour
                        // argument, and the same split is used for all three columns.
                        int font = combo & 0xF;
                        int color = combo >> 4;
                        setFontColor(color, font);
                        // 36, 40 and 33 are LEFT|BOTTOM, RIGHT|BOTTOM and HCENTER|BOTTOM. The
                        // three columns sit at the left edge, the right edge (baseX+width)
                        // and the midpoint.
                        drawTextById(color, leftTextId, baseX, displayY, 36);
                    }
                    if (rightTextId >= 0) {
                        short combo = data[9];
                        int font = combo & 0xF;
                        int color = combo >> 4;
                        setFontColor(color, font);
                        drawTextById(color, rightTextId, baseX + width, displayY, 40);
                    }
                    if (centerTextId >= 0) {
                        short combo = data[11];
                        int font = combo & 0xF;
                        int color = combo >> 4;
                        setFontColor(color, font);
                        drawTextById(color, centerTextId, baseX + width / 2, displayY, 33);
                    }
                    looping = false;
                    break;
                }

                case 9:
                    drawRecordText(data[7], GameUtil.formatNumber(balance), baseX, baseY, data[5], data[6], data[8], 0);
                    looping = false;
                    break;

                case 10:
                    drawRecordText(data[7], GameUtil.formatInt(starTotal), baseX, baseY, data[5], data[6], data[8], 0);
                    looping = false;
                    break;

                case 11:
                    int strId = 1066 + selectedBike;
                    if (screenState == 9) {
                        strId = 1066 + menuIndex;
                    }
                    drawIfBlockLoaded(data[7], strId, baseX, baseY, data[5], data[6], data[8], 0);
                    looping = false;
                    break;

                case 12:
                    if (screenState == 9) {
                        drawBodyParts(baseX, baseY, menuIndex);
                    } else {
                        drawBodyParts(baseX, baseY, selectedBike);
                    }
                    looping = false;
                    break;

                case 13:
                    // The record is copied into the shared frameBuffer before it is retyped. This
                    // leaves the loaded layout untouched, but frameBuffer must not be relied on
                    // across this call.
                    GameUtil.copyShortArray(data, frameBuffer);
                    frameBuffer[0] = 6;
                    frameBuffer[5] = (short)(75 + baseIndex);
                    runRecord(frameBuffer);
                    looping = false;
                    break;

                case 15: {
                    GameUtil.copyShortArray(data, frameBuffer);
                    frameBuffer[0] = 6;
                    frameBuffer[5] = (short)(81 + currentSlot);
                    runRecord(frameBuffer);
                    looping = false;
                    break;
                }

                case 16: {
                    GameUtil.copyShortArray(data, frameBuffer);
                    frameBuffer[0] = 5;
                    // difficulty is 1-based, so difficulty 1 maps to string 1043.
                    frameBuffer[8] = (short)(1043 + playMode - 1);
                    runRecord(frameBuffer);
                    looping = false;
                    break;
                }

                case 17: {
                    GameUtil.copyShortArray(data, frameBuffer);
                    frameBuffer[0] = 5;
                    frameBuffer[8] = (short)(1029 + playMode - 1);
                    runRecord(frameBuffer);
                    looping = false;
                    break;
                }

                case 18:
                    short nameFlag = data[9];
                    String displayName = (nameFlag == 0) ? currentName : itemNames[nameFlag];
                    drawRecordText(data[7], displayName, baseX, baseY, data[5], data[6], data[8], 0);
                    looping = false;
                    break;

                case 19:
                    // Blinking: drawn as a text record in the first 5 of every 10 frames.
                    if (animTick % 10 < 5) {
                        GameUtil.copyShortArray(data, frameBuffer);
                        frameBuffer[0] = 5;
                        data = frameBuffer;
                    } else {
                        looping = false;
                    }
                    break;

                default:
                    looping = false;
                    break;
            }
        }
    }


    /**
     * Draws the text only when its string block is loaded.
     */
    private static void drawIfBlockLoaded(int fontId, int resId, int x, int y, int maxW, int maxH, int anchor, int wrapMode) {
        // String ids are grouped 1024 per block, so id 1066 needs block 1 to be loaded.
        if (!isBlockLoaded(resId >> 10)) return;
        drawRecordText(fontId, getBlockString(resId), x, y, maxW, maxH, anchor, wrapMode);
    }


    /**
     * Draws a text in a font and box.
     */
    private static void drawRecordText(int font, String text, int x, int y, int maxW, int maxH, int anchor, int wrapMode) {
        // The high bits of font select the fonts slot. The low four bits are passed as the second
        // argument of setFontColor.
        if (fonts == null || fonts[font >> 4] == null || text == null) return;
        int ax = 0, ay = 0;
        // Bits 1 and 8 are HCENTER and RIGHT, and 2 and 32 are VCENTER and BOTTOM. The anchor
        // point is moved into the box, so a centred anchor in a 100-wide box adds 50 to x.
        if ((anchor & 9) == 1) ax += maxW / 2;
        else if ((anchor & 9) == 8) ax += maxW;
        if ((anchor & 0x22) == 2) ay += maxH / 2;
        else if ((anchor & 0x22) == 32) ay += maxH;

        setFontColor(font >> 4, font & 15);
        if (wrapMode == 0) {
            drawTextBlock(font >> 4, text, x + ax, y + ay, anchor);
        } else {
            drawTextLayer(font >> 4, text, x + ax, y + ay, maxW, anchor);
        }
    }


    /**
     * Draws a text with the font and box of a text record.
     */
    private static void drawTextRecord(String text, short[] data) {
        drawRecordText(data[7], text, data[2], data[3], data[5], data[6], data[9], data[10]);
    }


    /**
     * Draws a list layout with every item enabled.
     */
    private static void drawSequence(short[] dataArray, int startIndex, int selectedIndex,
            int layer, int containerRec,
            int selectedBgRec, int selectedItemRec, int bgRec, int itemRec,
            int moreBeforeRec, int moreAfterRec, int cursorRec,
            int cursorShift) {
        drawSequenceFull(dataArray, null, startIndex, selectedIndex, layer, containerRec,
            selectedBgRec, selectedItemRec, bgRec, itemRec, moreBeforeRec, moreAfterRec, cursorRec, cursorShift);
    }


    /**
     * Draws a list layout; with itemEnabled null every item is drawn as enabled.
     */
    private static void drawSequenceFull(short[] dataArray, boolean[] itemEnabled,
            int startIndex, int selectedIndex, int layer, int containerRec,
            int selectedBgRec, int selectedItemRec, int bgRec, int itemRec,
            int moreBeforeRec, int moreAfterRec, int cursorRec,
            int cursorShift) {
        short[][] layerData = screenLayouts[layer];
        short[] container = layerData[containerRec];
        short w = container[5];
        short h = container[6];
        short slots = container[7];
        int spanX = container[8];
        int spanY = container[9];
        short anchor = container[10];
        int alignX = anchor & 9;
        int alignY = anchor & 0x22;
        // The XOR is negative when the signs differ. spanX is made to share the sign of w so that
        // travel runs in the same direction as the container.
        if ((w ^ spanX) < 0) {
            spanX = -spanX;
        }
        if ((h ^ spanY) < 0) {
            spanY = -spanY;
        }
        int travelX = w - spanX;
        int travelY = h - spanY;
        int offX = 0;
        int offY = 0;
        // slots must be at least 2. For w=200, spanX=40 and 5 slots, travelX is 160 and each item
        // is 40 apart.
        int stepX = travelX / (slots - 1);
        int stepY = travelY / (slots - 1);
        // With fewer items than slots, the whole group shifts by the alignment.
        if (dataArray.length < slots) {
            if (alignX == 1) {
                // With 3 items in that 5-slot row, centring gives offX=(160-2*40)/2=40, which
                // places the group in the middle.
                offX = (travelX - (dataArray.length - 1) * stepX) / 2;
            } else if (alignX == 8 && travelX > 0 || alignX == 4 && travelX < 0) {
                offX = travelX - (dataArray.length - 1) * stepX;
            }
            if (alignY == 2) {
                offY = (travelY - (dataArray.length - 1) * stepY) / 2;
            } else if (alignY == 32 && travelY > 0 || alignY == 16 && travelY < 0) {
                offY = travelY - (dataArray.length - 1) * stepY;
            }
        }
        int i = startIndex;
        int c = 0;
        while (c < slots && i < dataArray.length) {
            short[] background = null;
            // Each record is copied into frameBuffer first, so shifting x and y by the slot offset
            // never moves the stored layout.
            if (i == selectedIndex && selectedBgRec >= 0) {
                background = layerData[selectedBgRec];
                copyRecord(layer, selectedBgRec);
            } else if (i != selectedIndex && bgRec >= 0) {
                background = layerData[bgRec];
                copyRecord(layer, bgRec);
            }
            if (background != null) {
                frameBuffer[2] += offX;
                frameBuffer[3] += offY;
                runRecord(frameBuffer);
            }
            short[] item = null;
            if (i == selectedIndex && selectedItemRec >= 0) {
                item = layerData[selectedItemRec];
                copyRecord(layer, selectedItemRec);
            } else if (i != selectedIndex && itemRec >= 0) {
                item = layerData[itemRec];
                copyRecord(layer, itemRec);
            }
            if (item != null) {
                frameBuffer[2] += offX;
                frameBuffer[3] += offY;
                frameBuffer[8] = dataArray[i];
                // In layer 11, ids 12 and 129 always get style 34. This overrides the disabled
                // style 17.
                if (layer == 11 && (dataArray[i] == 12 || dataArray[i] == 129)) {
                    frameBuffer[7] = 34;
                } else if (itemEnabled != null && !itemEnabled[i]) {
                    frameBuffer[7] = 17;
                }
                runRecord(frameBuffer);
                if (markerVisible && layer == 11 && dataArray[i] == 12) {
                    copyRecord(layer, 13);
                    frameBuffer[2] += offX;
                    frameBuffer[3] += offY;
                    frameBuffer[2] += Sprite.getLastWidth() / 2;
                    runRecord(frameBuffer);
                }
                if (layer == 11 && dataArray[i] == 11) {
                    // Item 11 in layer 11 shows colCount through record 10 when selected and
                    // record 11 otherwise.
                    copyRecord(layer, i == selectedIndex ? 10 : 11);
                    frameBuffer[2] += offX;
                    frameBuffer[3] += offY;
                    setTemplateArg(0, String.valueOf(colCount));
                    runRecord(frameBuffer);
                }
            }
            if (i == selectedIndex && cursorRec >= 0) {
                copyRecord(layer, cursorRec);
                frameBuffer[2] += offX;
                frameBuffer[3] += offY;
                if (item != null && cursorShift != 0 && item[0] == 5) {
                    int markerW = Sprite.getLastWidth();
                    // Bits 1, 4 and 8 are HCENTER, LEFT and RIGHT. The cursor is moved by half or
                    // a whole marker width, depending on how the text is anchored.
                    int itemAlign = item[9] & 0xd;
                    if (cursorShift == 4) {
                        if (itemAlign == 1) {
                            frameBuffer[2] -= markerW / 2;
                        } else if (itemAlign == 8) {
                            frameBuffer[2] -= markerW;
                        }
                    } else if (cursorShift == 8) {
                        if (itemAlign == 1) {
                            frameBuffer[2] += markerW / 2;
                        } else if (itemAlign == 4) {
                            frameBuffer[2] += markerW;
                        }
                    }
                }
                runRecord(frameBuffer);
            }
            i++;
            c++;
            offX += stepX;
            offY += stepY;
        }
        // With more items than slots, the scroll markers are drawn.
        if (dataArray.length > slots) {
            if (moreBeforeRec >= 0) {
                runRecord(screenLayouts[layer][moreBeforeRec]);
            }
            if (moreAfterRec >= 0) {
                runRecord(screenLayouts[layer][moreAfterRec]);
            }
        }
    }


    /**
     * Centres the camera on a point, as it centres on the rider.
     */
    public static void centerCameraOn(int x, int y) {
        setTargetWithMode(x - 120, y - 190, -1, 0);
    }


    /**
     * Fixes the camera at a position.
     */
    private static void setCameraTarget(int x, int y) {
        flags[0] = x;
        flags[1] = y;
        flags[3] = 0;
    }


    /**
     * Fixes the camera at a position, with extra parameters.
     */
    private static void setTargetWithMode(int x, int y, int extra, int unused) {
        flags[0] = x;
        flags[1] = y;
        flags[2] = extra;
        flags[3] = 0;
    }


    /**
     * Puts the camera back to following the bike.
     */
    private static void followPlayer(int mode) {
        flags[3] = 1;
    }


    public static void updateCamera() {
        // The camera moves by its mode.
        switch (flags[3]) {
            case 0:
                cameraX = flags[0];
                cameraY = flags[1];
                cameraVelX = 0;
                cameraVelY = 0;
                break;

            case 1:
                if (player != null && !GameConfig.crashed && screenState != 41) {
                    int velX = GameConfig.getVelocityX();
                    int velY = GameConfig.getVelocityY();
                    // Bike velocity is scaled into 8.8 fixed point. The cap of 17920 is 70 px on
                    // x and 12800 is 50 px on y, so the camera leads by at most that much.
                    int leadX = Math.abs(velX * 70 / 7);
                    int leadY = Math.abs(velY * 50 / 7);
                    if (leadX > 17920) leadX = 17920;
                    if (leadY > 12800) leadY = 12800;
                    // Motion within ±256 counts as stopped, and the lead drifts back to 0.
                    if (velX < -256) leadX = -leadX;
                    else if (velX > 256) leadX = leadX;
                    else leadX = 0;
                    if (velY < -256) leadY = -leadY;
                    else if (velY > 256) leadY = leadY;
                    else leadY = 0;
                    int gapX = leadX - cameraVelX;
                    // The lead changes only when a third (x) or a fifth (y) of the gap is at least
                    // 256. The step is capped at 512 per frame, which keeps the camera from
                    // snapping.
                    int stepX = Math.abs(gapX) / 3;
                    if (stepX > 512) stepX = 512;
                    if (stepX >= 256) {
                        cameraVelX = GameUtil.approach(cameraVelX, stepX, leadX);
                    }
                    int gapY = leadY - cameraVelY;
                    int stepY = Math.abs(gapY) / 5;
                    if (stepY > 512) stepY = 512;
                    if (stepY >= 256) {
                        cameraVelY = GameUtil.approach(cameraVelY, stepY, leadY);
                    }
                    // Subtracting 120 and 190 puts the followed point at the horizontal centre of
                    // the 240×320 view, 190 px from the top. centerCameraOn uses the same offsets.
                    cameraX = (GameConfig.camX >> 8) - 120 + (cameraVelX >> 8);
                    cameraY = (GameConfig.camY >> 8) - 190 + (cameraVelY >> 8);
                    if (pressCount > 0) {
                        if (hasFocus) {
                            // This shake flips sign every frame and never counts down.
                            cameraY += (frameCounter % 2 == 1) ? focusLost : -focusLost;
                        } else {
                            // This shake decays linearly while alternating sign. With amplitude 5
                            // over 10 frames it gives 5, then 4 (5*9/10), and so on down to 0.
                            int val = (focusTime == 0) ? focusLost : focusLost * pressCount / focusTime;
                            if ((pressCount & 1) != 0) {
                                val = -val;
                            }
                            cameraY += val;
                            pressCount--;
                        }
                    }
                }
                break;

            default:
                break;
        }

        // The camera stays within the map.
        if (cameraX < levelRecords[currentLevel][20]) {
            cameraX = levelRecords[currentLevel][20];
        } else if (cameraX > worldWidth - 240 - levelRecords[currentLevel][21]) {
            cameraX = worldWidth - 240 - levelRecords[currentLevel][21];
        }

        if (cameraY < levelRecords[currentLevel][22]) {
            cameraY = levelRecords[currentLevel][22];
        } else if (cameraY > worldHeight - 320 - levelRecords[currentLevel][23]) {
            cameraY = worldHeight - 320 - levelRecords[currentLevel][23];
        }

        GameEngine2.setOrigin(1, cameraX, cameraY);
        GameEngine2.setOrigin(3, cameraX, cameraY);
    }


    /**
     * Starts a camera shake.
     */
    static void resetFocusShake(int duration, int intensity, boolean mode) {
        hasFocus = false;
        // This starts a decaying shake of 10 frames with a starting amplitude of 5 px. It is used
        // by the non-focus branch of updateCamera.
        pressCount = 10;
        focusLost = 5;
        focusTime = pressCount;
    }


    /**
     * Opens the confirm dialog with No (1027) as the default answer.
     */
    private static void openConfirm(int action, int textId) {
        openConfirm(action, textId, 1027);
    }


    private static void openConfirm(int action, int textId, int defaultAnswer) {
        confirmChoice = confirmDefault = GameUtil.indexOfShort(confirmAnswers, defaultAnswer);
        confirmAction = action;
        confirmTextId = textId;
        keyMap[screenState][1] |= 8;
    }


    /** Tile byte of a layer at tile coordinates; 255 is empty, and so is everything off the map. */
    static int getTileType(int layer, int tileX, int tileY) {
        return GameEngine2.tileAt(layer, tileX, tileY);
    }


    /** World size in pixels, as parseScript found it. */
    static int getWorldWidth() {
        return worldWidth;
    }


    static int getWorldHeight() {
        return worldHeight;
    }


    public static int computeRatio(int dx, int dy) {
        int angle = arcTangent(dx, dy);
        int cosVal = cosine(angle);
        int sinVal = sine(angle);
        // Dividing by whichever of cosine and sine is larger in magnitude keeps the divisor away
        // from zero near the axes.
        if (Math.abs(cosVal) >= Math.abs(sinVal)) {
            return (dy << 8) / cosVal;
        } else {
            return (dx << 8) / sinVal;
        }
    }


    protected final void startRunner() {
        // This runs only while lastKeyCode is negative. Setting it to 0 below makes later calls
        // return here, so only one game thread is started.
        if (lastKeyCode >= 0) {
            return;
        }
        screenWidth = 240;
        screenHeight = 320;

        bufferA = new byte[bufferSize];
        bufferB = new byte[bufferSize];

        // Seeds the random number generator.
        long seed = System.currentTimeMillis();
        // An existing generator is reseeded rather than replaced.
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }

        lastKeyCode = 0;
        // Starts the game thread.
        Thread gameThread = new Thread(this);
        gameThread.start();
    }


  public final void hideNotify()
  {
    try
    {
      GameEngine2.stopChannel(0);
    }
    catch (Exception e)
    {
    }
    // needsRepaint doubles as the hidden flag, so pause runs once even if hideNotify repeats.
    // Frames idle until showNotify clears it.
    if (!needsRepaint)
    {
      needsRepaint = true;
      stopSounds();
    }
  }


  public final void showNotify()
  {
    if (needsRepaint)
    {
      // All clocks restart at now, so the first frame after returning gets a delta near zero
      // rather than the hidden time.
      frameStart = (this.lastPaintTime = lastTickTime = System.currentTimeMillis());

      needsRepaint = false;
      updateScreen();
      if (!isStarted) {
        repaint();
      }
      // Keys changed while hidden are discarded so none stays stuck down.
      clearKeys();
    }

    if ((screenState != -1))
    {
      actionPending = true;
      if (isActive())
      {
        confirmChoice = confirmDefault;
      }

      fullscreen = true;
    }
  }


  public final void sizeChanged(int width, int height)
  {
    screenWidth = width;
    screenHeight = height;
  }


  private void updateScreen()
  {
    if (display == null)
    {
      return;
    }
    else
    {
      display.setCurrent(this);
      return;
    }
  }


  protected static final void stopLoop()
  {
    lastKeyCode = -1;
  }


  public final void run()
  {
	    try
	    {
	      updateScreen();
	      isStarted = false;
	      // Runs until stopLoop or a failure makes lastKeyCode negative. Afterwards the MIDlet is
	      // destroyed, so ending the loop ends the application.
	      while (lastKeyCode >= 0)
	      {
	        if (needsRepaint)
	        {
	          // Taking the minimum stops lastFrameTime running ahead if the clock moves backwards.
	          this.lastPaintTime = Math.min(this.lastPaintTime, System.currentTimeMillis());
	          Thread.sleep(1L);
	        }
	        else
	        {
	          repaint();
	          serviceRepaints();
	          long now = System.currentTimeMillis();
	          this.lastPaintTime = Math.min(this.lastPaintTime, now);
	          // A negative noSelection paces frames to frameDelay ms minus the drawing time, but at
	          // least 1 ms. With 66 and a 20 ms frame it sleeps 46 ms. Zero only yields, and a
	          // positive value sleeps that fixed time.
	          if (noSelection >= 0) if (noSelection == 0) Thread.yield(); else Thread.sleep(noSelection); else Thread.sleep(Math.max(1L, frameDelay - (now - this.lastPaintTime)));
	          this.lastPaintTime = System.currentTimeMillis();
	        }
	      }
	    }
	    catch (Exception e)
	    {
	      lastKeyCode = -1;
	    }
    bufferA = null;
    bufferB = null;
    scriptBytes = null;

    System.gc();
    midlet.notifyDestroyed();
  }


  public final void paint(Graphics g)
  {
    // Skips frames while hidden and blocks re-entry while a frame is still being drawn.
    if ((needsRepaint) || (isStarted)) {
      return;
    }
    isStarted = true;
    // bufferB holds raw state: 0 is up, positive is frames held, negative is released but not yet
    // seen. Each frame first copies it to bufferA, so game code reads a stable snapshot, and then
    // ages bufferB.
    for (int i = 0; i < bufferSize; i++)
    {
      bufferA[i] = bufferB[i];
      if (bufferB[i] == 0)
        continue;
      if (bufferB[i] < 0)
      {
        bufferB[i] = 0;
        continue;
      }
      // Capping at 126 stops the byte increment from wrapping negative, which would read as a
      // release.
      if (bufferB[i] < 126)
      {
        bufferB[i] = (byte)(bufferB[i] + 1);
        // Slots 18 and up are one-shot. After the bump they are negated, so the next frame sees a
        // release and the frame after clears them.
        if (i >= 18)
        {
          bufferB[i] = (byte)-bufferB[i];
        }
      }
    }
    // While positive, all input is wiped every frame and this counts down by frame time.
    // Integer.MAX_VALUE is never decremented.
    if (lastValue > 0)
    {
      if (lastValue != 2147483647)
        lastValue -= frameDelta;
      clearKeys();
    }
    // Clamped to 0..1000 ms, so a clock step backwards gives no negative delta and a stall
    // advances the game at most one second.
    frameDelta = Math.max(0, (int)((frameStart = System.currentTimeMillis()) - lastTickTime));
    frameDelta = Math.min(1000, frameDelta);
    lastTickTime = frameStart;
    elapsedMs += frameDelta;
    animTick += 1;
    try
    {
      backGraphics = g;
      graphics = g;
      if ((directGraphics == null) || (lastGraphics != graphics))
      {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        lastGraphics = graphics;
      }
      update();
    }
    catch (Exception e)
    {
      // Any exception from a frame stops the loop and with it the MIDlet.
      lastKeyCode = -1;
    }

    isStarted = false;
  }


  protected final void keyPressed(int keyCode)
  {
    byte key = keyIndex(keyCode);
    if (bufferB == null)
    {
      return;
    }
    // A positive count means the key is already held, so auto-repeat presses are ignored. A
    // negative value means it was released before any frame saw it, so it restarts at 1.
    if (bufferB[key] > 0)
    {
      return;
    }
    if (bufferB[key] < 0)
    {
      bufferB[key] = 0;
    }
    if (bufferB[key] < 126)
    {
      bufferB[key] = (byte)(bufferB[key] + 1);
    }
  }


  protected final void keyReleased(int keyCode)
  {
    byte key = keyIndex(keyCode);
    if (bufferB == null)
    {
      return;
    }
    if (bufferB[key] > 0)
    {
      // The next frame copies the negative value, so isKeyDown turns false, and then the slot is
      // cleared.
      bufferB[key] = (byte)-bufferB[key];
    }
  }


  private static byte keyIndex(int keyCode)
  {
    Integer key = new Integer(keyCode);
    if (keyTable == null)
    {
      return 0;
    }
    Integer mapped;
    if ((mapped = (Integer)keyTable.get(key)) != null)
    {
      return mapped.byteValue();
    }
    if ((mapped = (Integer)actionTable.get(key)) != null)
    {
      return mapped.byteValue();
    }
    return 0;
  }


  private static void clearKeys()
  {
    if ((bufferA == null) || (bufferB == null))
    {
      return;
    }
    for (int i = 0; i < bufferSize; i++)
    {
      bufferA[i] = 0;
      bufferB[i] = 0;
    }
  }


  public static boolean isKeyDown(int key)
  {
    if (bufferA[key] > 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  /**
   * True only on the first frame a press is visible, because paint raises the count to 2 right
   * after copying the 1.
   */
  public static boolean isKeyPressed(int key)
  {
    if (bufferA[key] == 1)
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  // First-frame presses of the arrow and fire slots; keyTable sends 2, 4, 6, 8 and 5 to them too.
  static boolean isUpPressed()
  {
    return isKeyPressed(1);
  }

  static boolean isDownPressed()
  {
    return isKeyPressed(2);
  }

  static boolean isLeftPressed()
  {
    return isKeyPressed(3);
  }

  static boolean isRightPressed()
  {
    return isKeyPressed(4);
  }

  static boolean isFirePressed()
  {
    return isKeyPressed(5);
  }

  /** Fire or the left soft key. */
  static boolean isSelectPressed()
  {
    return isKeyPressed(5) || isKeyPressed(18);
  }

  /** The right soft key. */
  static boolean isBackPressed()
  {
    return isKeyPressed(19);
  }

  /** Any of slots 1 to 17: arrows, fire, digits, star and hash; the soft keys are tested apart. */
  static boolean isAnyKeyPressed()
  {
    for (int key = 1; key < 18; key++)
    {
      if (isKeyPressed(key))
      {
        return true;
      }
    }
    return false;
  }


  static final int roundDiv256(int value)
  {
    // Adds half of 256 before shifting, so it rounds to nearest: 383 gives 1 and 384 gives 2. The
    // shift floors, so -128 gives 0.
    return value + (256 >> 1) >> 8;
  }


  static int randomRange(int low, int high)
  {
    if (high != low)
    {
      int rand;
      if ((rand = random.nextInt()) < 0)
      {
        rand = -rand;
      }
      // Result lies in low..high-1 when high > low; equal bounds return high.
      return low + rand % (high - low);
    }
    return high;
  }


  /**
   * 256 units per turn: 90 degrees is 64, 180 is 128, 270 is 192. Truncation makes 1 degree 0.
   */
  private static int toFixedAngle(int degrees)
  {
    return degrees * angleRange / 360;
  }


  static final int cosine(int angle)
  {
    return sine(angle90 - angle);
  }


  static int sine(int angle)
  {
    int reduced = angle < 0 ? -angle : angle;
    // Masking with angle360 - 1 wraps to one turn only because angle360 is a power of two.
    // sinTable is read at indices 0..angle90, so it needs angle90 + 1 entries.
    if ((reduced &= -1 + angle360) <= angle90)
    {
      return sinTable[reduced];
    }
    if (reduced < angle180)
    {
      return -sinTable[angle180 - reduced];
    }
    if (reduced <= angle270)
    {
      return -sinTable[reduced - angle180];
    }

    return sinTable[angle360 - reduced];
  }


  private static int tangent(int angle)
  {
    int sin;
    if ((sin = sine(angle)) == 0)
    {
      return 2147483647;
    }
    else
    {
      // Quotient cos/sin with 8 fraction bits, so 256 means 1.0. A zero sine gives
      // Integer.MAX_VALUE instead of dividing by zero.
      return (cosine(angle) << 8) / sin;
    }
  }


  /**
   * Bisection that assumes tangent rises across low..high. Returns high when target reaches
   * tangent(high), otherwise low.
   */
  private static int binarySearchAngle(int low, int high, int target) {
	    for (; low + 1 < high; ) {
	      int mid = low + high >> 1;
	      if (target > tangent(mid)) {
	        low = mid;
	      }
	      else {
	        high = mid;
	      }
	    }
	    if (target >= tangent(high)) {
	      return high;
	    }
	    else {
	      return low;
	    }
  }


  private static int arcTangent(int x, int y)
  {
    if (angleTable == null)
    {
      // Built once on first use. It needs cacheSize + 1 entries because smaller * cacheSize /
      // larger spans 0..cacheSize inclusive.
      angleTable = new int[cacheSize + 1];
      for (int i = 0; i < cacheSize + 1; i++) {
        angleTable[i] = (cacheSize > 0 ? i > 0 ? binarySearchAngle(0, angle90, i * cacheSize / cacheSize) : i == 0 ? 0 : binarySearchAngle(angle270, angle360, i * cacheSize / cacheSize) : cacheSize == 0 ? i > 0 ? angle90 : i == 0 ? 0 : angle270 : i > 0 ? binarySearchAngle(angle90, angle180, i * cacheSize / cacheSize) : i == 0 ? angle180 : binarySearchAngle(angle180, angle270, i * cacheSize / cacheSize));
      }

    }

    // Zero x is handled first so no branch below divides by zero.
    if (x == 0)
    {
      if (y > 0)
      {
        return angle90;
      }
      else if (y == 0)
      {
        return 0;
      }
      else
      {
        return angle270;
      }

    }

    // Each octant reuses the one table by swapping or negating x and y and offsetting from an axis
    // angle. |x| and |y| times cacheSize must fit in an int.
    if (x > 0)
    {
      if (y >= 0) if (x >= y)
      {
        return angleTable[(y * cacheSize / x)];
      }
      else
      {
        return angle90 - angleTable[(x * cacheSize / y)];
      }

      y = -y;
      if (x >= y)
      {
        return angle360 - angleTable[(y * cacheSize / x)];
      }
      else
      {
        return angle270 + angleTable[(x * cacheSize / y)];
      }
    }

    x = -x;
    if (y >= 0)
    {
      if (x >= y)
      {
        return angle180 - angleTable[(y * cacheSize / x)];
      }
      else
      {
        return angle90 + angleTable[(x * cacheSize / y)];
      }
    }
    else
    {
      int negY;
      if (x >= (negY = -y))
      {
        return angle180 + angleTable[(negY * cacheSize / x)];
      }
      else
      {
        return angle270 - angleTable[(x * cacheSize / negY)];
      }

    }

  }


  /**
   * Arrays are left, top, right, bottom with inclusive edges, so rectangles that only touch count
   * as overlapping.
   */
  static final boolean rectsOverlap(int[] first, int[] second)
  {
    if (first[2] < second[0])
    {
      return false;
    }
    if (first[0] > second[2])
    {
      return false;
    }
    if (first[3] < second[1])
    {
      return false;
    }
    if (first[1] > second[3])
    {
      return false;
    }
    else
    {
      return true;
    }
  }


  static final int absValue(int value)
  {
    return Math.abs(value);
  }


  private static void loadResource(String name)
  {
    if ((dataStream == null) || (name == null) || (name.compareTo(dataPath) != 0))
    {

      resourceSize = 1;
      openResource(name, 0, null, 0);
    }
  }

  private static InputStream openResource(String name, int part, byte[] data, int start) {
	    lastName = name;
	    resourceBuffer = null;
	    readPos = 0;

	    // The same file and part reuses the open stream. The same file with another part closes
	    // only the stream and keeps the index. Another file drops the index too.
	    if (dataStream != null) if ((name == null) || (name.compareTo(dataPath) != 0)) resetResource(); else if (dataOffset == part) return dataStream; else closeStream();

	    if (dataStream == null) try {
	      // Parts after the first are separate resources named name.1, name.2 and so on.
	      InputStream stream = openResourceStream(part > 0 ? name + "." + part : name);
	      dataOffset = part;
	      dataLoaded = stream.markSupported();

	      if (part == 0) {
	        dataPath = name;    dataSize = stream.available();
	        // header: 16-bit entry count, then one 32-bit little-endian offset per entry
	        int count = (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8);
	        lastCount = (short)count;
	        stream.available();    dataIndex = new int[count];
	        for (int i = 0; i < count; i++) {
	          dataIndex[i] = ((stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8) + ((stream.read() & 0xFF) << 16) + ((stream.read() & 0xFF) << 24));
	        }
	        // After the header the stream is taken to sit at entry 0's offset, and streamPos
	        // mirrors it from here on.
	        streamPos = dataIndex[0];
	      } else {
	        streamPos = 0;
	      }
	      dataStream = stream;
	    }
	    catch (Throwable e)
	    {
	    }
	    // Null when the resource could not be opened, since every failure is swallowed.
	    return dataStream;
  }


  private static void closeStream()
  {
    try
    {
      if (dataStream != null)
        try
        {
          dataStream.close();
        }
        catch (Throwable e)
        {
        }
      dataStream = null;
      stringStream = null;

    }
    catch (Throwable e)
    {
    }
  }


  private static void resetResource()
  {
    closeStream();
    dataPath = null;
    dataIndex = null;
  }


  private static int seekEntry(int entry) {
	    int position = dataIndex[entry];
	    // An entry spans up to the next index offset, so the last index slot only marks an end.
	    // One byte is taken off for the header byte read below.
	    int length = dataIndex[(entry + 1)] - position - 1;
	    int startPosition = 0;
	    try {
	      // entries past the first file continue in the numbered follow-up files
	      while (position > dataSize) {
	        position -= dataSize;
	        startPosition++;
	      }

	      InputStream inputStream = openResource(dataPath, startPosition, null, 0);
	      inputStream.available();

	      // Streams only skip forward, so an earlier position means reopening the part.
	      if (streamPos > position) {
	        closeStream();
	        inputStream = openResource(dataPath, startPosition, null, 0);
	      }
	      inputStream.skip(position - streamPos);

	      byte header = (byte)inputStream.read();
	      bitValue = header;
	      if (header >= 127) {
	        bitValue -= 127;
	        bitFlag = true;
	      } else {
	        bitFlag = false;
	      }
	      streamPos = (position + 1);
	    }
	    catch (Throwable e) {}
	    return length;
  }


  private static byte[] readEntry(String name, int index, boolean flag)
  {
    byte[] data = null;
    loadResource(name);
    try
    {
      int remaining = seekEntry(index);
      InputStream stream = dataStream;
      int available = stream.available();
      int offset = 0;
      data = new byte[remaining];
      int read;
      while (remaining > 0)
      {
        // Reads are capped by available(). When the current part runs dry, reading continues in
        // the next numbered part.
        read = readInto(stream, data, offset, Math.min(remaining, available));
        offset += read;
        streamPos += read;
        if ((remaining -= read) == 0) break; if (read == -1) {
          break;
        }
        stream = openResource(name, dataOffset + 1, null, 0);
        available = stream.available();
      }

    }
    catch (Throwable e)
    {
    }
    // Null if opening fails before allocation, or a partly filled array if a later read fails.
    return data;
  }


  private static int readInto(InputStream stream, byte[] buffer, int offset,
		    int length) {
		
		try
		{
			return stream.read(buffer, offset, length);
		}
		catch (Exception e)
		{
		}
			
		return -1;
	}


  private static InputStream openResourceStream(String name)
  {
    InputStream stream = null;
    // 3 reads the in-memory buffer from readPos, 1 loads a class resource, and 2 gives no stream.
    if (resourceSize == 3)
    {
      stream = new ByteArrayInputStream(resourceBuffer, readPos, resourceBuffer.length - readPos);      
    }
    else if (resourceSize == 2);
    else if (resourceSize == 1)
    {
      // Relative names resolve against the java.lang package, so names need a leading slash to
      // reach the JAR root.
      stream = "".getClass().getResourceAsStream(name);
    }
    return stream;
  }


  private static void releaseResources()
  {
    resetResource();
    if (resourceSize == 3)
    {
      resourceBuffer = null;
    }
    System.gc();
  }


  private static byte[] readBlock(int index)
  {
    return readEntry(dataPath, index, false);
  }


  private static int readByte()
  {
    int value = 0;
    try
    {
      value = stringStream.read();
    }
    catch (Exception e)
    {
    }
    streamPos += 1;
    return value;
  }


  private static int readBytes(byte[] buffer, int offset, int length)
  {
    int position = 0;
    int remaining = length;
    try
    {
      while (remaining > 0)
      {
        int read;
        remaining -= (read = stringStream.read(buffer, position, remaining));
        position += read;
      }
    }
    catch (Exception e)
    {
    }
    // Advances by the requested length even if fewer bytes arrived.
    streamPos += length;
    return length;
  }


  private static Object readObject(int index)
  {
    return readValue(new ByteArrayInputStream(readBlock(index)));
  }


  private static void loadStrings(String name)
  {
    if (scriptBytes != null)
    {
      return;
    }
    InputStream savedStream = stringStream;
    stringStream = openResourceStream(name);
    int count;
    // One count byte, then for each string a length byte and that many bytes, so both are limited
    // to 255. Loaded once, and the previous stringStream is restored afterwards.
    scriptBytes = new byte[count = readByte()][];
    for (int i = 0; i < count; i++)
    {
      int length;
      scriptBytes[i] = new byte[length = readByte()];
      readBytes(scriptBytes[i], 0, length);
    }

    try
    {
      stringStream.close();
    }
    catch (Exception e)
    {
    }
    stringStream = savedStream;
  }


  static String getString(int index)
  {
    // Out-of-range indexes and decoding failures yield an empty string. scriptBytes must already
    // be loaded.
    if (index >= scriptBytes.length)
    {
      return "";
    }
    try
    {
      return new String(scriptBytes[index], "UTF-8");
    }
    catch (Exception e)
    {
    }
    return "";
  }


  static final void gcNow()
  {
    System.gc();
  }


  private static void setColorRgb(Graphics g, int red, int green, int blue)
  {
    // Components must be 0..255 or they spill into the neighbouring channel: 255, 128, 0 gives
    // 0xFF8000.
    g.setColor(red << 16 | green << 8 | blue);
  }


  static final void setClipArea(int x, int y, int width, int height)
  {
    setClipRect(graphics, x, y, width, height);
  }


  static final int getClipX(Graphics g)
  {
    return g.getClipX();
  }


  static final int getClipY(Graphics g)
  {
    return g.getClipY();
  }


  static final int getClipWidth(Graphics g)
  {
    return g.getClipWidth();
  }


  static final int getClipHeight(Graphics g)
  {
    return g.getClipHeight();
  }


  static final void clipRect(Graphics g, int x, int y, int width, int height)
  {
    g.clipRect(x, y, width, height);
  }


  static final void setClipRect(Graphics g, int x, int y, int width, int height)
  {
    // setClip replaces the previous clip instead of intersecting with it.
    g.setClip(x, y, width, height);
    g.clipRect(x, y, width, height);
  }


  static final boolean isNotNull(Graphics g)
  {
    if (g != null)
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  private static void drawLineOnScreen(int x1, int y1, int x2, int y2)
  {
    drawLine(graphics, x1, y1, x2, y2);
  }


  static final void drawLine(Graphics g, int x1, int y1, int x2, int y2)
  {
    g.drawLine(x1, y1, x2, y2);
  }


  private static void fillRectOnScreen(int x, int y, int width, int height)
  {
    fillRect(graphics, x, y, width, height);
  }


  static final void fillRect(Graphics g, int x, int y, int width, int height)
  {
    g.fillRect(x, y, width, height);
  }


  static final void drawRect(Graphics g, int x, int y, int width, int height)
  {
    g.drawRect(x, y, width, height);
  }


  static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    g.fillArc(x, y, width, height, startAngle, arcAngle);
  }


  static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    g.drawArc(x, y, width, height, startAngle, arcAngle);
  }


  private static void drawText(String text, int x, int y, int anchor)
  {
    // Exceptions are swallowed, so input drawString rejects draws nothing.
    try
    {
      // a vertical-centre anchor is drawn with the baseline anchor instead
      graphics.drawString(text, x, y, (anchor & 0x2) != 0 ? (anchor & 0xFFFFFFFD) | 0x40 : anchor);
    }
    catch (Exception e)
    {
    }
  }


  static final void drawImageAt(Graphics g, Image image, int x, int y, int anchor)
  {
    try
    {
      g.drawImage(image, x, y, anchor);
    }
    catch (Exception e)
    {
    }
  }


  static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
  {
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }


  static final Image createImage(int[] rgb, int width, int height, boolean processAlpha)
  {
    return Image.createRGBImage(rgb, width, height, processAlpha);
  }


  static final void drawPixels(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha)
  {
    drawPixelsEx(g, pixels, offset, scanLength, x, y, width, height, processAlpha, true, 0);
  }


  static final void drawPixelsEx(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean flag, int transform)
  {
    drawTransformedPixels(g, pixels, offset, scanLength, x, y, width, height, processAlpha, flag, transform, -1, true);
  }


    static final void drawTransformedPixels(Graphics g, int[] src, int offset, int pitch, int destX, int destY, int width, int height, boolean hasAlpha, boolean unusedFlag, int transform, int unused, boolean forceSoft) {

        if (transform != 0) {
            int origWidth = 0;
            // With bit 4 set the axes swap. The result is drawn with the original height as row
            // length and width, and the original width as row count.
            if ((transform & 4) != 0) {
                origWidth = width;
                width = height;
                height = pitch;
                pitch = width;
            }
            src = Sprite.transform(src, width, height, transform);
            if ((transform & 4) != 0) {
                height = origWidth;
            }
        }
        if (g == backGraphics) {
            // For example, offset 250 with pitch 100 starts at column 50, row 2.
            int srcX = offset % pitch;
            int srcY = offset / pitch;

            drawPixelBuffer(g, screenWidth, screenHeight, src, pitch, srcX, srcY, destX, destY, width, height, hasAlpha);
        } else
            drawPixelBuffer(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), src, pitch, offset % pitch, offset / pitch, destX, destY, width, height, hasAlpha);
    }


    private static void drawPixelBuffer(Graphics g, int clipW, int clipH, int[] src, int pitch, int srcX, int srcY, int destX, int destY, int width, int height, boolean hasAlpha) {

        int dx = g.getTranslateX();
        int dy = g.getTranslateY();
        // The translation is removed so drawRGB gets absolute coordinates, and it is restored
        // after drawing.
        g.translate(-dx, -dy);
        int drawX = destX + dx;
        int drawY = destY + dy;
        int offset = srcX + srcY * pitch;
        if (g == backGraphics) {
            if (drawX >= clipW || drawX + width <= 0 || drawY >= clipH || drawY + height <= 0) {
                g.translate(dx, dy);
                return;
            }
            // Clipping applies only to the back buffer. For example, drawX -5 with width 20 skips
            // 5 source pixels and draws 15 from x 0. A negative drawY skips whole rows: -3 with
            // pitch 16 adds 48 to the offset.
            if (drawX <= 0) {
                offset -= drawX;
                width += drawX;
                drawX = 0;
            }
            if (drawX + width >= clipW) {
                width = clipW - drawX;
            }
            if (drawY + height >= clipH) {
                height = clipH - drawY;
            }
            if (drawY <= 0) {
                offset -= drawY * pitch;
                height += drawY;
                drawY = 0;
            }
        }
        // shift the visible pixels to the start of the buffer
        if (offset > 0) {
            int len = src.length;
            int dst = 0;
            for (int srcPos = offset; srcPos < len; srcPos++) {
                src[dst++] = src[srcPos];
            }
            offset = 0;
        }
        g.drawRGB(src, offset, pitch, drawX, drawY, width, height, hasAlpha);
        g.translate(dx, dy);
    }


    static final int displayColor(int color) {
        return graphics.getDisplayColor(color);
    }


    public static final Image createImage(int w, int h) {
        return Image.createImage(w, h);
    }


    public static final Graphics getImageGraphics(Image img) {
        return img.getGraphics();
    }


    public static final void getImageRgb(Image img, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        img.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }


    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234. Values of 0x8000 and above come out negative
     * after the short cast.
     */
    static short readShort(byte[] data, int offset) {
        return (short) ((data[offset++] & 0xFF) | ((data[offset] & 0xFF) << 8));
    }


    // header byte: bits 0-2 type, bit 3 long length, bits 4+ element size
    private static Object readValue(InputStream in) {
        Object result;
        int type;
        int flags;
        int len;
        int i;

        result = null;

        try {
            flags = readUnsignedByte(in);

            type = flags & 0x7;

            int elemSize = flags >> 4;

            // For example, header 0x1A is type 2 with a 16-bit length and element size 1, giving
            // an int[] of signed shorts.
            if ((flags & 0x8) != 0) {
                len = readUnsignedShort(in);
            } else {
                len = readUnsignedByte(in);
            }
            // Types 0, 1 and 2 are flat byte, short and int arrays. Any higher type is an array of
            // nested values, where type & 3 picks the element kind and element size 2 means one
            // level of nesting, otherwise two.
            switch (type) {
                case 0:
                    byte[] bArray = new byte[len];
                    for (i = 0; i < len; i++) {
                        bArray[i] = (byte) readUnsignedByte(in);
                    }
                    result = bArray;
                    return result;
                case 1:
                    short[] sArray = new short[len];
                    // With element size 0 each stored byte is sign-extended through the byte cast.
                    // For int arrays, size 1 reads signed 16-bit values and any larger size reads
                    // full 32-bit values.
                    if (elemSize == 0) {
                        for (i = 0; i < len; i++) {
                            sArray[i] = (byte) readUnsignedByte(in);
                        }
                    } else {
                        for (i = 0; i < len; i++) {
                            sArray[i] = (short) readUnsignedShort(in);
                        }
                    }
                    result = sArray;
                    return result;
                case 2:
                    int[] iArray = new int[len];
                    if (elemSize == 0) {
                        for (i = 0; i < len; i++) {
                            iArray[i] = (byte) readUnsignedByte(in);
                        }
                    } else {
                        if (elemSize == 1) {
                            for (i = 0; i < len; i++) {
                                iArray[i] = (short) readUnsignedShort(in);
                            }
                        } else {
                            for (i = 0; i < len; i++) {
                                iArray[i] = readInt(in);
                            }
                        }
                    }
                    result = iArray;
                    return result;
                default:
                    Object[] array = null;
                    switch (type & 0x3) {
                        case 0:
                            if (elemSize == 2) {
                                array = new byte[len][];
                            } else {
                                array = new byte[len][][];
                            }
                            break;
                        case 1:
                            if (elemSize == 2) {
                                array = new short[len][];
                            } else {
                                array = new short[len][][];
                            }
                            break;
                        default:
                            if (elemSize == 2) {
                                array = new int[len][];
                            } else {
                                array = new int[len][][];
                            }
                            break;
                    }
                    for (int j = 0; j < len; j++) {
                        // An error inside one element is caught by that inner call and leaves only
                        // that slot null; the outer loop goes on.
                        array[j] = readValue(in);
                    }
                    result = array;
                    return result;
            }
        } catch (Exception xe) {
        }

        return result;
    }



    /**
     * Only bytes actually delivered are counted. At end of stream -1 is returned as
     * InputStream.read gives it.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int result;
        result = in.read();
        if (result >= 0) {
            bytesRead++;
        }

        return result;
    }



    /**
     * Little-endian, low byte first.
     */
    private static int readUnsignedShort(InputStream in) throws IOException {
        return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8;
    }



    /**
     * Little-endian: bytes 01 00 00 80 give 0x80000001.
     */
    private static int readInt(InputStream in) throws IOException {
        return readUnsignedByte(in) & 0xFF | ((readUnsignedByte(in) & 0xFF) << 8 | ((readUnsignedByte(in) & 0xFF) << 16 | (readUnsignedByte(in) & 0xFF) << 24));
    }



    private static int readFully(InputStream in, byte[] b, int off, int len) {
        int offset;
        int remaining;

        offset = 0;
        remaining = len;

        try {
            while (remaining > 0) {
                int n = in.read(b, offset, remaining);
                remaining -= n;
                offset += n;
            }
        } catch (Exception xe) {
        }

        // The counter and the return value use the requested length, whatever the loop delivered.
        bytesRead += len;
        return len;
    }


    private static void loadStringBlock(String fileName, int blockId) {
        // Any block already in this slot is freed before the new data is read.
        unloadBlock(blockId);

        if (blockStarts == null) {
            // All per-block tables have 32 slots, and -1 marks an empty slot.
            blockStarts = new int[32];
            for (int i = 0; i < 32; i++) {
                blockStarts[i] = -1;
            }
            blockData = new byte[32][];
            spriteRects = new int[32][];
            spriteSizes = new int[32];
            stringTable = new String[32][];
        }
        loadResource(fileName);

        blockStarts[blockId] = readStringBlock(new ByteArrayInputStream(readBlock(blockId)));
        decodeStrings(blockStarts[blockId]);
        releaseResources();
    }


    /**
     * Block layout: one byte giving the block index, a 4-byte count, that many 4-byte end offsets,
     * then the string bytes. The index comes from the data itself, not from the caller's slot. On
     * a read error the partly filled arrays are kept and the index read so far is returned.
     */
    private static int readStringBlock(InputStream in) {
        int blockIdx = 0;
        try {
            blockIdx = readUnsignedByte(in);
            spriteSizes[blockIdx] = readInt(in);
            // The cap of 1024 matches the 10-bit local index that getBlockString takes from a global
            // id.
            if (spriteSizes[blockIdx] > 1024) {

                spriteSizes[blockIdx] = 1024;

            }
            // Entry 0 stays 0, so string i spans offsets [i] to [i+1], and the last offset is the
            // total byte length. For example, offsets 0,3,3,8 hold a 3-byte string, an empty one
            // and a 5-byte one.
            spriteRects[blockIdx] = new int[spriteSizes[blockIdx] + 1];
            for (int i = 1; i < spriteSizes[blockIdx] + 1; i++) {
                spriteRects[blockIdx][i] = readInt(in);
            }
            blockData[blockIdx] = new byte[spriteRects[blockIdx][spriteSizes[blockIdx]]];
            readFully(in, blockData[blockIdx], 0, blockData[blockIdx].length);
        } catch (Exception xe) {
        }

        return blockIdx;
    }


    // upper bits of the id select the block, lower 10 bits the string in it
    static String getBlockString(int globalId) {
        // For example, id 2053 (2048 + 5) is block 2, string 5.
        int blockIdx = globalId >> 10;

        int localIdx = globalId & 1023;

        if (stringTable != null && stringTable[blockIdx] != null) {
            return stringTable[blockIdx][localIdx];
        }
        try {
            int len = spriteRects[blockIdx][localIdx + 1] - spriteRects[blockIdx][localIdx];
            // An empty string comes back as null, and so does any decoding or index failure.
            if (len == 0) {
                return null;
            }
            return new String(blockData[blockIdx], spriteRects[blockIdx][localIdx], len, encodingName);
        } catch (Exception ex) {
            return null;
        }
    }


    private static void decodeStrings(int blockId) {
        if (spriteSizes[blockId] == 0) {
            return;
        }
        String[] table = new String[spriteSizes[blockId]];

        for (int i = 0; i < spriteSizes[blockId]; i++) {
            table[i] = getBlockString(i + (blockId << 10));
        }
        // The table is stored only after the loop, because getBlockString answers from stringTable
        // whenever one exists; setting it first would read every string back from the empty new
        // array. After that the offsets and raw bytes are dropped, since every string now lives in
        // the table.
        stringTable[blockId] = table;
        spriteRects[blockId] = null;
        blockData[blockId] = null;
        System.gc();
    }


    private static void unloadBlock(int index) {
        if (blockStarts == null) {
            return;
        }
        // blockStarts maps a slot to the block index the data declared, and the per-block arrays
        // are indexed by that block index.
        int blockId = blockStarts[index];
        if (blockId == -1) {
            return;
        }
        if (stringTable[blockId] != null) {
            for (int i = 0; i < spriteSizes[blockId]; i++) {
                stringTable[blockId][i] = null;
            }
            stringTable[blockId] = null;
        }
        spriteRects[blockId] = null;
        blockData[blockId] = null;
        spriteSizes[blockId] = 0;
        blockStarts[index] = -1;
    }


    /**
     * Groups of three digits are zero-padded and joined with a comma. For example, 1234567 gives
     * "1,234,567" and 1000 gives "1,000".
     */
    static String formatNumber(int number, int digitCount) {
        String space = " ";
        int type = 0;
        String separator = "";
        String result = "";
        int digit;
        // Every value below 1000, negatives included, is returned with no separator.
        if (number < 1000) {
            result = new StringBuffer().append(result).append(number).toString();
            return result;
        }
        switch (type) {
            case 1:
            case 3:
            case 5:
                separator = ".";
                break;
            case 0:
            case 7:
            case 8:
            case 9:
                separator = ",";
                break;
            case 2:
            case 4:
            case 6:
            case 10:
                if (number >= 10000) {
                    separator = space;
                }
                break;
            case 12:
            case 13:
                separator = space;
                break;
            case 11:
            case 14:
                if (number >= 10000) {
                    separator = ".";
                }
                break;
            default:
                result = new StringBuffer().append(result).append(number).toString();
                return result;
        }
        digit = number % 1000 < 0 ? -(number % 1000) : number % 1000;
        int remainder = number / 1000;

        while (digit != 0 || remainder != 0) {
            if (digit < 10) {
                result = new StringBuffer().append("00").append(digit < 0 ? -digit : digit).append(result).toString();
            } else if (digit < 100) {
                result = new StringBuffer().append("0").append(digit < 0 ? -digit : digit).append(result).toString();
            } else {
                result = new StringBuffer().append(digit < 0 ? -digit : digit).append(result).toString();
            }
            digit = remainder % 1000;
            remainder /= 1000;
            if (remainder != 0) {
                result = new StringBuffer().append(separator).append(result).toString();
            } else if (digit != 0) {
                result = new StringBuffer().append(digit).append(separator).append(result).toString();
                digit = 0;
            }
        }

        return result;
    }


    private static boolean isBlockLoaded(int slot) {
        if (blockStarts == null) {
            return false;
        }
        // Slots of 32 and above are reported as not loaded rather than indexed.
        if (slot >= 32) {
            return false;
        }
        if (blockStarts[slot] >= 0) {
            return true;
        }
        return false;
    }


    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
        recordStore = null;
    }


    private static void openStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }


    /**
     * The store holds a single record, id 1. Opening creates the store if absent, so an empty or
     * new store gives null, and so does any store error. The store is closed on every path.
     */
    private static byte[] readStore(String name) {
        byte[] result = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                result = recordStore.getRecord(1);
            }
        } catch (RecordStoreException rse) {
            result = null;
        }
        closeStore();
        return result;
    }


    private static void writeStore(String name, byte[] data) {
        int len = data.length;
        try {
            openStore(name);
            // Record 1 is overwritten if present; otherwise the first record is added. Store
            // errors are ignored.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, len);
            } else {
                recordStore.addRecord(data, 0, len);
            }
        } catch (RecordStoreException rse) {
        }
        closeStore();
    }


    /** The record store that keeps the progress, in its record 1. */
    private static final String SAVE_STORE = "MOTRsave";


    /**
     * Writes the progress, big-endian: the 26 level star bytes, last level, money, award bits,
     * timeBits, the restart counter, the 6 x 5 x 2 bike bytes, the bike in use, the 5 x 2 outfit
     * bytes, the sound, music and vibration options, the control scheme and the world theme. The
     * flag (true from a ride) makes no difference.
     */
    static void saveTrail(boolean fromRide) {
        GameUtil.setBuffer(new byte[123]);
        for (int level = 0; level < 26; level++) {
            GameUtil.writeByte(levelStars[level]);
        }
        GameUtil.writeByte((byte) lastLevel);
        GameUtil.writeInt(balance);
        GameUtil.writeInt(trackTime);
        GameUtil.writeInt((int) (timeBits >> 32));
        GameUtil.writeInt((int) timeBits);
        GameUtil.writeInt(idleTicks);
        for (int bike = 0; bike < 6; bike++) {
            for (int part = 0; part < 5; part++) {
                GameUtil.writeByte(bikeUpgrades[bike][part][0]);
                GameUtil.writeByte(bikeUpgrades[bike][part][1]);
            }
        }
        GameUtil.writeByte((byte) selectedBike);
        for (int part = 0; part < 5; part++) {
            GameUtil.writeByte(partState[part][0]);
            GameUtil.writeByte(partState[part][1]);
        }
        GameUtil.writeByte((byte) (altSoftRight ? 1 : 0));
        GameUtil.writeByte((byte) (altSoftLeft ? 1 : 0));
        GameUtil.writeByte((byte) (altSoftCenter ? 1 : 0));
        GameUtil.writeByte(controlScheme);
        GameUtil.writeByte((byte) baseIndex);
        writeStore(SAVE_STORE, GameUtil.buffer);
    }


    /** Reads back what saveTrail wrote; with nothing saved yet, the first-start progress. */
    static void loadTrail() {
        byte[] data = readStore(SAVE_STORE);
        if (data == null) {
            resetTrail();
            return;
        }
        GameUtil.setBuffer(data);
        for (int level = 0; level < levelStars.length; level++) {
            levelStars[level] = level < 26 ? (byte) GameUtil.readByte() : -2;
        }
        lastLevel = GameUtil.readByte();
        balance = GameUtil.readInt();
        trackTime = GameUtil.readInt();
        timeBits = (long) GameUtil.readInt() << 32;
        timeBits |= GameUtil.readInt() & 0xffffffffL;
        idleTicks = GameUtil.readInt();
        for (int bike = 0; bike < 6; bike++) {
            for (int part = 0; part < 5; part++) {
                bikeUpgrades[bike][part][0] = (byte) GameUtil.readByte();
                bikeUpgrades[bike][part][1] = (byte) GameUtil.readByte();
            }
        }
        selectedBike = GameUtil.readByte();
        for (int part = 0; part < 5; part++) {
            partState[part][0] = (byte) GameUtil.readByte();
            partState[part][1] = (byte) GameUtil.readByte();
        }
        altSoftRight = GameUtil.readByte() != 0;
        altSoftLeft = GameUtil.readByte() != 0;
        altSoftCenter = GameUtil.readByte() != 0;
        controlScheme = (byte) GameUtil.readByte();
        baseIndex = GameUtil.readByte();
        setLevelStars(-2);
    }


    /**
     * The progress of a first start: no level played, no money, awards or restarts, the first
     * bike owned as if bought and in use, the first option of each outfit part owned and worn,
     * vibration off and the first control scheme. Sound and music stay as the start-up question
     * set them.
     */
    static void resetTrail() {
        for (int level = 0; level < levelStars.length; level++) {
            levelStars[level] = -2;
        }
        lastLevel = 0;
        balance = 0;
        trackTime = 0;
        timeBits = 0L;
        idleTicks = 0;
        bikeUpgrades = new byte[6][5][2];
        for (int part = 0; part < 5; part++) {
            bikeUpgrades[0][part][0] = 1;
        }
        bikeUpgrades[0][1][0] = -1;
        selectedBike = 0;
        for (int part = 0; part < 5; part++) {
            partState[part][0] = 1;
            partState[part][1] = 0;
        }
        altSoftCenter = false;
        controlScheme = 0;
        baseIndex = 0;
        setLevelStars(-2);
    }


    /** A bike is owned once bought: buying sets every part's mask. */
    static boolean isBikeOwned(int bike) {
        return bikeUpgrades[bike][0][0] != 0;
    }


    static boolean isUpgradeOwned(int bike, int part, int level) {
        return (bikeUpgrades[bike][part][0] & 1 << level) != 0;
    }


    static boolean isPartOwned(int part, int option) {
        return (partState[part][0] & 1 << option) != 0;
    }


    /** Whether award id (0-13) is won. */
    static boolean isBitSet(int award) {
        return (trackTime & 1 << award) != 0;
    }


    /**
     * Keeps the better of the current level's stars and s (-1 marks a level as played, -2 only
     * counts), then sums the stars of levels 0-24 into starTotal.
     */
    static void setLevelStars(int s) {
        if (s > levelStars[currentLevel]) {
            levelStars[currentLevel] = (byte) s;
        }
        starTotal = 0;
        for (int level = 0; level < 25; level++) {
            if (levelStars[level] > 0) {
                starTotal += levelStars[level];
            }
        }
    }


    static void resetStore(String storeName) {
    }


    static void resetCache() {
    }


    public static void setFillColor(int color) {
        // The 16x16 tile is rebuilt only when the color changes or no tile exists yet.
        if (color != fillColor || bgImage == null) {
            int i = 256;
            fillColor = color;

            // When Sprite.pixels exists, its first 256 entries are overwritten as scratch space.
            fillPixels = Sprite.pixels;
            if (fillPixels == null) {
                fillPixels = new int[16 * 16];
            }
            while (i > 0) {
                fillPixels[--i] = color;
            }
            bgImage = createImage(fillPixels, 16, 16, true);
        }
    }


    public static void fillTiled(Graphics g, int x, int y, int width, int height) {

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // The fill is limited to the intersection with the current clip, and the original clip is
        // restored at the end.
        int left = x > cx ? x : cx;
        int top = y > cy ? y : cy;
        int right = ((x + width) < (cx + cw)) ? (x + width) : (cx + cw);
        int bottom = ((y + height) < (cy + ch)) ? (y + height) : (cy + ch);

        right -= left;
        bottom -= top;
        if (right > 0 && bottom > 0) {
            setClipRect(g, left, top, right, bottom);
        } else {
            return;
        }

        right += left;
        bottom += top;
        for (int i = left; i < right; i += 16) {
            for (int j = top; j < bottom; j += 16) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. Tiles step by 16 from the clipped
                // corner, and the clip trims the last row and column.
                drawImageAt(g, bgImage, i, j, 20);
            }
        }
        setClipRect(g, cx, cy, cw, ch);
    }


    static void drawBorder(Graphics g, int x, int y, int width, int height, int color) {
        // The top byte of color is taken as alpha and passed apart from the 24-bit color.
        int alpha = color >>> 24;
        color &= 0xFFFFFF;
        drawGradientLine(g, x + 1, y, (x + width), y, color, alpha, alpha);
        drawGradientLine(g, x, y, x, (y + height), color, alpha, alpha);
        drawGradientLine(g, (x + width), (y + height), (x + width), y, color, alpha, alpha);
        drawGradientLine(g, (x + width + 1), (y + height), x, (y + height), color, alpha, alpha);
    }



    private static final void blendAdd(int[] src, int srcRowStart, int columnStart, int srcRowStep, int[] dest, int rowStart, int rowStep, int rowEnd, int lastColumn, int columnStep, int alpha) {
        int destIdx = 0;
        alpha = (alpha & 0xff) << 24;
        for (int y = rowStart; y != rowEnd; y += rowStep) {
            int srcIdx = srcRowStart + columnStart;
            for (int x = lastColumn; x >= 0; x--) {
                int srcColor = src[srcIdx];
                int destColor = dest[destIdx];
                int srcR = srcColor & (0xff << 16);
                int srcG = srcColor & (0xff << 8);
                int srcB = srcColor & 0xff;
                int dstR = destColor & (0xff << 16);
                int dstG = destColor & (0xff << 8);
                int dstB = destColor & 0xff;
                int sumR;
                // Channels stay in their shifted positions, so each sum is clamped at its own
                // mask. For example, red 0xC00000 + 0x800000 clamps to 0xFF0000. The source alpha
                // is replaced by the given alpha.
                if ((sumR = srcR + dstR) > 0xff0000) {
                    sumR = 0xff0000;
                }
                int sumG;
                if ((sumG = srcG + dstG) > 0xff00) {
                    sumG = 0xff00;
                }
                int sumB;
                if ((sumB = srcB + dstB) > 0xff) {
                    sumB = 0xff;
                }
                dest[destIdx] = alpha | sumR | sumG | sumB;
                srcIdx += columnStep;
                destIdx++;
            }
            srcRowStart += srcRowStep;
        }
    }


    private static final void blendMultiply(int[] src, int srcRowStart, int columnStart, int srcRowStep, int[] dest, int rowStart, int rowStep, int rowEnd, int lastColumn, int columnStep, int alpha) {
        int destIdx = 0;
        alpha = (alpha & 0xff) << 24;

        for (int y = rowStart; y != rowEnd; y += rowStep) {
            int srcIdx = srcRowStart + columnStart;
            for (int x = lastColumn; x >= 0; x--) {
                int srcColor = src[srcIdx];
                int destColor = dest[destIdx];
                int red = (srcColor >> 16) & 0xff;
                int green = (srcColor >> 8) & 0xff;
                int blue = srcColor & 0xff;

                int dstR = (destColor >> 16) & 0xff;
                int dstG = (destColor >> 8) & 0xff;
                int dstB = destColor & 0xff;

                // Each channel becomes src*dst/64 + dst, clamped to 255: src 32 and dst 100
                // give 50 + 100 = 150.
                red = (((red * dstR) >> 6) + dstR);
                if (red > 0xff) {
                    red = 0xff;
                }
                green = (((green * dstG) >> 6) + dstG);
                if (green > 0xff) {
                    green = 0xff;
                }
                blue = (((blue * dstB) >> 6) + dstB);
                if (blue > 0xff) {
                    blue = 0xff;
                }
                dest[destIdx] = alpha | (red << 16) | (green << 8) | blue;
                srcIdx += columnStep;
                destIdx++;
            }
            srcRowStart += srcRowStep;
        }
    }


    private static final int[] tintPixels(
            int[] source,
            int[] dest,
            int pixelCount,
            int mixFactor,
            int alpha,
            boolean colorKey,
            boolean preserveAlpha) {
        int idx = pixelCount;
        if (alpha < 0) {
            // With mixFactor 0 or below, green and blue are set to the red value, while alpha and
            // red are kept.
            if (mixFactor <= 0) {
                while (idx != 0) {
                    idx--;
                    int srcColor = source[idx];
                    int red = (srcColor >> 16) & 0xff & 255;
                    dest[idx] = (srcColor & 0xFFFF0000) | (red << 8) | red;
                }
            } else {
                if (mixFactor < 255) {
                    while (idx != 0) {
                        idx--;
                        int green;
                        int blue;
                        int srcColor = source[idx];
                        int red = (srcColor >> 16) & 0xff & 255;
                        dest[idx] = srcColor & 0xFFFF0000;
                        int srcGreen = (srcColor >> 8) & 0xff & 255;
                        // Green and blue move from red toward their own values by mixFactor/256.
                        // For example, red 200, green 100 and mix 128 give green 150.
                        green = red + (((srcGreen - red) * mixFactor) >> 8);
                        dest[idx] |= (green & 255) << 8;
                        blue = red + (((srcColor & 255) - red) * mixFactor >> 8);
                        dest[idx] |= (blue & 255);
                    }
                } else {
                    // With mixFactor 255 or above the source array itself is returned and dest is
                    // left untouched.
                    dest = source;
                }
            }
        } else {
            int srcAlpha;
            int newAlpha;
            gridDirty = true;
            int alphaBits;
            if (preserveAlpha) {
                while (idx != 0) {
                    idx--;
                    int srcColor = source[idx];
                    // Every branch from here builds a grey from the red channel only.
                    int gray = (srcColor >> 16) & 0xff & 255;
                    srcAlpha = srcColor >>> 24;
                    // The source alpha is scaled by alpha/256, so alpha 255 turns 255 into 254.
                    newAlpha = (srcAlpha * alpha) >> 8;
                    dest[idx] = ((newAlpha & 255) << 24) | (gray << 16) | (gray << 8) | gray;
                }
            } else {
                if (colorKey) {
                    alphaBits = alpha << 24;
                    while (idx != 0) {
                        idx--;
                        int srcColor = source[idx];
                        // A pixel with both red and blue at 0xFF, whatever its green, becomes
                        // fully transparent 0.
                        if ((srcColor & 0xFF00FF) != 16711935) {
                            int gray = (srcColor >> 16) & 0xff & 255;
                            dest[idx] = alphaBits | (gray << 16) | (gray << 8) | gray;
                        } else {
                            dest[idx] = 0;
                        }
                    }
                } else {
                    alphaBits = alpha << 24;
                    while (idx != 0) {
                        idx--;
                        int srcColor = source[idx];
                        int gray = (srcColor >> 16) & 0xff & 255;
                        dest[idx] = alphaBits | (gray << 16) | (gray << 8) | gray;
                    }
                }
            }
        }
        return dest;
    }


    private static final int[] fadePixels(int[] source, int[] dest, int pixelCount, int alpha, boolean colorKey, boolean preserveAlpha) {
        int idx = pixelCount;
        // Alpha is clamped to 0..255 before use.
        int clampedAlpha = alpha < 0 ? 0 : (alpha > 255 ? 255 : alpha);
        clampedAlpha &= 0xff;
        if (preserveAlpha) {
            while (idx > 0) {
                idx--;
                int alphaLevel = source[idx] >>> 24;
                // For example, source alpha 255 with alpha 128 gives 127.
                alphaLevel = (alphaLevel * clampedAlpha) >> 8;
                int alphaBits = (alphaLevel & 255) << 24;
                dest[idx] = alphaBits | (source[idx] & 0xFFFFFF);
            }
        } else {
            if (colorKey) {
                int alphaBits = clampedAlpha << 24;
                while (idx > 0) {
                    idx--;
                    // Only RGB exactly 0xFF00FF becomes fully transparent 0; every other pixel
                    // takes the given alpha.
                    if (((source[idx] & 0xFFFFFF) != 16711935)) {
                        dest[idx] = alphaBits | (source[idx] & 0xFFFFFF);
                    } else {
                        dest[idx] = 0;
                    }
                }
            } else {
                int alphaBits = clampedAlpha << 24;
                while (idx > 0) {
                    idx--;
                    dest[idx] = alphaBits | (source[idx] & 0xFFFFFF);
                }
            }
        }
        // Unlike tintPixels, this sets the flag on every path.
        gridDirty = true;
        return dest;
    }


    /**
     * Draws the source, then returns an overlay with a triangular alpha ramp of baseColor that
     * peaks at the gradient centre. gradientWidth must be at least 2, because half of it is a
     * divisor.
     */
    private static final int[] applyAlphaGradient
        (final Graphics graphics, int[] sourceBuffer, int[] outputBuffer, final int xCoord, final int yCoord,
         int renderWidth, final int renderHeight, final boolean srcAlpha) {
        final int centerPoint = intTable[1];
        final int gradientWidth = intTable[2];
        final int baseColor = intTable[3] & 0xFFFFFF;
        final int log2 = intTable[5];
        // The alpha byte is masked to 8 bits later, so log2 above 8 would wrap the peak value.
        final int maxAlpha = (1 << log2) - 1;

        int centerXBase           = centerPoint;
        // When this slot is non-zero, centerPoint is read as a screen x and turned into a
        // buffer-local left edge. For example, centre 100, xCoord 40 and width 20 give 50.
        if (intTable[4] != 0) {
            centerXBase           =
                centerPoint - xCoord - (gradientWidth >> 1);
        }

        // The source goes to the screen first, so the caller can draw the returned overlay on top
        // of it.
        drawIntPixels(graphics, sourceBuffer, 0, renderWidth,
                      xCoord, yCoord, renderWidth,
                      renderHeight, true);

        int index                 = 0;

        if (!srcAlpha) {
            for (int y = 0; y < renderHeight; y++) {
                for (int x = 0; x < renderWidth; x++) {
                    int alpha             = 0;

                    // The bounds are strict, so the columns exactly at either end of the ramp stay
                    // at alpha 0.
                    if ((x > centerXBase) &&
                            (x < (centerXBase + gradientWidth))) {
                        if ((sourceBuffer[index] & 0xFF000000) != 0x00000000) {
                            int dist = x - (centerXBase + (gradientWidth >> 1));

                            if (dist < 0) {
                                dist       = -dist;
                            }

                            // With log2 8, half-width 10: dist 0 gives 255 - (-1)/10 = 255, dist 5
                            // gives 255 - 1279/10 = 128, and dist 10 gives 0.
                            alpha         =
                                maxAlpha - ((dist << (log2)) - 1) / (gradientWidth >> 1);
                        }
                    }

                    // Pixels outside the ramp or transparent in the source still carry baseColor,
                    // but with alpha 0.
                    outputBuffer[index]    = baseColor | (alpha & 0x000000FF) << 24;
                    index++;
                }
            }

        } else {
            for (int y = 0; y < renderHeight; y++) {
                for (int x = 0; x < renderWidth; x++) {
                    int alpha             = 0;

                    if ((x > centerXBase) &&
                            (x < (centerXBase + gradientWidth))) {
                        if ((sourceBuffer[index] & 0xFF000000) != 0x00000000) {
                            int dist = x - (centerXBase + (gradientWidth >> 1));

                            if (dist < 0) {
                                dist       = -dist;
                            }

                            // Unlike the other branch there is no -1 here. The ramp alpha is then
                            // weighted by the source alpha.
                            alpha         =
                                maxAlpha - (dist << (log2)) / (gradientWidth >> 1);
                        }
                    }

                    // Source alpha 255 at the peak gives 255*255>>8 = 254, so the result never
                    // quite reaches full opacity.
                    int a                =
                        ((sourceBuffer[index] >>> 24) * (alpha)) >> 8;
                    outputBuffer[index]    = baseColor | (a & 0x000000FF) << 24;
                    index++;
                }
            }

        }

        // the result carries per-pixel alpha
        gridDirty           = true;
        return outputBuffer;
    }


    /**
     * Every pixel with any alpha becomes exactly `color`, including its alpha. Fully transparent
     * pixels are copied unchanged. Length 0 writes nothing.
     */
    private static final int[] tintOpaquePixels
        (int[] src, int[] dst, int length, final int color) {
        while (length > 0) {
            length--;

            if ((src[length] & 0xFF000000) != 0) {
                dst[length] = color;
            } else {
                dst[length] = src[length];
            }
        }

        // gridDirty is only raised here, never cleared, so an earlier true value survives an
        // opaque colour.
        if ((color & 0xFF000000) != 0xFF000000) {
            gridDirty           = true;
        }

        return dst;
    }


    /**
     * Copies the red byte into green and blue and keeps the top byte. For example, 0xFF804020
     * becomes 0xFF808080.
     */
    static final int toGrayscale(int pixel0888) {
        int gray       = (pixel0888 >> 16) & 0xff;
        gray          &= 0xff;
        pixel0888     &= ~0xffff;
        pixel0888     |= (gray << 8) | gray;
        return pixel0888;
    }


    // adds the colour channels of two 4444 buffers, saturating each channel
    private static final void addShortPixels
        (
            final short[] a,
            int aOff, final int aScanlen, final int aXIncr,
            final short[] b,
            final int bOff, final int bScanlen, final int bLen,
            final int width, final int bXIncr,
            final int alpha
        ) {
        // b is written strictly in sequence from index 0. bOff, bScanlen and bLen only count rows.
        int bIndex               = 0;

        final int alphaBitmask    = (alpha & 0x0f) << 12;

        // The loop ends only when row equals bLen, so bLen must be reachable from bOff in steps of
        // bScanlen, or the loop runs past the array.
        for (int row = bOff; row != bLen; row += bScanlen) {
            // aOff + aScanlen is the first index in a for this row. aXIncr moves it per row, and
            // bXIncr moves it per cell.
            int aIndex            = aOff + aScanlen;

            // Runs width + 1 cells, so width is the last column index, not a count.
            for (int cell = width; cell >= 0; cell--) {
                int aPixel           = a[aIndex];
                int bPixel           = b[bIndex];
                int r                = aPixel & 0x0f00; // red
                int g                = aPixel & 0xf0; // green
                int bl               = aPixel & 0x0f; // blue
                int bRed             = bPixel & 0x0f00;
                int bGreen           = bPixel & 0xf0;
                int bBlue            = bPixel & 0x0f;
                r                   += bRed;
                bl                  += bBlue;

                // The channels are added in place, so red 0x0900 + 0x0900 = 0x1200 clamps to
                // 0x0f00.
                if (r > 0x0f00) {
                    r               = 0x0f00;
                }

                if (bl > 0x0f) {
                    bl              = 0x0f;
                }

                g                   += bGreen;

                if (g > 0x0f0) {
                    g               = 0x0f0;
                }

                // The source alpha is dropped. Every result pixel takes the low nibble of `alpha`
                // as its alpha.
                b[bIndex]                 = (short) (r | g | bl | alphaBitmask);
                aIndex       += bXIncr;
                bIndex++;
            }

            aOff             += aXIncr;
        }
    }


    // multiplies the colour channels of two 4444 buffers, saturating each channel
    private static final void multiplyShortPixels
        (
            final short[] a, int aOff,
            final int aScanlen, final int aXIncr,
            final short[] b, final int bOff,
            final int bScanlen, final int bLen,
            final int width, final int bXIncr,
            final int alpha
        ) {
        int bIndex             = 0;
        final int alphaBitmask = (alpha & 0x0f) << 12;

        for (int row = bOff; row != bLen; row += bScanlen) {
            int aIndex         = aOff + aScanlen;

            for (int cell = width; cell >= 0; cell--) {
                final short aPixel    = a[aIndex];
                final short bPixel    = b[bIndex];
                final int srcRed      = (aPixel & 0x0f00) >> 8;
                final int srcGreen    = (aPixel & 0x0f0) >> 4;
                final int srcBlue     = aPixel & 0x0f;
                final int dstRed      = (bPixel & 0x0f00) >> 8;
                final int dstGreen    = (bPixel & 0x0f0) >> 4;
                final int dstBlue     = bPixel & 0x0f;
                // The result is dst + src*dst/8, clamped to 15. src 0 leaves dst unchanged, and
                // src 8 with dst 8 gives 8 + 8 = 16, which clamps to 15.
                int product          = (srcRed * dstRed) >> 3;
                int red       =
                    product + dstRed;

                if (red > 0x0f) {
                    red          = 0x0f;
                }

                product              = (srcGreen * dstGreen) >> 3;
                int green      = product + dstGreen;

                if (green > 0x0f) {
                    green         = 0x0f;
                }

                product              =
                    (srcBlue * dstBlue) >> 3;
                int blue      =
                    product + dstBlue;

                if (blue > 0x0f) {
                    blue         = 0x0f;
                }

                b[bIndex]              = (short) (alphaBitmask
                                              | (red << 8) | (green << 4) | blue);
                aIndex     += bXIncr;
                bIndex++;
            }

            aOff               += aXIncr;
        }
    }


    /**
     * Blits ARGB 8888 pixels with no manipulation. The alpha argument decides whether per-pixel
     * alpha is honoured.
     */
    private static final void drawIntPixels
        (
            final Graphics graphics, int[] p,
            final int offset, final int scanlength,
            final int x, final int y,
            final int width, final int height,
            final boolean alpha
        ) {
        DirectUtils.getDirectGraphics(graphics)
        .drawPixels(p, alpha, 0, scanlength, x, y, width,
                    height,
                    0, DirectGraphics.TYPE_INT_8888_ARGB);
    }


    private static final void drawShortPixels
        (
            final Graphics graphics, final short[] p,
            final int offset, final int scanlength,
            final int x, final int y,
            final int width, final int height,
            final boolean alpha
        ) {
        DirectUtils.getDirectGraphics(graphics)
        .drawPixels(p, alpha, 0, scanlength,
                    x, y, width, height,
                    0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }


    /**
     * Bits 0 to 4 are also recorded in secondaryFlags. clearEffectFlags does not touch those bits.
     */
    static final void setEffectFlag(final int effectFlag) {
        effectFlags          |= (1 << effectFlag);

        if (((1 << effectFlag) & 0x1f) != 0) {
            secondaryFlags |= (1 << effectFlag);
        }
    }


    static final boolean isEffectFlag(final int effectFlag) {
        if ((effectFlags & (1 << effectFlag)) != 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 0x07be0 covers bits 5 to 9 and 11 to 14. Bits 0 to 4, bit 10 and bits from 15 upward are
     * outside the mask.
     */
    static final int getMaskedEffectFlags() {
        return effectFlags & 0x07be0;
    }


    static final void clearEffectFlags() {
        effectFlags &= ~0x07be0;
    }


    static final void setTableEntry(final int table, final int index, final int value) {
        intTable[index]  = value;
    }


    static final int getTableEntry(final int table, final int index) {
        return intTable[index];
    }


    static final int getPrimaryLevel() {
        int result  = intTable[1];

        if (result != 100) {
            return result;
        } else {
            return intTable[3];
        }
    }


    static final int getScaleY() {
        int result  = intTable[1];

        if (result != 100) {
            return result;
        } else {
            return intTable[4];
        }
    }


    static final void setLevels(final int level) {
        intTable[1]    = level;
        intTable[3]    = level;
        intTable[4]    = level;
    }


    /**
     * A flagSet of 1 forces false and 2 forces true. Any other value keeps the caller's mode.
     */
    private static final boolean resolveFlagMode(final boolean mode,
            final int flagSet) {
        if (flagSet == 1) {
            return false;
        }

        if (flagSet == 2) {
            return true;
        }

        return mode;
    }


    static final int[] loadIntImage(final Graphics graphics, final Image src,
                                    final int x, final int y,
                                    final int outputWidth, final int outputHeight,
                                    final int transform,
                                    final boolean alpha,
                                    final boolean useSecondaryFlag) {

        int[] p                = Sprite.getPixelBuffer(null);
        getImageRgb(src, p, 0, outputWidth, 0, 0,
                    outputWidth, outputHeight);
        return renderEffects(graphics, p, x, y,
                             outputWidth, outputHeight,
                             transform, alpha, useSecondaryFlag);
    }


    static final short[] loadShortImage(final Graphics graphics,
            final Image src,
            final int x,
            final int y,
            final int outputWidth,
            final int outputHeight,
            final int transform,
            final boolean alpha,
            final boolean useSecondaryFlag) {

        short[] p                = Sprite.getShortBuffer(null);
        // The new image is filled with ARGB 0, so areas the source does not cover read back as
        // fully transparent.
        final Image
        destImage    =
            DirectUtils.createImage(outputWidth,
                                    outputHeight, 0);
        final Graphics destGr  = destImage.getGraphics();
        destGr.drawImage(src, 0, 0, 0);
        final DirectGraphics gr =
            DirectUtils.getDirectGraphics(destImage.getGraphics());
        // The literal 4444 here is the value of DirectGraphics.TYPE_USHORT_4444_ARGB. Only the
        // top-left outputWidth by outputHeight area is read.
        gr.getPixels(p, 0, outputWidth, 0, 0,
                     outputWidth, outputHeight, 4444);
        return renderImage(graphics, p, x, y,
                           outputWidth, outputHeight,
                           transform, alpha, useSecondaryFlag);
    }


    static final int[] renderEffects(final Graphics graphics,
                                     int[] originalBuffer,
                                     final int centerX,
                                     final int centerY,
                                     int outputWidth,
                                     int outputHeight,
                                     final int transform,
                                     final boolean alpha,
                                     final boolean useSecondaryFlag) {
        // gridDirty starts as the caller's alpha flag, and each effect may raise or replace it.
        gridDirty           = alpha;
        resultWidth            = outputWidth;
        resultHeight            = outputHeight;

        // 0x2b00 is bits 8, 9, 11 and 13. Only those effects are given a pre-transformed buffer.
        // Transform bit 4 is a rotation, so width and height swap.
        if ((effectFlags & 0x2b00) != 0) {

            if ((transform & 4) != 0) {
                resultWidth        = outputHeight;
                resultHeight        = outputWidth;
                outputWidth     = resultWidth;
                outputHeight    = resultHeight;
            }

            originalBuffer       =
                Sprite.transform(originalBuffer, outputWidth, outputHeight, transform);
        }

        int[] resultBuffer   = Sprite.resize(originalBuffer, outputWidth, outputHeight);

        // scaled drawing straight to the screen, in blocks of rows
        if ((effectFlags & 0x1000) != 0) {
            final boolean blendAlpha =
                resolveFlagMode(useSecondaryFlag,
                                intTable[0]);
            final int scaleX       = getPrimaryLevel();
            final int scaleY       = getScaleY();
            final int opacity      = intTable[2];
            int srcWidth           = outputWidth;
            int srcHeight          = outputHeight;
            int drawX              = centerX;
            int drawY              = centerY;
            int[] src              = originalBuffer;
            int[] dst              = resultBuffer;
            int outIndex           = 0;
            // Bit 1 (the mirror) is not applied to the pixels here. It is handled while sampling,
            // by starting at the far column and stepping srcX backwards.
            final int extraTransform = transform & ~1;

            if (extraTransform != 0) {
                if ((extraTransform & 4) != 0) {
                    resultWidth       = srcHeight;
                    resultHeight       = srcWidth;
                    srcWidth       = resultWidth;
                    srcHeight      = resultHeight;
                }

                src                = Sprite.transform(src, srcWidth, srcHeight, extraTransform);
                dst                = Sprite.resize(src, srcWidth, srcHeight);
            }

            // scaled size, rounded up
            int scaledWidth        = srcWidth * scaleX / 100
                                     + (srcWidth * scaleX % 100 != 0 ? 1 : 0);
            int scaledHeight       = srcHeight * scaleY / 100
                                     + (srcHeight * scaleY % 100 != 0 ? 1 : 0);

            if (scaledWidth <= 0 || scaledHeight <= 0) {
                return null;
            }

            // 24.8 fixed point source steps
            final int stepX        = (srcWidth << 8) / scaledWidth;
            final int stepY        = (srcHeight << 8) / scaledHeight;
            final int screenWidth  = Sprite.width;
            final int screenHeight = Sprite.height;
            final int fullWidth    = scaledWidth;
            int startX             = 0;
            int endX               = scaledWidth;
            int startY             = 0;

            // Clipping trims the scaled size and records how many scaled columns or rows to skip.
            // The scale steps were computed before, so sampling is unchanged.
            if (drawX < 0) {
                scaledWidth       += drawX;

                if (scaledWidth <= 0) {
                    return null;
                }

                startX             = -drawX;
                drawX              = 0;
            }

            if (drawY < 0) {
                scaledHeight      += drawY;

                if (scaledHeight <= 0) {
                    return null;
                }

                startY             = -drawY;
                drawY              = 0;
            }

            if (drawX + scaledWidth > screenWidth) {
                scaledWidth        = screenWidth - drawX;

                if (scaledWidth <= 0) {
                    return null;
                }

                endX               = startX + scaledWidth;
            }

            if (drawY + scaledHeight > screenHeight) {
                scaledHeight       = screenHeight - drawY;

                if (scaledHeight <= 0) {
                    return null;
                }
            }

            // dst holds as many whole output rows as fit. For example, 4096 entries at width 100
            // gives 40 rows per blit. If not even one row fits, nothing is drawn.
            final int rowsPerBlit  = dst.length / scaledWidth;

            if (rowsPerBlit > 0) {
                int rowsLeft       = rowsPerBlit;
                int blitY          = drawY;

                // In this branch opacity is not applied. The caller's alpha flag is passed through
                // to the blit instead.
                if (opacity < 0) {
                    // filled from the bottom up and back to front
                    final int blockSize = rowsPerBlit * scaledWidth;
                    int srcXStart;
                    int srcXStep;

                    if ((transform & 1) != 0) {
                        srcXStart  = (fullWidth - endX) * stepX;
                        srcXStep   = stepX;
                    } else {
                        srcXStart  = (endX - 1) * stepX;
                        srcXStep   = -stepX;
                    }

                    // The bottom block gets the remainder rows. For example, 100 rows at 40 per
                    // blit are drawn as 20, then 40, then 40, moving upwards.
                    int rows       = scaledHeight - scaledHeight / rowsPerBlit * rowsPerBlit;

                    if (rows == 0) {
                        rows       = rowsPerBlit;
                    }

                    int blitRows   = rows;
                    int outPos     = rows * scaledWidth;
                    int rowY       = drawY + scaledHeight - rows;
                    int y          = scaledHeight;
                    // srcY starts one step past the last row and is decremented before use.
                    int srcY       = (scaledHeight + startY) * stepY;

                    while (--y >= 0) {
                        srcY      -= stepY;
                        // The source position keeps 8 fraction bits, so the row offset is shifted
                        // up to match, and the index is srcPos >> 8.
                        int srcPos = (((srcY >> 8) * srcWidth) << 8) + srcXStart;
                        int x      = endX;

                        // Output is filled backwards, so an unmirrored row is sampled from its
                        // right end leftwards.
                        while (--x >= startX) {
                            outPos--;
                            dst[outPos] = src[srcPos >> 8];
                            srcPos += srcXStep;
                        }

                        if (--rows == 0) {
                            drawIntPixels(graphics, dst, 0, scaledWidth,
                                          drawX, rowY, scaledWidth, blitRows, alpha);
                            blitRows = rowsPerBlit;
                            rowY  -= rowsPerBlit;
                            rows   = rowsPerBlit;
                            outPos = blockSize;
                        }
                    }
                } else {
                    int srcXStart;
                    int srcXStep;

                    if ((transform & 1) != 0) {
                        srcXStart  = (fullWidth - startX - 1) * stepX;
                        srcXStep   = -stepX;
                    } else {
                        srcXStart  = startX * stepX;
                        srcXStep   = stepX;
                    }

                    if (!blendAlpha && !alpha) {
                        // The source alpha is discarded and every pixel takes the opacity's low
                        // byte as its alpha.
                        final int alphaBits = (opacity & 0xff) << 24;
                        int row    = 0;
                        int srcY   = startY * stepY;

                        while (row < scaledHeight) {
                            final int srcRow = (srcY >> 8) * srcWidth;
                            int col  = 0;
                            int srcX = srcXStart;

                            while (col < scaledWidth) {
                                dst[outIndex++] = alphaBits | src[srcRow + (srcX >> 8)] & 0xffffff;
                                col++;
                                srcX += srcXStep;
                            }

                            if (--rowsLeft == 0) {
                                drawIntPixels(graphics, dst, 0, scaledWidth,
                                              drawX, blitY, scaledWidth, rowsPerBlit, true);
                                blitY   += rowsPerBlit;
                                rowsLeft = rowsPerBlit;
                                outIndex = 0;
                            }

                            row++;
                            srcY += stepY;
                        }
                    } else if (!blendAlpha && alpha) {
                        // magenta is the transparent colour key
                        final int alphaBits = (opacity & 0xff) << 24;
                        int row    = 0;
                        int srcY   = startY * stepY;

                        while (row < scaledHeight) {
                            final int srcRow = (srcY >> 8) * srcWidth;
                            int col  = 0;
                            int srcX = srcXStart;

                            while (col < scaledWidth) {
                                final int pixel = src[srcRow + (srcX >> 8)] & 0xffffff;

                                if (pixel != 0xff00ff) {
                                    dst[outIndex++] = alphaBits | pixel;
                                } else {
                                    dst[outIndex++] = 0;
                                }

                                col++;
                                srcX += srcXStep;
                            }

                            if (--rowsLeft == 0) {
                                drawIntPixels(graphics, dst, 0, scaledWidth,
                                              drawX, blitY, scaledWidth, rowsPerBlit, true);
                                blitY   += rowsPerBlit;
                                rowsLeft = rowsPerBlit;
                                outIndex = 0;
                            }

                            row++;
                            srcY += stepY;
                        }
                    } else {
                        // scale each pixel's own alpha by the opacity
                        int row    = 0;
                        int srcY   = startY * stepY;

                        while (row < scaledHeight) {
                            final int srcRow = (srcY >> 8) * srcWidth;
                            int col  = 0;
                            int srcX = srcXStart;

                            while (col < scaledWidth) {
                                final int srcPos = srcRow + (srcX >> 8);
                                // For example, source alpha 200 at opacity 128 gives 100. Opacity
                                // 255 turns 255 into 254.
                                final int pixelAlpha =
                                    (((src[srcPos] >>> 24) * opacity >> 8) & 0xff) << 24;
                                dst[outIndex++] = pixelAlpha | src[srcPos] & 0xffffff;
                                col++;
                                srcX += srcXStep;
                            }

                            if (--rowsLeft == 0) {
                                drawIntPixels(graphics, dst, 0, scaledWidth,
                                              drawX, blitY, scaledWidth, rowsPerBlit, true);
                                blitY   += rowsPerBlit;
                                rowsLeft = rowsPerBlit;
                                outIndex = 0;
                            }

                            row++;
                            srcY += stepY;
                        }
                    }

                    // draw what is left of the last block
                    if (rowsLeft != rowsPerBlit) {
                        drawIntPixels(graphics, dst, 0, scaledWidth,
                                      drawX, blitY, scaledWidth, rowsPerBlit - rowsLeft, true);
                    }
                }
            }

            // The result is already on screen, so no buffer is returned.
            return null;
        }

        // From here on, each effect returns its buffer for the caller to draw.
        if ((effectFlags & 0x800) != 0) {
            final boolean
            preserveAlpha      = resolveFlagMode(useSecondaryFlag,
                                 intTable[0]);
            return fadePixels(originalBuffer, resultBuffer,
                                       outputWidth * outputHeight, intTable[1],
                                       alpha,
                                       preserveAlpha);
        }

        if ((effectFlags & 0x100) != 0) {
            final boolean
            preserveAlpha      = resolveFlagMode(useSecondaryFlag,
                                 intTable[0]);
            return tintPixels(originalBuffer, resultBuffer,
                              outputWidth * outputHeight, intTable[2], intTable[1],
                              alpha,
                              preserveAlpha);
        }

        if ((effectFlags & 0x200) != 0) {
            return applyAlphaGradient(graphics,
                                      originalBuffer,
                                      resultBuffer, centerX, centerY,
                                      outputWidth,
                                      outputHeight,
                                      resolveFlagMode(useSecondaryFlag, intTable[0]));
        }

        if ((effectFlags & 0x20) != 0) {
            return drawClippedRegion(graphics,
                                     originalBuffer, resultBuffer,
                                     centerX, centerY, outputWidth,
                                     outputHeight, transform,
                                     effectFlags & 0xe0,
                                     intTable[0], 0,
                                     true);
        }

        if ((effectFlags & 0x40) != 0) {
            return drawClippedRegion(graphics,
                                     originalBuffer, resultBuffer,
                                     centerX, centerY,
                                     outputWidth, outputHeight, transform,
                                     effectFlags & 0xe0,
                                     intTable[0],
                                     0, true);
        }

        // Bit 13 tints only when bit 7 is clear.
        if ((effectFlags & 0x80) == 0 && (effectFlags & 0x2000) != 0) {
            return
                tintOpaquePixels(originalBuffer,
                                 resultBuffer, outputWidth * outputHeight,
                                 intTable[0]) ;
        }

        return null ;
    }


    /**
     * Blends src with dst inside the current clip. It returns src unchanged when nothing is
     * visible, and otherwise returns dst.
     */
    static final int[] drawClippedRegion(
        final Graphics     graphics,
        final int[] src,  int[] dst,
        int x, int y,
        final int w, final int h,
        final int transform,
        final int blend,
        final int blendFactor,
        final int
        blendMode,
        final boolean readOriginal
    ) {

        int   skipX  = 0, skipY = 0;
        int   bw  = w, bh = h;
        final int   clipX  = graphics.getClipX();
        final int   clipY  = graphics.getClipY();
        final int   clipW = graphics.getClipWidth();
        final int   clipH = graphics.getClipHeight();

        // With rotation the visible box is h wide and w high.
        if ((transform & 4) != 0) {
            bw = h;
            bh = w;
        }

        int   dw  = bw, dh = bh;

        // clip against the bottom and right edges
        if (y + dh > clipH + clipY) {
            dh = clipH + clipY - y;
        }

        if (x + dw > clipW + clipX) {
            dw = clipW + clipX - x;
        }

        // clip against the left and top edges
        if (x < clipX) {
            skipX = clipX - x;
            dw -= skipX;
            x += skipX;
        }

        if (y < clipY) {
            skipY = clipY - y;
            dh -= skipY;
            y += skipY;
        }

        if (bw <= 0 || dw <= 0) {
            return  src;
        }

        if (bh <= 0 || dh <= 0) {
            return  src;
        }

        if (readOriginal) { // read the visible screen area into the destination
            directGraphics.getPixels(dst, 0, dw, x, y, dw, dh,
                         DirectGraphics.TYPE_INT_8888_ARGB);
        }

        // move the visible rows to their place in the full-size buffer
        if (dw != bw || dh != bh) {
            // Rows move to a stride of bw ≥ dw, so their targets never lie before their sources.
            // Going bottom-up keeps unread rows intact. For example, with dw 10, bw 16 and skipX 6,
            // row 1 goes to 22–31, which would overwrite row 2's source at 20–29 if row 1 moved
            // first.
            for (int row = dh - 1; row >= 0; row--) {
                System.arraycopy(dst, row * dw, dst,
                                 skipX + (row + skipY) * bw, dw);
            }
        }

        if ((transform & 4) != 0) {
            int rowStart = 0;
            int rowEnd = bh;
            int rowStep = 1;

            if ((transform & 1) != 0) {
                rowStart = bh - 1;
                rowEnd = -1;
                rowStep = -1;
            }

            final int lastColumn = bw - 1;
            // In the rotated layout one column of dst is bh entries apart. Bit 2 flips the walk to
            // start at column 0 and move forward.
            int columnStep = -bh;
            int columnStart = (bw - 1) * bh;

            if ((transform & 2) != 0) {
                columnStep = bh;
                columnStart = 0;
            }

            final int srcRowStep = rowStep;
            final int srcRowStart = rowStart;

            // The add, multiply and blend bits are applied in that order, and each one reworks the
            // same dst.
            if ((blend & 0x20) != 0) {
                blendAdd(src, srcRowStart, columnStart, srcRowStep,
                          dst, rowStart, rowStep, rowEnd,
                          lastColumn, columnStep, blendFactor);
            }

            if ((blend & 0x40) != 0) {
                blendMultiply(src, srcRowStart, columnStart, srcRowStep,
                               dst, rowStart, rowStep, rowEnd,
                               lastColumn, columnStep, blendFactor);
            }

            if ((blend & 0x80) != 0) {
                blendPixels(src, srcRowStart, columnStart, srcRowStep,
                            dst, rowStart, rowStep, rowEnd,
                            lastColumn, columnStep, blendFactor,
                            blendMode) ;
            }
        } else {
            int rowStart = 0;
            int rowEnd = bh;
            int rowStep = 1;

            if ((transform & 2) != 0) {
                rowStart = bh - 1;
                rowEnd = -1;
                rowStep = -1;
            }

            final int lastColumn = bw - 1;
            int columnStep = 1;
            int columnStart = 0;

            if ((transform & 1) != 0) {
                columnStep = -1;
                columnStart = bw - 1;
            }

            // Without rotation, the source row stride is the unrotated width w.
            final int srcRowStep = rowStep * w;
            final int srcRowStart = rowStart * w;

            if ((blend & 0x20) != 0) {
                blendAdd(src, srcRowStart, columnStart, srcRowStep,
                          dst, rowStart, rowStep, rowEnd,
                          lastColumn, columnStep, blendFactor) ;
            }

            if ((blend & 0x40) != 0) {
                blendMultiply(src, srcRowStart, columnStart, srcRowStep,
                               dst, rowStart, rowStep, rowEnd,
                               lastColumn, columnStep, blendFactor) ;
            }

            if ((blend & 0x80) != 0) {
                blendPixels(src, srcRowStart, columnStart, srcRowStep,
                            dst, rowStart, rowStep, rowEnd,
                            lastColumn, columnStep, blendFactor,
                            blendMode) ;
            }
        }

        resultWidth    = bw;
        resultHeight    = bh;

        // Any factor below 0xff leaves partial alpha, so the result must be drawn with blending.
        if (blendFactor < 0xff) {
            gridDirty       = true;
        } else {
            gridDirty       = false ;
        }

        return  dst;
    }


	// Overlay blend of 32-bit RGB pixels; mode selects which buffer acts as the base layer.
	private static final void blendPixels(int[] source, int sourceIndex, int sourceDelta, int sourceStride,
			int[] destination, int destIndex, int destStride, int stepCount, int pixelCount, int pixelStep, int alpha,
			int mode) {

		int destCounter = 0;

		if (mode == 0) {

			// The loop stops only when y equals stepCount exactly, so destStride must land on it.
			for (int y = destIndex; y != stepCount; y += destStride) {

				int tempSrcIndex = sourceIndex + sourceDelta;

				// Counts down to 0 inclusive, giving pixelCount+1 pixels per row.
				for (int x = pixelCount; x >= 0; --x) {

					int destPixel = destination[destCounter];
					int srcPixel = source[tempSrcIndex];
					int destR = (destPixel >> 16) & 0xFF;
					int destG = (destPixel >> 8) & 0xFF;
					int destB = destPixel & 0xFF;
					int srcR = (srcPixel >> 16) & 0xFF;
					int srcG = (srcPixel >> 8) & 0xFF;
					int srcB = srcPixel & 0xFF;

					// Overlay per channel: a source channel below 128 multiplies, otherwise it
					// screens, both doubled by >>7. Example: src 64, dest 200 gives 100; src 192,
					// dest 100 gives 255-(155*63>>7)=179.
					int r = ((srcR < 128) ? ((srcR * destR) >> 7)
							: (255 - (((255 - destR) * (255 - srcR)) >> 7)));

					int g = ((srcG < 128) ? ((srcG * destG) >> 7)
							: (255 - (((255 - destG) * (255 - srcG)) >> 7)));

					int b = ((srcB < 128) ? ((srcB * destB) >> 7)
							: (255 - (((255 - destB) * (255 - srcB)) >> 7)));

					// alpha is shifted in unmasked, so it must stay within 0..255 to leave the RGB
					// bytes intact.
					destination[destCounter] = (alpha << 24) | (r << 16) | (g << 8) | b;

					tempSrcIndex += pixelStep;

					destCounter++;
				}

				sourceIndex += sourceStride;
			}

		} else {

			for (int y = destIndex; y != stepCount; y += destStride) {

				int tempSrcIndex = sourceIndex + sourceDelta;

				for (int x = pixelCount; x >= 0; --x) {

					int srcPixel = source[tempSrcIndex];
					int destPixel = destination[destCounter];
					// In this mode the roles swap: the source pixel is the base and the
					// destination pixel decides between multiply and screen.
					int destR = (srcPixel >> 16) & 0xFF;
					int destG = (srcPixel >> 8) & 0xFF;
					int destB = srcPixel & 0xFF;
					int srcR = (destPixel >> 16) & 0xFF;
					int srcG = (destPixel >> 8) & 0xFF;
					int srcB = destPixel & 0xFF;

					int r = ((srcR < 128) ? ((srcR * destR) >> 7)
							: (255 - (((255 - destR) * (255 - srcR)) >> 7)));

					int g = ((srcG < 128) ? ((srcG * destG) >> 7)
							: (255 - (((255 - destG) * (255 - srcG)) >> 7)));

					int b = ((srcB < 128) ? ((srcB * destB) >> 7)
							: (255 - (((255 - destB) * (255 - srcB)) >> 7)));

					destination[destCounter] = (alpha << 24) | (r << 16) | (g << 8) | b;

					tempSrcIndex += pixelStep;

					destCounter++;
				}

				sourceIndex += sourceStride;
			}
		}
	}


	// Applies the active effect flags to a 4444 ARGB image; some effects draw directly and return null.
	static final short[] renderImage(Graphics g, short[] src, int x, int y, int w, int h,
			int transform, boolean fillTransparentPixels, boolean replaceTransparentPixels) {

		hasTransparency = fillTransparentPixels;
		cachedW = w;
		cachedH = h;

		// These effects work on pre-transformed pixels. Bit 4 swaps width and height.
		if ((effectFlags & 0x2b00) != 0) {
			if ((transform & 4) != 0) {
				cachedW = h;
				cachedH = w;
				w = cachedW;
				h = cachedH;
			}
			src = Sprite.transform(src, w, h, transform);
		}

		short[] buffer = Sprite.resize(src, w, h);

		// Scaled drawing, rendered in horizontal slices that fit into the buffer
		if ((effectFlags & 0x1000) != 0) {
			boolean hasAlpha = resolveFlagMode(replaceTransparentPixels, intTable[0]);
			int percentX = getPrimaryLevel();
			int percentY = getScaleY();
			int level = intTable[2];
			int offset = 0;
			int rotation;

			if ((rotation = transform & ~1) != 0) {
				if ((rotation & 4) != 0) {
					cachedW = h;
					cachedH = w;
					w = cachedW;
					h = cachedH;
				}
				buffer = Sprite.resize(src = Sprite.transform(src, w, h, rotation), w, h);
			}

			// Rounds the scaled size up. Example: w=10 at 55 percent gives 550/100=5 plus 1 for
			// the remainder, so 6.
			int actualWidth = w * percentX / 100 + (w * percentX % 100 != 0 ? 1 : 0);
			int actualHeight = h * percentY / 100 + (h * percentY % 100 != 0 ? 1 : 0);

			if (actualWidth > 0 && actualHeight > 0) {
				// 8.8 fixed-point source step per output pixel. Example: w=10, actualWidth=6 gives
				// 2560/6=426, about 1.66.
				int scaleXFixed = (w << 8) / actualWidth;
				int scaleYFixed = (h << 8) / actualHeight;
				int imageWidth = Sprite.width;
				int imageHeight = Sprite.height;
				int fullWidth = actualWidth;
				int startColumn = 0;
				int endColumn = actualWidth;
				int startRow = 0;

				// Clips against the left and top edges and returns null once nothing is visible.
				if (x < 0) {
					if ((actualWidth += x) <= 0)
						return null;
					startColumn = -x;
					x = 0;
				}

				if (y < 0) {
					if ((actualHeight += y) <= 0)
						return null;
					startRow = -y;
					y = 0;
				}

				// Clips against Sprite.width; the right part of the source is skipped.
				if (x + actualWidth > imageWidth) {
					if ((actualWidth = imageWidth - x) <= 0)
						return null;
					endColumn = startColumn + actualWidth;
				}

				int sliceH;
				// sliceH is how many output rows fit in the buffer. If the buffer is shorter than
				// one row nothing is drawn.
				if ((y + actualHeight <= imageHeight || (actualHeight = imageHeight - y) > 0)
						&& (sliceH = buffer.length / actualWidth) > 0) {
					int rowsLeft = sliceH;
					int drawY = y;

					if (level < 0) {
						int sliceSize = sliceH * actualWidth;
						int srcXStart;
						int srcXDelta;

						// Columns are written right to left, so the unmirrored walk starts at
						// endColumn-1 and decreases. The mirrored walk starts at the mirror of
						// that column and increases.
						if ((transform & 1) != 0) {
							srcXStart = (fullWidth - endColumn) * scaleXFixed;
							srcXDelta = scaleXFixed;
						} else {
							srcXStart = (endColumn - 1) * scaleXFixed;
							srcXDelta = -scaleXFixed;
						}

						int destRowsLeft;
						// The first slice drawn is the bottom remainder, and a full slice is used
						// when the height divides evenly. Example: actualHeight=10, sliceH=4 draws
						// 2 rows at y+8, then 4 at y+4, then 4 at y.
						if ((destRowsLeft = actualHeight - actualHeight / sliceH * sliceH) == 0) {
							destRowsLeft = sliceH;
						}

						int rowsInSlice = destRowsLeft;
						int outPos = destRowsLeft * actualWidth;
						int destY = y + actualHeight - destRowsLeft;
						int srcRowsLeft = actualHeight;
						int srcY = (actualHeight + startRow) * scaleYFixed;

						// Fills the buffer backwards, drawing the lowest slice first
						while (--srcRowsLeft >= 0) {
							// Source row times w, in 8.8, plus the column position; both are
							// shifted down when reading.
							int sx = (((srcY -= scaleYFixed) >> 8) * w << 8) + srcXStart;
							int column = endColumn;
							while (--column >= startColumn) {
								outPos--;
								buffer[outPos] = src[sx >> 8];
								sx += srcXDelta;
							}

							if (--destRowsLeft == 0) {
								drawShortPixels(g, buffer, 0, actualWidth, x, destY, actualWidth, rowsInSlice,
										fillTransparentPixels);
								rowsInSlice = sliceH;
								destY -= sliceH;
								destRowsLeft = sliceH;
								// Every slice after the first is full, so the write index restarts
								// at the end of a full slice.
								outPos = sliceSize;
							}
						}
					} else {
						int srcXStart;
						int srcXDelta;

						if ((transform & 1) != 0) {
							srcXStart = (fullWidth - startColumn - 1) * scaleXFixed;
							srcXDelta = -scaleXFixed;
						} else {
							srcXStart = startColumn * scaleXFixed;
							srcXDelta = scaleXFixed;
						}

						if (!hasAlpha && !fillTransparentPixels) {
							// The top nibble of level becomes the alpha nibble. Example: 0xC8
							// gives 0xC000.
							int alphaBits = (level & 0xf0) << 8;
							int row = 0;
							int srcYFixed = startRow * scaleYFixed;
							while (row < actualHeight) {
								int rowStart = (srcYFixed >> 8) * w;
								int column = 0;
								int srcX = srcXStart;
								while (column < actualWidth) {
									buffer[offset++] = (short) (alphaBits | src[rowStart + (srcX >> 8)] & 0xfff);
									column++;
									srcX += srcXDelta;
								}

								if (--rowsLeft == 0) {
									drawShortPixels(g, buffer, 0, actualWidth, x, drawY, actualWidth, sliceH, true);
									drawY += sliceH;
									rowsLeft = sliceH;
									offset = 0;
								}
								row++;
								srcYFixed += scaleYFixed;
							}
						} else if (!hasAlpha && fillTransparentPixels) {
							int alphaBits = (level & 0xf0) << 8;
							int row = 0;
							int srcYFixed = startRow * scaleYFixed;
							while (row < actualHeight) {
								int rowStart = (srcYFixed >> 8) * w;
								int column = 0;
								int srcX = srcXStart;
								while (column < actualWidth) {
									int color;
									// Pixels whose RGB equals 0xF0F are written as 0, fully
									// transparent.
									if ((color = src[rowStart + (srcX >> 8)] & 0xfff) != 3855) {
										buffer[offset++] = (short) (alphaBits | color);
									} else {
										buffer[offset++] = 0;
									}
									column++;
									srcX += srcXDelta;
								}

								if (--rowsLeft == 0) {
									drawShortPixels(g, buffer, 0, actualWidth, x, drawY, actualWidth, sliceH, true);
									drawY += sliceH;
									rowsLeft = sliceH;
									offset = 0;
								}
								row++;
								srcYFixed += scaleYFixed;
							}
						} else {
							int row = 0;
							int srcYFixed = startRow * scaleYFixed;
							while (row < actualHeight) {
								int rowStart = (srcYFixed >> 8) * w;
								int column = 0;
								int srcX = srcXStart;
								while (column < actualWidth) {
									int srcIdx = rowStart + (srcX >> 8);
									// Scales the source alpha by level. Example: alpha 0xF, level
									// 128 gives 0xF0*128>>8=0x78, so alpha 7.
									int alphaBits = ((src[srcIdx] >> 8 & 0xf0) * level >> 8 & 0xff & 0xf0) << 8;
									buffer[offset++] = (short) (alphaBits | src[srcIdx] & 0xfff);
									column++;
									srcX += srcXDelta;
								}

								if (--rowsLeft == 0) {
									drawShortPixels(g, buffer, 0, actualWidth, x, drawY, actualWidth, sliceH, true);
									drawY += sliceH;
									rowsLeft = sliceH;
									offset = 0;
								}
								row++;
								srcYFixed += scaleYFixed;
							}
						}

						// Draws the last, partly filled slice
						if (rowsLeft != sliceH) {
							drawShortPixels(g, buffer, 0, actualWidth, x, drawY, actualWidth, sliceH - rowsLeft, true);
						}
					}
				}
				return null;
			}
			return null;
		}

		// Alpha level
		if ((effectFlags & 0x800) != 0) {
			boolean hasAlpha = resolveFlagMode(replaceTransparentPixels, intTable[0]);
			int level = intTable[1];
			int processedPixels = w * h;
			// level is clamped to 0..255. Its top nibble becomes the alpha: 200 gives 0xC000.
			int clamped = (level < 0 ? 0 : level > 255 ? 255 : level) & 0xff;

			if (hasAlpha) {
				while (processedPixels > 0) {
					processedPixels--;
					// Scales the existing alpha nibble. Example: 15 at level 128 gives 7.
					int alpha = (src[processedPixels] >> 12 & 0xf) * clamped >> 8;
					buffer[processedPixels] = (short) (src[processedPixels] & 0xfff | (alpha & 0xf) << 12);
				}
			} else if (fillTransparentPixels) {
				int alphaBits = clamped << 8 & 0xf000;
				while (processedPixels > 0) {
					processedPixels--;
					if ((src[processedPixels] & 0xfff) != 3855) {
						buffer[processedPixels] = (short) (src[processedPixels] & 0xfff | alphaBits);
						continue;
					}
					buffer[processedPixels] = 0;
				}
			} else {
				int alphaBits = clamped << 8 & 0xf000;
				while (processedPixels > 0) {
					processedPixels--;
					buffer[processedPixels] = (short) (src[processedPixels] & 0xfff | alphaBits);
				}
			}

			hasTransparency = true;
			return buffer;
		}

		// Grayscale from the red channel, optionally faded or with an alpha level
		if ((effectFlags & 0x100) != 0) {
			boolean hasAlpha = resolveFlagMode(replaceTransparentPixels, intTable[0]);
			int mixFactor = intTable[2];
			int level = intTable[1];
			int processedPixels = w * h;

			if (level < 0) {
				if (mixFactor <= 0) {
					while (processedPixels != 0) {
						processedPixels--;
						short pixel;
						// The red nibble is copied into green and blue; alpha and red are kept by
						// 0xff00.
						int gray = ((pixel = src[processedPixels]) & 0xf00) >> 8 & 0xf;
						buffer[processedPixels] = (short) (pixel & 0xff00 | gray << 4 | gray);
					}
				} else if (mixFactor < 255) {
					while (processedPixels != 0) {
						processedPixels--;
						short pixel;
						int gray = ((pixel = src[processedPixels]) & 0xf00) >> 8 & 0xf;
						// Moves each channel from gray back toward its own value by mixFactor/256.
						// Example: red 8, green 0, mixFactor 128 gives green 4.
						buffer[processedPixels] = (short) (pixel & 0xff00
								| (gray + ((((pixel & 0xf0) >> 4 & 0xf) - gray) * mixFactor >> 8) & 0xf) << 4
								| gray + (((pixel & 0xf) - gray) * mixFactor >> 8) & 0xf);
					}
				} else {
					// A mixFactor of 255 or more leaves the image unchanged.
					buffer = src;
				}
			} else {
				hasTransparency = true;

				if (hasAlpha) {
					while (processedPixels != 0) {
						processedPixels--;
						int gray = (src[processedPixels] & 0xf00) >> 8 & 0xf;
						buffer[processedPixels] = (short) (((src[processedPixels] >> 12 & 0xf) * level >> 8 & 0xf) << 12
								| gray << 8 | gray << 4 | gray);
					}
				} else if (fillTransparentPixels) {
					int alphaBits = level << 8 & 0xf000;
					while (processedPixels != 0) {
						processedPixels--;
						short pixel;
						if (((pixel = src[processedPixels]) & 0xfff) != 3855) {
							int gray = pixel >> 8 & 0xf;
							buffer[processedPixels] = (short) (alphaBits | gray << 8 | gray << 4 | gray);
							continue;
						}
						buffer[processedPixels] = 0;
					}
				} else {
					int alphaBits = level << 8 & 0xf000;
					while (processedPixels != 0) {
						processedPixels--;
						int gray = src[processedPixels] >> 8 & 0xf;
						buffer[processedPixels] = (short) (alphaBits | gray << 8 | gray << 4 | gray);
					}
				}
			}

			return buffer;
		}

		// Draws the image, then builds a colored band whose alpha peaks in its middle column
		if ((effectFlags & 0x200) != 0) {
			boolean hasAlpha = resolveFlagMode(replaceTransparentPixels, intTable[0]);
			int start = intTable[1];
			int size = intTable[2];
			int baseColor = intTable[3] & 0xffffff;
			int index = 0;
			// baseColor is masked to 24 bits, so the first term is always zero. Each channel keeps
			// its top nibble: 0xFF8040 becomes 0x0F84.
			int rgb = (baseColor & ~0xffffff) >> 16 & 0xf000
					| (baseColor & 0xff0000) >> 12 & 0xf00
					| baseColor >> 8 & 0xff & 0xf0
					| (baseColor & 0xff) >> 4 & 0xf;

			drawShortPixels(g, src, 0, w, x, y, w, h, true);

			if (!hasAlpha) {
				for (int row = 0; row < h; row++) {
					for (int column = 0; column < w; column++) {
						int alpha = 0;
						if (column > start && column < start + size && (src[index] & 0xf000) != 0
								&& (src[index] & 0xfff) != 0) {
							int dist = column - (start + (size >> 1));
							// Alpha peaks at 255 in the band's centre column and falls linearly.
							// Example: start=0, size=10, column 2 gives 255-(3<<8)/5=102. A size
							// below 2 lets no column pass the test, so size>>1 is never zero here.
							alpha = 255 - ((dist < 0 ? -dist : dist) << 8) / (size >> 1);
						}
						buffer[index] = (short) (alpha << 8 & 0xf000 | rgb);
						index++;
					}
				}
			} else {
				for (int row = 0; row < h; row++) {
					for (int column = 0; column < w; column++) {
						int alpha = 0;
						if (column > start && column < start + size && (src[index] & 0xf000) != 0
								&& (src[index] & 0xfff) != 0) {
							int dist = column - (start + (size >> 1));
							alpha = 255 - ((dist < 0 ? -dist : dist) << 8) / (size >> 1);
						}
						buffer[index] = (short) ((src[index] >> 12 & 0xf) * alpha >> 8 << 12 & 0xf000 | rgb);
						index++;
					}
				}
			}

			hasTransparency = true;
			return buffer;
		}

		if ((effectFlags & 0x20) != 0) {
			// effects are masked to 0xe0, so a set 0x80 blend also runs after this effect.
			return blitRegion(g, src, buffer, x, y, w, h, transform,
					effectFlags & 0xe0, intTable[0], 0, true);
		}

		if ((effectFlags & 0x40) != 0) {
			return blitRegion(g, src, buffer, x, y, w, h, transform,
					effectFlags & 0xe0, intTable[0], 0, true);
		}

		// Replaces every pixel with the sign bit set by a single color
		if ((effectFlags & 0x80) == 0 && (effectFlags & 0x2000) != 0) {
			int color = intTable[0];
			int processedPixels = w * h;
			short value = (short) color;

			while (processedPixels > 0) {
				processedPixels--;
				if ((src[processedPixels] & ~0xffffff) != 0) {
					buffer[processedPixels] = value;
					continue;
				}
				buffer[processedPixels] = src[processedPixels];
			}

			// Only a fill whose alpha nibble is 0xF keeps the result marked opaque.
			if ((value & 0xf000) != 61440)
				hasTransparency = true;
			return buffer;
		}

		return null;
	}


	// Reads the screen area under the image (clipped) and combines it with the image pixels.
	static final short[] blitRegion(Graphics g, short[] src, short[] dst, int x, int y, int w, int h,
			int transform, int effects, int blendFactor, int blendMode, boolean readScreen) {

		int ix = 0;
		int iy = 0;
		int iw = w;
		int ih = h;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		if ((transform & 4) != 0) {
			iw = h;
			ih = w;
		}

		int dx = iw;
		int dy = ih;

		// Intersects the image with the clip rectangle; ix and iy are the skipped image columns
		// and rows.
		if (y + dy > clipH + clipY) {
			dy = clipH + clipY - y;
		}

		if (x + dx > clipW + clipX) {
			dx = clipW + clipX - x;
		}

		if (x < clipX) {
			ix = clipX - x;
			dx -= ix;
			x += ix;
		}

		if (y < clipY) {
			iy = clipY - y;
			dy -= iy;
			y += iy;
		}

		if (iw <= 0 || dx <= 0)
			return src;
		if (ih <= 0 || dy <= 0)
			return src;

		if (readScreen) {
			// Screen pixels arrive packed, dx per row, in 4444 format.
			directGraphics.getPixels(dst, 0, dx, x, y, dx, dy, 4444);
		}

		// Spreads the clipped rows to their place in the full-size buffer
		if (dx != iw || dy != ih) {
			// Rows are moved from last to first because each row's target index is never below its
			// packed source index, so a forward copy would overwrite packed rows not yet moved.
			// Example: dx=3, iw=5, ix=1, iy=0 moves row 1 from index 3 to 6 before row 0 from 0 to
			// 1.
			for (int row = dy - 1; row >= 0; --row)
				System.arraycopy(dst, row * dx, dst, ix + (row + iy) * iw, dx);
		}

		if ((transform & 4) != 0) {
			int startRow = 0;
			int endRow = ih;
			int rowStep = 1;
			if ((transform & 1) != 0) {
				startRow = ih - 1;
				endRow = -1;
				rowStep = -1;
			}

			int lastColumn = iw - 1;
			// For a 90-degree transform, src rows are ih long, so one output pixel steps ih
			// through src.
			int pixelStep = -ih;
			int sourceDelta = (iw - 1) * ih;
			if ((transform & 2) != 0) {
				pixelStep = ih;
				sourceDelta = 0;
			}

			int sourceStride = rowStep;
			int sourceIndex = startRow;

			if ((effects & 0x20) != 0)
				addShortPixels(src, sourceIndex, sourceDelta, sourceStride, dst, startRow, rowStep, endRow,
						lastColumn, pixelStep, blendFactor);

			if ((effects & 0x40) != 0)
				multiplyShortPixels(src, sourceIndex, sourceDelta, sourceStride, dst, startRow, rowStep, endRow,
						lastColumn, pixelStep, blendFactor);

			if ((effects & 0x80) != 0)
				blendPixels(src, sourceIndex, sourceDelta, sourceStride, dst, startRow, rowStep, endRow,
						lastColumn, pixelStep, blendFactor, 0);

		} else {
			int startRow = 0;
			int endRow = ih;
			int rowStep = 1;
			if ((transform & 2) != 0) {
				startRow = ih - 1;
				endRow = -1;
				rowStep = -1;
			}

			int lastColumn = iw - 1;
			int pixelStep = 1;
			int sourceDelta = 0;
			if ((transform & 1) != 0) {
				pixelStep = -1;
				sourceDelta = iw - 1;
			}

			// Stride uses the untransposed width w of src.
			int sourceStride = rowStep * w;
			int sourceIndex = startRow * w;

			if ((effects & 0x20) != 0)
				addShortPixels(src, sourceIndex, sourceDelta, sourceStride, dst, startRow, rowStep, endRow,
						lastColumn, pixelStep, blendFactor);

			if ((effects & 0x40) != 0)
				multiplyShortPixels(src, sourceIndex, sourceDelta, sourceStride, dst, startRow, rowStep, endRow,
						lastColumn, pixelStep, blendFactor);

			if ((effects & 0x80) != 0)
				blendPixels(src, sourceIndex, sourceDelta, sourceStride, dst, startRow, rowStep, endRow,
						lastColumn, pixelStep, blendFactor, 0);
		}

		cachedW = iw;
		cachedH = ih;
		// Any blendFactor below 255 leaves the result partly transparent.
		hasTransparency = blendFactor < 255;

		return dst;
	}


	// Overlay-blends 4-bit RGB channels of two 0x0RGB pixel runs into destination, tagging each result with the
	// 4-bit value in alpha. With mode == 0 the existing output pixel lies over the source, otherwise the source
	// lies over the output pixel.
	private static final void blendPixels(short[] source, int sourceIndex, int sourceDelta, int sourceStride, short[] destination, int destIndex, int destStride, int stepCount, int pixelCount,
			int pixelStep, int alpha, int mode) {
		int outPos = 0;
		if (mode == 0) {
			// The outer loop stops only when row equals stepCount exactly, so stepCount - destIndex
			// must be a multiple of destStride. The inner loop runs pixelCount + 1 times, and
			// outPos keeps counting across rows, so the output is packed with no row gaps.
			for (int row = destIndex; row != stepCount; row += destStride) {
				int col = sourceIndex + sourceDelta;
				for (int remaining = pixelCount; remaining >= 0; remaining--) {
					short overPix = destination[outPos];
					short underPix = source[col];
					int overR = (overPix & 0xf00) >> 8;
					int overG = (overPix & 0xf0) >> 4;
					int overB = overPix & 0xf;
					int underR = (underPix & 0xf00) >> 8;
					int underG = (underPix & 0xf0) >> 4;
					int underB = underPix & 0xf;
					int red;
					// An under channel below 8 multiplies, otherwise it screens. For example,
					// under 4 and over 10 give 40 >> 3 = 5, and under 12 and over 10 give 15 - (3
					// * 5 >> 3) = 14. Results stay in 0..15.
					if (underR < 8) {
						red = underR * overR >> 3;
					} else {
						red = 15 - ((15 - underR) * (15 - overR) >> 3);
					}
					int green;
					if (underG < 8) {
						green = underG * overG >> 3;
					} else {
						green = 15 - ((15 - underG) * (15 - overG) >> 3);
					}
					int blue;
					if (underB < 8) {
						blue = underB * overB >> 3;
					} else {
						blue = 15 - ((15 - underB) * (15 - overB) >> 3);
					}
					// alpha is shifted into the top nibble, so any bits above 4 are lost in the
					// short cast.
					destination[outPos] = (short) (alpha << 12 | red << 8 | green << 4 | blue);
					col += pixelStep;
					++outPos;
				}
				sourceIndex += sourceStride;
			}
			return;
		}
		for (int row = destIndex; row != stepCount; row += destStride) {
			int col = sourceIndex + sourceDelta;
			for (int remaining = pixelCount; remaining >= 0; remaining--) {
				short overPix = source[col];
				short underPix = destination[outPos];
				int overR = (overPix & 0xf00) >> 8;
				int overG = (overPix & 0xf0) >> 4;
				int overB = overPix & 0xf;
				int underR = (underPix & 0xf00) >> 8;
				int underG = (underPix & 0xf0) >> 4;
				int underB = underPix & 0xf;
				int red;
				if (underR < 8) {
					red = underR * overR >> 3;
				} else {
					red = 15 - ((15 - underR) * (15 - overR) >> 3);
				}
				int green;
				if (underG < 8) {
					green = underG * overG >> 3;
				} else {
					green = 15 - ((15 - underG) * (15 - overG) >> 3);
				}
				int blue;
				if (underB < 8) {
					blue = underB * overB >> 3;
				} else {
					blue = 15 - ((15 - underB) * (15 - overB) >> 3);
				}
				destination[outPos] = (short) (alpha << 12 | red << 8 | green << 4 | blue);
				col += pixelStep;
				++outPos;
			}
			sourceIndex += sourceStride;
		}
	}


	// Fills a rectangle with a colour gradient; direction 4 runs right to left, 8 left to right,
	// 16 bottom to top and 32 top to bottom.
	public static void drawGradientRect(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int direction) {
		int fromR = fromColor >> 16 & 0xFF;
		int fromG = fromColor >> 8 & 0xFF;
		int fromB = fromColor & 0xFF;
		int toR = toColor >> 16 & 0xFF;
		int toG = toColor >> 8 & 0xFF;
		int toB = toColor & 0xFF;
		int deltaR = toR - fromR;
		int deltaG = toG - fromG;
		int deltaB = toB - fromB;
		int right = x + width - 1;
		int bottom = y + height - 1;
		// Channels are 16.16 fixed point. For example, 0 to 255 over a span of 255 steps by 65536,
		// which is one level per line, so the last line lands on toColor.
		int red = fromR << 16;
		int green = fromG << 16;
		int blue = fromB << 16;
		if (direction == 4) {
			// span is width - 1, so a width of 1 divides by zero and throws ArithmeticException.
			// Any direction value other than 4, 8, 16 or 32 draws nothing.
			int span = right - x;
			int stepR = (deltaR << 16) / span;
			int stepG = (deltaG << 16) / span;
			int stepB = (deltaB << 16) / span;
			for (int lineX = right; lineX >= x; --lineX) {
				setColorRgb(g, red >> 16, green >> 16, blue >> 16);
				drawLine(g, lineX, y, lineX, bottom);
				red += stepR;
				green += stepG;
				blue += stepB;
			}
			return;
		}
		if (direction == 8) {
			int span = right - x;
			int stepR = (deltaR << 16) / span;
			int stepG = (deltaG << 16) / span;
			int stepB = (deltaB << 16) / span;
			for (int lineX = x; lineX <= right; ++lineX) {
				setColorRgb(g, red >> 16, green >> 16, blue >> 16);
				drawLine(g, lineX, y, lineX, bottom);
				red += stepR;
				green += stepG;
				blue += stepB;
			}
			return;
		}
		if (direction == 16) {
			int span = bottom - y;
			int stepR = (deltaR << 16) / span;
			int stepG = (deltaG << 16) / span;
			int stepB = (deltaB << 16) / span;
			for (int lineY = bottom; lineY >= y; --lineY) {
				setColorRgb(g, red >> 16, green >> 16, blue >> 16);
				drawLine(g, x, lineY, right, lineY);
				red += stepR;
				green += stepG;
				blue += stepB;
			}
			return;
		}
		if (direction == 32) {
			int span = bottom - y;
			int stepR = (deltaR << 16) / span;
			int stepG = (deltaG << 16) / span;
			int stepB = (deltaB << 16) / span;
			for (int lineY = y; lineY <= bottom; ++lineY) {
				setColorRgb(g, red >> 16, green >> 16, blue >> 16);
				drawLine(g, x, lineY, right, lineY);
				red += stepR;
				green += stepG;
				blue += stepB;
			}
		}
	}


	// Draws an anti-aliased line in color whose alpha fades from alphaStart to alphaEnd,
	// splitting each step's coverage between two neighbouring pixels.
	private static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int color, int alphaStart, int alphaEnd) {
		if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
			// Endpoints are swapped so x always increases. The two alpha ends are swapped with
			// them, which keeps the fade attached to the same end of the line.
			if (x2 < x1) {
				int swap = x1;
				x1 = x2;
				x2 = swap;
				swap = y1;
				y1 = y2;
				y2 = swap;
				swap = alphaStart;
				alphaStart = alphaEnd;
				alphaEnd = swap;
			}
			int dx = x2 - x1;
			int dy = y2 - y1;
			int slope = 0;
			if (dx != 0) {
				slope = (dy << 16) / dx;
			}
			int startX = x1;
			int pos = (y1 << 16) + slope;
			int endX = x2;
			int alphaStep = 0;
			if (dx != 0) {
				alphaStep = (alphaEnd - alphaStart << 16) / dx;
			}
			int[] pixels = Sprite.getPixelBuffer(null);
			int alpha = alphaStart << 16;
			boolean drawn = false;
			int from = startX > g.getClipX() ? startX : g.getClipX();
			int to = endX < g.getClipX() + g.getClipWidth() ? endX
					: g.getClipX() + g.getClipWidth();
			// pos and alpha are advanced past the columns clipped off on the left, so the gradient
			// stays aligned with the unclipped line.
			int skipped = from - startX;
			pos += slope * skipped;
			alpha += alphaStep * skipped;
			int clipBottom = g.getClipY() + g.getClipHeight();
			int clipY = g.getClipY();
			for (int x = from; x < to; x++) {
				int y = pos >> 16;
				if (y >= clipY && y < clipBottom) {
					drawn = true;
					// frac splits coverage between two neighbouring pixels. The 0..255 coverage
					// times alpha, masked above bit 24, gives the alpha byte. For example,
					// alpha 255 and frac 0 give 0xFE. The color is ORed in afterwards.
					int frac = pos & 0xffff;
					pixels[0] = (((65535 - frac) >> 8) * alpha & ~0xffffff) | color;
					pixels[1] = ((frac >> 8) * alpha & ~0xffffff) | color;
					drawPixels(g, pixels, 0, 1, x, y, 1, 2, true);
					pos += slope;
					alpha += alphaStep;
				} else {
					pos += slope;
					alpha += alphaStep;
					// The line is monotonic across the minor axis, so once it has been drawn and
					// then leaves the clip, it cannot come back.
					if (drawn) {
						return;
					}
				}
			}
			return;
		}
		// Same procedure with y as the major axis; here the two coverage pixels lie side by side.
		if (y2 < y1) {
			int swap = x1;
			x1 = x2;
			x2 = swap;
			swap = y1;
			y1 = y2;
			y2 = swap;
			swap = alphaStart;
			alphaStart = alphaEnd;
			alphaEnd = swap;
		}
		int dx = x2 - x1;
		int dy = y2 - y1;
		int slope = 0;
		if (dy != 0) {
			slope = (dx << 16) / dy;
		}
		int startY = y1;
		int pos = (x1 << 16) + slope;
		int endY = y2;
		int alphaStep = 0;
		if (dy != 0) {
			alphaStep = (alphaEnd - alphaStart << 16) / dy;
		}
		int alpha = alphaStart << 16;
		int[] pixels = Sprite.scratchBuffer;
		boolean drawn = false;
		int from = startY > g.getClipY() ? startY : g.getClipY();
		int to = endY < g.getClipY() + g.getClipHeight() ? endY
				: g.getClipY() + g.getClipHeight();
		int skipped = from - startY;
		pos += slope * skipped;
		alpha += alphaStep * skipped;
		int clipRight = g.getClipX() + g.getClipWidth();
		int clipX = g.getClipX();
		for (int y = from; y < to; y++) {
			int x = pos >> 16;
			if (x >= clipX && x < clipRight) {
				drawn = true;
				int frac = pos & 0xffff;
				pixels[0] = (((65535 - frac) >> 8) * alpha & ~0xffffff) | color;
				pixels[1] = ((frac >> 8) * alpha & ~0xffffff) | color;
				drawPixels(g, pixels, 0, 2, x, y, 2, 1, true);
				pos += slope;
				alpha += alphaStep;
			} else {
				pos += slope;
				alpha += alphaStep;
				if (drawn) {
					return;
				}
			}
		}
	}


	protected final void pointerDragged(int x, int y) {
	}


	protected final void pointerPressed(int x, int y) {
	}


	protected final void pointerReleased(int x, int y) {
	}
}
