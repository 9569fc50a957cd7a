#!/usr/bin/env bash
# Stands in for the outside world of a Latvian eID user: a test PKI (root CA, the card holder's signing and
# authentication certificates, TSA, OCSP responder and https server certificates), the smart card itself
# (a SoftHSM2 token holding the card's keys and certificates) and the settings that point the library at
# them and at the PC/SC reader stand-in (stubs.pcsc).
#
# Usage: bash stubs/setup.sh [DIR]     (DIR default: stubs/work; env STUB_PORT, default 18089)
# Then:  SOFTHSM2_CONF=DIR/softhsm2.conf java @DIR/jvm.args -cp ... Main
# Needs: openssl, keytool, softhsm2-util (softhsm2), pkcs11-tool (opensc). Re-running recreates everything.
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "${1:-$HERE/work}"
DIR="$(cd "${1:-$HERE/work}" && pwd)"
PORT="${STUB_PORT:-18089}"
BASE="http://127.0.0.1:$PORT"
MODULE=/usr/lib/softhsm/libsofthsm2.so
LABEL="Test eID (PIN2)"
ATR=3b80800101534f4654485332

for tool in openssl keytool softhsm2-util pkcs11-tool java; do
    command -v "$tool" >/dev/null || { echo "setup.sh: $tool not found (apt-get install softhsm2 opensc)" >&2; exit 1; }
done
[ -e "$MODULE" ] || { echo "setup.sh: $MODULE not found (apt-get install softhsm2)" >&2; exit 1; }

T="$(mktemp -d)"
trap 'rm -rf "$T"' EXIT
cd "$DIR"
rm -rf tokens tsl-cache tmp
for n in root-ca sign auth tsa ocsp server; do rm -f "$n.crt" "$n.key"; done
rm -f server.p12 truststore.jks index.txt revoked.txt softhsm2.conf galrolia.properties \
    pcsc.security jvm.args
mkdir -p tokens tsl-cache tmp
: > index.txt
: > revoked.txt

# ---- test PKI (openssl ca, for notBefore = now - 1 day) ----
EE="subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
authorityInfoAccess = OCSP;URI:$BASE/ocsp,caIssuers;URI:$BASE/certs/root-ca.crt
crlDistributionPoints = URI:$BASE/crl/root-ca.crl"
cat > "$T/ca.cnf" <<EOF
[ca]
default_ca = test_ca
[test_ca]
database = $T/db.txt
new_certs_dir = $T
serial = $T/serial
default_md = sha256
policy = policy_any
unique_subject = no
email_in_dn = no
[policy_any]
commonName = supplied
[req]
distinguished_name = dn
[dn]
[root]
basicConstraints = critical,CA:true
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid:always
[sign]
keyUsage = critical,nonRepudiation
$EE
[auth]
keyUsage = critical,digitalSignature
extendedKeyUsage = clientAuth
$EE
[tsa]
keyUsage = critical,digitalSignature,nonRepudiation
extendedKeyUsage = critical,timeStamping
$EE
[ocsp]
keyUsage = critical,digitalSignature
extendedKeyUsage = OCSPSigning
noCheck = ignored
$EE
[server]
keyUsage = critical,digitalSignature,keyEncipherment
extendedKeyUsage = serverAuth
subjectAltName = IP:127.0.0.1
$EE
EOF
: > "$T/db.txt"
NOT_BEFORE="$(date -u -d '1 day ago' +%Y%m%d%H%M%SZ)"

