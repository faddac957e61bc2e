#!/usr/bin/env python3
"""Builds src/main/resources: data.dat, the placeholder pictures and the six stage files.

The layout of every file is described in the project's data-format notes. Run from anywhere:
    python3 tools/make_data.py
"""
import os
import re
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Levels 1-15 on a grid of 2x2-tile cells (tile x = 2*cx, tile y = 2*cy + 1, so every tunnel
# and rock is on the walking grid). "h" is a horizontal tunnel of 3 cells starting at the cell,
# "v" a vertical one; a trailing a/b puts an enemy of type 0/1 in its middle cell. After "/"
# come the rocks. Cells 4,1-4,3 (the shaft) and 3,4-5,4 (the centre tunnel) stay clear.
LEVELS = [
    'h0,2a h7,2b v1,6a h6,7a / 8,4 3,7 0,4',
    'v0,1a h6,1b v8,4a h1,8a / 2,2 6,6 4,7',
    'h0,1a v7,2a v1,4a h5,7b h0,9a / 2,3 9,6 4,8',
    'v9,1a h0,2b v0,5a h5,6b h3,9a / 6,2 2,6 8,8',
    'h0,1a h6,1b v1,4a v8,5b h2,8a / 0,7 6,3 4,6 9,2',
    'v0,1a h6,2a v9,4b h0,5b h4,7a v1,7a / 2,2 7,4 8,8 3,6',
    'h0,1b v6,1a v9,1a v0,4a h6,6b h2,9a / 2,2 8,4 2,6 7,8',
    'h0,3a h7,1b v7,3a v2,6a h5,8b v9,6a / 1,1 0,6 4,6 9,4',
    'v0,1a h6,1b h0,5a v9,3a h6,6b v3,7b h5,9a / 2,2 7,3 0,7 8,8',
    'h0,1a h7,1b v0,3b v7,3a h2,7a v9,6b h5,9a / 2,3 6,6 1,8 0,7 9,3',
    'v0,2a h6,2b h1,6a v9,4a h5,7b v0,7b h7,9a / 2,2 7,4 3,8 9,1 4,7',
    'h0,1a h6,1b v0,3a v9,3a h5,6b v2,6a h4,9b v8,7a / 2,3 7,3 0,7 4,7 9,7',
    'v0,1b h0,5a h6,2a v9,4b v2,1a h6,7a v1,7b h3,9a / 7,4 3,7 5,6 9,8 9,1',
    'h0,1b h7,1a v1,3a v7,3b h3,7a v0,7b v9,5a h6,9b / 2,6 6,6 8,6 4,8 9,3',
    'v0,1a h6,2b v2,1b v9,4a h0,6a h5,7b v3,7a h6,9b / 7,4 1,4 1,8 9,8 8,7',
]


def parse_level(spec):
    tunnels, rocks = spec.split('/')
    layout, enemies = [], []
    for kind, cx, cy, foe in re.findall(r'([hv])(\d+),(\d+)([ab]?)', tunnels):
        x, y, vertical = 2 * int(cx), 2 * int(cy) + 1, kind == 'v'
        layout += [x, y, int(vertical)]
        if foe:
            enemies += [x, y + 2] if vertical else [x + 2, y]
            enemies.append('ab'.index(foe))
    rock_tiles = []
    for cx, cy in re.findall(r'(\d+),(\d+)', rocks):
        rock_tiles += [2 * int(cx), 2 * int(cy) + 1]
    return layout, enemies, rock_tiles


# Score pictures: one 8-px row of the score column per value (sprites 112-114 pick a row).
SCORES = [200, 300, 400, 500, 600, 800, 1000, 2000, 2500, 3000, 4000, 5000, 6000, 7000,
          8000, 10000, 12000, 15000]
KILL_POINTS = [200, 300, 400, 500, 400, 600, 800, 1000]
ROCK_POINTS = [1000, 2500, 4000, 6000, 8000, 10000, 12000, 15000]
BONUS_ITEM = [0, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 10]  # picture per level 1-18
ITEM_POINTS = [400, 600, 800, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000]
BONUS_POINTS = [ITEM_POINTS[i] for i in BONUS_ITEM]

# pathData row r: wind-up, the fire sound at step 9, then 6 steps of flame r+1 cells long.
PATH = [[1, 1, 3, 3, 1, 1, 3, 3, 2, 3] + [4 + r] * 6 + [7] for r in range(3)]

STAGE_SHEET = (162, 234)   # screen px; world rects are scaled by 3/4
TITLE_SHEET = (176, 120)


def sprite_rects():
    r = [(0, 0, 16, 16)] * 146        # unused codes point at a valid 16x16
    # Title sheet (title px).
    r[0] = (0, 40, 144, 72)           # title logo
    r[1] = (64, 24, 64, 16)           # bottom logo
    r[130] = (0, 0, 16, 16)           # graphics-set selector, y = set * 16
    for d in range(10):
        r[132 + d] = (16 + 16 * d, 0, 16, 24)   # high-score digits
    r[142], r[143], r[144] = (16, 24, 12, 12), (28, 24, 12, 12), (40, 24, 12, 12)
    r[145] = (52, 24, 7, 7)           # sound icon
    # Stage sheet (world px): player, column = facing, row = pose.
    for facing in range(4):
        for pose in range(13):
            r[2 + facing * 13 + pose] = (16 * facing, 16 * pose, 16, 16)
    for k in range(4):
        r[54 + k] = (64, 16 * k, 16, 16)          # rock, wobble, breaking
    for k, code in enumerate((122, 124, 126, 128)):
        r[code] = (64, 64 + 8 * k, 16, 8)         # harpoon right/left: segment, tip
    for k, code in enumerate((123, 125, 127, 129)):
        r[code] = (64 + 8 * (k & 1), 96 + 16 * (k >> 1), 8, 16)   # down/up
    r[117], r[118], r[119] = (64, 128, 16, 16), (64, 144, 16, 24), (64, 168, 16, 24)
    r[120], r[121] = (64, 192, 10, 10), (64, 204, 10, 10)   # life, sound icon
    r[95], r[96], r[97] = (112, 16, 16, 16), (80, 16, 32, 16), (80, 0, 48, 16)   # flame right
    r[98], r[99], r[100] = (112, 48, 16, 16), (80, 48, 32, 16), (80, 32, 48, 16)  # flame left
    r[58] = (136, 0, 16, 16)          # bonus item, moved by bonusItemFrame
    # Enemies in 24-px cells: inflated stages are larger (drawSprite offsets them).
    big = {63: (22, 18), 64: (22, 20), 65: (22, 20), 81: (22, 18), 82: (22, 20), 83: (22, 20)}
    rows = [list(range(59, 66)) + [73, 74], list(range(66, 73)) + [93, 94],
            list(range(75, 84)), list(range(84, 93))]
    for row, codes in enumerate(rows):
        for col, code in enumerate(codes):
            right = code - 7 if 66 <= code <= 72 else code - 9 if 84 <= code <= 92 else code
            w, h = big.get(right, (16, 16))
            r[code] = (24 * col, 216 + 24 * row, w, h)
    # Score pictures, screen px, y moved by the row tables.
    r[112], r[113], r[114] = (126, 0, 24, 8), (126, 0, 24, 8), (126, 0, 18, 8)
    return [v for rect in r for v in rect]


def tables():
    levels = [parse_level(s) for s in LEVELS]
    rows = [
        [lv[0] for lv in levels],                    # 0 boardLayouts
        [lv[1] for lv in levels],                    # 1 enemySpawns
        [lv[2] for lv in levels],                    # 2 rockSpawns
        PATH,                                        # 3 pathData
        [[0, 0, 6, 6]] * 13 + [[]],                  # 4 tileParts (13 = dirt, never drawn)
        [[base + 6 * c for c in range(15)]           # 5 speedTable
         for base in (90, 100, 120, 140, 96, 116, 136, 156)],
    ]
    flat = [
        [1, 0, -1, 0], [0, 1, 0, -1],                # dirX, dirY
        [1, 0, 0, 0], [0, 1, 0, 0],                  # nearDx, nearDy
        [1, 1, 0, 1], [1, 1, 1, 0],                  # farDx, farDy
        [10, 7, 8, 5], [11, 6, 9, 4],                # nearTile, farTile
        [12, 2, 3, 1, 5, 7, 8, 9], [12, 2, 3, 0, 4, 6, 10, 11],   # rock supports
        [0, 1, 2, 3, 0, 1, 2, 3, 2, 3, 4, 5, 2, 3, 4, 5],         # ghostCountStart
        [8 + 2 * i for i in range(15)],              # fireChance
        [-1, 0, 0, 0, 1, 1, 1, -1, -1, -1],          # hitBoxKind
        [40 - i for i in range(15)],                 # enemyDelay
        BONUS_ITEM,                                  # bonusItemFrame
        [SCORES.index(p) for p in KILL_POINTS],      # popScoreRow
        [SCORES.index(p) for p in ROCK_POINTS],      # rockScoreRow
        [SCORES.index(p) for p in BONUS_POINTS],     # bonusScoreRow
        [1] * 10 + [2] * 13,                         # hurryLimit
        KILL_POINTS, ROCK_POINTS, BONUS_POINTS,      # s16 score tables
        sprite_rects(),
    ]
    return rows, flat


def data_dat():
    rows, flat = tables()
    out = b''
    for table in rows:
        out += struct.pack('>H', len(table)) + bytes(len(row) for row in table)
    for i, table in enumerate(rows):
        for row in table:
            out += struct.pack('>%d%s' % (len(row), 'b' if i < 5 else 'h'), *row)
    out += b''.join(struct.pack('>H', len(a)) for a in flat)
    for i, a in enumerate(flat):
        out += struct.pack('>%d%s' % (len(a), 'b' if i < 19 else 'h'), *a)
    return out


def png(w, h, rgb):
    def chunk(tag, body):
        return struct.pack('>I', len(body)) + tag + body + struct.pack('>I', zlib.crc32(tag + body))
    raw = (b'\0' + bytes.fromhex('%06x' % rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def stage_dat(dirt, tunnel):
    # One map chunk 120x114 in the dirt colour; the tile sheet (T = 0) in the tunnel colour
    # also covers the top 6 + 18 px, so the sky and the surface rows show open.
    chunk, sheet = png(120, 114, dirt), png(120, 132, tunnel)
    return (struct.pack('>IBBII', max(len(chunk), len(sheet)), 1, 0, len(chunk), len(sheet))
            + chunk + sheet)


DIRT = [[0xC08040, 0xB05830, 0x98783C], [0x4878B8, 0x6860A8, 0x388880]]

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    files = {
        'data.dat': data_dat(),
        'namco.png': png(60, 9, 0x203080),
        'title_logo_highscore.png': png(*TITLE_SHEET, 0xF0B020),
        's0.png': png(*STAGE_SHEET, 0x60D060),
        's1.png': png(*STAGE_SHEET, 0xE04848),
    }
    for gset in range(2):
        for variant in range(3):
            files['%d_%d.dat' % (gset, variant)] = stage_dat(DIRT[gset][variant], 0x101018)
    for name, body in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(body)
        print('%-26s %6d bytes' % (name, len(body)))
