"""The phone's ledger: one book per account, the engine's rules behind request(), an outbox of
writes waiting for the site, and the book's backup. Every call answers a string (JSON where the
Java side parses it) or None.

A book is a directory (files/books/u<uid>) holding base.sqlite (the engine's tables),
outbox.sqlite (the ops: pending until the site applies them, rejected until dismissed),
meta.json and state.json (the last state, which the Java side also writes).
"""
import hashlib
import importlib.util
import json
import os
import re
import shutil
import sqlite3
import uuid

BOOK_FILES = ("base.sqlite", "outbox.sqlite", "meta.json", "state.json")

_engine = None
_engine_name = ""
_book = None
_base = None
_out = None
_meta = {}


# ---- engine ---------------------------------------------------------------

def _load(code, name):
    spec = importlib.util.spec_from_loader("gold_shop_" + name[:12], loader=None)
    module = importlib.util.module_from_spec(spec)
    exec(compile(code, "gold_shop.py", "exec"), module.__dict__)
    return module


def load_engine(path):
    global _engine, _engine_name
    with open(path, "rb") as f:
        code = f.read()
    name = hashlib.sha256(code).hexdigest()
    _engine = _load(code, name)
    _engine_name = name
    if _base is not None:
        _engine.setup(_base)
        _base.commit()
    return name


def check_engine(code, name):
    if hashlib.sha256(code.encode("utf-8")).hexdigest() != name:
        return "sha"
    try:
        _load(code, name)
    except Exception as e:
        return "load: %s: %s" % (type(e).__name__, e)
    return ""


def reopen():
    if _book is not None:
        open_book(_book)


# ---- book -----------------------------------------------------------------

def _write_json(path, obj):
    with open(path + ".tmp", "w", encoding="utf-8") as f:
        json.dump(obj, f, ensure_ascii=False)
    os.replace(path + ".tmp", path)


def _read_json(path):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return None


def _save_meta():
    _write_json(os.path.join(_book, "meta.json"), _meta)


def _uid(book):
    m = re.fullmatch(r"u(\d+)", os.path.basename(os.path.normpath(book)))
    return int(m.group(1)) if m else 0


def open_book(dir):
    global _book, _base, _out, _meta
    close_book()
    os.makedirs(dir, exist_ok=True)
    fresh = not os.path.exists(os.path.join(dir, "base.sqlite"))
    _book = dir
    _base = sqlite3.connect(os.path.join(dir, "base.sqlite"))
    _out = sqlite3.connect(os.path.join(dir, "outbox.sqlite"))
    _out.execute("CREATE TABLE IF NOT EXISTS ops (id INTEGER PRIMARY KEY AUTOINCREMENT, method TEXT, path TEXT,"
                 " body TEXT, local TEXT, at REAL, state TEXT DEFAULT 'pending', reason TEXT)")
    _out.commit()
    _meta = _read_json(os.path.join(dir, "meta.json")) or {"uid": _uid(dir), "last_sync": 0, "login_needed": False}
    _save_meta()
    if _engine is not None:
        _engine.setup(_base)
        # state.json kept from the site before the first sync seeds a new book
        kept = _read_json(os.path.join(dir, "state.json"))
        if fresh and isinstance(kept, dict) and isinstance(kept.get("settings"), dict):
            _engine.load(_base, kept)
        _base.commit()


def close_book():
    global _book, _base, _out
    for db in (_base, _out):
        if db is not None:
            db.close()
    _book = _base = _out = None


def _count(state):
    if _out is None:
        return 0
    return _out.execute("SELECT COUNT(*) FROM ops WHERE state = ?", (state,)).fetchone()[0]


def status():
    return json.dumps({"open": _book is not None, "uid": _meta.get("uid", 0) if _book else 0,
                       "pending": _count("pending"), "rejected": _count("rejected"),
                       "engine": _engine_name, "last_sync": _meta.get("last_sync", 0) if _book else 0,
                       "login_needed": bool(_book and _meta.get("login_needed"))})


