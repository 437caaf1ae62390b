#!/usr/bin/env python3
"""Stand-in for the stations' Shoutcast-style radio server (not the real server; for running and
testing the app on this machine). Python 3 standard library only.

    python3 stubs/station_server.py [--port 8765] [--name NAME] [--max-listeners 32] [--dir DIR]

The port may also come from the environment (STATION_PORT); port 0 takes a free one. The first
line printed names the server's url once it listens. It serves, on localhost:
  /stream (or any path under /stream/, or /;)  an endless audio stream with ICY headers; the
      audio files of DIR (default: this folder; *.wav, *.mp3) play in turn on one station clock,
      the current title being the playing file's name; a client that sends "Icy-MetaData: 1"
      gets the title inserted every icy-metaint bytes. Open streams are the live listeners.
  /7.html  the status page: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE from the live state
      (STATUS 1 while there is audio to play, UNIQUE = distinct client addresses listening).
  /listen.pls, /listen.m3u (any *.pls / *.m3u name)  playlists naming this server's stream.
  /NAME  a file of DIR as it is, with Content-Length (for downloads).
tone.wav is two seconds of a 440 Hz tone (8 kHz, 8-bit mono) written by Python's wave module.
"""
import argparse, os, socketserver, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

AUDIO = {".wav": "audio/wav", ".mp3": "audio/mpeg"}
METAINT = 8192
CHUNK = 1024


class Station:
    def __init__(self, folder, name, max_listeners):
        self.folder, self.name, self.max_listeners = folder, name, max_listeners
        self.tracks = [(os.path.splitext(f)[0], open(os.path.join(folder, f), "rb").read())
                       for f in sorted(os.listdir(folder)) if os.path.splitext(f)[1].lower() in AUDIO]
        self.type = AUDIO[".wav" if self.wav_bitrate() else ".mp3"]
        self.bitrate = self.wav_bitrate() or 128
        self.started = time.time()
        self.lock = threading.Lock()
        self.listeners = []  # client addresses of the open streams
        self.peak = 0

    def wav_bitrate(self):
        for _, data in self.tracks:
            if data[:4] == b"RIFF" and data[8:12] == b"WAVE":
                return int.from_bytes(data[28:32], "little") * 8 // 1000  # byte rate
        return 0

    def now(self):
        """(title, track bytes, offset) that the station clock is at."""
        total = sum(len(d) for _, d in self.tracks)
        pos = int((time.time() - self.started) * self.bitrate * 125) % total
        for title, data in self.tracks:
            if pos < len(data):
                return title, data, pos
            pos -= len(data)

    def title(self):
        return self.now()[0] if self.tracks else ""

    def join(self, address):
        with self.lock:
            if len(self.listeners) >= self.max_listeners:
                return False
            self.listeners.append(address)
            self.peak = max(self.peak, len(self.listeners))
            return True

    def leave(self, address):
        with self.lock:
            self.listeners.remove(address)

    def status(self):
        with self.lock:
            fields = [len(self.listeners), 1 if self.tracks else 0, self.peak, self.max_listeners,
                      len(set(self.listeners)), self.bitrate]
        return ",".join(str(f) for f in fields) + "," + self.title()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def do_HEAD(self):
        self.do_GET(body=False)

    def do_GET(self, body=True):
        path = unquote(urlsplit(self.path).path)
        station = self.server.station
        if path == "/7.html":
            self.reply(200, "text/html", ("<html><body>%s</body></html>" % station.status()).encode(), body)
        elif path.endswith(".pls") or path.endswith(".m3u"):
            url = "http://%s/stream" % (self.headers.get("Host") or "localhost:%d" % self.server.server_port)
            if path.endswith(".pls"):
                text = "[playlist]\nNumberOfEntries=1\nFile1=%s\nTitle1=%s\nLength1=-1\nVersion=2\n" % (url, station.name)
                self.reply(200, "audio/x-scpls", text.encode(), body)
            else:
                self.reply(200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,%s\n%s\n" % (station.name, url)).encode(), body)
        elif path in ("/stream", "/;") or path.startswith("/stream/"):
            self.stream(body)
        else:
            name = os.path.basename(path)
            file = os.path.join(station.folder, name)
            if name and not name.startswith(".") and os.path.isfile(file):
                with open(file, "rb") as f:
                    type = AUDIO.get(os.path.splitext(name)[1].lower(), "application/octet-stream")
                    self.reply(200, type, f.read(), body)
            else:
                self.reply(404, "text/html", b"<html><body>404 Not Found</body></html>", body)

    def reply(self, code, type, data, body):
        self.send_response(code)
        self.send_header("Content-Type", type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if body:
            self.wfile.write(data)

    def stream(self, body):
        station = self.server.station
        if not station.tracks:
            return self.reply(404, "text/html", b"<html><body>Stream offline</body></html>", body)
        metadata = self.headers.get("Icy-MetaData") == "1"
        address = self.client_address[0]
        if body and not station.join(address):
            return self.reply(503, "text/html", b"<html><body>Server full</body></html>", body)
        try:
            self.send_response(200)
            self.send_header("Content-Type", station.type)
            self.send_header("icy-name", station.name)
            self.send_header("icy-br", str(station.bitrate))
            if metadata:
                self.send_header("icy-metaint", str(METAINT))
            self.end_headers()
            if not body:
                return
            _, data, pos = station.now()
            until_meta = METAINT
            while True:
                start = time.time()
                chunk = data[pos:pos + min(CHUNK, until_meta)]
                pos += len(chunk)
                until_meta -= len(chunk)
                self.wfile.write(chunk)
                if metadata and until_meta == 0:
                    text = ("StreamTitle='%s';" % station.title().replace("'", "")).encode()
                    blocks = (len(text) + 15) // 16
                    self.wfile.write(bytes([blocks]) + text.ljust(blocks * 16, b"\0"))
                    until_meta = METAINT
                if pos >= len(data):
                    _, data, pos = station.now()
                    pos = 0 if pos > len(data) // 2 else pos  # the clock lags a little: play it again
                time.sleep(max(0, len(chunk) / (station.bitrate * 125) - (time.time() - start)))
        except (ConnectionError, OSError):
            pass
        finally:
            if body:
                station.leave(address)

    def log_message(self, format, *args):
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Shoutcast-style station server stand-in")
    parser.add_argument("--port", type=int, default=int(os.environ.get("STATION_PORT", 8765)))
    parser.add_argument("--name", default="Radio Player Station")
    parser.add_argument("--max-listeners", type=int, default=32)
    parser.add_argument("--dir", default=here)
    args = parser.parse_args()
    socketserver.TCPServer.allow_reuse_address = True
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    server.daemon_threads = True
    server.station = Station(args.dir, args.name, args.max_listeners)
    print("station server on http://localhost:%d/ (stream /stream, status /7.html)" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
