#!/usr/bin/env python3
"""Stand-in for the Azkaban web UI (Azkaban cannot be had here), Python standard library only.

Renders what its data folder holds (default stubs/data/azkaban):
  schedules.json   [{"id", "flow", "project", "submittedBy", "firstScheduledRun", "nextExecutionTime", "repeatsEvery", "cron"}]
  executions.json  [{"executorId", "executionId", "host", "flow", "project", "user", "startTime", "elapsed"}]
Every page shows the login-form until a POST with action=login and the configured user
(AZKABAN_USER / AZKABAN_PASSWORD, default azkaban / azkaban) sets the cookie azkaban.browser.session.id.
/schedule holds #scheduledFlowsTbl and /executor holds #executingJobs.
Usage: azkaban_ui.py [port] [data folder]
"""
import html
import json
import os
import sys
import uuid
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8091
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "azkaban")
USER = os.environ.get("AZKABAN_USER", "azkaban")
PASSWORD = os.environ.get("AZKABAN_PASSWORD", "azkaban")
SESSIONS = set()
COOKIE = "azkaban.browser.session.id"


def load(name):
    try:
        with open(os.path.join(DATA, name), encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return []


def table(table_id, headers, rows):
    head = "".join("<th>%s</th>" % h for h in headers)
    body = "".join("<tr>%s</tr>" % "".join("<td>%s</td>" % html.escape(str(c)) for c in row) for row in rows)
    return '<table id="%s"><thead><tr>%s</tr></thead><tbody>%s</tbody></table>' % (table_id, head, body)


def schedule_page():
    rows = [["", s["id"], s["flow"], s["project"], s["submittedBy"], s["firstScheduledRun"], s["nextExecutionTime"],
             s.get("repeatsEvery", ""), s["cron"], "No"] for s in load("schedules.json")]
    return table("scheduledFlowsTbl", ["#", "ID", "Flow", "Project", "Submitted By", "First Scheduled to Run",
                                       "Next Execution Time", "Repeats Every", "Cron Expression", "Has SLA"], rows)


def executor_page():
    rows = [[e["executorId"], e["executionId"], e["host"], e["flow"], e["project"], e["user"], "", e["startTime"], "-",
             e["elapsed"], "RUNNING"] for e in load("executions.json")]
    return table("executingJobs", ["#", "Execution Id", "Executor", "Flow", "Project", "User", "Proxy Users",
                                   "Start Time", "End Time", "Elapsed", "Status"], rows)


class Handler(BaseHTTPRequestHandler):
    def signed_in(self):
        cookie = SimpleCookie(self.headers.get("Cookie", ""))
        return COOKIE in cookie and cookie[COOKIE].value in SESSIONS

    def send(self, status, body, content_type="text/html; charset=utf-8", cookie=None):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        if cookie:
            self.send_header("Set-Cookie", "%s=%s; Path=/" % (COOKIE, cookie))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urlparse(self.path).path
        pages = {"/index": lambda: "<h1>Projects</h1>", "/schedule": schedule_page, "/executor": executor_page}
        if path not in pages:
            self.send(404, "<h1>404 Not Found</h1>")
        elif not self.signed_in():
            self.send(200, '<html><body><form id="login-form" method="post">'
                           '<input name="username"><input name="password" type="password">'
                           '<input type="hidden" name="action" value="login"></form></body></html>')
        else:
            self.send(200, "<html><body>%s</body></html>" % pages[path]())

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
        form.update({k: v[0] for k, v in parse_qs(urlparse(self.path).query).items() if k not in form})
        if form.get("action") != "login":
            return self.do_GET()
        if form.get("username") == USER and form.get("password") == PASSWORD:
            session = uuid.uuid4().hex
            SESSIONS.add(session)
            self.send(200, json.dumps({"status": "success", "session.id": session}), "application/json", session)
        else:
            self.send(200, json.dumps({"error": "Incorrect Login. Username/Password not found."}), "application/json")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
