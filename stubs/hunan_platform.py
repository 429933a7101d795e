#!/usr/bin/env python3
"""Stand-in for the Hunan platforms (they cannot be had here), Python standard library only.

- POST /terminal/info (form TerminalNos=did[,did]): the terminal-info service; answers the records in
  {data}/terminals.json whose orgVMEID is asked for, an empty list for an unknown one.
- POST /{province|xiangshu|paide|huida}/register (JSON body): a registration platform; appends what it gets to
  {data}/{platform}.jsonl and answers {"resultCode": 0, "errorMsg": ""} the first time a terminal (OrgVMEID,
  VMEINFO.OrgVMEID, or an equipment record's equipmentCode) is registered, else resultCode 1 with "已存在".
Usage: hunan_platform.py [port] [data folder]   (default 8093, stubs/data/hunan)
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8093
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "hunan")
PLATFORMS = ("province", "xiangshu", "paide", "huida")
LOCK = threading.Lock()


def terminal_of(record):
    if "equipmentCode" in record:
        return "equipment:" + str(record["equipmentCode"])
    return str(record.get("VMEINFO", record).get("OrgVMEID"))


def register(platform, record):
    path = os.path.join(DATA, platform + ".jsonl")
    with LOCK:
        seen = set()
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                seen = {terminal_of(json.loads(line)) for line in f if line.strip()}
        os.makedirs(DATA, exist_ok=True)
        with open(path, "a", encoding="utf-8") as f:
            f.write(json.dumps(record, ensure_ascii=False) + "\n")
    if terminal_of(record) in seen:
        return {"resultCode": 1, "errorMsg": "终端 %s 已存在" % terminal_of(record)}
    return {"resultCode": 0, "errorMsg": ""}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        parts = urlparse(self.path).path.strip("/").split("/")
        if parts == ["terminal", "info"]:
            wanted = set(",".join(parse_qs(body).get("TerminalNos", [])).split(","))
            try:
                with open(os.path.join(DATA, "terminals.json"), encoding="utf-8") as f:
                    terminals = json.load(f)
            except FileNotFoundError:
                terminals = []
            return self.answer(200, [t for t in terminals if t.get("orgVMEID") in wanted])
        if len(parts) == 2 and parts[0] in PLATFORMS and parts[1] == "register":
            try:
                return self.answer(200, register(parts[0], json.loads(body)))
            except ValueError:
                return self.answer(200, {"resultCode": 2, "errorMsg": "报文格式错误"})
        self.answer(404, {"resultCode": 404, "errorMsg": "not found"})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
