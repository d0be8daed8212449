#!/usr/bin/env bash
# Starts BlazingTV under Robolectric, its Android host, with the stand-in services and network (stubs/):
#   ./start.sh [key...]   keys: up down left right center back menu, type:TEXT, or any KEYCODE_ name (enter, search)
# After the launch and each key it prints the foreground activity, the focus and the screen's text, and writes
# target/start/NN-key.png. Builds first when a source is newer than the last build.
set -euo pipefail
cd "$(dirname "$0")"
out=target/start
mkdir -p $out
rm -f $out/*.png $out/report.txt
printf '%s\n' "$@" > $out/keys
if [ ! -f $out/.built ] || [ -n "$(find pom.xml build src stubs -newer $out/.built -print -quit)" ]; then
  echo "building (log: $out/build.log)..."
  touch $out/.building
  mvn -q -B test-compile > $out/build.log 2>&1 || { tail -40 $out/build.log; exit 1; }
  mv $out/.building $out/.built
fi
mvn -q -B surefire:test -Dtest=AppHost > $out/run.log 2>&1 &
pid=$!
tail -n +1 -F -s 0.3 --pid=$pid $out/report.txt 2>/dev/null || true
wait $pid || { tail -40 $out/run.log; exit 1; }
