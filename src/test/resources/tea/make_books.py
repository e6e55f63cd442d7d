#!/usr/bin/env python3
"""Writes the reader's small test books: sample.epub (EPUB 2, NCX table of contents, three
chapters), sample.pdf (three pages, an outline, a title), and the LCP-protected test book of the
backend replacement (stubs/backend/files/lcp/: lcp-book.epub with encrypted chapters, quiet-garden.epub and
harbour-lights.epub, the backend's books with their chapters encrypted, and lcp.json, the LCP servers' data). Run from the repository root: python3 src/test/resources/tea/make_books.py"""
import base64, hashlib, io, json, os, zipfile

from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes
from cryptography.hazmat.primitives import padding

HERE = os.path.dirname(os.path.abspath(__file__))
LCP_DIR = os.path.join(HERE, '..', '..', '..', '..', 'stubs', 'backend', 'files', 'lcp')

WORDS = ('Der Fluss lag still unter dem Nebel, und am Ufer standen die alten Weiden. '
         'Niemand im Dorf wusste, wer das Boot zuletzt benutzt hatte. ')

def chapter(n, title, special):
    paras = []
    for i in range(1, 9):
        text = WORDS * 3
        if i == 4:
            text += special + ' '
        paras.append('<p id="p%d">Absatz %d. %s</p>' % (i, i, text))
    return ('<?xml version="1.0" encoding="UTF-8"?>\n'
            '<html xmlns="http://www.w3.org/1999/xhtml"><head><title>%s</title></head><body>'
            '<h1 id="c%d">%s</h1>\n%s\n<h2 id="s%d">Zweiter Teil</h2><p>%s</p></body></html>'
            % (title, n, title, '\n'.join(paras), n, WORDS * 4)).encode('utf-8')

CHAPTERS = [
    ('ch1.xhtml', 'Erstes Kapitel', 'Am Abend leuchtete der Leuchtturm hinter den Dünen.'),
    ('ch2.xhtml', 'Zweites Kapitel', 'Die Fischer zogen den Anker ein.'),
    ('ch3.xhtml', 'Drittes Kapitel', 'Vom Leuchtturm aus sah man die Stadt.'),
]

def opf(ident, title):
    items = ''.join('<item id="ch%d" href="%s" media-type="application/xhtml+xml"/>' % (i + 1, c[0])
                    for i, c in enumerate(CHAPTERS))
    refs = ''.join('<itemref idref="ch%d"/>' % (i + 1) for i in range(len(CHAPTERS)))
    return ('<?xml version="1.0" encoding="UTF-8"?>\n'
            '<package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="bookid">'
            '<metadata xmlns:dc="http://purl.org/dc/elements/1.1/">'
            '<dc:title>%s</dc:title><dc:identifier id="bookid">%s</dc:identifier><dc:language>de</dc:language>'
            '</metadata><manifest><item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>%s</manifest>'
            '<spine toc="ncx">%s</spine></package>' % (title, ident, items, refs)).encode('utf-8')

def ncx(ident, title):
    points = []
    for i, c in enumerate(CHAPTERS):
        sub = ('<navPoint id="n%da" playOrder="%d"><navLabel><text>Zweiter Teil</text></navLabel>'
               '<content src="%s#s%d"/></navPoint>' % (i + 1, 10 + i, c[0], i + 1)) if i == 0 else ''
        points.append('<navPoint id="n%d" playOrder="%d"><navLabel><text>%s</text></navLabel>'
                      '<content src="%s"/>%s</navPoint>' % (i + 1, i + 1, c[1], c[0], sub))
    return ('<?xml version="1.0" encoding="UTF-8"?>\n'
            '<ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1"><head>'
            '<meta name="dtb:uid" content="%s"/></head><docTitle><text>%s</text></docTitle>'
            '<navMap>%s</navMap></ncx>' % (ident, title, ''.join(points))).encode('utf-8')

CONTAINER = (b'<?xml version="1.0" encoding="UTF-8"?>\n'
             b'<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">'
             b'<rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/>'
             b'</rootfiles></container>')

def write_epub(path, ident, title, encrypt=None):
    with zipfile.ZipFile(path, 'w') as z:
        z.writestr(zipfile.ZipInfo('mimetype'), 'application/epub+zip')
        z.writestr('META-INF/container.xml', CONTAINER, zipfile.ZIP_DEFLATED)
        z.writestr('OEBPS/content.opf', opf(ident, title), zipfile.ZIP_DEFLATED)
        z.writestr('OEBPS/toc.ncx', ncx(ident, title), zipfile.ZIP_DEFLATED)
        refs = []
        for i, c in enumerate(CHAPTERS):
            data = chapter(i + 1, c[1], c[2])
            if encrypt:
                data = encrypt(data)
                refs.append('OEBPS/' + c[0])
            z.writestr('OEBPS/' + c[0], data, zipfile.ZIP_DEFLATED)
        if encrypt:
            write_encryption(z, refs)

def write_encryption(z, refs):
    enc = ''.join('<enc:EncryptedData><enc:EncryptionMethod Algorithm="http://www.w3.org/2001/04/xmlenc#aes256-cbc"/>'
                  '<enc:CipherData><enc:CipherReference URI="%s"/></enc:CipherData></enc:EncryptedData>' % r
                  for r in refs)
    z.writestr('META-INF/encryption.xml',
               '<?xml version="1.0" encoding="UTF-8"?>\n<encryption xmlns="urn:oasis:names:tc:opendocument:xmlns:container" '
               'xmlns:enc="http://www.w3.org/2001/04/xmlenc#">%s</encryption>' % enc, zipfile.ZIP_DEFLATED)

