"""Screen layout layers (resource kind 3): the rows of screenLayouts[0..32].

LAYERS[L] is the list of rows of layer L. A row is exactly the shorts the
reader keeps for one record (loadScreenLayout):

    r[0] type, r[1] unused, r[2] x, r[3] y, r[4..] the n following shorts
    (n = len(row) - 4 <= 13; r[4] is the visible flag).

gen_data.py writes each row as 4 x i16 LE, i8 n, n x i16 LE.

How the screens use the rows (drawRecordIfVisible):
a VISIBLE row (r[4] != 0) is drawn by the helper and the screen skips it;
a HIDDEN row (r[4] == 0) is left to the screen, which draws it itself at the
row index it knows (often after copying and patching it). So every row the
screen code draws must be HIDDEN, and plain decoration is VISIBLE. A hidden
row the code does not know draws nothing. Rows read by index (list
containers, templates, rows patched in place) exist whatever their flag.

Record shapes (runRecord):
  1 rect      w, h, A, R, G, B, mode (0 = solid fill, else alpha blend)
  4 gradient  w, h, dir (0 horizontal, 1 vertical), band, ARGB from, ARGB to
  5 text      maxW, maxH, font<<4|colour, text id, anchor, wrap
  6 sprite    slot, palette, anim, time (<0 follows animTick), flags
  7 3 cells   width, dy, style, left id, style, right id, style, centre id
  9 money / 10 star total / 11 bike name   maxW, maxH, style, anchor
  12 bike picture (x, y only)   13 world menu sprite / 15 world icon (sprite shape)
  16 goal type / 17 goal title / 19 blinking text (text shape)
  18 name     maxW, maxH, style, anchor, name index (itemNames[1..3])
  list container (type 0, hidden; read by drawSequenceFull):
              w, h, visible slots (never 1), span x, span y, anchor
              item k sits at the item template + k * (h - span y) / (slots - 1)

Text styles are font<<4 | colour, fonts 0-2 (font 2 shares font 1's sprite,
loadResource). Colours used here: 1 = normal text (white),
3 = highlighted / selected (the code itself uses 3 for "equipped" in the
upgrade and outfit lists), 2 = pause-menu items (the code marks disabled ones
with 0x11, drawSequenceFull). The code draws
its own text in colours 0 (tickers, prompts, control description), 1 (text
boxes) and 2 (blinking 1035), so palette entries 0-3 must all be light
colours on the dark backgrounds below.

Sprite slots chosen here (placeholder art exists for every slot):
  63 stars (code: handleStats; anim n = n stars, anim 0 = one star)
  61 loading animation (code: the loading screen)
  86 MENU_ICONS  anims set by the code: upgrade part icons 9-18, level slot
     19/20, level icons 21/23/25/27, worlds 30-33, awards 36-39
  64 OUTFIT_ICONS  part labels 0-9 (customizeScreen)
  65 OUTFIT_PREVIEW  rider outfit preview frames 0-19 (customizeScreen)
  73 BIKE_ICONS  bike select icons, anim = state 0-3 (screen 9)
  60 SWATCH  colour swatches of upgrade part 1: palette 1-24, anim 0-2
     (screen 10)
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
SK_SELECT, SK_BACK, SK_YES, SK_NO = 1024, 1025, 1026, 1027   # soft keys
SK_NEXT, SK_GARAGE = 8, 9                                   # key 18 next level / key 19 garage
CONTINUE = 1035                                             # "press to continue" (drawPanel, handleStateMenu)
NUMBER = 1131                                               # "$0" number template (GameUtil.formatNumber)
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
        background(),                                   # 0 background (helper)
        text(20, 96, 200, 60, title_id, wrap=1),        # 1 question text (the dialog title the screen opens with) (helper)
        listbox(2, 30),                                 # 2 Yes/No list container, 2 slots
        text(20, 176, 200, 20, 0, HIGH, vis=HIDDEN),    # 3 selected option template ([8] = 1026/1027)
        text(20, 176, 200, 20, 0, TEXT, vis=HIDDEN),    # 4 option template
        cursor(106, 182),                               # 5 cursor (shift 4: left of the option text)
        bottom_bar(),                                   # 6 soft-key bar (helper)
        softkeys(SK_SELECT, NONE),                      # 7 FIRE / left soft key confirms
    ]


# ---- layers --------------------------------------------------------------

LAYERS = [[] for _ in range(33)]

# Layer 0: screen 1 "enable sound?" dialog
LAYERS[0] = dialog_layer(126)   # title 126: openConfirm(0, 126, 1026)

# Layer 1: screen 35 score tally + stars (handleStats)
LAYERS[1] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    title(1064),                                        # 2 title: win text 1064 (35 follows a win)
    bottom_bar(),                                       # 3 soft-key bar (helper)
    rect(60, 58, 120, 32, PANEL),                       # 4 panel behind the stars the code draws at y 74
    softkeys(SK_NEXT, SK_GARAGE, vis=HIDDEN),           # 5 tally done, nothing pending: 18 next level / 19 garage
    blink(0, 300, 240, 16, CONTINUE, vis=HIDDEN),       # 6 tally running or unlocks pending: FIRE prompt
    nop(),                                              # 7 star trigger: code draws sprites[63]
    nop(),                                              # 8 unused: draws nothing
    nop(),                                              # 9 unused: draws nothing
    sprite(120, 74, MARKS, M_NO_STAR, vis=HIDDEN),      # 10 "no stars" mark when stars <= 0
    nop(),                                              # 11 unused: draws nothing
    nop(),                                              # 12 unused: draws nothing
    rect(8, 96, 224, 186, PANEL),                       # 13 tally panel (helper)
    rect(16, 253, 208, 2, LINE),                        # 14 separator above the total (helper)
] + [
    row
    for k in range(7)
    for row in (
        sprite(28, 110 + 22 * k, MARKS, M_TALLY + k),                  # 15+2k line k label mark; visible so the loop skips it (helper)
        text(100, 102 + 22 * k, 120, 16, 0, TEXT, TR, vis=HIDDEN),      # 16+2k line k value, drawTextRecord
    )
] + [
    text(100, 260, 120, 16, 0, HIGH, TR, vis=HIDDEN),                  # 29 total value, drawTextRecord
]

# Layer 2: screen 30 pause menu (handleShop); drawn over the world backdrop sprite
LAYERS[2] = [
    dim(),                                              # 0 dim the backdrop (helper)
    rect(20, 84, 200, 204, with_alpha(PANEL, 210), blend=1),  # 1 translucent panel behind the menu (helper)
    nop(),                                              # 2 unused: draws nothing
    nop(),                                              # 3 unused: draws nothing
    rect(108, 48, 132, 24, BAR, vis=HIDDEN),            # 4 panel behind ticker 0 (goal title at 112,50,128x20)
    nop(),                                              # 5 ticker 0 trigger, updateTicker(0)
    rect(14, 50, 83, 24, BAR, vis=HIDDEN),              # 6 panel behind ticker 1 (world name at 18,52,75x20)
    nop(),                                              # 7 ticker 1 trigger, updateTicker(1)
    listbox(8, 24),                                     # 8 menu container: 8 slots, list always starts at 0
    cursor(106, 97),                                    # 9 cursor (shift 4)
    text(20, 92, 200, 20, 0, HIGH, vis=HIDDEN),         # 10 selected item template
    text(20, 92, 200, 20, 0, PAUSE_ITEM, vis=HIDDEN),   # 11 item template (disabled items get 0x11)
    bottom_bar(vis=HIDDEN),                             # 12 soft-key bar
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 13 FIRE/18 select, 19 resume
]

# Layers 3, 4: no screen uses them

# Layer 5: crash / scripted failure panel (28, 41) and the pause hint on holding screens
LAYERS[5] = [nop() for _ in range(18)] + [          # 0-17 free
    sprite(12, 308, MARKS, M_PAUSE, vis=SHOWN),         # 18 pause mark, runRecord directly on holding screens
    nop(),                                              # 19 unused: draws nothing
    nop(),                                              # 20 unused: draws nothing
    nop(),                                              # 21 unused: draws nothing
    text(0, 104, 240, 40, 2068, HIGH, wrap=1),          # 22 panel text, [8] = 2068/2070 (drawPanel)
]

# Layer 6: screen 29 race-over banner over the game view (handleGameplay)
LAYERS[6] = [
    nop(),                                              # 0 unused: draws nothing
    nop(),                                              # 1 unused: draws nothing
    rect(0, 44, 240, 56, (255, 10, 16, 40), blend=1, vis=HIDDEN),  # 2 banner band, [7] alpha ramps in
    rect(0, 100, 240, 3, ACCENT, blend=1, vis=HIDDEN),  # 3 band edge, same ramp
    text(0, 62, 240, 20, 1064, HIGH, vis=HIDDEN),       # 4 title, [8] = 1064/1065, slides in by titleOffset
    text(0, 62, 240, 20, 1064, HIGH, vis=HIDDEN),       # 5 second title copy: [8] written, never drawn
    nop(),                                              # 6 unused: draws nothing
    nop(),                                              # 7 unused: draws nothing
    sprite(20, 120, MARKS, M_MOVER, time=-1, vis=HIDDEN),  # 8 mark whose x the code sets to rotation 20..360
    nop(),                                              # 9 trigger: code draws the bike at (carX, 280)
    blink(0, 300, 240, 16, CONTINUE, vis=HIDDEN),       # 10 FIRE prompt after 20 frames
]

# Layer 7: screens 33 race lost / 34 race won (drawItems)
LAYERS[7] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    title(1064),                                        # 2 title, [8] = 1065 lost / 1064 won
    rect(6, 82, 140, 82, PANEL, vis=HIDDEN),            # 3 panel behind the text box (text at 10,87,132x72), slides in
    bike_picture(192, 150, vis=HIDDEN),                 # 4 current bike, slides in
    rect(43, 229, 83, 26, BAR, vis=HIDDEN),             # 5 panel behind the world ticker (47,232,75x20), slides in
    world_icon(160, 242, vis=HIDDEN),                   # 6 world icon, slides in
    nop(),                                              # 7 (in the slide range 3-7, draws nothing)
    nop(),                                              # 8 trigger: code draws the text box
    bottom_bar(),                                       # 9 soft-key bar (helper)
    nop(),                                              # 10 trigger: updateTickers() world ticker
    nop(),                                              # 11 unused: draws nothing
    nop(),                                              # 12 unused: draws nothing
    softkeys(2073, SK_GARAGE, vis=HIDDEN),              # 13 lost: 18 restart level (2073) / 19 garage
    blink(0, 300, 240, 16, CONTINUE, vis=HIDDEN),       # 14 won: FIRE prompt after 20 frames
]

# Layer 8: screen 37 level objective overlay over 31/39 (updateMainScreen)
LAYERS[8] = [
    dim(),                                              # 0 dim the game view (helper)
    rect(16, 70, 208, 176, PANEL),                      # 1 objective panel (helper)
    goal_type(16, 80, 208, 16, HIGH),                   # 2 goal type 1043+type-1 (helper)
    goal_title(24, 100, 192, 44, wrap=1),               # 3 goal title 1029+type-1 (helper)
    sprite(64, 166, STARS, 3),                          # 4 three stars (helper)
    sprite(64, 188, STARS, 2),                          # 5 two stars (helper)
    sprite(64, 210, STARS, 1),                          # 6 one star (helper)
    name(96, 158, 112, 16, 3),                          # 7 3-star threshold, itemNames[3] set by the loading screen (helper)
    name(96, 180, 112, 16, 2),                          # 8 2-star threshold, itemNames[2] (helper)
    name(96, 202, 112, 16, 1),                          # 9 1-star threshold, itemNames[1] (helper)
    nop(),                                              # 10 unused: draws nothing
    nop(),                                              # 11 unused: draws nothing
    nop(),                                              # 12 unused: draws nothing
    nop(),                                              # 13 unused: draws nothing
    blink(16, 226, 208, 16, CONTINUE, vis=HIDDEN),      # 14 FIRE prompt from the second frame
]

# Layer 9: screen 36 new levels unlocked (updateItemScreen; filled by beginRound)
LAYERS[9] = [
    background(),                                       # 0 background (helper)
    text(0, 14, 240, 20, 124, HIGH, vis=HIDDEN),        # 1 "$0 new levels" title, $0 = count; code sets [8] = '|' (124) for plural
    bottom_bar(),                                       # 2 soft-key bar (helper)
    softkeys(SK_NEXT, SK_GARAGE, vis=HIDDEN),           # 3 no awards pending: 18 next level / 19 garage
    blink(0, 300, 240, 16, CONTINUE, vis=HIDDEN),       # 4 awards pending: FIRE shows them
]
for _m in range(8):   # block m = rows 5+7m .. 11+7m, 68 px apart; 3 fit on screen, 8 = ticker slots (no throw on more unlocks)
    _y = 52 + 68 * _m
    LAYERS[9] += [
        nop(),                                          # 5+7m never shifted for m = 0: draws nothing
        rect(10, _y, 220, 62, PANEL, vis=HIDDEN),       # 6+7m block panel
        sprite(32, _y + 31, MENU_ICONS, 21, vis=HIDDEN),  # 7+7m goal icon, [7] = 25/21/23
        sprite(212, _y + 12, MARKS, M_NEW, time=-1, vis=HIDDEN),  # 8+7m "new" mark
        text(56, _y + 4, 150, 16, 1037, TEXT, TL, vis=HIDDEN),     # 9+7m world name, [8] = 1037+world
        text(56, _y + 42, 150, 16, 1043, TEXT, TL, vis=HIDDEN),    # 10+7m goal type, [8] = 1042+type
        text(56, _y + 21, 150, 18, 80, HIGH, LV, vis=HIDDEN),      # 11+7m level name ticker: initTicker reads [2][3][5][6][7][8][9], [8] = 80+level
    ]

# Layer 10: screen 0 loading (mode 5 level: all rows; mode 4 menus: black + rows >= 18)
LAYERS[10] = [
    background(),                                       # 0 background (mode 5) (helper)
    title_bar(),                                        # 1 title bar (helper)
    title(1036),                                        # 2 title, [8] = 1036 tutorial / 1037+world
    rect(8, 90, 224, 124, PANEL),                       # 3 goal panel (helper)
    nop(),                                              # 4 unused: draws nothing
    nop(),                                              # 5 unused: draws nothing
    goal_type(36, 98, 80, 16, HIGH, TL, vis=HIDDEN),    # 6 goal type; code adds 80 - width (font 1), so it ends at x 116
    nop(),                                              # 7 unused: draws nothing
    nop(),                                              # 8 unused: draws nothing
    goal_title(124, 98, 104, 44, TEXT, TL, wrap=1, vis=HIDDEN),  # 9 goal title, rows 9-17 only when goal type != 0
    sprite(60, 158, STARS, 3, vis=HIDDEN),              # 10 three stars
    sprite(60, 178, STARS, 2, vis=HIDDEN),              # 11 two stars
    sprite(60, 198, STARS, 1, vis=HIDDEN),              # 12 one star
    name(96, 150, 120, 16, 3, vis=HIDDEN),              # 13 3-star threshold itemNames[3] set by the loading screen
    name(96, 170, 120, 16, 2, vis=HIDDEN),              # 14 2-star threshold itemNames[2]
    name(96, 190, 120, 16, 1, vis=HIDDEN),              # 15 1-star threshold itemNames[1]
    nop(),                                              # 16 unused: draws nothing
    nop(),                                              # 17 unused: draws nothing
    rect(0, 300, 3, 6, ACCENT, vis=HIDDEN),             # 18 progress bar, [5] = width 0..240
    sprite(120, 250, LOADING, 0, time=-1),              # 19 loading animation sprites[61], both modes (helper)
    nop(),                                              # 20 unused: draws nothing
    nop(),                                              # 21 unused: draws nothing
    world_icon(20, 18, vis=HIDDEN),                     # 22 world icon, mode 5
]

# Layer 11: screen 3 main menu (item extras: drawSequenceFull)
LAYERS[11] = [
    background(),                                       # 0 background (helper)
    world_art(0, 112),                                  # 1 world menu art sprites[75+world] anim 2 (helper)
    listbox(4, 36, 24),                                 # 2 menu container: 4 slots (window of 4)
    rect(20, 130, 200, 28, SELBAR, vis=HIDDEN),         # 3 selected item bar
    text(20, 136, 200, 16, 0, HIGH, vis=HIDDEN),        # 4 selected item template
    rect(20, 130, 200, 28, PANEL, vis=HIDDEN),          # 5 item bar
    text(20, 136, 200, 16, 0, TEXT, vis=HIDDEN),        # 6 item template (ids 12/129 get style 34)
    cursor(26, 140),                                    # 7 cursor (shift 0: left end of the bar)
    sprite(120, 278, MARKS, M_DOWN, vis=HIDDEN),        # 8 more items below
    sprite(120, 122, MARKS, M_UP, vis=HIDDEN),          # 9 more items above
    text(20, 136, 192, 16, PERCENT, HIGH, TR, vis=HIDDEN),  # 10 completion % on item 11, selected ($0)
    text(20, 136, 192, 16, PERCENT, TEXT, TR, vis=HIDDEN),  # 11 completion % on item 11, not selected
    nop(),                                              # 12 unused: draws nothing
    sprite(126, 144, MARKS, M_NEW, time=-1, vis=HIDDEN),  # 13 "new" mark on item 12, x += text width / 2
    bottom_bar(),                                       # 14 soft-key bar (helper)
    softkeys(SK_SELECT, NONE),                          # 15 select (no back on the main menu) (helper)
]

# Layer 12: screen 6 about / credits; text scrolls in 0,56..240,286
LAYERS[12] = [
    background(),                                       # 0 background; redrawn each frame clipped to the text area
    title_bar(),                                        # 1 title bar (first frame only)
    title(1054),                                        # 2 title: "about" menu label 1054 (helper)
    rect(0, 286, 240, 34, BAR),                         # 3 soft-key bar, from the text area down (helper)
    rect(0, 56, 240, 10, with_alpha(BG, 170), blend=1),   # 4 fade at the top of the text area, every frame
    rect(0, 276, 240, 10, with_alpha(BG, 170), blend=1),  # 5 fade at the bottom of the text area, every frame
    softkeys(NONE, SK_BACK),                            # 6 back (helper)
]

# Layer 13: screen 8 garage hub
LAYERS[13] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    bottom_bar(),                                       # 2 soft-key bar (helper)
    title(11),                                          # 3 title: "garage" menu label 11 (helper)
    value(9, 124, 40, 110, 16),                         # 4 money (helper)
    bike_picture(120, 116),                             # 5 current bike (helper)
    listbox(4, 32, 26),                                 # 6 list container: 4 slots (window of 4)
    rect(20, 148, 200, 26, SELBAR, vis=HIDDEN),         # 7 selected item bar
    text(20, 153, 200, 16, 0, HIGH, vis=HIDDEN),        # 8 selected item template (ids 14-18)
    rect(20, 148, 200, 26, PANEL, vis=HIDDEN),          # 9 item bar
    text(20, 153, 200, 16, 0, TEXT, vis=HIDDEN),        # 10 item template
    sprite(120, 140, MARKS, M_UP, vis=HIDDEN),          # 11 more items above
    sprite(120, 282, MARKS, M_DOWN, vis=HIDDEN),        # 12 more items below
    value(11, 8, 40, 116, 16, TEXT, TL),                # 13 bike name 1066+bike (helper)
    softkeys(SK_SELECT, SK_BACK),                       # 14 select / back (helper)
]

# Layer 14: screen 12 rider outfit (customizeScreen)
LAYERS[14] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    bottom_bar(),                                       # 2 soft-key bar (helper)
    value(9, 124, 40, 110, 16, vis=HIDDEN),             # 3 money
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 4 soft keys, [8]/[10] patched
    title(16),                                          # 5 title: "outfit" garage label 16 (helper)
    sprite(168, 150, OUTFIT_PREVIEW, 0, vis=HIDDEN),    # 6 preview position, part 0; [5] = sprite slot
    sprite(168, 122, OUTFIT_PREVIEW, 0, vis=HIDDEN),    # 7 preview position, part 1
    sprite(168, 178, OUTFIT_PREVIEW, 0, vis=HIDDEN),    # 8 preview position, part 2
    sprite(152, 150, OUTFIT_PREVIEW, 0, vis=HIDDEN),    # 9 preview position, part 3
    sprite(184, 150, OUTFIT_PREVIEW, 0, vis=HIDDEN),    # 10 preview position, part 4
    nop(), nop(), nop(), nop(), nop(), nop(),           # 11-16 unused: draws nothing
] + [
    sprite(28, 64 + 32 * k, OUTFIT_ICONS, 0, vis=HIDDEN)              # 17-21 part labels, [7] = frame (+1 if not selected)
    for k in range(5)
] + [
    sprite(44, 74 + 32 * k, MARKS, M_LOCK, vis=HIDDEN)                # 22-26 lock when a part has unowned options
    for k in range(5)
] + [
    nop(),                                              # 27 unused: draws nothing
    sprite(112, 232, MARKS, M_RIGHT, vis=HIDDEN),       # 28 mark after the part name: x += name width - 80
    text(20, 224, 160, 16, 1079, TEXT, TL, vis=HIDDEN),  # 29 part name, [8] = 1079+part
    nop(),                                              # 30 unused: draws nothing
    rect(16, 212, 208, 18, SELBAR, blend=1, vis=HIDDEN),  # 31 pulsing option cursor, [7] = alpha 128..250, moved by row 32+option
] + [
    text(24, 213 + 18 * k, 120, 16, 56, TEXT, TL, vis=HIDDEN)        # 32-35 option names, [7] = 3/1, [8] = 56..75
    for k in range(4)
] + [
    text(130, 213 + 18 * k, 80, 16, 0, TEXT, TR, vis=HIDDEN)         # 36-39 option prices (drawTextRecord)
    for k in range(4)
] + [
    sprite(220, 221 + 18 * k, MARKS, M_LOCK, vis=HIDDEN)             # 40-43 lock on unowned options
    for k in range(4)
] + [
    sprite(8, 248, MARKS, M_LEFT, vis=HIDDEN),          # 44 left arrow while choosing an option
    sprite(232, 248, MARKS, M_RIGHT, vis=HIDDEN),       # 45 right arrow
]

# Layer 15: screen 9 bike select / buy; bikes drawn by code at (133 +- 168, 262)
LAYERS[15] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    bottom_bar(),                                       # 2 soft-key bar (helper)
    title(14),                                          # 3 title: "bike" garage label 14 (helper)
    value(9, 124, 40, 110, 16),                         # 4 money (helper)
    rect(0, 56, 240, 30, PANEL),                        # 5 strip behind the bike icons (helper)
    rect(62, 94, 116, 68, PANEL),                       # 6 panel behind the stat bars (helper)
    nop(),                                              # 7 unused: draws nothing
    nop(),                                              # 8 unused: draws nothing
] + [
    sprite(20 + 40 * k, 71, BIKE_ICONS, 0, vis=HIDDEN)                # 9-14 bike icons, [7] = state 0..3
    for k in range(6)
] + [nop() for _ in range(7)] + [                   # 15-21 unused: draws nothing
    rect(68, 100 + 16 * k, 104, 10, PANEL, vis=HIDDEN)               # 22-25 stat bars: x, y, [5] width, [6] height
    for k in range(4)
] + [
    nop(),                                              # 26 trigger: code draws the bikes
    nop(),                                              # 27 unused: draws nothing
    sprite(200, 196, MARKS, M_LOCK, vis=HIDDEN),        # 28 lock on a bike not owned
    nop(),                                              # 29 unused: draws nothing
    value(11, 0, 172, 240, 16, HIGH, TC, vis=HIDDEN),   # 30 bike name 1066+browsed bike
    softkeys(SK_SELECT, NONE, vis=HIDDEN),              # 31 soft keys, [8]/[10] patched
    nop(),                                              # 32 unused: draws nothing
    nop(),                                              # 33 unused: draws nothing
    text(0, 190, 240, 16, NUMBER, TEXT, vis=HIDDEN),    # 34 price of a bike not owned, $0 = price
]

# Layer 16: screen 5 help menu
LAYERS[16] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    bottom_bar(),                                       # 2 soft-key bar (helper)
    title(1053),                                        # 3 title: "help" menu label 1053 (helper)
    softkeys(SK_SELECT, SK_BACK),                       # 4 select / back (helper)
    rect(20, 110, 200, 80, PANEL),                      # 5 panel behind the list (helper)
    nop(),                                              # 6 unused: draws nothing
    nop(),                                              # 7 unused: draws nothing
    listbox(2, 36),                                     # 8 list container: 2 items 1060/1061
    text(20, 124, 200, 20, 0, HIGH, vis=HIDDEN),        # 9 selected item template
    text(20, 124, 200, 20, 0, TEXT, vis=HIDDEN),        # 10 item template
    cursor(106, 130),                                   # 11 cursor (shift 4)
]

# Layer 17: screen 14 level select (levelSelectScreen)
LAYERS[17] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    bottom_bar(),                                       # 2 soft-key bar (helper)
] + [
    sprite(120, 56 + 30 * k, MENU_ICONS, 19, vis=HIDDEN)              # 3-7 level slot, [7] = 20 cursor / 19
    for k in range(5)
] + [
    sprite(28, 56 + 30 * k, MENU_ICONS, 27, vis=HIDDEN)               # 8-12 level icon, [7] = 27 locked / 25, 21, 23 goal
    for k in range(5)
] + [
    sprite(212, 56 + 30 * k, MARKS, M_NEW, time=-1, vis=HIDDEN)       # 13-17 "new" mark on unplayed unlocked levels
    for k in range(5)
] + [
    sprite(180, 56 + 30 * k, STARS, 1, vis=HIDDEN)                    # 18-22 stars, [7] = star count
    for k in range(5)
] + [
    world_icon(20, 18),                                 # 23 world icon in the title bar (helper)
    sprite(150, 18, STARS, 0),                          # 24 star mark (helper)
    value(10, 160, 10, 74, 16, TEXT, TL),               # 25 star total (helper)
    rect(6, 204, 228, 86, PANEL),                       # 26 info panel (helper)
    text(6, 208, 228, 16, 80, HIGH, vis=HIDDEN),        # 27 level name, [8] = 80+level
    goal_type(112, 230, 118, 14, TEXT, TL, vis=HIDDEN),  # 28 goal type, unlocked only
    goal_title(112, 246, 118, 40, TEXT, TL, wrap=1, vis=HIDDEN),  # 29 goal title, unlocked only
    rect(27, 238, 83, 20, BAR, vis=HIDDEN),             # 30 panel behind the world ticker (31,240,75x16), unlocked only
    nop(),                                              # 31 trigger: updateTickers(), unlocked only
    sprite(120, 262, MARKS, M_LOCK, vis=HIDDEN),        # 32 lock, locked only
    nop(),                                              # 33 trigger: code draws "$0 needed" prompt at (120, 230), locked only
    nop(), nop(), nop(), nop(), nop(),                  # 34-38 unused: draws nothing
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 39 soft keys; [8] = -1 hides "select" when locked
]

# Layer 18: screen 13 world select (worldSelectScreen)
LAYERS[18] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    bottom_bar(),                                       # 2 soft-key bar (helper)
    title(18),                                          # 3 title: garage label 18 (leads here through screen 15) (helper)
] + [
    sprite(120, 200 - 32 * w, MENU_ICONS, 32, vis=HIDDEN)             # 4-8 worlds 0-4 (up = next), [7] = 30/32, selected 31/33
    for w in range(5)
] + [
    rect(75, 228, 83, 24, BAR),                         # 9 panel behind the world-name ticker (79,230,75x20)
    value(10, 160, 10, 74, 16, TEXT, TL),               # 10 star total (helper)
    nop(),                                              # 11 trigger: updateTicker(0)
    sprite(150, 18, STARS, 0),                          # 12 star mark (helper)
    nop(),                                              # 13 unused: draws nothing
    nop(),                                              # 14 unused: draws nothing
    text(0, 274, 240, 16, PERCENT, TEXT, vis=HIDDEN),   # 15 unlocked: star percentage, $0 (locked: prompt at 120,282)
    nop(),                                              # 16 unused: draws nothing
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 17 soft keys; [8] = -1 hides "select" when locked
]

# Layer 19: screen 4 options; backdrop of screen 19
LAYERS[19] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    title(1062),                                        # 2 title: "options" menu label 1062 (helper)
    bottom_bar(vis=HIDDEN),                             # 3 soft-key bar, screen 4 only
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 4 select / back, screen 4 only
    rect(16, 62, 208, 188, PANEL),                      # 5 panel behind the list (helper)
    nop(),                                              # 6 unused: draws nothing
    nop(),                                              # 7 unused: draws nothing
    listbox(5, 36),                                     # 8 list container: up to 5 items, list always starts at 0
    text(20, 72, 200, 20, 0, HIGH, vis=HIDDEN),         # 9 selected item template
    text(20, 72, 200, 20, 0, TEXT, vis=HIDDEN),         # 10 item template
    cursor(106, 78),                                    # 11 cursor (shift 4)
]

# Layer 20: screen 10 bike part upgrades
LAYERS[20] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    bottom_bar(),                                       # 2 soft-key bar (helper)
    value(9, 124, 40, 110, 16, vis=HIDDEN),             # 3 money
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 4 soft keys, [8]/[10] patched
    title(15),                                          # 5 title: "upgrades" garage label 15 (helper)
    bike_picture(64, 128),                              # 6 bike with the previewed parts
    value(11, 8, 40, 116, 16, TEXT, TL),                # 7 bike name (helper)
    rect(124, 60, 112, 68, PANEL),                      # 8 panel behind the stat bars (helper)
    nop(),                                              # 9 unused: draws nothing
    nop(),                                              # 10 unused: draws nothing
    nop(),                                              # 11 unused: draws nothing
] + [
    rect(128, 66 + 16 * k, 104, 10, PANEL, vis=HIDDEN)               # 12-15 stat bars: x, y, [5] width, [6] height
    for k in range(4)
] + [nop() for _ in range(6)] + [                   # 16-21 unused: draws nothing
    sprite(32 + 44 * k, 156, MENU_ICONS, 9, vis=HIDDEN)              # 22-26 part icons, [7] = icon (+1 if not selected)
    for k in range(5)
] + [
    sprite(44 + 44 * k, 168, MARKS, M_LOCK, vis=HIDDEN)              # 27-31 lock when a part has unowned levels
    for k in range(5)
] + [
    nop(),                                              # 32 unused: draws nothing
    sprite(132, 196, MARKS, M_RIGHT, vis=HIDDEN),       # 33 mark after the part name: x += name width - 80
    text(40, 188, 160, 16, 1072, TEXT, TL, vis=HIDDEN),  # 34 part name, [8] = 1072..1076
    nop(),                                              # 35 unused: draws nothing
    rect(24, 184, 192, 20, SELBAR, blend=1, vis=HIDDEN),  # 36 pulsing level cursor, [7] = alpha, moved by row 38+level
    sprite(90, 194, SWATCH, 0, vis=HIDDEN),             # 37 part 1 colour swatch: [6] palette 1..24, [7] state 0-2, moved by row 38+level
] + [
    text(32, 186 + 20 * k, 110, 16, 32, TEXT, TL, vis=HIDDEN)        # 38-41 level names, [7] = 3/1, [8] = 32..51
    for k in range(4)
] + [
    text(120, 186 + 20 * k, 76, 16, 0, TEXT, TR, vis=HIDDEN)         # 42-45 level prices (drawTextRecord)
    for k in range(4)
] + [
    sprite(206, 194 + 20 * k, MARKS, M_LOCK, vis=HIDDEN)             # 46-49 lock on unowned levels
    for k in range(4)
] + [
    sprite(120, 178, MARKS, M_UP, vis=HIDDEN),          # 50 up arrow while choosing a level
    sprite(120, 270, MARKS, M_DOWN, vis=HIDDEN),        # 51 down arrow
] + [nop() for _ in range(11)]                      # 52-62 spare, draw nothing

# Layer 21: screen 2 title "press a key": every row drawn by the helper
LAYERS[21] = [
    gradient(0, 0, 240, 320, True, 8, (255, 40, 60, 120), (255, 8, 12, 32)),  # 0 background gradient (helper)
    world_art(0, 200),                                  # 1 world menu art sprites[75+world] anim 2 (helper)
    blink(0, 262, 240, 16, CONTINUE),                   # 2 blinking "press a key" prompt (helper)
]

# Layer 22: screens 17 how to play / 23 in-game help (handleScreen17): text 1084 scrolls
# in a 230x200 box at row 4's y
LAYERS[22] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    title(1060),                                        # 2 title: "how to play" help label 1060 (helper)
    rect(0, 46, 240, 212, PANEL),                       # 3 panel behind the text (helper)
    [0, 0, 0, 52, HIDDEN],                              # 4 trigger: drawScrollingText(5, y = [3] = 52, 230, 200)
    sprite(226, 48, MARKS, M_UP, vis=HIDDEN),           # 5 more text above, canScrollUp
    sprite(226, 254, MARKS, M_DOWN, vis=HIDDEN),        # 6 more text below, canScrollDown
    bottom_bar(),                                       # 7 soft-key bar (helper)
    softkeys(NONE, SK_BACK),                            # 8 back (helper)
]

# Layer 24: screen 21 in-game options over the pause backdrop (handleScreen21); list of 4
# items {1047, 1049, 1055, 1058}
LAYERS[24] = [
    dim(),                                              # 0 dim the backdrop (helper)
    rect(20, 60, 200, 176, with_alpha(PANEL, 210), blend=1),  # 1 panel behind the list (helper)
    title_bar(),                                        # 2 title bar (helper)
    title(1062),                                        # 3 title: "options" label 1062 (helper)
    bottom_bar(),                                       # 4 soft-key bar (helper)
    softkeys(SK_SELECT, SK_BACK),                       # 5 select / back (helper)
    nop(),                                              # 6 unused: draws nothing
    nop(),                                              # 7 unused: draws nothing
    listbox(4, 36),                                     # 8 list container, 4 items from 0 (drawSequence)
    text(20, 80, 200, 20, 0, HIGH, vis=HIDDEN),         # 9 selected item template
    text(20, 80, 200, 20, 0, TEXT, vis=HIDDEN),         # 10 item template
    cursor(106, 86),                                    # 11 cursor (shift 4)
]

# Layer 26: no screen uses it

# Layer 23: screen 16 control scheme
LAYERS[23] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    bottom_bar(),                                       # 2 soft-key bar (helper)
    title(1058),                                        # 3 title: "controls" option label 1058 (helper)
    softkeys(SK_SELECT, SK_BACK),                       # 4 key 18 saves / back (helper)
    rect(16, 62, 208, 40, PANEL),                       # 5 panel behind the choice (helper)
    sprite(24, 82, MARKS, M_LEFT),                      # 6 left arrow (left/right change the choice) (helper)
    sprite(216, 82, MARKS, M_RIGHT),                    # 7 right arrow (helper)
    rect(0, 116, 240, 132, PANEL),                      # 8 panel behind the description (text at 5,122..242) (helper)
    nop(),                                              # 9 unused: draws nothing
    text(32, 74, 176, 16, 1098, HIGH, vis=HIDDEN),      # 10 choice name, [8] = 1098 + 2*choice
    nop(),                                              # 11 trigger: description text box 1099+2*choice
    sprite(226, 126, MARKS, M_UP, vis=HIDDEN),          # 12 more text above
    sprite(226, 238, MARKS, M_DOWN, vis=HIDDEN),        # 13 more text below
]

# Layer 25: screen 15 "play the tutorial first?" dialog
LAYERS[25] = dialog_layer(31)   # title 31: openConfirm(3, 31, 1026)

# Layer 27: screen 18 "exit game?" over the main menu
LAYERS[27] = [
    dim(),                                              # 0 dim the main menu backdrop (helper)
    rect(20, 100, 200, 124, PANEL),                     # 1 dialog box (helper)
    rect(20, 100, 200, 3, ACCENT),                      # 2 box top edge (helper)
    text(28, 112, 184, 40, 1059, wrap=1),               # 3 question 1059 (openConfirm(1, 1059))
    listbox(2, 28),                                     # 4 Yes/No container
    text(20, 160, 200, 20, 0, HIGH, vis=HIDDEN),        # 5 selected option template
    text(20, 160, 200, 20, 0, TEXT, vis=HIDDEN),        # 6 option template
    cursor(106, 166),                                   # 7 cursor (shift 4)
    softkeys(SK_SELECT, NONE),                          # 8 FIRE / left soft key confirms
]

# Layer 28: screen 19 "reset progress?" over the options
LAYERS[28] = [
    rect(20, 100, 200, 124, PANEL),                     # 0 dialog box (row 1 is the list, so no room for a dim row) (helper)
    listbox(2, 28),                                     # 1 Yes/No container
    text(20, 168, 200, 20, 0, HIGH, vis=HIDDEN),        # 2 selected option template
    text(20, 168, 200, 20, 0, TEXT, vis=HIDDEN),        # 3 option template
    cursor(106, 174),                                   # 4 cursor (shift 4)
    text(28, 108, 184, 52, 127, wrap=1),                # 5 question 127 (openConfirm(2, 127))
    rect(20, 100, 200, 3, ACCENT),                      # 6 box top edge (helper)
    softkeys(SK_SELECT, NONE),                          # 7 FIRE / left soft key confirms
]

# Layer 29: message box of screens 9, 10, 12 (updateAnimation)
LAYERS[29] = [
    dim(292),                                           # 0 dim the screen above the soft-key bar while the box shows (helper)
    rect(20, 110, 200, 100, PANEL, vis=HIDDEN),         # 1 box; grows from its centre through [3] y and [6] height
    nop(),                                              # 2 unused: draws nothing
    nop(),                                              # 3 unused: draws nothing
    nop(),                                              # 4 unused: draws nothing
    rect(20, 110, 200, 3, ACCENT, vis=HIDDEN),          # 5 top edge, y + shift
    sprite(32, 122, MARKS, M_NEW, time=-1, vis=HIDDEN),  # 6 top-left mark, y + shift
    rect(20, 207, 200, 3, ACCENT, vis=HIDDEN),          # 7 bottom edge, y - shift
    rect(24, 203, 192, 1, LINE, vis=HIDDEN),            # 8 bottom inner line, y - shift
    text(28, 120, 184, 84, 0, TEXT, wrap=1, vis=HIDDEN),  # 9 message text (27-30), drawTextRecord once open
]

# Layer 30: screen 11 award list, 3 entries visible (handleKey)
LAYERS[30] = [
    background(),                                       # 0 background (helper)
    title_bar(),                                        # 1 title bar (helper)
    title(17),                                          # 2 title: "awards" garage label 17 (helper)
] + [
    rect(8, 56 + 66 * k, 224, 60, with_alpha(SELBAR, 110), blend=1, vis=HIDDEN)  # 3-5 entry background, [7] = 192 when selected
    for k in range(3)
] + [
    rect(8, 53 + 66 * k, 224, 2, LINE, vis=HIDDEN)                    # 6-9 separators, row 6 above the window
    for k in range(4)
] + [
    sprite(36, 86 + 66 * k, MENU_ICONS, 36, vis=HIDDEN)               # 10-12 award icon, [7] = 36..39
    for k in range(3)
] + [
    text(68, 64 + 66 * k, 160, 48, 0, TEXT, TL, wrap=1, vis=HIDDEN)   # 13-15 award name 1102+2*award (drawTextRecord)
    for k in range(3)
] + [
    sprite(120, 46, MARKS, M_UP, vis=HIDDEN),           # 16 more awards (above), when more than 3
    sprite(120, 262, MARKS, M_DOWN, vis=HIDDEN),        # 17 more awards (below), when more than 3
    bottom_bar(vis=HIDDEN),                             # 18 soft-key bar, always
    softkeys(SK_SELECT, SK_BACK, vis=HIDDEN),           # 19 soft keys, [8]/[10] = 1024/1025 or 8/9
]

# Layer 31: screen 25 in-game confirm over the pause backdrop (handleScreen25); row 1 gets the
# question id the pause menu chose (1059, 2131-2135)
LAYERS[31] = [
    rect(20, 100, 200, 124, PANEL),                     # 0 dialog box (row 1 is the question, so the box comes first) (helper)
    text(28, 112, 184, 40, 1059, wrap=1, vis=HIDDEN),   # 1 question, [8] = confirmTextId
    rect(20, 100, 200, 3, ACCENT),                      # 2 box top edge (helper)
    nop(),                                              # 3 unused: draws nothing
    listbox(2, 28),                                     # 4 Yes/No container (drawSequence)
    text(20, 160, 200, 20, 0, HIGH, vis=HIDDEN),        # 5 selected option template
    text(20, 160, 200, 20, 0, TEXT, vis=HIDDEN),        # 6 option template
    cursor(106, 166),                                   # 7 cursor (shift 4)
    softkeys(SK_SELECT, NONE),                          # 8 FIRE / left soft key confirms
]

# Layer 32: no screen uses it

assert len(LAYERS) == 33
