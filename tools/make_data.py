"""Writes the game's data files into src/main/resources/a/.

Run from the repo root:  python3 tools/make_data.py

Files (layouts as in the data spec, all big-endian):
  i       1600 B: 30 sound types, 657 shorts (keys, string/sprite/sound groups,
          meta -> image, menus), 64 ints (string and sound offsets, sound sizes)
  b0      4154 B: multi-tap letters, levels and spawns, shop rows, customer cards,
          path nodes
  l       320 writeUTF strings
  s       short generated WAV tones (music + 5 shared effects)
  p       one palette of flat colours
  g0      408 frames of one flat colour each (frame 407 has 5 turned copies)
  g1..g7  empty (everything lives in g0)
"""
import math
import os
import struct

OUT = os.path.join("src", "main", "resources", "a")

# ---------------------------------------------------------------- keys (code + 50)
UP, DOWN, LEFT, RIGHT, FIRE, LSK, RSK, CLEAR = 49, 48, 47, 46, 45, 44, 43, 42
DIGIT = {d: 98 + d for d in range(10)}
KEYS = [
    UP, DIGIT[2],                       # 0-1   up
    DOWN, DIGIT[8],                     # 2-3   down
    LEFT, DIGIT[4],                     # 4-5   left
    RIGHT, DIGIT[6],                    # 6-7   right
    FIRE, LSK, DIGIT[5], FIRE,          # 8-11  continue
    FIRE, DIGIT[5],                     # 12-13 in-game confirm
    UP, DIGIT[2],                       # 14-15 menu up
    DOWN, DIGIT[8],                     # 16-17 menu down
    LSK, FIRE, DIGIT[5], LSK,           # 18-21 select (18 is also the injected key)
    0, 0,                               # 22-23 unused
    LSK, FIRE, RSK, DIGIT[5], DIGIT[0], # 24-28 any key
    RIGHT, DIGIT[6],                    # 29-30 volume up
    LEFT, DIGIT[4],                     # 31-32 volume down
    RSK, CLEAR, RSK,                    # 33-35 name-entry delete
]

# ---------------------------------------------------------------- menus
# screen: (type, param, ...) ; type 0 = item list, 1 = text screen, 2 = score table
SCREENS = {
    0: [0, 0, 8, 0, 1, 2, 3, 4, 6, 5, -1],   # root; item 15 is inserted after 3
    1: [0, 0, 3, 17, 16, 7],                 # options
    2: [0, 0, 4, 10, 2, 3, 11],              # pause
    3: [1, 47, 1, 51],                       # help
    4: [1, 0, 1, 52],                        # about (also screens 6..9)
    5: [2, 48],                              # high scores
    10: [0, 0, 5, 19, 20, 21, 22, 23],       # world select
}
SCREEN_ALIAS = {6: 4, 7: 4, 8: 4, 9: 4}

# item: (type, target, state, label)
ITEMS = [
    (3, 0, 2, 66),   # 0  continue
    (3, 0, 0, 67),   # 1  new game
    (1, 1, 0, 68),   # 2  options
    (1, 3, 0, 69),   # 3  help
    (1, 5, 0, 70),   # 4  high scores
    (2, 1, 0, 71),   # 5  exit (asks first)
    (1, 4, 0, 72),   # 6  about
    (2, 1, 0, 73),   # 7  reset scores (asks first)
    (0, 0, 2, 74),   # 8  unused
    (2, 1, 0, 75),   # 9  "sound on?" at the splash
    (3, 0, 0, 76),   # 10 resume
    (3, 0, 0, 77),   # 11 main menu
    (2, 0, 0, 78),   # 12 back
    (2, 0, 0, 79),   # 13 yes
    (2, 0, 0, 80),   # 14 no
    (2, 0, 0, 81),   # 15 web link (hidden without a JAD URL)
    (4, 4, 0, 82),   # 16 tutorial on/off
    (5, 0, 0, 83),   # 17 volume
    (0, 0, 2, 84),   # 18 unused
    (3, 0, 0, 85),   # 19 play tutorial
    (3, 0, 0, 19),   # 20 world 1
    (3, 0, 0, 20),   # 21 world 2
    (3, 0, 0, 21),   # 22 world 3
    (3, 0, 0, 22),   # 23 world 4
]

