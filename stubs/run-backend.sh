#!/usr/bin/env bash
# Starts the app's backend on this machine, runs the given command, then stops the backend.
# The backend: a PostgreSQL cluster of its own on 127.0.0.1:${PG_PORT:-55432}, fresh and empty at each
# start, and parse-server with the push stand-in (server.js) on 127.0.0.1:1337/parse.
# Usage: stubs/run-backend.sh COMMAND [ARGS...]   (npm ci in stubs/ first)
set -u
here=$(cd "$(dirname "$0")" && pwd)
pg_port=${PG_PORT:-55432}
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
work=$(mktemp -d /tmp/proxsocial-backend.XXXXXX)
chmod 755 "$work"
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$work"

cleanup() {
  [ -n "${node_pid:-}" ] && kill "$node_pid" 2>/dev/null && wait "$node_pid" 2>/dev/null
  as_pg "$pgbin/pg_ctl" -D "$work/db" -m fast stop >/dev/null 2>&1
  rm -rf "$work"
}
trap cleanup EXIT

as_pg "$pgbin/initdb" -D "$work/db" -A trust -U parse >"$work/initdb.log" 2>&1 || { cat "$work/initdb.log"; exit 1; }
as_pg "$pgbin/pg_ctl" -D "$work/db" -l "$work/db.log" -w \
  -o "-p $pg_port -c listen_addresses=127.0.0.1 -k $work" start >/dev/null || { cat "$work/db.log"; exit 1; }
"$pgbin/createdb" -h 127.0.0.1 -p "$pg_port" -U parse proxsocial || exit 1

mkdir -p "$work/server"
(cd "$work/server" && DATABASE_URI="postgres://parse@127.0.0.1:$pg_port/proxsocial" \
  exec node "$here/server.js" >"$work/server.log" 2>&1) &
node_pid=$!
for _ in $(seq 1 120); do
  curl -sf -H 'X-Parse-Application-Id: proxsocial' http://127.0.0.1:1337/parse/health >/dev/null && break
  kill -0 "$node_pid" 2>/dev/null || { cat "$work/server.log"; exit 1; }
  sleep 0.5
done
echo "backend up: parse-server on 127.0.0.1:1337/parse, PostgreSQL on 127.0.0.1:$pg_port"

"$@"
