# Stand-in for the app's REST server (lessons/server/api/lecmini/classroom.example and the QR's cast host), the SMS service and the server's MQTT publishing.
"""Answers the app's REST form posts with state loaded from seed.json and changed by requests.

Usage: python3 server.py [port]   (port also from STANDINS_HTTP_PORT, default 80; binds 127.0.0.1)
Env: STANDINS_SEED (seed file), STANDINS_FILES (file dir, default a new temp dir),
     STANDINS_MQTT_HOST / STANDINS_MQTT_PORT (broker, default 127.0.0.1:1883).
"""
import json
import os
import random
import re
import signal
import struct
import subprocess
import sys
import tempfile
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("STANDINS_HTTP_PORT", "80"))
SEED = os.environ.get("STANDINS_SEED", os.path.join(HERE, "seed.json"))
FILES = os.environ.get("STANDINS_FILES") or tempfile.mkdtemp(prefix="bhshare-files-")
MQTT_HOST = os.environ.get("STANDINS_MQTT_HOST", "127.0.0.1")
MQTT_PORT = os.environ.get("STANDINS_MQTT_PORT", "1883")
FILE_URL = "http://lessons.example" + ("" if PORT == 80 else ":%d" % PORT) + "/files"
PPT_TOPIC = "/lec/quiz/CLASS_PPT_CHANGED"

lock = threading.RLock()
sub_proc = None


def log(*parts):
    print(time.strftime("%H:%M:%S"), *parts, flush=True)


def now_ms():
    return int(time.time() * 1000)


# ---------------------------------------------------------------- state

def load_seed():
    with open(SEED, encoding="utf-8") as f:
        text = f.read().replace("{files}", FILE_URL)
    seed = json.loads(text)
    st = {k: {x["id"]: x for x in seed[k]} for k in
          ("users", "classes", "lessons", "groups", "subjects", "exams", "shares", "wares", "courseRecords")}
    st["bullets"] = seed["bullets"]
    st["codes"] = {}        # phone -> SMS code
    st["wx"] = dict(seed["wx"])  # WeChat code -> user id
    st["uploads"] = {}      # file id -> {url, name}
    st["answers"] = {}      # (examId, userId) -> questList
    st["races"] = {}        # race id -> {lessonId, winner, open}, learnt from the teacher's start notice
    st["asks"] = {}         # (lessonId, notice key) -> {type, userId}
    return st


S = None


class Refuse(Exception):
    pass


def need(form, *names):
    for n in names:
        if not form.get(n):
            raise Refuse("缺少参数: " + n)
    return [form[n] for n in names]


def user(uid):
    u = S["users"].get(uid)
    if u is None:
        raise Refuse("用户不存在")
    return u


def lesson(lid):
    l = S["lessons"].get(lid)
    if l is None:
        raise Refuse("课程不存在")
    return l


def exam(eid):
    e = S["exams"].get(eid)
    if e is None:
        raise Refuse("测验不存在")
    return e


def ok(data=None, message="成功"):
    r = {"status": 0, "message": message}
    if data is not None:
        r["data"] = data
    return r


def page(items, size, num):
    size, num = int(size or 0), int(num or 0)
    if size <= 0:
        return items
    num = max(num, 1)
    return items[(num - 1) * size: num * size]


def user_json(u):
    return {"id": u["id"], "phone": u["phone"], "nickname": u["nickname"], "role": u["role"]}


def teacher_name(class_id):
    c = S["classes"].get(class_id)
    return S["users"][c["teacherId"]]["nickname"] if c else ""


def digits(s):
    return sorted(set(re.sub(r"\D", "", s or "")))


def publish(topic, payload):
    args = ["mosquitto_pub", "-h", MQTT_HOST, "-p", MQTT_PORT, "-q", "1", "-t", topic, "-m", payload]
    try:
        r = subprocess.run(args, capture_output=True, text=True, timeout=10)
        log("MQTT publish", topic, payload, "" if r.returncode == 0 else "FAILED: " + r.stderr.strip())
    except (OSError, subprocess.TimeoutExpired) as e:
        log("MQTT publish", topic, "FAILED:", e)


