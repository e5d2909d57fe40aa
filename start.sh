#!/usr/bin/env bash
# Builds the MIDlet if it is missing or older than its sources, starts the stand-ins for its online services
# (stubs/, on 127.0.0.1) and then the MIDlet in MicroEmulator's window (a 176x204 screen, the game's own size).
# The stand-ins stop when it closes; a second start beside a running one uses the stand-ins already running.
set -eu
cd "$(dirname "$0")"
[ -f target/f1.jar ] && [ -z "$(find src pom.xml -newer target/f1.jar | head -1)" ] || mvn -B -q package -DskipTests
WEB_PORT=${WEB_PORT:-18080}
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
pids=()
trap '[ ${#pids[@]} -eq 0 ] || kill "${pids[@]}" 2>/dev/null || true' EXIT
up "$WEB_PORT" || { java stubs/WebServices.java "$WEB_PORT" & pids+=($!); }
up 7000 || { java stubs/GameServer.java 7000 & pids+=($!); }
until up "$WEB_PORT" && up 7000; do
  [ ${#pids[@]} -eq 0 ] || kill -0 "${pids[@]}" || exit 1
  sleep 0.2
done
# every http:// request of the game goes, unchanged, to the web services' stand-in
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$WEB_PORT" \
  -cp target/lib/microemulator-2.0.4.jar org.microemu.app.Main --resizableDevice 176 204 target/f1.jad
