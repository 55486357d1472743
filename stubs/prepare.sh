#!/usr/bin/env bash
# Gets every stand-in ready on this machine, after the build (README "Build and test"):
#  - PostgreSQL databases `pelladex` (ERP: schema from the mapping, sample data, host programs SAGAPGM.*) and
#    `scheduler` (production scheduler tables) - stubs/sql, stubs/data;
#  - SMTP stand-in (GreenMail, stubs/smtp), MTConnect agent and OPC UA server stand-ins (stubs/connectors),
#    started in the background; their output goes to stubs/target/*.log. `stubs/prepare.sh stop` stops them.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
export PATH=$JAVA_HOME/bin:$PATH
mkdir -p stubs/target
for p in stubs/target/*.pid; do
	[ -f "$p" ] && { kill "$(cat "$p")" 2>/dev/null || true; rm -f "$p"; }
done
[ "${1:-}" = stop ] && exit 0

pg_isready -q -h 127.0.0.1 -p 5432 || pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
psql -q -h localhost -U postgres -v ON_ERROR_STOP=1 -f stubs/sql/load.sql
mvn -B -q -f stubs/data exec:java

start() { # name, command...
	local name=$1; shift
	nohup "$@" > "stubs/target/$name.log" 2>&1 &
	echo $! > "stubs/target/$name.pid"
}
start smtp stubs/smtp/start.sh
mvn -B -q -f stubs/connectors dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=stubs/connectors/target/classes:$(cat stubs/connectors/target/classpath.txt)
start mtconnect java -cp "$CP" com.pelladex.stubs.connectors.MTConnectAgentStub
start opcua java -cp "$CP" com.pelladex.stubs.connectors.OpcuaServerStub
echo "stand-ins ready: SMTP localhost:3025 (mail at http://127.0.0.1:8080/api/user), MTConnect http://localhost:5000/current, OPC UA opc.tcp://localhost:4840/machine"