def dumps(obj):
    # No spaces: CurrentClassFragment looks for the text "status":0 in the raw body.
    return json.dumps(obj, ensure_ascii=False, separators=(",", ":"))


# ---------------------------------------------------------------- endpoints (form -> answer)

def send_msg(f):
    phone, = need(f, "phone")
    if not re.fullmatch(r"1\d{10}", phone):
        raise Refuse("手机号格式不正确")
    code = "%06d" % random.randrange(1000000)
    S["codes"][phone] = code
    log("SMS code for %s: %s" % (phone, code))
    return ok(message="验证码已发送")


def login(f):
    if f.get("type", "2") != "2":
        raise Refuse("不支持的登录方式")
    phone, code = need(f, "identifier", "credential")
    if S["codes"].get(phone) != code:
        raise Refuse("验证码错误")
    u = next((u for u in S["users"].values() if u["phone"] == phone), None)
    if u is None:
        raise Refuse("用户不存在")
    del S["codes"][phone]
    return ok(user_json(u), "登录成功")


def login_wx(f):
    code, = need(f, "code")
    uid = S["wx"].get(code)
    if uid is None:
        uid = str(19001 + len(S["wx"]))
        S["users"][uid] = {"id": uid, "phone": "", "nickname": "微信用户%s" % uid[-3:], "role": 1}
        S["wx"][code] = uid
        log("WeChat code %s: new user %s" % (code, uid))
    return ok(user_json(S["users"][uid]), "登录成功")


def get_config(f):
    return ok({"mqttTCPUrl": "tcp://api.example:1883"})


def class_list(f):
    uid, = need(f, "userId")
    user(uid)
    rows = [{"id": c["id"], "name": c["name"], "userName": teacher_name(c["id"]), "courseName": c["courseName"],
             "createTime": c["createTime"], "status": c["status"]}
            for c in S["classes"].values() if uid in c["members"]]
    rows.sort(key=lambda r: -r["createTime"])
    return ok({"list": page(rows, f.get("pageSize"), f.get("pageNum")), "total": len(rows)})


def lesson_list(f):
    uid, cid = need(f, "userId", "classId")
    user(uid)
    c = S["classes"].get(cid)
    if c is None:
        raise Refuse("班级不存在")
    if uid not in c["members"]:
        raise Refuse("您不在该班级")
    status = int(f.get("status") or -1)
    rows = [{k: l[k] for k in ("id", "classId", "title", "status", "startTime", "endTime")}
            for l in S["lessons"].values() if l["classId"] == cid and status in (-1, l["status"])]
    rows.sort(key=lambda r: -r["startTime"])
    return ok({"list": page(rows, f.get("pageSize"), f.get("pageNum")), "total": len(rows)})


def lesson_by_id(f):
    l = lesson(need(f, "lessonId")[0])
    d = {k: l[k] for k in ("id", "classId", "title", "status", "startTime", "endTime", "screenBulletStatus")}
    d["teacherName"] = teacher_name(l["classId"])
    return ok(d)


def group_by_user(f):
    uid, lid = need(f, "userId", "lessonId")
    user(uid)
    lesson(lid)
    g = next((g for g in S["groups"].values() if g["lessonId"] == lid and uid in g["userIds"]), None)
    if g is None:
        raise Refuse("您还未分组")
    return ok({"id": g["id"], "code": g["code"], "lessonId": lid, "name": g["name"]})


def exam_running(e):
    return bool(e["startTime"]) and not e["endTime"]


def subject_by_id(f):
    s = S["subjects"].get(need(f, "id")[0])
    if s is None:
        raise Refuse("题目不存在")
    # Right answers are given out only when no exam of this subject is running.
    hide = any(e["subjectId"] == s["id"] and exam_running(e) for e in S["exams"].values())
    qs = [dict(q, rightItems="" if hide else q["rightItems"]) for q in s["questions"]]
    return ok({"id": s["id"], "httpUrl": s["httpUrl"], "questions": qs})


