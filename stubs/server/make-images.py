#!/usr/bin/env python3
# Writes the stand-in's placeholder images: one solid colour PNG per name, under
# stubs/server/data/static/media/ (hub item images, section icons, parent menu images).
#   python3 stubs/server/make-images.py
import os, struct, zlib

COLOURS = {
    "blue": (0x1E, 0x88, 0xE5), "red": (0xE5, 0x39, 0x35), "green": (0x43, 0xA0, 0x47),
    "orange": (0xFB, 0x8C, 0x00), "purple": (0x8E, 0x24, 0xAA), "teal": (0x00, 0x89, 0x7B),
    "grey": (0x75, 0x75, 0x75),
}
WIDTH, HEIGHT = 160, 120

def chunk(kind, data):
    body = kind + data
    return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)

def png(rgb):
    row = b"\x00" + bytes(rgb) * WIDTH
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", WIDTH, HEIGHT, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * HEIGHT, 9))
            + chunk(b"IEND", b""))

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "static", "media")
os.makedirs(out, exist_ok=True)
for name, rgb in COLOURS.items():
    with open(os.path.join(out, name + ".png"), "wb") as f:
        f.write(png(rgb))
