#!/usr/bin/env python3
"""Stand-in for the app's API server, which can't be had (Python 3 standard library only).

It serves the paths the app's httpclient calls, relative to the base URL the app is pointed at
(the system property insaits.api.url, default http://127.0.0.1:8080/), and does the work for real:
accounts with salted password hashes, bearer tokens that expire and are refreshed through
oauth/token (refreshing revokes the old pair, so does a password reset), verification codes, and
the training records and ball info of each user. State lives in <data>/state.json. The mail with a
verification code is written to <data>/mail/<email>.txt instead of being sent. Firmware versions
are the ones listed in <data>/firmware/versions.json, each entry
{"versionType", "hardwareVersion", "firmwareVersion", "appVersion", "file"} naming a file in
<data>/firmware/; GET version lists them with the file's URL and MD5, GET firmware/<file> serves it.

Errors come back as {"code": <int>, "message": <text>}: 10001 token expired, 10002 unauthorized
(missing, unknown or revoked token), 10003 no such path, 10004 bad request body, 11001 email
already registered, 11002 wrong email or password, 11003 email not registered, 11004 wrong
verification code, 11005 unknown client, 11006 bad refresh token, 11008 Facebook account bound to
another user.

    python3 stubs/api_server.py --port 8080 --data /tmp/api-data [--token-ttl 7200]

--port 0 takes a free port; the first line printed names the address it listens on.
"""
import argparse
import hashlib
import json
import math
import os
import secrets
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit, unquote

CLIENTS = {"insaits2_android": "insaits2_android_secret"}
CODE_TTL = 600
RECORD_TYPES = {"juggling": "jugglings", "shooting": "shootings", "tiptap": "tipTapList", "pullback": "pullbackList"}
USER_INFO_FIELDS = ("avatar", "nickname", "email", "gender", "birthday", "countryId")
COUNTRIES = [
    {"id": 1, "abbreviation": "CN", "enName": "China", "zhName": "中国", "zone": "Asia"},
    {"id": 2, "abbreviation": "DE", "enName": "Germany", "zhName": "德国", "zone": "Europe"},
    {"id": 3, "abbreviation": "ES", "enName": "Spain", "zhName": "西班牙", "zone": "Europe"},
    {"id": 4, "abbreviation": "FR", "enName": "France", "zhName": "法国", "zone": "Europe"},
    {"id": 5, "abbreviation": "GB", "enName": "United Kingdom", "zhName": "英国", "zone": "Europe"},
    {"id": 6, "abbreviation": "IT", "enName": "Italy", "zhName": "意大利", "zone": "Europe"},
    {"id": 7, "abbreviation": "NL", "enName": "Netherlands", "zhName": "荷兰", "zone": "Europe"},
    {"id": 8, "abbreviation": "BR", "enName": "Brazil", "zhName": "巴西", "zone": "South America"},
    {"id": 9, "abbreviation": "AR", "enName": "Argentina", "zhName": "阿根廷", "zone": "South America"},
    {"id": 10, "abbreviation": "US", "enName": "United States", "zhName": "美国", "zone": "North America"},
    {"id": 11, "abbreviation": "JP", "enName": "Japan", "zhName": "日本", "zone": "Asia"},
    {"id": 12, "abbreviation": "NG", "enName": "Nigeria", "zhName": "尼日利亚", "zone": "Africa"},
]


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


