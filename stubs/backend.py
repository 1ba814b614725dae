#!/usr/bin/env python3
"""Stand-in for the app's backend: it replaces the real backend for runs and tests.

One HTTP server on 127.0.0.1 serving the paths the app's clients call (the @route lines below),
doing the real work on real state: accounts and tokens, uploads with a per-account quota, analysis
of the uploaded audio, friends, forum, night notes, app releases and white-noise sounds. Python 3
standard library plus the ffmpeg command-line tool.

    python3 stubs/backend.py [--port 0] [--data DIR] [--quota BYTES] [--releases DIR]

--port 0 picks a free port; the first stdout line is the URL it listens on (http://127.0.0.1:PORT).
State lives in memory; uploaded bytes, clips and sounds go to --data DIR (a temporary folder,
removed at exit, when not given).

What the stand-in does in place of outside services:
- SMS: no message is sent. Each send draws a random 6-digit code, prints `SMS <phone> <code>` on
  stdout, and GET /_stub/sms?phone=P returns {code} (the last code sent to P) for tests.
- WeChat: the code the WeChat app hands back names the WeChat user: "wx-<name>" is user <name>
  (code "wx-alice" -> user "alice", whose nickname is "alice"; "wx-alice.2" is another code for
  her). Like WeChat's own, a code works once. Any other code is refused.
- Stand-in-only paths: GET /_stub/sms?phone=P, GET /night-notes (the caller's notes).
- App update: GET /app/latest reads --releases DIR; the APK whose name carries the highest version
  (bruxism-1.2.0.apk -> "1.2.0") is the latest, its changelog the sibling bruxism-1.2.0.txt, and it
  is a forced update when a sibling bruxism-1.2.0.force exists. No APK -> 404.
"""
import argparse
import contextlib
import hashlib
import json
import math
import os
import re
import secrets
import shutil
import signal
import statistics
import subprocess
import sys
import tempfile
import threading
import time
from array import array
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from operator import mul
from urllib.parse import parse_qs, urlsplit

# ---- analysis settings ----
RATE = 8000                 # decode to mono 16-bit PCM at 8 kHz
FRAME = RATE // 20          # 50 ms frames
MARGIN_DB = {"healthy": 12.0, "worn": 9.0, "sensitive": 6.0}   # loud = median level + margin
FLOOR_DB = -50.0            # ... and never below this level (dBFS; 3 and 6 dB lower for worn and
                            # sensitive), so a quiet recording's hiss is not counted
MERGE_GAP = 12              # loud runs at most 0.6 s apart are one episode
MIN_FRAMES = 6              # episodes shorter than 0.3 s are dropped
PEAK_DB = 6.0               # a micro-movement rises this far above the dip before it
CLIP_PAD = 1.0              # seconds of audio kept either side of an episode in its clip
MAX_CLIPS = 10

CODE_TTL = 300              # seconds an SMS code stays valid
SOUNDS = {"xiyu": "white", "zhongyu": "pink", "yueye": "brown", "xiaohe": "blue"}
KEY_FIELD = {"recording": "upload_id", "avatar": "avatar_key", "post_image": "media_key",
             "post_voice": "media_key", "report_image": "media_key"}
CTYPES = {".mp3": "audio/mpeg", ".m4a": "audio/mp4", ".aac": "audio/aac", ".wav": "audio/wav",
          ".flac": "audio/flac", ".jpg": "image/jpeg", ".jpeg": "image/jpeg", ".png": "image/png",
          ".webp": "image/webp", ".apk": "application/vnd.android.package-archive"}
POLICIES = ("all", "phone", "none")   # anyone may apply / only who found me by my phone / nobody

LOCK = threading.RLock()    # guards all state below; handlers run holding it
SOUND_LOCK = threading.Lock()
CFG = argparse.Namespace()

class DB:
    users = {}        # uid -> user dict
    tokens = {}       # token -> uid
    devices = {}      # device_id -> anonymous uid
    sms = {}          # phone -> {code, at, used}
    tickets = {}      # bind_ticket -> WeChat user name
    wx_codes = set()  # WeChat codes already exchanged
    uploads = {}      # upload id -> {id, uid, type, key, path, size, ...}
    put_secrets = {}  # secret in the PUT URL -> upload id
    jobs = {}         # job_id -> job dict
    feedback = []
    notes = {}        # uid -> {(night_key, dim): content}
    friends = {}      # frozenset({uid, uid}) -> since
    requests = {}     # request id -> {id, from, to, message, status, created_at, via_phone}
    posts = {}        # post id -> post dict
    comments = {}     # comment id -> comment dict
    reports = []
    next_id = 1

class ApiError(Exception):
    def __init__(self, status, detail, **extra):
        super().__init__(detail)
        self.status, self.body = status, {"detail": detail, **extra}

def check(ok, status, detail, **extra):
    if not ok:
        raise ApiError(status, detail, **extra)

def number(value, name, kind=int):
    try:
        return kind(value or 0)
    except (TypeError, ValueError):
        raise ApiError(400, f"{name} 无效") from None

class FileReply:
    """A file to send; read after the state lock is released."""
    def __init__(self, path):
        self.path = path
        self.ctype = CTYPES.get(os.path.splitext(path)[1].lower(), "application/octet-stream")

def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")

def next_id():
    DB.next_id += 1
    return DB.next_id - 1

def data_path(*parts):
    path = os.path.join(CFG.data, *parts)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    return path

def remove_file(path):
    try:
        os.remove(path)
        return True
    except OSError:
        return False

# ---- routing ----

ROUTES = []

def route(method, pattern, auth="user", locked=True):
    """auth: "user" = valid Bearer token required, "maybe" = used when valid, None = not read."""
    def deco(fn):
        ROUTES.append((method, re.compile(pattern), auth, locked, fn))
        return fn
    return deco

class Req:
    def __init__(self, **kw):
        self.__dict__.update(kw)

    def text(self, name, limit=None, required=False):
        value = self.body.get(name)
        value = "" if value is None else str(value).strip()
        check(value or not required, 400, f"缺少参数 {name}")
        check(not limit or len(value) <= limit, 400, f"{name} 不能超过 {limit} 个字")
        return value

