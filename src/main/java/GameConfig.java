/*
 * Runs the game's world objects and the player's car physics. Each instance is an actor in one of
 * four doubly linked layer lists kept sorted by drawOrder. spawnActor inserts actors, updateAll
 * walks the layers once per frame and culls, removes or updates each actor through handleEvent(2)
 * according to its flag bits, and drawAll then draws the same lists by type. The car (type 232)
 * lives in static fields: two wheels and a head joined by three springs, plus a centre body and a
 * probe body, stepped in sub-steps and pushed out of tile shapes and out of other actors. Other
 * actors offer themselves for collision through updateTargets, which fills static contact slots;
 * the car's update uses those slots and then clears them. Body positions are fixed point with 8
 * fractional bits, while actor x and y are whole pixels.
 */
import javax.microedition.lcdui.Graphics;

final class GameConfig {

  /**
   * Heads of the four layer lists, indexed by layer. Public spawnActor links into layer 1 and
   * enterEffect into layer 2. findActor, both broadcasts, the chase reset loop and the type 234
   * claim loop search layer 1 only.
   */
  static GameConfig[] actorLayers = new GameConfig[4];
  /**
   * Update area that updateAll recomputes each frame as left, top, right, bottom in world pixels.
   * With the view at (1000, 500) it spans x 760 to 1480 and y 340 to 980. That is a 240 px margin
   * on either side of the 240 px width, and a 160 px margin above and below the 320 px height.
   */
  private static int[] viewBounds = new int[4];

  /**
   * Per-actor parameters: data[1] is the id and data[2], data[3] the start position. The meaning
   * of later slots depends on type, and runScript reads inline commands from it for type 234.
   */
  int[] data;

  // Car wheel animations: the alternative set is used while useAltSprites is on
  private static GameEngine2 frontWheelSprite;
  private static GameEngine2 rearWheelSprite;
  private static GameEngine2 frontWheelStub;
  private static GameEngine2 rearWheelStub;
  static GameEngine2 headSprite;
  private static GameEngine2 boostSprite;

  /**
   * wheelWeight and headWeight are passed to Body as masses and are also the weights in
   * updateCenter, so the centre lies 5/31 of the way from the wheel midpoint toward the head.
   */
  private static int wheelWeight = 13;
  private static int headWeight = 5;
  /**
   * Stiffness given to all three springs when initCar builds them; crashCar later sets the two
   * axle springs to 256.
   */
  private static int springRate = 56;
  private static int driveDivisor = 10;
  /**
   * Passed as the y force to integrate for each body on every physics sub-step.
   */
  static int gravity = 102400;
  /**
   * Limit of the front wheel's drive in both directions; drive steps toward it by maxDrive /
   * driveDivisor.
   */
  static int maxDrive = 2452480;
  /**
   * Becomes chassisLink.slack while a tilt key is held, with a sign that depends on the key pair.
   */
  static int tiltForce = 38400;
  /**
   * Passed to the wheel, centre and probe bodies when initCar builds them.
   */
  static int airDrag = 140;
  /**
   * Scales the launch velocity a type 202 actor gives the car.
   */
  static int speedLimit = 1920;
  /**
   * Share of a spring's stretch correction also given to the previous position (256 = all). At 0
   * a stretch correction takes the stretching speed away, so the bike settles instead of jittering.
   */
  static int damping = 0;
  private static int nitroSpeed = 5;
  /**
   * Set from a type 205 launcher's data[13], together with bonusActive, when onWheelContact arms
   * that launcher.
   */
  static int bonusSpeedLimit = 0;
  static boolean bonusActive = false;
  private static int steerTrim = 5;
  /**
   * Number of filled rows in safeBoxes; initCar sets it to 0 and script command 127 adds one.
   */
  private static int safeBoxCount = 0;
  /**
   * Inclusive rectangles in 20 px tile units as left, top, right, bottom. collideWithTerrain
   * ignores terrain for a ball whose tile lies in any of the first safeBoxCount rows.
   */
  private static int[][] safeBoxes = new int[][] {
    new int[4], new int[4], new int[4], new int[4], new int[4],
    new int[4], new int[4], new int[4], new int[4], new int[4]
  };

  // Weighted centre of the car bodies (fixed point, 8 fractional bits)
  static int camX;
  static int camY;

  /**
   * One row per GameEngine.controlScheme, read as key pairs. Slots 0 and 1 raise drive toward
   * maxDrive with zero friction, 2 and 3 lower it toward -maxDrive, 4 and 5 set a negative tilt
   * and 6 and 7 a positive one. Either key of a pair has the same effect.
   */
  private static final int[][] steerKeys = new int[][] {
      {1, 8, 2, 14, 3, 10, 4, 12},
      {4, 12, 3, 10, 1, 8, 2, 14}};

  /**
   * Car bodies, built by initCar and cleared by resetStatics. The car's update and draw read them
   * directly, so initCar must run before either.
   */
  private static Body frontBall;
  private static Body rearBall;
  /**
   * centerBall is moved to the weighted centre on each sub-step and is only used for contact
   * tests. probeBall sits 20 px further out than the head on the head's side of the chassis.
   */
  private static Body centerBall;
  private static Body probeBall;

  /**
   * headBall is the rider's head, tied to both wheels by the axle springs. ghostBall takes the
   * head's position when the car crashes; from then on it is integrated, collided and drawn as the
   * loose head.
   */
  static Body headBall;
  static Body ghostBall;

  /**
   * Passed as the scratch argument of every resolveCollision call.
   */
  private static Body scratchVector;

  /**
   * chassisLink joins the two wheels and carries the tilt force in its slack field. leftAxle and
   * rightAxle join each wheel to the head.
   */
  private static Spring chassisLink;
  private static Spring leftAxle;
  private static Spring rightAxle;

  /**
   * Direction index from angleIndex for the front-to-rear heading, 0 to 35. drawCar uses it as the
   * frame of heading-based sprites, and crashCar picks the crash pose with it.
   */
  private static int lastHeading;

  /**
   * Nitro gauge. addHeat caps it at 100, nitro spends 30 and initCar starts it at 30.
   */
  static int heat;
  /**
   * Nitro time left. It is set to 2000 on nitro and lowered by frameDelta each update; while it is
   * positive, wheel friction is 0 and the boost sprite is drawn.
   */
  static int bonusTimer;
  static int trickFrames;
  /**
   * Index of the running trick into the pairs of trickTable, or -1 when no trick runs.
   */
  public static int trickIndex = -1;
  // Pairs of (head animation, score) for tricks
  public static int[] trickTable = {8, 95, 9, 90, 10, 85, 11, 80, 16, 95, 17, 90, 18, 85, 19, 80};
  static boolean useAltSprites = false;
  /**
   * Toggles between 0 and 1 on each drawCar while the car is nearly still, shifting the drawn head
   * by 0 or 1 px along the chassis normal.
   */
  private static int lastHeadingSwing = 0;
  /**
   * Set true before each sub-step's tests and cleared by any terrain or actor contact, so after
   * the loop they describe only the last sub-step.
   */
  private static boolean frontAirborne = false;
  private static boolean rearAirborne = false;
  private static boolean centerAirborne = false;
  /**
   * Number of physics sub-steps run in the last car update.
   */
  private static int tickCount = 0;
  /**
   * Set on screen 29 once both wheels touch something. While it is set, the car's update only
   * recomputes bounds.
   */
  public static boolean finished = false;
  /**
   * Set by crashCar and cleared only by initCar. While it is set, pickups and triggers ignore the
   * car and the ghost head is simulated.
   */
  static boolean crashed = false;

  // Per tile shape: anchor x, anchor y, normal x, normal y
  private static int[] pieceTable = {0, 0, 0, 0, 0, 1280, 0, -256, 0, 2560, 0, -256, 0, 3840, 0, -256, 0, 5120, -181, -181,
      0, 0, 181, -181, 5120, 2560, -108, -232, 5120, 0, -108, -232, 0, 0, 108, -232, 0, 2560, 108, -232, 5120,
      3328, -66, -247, 5120, 1536, -66, -247, 5120, 0, -66, -247, 0, 0, 66, -247, 0, 1536, 66, -247, 0, 3328, 66,
      -247, 5120, 3840, -57, -249, 5120, 2560, -57, -249, 5120, 1280, -57, -249, 5120, 0, -57, -249, 0, 0, 57,
      -249, 0, 1280, 57, -249, 0, 2560, 57, -249, 0, 3840, 57, -249, 0, 0, 0, -256, 0, 0, -256, 0, 0, 5120, -181,
      -181, 0, 0, 181, -181, 5120, 2560, -108, -232, 5120, 0, -108, -232, 0, 0, 108, -232, 0, 2560, 108, -232,
      5120, 3328, -66, -247, 5120, 1536, -66, -247, 5120, 0, -66, -247, 0, 0, 66, -247, 0, 1536, 66, -247, 0,
      3328, 66, -247, 5120, 3840, -57, -249, 5120, 2560, -57, -249, 5120, 1280, -57, -249, 5120, 0, -57, -249, 0,
      0, 57, -249, 0, 1280, 57, -249, 0, 2560, 57, -249, 0, 3840, 57, -249, 0, 5120, -181, -181, 0, 0, 181, -181,
      5120, 2560, -108, -232, 5120, 0, -108, -232, 0, 0, 108, -232, 0, 2560, 108, -232, 5120, 3328, -66, -247,
      5120, 1536, -66, -247, 5120, 0, -66, -247, 0, 0, 66, -247, 0, 1536, 66, -247, 0, 3328, 66, -247, 5120, 3840,
      -57, -249, 5120, 2560, -57, -249, 5120, 1280, -57, -249, 5120, 0, -57, -249, 0, 0, 57, -249, 0, 1280, 57,
      -249, 0, 2560, 57, -249, 0, 3840, 57, -249, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5120, 0, -232, -108, 2560,
      0, -232, -108, 0, 0, 232, -108, 2560, 0, 232, -108, 5120, 0, -247, -66, 3328, 0, -247, -66, 1536, 0, -247,
      -66, 0, 0, 247, -66, 1536, 0, 247, -66, 3328, 0, 247, -66, 5120, 0, -232, -108, 2560, 0, -232, -108, 0, 0,
      232, -108, 2560, 0, 232, -108, 5120, 0, -247, -66, 3328, 0, -247, -66, 1536, 0, -247, -66, 0, 0, 247, -66,
      1536, 0, 247, -66, 3328, 0, 247, -66, 5120, 0, -232, -108, 2560, 0, -232, -108, 0, 0, 232, -108, 2560, 0,
      232, -108, 5120, 0, -247, -66, 3328, 0, -247, -66, 1536, 0, -247, -66, 0, 0, 247, -66, 1536, 0, 247, -66,
      3328, 0, 247, -66, 0, 0, -256, 0, 0, 1280, 0, -256, 0, 2560, 0, -256, 0, 3840, 0, -256, 0, 0, 0, -256, 0, 0,
      0, -256, 0, 0, 0, -256, 0, 0, -232, 108, 2560, 0, -232, 108, 2560, 0, -232, 108, 5120, 0, 232, 108, 2560, 0,
      232, 108, 0, 0, -247, 66, 1536, 0, -247, 66, 3328, 0, -247, 66, 5120, 0, 247, 66, 3328, 0, 247, 66, 1536, 0,
      247, 66, 0, 0, -232, 108, 2560, 0, -232, 108, 5120, 0, 232, 108, 2560, 0, 232, 108, 0, 0, -247, 66, 1536, 0,
      -247, 66, 3328, 0, -247, 66, 5120, 0, 247, 66, 3328, 0, 247, 66, 1536, 0, 247, 66, 0, 0, -232, 108, 2560, 0,
      -232, 108, 5120, 0, 232, 108, 2560, 0, 232, 108, 0, 0, -247, 66, 1536, 0, -247, 66, 3328, 0, -247, 66, 5120,
      0, 247, 66, 3328, 0, 247, 66, 1536, 0, 247, 66, 0, 0, 0, -256, 0, 0, -181, 181, 0, 5120, 181, 181, 0, 0, 0,
      -256, 0, 0, -108, 232, 0, 2560, -108, 232, 0, 5120, 108, 232, 0, 2560, 108, 232, 0, 0, -66, 247, 0, 1536,
      -66, 247, 0, 3328, -66, 247, 0, 5120, 66, 247, 0, 3328, 66, 247, 0, 1536, 66, 247, 0, 0, 0, -256, 0, 0, 0,
      -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 5120, 0, 256};

  /**
   * Normal of the surface hit by the latest collideWithTerrain or checkCollision call that
   * returned true, in 256 units. Drive is applied along the tangent (-wallNormalY, wallNormalX)
   * right after such a call, so the order of the tests decides which surface drives the wheel.
   */
  private static int wallNormalX;
  private static int wallNormalY;
  private static int[] sineTable = {-255, -247, -232, -210, -179, -146, -107, -66, -22, 22, 66, 107, 146, 179, 210, 232,
      247, 255};
  /**
   * Unit vector from the front wheel to the rear wheel in 256 units, refreshed by updateDirection.
   * (-headingY, headingX) serves as the chassis normal for drawing and for placing the head.
   */
  private static int headingX;
  private static int headingY;
  /**
   * Output of normalize; callers read it straight after each call.
   */
  private static int[] headingVector = new int[2];
  /**
   * Each wheel holds up to two actors whose bounds held the wheel when updateTargets ran. The
   * Circle flags choose the round test in checkCollision, and the Contact flags record which slot
   * actually collided during the current update.
   */
  private static GameConfig frontFirstHit = null;
  private static GameConfig rearFirstHit = null;
  private static GameConfig frontSecondHit = null;
  private static GameConfig rearSecondHit = null;
  private static boolean frontFirstCircle = false;
  private static boolean rearFirstCircle = false;
  private static boolean frontSecondCircle = false;
  private static boolean rearSecondCircle = false;
  private static boolean frontFirstContact = false;
  private static boolean rearFirstContact = false;
  private static boolean frontSecondContact = false;
  private static boolean rearSecondContact = false;
  /**
   * Actor whose bounds held the probe ball; both head and probe are tested against it.
   */
  private static GameConfig probeHit = null;
  private static boolean probeCircle = false;
  private static GameConfig firstHit = null;
  private static boolean firstHitCircle = false;
  static boolean unusedA = false;
  static boolean unusedB = true;

  private static int pauseTicks = 0;
  private static String[] hudLabels = {"Gravity: ", "Moving accel: ", "Rotation force: ", "Nitro speed: ", "cofficient: ",
      "max speed: ", "suspension x/256: ", "weight wheel: ", "weight Head: ", "frame to max acc: "};
  /**
   * Set by script command 123 and lockInput, cleared by 122 and unlockInput. While it is set, the
   * car gets no drive, tilt, trick or nitro input.
   */
  static boolean inputLocked = false;

  /**
   * True only when the front wheel, rear wheel and centre all touched nothing on the last
   * sub-step, that is while the whole car is in the air. Tilt then applies torque around the
   * weighted centre instead of opposite forces on the two wheels, and tricks and spin counting
   * run.
   */
  private static boolean onTrack = false;
  /**
   * prevHeading is the heading index from the previous update, and spinAccum is the signed sum of
   * heading steps during one flight; 36 steps make one turn.
   */
  private static int prevHeading;
  private static int spinAccum;
  /**
   * Set once a flight has lasted 1000 of elapsedTime, and cleared on landing.
   */
  private static boolean longFlight;

  public static boolean resetFlag = false;

  public static final int[][] stageTable = new int[][] {
    {0, 9, 1, 126}, {9, 45, 1, 153}, {54, 18, 1, 288}, {72, 36, 1, 342}, {108, 18, 1, 450}
  };
  /**
   * Rows of (sprite index offset, palette) for the vehicle parts. loadVehicle reads rows 0 to 6,
   * and a negative index in row 5 means no trim.
   */
  public static int[][] unlockGrid = new int[12][2];

  /**
   * Sprite ids and palettes of the car parts, set by loadVehicle. They are read when initCar, the
   * car's setup and drawCarSprites build or draw sprites.
   */
  private static int headSpriteId;
  private static int headSpriteFrame;
  private static int gaugeId;
  private static int gaugeFrame;
  private static int leftWheelId;
  private static int leftWheelFrame;
  private static int rightWheelId;
  private static int rightWheelFrame;
  private static int bodyId;
  private static int bodyFrame;
  private static int trimId;
  private static int trimFrame;

  /**
   * x, y pairs of world points added by script command 124. drawCar points an arrow toward them
   * and clears the list as soon as one is on screen or left of the view.
   */
  private static int[] markedPoints = new int[10];
  private static int pointCount = 0;
  /**
   * Compared with a type 207 actor's data[1] when the car touches it.
   */
  public static int currentStageId;
  /**
   * data[1] of the last type 207 actor the car touched; actors the car triggers copy it into
   * lastActorId.
   */
  public static int currentActorId;
  /**
   * Every effect spawned by enterEffect keeps this same array as its data. Type 501 reads it only
   * in setup, so later overwrites do not change effects already spawned.
   */
  private static int[] actionBuffer = new int[7];
  /**
   * Set by script command 128 to break a type 233 bar into wobbleCount pieces spaced wobbleStep px
   * apart, which then drift apart and fall.
   */
  private boolean wobbling = false;
  /**
   * x, y offset pairs, one pair per piece, so there is room for 20 pieces.
   */
  private int[] wobbleOffsets = new int[40];
  private int wobbleCount = 0;
  private int wobbleStep = 0;

  /**
   * Chase state set by a type 234 trigger in mode 1. When the view has scrolled chaseThreshold px
   * from chaseStartX, the car is moved back and the trigger's claimed actors are reset, up to
   * chaseRemaining times.
   */
  private static boolean chaseMode = false;
  private static int chaseThreshold = 0;
  private static int chaseStartX = 0;
  private static int chaseRemaining = 0;
  private static int chaseTargetId = -1;
  /**
   * Per-actor update count. Type 205 uses it as its launch timer and as the animation step when
   * drawing.
   */
  private int frameCounter;

  private static int cooldown = 0;

  /**
   * Shared by all type 235 movers; only the one stored in activeActor advances them. posX8 and
   * posY8 hold the fixed-point position, and stepX and stepY the per-update step.
   */
  private static int posX8;
  private static int posY8;
  private static int stepX;
  private static int stepY;

