#!/usr/bin/env python3
# Stand-in for the Nilo Cloud, for tries and tests on this machine (plain HTTP, Python stdlib).
# Every answer is computed from its input and the files it is given:
#   --accounts FILE  {"<cookie>": {"workspace": "/organizations/<uuid>", "user": "...", "expired": false}}
#   --policy FILE    the service policy answered to each heartbeat (read again on every heartbeat)
#   --record DIR     where it writes what it got: heartbeats.jsonl, process-events.jsonl, email-results.jsonl
#   --tasks FILE     email tasks {"tasks": [{"id": "...", "instructions": "...", "message": "..."}]}
# A cookie marked expired is redirected to /public/signin; other requests are echoed as JSON; /ws/xmpp
# echoes WebSocket frames.
import argparse, base64, hashlib, json, os, struct, sys, threading, time, zlib
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

OPTIONS = None
TRANSCRIPTS = {}
LOCK = threading.Lock()


def load(path, default):
    try:
        with open(path) as handle:
            return json.load(handle)
    except (OSError, ValueError):
        return default


def record(name, entry):
    os.makedirs(OPTIONS.record, exist_ok=True)
    with LOCK, open(os.path.join(OPTIONS.record, name), "a") as handle:
        handle.write(json.dumps(entry) + "\n")


def png(seed):
    # A 2x2 image whose colour derives from the user's name.
    colour = hashlib.sha256(seed.encode()).digest()[:3]
    raw = b"".join(b"\x00" + colour * 2 for _ in range(2))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 2, 2, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, body=b"", kind="application/json", headers=()):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        if (self.headers.get("Transfer-Encoding") or "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0) or 0))
        data = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            data += self.rfile.read(size)
            self.rfile.readline()
            if size == 0:
                return data

    def account(self):
        accounts = load(OPTIONS.accounts, {})
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            for key in (part.strip(), value):
                if key in accounts:
                    return accounts[key]
        return None

    def route(self, method):
        path = self.path.split("?", 1)[0]
        if path == "/api/appliance/heartbeat":
            record("heartbeats.jsonl", json.loads(self.body()))
            return self.send(200, load(OPTIONS.policy, {"emailEnabled": False}))
        if path == "/api/appliance/process-events":
            record("process-events.jsonl", json.loads(self.body()))
            return self.send(200, {"recorded": True})
        if path == "/api/appliance/email-tasks":
            done = {entry["id"] for entry in map(json.loads, open(os.path.join(OPTIONS.record, "email-results.jsonl")))} \
                if os.path.exists(os.path.join(OPTIONS.record, "email-results.jsonl")) else set()
            tasks = load(OPTIONS.tasks, {"tasks": []})["tasks"] if OPTIONS.tasks else []
            return self.send(200, {"tasks": [task for task in tasks if task["id"] not in done]})
        if path.startswith("/api/appliance/email-tasks/"):
            record("email-results.jsonl", {"id": path.rsplit("/", 1)[1], **json.loads(self.body())})
            return self.send(200, {"recorded": True})
        account = self.account()
        if account and account.get("expired"):
            return self.send(302, b"", "text/plain", [("Location", "/public/signin?next=" + path)])
        if path == "/api/session":
            if not account:
                return self.send(401, {"error": "unauthenticated"})
            return self.send(200, {"workspace": account["workspace"], "user": account["user"]})
        if path == "/ws/xmpp" and (self.headers.get("Upgrade") or "").lower() == "websocket":
            return self.websocket()
        if path == "/profile/avatar" and account:
            return self.send(200, png(account["user"]), "image/png")
        if path == "/assistant/working-conversation" and account:
            return self.send(200, {"sessionId": "s-" + hashlib.sha256(account["user"].encode()).hexdigest()[:12]})
        if path == "/components/neo-chat-box/stream" and method == "POST" and account:
            return self.stream()
        if path.startswith("/components/neo-chat-box/sessions/") and account:
            return self.send(200, {"messages": TRANSCRIPTS.get(path.rsplit("/", 1)[1], [])})
        if path == "/components/neo-chat-box/abort":
            return self.send(200, {"aborted": True})
        body = self.body()
        self.send(200, {"method": method, "path": self.path, "headers": dict(self.headers.items()),
                        "body": body.decode("utf-8", "replace")},
                  headers=[("Set-Cookie", "nilo_release_blue=r1; Path=/")])

    def stream(self):
        form = BytesParser().parsebytes(b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + self.body())
        fields = {part.get_param("name", header="content-disposition"): part.get_payload(decode=True).decode()
                  for part in form.get_payload()}
        session = fields.get("sessionId") or "s-new"
        answer = "Nilo Cloud answers: " + fields.get("message", "")
        saved = int(time.time() * 1000)
        TRANSCRIPTS.setdefault(session, []).extend([
            {"role": "user", "content": fields.get("message", ""), "timestamp": saved - 1},
            {"role": "assistant", "content": answer, "timestamp": saved}])
        words = answer.split(" ")
        frames = ["event: session\ndata: %s\n\n" % json.dumps(session),
                  "event: tool\ndata: %s\n\n" % json.dumps({"tool": "workspace-search", "status": "finished"})]
        frames += ["data: %s\n\n" % json.dumps(word + ("" if index == len(words) - 1 else " "))
                   for index, word in enumerate(words)]
        frames.append("event: reply-saved\ndata: %d\n\n" % saved)
        self.send(200, "".join(frames).encode(), "text/event-stream")

    def websocket(self):
        accept = base64.b64encode(hashlib.sha1((self.headers["Sec-WebSocket-Key"]
                                                + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest()).decode()
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        if "xmpp" in (self.headers.get("Sec-WebSocket-Protocol") or ""):
            self.send_header("Sec-WebSocket-Protocol", "xmpp")
        self.end_headers()
        while True:
            head = self.rfile.read(2)
            if len(head) < 2:
                return
            opcode, length = head[0] & 0x0F, head[1] & 0x7F
            if length == 126:
                length = struct.unpack(">H", self.rfile.read(2))[0]
            elif length == 127:
                length = struct.unpack(">Q", self.rfile.read(8))[0]
            mask = self.rfile.read(4) if head[1] & 0x80 else b"\0\0\0\0"
            payload = bytes(b ^ mask[i % 4] for i, b in enumerate(self.rfile.read(length)))
            size = bytes([len(payload)]) if len(payload) < 126 else b"\x7e" + struct.pack(">H", len(payload))
            self.wfile.write(bytes([0x80 | opcode]) + size + payload)
            self.wfile.flush()
            if opcode == 8:
                return

    def do_GET(self): self.route("GET")
    def do_HEAD(self): self.route("HEAD")
    def do_POST(self): self.route("POST")
    def do_PUT(self): self.route("PUT")
    def do_PATCH(self): self.route("PATCH")
    def do_DELETE(self): self.route("DELETE")


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--accounts", required=True)
    parser.add_argument("--policy", required=True)
    parser.add_argument("--record", required=True)
    parser.add_argument("--tasks")
    OPTIONS = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", OPTIONS.port), Handler)
    print("nilo-cloud stand-in on port %d" % server.server_address[1], flush=True)
    server.serve_forever()