def exam_stat(f):
    uid, eid = need(f, "userId", "examId")
    user(uid)
    exam(eid)
    ql = S["answers"].get((eid, uid))
    if ql is None:
        raise Refuse("您还未提交答案")
    return ok({"examId": eid, "questList": ql})


def submit_answer(f):
    uid, eid, answers = need(f, "userId", "examId", "answers")
    user(uid)
    e = exam(eid)
    if (eid, uid) in S["answers"]:
        raise Refuse("您已提交过答案")
    try:
        given = {int(a["questionNum"]): a for a in json.loads(answers)}
    except (ValueError, TypeError, KeyError):
        raise Refuse("答案格式错误")
    ql = []
    for q in S["subjects"][e["subjectId"]]["questions"]:
        a = given.get(q["questionNum"], {})
        items = a.get("answerItems") or ""
        ids = [i for i in (a.get("fileIds") or "").split(",") if i]
        right = q["type"] in (1, 2, 3) and bool(digits(q["rightItems"])) and digits(items) == digits(q["rightItems"])
        ql.append({"questionNum": q["questionNum"], "type": q["type"], "answerItems": items, "isRight": 1 if right else 0,
                   "fileIds": ",".join(ids), "httpUrls": [S["uploads"][i]["url"] for i in ids if i in S["uploads"]]})
    S["answers"][(eid, uid)] = ql
    log("answers of %s for exam %s:" % (uid, eid), dumps(ql))
    return ok(message="提交成功")


def respond_race(f):
    uid, rid = need(f, "userId", "raceId")
    u = user(uid)
    race = S["races"].get(rid)
    if race is None:
        raise Refuse("抢答不存在")
    if race["winner"] or not race["open"]:
        log("race %s: %s too late" % (rid, uid))
        raise Refuse("很遗憾，已被抢答")
    race["winner"], race["open"] = uid, False
    log("race %s won by %s" % (rid, uid))
    notice = {"type": 3, "status": 2, "id": rid, "lessonId": race["lessonId"],
              "responserList": [{"userId": uid, "userName": u["nickname"]}]}
    publish("info/lesson/quizNotice/" + race["lessonId"], dumps(notice))
    return ok(message="抢答成功")


def add_bullet(f):
    uid, lid, content = need(f, "userId", "lessonId", "content")
    u, l = user(uid), lesson(lid)
    if len(content) > 50:
        raise Refuse("弹幕不能超过50字")
    if l["screenBulletStatus"] != 1:
        raise Refuse("老师未开启弹幕")
    b = {"lessonId": lid, "userId": uid, "content": content, "time": str(now_ms())}
    S["bullets"].append(b)
    publish("info/lesson/addScreenBullet/" + lid, dumps(dict(bullet_json(b), lessonId=lid)))
    return ok(message="发送成功")


def bullet_json(b):
    return {"userId": b["userId"], "userName": S["users"][b["userId"]]["nickname"], "content": b["content"], "time": b["time"]}


def bullet_list(f):
    lid, = need(f, "lessonId")
    lesson(lid)
    uid = f.get("userId")
    rows = [bullet_json(b) for b in reversed(S["bullets"]) if b["lessonId"] == lid and (not uid or b["userId"] == uid)]
    return ok({"list": page(rows, f.get("pageSize"), f.get("pageNum")), "total": len(rows)})


