#!/usr/bin/env python3
"""Writes the blank placeholder art, the map, the silent MIDI files and /set under
src/main/resources, in the formats that AnimatedSprite, Tileset, TileMap and TitleCanvas read.
Run once from the project root; its output is committed."""
import os, struct, zlib

R = 'src/main/resources'
SPR = '/file/newsprite/'
COLOURS = [0x808080, 0x3050a0, 0x40a040, 0xd08030]  # the tiles of tileset 1, 10 x 10 each


def write(path, data):
    path = R + path
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)


def png(w, h, rgb=None, tiles=1):
    """A PNG of tiles w x h tiles side by side, each in one colour of rgb (a list, a colour, or
    None for transparent)."""
    rgbs = rgb if isinstance(rgb, list) else [rgb] * tiles
    px = lambda c: b'\0\0\0\0' if c is None else struct.pack('>I', c << 8 | 255)
    raw = b''.join(b'\0' + b''.join(px(c) * w for c in rgbs) for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w * len(rgbs), h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def tileset(ident, tw, th, image):
    write(SPR + str(ident), struct.pack('>hhi', tw, th, len(image)) + image)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def sprite(name, w, h, lengths, frames=1, colour=None):
    """Sequence i plays lengths[i] entries over the frames; colour fills each frame with tiles."""
    pieces = [] if colour is None else [(0, colour, x, y) for y in range(0, h, 10) for x in range(0, w, 10)]
    out = struct.pack('>hhbi', w, h, 1, 1) + struct.pack('>h', 0) + struct.pack('>h', frames)
    for _ in range(frames):
        out += struct.pack('>h?h', 100, False, len(pieces))
        out += b''.join(struct.pack('>bhhh', *p) for p in pieces)
    out += struct.pack('>?b', False, len(lengths))
    for i, n in enumerate(lengths):
        out += utf('s%d' % i) + struct.pack('>h', n)
        out += b''.join(struct.pack('>hhh', j % frames, 0, 0) for j in range(n))
    write(SPR + name, out)


tileset(1, 10, 10, png(10, 10, COLOURS))
tileset(0, 40, 20, png(40, 20, 0x303030, 2))

# the map: 10 x 15 tiles of 40 x 20, every cell tile 2 (a stored 1)
m = utf('map_1') + struct.pack('>hhhh', 0, 0, 0, 0) + struct.pack('>b', 1)
m += struct.pack('>hhh', 0, 15, 10) + struct.pack('>h', 1) * 150 + struct.pack('>bhhhh', 0, 0, 0, 0, 0)
write(SPR + 'map_1.map', m)

sprite('title', 220, 240, [4, 2, 4, 2], 2, 1)
sprite('sys1', 200, 150, [2, 2], 2, 0)
for n in ('sys7', 'sys6', 'quit_save', 'light', 'open1', 'open2', 'open3', 'open7', 'open9'):
    sprite(n, 200, 150, [2, 2], 2)
sprite('sys5', 200, 150, [2, 2], 2)
sprite('sys4', 200, 150, [2, 1], 2)  # the event bar: one entry in sequence 1, so its question is rolled once
sprite('sys2', 200, 150, [3, 3, 2, 2, 2], 3)
sprite('sys3', 200, 150, [2], 2)
sprite('open6', 200, 150, [3, 3], 3)
sprite('open10', 200, 150, [2] * 6, 2)
sprite('open15', 200, 150, [6], 6)
sprite('open4', 200, 40, [4, 2], 4)
sprite('sys9', 200, 80, [4, 2], 4, 0)
sprite('sys8', 100, 120, [6, 2, 2, 2, 2], 6, 1)
sprite('sys0', 60, 40, [4] + [2] * 15, 4, 3)
sprite('frame1', 20, 10, [2], 2, 3)
sprite('frame2', 20, 10, [4], 4)
sprite('nobuild', 20, 10, [3], 3, 2)
sprite('sale0', 40, 30, [1, 1], 1, 3)
sprite('load', 30, 10, [6, 2], 6, 2)
for i in range(1, 8):
    sprite('sale%d' % i, 40, 30, [2] * 4, 2)
for side, prefix in enumerate(('shop', 'cab')):
    for item, size in enumerate((1, 2, 3, 1, 2, 3)):
        sprite('%s%d' % (prefix, item), 20 * size + 20, 10 * size + 20, [3, 2, 2, 2], 3, 1 + side)
for group, count in (('bb', 9), ('gb', 9), ('cb', 5), ('bh', 5), ('gh', 5), ('ch', 3)):
    for i in range(count):
        sprite('%s%d' % (group, i), 10, 20 if group[1] == 'b' else 10, [8], 8, 0 if group[1] == 'b' else 3)
sprite('sale11', 10, 20, [8], 8, 3)

# pictures: path, columns, rows, frame width, frame height
pictures = [('/images/volume.png', 1, 1, 20, 20), ('/images/volume_bar.png', 5, 1, 10, 10),
            ('/images/intro.png', 1, 1, 200, 120), ('/images/credits.png', 1, 1, 200, 200),
            ('/images/game/title_1.png', 2, 5, 80, 12), ('/images/game/title_2.png', 1, 2, 30, 30),
            ('/images/game/title_3.png', 2, 4, 80, 12), ('/images/game/sys_ppbar.png', 1, 1, 200, 30),
            ('/images/game/sys_menu.png', 3, 2, 40, 20), ('/images/game/calender.png', 1, 1, 30, 40),
            ('/images/game/date.png', 10, 1, 6, 10), ('/images/game/month.png', 10, 1, 6, 10),
            ('/images/game/sys_bar.png', 31, 1, 1, 4), ('/images/game/sys_ppnum.png', 10, 1, 5, 7),
            ('/images/game/sys_num.png', 12, 1, 12, 10), ('/images/game/sys_num2.png', 10, 1, 8, 10),
            ('/images/game/sys_num3.png', 10, 1, 8, 10), ('/images/game/sys_num4.png', 10, 1, 8, 10),
            ('/images/game/sys_pp.png', 1, 1, 10, 10), ('/images/game/sys_income.png', 1, 1, 10, 10),
            ('/images/game/sys_a5.png', 1, 3, 10, 10), ('/images/game/sys2_a1.png', 1, 3, 10, 10),
            ('/images/game/sys2_a3.png', 1, 3, 10, 10), ('/images/game/sys2_a2.png', 1, 4, 10, 10),
            ('/images/game/sys2_a4.png', 1, 4, 10, 10), ('/images/game/event_w.png', 1, 4, 40, 10),
            ('/images/game/event_num.png', 13, 1, 8, 10)]
pictures += [('/images/game/sys7_w%d.png' % i, 1, 15, 60, 30) for i in range(1, 5)]
pictures += [('/images/game/teach%d.png' % i, 1, 1, 100, 80) for i in range(5)]
pictures += [('/images/game/ooops%d.png' % i, 1, 1, 150, 40) for i in range(18)]
pictures += [('/images/game/sale_w%d.png' % i, 1, 1, 40, 10) for i in range(7)]
for e in range(32):
    pictures += [('/images/event/question/event%d.png' % e, 1, 1, 100, 40),
                 ('/images/event/list/event_select%d.png' % e, 1, 4, 80, 10)]
    pictures += [('/images/event/answer/event%d%d.png' % (e, a), 1, 1, 100, 40) for a in range(2)]
for path, c, r, w, h in pictures:
    write(path, png(c * w, r * h, 0x606060))

# silent MIDI: one track holding only its end
silent = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
write('/sounds/title.mid', silent)
write('/sounds/game.mid', silent)

# /set: compact mode, key layout, game area, prompt lines, choices, box, marker, padding, spacing
labels = lambda xs: struct.pack('>i', len(xs)) + b''.join(utf(x) for x in xs)
write('/set', struct.pack('>?iii', False, 0, 240, 273) + labels(['Enable sound?']) + labels(['On', 'Off'])
      + struct.pack('>iiiiii', 162, 90, 10, 10, 14, 6))
