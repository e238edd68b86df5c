# Stand-in for the classroom box (BHIP101) control port: reads the app's TCP frames, logs them and answers the media-type request with an RTMP URL.
"""Frames (see model/param/Request*.java): 05, a 2-byte big-endian length L, then L bytes.
The first of the L bytes says what it is: 50 device name (UTF-8), 51 media type (value 01),
52 device id, 11 screen up, 10 screen down. The answer to 51 is 05 LL LL 51 <url>, L = 1 + url bytes.

Usage: python3 box.py [port]   (port also from STANDINS_BOX_PORT, default 9527; binds 127.0.0.1)
"""
import os
import socketserver
import struct
import sys
import time

PORT = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("STANDINS_BOX_PORT", "9527"))


def log(*parts):
    print(time.strftime("%H:%M:%S"), *parts, flush=True)


class Box(socketserver.BaseRequestHandler):
    def handle(self):
        peer = "%s:%d" % self.client_address
        log(peer, "connected")
        buf, device, waiting = b"", None, False
        while True:
            try:
                data = self.request.recv(4096)
            except OSError:
                break
            if not data:
                break
            buf += data
            while buf:
                if buf[0] != 0x05:
                    log(peer, "skipped byte %02x" % buf[0])
                    buf = buf[1:]
                    continue
                if len(buf) < 3:
                    break
                size = struct.unpack(">H", buf[1:3])[0]
                if len(buf) < 3 + size:
                    break
                body, buf = buf[3:3 + size], buf[3 + size:]
                kind, value = (body[0], body[1:]) if body else (None, b"")
                if kind == 0x52:
                    device = value.decode("utf-8", "replace")
                    log(peer, "device id:", device)
                elif kind == 0x50:
                    log(peer, "device name:", value.decode("utf-8", "replace"))
                elif kind == 0x51:
                    log(peer, "media type request:", value.hex())
                    waiting = True
                elif kind == 0x11:
                    log(peer, "screen UP request from", device)
                elif kind == 0x10:
                    log(peer, "screen DOWN request from", device)
                else:
                    log(peer, "unknown frame:", body.hex())
                # The sender writes each frame from its own thread, so the id may come after the media request.
                if waiting and device:
                    url = ("rtmp://127.0.0.1/live/" + device).encode("utf-8")
                    self.request.sendall(b"\x05" + struct.pack(">H", 1 + len(url)) + b"\x51" + url)
                    log(peer, "answered", url.decode())
                    waiting = False
        log(peer, "closed")


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    with Server(("127.0.0.1", PORT), Box) as server:
        log("classroom box stand-in on 127.0.0.1:%d" % PORT)
        server.serve_forever()
