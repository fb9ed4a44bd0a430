#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher, as a phone would, with the device driver
# (stubs/driver) reading commands from standard input. See README.md.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/test-classes/jp/quadavex/driver/Device.class ] || [ -n "$(find src stubs pom.xml -newer target/cp.txt 2>/dev/null | head -n 1)" ] || [ ! -f target/cp.txt ]; then
  mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2
fi
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=NATIVE -Ddevice.games=stubs/games -Djdk.net.hosts.file=stubs/hosts -Drobolectric.logging.enabled=false ${DEVICE_OPTS:-} \
  -cp "target/test-classes:target/classes:target/aar-test-classes:$(cat target/cp.txt)" \
  org.junit.runner.JUnitCore jp.quadavex.driver.Device
