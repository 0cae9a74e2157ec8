#!/usr/bin/env python3
"""Writes the menu flow (resource 65536) that LevelController reads, from the tables below.

Run from the project's root after a change: python3 tools/flow.py
Ids below PAGES are menu pages, the next LISTS are link lists (screens EvolutionScreen draws
itself), the last PAIRS are link pairs (condition true: first action, false: second). Actions
index TARGETS, the screen each action leads to (-1 stays); EvolutionScreen.onMenuAction sees each.
Action 0 leads nowhere: EvolutionScreen.handleKey returns 0 for a skipped slice.
Texts are ids in src/main/resources/text/*.txt; soft keys are command values (labels: texts of
file 3). 255 in an action byte means none.
"""
import struct

NONE = 255
TARGETS = {1: 0, 2: 13, 4: 25, 5: 13, 6: 9, 7: 2, 8: 30, 9: 25, 11: 30, 13: 25, 14: 0,
           15: 0, 17: 3, 20: 3, 21: 13, 24: 43, 25: 25, 26: 18, 27: 34, 28: 14, 29: 8, 30: 38,
           31: 22, 32: 4, 33: 6, 34: 7, 35: 43, 36: 39, 37: 23, 38: 1, 39: 24, 40: 27, 41: 28, 42: 0}
TEXT = 5 << 16  # the flow's own texts


def item(text, action):                       # type 0: a line
    return ("item", TEXT + text, action)


def option(text, options, action):            # type 1: a line with a choice
    return ("option", TEXT + text, [TEXT + o for o in options], action)


def para(text):                               # type 4: a wrapped paragraph
    return ("text", TEXT + text)


# page id: (type, kind (0 list, 1 text), flags (2 shows the title), style, title,
#           (left soft key, its action), (right soft key, its action), items)
PAGES = {
    0: (0, 0, 2, 0, 0, (32, NONE), (3, 3),
        [item(1, 30), item(2, NONE), item(3, NONE), item(4, NONE), item(5, NONE), item(6, 17),
         item(7, 7), item(8, NONE), item(9, NONE), item(10, NONE), item(11, 3), item(12, NONE)]),
    1: (0, 0, 2, 0, 20, (0, NONE), (5, 42),
        [item(21, 39), item(22, 40), item(23, 41)]),
    2: (0, 1, 2, 4, 30, (NONE, NONE), (5, NONE), [para(31)]),
    3: (0, 0, 2, 0, 40, (0, NONE), (5, NONE),
        [option(41, [42, 43], 16), item(44, NONE), option(45, [42, 43], 18),
         option(46, [42, 43], 19), item(47, 29)]),
    4: (0, 1, 2, 4, 50, (NONE, NONE), (5, NONE), [para(51)]),
    6: (0, 0, 2, 4, 60, (0, NONE), (NONE, NONE), [para(61), item(62, 14), item(63, 15)]),
    7: (0, 0, 2, 0, 70, (15, 24), (NONE, NONE), []),
    8: (0, 0, 2, 0, 70, (0, NONE), (5, NONE), []),
    9: (1, 0, 2, 4, 90, (0, NONE), (5, 25),
        [item(91, 25), option(41, [42, 43], 10), item(92, NONE), item(93, 13), item(94, 9)]),
    13: (0, 0, 2, 0, 130, (0, NONE), (5, NONE), [item(131, 11), item(132, 36), item(133, 28)]),
    14: (0, 0, 2, 4, 140, (0, NONE), (5, NONE), [para(141), item(142, 21), item(143, 5)]),
}
for unused in (5, 10, 11, 12, 15, 16):
    PAGES[unused] = (0, 0, 0, 0, -1, (NONE, NONE), (NONE, NONE), [])

# link list id: (type, actions); a -2 from EvolutionScreen.handleKey follows the first
LISTS = {17: (4, [26]), 18: (4, [27]), 22: (3, [38]), 23: (3, [42]), 24: (3, [38]), 25: (2, [42]),
         27: (3, [38]), 28: (3, [38]), 30: (7, [42])}
for unused in (19, 20, 21, 26, 29, 31, 32, 33):
    LISTS[unused] = (3 if unused < 30 else 0, [42])

# link pair id: (action if EvolutionScreen.checkCondition(id), else)
PAIRS = {34: (34, 35), 35: (42, 42), 36: (42, 42), 37: (42, 42), 38: (31, 42), 39: (37, 42),
         40: (42, 42), 41: (42, 42), 42: (42, 42), 43: (33, 42)}
START = 17

NO_IMAGE = struct.pack(">ib", -1, 0)


def page_record(kind, flags, style, title, left, right, items):
    out = bytes([len(items), kind, flags, style]) + struct.pack(">i", TEXT + title if title >= 0 else -1)
    out += NO_IMAGE + bytes([0, left[0], left[1], right[0], right[1]])
    for it in items:
        if it[0] == "item":
            out += bytes([0]) + struct.pack(">i", it[1]) + NO_IMAGE * 3 + bytes([it[2]])
        elif it[0] == "option":
            out += bytes([1]) + struct.pack(">i", it[1]) + NO_IMAGE * 4 + bytes([len(it[2])])
            out += b"".join(struct.pack(">i", o) for o in it[2]) + NO_IMAGE * len(it[2]) + bytes([it[3]])
        else:
            out += bytes([4]) + struct.pack(">i", it[1]) + NO_IMAGE
    return out


def main():
    count = max(TARGETS) + 1
    ids = sorted(PAGES) + sorted(LISTS) + sorted(PAIRS)
    assert ids == list(range(len(ids)))
    header = bytes([count, 0]) + b"".join(struct.pack(">h", TARGETS.get(a, -1)) for a in range(count))
    header += bytes([0, len(PAGES), len(LISTS), len(PAIRS)])
    types = [PAGES[i][0] for i in sorted(PAGES)] + [LISTS[i][0] for i in sorted(LISTS)] + [255] * len(PAIRS)
    header += bytes(types)
    records = [page_record(*PAGES[i][1:]) for i in sorted(PAGES)]
    records += [bytes([len(LISTS[i][1])] + LISTS[i][1]) for i in sorted(LISTS)]
    records += [bytes(PAIRS[i]) for i in sorted(PAIRS)]
    offset = len(header) + 2 * len(ids) + 1
    offsets = b""
    for r in records:
        offsets += struct.pack(">h", offset)
        offset += len(r)
    data = header + offsets + bytes([START]) + b"".join(records)
    with open("src/main/resources/data/65536", "wb") as f:
        f.write(data)


if __name__ == "__main__":
    main()
