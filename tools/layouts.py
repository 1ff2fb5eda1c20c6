"""Screen layout layers (resource kind 3): the rows of screenLayouts[0..32].

LAYERS[L] is the list of rows of layer L. A row is exactly the shorts the
reader keeps for one record (loadScreenLayout, GameEngine.11.java:216):

    r[0] type, r[1] unused, r[2] x, r[3] y, r[4..] the n following shorts
    (n = len(row) - 4 <= 13; r[4] is the visible flag).

gen_data.py writes each row as 4 x i16 LE, i8 n, n x i16 LE.

How the screens use the rows (drawRecordIfVisible, GameEngine.11.java:257):
a VISIBLE row (r[4] != 0) is drawn by the helper and the screen skips it;
a HIDDEN row (r[4] == 0) is left to the screen, which draws it itself at the
row index it knows (often after copying and patching it). So every row the
screen code draws must be HIDDEN, and plain decoration is VISIBLE. A hidden
row the code does not know draws nothing. Rows read by index (list
containers, templates, rows patched in place) exist whatever their flag.

References are file:line in the first commit (ab45d83) pieces.

Record shapes (runRecord, GameEngine.11.java:270):
  1 rect      w, h, A, R, G, B, mode (0 = solid fill, else alpha blend)
  4 gradient  w, h, dir (0 horizontal, 1 vertical), band, ARGB from, ARGB to
  5 text      maxW, maxH, font<<4|colour, text id, anchor, wrap
  6 sprite    slot, palette, anim, time (<0 follows animTick), flags
  7 3 cells   width, dy, style, left id, style, right id, style, centre id
  9 money / 10 star total / 11 bike name   maxW, maxH, style, anchor
  12 bike picture (x, y only)   13 world menu sprite / 15 world icon (sprite shape)
  16 goal type / 17 goal title / 19 blinking text (text shape)
  18 name     maxW, maxH, style, anchor, name index (itemNames[1..3])
  list container (type 0, hidden; read by drawSequenceFull, GameEngine.11.java:582):
              w, h, visible slots (never 1), span x, span y, anchor
              item k sits at the item template + k * (h - span y) / (slots - 1)

Text styles are font<<4 | colour, fonts 0-2 (font 2 shares font 1's sprite,
GameEngine.9.java:450). Colours used here: 1 = normal text (white),
3 = highlighted / selected (the code itself uses 3 for "equipped",
GameEngine.3.java:1763, GameEngine.5.java:388), 2 = pause-menu items (the
code marks disabled ones with 0x11, GameEngine.11.java:661). The code draws
its own text in colours 0 (tickers, prompts, control description), 1 (text
boxes) and 2 (blinking 1035), so palette entries 0-3 must all be light
colours on the dark backgrounds below.

Sprite slots chosen here (placeholder art exists for every slot):
  63 stars (code: GameEngine.6.java:1120; anim n = n stars, anim 0 = one star)
  61 loading animation (code: GameEngine.3.java:193)
  86 MENU_ICONS  anims set by the code: upgrade part icons 9-18, level slot
     19/20, level icons 21/23/25/27, worlds 30-33, awards 36-39
  64 OUTFIT_ICONS  part labels 0-9 (GameEngine.5.java:331)
  65 OUTFIT_PREVIEW  rider outfit preview frames 0-19 (GameEngine.5.java:321)
  73 BIKE_ICONS  bike select icons, anim = state 0-3 (GameEngine.3.java:1271)
  60 SWATCH  colour swatches of upgrade part 1: palette 1-24, anim 0-2
     (GameEngine.3.java:1751)
  66 MARKS  our own marks: anims listed at M_* below
"""

# Graphics anchors
HCENTER, VCENTER, LEFT, RIGHT, TOP, BOTTOM = 1, 2, 4, 8, 16, 32
TC = TOP | HCENTER       # 17
TL = TOP | LEFT          # 20
TR = TOP | RIGHT         # 24
LV = LEFT | VCENTER      # 6

SHOWN, HIDDEN = 1, 0

# text styles (font << 4 | colour)
TEXT = 1 << 4 | 1        # 0x11 normal text
HIGH = 1 << 4 | 3        # 0x13 selected / highlighted text
PAUSE_ITEM = 1 << 4 | 2  # 0x12 enabled pause item (disabled = 0x11, set by the code)

# colours (A, R, G, B), each 0..255
BG = (255, 12, 20, 48)
BAR = (255, 36, 52, 100)
PANEL = (255, 28, 40, 80)
SELBAR = (255, 70, 100, 170)
ACCENT = (255, 240, 190, 40)
LINE = (255, 90, 110, 160)
DIM = (150, 0, 0, 0)


def with_alpha(argb, a):
    return (a,) + tuple(argb[1:])

# sprite slots
STARS, LOADING = 63, 61
MENU_ICONS, OUTFIT_ICONS, OUTFIT_PREVIEW, BIKE_ICONS, SWATCH, MARKS = 86, 64, 65, 73, 60, 66
# anims of MARKS
M_UP, M_DOWN, M_LEFT, M_RIGHT, M_LOCK, M_NEW, M_PAUSE, M_MOVER, M_TALLY, M_NO_STAR = 0, 1, 2, 3, 4, 5, 6, 7, 8, 15

# text ids the code names
SK_SELECT, SK_BACK, SK_YES, SK_NO = 1024, 1025, 1026, 1027   # soft keys (GameEngine.3.java:1362-1368)
SK_NEXT, SK_GARAGE = 8, 9                                   # key 18 next level / key 19 garage (GameEngine.4.java:812-813)
CONTINUE = 1035                                             # "press to continue" (GameEngine.6.java:203, GameEngine.8.java:514)
NUMBER = 1131                                               # "$0" number template (GameUtil.java:367)
PERCENT = 1134                                              # "$0%" (gen_data.py)
NONE = -1


# ---- row builders -------------------------------------------------------

def nop(vis=HIDDEN):
    """Type 0: draws nothing; keeps an index the code counts on."""
    return [0, 0, 0, 0, vis]


def rect(x, y, w, h, argb, blend=0, vis=SHOWN):
    a, r, g, b = argb
    return [1, 0, x, y, vis, w, h, a, r, g, b, blend]


def gradient(x, y, w, h, vertical, band, argb_from, argb_to, vis=SHOWN):
    return [4, 0, x, y, vis, w, h, 1 if vertical else 0, band] + list(argb_from) + list(argb_to)


def text(x, y, w, h, tid, st=TEXT, anchor=TC, wrap=0, vis=SHOWN, kind=5):
    return [kind, 0, x, y, vis, w, h, st, tid, anchor, wrap]


def blink(x, y, w, h, tid, st=TEXT, anchor=TC, vis=SHOWN):
    return text(x, y, w, h, tid, st, anchor, 0, vis, kind=19)


def goal_type(x, y, w, h, st=TEXT, anchor=TC, wrap=0, vis=SHOWN):
    return text(x, y, w, h, 0, st, anchor, wrap, vis, kind=16)


def goal_title(x, y, w, h, st=TEXT, anchor=TC, wrap=0, vis=SHOWN):
    return text(x, y, w, h, 0, st, anchor, wrap, vis, kind=17)


def sprite(x, y, slot, anim, pal=0, time=0, vis=SHOWN, kind=6):
    return [kind, 0, x, y, vis, slot, pal, anim, time, 0]


def world_art(x, y, anim=2, vis=SHOWN):
    """Type 13: sprites[75 + world], slot replaced by the drawer."""
    return sprite(x, y, 0, anim, 0, -1, vis, kind=13)


