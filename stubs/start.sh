#!/usr/bin/env bash
# Starts FuturaBT with the stand-ins it needs on a machine without a board, a Bluetooth
# radio or a serial cable: BlueCove's emulator server, a socat pty pair, the board
# stand-in (futuraboard.FuturaBoard) on Bluetooth and on one end of the pair, then the
# program on the other end. What it started ends with the program.
cd "$(dirname "$0")/.." || exit 1
JAR=target/futurabt-1.3-jar-with-dependencies.jar
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost"
DIR=$(mktemp -d)
# the Bluetooth stacks let go of the emulator server before it ends
trap 'kill $APP $BOARD 2>/dev/null; wait $APP $BOARD; kill $EMU $SOCAT 2>/dev/null; rm -rf "$DIR"' EXIT
trap exit INT TERM HUP

java -cp $JAR com.intel.bluetooth.emu.EmuServer & EMU=$!
socat pty,raw,echo=0,link="$DIR/board" pty,raw,echo=0,link="$DIR/app" & SOCAT=$!
until [ -e "$DIR/app" ] && (exec 3<>/dev/tcp/localhost/8090) 2>/dev/null; do sleep 0.2; done

java $BT -cp $JAR futuraboard.FuturaBoard bluetooth "$DIR/board" & BOARD=$!
java $BT -Dgnu.io.rxtx.SerialPorts="$DIR/app" -jar $JAR & APP=$!
wait $APP
