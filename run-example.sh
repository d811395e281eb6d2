#!/bin/sh
# Runs the example on script files: ./run-example.sh [-Dsetting=value ...] file.js [file.js ...]
dir=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$dir/target"
mvn -B -q -f "$dir/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$dir/target/classpath" \
	>"$dir/target/example-build.log" 2>&1 || { cat "$dir/target/example-build.log" >&2; exit 1; }
props=""
while [ $# -gt 0 ] && [ "${1#-D}" != "$1" ]; do props="$props $1"; shift; done
exec java --add-opens java.base/java.lang=ALL-UNNAMED $props -cp "$dir/target/classes:$(cat "$dir/target/classpath")" \
	kd.bos.script.example.ScriptRunner "$@"