def analyze(f):
    uid, lid = need(f, "userId", "lessonId")
    user(uid)
    lesson(lid)
    right = wrong = 0
    for e in S["exams"].values():
        for q in S["answers"].get((e["id"], uid), []) if e["lessonId"] == lid else []:
            if q["type"] in (1, 2, 3):
                right, wrong = right + q["isRight"], wrong + 1 - q["isRight"]
    asks = [a for (l, _), a in S["asks"].items() if l == lid]
    races = [r for r in S["races"].values() if r["lessonId"] == lid]
    return ok({"rightAnswerCount": right, "wrongAnswerCount": wrong,
               "assignAskedCount": sum(a["type"] == 1 and a["userId"] == uid for a in asks),
               "assignAskedTotalCount": sum(a["type"] == 1 for a in asks),
               "randomAskedCount": sum(a["type"] == 2 and a["userId"] == uid for a in asks),
               "randomAskedTotalCount": sum(a["type"] == 2 for a in asks),
               "raceAskedCount": sum(r["winner"] == uid for r in races),
               "raceAskedTotalCount": len(races),
               "screenBulletCount": sum(b["lessonId"] == lid and b["userId"] == uid for b in S["bullets"])})


def lesson_ppt(f):
    w = S["wares"].get(need(f, "pptId")[0])
    if w is None:
        raise Refuse("课件不存在")
    return ok({"id": w["id"], "imageList": [{"fileUrl": p} for p in w["pages"]]})


def exams_of_lesson(f):
    lid, = need(f, "lessonId")
    lesson(lid)
    rows = [{k: e[k] for k in ("id", "subjectId", "title", "startTime", "endTime")}
            for e in S["exams"].values() if e["lessonId"] == lid]
    return ok(rows)


def share_list(f):
    lid, = need(f, "lessonId")
    lesson(lid)
    rows = [{"id": s["id"], "userId": s["userId"], "userName": S["users"][s["userId"]]["nickname"], "fileList": s["fileList"]}
            for s in S["shares"].values() if s["lessonId"] == lid]
    return ok({"list": page(rows, f.get("pageSize"), f.get("pageNum")), "total": len(rows)})


def cast_photos(f):
    w = S["wares"].get(need(f, "wareId")[0])
    if w is None:
        raise Refuse("课件不存在")
    return {"status": 0, "message": "成功", "obj": [{"pageNum": i + 1, "httpUrl": p} for i, p in enumerate(w["pages"])]}


def cast_page(f):
    r = S["courseRecords"].get(need(f, "courseRecordId")[0])
    if r is None:
        raise Refuse("课堂记录不存在")
    # Strings: the PPT screens read both with getString and parseInt.
    return {"status": "0", "message": "成功", "obj": {"pageNum": str(r["pageNum"]), "wareId": r["wareId"]}}


def upload(fields):
    part = next((p for p in fields if p.get("filename")), None)
    if part is None:
        raise Refuse("没有文件")
    fid = "%d%03d" % (now_ms(), random.randrange(1000))
    ext = os.path.splitext(part["filename"])[1].lower()
    ext = ext if re.fullmatch(r"\.\w{1,5}", ext) else ".bin"
    os.makedirs(os.path.join(FILES, "uploads"), exist_ok=True)
    with open(os.path.join(FILES, "uploads", fid + ext), "wb") as out:
        out.write(part["data"])
    url = "%s/uploads/%s%s" % (FILE_URL, fid, ext)
    S["uploads"][fid] = {"url": url, "name": part["filename"]}
    log("upload %s (%d bytes) -> %s" % (part["filename"], len(part["data"]), url))
    return ok({"id": fid, "url": url, "httpUrl": url})


ROUTES = {
    "/api/user/sendMsg": send_msg,
    "/api/user/login": login,
    "/api/user/loginByWXUserInfo": login_wx,
    "/api/sys/getConfig": get_config,
    "/api/class/getClassList": class_list,
    "/api/lesson/getLessonListByClassId": lesson_list,
    "/api/lesson/getLessonById": lesson_by_id,
    "/api/lessonGroup/getGroupByUserId": group_by_user,
    "/api/subject/getById": subject_by_id,
    "/api/lesson/getExamStatForStudents": exam_stat,
    "/api/exam/submitExamAnswer": submit_answer,
    "/api/lesson/respondQuizRace": respond_race,
    "/api/lesson/addScreenBullet": add_bullet,
    "/api/lesson/getScreenBulletList": bullet_list,
    "/api/lesson/getAnalyzeForStudent": analyze,
    "/api/lesson/getLessonPPT": lesson_ppt,
    "/api/exam/getByLessonId": exams_of_lesson,
    "/api/lesson/getShareList": share_list,
    "/cast/inter/getPhotoList.do": cast_photos,
    "/cast/interTeacher/getWarePage4InterCourseRecord.do": cast_page,
    "/api/resource/upload": upload,
}


