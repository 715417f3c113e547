#!/bin/bash
# Starts and stops the local stand-in for the app's Parse backend and danger database file host
# (index.js) on 127.0.0.1, with its PostgreSQL cluster. Usage: server.sh start|stop
# As root, start installs what is missing (Debian's PostgreSQL and PostGIS, the npm packages).
set -e
DIR="$(cd "$(dirname "$0")" && pwd)"
DATA="$DIR/.data"
PID_FILE="$DATA/parse-server.pid"
LOG_FILE="$DATA/parse-server.log"
CLUSTER=antiradar
PG_PORT=5433
URL=http://127.0.0.1:1337/parse

pg_version() { ls /usr/lib/postgresql 2>/dev/null | sort -n | tail -1; }

install_missing() {
  export DEBIAN_FRONTEND=noninteractive
  if [ -z "$(pg_version)" ]; then
    apt-get update -q && apt-get install -y -q postgresql
  fi
  if [ ! -f "/usr/share/postgresql/$(pg_version)/extension/postgis.control" ]; then
    apt-get update -q && apt-get install -y -q "postgresql-$(pg_version)-postgis-3"
  fi
  if [ ! -d "$DIR/node_modules/parse-server" ]; then
    (cd "$DIR" && npm ci --no-audit --no-fund)
  fi
}

psql_admin() { runuser -u postgres -- env PGOPTIONS=--client-min-messages=warning psql -p "$PG_PORT" -v ON_ERROR_STOP=1 -qtA "$@"; }

start_postgres() {
  local version
  version="$(pg_version)"
  if ! pg_lsclusters -h | awk -v v="$version" -v c="$CLUSTER" '$1 == v && $2 == c { f = 1 } END { exit !f }'; then
    pg_createcluster "$version" "$CLUSTER" -p "$PG_PORT" >/dev/null
    echo "listen_addresses = '127.0.0.1'" > "/etc/postgresql/$version/$CLUSTER/conf.d/listen.conf"
  fi
  if ! pg_ctlcluster "$version" "$CLUSTER" status >/dev/null 2>&1; then
    pg_ctlcluster "$version" "$CLUSTER" start
    touch "$DATA/postgres-started"
  fi
  if [ -z "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = 'antiradar'")" ]; then
    psql_admin -c "CREATE ROLE antiradar LOGIN PASSWORD 'antiradar'"
  fi
  if [ -z "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = 'antiradar'")" ]; then
    psql_admin -c "CREATE DATABASE antiradar OWNER antiradar"
  fi
  psql_admin -d antiradar -c "CREATE EXTENSION IF NOT EXISTS postgis"
}

start() {
  mkdir -p "$DATA"
  [ "$(id -u)" = 0 ] && install_missing
  start_postgres
  if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
    echo "stand-in server already running (pid $(cat "$PID_FILE"))"
    return
  fi
  # Uploaded files land in $DATA/files (the files adapter works from the current directory).
  (cd "$DATA" && exec setsid node "$DIR/index.js" >>"$LOG_FILE" 2>&1 < /dev/null) &
  echo $! > "$PID_FILE"
  for _ in $(seq 1 120); do
    if curl -sf "$URL/health" >/dev/null; then
      node "$DIR/seed.js"
      echo "stand-in server running at $URL (log $LOG_FILE)"
      return
    fi
    if ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then break; fi
    sleep 0.5
  done
  echo "stand-in server did not start; see $LOG_FILE" >&2
  tail -n 30 "$LOG_FILE" >&2
  stop
  exit 1
}

stop() {
  if [ -f "$PID_FILE" ]; then
    local pid
    pid="$(cat "$PID_FILE")"
    if kill "$pid" 2>/dev/null; then
      for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
      kill -9 "$pid" 2>/dev/null || true
    fi
    rm -f "$PID_FILE"
  fi
  if [ -f "$DATA/postgres-started" ]; then
    pg_ctlcluster "$(pg_version)" "$CLUSTER" stop || true
    rm -f "$DATA/postgres-started"
  fi
  echo "stand-in server stopped"
}

case "$1" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
