#!/usr/bin/env bash
# Runs the app under Robolectric, its host here: [PORT=8099] [STATE=DIR] ./start.sh [minutes]
# Reads type/click/key/broadcast/bridge/front/back/stop/crash/shot/quit lines from standard input and prints the screen as it changes.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java ${JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false -Dminutes="${1:-10}" -Dport="${PORT:-}" -Dstate="${STATE:-}" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore com.zalbetro.tv.AppHost
