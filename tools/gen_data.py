#!/usr/bin/env python3
"""Writes the plainest working data set into src/main/resources/.

ResInfo.bin and ConditionExpr.bin are big-endian; everything inside a pack is little-endian.
Packs: /1 trig, blank, palette, cut-scene scripts; /2 strings; /3 sprite art; /4 layouts; /5 sounds;
/6 the shared level map, /7 and /8 the maps of levels 1-3 and 1-4; /45 the 26 level files.
/0 is the raw string file (empty).
Run: python3 tools/gen_data.py
"""
import math
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
sys.path.insert(0, HERE)
try:
    from layouts import LAYERS
except ImportError:
    LAYERS = None


def u16(v):
    return struct.pack('<H', v)


# ---------------------------------------------------------------- conditions

ALWAYS = b'\x02' + struct.pack('>i', 1)
NEVER = b'\x02' + struct.pack('>i', 0)


def push(v):
    return b'\x02' + struct.pack('>i', v)


def mode(k):
    return b'\x04' + struct.pack('>i', k)


IN_LEVEL = mode(0) + push(5) + b'\x0e'                       # screenMode[0] == 5


def level_is(n):                                            # level loading and level == n
    return IN_LEVEL + mode(1) + push(n) + b'\x0e' + b'\x0a'


def world_is(w):                                            # level loading and level / 5 == w
    return IN_LEVEL + mode(1) + push(5) + b'\x1a' + push(w) + b'\x0e' + b'\x0a'


C_ALWAYS, C_NEVER, C_LEVEL0, C_WORLD0 = 0, 1, 4, 30
CONDS = [ALWAYS, NEVER, NEVER, IN_LEVEL] + [level_is(n) for n in range(26)] \
    + [world_is(w) for w in range(5)] + [NEVER] * 16
assert len(CONDS) == 51

# ---------------------------------------------------------------- strings
# Kind-4 blocks 0..2 hold ids 0-1023, 1024-2047, 2048-3071. Ids missing here read "Text <id>".

