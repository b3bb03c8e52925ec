#!/usr/bin/env bash
# Launcher of a real single-node Kafka broker (Maven's org.apache.kafka:kafka_2.13) on localhost:9092.
# Usage: stubs/kafka/kafka.sh start|stop (run from the project's root; files go to stubs/kafka/target).
set -euo pipefail
cd "$(dirname "$0")/../.."
dir=stubs/kafka/target
mkdir -p $dir
case "${1:-start}" in
start)
  if (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; then echo "Kafka already answers on 9092"; exit 0; fi
  [ -s $dir/cp.txt ] || mvn -q -B -f stubs/kafka/pom.xml dependency:build-classpath -Dmdep.outputFile=target/cp.txt
  cp=$(cat $dir/cp.txt)
  [ -f $dir/data/meta.properties ] || java -cp "$cp" kafka.tools.StorageTool format -g -t q1Sh-9_ISia_zwGINzRvyQ -c stubs/kafka/server.properties
  nohup java -Xmx512m -cp "$cp" kafka.Kafka stubs/kafka/server.properties >$dir/kafka.log 2>&1 &
  echo $! >$dir/kafka.pid
  for _ in $(seq 60); do
    if (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; then echo "Kafka started on 9092"; exit 0; fi
    sleep 1
  done
  echo "Kafka did not start; see $dir/kafka.log" >&2; exit 1 ;;
stop)
  [ -f $dir/kafka.pid ] && kill "$(cat $dir/kafka.pid)" && rm $dir/kafka.pid ;;
esac