# issue NAME SUBJECT YEARS [-selfsign]: NAME.key (PKCS#8 PEM), NAME.crt (PEM) signed by the root, with section NAME
issue() {
    local name="$1" subj="$2" years="$3" signer=(-cert root-ca.crt -keyfile root-ca.key)
    [ "${4:-}" = -selfsign ] && signer=(-selfsign -keyfile "$name.key")
    openssl genpkey -quiet -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$name.key"
    openssl req -new -config "$T/ca.cnf" -key "$name.key" -subj "$subj" -out "$T/$name.csr"
    openssl ca -batch -notext -preserveDN -rand_serial -config "$T/ca.cnf" "${signer[@]}" -extensions "$name" \
        -startdate "$NOT_BEFORE" -enddate "$(date -u -d "$years years" +%Y%m%d%H%M%SZ)" \
        -in "$T/$name.csr" -out "$name.crt" 2>"$T/ca.log" || { cat "$T/ca.log" >&2; return 1; }
    openssl x509 -in "$name.crt" -outform DER -out "$T/$name.der"
    if [ "$name" != root ]; then
        local serial
        serial="$(openssl x509 -in "$name.crt" -noout -serial | cut -d= -f2 | tr 'A-F' 'a-f' | sed 's/^0*//')"
        echo "$serial $name.crt" >> index.txt
    fi
}
issue root "/C=LV/O=Test PKI/CN=Test Root CA" 10 -selfsign
mv root.key root-ca.key
mv root.crt root-ca.crt
PERSON="/C=LV/serialNumber=PNOLV-123456-12345/GN=TESTS/SN=PARAKSTITAJS/CN=TESTS PARAKSTITAJS"
issue sign "$PERSON" 2
issue auth "$PERSON" 2
issue tsa "/C=LV/O=Test PKI/CN=Test TSA" 2
issue ocsp "/C=LV/O=Test PKI/CN=Test OCSP Responder" 2
issue server "/CN=127.0.0.1" 2
openssl pkcs12 -export -in server.crt -inkey server.key -certfile root-ca.crt -name server \
    -passout pass:changeit -out server.p12
keytool -importcert -noprompt -alias root -file root-ca.crt -keystore truststore.jks -storetype JKS \
    -storepass changeit >"$T/keytool.log" 2>&1 || { cat "$T/keytool.log" >&2; exit 1; }

# ---- the card: a SoftHSM2 token ----
cat > softhsm2.conf <<EOF
directories.tokendir = $DIR/tokens
objectstore.backend = file
log.level = ERROR
EOF
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
softhsm2-util --init-token --free --label "$LABEL" --pin 1234 --so-pin 12345678 >/dev/null
p11() { pkcs11-tool --module "$MODULE" --token-label "$LABEL" --login --pin 1234 "$@" >/dev/null; }
for entry in "sign 01 Signature" "auth 03 Authentication"; do
    set -- $entry
    openssl pkcs8 -topk8 -nocrypt -in "$1.key" -outform DER -out "$T/$1.p8"
    p11 --write-object "$T/$1.p8" --type privkey --id "$2" --label "$3 key"
    p11 --write-object "$T/$1.der" --type cert --id "$2" --label "$3 certificate"
done

# ---- settings ----
ROOT_SHA1="$(openssl x509 -in root-ca.crt -noout -fingerprint -sha1 | cut -d= -f2 | tr -d : | tr 'A-F' 'a-f')"
ROOT_SKI="$(openssl x509 -in root-ca.crt -noout -ext subjectKeyIdentifier | tail -1 | tr -d ' :' | tr 'A-F' 'a-f')"
cat > galrolia.properties <<EOF
# Settings for the stand-ins, made by stubs/setup.sh
card.$ATR.pkcs11.module=softhsm
pkcs11.module.softhsm.linux64=$MODULE
cert.truststore.jks=$DIR/truststore.jks
cert.truststore.jks.password=changeit
cert.accredited.root.1=$ROOT_SHA1
ocsp.responder.url.$ROOT_SHA1=$BASE/ocsp
tsp.responder.url.$ROOT_SKI=$BASE/tsa
tsl.lotl.url=$BASE/tsl/lotl.xml
tsl.cache.dir=$DIR/tsl-cache
edoc.temp.dir=$DIR/tmp
EOF

# The PC/SC stand-in is added after the JDK's own providers (security.provider.N must have no gaps).
JAVA_SECURITY="$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')/conf/security/java.security"
LAST="$(grep -oE '^security\.provider\.[0-9]+' "$JAVA_SECURITY" | grep -oE '[0-9]+$' | sort -n | tail -1)"
echo "security.provider.$((${LAST:-12} + 1))=stubs.pcsc.StubPcscProvider" > pcsc.security

cat > jvm.args <<EOF
--add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED
"-Dgalrolia.properties.url=file:$DIR/galrolia.properties"
"-Djava.security.properties=$DIR/pcsc.security"
-Djavax.smartcardio.TerminalFactory.DefaultType=StubPCSC
-Dstubs.pcsc.atr=$ATR
"-Djavax.net.ssl.trustStore=$DIR/truststore.jks"
-Djavax.net.ssl.trustStorePassword=changeit
EOF

echo "setup.sh: done in $DIR; run java with SOFTHSM2_CONF=$DIR/softhsm2.conf java @$DIR/jvm.args ..."