  private static GameConfig activeActor;

  /**
   * Fall speed of a type 238 actor in px per update; it grows by data[6] every other global frame.
   */
  private int fallSpeed = 0;
  private static int[] tmpRect = new int[4];
  /**
   * Time since a type 239 actor was first touched. It is static, so every type 239 actor shares
   * one clock.
   */
  private static int elapsed = 0;

  // Doubly linked list per layer
  GameConfig nextActor;
  /**
   * Neighbour in the layer list. layerIndex is -1 while the actor is unlinked, and unlink uses it
   * when the actor is the head.
   */
  private GameConfig prevActor;
  private int layerIndex = -1;

  /**
   * Actor type. setup turns an unknown type into -1, which the next handleEvent unlinks.
   */
  int type;

  /**
   * World position in whole pixels; for the car it is the midpoint of the two wheels.
   */
  int x;

  int y;

  /**
   * The layer sort key read by spawnActor; lower values are updated and drawn first.
   */
  private int drawOrder;
  /**
   * Position relative to the view, set by updateScreenPos just before drawing.
   */
  int screenX;
  int screenY;
  /**
   * drawOrder shifted left by 20, used in the insert comparison in spawnActor.
   */
  private int sortKey;
  /**
   * Bit set read by updateAll and drawAll. 0x10 skips update and drawing, 0x100 removes the actor
   * on the next updateAll, 0x200 skips one draw, 0x400 keeps the actor only while 0x800 is
   * re-armed, and 0x800000 stops drawing.
   */
  private int flags;
  private GameEngine2 sprite;

  /**
   * Collision rectangle in world pixels as left, top, right, bottom, refreshed by computeBounds.
   * It is all zero until first computed, and overlaps treats that as never visible.
   */
  private int[] bounds = new int[4];
  private static int[] tmpBounds = new int[4];

  /**
   * Per-type state value. Most types reset it to 0 on events 0 and 9 and use 2 to mean spent.
   */
  private int state;

  /**
   * Actor found by id on reset: the destination of a type 235 mover, or the actor a type 234
   * trigger activates.
   */
  private GameConfig targetActor = null;

  /**
   * Turned on by a trigger or by script command 118, and off by command 119 or by resets.
   */
  private boolean active = false;

  /**
   * data[1] of the type 234 trigger that claimed this actor on reset, or -1. markDone hides
   * claimed actors instead of removing them, so the chase loop can bring them back.
   */
  private int targetId = -1;

  /**
   * currentActorId at the time the car last triggered this actor.
   */
  int lastActorId = -1;

  /**
   * Angles in GameEngine units (angle360 per turn), converted from degrees by
   * GameUtil.degreesToFixed. For type 233, angle is the current tilt and startAngle the rest angle
   * it turns back to.
   */
  private int startAngle = 0;

  private int angle = 0;

  /**
   * Signed change per update: of angle for turning type 233 bars, or of fall speed in px for
   * dropping ones.
   */
  private int speed = 0;

  /**
   * Lowest y a type 233 drop platform reaches, which is y + data[13].
   */
  private int maxY = 0;

  /**
   * Accumulated frameDelta, used by types 202, 233 and 240.
   */
  private int timer = 0;

  /**
   * Set by onWheelContact on a mode 2 type 233 bar; it starts the count toward its fall.
   */
  private boolean touched = false;

  /**
   * Sprite that the type 20 actor draws at the screen origin, set in its setup from the current
   * slot.
   */
  static Sprite backgroundSprite = null;

  /**
   * Called once per frame before drawAll. Actors are handled in list order, so drawOrder also
   * fixes update order. The car's update in layer 1 therefore runs after actors with a lower
   * drawOrder have filled the contact slots.
   */
  static void updateAll() {
    viewBounds[0] = GameEngine2.getViewX(1) - 240;
    viewBounds[1] = GameEngine2.getViewY(1) - 160;
    viewBounds[2] = GameEngine2.getViewX(1) + 240 + 240;
    viewBounds[3] = GameEngine2.getViewY(1) + 160 + 320;

    for (int layer = 0; layer < 4; ++layer) {
      GameConfig actor = actorLayers[layer];
      while (actor != null) {
        // next is saved first because unlink clears nextActor, and handleEvent can unlink this
        // actor.
        GameConfig next = actor.nextActor;

        // Done actors stay linked but are neither updated nor drawn this frame.
        if (actor.hasFlag(0x10)) {
          actor.addFlag(0x200);
          actor = next;
          continue;
        }
        if (actor.hasFlag(0x100)) {
          actor.unlink();
          actor = next;
          continue;
        }
        // One-shot actors survive only while something re-arms 0x800 on each update. Type 501 does
        // so until its animation ends, and the first pass without it unlinks the actor.
        if (actor.hasFlag(0x400)) {
          if (!actor.hasFlag(0x800)) {
            actor.unlink();
            actor = next;
            continue;
          }
          // Clearing the bit here means the actor's own update must set it again for the actor to
          // stay alive.
          actor.removeFlag(0x800);
        } else if (GameEngine.hasRunningScript() && actor.type != 13) {
          // While a script runs, actors other than type 13 only advance their sprite. They are
          // also culled for drawing when outside the update area, except backgrounds, tile layers,
          // the car and type 16.
          if (actor.sprite != null) {
            actor.sprite.update(GameEngine.frameDelta);
          }

          if (actor.type != 20 && actor.type != 21 && actor.type != 22
              && actor.type != 23 && actor.type != 232
              && actor.type != 16 && !overlaps(actor, viewBounds)) {
            actor.addFlag(0x200);
          }
          actor = next;
          continue;
        }

        // Listed types are skipped entirely while outside the update area. Types 241, 233 and 240
        // are hidden there but still updated, and every other type is always updated.
        if (actor.type != 230 && actor.type != 203 && actor.type != 207
            && actor.type != 204 && actor.type != 202 && actor.type != 205
            && actor.type != 235 && actor.type != 239 && actor.type != 237
            && actor.type != 238 && actor.type != 201 && actor.type != 234) {
          if ((actor.type == 241 || actor.type == 233 || actor.type == 240) && !overlaps(actor, viewBounds)) {
            actor.addFlag(0x200);
          }
        } else if (!overlaps(actor, viewBounds)) {
          actor.addFlag(0x200);
          actor = next;
          continue;
        }
        // Event 2 is the per-frame update in handleEvent.
        actor.handleEvent(2);
        actor = next;
      }
    }
  }

  /**
   * True only when both rectangles exist, intersect with inclusive edges, and neither collapses to
   * a single point. An actor whose bounds were never computed is all zeros, so it never overlaps
   * and stays culled.
   */
  private static boolean overlaps(GameConfig actor, int[] rect) {
    final int[] aABB = actor.bounds;
    final int[] bBB = rect;
    return aABB != null && bBB != null ? (aABB[0] <= bBB[2] && aABB[2] >= bBB[0]) &&
        !(aABB[1] > bBB[3] || aABB[3] < bBB[1]) &&
        (aABB[0] != aABB[2] || aABB[1] != aABB[3]) &&
        !(bBB[0] == bBB[2] && bBB[1] == bBB[3]) : false;
  }

  /**
   * Draws each layer in list order, so a higher drawOrder draws on top. Actors marked 0x200 or
   * 0x800000 are skipped, and 0x200 is cleared here, so culling lasts one frame and updateAll must
   * set it again.
   */
  static void drawAll() {
    for (int layer = 0; layer < 4; layer++) {
      GameConfig actor = actorLayers[layer];
      while (actor != null) {
        GameConfig next = actor.nextActor;
        if (!actor.hasFlag(0x200) && !actor.hasFlag(0x800000)) {
          GameConfig val = actor;
          // Types 20 to 23 draw the background and the tile layers. Types 22 and 23 first set
          // their layer's origin to the camera position minus their own position.
          switch (actor.type) {
            case 20:
              backgroundSprite.draw(GameEngine.graphics, 0, 0, 0, 0);
              break;
            case 21:
              GameEngine2.drawLayer(GameEngine.graphics, 0, 0, 1);
              break;
            case 22:
              GameEngine2.setOrigin(4, GameEngine.cameraX - val.x, GameEngine.cameraY - val.y);
              GameEngine2.drawLayer(GameEngine.graphics, 0, 0, 4);
              break;
            case 23:
              GameEngine2.setOrigin(5, GameEngine.cameraX - val.x, GameEngine.cameraY - val.y);
              GameEngine2.drawLayer(GameEngine.graphics, 0, 0, 5);
              break;
            // A strip of sheet 7 frames: supports spaced 30 px, a left cap, repeated middle
            // segments and a right cap. base selects frames 0 to 3 in state 0 and frames 4 to 7
            // otherwise.
            case 205: {
              val.updateScreenPos();
              int base = val.state == 0 ? 0 : 4;
              int segmentWidth = GameEngine.sprites[7].frameWidth(
                  GameEngine.sprites[7].frameIndex(base + 1, val.frameCounter));
              // With data[9] = 100 and 20 px segments, segments = (100 - 40) / 20 + 1 = 4 and
              // supports = 4 * 20 / 30 + 1 = 3. Both the segments and the supports start at
              // screenX - 30.
              int segments = (val.data[9] - segmentWidth * 2) / segmentWidth + 1;
              int supports = segments * segmentWidth / 30 + 1;
              int segmentX = val.screenX - (segments - 1) * segmentWidth / 2;
              int supportX = val.screenX - (supports - 1) * 30 / 2;
              for (int i = 0; i < supports; ++i) {
                GameEngine.sprites[7].drawFrame(
                    GameEngine.graphics, base + 3, val.frameCounter, supportX, val.screenY, 0);
                supportX += 30;
              }
              GameEngine.sprites[7].drawFrame(
                  GameEngine.graphics, base, val.frameCounter, segmentX, val.screenY, 0);
              for (int i = 0; i < segments; ++i) {
                GameEngine.sprites[7].drawFrame(
                    GameEngine.graphics, base + 1, val.frameCounter, segmentX, val.screenY, 0);
                segmentX += segmentWidth;
              }
              GameEngine.sprites[7].drawFrame(
                  GameEngine.graphics, base + 2, val.frameCounter, segmentX - segmentWidth, val.screenY,
                  0);
              break;
            }
            case 207: {
              val.updateScreenPos();
              if (val.sprite != null) {
                // data[9] = 6 picks its animation from the intro phase on screen 31 and plays
                // animation 6 otherwise, re-chosen on every draw.
                if (val.data[9] == 6) {
                  int animation = -1;
                  if (GameEngine.screenState == 31) {
                    switch (GameEngine.introPhase) {
                      case 0: animation = 4; break;
                      case 1: animation = 5; break;
                      default: break;
                    }
                  }
                  if (animation == -1) {
                    animation = 6;
                  }
                  val.playSprite(animation, -1);
                }
                val.sprite.setPosition(val.screenX, val.screenY);
                val.sprite.render();
              }
              break;
            }
            case 232: {
              val.updateScreenPos();
              val.drawCar(0, 0, false);
              break;
            }
            // Draws a bar by data[11]. A broken bar draws its pieces, modes 0 and 2 draw through
            // drawAtPos, and mode 1 does the same but shifted by half its length along the angle
            // when data[8] is 1 or 2. Mode 3 draws the plain sprite.
            case 233: {
              val.updateScreenPos();
              Graphics g = GameEngine.graphics;
              final int drawX = val.screenX;
              final int drawY = val.screenY;
              final int anchor = val.data[8];
              if (val.wobbling) {
                int pieceX = drawX;
                for (int i = 0; i < val.wobbleCount; ++i) {
                  val.sprite.getSprite().drawFrame(
                      g, val.data[5], 1, pieceX + val.wobbleOffsets[i << 1],
                      drawY + val.wobbleOffsets[(i << 1) + 1], 0);
                  pieceX += val.wobbleStep;
                }
                break;
              }
              if (val.data[11] == 0) {
                val.drawAtPos(g, drawX, drawY);
                break;
              }
              if (val.data[11] == 1) {
                int offsetX = 0;
                int offsetY = 0;
                final int cos = GameEngine.cosine(val.angle);
                final int sin = GameEngine.sine(val.angle);
                final int lengthSin = val.data[9] * sin;
                final int lengthCos = val.data[9] * cos;
                if (anchor == 1 || anchor == 2) {
                  offsetX = lengthSin >> 1 >> 8;
                  offsetY = lengthCos >> 1 >> 8;
                }
                val.drawAtPos(g, drawX + offsetX, drawY - offsetY);
                break;
              }
              if (val.data[11] == 2) {
                val.drawAtPos(g, drawX, drawY);
                break;
              }
              if (val.sprite != null) {
                val.updateScreenPos();
                val.sprite.setPosition(drawX, drawY);
                val.sprite.render();
              }
              break;
            }
            // A strip of width data[7]: animation data[5] is the left cap, data[5] + 1 the
            // repeated middle and data[5] + 2 the right cap, all on the same global step. For a
            // 100 px strip with 20 px pieces, the middles land at +20, +40 and +60 and the right
            // cap at +80.
            case 241: {
              val.updateScreenPos();
              int step = GameEngine.frameCounter % GameEngine.sprites[48].frameCount(val.data[5]);
              int startX = val.screenX;
              int endWidth = GameEngine.sprites[48].frameWidth(
                  GameEngine.sprites[48].frameIndex(val.data[5], step));
              int midWidth = GameEngine.sprites[48].frameWidth(
                  GameEngine.sprites[48].frameIndex(val.data[5] + 1, step));

              GameEngine.sprites[48].drawFrame(GameEngine.graphics, val.data[5], step, startX, val.screenY, 0);
              int pieceX;
              for (pieceX = startX + endWidth; pieceX < val.screenX + val.data[7] - endWidth; pieceX += midWidth) {
                GameEngine.sprites[48].drawFrame(GameEngine.graphics, val.data[5] + 1, step, pieceX, val.screenY, 0);
              }

              GameEngine.sprites[48].drawFrame(GameEngine.graphics, val.data[5] + 2, step, pieceX, val.screenY, 0);
              break;
            }
            default:
              if (val.sprite != null) {
                val.updateScreenPos();
                val.sprite.setPosition(val.screenX, val.screenY);
                val.sprite.render();
              }
              break;
          }
          actor = actor.nextActor;
        } else {
          actor.removeFlag(512);
          actor = next;
        }
      }
    }
  }

  static void clearAllLayers() {
    for (int layer = 0; layer < 4; ++layer)
      clearLayer(layer);
  }

  /**
   * Unlinks the head until the layer is empty; the actors are only taken off the list.
   */
  static void clearLayer(final int layer) {
    while (actorLayers[layer] != null) {
      actorLayers[layer].unlink();
    }
  }

  /**
   * Takes this actor off its layer; when it is the head, the layer head moves to its successor.
   * The actor must be linked, since the head case indexes actorLayers with layerIndex.
   */
  private void unlink() {
    if (this.prevActor != null) {
      this.prevActor.nextActor = this.nextActor;
    } else {
      actorLayers[this.layerIndex] = this.nextActor;
    }

    if (this.nextActor != null) {
      this.nextActor.prevActor = this.prevActor;
    }

    this.layerIndex = -1;
    this.nextActor = null;
    this.prevActor = null;
  }

  /**
   * Sends event 0 to every layer-1 actor, which resets most types to their start state. The car's
   * update calls it on every update while the nitro timer runs. The argument is not read.
   */
  static void broadcastZero(final int unused) {
    GameConfig next;
    for (GameConfig actor = actorLayers[1]; actor != null; actor = next) {
      next = actor.nextActor;
      actor.handleEvent(0);
    }
  }

  /**
   * Sends event 9 to every layer-1 actor; most types treat it like event 0, while type 207 does
   * nothing on it.
   */
  static void broadcastNine(final int unused) {
    GameConfig next;
    for (GameConfig actor = actorLayers[1]; actor != null; actor = next) {
      next = actor.nextActor;
      actor.handleEvent(9);
    }
  }

  /**
   * Inclusive test against a fixed 240 by 320 area starting at viewX, viewY; width and height are
   * not read.
   */
  private static boolean isOnScreen(final int px, final int py, final int viewX,
      final int viewY, final int width, final int height) {
    if (px < viewX) {
      return false;
    }

    if (px > viewX + 240) {
      return false;
    }

    if (py < viewY) {
      return false;
    }

    if (py > viewY + 320) {
      return false;
    }

    return true;
  }

