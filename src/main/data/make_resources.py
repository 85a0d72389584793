#!/usr/bin/env python3
"""Writes the game's resource files (i, l, p, g0..g6, s, b0, b1) into the folder given as argument.

Every graphic is a blank one-colour placeholder of the size the code draws it at; every stage is
the same simple stage. The tables below are the readable source of the files.
"""
import os
import struct
import sys

# ---- texts, by id; the four blocks are loaded separately: menus, start-up and level map, play, and
# the splash question
TEXTS = {
    0: 'Play', 1: 'Continue', 2: 'Version 1.0', 3: 'Options', 4: 'Bonus!', 5: 'Help',
    6: 'High scores', 7: 'About', 8: 'Exit', 9: 'Sound',
    10: 'Yes', 11: 'No', 12: '%1?', 13: 'Select', 14: 'Back', 15: 'Change', 16: 'Aiming guide',
    17: 'Play', 18: 'On', 19: 'Off', 20: 'Reset progress', 21: 'Reset high scores',
    22: 'Restart level', 23: 'Quit game', 24: 'Back', 25: 'Yes', 26: 'No', 27: 'Loading',
    28: 'Options', 29: 'Paused', 30: 'A game of coloured balls.',
    31: 'Chains of balls roll along a path towards its end. Steer the shooter with left and '
        'right and fire with the select key; down swaps the current ball with the next one. '
        'Three or more touching balls of one colour are removed. Catch the falling coins and '
        'treasures with the shooter. A chain that reaches the end of the path costs a life. '
        'Remove enough balls to fill the progress bar and clear the level.',
    32: 'Menu', 33: 'Controls',
    34: 'Left and right: move the shooter\nSelect or 5: fire\nDown or 8: swap the balls\n'
        'Right soft key: game menu\nDigit keys: type a name',
    36: 'Your name', 37: 'Loading', 38: 'High scores', 39: 'New high score',
    40: 'Delete', 41: 'OK',
    42: 'Level complete', 45: 'Stage %1 - %2', 46: 'Map', 47: 'Choose a level',
    78: 'The end', 79: 'Well done!', 80: 'A chain reached the end', 81: 'Game over',
    82: 'Chains roll back', 83: 'Slow chains', 84: 'Chains stop', 85: 'Fast shots',
    86: 'Lightning ball', 87: 'Bomb ball', 88: 'Colour cleared', 89: 'Wild ball', 90: 'Coin bonus',
    # the level summary: six lines, of which the fourth is left out when only five fit
    91: '\nStage %1 - %2\nScore %3\nBest combo %5\nTreasures %4\nBest match %6\nPress select\n',
    92: 'Congratulations!', 93: 'coins',
    94: 'Turn sound on', 95: 'Skip',
}
for level in range(1, 31):
    TEXTS[47 + level] = 'Level %d' % level
TEXT_BLOCKS = [0, 10, 79, 94, 96]

# ---- menus: (type, title text, ...); type 0 lists items, type 1 shows a text, type 2 is custom
MENUS = {
    3: (1, 33, 1, 34),
    4: (0, 32, [45, 35, 3, 0, 5, 1, 7, 2, 4, 40]),
    5: (0, 28, [5, 6, 42]),
    6: (0, 29, [45, 46, 0, 1, 36]),
    7: (1, 7, 1, 30),
    8: (1, 5, 1, 31),
    9: (2, 38, 0, 0),
}
# items: number -> (type, value, state, text); type 1 submenu, 2 action, 3 command, 4 option;
# for types 2 and 3 a value of 1 asks for a confirmation first; state 0 shown, 1 greyed, 2 hidden
ITEMS = {
    0: (1, 5, 0, 3), 1: (1, 8, 0, 5), 2: (1, 9, 0, 6), 4: (1, 7, 0, 7), 7: (1, 3, 0, 33),
    5: (4, 0, 0, 9), 6: (4, 5, 0, 16),
    3: (3, 1, 1, 20), 35: (3, 0, 2, 1), 36: (3, 1, 0, 23), 46: (3, 1, 0, 22),
    40: (2, 1, 0, 8), 42: (2, 1, 0, 21), 44: (2, 1, 0, 94), 45: (2, 0, 0, 0),
    47: (2, 0, 0, 24), 48: (2, 0, 0, 25), 49: (2, 0, 0, 26),
}

# ---- keys: shifted codes (raw code + 63) of the handset stand-in
UP, DOWN, LEFT, RIGHT, SELECT, SOFT_LEFT = 4, 3, 2, 1, 37, 62


def digit(d):
    return 111 + d


