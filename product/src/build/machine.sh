#!/bin/sh
# Starts the machine interface. Extra arguments go to Equinox / E4 (e.g. -data <folder> for another instance area).
# Settings (databases, smtp.*, com.pelladex.path*) are in configuration/config.ini.
cd "$(dirname "$0")" || exit 1
# the program needs Java 21 or newer: JAVA_HOME, else the Temurin 25 JDK of this machine, else java on the PATH
[ -n "$JAVA_HOME" ] || JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1)
mkdir -p data/documenti data/parametri data/rompilotto data/movimentazione
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" --enable-native-access=ALL-UNNAMED ${JAVA_OPTS} \
	-jar plugins/org.eclipse.equinox.launcher.jar -configuration configuration "$@"
