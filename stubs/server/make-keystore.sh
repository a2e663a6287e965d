#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate, whose SAN lists every host of stubs/hosts.
#   bash stubs/server/make-keystore.sh OUTDIR
# OUTDIR/standin.p12   the server's key store   (-Dstandin.keystore=OUTDIR/standin.p12)
# OUTDIR/truststore.p12 the client's trust store (-Djavax.net.ssl.trustStore=OUTDIR/truststore.p12
#                                                 -Djavax.net.ssl.trustStorePassword=changeit)
# Both are PKCS12 with the password below; they are made afresh on each run.
set -euo pipefail

OUT="${1:?usage: make-keystore.sh OUTDIR}"
PASS=changeit
HERE="$(cd "$(dirname "$0")" && pwd)"
HOSTS="$HERE/../hosts"

mkdir -p "$OUT"
rm -f "$OUT/standin.p12" "$OUT/truststore.p12" "$OUT/standin.crt"

SAN=$(grep -v '^\s*#' "$HOSTS" | awk 'NF >= 2 { for (i = 2; i <= NF; i++) print "dns:" $i }' | sort -u | paste -sd, -)

keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stand-in server" -ext "SAN=$SAN" \
    -storetype PKCS12 -keystore "$OUT/standin.p12" -storepass "$PASS" -keypass "$PASS"
keytool -exportcert -rfc -alias standin -keystore "$OUT/standin.p12" -storepass "$PASS" -file "$OUT/standin.crt"
keytool -importcert -noprompt -alias standin -file "$OUT/standin.crt" \
    -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass "$PASS"
