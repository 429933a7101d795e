#!/usr/bin/env bash
# Installs if missing, and starts if not running, what the platform needs on this machine:
# MariaDB (databases bigdata and farm, account bigdata/bigdata, the schema of the tables other systems fill),
# Redis as a one-node cluster on 127.0.0.1:7000 (all 16384 slots on the one node), and the stand-in web servers
# on loopback, each serving its folder under stubs/data.
# Safe to run twice.
set -euo pipefail
cd "$(dirname "$0")/.."
DATA="$PWD/stubs/data"
mkdir -p "$DATA"

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq mariadb-server redis-server >/dev/null
fi

# MariaDB
if ! mysqladmin --protocol=socket ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for _ in $(seq 1 60); do mysqladmin --protocol=socket ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql --protocol=socket -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS bigdata DEFAULT CHARACTER SET utf8;
CREATE DATABASE IF NOT EXISTS farm DEFAULT CHARACTER SET utf8;
CREATE USER IF NOT EXISTS 'bigdata'@'127.0.0.1' IDENTIFIED BY 'bigdata';
CREATE USER IF NOT EXISTS 'bigdata'@'localhost' IDENTIFIED BY 'bigdata';
GRANT ALL PRIVILEGES ON bigdata.* TO 'bigdata'@'127.0.0.1', 'bigdata'@'localhost';
GRANT ALL PRIVILEGES ON farm.* TO 'bigdata'@'127.0.0.1', 'bigdata'@'localhost';
FLUSH PRIVILEGES;
SQL
mysql --protocol=socket -uroot bigdata < src/main/resources/db/bigdata.sql
mysql --protocol=socket -uroot farm < src/main/resources/db/farm.sql

# Redis, one-node cluster
if ! redis-cli -p 7000 ping >/dev/null 2>&1; then
  mkdir -p "$DATA/redis"
  redis-server --port 7000 --bind 127.0.0.1 --cluster-enabled yes --cluster-announce-ip 127.0.0.1 \
    --cluster-config-file "$DATA/redis/nodes.conf" --dir "$DATA/redis" --save "" --appendonly no --daemonize yes >/dev/null
  for _ in $(seq 1 30); do redis-cli -p 7000 ping >/dev/null 2>&1 && break; sleep 0.5; done
fi
if ! redis-cli -p 7000 cluster info | grep -q 'cluster_state:ok'; then
  redis-cli -p 7000 cluster addslotsrange 0 16383 >/dev/null 2>&1 || redis-cli -p 7000 cluster addslots $(seq 0 16383) >/dev/null
  for _ in $(seq 1 30); do redis-cli -p 7000 cluster info | grep -q 'cluster_state:ok' && break; sleep 0.5; done
fi
# stand-in web servers on loopback: name, port
start_stub() {
  if ! (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null; then
    mkdir -p "$DATA/$3"
    nohup python3 "stubs/$1" "$2" "$DATA/$3" >"$DATA/$3.log" 2>&1 &
    for _ in $(seq 1 30); do (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null && break; sleep 0.2; done
  fi
}
start_stub azkaban_ui.py 8091 azkaban
start_stub yarn_ui.py 8092 yarn
start_stub hunan_platform.py 8093 hunan
start_stub device_log_server.py 8094 devicelog
echo "services: MariaDB on 127.0.0.1:3306, Redis cluster on 127.0.0.1:7000, Azkaban UI :8091, YARN UI :8092, Hunan platforms :8093, device-log server :8094"
