#!/bin/sh
# Starts the built game (mvn -B install first) with its class path and native libraries.
# Arguments are passed on to com.ralriren.mule.Main: none for the login window,
# "server false Alice" to host a training game at once, "<address> false Bob" to join one.
ROOT=$(cd "$(dirname "$0")" && pwd)
exec java -Djava.library.path="/usr/lib/jni:$ROOT/stubs/target/native" \
  -cp "$ROOT/mule/target/mule-1.3.1.jar:$ROOT/mule/target/lib/*" \
  com.ralriren.mule.Main "$@"