# ---------------------------------------------------------------- levels
def level_row(level):
    max_customers = 2 if level <= 12 else 3 if level <= 24 else 4
    return [90, 60 + 5 * (level - 1), max_customers, 4]   # time s, goal, customers, cycle

SPAWN_CYCLE = [(0, 4), (1, 4), (2, 4), (3, 4)]            # (card, delay s), same every level

# ---------------------------------------------------------------- shop / stations
GRILL, MIXER, FRYER, TOOL, FREEZE, SHELF, SPEED, BASKET = 1, 2, 3, 4, 6, 7, 8, 9
# (kind, level, seconds, price, title label, description label, meta)
SHOP = [
    (GRILL, 0, 5, 100, 116, 124, 36), (GRILL, 1, 4, 200, 116, 124, 37),
    (GRILL, 2, 3, 300, 116, 124, 38), (GRILL, 3, 2, 400, 116, 124, 71),
    (MIXER, 0, 5, 100, 117, 125, 72), (MIXER, 1, 4, 200, 117, 125, 73),
    (MIXER, 2, 3, 300, 117, 125, 78), (MIXER, 3, 2, 400, 117, 125, 79),
    (FRYER, 0, 5, 150, 118, 126, 80), (FRYER, 1, 4, 250, 118, 126, 81),
    (FRYER, 2, 3, 350, 118, 126, 82),
    (TOOL, 0, 20, 150, 119, 127, 87), (TOOL, 1, 15, 250, 119, 127, 88),
    (FREEZE, 0, 5, 200, 120, 128, 181),
    (SHELF, 0, 3, 100, 121, 129, 182),
    (SPEED, 1, 13, 150, 122, 130, 183), (SPEED, 2, 16, 250, 122, 130, 184),
    (BASKET, 0, 0, 100, 123, 131, 185), (BASKET, 1, 0, 200, 123, 131, 186),
    (BASKET, 2, 0, 300, 123, 131, 187),
]

# card: (patience units, s before order, s per unit, tip x, units restored, order size, flags, first meta)
CARD = (4, 2, 8, 2, 1, 3, 0, 144)
CARDS = [CARD] * 40

# path nodes (x, y) relative to (88, 93): 0 type-6, 1-3 grills, 4 tool, 5 rest,
# 6-7 fryers, 8-10 mixers, 11-14 customer slots
PATH = [(-62, -35), (-38, -13), (-11, -13), (16, -13), (42, -35), (56, -13), (40, 2),
        (44, 20), (38, 40), (7, 40), (-24, 40), (-40, 50), (-44, 31), (-48, 12), (-52, -7)]
IDLE_OFFSETS = [0] * 40

MULTITAP = [" 0", ".,-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"]

# ---------------------------------------------------------------- strings
L, C, SPLIT = "\x14", "\x16", "\x15"      # left style, centre style, label|value split
WORLDS = ["Corner Cafe", "Beach Shack", "City Diner", "Sky Bistro"]
DAYS = ["Opening Day", "Early Birds", "Lunch Rush", "Busy Street", "Rainy Day", "Big Orders",
        "Weekend", "Food Fair", "Late Shift", "Holiday", "Full House", "Grand Finale"]
