#!/usr/bin/env python3
"""Stand-in for the YARN resource manager web UI and the Spark UI behind its proxy (YARN and Spark cannot be
had here), Python standard library only.

Renders what its data folder holds (default stubs/data/yarn):
  apps.json  [{"id", "user", "name", "startTime": "yyyy-MM-dd HH:mm:ss", "containers", "cpu", "memory", "attempts",
               "executors": {"active", "dead", "failedTasks"},
               "streaming": {"batchInterval", "inputRate", "schedulingDelay", "processingTime", "totalDelay"}}]
Pages: /cluster/apps/RUNNING (#apps script with var appsTableData=[...]), /cluster/app/{id} (#app, one row per
attempt after three overview rows), /proxy/{id}/executors/ (summary table Active/Dead/Total) and
/proxy/{id}/streaming/ (#stat-table after the batch interval). Any other path answers 404.
Usage: yarn_ui.py [port] [data folder]
"""
import html
import json
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8092
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "yarn")


def apps():
    try:
        with open(os.path.join(DATA, "apps.json"), encoding="utf-8") as f:
            return {a["id"]: a for a in json.load(f)}
    except FileNotFoundError:
        return {}


def millis(text):
    return int(time.mktime(time.strptime(text, "%Y-%m-%d %H:%M:%S")) * 1000)


def running():
    data = [["<a href='/cluster/app/%s'>%s</a>" % (a["id"], a["id"]), a["user"], a["name"], "SPARK", "default",
             str(millis(a["startTime"])), "0", "RUNNING", "UNDEFINED", str(a["containers"]), str(a["cpu"]),
             str(a["memory"])] for a in apps().values()]
    return '<table id="apps"><tbody></tbody><script>var appsTableData=%s</script></table>' % json.dumps(data)


def app(a):
    rows = [("User:", a["user"]), ("Name:", a["name"]), ("State:", "RUNNING")]
    rows += [("Attempt %d:" % (i + 1), "appattempt_%s_%06d" % (a["id"], i + 1)) for i in range(int(a["attempts"]))]
    body = "".join("<tr><th>%s</th><td>%s</td></tr>" % (k, html.escape(v)) for k, v in rows)
    return '<table id="app"><tbody>%s</tbody></table>' % body


def executors(a):
    e = a["executors"]
    active, dead, failed = int(e["active"]), int(e["dead"]), int(e["failedTasks"])
    row = lambda label, n, f: "<tr><td>%s(%d)</td><td>0</td><td>0.0 B</td><td>0.0 B</td><td>%d</td><td>0</td><td>%d</td><td>0</td></tr>" % (label, n, n, f)
    return ("<table><thead><tr><th></th><th>RDD Blocks</th><th>Storage Memory</th><th>Disk Used</th><th>Cores</th>"
            "<th>Active Tasks</th><th>Failed Tasks</th><th>Complete Tasks</th></tr></thead><tbody>%s%s%s</tbody></table>"
            % (row("Active", active, 0), row("Dead", dead, failed), row("Total", active + dead, failed)))


def streaming(a):
    s = a["streaming"]
    stat = lambda name, avg: "<tr><td><div><div>%s</div><div>Avg: %s</div></div></td><td></td></tr>" % (name, html.escape(avg))
    return ('<div id="batch-info">Running batches of <strong>%s</strong> for the streaming application</div>'
            '<h4>Statistics</h4><p>Timelines and histograms</p>'
            '<table id="stat-table"><thead><tr><th></th><th>Timelines</th></tr></thead><tbody>'
            '<tr><td>Batches</td><td></td></tr>%s%s%s%s</tbody></table>'
            % (html.escape(s["batchInterval"]), stat("Input Rate", s["inputRate"]), stat("Scheduling Delay", s["schedulingDelay"]),
               stat("Processing Time", s["processingTime"]), stat("Total Delay", s["totalDelay"])))


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body):
        data = ("<html><body>%s</body></html>" % body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urlparse(self.path).path
        if path == "/cluster/apps/RUNNING":
            return self.send(200, running())
        m = re.fullmatch(r"/cluster/app/([^/]+)|/proxy/([^/]+)/(executors|streaming)/", path)
        a = apps().get((m.group(1) or m.group(2))) if m else None
        if a is None:
            return self.send(404, "<h1>404 Not Found</h1>")
        page = app if m.group(1) else {"executors": executors, "streaming": streaming}[m.group(3)]
        self.send(200, page(a))


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
