#!/usr/bin/env bash
# The start (see README): builds the app, then boots it under Robolectric and reads command lines
# from the file named as the first argument, or from standard input.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests process-test-classes >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" moe.evtenix.astrobox.Start "$@"
