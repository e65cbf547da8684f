#!/usr/bin/env python3
"""Writes every resource the game loads into src/main/resources/ (the jar root).

Placeholder art, tables and texts for GameCore/GameScreen. The output is deterministic;
each file is checked against the byte count the code reads (GameCore.readResource allocates
exactly that many bytes, so a longer file would be cut). Run: python3 tools/make_resources.py
"""
import binascii
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
FILES = {}


def put(name, data, cap=None):
    assert cap is None or len(data) <= cap, (name, len(data), cap)
    FILES[name] = bytes(data)


# ---------------------------------------------------------------- PNG writing

def crc(b):
    return binascii.crc32(b) & 0xffffffff


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', crc(kind + data))


def rgb(pal):
    return b''.join(struct.pack('>I', c)[1:] for c in pal)


def png(im, pal, trns=None, cap=None):
    """Indexed PNG, PLTE right after IHDR (palette data at byte 41). With cap the file is padded
    to exactly cap bytes by a private ancillary chunk, because the raw readers hand all cap bytes
    to Image.createImage."""
    depth = next(d for d in (1, 2, 4, 8) if len(pal) <= 1 << d)
    raw = b''
    for row in im:
        bits = ''.join(format(v, '0%db' % depth) for v in row)
        bits += '0' * (-len(bits) % 8)
        raw += b'\0' + int(bits, 2).to_bytes(len(bits) // 8, 'big')
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', len(im[0]), len(im), depth, 3, 0, 0, 0))
    out += chunk(b'PLTE', rgb(pal))
    if trns:
        out += chunk(b'tRNS', bytes(trns))
    out += chunk(b'IDAT', zlib.compress(raw, 9))
    if cap is not None:
        assert len(out) + 12 <= cap, ('PNG over cap', len(out) + 12, cap)
        if cap - len(out) >= 24:
            out += chunk(b'paDd', bytes(cap - len(out) - 24))
    return out + chunk(b'IEND', b'')


def palfile(variants):
    """*pal.bin: u32 LE offset 41, u32 LE block length, then per variant the PLTE data plus its
    CRC (the code copies the block over the PNG and never recomputes the CRC)."""
    out = struct.pack('<II', 41, 3 * len(variants[0]) + 4)
    for pal in variants:
        assert len(pal) == len(variants[0])
        out += rgb(pal) + struct.pack('>I', crc(b'PLTE' + rgb(pal)))
    return out


def records(recs):
    return bytes(v for r in recs for v in r)


# ---------------------------------------------------------------- drawing helpers

def canvas(w, h, c=0):
    return [[c] * w for _ in range(h)]


def fill(im, x, y, w, h, c):
    for j in range(max(y, 0), min(y + h, len(im))):
        for i in range(max(x, 0), min(x + w, len(im[0]))):
            im[j][i] = c


def stamp(im, x, y, rows, k=1, c=None):
    """rows are strings: '.' leaves the pixel, a digit is a palette index (or c if given)."""
    for j, row in enumerate(rows):
        for i, ch in enumerate(row):
            if ch != '.':
                fill(im, x + i * k, y + j * k, k, k, int(ch) if c is None else c)


def disc(im, cx, cy, r, c):
    for j in range(len(im)):
        for i in range(len(im[0])):
            if (i - cx) ** 2 + (j - cy) ** 2 <= r * r:
                im[j][i] = c


# 3x5 font (M and W 5 wide, N 4 wide): char, width, five rows as base-32 bit masks.
GLYPHS = ('A325755 B365656 C334443 D365556 E374647 F374644 G334553 H355755 I372227 J311152 '
          'K355655 L344447 M5hrlhh N49db99 O325552 P365644 Q325563 R365655 S334216 T372222 '
          'U355557 V355552 W5hhlrh X355255 Y355222 Z371247 0375557 1326227 2361247 3361216 '
          '4355711 5374616 6334757 7371222 8375757 9375716 .100001 ,200012 !111101 ?361202 '
          "'111000 -300700 :101010 /311244 (212221 )221112 %351245 +302720 &325253 #357575 "
          '*305250').split(' ')
GLYPH = {g[0]: (int(g[1]), [int(c, 32) for c in g[2:]]) for g in GLYPHS}


def text(im, x, y, s, c, k=1):
    for ch in s:
        w, rows = GLYPH.get(ch, (3, [0] * 5))
        for j, bits in enumerate(rows):
            for i in range(w):
                if bits >> (w - 1 - i) & 1:
                    fill(im, x + i * k, y + j * k, k, k, c)
        x += (w + 1) * k


def text_width(s, k=1):
    return sum(GLYPH.get(ch, (3,))[0] + 1 for ch in s) * k - k


CUP = ['.11111111111.', '1111111111111', '1.111111111.1', '1.111111111.1', '.1.1111111.1.',
       '...1111111...', '....11111....', '.....111.....', '......1......', '......1......',
       '.....111.....', '....22222....', '...2222222...']


def ball(im, cx, cy, r):
    disc(im, cx, cy, r, 1)
    for dx, dy in ((0, 0), (-1, -1), (1, -1), (-1, 1), (1, 1)):
        disc(im, cx + dx * r * 6 // 10, cy + dy * r * 6 // 10, max(r // 4, 1), 2)


# ---------------------------------------------------------------- fonts

# Glyph numbers: 0 space, 1..26 A..Z, 27..36 0..9, 37..51 punctuation; the last five slots of
# each table are the accent marks (GameScreen.drawText). Byte 377 = height of glyph 20 = the
# line height H: the menus get lines of 1.5H+1 (font 0) and 3H+3 (fonts 1, 2) pixels.
CHARS = ' ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?\'-:/()%+&#*'


def font_sheet():
    im = canvas(3 + sum(GLYPH[c][0] for c in CHARS[1:]), 5)
    x, pos = 3, {' ': (3, 0)}
    for ch in CHARS[1:]:
        text(im, x, 0, ch, 1)
        pos[ch] = (GLYPH[ch][0], x)
        x += GLYPH[ch][0]
    return im, pos


def font_table(pos, glyphs, narrow_x, h, drop):
    cmap = bytearray([255] * 256)
    recs = []
    for n, ch in enumerate(CHARS):
        cmap[ord(ch)] = n
        if ch.isalpha():
            cmap[ord(ch.lower())] = n
        w, sx = pos[ch]
        recs.append([w, h, sx, 0, 0, drop])
    if narrow_x:
        # Lower-case x is never in the texts (they are stored upper case); the menu code measures
        # column layouts with strings of 'x', so it is a blank 2-pixel glyph.
        cmap[ord('x')] = len(recs)
        recs.append([2, h, 0, 0, 0, drop])
    while len(recs) < glyphs - 5:
        recs.append(recs[0])
    recs += [[3, 2, 0, 0, 0, 10]] * 5           # accents: blank
    out = bytes(cmap) + records(recs)
    assert out[377] == h
    return out


FONT_IM, FONT_POS = font_sheet()
FONT_PNG = png(FONT_IM, [0x000000, 0xFFFFFF], [0])
put('menu_font.png', png(FONT_IM, [0x000000, 0xFFFFFF], [0], 352), 352)
put('menu_fontpal.bin', palfile([[0, 0xFFFFFF], [0, 0xFFD800], [0, 0xA0C8F0]]), 60)
# Menu glyphs 5 high, as drawn, with yDrop = h (every glyph stands on startY + 10, so left-aligned
# text stays where it was). H = 5 gives lineHeights 8, 18, 18, the one the fixed geometry of the
# cup screens holds: 4 fixtures a matchday on screen 19, the group table's 4 rows above the soft
# keys, and bracket rows from y 49 (below the TEAM/SCORE header) with 6 in view.
put('menu_font.bin', font_table(FONT_POS, 68, True, 5, 5), 664)
put('font.png', FONT_PNG)
put('font.bin', font_table(FONT_POS, 57, False, 8, 7), 598)       # yDrop 7 centres the ink in 14 rows

# ---------------------------------------------------------------- menu art

im = canvas(128, 128)
for x in range(0, 128, 32):
    fill(im, x, 0, 16, 128, 1)
fill(im, 0, 0, 128, 2, 2), fill(im, 0, 126, 128, 2, 2), fill(im, 0, 0, 2, 128, 2), fill(im, 126, 0, 2, 128, 2)
put('bg_b.png', png(im, [0x0B3D1E, 0x0E4824, 0x2E7A3E]))

im = canvas(128, 128)
stamp(im, 25, 8, CUP, 6)
text(im, 64 - text_width('CHAMPIONS', 2) // 2, 100, 'CHAMPIONS', 3, 2)
put('bg_a.png', png(im, [0x102040, 0xE0B020, 0x906810, 0xFFFFFF]))

im = canvas(48, 48)
ball(im, 23, 23, 22)
put('logo0.png', png(im, [0xFFFFFF, 0xF4F4F4, 0x202020]))
im = canvas(text_width('FOOTBALL', 2) + 8, 18)
text(im, 4, 4, 'FOOTBALL', 1, 2)
put('logo1.png', png(im, [0xFFFFFF, 0x0B3D1E]))

im = canvas(20, 20)
ball(im, 9, 9, 9)
put('ml.png', png(im, [0, 0xF4F4F4, 0x202020], [0]))

im = canvas(48, 44)
stamp(im, 5, 3, CUP, 3)
put('wclogo.png', png(im, [0, 0xE0B020, 0x906810], [0]))

STAND = [0xB03030, 0x3050B0, 0xC0A020, 0x308040, 0x803090, 0xD06020, 0x4090C0, 0x905030,
         0x606060, 0xA02060, 0x208080, 0x707020]
im = canvas(52, 12 * 39)
for s in range(12):
    y = 39 * s
    fill(im, 0, y + 9, 52, 2, 1)
    fill(im, 0, y + 11, 52, 14, 4 + s)
    for j in range(y + 12, y + 24, 2):
        for i in range((j // 2) % 2, 52, 3):
            im[j][i] = 3
    fill(im, 0, y + 25, 52, 14, 2)
    fill(im, 0, y + 31, 52, 1, 3)
put('stads.png', png(im, [0x80B0E0, 0x909090, 0x2E8B2E, 0xF0F0F0] + STAND))

ARROW_UP = ['...1...', '..111..', '.11111.', '1111111']
im = canvas(14, 4)
stamp(im, 0, 0, ARROW_UP), stamp(im, 7, 0, ARROW_UP[::-1])
put('menu_arrows.png', png(im, [0, 0xFFFFFF], [0]))
put('menu_arrows.bin', records([[7, 4, 7, 0], [7, 4, 0, 0]]), 8)        # 0 below the list, 1 above

im = canvas(16, 14)                               # row cap; drawRow puts the 8x8 icon in its left part
for y, cut in enumerate([5, 3, 2, 1, 1, 0, 0, 0, 0, 1, 1, 2, 3, 5]):
    fill(im, cut, y, 16 - cut, 1, 1)
put('bar_end.png', png(im, [0, 0x2A4A7A], [0], 155), 155)
put('bar_endpal.bin', palfile([[0, 0x2A4A7A], [0, 0xE07800]]), 40)

ICONS = [  # 8x8: ball, gear, question, cross, cup, person
    ['..1111..', '.112211.', '11222211', '12211221', '12211221', '11222211', '.112211.', '..1111..'],
    ['...11...', '.111111.', '.12..21.', '112..211', '112..211', '.12..21.', '.111111.', '...11...'],
    ['.111111.', '11....11', '.....11.', '....11..', '...11...', '...11...', '........', '...11...'],
    ['11....11', '111..111', '.111111.', '..1221..', '..1221..', '.111111.', '111..111', '11....11'],
    ['11111111', '12222221', '.122221.', '..1221..', '...11...', '...11...', '..1111..', '.111111.'],
    ['...11...', '..1221..', '...11...', '.111111.', '1.1111.1', '..1..1..', '..1..1..', '.11..11.'],
]
im = canvas(48, 8)
for n, icon in enumerate(ICONS):
    stamp(im, 8 * n, 0, icon)
put('menu_icons.png', png(im, [0, 0xFFFFFF, 0x808080], [0], 736), 736)
ROW_ICON = '01230054045151100100'                    # menu row -> icon (GameScreen.drawMenu)
put('menu_icons.bin', records([[8, 8, 8 * int(c), 0] for c in ROW_ICON]), 80)
USERPAL = [[0, 0xC8C8C8, 0x606060], [0, 0xFFD800, 0xC06000]]        # shared by menu_icons, user
put('userpal.bin', palfile(USERPAL), 52)

im = canvas(16, 8)
stamp(im, 0, 0, ICONS[5])
stamp(im, 8, 0, ['11111111', '12222221', '12222221', '12222221', '11111111', '...11...', '.111111.', '........'])
put('user.png', png(im, [0, 0xFFFFFF, 0x808080], [0], 182), 182)
put('user.bin', records([[8, 8, 0, 0], [8, 8, 8, 0]]), 8)            # 0 human, 1 CPU

im = canvas(16, 5)
stamp(im, 0, 0, ['..1', '.11', '111', '.11', '..1']), stamp(im, 3, 0, ['1..', '11.', '111', '11.', '1..'])
stamp(im, 6, 0, ['..1..', '.111.', '11111']), stamp(im, 11, 0, ['11111', '.111.', '..1..'])
put('arrows.png', png(im, [0, 0xFFFF00], [0]))
put('arrows.bin', records([[3, 5, 0, 0], [3, 5, 3, 0], [5, 3, 6, 0], [5, 3, 11, 0]]), 16)

im = canvas(42, 56, 1)                            # own half, own goal at the top
for x, y, w, h in ((0, 0, 42, 56), (10, 0, 22, 11), (16, 0, 10, 4)):
    fill(im, x, y, w, 1, 2), fill(im, x, y + h - 1, w, 1, 2), fill(im, x, y, 1, h, 2), fill(im, x + w - 1, y, 1, h, 2)
for a in range(0, 180, 6):
    im[55 - round(6 * math.sin(math.radians(a)))][21 + round(6 * math.cos(math.radians(a)))] = 2
put('sp.png', png(im, [0, 0x2E8B2E, 0xE0E0E0]))

im = canvas(5, 5)
stamp(im, 0, 0, ['.111.', '11211', '12221', '11211', '.111.'])
put('small_injury.png', png(im, [0, 0xFFFFFF, 0xE02020], [0]))

# ---------------------------------------------------------------- match art

# pitch.png: 8x8 tiles, map byte v = tile at x (v >> 4) * 8, y (v & 15) * 8. Tile 0 is grass,
# 1..8 a line of slope +1/4 at height 0..7 (lines along the pitch width), 9..15 and 16 the same
# with slope -1/4 (lines along its length), 17 a spot.
im = canvas(16, 128)


def line_tile(v, o, s):
    for i in range(8):
        y = math.floor(o + 0.5 + s * (i - 3.5))
        if 0 <= y < 8:
            im[(v & 15) * 8 + y][(v >> 4) * 8 + i] = 1


for o in range(8):
    line_tile(1 + o, o, 0.25)
    line_tile(9 + o, o, -0.25)
fill(im, 11, 11, 2, 2, 1)                          # tile 17
put('pitch.png', png(im, [0x2E8B2E, 0xF0F0F0], cap=420), 420)
put('pitchpal.bin', palfile([[0x24703A, 0xD8E0E0], [0x2E8B2E, 0xF0F0F0]]), 40)   # 0 wet, 1 dry

pitch_map = bytearray(144 * 36)


def pitch_line(x0, y0, x1, y1):
    """World line (x 0..96 across, y 0..160 along) onto the 144x36 tile map: px = 4(x+y)+64,
    py = x-y+176; a tile is set where the line crosses its middle column."""
    s = 0.25 if y0 == y1 else -0.25
    n = int(8 * (abs(x1 - x0) + abs(y1 - y0))) + 1
    for k in range(n + 1):
        x, y = x0 + (x1 - x0) * k / n, y0 + (y1 - y0) * k / n
        px, py = 4 * (x + y) + 64, x - y + 176
        col, row = int(px) >> 3, int(py) >> 3
        yc = py + s * (col * 8 + 3.5 - px) - row * 8
        if 0 <= yc < 8 and 0 <= col < 144 and 0 <= row < 36:
            pitch_map[row * 144 + col] = (1 + int(yc)) if s > 0 else (9 + int(yc))


for y in (0, 80, 160):
    pitch_line(0, y, 96, y)
pitch_line(0, 0, 0, 160), pitch_line(96, 0, 96, 160)
for y0, y1 in ((0, 16), (160, 144)):
    pitch_line(28, y1, 68, y1), pitch_line(28, y0, 28, y1), pitch_line(68, y0, 68, y1)
for x, y in ((48, 80), (48, 11), (48, 149)):
    pitch_map[int(x - y + 176) // 8 * 144 + int(4 * (x + y) + 64) // 8] = 17
put('pitch.map', pitch_map, 5184)

# players_new.png: entries 0-2 shirt and 3-5 shorts (rewritten per kit by the code), 6 the
# transparent background, 7 skin, 8 hair and boots.
HEAD = ['..8888..', '..8778..', '...77...', '.000000.', '70000007', '7.0000.7', '..0000..',
        '..3333..', '..3333..']
LEGS = [['..7..7..', '..7..7..', '..7..7..', '..0..0..', '.88..88.'],
        ['.7....7.', '.7....7.', '7......7', '0......0', '8......8'],
        ['...77...', '...77...', '...77...', '...00...', '..8888..']]
im = canvas(38, 14, 6)
for n, legs in enumerate(LEGS):
    stamp(im, 8 * n, 0, HEAD + legs)
stamp(im, 24, 9, ['.88...........', '87700000033777', '87700000033778', '.77.0000033.88', '..............'])
PLAYER_PAL = [0xD02020, 0xA01818, 0x801010, 0xF0F0F0, 0xC0C0C0, 0xA0A0A0, 0x000000, 0xF0C090, 0x302010]
atlas = png(im, PLAYER_PAL, [255] * 6 + [0], 2720)
assert atlas[33:37] == struct.pack('>I', 27) and atlas[37:41] == b'PLTE'
put('players_new.png', atlas, 2720)
frames = []
for f in range(40):
    if f in (4, 5, 30, 31):
        frames.append([14, 5, 24, 9, 7, 5])                     # lying
    elif 6 <= f < 30:
        frames.append([8, 14, 8 * ((f - 6) % 3), 0, 4, 14])    # walk cycle
    else:
        frames.append([8, 14, 0, 0, 4, 14])                     # standing, jumping
put('players_new.bin', records(frames), 240)

im = canvas(20, 12)
for j in range(8):
    for i in range(16):
        if (i + j) % 4 == 0 or (i - j) % 4 == 0:
            im[j][i] = 2
fill(im, 16, 0, 1, 12, 1), fill(im, 17, 0, 2, 2, 1)
put('goalbits.png', png(im, [0, 0xFFFFFF, 0xA8A8A8], [0]))
put('goalbits.bin', records([[16, 4, 0, 0], [1, 12, 16, 0], [2, 2, 17, 0], [16, 4, 0, 4]]), 16)

# marker.png: three sets (controlled, focus, nearest player), each four 5x5 arrows (down,
# left, right, up) and a 5x3 head marker; markoff.bin records 0-4, 5-9, 10-14.
im = canvas(25, 15)
ARROWS = [['11111', '11111', '.111.', '.111.', '..1..'], ['...11', '.1111', '11111', '.1111', '...11'],
          ['11...', '1111.', '11111', '1111.', '11...'], ['..1..', '.111.', '.111.', '11111', '11111']]
for s in range(3):
    for d, a in enumerate(ARROWS):
        stamp(im, 5 * d, 5 * s, a, c=1 + s)
    stamp(im, 20, 5 * s, ['11111', '.111.', '..1..'], c=1 + s)
put('marker.png', png(im, [0, 0xFFE000, 0xFF4040, 0x40E0FF], [0]))
put('markoff.bin', records([r for s in range(3) for r in [[5, 5, 5 * d, 5 * s] for d in range(4)] + [[5, 3, 20, 5 * s]]]), 60)

im = canvas(10, 80)
for f in range(32):
    x, y = 5 * (f // 16), 5 * (f % 16)
    stamp(im, x, y, ['.222.', '21112', '21112', '21112', '.222.'])
    im[y + 1 + 2 * (f % 4 // 2)][x + 1 + 2 * (f % 2)] = 2
put('ball.png', png(im, [0, 0xFFFFFF, 0x303030], [0]))

im = canvas(36, 18)
for f in range(4):
    fill(im, 9 * f, 2, 1, 16, 1)
    for i in range(6):
        fill(im, 9 * f + 1 + i, 2 + (i + f) % 2, 1, 4, 2)
put('cornerflag.png', png(im, [0, 0xFFFFFF, 0xF03030], [0]))

im = canvas(text_width('REPLAY') + 4, 9, 1)
text(im, 2, 2, 'REPLAY', 2)
put('replay.png', png(im, [0, 0xB01010, 0xFFFFFF], [0]))

im = canvas(7, 5)
stamp(im, 0, 0, ['.11111.', '1.....1', '1..1..1', '1.....1', '.11111.'])
put('target.png', png(im, [0, 0xFFFF00], [0]))

im = canvas(12, 5)                                # columns step width + 1 left of the score
stamp(im, 0, 0, ['.11.', '1..1', '1..1', '1..1', '.11.'])
stamp(im, 4, 0, ['2..2', '2..2', '.22.', '2..2', '2..2'])
stamp(im, 8, 0, ['.33.', '3333', '3333', '3333', '.33.'])
put('penalties.png', png(im, [0, 0x909090, 0xF03030, 0x30D030], [0]))
put('penalties.bin', records([[4, 5, 0, 0], [4, 5, 4, 0], [4, 5, 8, 0]]), 12)   # not taken, missed, scored

# hud.png: bar caps and bodies 11 high, the power meter below; records 1, 3-6 share one size.
im = canvas(32, 20)
fill(im, 0, 0, 14, 11, 1), fill(im, 0, 0, 14, 1, 2), fill(im, 0, 10, 14, 1, 2)
fill(im, 0, 0, 1, 11, 0), fill(im, 1, 0, 1, 11, 2), fill(im, 13, 0, 1, 11, 0), fill(im, 12, 0, 1, 11, 2)
fill(im, 0, 12, 5, 6, 2), fill(im, 1, 13, 3, 4, 1), fill(im, 5, 12, 1, 8, 3)
put('hud.png', png(im, [0, 0x102850, 0xE0E0E0, 0xFFE000], [0]))
put('hud.bin', records([[4, 11, 0, 0], [5, 11, 4, 0], [4, 11, 0, 0], [5, 11, 4, 0], [5, 11, 4, 0],
                        [5, 11, 4, 0], [5, 11, 4, 0], [5, 11, 9, 0], [2, 6, 0, 12], [3, 6, 2, 12],
                        [2, 6, 0, 12], [1, 8, 5, 12]]), 48)
im = canvas(21, 4)
fill(im, 7, 0, 7, 4, 1), fill(im, 14, 0, 7, 4, 2)
put('hud_bar.png', png(im, [0x30D030, 0xE0E020, 0xE03020]))

# ---------------------------------------------------------------- tables

put('sin.bin', b''.join(struct.pack('<H', round(65536 * math.sin(2 * math.pi * k / 256))) for k in range(64)), 128)

# atan.bin: 8 blocks (x<0, y<0, |x|>|y|) of (start, step), 64 increment bits of
# f(r) = round(128/pi * atan(r/64)), then the four |x| == |y| angles.
f = [round(128 / math.pi * math.atan(r / 64)) for r in range(65)]
atan = bytes(v & 255 for p in ((0, 1), (64, -1), (128, -1), (64, 1), (0, -1), (192, 1), (128, 1), (192, -1)) for v in p)
atan += int(''.join(str(f[r + 1] - f[r]) for r in range(64)), 2).to_bytes(8, 'big')
atan += bytes([32, 32, 96, 96, 224, 224, 160, 160])
put('atan.bin', atan, 32)

# forms.bin: 7 formations x 5 rows (defence first) x 11 bytes: count, then (slot 2..11, role).
FORMS = ['2:1 3:2 4:2 5:3|6:4 7:5 8:5 9:6|||10:8 11:9',        # 4-4-2
         '2:1 3:2 4:2 5:3|6:4 7:5 8:6|||9:7 10:8 11:9',        # 4-3-3
         '2:2 3:2 4:2|5:1 6:4 7:5 8:6 9:3|||10:8 11:9',        # 3-5-2
         '2:1 3:2 4:2 5:2 6:3|7:4 8:5 9:6|||10:8 11:9',        # 5-3-2
         '2:1 3:2 4:2 5:3|6:4 7:5 8:5 9:6|||10:5 11:8',        # 4-5-1
         '2:1 3:2 4:2 5:3|6:5 7:5|8:4 9:6 10:5||11:8',         # 4-2-3-1
         '2:2 3:2 4:2|5:4 6:5 7:5 8:6|||9:7 10:8 11:9']        # 3-4-3
forms = b''
for form in FORMS:
    for row in form.split('|'):
        pairs = [int(v) for p in row.split() for v in p.split(':')]
        forms += bytes([len(pairs) // 2] + pairs + [0] * (10 - len(pairs)))
put('forms.bin', forms, 385)

# pstate.bin: 50 actions [frame code, lock, next action, flags]; spare slots idle like action 4.
# Lock 1 holds set pieces; lock 2 keeps the receiver (9), the dribbler (10), the marker or
# user-steered player (12) and the ball chaser (20) off the positioning AI, which would leave a
# held or loose ball frozen, while still letting them win the ball (GameCore.touchBall tests
# lock != 1). A receiver whose wait runs out chases the ball (next 20), as GameCore does when
# his own count of it ends. Action 5 counts in team[5] as it is given: the CPU takes a set piece
# only once the two counts add up to 12, 20 or 22.
IDLE = (32, 0, 4, 0x02)
PSTATE = {0: (6, 0, 1, 0), 1: (6, 0, 3, 0), 2: (32, 1, 4, 0x02), 3: (32, 0, 4, 0x16), 5: (6, 0, 4, 0x05),
          9: (32, 2, 20, 0x02), 10: (6, 2, 10, 0), 12: (6, 2, 12, 0), 13: (6, 0, 13, 0),
          14: (6, 1, 15, 0x01), 15: (4, 1, 15, 0x02),
          16: (6, 1, 17, 0x01), 17: (32, 1, 17, 0x02), 18: (6, 1, 19, 0), 19: (4, 1, 4, 0x02), 20: (6, 2, 4, 0),
          21: (6, 0, 4, 0), 23: (30, 0, 4, 0x22), 24: (6, 0, 4, 0x01), 25: (6, 1, 26, 0x01),
          26: (32, 1, 26, 0x02), 27: (6, 1, 28, 0x01), 28: (32, 1, 28, 0x02), 29: (6, 1, 30, 0x01),
          30: (32, 1, 30, 0x02), 31: (6, 1, 32, 0x01), 32: (32, 1, 32, 0x02), 33: (4, 0, 37, 0),
          34: (30, 0, 4, 0x22), 35: (6, 1, 36, 0x01), 36: (32, 1, 36, 0x12), 37: (30, 0, 4, 0x22),
          39: (30, 1, 41, 0), 40: (30, 1, 42, 0), 41: (30, 1, 43, 0x22), 42: (30, 1, 43, 0x22),
          43: (32, 1, 4, 0x02), 44: (6, 0, 9, 0), 45: (6, 0, 4, 0), 47: (6, 0, 4, 0), 48: (6, 0, 4, 0),
          49: (0, 1, 43, 0x22)}
put('pstate.bin', records(PSTATE.get(a, IDLE) for a in range(50)), 200)

# ---------------------------------------------------------------- teams (international_sl)

# name, code, home shirt, home shorts, away shirt, away shorts (GameCore.kitRgb indices:
# 1 white, 2 black, 5 yellow, 10 orange, 20 red, 25 maroon, 47 green, 49 dark green, 53 sky
# blue, 59 blue, 63 navy)
TEAMS = '''Argentina ARG 53 2 63 63|Australia AUS 5 49 49 1|Austria AUT 20 1 1 2|Belgium BEL 20 2 1 20
Brazil BRA 5 59 59 1|Cameroon CMR 47 20 5 47|Canada CAN 20 1 1 20|Chile CHL 20 59 1 1
Colombia COL 5 59 20 59|Croatia HRV 20 1 63 63|Denmark DNK 20 1 1 20|Egypt EGY 20 1 1 2
France FRA 59 1 1 59|Germany DEU 1 2 2 1|Ghana GHA 1 1 20 20|Greece GRC 59 1 1 59
Ireland IRL 47 1 1 47|Italy ITA 59 1 1 59|Japan JPN 63 1 1 63|Korea KOR 20 2 1 1
Mexico MEX 47 1 1 20|Morocco MAR 20 47 1 1|Netherlands NLD 10 1 1 10|Nigeria NGA 47 1 1 47
Norway NOR 20 1 1 63|Poland POL 1 20 20 1|Portugal PRT 25 47 1 1|Senegal SEN 1 47 47 5
Spain ESP 20 63 1 1|Sweden SWE 5 59 59 5|Uruguay URY 53 2 1 1|USA USA 1 63 63 1'''.replace('\n', '|').split('|')
KIT_RGB = {1: 0xF1F2F5, 2: 0x141317, 5: 0xF2EF3D, 10: 0xF1B02E, 20: 0xDC2A2A, 25: 0x961228,
           47: 0x3AB028, 49: 0x337755, 53: 0xACD1FE, 59: 0x1975C4, 63: 0x224499}
ROLES = [0, 1, 2, 2, 3, 4, 5, 5, 6, 8, 9, 0, 2, 5, 8]      # natural positions, 4-4-2 order, 4 subs


def name16(s):
    b = s.upper().encode('ascii')
    assert len(b) <= 15
    return b + bytes(16 - len(b))


sl = bytearray(42)
sl[1:17] = name16('International')
sl[17:20] = bytes([len(TEAMS), 15, 3])
sl[24:30] = bytes([0, 0, 3, 0, 0, 16])                     # step 0: 3 group rounds, 16 go through
flags = canvas(16, 12 * len(TEAMS))
flag_pal = [0xF1F2F5]
for t, team in enumerate(TEAMS):
    name, code, *kit = team.split()
    hs, hh, as_, ah = map(int, kit)
    rec = name16(name) + bytes([t % 7, 1, hh, hs, ah, as_])
    rec += bytes(3 + (t * 3 + k * 5) % 6 for k in range(5)) + code.encode('ascii')
    for p in range(15):
        nib = [5 + (t * 7 + p * 5 + k * 3) % 5 for k in range(4)]
        rec += name16('Player %d' % (p + 1)) + bytes([0, ROLES[p], nib[0] << 4 | nib[1], 0x50 | nib[2], nib[3] << 4 | 6, 0])
    assert len(rec) == 360
    sl += rec
    cols = []
    for c in (KIT_RGB[hs], KIT_RGB[hh] if hh != hs else 0xF1F2F5, KIT_RGB[as_]):
        if c not in flag_pal:
            flag_pal.append(c)
        cols.append(flag_pal.index(c))
    for j in range(12):
        for i in range(16):
            band = [i * 3 // 16, j * 3 // 12, 0 if 5 <= i <= 7 or 5 <= j <= 6 else 1][t % 3]
            flags[12 * t + j][i] = cols[band]
flag_png = png(flags, flag_pal)
assert len(sl) == 11562 and len(flag_png) <= 13436 - 11566
put('international_sl', sl + struct.pack('>I', len(flag_png)) + flag_png, 13436)

# ---------------------------------------------------------------- menu.bin

# Section 0: strings by id (ids used by the code are fixed; see GameScreen / GameCore).
S = {0: 'Press 5 to continue', 1: 'Cup', 2: 'Select', 14: 'Back', 15: 'OK', 16: 'Stadium', 17: 'Play',
     18: 'Exit', 19: 'Main menu', 20: 'Options', 21: 'Continue', 22: 'Help', 23: 'Game mode',
     24: 'Practice', 25: 'Quick match', 26: 'Friendly', 27: 'Cup', 28: 'Penalties', 29: 'Loading...',
     30: 'Knockout', 31: 'Sound', 32: 'Difficulty', 33: 'Match length', 34: 'Next match', 35: 'Table',
     36: 'Help', 37: 'Fixtures', 38: 'Squad', 39: 'Substitutions', 40: 'New cup', 42: 'Team',
     44: 'Resume', 45: 'Swap', 46: 'Cancel', 47: 'Paused', 48: 'Cup in progress', 51: 'Demo',
     52: 'Match stats', 53: 'v', 54: 'Standings', 55: 'Goals', 56: 'Shots', 57: 'On target',
     58: 'Corners', 59: 'Knockout stage', 60: 'Eliminated', 61: 'Congratulations!', 62: 'Fouls',
     63: 'Options', 84: 'Possession', 85: 'Shoot-out', 86: 'Demo version. You have 9 plays left.',
     87: 'Demo over', 96: 'Quit match', 126: 'Group stage', 138: 'Demo version. This is your last play.',
     140: 'The demo has ended. Get the full game to keep playing.'}
HINTS = ['Hold 5 longer for a long pass.', 'Press * without the ball to slide in.',
         'Change formation from the pause menu.', 'Wide tactics stretch the other team.',
         'Two yellow cards make a red card.', 'On a wet pitch tackles slide further.',
         'Swap tired players in the squad screen.', 'Only the best teams reach the knockout rounds.',
         'Match length is set in Options.', 'On Hard your players tire sooner.',
         'Win your group matches to reach the knockout rounds.']
S.update(zip(range(3, 14), HINTS))
HELP = [('Controls', 'Use 2, 4, 6 and 8 to run, 1, 3, 7 and 9 to run diagonally. Hold 5 to pass and * '
                     'to shoot. The left soft key pauses the game.'),
        ('Passing', 'Tap 5 for a short pass to the marked team mate, hold it longer for a long ball. '
                    'The direction keys pick the team mate.'),
        ('Shooting', 'Hold * to build up power, let go to shoot. Aim with the direction keys while '
                     'the bar fills.'),
        ('Tackling', 'Without the ball press * to slide in and 5 to switch to the player nearest the '
                     'ball. A late tackle is a foul and may cost a card.'),
        ('Set pieces', 'At throw-ins, corners and free kicks aim with 4 and 6, set the height with 2 '
                       'and 8, then press 5.'),
        ('Squad', 'Pick a player with 5, then the player to swap with. Injured and sent off players '
                  'cannot play. Up to 3 substitutions per match.'),
        ('Formation', 'Choose one of seven formations with 4 and 6. The map shows where your players '
                      'line up.'),
        ('Tactics', 'Choose how your team plays: defensive, normal, attacking, forwards up, wide or '
                    'narrow.'),
        ('Game modes', 'Practice and Quick match are single games. Friendly lets you pick both teams. '
                       'Cup starts with groups, then knockout rounds. Penalties is a shoot-out.'),
        ('About', 'A football game for mobile phones. Version 0.4.2. Placeholder art, sound and text.')]
for n, (title, body) in enumerate(HELP):
    S[74 + n], S[64 + n] = title, body
assert 50 not in S and S[86].count('9') == 1                  # screen 1 puts the plays left over the 9
assert not set('!%') & set(S[140])                           # style 5 would need '#' or '^' and '&'

LISTS = {1: 'Dry pitch|Wet pitch',
         2: 'A big bowl with a loud home crowd.|An old ground close to the river.|'
            'A new arena with a closing roof.|A windy ground by the sea.|A small stadium in the hills.|'
            'A city ground with steep stands.|A quiet stadium by the lake.|A stadium among the trees.|'
            'A valley ground, cold at night.|A huge arena for big finals.|A harbour ground with old stands.|'
            'A modern stadium on the coast.',
         3: '|'.join('Group ' + g for g in 'ABCDEFGH'), 4: 'Winner|Runner-up|Third place', 5: 'Team|Score',
         6: '#|Team|P|W|D|L|Pt', 8: 'Press 5', 9: 'Knockout cup|Group table',
         10: 'Practice|Quick match|Friendly|Cup|Penalties|Knockout cup',
         11: 'Half time|Full time|Extra time|Penalties',
         12: 'Throw-in|Goal kick|Corner|Free kick|Penalty|Goal!|Own goal|Yellow card|Red card|Offside',
         13: '|Name|Po|St|Pw|Sk|Sp|Tk|Fm',
         14: 'GK|LB|CB|RB|LM|CM|RM|LF|CF|RF|Sub|-|-|-|-|-', 15: 'Off|On', 16: 'Easy|Normal|Hard',
         17: '3 min|5 min|7 min', 18: 'Defensive|Normal|Attacking|Forwards up|Wide|Narrow',
         19: '4-4-2|4-3-3|3-5-2|5-3-2|4-5-1|4-2-3-1|3-4-3',
         20: 'Round of 16|Quarter-finals|Semi-finals|Finals|Final places|Cup|Final|Third place',
         22: 'City Bowl|River Park|North Arena|Sea Road|Hill Park|Central Ground|Lakeside|Forest Park|'
             'Valley Ground|Grand Arena|Harbour Road|Coast Stadium',
         23: 'Matchday 1|Matchday 2|Matchday 3'}
LISTS = {k: v.split('|') for k, v in LISTS.items()}
assert all(len(s) <= 99 for s in LISTS[2]) and all(len(s) <= 24 for s in LISTS[11] + LISTS[12])

# Section 4: box layouts. Box: background (-1 none), align, x, y, w, h, then the font whose line
# height spaces the box's lines, 0 if left out: font 0 steps 9 pixels (lineHeights[0] + 1), font
# 1 steps 19; the 14-pixel bars of menu lists and options take font 1 (rows 15 apart).
TITLE = (-1, 24, 37, 23, 91, 14)
LAYOUTS = [[TITLE, (-1, 20, 0, 40, 128, 72, 1)],                       # 0 menu list
           [(0, 20, 2, 38, 124, 54), TITLE],                           # 1 text page: 5 lines a page
           [(-1, 17, 0, 14, 128, 100)],                                # 2 full screen, centred
           [(-1, 20, 0, 14, 128, 100)],                                # 3 full screen, left
           [(-1, 20, 0, 0, 128, 13), (-1, 20, 0, 14, 128, 114)],       # 4 squad
           [(-1, 17, 0, 0, 128, 40), (-1, 17, 0, 44, 128, 76)],        # 5 match stats, above the soft keys
           [TITLE, (-1, 20, 0, 42, 128, 14), (-1, 17, 0, 56, 128, 72)],  # 6 formation / tactics
           [TITLE, (-1, 20, 0, 30, 128, 92, 1)],                       # 7 options
           [TITLE, (-1, 17, 8, 40, 112, 72)],                          # 8 next fixture
           [TITLE, (-1, 20, 8, 50, 112, 30)]]                          # 9 shoot-out result
L_MENU, L_TEXT, L_FULL, L_FULL_LEFT, L_SQUAD, L_STATS, L_OPTION, L_OPTIONS, L_FIXTURE, L_RESULT = range(10)
# Layout header bytes 4-6 (default 0, 0, 255): flags (bit 1: no highlight bar, so the list is not
# indented 14 pixels), the step of 2/8 in lines, and the box that scrolls: 4/6 move its x by
# scrollX, 2/8 its lines. Squad rows scroll with their column labels, and the group table
# (screen 18) with 4/6 over the range GameScreen gives it.
HEAD = {L_SQUAD: (2, 0, 1), L_STATS: (0, 2, 1), L_FULL_LEFT: (0, 0, 0)}

# Section 2: screens. Records are [text id, type, arg, style]; items [label, type, arg, action];
# soft keys use the item format (type 8 = the highlighted item, label 255 = none).
SEL, BACK, NONE = (2, 8, 0, 0), (14, 3, 0, 16), (255, 255, 0, 0)
TO_MENU = (21, 3, 0, 0)
BLANK = 50                                        # empty string: styles 32 and 53 also draw the text
N_STRINGS = 141


def T(sid, style=1):
    return (sid, 0, 0, style)


def scr(layout, boxes, items=(), lsk=SEL, rsk=BACK, listbox=1, back=0):
    recs = [r for box in boxes for r in box]
    assert all(r[0] < N_STRINGS for r in recs + list(items)) and all(k[0] < N_STRINGS or k[0] == 255 for k in (lsk, rsk))
    assert all(r[2] in LISTS for r in items if r[1] in (4, 9))
    head = [len(recs), len(items), layout, listbox, back, 0] + [len(b) for b in boxes] + [0] * (4 - len(boxes))
    return bytes(head) + records([lsk, rsk] + recs + list(items)) + b'\xff' * 4


PAUSE = [(44, 0, 0, 61), (39, 3, 21, 0), (80, 3, 22, 0), (81, 3, 23, 0), (96, 3, 0, 62)]
SQUAD = [(BLANK, 0, 0, 34 + i) for i in range(15)]
STATS = [r for n, lbl in enumerate((55, 56, 57, 58, 62, 84)) for r in ((lbl, 0, 0, 54), (BLANK, 0, 0, 55 + n))]
UNUSED = scr(L_MENU, [[T(BLANK)], []], lsk=(14, 3, 0, 0), rsk=(14, 3, 0, 0))
SCREENS = {
    0: scr(L_MENU, [[T(19)], []], [(17, 3, 5, 0), (20, 3, 6, 0), (22, 3, 30, 0), (18, 0, 0, 4)], rsk=(18, 0, 0, 4)),
    1: scr(L_MENU, [[T(51), (86, 0, 0, 2)], []], lsk=(21, 3, 0, 3), rsk=NONE),     # demo: plays left
    2: scr(L_TEXT, [[(140, 1, 0, 5)], [T(87)]], lsk=(18, 0, 0, 4), rsk=NONE, listbox=0),  # demo over
    3: scr(L_MENU, [[T(48)], []], [(21, 3, 9, 0), (40, 3, 12, 9)]),
    5: scr(L_MENU, [[T(23)], []], [(24, 3, 13, 0), (25, 3, 34, 12), (26, 3, 13, 0), (27, 3, 12, 0),
                                   (28, 3, 13, 0), (30, 3, 12, 0)]),
    6: scr(L_OPTIONS, [[T(20)], []], [(31, 4, 15, 13), (32, 4, 16, 14), (33, 4, 17, 15)], lsk=(15, 3, 0, 0)),
    9: scr(L_MENU, [[T(BLANK, 18)], []], [(34, 3, 10, 29), (35, 3, 18, 0), (37, 3, 19, 0), (38, 3, 20, 0),
                                      (19, 3, 0, 0)]),
    10: scr(L_FIXTURE, [[T(BLANK, 18)], [T(BLANK, 19)]], lsk=(17, 3, 34, 0), back=9),
    12: scr(L_MENU, [[T(BLANK, 18)], []], [(42, 3, 9, 20)]),
    13: scr(L_MENU, [[T(BLANK, 18)], []], [(42, 3, 14, 20), (42, 3, 14, 21)]),
    14: scr(L_MENU, [[T(BLANK, 18)], []], [(42, 3, 34, 22), (42, 3, 34, 23)]),
    15: scr(L_FULL, [[T(BLANK, 25)]], lsk=TO_MENU, rsk=NONE, listbox=0),
    16: scr(L_FULL, [[T(BLANK, 26)]], lsk=TO_MENU, rsk=NONE, listbox=0),
    17: scr(L_FULL, [[T(BLANK, 28)]], lsk=TO_MENU, rsk=NONE, listbox=0),
    18: scr(L_FULL_LEFT, [[T(BLANK, 31)]], lsk=(21, 3, 0, 16), listbox=0, back=9),
    19: scr(L_FULL_LEFT, [[T(BLANK, 32)]], lsk=(21, 3, 0, 16), listbox=0, back=9),
    20: scr(L_SQUAD, [[T(BLANK, 33)], []], SQUAD, lsk=(45, 8, 0, 0), rsk=(15, 3, 0, 16), back=9),
    21: scr(L_SQUAD, [[T(BLANK, 33)], []], SQUAD, lsk=(45, 8, 0, 0), rsk=(15, 3, 0, 16), back=25),
    22: scr(L_OPTION, [[T(80)], [], [T(BLANK, 50)]], [(80, 9, 19, 49)], lsk=(15, 3, 0, 16), rsk=(46, 3, 0, 16), back=25),
    23: scr(L_OPTION, [[T(81)], [], [T(BLANK, 52)]], [(81, 9, 18, 51)], lsk=(15, 3, 0, 16), rsk=(46, 3, 0, 16), back=25),
    24: scr(L_STATS, [[T(52), T(BLANK, 53)], STATS], lsk=(21, 3, 0, 16), rsk=NONE, listbox=0),
    25: scr(L_MENU, [[T(47)], []], PAUSE, rsk=PAUSE[0]),
    26: scr(L_MENU, [[T(47)], []], [PAUSE[0], PAUSE[4]], rsk=PAUSE[0]),
    29: scr(L_RESULT, [[T(85)], [T(BLANK, 63)]], lsk=(21, 3, 0, 16), rsk=NONE),
    30: scr(L_MENU, [[T(22)], []], [(74 + i, 3, 31, 64 + i) for i in range(10)]),
    31: scr(L_TEXT, [[(64, 1, 0, 0)], [T(74)]], lsk=NONE, listbox=0, back=30),     # text patched per topic
    34: scr(L_FULL, [[T(BLANK, 76)]], lsk=(17, 0, 0, 75), listbox=0),
}


def menu_bin():
    strs = [S.get(i, '') for i in range(N_STRINGS)]
    lists = [LISTS.get(i, ['-']) for i in range(24)]
    screens = [SCREENS.get(i, UNUSED) for i in range(35)]
    sections = [(0, len(strs)), (1, len(lists)), (2, len(screens)), (4, len(LAYOUTS))]
    data = bytearray(4 + 8 * len(sections))
    tables = {}
    for sid, n in sections:
        tables[sid] = len(data)
        data += bytes(4 + 4 * n)
    struct.pack_into('<I', data, 0, len(sections))
    for k, (sid, n) in enumerate(sections):
        struct.pack_into('<I', data, tables[sid], n)
        struct.pack_into('<II', data, 4 + 8 * k, sid, tables[sid])

    def add(blob):
        data.extend(blob)
        return len(data) - len(blob)

    def enc(s):
        b = s.upper().encode('latin-1')
        assert len(b) <= 300 and all(chr(c) in FONT_POS for c in b), s
        return struct.pack('<H', len(b)) + b

    def index(sid, i, off):
        struct.pack_into('<I', data, tables[sid] + 4 + 4 * i, off)

    for i, boxes in enumerate(LAYOUTS):
        out = struct.pack('<I', len(boxes)) + bytes(HEAD.get(i, (0, 0, 255)) + (0,))
        for bg, align, x, y, w, h, *font in boxes:
            out += struct.pack('<iii', bg, 0xFFFFFF, 0xFFFF00) + bytes([align, font[0] if font else 0, x, y, w, h])
        index(4, i, add(out))
    # The about text (73) must hold "0.4.2" inside file bytes 2000..2999, where
    # FIFAWC.patchVersion puts the MIDlet-Version.
    ver = 2 + strs[73].index('0.4.2')
    placed = None
    for i, s in enumerate(strs):
        if placed is None and len(data) + ver >= 2000:
            placed = add(enc(strs[73]))
            index(0, 73, placed)
        if i != 73:
            index(0, i, add(enc(s)))
    assert placed is not None and 2000 <= placed + ver <= 2994
    for i, s in enumerate(screens):
        index(2, i, add(s))
    for i, items in enumerate(lists):
        offs = [add(enc(s)) for s in items]
        index(1, i, add(struct.pack('<%dI' % (len(offs) + 1), len(offs), *offs)))
    assert version_at(data) == placed + ver
    return data


def version_at(buf):
    """The search of FIFAWC.patchVersion, including its skip after a partial match."""
    pos = 2000
    while pos < 3000:
        if buf[pos] == ord('0'):
            for i in range(1, 5):
                if buf[pos + i] != b'0.4.2'[i]:
                    pos += i
                    break
            else:
                return pos
        pos += 1
    return -1


put('menu.bin', menu_bin(), 12340)

# ---------------------------------------------------------------- sounds


def tone(notes):
    """Nokia Smart Messaging ringing tone: one pattern of tempo, volume and (note, duration)."""
    bits = '0011101' + '001' + '0000' + '00000001' + '000' + '00' + '0000' + format(2 + len(notes), '08b')
    bits += '100' + '01110' + '101' + '1011'
    bits += ''.join('001' + format(n, '04b') + format(d, '03b') + '00' for n, d in notes)
    bits += '0' * (-len(bits) % 8)
    return bytes([2, 0x4A]) + int(bits, 2).to_bytes(len(bits) // 8, 'big') + b'\0'


put('whistle1.bin', tone([(10, 2)]))                       # A, 1/4
put('whistle2.bin', tone([(10, 3), (0, 4), (10, 1)]))      # A 1/8, pause, A 1/2
assert FILES['whistle1.bin'] == bytes.fromhex('024a3a40040007 1d6cd20000'.replace(' ', ''))
put('music.mid', bytes.fromhex('4d546864000000060000000100604d54726b0000000f00c0000090 3c2060803c4000ff2f00'.replace(' ', '')))

# ---------------------------------------------------------------- write

os.makedirs(OUT, exist_ok=True)
for name, blob in sorted(FILES.items()):
    with open(os.path.join(OUT, name), 'wb') as fh:
        fh.write(blob)
print('%d files, %d bytes -> %s' % (len(FILES), sum(map(len, FILES.values())), os.path.normpath(OUT)))