STRINGS = """
0     OK
4     Buy
8     Next level
9     Garage
10    Continue
11    Garage
12    Extras
13    Exit
14    Bikes
15    Upgrades
16    Rider
17    Awards
18    Race
27    Not enough money
28    Buy this bike for $0?
29    Buy this upgrade for $0?
30    Buy this outfit for $0?
31    Play the tutorial first?
32    Body: stock
33    Body: level 1
34    Body: level 2
35    Body: level 3
36    Wheels: stock
37    Wheels: level 1
38    Wheels: level 2
39    Wheels: level 3
40    Trim: none
41    Trim: style 1
42    Trim: style 2
43    Trim: style 3
44    Colour 1
45    Colour 2
46    Colour 3
47    Colour 4
48    Part 5: stock
49    Part 5: level 1
50    Part 5: level 2
51    Part 5: level 3
56    Outfit 1, style 1
57    Outfit 1, style 2
58    Outfit 1, style 3
59    Outfit 1, style 4
60    Outfit 2, style 1
61    Outfit 2, style 2
62    Outfit 2, style 3
63    Outfit 2, style 4
64    Outfit 3, style 1
65    Outfit 3, style 2
66    Outfit 3, style 3
67    Outfit 3, style 4
68    Outfit 4, style 1
69    Outfit 4, style 2
70    Outfit 4, style 3
71    Outfit 4, style 4
72    Outfit 5, style 1
73    Outfit 5, style 2
74    Outfit 5, style 3
75    Outfit 5, style 4
77    Need $0
78    to unlock
80    Level 1-1
81    Level 1-2
82    Level 1-3
83    Level 1-4
84    Level 1-5
85    Level 2-1
86    Level 2-2
87    Level 2-3
88    Level 2-4
89    Level 2-5
90    Level 3-1
91    Level 3-2
92    Level 3-3
93    Level 3-4
94    Level 3-5
95    Level 4-1
96    Level 4-2
97    Level 4-3
98    Level 4-4
99    Level 4-5
100   Level 5-1
101   Level 5-2
102   Level 5-3
103   Level 5-4
104   Level 5-5
105   Tutorial
124   $0 new levels
125   Version $0
126   Enable sound?
127   Reset all progress?
129   Bonus
1024  Select
1025  Back
1026  Yes
1027  No
1028  Learn to ride
1029  Finish as fast as you can
1030  Finish before the time runs out
1031  Score points and finish
1033  Extras
1035  Press fire
1036  Tutorial
1037  World 1
1038  World 2
1039  World 3
1040  World 4
1041  World 5
1042  Practice
1043  Time trial
1044  Time limit
1045  Score
1047  Sound: on
1048  Sound: off
1049  Music: on
1050  Music: off
1053  Help
1054  About
1055  Vibration: on
1056  Vibration: off
1057  Reset progress
1058  Controls
1059  Exit game?
1060  How to play
1061  Tutorial
1062  Options
1063  Exit game
1064  You win!
1065  You lose
1066  Bike 1
1067  Bike 2
1068  Bike 3
1069  Bike 4
1070  Bike 5
1071  Bike 6
1072  Body
1073  Wheels
1074  Trim
1075  Colour
1076  Part 5
1078  $0 pts
1084  Ride to the finish line. Up: throttle. Down: brake. Left and Right: lean. Fire: nitro, when the heat gauge is full enough. 0 in the air: a trick. Left soft key: pause.
1079  Outfit 1
1080  Outfit 2
1081  Outfit 3
1082  Outfit 4
1083  Outfit 5
1085  Hint 1085
1086  Hint 1086
1087  Hint 1087
1088  Hint 1088
1089  Hint 1089
1090  Hint 1090
1091  Hint 1091
1092  Hint 1092
1093  Hint 1093
1094  Hint 1094
1095  Hint 1095
1096  Hint 1096
1097  Hint 1097
1098  Controls A
1099  Up: throttle. Down: brake. Left/Right: lean.
1100  Controls B
1101  Right: throttle. Left: brake. Up/Down: lean.
1102  No restarts
1103  Win a race without restarting
1104  100 restarts
1105  Restart more than 100 times
1106  Special pickups
1107  Take every special pickup in a level
1108  All special pickups
1109  Take every special pickup in every level
1110  World 1 stars
1111  Get all 15 stars in World 1
1112  World 2 stars
1113  Get all 15 stars in World 2
1114  World 3 stars
1115  Get all 15 stars in World 3
1116  World 4 stars
1117  Get all 15 stars in World 4
1118  World 5 stars
1119  Get all 15 stars in World 5
1120  Award 10
1121  Award 10
1122  Award 11
1123  Award 11
1124  All upgrades
1125  Buy every bike upgrade
1126  All outfits
1127  Buy every outfit
1128  All awards
1129  Win every other award
1131  $0
1132  +$0
1133  -$0
1134  $0%
2049  Hint 2049
2050  Hint 2050
2059  Try again!
2060  So close!
2061  Keep practising!
2062  Don't give up!
2063  Better luck next time!
2068  You crashed!
2069  Time up!
2070  Failed!
2071  Resume
2072  Retry from checkpoint
2073  Restart level
2074  Quit to garage
2075  Quit tutorial
2076  Main menu
2077  Goal
2097  Checkpoint!
2100  World 1 unlocked!
2101  World 2 unlocked!
2102  World 3 unlocked!
2103  World 4 unlocked!
2104  World 5 unlocked!
2105  Level 1-1 complete!
2106  Level 1-2 complete!
2107  Level 1-3 complete!
2108  Level 1-4 complete!
2109  Level 1-5 complete!
2110  Level 2-1 complete!
2111  Level 2-2 complete!
2112  Level 2-3 complete!
2113  Level 2-4 complete!
2114  Level 2-5 complete!
2115  Level 3-1 complete!
2116  Level 3-2 complete!
2117  Level 3-3 complete!
2118  Level 3-4 complete!
2119  Level 3-5 complete!
2120  Level 4-1 complete!
2121  Level 4-2 complete!
2122  Level 4-3 complete!
2123  Level 4-4 complete!
2124  Level 4-5 complete!
2125  Level 5-1 complete!
2126  Level 5-2 complete!
2127  Level 5-3 complete!
2128  Level 5-4 complete!
2129  Level 5-5 complete!
2130  Well done!
2131  Restart level?
2132  Quit to garage?
2133  Go to main menu?
2134  Quit tutorial?
2135  Retry from checkpoint?
2136  Hint 2136
2137  Hint 2137
2138  Hint 2138
2139  Hint 2139
2141  Text 2141
2142  A pit lies ahead: cross it at full speed.
"""
TEXT = {int(line[:6]): line[6:].strip() for line in STRINGS.strip().splitlines()}