def world_icon(x, y, vis=SHOWN):
    """Type 15: sprites[81 + world of the level], slot replaced by the drawer."""
    return sprite(x, y, 0, 0, 0, -1, vis, kind=15)


def softkeys(left, right, vis=SHOWN, centre=NONE):
    """Type 7 at the bottom corners: left id LEFT|BOTTOM at x 3, right id RIGHT|BOTTOM at x 237."""
    return [7, 0, 3, 317, vis, 234, 0, TEXT, left, TEXT, right, TEXT, centre]


def value(kind, x, y, w, h, st=TEXT, anchor=TR, vis=SHOWN):
    """Type 9 money, 10 star total, 11 bike name."""
    return [kind, 0, x, y, vis, w, h, st, anchor]


def bike_picture(x, y, vis=SHOWN):
    return [12, 0, x, y, vis]


def name(x, y, w, h, index, st=TEXT, anchor=TL, vis=SHOWN):
    """Type 18: itemNames[index] (star thresholds built by the loading screen)."""
    return [18, 0, x, y, vis, w, h, st, anchor, index]


def listbox(slots, step_y, span_y=20, anchor=0):
    """Hidden vertical list container: items step_y apart, never 1 slot."""
    assert slots >= 2
    return [0, 0, 0, 0, HIDDEN, 0, span_y + (slots - 1) * step_y, slots, 0, span_y, anchor]


def background():
    return rect(0, 0, 240, 320, BG)


def title_bar():
    return rect(0, 0, 240, 36, BAR)


def bottom_bar(vis=SHOWN):
    return rect(0, 294, 240, 26, BAR, vis=vis)


def title(tid, st=HIGH):
    return text(0, 10, 240, 20, tid, st)


def dim(h=320):
    return rect(0, 0, 240, h, DIM, blend=1)


def cursor(x, y, vis=HIDDEN):
    """List cursor square; with cursor shift 4 the list moves it left by half the item's text width."""
    return rect(x, y, 8, 8, ACCENT, vis=vis)


def dialog_layer(title_id):
    """Full-screen yes/no dialog (screens 1 and 15): list rows 2-5 fixed by the code."""
    return [
        background(),                                   # 0 background (helper, GameEngine.3.java:394 / :1879)
        text(20, 96, 200, 60, title_id, wrap=1),        # 1 question text (the dialog title the screen opens with) (helper, GameEngine.3.java:394 / :1879)
        listbox(2, 30),                                 # 2 Yes/No list container, 2 slots (GameEngine.3.java:398 / :1886)
        text(20, 176, 200, 20, 0, HIGH, vis=HIDDEN),    # 3 selected option template ([8] = 1026/1027) (GameEngine.3.java:398 / :1886)
        text(20, 176, 200, 20, 0, TEXT, vis=HIDDEN),    # 4 option template (GameEngine.3.java:398 / :1886)
        cursor(106, 182),                               # 5 cursor (shift 4: left of the option text) (GameEngine.3.java:398 / :1886)
        bottom_bar(),                                   # 6 soft-key bar (helper, GameEngine.3.java:394 / :1879)
        softkeys(SK_SELECT, NONE),                      # 7 FIRE / left soft key confirms (GameEngine.2.java:126)
    ]


# ---- layers --------------------------------------------------------------

LAYERS = [[] for _ in range(33)]

# Layer 0: screen 1 "enable sound?" dialog (GameEngine.3.java:387-401; list GameEngine.3.java:398)
LAYERS[0] = dialog_layer(126)   # title 126: openTab(0, 126, 1026), GameEngine.3.java:364

# Layer 1: screen 35 score tally + stars (handleStats, GameEngine.6.java:1107-1204)
LAYERS[1] = [
    background(),                                       # 0 background (helper, GameEngine.6.java:1112)
    title_bar(),                                        # 1 title bar (helper, GameEngine.6.java:1112)
    title(1064),                                        # 2 title: win text 1064 (35 follows a win, GameEngine.6.java:989)
    bottom_bar(),                                       # 3 soft-key bar (helper, GameEngine.6.java:1112)
    rect(60, 58, 120, 32, PANEL),                       # 4 panel behind the stars the code draws at y 74 (GameEngine.6.java:1120)
    softkeys(SK_NEXT, SK_GARAGE, vis=HIDDEN),           # 5 tally done, nothing pending: 18 next level / 19 garage (GameEngine.6.java:1195)
    blink(0, 300, 240, 16, CONTINUE, vis=HIDDEN),       # 6 tally running or unlocks pending: FIRE prompt (GameEngine.6.java:1199)
    nop(),                                              # 7 star trigger: code draws sprites[63] (GameEngine.6.java:1113)
    nop(),                                              # 8 unused: draws nothing
    nop(),                                              # 9 unused: draws nothing
    sprite(120, 74, MARKS, M_NO_STAR, vis=HIDDEN),      # 10 "no stars" mark when stars <= 0 (GameEngine.6.java:1141)
    nop(),                                              # 11 unused: draws nothing
    nop(),                                              # 12 unused: draws nothing
    rect(8, 96, 224, 186, PANEL),                       # 13 tally panel (helper, GameEngine.6.java:1112)
    rect(16, 253, 208, 2, LINE),                        # 14 separator above the total (helper, GameEngine.6.java:1112)
] + [
    row
    for k in range(7)
    for row in (
        sprite(28, 110 + 22 * k, MARKS, M_TALLY + k),                  # 15+2k line k label mark; visible so the loop skips it (helper, GameEngine.6.java:1112)
        text(100, 102 + 22 * k, 120, 16, 0, TEXT, TR, vis=HIDDEN),      # 16+2k line k value, drawTimeRow (GameEngine.6.java:1168)
    )
] + [
    text(100, 260, 120, 16, 0, HIGH, TR, vis=HIDDEN),                  # 29 total value, drawTimeRow (GameEngine.6.java:1168, :1178)
]

# Layer 2: screen 30 pause menu (handleShop, GameEngine.6.java:641-672); drawn over the world backdrop sprite
LAYERS[2] = [
    dim(),                                              # 0 dim the backdrop (helper, GameEngine.6.java:646)
    rect(20, 84, 200, 204, with_alpha(PANEL, 210), blend=1),  # 1 translucent panel behind the menu (helper, GameEngine.6.java:646)
    nop(),                                              # 2 unused: draws nothing
    nop(),                                              # 3 unused: draws nothing
    rect(108, 48, 132, 24, BAR, vis=HIDDEN),            # 4 panel behind ticker 0 (goal title at 112,50,128x20; GameEngine.6.java:541, :650)
    nop(),                                              # 5 ticker 0 trigger, updateSlot(0) (GameEngine.6.java:657)
    rect(14, 50, 83, 24, BAR, vis=HIDDEN),              # 6 panel behind ticker 1 (world name at 18,52,75x20; GameEngine.6.java:542, :650)
    nop(),                                              # 7 ticker 1 trigger, updateSlot(1) (GameEngine.6.java:662)
    listbox(8, 24),                                     # 8 menu container: 8 slots, list always starts at 0 (GameEngine.6.java:667)
    cursor(106, 97),                                    # 9 cursor (shift 4) (GameEngine.6.java:667)
    text(20, 92, 200, 20, 0, HIGH, vis=HIDDEN),         # 10 selected item template (GameEngine.6.java:667)
    text(20, 92, 200, 20, 0, PAUSE_ITEM, vis=HIDDEN),   # 11 item template (disabled items get 0x11, GameEngine.11.java:661)
    bottom_bar(vis=HIDDEN),                             # 12 soft-key bar (GameEngine.6.java:650)
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 13 FIRE/18 select, 19 resume (GameEngine.6.java:550-567, :650)
]

# Layers 3, 4: no screen uses them

