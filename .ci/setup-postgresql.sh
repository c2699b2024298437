#!/usr/bin/env bash
# Installs and starts PostgreSQL (the DRG warehouse that service.Service reads directly) on
# 127.0.0.1:5432, with user bramezo (password bramezo) and database drg, and loads
# src/main/sql/postgresql/*.sql into it.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v pg_ctlcluster >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq >/dev/null
  apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main >/dev/null
pg_ctlcluster "$version" main status >/dev/null 2>&1 || pg_ctlcluster "$version" main start
for i in $(seq 1 30); do su postgres -c "pg_isready -q -h 127.0.0.1" && break; sleep 1; done
su postgres -c "psql -q -tc \"SELECT 1 FROM pg_roles WHERE rolname='bramezo'\"" | grep -q 1 \
  || su postgres -c "psql -q -c \"CREATE ROLE bramezo LOGIN PASSWORD 'bramezo'\""
su postgres -c "psql -q -tc \"SELECT 1 FROM pg_database WHERE datname='drg'\"" | grep -q 1 \
  || su postgres -c "psql -q -c 'CREATE DATABASE drg OWNER bramezo'"
for f in src/main/sql/postgresql/*.sql; do su postgres -c "psql -q -d drg" < "$f"; done
exit 0