DAY_TIPS = [
    "Serve your first guests.", "Guests come early today.", "Lunch time: be quick!",
    "More guests at once.", "Slow day, big orders.", "Orders get bigger.",
    "The weekend crowd is here.", "Everyone is hungry.", "Work fast before closing.",
    "Holiday guests tip well.", "Every seat is taken.", "Show them your best!",
]
TUTORIAL = [
    "Welcome to your diner! Let's learn the basics.",
    "This is the grill. Move to it and press 5.",
    "Pick the first item.",
    "The food is cooking. Wait until it is done.",
    "The food is ready. Take it.",
    "Here comes a customer!",
    "Wait until the customer orders.",
    "The bubble shows the order.",
    "Hearts show patience. Don't make guests wait!",
    "This is the trash. Throw the food away.",
    "Back to the grill. Pick the fourth item.",
    "Wait for it to cook.",
    "Take the food.",
    "Press up to go on.",
    "Well done!",
    "This is the mixer. Move to it and press 5.",
    "Pick the third item.",
    "Wait for the drink.",
    "Take the drink.",
    "Bring the order to the customer.",
    "Serve the customer.",
    "Quick service earns tips.",
    "Collect the coins.",
    "Serve the whole order.",
    "The customer leaves happy. You are ready!",
]
SHOP_TEXT = [  # (title, description) for kinds 1,2,3,4,6,7,8,9 -> labels 116.., 124..
    ("Grill", "Cooks food faster."),
    ("Mixer", "Mixes drinks faster."),
    ("Fryer", "A new fryer, or a faster one."),
    ("Coffee Pot", "Cheers up waiting guests."),
    ("Jukebox", "Music makes guests wait longer."),
    ("Warm Shelf", "Keeps food warm for later."),
    ("Skates", "You walk faster."),
    ("Fryer Basket", "The fryer makes more at once."),
]
STRINGS = {
    1: "Yes", 2: "No", 3: "%1?", 4: "Select", 5: "Back", 6: "Change", 7: "Exit",
    8: "Resume", 9: "On", 10: "Off", 18: "Loading",
    29: "Enter your name", 32: "Delete", 33: "Continue", 34: "OK", 35: "Next", 36: "Menu",
    38: "You just opened a small diner. Cook fast, serve with a smile and make it "
        "the best place in town!",
    39: L + "Lost" + SPLIT + "%1\nEarned" + SPLIT + "%2\nWasted" + SPLIT + "%3\nTips" + SPLIT
        + "%4\nScore" + SPLIT + "%5\nTotal" + SPLIT + "%6",
    40: "%1\n%2", 42: "%2\n\n%1", 47: "Help", 48: "High Scores",
    49: L + "%1. %2" + SPLIT + "%3\n", 50: "%1 %2",
    51: "Run the diner! Cook at the grill, fryers and mixer, then bring each order "
        "to its customer before they lose patience. Fast service earns tips. Reach "
        "the goal to pass the level, and buy upgrades in the shop.\n\nArrows or "
        "2/4/6/8 move, 5 or fire uses a station, the right soft key opens the menu.",
    52: "A diner cooking game.\nVersion 1.0",
    54: "Skip", 57: "Have fun!",
    63: "Start a new game? Your saved game will be lost.",
    64: "Game over", 65: "Time up!",
    66: "Continue", 67: "New game", 68: "Options", 69: "Help", 70: "High scores",
    71: "Exit", 72: "About", 73: "Reset scores", 75: "Enable sound", 76: "Resume",
    77: "Main menu", 78: "Back", 79: "Yes", 80: "No", 81: "More games", 82: "Tutorial",
    83: "Volume", 85: "Play tutorial",
    111: "Hurry! A customer is losing patience.",
    132: "Buy", 133: "Done", 134: "Bought!", 135: "Money: %1", 138: "%1%2",
    139: "%1 lives left", 140: "Last life!", 141: "Tip!",
    142: "Passed", 143: "Well done!", 144: "Excellent!",   # level rating 2/1/0: 0 = nothing lost
    313: "All four diners are full every day. The whole town loves your food. Well done, chef!",
    314: "No lives left. The game is over.", 315: "Goal: %1",
    316: "Goal reached!", 317: "Keep serving!", 318: "Level failed", 319: "Level complete!",
}
for w, name in enumerate(WORLDS):
    STRINGS[19 + w] = name                          # world-select items
    STRINGS[43 + w] = name                          # level-map page titles
for n, step in enumerate(TUTORIAL):
    STRINGS[86 + n] = step
for n, (title, desc) in enumerate(SHOP_TEXT):
    STRINGS[116 + n], STRINGS[124 + n] = title, desc
for d in range(12):
    STRINGS[145 + d] = DAYS[d]
    STRINGS[157 + d] = str(d + 1)                   # level-map cell captions