# Layer 5: crash / scripted failure panel (28, 41) and the pause hint on holding screens
LAYERS[5] = [nop() for _ in range(18)] + [          # 0-17 free (riding HUD of the missing screen 27 could go here)
    sprite(12, 308, MARKS, M_PAUSE, vis=SHOWN),         # 18 pause mark, runRecord directly on holding screens (GameEngine.2.java:196)
    nop(),                                              # 19 unused: draws nothing
    nop(),                                              # 20 unused: draws nothing
    nop(),                                              # 21 unused: draws nothing
    text(0, 104, 240, 40, 2068, HIGH, wrap=1),          # 22 panel text, [8] = 2068/2070 (drawPanel GameEngine.6.java:195-197; GameEngine.8.java:431)
]

# Layer 6: screen 29 race-over banner over the game view (handleGameplay, GameEngine.6.java:229-318)
LAYERS[6] = [
    nop(),                                              # 0 unused: draws nothing
    nop(),                                              # 1 unused: draws nothing
    rect(0, 44, 240, 56, (255, 10, 16, 40), blend=1, vis=HIDDEN),  # 2 banner band, [7] alpha ramps in (GameEngine.6.java:282-291)
    rect(0, 100, 240, 3, ACCENT, blend=1, vis=HIDDEN),  # 3 band edge, same ramp (GameEngine.6.java:282-291)
    text(0, 62, 240, 20, 1064, HIGH, vis=HIDDEN),       # 4 title, [8] = 1064/1065, slides in by titleOffset (GameEngine.6.java:231, :294-297)
    text(0, 62, 240, 20, 1064, HIGH, vis=HIDDEN),       # 5 second title copy: [8] written (GameEngine.6.java:232), never drawn
    nop(),                                              # 6 unused: draws nothing
    nop(),                                              # 7 unused: draws nothing
    sprite(20, 120, MARKS, M_MOVER, time=-1, vis=HIDDEN),  # 8 mark whose x the code sets to rotation 20..360 (GameEngine.6.java:300-303)
    nop(),                                              # 9 trigger: code draws the bike at (carX, 280) (GameEngine.6.java:306)
    blink(0, 300, 240, 16, CONTINUE, vis=HIDDEN),       # 10 FIRE prompt after 20 frames (GameEngine.6.java:314)
]

# Layer 7: screens 33 race lost / 34 race won (drawItems, GameEngine.6.java:912-968)
LAYERS[7] = [
    background(),                                       # 0 background (helper, GameEngine.6.java:918)
    title_bar(),                                        # 1 title bar (helper, GameEngine.6.java:918)
    title(1064),                                        # 2 title, [8] = 1065 lost / 1064 won (GameEngine.6.java:879, :989)
    rect(6, 82, 140, 82, PANEL, vis=HIDDEN),            # 3 panel behind the text box (text at 10,87,132x72), slides in (GameEngine.6.java:919-928)
    bike_picture(192, 150, vis=HIDDEN),                 # 4 current bike, slides in (GameEngine.6.java:919-928)
    rect(43, 229, 83, 26, BAR, vis=HIDDEN),             # 5 panel behind the world ticker (47,232,75x20), slides in (GameEngine.6.java:919-928)
    world_icon(160, 242, vis=HIDDEN),                   # 6 world icon, slides in (GameEngine.6.java:919-928)
    nop(),                                              # 7 (in the slide range 3-7, draws nothing)
    nop(),                                              # 8 trigger: code draws the text box (GameEngine.6.java:932)
    bottom_bar(),                                       # 9 soft-key bar (helper, GameEngine.6.java:918)
    nop(),                                              # 10 trigger: updateSlots() world ticker (GameEngine.6.java:953)
    nop(),                                              # 11 unused: draws nothing
    nop(),                                              # 12 unused: draws nothing
    softkeys(2073, SK_GARAGE, vis=HIDDEN),              # 13 lost: 18 restart level (2073) / 19 garage (GameEngine.6.java:885-899, :959)
    blink(0, 300, 240, 16, CONTINUE, vis=HIDDEN),       # 14 won: FIRE prompt after 20 frames (GameEngine.6.java:963, :997)
]

# Layer 8: screen 37 level objective overlay over 31/39 (updateMainScreen, GameEngine.7.java:245-262)
LAYERS[8] = [
    dim(),                                              # 0 dim the game view (helper, GameEngine.7.java:253)
    rect(16, 70, 208, 176, PANEL),                      # 1 objective panel (helper, GameEngine.7.java:253)
    goal_type(16, 80, 208, 16, HIGH),                   # 2 goal type 1043+type-1 (helper, GameEngine.7.java:253)
    goal_title(24, 100, 192, 44, wrap=1),               # 3 goal title 1029+type-1 (helper, GameEngine.7.java:253)
    sprite(64, 166, STARS, 3),                          # 4 three stars (helper, GameEngine.7.java:253)
    sprite(64, 188, STARS, 2),                          # 5 two stars (helper, GameEngine.7.java:253)
    sprite(64, 210, STARS, 1),                          # 6 one star (helper, GameEngine.7.java:253)
    name(96, 158, 112, 16, 3),                          # 7 3-star threshold, itemNames[3] set at GameEngine.3.java:157 (helper, GameEngine.7.java:253)
    name(96, 180, 112, 16, 2),                          # 8 2-star threshold, itemNames[2] (helper, GameEngine.7.java:253)
    name(96, 202, 112, 16, 1),                          # 9 1-star threshold, itemNames[1] (helper, GameEngine.7.java:253)
    nop(),                                              # 10 unused: draws nothing
    nop(),                                              # 11 unused: draws nothing
    nop(),                                              # 12 unused: draws nothing
    nop(),                                              # 13 unused: draws nothing
    blink(16, 226, 208, 16, CONTINUE, vis=HIDDEN),      # 14 FIRE prompt from the second frame (GameEngine.7.java:255-256)
]

# Layer 9: screen 36 new levels unlocked (updateItemScreen, GameEngine.7.java:163-228; filled by beginRound GameEngine.6.java:396-446)
LAYERS[9] = [
    background(),                                       # 0 background (helper, GameEngine.7.java:197)
    text(0, 14, 240, 20, 124, HIGH, vis=HIDDEN),        # 1 "$0 new levels" title, $0 = count; code sets [8] = '|' (124) for plural (GameEngine.7.java:198-204)
    bottom_bar(),                                       # 2 soft-key bar (helper, GameEngine.7.java:197)
    softkeys(SK_NEXT, SK_GARAGE, vis=HIDDEN),           # 3 no awards pending: 18 next level / 19 garage (GameEngine.7.java:223)
    blink(0, 300, 240, 16, CONTINUE, vis=HIDDEN),       # 4 awards pending: FIRE shows them (GameEngine.7.java:224)
]
for _m in range(8):   # block m = rows 5+7m .. 11+7m, 68 px apart; 3 fit on screen, 8 = ticker slots (no throw on more unlocks)
    _y = 52 + 68 * _m
    LAYERS[9] += [
        nop(),                                          # 5+7m never shifted for m = 0 (GameEngine.7.java:219): draws nothing
        rect(10, _y, 220, 62, PANEL, vis=HIDDEN),       # 6+7m block panel (GameEngine.7.java:218-220)
        sprite(32, _y + 31, MENU_ICONS, 21, vis=HIDDEN),  # 7+7m goal icon, [7] = 25/21/23 (GameEngine.6.java:422-432)
        sprite(212, _y + 12, MARKS, M_NEW, time=-1, vis=HIDDEN),  # 8+7m "new" mark (GameEngine.7.java:218-220)
        text(56, _y + 4, 150, 16, 1037, TEXT, TL, vis=HIDDEN),     # 9+7m world name, [8] = 1037+world (GameEngine.6.java:440)
        text(56, _y + 42, 150, 16, 1043, TEXT, TL, vis=HIDDEN),    # 10+7m goal type, [8] = 1042+type (GameEngine.6.java:442)
        text(56, _y + 21, 150, 18, 80, HIGH, LV, vis=HIDDEN),      # 11+7m level name ticker: initSlot reads [2][3][5][6][7][8][9] (GameEngine.7.java:171-173), [8] = 80+level (GameEngine.6.java:441)
    ]

