#!/usr/bin/env bash
# Stand-in for the HBase cluster that MR-EM runs on: a local single-node HBase 0.20 with its REST
# server, from the jars that `mvn package` copies to target/lib. It starts ZooKeeper, HBase in local
# mode (master and region server in one JVM) and org.apache.hadoop.hbase.rest.Dispatcher on
# 127.0.0.1:60050, keeps its data under target/hbase-local, creates the tables Activity, Context and
# AR_Model and loads a few sample rows.
# Usage: stubs/hbase-local.sh start | stop
set -e
cd "$(dirname "$0")/.."
dir=$PWD/target/hbase-local
api=http://127.0.0.1:60050/api
lib=$PWD/target/lib
# jsp-2.1 first: the jasper jars that Hadoop brings hold an older org.apache.jasper.Constants
cp="$dir/conf:$dir/web:$lib/jsp-2.1-6.1.14.jar:$lib/*"

stop() {
	for p in rest master zk; do
		[ -f "$dir/$p.pid" ] || continue
		pid=$(cat "$dir/$p.pid")
		kill "$pid" 2>/dev/null || true
		for i in $(seq 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
		kill -9 "$pid" 2>/dev/null || true
		rm -f "$dir/$p.pid"
	done
}

table() { # name family...
	local t=$1 body="<table><name>$1</name><columnfamilies>"
	shift
	for f in "$@"; do body="$body<columnfamily><name>$f</name></columnfamily>"; done
	curl -s -o /dev/null -X POST -H 'Content-Type: text/xml' --data "$body</columnfamilies></table>" "$api/" || true
	curl -sf "$api/" | grep -q "<name>$t</name>"
}

put() { # table row family:qualifier value
	curl -sf -o /dev/null -X POST -H 'Content-Type: text/xml' \
		--data "<row><column><name>$3</name><value>$(printf %s "$4" | base64)</value></column></row>" "$api/$1/row/$2"
}

start() {
	[ -d target/lib ] || { echo "run 'mvn package' first" >&2; exit 1; }
	# ZooKeeper keeps only the state of the running HBase: a stale one holds the master back a minute
	rm -rf "$dir/data/zk"
	mkdir -p "$dir/conf" "$dir/web"
	cat > "$dir/conf/hbase-site.xml" <<XML
<configuration>
	<property><name>hbase.rootdir</name><value>file://$dir/data/hbase</value></property>
	<property><name>hbase.tmp.dir</name><value>$dir/data/tmp</value></property>
	<property><name>hbase.master.info.port</name><value>-1</value></property>
	<property><name>hbase.regionserver.info.port</name><value>-1</value></property>
	<property><name>hbase.master.meta.thread.rescanfrequency</name><value>2000</value></property>
</configuration>
XML
	# Dispatcher finds its web app only as a folder on the classpath, not inside the jar
	(cd "$dir/web" && unzip -qo "$OLDPWD/target/lib/hbase-0.20.0.jar" 'webapps/rest/*')
	java -cp "$cp" org.apache.zookeeper.server.ZooKeeperServerMain 2181 "$dir/data/zk" > "$dir/zk.log" 2>&1 &
	echo $! > "$dir/zk.pid"
	java -cp "$cp" org.apache.hadoop.hbase.master.HMaster start > "$dir/master.log" 2>&1 &
	echo $! > "$dir/master.pid"
	java -cp "$cp" org.apache.hadoop.hbase.rest.Dispatcher --bind=127.0.0.1 --port=60050 start > "$dir/rest.log" 2>&1 &
	echo $! > "$dir/rest.pid"
	for i in $(seq 180); do
		curl -sf "$api/" | grep -q "<tables" && break
		[ "$i" = 180 ] && { echo "HBase did not come up; see $dir/*.log" >&2; stop; exit 1; }
		sleep 1
	done
	table Activity confidence
	table Context value
	table AR_Model TransProb ActPrior ObsProb ObsPrior
	# sample rows: WatchingTV until 22:05, Sleeping from then on; TV and Light go off together at 22:05
	put Activity 20100601220000 confidence:WatchingTV 0.9
	put Activity 20100601220000 confidence:Sleeping 0.1
	put Activity 20100601220500 confidence:WatchingTV 0.2
	put Activity 20100601220500 confidence:Sleeping 0.8
	put Context 20100601220000 value:TV On
	put Context 20100601220000 value:Light On
	put Context 20100601220500 value:TV Off
	put Context 20100601220500 value:Light Off
	echo "HBase is up; REST server at $api"
}

case "$1" in
	start) start ;;
	stop) stop ;;
	*) echo "usage: $0 start | stop" >&2; exit 2 ;;
esac
