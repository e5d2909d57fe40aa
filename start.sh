#!/usr/bin/env bash
# Builds the MIDlet if needed and starts it in MicroEmulator's window (a 176x204 screen, the game's own size),
# after the stand-ins for the online servers (stubs/), unless an earlier start already runs them.
set -eu
cd "$(dirname "$0")"
[ -f target/f1.jad ] || mvn -B -q package -DskipTests
stubs=()
if ! (exec 3<>/dev/tcp/127.0.0.1/7000) 2>/dev/null; then
  java stubs/GameServer.java 7000 & stubs+=($!)
fi
trap '[ ${#stubs[@]} -eq 0 ] || kill "${stubs[@]}"' EXIT
java -cp target/lib/microemulator-2.0.4.jar org.microemu.app.Main --resizableDevice 176 204 target/f1.jad