# Layer 10: screen 0 loading (mode 5 level: all rows; mode 4 menus: black + rows >= 18) (GameEngine.3.java:280-353)
LAYERS[10] = [
    background(),                                       # 0 background (mode 5) (helper, GameEngine.3.java:290)
    title_bar(),                                        # 1 title bar (helper, GameEngine.3.java:290)
    title(1036),                                        # 2 title, [8] = 1036 tutorial / 1037+world (GameEngine.3.java:185)
    rect(8, 90, 224, 124, PANEL),                       # 3 goal panel (helper, GameEngine.3.java:290)
    nop(),                                              # 4 unused: draws nothing
    nop(),                                              # 5 unused: draws nothing
    goal_type(36, 98, 80, 16, HIGH, TL, vis=HIDDEN),    # 6 goal type; code adds 80 - width (font 1), so it ends at x 116 (GameEngine.3.java:189, :294-299)
    nop(),                                              # 7 unused: draws nothing
    nop(),                                              # 8 unused: draws nothing
    goal_title(124, 98, 104, 44, TEXT, TL, wrap=1, vis=HIDDEN),  # 9 goal title, rows 9-17 only when goal type != 0 (GameEngine.3.java:303-305)
    sprite(60, 158, STARS, 3, vis=HIDDEN),              # 10 three stars (GameEngine.3.java:303-305)
    sprite(60, 178, STARS, 2, vis=HIDDEN),              # 11 two stars (GameEngine.3.java:303-305)
    sprite(60, 198, STARS, 1, vis=HIDDEN),              # 12 one star (GameEngine.3.java:303-305)
    name(96, 150, 120, 16, 3, vis=HIDDEN),              # 13 3-star threshold itemNames[3] set at GameEngine.3.java:157-175 (GameEngine.3.java:303-305)
    name(96, 170, 120, 16, 2, vis=HIDDEN),              # 14 2-star threshold itemNames[2] (GameEngine.3.java:303-305)
    name(96, 190, 120, 16, 1, vis=HIDDEN),              # 15 1-star threshold itemNames[1] (GameEngine.3.java:303-305)
    nop(),                                              # 16 unused: draws nothing
    nop(),                                              # 17 unused: draws nothing
    rect(0, 300, 3, 6, ACCENT, vis=HIDDEN),             # 18 progress bar, [5] = width 0..240 (GameEngine.3.java:308-319, :343-350)
    sprite(120, 250, LOADING, 0, time=-1),              # 19 loading animation sprites[61], both modes (helper, GameEngine.3.java:290 / :341)
    nop(),                                              # 20 unused: draws nothing
    nop(),                                              # 21 unused: draws nothing
    world_icon(20, 18, vis=HIDDEN),                     # 22 world icon, mode 5 (GameEngine.3.java:322)
]

# Layer 11: screen 3 main menu (GameEngine.3.java:599-617; item extras GameEngine.11.java:656-682)
LAYERS[11] = [
    background(),                                       # 0 background (helper, GameEngine.3.java:606)
    world_art(0, 112),                                  # 1 world menu art sprites[75+world] anim 2 (helper, GameEngine.3.java:606)
    listbox(4, 36, 24),                                 # 2 menu container: 4 slots (window of 4, GameEngine.3.java:487-515)
    rect(20, 130, 200, 28, SELBAR, vis=HIDDEN),         # 3 selected item bar (GameEngine.3.java:614)
    text(20, 136, 200, 16, 0, HIGH, vis=HIDDEN),        # 4 selected item template (GameEngine.3.java:614)
    rect(20, 130, 200, 28, PANEL, vis=HIDDEN),          # 5 item bar (GameEngine.3.java:614)
    text(20, 136, 200, 16, 0, TEXT, vis=HIDDEN),        # 6 item template (ids 12/129 get style 34, GameEngine.11.java:658)
    cursor(26, 140),                                    # 7 cursor (shift 0: left end of the bar) (GameEngine.3.java:614)
    sprite(120, 278, MARKS, M_DOWN, vis=HIDDEN),        # 8 more items below (GameEngine.3.java:614)
    sprite(120, 122, MARKS, M_UP, vis=HIDDEN),          # 9 more items above (GameEngine.3.java:614)
    text(20, 136, 192, 16, PERCENT, HIGH, TR, vis=HIDDEN),  # 10 completion % on item 11, selected ($0, GameEngine.11.java:674-681)
    text(20, 136, 192, 16, PERCENT, TEXT, TR, vis=HIDDEN),  # 11 completion % on item 11, not selected (GameEngine.3.java:614)
    nop(),                                              # 12 unused: draws nothing
    sprite(126, 144, MARKS, M_NEW, time=-1, vis=HIDDEN),  # 13 "new" mark on item 12, x += text width / 2 (GameEngine.11.java:666-671)
    bottom_bar(),                                       # 14 soft-key bar (helper, GameEngine.3.java:606)
    softkeys(SK_SELECT, NONE),                          # 15 select (no back on the main menu) (helper, GameEngine.3.java:606)
]

# Layer 12: screen 6 about / credits (GameEngine.3.java:941-975); text scrolls in 0,56..240,286
LAYERS[12] = [
    background(),                                       # 0 background; redrawn each frame clipped to the text area (GameEngine.3.java:954)
    title_bar(),                                        # 1 title bar (first frame only, GameEngine.3.java:961-964)
    title(1054),                                        # 2 title: "about" menu label 1054 (helper, GameEngine.3.java:963)
    rect(0, 286, 240, 34, BAR),                         # 3 soft-key bar, from the text area down (helper, GameEngine.3.java:963)
    rect(0, 56, 240, 10, with_alpha(BG, 170), blend=1),   # 4 fade at the top of the text area, every frame (GameEngine.3.java:971)
    rect(0, 276, 240, 10, with_alpha(BG, 170), blend=1),  # 5 fade at the bottom of the text area, every frame (GameEngine.3.java:972)
    softkeys(NONE, SK_BACK),                            # 6 back (helper, GameEngine.3.java:963)
]

# Layer 13: screen 8 garage hub (GameEngine.3.java:1101-1111)
LAYERS[13] = [
    background(),                                       # 0 background (helper, GameEngine.3.java:1106)
    title_bar(),                                        # 1 title bar (helper, GameEngine.3.java:1106)
    bottom_bar(),                                       # 2 soft-key bar (helper, GameEngine.3.java:1106)
    title(11),                                          # 3 title: "garage" menu label 11 (helper, GameEngine.3.java:1106)
    value(9, 124, 40, 110, 16),                         # 4 money (helper, GameEngine.3.java:1106)
    bike_picture(120, 116),                             # 5 current bike (helper, GameEngine.3.java:1106)
    listbox(4, 32, 26),                                 # 6 list container: 4 slots (window of 4, GameEngine.3.java:1033-1064)
    rect(20, 148, 200, 26, SELBAR, vis=HIDDEN),         # 7 selected item bar (GameEngine.3.java:1108)
    text(20, 153, 200, 16, 0, HIGH, vis=HIDDEN),        # 8 selected item template (ids 14-18) (GameEngine.3.java:1108)
    rect(20, 148, 200, 26, PANEL, vis=HIDDEN),          # 9 item bar (GameEngine.3.java:1108)
    text(20, 153, 200, 16, 0, TEXT, vis=HIDDEN),        # 10 item template (GameEngine.3.java:1108)
    sprite(120, 140, MARKS, M_UP, vis=HIDDEN),          # 11 more items above (GameEngine.3.java:1108)
    sprite(120, 282, MARKS, M_DOWN, vis=HIDDEN),        # 12 more items below (GameEngine.3.java:1108)
    value(11, 8, 40, 116, 16, TEXT, TL),                # 13 bike name 1066+bike (helper, GameEngine.3.java:1106)
    softkeys(SK_SELECT, SK_BACK),                       # 14 select / back (helper, GameEngine.3.java:1106)
]