def aes(key, data):
    iv = os.urandom(16)
    padder = padding.PKCS7(128).padder()
    data = padder.update(data) + padder.finalize()
    enc = Cipher(algorithms.AES(key), modes.CBC(iv)).encryptor()
    return iv + enc.update(data) + enc.finalize()

def pdf(path):
    pages = [('Seite eins. Der Leuchtturm stand am Meer.', 'Einleitung'),
             ('Seite zwei. Die Boote kamen am Abend zurueck.', 'Hauptteil'),
             ('Seite drei. Am Ende sah man den Leuchtturm wieder.', 'Schluss')]
    objs = {}
    n = len(pages)
    # 1 catalog, 2 pages, 3 font, 4 info, 5 outlines, then per page: page, content, outline item
    kids = ' '.join('%d 0 R' % (6 + 3 * i) for i in range(n))
    objs[1] = '<< /Type /Catalog /Pages 2 0 R /Outlines 5 0 R /PageMode /UseOutlines >>'
    objs[2] = '<< /Type /Pages /Kids [%s] /Count %d >>' % (kids, n)
    objs[3] = '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>'
    objs[4] = '<< /Title (Testheft) /Author (Testautor) /Subtitle (Ein kleines PDF) >>'
    objs[5] = '<< /Type /Outlines /First %d 0 R /Last %d 0 R /Count %d >>' % (8, 8 + 3 * (n - 1), n)
    for i, (text, label) in enumerate(pages):
        p, c, o = 6 + 3 * i, 7 + 3 * i, 8 + 3 * i
        stream = 'BT /F1 18 Tf 72 720 Td (%s) Tj ET' % text
        objs[p] = ('<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> '
                   '/Contents %d 0 R >>' % c)
        objs[c] = '<< /Length %d >>\nstream\n%s\nendstream' % (len(stream), stream)
        links = ''
        if i > 0: links += ' /Prev %d 0 R' % (o - 3)
        if i < n - 1: links += ' /Next %d 0 R' % (o + 3)
        objs[o] = '<< /Title (%s) /Parent 5 0 R /Dest [%d 0 R /Fit]%s >>' % (label, p, links)
    out = io.BytesIO()
    out.write(b'%PDF-1.4\n')
    offsets = {}
    for k in sorted(objs):
        offsets[k] = out.tell()
        out.write(('%d 0 obj\n%s\nendobj\n' % (k, objs[k])).encode('latin-1'))
    xref = out.tell()
    out.write(('xref\n0 %d\n0000000000 65535 f \n' % (len(objs) + 1)).encode())
    for k in sorted(objs):
        out.write(('%010d 00000 n \n' % offsets[k]).encode())
    out.write(('trailer\n<< /Size %d /Root 1 0 R /Info 4 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, xref)).encode())
    open(path, 'wb').write(out.getvalue())

if __name__ == '__main__':
    write_epub(os.path.join(HERE, 'sample.epub'), 'urn:isbn:9780000000001', 'Das stille Ufer')
    pdf(os.path.join(HERE, 'sample.pdf'))
    # The LCP test book: its chapters encrypted with a content key; the licence (built by the
    # LCP handler from lcp.json) holds the content key encrypted with the user key, which the
    # resource server hands out after the CARE token step.
    content_key = os.urandom(32)
    user_key = os.urandom(32)
    os.makedirs(LCP_DIR, exist_ok=True)
    write_epub(os.path.join(LCP_DIR, 'lcp-book.epub'), 'urn:isbn:9780000000002', 'Das geschützte Ufer',
               encrypt=lambda d: aes(content_key, d))
    # The Quiet Garden (D1002 of the backend's data) and Harbour Lights (D1001) under licences of their own, each with its own content key
    book_keys = {}
    for book in ('quiet-garden', 'harbour-lights'):
        book_keys[book] = os.urandom(32)
        src = zipfile.ZipFile(os.path.join(LCP_DIR, '..', 'books', book + '.epub'))
        secret = [n for n in src.namelist() if n.endswith('.xhtml') and not n.endswith('nav.xhtml')]
        with zipfile.ZipFile(os.path.join(LCP_DIR, book + '.epub'), 'w') as z:
            for n in src.namelist():
                data = src.read(n)
                z.writestr(n, aes(book_keys[book], data) if n in secret else data, zipfile.ZIP_STORED if n == 'mimetype' else zipfile.ZIP_DEFLATED)
            write_encryption(z, secret)
    books = {}
    for lid, end, pub, key in (('lcp-book-1', '2099-12-31T23:59:59', 'lcp-book.epub', content_key),
                               ('lcp-book-expired', '2020-01-31T23:59:59', 'lcp-book.epub', content_key),
                               ('lcp-quiet-garden', '2099-12-31T23:59:59', 'quiet-garden.epub', book_keys['quiet-garden']),
                               ('lcp-harbour-lights', '2099-12-31T23:59:59', 'harbour-lights.epub', book_keys['harbour-lights'])):
        books[lid] = {
            'publication': pub,
            'end': end,
            'status': 'active',
            'hint': 'Ihre Bibliothekszugangsdaten',
            'user_key': user_key.hex(),
            'key_check': base64.b64encode(aes(user_key, lid.encode())).decode(),
            'content_key': base64.b64encode(aes(user_key, key)).decode(),
        }
    json.dump({'users': {'testuser': 'geheim'}, 'licenses': books}, open(os.path.join(LCP_DIR, 'lcp.json'), 'w'), indent=1)