  /**
   * The caller's array becomes this actor's data without a copy. data[1] is the id that findActor
   * matches, and data[2] and data[3] give the start position. The drawOrder set per type is the
   * layer sort key.
   */
  public final void setup(final int type, final int[] data) {
    this.type = type;
    this.data = data;

    this.x = this.data[2];
    this.y = this.data[3];

    switch (this.type) {
      // Type 13 sorts last and only updates the camera.
      case 13: {
        this.drawOrder = 999;
        return;
      }

      case 20: {
        backgroundSprite = GameEngine.sprites[GameEngine.backgroundIds[GameEngine.currentSlot]];
        this.drawOrder = 10;
        return;
      }
      case 21:
        this.drawOrder = 30;
        return;
      case 22:
        // Types 22 and 23 take their position from the current level's stage limits instead of
        // from data.
        this.x = LevelData.stageLimits[GameEngine.currentLevel][0];
        this.y = LevelData.stageLimits[GameEngine.currentLevel][1];
        this.drawOrder = 30;
        return;

      case 23:
        this.x = LevelData.stageLimits[GameEngine.currentLevel][2];
        this.y = LevelData.stageLimits[GameEngine.currentLevel][3];
        this.drawOrder = 30;
        return;

      // Types 201 to 205 take their sprite sheet from data[4]. Types 201 to 204 start animation
      // data[9], and 205 starts animation data[5].
      case 201: {
        this.drawOrder = 499;
        this.sprite = new GameEngine2(GameEngine.sprites[this.data[4]], 0, 0);
        this.sprite.play(this.data[9], -1);
        this.computeBounds();
        return;
      }

      case 202: {
        this.drawOrder = 499;
        this.sprite = new GameEngine2(GameEngine.sprites[this.data[4]], 0, 0);
        this.sprite.play(this.data[9], -1);
        this.computeBounds();
        return;
      }

      case 203: {
        this.drawOrder = 501;
        this.sprite = new GameEngine2(GameEngine.sprites[this.data[4]], 0, 0);
        this.sprite.play(this.data[9], -1);
        this.computeBounds();
        return;
      }

      case 204: {
        this.drawOrder = 501;
        this.sprite = new GameEngine2(GameEngine.sprites[this.data[4]], 0, 0);
        this.sprite.play(this.data[9], -1);
        this.computeBounds();
        return;
      }

      case 205: {
        this.drawOrder = 499;
        this.sprite = new GameEngine2(GameEngine.sprites[this.data[4]], 0, 0);
        this.sprite.play(this.data[5], -1);
        this.computeBounds();
        return;
      }

      case 207: {
        this.drawOrder = 501;
        this.sprite = new GameEngine2(GameEngine.sprites[this.data[4]], 0, 0);
        this.computeBounds();
        return;
      }

      case 209: {
        this.computeBounds();
        return;
      }

      // data[6] places the sprite relative to the tile layers, which sit at drawOrder 30. Values 0
      // and 1 put it behind them, 2 just in front, and any other value among the foreground
      // actors.
      case 230: {
        if (this.data[6] == 0) {
          this.drawOrder = 11;
        } else if (this.data[6] == 1) {
          this.drawOrder = 29;
        } else if (this.data[6] == 2) {
          this.drawOrder = 31;
        } else {
          this.drawOrder = 501;
        }
        // Without a sprite sheet the actor keeps zero bounds and no sprite, so it is never drawn.
        if (GameEngine.sprites[this.data[4]] == null) {
          return;
        }
        this.sprite = new GameEngine2(GameEngine.sprites[this.data[4]], 0, 0);
        this.sprite.play(this.data[5], -1);
        this.computeBounds();
        return;
      }

      // loadVehicle must have set the wheel ids beforehand. The stub pair starts on animation 0
      // and the alternate pair on animation 1. Front and rear use rightWheelId and leftWheelId,
      // which loadVehicle sets to the same sheet and palette.
      case 232: {
        this.drawOrder = 500;
        this.initCar(this.x, this.y);
        frontWheelStub = new GameEngine2(GameEngine.sprites[rightWheelId], 0, 0);
        frontWheelStub.selectPalette(rightWheelFrame);
        frontWheelStub.play(0, -1);
        rearWheelStub = new GameEngine2(GameEngine.sprites[leftWheelId], 0, 0);
        rearWheelStub.selectPalette(leftWheelFrame);
        rearWheelStub.play(0, -1);
        frontWheelSprite = new GameEngine2(GameEngine.sprites[rightWheelId], 0, 0);
        frontWheelSprite.selectPalette(rightWheelFrame);
        frontWheelSprite.play(1, -1);
        rearWheelSprite = new GameEngine2(GameEngine.sprites[leftWheelId], 0, 0);
        rearWheelSprite.selectPalette(leftWheelFrame);
        rearWheelSprite.play(1, -1);
        this.computeBounds();
        return;
      }

      case 233: {
        this.drawOrder = 499;
        this.sprite = new GameEngine2(GameEngine.sprites[this.data[4]], 0, 0);
        this.sprite.play(this.data[5], -1);
        // Type 233 starts active when data[6] is 1. x moves right by half of the length data[9]
        // when data[8] is 0, and by all of it when data[8] is 1.
        this.active = (this.data[6] == 1);
        this.angle = GameUtil.degreesToFixed(this.data[10]);
        this.startAngle = GameUtil.degreesToFixed(this.data[14]);
        this.maxY = this.y + this.data[13];
        if (this.data[8] == 0) {
          this.x += this.data[9] >> 1;
        } else if (this.data[8] == 1) {
          this.x += this.data[9];
        }
        if (this.data[11] == 3) {
          this.drawOrder = 31;
        }
        this.computeBounds();
        return;
      }

      case 234: {
        this.drawOrder = 501;
        this.computeBounds();
        return;
      }

      case 235:
      case 241: {
        this.drawOrder = 499;
        this.sprite = new GameEngine2(GameEngine.sprites[this.data[4]], 0, 0);
        this.sprite.play(this.data[5], -1);
        this.computeBounds();
        return;
      }

      case 236: {
        this.drawOrder = 501;
        return;
      }

      case 237:
      case 239:
      case 240: {
        this.drawOrder = 31;
        // Type 240 draws among the foreground actors unless data[14] is 2.
        if (this.type == 240 && this.data[14] != 2) {
          this.drawOrder = 501;
        }
        this.sprite = new GameEngine2(GameEngine.sprites[this.data[4]], 0, 0);
        this.sprite.play(this.data[5], -1);
        this.computeBounds();
        return;
      }

      case 238: {
        this.drawOrder = 501;
        this.sprite = new GameEngine2(GameEngine.sprites[this.data[4]], 0, 0);
        this.sprite.play(this.data[5], -1);
        this.computeBounds();
        return;
      }

      case 501: {
        this.drawOrder = 501;
        this.sprite = new GameEngine2(GameEngine.sprites[this.data[4]], 0, 0);
        // Effects play their animation once, with loop count 1, so type 501 can detect the end.
        this.sprite.play(this.data[5], 1);
        this.computeBounds();
        return;
      }

      default: {
        // drawOrder stays 0, so spawnActor puts the actor at the head of its layer until its first
        // update unlinks it.
        this.type = -1;
        return;
      }
    }
  }