# Layer 14: screen 12 rider outfit (customizeScreen, GameEngine.5.java:275-414)
LAYERS[14] = [
    background(),                                       # 0 background (helper, GameEngine.5.java:279)
    title_bar(),                                        # 1 title bar (helper, GameEngine.5.java:279)
    bottom_bar(),                                       # 2 soft-key bar (helper, GameEngine.5.java:279)
    value(9, 124, 40, 110, 16, vis=HIDDEN),             # 3 money (GameEngine.5.java:284)
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 4 soft keys, [8]/[10] patched (GameEngine.5.java:290-311)
    title(16),                                          # 5 title: "outfit" garage label 16 (helper, GameEngine.5.java:279)
    sprite(168, 150, OUTFIT_PREVIEW, 0, vis=HIDDEN),    # 6 preview position, part 0; [5] = sprite slot (GameEngine.5.java:106-114, :313-326)
    sprite(168, 122, OUTFIT_PREVIEW, 0, vis=HIDDEN),    # 7 preview position, part 1 (GameEngine.5.java:113-114, :313)
    sprite(168, 178, OUTFIT_PREVIEW, 0, vis=HIDDEN),    # 8 preview position, part 2 (GameEngine.5.java:113-114, :313)
    sprite(152, 150, OUTFIT_PREVIEW, 0, vis=HIDDEN),    # 9 preview position, part 3 (GameEngine.5.java:113-114, :313)
    sprite(184, 150, OUTFIT_PREVIEW, 0, vis=HIDDEN),    # 10 preview position, part 4 (GameEngine.5.java:113-114, :313)
    nop(), nop(), nop(), nop(), nop(), nop(),           # 11-16 unused: draws nothing
] + [
    sprite(28, 64 + 32 * k, OUTFIT_ICONS, 0, vis=HIDDEN)              # 17-21 part labels, [7] = frame (+1 if not selected) (GameEngine.5.java:328-337)
    for k in range(5)
] + [
    sprite(44, 74 + 32 * k, MARKS, M_LOCK, vis=HIDDEN)                # 22-26 lock when a part has unowned options (GameEngine.5.java:339-350)
    for k in range(5)
] + [
    nop(),                                              # 27 unused: draws nothing
    sprite(112, 232, MARKS, M_RIGHT, vis=HIDDEN),       # 28 mark after the part name: x += name width - 80 (GameEngine.5.java:352-357)
    text(20, 224, 160, 16, 1079, TEXT, TL, vis=HIDDEN),  # 29 part name, [8] = 1079+part (GameEngine.5.java:359-362)
    nop(),                                              # 30 unused: draws nothing
    rect(16, 212, 208, 18, SELBAR, blend=1, vis=HIDDEN),  # 31 pulsing option cursor, [7] = alpha 128..250, moved by row 32+option (GameEngine.5.java:364-379)
] + [
    text(24, 213 + 18 * k, 120, 16, 56, TEXT, TL, vis=HIDDEN)        # 32-35 option names, [7] = 3/1, [8] = 56..75 (GameEngine.5.java:383-393)
    for k in range(4)
] + [
    text(130, 213 + 18 * k, 80, 16, 0, TEXT, TR, vis=HIDDEN)         # 36-39 option prices (drawTextElement GameEngine.5.java:395-404)
    for k in range(4)
] + [
    sprite(220, 221 + 18 * k, MARKS, M_LOCK, vis=HIDDEN)             # 40-43 lock on unowned options (GameEngine.5.java:406-409)
    for k in range(4)
] + [
    sprite(8, 248, MARKS, M_LEFT, vis=HIDDEN),          # 44 left arrow while choosing an option (GameEngine.5.java:287)
    sprite(232, 248, MARKS, M_RIGHT, vis=HIDDEN),       # 45 right arrow (GameEngine.5.java:287)
]

# Layer 15: screen 9 bike select / buy (GameEngine.3.java:1239-1380); bikes drawn by code at (133 +- 168, 262)
LAYERS[15] = [
    background(),                                       # 0 background (helper, GameEngine.3.java:1244)
    title_bar(),                                        # 1 title bar (helper, GameEngine.3.java:1244)
    bottom_bar(),                                       # 2 soft-key bar (helper, GameEngine.3.java:1244)
    title(14),                                          # 3 title: "bike" garage label 14 (helper, GameEngine.3.java:1244)
    value(9, 124, 40, 110, 16),                         # 4 money (helper, GameEngine.3.java:1244)
    rect(0, 56, 240, 30, PANEL),                        # 5 strip behind the bike icons (helper, GameEngine.3.java:1244)
    rect(62, 94, 116, 68, PANEL),                       # 6 panel behind the stat bars (helper, GameEngine.3.java:1244)
    nop(),                                              # 7 unused: draws nothing
    nop(),                                              # 8 unused: draws nothing
] + [
    sprite(20 + 40 * k, 71, BIKE_ICONS, 0, vis=HIDDEN)                # 9-14 bike icons, [7] = state 0..3 (GameEngine.3.java:1251-1273)
    for k in range(6)
] + [nop() for _ in range(7)] + [                   # 15-21 unused: draws nothing
    rect(68, 100 + 16 * k, 104, 10, PANEL, vis=HIDDEN)               # 22-25 stat bars: x, y, [5] width, [6] height (GameEngine.3.java:1302-1343)
    for k in range(4)
] + [
    nop(),                                              # 26 trigger: code draws the bikes (GameEngine.3.java:1276-1287)
    nop(),                                              # 27 unused: draws nothing
    sprite(200, 196, MARKS, M_LOCK, vis=HIDDEN),        # 28 lock on a bike not owned (GameEngine.3.java:1291)
    nop(),                                              # 29 unused: draws nothing
    value(11, 0, 172, 240, 16, HIGH, TC, vis=HIDDEN),   # 30 bike name 1066+browsed bike (GameEngine.3.java:1346; GameEngine.11.java:449)
    softkeys(SK_SELECT, NONE, vis=HIDDEN),              # 31 soft keys, [8]/[10] patched (GameEngine.3.java:1351-1375)
    nop(),                                              # 32 unused: draws nothing
    nop(),                                              # 33 unused: draws nothing
    text(0, 190, 240, 16, NUMBER, TEXT, vis=HIDDEN),    # 34 price of a bike not owned, $0 = price (GameEngine.3.java:1296-1299)
]

