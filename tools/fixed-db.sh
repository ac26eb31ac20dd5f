#!/usr/bin/env bash
# Rebuilds the catalog database src/main/assets/databases/fixed_v2.db from src/main/assets-src/fixed_v2.sql
# (sqlite3 CLI if present, else Python's sqlite3 module). The .db is committed, so the build needs neither.
set -euo pipefail
cd "$(dirname "$0")/.."
SQL=src/main/assets-src/fixed_v2.sql
DB=src/main/assets/databases/fixed_v2.db
mkdir -p "$(dirname "$DB")"
rm -f "$DB"
if command -v sqlite3 >/dev/null; then
  sqlite3 "$DB" < "$SQL"
else
  python3 -c 'import sqlite3,sys; c=sqlite3.connect(sys.argv[1]); c.executescript(open(sys.argv[2]).read()); c.commit()' "$DB" "$SQL"
fi
echo "fixed-db.sh: $DB"
