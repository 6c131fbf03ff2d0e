#!/usr/bin/env bash
# Installs (where missing) and starts the two hosts the library runs on, on loopback only:
# PostgreSQL (kd.bos.db) and Redis (kd.bos.cache). Creates the project's database and applies
# the schema that ships in src/main/resources. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."

DB_NAME=${BOS_DB_NAME:-bos}
DB_USER=${BOS_DB_USER:-bos}
DB_PASSWORD=${BOS_DB_PASSWORD:-bos}
REDIS_PORT=${BOS_REDIS_PORT:-6379}

missing=()
command -v pg_ctlcluster >/dev/null && ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || missing+=(postgresql)
command -v redis-server >/dev/null || missing+=(redis-server)
if [ ${#missing[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq "${missing[@]}" >/dev/null
fi

# PostgreSQL: the first cluster, listening on loopback.
version=$(ls /usr/lib/postgresql | sort -V | tail -1)
if ! pg_lsclusters -h | grep -q .; then
  pg_createcluster "$version" main >/dev/null
fi
read -r cver cname _ < <(pg_lsclusters -h | head -1)
echo "listen_addresses = '127.0.0.1'" > "/etc/postgresql/$cver/$cname/conf.d/bos-loopback.conf"
pg_ctlcluster "$cver" "$cname" start >/dev/null 2>&1 || true
for _ in $(seq 1 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done

psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qAt $*"; }
if ! psql_admin "-c \"SELECT 1 FROM pg_roles WHERE rolname='$DB_USER'\"" | grep -q 1; then
  psql_admin "-c \"CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'\""
fi
if ! psql_admin "-c \"SELECT 1 FROM pg_database WHERE datname='$DB_NAME'\"" | grep -q 1; then
  psql_admin "-c \"CREATE DATABASE $DB_NAME OWNER $DB_USER\""
fi
if [ -f src/main/resources/schema.sql ]; then
  PGPASSWORD=$DB_PASSWORD psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U "$DB_USER" -d "$DB_NAME" \
    -f src/main/resources/schema.sql >/dev/null
fi

# Redis on loopback.
if ! redis-cli -h 127.0.0.1 -p "$REDIS_PORT" ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --port "$REDIS_PORT" --daemonize yes --save '' --appendonly no >/dev/null
  for _ in $(seq 1 30); do redis-cli -h 127.0.0.1 -p "$REDIS_PORT" ping >/dev/null 2>&1 && break; sleep 1; done
fi
echo "hosts: PostgreSQL on 127.0.0.1:5432 (database $DB_NAME), Redis on 127.0.0.1:$REDIS_PORT"
