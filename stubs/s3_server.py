#!/usr/bin/env python3
"""Stand-in for Amazon S3 and the Cognito identity pool in front of it (Python 3 standard library
only), for the avatar upload of the profile screen (utils/AwsUtil.java: the real AWS Android SDK,
its endpoint the system property insaits.s3.url, default http://127.0.0.1:8091).

Cognito (POST / with X-Amz-Target): GetId hands out an identity id, GetCredentialsForIdentity
temporary keys for it. S3, path-style: PUT /<bucket>/<key> keeps the object under
<data>/<bucket>/<key> (an aws-chunked body is decoded) and answers with its MD5 as ETag; GET and
HEAD serve it back. Signatures are not checked.

    python3 stubs/s3_server.py --port 8091 --data /tmp/s3-data

--port 0 takes a free port; the first line printed names the address it listens on.
"""
import argparse
import hashlib
import json
import os
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit


def decode_aws_chunked(raw):
    """<hex size>;chunk-signature=<sig>\\r\\n<data>\\r\\n ... 0;chunk-signature=<sig>\\r\\n\\r\\n"""
    out, pos = bytearray(), 0
    while True:
        end = raw.index(b"\r\n", pos)
        size = int(raw[pos:end].split(b";")[0], 16)
        if size == 0:
            return bytes(out)
        out += raw[end + 2:end + 2 + size]
        pos = end + 2 + size + 2


class Handler(BaseHTTPRequestHandler):
    data_dir = None

    def object_path(self):
        parts = unquote(urlsplit(self.path).path).strip("/").split("/", 1)
        if len(parts) < 2 or ".." in parts[1].split("/"):
            return None
        return os.path.join(self.data_dir, parts[0], parts[1])

    def send(self, status, data=b"", content_type="application/xml", headers=None):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def send_error_xml(self, status, code):
        self.send(status, ("<Error><Code>%s</Code><Message>%s</Message></Error>" % (code, code)).encode())

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        target = (self.headers.get("X-Amz-Target") or "").split(".")[-1]
        body = json.loads(raw or b"{}")
        if target == "GetId":
            answer = {"IdentityId": "eu-central-1:" + str(uuid.uuid4())}
        elif target == "GetCredentialsForIdentity":
            answer = {"IdentityId": body.get("IdentityId"),
                      "Credentials": {"AccessKeyId": "ASIA" + uuid.uuid4().hex[:16].upper(),
                                      "SecretKey": uuid.uuid4().hex, "SessionToken": uuid.uuid4().hex,
                                      "Expiration": int(time.time()) + 3600}}
        else:
            return self.send(400, json.dumps({"__type": "UnknownOperationException"}).encode(),
                             "application/x-amz-json-1.1")
        self.send(200, json.dumps(answer).encode(), "application/x-amz-json-1.1")

    def do_PUT(self):
        path = self.object_path()
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if path is None:
            return self.send_error_xml(400, "InvalidRequest")
        if (self.headers.get("x-amz-content-sha256") or "").startswith("STREAMING-"):
            raw = decode_aws_chunked(raw)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(raw)
        self.send(200, headers={"ETag": '"%s"' % hashlib.md5(raw).hexdigest()})

    def do_GET(self):
        path = self.object_path()
        if path is None or not os.path.isfile(path):
            return self.send_error_xml(404, "NoSuchKey")
        with open(path, "rb") as f:
            data = f.read()
        self.send(200, data, "image/jpeg", {"ETag": '"%s"' % hashlib.md5(data).hexdigest()})

    do_HEAD = do_GET

    def log_message(self, fmt, *args):
        sys.stderr.write("s3_server: %s\n" % (fmt % args))


def main():
    parser = argparse.ArgumentParser(description="Stand-in for Amazon S3 and Cognito")
    parser.add_argument("--port", type=int, default=8091)
    parser.add_argument("--data", required=True, help="folder that keeps the uploaded objects")
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    Handler.data_dir = args.data
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("s3_server listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
