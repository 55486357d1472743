#!/usr/bin/env bash
# Stand-in for the plant's SMTP server (mail of DftMachineService.sendMail and EndShiftDialog): GreenMail standalone
# (com.icegreen:greenmail-standalone, Maven Central) on 127.0.0.1, SMTP 3025 and IMAP 3143, no authentication, any
# sender and recipient; mail is kept in memory and readable through its REST API (see README.md). Ctrl-C stops it.
set -euo pipefail
V=2.1.8
JAR="${MAVEN_REPO:-$HOME/.m2/repository}/com/icegreen/greenmail-standalone/$V/greenmail-standalone-$V.jar"
[ -f "$JAR" ] || mvn -B -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:$V
exec java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.auth.disabled \
	-Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port="${GREENMAIL_API_PORT:-8080}" \
	-jar "$JAR"
