#!/bin/bash
# Compiles every source file, the pom's exclusion list ignored, and prints the errors left per file.
cd "$(dirname "$0")/.." && mvn -B -q clean && mkdir -p target && mvn -B -q -Pall compile > target/all-errors.log 2>&1
sed -n 's|^\[ERROR\] '"$PWD"'/\([^:]*\.java\):.*|\1|p' target/all-errors.log | sort | uniq -c | sort -rn
echo "total: $(grep -c '^\[ERROR\] /' target/all-errors.log) errors in $(grep '^\[ERROR\] /' target/all-errors.log | cut -d: -f1 | sort -u | wc -l) files; full log in target/all-errors.log"