def mark_login_needed():
    if _book is not None:
        _meta["login_needed"] = True
        _save_meta()


# ---- requests from the page ------------------------------------------------

def _not_ready():
    return json.dumps({"status": 409, "body": {"ok": False, "error": "not-ready"}})


def request(method, path, body, token, now, online):
    if _engine is None or _base is None:
        return _not_ready()
    try:
        data = json.loads(body) if body else {}
    except ValueError:
        data = None
    if not isinstance(data, dict):
        return json.dumps({"status": 400, "body": {"ok": False, "error": "bad-json"}})
    new_id = "L" + uuid.uuid4().hex[:12]
    try:
        status, answer = _engine.handle(_base, method, path, data, now, new_id)
    except Exception:
        _base.rollback()
        raise
    if method == "POST" and status == 200:
        _base.commit()
        _out.execute("INSERT INTO ops (method, path, body, local, at) VALUES (?, ?, ?, ?, ?)",
                     (method, path, json.dumps(data, ensure_ascii=False),
                      new_id if answer.get("id") == new_id else None, now))
        _out.commit()
        answer["pending"] = _count("pending")
    else:
        _base.rollback()
    return json.dumps({"status": status, "body": answer}, ensure_ascii=False)


def _ops(state):
    if _out is None:
        return []
    rows = _out.execute("SELECT id, method, path, body, local, at, reason FROM ops WHERE state = ? ORDER BY id",
                        (state,))
    return [{"id": r[0], "method": r[1], "path": r[2], "body": json.loads(r[3]), "local": r[4], "at": r[5],
             "reason": r[6]} for r in rows]


def pending():
    return json.dumps(_ops("pending"), ensure_ascii=False)


def rejected():
    return json.dumps(_ops("rejected"), ensure_ascii=False)


def dismiss_rejected(id):
    if _out is None:
        return json.dumps({"ok": False, "error": "not-ready"})
    n = _out.execute("DELETE FROM ops WHERE id = ? AND state = 'rejected'", (id,)).rowcount
    _out.commit()
    return json.dumps({"ok": n > 0, "rejected": _count("rejected")})


# ---- sync -------------------------------------------------------------------

def sync_request(limit, full, app_version, engine):
    ops = _ops("pending")[:int(limit)]
    return json.dumps({"ops": [{"op": o["id"], "method": o["method"], "path": o["path"], "body": o["body"],
                                "local": o["local"], "at": o["at"]} for o in ops],
                       "full": bool(full), "app_version": app_version, "engine": engine,
                       "pending": _count("pending")}, ensure_ascii=False)


def _remap(mapping):
    """Puts server ids in place of local ids, in the book and in the waiting ops' bodies."""
    if not mapping:
        return
    st = _engine.state(_base)
    for e in st["entries"]:
        e["id"] = mapping.get(e["id"], e["id"])
    _engine.load(_base, st)
    for o in _ops("pending"):
        if o["body"].get("id") in mapping:
            o["body"]["id"] = mapping[o["body"]["id"]]
            _out.execute("UPDATE ops SET body = ? WHERE id = ?", (json.dumps(o["body"], ensure_ascii=False), o["id"]))


