#!/usr/bin/env bash
# Compiles the app's Kotlin (no kapt, no javac: the quick check) and lists the errors by file of src/main/java.
# Heavy compiles are serialised across work trees on this machine (two at a time).
# Usage: bash build/check.sh [--full] [path-prefix]   e.g. bash build/check.sh src/main/java/app/iso/gk/utils
# --full runs kapt (Hilt's Hilt_* bases and components) and javac too, as the real build does.
# --all compiles every file, build/left-out.txt ignored: shows the errors of files that wait for other parts' files.
set -uo pipefail
cd "$(dirname "$0")/.."
quick="-Dkapt.phase=none -Djavac.phase=none"
export HILT_SHIMS=1
[ "${1:-}" = --full ] && { quick=""; unset HILT_SHIMS; shift; }
[ "${1:-}" = --all ] && { export ALL_SOURCES=1; shift; }
log=app/target/check.log
mkdir -p app/target
for slot in 1 2; do
  exec 9>/tmp/gallery-compile-$slot.lock
  flock -n 9 && break
  [ $slot = 2 ] && flock 9
done
MAVEN_OPTS="-Xmx7g" mvn -B -o -q -pl app -am compile $quick >"$log" 2>&1
rc=$?
grep -E '^\[ERROR\] /' "$log" | sed -E 's#/[^ ]*/app/target/java-src/#src/main/java/#; s#/[^ ]*/stubs/#stubs/#' \
  | grep -E "^\[ERROR\] ${1:-}" | sort | uniq | head -400
[ $rc = 0 ] && echo "compile OK" || echo "compile FAILED (full log: $log)"
exit $rc
