#!/usr/bin/env bash
# Installs and starts MariaDB (the SQL warehouse behind com.authentication.ConnectionFactory) on
# 127.0.0.1:3306 and loads src/main/sql/*.sql, which create the databases and tables the queries name.
set -euo pipefail
cd "$(dirname "$0")/.."
ls src/main/sql/*.sql >/dev/null 2>&1 || exit 0
if ! command -v mariadbd >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq >/dev/null
  apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &)
  for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE USER IF NOT EXISTS 'bramezo'@'%' IDENTIFIED BY 'bramezo'; GRANT ALL ON *.* TO 'bramezo'@'%';"
for f in src/main/sql/*.sql; do [ -e "$f" ] && mariadb < "$f"; done
exit 0