# Layer 16: screen 5 help menu (GameEngine.3.java:815-831)
LAYERS[16] = [
    background(),                                       # 0 background (helper, GameEngine.3.java:821)
    title_bar(),                                        # 1 title bar (helper, GameEngine.3.java:821)
    bottom_bar(),                                       # 2 soft-key bar (helper, GameEngine.3.java:821)
    title(1053),                                        # 3 title: "help" menu label 1053 (helper, GameEngine.3.java:821)
    softkeys(SK_SELECT, SK_BACK),                       # 4 select / back (helper, GameEngine.3.java:821)
    rect(20, 110, 200, 80, PANEL),                      # 5 panel behind the list (helper, GameEngine.3.java:821)
    nop(),                                              # 6 unused: draws nothing
    nop(),                                              # 7 unused: draws nothing
    listbox(2, 36),                                     # 8 list container: 2 items 1060/1061 (GameEngine.3.java:826-828)
    text(20, 124, 200, 20, 0, HIGH, vis=HIDDEN),        # 9 selected item template (GameEngine.3.java:828)
    text(20, 124, 200, 20, 0, TEXT, vis=HIDDEN),        # 10 item template (GameEngine.3.java:828)
    cursor(106, 130),                                   # 11 cursor (shift 4) (GameEngine.3.java:828)
]

# Layer 17: screen 14 level select (levelSelectScreen, GameEngine.5.java:753-820)
LAYERS[17] = [
    background(),                                       # 0 background (helper, GameEngine.5.java:760)
    title_bar(),                                        # 1 title bar (helper, GameEngine.5.java:760)
    bottom_bar(),                                       # 2 soft-key bar (helper, GameEngine.5.java:760)
] + [
    sprite(120, 56 + 30 * k, MENU_ICONS, 19, vis=HIDDEN)              # 3-7 level slot, [7] = 20 cursor / 19 (GameEngine.5.java:761-765)
    for k in range(5)
] + [
    sprite(28, 56 + 30 * k, MENU_ICONS, 27, vis=HIDDEN)               # 8-12 level icon, [7] = 27 locked / 25, 21, 23 goal (GameEngine.5.java:767-771)
    for k in range(5)
] + [
    sprite(212, 56 + 30 * k, MARKS, M_NEW, time=-1, vis=HIDDEN)       # 13-17 "new" mark on unplayed unlocked levels (GameEngine.5.java:773-779)
    for k in range(5)
] + [
    sprite(180, 56 + 30 * k, STARS, 1, vis=HIDDEN)                    # 18-22 stars, [7] = star count (GameEngine.5.java:781-790)
    for k in range(5)
] + [
    world_icon(20, 18),                                 # 23 world icon in the title bar (helper, GameEngine.5.java:760)
    sprite(150, 18, STARS, 0),                          # 24 star mark (helper, GameEngine.5.java:760)
    value(10, 160, 10, 74, 16, TEXT, TL),               # 25 star total (helper, GameEngine.5.java:760)
    rect(6, 204, 228, 86, PANEL),                       # 26 info panel (helper, GameEngine.5.java:760)
    text(6, 208, 228, 16, 80, HIGH, vis=HIDDEN),        # 27 level name, [8] = 80+level (GameEngine.5.java:792-795)
    goal_type(112, 230, 118, 14, TEXT, TL, vis=HIDDEN),  # 28 goal type, unlocked only (GameEngine.5.java:797-801)
    goal_title(112, 246, 118, 40, TEXT, TL, wrap=1, vis=HIDDEN),  # 29 goal title, unlocked only (GameEngine.5.java:797-801)
    rect(27, 238, 83, 20, BAR, vis=HIDDEN),             # 30 panel behind the world ticker (31,240,75x16; GameEngine.5.java:724), unlocked only
    nop(),                                              # 31 trigger: updateTickers(), unlocked only (GameEngine.5.java:798)
    sprite(120, 262, MARKS, M_LOCK, vis=HIDDEN),        # 32 lock, locked only (GameEngine.5.java:804)
    nop(),                                              # 33 trigger: code draws "$0 needed" prompt at (120, 230), locked only (GameEngine.5.java:807-810)
    nop(), nop(), nop(), nop(), nop(),                  # 34-38 unused: draws nothing
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 39 soft keys; [8] = -1 hides "select" when locked (GameEngine.5.java:812-817)
]

# Layer 18: screen 13 world select (worldSelectScreen, GameEngine.5.java:616-669)
LAYERS[18] = [
    background(),                                       # 0 background (helper, GameEngine.5.java:620)
    title_bar(),                                        # 1 title bar (helper, GameEngine.5.java:620)
    bottom_bar(),                                       # 2 soft-key bar (helper, GameEngine.5.java:620)
    title(18),                                          # 3 title: garage label 18 (leads here through screen 15) (helper, GameEngine.5.java:620)
] + [
    sprite(120, 200 - 32 * w, MENU_ICONS, 32, vis=HIDDEN)             # 4-8 worlds 0-4 (up = next), [7] = 30/32, selected 31/33 (GameEngine.5.java:621-644)
    for w in range(5)
] + [
    rect(75, 228, 83, 24, BAR),                         # 9 panel behind the world-name ticker (79,230,75x20; GameEngine.5.java:533)
    value(10, 160, 10, 74, 16, TEXT, TL),               # 10 star total (helper, GameEngine.5.java:620)
    nop(),                                              # 11 trigger: updateTicker(0) (GameEngine.5.java:646)
    sprite(150, 18, STARS, 0),                          # 12 star mark (helper, GameEngine.5.java:620)
    nop(),                                              # 13 unused: draws nothing
    nop(),                                              # 14 unused: draws nothing
    text(0, 274, 240, 16, PERCENT, TEXT, vis=HIDDEN),   # 15 unlocked: star percentage, $0 (GameEngine.5.java:649-658; locked: prompt at 120,282)
    nop(),                                              # 16 unused: draws nothing
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 17 soft keys; [8] = -1 hides "select" when locked (GameEngine.5.java:661-666)
]

# Layer 19: screen 4 options (GameEngine.3.java:744-769); backdrop of screen 19
LAYERS[19] = [
    background(),                                       # 0 background (helper, GameEngine.3.java:751)
    title_bar(),                                        # 1 title bar (helper, GameEngine.3.java:751)
    title(1062),                                        # 2 title: "options" menu label 1062 (helper, GameEngine.3.java:751)
    bottom_bar(vis=HIDDEN),                             # 3 soft-key bar, screen 4 only (GameEngine.3.java:759)
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 4 select / back, screen 4 only (GameEngine.3.java:759)
    rect(16, 62, 208, 188, PANEL),                      # 5 panel behind the list (helper, GameEngine.3.java:751)
    nop(),                                              # 6 unused: draws nothing
    nop(),                                              # 7 unused: draws nothing
    listbox(5, 36),                                     # 8 list container: up to 5 items, list always starts at 0 (GameEngine.3.java:764-766)
    text(20, 72, 200, 20, 0, HIGH, vis=HIDDEN),         # 9 selected item template (GameEngine.3.java:766)
    text(20, 72, 200, 20, 0, TEXT, vis=HIDDEN),         # 10 item template (GameEngine.3.java:766)
    cursor(106, 78),                                    # 11 cursor (shift 4) (GameEngine.3.java:766)
]