  /**
   * Event 2 is the per-frame update from updateAll, events 0 and 9 reset, and events 5 and 4 come
   * from adding and removing flag 16. Nothing follows the switch, so break done and return both
   * end the call. The sprite advances on every event, including the flag events.
   */
  final void handleEvent(final int event) {
    if (this.sprite != null) {
      this.sprite.update(GameEngine.frameDelta);
    }

    done: switch (this.type) {
      case -1: {
        this.unlink();
        break;
      }
      case 13: {
        GameEngine.updateCamera();
        return;
      }
      // Type 201 crashes the car on touch while idle; its bounds are its frame widened 10 px on
      // each side.
      case 201: {
        switch (event) {
          case 0:
          case 9: {
            setState(0);
            break done;
          }
          case 2: {
            if (state == 0) {
              computeBounds();
              if (overlapsRect(bounds, GameEngine.player.bounds) && !isCarDead()) {
                GameEngine.playSfx(9);
                enterEffect(x, y, data[4], 3);
                crashCar(false);
              }
            }
            return;
          }
          default:
            break;
        }
        return;
      }
      case 202: {
        switch (event) {
          case 0:
          case 9: {
            // timer stays at -1 until the actor is activated, so for any data[10] of 0 or more it
            // can only fire by time after activation, once the accumulated frameDelta reaches
            // data[10].
            setState(0);
            active = false;
            timer = -1;
            break done;
          }
          case 2: {
            switch (state) {
              case 0: {
                if (active) {
                  timer += GameEngine.frameDelta;
                }
                final boolean hit = overlapsRect(computeBounds(), GameEngine.player.bounds);
                if (!hit && timer < data[10]) {
                  return;
                }
                GameEngine.playSfx(9);
                // The actor fires on touch or on timeout, and state 2 hides it on the next update.
                // Only a touch launches the car.
                setState(2);
                enterEffect(x, y, 14, 0);
                if (hit) {
                  lastActorId = currentActorId;
                  if (!crashed) {
                    // Launch direction points from the car's weighted centre to a spot 20 px
                    // (5120) above this actor, normalised to 256 and scaled by speedLimit. With dx
                    // = 0, dist is 5120, so velocity Y = (-5120 << 8) / 5120 * 1920 >> 8 = -1920.
                    final int dx = camX - (x << 8);
                    final int dist = GameEngine.computeRatio(dx, -5120);
                    final int velocityX = (dx << 8) / dist * speedLimit >> 8;
                    final int velocityY = (-5120 << 8) / dist * speedLimit >> 8;
                    frontBall.setVelocity(velocityX, velocityY);
                    rearBall.setVelocity(velocityX, velocityY);
                    headBall.setVelocity(velocityX, velocityY);
                    crashCar(true);
                    ghostBall.setVelocity(-velocityX, velocityY);
                  }
                  GameEngine.resetFocusShake(10, 5, false);
                  break done;
                }
                return;
              }
              case 2:
                addFlag(16);
                return;
              default:
                return;
            }
          }
          default:
            break;
        }
        return;
      }
      // Type 203 is collected on touch. Animation 0 adds a pickup; animation 3 adds a special, and
      // when the count reaches levelParams[19] it records the level bit and then checks all 25
      // level bits.
      case 203: {
        switch (event) {
          case 0:
          case 9: {
            setStateAndSprite(0, data[9], -1);
            break done;
          }
          case 2: {
            if (state == 0) {
              computeBounds();
              if (GameEngine.rectsOverlap(bounds, GameEngine.player.bounds) && !crashed) {
                lastActorId = currentActorId;
                final int animation = sprite.getAnimation();
                if (animation == 0) {
                  GameEngine.pickupCount++;
                }
                if (animation == 3 && ++GameEngine.specialCount == GameEngine.levelParams[19]) {
                  GameEngine.confirmSelection(2);
                  if ((GameEngine.timeBits & 1L << GameEngine.currentLevel) == 0L) {
                    GameEngine.timeBits |= 1L << GameEngine.currentLevel;
                    // Badge 3 once every level bit is set
                    int level = 0;
                    while (true) {
                      // The first clear bit among levels 0 to 24 saves progress and stops the
                      // search; reaching 25 means every bit is set.
                      if (level >= 25) {
                        GameEngine.confirmSelection(3);
                        break;
                      }
                      if ((GameEngine.timeBits & 1L << level) == 0L) {
                        GameEngine.saveTrail(true);
                        break;
                      }
                      level++;
                    }
                  }
                }
                // The effect plays the next animation of the same sheet, then flag 16 hides the
                // pickup.
                enterEffect(x, y, data[4], animation + 1);
                addFlag(16);
              }
            }
            return;
          }
          default:
            break;
        }
        return;
      }
      case 204: {
        switch (event) {
          case 0:
          case 9: {
            setStateAndSprite(0, 0, -1);
            computeBounds();
            break done;
          }
          case 2: {
            if (state == 0) {
              computeBounds();
              if (overlapsRect(bounds, GameEngine.player.bounds) && !crashed) {
                lastActorId = currentActorId;
                // Type 204 adds 30 heat, which addHeat caps at 100.
                addHeat(30);
                enterEffect(x, y, data[4], 1);
                addFlag(16);
              }
            }
            return;
          }
          default:
            break;
        }
        return;
      }
      // Type 205 is a launcher armed by onWheelContact. State 1 counts updates, launches at half
      // the length of animation 7 of sheet 7, and returns to 0 at its end or once the car is
      // crashed. Reset hides it when data[6] is 0.
      case 205: {
        switch (event) {
          case 0:
          case 9: {
            if (data[6] == 0) {
              addFlag(16);
            }
            setState(0);
            computeBounds();
            break done;
          }
          case 2: {
            // The launcher offers itself as a flat surface on every update, whatever its state.
            updateTargets(this, false);
            switch (state) {
              case 0:
                break done;
              case 1: {
                frameCounter++;
                if (frameCounter == GameEngine.sprites[7].frameCount(7) >> 1) {
                  GameEngine.playSfx(27);
                  // data[11] is in degrees, so 90 becomes 90 * 256 / 360 = 64. With data[12] = 10
                  // and a component of 256, the velocity is 10 * 256 * 3 * 14 / 1000 = 107.
                  final int cos = GameEngine.cosine((data[11] << 8) / 360);
                  final int sin = GameEngine.sine((data[11] << 8) / 360);
                  final int forceX = data[12] * sin * 3;
                  final int forceY = data[12] * cos * 3;
                  final int velocityX = forceX * 14 / 1000;
                  final int velocityY = forceY * 14 / 1000;
                  headBall.setVelocity(velocityX, velocityY);
                  frontBall.setVelocity(velocityX, velocityY);
                  rearBall.setVelocity(velocityX, velocityY);
                  // clearContacts takes the launcher out of the slots, so the car's update this
                  // frame does not collide the launched wheels with it.
                  clearContacts(this);
                }
                if (frameCounter != GameEngine.sprites[7].frameCount(7) && !crashed) {
                  return;
                }
                setState(0);
                frameCounter = 0;
                return;
              }
              default:
                return;
            }
          }
          default:
            break;
        }
        return;
      }
      // Type 207 is a stage marker. On first touch it sets demo mode when data[1] matches
      // currentStageId and shows text 2097 otherwise; either way it becomes currentActorId and the
      // game state is snapshotted.
      case 207: {
        switch (event) {
          case 0:
            setStateAndSprite(0, data[9], -1);
            break done;
          case 2:
            switch (state) {
              case 0:
                if (overlapsRect(computeBounds(), GameEngine.player.bounds) && !crashed) {
                  if (currentStageId == data[1]) {
                    GameEngine.demoMode = true;
                  } else {
                    GameEngine.showMessage(GameEngine.getText(2097));
                    GameEngine.playSfx(8);
                  }
                  // data[9] = 6 skips the one-shot animation 1 and goes straight to state 2.
                  if (data[9] != 6) {
                    setStateAndSprite(1, 1, 1);
                  } else {
                    setState(2);
                  }
                  currentActorId = data[1];
                  GameEngine.snapshotState();
                  break done;
                }
                return;
              case 1:
                if (spriteFinished()) {
                  setStateAndSprite(2, 2, -1);
                }
                return;
              default:
                return;
            }
          case 9:
            break done;
          default:
            break;
        }
        return;
      }
      // Type 209 ends the run on touch unless screenState is 41. Tricks and nitro stop, rewards
      // are collected, and markDone removes or hides the actor.
      case 209: {
        switch (event) {
          case 0:
          case 9: {
            setState(0);
            break done;
          }
          case 2: {
            switch (state) {
              case 0: {
                computeBounds();
                if (overlapsRect(bounds, GameEngine.player.bounds) && !isCarDead() && GameEngine.screenState != 41) {
                  trickFrames = 0;
                  trickIndex = -1;
                  bonusTimer = 0;
                  GameEngine.collectRewards();
                  markDone();
                  setState(2);
                  break;
                }
                return;
              }
              case 1:
                setState(2);
                break;
              // State 2 collects again only if the actor is updated after markDone, which needs
              // flag 16 to be cleared again.
              case 2:
                GameEngine.collectRewards();
                markDone();
                return;
              default:
                return;
            }
            break done;
          }
          default:
            break;
        }
        return;
      }
      // The car; its setup runs initCar, which must happen before this.
      case 232: {
        computeBounds();
        if (!finished) {
          // With GameEngine.isCodeValid set, the car is moved directly and no physics runs. Keys 3
          // or 10 move it -40 px in x, 4 or 12 +40 px in x, 2 or 14 +40 px in y, and 1 or 8 -40 px
          // in y; only the first match in that order counts, and the wheels are stopped.
          if (GameEngine.isCodeValid) {
            // Free camera: move the car directly with the keys
            int moveX = 0;
            int moveY = 0;
            if (!GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(10)) {
              if (!GameEngine.isKeyDown(4) && !GameEngine.isKeyDown(12)) {
                if (!GameEngine.isKeyDown(2) && !GameEngine.isKeyDown(14)) {
                  if (GameEngine.isKeyDown(1) || GameEngine.isKeyDown(8)) {
                    moveY -= 40;
                  }
                } else {
                  moveY += 40;
                }
              } else {
                moveX += 40;
              }
            } else {
              moveX -= 40;
            }
            stopWheels();
            if (moveY != 0 || moveX != 0) {
              setPosition(x + moveX, y + moveY);
            }
            GameEngine.centerCameraOn(x, y);
            break;
          }
          if (event == 2) {
            int viewX;
            // Each time the view has scrolled chaseThreshold px or more from chaseStartX, the car
            // jumps back by that distance and keeps its speed. Every actor the trigger claimed is
            // then unhidden and reset with event 0.
            if (chaseMode && GameEngine.absValue((viewX = GameEngine2.getViewX(1)) - chaseStartX) >= chaseThreshold) {
              final int velocityX = getVelocityX();
              final int velocityY = getVelocityY();
              // The car moves back by the scrolled distance. setPosition resets the bodies, so the
              // wheel velocity read above is written back through setVelocityX and setVelocityY.
              setPosition(x - (viewX - chaseStartX), y);
              setVelocityX(velocityX);
              setVelocityY(velocityY);
              GameEngine2.setMode(2);
              GameConfig next;
              for (GameConfig actor = actorLayers[1]; actor != null; actor = next) {
                next = actor.nextActor;
                if (actor.targetId == chaseTargetId) {
                  actor.removeFlag(16);
                  actor.handleEvent(0);
                }
              }
              // The chase ends after chaseRemaining such jumps.
              if (--chaseRemaining <= 0) {
                chaseMode = false;
              }
            }
            if (cooldown > 0) {
              cooldown--;
            }
            boolean boost = false;
            // Player input counts only on screen 27 with input unlocked. Otherwise the else branch
            // zeroes tilt and drive and lets steerTrim drift back to 5.
            if (!inputLocked && GameEngine.screenState == 27) {
              // Starts a trick when none runs, the car is airborne, and key 6 is pressed after 200
              // of flight time. The assignment inside the test sets trickIndex to -1 whenever the
              // key is not pressed.
              if (trickIndex == -1 && onTrack
                  && (trickIndex = GameEngine.isKeyPressed(6) && GameEngine.elapsedTime >= 200L
                      ? GameEngine.randomRange(0, trickTable.length / 2) : -1) != -1
                  && trickFrames == 0) {
                headSprite.play(trickTable[trickIndex << 1], 1);
              }
              final int force = tiltForce;
              // Slots 4 and 5 take priority over 6 and 7, and steerTrim moves one step per update
              // toward 0 or 10 while a tilt key is held.
              if (!GameEngine.isKeyDown(steerKeys[GameEngine.controlScheme][4])
                  && !GameEngine.isKeyDown(steerKeys[GameEngine.controlScheme][5])) {
                if (!GameEngine.isKeyDown(steerKeys[GameEngine.controlScheme][6])
                    && !GameEngine.isKeyDown(steerKeys[GameEngine.controlScheme][7])) {
                  // steerTrim stays within 0 to 10 and rests at 5; it is the head lean frame used
                  // by drawHead.
                  chassisLink.slack = 0;
                  if (steerTrim < 5) {
                    steerTrim++;
                  }
                  if (steerTrim > 5) {
                    steerTrim--;
                  }
                } else {
                  chassisLink.slack = force;
                  if (steerTrim < 10) {
                    steerTrim++;
                  }
                }
              } else {
                chassisLink.slack = -force;
                if (steerTrim > 0) {
                  steerTrim--;
                }
              }
              // Friction 10 is the default; holding drive slots 0 or 1, or running nitro, sets it
              // to 0.
              frontBall.friction = 10;
              rearBall.friction = 10;
              if (!GameEngine.isKeyDown(steerKeys[GameEngine.controlScheme][0])
                  && !GameEngine.isKeyDown(steerKeys[GameEngine.controlScheme][1])) {
                if (!GameEngine.isKeyDown(steerKeys[GameEngine.controlScheme][2])
                    && !GameEngine.isKeyDown(steerKeys[GameEngine.controlScheme][3])) {
                  frontBall.drive = 0;
                } else if (frontBall.drive > -maxDrive) {
                  // drive steps by maxDrive / driveDivisor = 245248 per frame, so full drive is
                  // reached after 10 frames. It resets to 0 as soon as neither key is held.
                  frontBall.drive -= maxDrive / driveDivisor;
                }
              } else {
                frontBall.friction = 0;
                rearBall.friction = 0;
                if (frontBall.drive < maxDrive) {
                  frontBall.drive += maxDrive / driveDivisor;
                }
              }
              boost = false;
              // Sounds play only on key presses: 16 plus randomRange(0, 3) for slots 0 and 1, and
              // sound 14 for slots 2 and 3.
              if (!GameEngine.isKeyPressed(steerKeys[GameEngine.controlScheme][0])
                  && !GameEngine.isKeyPressed(steerKeys[GameEngine.controlScheme][1])) {
                if (GameEngine.isKeyPressed(steerKeys[GameEngine.controlScheme][2])
                    || GameEngine.isKeyPressed(steerKeys[GameEngine.controlScheme][3])) {
                  GameEngine.playSfx(14);
                }
              } else {
                GameEngine.playSfx(16 + GameEngine.randomRange(0, 3));
              }
              // Nitro costs 30 heat
              if ((GameEngine.isKeyPressed(5) || GameEngine.isKeyPressed(11)) && heat >= 30) {
                bonusTimer = 2000;
                if ((heat -= 30) < 0) {
                  heat = 0;
                }
                boost = true;
                GameEngine.playSfx(13);
              }
            } else {
              chassisLink.slack = 0;
              frontBall.drive = 0;
              if (steerTrim < 5) {
                steerTrim++;
              }
              if (steerTrim > 5) {
                steerTrim--;
              }
            }
            // While nitro runs, wheel friction is removed and every layer-1 actor receives event 0
            // on each update.
            if (bonusTimer > 0) {
              frontBall.friction = 0;
              rearBall.friction = 0;
              GameConfig.broadcastZero(GameEngine.frameDelta);
              if ((bonusTimer -= GameEngine.frameDelta) < 0) {
                bonusTimer = 0;
              }
            }
            if (trickIndex != -1) {
              // trickFrames counts the frames of the running trick. Landing before the head
              // animation ends crashes the car and drops the trick.
              trickFrames++;
              // A trick completes when its one-shot head animation ends. It scores from
              // trickTable, adds 15 heat and returns the head to the riding animation 20.
              if (headSprite.isFinished()) {
                GameEngine.awardTrick(trickIndex, trickTable[(trickIndex << 1) + 1]);
                trickIndex = -1;
                trickFrames = 0;
                addHeat(15);
                headSprite.play(20, -1);
                GameEngine.playSfx(28);
              }
              if (!onTrack) {
                crashCar(false);
                trickIndex = -1;
                trickFrames = 0;
              }
            }
            // The contact flags become true if any sub-step collides, while the airborne flags are
            // reset on every sub-step, so the airborne flags describe only the last one.
            frontFirstContact = false;
            rearFirstContact = false;
            frontSecondContact = false;
            rearSecondContact = false;
            frontAirborne = false;
            rearAirborne = false;
            centerAirborne = false;

            // Physics runs in sub-steps proportional to the frame time
            int steps = (GameEngine.frameDelta << 1) / 11;
            tickCount = 0;
            // With frameDelta 50, steps = 100 / 11 = 9 and the loop runs for 9, 6 and 3, giving
            // three sub-steps. A frameDelta below 6 gives none.
            for (; steps > 0; steps -= 3) {
              tickCount++;
              // Each sub-step integrates, applies tilt, damps, and collides the wheels, head,
              // ghost and centre before satisfying the springs, so collisions move the bodies
              // before the springs pull them together.
              frontBall.integrate(0, gravity);
              rearBall.integrate(0, gravity);
              headBall.integrate(0, gravity);
              if (crashed) {
                ghostBall.integrate(0, gravity);
              }
              if (onTrack) {
                // In the air the steering torque turns the car around its centre
                final Spring link = chassisLink;
                // slack holds the tilt force that the key handling set before the loop.
                final int torque = link.slack;
                final int centerX = camX;
                final int centerY = camY;
                Body body = link.bodyA;
                // Each force is the arm from the centre turned a quarter turn, (-(y - cy), x -
                // cx), scaled by torque / 256, so each body is pushed around the weighted centre.
                int arm = -(body.posY - centerY);
                body.applyForce(arm * torque >> 8, (body.posX - centerX) * torque >> 8);
                body = link.bodyB;
                arm = -(body.posY - centerY);
                body.applyForce(arm * torque >> 8, (body.posX - centerX) * torque >> 8);
                body = headBall;
                arm = -(body.posY - centerY);
                body.applyForce(arm * torque >> 8, (body.posX - centerX) * torque >> 8);
              } else {
                final Spring link = chassisLink;
                // Unnormalised chassis normal. The wheels get equal and opposite forces along it,
                // scaled by slack / 256, which tips the car about its middle while on the ground.
                final int normalX = -(link.bodyB.posY - link.bodyA.posY);
                final int normalY = link.bodyB.posX - link.bodyA.posX;
                final int forceX = normalX * link.slack >> 8;
                final int forceY = normalY * link.slack >> 8;
                link.bodyA.applyForce(-forceX, -forceY);
                link.bodyB.applyForce(forceX, forceY);
              }
              frontBall.applyDamping(3);
              rearBall.applyDamping(3);
              headBall.applyDamping(3);
              if (crashed) {
                ghostBall.applyDamping(3);
              }
              frontAirborne = true;
              // Terrain is tested first, then at most one actor slot. Each hit reapplies the drive
              // along the latest surface tangent, so a wheel touching both terrain and an actor is
              // driven twice in one sub-step.
              if (collideWithTerrain(frontBall)) {
                frontBall.applyForce(-(wallNormalY * frontBall.drive >> 8), wallNormalX * frontBall.drive >> 8);
                frontAirborne = false;
                clearBonus(false);
              }
              // The front wheel may rest on two objects, held in the frontFirstHit and frontSecondHit
              // slots. Only the first match applies the drive force.
              if (checkCollision(frontBall, frontFirstHit, frontFirstCircle)) {
                frontBall.applyForce(-(wallNormalY * frontBall.drive >> 8), wallNormalX * frontBall.drive >> 8);
                frontFirstContact = true;
                frontAirborne = false;
              } else if (checkCollision(frontBall, frontSecondHit, frontSecondCircle)) {
                frontBall.applyForce(-(wallNormalY * frontBall.drive >> 8), wallNormalX * frontBall.drive >> 8);
                frontSecondContact = true;
                frontAirborne = false;
              }
              rearAirborne = true;
              if (collideWithTerrain(rearBall)) {
                rearAirborne = false;
                clearBonus(false);
              }
              if (checkCollision(rearBall, rearFirstHit, rearFirstCircle)) {
                rearFirstContact = true;
                rearAirborne = false;
              } else if (checkCollision(rearBall, rearSecondHit, rearSecondCircle)) {
                rearSecondContact = true;
                rearAirborne = false;
              }

              boolean headHit = false;
              boolean checkHead = true;
              // A crashed car whose head is above both wheels skips the head's actor checks,
              // leaving only terrain.
              if (crashed && headBall.posY < frontBall.posY && headBall.posY < rearBall.posY) {
                checkHead = false;
              }
              if (collideWithTerrain(headBall)) {
                headHit = true;
                clearBonus(false);
              } else if (checkHead) {
                if (checkCollision(headBall, frontFirstHit, frontFirstCircle)) {
                  // firstHit keeps the first object the head touched until initCar or clearContacts
                  // clears it. While it is set, every sub-step counts as a head hit.
                  if (firstHit == null) {
                    firstHit = frontFirstHit;
                    firstHitCircle = frontFirstCircle;
                  }
                } else if (checkCollision(headBall, frontSecondHit, frontSecondCircle)) {
                  if (firstHit == null) {
                    firstHit = frontSecondHit;
                    firstHitCircle = frontSecondCircle;
                  }
                } else if (checkCollision(headBall, rearFirstHit, rearFirstCircle)) {
                  if (firstHit == null) {
                    firstHit = rearFirstHit;
                    firstHitCircle = rearFirstCircle;
                  }
                } else if (checkCollision(headBall, rearSecondHit, rearSecondCircle)) {
                  if (firstHit == null) {
                    firstHit = rearSecondHit;
                    firstHitCircle = rearSecondCircle;
                  }
                } else if (checkCollision(headBall, probeHit, probeCircle) && firstHit == null) {
                  firstHit = probeHit;
                  firstHitCircle = probeCircle;
                }
                if (firstHit != null) {
                  headHit = true;
                  clearBonus(false);
                }
              }

              // The loose head collides with every object the car touched but sets no flags.
              if (crashed) {
                collideWithTerrain(ghostBall);
                checkCollision(ghostBall, firstHit, firstHitCircle);
                checkCollision(ghostBall, frontFirstHit, frontFirstCircle);
                checkCollision(ghostBall, frontSecondHit, frontSecondCircle);
                checkCollision(ghostBall, rearFirstHit, rearFirstCircle);
                checkCollision(ghostBall, rearSecondHit, rearSecondCircle);
              }

              // The centre ball stands for the chassis. Its terrain and actor contacts push both
              // wheels, and they keep the front wheel driving while only the chassis touches the
              // ground.
              updateCenter();
              centerBall.setPosition(camX, camY);
              centerAirborne = true;
              if (collideWithTerrain(centerBall)) {
                centerAirborne = false;
                if (frontAirborne) {
                  frontBall.applyForce(-(wallNormalY * frontBall.drive >> 8), wallNormalX * frontBall.drive >> 8);
                }
              }
              // The centre tests only the actor slot the wheels already collided with, front slots
              // before rear ones.
              if (frontFirstContact) {
                if (checkCollision(centerBall, frontFirstHit, frontFirstCircle)) {
                  centerAirborne = false;
                }
              } else if (frontSecondContact) {
                if (checkCollision(centerBall, frontSecondHit, frontSecondCircle)) {
                  centerAirborne = false;
                }
              } else if (rearFirstContact) {
                if (checkCollision(centerBall, rearFirstHit, rearFirstCircle)) {
                  centerAirborne = false;
                  if (frontAirborne) {
                    frontBall.applyForce(-(wallNormalY * frontBall.drive >> 8), wallNormalX * frontBall.drive >> 8);
                  }
                }
              } else if (rearSecondContact && checkCollision(centerBall, rearSecondHit, rearSecondCircle)) {
                centerAirborne = false;
                if (frontAirborne) {
                  frontBall.applyForce(-(wallNormalY * frontBall.drive >> 8), wallNormalX * frontBall.drive >> 8);
                }
              }
              // chassisLink is satisfied before the heading is refreshed, so the probe and the
              // head limit below use the corrected wheel positions; the axle springs follow.
              chassisLink.satisfy();
              updateDirection();

              // Probe sits above the head, perpendicular to the chassis
              final int probeOffsetX = -headingY * 20;
              final int probeOffsetY = headingX * 20;
              // With heading (256, 0) the offset is (0, 5120), so the probe sits 20 px above the
              // head.
              probeBall.setPosition(headBall.posX - probeOffsetX, headBall.posY - probeOffsetY);
              if (collideWithTerrain(probeBall) || checkCollision(probeBall, probeHit, probeCircle)) {
                headHit = true;
              }
              // Any head or probe contact crashes the car; crashCar does nothing once crashed
              // except keep the flag set.
              if (headHit) {
                crashCar(true);
              }
              leftAxle.satisfy();
              rightAxle.satisfy();

              // Keep the head on the upper side of the chassis
              int height;
              if ((height = (-headingY * (headBall.posX - frontBall.posX) >> 8) + (headingX * (headBall.posY - frontBall.posY) >> 8)) >= -2560) {
                // height is the head's signed distance from the front wheel along (-headingY,
                // headingX). Lying flat with heading (256, 0), a head 5 px above the wheel gives
                // height -1280 and a push of (-1280 + 2560) * 256 >> 8 = 1280, which moves it to
                // 10 px above.
                final int pushX = (height + 2560) * -headingY >> 8;
                final int pushY = (height + 2560) * headingX >> 8;
                headBall.posX -= pushX;
                headBall.posY -= pushY;
                headBall.prevX = headBall.posX;
                headBall.prevY = headBall.posY;
              }
            }
            onTrack = frontAirborne && rearAirborne && centerAirborne;

            lastHeading = angleIndex(headingX, headingY);
            // The +127 is added to the summed positions before halving. Wheels at 25600 and 25856
            // give (51456 + 127) >> 1 >> 8 = 100.
            x = frontBall.posX + rearBall.posX + 127 >> 1 >> 8;
            y = frontBall.posY + rearBall.posY + 127 >> 1 >> 8;
            // The boost moves previous positions instead of current ones. With a unit heading of
            // 256 and nitroSpeed 5 the offset is 1280, i.e. 5 px, on all three bodies.
            if (boost) {
              final int impulseX = nitroSpeed * headingX;
              final int impulseY = nitroSpeed * headingY;
              frontBall.prevX -= impulseX;
              frontBall.prevY -= impulseY;
              rearBall.prevX -= impulseX;
              rearBall.prevY -= impulseY;
              headBall.prevX -= impulseX;
              headBall.prevY -= impulseY;
            }

            // Each wheel reports at most one actor per update: the first slot that collided.
            if (frontFirstContact) {
              onWheelContact(frontFirstHit);
            } else if (frontSecondContact) {
              onWheelContact(frontSecondHit);
            }
            if (rearFirstContact) {
              onWheelContact(rearFirstHit);
            } else if (rearSecondContact) {
              onWheelContact(rearSecondHit);
            }

            // Count full rotations while airborne
            if (onTrack) {
              int turn;
              // turn is folded into -17 to 17 so that crossing index 0 counts as a small step.
              // Going from 35 to 1 gives 1 - 35 = -34, plus 36 = 2.
              if ((turn = lastHeading - prevHeading) >= 18) {
                turn -= 36;
              } else if (turn <= -18) {
                turn += 36;
              }
              // Every 36 steps in either direction report one full turn, and the remainder is
              // kept.
              if ((spinAccum += turn) >= 36) {
                spinAccum -= 36;
                GameEngine.onSpin(360);
              } else if (spinAccum <= -36) {
                spinAccum += 36;
                GameEngine.onSpin(-360);
              }
              // elapsedTime holds the flight time, summed from frameDelta while airborne.
              if ((GameEngine.elapsedTime += GameEngine.frameDelta) >= 1000L && !longFlight) {
                longFlight = true;
              }
            } else {
              // On landing, the spin sum restarts. Flights over 1000 are reported through addTime,
              // flights over 1750 also play sound 25, and the flight clock resets.
              spinAccum = 0;
              if (GameEngine.elapsedTime > 500L) {
                if (GameEngine.elapsedTime > 1000L) {
                  GameEngine.addTime(GameEngine.elapsedTime);
                }
                if (resetFlag) {
                  resetFlag = false;
                }
              }
              if (GameEngine.elapsedTime > 1750L) {
                GameEngine.playSfx(25);
              }
              GameEngine.elapsedTime = 0L;
              longFlight = false;
            }
            prevHeading = lastHeading;

            final int velocityX = frontBall.getVelocityX();
            final int velocityY = frontBall.getVelocityY();
            final int currentWheelAnimation = frontWheelStub.getAnimation();
            wheels: {
              int wheelAnimation;
              // Below 256 on both velocity axes the wheel animation is frozen. Below 768 it plays
              // animation 0 and otherwise animation 1, restarting only when the choice changes.
              if (GameEngine.absValue(velocityX) < 768 && GameEngine.absValue(velocityY) < 768) {
                if (GameEngine.absValue(velocityX) < 256 && GameEngine.absValue(velocityY) < 256) {
                  break wheels;
                }
                wheelAnimation = 0;
              } else {
                wheelAnimation = 1;
              }
              if (wheelAnimation != currentWheelAnimation) {
                frontWheelStub.play(wheelAnimation, -1);
                rearWheelStub.play(wheelAnimation, -1);
              }
              frontWheelStub.update(GameEngine.frameDelta);
              rearWheelStub.update(GameEngine.frameDelta);
            }
            headSprite.update(GameEngine.frameDelta);
            // After a crash pose from crashCar ends, the head moves on to the following animation
            // and loops it.
            if (crashed && headSprite.isFinished()) {
              headSprite.play(headSprite.getAnimation() + 1, -1);
            }
            // The slots are cleared after use; actors refill them through updateTargets before the
            // next car update.
            frontFirstHit = null;
            rearFirstHit = null;
            frontSecondHit = null;
            rearSecondHit = null;
            probeHit = null;
            // On screen 29 the run counts as finished once both wheels touch something.
            if (GameEngine.screenState == 29) {
              finished = !frontAirborne && !rearAirborne;
            }
          }
        }
        return;
      }
      // Type 233 is a bar whose data[11] selects a mode. Mode 0 tilts as the car rolls on it, 1
      // waits for activation and then drops or turns, 2 falls some time after being touched, and 3
      // collides as a circle.
      case 233: {
        switch (event) {
          case 0:
          case 9: {
            wobbling = false;
            active = false;
            touched = false;
            timer = 0;
            speed = 0;
            // Modes 1 and 2 start with speed data[12]; mode 0 stays still until onWheelContact
            // sets speed to 1 or -1.
            if (data[11] == 1 || data[11] == 2) {
              speed = data[12];
            }
            setState(0);
            break done;
          }
          case 2: {
            computeBounds();
            switch (state) {
              case 0: {
                // Pieces past the middle drift right and the rest drift left, and all of them
                // fall. Once any piece passes screen y 480, the bar leaves the contact slots, goes
                // to state 2 and is hidden.
                if (wobbling) {
                  for (int i = 0; i < wobbleCount; ++i) {
                    if (i > wobbleCount / 2) {
                      wobbleOffsets[i << 1] += GameEngine.randomRange(1, 3);
                    } else {
                      wobbleOffsets[i << 1] -= GameEngine.randomRange(1, 3);
                    }
                    wobbleOffsets[(i << 1) + 1] += GameEngine.randomRange(5, 9);
                    if (wobbleOffsets[(i << 1) + 1] + screenY > 480) {
                      for (int j = 0; j < wobbleOffsets.length; ++j) {
                        wobbleOffsets[j] = 0;
                      }
                      clearContacts(this);
                      setState(2);
                      addFlag(16);
                      addFlag(512);
                    }
                  }
                  break done;
                }
                // Mode 0 turns by speed on every update and stays offered as a flat surface at its
                // new angle.
                if (data[11] == 0) {
                  angle -= speed;
                  updateTargets(this, false);
                  break done;
                }
                // Mode 1 stays here until its timer is set to 10000000; after that it takes the
                // falling path further down.
                if (data[11] != 2 && timer < 10000000) {
                  if (data[11] == 1) {
                    updateTargets(this, false);
                    if (active) {
                      // data[8] 0 drops straight down, gaining 1 px per update up to 40, and
                      // crushes the car on contact while it moves.
                      if (data[8] == 0) {
                        speed++;
                        speed = speed > 40 ? 40 : speed;
                        y += speed;
                        if (y > maxY) {
                          y = maxY;
                          // A negative data[15] keeps the platform resting at maxY for good.
                          // Otherwise, after resting for data[15], it starts to fall away.
                          if (data[15] >= 0) {
                            timer += GameEngine.frameDelta;
                            if (timer >= data[15]) {
                              timer = 10000000;
                              break done;
                            }
                          }
                        } else {
                          // The hit test uses the simple strip from computeRect, and bounds are
                          // recomputed right after for collision.
                          computeRect();
                          final boolean hit = overlapsRect(bounds, GameEngine.player.bounds);
                          computeBounds();
                          if (hit) {
                            crashCar(true);
                            break done;
                          }
                        }
                      } else if (data[8] == 2) {
                        // data[8] 2 turns backward and data[8] 1 turns forward toward startAngle
                        // by speed on each update. diff is the shorter angular distance, and the
                        // angle snaps to startAngle once it is within one step.
                        int diff;
                        if ((diff = GameEngine.absValue(angle - startAngle)) > GameEngine.angle180) {
                          diff = GameEngine.angle360 - diff;
                        }
                        if (diff <= GameEngine.absValue(speed)) {
                          angle = startAngle;
                          break done;
                        }
                        angle = (angle - speed) % GameEngine.angle360;
                        break done;
                      } else if (data[8] == 1) {
                        int diff;
                        if ((diff = GameEngine.absValue(angle - startAngle)) > GameEngine.angle180) {
                          diff = GameEngine.angle360 - diff;
                        }
                        if (diff <= GameEngine.absValue(speed)) {
                          angle = startAngle;
                          break done;
                        }
                        angle = (angle + speed) % GameEngine.angle360;
                        break done;
                      }
                    }
                    break done;
                  }
                  // Mode 3 offers itself as a circle.
                  if (data[11] == 3) {
                    updateTargets(this, true);
                  }
                  break done;
                }
                // Mode 2, and mode 1 after its rest, lands here. Once touched, the timer runs;
                // after 1000 the bar falls faster each update, crushes the car, and stops
                // colliding when it leaves the 240 by 320 camera area.
                updateTargets(this, false);
                if (touched) {
                  timer += GameEngine.frameDelta;
                }
                if (timer >= 1000) {
                  speed++;
                  speed = speed > 40 ? 40 : speed;
                  y += speed;
                  computeRect();
                  final boolean hit = overlapsRect(bounds, GameEngine.player.bounds);
                  computeBounds();
                  if (hit) {
                    crashCar(true);
                  }
                  if (bounds[2] < GameEngine.cameraX || bounds[0] > GameEngine.cameraX + 240
                      || bounds[3] < GameEngine.cameraY || bounds[1] > GameEngine.cameraY + 320) {
                    clearContacts(this);
                    setState(2);
                  }
                }
                break done;
              }
              // data[7] 1 hides a spent bar.
              case 2: {
                wobbling = false;
                if (data[7] == 1) {
                  addFlag(16);
                }
                break done;
              }
              default:
                break done;
            }
          }
          default:
            break;
        }
        return;
      }
      // Type 234 is a trigger handled by runScript.
      case 234:
        runScript(event);
        return;
      // Type 235 moves to actor data[11] once activated. Reset also clears active, through the
      // statement after the switch.
      case 235: {
        switch (event) {
          case 0:
          case 9: {
            setState(0);
            computeBounds();
            targetActor = findActor(data[11]);
            break;
          }
          case 2:
            updateTargets(this, false);
            switch (state) {
              case 0:
                if (active) {
                  posX8 = x << 8;
                  posY8 = y << 8;
                  final int dx = (targetActor.x << 8) - posX8;
                  final int dy = (targetActor.y << 8) - posY8;
                  final int dist = GameEngine.computeRatio(dx, dy);
                  // The unit direction times 8 gives a move of 8 px per update in fixed point.
                  // Toward a target straight to the right, stepX = 256 << 3 = 2048.
                  stepX = (dx << 8) / dist << 3;
                  stepY = (dy << 8) / dist << 3;
                  activeActor = this;
                  setStateAnim(1, sprite.getAnimation() + 1);
                  GameEngine.playSfx(32);
                  break;
                }
                return;
              case 1:
                // Only the mover that started most recently advances, since another mover starting
                // takes over the shared position.
                if (activeActor == this) {
                  posX8 = GameUtil.approach(posX8, stepX, targetActor.x << 8);
                  posY8 = GameUtil.approach(posY8, stepY, targetActor.y << 8);
                  x = posX8 >> 8;
                  y = posY8 >> 8;
                  if (x == targetActor.x && y == targetActor.y) {
                    setStateAnim(2, data[5]);
                    break;
                  }
                }
                return;
              case 2:
                active = false;
                return;
              default:
                return;
            }
            break done;
          default:
            return;
        }
        active = false;
        return;
      }
      case 236:
        return;
      // Type 237 breaks on touch or once activated, halving the car's x speed.
      case 237: {
        switch (event) {
          case 0:
          case 9:
            setState(0);
            active = false;
            break done;
          case 2:
            switch (state) {
              case 0:
                if (!overlapsRect(computeBounds(), GameEngine.player.bounds) && !active) {
                  return;
                }
                GameEngine.playSfx(22);
                setState(2);
                lastActorId = currentActorId;
                enterEffect(x, y, 37, data[5] + 1);
                // getVelocityX reads the front wheel, and the halved value is written to both
                // wheels and the head.
                setVelocityX(getVelocityX() >> 1);
                break done;
              case 2:
                addFlag(16);
                return;
              default:
                return;
            }
          default:
            break;
        }
        return;
      }
      // Type 238 starts falling once active and within the view's x range, and stops on the first
      // tile that is not 255. It crushes the car it touches, both while waiting and while falling.
      case 238: {
        switch (event) {
          case 0:
          case 9:
            setState(0);
            active = false;
            fallSpeed = 0;
            break done;
          case 2:
            switch (state) {
              case 0:
                if (active) {
                  sprite.sprite.getFrameBounds(tmpBounds, sprite.getAnimation(), 0, x, y, 0);
                  if (tmpBounds[2] >= GameEngine2.getViewX(1) && tmpBounds[0] <= GameEngine2.getViewX(1) + 240) {
                    setStateAnim(3, spriteAnimation() + 1);
                  }
                }
                if (touchesPlayer()) {
                  setState(2);
                  enterEffect(x, y, 37, spriteAnimation() + 1);
                  crashCar(true);
                  break;
                }
                return;
              case 2:
                addFlag(16);
                lastActorId = currentActorId;
                return;
              case 3: {
                if (touchesPlayer()) {
                  GameEngine.playSfx(22);
                  setState(2);
                  enterEffect(x, y, 37, spriteAnimation() + 1);
                  crashCar(true);
                  break;
                }
                // tile stays 1 at or below the world's bottom or on a lookup error, so the fall
                // stops there.
                int tile = 1;
                try {
                  if (y < GameEngine.getWorldHeight()) {
                    tile = GameEngine.getTileType(3, x / 20, y / 20);
                  }
                } catch (Exception ignored) {
                  // Out of the map counts as solid
                }
                if (tile != 255) {
                  GameEngine.playSfx(22);
                  setState(2);
                  enterEffect(x, y, 37, spriteAnimation() + 1);
                  break;
                }
                if (GameEngine.frameCounter % 2 == 0) {
                  fallSpeed += data[6];
                }
                y += fallSpeed;
                break;
              }
              default:
                return;
            }
            break done;
          default:
            break;
        }
        return;
      }
      // Type 239 breaks after contact. onWheelContact starts state 1, after 200 on the shared
      // clock the next animation plays once, and when it ends the actor breaks and is hidden.
      case 239: {
        switch (event) {
          case 0:
          case 9:
            setState(0);
            active = false;
            elapsed = 0;
            break done;
          case 2:
            updateTargets(this, false);
            switch (state) {
              case 0:
                break;
              case 1:
                if (spriteAnimation() == data[5] + 1 && spriteFinished()) {
                  GameEngine.playSfx(22);
                  setState(2);
                  enterEffect(x, y, 37, spriteAnimation() + 1);
                  break;
                }
                if (spriteAnimation() == data[5] && elapsed >= 200) {
                  playSprite(spriteAnimation() + 1, 1);
                }
                elapsed += GameEngine.frameDelta;
                break;
              // clearContacts takes the actor out of the slots, so the car's update this frame no
              // longer collides with it.
              case 2:
                clearContacts(this);
                addFlag(16);
                lastActorId = currentActorId;
                return;
              default:
                return;
            }
            break done;
          default:
            break;
        }
        return;
      }
      // With data[6] 0, type 240 cycles: it extends after data[11] of time and retracts after
      // data[12], counting only while its frame lies within the view's x range. With any other
      // data[6] it hurts on any contact.
      case 240: {
        switch (event) {
          case 0:
          case 9:
            timer = 0;
            setState(1);
            if (data[6] == 0) {
              playSprite(data[5] + 1, 1);
              break done;
            }
            break;
          case 2:
            if (data[6] == 0) {
              sprite.sprite.getFrameBounds(tmpBounds, sprite.getAnimation(), 0, x, y, 0);
              if (tmpBounds[2] < GameEngine2.getViewX(1) || tmpBounds[0] > GameEngine2.getViewX(1) + 240) {
                break done;
              }
            }
            timer += GameEngine.frameDelta;
            switch (state) {
              case 0:
                if (timer >= data[11]) {
                  playSprite(data[5] + 1, 1);
                  timer -= data[11];
                  setState(1);
                  GameEngine.playSfx(21);
                }
                if (spriteFinished()) {
                  playSprite(data[5], -1);
                  break;
                }
                return;
              case 1:
                if (data[6] == 0) {
                  if (timer >= data[12]) {
                    timer -= data[12];
                    setState(0);
                    playSprite(data[5] + 3, 1);
                  }
                  if (spriteFinished()) {
                    playSprite(data[5] + 2, -1);
                    GameEngine.playSfx(21);
                  }
                }
                if (data[6] == 0 && (spriteAnimation() == data[5] + 1 || spriteAnimation() == data[5] + 3)) {
                  // Only the extended half of the spikes hurts
                  tmpBounds[0] = bounds[0];
                  tmpBounds[1] = bounds[1];
                  tmpBounds[2] = bounds[2];
                  tmpBounds[3] = bounds[3];
                  if (tmpBounds[1] >= y) {
                    tmpBounds[3] -= data[10] >> 1;
                  } else {
                    tmpBounds[1] += data[10] >> 1;
                  }
                  if (overlapsRect(tmpBounds, GameEngine.player.bounds)) {
                    crashCar(false);
                    break;
                  }
                  return;
                }
                if (overlapsRect(computeBounds(), GameEngine.player.bounds)) {
                  crashCar(false);
                }
                return;
              default:
                return;
            }
            break done;
          default:
            break;
        }
        return;
      }
      // Type 241 pushes any wheel resting on it along x: 12000 << 8 for data[6] 0, the negative
      // for 1, and nothing for other values.
      case 241: {
        switch (event) {
          case 0:
          case 9: {
            setState(0);
            computeBounds();
            break done;
          }
          case 2:
            updateTargets(this, false);
            switch (state) {
              case 0:
                // The first update with contact only sets state 1; pushing starts on the next
                // update.
                if (frontFirstContact && frontFirstHit == this || frontSecondContact && frontSecondHit == this
                    || rearFirstContact && rearFirstHit == this || rearSecondContact && rearSecondHit == this) {
                  setState(1);
                  break;
                }
                return;
              case 1: {
                final boolean frontOnFirst = frontFirstContact && frontFirstHit == this;
                final boolean rearOnFirst = rearFirstContact && rearFirstHit == this;
                final boolean frontOnSecond = frontSecondContact && frontSecondHit == this;
                final boolean rearOnSecond = rearSecondContact && rearSecondHit == this;
                if (!frontOnFirst && !rearOnFirst && !frontOnSecond && !rearOnSecond) {
                  setState(0);
                  return;
                }
                int push = 0;
                if (data[6] == 0) {
                  push = 12000;
                } else if (data[6] == 1) {
                  push = -12000;
                }
                if (frontOnFirst || frontOnSecond) {
                  frontBall.applyForce(push << 8, 0);
                }
                if (!rearOnFirst && !rearOnSecond) {
                  return;
                }
                rearBall.applyForce(push << 8, 0);
                break;
              }
              default:
                return;
            }
            break done;
          default:
            break;
        }
        return;
      }
      // Keeps 0x800 set while the effect animates, so updateAll removes the effect on the first
      // update after its animation ends.
      case 501:
        if (!sprite.isFinished()) {
          addFlag(2048);
          return;
        }
        break;
      default:
        break;
    }
  }