# ---- accounts ----

def new_user(**fields):
    uid = "u" + secrets.token_hex(5)
    user = dict(uid=uid, phone="", nickname="", avatar="", avatar_ver=0, gender="", region="",
                wx="", device_id="", policy="all", created=now())
    user.update(fields)
    DB.users[uid] = user
    return user

def issue_token(uid):
    token = secrets.token_urlsafe(24)
    DB.tokens[token] = uid
    return token

def is_anonymous(user):
    return not user["phone"] and not user["wx"]

def account_json(user):
    return {"uid": user["uid"], "nickname": user["nickname"], "avatar_url": user["avatar"],
            "gender": user["gender"], "region": user["region"], "phone": user["phone"]}

def login_fields(user, is_new=False, moved=0):
    return {"token": issue_token(user["uid"]), **account_json(user), "is_new": is_new,
            "moved_recordings": moved}

def brief(uid):
    """The public face of a user, as friends and forum lists show it."""
    user = DB.users.get(uid) or {"nickname": "已注销用户", "avatar": "", "avatar_ver": 0}
    has = bool(user["avatar"])
    return {"uid": uid, "nickname": user["nickname"], "has_avatar": has,
            "avatar_url": f"/avatar/{uid}?v={user['avatar_ver']}" if has else ""}

def norm_phone(phone):
    phone = re.sub(r"[\s-]", "", str(phone or ""))
    phone = phone[3:] if phone.startswith("+86") else phone
    check(re.fullmatch(r"1\d{10}", phone), 400, "手机号格式不正确")
    return phone

def take_code(phone, code):
    """Checks the SMS code for phone and uses it up; returns the normalised phone."""
    phone = norm_phone(phone)
    sent = DB.sms.get(phone)
    check(sent and not sent["used"] and time.time() - sent["at"] <= CODE_TTL, 400, "验证码已失效，请重新获取")
    check(str(code or "").strip() == sent["code"], 400, "验证码错误")
    sent["used"] = True
    return phone

def user_by(field, value):
    return next((u for u in DB.users.values() if value and u[field] == value), None)

def move_recordings(src_uid, dst_uid):
    """Moves the recordings (analysis jobs and recording uploads) of one account to another."""
    if src_uid == dst_uid:
        return 0
    moved = 0
    for job in DB.jobs.values():
        if job["uid"] == src_uid:
            job["uid"], moved = dst_uid, moved + 1
    for up in DB.uploads.values():
        if up["uid"] == src_uid and up["type"] == "recording":
            up["uid"] = dst_uid
    return moved

def adopt_anonymous(req, user):
    """When the caller's token is an anonymous account, its recordings move to the account it logs into."""
    if req.user and is_anonymous(req.user) and req.user["uid"] != user["uid"]:
        return move_recordings(req.user["uid"], user["uid"])
    return 0

def merge_account(src_uid, dst_uid):
    """Moves every piece of src's data to dst and removes src."""
    src, dst = DB.users[src_uid], DB.users[dst_uid]
    for coll in (DB.uploads, DB.jobs, DB.posts, DB.comments):
        for item in coll.values():
            if item["uid"] == src_uid:
                item["uid"] = dst_uid
    for item in DB.feedback:
        if item["uid"] == src_uid:
            item["uid"] = dst_uid
    for key, content in DB.notes.pop(src_uid, {}).items():
        DB.notes.setdefault(dst_uid, {}).setdefault(key, content)
    for pair, since in list(DB.friends.items()):
        if src_uid in pair:
            del DB.friends[pair]
            other = next(iter(pair - {src_uid}))
            if other != dst_uid:
                DB.friends.setdefault(frozenset((other, dst_uid)), since)
    for r in list(DB.requests.values()):
        r["from"] = dst_uid if r["from"] == src_uid else r["from"]
        r["to"] = dst_uid if r["to"] == src_uid else r["to"]
        if r["from"] == r["to"]:
            del DB.requests[r["id"]]
    for post in DB.posts.values():
        for users in (post["likes"], post["favs"], post["voice_likes"]):
            if src_uid in users:
                users.discard(src_uid)
                users.add(dst_uid)
    for field in ("wx", "nickname", "avatar", "gender", "region"):
        if not dst[field]:
            dst[field] = src[field]
    dst["avatar_ver"] += 1
    drop_user(src_uid)

def drop_user(uid):
    DB.users.pop(uid, None)
    for table in (DB.tokens, DB.devices):
        for k in [k for k, v in table.items() if v == uid]:
            del table[k]

@route("GET", "/health", auth=None)
@route("GET", "/api/warmup", auth=None)
def health(req):
    return {"status": "ok"}

@route("POST", "/auth/register", auth=None)
def register(req):
    device = req.text("device_id", 128, required=True)
    uid = DB.devices.get(device)
    if uid not in DB.users or not is_anonymous(DB.users[uid]):    # it has since become a real account
        uid = new_user(device_id=device)["uid"]
        DB.devices[device] = uid
    return {"token": issue_token(uid), "uid": uid}

@route("POST", "/api/auth/sms/send", auth=None)
def sms_send(req):
    phone = norm_phone(req.body.get("phone"))
    code = f"{secrets.randbelow(10**6):06d}"
    DB.sms[phone] = {"code": code, "at": time.time(), "used": False}
    print(f"SMS {phone} {code}", flush=True)
    return {"sent": True, "expires_in": CODE_TTL}

@route("GET", "/_stub/sms", auth=None)
def stub_sms(req):
    sent = DB.sms.get(norm_phone(req.query.get("phone")))
    check(sent, 404, "没有发往该手机号的验证码")
    return {"code": sent["code"]}

@route("POST", "/api/auth/login/phone", auth="maybe")
def login_phone(req):
    phone = take_code(req.body.get("phone"), req.body.get("code"))
    user, is_new = user_by("phone", phone), False
    if not user:
        user, is_new = new_user(phone=phone, nickname="用户" + phone[-4:]), True
    return login_fields(user, is_new, adopt_anonymous(req, user))