# Layer 20: screen 10 bike part upgrades (GameEngine.3.java:1599-1830)
LAYERS[20] = [
    background(),                                       # 0 background (helper, GameEngine.3.java:1605)
    title_bar(),                                        # 1 title bar (helper, GameEngine.3.java:1605)
    bottom_bar(),                                       # 2 soft-key bar (helper, GameEngine.3.java:1605)
    value(9, 124, 40, 110, 16, vis=HIDDEN),             # 3 money (GameEngine.3.java:1616)
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 4 soft keys, [8]/[10] patched (GameEngine.3.java:1625-1651)
    title(15),                                          # 5 title: "upgrades" garage label 15 (helper, GameEngine.3.java:1605)
    bike_picture(64, 128),                              # 6 bike with the previewed parts (GameEngine.4.java:489)
    value(11, 8, 40, 116, 16, TEXT, TL),                # 7 bike name (helper, GameEngine.3.java:1605)
    rect(124, 60, 112, 68, PANEL),                      # 8 panel behind the stat bars (helper, GameEngine.3.java:1605)
    nop(),                                              # 9 unused: draws nothing
    nop(),                                              # 10 unused: draws nothing
    nop(),                                              # 11 unused: draws nothing
] + [
    rect(128, 66 + 16 * k, 104, 10, PANEL, vis=HIDDEN)               # 12-15 stat bars: x, y, [5] width, [6] height (GameEngine.3.java:1798-1827)
    for k in range(4)
] + [nop() for _ in range(6)] + [                   # 16-21 unused: draws nothing
    sprite(32 + 44 * k, 156, MENU_ICONS, 9, vis=HIDDEN)              # 22-26 part icons, [7] = icon (+1 if not selected) (GameEngine.3.java:1654-1667)
    for k in range(5)
] + [
    sprite(44 + 44 * k, 168, MARKS, M_LOCK, vis=HIDDEN)              # 27-31 lock when a part has unowned levels (GameEngine.3.java:1670-1685)
    for k in range(5)
] + [
    nop(),                                              # 32 unused: draws nothing
    sprite(132, 196, MARKS, M_RIGHT, vis=HIDDEN),       # 33 mark after the part name: x += name width - 80 (GameEngine.3.java:1688-1695)
    text(40, 188, 160, 16, 1072, TEXT, TL, vis=HIDDEN),  # 34 part name, [8] = 1072..1076 (GameEngine.3.java:1697-1704)
    nop(),                                              # 35 unused: draws nothing
    rect(24, 184, 192, 20, SELBAR, blend=1, vis=HIDDEN),  # 36 pulsing level cursor, [7] = alpha, moved by row 38+level (GameEngine.3.java:1706-1727)
    sprite(90, 194, SWATCH, 0, vis=HIDDEN),             # 37 part 1 colour swatch: [6] palette 1..24, [7] state 0-2, moved by row 38+level (GameEngine.3.java:1734-1754)
] + [
    text(32, 186 + 20 * k, 110, 16, 32, TEXT, TL, vis=HIDDEN)        # 38-41 level names, [7] = 3/1, [8] = 32..51 (GameEngine.3.java:1758-1769)
    for k in range(4)
] + [
    text(120, 186 + 20 * k, 76, 16, 0, TEXT, TR, vis=HIDDEN)         # 42-45 level prices (drawRowWithText GameEngine.3.java:1775-1789)
    for k in range(4)
] + [
    sprite(206, 194 + 20 * k, MARKS, M_LOCK, vis=HIDDEN)             # 46-49 lock on unowned levels (GameEngine.3.java:1792-1796)
    for k in range(4)
] + [
    sprite(120, 178, MARKS, M_UP, vis=HIDDEN),          # 50 up arrow while choosing a level (GameEngine.3.java:1620-1623)
    sprite(120, 270, MARKS, M_DOWN, vis=HIDDEN),        # 51 down arrow (GameEngine.3.java:1620-1623)
] + [nop() for _ in range(11)]                      # 52-62 spare, draw nothing (data.md §11 counts rows up to 62)

# Layer 21: screen 2 title "press a key" (GameEngine.3.java:419-430): every row drawn by the helper
LAYERS[21] = [
    gradient(0, 0, 240, 320, True, 8, (255, 40, 60, 120), (255, 8, 12, 32)),  # 0 background gradient (helper, GameEngine.3.java:426)
    world_art(0, 200),                                  # 1 world menu art sprites[75+world] anim 2 (helper, GameEngine.3.java:426)
    blink(0, 262, 240, 16, CONTINUE),                   # 2 blinking "press a key" prompt (helper, GameEngine.3.java:426)
]

# Layer 22: screens 17 how to play / 23 in-game help (handleScreen17 in the working-tree, uncommitted
# GameEngine.java ~5215-5245; screens.md leaves the layer open): text 1084 scrolls in a 230x200 box at row 4's y
LAYERS[22] = [
    background(),                                       # 0 background (helper, GameEngine.java handleScreen17 ~5231)
    title_bar(),                                        # 1 title bar (helper, ~5231)
    title(1060),                                        # 2 title: "how to play" help label 1060 (helper, ~5231)
    rect(0, 46, 240, 212, PANEL),                       # 3 panel behind the text (helper, ~5231)
    [0, 0, 0, 52, HIDDEN],                              # 4 trigger: drawScrollingText(5, y = [3] = 52, 230, 200) (~5235-5236)
    sprite(226, 48, MARKS, M_UP, vis=HIDDEN),           # 5 more text above, canScrollUp (~5238-5239)
    sprite(226, 254, MARKS, M_DOWN, vis=HIDDEN),        # 6 more text below, canScrollDown (~5238-5239)
    bottom_bar(),                                       # 7 soft-key bar (helper, ~5231)
    softkeys(NONE, SK_BACK),                            # 8 back (helper, ~5231)
]

# Layer 24: screen 21 in-game options over the pause backdrop (handleScreen21 in the working-tree
# GameEngine.java ~5253-5310); list of 4 items {1047, 1049, 1055, 1058}
LAYERS[24] = [
    dim(),                                              # 0 dim the backdrop (helper, GameEngine.java handleScreen21 ~5305)
    rect(20, 60, 200, 176, with_alpha(PANEL, 210), blend=1),  # 1 panel behind the list (helper, ~5305)
    title_bar(),                                        # 2 title bar (helper, ~5305)
    title(1062),                                        # 3 title: "options" label 1062 (helper, ~5305)
    bottom_bar(),                                       # 4 soft-key bar (helper, ~5305)
    softkeys(SK_SELECT, SK_BACK),                       # 5 select / back (helper, ~5305)
    nop(),                                              # 6 unused: draws nothing
    nop(),                                              # 7 unused: draws nothing
    listbox(4, 36),                                     # 8 list container, 4 items from 0 (drawSequence ~5306)
    text(20, 80, 200, 20, 0, HIGH, vis=HIDDEN),         # 9 selected item template (~5306)
    text(20, 80, 200, 20, 0, TEXT, vis=HIDDEN),         # 10 item template (~5306)
    cursor(106, 86),                                    # 11 cursor (shift 4) (~5306)
]

# Layer 26: no screen uses it

# Layer 23: screen 16 control scheme (GameEngine.3.java:1939-1970)
LAYERS[23] = [
    background(),                                       # 0 background (helper, GameEngine.3.java:1945)
    title_bar(),                                        # 1 title bar (helper, GameEngine.3.java:1945)
    bottom_bar(),                                       # 2 soft-key bar (helper, GameEngine.3.java:1945)
    title(1058),                                        # 3 title: "controls" option label 1058 (helper, GameEngine.3.java:1945)
    softkeys(SK_SELECT, SK_BACK),                       # 4 key 18 saves / back (helper, GameEngine.3.java:1945)
    rect(16, 62, 208, 40, PANEL),                       # 5 panel behind the choice (helper, GameEngine.3.java:1945)
    sprite(24, 82, MARKS, M_LEFT),                      # 6 left arrow (left/right change the choice) (helper, GameEngine.3.java:1945)
    sprite(216, 82, MARKS, M_RIGHT),                    # 7 right arrow (helper, GameEngine.3.java:1945)
    rect(0, 116, 240, 132, PANEL),                      # 8 panel behind the description (text at 5,122..242) (helper, GameEngine.3.java:1945)
    nop(),                                              # 9 unused: draws nothing
    text(32, 74, 176, 16, 1098, HIGH, vis=HIDDEN),      # 10 choice name, [8] = 1098 + 2*choice (GameEngine.3.java:1950-1956)
    nop(),                                              # 11 trigger: description text box 1099+2*choice (GameEngine.3.java:1958-1960)
    sprite(226, 126, MARKS, M_UP, vis=HIDDEN),          # 12 more text above (GameEngine.3.java:1962)
    sprite(226, 238, MARKS, M_DOWN, vis=HIDDEN),        # 13 more text below (GameEngine.3.java:1966)
]

