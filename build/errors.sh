#!/bin/bash
# Compiles every source file, the pom's exclusion list ignored, and prints the errors left per file.
# BUILD_DIR=/tmp/x build/errors.sh builds in its own folder (default: target).
cd "$(dirname "$0")/.."
out=${BUILD_DIR:-$PWD/target}
rm -rf "$out" && mkdir -p "$out" && mvn -B -q -Dstyle.color=never -Pall -DbuildDir="$out" compile 2>&1 | sed "s/\x1b\[[0-9;]*m//g" > "$out/../$(basename "$out")-errors.log"
log="$out/../$(basename "$out")-errors.log"
sed -n 's|^\[ERROR\] '"$PWD"'/\([^:]*\.java\):.*|\1|p' "$log" | sort | uniq -c | sort -rn
echo "total: $(grep -c '^\[ERROR\] /' "$log") errors in $(grep '^\[ERROR\] /' "$log" | cut -d: -f1 | sort -u | wc -l) files; full log in $log"