def wx_user(code):
    code = str(code or "").strip()
    check(code.startswith("wx-") and code[3:] and code not in DB.wx_codes, 400, "微信授权码无效")
    DB.wx_codes.add(code)
    return code[3:].split(".")[0]

@route("POST", "/api/auth/login/wechat", auth="maybe")
def login_wechat(req):
    name = wx_user(req.body.get("code"))
    user = user_by("wx", name)
    if not user:
        ticket = secrets.token_urlsafe(16)
        DB.tickets[ticket] = name
        raise ApiError(401, "该微信尚未绑定手机号", bind_ticket=ticket, wx_nickname=name)
    return login_fields(user, False, adopt_anonymous(req, user))

@route("POST", "/api/auth/wechat/bind", auth="maybe")
def wechat_bind(req):
    ticket = req.text("bind_ticket", required=True)
    name = DB.tickets.get(ticket)
    check(name, 400, "绑定凭证无效，请重新微信登录")
    phone = take_code(req.body.get("phone"), req.body.get("code"))
    user, is_new = user_by("phone", phone), False
    check(not user or user["wx"] in ("", name), 409, "该手机号已绑定其他微信")
    if not user:
        user, is_new = new_user(phone=phone, nickname=name), True
    check(user_by("wx", name) in (None, user), 409, "该微信已绑定其他账号")
    user["wx"] = name
    del DB.tickets[ticket]
    return login_fields(user, is_new, adopt_anonymous(req, user))

@route("POST", "/api/auth/wechat/status")
def wechat_status(req):
    wx = req.user["wx"]
    openid = "o" + hashlib.sha1(wx.encode()).hexdigest()[:27] if wx else ""
    return {"bound": bool(wx), "wx_openid_masked": openid[:4] + "****" + openid[-4:] if wx else "",
            "wx_nickname": wx}

@route("POST", "/api/auth/wechat/unbind")
def wechat_unbind(req):
    check(req.user["wx"], 400, "当前账号未绑定微信")
    check(req.user["phone"], 400, "请先绑定手机号再解绑微信")
    req.user["wx"] = ""
    return {"bound": False}

@route("POST", "/api/auth/bind/phone")
def bind_phone(req):
    phone = take_code(req.body.get("phone"), req.body.get("code"))
    me, owner, merged = req.user, user_by("phone", phone), False
    if owner and owner is not me:
        if req.body.get("merge") is not True:
            DB.sms[phone]["used"] = False   # the app asks, then sends the same code again with merge
        check(req.body.get("merge") is True, 409, "phone_taken: 该手机号已被其他账号使用",
              code="phone_taken")
        merge_account(owner["uid"], me["uid"])
        merged = True
    me["phone"] = phone
    me["nickname"] = me["nickname"] or "用户" + phone[-4:]
    return {**login_fields(me), "merged": merged}

@route("POST", "/api/auth/revoke")
def revoke(req):
    DB.tokens.pop(req.token, None)
    return {"revoked": True}

@route("POST", "/user/profile")
def profile(req):
    user = req.user
    for name, limit in (("nickname", 30), ("gender", 16), ("region", 64)):
        if req.body.get(name) is not None:
            user[name] = req.text(name, limit)
    key = req.body.get("avatar_url")
    if key is not None:
        key = str(key).strip()
        check(not key or stored(key, "avatar", uid=user["uid"]), 400, "头像文件不存在，请重新上传")
        user["avatar"], user["avatar_ver"] = key, user["avatar_ver"] + 1
    return account_json(user)

@route("POST", "/user/delete")
def delete_account(req):
    check(req.body.get("confirm") == "注销", 400, "请输入“注销”以确认")
    uid = req.user["uid"]
    clear_recordings(uid)
    for up in [u for u in DB.uploads.values() if u["uid"] == uid]:
        drop_upload(up)
    for pid in [p["id"] for p in DB.posts.values() if p["uid"] == uid]:
        drop_post(pid)
    for post in DB.posts.values():
        for users in (post["likes"], post["favs"], post["voice_likes"]):
            users.discard(uid)
    DB.comments = {k: c for k, c in DB.comments.items() if c["uid"] != uid}
    DB.feedback = [f for f in DB.feedback if f["uid"] != uid]
    DB.friends = {pair: since for pair, since in DB.friends.items() if uid not in pair}
    DB.requests = {k: r for k, r in DB.requests.items() if uid not in (r["from"], r["to"])}
    DB.notes.pop(uid, None)
    drop_user(uid)
    return {"deleted": True}

@route("GET", r"/avatar/(\w+)", auth=None)
def avatar(req, uid):
    up = uid in DB.users and stored(DB.users[uid]["avatar"], "avatar")
    check(up, 404, "没有头像")
    return FileReply(up["path"])

# ---- uploads ----

def used_bytes(uid):
    return sum(u["size"] or 0 for u in DB.uploads.values() if u["uid"] == uid)

def quota_error():
    return ApiError(429, f"云端存储空间已满（上限 {CFG.quota / 2**20:.1f}MB），请先清理云端录音后再试",
                    code="quota_exceeded")

def stored(key, *kinds, uid=None):
    """The finished upload named by key, of one of these kinds (and this owner), else None."""
    up = DB.uploads.get(key)
    ok = up and up["type"] in kinds and up["size"] is not None and uid in (None, up["uid"])
    return up if ok else None

def drop_upload(up):
    DB.uploads.pop(up["key"], None)
    DB.put_secrets.pop(up["secret"], None)
    return up["size"] is not None and remove_file(up["path"])