KEY_LISTS = [
    UP, digit(2), DOWN, digit(8),                                  # 0 up, 2 down
    SELECT, SOFT_LEFT, digit(5), SELECT,                           # 4 select
    SELECT, SOFT_LEFT, digit(5), UP, digit(2),                     # 8 close the level summary
    LEFT, digit(4), RIGHT, digit(6),                               # 13, 15 menu actions 2 and 3
    LEFT, digit(4), RIGHT, digit(6),                               # 17 steer left, 19 right
    DOWN, digit(8), digit(0), SOFT_LEFT,                           # 21 swap balls
    SELECT, digit(5),                                              # 25 fire
    LEFT, digit(4), RIGHT, digit(6), UP, digit(2), DOWN, digit(8),  # 27..34 level map
    0, 0, 0,
]

# ---- colours (RGB) of the one-colour placeholders
COLOURS = ['#000000', '#e02020', '#20a020', '#2040e0', '#e0e020', '#a020c0', '#20c0c0',
           '#f08020', '#404040', '#ffffff', '#c0a060', '#806040', '#a0a0a0', '#ffd700',
           '#60a0ff', '#8a7650', '#e0c090']
BALL = [1, 2, 3, 4, 5, 6, 7]      # kinds 0..6
GREY, WHITE, SAND, BROWN, LIGHT, GOLD, SKY, GROUND, PATH = 8, 9, 10, 11, 12, 13, 14, 15, 16


def images():
    """id -> (width, height, colour, transforms)."""
    im = {}
    for i in range(6):
        im[i] = (11, 11, GOLD if i % 2 else BROWN, [])
    im.update({6: (5, 5, SAND, []), 7: (10, 10, GROUND, []), 8: (43, 11, SAND, []),
               9: (65, 2, SAND, []), 10: (40, 8, SAND, []), 11: (10, 8, SAND, []),
               12: (10, 8, SAND, []), 13: (5, 7, WHITE, [4]), 14: (7, 7, LIGHT, []),
               15: (7, 7, GOLD, []), 16: (7, 7, GREY, [])})
    for i in range(17, 38):
        im[i] = (9, 9, WHITE, [])
    im.update({38: (100, 39, GOLD, []), 39: (17, 6, SKY, [])})
    for kind in range(7):
        im[40 + kind] = (9, 9, BALL[kind], [])
        for f in range(3):
            im[53 + 3 * kind + f] = (9, 9, BALL[kind], [])
    im[47] = (9, 9, GREY, [])
    im.update({48: (6, 13, BROWN, []), 49: (6, 13, BROWN, []), 50: (1, 13, SAND, []),
               51: (56, 56, GROUND, []), 52: (5, 5, WHITE, [])})
    for i in range(74, 90):
        im[i] = (9, 9, SKY, [])
    for i in range(90, 96):
        im[i] = (7, 7, GOLD, [])
    for i in range(96, 111):
        im[i] = (9, 9, WHITE, [])
    im[103] = (3, 140, WHITE, [])
    for i in range(111, 120):
        im[i] = (9, 9, BROWN, []) if i < 116 else (5, 5, BROWN, [])
    for i in range(120, 130):
        im[i] = (5, 7, WHITE, [])
    im.update({130: (30, 12, BROWN, []), 131: (20, 12, BROWN, []), 132: (12, 12, SAND, []),
               133: (7, 7, GOLD, []), 134: (7, 7, 1, [])})
    for i in range(135, 144):
        im[i] = (9, 9, WHITE, [])
    im[144] = (7, 7, GREY, [])
    for kind in range(7):
        im[145 + kind] = (7, 7, BALL[kind], [])
    for i in (152, 153, 239, 318):
        im[i] = (36, 20, LIGHT, [])
    for i in range(154, 158):
        im[i] = (21, 21, GREY, [])
    for i in range(158, 161):
        im[i] = (100, 60, WHITE if i == 159 else SKY, [])
    for base, marker, icon in ((161, 225, 235), (240, 304, 314), (319, 383, 393)):
        for t in range(51):
            im[base + t] = (17, 17, PATH if t else GROUND, [])
        for m in range(10):
            im[marker + m] = (17, 17, BROWN, [])
        for e in range(4):
            im[icon + e] = (8, 8, SAND, [])
    return im


# image groups: 0 level map, 1 start-up, 2 play, 3 menus, 4..6 the stage graphics of difficulty 3..1
GROUPS = [list(range(0, 38)), [158, 159, 160], list(range(40, 48)) + list(range(52, 158)),
          [38, 39, 48, 49, 50, 51], list(range(161, 212)) + list(range(225, 240)),
          list(range(240, 291)) + list(range(304, 319)), list(range(319, 370)) + list(range(383, 397))]

# ---- sounds: MMAPI tone sequences (version 1, tempo, then note/duration pairs)
SOUNDS = [[67, 8, 72, 16], [60, 4], [62, 4], [64, 4], [67, 8], [60, 8, 64, 8, 67, 8, 72, 16]]

