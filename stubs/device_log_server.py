#!/usr/bin/env python3
"""Stand-in for the device-log command server (it commands devices to upload their logs and cannot be had here),
Python standard library only. POST /{business}/device/log with the form field dids: records each command as a
line of {data}/commands.jsonl (business, dids, time) and answers {"status": 0}.
Usage: device_log_server.py [port] [data folder]   (default 8094, stubs/data/devicelog)
"""
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8094
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "devicelog")


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        parts = urlparse(self.path).path.strip("/").split("/")
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
        if len(parts) != 3 or parts[1:] != ["device", "log"] or "dids" not in form:
            return self.answer(404, {"status": 404})
        os.makedirs(DATA, exist_ok=True)
        with open(os.path.join(DATA, "commands.jsonl"), "a", encoding="utf-8") as f:
            f.write(json.dumps({"business": parts[0], "dids": form["dids"][0],
                                "time": time.strftime("%Y-%m-%d %H:%M:%S")}) + "\n")
        self.answer(200, {"status": 0})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