def apply_sync(answer, now):
    if _engine is None or _base is None:
        return json.dumps({"ok": False, "error": "not-ready"})
    answer = json.loads(answer)
    before = _engine.state(_base)
    applied, newly_rejected, mapping, remap = 0, [], {}, {}
    waiting = {o["id"]: o for o in _ops("pending")}
    for res in answer.get("results") or []:
        o = waiting.get(res.get("op"))
        if o is None:
            continue
        if res.get("ok"):
            applied += 1
            _out.execute("DELETE FROM ops WHERE id = ?", (o["id"],))
            if o["local"] and res.get("id") is not None:
                mapping[o["local"]] = res["id"]
        else:
            reason = str(res.get("reason") or "rejected")
            _out.execute("UPDATE ops SET state = 'rejected', reason = ? WHERE id = ?", (reason, o["id"]))
            newly_rejected.append(dict(o, reason=reason))
    _remap(mapping)
    st = answer.get("state")
    if isinstance(st, dict) and "entries" in st:
        # rebuild: the site's state, then the ops still waiting on top of it; an op whose entry
        # the site already holds (its "local") counts as applied
        local_ids = {e["id"] for e in _engine.state(_base)["entries"]}
        served = {e["local"]: e["id"] for e in st["entries"] if e.get("local")}
        remap = {k: v for k, v in served.items() if k in local_ids}
        _engine.load(_base, st)
        _remap(remap)
        for o in _ops("pending"):
            if o["local"] in served:
                _out.execute("DELETE FROM ops WHERE id = ?", (o["id"],))
            else:
                _engine.handle(_base, o["method"], o["path"], o["body"], o["at"], o["local"])
    _base.commit()
    _out.commit()
    after = _engine.state(_base)
    changed = after != before
    if changed:
        _write_json(os.path.join(_book, "state.json"), after)
    _meta["last_sync"] = now
    _meta["login_needed"] = False
    _save_meta()
    return json.dumps({"ok": True, "applied": applied, "rejected": newly_rejected, "map": mapping,
                       "rebuild": {"remap": remap}, "changed": changed, "pending": _count("pending")},
                      ensure_ascii=False)


# ---- backup -----------------------------------------------------------------

def backup_export(dir, now):
    if _engine is None or _base is None:
        return json.dumps({"ok": False, "error": "not-ready"})
    os.makedirs(dir, exist_ok=True)
    for db, name in ((_base, "base.sqlite"), (_out, "outbox.sqlite")):
        copy = sqlite3.connect(os.path.join(dir, name))
        db.backup(copy)
        copy.close()
    _write_json(os.path.join(dir, "meta.json"), _meta)
    st = _engine.state(_base)
    _write_json(os.path.join(dir, "state.json"), st)
    _write_json(os.path.join(dir, "manifest.json"),
                {"v": 1, "uid": _meta.get("uid", 0), "at": now, "engine": _engine_name,
                 "entries": len(st["entries"]), "pending": _count("pending"), "files": list(BOOK_FILES)})
    return json.dumps({"ok": True})


def _inspect(dir, uid):
    manifest = _read_json(os.path.join(dir, "manifest.json"))
    if not isinstance(manifest, dict) or manifest.get("v") != 1:
        return None, "format"
    if manifest.get("uid") != int(uid):
        return manifest, "account"
    try:
        db = sqlite3.connect("file:%s?mode=ro" % os.path.join(dir, "base.sqlite"), uri=True)
        try:
            db.execute("SELECT COUNT(*) FROM entries").fetchone()
        finally:
            db.close()
    except sqlite3.Error:
        return manifest, "damaged"
    return manifest, ""


def backup_inspect(dir, uid):
    manifest, error = _inspect(dir, uid)
    return json.dumps({"ok": not error, "manifest": manifest, "here_pending": _count("pending"), "error": error},
                      ensure_ascii=False)


def backup_import(dir, uid):
    manifest, error = _inspect(dir, uid)
    waiting = _count("pending")
    if not error and _book is None:
        error = "not-ready"
    if not error and waiting:
        error = "pending"
    if error:
        return json.dumps({"ok": False, "pending": waiting, "error": error})
    book = _book
    close_book()
    for name in BOOK_FILES:
        if os.path.exists(os.path.join(dir, name)):
            shutil.copyfile(os.path.join(dir, name), os.path.join(book, name))
        elif os.path.exists(os.path.join(book, name)):
            os.remove(os.path.join(book, name))
    open_book(book)
    return json.dumps({"ok": True, "pending": _count("pending"), "error": ""})