def layout_text_ids():
    """String ids named by the layout rows: types 5/19 at r[8], type 7 at r[8], r[10], r[12]."""
    ids = set()
    for layer in LAYERS or []:
        for row in layer:
            cols = (8,) if row[0] in (5, 19) else (8, 10, 12) if row[0] == 7 else ()
            ids.update(row[c] for c in cols if c < len(row) and row[c] >= 0)
    return ids


def string_block(b):
    ids = [i for i in list(TEXT) + list(layout_text_ids()) if i >> 10 == b]
    texts = [TEXT.get((b << 10) + i, 'Text %d' % ((b << 10) + i)).encode('utf-8')
             for i in range(max(ids) - (b << 10) + 1)]
    ends, pos = b'', 0
    for t in texts:
        pos += len(t)
        ends += struct.pack('<i', pos)
    return bytes([b]) + struct.pack('<i', len(texts)) + ends + b''.join(texts)


# ---------------------------------------------------------------- sprite art


def sprite(mods, frames, anims, pals, flags=0, tail=b''):
    """mods [(w, h, pixels)], frames [[(module, x, y, flags)]], anims [[(frame, dur, dx, dy, flags)]],
    pals [[ARGB4444, ...]] (index 0 transparent)."""
    b = bytearray([1, flags]) + u16(len(pals)) + u16(len(pals[0]))
    for pal in pals:
        b += b''.join(u16(c) for c in pal)
    b += u16(len(mods)) + b''.join(bytes([w, h]) for w, h, _ in mods) + b''.join(p for _, _, p in mods)
    b += u16(len(frames))
    for f in frames:
        b += bytes([len(f)]) + b''.join(struct.pack('<HhhB', *c) for c in f)
    b += u16(len(anims))
    for a in anims:
        b += bytes([len(a)]) + b''.join(struct.pack('<HBbbB', *s) for s in a)
    b += tail
    return bytes(b) + bytes(max(0, 17 - len(b)))