  private void updateScreenPos() {
    this.screenX = this.x - GameEngine2.getViewX(1);
    this.screenY = this.y - GameEngine2.getViewY(1);
  }

  private void playSprite(final int animation, final int loop) {
    this.sprite.play(animation, loop);
  }

  final void playSpriteLooped(final int animation) {
    this.playSprite(animation, -1);
  }

  private boolean spriteFinished() {
    return this.sprite.isFinished();
  }

  private int spriteAnimation() {
    return this.sprite.getAnimation();
  }

  /**
   * Recomputes and returns this actor's own bounds array, so callers hold a live reference that
   * the next call overwrites. Most types use an offset box from data; type 201 and types not
   * listed here use the sprite frame, which needs a sprite.
   */
  final int[] computeBounds() {
    if (this.type == 232) {
      final int frontX = frontBall.posX >> 8;
      final int frontY = frontBall.posY >> 8;
      final int rearX = rearBall.posX >> 8;
      final int rearY = rearBall.posY >> 8;
      // This point lies half again as far from the car's position as the head: with x 100 and the
      // head at 60, it is (180 - 100) >> 1 = 40.
      final int headX = 3 * (headBall.posX >> 8) - this.x >> 1;
      final int headY = 3 * (headBall.posY >> 8) - this.y >> 1;
      final int minX = (frontX < ((rearX < headX) ? rearX : headX)) ? frontX : ((rearX < headX) ? rearX : headX);
      final int maxX = (frontX > ((rearX > headX) ? rearX : headX)) ? frontX : ((rearX > headX) ? rearX : headX);
      final int minY = (frontY < ((rearY < headY) ? rearY : headY)) ? frontY : ((rearY < headY) ? rearY : headY);
      final int maxY = (frontY > ((rearY > headY) ? rearY : headY)) ? frontY : ((rearY > headY) ? rearY : headY);
      this.bounds[0] = minX;
      this.bounds[1] = minY;
      this.bounds[2] = maxX;
      this.bounds[3] = maxY;
    }
    else
    if (this.type == 202) {
      this.bounds[0] = this.x + this.data[7];
      this.bounds[1] = this.y + this.data[8];
      this.bounds[2] = this.bounds[0] + this.data[6];
      this.bounds[3] = this.bounds[1] + this.data[5];
    }
    else
    if (this.type == 237) {
      this.bounds[0] = this.x + this.data[6];
      this.bounds[1] = this.y + this.data[7];
      this.bounds[2] = this.bounds[0] + this.data[8];
      this.bounds[3] = this.bounds[1] + this.data[9];
    }
    else
    if (this.type == 239) {
      // Types 239 and 241 raise their top by 60 px, and 205 and 235 by 30 px, so updateTargets
      // registers wheels that far above the surface.
      this.bounds[0] = this.x + this.data[6] - 2;
      this.bounds[1] = this.y + this.data[7];
      this.bounds[2] = this.bounds[0] + this.data[8] + 2;
      this.bounds[3] = this.bounds[1] + this.data[9];
      this.bounds[1] -= 60;
    }
    else
    if (this.type == 240) {
      this.bounds[0] = this.x + this.data[7];
      this.bounds[1] = this.y + this.data[8];
      this.bounds[2] = this.bounds[0] + this.data[9];
      this.bounds[3] = this.bounds[1] + this.data[10];
    }
    else
    if (this.type == 209) {
      this.bounds[0] = this.x;
      this.bounds[1] = this.y;
      this.bounds[2] = this.x + this.data[5];
      this.bounds[3] = this.y + this.data[4];
    }
    else
    if (this.type == 241) {
      this.bounds[0] = this.x;
      this.bounds[1] = this.y;
      this.bounds[2] = this.x + this.data[7];
      this.bounds[3] = this.y + 60;
      this.bounds[1] -= 60;
    }
    else
    if (this.type == 205) {
      this.bounds[0] = this.x + this.data[7];
      this.bounds[1] = this.y + this.data[8];
      this.bounds[2] = this.bounds[0] + this.data[9];
      this.bounds[3] = this.bounds[1] + this.data[10];
      this.bounds[1] -= 30;
      this.bounds[3] += 30;
    }
    else
    if (this.type == 235) {
      this.bounds[0] = this.x + this.data[6];
      this.bounds[1] = this.y + this.data[7];
      this.bounds[2] = this.bounds[0] + this.data[8];
      this.bounds[3] = this.bounds[1] + this.data[9];
      this.bounds[1] -= 30;
    }
    else
    if (this.type == 234) {
      this.bounds[0] = this.x;
      this.bounds[1] = this.y;
      this.bounds[2] = this.bounds[0] + this.data[4];
      this.bounds[3] = this.bounds[1] + this.data[5];
    }
    else
    if (this.type == 207) {
      this.bounds[0] = this.x + this.data[7];
      this.bounds[1] = this.y + this.data[8];
      this.bounds[2] = this.bounds[0] + this.data[6];
      this.bounds[3] = this.bounds[1] + this.data[5];
    }
    else
    if (this.type == 236) {
      this.bounds[0] = this.x;
      this.bounds[1] = this.y;
      this.bounds[2] = this.x + 2;
      this.bounds[3] = this.y + 2;
    }
    else if (this.type == 233) {
      // Mode 3 is a square of side data[9] grown 10 px on every side; checkCollision takes its
      // circle radius from the width.
      if (this.data[11] == 3) {
        this.bounds[0] = this.x - 10;
        this.bounds[1] = this.y - 10;
        this.bounds[2] = this.x + this.data[9] + 10;
        this.bounds[3] = this.y + this.data[9] + 10;
      }
      else {
        // pivot 0 centres the bar on x, y; data[8] 1 or 2 runs the bar out from x, y along the
        // angle.
        int pivot = 0;
        switch (this.data[8]) {
          case 1: {
            pivot = 1;
            break;
          }
          case 2: {
            pivot = -1;
            break;
          }
          default:
            break;
        }
        // Bounding box of the rotated bar (90 units thick)
        final int rotation = GameEngine.angle360 - this.angle % GameEngine.angle360;
        final int cos = GameEngine.cosine(rotation);
        final int sin = GameEngine.sine(rotation);
        final int lengthSin = this.data[9] * sin;
        final int lengthCos = this.data[9] * cos;
        final int widthX = cos * -90;
        final int widthY = sin * 90;
        int x0;
        int y0;
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        if (pivot == 0) {
          x0 = this.x + (-lengthSin - widthX >> 1 >> 8);
          y0 = this.y + (-lengthCos - widthY >> 1 >> 8);
          x1 = this.x + (lengthSin - widthX >> 1 >> 8);
          y1 = this.y + (lengthCos - widthY >> 1 >> 8);
          x2 = this.x + (lengthSin + widthX >> 1 >> 8);
          y2 = this.y + (lengthCos + widthY >> 1 >> 8);
          x3 = this.x + (-lengthSin + widthX >> 1 >> 8);
          y3 = this.y + (-lengthCos + widthY >> 1 >> 8);
        } else {
          x0 = this.x + (0 - widthX >> 1 >> 8);
          y0 = this.y + (0 - widthY >> 1 >> 8);
          x1 = this.x + (lengthSin - (widthX >> 1) >> 8);
          y1 = this.y + (lengthCos - (widthY >> 1) >> 8);
          x2 = this.x + (lengthSin + (widthX >> 1) >> 8);
          y2 = this.y + (lengthCos + (widthY >> 1) >> 8);
          x3 = this.x + (widthX + 0 >> 1 >> 8);
          y3 = this.y + (widthY + 0 >> 1 >> 8);
        }
        this.bounds[0] = Math.min(Math.min(Math.min(x0, x1), x2), x3);
        this.bounds[1] = Math.min(Math.min(Math.min(y0, y1), y2), y3);
        this.bounds[2] = Math.max(Math.max(Math.max(x0, x1), x2), x3);
        this.bounds[3] = Math.max(Math.max(Math.max(y0, y1), y2), y3);
      }
    }
    else if (this.type == 201) {
      this.sprite.sprite.getFrameBounds(this.bounds, this.sprite.getAnimation(), this.sprite.getStep(), this.x, this.y, 0);
      this.bounds[0] -= 10;
      this.bounds[2] += 10;
    }
    else {
      this.sprite.sprite.getFrameBounds(this.bounds, this.sprite.getAnimation(), this.sprite.getStep(), this.x, this.y, 0);
    }
    return this.bounds;
  }

