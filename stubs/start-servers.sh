#!/usr/bin/env bash
# Not part of the program: brings up the real servers it talks to on this machine, both from
# Maven Central, each in its own JVM, with their data under stubs/data (git ignores it):
#   Kafka 3.9.1 in KRaft mode on 127.0.0.1:9092, and
#   Neo4j 3.5.35 with HTTPS on 127.0.0.1:7473 (certificate neo4j.cert/neo4j.key, bolt off, auth on).
# A server that already answers is left alone. Neo4j's password is set from application.conf.
set -euo pipefail
cd "$(dirname "$0")"
data=$PWD/data
conf=../src/main/resources/application.conf
password=$(sed -n 's/^ *password = "\(.*\)"/\1/p' "$conf" | head -n 1)
mkdir -p "$data"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { for _ in $(seq 120); do up "$1" && return 0; sleep 1; done; echo "port $1 did not open" >&2; exit 1; }
classpath() {
  [ -s "$data/$1.cp" ] || mvn -q -B dependency:build-classpath -Dserver.group="$2" -Dserver.artifact="$1" \
    -Dserver.version="$3" -Dmdep.outputFile="$data/$1.cp" > /dev/null
  cat "$data/$1.cp"
}

if ! up 9092; then
  cp=$(classpath kafka_2.13 org.apache.kafka 3.9.1)
  cat > "$data/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
controller.listener.names=CONTROLLER
log.dirs=$data/kafka
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
EOF
  [ -d "$data/kafka" ] || java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" -c "$data/server.properties"
  nohup java -Xmx512m -cp "$cp" kafka.Kafka "$data/server.properties" > "$data/kafka.log" 2>&1 &
fi

if ! up 7473; then
  cp=$(classpath neo4j-server org.neo4j.app 3.5.35)
  home=$data/neo4j
  mkdir -p "$home/conf" "$home/certificates"
  cp neo4j.cert neo4j.key "$home/certificates/"
  cat > "$home/conf/neo4j.conf" <<EOF
dbms.connector.bolt.enabled=false
dbms.connector.http.enabled=false
dbms.connector.https.enabled=true
dbms.connector.https.listen_address=127.0.0.1:7473
dbms.security.auth_enabled=true
dbms.memory.pagecache.size=64m
EOF
  opens=""
  for p in java.lang java.nio sun.nio.ch java.io java.util java.util.concurrent jdk.internal.misc java.lang.reflect; do
    opens="$opens --add-opens java.base/$p=ALL-UNNAMED"
  done
  for p in sun.security.x509 jdk.internal.misc sun.nio.ch; do opens="$opens --add-exports java.base/$p=ALL-UNNAMED"; done
  fresh=$([ -d "$home/data" ] || echo yes)
  nohup java -Xmx1g $opens -cp "$cp" org.neo4j.server.CommunityEntryPoint --home-dir="$home" \
    --config-dir="$home/conf" > "$data/neo4j.log" 2>&1 &
  for _ in $(seq 120); do curl -s --cacert neo4j.cert https://localhost:7473/ > /dev/null && break; sleep 1; done
  [ -z "$fresh" ] || curl -sf --cacert neo4j.cert -u neo4j:neo4j -H 'Content-Type: application/json' \
    -d "{\"password\": \"$password\"}" https://localhost:7473/user/neo4j/password
fi

wait_for 9092
wait_for 7473
echo "Kafka on 127.0.0.1:9092 and Neo4j on https://localhost:7473 are up"
