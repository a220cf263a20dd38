#!/usr/bin/env bash
# Starts the stand-in MILab server (stubs/server/MilabServer.java) on this machine: port 8000 for
# strMILabBasicUrl, 443 for the fixed hosts of the app (stubs/hosts maps them here). The
# certificate for 443 is made here with keytool; the JVM trusts it through javax.net.ssl.trustStore.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stubs
[ -f target/stubs/server.jks ] || keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=register.example -storepass changeit -keypass changeit \
    -ext SAN=dns:register.example,dns:login-server.example,dns:signup-server.example,dns:localhost,ip:127.0.0.1 \
    -keystore target/stubs/server.jks 2>/dev/null
exec java stubs/server/MilabServer.java 8000 443 target/stubs/server.jks
