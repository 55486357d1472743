#!/bin/sh
# Start check of the assembled product: launches target/machine/machine.sh under a private Xvfb display with its own
# instance area, waits, then passes when the main window is shown and the log has no error entry (severity 4).
# usage: start-check.sh [seconds to wait for the window, default 20] [machine codes, e.g. M01,M02: the parts LoadingPart opens];
# needs xvfb (Xvfb), xdotool and the local PostgreSQL: the sample data (stubs/data) is loaded into schema starttest of
# database test, and the program reads it there.
cd "$(dirname "$0")/../.." || exit 1
wait=${1:-20}
work=$(mktemp -d)
url='jdbc:postgresql://localhost:5432/test?currentSchema=starttest'
psql -q -h localhost -U postgres -d test -c 'drop schema if exists starttest cascade; create schema starttest' || exit 1
mvn -B -q -f ../stubs/data exec:java -Dcom.pelladex.db.db2.url="$url" >"$work/load.log" 2>&1 || { cat "$work/load.log"; exit 1; }
if [ -n "$2" ]; then
	# the machine parameters (preferences of com.pelladex.machine.service in the instance area)
	mkdir -p "$work/ws/.metadata/.plugins/org.eclipse.core.runtime/.settings"
	printf 'eclipse.preferences.version=1\nTOOL_CODE=%s\n' "$2" \
		>"$work/ws/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.pelladex.machine.service.prefs"
fi
display=:$((90 + $$ % 100))
Xvfb "$display" -screen 0 1700x1100x24 >/dev/null 2>&1 &
xvfb=$!
sleep 1
DISPLAY=$display JAVA_OPTS="-Dcom.pelladex.db.db2.url=$url" target/machine/machine.sh -data "$work/ws" >"$work/start.log" 2>&1 &
app=$!
# waits for the main window (at most $wait seconds), then a few seconds more for the machine parts
window=
while [ -z "$window" ] && [ "$wait" -gt 0 ]; do
	sleep 1
	wait=$((wait - 1))
	window=$(DISPLAY=$display xdotool search --onlyvisible --name "^Interfaccia macchina" 2>/dev/null | head -1)
done
sleep 8
kill "$app" 2>/dev/null
sleep 1
kill -9 "$app" 2>/dev/null
kill "$xvfb" 2>/dev/null
cat "$work/start.log"
errors=$(grep -c '^!ENTRY [^ ]* 4 ' "$work/start.log")
rm -rf "$work"
if [ -z "$window" ]; then
	echo "start-check: FAILED, main window not shown"
	exit 1
fi
if [ "$errors" != 0 ]; then
	echo "start-check: FAILED, errors in the log"
	exit 1
fi
echo "start-check: main window shown, no errors in the log"
