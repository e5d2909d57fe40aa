#!/usr/bin/env bash
# Builds the MIDlet if needed and starts it in MicroEmulator's window (a 176x204 screen, the game's own size).
set -eu
cd "$(dirname "$0")"
[ -f target/f1.jad ] || mvn -B -q package -DskipTests
exec java -cp target/lib/microemulator-2.0.4.jar org.microemu.app.Main --resizableDevice 176 204 target/f1.jad
