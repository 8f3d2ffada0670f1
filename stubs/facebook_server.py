#!/usr/bin/env python3
"""Stand-in for Facebook's sign-in service and Graph API (Python 3 standard library only).

Facebook log-in can't be had here. The real Facebook SDK runs in the app; the host sends its Graph
requests here instead of https://graph.facebook.com (host shadow ShadowGraphRequest, address from
the system property insaits.facebook.url, default http://127.0.0.1:8092/), and answers the SDK's
log-in screen with a token from POST /dialog/oauth (host class FacebookLogin).

One Facebook user stands in, with the profile given on the command line. POST /dialog/oauth issues
an access token for it ({"access_token", "user_id", "expires_in"}); GET .../me with that token
answers the fields asked for ("picture" as {"data": {"url"}}); an unknown token gets Graph's
OAuthException. Every other Graph path (app settings, app events) answers an empty object.

    python3 stubs/facebook_server.py --port 8092 [--id 1000000001 --name "Sam Lee" ...]

--port 0 takes a free port; the first line printed names the address it listens on.
"""
import argparse
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TOKEN_TTL = 60 * 24 * 3600


class Handler(BaseHTTPRequestHandler):
    user = None
    tokens = set()

    def params(self):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        params = {k: v[-1] for k, v in parse_qs(url.query).items()}
        if "x-www-form-urlencoded" in (self.headers.get("Content-Type") or ""):
            params.update({k: v[-1] for k, v in parse_qs(raw).items()})
        return url.path.strip("/").split("/"), params

    def send_json(self, status, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_request(self):
        path, params = self.params()
        if path == ["dialog", "oauth"]:
            token = "FB" + secrets.token_hex(16)
            self.tokens.add(token)
            return self.send_json(200, {"access_token": token, "user_id": self.user["id"], "expires_in": TOKEN_TTL})
        if path[-1] == "me":
            if params.get("access_token") not in self.tokens:
                return self.send_json(400, {"error": {"message": "Invalid OAuth access token.",
                                                      "type": "OAuthException", "code": 190}})
            fields = (params.get("fields") or "id,name").split(",")
            answer = {f: self.user[f] for f in fields if f in self.user}
            if "picture" in answer:
                answer["picture"] = {"data": {"url": self.user["picture"]}}
            answer["id"] = self.user["id"]
            return self.send_json(200, answer)
        self.send_json(200, {})

    do_GET = do_POST = handle_request

    def log_message(self, fmt, *args):
        sys.stderr.write("facebook_server: %s\n" % (fmt % args))


def main():
    parser = argparse.ArgumentParser(description="Stand-in for Facebook log-in and the Graph API")
    parser.add_argument("--port", type=int, default=8092)
    parser.add_argument("--id", default="1000000001")
    parser.add_argument("--name", default="Sam Lee")
    parser.add_argument("--first-name", default="Sam")
    parser.add_argument("--last-name", default="Lee")
    parser.add_argument("--gender", default="male")
    parser.add_argument("--birthday", default="07/04/1990", help="MM/dd/yyyy, as Graph writes it")
    parser.add_argument("--email", default="sam@example.com")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    base = "http://127.0.0.1:%d/" % server.server_address[1]
    Handler.user = {"id": args.id, "name": args.name, "first_name": args.first_name, "last_name": args.last_name,
                    "gender": args.gender, "birthday": args.birthday, "email": args.email,
                    "picture": base + "picture/" + args.id + ".jpg"}
    print("facebook_server listening on " + base, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