@route("GET", "/upload-url")
def upload_url(req):
    kind = req.query.get("type") or "recording"
    check(kind in KEY_FIELD, 400, f"未知的上传类型 {kind}")
    size = number(req.query.get("size"), "size")
    check(size >= 0, 400, "size 无效")
    if used_bytes(req.user["uid"]) + size > CFG.quota:
        raise quota_error()
    ext = os.path.splitext(req.query.get("filename") or "")[1].lower()
    ext = ext if ext in CTYPES else (".m4a" if kind in ("recording", "post_voice") else ".jpg")
    name, secret = secrets.token_hex(6), secrets.token_urlsafe(18)
    key = "up_" + name if kind == "recording" else f"{kind}_{name}{ext}"
    DB.uploads[key] = {"key": key, "uid": req.user["uid"], "type": kind, "size": None, "secret": secret,
                       "filename": req.query.get("filename") or "", "path": data_path("uploads", name + ext)}
    DB.put_secrets[secret] = key
    return {"upload_url": f"{req.base}/put/{secret}", KEY_FIELD[kind]: key, "expires_in": 3600}

@route("PUT", r"/put/([\w-]+)", auth=None, locked=False)
def put_upload(req, secret):
    with LOCK:
        up = DB.uploads.get(DB.put_secrets.get(secret))
    if not up:
        req.drain()
        raise ApiError(404, "上传地址无效或已过期")
    part = up["path"] + ".part"
    with open(part, "wb") as f:
        size = req.save_body(f)
    with LOCK:
        if DB.uploads.get(up["key"]) is not up:
            remove_file(part)
            raise ApiError(404, "上传地址已失效")
        if used_bytes(up["uid"]) - (up["size"] or 0) + size > CFG.quota:
            remove_file(part)
            raise quota_error()
        os.replace(part, up["path"])
        up["size"] = size
    return {"size": size}

@route("GET", r"/media/([\w.-]+)", auth=None)
def media(req, key):
    up = stored(key, "post_image", "post_voice")
    check(up, 404, "文件不存在")
    return FileReply(up["path"])

def own_media(req, keys, kind):
    """Checks that every key names one of the caller's finished uploads of this kind."""
    for key in keys:
        check(stored(key, kind, uid=req.user["uid"]), 400, f"文件 {key} 不存在或未上传完成")
    return list(keys)

# ---- analysis ----