class Store:
    """All accounts, tokens and records, saved to <data>/state.json after every change."""

    def __init__(self, data_dir, token_ttl):
        self.dir, self.token_ttl = data_dir, token_ttl
        self.path = os.path.join(data_dir, "state.json")
        self.lock = threading.Lock()
        self.state = {"users": {}, "tokens": {}, "refresh": {}, "codes": {}, "records": {}, "ballInfo": {},
                      "nextUserId": 1, "clock": 0}
        if os.path.exists(self.path):
            with open(self.path, encoding="utf-8") as f:
                self.state.update(json.load(f))

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.state, f)
        os.replace(tmp, self.path)

    def now_ms(self):
        # Strictly increasing, so "changed after syncTime" never loses a record stored in the same ms.
        self.state["clock"] = max(int(time.time() * 1000), self.state["clock"] + 1)
        return self.state["clock"]

    # accounts
    def user_by(self, field, value):
        for uid, user in self.state["users"].items():
            if value and user.get(field) == value:
                return uid, user
        return None, None

    def new_user(self, **fields):
        uid = str(self.state["nextUserId"])
        self.state["nextUserId"] += 1
        self.state["users"][uid] = dict(fields)
        return uid, self.state["users"][uid]

    @staticmethod
    def hash_password(password, salt=None):
        salt = salt or secrets.token_hex(8)
        digest = hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt.encode(), 10000).hex()
        return salt + "$" + digest

    def check_password(self, user, password):
        stored = user.get("password") or ""
        return "$" in stored and self.hash_password(password, stored.split("$")[0]) == stored

    # tokens
    def issue_tokens(self, uid):
        access, refresh = secrets.token_hex(16), secrets.token_hex(16)
        self.state["tokens"][access] = {"userId": uid, "expiresAt": time.time() + self.token_ttl, "revoked": False}
        self.state["refresh"][refresh] = {"userId": uid, "access": access}
        return access, refresh

    def revoke_user_tokens(self, uid):
        for token in self.state["tokens"].values():
            if token["userId"] == uid:
                token["revoked"] = True
        self.state["refresh"] = {k: v for k, v in self.state["refresh"].items() if v["userId"] != uid}

    def authorize(self, header):
        parts = (header or "").split()
        token = self.state["tokens"].get(parts[1]) if len(parts) == 2 and parts[0].lower() == "bearer" else None
        if token is None or token["revoked"]:
            raise ApiError(401, 10002, "unauthorized")
        if token["expiresAt"] < time.time():
            raise ApiError(401, 10001, "token expired")
        return token["userId"]


def required(body, *names):
    values = []
    for name in names:
        value = body.get(name)
        if value is None or value == "":
            raise ApiError(400, 10004, "missing " + name)
        values.append(value)
    return values


def check_client(client_id, client_secret=None):
    if client_id not in CLIENTS or (client_secret is not None and CLIENTS[client_id] != client_secret):
        raise ApiError(401, 11005, "unknown client")


def login_answer(store, uid):
    user = store.state["users"][uid]
    access, refresh = store.issue_tokens(uid)
    answer = {"accessToken": access, "refreshToken": refresh, "expiredIn": store.token_ttl,
              "tokenType": "bearer", "userId": uid}
    if user.get("facebookId"):
        answer["facebookId"] = user["facebookId"]
    # A user who never saved a profile (a first Facebook log-in) gets no userInfo.
    if user.get("userInfo"):
        answer["userInfo"] = user["userInfo"]
    return answer


# handlers: (store, request) -> answer object; request has body, query, auth, host
def oauth_email(store, req):
    email, password, client_id = required(req.body, "email", "password", "clientId")
    check_client(client_id)
    nickname = req.body.get("nickname")
    if nickname:
        if store.user_by("email", email)[0]:
            raise ApiError(400, 11001, "email already registered")
        uid, _ = store.new_user(email=email, password=store.hash_password(password),
                                userInfo={"nickname": nickname, "email": email})
    else:
        uid, user = store.user_by("email", email)
        if uid is None or not store.check_password(user, password):
            raise ApiError(400, 11002, "wrong email or password")
    return login_answer(store, uid)


def oauth_facebook(store, req):
    facebook_id, client_id = required(req.body, "facebookUserId", "clientId")
    check_client(client_id)
    uid, _ = store.user_by("facebookId", facebook_id)
    if uid is None:
        uid, _ = store.new_user(facebookId=facebook_id)
    return login_answer(store, uid)


def oauth_token(store, req):
    grant, refresh, client_id, client_secret = required(req.body, "grant_type", "refresh_token", "client_id", "client_secret")
    check_client(client_id, client_secret)
    old = store.state["refresh"].pop(refresh, None) if grant == "refresh_token" else None
    if old is None:
        raise ApiError(400, 11006, "bad refresh token")
    if old["access"] in store.state["tokens"]:
        store.state["tokens"][old["access"]]["revoked"] = True
    access, new_refresh = store.issue_tokens(old["userId"])
    return {"access_token": access, "refresh_token": new_refresh, "expires_in": store.token_ttl,
            "token_type": "bearer", "scope": req.body.get("scope", "all")}


