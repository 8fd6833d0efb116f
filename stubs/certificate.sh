#!/usr/bin/env bash
# Makes the stand-ins' self-signed certificate, named for every host in stubs/hosts. The same
# PKCS12 file is the stand-in server's key store and the test JVMs' trust store.
set -euo pipefail
p12=$1
[ "$p12" -nt "$(dirname "$0")/hosts" ] && exit 0
rm -f "$p12"
names=$(grep -v '^#' "$(dirname "$0")/hosts" | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}')
mkdir -p "$(dirname "$p12")"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
  -ext "SAN=${names%,},ip:127.0.0.1" -storetype PKCS12 -keystore "$p12" -storepass stubs-pass -keypass stubs-pass
