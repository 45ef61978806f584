#!/usr/bin/env python3
"""Writes the placeholder PNGs of src/main/res/drawable: one solid shape each, in colours that tell
them apart, with a word where the art would carry one. Stdlib only (zlib + struct).
Run from anywhere: python3 tools/placeholders.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'drawable')

# 5x7 capitals, one string of 5 bits per row
FONT = {
    'A': '01110 10001 10001 11111 10001 10001 10001', 'B': '11110 10001 10001 11110 10001 10001 11110',
    'C': '01110 10001 10000 10000 10000 10001 01110', 'D': '11110 10001 10001 10001 10001 10001 11110',
    'E': '11111 10000 10000 11110 10000 10000 11111', 'F': '11111 10000 10000 11110 10000 10000 10000',
    'G': '01110 10001 10000 10111 10001 10001 01111', 'H': '10001 10001 10001 11111 10001 10001 10001',
    'I': '01110 00100 00100 00100 00100 00100 01110', 'K': '10001 10010 10100 11000 10100 10010 10001',
    'L': '10000 10000 10000 10000 10000 10000 11111', 'M': '10001 11011 10101 10101 10001 10001 10001',
    'N': '10001 11001 10101 10011 10001 10001 10001', 'O': '01110 10001 10001 10001 10001 10001 01110',
    'P': '11110 10001 10001 11110 10000 10000 10000', 'R': '11110 10001 10001 11110 10100 10010 10001',
    'S': '01111 10000 10000 01110 00001 00001 11110', 'T': '11111 00100 00100 00100 00100 00100 00100',
    'U': '10001 10001 10001 10001 10001 10001 01110', 'V': '10001 10001 10001 10001 10001 01010 00100',
    'X': '10001 10001 01010 00100 01010 10001 10001', ' ': '00000 00000 00000 00000 00000 00000 00000',
}


def rgba(hex_colour):
    v = int(hex_colour.lstrip('#'), 16)
    return ((v >> 16) & 255, (v >> 8) & 255, v & 255, 255)


def inside(shape, x, y, w, h):
    if shape == 'circle':
        r = w / 2.0
        return (x + 0.5 - r) ** 2 + (y + 0.5 - r) ** 2 <= r * r
    if shape == 'round':
        r = min(w, h) // 4
        cx = min(max(x, r), w - 1 - r)
        cy = min(max(y, r), h - 1 - r)
        return (x - cx) ** 2 + (y - cy) ** 2 <= r * r
    return True


def image(w, h, shape, fill, word=None, ink='#FFFFFF', scale=2):
    px = [[rgba(fill) if inside(shape, x, y, w, h) else (0, 0, 0, 0) for x in range(w)] for y in range(h)]
    if word:
        tw, th = (len(word) * 6 - 1) * scale, 7 * scale
        ox, oy = (w - tw) // 2, (h - th) // 2
        for i, ch in enumerate(word):
            for row, bits in enumerate(FONT[ch].split()):
                for col, bit in enumerate(bits):
                    if bit == '1':
                        for dy in range(scale):
                            for dx in range(scale):
                                px[oy + row * scale + dy][ox + (i * 6 + col) * scale + dx] = rgba(ink)
    return px


def write_png(name, px):
    h, w = len(px), len(px[0])
    raw = b''.join(b'\x00' + bytes(c for p in row for c in p) for row in px)

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)

    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(data)


PLACEHOLDERS = {
    # price label backgrounds: white text on the default, colorHotPink2 text on the other
    'product_price_btn_default_rounded': (120, 36, 'round', '#C2185B'),
    'product_price_btn_another_rounded': (120, 36, 'round', '#FCE4EC'),
    # stamps over the product image, one colour each
    'stamp_subscribed': (140, 28, 'rect', '#2E7D32', 'SUBSCRIBED'),
    'stamp_purchased': (140, 28, 'rect', '#1565C0', 'PURCHASED'),
    'stamp_nextplan': (140, 28, 'rect', '#6D4C41', 'NEXT PLAN'),
    # product badges (Product.Badge values)
    'badge_recommend': (112, 24, 'round', '#6A1B9A', 'RECOMMEND'),
    'badge_sale': (112, 24, 'round', '#D32F2F', 'SALE'),
    'badge_event': (112, 24, 'round', '#00796B', 'EVENT'),
    'badge_popular': (112, 24, 'round', '#E65100', 'POPULAR'),
    # detail image slider dots
    'detail_image_indicator_on': (12, 12, 'circle', '#C2185B'),
    'detail_image_indicator_off': (12, 12, 'circle', '#BDBDBD'),
    # product images that could not be had
    'product_fail_img': (160, 120, 'rect', '#9E9E9E', 'LOAD FAILED', '#212121'),
    'product_img_load_fail_img': (160, 120, 'rect', '#E0E0E0', 'NO IMAGE', '#424242'),
    # image buttons without art
    'membership_back': (72, 32, 'round', '#424242', 'BACK'),
    'membership_close': (72, 32, 'round', '#424242', 'CLOSE'),
    'membership_store': (96, 32, 'round', '#C2185B', 'STORE'),
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, spec in PLACEHOLDERS.items():
        w, h, shape, fill = spec[:4]
        word = spec[4] if len(spec) > 4 else None
        ink = spec[5] if len(spec) > 5 else '#FFFFFF'
        write_png(name, image(w, h, shape, fill, word, ink))