  /**
   * Linear search of layer 1 by data[1]. The first match wins, and null means no match.
   */
  public static GameConfig findActor(final int id) {
    GameConfig next;
    for (GameConfig actor = actorLayers[1]; actor != null; actor = next) {
      next = actor.nextActor;
      if (actor.data[1] == id) {
        return actor;
      }
    }
    return null;
  }

  /**
   * The car is placed through placeCarAt at angle 0; other actors just move.
   */
  final void setPosition(final int x, final int y) {
    if (this.type == 232) {
      this.placeCarAt(x, y, 0);
      return;
    }
    this.x = x;
    this.y = y;
  }

  /**
   * Always a 10 by 20 rectangle around the centre; width and height are not read.
   */
  private static void setRect(final int[] rect, final int centerX, final int centerY, final int width, final int height) {
    rect[0] = centerX - 5;
    rect[1] = centerY - 10;
    rect[2] = centerX + 5;
    rect[3] = centerY + 10;
  }

  /**
   * Wheels start 25 px (6400) either side and the head 30 px (7680) above. Heat starts at 30,
   * enough for one nitro. Contact slots and safe boxes are cleared.
   */
  public final void initCar(final int x, final int y) {
    this.x = x;
    this.y = y;

    frontBall = new Body((x << 8) - 6400, y << 8, false, wheelWeight, airDrag, 0);
    rearBall = new Body((x << 8) + 6400, y << 8, false, wheelWeight, airDrag, 0);
    centerBall = new Body(x << 8, y << 8, false, wheelWeight, airDrag, 0);
    probeBall = new Body(x << 8, y << 8, false, wheelWeight, airDrag, 0);
    headBall = new Body(x << 8, (y << 8) - 7680, false, headWeight, 0, 256);
    ghostBall = new Body(x << 8, (y << 8) - 7680, false, headWeight, 0, 256);

    leftAxle = new Spring(frontBall, headBall, springRate);
    rightAxle = new Spring(headBall, rearBall, springRate);
    scratchVector = new Body(0, 0, true, 0, 0, 0);
    chassisLink = new Spring(frontBall, rearBall, springRate);

    pointCount = 0;

    crashed = false;
    frontFirstHit = null;
    rearFirstHit = null;
    frontSecondHit = null;
    rearSecondHit = null;
    probeHit = null;

    heat = 30;
    GameEngine.barMin = 30;
    bonusTimer = 0;

    boostSprite = null;
    boostSprite = new GameEngine2(GameEngine.sprites[16], 0, 0);
    boostSprite.play(0, -1);

    trickFrames = 0;

    headSprite = null;
    headSprite = new GameEngine2(GameEngine.sprites[headSpriteId], 0, 0);
    headSprite.selectPalette(headSpriteFrame);
    headSprite.play(20, -1);

    // The heading must be known before the first draw, which reads lastHeading.
    updateDirection();
    lastHeading = angleIndex(headingX, headingY);
    safeBoxCount = 0;
    firstHit = null;
    firstHitCircle = false;
  }

  /**
   * Drops the car references, so initCar must run again before the car is used.
   */
  public static void resetStatics() {
    boostSprite = null;
    headSprite = null;
    frontWheelStub = null;
    rearWheelStub = null;
    frontBall = null;
    rearBall = null;
    headBall = null;
    ghostBall = null;
    scratchVector = null;
    chassisLink = null;
    leftAxle = null;
    rightAxle = null;
    frontWheelSprite = null;
    rearWheelSprite = null;
  }

  /**
   * Places the head 30 px and each wheel 25 px from GameEngine.player's position, along the given
   * angle. The degrees are first converted to 256ths of a turn, so 90 becomes 64.
   */
  final void placeCarAt(final int x, final int y, final int degrees) {
    this.x = x;
    this.y = y;
    final int cos = GameEngine.cosine((degrees << 8) / 360);
    final int sin = GameEngine.sine((degrees << 8) / 360);
    final int offsetX = sin * 25;
    final int offsetY = cos * 25;

    headBall.setPosition(
        (GameEngine.player.x << 8) + cos * 30,
        (GameEngine.player.y << 8) + sin * -30);
    frontBall.setPosition(
        (GameEngine.player.x << 8) - offsetX,
        (GameEngine.player.y << 8) - offsetY);
    rearBall.setPosition(
        (GameEngine.player.x << 8) + offsetX,
        (GameEngine.player.y << 8) + offsetY);
    updateDirection();
    lastHeading = angleIndex(headingX, headingY);
  }

  /**
   * Draws the wheels, the heading overlays, the body parts and the head at their physics
   * positions. With preview set, it uses a fixed layout around previewX, previewY with heading 0
   * instead. It then draws arrows toward marked points.
   */
  public final void drawCar(final int previewX, final int previewY, final boolean preview) {
    final int viewX = GameEngine2.getViewX(1);
    final int viewY = GameEngine2.getViewY(1);
    int heading = lastHeading;
    final Graphics g = GameEngine.graphics;

    int frontX = (frontBall.posX >> 8) - viewX;
    int frontY = (frontBall.posY >> 8) - viewY;
    if (preview) {
      frontX = previewX - 25;
      frontY = previewY;
      heading = 0;
    }
    if (!useAltSprites) {
      frontWheelStub.setPosition(frontX, frontY);
      frontWheelStub.render();
    } else {
      frontWheelSprite.update(GameEngine.frameDelta);
      frontWheelSprite.setPosition(frontX, frontY);
      frontWheelSprite.render();
    }
    // Sheets 107 and 106 draw the heading frame over each wheel.
    GameEngine.sprites[107].drawFrame(g, 0, heading, frontX, frontY, 0);

    int rearX = (rearBall.posX >> 8) - viewX;
    int rearY = (rearBall.posY >> 8) - viewY;
    if (preview) {
      rearX = previewX + 25;
      rearY = previewY;
    }
    if (!useAltSprites) {
      rearWheelStub.setPosition(rearX, rearY);
      rearWheelStub.render();
    } else {
      rearWheelSprite.update(GameEngine.frameDelta);
      rearWheelSprite.setPosition(rearX, rearY);
      rearWheelSprite.render();
    }
    GameEngine.sprites[106].drawFrame(g, 0, heading, rearX, rearY, 0);

    int headX = (headBall.posX >> 8) - viewX;
    int headY = (headBall.posY >> 8) - viewY;
    int offsetX = -30 * headingY;
    int offsetY = 30 * headingX;
    if (preview) {
      headX = previewX;
      headY = previewY;
      offsetX = 0;
      offsetY = 0;
    }
    final int velocityX = frontBall.getVelocityX();
    final int velocityY = frontBall.getVelocityY();
    // Idle bobbing while the car stands still
    if (GameEngine.absValue(velocityX) <= 256 && GameEngine.absValue(velocityY) <= 256) {
      offsetX += -headingY * lastHeadingSwing;
      offsetY += headingX * lastHeadingSwing;
      lastHeadingSwing = (lastHeadingSwing + 1) % 2;
    }
    if (preview) {
      drawCarSprites(g, headX + (offsetX >> 8), headY + (offsetY >> 8), 0, 256, 256, 0, heading);
      drawHead(g, headX + (offsetX >> 8), headY + (offsetY >> 8), 0, 256, 256, 0, heading);
    }
    else if (!crashed)
    {
      this.drawCarSprites(g, headX + (offsetX >> 8), headY + (offsetY >> 8), -headingY, headingX, headingX, headingY, heading);
      drawHead(g, headX + (offsetX >> 8), headY + (offsetY >> 8), -headingY, headingX, headingX, headingY, heading);
    }
    else
    {
      // After a crash, the body is drawn at the wheel midpoint and the head sprite at the ghost
      // ball.
      this.drawCarSprites(g, this.x - viewX, this.y - viewY, -headingY, headingX, headingX, headingY, heading);
      final int ghostX = (ghostBall.posX >> 8) - viewX;
      final int ghostY = (ghostBall.posY >> 8) - viewY;
      headSprite.setPosition(ghostX, ghostY);
      headSprite.render();
    }

    // Arrows pointing to off-screen marked points
    final Sprite arrow = GameEngine.sprites[9];
    int index = 0;
    for (int point = 0; point < pointCount; ++point) {
      final int pointX = markedPoints[index++];
      final int pointY = markedPoints[index++];

      // A marked point at the car's centre gives a zero vector, which normalize divides by.
      normalize(pointX - (camX >> 8), pointY - (camY >> 8));
      final int direction = angleIndex(headingVector[0], headingVector[1]);

      // A point that is on screen or left of the view ends all arrows: the list is cleared and
      // drawing stops.
      if (isOnScreen(pointX, pointY, viewX, viewY, 240, 320) || pointX < viewX) {
        pointCount = 0;
        return;
      }

      final int centerX = (camX >> 8) - viewX;
      final int spaceRight = 240 - centerX;
      final int centerY = (camY >> 8) - viewY;
      final int spaceBelow = 320 - centerY;

      // distX and distY are the room on each axis, less 30 px, between the car's centre and the
      // screen edge the direction points toward. After the swap, distX is the larger.
      int distX = (headingVector[0] < 0) ? (centerX - 30) : (spaceRight - 30);
      int distY = (headingVector[1] < 0) ? (centerY - 30) : (spaceBelow - 30);

      if (distX < distY) {
        final int swap = distX;
        distX = distY;
        distY = swap;
      }

      final int arrowX = centerX + (headingVector[0] * distX >> 8);
      final int arrowY = centerY + (headingVector[1] * distX >> 8);
      // The arrow goes at the larger distance along the direction when that spot passes
      // isOnScreen, and at the smaller one otherwise. Its frame is 36 minus the direction index.
      if (isOnScreen(arrowX, arrowY, viewX, viewY, 240, 320)) {
        arrow.draw(g, 36 - direction, arrowX, arrowY, 0);
      }
      else {
        arrow.draw(g, 36 - direction, centerX + (headingVector[0] * distY >> 8), centerY + (headingVector[1] * distY >> 8), 0);
      }
    }
  }

  /**
   * Does nothing while the race is won or the car is moved directly. The first call picks the
   * crash pose by trick and by a heading index of 20 or more, may spawn effect 15, frees the ghost
   * head at the head's position, removes head friction and stiffens both axles.
   */
  private static void crashCar(final boolean spawnEffect) {
    if (!GameEngine.raceWon && !GameEngine.isCodeValid) {
      if (!crashed) {
        if (trickIndex != -1) {
          if (lastHeading >= 20) {
            headSprite.play(31, 1);
          }
          else {
            headSprite.play(25, 1);
          }
        }
        else if (lastHeading >= 20) {
          headSprite.play(29, 1);
        } else {
          headSprite.play(27, 1);
        }
        if (GameEngine.bloodEnabled && spawnEffect) {
          enterEffect(headBall.posX + 10 * headingY >> 8, headBall.posY - 10 * headingX >> 8, 15, 0);
        }
        ghostBall.setPosition(headBall.posX, headBall.posY);
        headBall.friction = 0;
        leftAxle.stiffness = 256;
        rightAxle.stiffness = 256;
      }
      crashed = true;
    }
  }

  public static boolean isCarDead() {
    return crashed;
  }

  /**
   * Pushes ball out of the tile under it and returns true on contact. A ball left or right of the
   * world, or at or below its bottom, crashes the car; a ball above the top is ignored.
   */
  private static boolean collideWithTerrain(final Body ball) {
    if (ball.posX >= 0 && ball.posX >> 8 < GameEngine.getWorldWidth()) {
      if (ball.posY >> 8 >= GameEngine.getWorldHeight()) {
        crashCar(false);
        return false;
      }
      if (ball.posY < 0) {
        return false;
      }

      // Tiles are 20 px: ball.posX / 20 in fixed point, shifted by 8, is the tile column.
      final int tileX = ball.posX / 20 >> 8;
      final int tileY = ball.posY / 20 >> 8;

      boolean safe = false;
      for (int box = 0; box < safeBoxCount; ++box) {
        final int[] rect = safeBoxes[box];
        if (rect != null && tileX >= rect[0] && tileX <= rect[2] && tileY >= rect[1] && tileY <= rect[3]) {
          safe = true;
          break;
        }
      }

      if (safe) {
        return false;
      }
      // Position within the 20 px tile in fixed point, 0 to 5119; for example, posX 25600 is tile
      // 5 with localX 0.
      final int localX = ball.posX % 5120;
      final int localY = ball.posY % 5120;
      int tile;
      // Tile 66 crashes the car on touch and spawns the effect only when the head touches it.
      if ((tile = GameEngine.getTileType(3, tileX, tileY)) == 66) {
        crashCar(ball == headBall);
        return true;
      }
      if (tile == 104 && !crashed
          && GameEngine.computeRatio(frontBall.getVelocityX(), frontBall.getVelocityY()) > 256
          && !GameEngine.isSoundPlaying(31)) {
        GameEngine.playSfx(31);
      }

      int offsetX = 0;
      int offsetY = 0;
      // Tile 255 has no shape.
      if (tile != 255) {
        // Edge tiles take their shape from the neighbour
        switch (tile) {
          case 154:
            offsetX = 5120;
            tile = GameEngine.getTileType(3, tileX + 1, tileY);
            break;
          case 155:
            offsetX = -5120;
            tile = GameEngine.getTileType(3, tileX - 1, tileY);
            break;
          case 156:
            offsetY = -5120;
            tile = GameEngine.getTileType(3, tileX, tileY - 1);
            break;
          case 157:
            offsetY = 5120;
            tile = GameEngine.getTileType(3, tileX, tileY + 1);
            break;
          default:
            break;
        }

        // The neighbour offset moves the borrowed anchor into this tile's local frame.
        int anchorX = pieceTable[tile << 2] + offsetX;
        int anchorY = pieceTable[(tile << 2) + 1] + offsetY;
        wallNormalX = pieceTable[(tile << 2) + 2];
        wallNormalY = pieceTable[(tile << 2) + 3];
        // Tiles 25 and 99 turn into a wall along the tile's right edge, facing +x, for the right
        // half of the tile.
        if ((tile == 25 || tile == 99) && localX >= 2560) {
          anchorX = 5120;
          anchorY = 0;
          wallNormalX = 256;
          wallNormalY = 0;
        }

        // depth is the signed distance from the anchor line along the normal, and a negative value
        // means the ball is inside. For an anchor at local y 1280 with normal (0, -256), a ball at
        // local y 2560 gives depth -1280 and is pushed 5 px along the normal.
        int depth = ((localX - anchorX) * wallNormalX >> 8) + ((localY - anchorY) * wallNormalY >> 8);
        if (tile == 25) {
          depth -= 256;
        }

        // The centre ball moves no body of its own, so its penetration is applied to both wheels
        // instead.
        if (depth < 0) {
          if (ball == centerBall) {
            frontBall.resolveCollision(scratchVector, wallNormalX, wallNormalY, -depth);
            rearBall.resolveCollision(scratchVector, wallNormalX, wallNormalY, -depth);
          }
          else {
            ball.resolveCollision(scratchVector, wallNormalX, wallNormalY, -depth);
          }
          return true;
        }
      }
      return false;
    }
    crashCar(false);
    return false;
  }

