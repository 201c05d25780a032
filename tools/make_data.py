#!/usr/bin/env python3
"""Writes the placeholder data files in src/main/resources: python3 tools/make_data.py
Formats (little-endian): container u16 n | u32 size[n] | entries; typed entry u8 tag | u16 len | values;
text section s32 count | s32 end[count] | UTF-8; sprite sheet as read by FontMetrics.load."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
KEY = 0x00FF00FF  # transparent


def pack(entries):
   return struct.pack('<H%dI' % len(entries), len(entries), *map(len, entries)) + b''.join(entries)


def typed(tag, vals):
   if tag == 4:
      return struct.pack('<BH', 4, len(vals)) + b''.join(struct.pack('<H%di' % len(r), len(r), *r) for r in vals)
   return struct.pack('<BH%d%s' % (len(vals), ' bhi'[tag]), tag, len(vals), *vals)


def section(lines):
   data, ends = b'', []
   for s in lines:
      data += s.encode('utf-8')
      ends.append(len(data))
   return struct.pack('<i%di' % len(ends), len(ends), *ends) + data


def sheet(*mods, pals=None):
   """Module k = flat box of colour index k+1; frame k = module k at (dx, dy); animation k = frame k,
   shown for m[5] ticks of 66 ms if the module has a sixth value, else one."""
   mods = mods or [(8, 8, KEY, 0, 0)]
   pals = pals or [[KEY] + [m[2] for m in mods]]
   return (struct.pack('<BH', 1, len(mods)) + b''.join(struct.pack('<BB', *m[:2]) for m in mods)
           + struct.pack('<H', len(mods)) + b''.join(struct.pack('<BHhhB', 1, k, m[3], m[4], 0) for k, m in enumerate(mods))
           + struct.pack('<H', len(mods)) + b''.join(struct.pack('<BHBhh', 1, k, m[5] if len(m) > 5 else 1, 0, 0) for k, m in enumerate(mods))
           + struct.pack('<B', len(pals)) + b''.join(struct.pack('<H%dI' % len(p), len(p), *p) for p in pals)
           + b''.join(bytes([k + 1]) * (m[0] * m[1]) for k, m in enumerate(mods)))


def box(rgb, w=8, h=8, feet=False):
   return sheet((w, h, 0xFF000000 | rgb, -(w // 2) if feet else 0, -h if feet else 0))


# soft-key icons (/6 e3): animation 0 at the bottom-left corner, 2 at the bottom-right one
soft = sheet((12, 12, 0xFFFFFFFF, 2, -14), (1, 1, KEY, 0, 0), (12, 12, 0xFFFFFFFF, -14, -14))


def png(w, h, rgba):
   def chunk(t, d):
      return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
   raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
   return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def wav():  # 1 ms of silence, 8 kHz 8-bit mono PCM
   body = (b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', 8)
           + bytes([128]) * 8)
   return b'RIFF' + struct.pack('<I', len(body)) + body


def midi():  # half a second of silence: one track that ends after 96 ticks
   track = b'\x60\xff\x2f\x00'
   return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---- /1 section 0: UI strings by id (ids nothing shows stay empty) ----
T = {6: 'Yes', 7: 'No', 28: 'Turn sound on?', 29: 'Sound', 34: 'On', 35: 'Off', 36: 'Loading...',
     38: 'Press 5', 39: 'Exit the game?', 41: 'Restart this level?',
     42: 'Start a new game? Your saved progress will be lost.', 45: 'Level select', 57: 'Difficulty',
     58: 'Easy', 59: 'Normal', 60: 'Hard', 71: 'Main menu', 73: 'New game', 79: 'Options', 80: 'About',
     82: 'Credits', 84: 'Exit', 97: 'Reset progress', 98: 'Vibration', 100: 'Reset all saved progress?',
     101: 'Saved progress has been reset.', 102: 'Cheat code 1 entered.', 103: 'Cheat code 2 entered.',
     106: 'Continue', 107: 'Resume', 108: 'Restart level', 109: 'Quit to the main menu?',
     151: 'CREDITS\nAction Game\nVersion %0\n\nProgramming: the project team\n'
          'Graphics and sound: placeholders\n\nThank you for playing!',
     233: 'Back', 234: 'Use the arrow keys to look around', 235: 'You were beaten.',
     236: 'Press 5',
     267: 'Action Game\nVersion %0\n\nArrow keys or 2, 4, 6, 8: move\n5: fire, continue\n'
          'Left soft key: pause\nRight soft key: command your partner\n0: look around',
     290: '5: try again\nRight soft key: main menu', 301: 'Extras', 303: 'Play', 304: 'Time',
     305: 'Score', 306: 'Retries', 307: 'Bonus', 311: 'The mission is over. Thank you for playing!',
     312: 'Get ready!', 313: 'Level complete!', 315: 'Retry', 316: 'Hard difficulty unlocked!',
     318: 'All levels complete!'}
for i in range(11):
   T[46 + i] = 'Level %d' % (i + 1)
   T[238 + i] = 'Level %d\nFight your way to the exit on the right.' % (i + 1)
for i, s in enumerate(['World 1', 'World 2', 'World 3']):
   T[308 + i] = s
for i, s in enumerate(['Hero', 'Partner', 'Guide', 'Enemy', 'Boss', 'Guard', 'Pilot', 'Soldier', 'Officer',
                       'Stranger']):
   T[291 + i] = s  # dialogue speaker names, speaker digit d -> 291 + d
for i, s in enumerate(['Keep moving to avoid enemy fire.', 'Pick up supplies to restore health.',
                       'Enemies fire when you stand in line with them.', 'Watch your ammo counter.',
                       'Your partner follows you and fights at your side.', 'Take it slow around enemies.',
                       'Three hits defeat an enemy.', 'Ammunition boxes refill your reserve.',
                       'The exit is always on the right.', 'Checkpoints remember your progress.',
                       'Try a lower difficulty level.', 'Collect every item you find.',
                       'Shoot from a distance.', 'Enemies may wait further on.', 'Do not rush into a group.',
                       'Save your ammo for tough fights.', 'Keep an eye on your health bar.',
                       'Use the right soft key to command your partner.', 'Retry as often as you like.',
                       'Every level can be finished.', 'Practice makes perfect.']):
   T[211 + i] = s  # tips on the failed screen

# ---- /4: entries 0..6, entry 7 sound priorities ----
TABLES = [typed(4, [[118, 384, 0, 0], [118, 512, 1, 10]]),              # Actor2.stateTable
          typed(3, [24, 4, 20]),                                         # Actor2.stateOffsets
          typed(4, [[-8, -40, 8, 0]] * 2 + [[-2, -2, 2, 2]] + [[-8, -16, 8, 0]] * 2 + [[-6, -12, 6, 0]]
                + [[-8, -16, 8, 0], [-8, -8, 8, 8], [-8, -32, 8, 0]] + [[-8, -16, 8, 0]] * 12 + [[0, 0, 0, 0]]),
          typed(4, [[0, 1, 2, 3, 0, 0, 0], [0, 1, 2, 3, 1, 100, 30]] + [[0] * 7] * 7),  # Actor.typeTable
          typed(3, [512, 12, 36, 2, 4, 2, 0, 384, 6, 18, 3, 8, 3, 3]),   # Player2.weaponTable, weapons 0 and 1
          typed(3, [0, 256]),                                            # Actor.speedTable
          typed(3, [10, 6])]                                             # Actor.healthTable
PRIORITY = [9] + [5] * 8 + [7] * 34  # lower interrupts higher: 0 menu music, 1..8 music/jingles, 9..42 effects

# ---- /7 menu layouts: kind, slot, id, x, y, w, h, anchor ----
MENUS = [[(1, 1, 0, 0, 0, 176, 220, 20), (2, 1, 0, 88, 186, 176, 16, 3)], [], [],
         [(1, 1, 0, 0, 0, 176, 220, 20)],
         [(0, 0, 0, 0, 0, 176, 32, 20), (2, 0, 0, 88, 16, 176, 20, 3)],
         [(0, 0, 0, 0, 50, 176, 110, 20), (2, 0, 0, 88, 60, 160, 20, 3), (2, 0, 4, 88, 60, 160, 20, 3),
          (0, 0, 0, 8, 50, 160, 20, 20), (2, 0, 2, 88, 60, 160, 20, 3)],
         [(0, 0, 0, 0, 40, 176, 130, 20), (2, 0, 0, 88, 50, 160, 20, 3), (2, 0, 4, 88, 50, 160, 20, 3),
          (0, 0, 0, 8, 40, 160, 20, 20), (2, 0, 2, 88, 50, 160, 20, 3)],
         [(0, 0, 0, 0, 0, 176, 220, 20)] + [(1, 4, 12, 88, y, 24, 24, 3) for y in (150, 110, 70)]
         + [(0, 0, 0, 88, y, 24, 24, 3) for y in (150, 110, 70)]
         + [(2, 0, 0, 88, 186, 176, 16, 3), (0, 0, 0, 0, 0, 0, 0, 20), (0, 0, 0, 0, 0, 0, 0, 20),
            (2, 1, 0, 114, 14, 176, 16, 3)],
         [(1, 1, 0, 0, 0, 176, 220, 20)],
         [(0, 0, 0, 0, 0, 0, 0, 20), (0, 0, 0, 88, 40, 136, 20, 17), (0, 0, 0, 88, 60, 136, 18, 17),
          (0, 0, 0, 88, 80, 136, 18, 17), (0, 0, 0, 88, 60, 136, 18, 17), (2, 0, 0, 44, 69, 112, 18, 6),
          (1, 7, 0, 24, 61, 16, 16, 20), (0, 0, 0, 20, 60, 4, 18, 20), (0, 0, 0, 156, 60, 4, 18, 24)]]

# ---- /16../26 level packs: layer 1 is COLS x ROWS cells of 15 px; collision rows 8..14 free ----
COLS, ROWS = 40, 16
GOAL = range(38, 40)  # columns of the goal region (x 570..600)
# actor records (Actor.create): type, id, x, y, params...
ACTORS = [[0, 0, 40, 180], [8, 1, 20, 190, 0], [1, 2, 260, 180], [1, 3, 360, 200], [1, 4, 480, 170],
          [5, 5, 200, 200, 1, 12, 0], [5, 6, 420, 185, 0, 5, 1], [21, 7, 300, 120, 1, 0, 300, 120, 315, 240],
          [21, 8, 570, 120, 0, 0, 570, 120, 600, 240], [8, 9, 120, 150, 1, 0, 0, 0, 0, 0, 0, 0, 0]]
# cinematic 0: at frame 59 shows dialogue line 0 as a manual panel
SCRIPT = bytes.fromhex('013c00010000000001003b000164000000000000')
LEVELS = [{'actors': ACTORS, 'script': SCRIPT,
           'lines': ['#02Level %d: reach the exit on the right.' % (L + 1)]}
          for L in range(11)]
# level mechanics, by 0-based level: records that take the place of the record with their id, or are added.
# 1: a region across the way starts quick-time prompts (stageTypes 3; failure hurts 2). 2: enemy 3 grabs the hero
# (params[0] 3; params[3] its reach, 12 px). 3: a type-4 record of kind 10 (sheet 46) starts the ambient moving objects.
# 6: enemy 2 blows up when beaten (params[0] 1). 7: enemy 2 fires four shots (2), and an ally (type 9: damage, reach
# px, frames between shots) fires two. 8: a switch (type 4 kind 0, its door's id) opens a door (type 4 kind 1, 0, map
# cells above its feet) that closes column 26 of the collision map. 9: a box of weapon 1 (pick-up params: 2 = weapon,
# its weaponTable row, pop-up frame).
MECHANICS = {1: [[21, 10, 100, 120, 2, 2, 100, 120, 115, 240]], 2: [[1, 3, 360, 200, 3, 0, 0, 12]],
             3: [[4, 10, 100, 200, 10]], 6: [[1, 2, 260, 180, 1]],
             7: [[1, 2, 260, 180, 2], [9, 10, 430, 180, 0, 2, 150, 30]],
             8: [[4, 10, 345, 188, 0, 11], [4, 11, 397, 225, 1, 0, 7]], 9: [[5, 40, 150, 180, 2, 1, 0]]}
for L, recs in MECHANICS.items():
   new = dict((r[1], r) for r in recs)
   LEVELS[L]['actors'] = [new.pop(a[1], a) for a in ACTORS] + list(new.values())
LEVELS[8]['doors'] = [(26, r) for r in range(8, 15)]


# ---- cinematics of levels 1, 2, 4 and 5: script commands (codes and payloads: see Dialog.java) ----
def script(duration, *keys):
   """One cinematic of one track; a key is (frame, (code, s16 payload...), ...)."""
   return struct.pack('<BHBHBBH', 1, duration, 1, 0, 0, 0, len(keys)) + b''.join(
      struct.pack('<HB', k[0], len(k) - 1) + b''.join(struct.pack('<B%dh' % (len(c) - 1), *c) for c in k[1:])
      for k in keys)


T.update({120: 'A checkpoint ahead.', 121: 'Reach the checkpoint.', 122: 'Night falls over the base.',
          123: 'Move quietly and keep to the shadows.'})
CINEMATICS = {
   # all of them: pan to checkpoint 7 and back (a pan ends only where the camera can centre the actor),
   # message, slow follow of enemy 3, black and closing bars over the cut back, then a text card of
   # lines 1..2 that ends the script
   1: (script(200, (5, (100, 0, 0, 40)), (10, (104, 7, 6)), (20, (116, 120)), (90, (103, 3), (114, 3)),
              (110, (105, 1, 0)), (115, (106, 1, 0)), (125, (109, -1), (114, 0)), (130, (105, 0, 0)),
              (140, (106, 0, 0)), (160, (101, 1, 2, 10))),
       ['Three guards hold this sector.', 'Clear them out, then make for the exit.']),
   2: (script(100, (5, (104, 7, 8), (116, 121)), (60, (100, 0, 0, 30))), []),
   4: (script(90, (5, (100, 0, 0, 30)), (40, (105, 1, 0)), (55, (105, 0, 0)), (70, (111, 122, 123, 10))), []),
   5: (script(120, (5, (103, 2), (114, 2)), (40, (106, 1, 0)), (60, (109, 0), (114, 0)), (70, (106, 0, 0)),
              (90, (100, 0, 0, 0))), []),
}
for L, (s, lines) in CINEMATICS.items():
   LEVELS[L]['script'] = s
   LEVELS[L]['lines'] = LEVELS[L]['lines'] + lines


# sheet 8: animation 94 + d asks for digit d (white segments), 104 + d shows it failed (red, 1 s); the others
# are the companion's box
SEGS = [(1, 0, 1), (7, 1, 0), (7, 9, 0), (1, 16, 1), (0, 9, 0), (0, 1, 0), (1, 8, 1)]  # a..g: x, y, horizontal
DIGITS = ['abcdef', 'bc', 'abdeg', 'abcdg', 'bcfg', 'acdfg', 'acdefg', 'abc', 'abcdefg', 'abcdfg']


def prompts():
   mods = [(2, 7, 0xFFFFFFFF), (7, 2, 0xFFFFFFFF), (2, 7, 0xFFE03030), (7, 2, 0xFFE03030), (16, 32, 0xFF30C030)]
   frames = [[(2 * c + SEGS[k][2], SEGS[k][0] - 4, SEGS[k][1] - 18) for k in ('abcdefg'.index(ch) for ch in d)]
             for c in (0, 1) for d in DIGITS] + [[(4, -8, -32)]]
   anims = [(20, 1)] * 94 + [(d, 1) for d in range(10)] + [(10 + d, 15) for d in range(10)] + [(20, 1)] * 5
   return (struct.pack('<BH', 1, len(mods)) + b''.join(struct.pack('<BB', *m[:2]) for m in mods)
           + struct.pack('<H', len(frames)) + b''.join(struct.pack('<B', len(f)) + b''.join(
              struct.pack('<HhhB', *p, 0) for p in f) for f in frames)
           + struct.pack('<H', len(anims)) + b''.join(struct.pack('<BHBhh', 1, f, t, 0, 0) for f, t in anims)
           + struct.pack('<BH%dI' % (len(mods) + 1), 1, len(mods) + 1, KEY, *[m[2] for m in mods])
           + b''.join(bytes([k + 1]) * (m[0] * m[1]) for k, m in enumerate(mods)))

# sheets: 3 the switch, 10 the door, 6 the hit effect (animation 7, which is also the blast's)
HAZARD_SHEETS = {3: box(0x00C0C0, 10, 10, 1), 10: box(0x806040, 15, 105, 1),
                 6: sheet(*[(1, 1, KEY, 0, 0)] * 7 + [(12, 12, 0xFFFF8000, -6, -6, 8)])}


def level(d):
   wall = lambda c, r: r < 8 or r == ROWS - 1
   grid = lambda f: bytes(f(c, r) for r in range(ROWS) for c in range(COLS))
   head, flags = struct.pack('<HH', COLS, ROWS), bytes(COLS * ROWS)
   return pack([b''.join(struct.pack('<B%dh' % len(a), len(a), *a) for a in d['actors']), d['script'],
                grid(lambda c, r: 1 if wall(c, r) or (c, r) in d.get('doors', ()) else 0xFF),
                head, grid(lambda c, r: 0), flags,
                head, grid(lambda c, r: 0 if wall(c, r) else 1 if c in GOAL else 0xFF), flags,
                head, grid(lambda c, r: 0xFF), flags])


def main():
   blank = sheet()
   font = sheet(pals=[[KEY, c] for c in (0xFFFFFFFF, 0xFF80C0FF, 0xFF808080, 0xFFFFFFFF, 0xFFFFD000)])
   objs = {0: box(0x3060FF, 16, 40, 1), 1: box(0xE03030, 16, 40, 1), 4: box(0xFFD000, 12, 12, 1),
           6: box(0xFF8000, 8, 8, 1), 8: box(0x30C030, 16, 32, 1), 21: box(0xFFFFFF, 4, 2, 1)}
   # HUD sheet, drawn at (88, 110): frame 0 health bar at (23, 6), frame 30 its lost part, frames 11..20 digits
   hud = [(1, 1, KEY, 0, 0)] * 32
   hud[0], hud[30] = (50, 10, 0xFF30C030, -65, -104), (50, 10, 0xFF803030, -65, -104)
   hud[11:21] = [(3, 5, 0xFFFFFFFF, 0, 0)] * 10
   # HUD frames: 2/3 weapon 0/1 icon, 62 its change animation, 26 companion special icon (at the
   # bottom-right corner), 46 banner cap (at 0, 66), 59 charge bar back, 60/61 its fill, 66 full-bar effect
   hud += [(1, 1, KEY, 0, 0)] * (68 - len(hud))
   hud[2], hud[3], hud[62] = (10, 6, 0xFFA0A0A0, 16, -104), (10, 6, 0xFFFF8000, 16, -104), (12, 8, 0xFFFFFFFF, 15, -105, 15)
   hud[26], hud[46] = (14, 14, 0xFFFF40FF, -16, -16), (8, 16, 0xFFFFD000, 0, 0, 15)
   hud[59], hud[60], hud[61] = (74, 5, 0xFF404040, -34, 100), (72, 3, 0xFFFFD000, -33, 101), (72, 3, 0xFFFFFFFF, -33, 101)
   hud[66] = (6, 7, 0xFFFFFFFF, 40, 99)
   # look-around sheet 37 (at 88, 110): 0 death-view icon, 1 centre mark, 2..5 arrows up, down, left, right,
   # 8..10 settle marker, 11..14 settled arrows; 38 the death view's sight mask (red = alpha)
   look = [(1, 1, KEY, 0, 0)] * 15
   look[0], look[1] = (16, 16, 0xFFE03030, -8, -8), (4, 4, 0xFFFFFFFF, -2, -2)
   for k, (dx, dy) in enumerate([(-4, -70), (-4, 60), (-84, -4), (80, -4)]):
      look[2 + k], look[11 + k] = (8, 8, 0xFF808080, dx, dy), (8, 8, 0xFFFFD000, dx, dy)
   look[8:11] = [(16, 6, c, -8, -90) for c in (0xFF404040, 0xFF808080, 0xFFFFD000)]
   objs[37], objs[38] = sheet(*look), box(0xFFFFFF, 120, 120)
   objs[54] = sheet(*[(1, 1, KEY, 0, 0)] * 4 + [(4, 16, 0xFFFFFFFF, 0, 0), (16, 16, 0xFF203060, 0, 0)] + [(1, 1, KEY, 0, 0)] * 2)
   objs[19] = sheet(*hud)
   objs[8], objs[46] = prompts(), sheet((10, 6, 0xFF806040, -5, -6), (14, 8, 0xFF605040, -7, -8), (6, 4, 0xFFA08060, -3, -4))
   objs.update(HAZARD_SHEETS)
   files = {
      '1': pack([section([T.get(i, '') for i in range(319)])] + [section(d['lines']) for d in LEVELS]),
      '2': pack([typed(2, [6] * 256), font, font]),
      '3': pack([midi()] * 9 + [wav()] * 34),  # music and jingles MIDI (a host without audio still plays those)
      '4': pack(TABLES + [typed(1, PRIORITY)]),
      '5': pack([blank, sheet((176, 220, 0xFF102040, 0, 0), (176, 220, 0xFF102040, -88, -110))]),
      '6': pack([blank] * 3 + [soft] + [blank] + [box(0xFFD000, 16, 16), box(0x30C030, 16, 16), box(0xFFD000, 16, 16)]),
      '7': pack([bytes([len(m)]) + b''.join(struct.pack('<BBhhhhhB', *i) for i in m) for m in MENUS]),
      '8': pack([png(16, 16, (48, 96, 255, 255))]),
      '9': pack([objs.get(k, blank) for k in range(55)]),
      '10': pack([struct.pack('<H2I', 2, KEY, c) for c in [0xFF3060FF] * 4 + [0xFFE03030] * 4]),
   }
   for t, c in enumerate((0x102040, 0x203010, 0x302010, 0x202020, 0x101030)):
      files[str(11 + t)] = pack([box(c, 15, 15), sheet((15, 15, 0xFF808080, 0, 0), (15, 15, 0xFF40E040, 0, 0))])
   for L, d in enumerate(LEVELS):
      files[str(16 + L)] = level(d)
   files['GloftSAN2.jad'] = (b'MIDlet-1: Action Game, , GloftSAN2\nMIDlet-Name: Action Game\nMIDlet-Vendor: Example\n'
                             b'MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n'
                             b'HAS-BLOOD: 1\n')
   for n, b in files.items():
      with open(os.path.join(OUT, n), 'wb') as f:
         f.write(b)


main()
