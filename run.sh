#!/usr/bin/env bash
# ./run.sh test   — installs what is missing, starts the stand-ins, builds and runs the tests
# ./run.sh start [-Dapp.activity=... -Dapp.extras=... -Dapp.seconds=N]   — starts the app under the host
set -euo pipefail
cd "$(dirname "$0")"
need=()
for p in aapt android-framework-res mosquitto mosquitto-clients python3; do
  dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
up=$(bash stubs/standins.sh start) || { echo "$up"; exit 1; }
echo "$up"
# stop on exit only what this run started
if grep -q ': up (' <<< "$up"; then trap 'bash stubs/standins.sh stop' EXIT; fi
case "${1:-test}" in
  test)
    mvn -B -ntp test ;;
  start)
    shift
    mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
    java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" -Djdk.net.hosts.file=stubs/hosts \
      -Drobolectric.usePreinstrumentedJars=false "$@" com.norvezo.bhshare.AppHost ;;
  *) echo "usage: $0 test|start [-Dapp.activity=...]"; exit 2 ;;
esac