def block(w, h, colours, nframes=1, nanims=1, steps=1, ox=None, oy=None):
    """A flat w x h block (one palette per colour), origin at its centre unless ox, oy are given.
    Big blocks are tiled with one 40 x 40 module. Every frame shows the block; step k of every
    anim shows frame k % nframes for 1 tick."""
    mw, mh = (w, h) if w * h <= 4096 else (40, 40)
    ox = -(w // 2) if ox is None else ox
    oy = -(h // 2) if oy is None else oy
    cells = [(0, ox + min(x, w - mw), oy + min(y, h - mh), 0)
             for y in range(0, h, mh) for x in range(0, w, mw)]
    anims = [[(k % nframes, 1, 0, 0, 0) for k in range(steps)] for _ in range(nanims)]
    return sprite([(mw, mh, b'\x01' * (mw * mh))], [cells] * nframes, anims,
                  [[0, c] for c in colours])


def rider():
    """504 modules of 6 x 6 (14 images x 9 angles + outfit sets); 11 lean frames of 4 parts
    (images 0-3 at angle 0); 33 anims of 11 steps (anim 20 = lean)."""
    mods = [(6, 6, b'\x01' * 36)] * 504
    frames = [[(0, k - 8, -30, 0), (9, (k - 5) // 2 - 3, -24, 0), (18, -3, -18, 0), (27, -3, -12, 0)]
              for k in range(11)]
    anims = [[(k, 1, 0, 0, 0) for k in range(11)] for _ in range(33)]
    return sprite(mods, frames, anims, [[0, c] for c in (0xFE22, 0xF25E, 0xF2B3, 0xFDD2)])


def font(line_h, space_w, line_sp):
    """System-font glyphs (flags 3): no glyph table, just the metrics."""
    tail = u16(0) + struct.pack('<BbBb', line_h, 0, space_w, line_sp)
    return sprite([(1, 1, b'\x01')], [[]], [[(0, 1, 0, 0, 0)]], [[0, 0xFFFF]], 3, tail)


BIKE_COLOURS = (0xFD22, 0xF25D, 0xF2B3, 0xFDD2)
SKY = (0xF8CF, 0xFFDA, 0xFCEF, 0xF9BD, 0xF546)              # by world
GROUND = (0xF4A3, 0xFC94, 0xFEEF, 0xF864, 0xF555)           # by world
ART = {                                   # pack /3 block name -> sprite block
    'font0': font(12, 4, 1),
    'font1': font(14, 5, 2),
    'generic': block(16, 16, [0xF999], 40, 40, 2),
    'rider': rider(),
    'gate': block(8, 64, [0xFFFF], 3, 8, 1, 0, 0),          # pole hanging from the gate's x, y
    'effect': block(12, 12, [0xFFE4], 4, 8, 4),
    'arrow': block(8, 8, [0xFF44], 40, 1, 1),
    'star': block(16, 16, [0xFFE2], 2, 2, 1),
    'bikepic': block(64, 32, [0xFD22], 20, 1, 1),
    'logo': block(120, 60, [0xFFFF], 1, 1, 1),
    'host': block(48, 64, [0xFCA8], 1, 3, 4, 8, -64),       # stands on the point it is drawn at
    'countdown': block(40, 40, [0xFFFF], 4, 4, 1),
    'icon': block(32, 32, [0xFFC4], 4, 4, 1),
    'gauge': block(10, 10, BIKE_COLOURS, 36, 2, 36),
    'wheel': block(18, 18, (0xF333, 0xF444, 0xF222, 0xF555), 36, 2, 36),
    'body': block(40, 12, BIKE_COLOURS, 36, 2, 36),
    'trim': block(16, 6, BIKE_COLOURS, 36, 2, 36),
    'tiles': block(20, 20, [0xF888], 256, 1, 1, 0, 0),      # one 20 x 20 frame per tile id
    'pickup': block(12, 12, [0xFFE2], 40, 40, 2),
    'hazard': block(16, 16, [0xFE33], 40, 40, 2),
    'platform': block(16, 8, [0xFA63], 40, 40, 2),
}
for _w in range(5):
    ART['sky%d' % _w] = block(240, 320, [SKY[_w]], 1, 1, 1, 0, 0)
    ART['tiles%d' % _w] = block(20, 20, [GROUND[_w]], 256, 1, 1, 0, 0)
ART_NAMES = list(ART)

SLOT_ART = {3: 'rider', 9: 'arrow', 14: 'effect', 15: 'effect', 16: 'effect', 37: 'effect',
            20: 'gate', 63: 'star', 74: 'logo', 80: 'countdown'}
SLOT_ART.update({s: 'bikepic' for s in range(67, 73)})
SLOT_ART.update({s: 'host' for s in range(75, 80)})
SLOT_ART.update({s: 'icon' for s in range(81, 86)})
SLOT_ART.update({s: 'sky%d' % w for w, s in enumerate((89, 87, 91, 88, 90))})  # backgroundIds
SLOT_ART.update({s: 'gauge' for s in range(92, 98)})
SLOT_ART.update({s: 'wheel' for s in range(98, 108)})
SLOT_ART.update({s: 'body' for s in range(108, 112)})
SLOT_ART.update({s: 'trim' for s in range(112, 130)})
SLOT_ART.update({1: 'pickup', 2: 'pickup', 4: 'hazard', 5: 'platform', 7: 'platform', 48: 'platform'})
TILESET_ART = {w_slot: 'tiles%d' % w for w, w_slot in enumerate((4, 2, 6, 3, 5))}  # heroIds
GATE_SLOT = 20

# ---------------------------------------------------------------- levels

TILE = 20
MAP_W, MAP_H, GROUND_ROW = 64, 16, 14            # ground = rows 14-15, surface at y = 280
GOALS = (1, 2, 3, 1, 2)                          # goal type by position in the world
STARS = {1: (60, 90, 120), 2: (60, 90, 120), 3: (200, 100, 0)}   # 3/2/1-star limits
PHYSICS = (400, 958, 150, 150)                   # gravity, engine, lean, max speed (GameConfig)


def rec(tag, ident, x, y, body=b''):
    return struct.pack('<Bhhh', tag, ident, x, y) + body


BODY = {201: 'bhhhhbh', 202: 'BhhhhBh', 203: 'BhhhhB', 204: 'BhhhhBhh', 205: 'BBBhhhhhhh',
        230: 'BBB', 233: 'BBBBBhhBhhhh', 235: 'BBhhhhhh', 236: 'h', 237: 'BBhhhh', 238: 'BBB',
        239: 'BBhhhh', 240: 'BBBhhhhhhBB', 241: 'BBBh'}   # field order as parseScript reads them


def actor(tag, ident, x, y, *fields):
    return rec(tag, ident, x, y, struct.pack('<' + BODY[tag], *fields))


def trigger(ident, x, y, w, h, target, mode, commands=(), enabled=1):
    """Tag 234: w, h, target id, enabled, mode, repeats, command count, then the commands."""
    return rec(234, ident, x, y, struct.pack('<hhhBBBB', w, h, target, enabled, mode, 0, len(commands))
               + b''.join(commands))


FLOOR = GROUND_ROW * TILE                        # the ground's surface
# Levels off the shared map: checkpoint x, finish x, map width in tiles, pit columns, map pack.
COURSES = {2: (700, 2850, 150, (), 7), 3: (400, 1100, 64, (45, 48), 8)}
SCRIPTS = {3: 1}                                 # intro cut-scene id by level


def level_file(n):
    goal = 0 if n == 25 else GOALS[n % 5]
    s3, s2, s1 = STARS.get(goal, (60, 90, 120))
    limit = s1 + 10 if goal == 2 else 0          # time limit (type 2); pass score 0 (type 3)
    unlock = 0 if n >= 25 or n < 5 else 10 * (n // 5) + 2 * (n % 5)
    grav, engine, lean, speed = PHYSICS
    header = struct.pack('<21h', goal, s3, s2, s1, limit, 0, 0, unlock, 0, grav, engine, lean,
                         0, 0, speed, 0, SCRIPTS.get(n, -1), 0, 0, 0, 0)
    checkpoint, finish = COURSES.get(n, (600, 1100))[:2]
    return (rec(228, 1, 0, 0, header)
            + gate(2, 60, 1)                     # start
            + gate(3, checkpoint, 0)
            + rec(232, 4, 80, FLOOR - 10)        # the bike
            + rec(209, 5, finish, 180, struct.pack('<hh', 100, 40))  # finish: height, width
            + EXTRAS.get(n, b''))


def gate(ident, x, start):                       # sprite, h, w, dx, dy, anim, start flag
    # a restart puts the bike 64 px below the gate
    return rec(207, ident, x, FLOOR - 64, struct.pack('<BhhhhBB', GATE_SLOT, 64, 20, 0, 0, 0, start))


def pad(ident, x):
    """Launch pad (sprite 7): its surface lies 30 px above y, on the ground; it throws the bike up
    and to the right (300 degrees, power 100, speed limit 100)."""
    return actor(205, ident, x, FLOOR + 30, 7, 0, 1, -40, -10, 80, 20, 300, 100, 100)


def op(code, fmt='', *args):                     # a trigger command or script event
    return struct.pack('<B' + fmt, code, *args)


EXTRAS = {
    # 1-2: pickups, a heat refill, a launch pad for a jump and a trick, a special pickup in the air.
    1: actor(230, 10, 150, FLOOR - 40, 0, 8, 0)                     # decoration
    + actor(203, 11, 200, FLOOR - 10, 1, 0, 0, 0, 0, 0)            # pickups
    + actor(203, 12, 260, FLOOR - 10, 1, 0, 0, 0, 0, 0)
    + actor(204, 13, 330, FLOOR - 10, 2, 0, 0, 0, 0, 0, 0, 0)       # heat refill
    + pad(14, 420)
    + actor(203, 15, 470, FLOOR - 100, 1, 0, 0, 0, 0, 3),            # special pickup
    # 1-3: hazards and objects on a long map.
    2: actor(237, 10, 300, FLOOR - 15, 6, 0, -10, -15, 20, 30)      # breakable box
    + actor(241, 11, 400, FLOOR + 5, 48, 0, 0, 200)                 # conveyor, pushing right
    + actor(240, 12, 850, FLOOR, 4, 0, 0, -20, -20, 40, 20, 2, 2, 0, 0)  # spikes, 2 s in, 2 s out
    + pad(13, 1000)
    + actor(201, 14, 1080, FLOOR - 10, 4, 0, 0, 0, 0, 0, 0)         # mine, under the jump
    + actor(239, 15, 1200, FLOOR + 5, 5, 0, -50, -10, 100, 20)      # crumbling ledge
    + gate(16, 1400, 0)
    + trigger(17, 1500, FLOOR - 100, 40, 100, 19, 0, [op(118, 'H', 18)])  # drops the rock, arms the bomb
    + actor(238, 18, 1750, 100, 4, 0, 2)                            # falling rock
    + actor(202, 19, 1900, FLOOR - 10, 4, 16, 16, -8, -8, 0, 1)     # bomb, 1 s fuse once armed
    + actor(233, 20, 2050, FLOOR + 15, 5, 0, 0, 1, 0, 120, 0, 2, 0, 0, 0, 0)  # bar, falls once ridden
    + trigger(21, 2300, FLOOR - 100, 40, 100, 22, 0)                # starts the mover
    + actor(235, 22, 2340, FLOOR + 30, 5, 0, -40, -10, 80, 20, 0, 23)  # mover, to marker 23
    + actor(236, 23, 2640, FLOOR + 30, 0),
    # 1-4: an intro cut-scene, and a pit whose floor fails the ride.
    3: trigger(10, 900, FLOOR + 8, 80, 20, -1, 0, [op(130)]),
}

CUT_SCENE = [                                    # script 1: camera keyframes (tick, ops)
    (0, [op(11, 'hh', 0, 0)]),
    (30, [op(12, 'hh', 940, 160)]),              # the pit
    (31, [op(105, 'H', 2142)]),                  # hint box, closed with fire
    (60, [op(12, 'hh', 1120, 160)]),             # the finish
    (90, [op(11, 'hh', 0, 0), op(125)]),         # back to the bike; the countdown follows
]


def script_blob():
    """One script with one camera section."""
    frames = b''.join(struct.pack('<hb', t, len(ops)) + b''.join(ops) for t, ops in CUT_SCENE)
    return struct.pack('<bHbxx', 1, SCRIPTS[3], 1) + struct.pack('<Bxh', 1, len(CUT_SCENE)) + frames


def tile_map(width=MAP_W, pit=()):
    """Ground on rows 14-15; a pit empties row 14 over its columns (first, last)."""
    rows = [[24 if r >= GROUND_ROW else 255] * width for r in range(MAP_H)]
    if pit:
        rows[GROUND_ROW][pit[0]:pit[1] + 1] = [255] * (pit[1] + 1 - pit[0])
    tiles = u16(width) + u16(MAP_H) + bytes(t for row in rows for t in row)
    return [tiles, bytes(width * MAP_H)] * 2    # layer 1 (visible) = layer 3 (collision)


# ---------------------------------------------------------------- other payloads


def layout_block(rows):
    out = b''
    for r in rows:
        n = len(r) - 4                               # row = type, 0, x, y, then n shorts
        assert n <= 13, 'bad layout row %r' % (r,)
        out += struct.pack('<4h', *r[:4]) + struct.pack('<b', n) + struct.pack('<%dh' % n, *r[4:])
    return out


def wav(samples=800):
    """Silent RIFF PCM, 8 kHz, 8-bit, mono."""
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + samples) + b'WAVE' + b'fmt ' + struct.pack('<I', 16)
            + fmt + b'data' + struct.pack('<I', samples) + b'\x80' * samples)


TRIG = b'\x12\x41' + b''.join(struct.pack('<h', round(256 * math.cos(2 * math.pi * i / 256)))
                              for i in range(65))
TEXT_COLOURS = (0xFFFF, 0xFEEE, 0xFFE2, 0xFF44, 0xF4E4, 0xF48F, 0xF888, 0xFFA2,
                0xF4EE, 0xFE4E, 0xFCCC, 0xF444, 0xFFC8, 0xF822, 0xF282, 0xF228)
PALETTE = b'\x11\x10' + b''.join(u16(c) for c in TEXT_COLOURS)


def pack(payloads):
    """u16 count (= entries + 1), count x u32 absolute offsets, entries = header byte 0 + payload."""
    count = len(payloads) + 1
    offs, pos = [], 2 + 4 * count
    for p in payloads:
        offs.append(pos)
        pos += 1 + len(p)
    offs.append(pos)
    return u16(count) + b''.join(struct.pack('<I', o) for o in offs) \
        + b''.join(b'\x00' + p for p in payloads)


# ---------------------------------------------------------------- ResInfo

SOUND_IDS = [0] + list(range(6, 35))            # 1-5 are the world music records 48-52


def records():
    r = [None] * 418

    def put(i, kind, slot, cond, arg, pk, blk):
        assert r[i] is None
        r[i] = (kind, slot, cond, arg, pk, blk)

    put(0, 16, 0, C_ALWAYS, 0, 45, 0)             # level table (always /45 blocks 0-25)
    put(1, 5, 0, C_ALWAYS, 0, 1, 0)               # trig table (/1 blocks 0, 1)
    put(2, 12, 0, C_ALWAYS, 0, 1, 3)              # cut-scene scripts
    put(3, 22, 0, C_NEVER, 0, 1, 0)               # save record, loaded by the loading screen
    for b in range(3):
        put(4 + b, 4, b, C_ALWAYS, 0, 2, b)       # string blocks
    put(7, 18, 0, C_ALWAYS, 0, 1, 2)              # text palette
    put(8, 23, 0, C_ALWAYS, 0, 1, 0)              # /0 + sound channels
    put(9, 2, 0, C_ALWAYS, 1, 3, ART_NAMES.index('font0'))
    put(12, 2, 1, C_ALWAYS, 1, 3, ART_NAMES.index('font1'))
    put(11, 2, 2, C_ALWAYS, 1, 3, ART_NAMES.index('font1'))   # shares slot 1
    for s in range(33):
        put(14 + s, 3, s, C_ALWAYS, 0, 4, s)      # layouts
    for w in range(5):
        put(48 + w, 21, w + 1, C_WORLD0 + w, -1, 5, w + 1)     # world music 1-5, looped
    for s in range(130):                          # sprites; arg 1 = mode 1, every palette
        put(82 + s, 1, s, C_ALWAYS, 1, 3, ART_NAMES.index(SLOT_ART.get(s, 'generic')))
    for s in range(8):
        put(212 + s, 17, s, C_ALWAYS, 1, 3, ART_NAMES.index(TILESET_ART.get(s, 'tiles')))
    for n in range(26):
        put(220 + n, 8, n, C_LEVEL0 + n, 0, COURSES[n][4] if n in COURSES else 6, 0)  # tile maps
        put(246 + n, 6, n, C_LEVEL0 + n, 0, 45, n)   # level actors
    for i, sid in enumerate(SOUND_IDS):
        put(272 + i, 21, sid, C_ALWAYS, -1 if sid == 0 else 1, 5, sid)  # 0-34; arg = loops
    filler = 0
    for i in range(418):
        if r[i] is None:
            put(i, 0, filler, C_NEVER, 0, 1, 0)
            filler += 1
    return r


def main():
    os.makedirs(OUT, exist_ok=True)
    for i in sorted(layout_text_ids()):
        if i >> 10 > 2:
            print('warning: layout text id %d is past string block 2; not written' % i)
    layers = LAYERS if LAYERS is not None else [[[0] * 17] * 64] * 33
    assert len(layers) == 33
    files = {
        'ResInfo.bin': b''.join(struct.pack('>BBBiBH', *x) for x in records()),
        'ConditionExpr.bin': struct.pack('>i', 51)
        + b''.join(struct.pack('>i', len(c)) + c for c in CONDS),
        '0': b'\x00',
        '1': pack([TRIG, b'\x00\x00', PALETTE, script_blob()]),
        '2': pack([string_block(b) for b in range(3)]),
        '3': pack([ART[name] for name in ART_NAMES]),
        '4': pack([layout_block(rows) for rows in layers]),
        '5': pack([wav() for _ in range(35)]),
        '6': pack(tile_map()),
        '7': pack(tile_map(*COURSES[2][2:4])),
        '8': pack(tile_map(*COURSES[3][2:4])),
        '45': pack([level_file(n) for n in range(26)]),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-18s %7d bytes' % (name, len(data)))
    print('layouts:', 'tools/layouts.py' if LAYERS is not None else 'minimal (64 zero rows per layer)')


if __name__ == '__main__':
    main()