# ---------------------------------------------------------------- what the stand-in sees on the broker

def on_message(topic, payload):
    lid = topic.rsplit("/", 1)[-1]
    with lock:
        if topic == PPT_TOPIC:
            # The PPT screens write the ids unquoted, so this is read field by field.
            v = dict(re.findall(r'"(\w+)"\s*:\s*"?([^",}]*)"?', payload))
            for r in S["courseRecords"].values():
                if r["wareId"] == v.get("pptId") and r["courseBarId"] == v.get("courseBarId") and v.get("currPage", "").isdigit():
                    r["pageNum"] = int(v["currPage"])
                    log("course record %s now on page %d" % (r["id"], r["pageNum"]))
            return
        try:
            m = json.loads(payload)
        except ValueError:
            log("ignored non-JSON payload on", topic)
            return
        if "/screenBulletStatusUpdate/" in topic and lid in S["lessons"]:
            S["lessons"][lid]["screenBulletStatus"] = 0 if m.get("status") == 0 else 1
        elif "/examNotice/" in topic:
            e = S["exams"].get(str((m.get("exam") or {}).get("id")))
            st = (m.get("exam") or {}).get("status")
            if e and st == 1:
                e["startTime"], e["endTime"] = e["startTime"] or str(now_ms()), ""
            elif e and st == 2 and not e["endTime"]:
                e["endTime"] = str(now_ms())
        elif "/quizNotice/" in topic:
            first = (m.get("responserList") or [{}])[0].get("userId")
            rid = str(m.get("id", ""))
            if m.get("type") == 3 and m.get("status") == 1 and rid:
                S["races"].setdefault(rid, {"lessonId": lid, "winner": None, "open": True})
                log("race %s started in lesson %s" % (rid, lid))
            elif m.get("type") == 3 and m.get("status") == 2 and rid in S["races"]:
                race = S["races"][rid]
                race["open"] = False
                race["winner"] = race["winner"] or first
            elif m.get("type") in (1, 2) and m.get("status") == 2 and first:
                S["asks"][(lid, rid or str(len(S["asks"])))] = {"type": m["type"], "userId": first}


def listen():
    global sub_proc
    topics = ["info/lesson/quizNotice/+", "info/lesson/screenBulletStatusUpdate/+", "info/lesson/examNotice/+", PPT_TOPIC]
    args = ["mosquitto_sub", "-h", MQTT_HOST, "-p", MQTT_PORT, "-q", "1", "-F", "%t %x"]
    for t in topics:
        args += ["-t", t]
    while True:
        try:
            sub_proc = subprocess.Popen(args, stdout=subprocess.PIPE, text=True)
        except OSError as e:
            log("mosquitto_sub not started:", e)
            return
        for line in sub_proc.stdout:
            topic, _, hexed = line.rstrip("\n").partition(" ")
            payload = bytes.fromhex(hexed).decode("utf-8", "replace")
            log("MQTT seen", topic, payload)
            on_message(topic, payload)
        sub_proc.wait()
        time.sleep(1)


# ---------------------------------------------------------------- HTTP