# ---- stages: one path across the field, in tiles (x, y); 1024 path units make a tile
PATH_TILES = [(-1.0, 2.5), (14.5, 2.5), (14.5, 5.0), (0.5, 5.0), (0.5, 7.5), (7.5, 7.5), (8.5, 7.5)]
TARGET = (7, 8, 0)                 # row, column and frame of the path's end
MULTI_TAP = [' 0', '.,?!1', 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
WEIGHTS = [20, 20, 20, 20, 10, 10, 10, 10, 40, 10, 10, 10, 10, 0]   # item types 0..6, 13, 14..18


def stage_record(stage):
    """The 14 shorts of a stage: colours, repeat chance, target, wave size, four speeds, three
    spans, the shooter's first and last column, and its start column."""
    return [4, 300, 19 + stage, 12, 200, 40, 20, 5, 128, 128, 200, 0, 14, 7]


def shorts(values):
    return struct.pack('>%dh' % len(values), *values)


def stage_block():
    cells = [0] * 165
    for (x0, y0), (x1, y1) in zip(PATH_TILES, PATH_TILES[1:]):
        for step in range(200):
            x = x0 + (x1 - x0) * step / 199.0
            y = y0 + (y1 - y0) * step / 199.0
            col, row = int(x), int(y)
            if 0 <= col < 15 and 0 <= row < 11:
                cells[row * 15 + col] = 1
    # tiles, cell flags, the path's end, then empty zone and blocked lists
    return bytes(cells) + bytes(165) + bytes(TARGET) + bytes([0, 0, 0])


def main(out):
    os.makedirs(out, exist_ok=True)

    def write(name, data):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)

    # texts
    text_data, text_offsets = b'', []
    for b in range(4):
        text_offsets.append(len(text_data))
        for t in range(TEXT_BLOCKS[b], TEXT_BLOCKS[b + 1]):
            raw = TEXTS.get(t, '').encode('utf-8')
            text_data += struct.pack('>H', len(raw)) + raw
    write('l', text_data)

    # palette and images
    pal = bytes([1, len(COLOURS)])
    for c in COLOURS[1:]:
        r, g, b = int(c[1:3], 16), int(c[3:5], 16), int(c[5:7], 16)
        pal += struct.pack('>H', (r >> 3) << 11 | (g >> 2) << 5 | (b >> 3))
    write('p', pal)
    im = images()
    slot_of = [0] * 397
    group_first, slot = [], 0
    for g, ids in enumerate(GROUPS):
        group_first.append(slot)
        data = b''
        for i in ids:
            w, h, colour, transforms = im[i]
            slot_of[i] = slot
            data += struct.pack('>HHB', w, h, 0) + bytes([colour]) * (w * h)
            data += bytes([len(transforms)] + transforms)
            slot += 1 + len(transforms)
        write('g%d' % g, data)
    group_first.append(slot)
    assert slot <= 384

    # sounds
    sound_data, sound_offsets, sound_sizes = b'', [], []
    for notes in SOUNDS:
        seq = bytes(v & 255 for v in [-2, 1, -3, 30] + notes)
        sound_offsets.append(len(sound_data))
        sound_sizes.append(len(seq))
        sound_data += seq
    write('s', sound_data)

    # b0: multi-tap characters, stage records, level map positions; b1: the stage
    chars = ''.join(MULTI_TAP).encode('ascii')
    tap_offsets = [0]
    for keys in MULTI_TAP:
        tap_offsets.append(tap_offsets[-1] + len(keys))
    records = WEIGHTS
    for stage in range(1, 31):
        records = records + stage_record(stage)
    positions = [0, 0]
    for level in range(30):
        positions += [8 + (level % 6) * 20, (level // 6) * 20]
    write('b0', chars.ljust(51, b'\0') + bytes(tap_offsets) + shorts(records) + shorts(positions))
    block = stage_block()
    path = [int(v * 1024) for point in PATH_TILES for v in point]
    write('b1', block + shorts(path))

    # i: sound types, index table, offsets
    index = KEY_LISTS + TEXT_BLOCKS + group_first + slot_of
    # bank 0 holds the sounds of play, bank 1 the title music
    index += [len(SOUNDS) - 1, 1, 0, len(SOUNDS) - 1] + list(range(len(SOUNDS)))
    menu_data, menu_offsets = [], {}
    for m, menu in sorted(MENUS.items()):
        menu_offsets[m] = len(menu_data)
        if menu[0] == 0:
            menu_data += [0, menu[1], len(menu[2])] + menu[2]
        else:
            menu_data += list(menu)
    # menus 0..2 are not used; they get offset 0, the definition of menu 3
    index += menu_data + [0] * (83 - len(menu_data)) + [menu_offsets.get(m, 0) for m in range(10)]
    for item in range(50):
        index += list(ITEMS.get(item, (2, 0, 2, 0)))
    assert len(index) == 751
    chunks = [0, 0, 0] * 4
    for stage in range(30):
        chunks += [1, 0, len(block), 1, len(block), len(path) * 2]
    offsets = text_offsets + sound_offsets + sound_sizes + chunks
    assert len(offsets) == 208
    write('i', bytes([11] * len(SOUNDS)) + shorts(index) + struct.pack('>208i', *offsets))


if __name__ == '__main__':
    main(sys.argv[1])
