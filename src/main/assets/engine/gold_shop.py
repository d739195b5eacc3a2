"""Gold shop ledger rules, run by ayar_phone behind request().

An entry is a buy or a sell of gold: weight in grams, price paid or received, a note.
The state is the list of entries, their totals and the shop's settings.
  GET  state           -> {"ok", "state"}
  POST entries         {"kind": "buy"|"sell", "weight": >0, "price": >=0, "note"} -> {"ok", "id", "state"}
  POST entries/delete  {"id"} -> {"ok", "id", "state"}
  POST settings        {name: value, ...} merged into the settings -> {"ok", "state"}
"""
import json

KINDS = ("buy", "sell")
FIELDS = ("id", "kind", "weight", "price", "note", "at")


def setup(db):
    # id has no type, so it keeps local ids (text) and server ids (integers) as given
    db.execute("CREATE TABLE IF NOT EXISTS entries (id PRIMARY KEY, kind TEXT, weight REAL, price REAL, note TEXT, at REAL)")
    db.execute("CREATE TABLE IF NOT EXISTS settings (k TEXT PRIMARY KEY, v TEXT)")


def state(db):
    entries = [dict(zip(FIELDS, r)) for r in db.execute("SELECT id, kind, weight, price, note, at FROM entries ORDER BY at, rowid")]
    totals = {k: {"count": sum(1 for e in entries if e["kind"] == k),
                  "weight": sum(e["weight"] for e in entries if e["kind"] == k),
                  "price": sum(e["price"] for e in entries if e["kind"] == k)} for k in KINDS}
    totals["gold"] = totals["buy"]["weight"] - totals["sell"]["weight"]
    totals["cash"] = totals["sell"]["price"] - totals["buy"]["price"]
    settings = {k: json.loads(v) for k, v in db.execute("SELECT k, v FROM settings")}
    return {"entries": entries, "totals": totals, "settings": settings}


def load(db, st):
    """Replaces the book with a state as state() gives it (the server's, on a rebuild)."""
    db.execute("DELETE FROM entries")
    db.execute("DELETE FROM settings")
    for e in st.get("entries") or []:
        db.execute("INSERT INTO entries (id, kind, weight, price, note, at) VALUES (?, ?, ?, ?, ?, ?)",
                   [e.get(f) for f in FIELDS])
    for k, v in (st.get("settings") or {}).items():
        db.execute("INSERT INTO settings (k, v) VALUES (?, ?)", (k, json.dumps(v)))


def _number(v):
    return isinstance(v, (int, float)) and not isinstance(v, bool)


def handle(db, method, path, body, now, new_id):
    """Answers (status, body). new_id is the id a new entry takes."""
    if method == "GET" and path == "state":
        return 200, {"ok": True, "state": state(db)}
    if method != "POST":
        return 404, {"ok": False, "error": "not-found"}
    if path == "entries":
        if body.get("kind") not in KINDS or not _number(body.get("weight")) or body["weight"] <= 0 \
                or not _number(body.get("price")) or body["price"] < 0:
            return 400, {"ok": False, "error": "bad-entry"}
        db.execute("INSERT INTO entries (id, kind, weight, price, note, at) VALUES (?, ?, ?, ?, ?, ?)",
                   (new_id, body["kind"], body["weight"], body["price"], str(body.get("note") or ""), now))
        return 200, {"ok": True, "id": new_id, "state": state(db)}
    if path == "entries/delete":
        if db.execute("DELETE FROM entries WHERE id = ?", (body.get("id"),)).rowcount == 0:
            return 404, {"ok": False, "error": "no-entry"}
        return 200, {"ok": True, "id": body["id"], "state": state(db)}
    if path == "settings":
        for k, v in body.items():
            db.execute("INSERT OR REPLACE INTO settings (k, v) VALUES (?, ?)", (str(k), json.dumps(v)))
        return 200, {"ok": True, "state": state(db)}
    return 404, {"ok": False, "error": "not-found"}
