#!/usr/bin/env bash
# Starts the API stand-in (stubs/api-server) as its own process on this machine, then the app's
# LauncherActivity under Robolectric pointed at it, and prints each screen as it opens.
# Usage: bash start.sh [user-name password [STEP...]]  (steps: tap:TEXT long:TEXT type:ID=TEXT pick:ID=TEXT menu:TEXT date:YYYY-MM-DD swipe:right=TEXT swipe:left=TEXT share:FILE-OR-LINK push:KEY=VALUE,... back)
set -euo pipefail
cd "$(dirname "$0")"
port=${API_PORT:-8443}
mvn -q -B -f stubs/api-server/pom.xml package
keystore=$PWD/stubs/api-server/target/api-server-keystore.p12
java -Dapi.stub.keystore="$keystore" -jar stubs/api-server/target/api-server.jar "$port" > target-api-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
steps=$PWD/target/start-steps.txt
mkdir -p target
printf '%s\n' "${@:3}" > "$steps"
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dedu.api.host="https://localhost:$port" -Djavax.net.ssl.trustStore="$keystore" \
  -Djavax.net.ssl.trustStorePassword=edu-stub-pass -Dstart.user="${1:-}" -Dstart.password="${2:-}" -Dstart.steps="$steps"
