#!/bin/bash
# The start: the store stand-in server on 127.0.0.1, then the app under Robolectric (see README).
#   bash start.sh store CUSTOMER_ID [--deny]     bash start.sh library BOOKS.json [grid]
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
mkdir -p target
python3 stubs/store_server.py "$port" --today 2026-12-15 > target/server.log 2>&1 &
trap 'kill $!' EXIT
until grep -q listening target/server.log 2>/dev/null; do sleep 0.2; done
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstore.server="http://127.0.0.1:$port" -Dstart.args="$*"