for lv in range(1, 49):
    world, day = WORLDS[(lv - 1) // 12], (lv - 1) % 12
    STRINGS[168 + lv] = "%s, day %d. %s" % (world, day + 1, DAY_TIPS[day])
    STRINGS[216 + lv] = "Level %d complete!" % lv
    STRINGS[264 + lv] = "Level %d failed" % lv
STRING_GROUPS = [0, 319, 319, 319, 320]             # group i = labels[b[i]] .. labels[b[i+1]-1]

# ---------------------------------------------------------------- sounds
RATE = 8000
MUSIC = [523, 659, 784, 1047, 784, 659]             # Hz, 0.15 s each, looped
EFFECTS = {  # player id: (tone Hz list, seconds per tone)
    1: ([880, 1320], 0.08),   # money
    2: ([440], 0.12),         # cooking
    3: ([660, 550], 0.08),    # customer
    4: ([300, 200], 0.1),     # fail
    5: ([1000], 0.1),         # misc
}
MONEY, COOK, GUEST, FAIL, MISC = 1, 2, 3, 4, 5
EFFECT_PLAYER = [  # entries 1..29
    MONEY, MONEY, COOK, MISC, FAIL,              # 1 buy, 2 goal, 3 grill ready, 4 freeze, 5 time up
    COOK, GUEST, GUEST, COOK, COOK,              # 6 refill, 7 arrives, 8 impatient, 9 fryer, 10 tool
    COOK, MONEY, FAIL, COOK, COOK,               # 11 mixer, 12 served, 13 failed, 14 pick up, 15 shelf
    FAIL, MONEY, MISC, MISC, MISC, MISC,         # 16 waste, 17 done, 18-21 results
    MISC, MISC, MISC, MISC,                      # 22-25 intros
    GUEST, GUEST, FAIL, MISC,                    # 26 critical, 27 leaves, 28 bad merge, 29 tutorial end
]
WAV = 3

# ---------------------------------------------------------------- art
PALETTE = {  # index: RGB
    1: (240, 232, 208),   # cream: menu background
    2: (200, 170, 120),   # tan: panels
    3: (110, 120, 140),   # slate: scenery
    4: (220, 60, 50),     # red
    5: (250, 210, 60),    # yellow
    6: (70, 170, 80),     # green
    7: (60, 110, 220),    # blue
    8: (240, 140, 40),    # orange
    9: (250, 250, 250),   # white
    10: (140, 90, 50),    # brown
}
CREAM, TAN, SLATE, RED, YELLOW, GREEN, BLUE, ORANGE, WHITE, BROWN = range(1, 11)
COLOURS = [  # (first meta, last meta, palette index); the last matching row wins
    (0, 407, SLATE),
    (0, 0, ORANGE), (1, 7, TAN), (8, 19, YELLOW), (20, 21, CREAM), (22, 26, ORANGE),
    (27, 29, ORANGE), (30, 35, TAN), (36, 38, BROWN), (39, 70, WHITE), (59, 59, YELLOW),
    (71, 88, BROWN), (89, 130, GREEN), (116, 116, YELLOW), (131, 135, TAN),
    (136, 143, YELLOW), (144, 179, BLUE), (174, 179, GREEN), (180, 221, RED),
    (181, 187, BROWN), (222, 281, ORANGE), (282, 306, TAN), (307, 312, GREEN),
    (313, 320, WHITE), (321, 329, YELLOW), (404, 406, TAN), (407, 407, RED),
]
SIZES = [  # (first meta, last meta, w, h); the last matching row wins
    (0, 407, 8, 8), (0, 0, 176, 60), (6, 6, 26, 18), (20, 20, 19, 19), (26, 26, 12, 12),
    (123, 123, 19, 4), (127, 127, 26, 23), (129, 129, 27, 29),
    (174, 175, 8, 32), (176, 177, 8, 46), (180, 180, 17, 50), (189, 221, 17, 50),
    (282, 289, 9, 9), (290, 306, 12, 12), (307, 312, 6, 9), (313, 313, 29, 29),
    (333, 333, 33, 8), (389, 389, 33, 8), (371, 371, 37, 8), (354, 354, 38, 8),
    (335, 335, 20, 20), (391, 391, 20, 20), (373, 373, 20, 20), (356, 356, 20, 20),
    (394, 394, 30, 32), (395, 395, 25, 32),         # theme 1 wall: fills y 36..68 under its 36-px sky
    (404, 406, 134, 104),
]
METAS = 407
SHARED = 407                                        # one square frame for the turned sprites
SHARED_METAS = list(range(314, 321)) + [379]
SHARED_COPIES = [1, 2, 3, 4, 5]
IMAGES = METAS + 1 + len(SHARED_COPIES)             # 413
SPRITE_SETS = [0] + [IMAGES] * 8                    # set k = images b[k] .. b[k+1]-1: all in g0


def pick(table, meta):
    return [row[2:] for row in table if row[0] <= meta <= row[1]][-1]


# ---------------------------------------------------------------- writers
def shorts(values):
    return struct.pack(">%dh" % len(values), *values)


def tone(freqs, seconds, volume=40):
    out = bytearray()
    for f in freqs:
        n = int(RATE * seconds)
        for t in range(n):
            fade = 1 - t / n
            square = 1 if math.sin(2 * math.pi * f * t / RATE) >= 0 else -1
            out.append(128 + int(volume * fade * square))
    return bytes(out)


def wav(pcm):
    header = struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 36 + len(pcm), b"WAVE", b"fmt ", 16,
                         1, 1, RATE, RATE, 1, 8, b"data", len(pcm))
    return header + pcm