def email_exists(store, req):
    email, = required(req.body, "email")
    return {"exists": store.user_by("email", email)[0] is not None}


def email_code(store, req):
    email, = required(req.body, "email")
    if store.user_by("email", email)[0] is None:
        raise ApiError(400, 11003, "email not registered")
    code = "%06d" % secrets.randbelow(1000000)
    store.state["codes"][email] = {"code": code, "expiresAt": time.time() + CODE_TTL}
    mail_dir = os.path.join(store.dir, "mail")
    os.makedirs(mail_dir, exist_ok=True)
    with open(os.path.join(mail_dir, email + ".txt"), "w", encoding="utf-8") as f:
        f.write(code + "\n")
    print("verification code for %s: %s" % (email, code), file=sys.stderr, flush=True)
    return {}


def email_password(store, req):
    email, code, password = required(req.body, "email", "code", "password")
    uid, user = store.user_by("email", email)
    sent = store.state["codes"].get(email)
    if uid is None:
        raise ApiError(400, 11003, "email not registered")
    if sent is None or sent["code"] != str(code) or sent["expiresAt"] < time.time():
        raise ApiError(400, 11004, "wrong verification code")
    del store.state["codes"][email]
    user["password"] = store.hash_password(password)
    store.revoke_user_tokens(uid)
    return {}


def email_bind(store, req):
    uid = store.authorize(req.auth)
    facebook_id, = required(req.body, "facebookId")
    other, _ = store.user_by("facebookId", facebook_id)
    if other is not None and other != uid:
        raise ApiError(400, 11008, "facebook account bound to another user")
    store.state["users"][uid].update(facebookId=facebook_id, facebookNickname=req.body.get("facebookNickname"))
    return {}


def email_unbind(store, req):
    uid = store.authorize(req.auth)
    store.state["users"][uid].pop("facebookId", None)
    store.state["users"][uid].pop("facebookNickname", None)
    return {}


def user_info_get(store, req):
    uid = store.authorize(req.auth)
    return {"userId": uid, "userInfo": store.state["users"][uid].get("userInfo") or {}}


def user_info_save(store, req):
    uid = store.authorize(req.auth)
    if not isinstance(req.body, dict):
        raise ApiError(400, 10004, "expected a JSON object")
    info = store.state["users"][uid].setdefault("userInfo", {})
    info.update({k: v for k, v in req.body.items() if k in USER_INFO_FIELDS})
    return {"userId": uid, "userInfo": info}


def country(store, req):
    return {"countries": COUNTRIES}


def upsert(store, bucket, uid, items, stamp_create=False):
    if not isinstance(items, list) or not all(isinstance(i, dict) for i in items):
        raise ApiError(400, 10004, "expected a JSON array of objects")
    rows = bucket.setdefault(uid, {})
    for item in items:
        key = str(item.get("id") or uuid.uuid4().hex)
        now = store.now_ms()
        rows[key] = dict(item, id=key, userId=uid, isUploaded=True, updateTime=now)
        if stamp_create:
            # a record's createTime is the server's time of receipt; the phone syncs from it
            rows[key]["createTime"] = now
    return {"count": len(items)}


def records_push(kind):
    def handle(store, req):
        uid = store.authorize(req.auth)
        return upsert(store, store.state["records"].setdefault(kind, {}), uid, req.body, stamp_create=True)
    return handle


def records_pull(kind, list_key):
    def handle(store, req):
        uid = store.authorize(req.auth)
        try:
            sync_time = int(req.body.get("syncTime", 0))
            page_index = max(1, int(req.body.get("pageIndex", 1)))
            page_size = max(1, int(req.body.get("pageSize", 20)))
        except ValueError:
            raise ApiError(400, 10004, "syncTime, pageIndex and pageSize are numbers")
        rows = store.state["records"].get(kind, {}).get(uid, {}).values()
        rows = sorted((r for r in rows if r["updateTime"] > sync_time), key=lambda r: r["updateTime"])
        start = (page_index - 1) * page_size
        return {list_key: rows[start:start + page_size], "count": len(rows), "pageIndex": page_index,
                "pageCount": int(math.ceil(len(rows) / float(page_size)))}
    return handle