  /**
   * The heading points from the front wheel to the rear wheel.
   */
  private static void updateDirection() {
    normalize(rearBall.posX - frontBall.posX, rearBall.posY - frontBall.posY);
    headingX = headingVector[0];
    headingY = headingVector[1];
  }

  /**
   * Each component is scaled by 256 and divided by computeRatio(dx, dy), giving a unit vector in
   * 256 units; the divisor must not be 0.
   */
  private static void normalize(final int dx, final int dy) {
    final int dist = GameEngine.computeRatio(dx, dy);
    headingVector[0] = (dx << 8) / dist;
    headingVector[1] = (dy << 8) / dist;
  }

  /**
   * Scans the 18 thresholds in order for the first one above dirX. Index i gives 18 - i when dirY
   * is 0 or less and 18 + i when it is positive, so results run from 0 to 35; a dirX at or above
   * every threshold gives 0.
   */
  private static int angleIndex(final int dirX, final int dirY) {
    for (int index = 0; index < 18; ++index) {
      if (dirX < sineTable[index]) {
        return (dirY > 0) ? (18 + index) : (18 - index);
      }
    }

    return 0;
  }

  /**
   * normalX, normalY and alongX, alongY are the rotated normal and heading axes in 256 units.
   * Offsets are pixels along them, e.g. the body sits 14 px along the normal and 13 px back along
   * the heading.
   */
  private void drawCarSprites(final Graphics graphics,
      final int x, final int y,
      final int normalX, final int normalY,
      final int alongX, final int alongY,
      final int heading) {
    final Sprite body = GameEngine.sprites[bodyId];
    final Sprite gauge = GameEngine.sprites[gaugeId];
    gauge.selectPalette(gaugeFrame);
    body.selectPalette(bodyFrame);
    body.drawFrame(graphics, 0, heading, (normalX * -14 - alongX * 13 >> 8) + x, (normalY * -14 - alongY * 13 >> 8) + y, 0);

    final int offsetX = normalX * -3 + alongX * 2;
    final int offsetY = normalY * -3 + alongY * 2;
    gauge.drawFrame(graphics, 0, heading, (offsetX >> 8) + x, (offsetY >> 8) + y, 0);

    // trimId is 112 plus unlockGrid[5][0], so a negative trim index leaves it below 112 and no
    // trim is drawn.
    if (trimId >= 112) {
      final Sprite trim = GameEngine.sprites[trimId];
      trim.selectPalette(trimFrame);
      trim.drawFrame(graphics, 0, heading, (offsetX >> 8) + x, (offsetY >> 8) + y, 0);
    }

    // The rotation converts the heading index to degrees and then to 256ths: index 9 gives 90, and
    // (90 << 8) / 360 = 64.
    if (boostSprite != null && bonusTimer > 0) {
      GameUtil.drawSprite(boostSprite.getSprite(), boostSprite.getFrame(),
          graphics,
          (normalX * -16 - alongX * 23 >> 8) + x,
          (normalY * -16 - alongY * 23 >> 8) + y,
          (lastHeading * 10 << 8) / 360);
    }
  }

  /**
   * In animation 20, the riding pose, frame steerTrim of that animation is drawn, so tilting leans
   * the head. Other animations draw their own current frame.
   */
  private static void drawHead(final Graphics graphics, final int x, final int y, int normalX, int normalY, int alongX, int alongY, final int heading) {
    final int offsetX = normalX * -5 + alongX * 2;
    final int offsetY = normalY * -5 + alongY * 2;
    final Sprite head = headSprite.getSprite();
    if (headSprite.getAnimation() == 20) {
      drawSpriteChain(graphics, head, head.frameIndex(20, steerTrim), (offsetX >> 8) + x, (offsetY >> 8) + y, heading, alongX, alongY);
      return;
    }
    drawSpriteChain(graphics, head, headSprite.getFrame(), (offsetX >> 8) + x, (offsetY >> 8) + y, heading, alongX, alongY);
  }

  /**
   * Takes an actor out of every contact slot, firstHit included, so it stops colliding with the
   * car from then on.
   */
  private static void clearContacts(GameConfig actor) {
    if (frontFirstHit == actor) {
      frontFirstHit = null;
    }
    if (rearFirstHit == actor) {
      rearFirstHit = null;
    }
    if (frontSecondHit == actor) {
      frontSecondHit = null;
    }
    if (rearSecondHit == actor) {
      rearSecondHit = null;
    }
    if (probeHit == actor) {
      probeHit = null;
    }
    if (firstHit == actor) {
      firstHit = null;
    }
  }

  /**
   * Fills the first free slot for each ball. The second front and rear slots are only tried when
   * the first holds another actor, so each wheel tracks at most two actors per frame. isCircle
   * selects the circle test in checkCollision.
   */
  private static void updateTargets(final GameConfig ent, final boolean isCircle) {
    // Membership is decided by the rectangle from computeBounds; only each ball's pixel position
    // is tested.
    final int[] bb = ent.computeBounds();

    if (probeHit == null) {
      int px = probeBall.posX >> 8;
      int py = probeBall.posY >> 8;
      if (px >= bb[0] && px <= bb[2] && py >= bb[1] && py <= bb[3]) {
        probeHit = ent;
        probeCircle = isCircle;
      }
    }

    if (frontFirstHit == null) {
      int fx = frontBall.posX >> 8;
      int fy = frontBall.posY >> 8;
      if (fx >= bb[0] && fx <= bb[2] && fy >= bb[1] && fy <= bb[3]) {
        frontFirstHit = ent;
        frontFirstCircle = isCircle;
      }
    } else if (frontSecondHit == null) {
      int fx = frontBall.posX >> 8;
      int fy = frontBall.posY >> 8;
      if (fx >= bb[0] && fx <= bb[2] && fy >= bb[1] && fy <= bb[3]) {
        frontSecondHit = ent;
        frontSecondCircle = isCircle;
      }
    }

    if (rearFirstHit == null) {
      int rx = rearBall.posX >> 8;
      int ry = rearBall.posY >> 8;
      if (rx >= bb[0] && rx <= bb[2] && ry >= bb[1] && ry <= bb[3]) {
        rearFirstHit = ent;
        rearFirstCircle = isCircle;
        return;
      }
    } else if (rearSecondHit == null) {
      int rx = rearBall.posX >> 8;
      int ry = rearBall.posY >> 8;
      if (rx >= bb[0] && rx <= bb[2] && ry >= bb[1] && ry <= bb[3]) {
        rearSecondHit = ent;
        rearSecondCircle = isCircle;
      }
    }
  }

  /**
   * Pushes ball out of actor e and returns true on contact, setting wallNormalX and wallNormalY on
   * flat hits. A ball other than the centre must lie within the box's x range.
   */
  private static boolean checkCollision(final Body ball, GameConfig e, final boolean isCircle) {
    if (e == null) return false;
    final int[] bb = e.computeBounds();

    // The centre ball never collides with round actors.
    if (centerBall == ball && isCircle) return false;
    if (centerBall != ball && ((ball.posX >> 8) < bb[0] || (ball.posX >> 8) > bb[2])) return false;

    if (isCircle) {
      // A circle of radius half the box width, centred that far right of and below the box's
      // top-left corner.
      int radius8 = bb[2] - bb[0] >> 1 << 8;
      int centerX8 = (bb[0] << 8) + radius8;
      int centerY8 = (bb[1] << 8) + radius8;
      int dx = ball.posX - centerX8;
      int dy = ball.posY - centerY8;

      // A ball more than one radius below the centre is skipped, and so is a ball exactly at the
      // centre, where dist is 0.
      if (dy > radius8) return false;
      int dist = GameEngine.computeRatio(dx, dy);

      if (dist < radius8 && dist > 0) {
        ball.resolveCollision(scratchVector, (dx << 8) / dist, (dy << 8) / dist, radius8 - dist);
        return true;
      }
    } else {
      // Surface normal points upwards
      int normalX = GameEngine.cosine(e.angle);
      int normalY = GameEngine.sine(e.angle);
      if (normalY >= 0) {
        normalY = -normalY;
        normalX = -normalX;
      }

      // halfWidth is half the bar length for type 233 and half the box width otherwise. offset is
      // the ball's distance along the surface from the box centre.
      int originX = e.x << 8;
      int originY = e.y << 8;
      int halfWidth = (e.type == 233 ? e.data[9] : e.bounds[2] - e.bounds[0]) << 8 >> 1;
      int centerX = bb[0] + bb[2] << 8 >> 1;
      int centerY = bb[1] + bb[3] << 8 >> 1;

      int offset = ((centerX - ball.posX) * -normalY >> 8) + ((centerY - ball.posY) * normalX >> 8);
      if (GameEngine.absValue(offset) > halfWidth)
        return false;

      // The surface is a slab reaching 15 px (3840) to each side of the line through x, y. Types
      // 235 and 205 use 30 px and accept any depth below the top face, so a ball beneath them
      // within their width is pushed out upward. Types 239 and 241 move the line down by 10 px.
      int extent = 3840;
      if (e.type == 235) extent = 7680;
      if (e.type == 205) extent = 7680;
      if (e.type == 239) {
        extent = 3840;
        originY += 2560;
      }
      if (e.type == 241) {
        extent = 3840;
        originY += 2560;
      }

      int proj = ((ball.posX - originX) * normalX >> 8) + ((ball.posY - originY) * normalY >> 8);
      if (e.type == 235 || e.type == 205) {
        if (proj <= extent) {
          int depth = extent - proj;
          if (ball == centerBall) {
            frontBall.resolveCollision(scratchVector, normalX, normalY, depth);
            rearBall.resolveCollision(scratchVector, normalX, normalY, depth);
          } else {
            ball.resolveCollision(scratchVector, normalX, normalY, depth);
          }
          wallNormalX = normalX;
          wallNormalY = normalY;
          return true;
        }
        return false;
      }
      // A ball above the line within the slab is pushed out along the normal to 15 px; a ball 5 px
      // above (proj 1280) gets depth 2560.
      if (proj > 0 && proj <= extent) {
        int depth = extent - proj;
        if (ball == centerBall) {
          frontBall.resolveCollision(scratchVector, normalX, normalY, depth);
          rearBall.resolveCollision(scratchVector, normalX, normalY, depth);
        } else {
          ball.resolveCollision(scratchVector, normalX, normalY, depth);
        }
        wallNormalX = normalX;
        wallNormalY = normalY;
        return true;
      }
      // A ball below the line within the slab is pushed the other way, and the reported normal is
      // flipped.
      if (proj <= 0 && proj >= -extent) {
        int depth = proj + extent;
        if (ball == centerBall) {
          frontBall.resolveCollision(scratchVector, -normalX, -normalY, depth);
          rearBall.resolveCollision(scratchVector, -normalX, -normalY, depth);
        } else {
          ball.resolveCollision(scratchVector, -normalX, -normalY, depth);
        }
        wallNormalX = -normalX;
        wallNormalY = -normalY;
        return true;
      }
    }
    return false;
  }

  /**
   * Adds heat and caps the result at 100.
   */
  public static void addHeat(final int amount) {
    if ((heat += amount) > 100) {
      heat = 100;
    }
  }

  public static void noopEnter() {
  }

  public static void noopExit() {
  }

  static void lockInput() { inputLocked = true; }
  static void unlockInput() { inputLocked = false; }
  /**
   * stopWheels zeroes both wheels but not the head. setVelocityX and setVelocityY set one axis on
   * both wheels and the head and keep the other axis.
   */
  static void stopWheels() { frontBall.setVelocity(0, 0); rearBall.setVelocity(0, 0); }
  static void setVelocityX(final int amount) { frontBall.setVelocity(amount, frontBall.getVelocityY()); rearBall.setVelocity(amount, rearBall.getVelocityY()); headBall.setVelocity(amount, headBall.getVelocityY()); }
  static void setVelocityY(final int amount) { frontBall.setVelocity(frontBall.getVelocityX(), amount); rearBall.setVelocity(rearBall.getVelocityX(), amount); headBall.setVelocity(headBall.getVelocityX(), amount); }
  static int getVelocityX() { return frontBall.getVelocityX(); }
  static int getVelocityY() { return frontBall.getVelocityY(); }

  /**
   * Draws each cell of frame seq from pre-rotated images, turning the cell's centre offset by
   * (cos, sin) around offX, offY.
   */
  private static void drawSpriteChain(Graphics g, Sprite s, int seq, int offX, int offY,
      int heading, int cos, int sin) {
    int count = s.cellCount(seq);
    for (int i = 0; i < count; ++i) {
      int frame = s.cellModule(seq, i);
      int xFl = s.cellFlags(seq, i, 0);
      int hw = s.cellWidth(seq, i) >> 1;
      int hh = s.cellHeight(seq, i) >> 1;

      // Flag bit 4 swaps the cell's half width and half height before its centre is found.
      if ((xFl & 4) != 0) { int tmp = hw; hw = hh; hh = tmp; }
      int lx = s.cellX(seq, i) + hw;
      int ly = s.cellY(seq, i) + hh;

      // Cells are pre-rotated in 36 steps; flip flags change the direction
      int image = frame / 9 % 14;
      int baseDir = frame % 9;
      int lookup;
      // Each flag value adds a fixed offset of 0, 8, 17 or 26 steps and adds or subtracts heading.
      // The following +36 then % 36 wraps negative results down to -36.
      if (xFl == 0) { lookup = baseDir + heading; }
      else if (xFl == 7) { lookup = baseDir + 8 + heading; }
      else if (xFl == 3) { lookup = baseDir + 17 + heading; }
      else if (xFl == 4) { lookup = baseDir + 26 + heading; }
      else if (xFl == 1) { lookup = baseDir - heading; }
      else if (xFl == 5) { lookup = baseDir + 8 - heading; }
      else if (xFl == 2) { lookup = baseDir + 17 - heading; }
      else if (xFl == 6) { lookup = baseDir + 26 - heading; }
      else { lookup = 0; }
      int sAngle = (lookup + 36) % 36;

      int rx = (lx * cos) - (ly * sin);
      int ry = (ly * cos) + (lx * sin);
      int px = offX + (rx >> 8);
      int py = offY + (ry >> 8);

      // Flags with exactly one of the low two bits set pass 1 as the last drawCell argument; the
      // others pass 0.
      if ((xFl & 3) != 0 && (xFl & 3) != 3) {
        s.drawCell(g, image, sAngle, px, py, 1);
      } else {
        s.drawCell(g, image, sAngle, px, py, 0);
      }
    }
  }

  /**
   * Marks each chosen part's record as loaded and writes bit 0 plus bit (palette + 4). For
   * example, row 0 holding index 2 and palette 1 gives id 87 and value 1 | 1 << 5 = 33. It then
   * sets the sprite ids and palettes the car draws with.
   */
  public static void loadVehicle() {
    int id;
    GameEngine.markLoaded(id = 85 + unlockGrid[0][0]);
    GameEngine.setRecordInt(id, 1 | 1 << unlockGrid[0][1] + 4);
    GameEngine.markLoaded(id = 174 + unlockGrid[1][0]);
    GameEngine.setRecordInt(id, 1 | 1 << unlockGrid[1][1] + 4);
    GameEngine.markLoaded(id = 188 + unlockGrid[2][0]);
    GameEngine.setRecordInt(id, 1 | 1 << unlockGrid[2][1] + 4);
    GameEngine.markLoaded(id = 189 + unlockGrid[3][0]);
    GameEngine.setRecordInt(id, 1 | 1 << unlockGrid[3][1] + 4);
    GameEngine.markLoaded(id = 180 + unlockGrid[4][0]);
    GameEngine.setRecordInt(id, 1 | 1 << unlockGrid[4][1] + 4);
    GameEngine.markLoaded(id = 190 + unlockGrid[6][0]);
    GameEngine.setRecordInt(id, 1 | 1 << unlockGrid[6][1] + 4);
    // Row 5 is written only when its index is 0 or more.
    if (unlockGrid[5][0] >= 0) {
      GameEngine.markLoaded(id = 194 + unlockGrid[5][0]);
      GameEngine.setRecordInt(id, 1 | 1 << unlockGrid[5][1] + 4);
    }
    headSpriteId = (short) (3 + unlockGrid[0][0]);
    headSpriteFrame = unlockGrid[0][1];
    gaugeId = (short) (92 + unlockGrid[1][0]);
    gaugeFrame = unlockGrid[1][1];
    leftWheelId = (short) (98 + unlockGrid[4][0]);
    leftWheelFrame = unlockGrid[4][1];
    rightWheelId = (short) (98 + unlockGrid[4][0]);
    rightWheelFrame = unlockGrid[4][1];
    bodyId = (short) (108 + unlockGrid[6][0]);
    bodyFrame = unlockGrid[6][1];
    trimId = (short) (112 + unlockGrid[5][0]);
    trimFrame = unlockGrid[5][1];
  }