def decode_levels(src, offset):
    """Decodes src to mono 16-bit PCM at RATE; returns (frame levels in dBFS, seconds decoded)."""
    cmd = ["ffmpeg", "-v", "error", "-nostdin"] + (["-ss", str(offset)] if offset > 0 else [])
    cmd += ["-i", src, "-vn", "-ac", "1", "-ar", str(RATE), "-f", "s16le", "-"]
    proc = subprocess.Popen(cmd, stdout=subprocess.PIPE, stderr=subprocess.PIPE)
    levels, samples = [], 0
    while True:
        chunk = proc.stdout.read(FRAME * 2 * 200)
        if not chunk:
            break
        pcm = array("h")
        pcm.frombytes(chunk[:len(chunk) // 2 * 2])
        if sys.byteorder == "big":
            pcm.byteswap()
        samples += len(pcm)
        for i in range(0, len(pcm), FRAME):
            frame = pcm[i:i + FRAME]
            rms = math.sqrt(sum(map(mul, frame, frame)) / len(frame))
            levels.append(20 * math.log10(max(rms, 1.0) / 32768))
    err = proc.stderr.read().decode(errors="replace").strip().replace(src, "录音")
    if proc.wait() != 0 or not samples:
        raise RuntimeError("音频解码失败: " + (err.splitlines()[-1] if err else "没有音频数据"))
    return levels, samples / RATE

def count_micros(levels, threshold):
    """Short peaks: each rise of PEAK_DB above the lowest level since the previous peak."""
    count, high, peak, low = 0, False, 0.0, threshold - PEAK_DB
    for level in levels:
        if high:
            peak = max(peak, level)
            if level <= peak - PEAK_DB:
                high, low = False, level
        elif level >= low + PEAK_DB:
            count, high, peak = count + 1, True, level
        else:
            low = min(low, level)
    return count

def find_episodes(levels, mode):
    """Episodes = runs of frames well above the median level; returns (episodes, median, threshold)."""
    median = statistics.median(levels)
    threshold = max(median + MARGIN_DB[mode], FLOOR_DB - (MARGIN_DB["healthy"] - MARGIN_DB[mode]))
    runs = []
    for i, level in enumerate(levels):
        if level < threshold:
            continue
        if runs and i - runs[-1][1] <= MERGE_GAP:
            runs[-1][1] = i + 1
        else:
            runs.append([i, i + 1])
    episodes = [{"start": a * FRAME / RATE, "end": b * FRAME / RATE,
                 "micros": count_micros(levels[a:b], threshold)}
                for a, b in runs if b - a >= MIN_FRAMES]
    return episodes, median, threshold

def format_report(job, seconds, episodes, median, threshold):
    """The report text, in the form BruxismClient.parseReport reads."""
    lines = ["夜间磨牙分析报告", f"分析模式: {job['mode']}",
             f"录音时长: {seconds / 60:.1f} 分钟 ({round(seconds)} 秒)",
             f"磨牙发作段次数: {len(episodes)} 次",
             f"咬合微动总次数: {sum(e['micros'] for e in episodes)} 次",
             f"背景电平中位数: {median:.1f} dBFS，判定阈值: {threshold:.1f} dBFS", "",
             "各发作段详情:", "段号 开始 - 结束 微动次数", "---"]
    lines += [f"{i} {e['start']:.1f}s - {e['end']:.1f}s {e['micros']}" for i, e in enumerate(episodes, 1)]
    return "\n".join(lines if episodes else lines + ["（无）"]) + "\n"

def cut_clips(job, src, episodes):
    ranked = sorted(range(len(episodes)), key=lambda i: (-episodes[i]["micros"],
                                                         episodes[i]["start"] - episodes[i]["end"]))
    clips = []
    for rank, i in enumerate(ranked[:MAX_CLIPS], 1):
        ep = episodes[i]
        name = f"{job['id']}_ep{i + 1}.mp3"
        start, end = max(0.0, ep["start"] - CLIP_PAD), ep["end"] + CLIP_PAD
        subprocess.run(["ffmpeg", "-v", "error", "-nostdin", "-y", "-ss", f"{start:.2f}", "-to", f"{end:.2f}",
                        "-i", src, "-vn", "-ac", "1", "-b:a", "64k", data_path("clips", job["id"], name)],
                       check=True, capture_output=True)
        clips.append({"rank": rank, "filename": name, "micro_count": ep["micros"],
                      "start_seconds": round(ep["start"], 2), "end_seconds": round(ep["end"], 2)})
    return clips

def run_job(job, src):
    try:
        levels, seconds = decode_levels(src, job["start_offset"])
        episodes, median, threshold = find_episodes(levels, job["mode"])
        for ep in episodes:                      # times count from the start of the file
            ep["start"] += job["start_offset"]
            ep["end"] += job["start_offset"]
        report = format_report(job, seconds, episodes, median, threshold)
        clips = cut_clips(job, src, episodes)
        with LOCK:
            job.update(status="ok", report=report, clips=clips, episodes=len(episodes),
                       duration_seconds=round(seconds, 2))
    except Exception as e:  # noqa: BLE001 - any failure is the job's error
        with LOCK:
            job.update(status="failed", error=str(e) or type(e).__name__)
    with LOCK:
        if job["id"] not in DB.jobs:             # deleted while running
            shutil.rmtree(os.path.join(CFG.data, "clips", job["id"]), ignore_errors=True)

@route("POST", "/analyze/url")
def analyze(req):
    mode = req.text("mode") or "healthy"
    check(mode in MARGIN_DB, 400, "mode 只能是 healthy、worn 或 sensitive")
    offset = max(0.0, number(req.body.get("start_offset"), "start_offset", float))
    started = number(req.body.get("recording_started_at"), "recording_started_at")
    upload_id, url = req.text("upload_id"), req.text("url")
    if upload_id:
        up = DB.uploads.get(upload_id)
        check(up and up["uid"] == req.user["uid"] and up["type"] == "recording", 404, "找不到该上传")
        check(up["size"] is not None, 400, "录音尚未上传完成")
        src = up["path"]
    elif re.match(r"https?://", url):
        src = url
    else:
        raise ApiError(400, "需要 upload_id 或 http(s) url")
    job = {"id": "job_" + secrets.token_hex(8), "uid": req.user["uid"], "upload_id": upload_id,
           "url": url, "mode": mode, "start_offset": offset, "recording_started_at": started,
           "status": "pending", "polls": 0, "report": "", "error": "", "clips": [], "created_at": now()}
    DB.jobs[job["id"]] = job
    threading.Thread(target=run_job, args=(job, src), daemon=True).start()
    return {"job_id": job["id"]}

def own_job(req, job_id):
    job = DB.jobs.get(job_id)
    check(job and job["uid"] == req.user["uid"], 404, "找不到该分析任务")
    return job

@route("GET", r"/recordings/([\w-]+)/report")
def job_report(req, job_id):
    job = own_job(req, job_id)
    job["polls"] += 1
    status = job["status"] if job["polls"] > 1 else "pending"   # pending at least one poll
    return {"status": status, "report": job["report"] if status == "ok" else "",
            "error": job["error"] if status == "failed" else ""}

@route("GET", "/recordings")
def recordings(req):
    items = []
    for job in sorted(DB.jobs.values(), key=lambda j: j["created_at"], reverse=True):
        if job["uid"] == req.user["uid"] and job["status"] == "ok":
            clips = [{**c, "url": f"{req.base}/clips/{job['id']}/{c['filename']}"} for c in job["clips"]]
            items.append({"request_id": job["id"], "mode": job["mode"], "created_at": job["created_at"],
                          "recording_started_at": job["recording_started_at"], "episodes": job["episodes"],
                          "duration_seconds": job["duration_seconds"], "clips": clips})
    return {"recordings": items}

def clear_recordings(uid):
    objects = records = 0
    for job in [j for j in DB.jobs.values() if j["uid"] == uid]:
        del DB.jobs[job["id"]]
        records += 1
        objects += len(job["clips"])
        shutil.rmtree(os.path.join(CFG.data, "clips", job["id"]), ignore_errors=True)
    for up in [u for u in DB.uploads.values() if u["uid"] == uid and u["type"] == "recording"]:
        objects += drop_upload(up)
    return objects, records

@route("DELETE", "/recordings")
def delete_recordings(req):
    objects, records = clear_recordings(req.user["uid"])
    return {"deleted_objects": objects, "deleted_records": records}

@route("GET", r"/clips/([\w-]+)/([\w.-]+\.mp3)", auth=None)
def clip(req, job_id, name):
    job = DB.jobs.get(job_id)
    check(job and any(c["filename"] == name for c in job["clips"]), 404, "片段不存在")
    return FileReply(os.path.join(CFG.data, "clips", job_id, name))

@route("POST", "/feedback")
def feedback(req):
    items = req.body.get("items")
    check(isinstance(items, list), 400, "items 必须是数组")
    accepted = 0
    for item in items:
        job = isinstance(item, dict) and DB.jobs.get(str(item.get("request_id")))
        if job and job["uid"] == req.user["uid"] and str(item.get("label") or "").strip():
            DB.feedback.append({**item, "uid": req.user["uid"], "at": now()})
            accepted += 1
    return {"accepted": accepted}

# ---- night notes ----

@route("POST", "/night-notes")
def save_notes(req):
    items = req.body.get("items")
    check(isinstance(items, list), 400, "items 必须是数组")
    notes = DB.notes.setdefault(req.user["uid"], {})
    for n, item in enumerate(items):
        item = item if isinstance(item, dict) else {}
        night, dim = str(item.get("night_key") or ""), str(item.get("dim") or "").strip()
        content = str(item.get("content") or "")
        if not re.fullmatch(r"\d{4}-\d{2}-\d{2}", night) or not dim or len(dim) > 32 or len(content) > 2000:
            raise ApiError(400, f"第 {n + 1} 条备注无效")
    for item in items:
        key = (item["night_key"], str(item["dim"]).strip())
        if item.get("content"):
            notes[key] = str(item["content"])
        else:
            notes.pop(key, None)
    return {"saved": len(items)}

@route("GET", "/night-notes")
def list_notes(req):
    notes = DB.notes.get(req.user["uid"], {})
    return {"items": [{"night_key": k[0], "dim": k[1], "content": v} for k, v in sorted(notes.items())]}

@route("DELETE", "/night-notes")
def delete_notes(req):
    return {"deleted": len(DB.notes.pop(req.user["uid"], {}))}

# ---- friends ----

def pending_request(src, dst):
    return next((r for r in DB.requests.values() if (r["from"], r["to"], r["status"]) == (src, dst, "pending")),
                None)

def relation(me, other):
    if frozenset((me, other)) in DB.friends:
        return "friend"
    return "requested" if pending_request(me, other) else "incoming" if pending_request(other, me) else "none"

def pending_in(uid):
    return sum(r["to"] == uid and r["status"] == "pending" for r in DB.requests.values())

def own_request(req, rid, side):
    r = DB.requests.get(int(rid))
    check(r and r[side] == req.user["uid"], 404, "申请不存在")
    check(r["status"] == "pending", 400, "该申请已处理")
    return r

def befriend(a, b):
    DB.friends.setdefault(frozenset((a, b)), now())

@route("GET", "/friends")
def list_friends(req):
    me = req.user["uid"]
    items = []
    for pair, since in sorted(DB.friends.items(), key=lambda kv: kv[1], reverse=True):
        if me in pair:
            other = DB.users[next(iter(pair - {me}))]
            items.append({**brief(other["uid"]), "gender": other["gender"], "region": other["region"],
                          "since": since})
    return {"items": items, "pending": pending_in(me), "policy": req.user["policy"]}

@route("GET", "/friends/requests")
def list_requests(req):
    me, box = req.user["uid"], req.query.get("box") or "in"
    check(box in ("in", "out"), 400, "box 只能是 in 或 out")
    mine, other = ("to", "from") if box == "in" else ("from", "to")
    rows = [r for r in DB.requests.values() if r[mine] == me and (box == "out" or r["status"] == "pending")]
    items = [{"id": r["id"], **brief(r[other]), "message": r["message"], "status": r["status"],
              "created_at": r["created_at"]} for r in sorted(rows, key=lambda r: r["id"], reverse=True)]
    return {"items": items, "pending": sum(r["status"] == "pending" for r in rows)}

@route("GET", "/friends/search")
def search_users(req):
    me, q = req.user["uid"], (req.query.get("q") or "").strip()
    check(q, 400, "请输入手机号或昵称")
    by_phone = bool(re.fullmatch(r"\+?[\d\s-]{5,16}", q))
    if by_phone:
        found = [u for u in [user_by("phone", re.sub(r"^\+86|[\s-]", "", q))] if u]
    else:
        found = [u for u in DB.users.values() if u["nickname"] and q.lower() in u["nickname"].lower()][:20]
    items = [{**brief(u["uid"]), "relation": relation(me, u["uid"])} for u in found if u["uid"] != me]
    return {"items": items, "by_phone": by_phone}

@route("POST", "/friends/requests")
def send_request(req):
    me, to = req.user["uid"], req.text("to_uid", required=True)
    message, via_phone = req.text("message", 60), req.text("via_phone")
    target = DB.users.get(to)
    check(target, 404, "用户不存在")
    check(to != me, 400, "不能添加自己为好友")
    rel = relation(me, to)
    check(rel != "friend", 400, "你们已经是好友了")
    if rel == "incoming":   # they asked first: both want it
        pending_request(to, me)["status"] = "accepted"
        befriend(me, to)
        return {"message": "对方也向你发出了申请，你们已成为好友"}
    check(target["policy"] != "none", 403, "对方不接受好友申请")
    if target["policy"] == "phone" and (not via_phone or norm_phone(via_phone) != target["phone"]):
        raise ApiError(403, "对方仅接受通过手机号添加")
    if rel == "requested":
        pending_request(me, to)["message"] = message
        return {"message": "申请已更新"}
    rid = next_id()
    DB.requests[rid] = {"id": rid, "from": me, "to": to, "message": message, "status": "pending",
                        "via_phone": via_phone, "created_at": now()}
    return {"message": "申请已发送", "id": rid}

@route("POST", r"/friends/requests/(\d+)/(accept|reject)")
def answer_request(req, rid, answer):
    r = own_request(req, rid, "to")
    r["status"] = answer + "ed"
    if answer == "accept":
        befriend(r["from"], r["to"])
    return {"status": r["status"]}

@route("DELETE", r"/friends/requests/(\d+)")
def cancel_request(req, rid):
    del DB.requests[own_request(req, rid, "from")["id"]]
    return {"status": "cancelled"}

@route("DELETE", r"/friends/(\w+)")
def remove_friend(req, uid):
    pair = frozenset((req.user["uid"], uid))
    check(pair in DB.friends, 404, "对方不是你的好友")
    del DB.friends[pair]
    return {"removed": True}

@route("GET", "/friends/policy")
@route("POST", "/friends/policy")
def policy(req):
    if req.method == "POST":
        check(req.text("policy") in POLICIES, 400, "policy 只能是 " + "、".join(POLICIES))
        req.user["policy"] = req.text("policy")
    return {"policy": req.user["policy"]}

# ---- forum ----

def need_phone(req):
    check(req.user["phone"], 403, "发布内容前请先绑定手机号", code="need_phone")

def ip_region(ip):
    return "本地" if ip.startswith("127.") or ip == "::1" else "未知"

def get_post(pid):
    post = DB.posts.get(int(pid))
    check(post, 404, "帖子不存在或已删除")
    return post

def post_json(post, viewer):
    return {"id": post["id"], "uid": post["uid"], "text": post["text"],
            "images": ["/media/" + k for k in post["images"]],
            "voice": "/media/" + post["voice"] if post["voice"] else "",
            "voice_duration": post["voice_duration"], "like_count": len(post["likes"]),
            "comment_count": sum(c["post_id"] == post["id"] for c in DB.comments.values()),
            "liked": viewer in post["likes"], "favorited": viewer in post["favs"],
            "favorite_count": len(post["favs"]), "reward_count": len(post["rewards"]),
            "voice_like_count": len(post["voice_likes"]), "voice_liked": viewer in post["voice_likes"],
            "created_at": post["created_at"], "ip_region": post["ip_region"], "author": brief(post["uid"])}

def comment_json(c):
    return {**{k: c[k] for k in ("id", "post_id", "uid", "content", "created_at", "ip_region")},
            "author": brief(c["uid"])}

def drop_post(pid):
    del DB.posts[pid]
    for cid in [c["id"] for c in DB.comments.values() if c["post_id"] == pid]:
        del DB.comments[cid]

@route("GET", "/posts")
def list_posts(req):
    limit = min(max(number(req.query.get("limit") or 20, "limit"), 1), 50)
    before = number(req.query.get("before_id"), "before_id")
    ids = sorted((i for i in DB.posts if not before or i < before), reverse=True)
    return {"items": [post_json(DB.posts[i], req.user["uid"]) for i in ids[:limit]],
            "has_more": len(ids) > limit}

@route("GET", r"/posts/(\d+)")
def show_post(req, pid):
    return {"post": post_json(get_post(pid), req.user["uid"])}

@route("POST", "/posts")
def create_post(req):
    need_phone(req)
    text, voice = req.text("text", 1000), req.text("voice_key")
    images = req.body.get("image_keys") or []
    check(isinstance(images, list) and len(images) <= 9, 400, "最多 9 张图片")
    check(text or images or voice, 400, "内容不能为空")
    duration = number(req.body.get("voice_duration"), "voice_duration")
    pid = next_id()
    DB.posts[pid] = {"id": pid, "uid": req.user["uid"], "text": text,
                     "images": own_media(req, [str(k) for k in images], "post_image"),
                     "voice": voice and own_media(req, [voice], "post_voice")[0],
                     "voice_duration": max(0, duration) if voice else 0, "likes": set(), "favs": set(),
                     "voice_likes": set(), "rewards": [], "created_at": now(), "ip_region": ip_region(req.ip)}
    return {"post": post_json(DB.posts[pid], req.user["uid"])}

@route("DELETE", r"/posts/(\d+)")
def delete_post(req, pid):
    post = get_post(pid)
    check(post["uid"] == req.user["uid"], 403, "只能删除自己的帖子")
    drop_post(post["id"])
    return {"deleted": True}

@route("POST", r"/posts/(\d+)/like")
@route("DELETE", r"/posts/(\d+)/like")
def like_post(req, pid):
    post = get_post(pid)
    (post["likes"].add if req.method == "POST" else post["likes"].discard)(req.user["uid"])
    return {"liked": req.method == "POST", "like_count": len(post["likes"])}

@route("POST", r"/posts/(\d+)/favorite")
def favorite_post(req, pid):
    favs, me = get_post(pid)["favs"], req.user["uid"]
    favs.symmetric_difference_update({me})      # toggles
    return {"favorited": me in favs, "favorite_count": len(favs)}

@route("POST", r"/posts/(\d+)/reward")
def reward_post(req, pid):
    post = get_post(pid)
    amount = req.body.get("amount")
    if not isinstance(amount, (int, float)) or isinstance(amount, bool) or not 0 < amount <= 1000:
        raise ApiError(400, "打赏数额需在 0 到 1000 之间")
    check(post["uid"] != req.user["uid"], 400, "不能打赏自己的帖子")
    post["rewards"].append((req.user["uid"], amount))
    return {"reward_count": len(post["rewards"]), "reward_total": sum(a for _, a in post["rewards"])}

@route("POST", r"/posts/(\d+)/voice-like")
def voice_like(req, pid):
    post, me = get_post(pid), req.user["uid"]
    check(post["voice"], 400, "该帖子没有语音")
    post["voice_likes"].symmetric_difference_update({me})
    return {"voice_like_count": len(post["voice_likes"]), "voice_liked": me in post["voice_likes"]}

@route("GET", r"/posts/(\d+)/comments")
def list_comments(req, pid):
    post = get_post(pid)
    rows = sorted((c for c in DB.comments.values() if c["post_id"] == post["id"]), key=lambda c: c["id"])
    return {"items": [comment_json(c) for c in rows]}

@route("POST", r"/posts/(\d+)/comments")
def add_comment(req, pid):
    need_phone(req)
    post = get_post(pid)
    content = req.text("content", 500, required=True)
    cid = next_id()
    DB.comments[cid] = {"id": cid, "post_id": post["id"], "uid": req.user["uid"], "content": content,
                        "created_at": now(), "ip_region": ip_region(req.ip)}
    return {"comment": comment_json(DB.comments[cid])}

@route("DELETE", r"/posts/(\d+)/comments/(\d+)")
def delete_comment(req, pid, cid):
    c = DB.comments.get(int(cid))
    check(c and c["post_id"] == int(pid), 404, "评论不存在或已删除")
    check(req.user["uid"] in (c["uid"], get_post(pid)["uid"]), 403, "只能删除自己的评论")
    del DB.comments[c["id"]]
    return {"deleted": True}

@route("POST", "/reports")
def report(req):
    kind, target = req.text("target_type"), req.text("target_id", required=True)
    table = {"post": DB.posts, "comment": DB.comments}.get(kind)
    check(table is not None, 400, "target_type 只能是 post 或 comment")
    check(target.isdigit() and int(target) in table, 404, "举报对象不存在")
    keys = req.body.get("image_keys") or []
    check(isinstance(keys, list) and len(keys) <= 9, 400, "最多 9 张截图")
    report_no = f"R{time.strftime('%Y%m%d')}{len(DB.reports) + 1:05d}"
    DB.reports.append({"report_no": report_no, "uid": req.user["uid"], "target_type": kind,
                       "target_id": int(target), "reason": req.text("reason", 20, required=True),
                       "detail": req.text("detail", 500),
                       "image_keys": own_media(req, [str(k) for k in keys], "report_image"), "at": now()})
    return {"report_no": report_no}

# ---- app releases and sounds ----

def latest_release():
    releases = []
    if CFG.releases and os.path.isdir(CFG.releases):
        for name in os.listdir(CFG.releases):
            m = re.search(r"(\d+(?:\.\d+)*)\.apk$", name)
            if m and os.path.isfile(os.path.join(CFG.releases, name)):
                releases.append((tuple(int(p) for p in m.group(1).split(".")), name, m.group(1)))
    return max(releases, default=None)

@route("GET", "/app/latest", auth=None)
def app_latest(req):
    release = latest_release()
    check(release, 404, "暂无可用版本")
    _, name, version = release
    stem = os.path.join(CFG.releases, name[:-4])
    changelog = ""
    if os.path.isfile(stem + ".txt"):
        with open(stem + ".txt", encoding="utf-8") as f:
            changelog = f.read().strip()
    return {"version_name": version, "changelog": changelog, "force": os.path.exists(stem + ".force"),
            "apk_url": f"{req.base}/app/download/{name}",
            "size": os.path.getsize(os.path.join(CFG.releases, name))}

@route("GET", r"/app/download/([\w.-]+\.apk)", auth=None)
def app_download(req, name):
    path = os.path.join(CFG.releases or "", name)
    check(CFG.releases and os.path.isfile(path), 404, "安装包不存在")
    return FileReply(path)

@route("GET", r"/sounds/(\w+)\.mp3", auth=None, locked=False)
def sound(req, name):
    check(name in SOUNDS, 404, "没有这个声音")
    path = data_path("sounds", name + ".mp3")
    with SOUND_LOCK:                # made once, on first request
        if not os.path.isfile(path):
            src = f"anoisesrc=color={SOUNDS[name]}:amplitude=0.4:duration=10:sample_rate=44100"
            subprocess.run(["ffmpeg", "-v", "error", "-nostdin", "-y", "-f", "lavfi", "-i", src,
                            "-ac", "1", "-b:a", "96k", "-f", "mp3", path + ".part"],
                           check=True, capture_output=True)
            os.replace(path + ".part", path)
    return FileReply(path)

# ---- HTTP ----

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "BackendStandIn/1"

    def do_GET(self):
        self.dispatch(self.command)

    do_POST = do_PUT = do_DELETE = do_GET

    def body_chunks(self):
        left = int(self.headers.get("Content-Length") or 0)
        while left > 0:
            chunk = self.rfile.read(min(left, 1 << 20))
            check(chunk, 400, "请求体不完整")
            left -= len(chunk)
            yield chunk

    def save_body(self, f):
        return sum(f.write(chunk) for chunk in self.body_chunks())

    def drain(self):
        for _ in self.body_chunks():
            pass

    def dispatch(self, method):
        url = urlsplit(self.path)
        try:
            for m, pattern, auth, locked, fn in ROUTES:
                match = pattern.fullmatch(url.path)
                if m == method and match:
                    break
            else:
                self.drain()
                known = any(p.fullmatch(url.path) for _, p, *_ in ROUTES)
                raise ApiError(405 if known else 404, f"没有这个接口: {method} {url.path}")
            body = {}
            if method != "PUT":
                raw = b"".join(self.body_chunks())
                try:
                    body = json.loads(raw) if raw.strip() else {}
                except ValueError:
                    raise ApiError(400, "请求体不是合法的 JSON") from None
                check(isinstance(body, dict), 400, "请求体必须是 JSON 对象")
            token = self.headers.get("Authorization", "")
            token = token[7:].strip() if token.startswith("Bearer ") else ""
            req = Req(method=method, body=body, token=token, user=None, ip=self.client_address[0],
                      query={k: v[0] for k, v in parse_qs(url.query).items()},
                      base="http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]),
                      save_body=self.save_body, drain=self.drain)
            with LOCK if locked else contextlib.nullcontext():
                if auth:
                    req.user = DB.users.get(DB.tokens.get(token))
                    check(req.user or auth != "user", 401, "登录已失效，请重新登录" if token else "未登录")
                result = fn(req, *match.groups())
            if isinstance(result, FileReply):
                self.send_file(result)
            else:
                self.send_json(200, result)
        except ApiError as e:
            self.send_json(e.status, e.body)
        except ConnectionError:                 # the client went away
            self.close_connection = True
        except Exception as e:  # noqa: BLE001 - reported to the caller as a 500
            self.log_error("error on %s %s: %r", method, url.path, e)
            self.close_connection = True
            self.send_json(500, {"detail": f"服务器内部错误: {e}"})

    def send_json(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, reply):
        with open(reply.path, "rb") as f:
            self.send_response(200)
            self.send_header("Content-Type", reply.ctype)
            self.send_header("Content-Length", str(os.fstat(f.fileno()).st_size))
            self.end_headers()
            shutil.copyfileobj(f, self.wfile)

def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's backend.")
    parser.add_argument("--port", type=int, default=8000, help="port on 127.0.0.1 (0 = any free port)")
    parser.add_argument("--data", help="folder for uploads, clips and sounds (default: a temporary one)")
    parser.add_argument("--quota", type=int, default=200 * 1024 * 1024, help="storage bytes per account")
    parser.add_argument("--releases", help="folder with APK files; the newest is the latest release")
    parser.parse_args(namespace=CFG)
    temp = None
    if CFG.data:
        os.makedirs(CFG.data, exist_ok=True)
    else:
        CFG.data = temp = tempfile.mkdtemp(prefix="backend-stand-in-")
    if not shutil.which("ffmpeg"):
        print("warning: ffmpeg not found; analysis and sounds will fail", file=sys.stderr)
    server = ThreadingHTTPServer(("127.0.0.1", CFG.port), Handler)
    server.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(f"http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        if temp:
            shutil.rmtree(temp, ignore_errors=True)

if __name__ == "__main__":
    main()