def ball_info(store, req):
    uid = store.authorize(req.auth)
    return upsert(store, store.state["ballInfo"], uid, req.body)


def firmware_dir(store):
    return os.path.join(store.dir, "firmware")


def versions(store, req):
    listing = os.path.join(firmware_dir(store), "versions.json")
    entries = []
    if os.path.exists(listing):
        with open(listing, encoding="utf-8") as f:
            entries = json.load(f)
    hardware = req.body.get("hardwareVersion")
    answer = []
    for i, entry in enumerate(entries):
        if hardware and entry.get("hardwareVersion") != hardware:
            continue
        path = os.path.join(firmware_dir(store), entry["file"])
        with open(path, "rb") as f:
            md5 = hashlib.md5(f.read()).hexdigest()
        version = {k: v for k, v in entry.items() if k != "file"}
        version.update(id=str(i + 1), createTime=int(os.path.getmtime(path) * 1000), firmwareFileMd5=md5,
                       firmwareFileUrl="http://%s/firmware/%s" % (req.host, entry["file"]))
        answer.append(version)
    return {"versions": answer}


ROUTES = {
    ("POST", "oauth/email"): oauth_email,
    ("POST", "oauth/facebook"): oauth_facebook,
    ("POST", "oauth/token"): oauth_token,
    ("GET", "email/exists"): email_exists,
    ("PUT", "email/code"): email_code,
    ("POST", "email/password"): email_password,
    ("POST", "email/bind"): email_bind,
    ("DELETE", "email/bind"): email_unbind,
    ("GET", "userInfo"): user_info_get,
    ("POST", "userInfo"): user_info_save,
    ("GET", "country"): country,
    ("POST", "ball/info"): ball_info,
    ("GET", "version"): versions,
}
for _kind, _key in RECORD_TYPES.items():
    ROUTES[("POST", _kind)] = records_push(_kind)
    ROUTES[("GET", _kind)] = records_pull(_kind, _key)


class Request:
    def __init__(self, body, auth, host):
        self.body, self.auth, self.host = body, auth, host


class Handler(BaseHTTPRequestHandler):
    store = None

    def handle_method(self, method):
        url = urlsplit(self.path)
        path = unquote(url.path).strip("/")
        try:
            if method == "GET" and path.startswith("firmware/"):
                return self.send_file(path[len("firmware/"):])
            handler = ROUTES.get((method, path))
            if handler is None:
                raise ApiError(404, 10003, "no such path: %s %s" % (method, path))
            body = self.read_body(url.query)
            with self.store.lock:
                answer = handler(self.store, Request(body, self.headers.get("Authorization"),
                                                     self.headers.get("Host") or "127.0.0.1"))
                if method != "GET":
                    self.store.save()
            self.send_json(200, answer)
        except ApiError as e:
            self.send_json(e.status, {"code": e.code, "message": e.message})
        except (AttributeError, TypeError, KeyError, ValueError) as e:
            self.send_json(400, {"code": 10004, "message": "bad request body: %s" % e})

    def read_body(self, query):
        params = {k: v[-1] for k, v in parse_qs(query).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        if not raw.strip():
            return params
        if "json" in (self.headers.get("Content-Type") or ""):
            try:
                body = json.loads(raw)
            except ValueError:
                raise ApiError(400, 10004, "the body is not JSON")
            if isinstance(body, dict):
                body = dict(params, **body)
            return body
        params.update({k: v[-1] for k, v in parse_qs(raw).items()})
        return params

    def send_file(self, name):
        path = os.path.join(firmware_dir(self.store), os.path.basename(name))
        if not os.path.isfile(path):
            raise ApiError(404, 10003, "no such firmware file: " + name)
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_method("GET")

    def do_POST(self):
        self.handle_method("POST")

    def do_PUT(self):
        self.handle_method("PUT")

    def do_DELETE(self):
        self.handle_method("DELETE")

    def log_message(self, fmt, *args):
        sys.stderr.write("api_server: %s\n" % (fmt % args))


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's API server")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", required=True, help="folder for state.json, mail/ and firmware/")
    parser.add_argument("--token-ttl", type=int, default=7200, help="access token lifetime in seconds")
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    Handler.store = Store(args.data, args.token_ttl)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("api_server listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