  private void onWheelContact(GameConfig hit) {
    // A launcher arms only when idle and the car is intact. cooldown holds bonusActive for 10
    // frames against clearBonus.
    if (hit.type == 205 && !crashed && hit.state == 0) {
      hit.state = 1;
      hit.frameCounter = 0;
      bonusActive = true;
      cooldown = 10;
      bonusSpeedLimit = hit.data[13];
    }
    // For a mode 0 bar, speed becomes -1 when the car's x is left of the bar's x and 1 when right
    // of it, and stays unchanged when they are equal.
    if (hit.type == 233) {
      if (hit.data[11] == 0) {
        int dx;
        if ((dx = x - hit.x) < 0) {
          hit.speed = -1;
        } else if (dx > 0) {
          hit.speed = 1;
        }
      } else if (hit.data[11] == 2) {
        hit.touched = true;
        if (hit.timer == 1000) {
          hit.timer = 1000;
        }
      }
    }
    // Type 239 starts its break count on first contact and resets the shared clock.
    if (hit.type == 239 && hit.state == 0) {
      hit.state = 1;
      elapsed = 0;
    }
    // A moving type 235 pushes both wheels along x: by 1024000 while the shared posY8 is below
    // 256, and by 768000 otherwise.
    if (hit.type == 235 && hit.state == 1) {
      int push;
      if (posY8 >= 256) {
        push = 768000;
      } else {
        push = 1024000;
      }
      frontBall.applyForce(push, 0);
      rearBall.applyForce(push, 0);
    }
  }

  /**
   * Weighted centre. With the wheels at y 0 and the head at y -7680, camY = 5 * -7680 / 31 =
   * -1238, about 4.8 px up.
   */
  static void updateCenter() {
    final int denom = wheelWeight + wheelWeight + headWeight;
    camX = (wheelWeight * rearBall.posX + wheelWeight * frontBall.posX + headWeight * headBall.posX) / denom;
    camY = (wheelWeight * rearBall.posY + wheelWeight * frontBall.posY + headWeight * headBall.posY) / denom;
  }

  private static boolean overlapsRect(int[] a, int[] b) {
    return GameEngine.rectsOverlap(a, b);
  }

  private boolean hasFlag(final int mask) {
    return (this.flags & mask) != 0;
  }

  public final void clearFlags() {
    this.flags = 0;
  }

  /**
   * Only a mask of exactly 16 sends event 5, which also advances the sprite and may run
   * type-specific code; a combined mask that contains 16 does not.
   */
  public final void addFlag(final int mask) {
    this.flags |= mask;
    if (mask == 16) {
      handleEvent(5);
    }
  }

  /**
   * Only a mask of exactly 16 sends event 4.
   */
  public final void removeFlag(final int mask) {
    this.flags &= ~mask;
    if (mask == 16) {
      handleEvent(4);
    }
  }

  /**
   * An unclaimed actor is removed on the next updateAll. An actor claimed by a trigger is only
   * hidden, so a chase reset can bring it back.
   */
  private void markDone() {
    if (this.targetId == -1) {
      this.addFlag(0x100);
      return;
    }
    this.addFlag(0x10);
  }

  void setState(final int state) {
    this.state = state;
  }

  private void setStateAnim(final int state, final int animation) {
    this.setStateAndSprite(state, animation, -1);
  }

  private void setStateAndSprite(final int state, final int animation, final int loop) {
    this.state = state;
    this.playSprite(animation, loop);
  }

  /**
   * Spawns a one-shot type 501 effect in layer 2 at world x, y, playing the given animation of
   * sheet spriteId. Flags 0x400 and 0x800 tie its lifetime to that animation.
   */
  private static void enterEffect(final int x, final int y, final int spriteId, final int animation) {
    actionBuffer[0] = 501;
    actionBuffer[2] = x;
    actionBuffer[3] = y;
    actionBuffer[4] = spriteId;
    actionBuffer[5] = animation;
    final GameConfig actor = spawnActor(501, 2, actionBuffer);
    actor.addFlag(1024);
    actor.addFlag(2048);
  }

  /**
   * For angle 0 or 128, a 10 px tall strip of width data[9] below y; for 64 or 192, a 10 px wide
   * strip of height data[9] centred on y. Any other angle leaves bounds as they were.
   */
  private void computeRect() {
    if (this.angle != 0 && this.angle != 128) {
      if (this.angle == 64 || this.angle == 192) {
        this.bounds[0] = this.x - 5;
        this.bounds[1] = this.y - (this.data[9] >> 1);
        this.bounds[2] = this.x + 5;
        this.bounds[3] = this.y + (this.data[9] >> 1);
      }
      return;
    }
    this.bounds[0] = this.x - (this.data[9] >> 1);
    this.bounds[1] = this.y;
    this.bounds[2] = this.x + (this.data[9] >> 1);
    this.bounds[3] = this.y + 10;
  }

  // Draws a rotated bar made of two end pieces and a repeated middle piece
  private void drawAtPos(Graphics graphics, int centerX, int centerY) {
    Sprite s;
    // Only draws when animation data[5] has exactly three frames: left cap, middle and right cap.
    if ((s = this.sprite.getSprite()).frameCount(this.data[5]) == 3) {
      final int leftFrame = s.frameIndex(this.data[5], 0);
      final int middleFrame = s.frameIndex(this.data[5], 1);
      final int rightFrame = s.frameIndex(this.data[5], 2);
      int segment = s.frameWidth(leftFrame);
      // half is the distance from the centre to where a cap begins: (data[9] - cap width) / 2.
      final int half = this.data[9] - segment >> 1;
      final int cos = GameEngine.cosine(this.angle);
      final int sin = GameEngine.sine(this.angle);
      int endX = centerX - GameEngine.roundDiv256(sin * half);
      int endY = centerY + GameEngine.roundDiv256(cos * half);
      // Middle pieces are spaced at the cap width less 2 px.
      segment -= 2;
      // The middle piece is rendered rotated once and then stamped in pairs mirrored about the
      // centre, one step further out on each loop.
      GameUtil.renderSprite(s, middleFrame, cos, sin, 8);
      GameUtil.drawRendered(graphics, centerX, centerY);
      // alongX chooses the axis with the larger component for judging when a piece passes the end
      // point.
      final boolean alongX = Math.abs(sin) >= Math.abs(cos);
      int step = 1;
      while (true) {
        final int pieceX = centerX - GameEngine.roundDiv256(sin * segment * step);
        final int pieceY = centerY + GameEngine.roundDiv256(cos * segment * step);
        reached: {
          if (alongX) {
            // When the next piece would pass the end, the cap position may be pulled back to the
            // last piece on the other axis. The caps are then drawn at the end and its mirror, and
            // drawing stops.
            if ((sin <= 0 || pieceX > endX) && (sin >= 0 || pieceX < endX)) {
              break reached;
            }
            final int previousY = centerY + GameEngine.roundDiv256(cos * segment * (step - 1));
            if (cos >= 0 && previousY > endY || cos <= 0 && previousY < endY) {
              endY = previousY;
            }
          } else {
            if ((cos <= 0 || pieceY < endY) && (cos >= 0 || pieceY > endY)) {
              break reached;
            }
            final int previousX = centerX - GameEngine.roundDiv256(sin * segment * (step - 1));
            if (sin >= 0 && previousX < endX || sin <= 0 && previousX > endX) {
              endX = previousX;
            }
          }
          GameUtil.drawSpriteTransformed(s, leftFrame, graphics, endX, endY, cos, sin, 8);
          GameUtil.drawSpriteTransformed(s, rightFrame, graphics, (centerX << 1) - endX, (centerY << 1) - endY, cos, sin, 8);
          return;
        }
        GameUtil.drawRendered(graphics, pieceX, pieceY);
        GameUtil.drawRendered(graphics, (centerX << 1) - pieceX, (centerY << 1) - pieceY);
        step++;
      }
    }
  }

  /**
   * Type 234 trigger. data[8] chooses the mode: 0 activates actor data[6] and runs inline
   * commands, 1 starts a chase, and 2 starts script data[6]; data[7] 0 disables modes 0 and 2.
   * Reset finds the target, or in mode 1 claims every overlapping type 202, 203 or 204.
   */
  private void runScript(final int event) {
    switch (event) {
      case 0:
      case 9: {
        if (this.data[8] == 0) {
          this.targetActor = findActor(this.data[6]);
        }
        else
        if (this.data[8] == 1) {
          GameConfig next;
          for (GameConfig actor = actorLayers[1]; actor != null; actor = next) {
            next = actor.nextActor;

            // Claiming sets targetId, so markDone later hides these actors instead of removing
            // them and the chase loop can reset them.
            if (actor.type == 203 || actor.type == 204 || actor.type == 202) {
              if (GameEngine.rectsOverlap(this.computeBounds(), actor.computeBounds())) {
                actor.targetId = this.data[1];
              }
            }
          }
        }
        this.state = 0;
        return;
      }

      case 2: {
        switch (this.state) {
          case 0:
            if (this.data[8] == 0) {
              if (this.data[7] == 0) {
                return;
              }

              // Commands run on a touch while state is 0. Setting state 2 at the end makes them
              // run once, and state 2 hides the trigger on the next update.
              if (this.data[10] != 0) {
                if (GameEngine.rectsOverlap(this.computeBounds(), GameEngine.player.bounds) && !crashed) {
                  // data[11..] holds data[10] inline commands
                  int k = 1;
                  for (int command = 0; command < this.data[10]; ++command) {
                    // Each command is an opcode followed by its operands. A 16-bit operand is a
                    // low value then a high value, so 3 then 1 reads as 3 + (1 << 8) = 259.
                    // Reading starts at data[11].
                    switch (this.data[10 + k++]) {
                      case 102: {
                        // Sound index operand, followed by one skipped value.
                        final int sound = this.data[10 + k++];
                        k++;
                        if (sound >= 0) {
                          GameEngine.playSfx(GameEngine.colorPalette[sound]);
                        }
                        break;
                      }
                      case 103: {
                        GameEngine.stopSounds();
                        break;
                      }
                      case 105: {
                        int stage = this.data[10 + k++] + (this.data[10 + k++] << 8);
                        GameEngine.paused2 = true;
                        GameEngine.startStage(stage);
                        GameEngine.debugLevel = -1;
                        break;
                      }
                      case 107: {
                        int cursorX = this.data[10 + k++];
                        // A cursorY of 2141 counts as -1, which leaves cursorY2 unchanged.
                        int cursorY = this.data[10 + k++] + (this.data[10 + k++] << 8);
                        if (cursorY == 2141) {
                          cursorY = -1;
                        }
                        if (cursorY >= 0) {
                          GameEngine.cursorY2 = cursorY;
                        }
                        GameEngine.cursorX2 = cursorX;
                        break;
                      }
                      case 108: {
                        GameEngine.resetCursor();
                        break;
                      }
                      case 118: {
                        // Activates and unhides the actor with the given id, unless it is already
                        // active.
                        GameConfig actorCheck = findActor(this.data[10 + k++] + (this.data[10 + k++] << 8));
                        if (!actorCheck.active) {
                          actorCheck.removeFlag(16);
                          actorCheck.active = true;
                          if (actorCheck.type == 234) {
                            actorCheck.data[7] = 1;
                          }
                        }
                        break;
                      }
                      case 119: {
                        GameConfig removeActor = findActor(this.data[10 + k++] + (this.data[10 + k++] << 8));
                        removeActor.addFlag(16);
                        removeActor.active = false;
                        if (removeActor.type == 234) {
                          removeActor.data[7] = 0;
                        }
                        break;
                      }
                      case 121: {
                        GameConfig moveActor = findActor(this.data[10 + k++] + (this.data[10 + k++] << 8));
                        moveActor.setPosition((this.data[10 + k++] + (this.data[10 + k++] << 8)) * 100 / 100,
                            (this.data[10 + k++] + (this.data[10 + k++] << 8)) * 100 / 100);
                        break;
                      }
                      case 122: {
                        inputLocked = false;
                        break;
                      }
                      case 123: {
                        inputLocked = true;
                        break;
                      }
                      case 124: {
                        GameConfig marked = findActor(this.data[10 + k++] + (this.data[10 + k++] << 8));
                        // markedPoints has room for 5 points.
                        int slot = pointCount << 1;
                        markedPoints[slot++] = marked.x;
                        markedPoints[slot] = marked.y;
                        ++pointCount;
                        break;
                      }
                      case 127: {
                        final int left = (this.data[10 + k++] + (this.data[10 + k++] << 8)) * 100 / 100;
                        final int top = (this.data[10 + k++] + (this.data[10 + k++] << 8)) * 100 / 100;
                        final int right = (this.data[10 + k++] + (this.data[10 + k++] << 8)) * 100 / 100;
                        final int bottom = (this.data[10 + k++] + (this.data[10 + k++] << 8)) * 100 / 100;
                        // Coordinates are converted to 20 px tiles. safeBoxes has 10 slots and
                        // only initCar resets the count.
                        safeBoxes[safeBoxCount][0] = left / 20;
                        safeBoxes[safeBoxCount][1] = top / 20;
                        safeBoxes[safeBoxCount][2] = right / 20;
                        safeBoxes[safeBoxCount][3] = bottom / 20;
                        ++safeBoxCount;
                        break;
                      }
                      case 128: {
                        // Breaks a type 233 bar into pieces as wide as frame 1 of its animation; a
                        // 100 px bar with 20 px pieces gives 100 / 20 + 1 = 6 pieces.
                        GameConfig broken = findActor(this.data[10 + k++] + (this.data[10 + k++] << 8));
                        broken.wobbling = true;
                        final Sprite pieces = broken.sprite.getSprite();
                        final int frame = pieces.frameIndex(broken.data[5], 1);
                        broken.wobbleStep = pieces.frameWidth(frame);
                        broken.wobbleCount = broken.data[9] / broken.wobbleStep + 1;
                        for (int i = 0; i < broken.wobbleOffsets.length; ++i) {
                          broken.wobbleOffsets[i] = 0;
                        }
                        break;
                      }
                      case 129: {
                        GameEngine.demoMode = true;
                        break;
                      }
                      case 130: {
                        // Requests screen 41 only when on screen 27.
                        if (GameEngine.screenState == 27) {
                          GameEngine.requestScreen(41);
                        }
                        break;
                      }
                      default:
                        break;
                    }
                  }
                  this.state = 2;
                }
              }

              // Mode 0 without a target stops here. With one, touching the intact car activates
              // the target and spends the trigger.
              if (this.targetActor == null) {
                return;
              }

              if (GameEngine.rectsOverlap(this.computeBounds(), GameEngine.player.bounds) && !crashed) {
                this.targetActor.active = true;
                this.lastActorId = currentActorId;
                this.targetActor.lastActorId = currentActorId;
                if (this.targetActor.type == 234) {
                  this.targetActor.data[7] = 1;
                }
                this.state = 2;
              }
              return;
            }
            // Mode 1 records the view x at the touch, together with the distance data[4] and the
            // count data[9] that the car's chase handling uses.
            if (this.data[8] == 1) {
              if (GameEngine.rectsOverlap(this.computeBounds(), GameEngine.player.bounds)) {
                chaseMode = true;
                chaseThreshold = this.data[4];
                chaseStartX = GameEngine2.getViewX(1);
                chaseRemaining = this.data[9];
                chaseTargetId = this.data[1];
                this.state = 2;
              }
              return;
            }
            // Mode 2 starts the script whose id is data[6].
            if (this.data[8] == 2) {
              if (this.data[7] == 0) {
                return;
              }
              if (GameEngine.rectsOverlap(this.computeBounds(), GameEngine.player.bounds)) {
                GameEngine.startScript(GameEngine.findScriptIndex(this.data[6]), false, true);
                this.state = 2;
              }
              return;
            }
            return;
          // Spent triggers hide themselves on the next update.
          case 2:
            this.lastActorId = currentActorId;
            this.addFlag(16);
            return;
          default:
            return;
        }
      }
      default:
        break;
    }
  }

  /**
   * Leaves bonusActive on during the 10-update cooldown after a launcher arms; otherwise any
   * contact clears it.
   */
  private static void clearBonus(final boolean unused) {
    if (cooldown > 0) {
      return;
    }
    bonusActive = false;
  }

  /**
   * Event 0 unhides this actor and event 1 hides it.
   */
  public final void onSoundEvent(final int event) {
    switch (event) {
      case 0: {
        this.removeFlag(16);
        return;
      }
      case 1: {
        this.addFlag(16);
        break;
      }
      default:
        break;
    }
  }

  /**
   * True when this actor's bounds meet a 10 by 20 box around either the centre ball or the head.
   */
  private boolean touchesPlayer() {
    setRect(tmpRect, centerBall.posX >> 8, centerBall.posY >> 8, 10, 20);
    if (GameEngine.rectsOverlap(computeBounds(), tmpRect)) return true;
    setRect(tmpRect, headBall.posX >> 8, headBall.posY >> 8, 10, 20);
    return GameEngine.rectsOverlap(computeBounds(), tmpRect);
  }

  /**
   * Spawns into layer 1, the layer that findActor and the broadcasts search.
   */
  public static GameConfig spawnActor(final int type, final int[] data) {
    return spawnActor(type, 1, data);
  }

  /**
   * Inserts after every actor whose drawOrder is lower or equal, so actors with equal keys keep
   * spawn order. List order is both update order and draw order. The car's drawOrder of 500 puts it
   * after the 499 and 31 actors and before the 501 actors in layer 1.
   */
  private static GameConfig spawnActor(final int type, final int layer, final int[] data) {
    // setup runs before linking, so drawOrder is known for the insert.
    final GameConfig self = new GameConfig();
    self.setup(type, data);

    self.layerIndex = layer;

    // Layers are kept sorted by drawOrder
    self.sortKey = self.drawOrder << 20;

    GameConfig prev = null;
    GameConfig curr = actorLayers[layer];

    // Draw orders never exceed 999 here. 999 << 20 = 1047527424 still fits in an int, so the shifted
    // comparison keeps the plain draw order.
    while (curr != null && !(self.sortKey < (curr.drawOrder << 20))) {
      prev = curr;
      curr = curr.nextActor;
    }

    self.prevActor = prev;
    self.nextActor = curr;

    // An actor inserted before the current head becomes the new head.
    if (prev == null) {
      actorLayers[layer] = self;
    } else {
      prev.nextActor = self;
    }
    if (curr != null) {
      curr.prevActor = self;
    }

    return self;
  }

}