def make_sounds():
    """Returns (s bytes, offsets[30], sizes[30], player ids[30])."""
    players = [0] + EFFECT_PLAYER
    clips = [wav(tone(MUSIC, 0.15))] + [None] * 29
    seen = set()
    for e in range(1, 30):
        if players[e] not in seen:           # later entries of an id are skipped unread
            seen.add(players[e])
            clips[e] = wav(tone(*EFFECTS[players[e]]))
    data, offsets, sizes = bytearray(), [], []
    for clip in clips:
        offsets.append(len(data))
        sizes.append(len(clip or b""))
        data += clip or b""
    return bytes(data), offsets, sizes, players


def make_strings():
    texts = [STRINGS.get(n, "") for n in range(320)]
    assert all(0 < ord(c) < 128 for t in texts for c in t)   # UTF-8 == writeUTF's encoding
    encoded = [struct.pack(">H", len(t.encode())) + t.encode() for t in texts]
    group0 = b"".join(encoded[:319])
    return group0 + encoded[319], [0, len(group0), len(group0), len(group0)]


def make_i(string_offsets, sound):
    _, offsets, sizes, players = sound
    d = KEYS + STRING_GROUPS + SPRITE_SETS
    meta_image = [SHARED if m in SHARED_METAS else m for m in range(METAS)]
    d += meta_image + [1, 29, 0, 1] + players
    lists, starts = [], {}
    for screen in sorted(SCREENS):
        starts[screen] = len(lists)
        lists += SCREENS[screen]
    for alias, screen in SCREEN_ALIAS.items():
        starts[alias] = starts[screen]
    d += lists + [0] * (59 - len(lists))
    d += [starts[s] for s in range(11)]
    d += [v for item in ITEMS for v in item]
    assert len(d) == 657
    return bytes([WAV] * 30) + shorts(d) + struct.pack(">64i", *(string_offsets + offsets + sizes))


def make_b0():
    letters = "".join(MULTITAP).encode().ljust(51, b" ")
    starts = [0]
    for group in MULTITAP:
        starts.append(starts[-1] + len(group))
    levels = [v for lv in range(1, 49) for v in level_row(lv)]
    spawns = [v for lv in range(1, 49) for pair in SPAWN_CYCLE for v in pair]
    goals = levels + spawns
    goals += [0] * (1516 - len(goals))
    shop = [v for row in SHOP for v in row]
    cards = [v for card in CARDS for v in card]
    path = [v for node in PATH for v in node] + IDLE_OFFSETS
    return letters + bytes(starts) + shorts(goals) + shorts(shop) + shorts(cards) + shorts(path)


def rgb565(r, g, b):
    return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3


def make_p():
    n = len(PALETTE) + 1
    return bytes([1, n]) + b"".join(struct.pack(">H", rgb565(*PALETTE[k])) for k in range(1, n))


def make_g0():
    out = bytearray()
    for meta in range(METAS + 1):
        w, h = pick(SIZES, meta)
        colour, = pick(COLOURS, meta)
        copies = SHARED_COPIES if meta == SHARED else []
        out += struct.pack(">HHB", w, h, 0) + bytes([colour]) * (w * h)
        out += bytes([len(copies)] + copies)
    return bytes(out)


def main():
    sound = make_sounds()
    strings, string_offsets = make_strings()
    files = {"i": make_i(string_offsets, sound), "b0": make_b0(), "l": strings,
             "s": sound[0], "p": make_p(), "g0": make_g0()}
    files.update({"g%d" % k: b"" for k in range(1, 8)})
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-3s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