def multipart(body, ctype):
    boundary = re.search(r'boundary="?([^";]+)"?', ctype)
    parts = []
    if not boundary:
        return parts
    for chunk in body.split(b"--" + boundary.group(1).encode())[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk[2:].partition(b"\r\n\r\n")
        head = head.decode("utf-8", "replace")
        disp = re.search(r'name="([^"]*)"(?:; filename="([^"]*)")?', head)
        parts.append({"name": disp and disp.group(1), "filename": disp and disp.group(2), "data": data[:-2]})
    return parts


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", ""):
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                body += self.rfile.read(size + 2)[:size]
                if size == 0:
                    return body
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.read_body()
        handler = ROUTES.get(path)
        if handler is None:
            return self.send(404, b'{"status":404,"message":"not found"}', "application/json")
        ctype = self.headers.get("Content-Type", "")
        if handler is upload:
            form = multipart(body, ctype)
            shown = [p["filename"] or p["name"] for p in form]
        else:
            form = {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}
            shown = form
        try:
            with lock:
                answer = handler(form)
        except Refuse as e:
            answer = {"status": 1, "message": str(e)}
        except ValueError:
            answer = {"status": 1, "message": "参数错误"}
        text = dumps(answer)
        log("POST", self.headers.get("Host", ""), path, shown, "->", text if len(text) < 400 else text[:400] + "...")
        self.send(200, text.encode("utf-8"), "application/json;charset=utf-8")

    def do_GET(self):
        path = unquote(urlsplit(self.path).path)
        name = os.path.normpath(path[len("/files/"):]) if path.startswith("/files/") else ""
        full = os.path.join(FILES, name)
        if not name or name.startswith("..") or os.path.isabs(name) or not os.path.isfile(full):
            log("GET", path, "-> 404")
            return self.send(404, b"not found", "text/plain")
        types = {".png": "image/png", ".jpg": "image/jpeg", ".jpeg": "image/jpeg", ".mp4": "video/mp4", ".pdf": "application/pdf"}
        with open(full, "rb") as f:
            data = f.read()
        log("GET", path, "->", len(data), "bytes")
        self.send(200, data, types.get(os.path.splitext(name)[1].lower(), "application/octet-stream"))

    do_HEAD = do_GET

    def log_message(self, fmt, *args):
        pass


# ---------------------------------------------------------------- the files it serves, made at start

def png(rgb, w=160, h=90):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\x00" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def pdf(text):
    stream = "BT /F1 18 Tf 20 60 Td (%s) Tj ET" % text
    objs = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 144] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offsets = "%PDF-1.4\n", []
    for i, o in enumerate(objs):
        offsets.append(len(out))
        out += "%d 0 obj\n%s\nendobj\n" % (i + 1, o)
    xref = len(out)
    out += "xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + "".join("%010d 00000 n \n" % o for o in offsets)
    out += "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
    return out.encode("latin-1")


def make_files():
    """Writes every file the seed names: images in a colour of their own, a placeholder mp4, a one-page pdf."""
    os.makedirs(FILES, exist_ok=True)
    with open(SEED, encoding="utf-8") as f:
        names = sorted(set(re.findall(r"\{files\}/([\w.-]+)", f.read())))
    for name in names:
        stem, ext = os.path.splitext(name)
        h = zlib.crc32(name.encode())
        if ext in (".png", ".jpg", ".jpeg"):  # PNG bytes for every image: Android decodes by content
            data = png((h & 0xFF, h >> 8 & 0xFF, h >> 16 & 0xFF))
        elif ext == ".pdf":
            data = pdf("BHShare " + stem)
        else:  # mp4: an ftyp box and a free box, no media
            data = struct.pack(">I", 24) + b"ftypisom" + struct.pack(">I", 0x200) + b"isommp41" + struct.pack(">I", 8) + b"free"
        with open(os.path.join(FILES, name), "wb") as out:
            out.write(data)


def main():
    global S
    S = load_seed()
    make_files()

    def stop(*_):
        if sub_proc and sub_proc.poll() is None:
            sub_proc.terminate()
        sys.exit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    threading.Thread(target=listen, daemon=True).start()
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    log("REST stand-in on 127.0.0.1:%d, files in %s, broker %s:%s" % (PORT, FILES, MQTT_HOST, MQTT_PORT))
    server.serve_forever()


if __name__ == "__main__":
    main()
