#!/usr/bin/env python3
"""Builds the demo database assets from res/raw/db_schema plus build/demo-data.sql.

Usage: demo-database.py <repo root> <assets dir>
Writes <assets dir>/databases/waproinwentaryzator.sqlite and databases/start/ (read when the
Start version is chosen). The schema is split on CRLF + "go" as DatabaseInitializer does; the
synch triggers are created after the demo rows so that those rows stay synchronised (SynchState 0).
"""
import os
import sqlite3
import sys

NAME = "waproinwentaryzator.sqlite"


def build(root, target):
    schema = open(os.path.join(root, "src/main/res/raw/db_schema"), encoding="utf-8", newline="").read()
    statements = [s.strip() for s in schema.split("\r\ngo")]
    statements = [s for s in statements if s]
    triggers = [s for s in statements if s.upper().lstrip("- \r\n").startswith("CREATE TRIGGER")]
    data = open(os.path.join(root, "build/demo-data.sql"), encoding="utf-8").read()
    os.makedirs(os.path.dirname(target), exist_ok=True)
    tmp = target + ".tmp"
    if os.path.exists(tmp):
        os.remove(tmp)
    db = sqlite3.connect(tmp, isolation_level=None)
    db.execute("BEGIN")
    for s in statements:
        if s not in triggers:
            db.execute(s)
    for s in split_script(data):
        db.execute(s)
    for s in triggers:
        db.execute(s)
    db.execute("COMMIT")
    db.execute("VACUUM")
    db.close()
    os.replace(tmp, target)


def split_script(text):
    buf = ""
    for line in text.splitlines(keepends=True):
        if line.lstrip().startswith("--"):
            continue
        buf += line
        if sqlite3.complete_statement(buf):
            yield buf.strip()
            buf = ""
    if buf.strip():
        raise ValueError("incomplete statement in demo-data.sql: " + buf[:80])


def main():
    root, assets = sys.argv[1], sys.argv[2]
    main_db = os.path.join(assets, "databases", NAME)
    build(root, main_db)
    start_dir = os.path.join(assets, "databases", "start")
    os.makedirs(start_dir, exist_ok=True)
    with open(main_db, "rb") as src, open(os.path.join(start_dir, NAME), "wb") as dst:
        dst.write(src.read())


if __name__ == "__main__":
    main()
