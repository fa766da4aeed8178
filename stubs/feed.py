#!/usr/bin/env python3
"""Stand-in for the retired video-feed server (GData v2, JSON-C) that the app reads.

Serves, from the videos in feed.json beside this file:
  GET /feeds/api/users/<user>/uploads?start-index=N&max-results=M
      {"data": {"items": [...]}} with items N..N+M-1 (counted from 1); past the last item,
      "data" holds no "items".
  GET /feeds/api/videos/<id>      {"data": {...}} for a known id, 404 for an unknown one.
  GET|HEAD /vi/<id>/default.png, /vi/<id>/hqdefault.png
      the video's thumbnail: a PNG of one colour worked out from the id, with Content-Length.

Usage: python3 stubs/feed.py [port]   (default 8089; 0 takes a free one)
It prints "feed stand-in on http://localhost:<port>" once it listens.
"""
import json
import os
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

THUMB_SIZES = {'default.png': (120, 90), 'hqdefault.png': (480, 360)}


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\x00' + bytes(rgb) * width) * height
    header = struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b'')


class Feed(BaseHTTPRequestHandler):
    videos = []

    def item(self, video):
        base = 'http://localhost:%d' % self.server.server_port
        item = dict(video)
        item['thumbnail'] = {'sqDefault': '%s/vi/%s/default.png' % (base, video['id']),
                             'hqDefault': '%s/vi/%s/hqdefault.png' % (base, video['id'])}
        item['content'] = {'1': 'rtsp://localhost/%s/1.3gp' % video['id'],
                           '5': '%s/v/%s?version=3' % (base, video['id'])}
        return item

    def find(self, video_id):
        return next((v for v in self.videos if v['id'] == video_id), None)

    def send(self, status, body, kind='application/json; charset=utf-8'):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def send_json(self, status, value):
        self.send(status, json.dumps(value, ensure_ascii=False).encode('utf-8'))

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip('/').split('/')
        query = parse_qs(url.query)
        if parts[:3] == ['feeds', 'api', 'users'] and parts[-1] == 'uploads':
            start = int(query.get('start-index', ['1'])[0])
            count = int(query.get('max-results', ['25'])[0])
            data = {'totalItems': len(self.videos), 'startIndex': start, 'itemsPerPage': count}
            page = self.videos[start - 1:start - 1 + count]
            if page:
                data['items'] = [self.item(v) for v in page]
            self.send_json(200, {'apiVersion': '2.1', 'data': data})
        elif parts[:3] == ['feeds', 'api', 'videos'] and len(parts) == 4 and self.find(parts[3]):
            self.send_json(200, {'apiVersion': '2.1', 'data': self.item(self.find(parts[3]))})
        elif len(parts) == 3 and parts[0] == 'vi' and parts[2] in THUMB_SIZES and self.find(parts[1]):
            rgb = zlib.crc32(parts[1].encode()).to_bytes(4, 'big')[:3]
            self.send(200, png(*THUMB_SIZES[parts[2]], rgb), 'image/png')
        else:
            self.send_json(404, {'apiVersion': '2.1', 'error': {'code': 404, 'message': 'Not found'}})

    do_HEAD = do_GET


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    with open(os.path.join(os.path.dirname(__file__), 'feed.json'), encoding='utf-8') as f:
        Feed.videos = json.load(f)
    server = ThreadingHTTPServer(('localhost', port), Feed)
    print('feed stand-in on http://localhost:%d' % server.server_port, flush=True)
    server.serve_forever()