# Layer 25: screen 15 "play the tutorial first?" dialog (GameEngine.3.java:1873-1889)
LAYERS[25] = dialog_layer(31)   # title 31: openTab(3, 31, 1026), GameEngine.3.java:1864

# Layer 27: screen 18 "exit game?" over the main menu (GameEngine.3.java:1989-2005)
LAYERS[27] = [
    dim(),                                              # 0 dim the main menu backdrop (helper, GameEngine.3.java:1995)
    rect(20, 100, 200, 124, PANEL),                     # 1 dialog box (helper, GameEngine.3.java:1995)
    rect(20, 100, 200, 3, ACCENT),                      # 2 box top edge (helper, GameEngine.3.java:1995)
    text(28, 112, 184, 40, 1059, wrap=1),               # 3 question 1059 (loadPair(1, 1059), GameEngine.3.java:1983)
    listbox(2, 28),                                     # 4 Yes/No container (GameEngine.3.java:2000-2002)
    text(20, 160, 200, 20, 0, HIGH, vis=HIDDEN),        # 5 selected option template (GameEngine.3.java:2002)
    text(20, 160, 200, 20, 0, TEXT, vis=HIDDEN),        # 6 option template (GameEngine.3.java:2002)
    cursor(106, 166),                                   # 7 cursor (shift 4) (GameEngine.3.java:2002)
    softkeys(SK_SELECT, NONE),                          # 8 FIRE / left soft key confirms (GameEngine.2.java:126)
]

# Layer 28: screen 19 "reset progress?" over the options (GameEngine.3.java:2019-2035)
LAYERS[28] = [
    rect(20, 100, 200, 124, PANEL),                     # 0 dialog box (row 1 is the list, so no room for a dim row) (helper, GameEngine.3.java:2025)
    listbox(2, 28),                                     # 1 Yes/No container (GameEngine.3.java:2030-2032)
    text(20, 168, 200, 20, 0, HIGH, vis=HIDDEN),        # 2 selected option template (GameEngine.3.java:2032)
    text(20, 168, 200, 20, 0, TEXT, vis=HIDDEN),        # 3 option template (GameEngine.3.java:2032)
    cursor(106, 174),                                   # 4 cursor (shift 4) (GameEngine.3.java:2032)
    text(28, 108, 184, 52, 127, wrap=1),                # 5 question 127 (loadPair(2, 127), GameEngine.3.java:2013)
    rect(20, 100, 200, 3, ACCENT),                      # 6 box top edge (helper, GameEngine.3.java:2025)
    softkeys(SK_SELECT, NONE),                          # 7 FIRE / left soft key confirms (GameEngine.2.java:126)
]

# Layer 29: message box of screens 9, 10, 12 (updateAnimation, GameEngine.4.java:530-589)
LAYERS[29] = [
    dim(292),                                           # 0 dim the screen above the soft-key bar while the box shows (helper, GameEngine.4.java:553)
    rect(20, 110, 200, 100, PANEL, vis=HIDDEN),         # 1 box; grows from its centre through [3] y and [6] height (GameEngine.4.java:554-571)
    nop(),                                              # 2 unused: draws nothing
    nop(),                                              # 3 unused: draws nothing
    nop(),                                              # 4 unused: draws nothing
    rect(20, 110, 200, 3, ACCENT, vis=HIDDEN),          # 5 top edge, y + shift (GameEngine.4.java:573-577)
    sprite(32, 122, MARKS, M_NEW, time=-1, vis=HIDDEN),  # 6 top-left mark, y + shift (GameEngine.4.java:573-577)
    rect(20, 207, 200, 3, ACCENT, vis=HIDDEN),          # 7 bottom edge, y - shift (GameEngine.4.java:578-582)
    rect(24, 203, 192, 1, LINE, vis=HIDDEN),            # 8 bottom inner line, y - shift (GameEngine.4.java:578-582)
    text(28, 120, 184, 84, 0, TEXT, wrap=1, vis=HIDDEN),  # 9 message text (27-30), drawTextRow once open (GameEngine.4.java:584-586)
]

# Layer 30: screen 11 award list, 3 entries visible (handleKey, GameEngine.4.java:733-819)
LAYERS[30] = [
    background(),                                       # 0 background (helper, GameEngine.4.java:736)
    title_bar(),                                        # 1 title bar (helper, GameEngine.4.java:736)
    title(17),                                          # 2 title: "awards" garage label 17 (helper, GameEngine.4.java:736)
] + [
    rect(8, 56 + 66 * k, 224, 60, with_alpha(SELBAR, 110), blend=1, vis=HIDDEN)  # 3-5 entry background, [7] = 192 when selected (GameEngine.4.java:741-751)
    for k in range(3)
] + [
    rect(8, 53 + 66 * k, 224, 2, LINE, vis=HIDDEN)                    # 6-9 separators, row 6 above the window (GameEngine.4.java:753-759)
    for k in range(4)
] + [
    sprite(36, 86 + 66 * k, MENU_ICONS, 36, vis=HIDDEN)               # 10-12 award icon, [7] = 36..39 (GameEngine.4.java:761-787)
    for k in range(3)
] + [
    text(68, 64 + 66 * k, 160, 48, 0, TEXT, TL, wrap=1, vis=HIDDEN)   # 13-15 award name 1102+2*award (drawTextRow GameEngine.4.java:788-794)
    for k in range(3)
] + [
    sprite(120, 46, MARKS, M_UP, vis=HIDDEN),           # 16 more awards (above), when more than 3 (GameEngine.4.java:796)
    sprite(120, 262, MARKS, M_DOWN, vis=HIDDEN),        # 17 more awards (below), when more than 3 (GameEngine.4.java:799)
    bottom_bar(vis=HIDDEN),                             # 18 soft-key bar, always (GameEngine.4.java:802)
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 19 soft keys, [8]/[10] = 1024/1025 or 8/9 (GameEngine.4.java:805-815)
]

# Layer 31: screen 25 in-game confirm over the pause backdrop (handleScreen25 in the working-tree
# GameEngine.java ~5317-5340); row 1 gets the question id the pause menu chose (1059, 2131-2135)
LAYERS[31] = [
    rect(20, 100, 200, 124, PANEL),                     # 0 dialog box (row 1 is the question, so the box comes first) (helper, ~5325)
    text(28, 112, 184, 40, 1059, wrap=1, vis=HIDDEN),   # 1 question, [8] = bonusY (~5328-5331)
    rect(20, 100, 200, 3, ACCENT),                      # 2 box top edge (helper, ~5325)
    nop(),                                              # 3 unused: draws nothing
    listbox(2, 28),                                     # 4 Yes/No container (drawSequence ~5333-5334)
    text(20, 160, 200, 20, 0, HIGH, vis=HIDDEN),        # 5 selected option template (~5334)
    text(20, 160, 200, 20, 0, TEXT, vis=HIDDEN),        # 6 option template (~5334)
    cursor(106, 166),                                   # 7 cursor (shift 4) (~5334)
    softkeys(SK_SELECT, NONE),                          # 8 FIRE / left soft key confirms (GameEngine.2.java:126)
]

# Layer 32: no screen uses it

assert len(LAYERS) == 33
