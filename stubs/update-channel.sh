#!/bin/sh
# Stand-in for the update channel server; it is not the real channel. From the app's own manifest
# it builds an update APK of the same package with the next versionCode, signs it with a key made
# here, writes latest-preview.json beside it and serves that folder over HTTPS on localhost only,
# with a self-signed certificate for localhost (cert.pem) that the client has to trust.
# Usage: sh stubs/update-channel.sh [port] [folder]   (defaults: 8443 target/update-channel)
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
port=${1:-8443}
out=${2:-$root/target/update-channel}
manifest=$root/src/main/AndroidManifest.xml
mkdir -p "$out"
cd "$out"

package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest")
code=$(($(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' "$manifest") + 1))
name=$(sed -n 's/.*android:versionName="\([0-9]*\.[0-9]*\)\.\([0-9]*\)".*/\1.\2/p' "$manifest" \
    | awk -F. '{ print $1 "." $2 "." $3 + 1 }')
apk=khorram-suite-preview-$name.apk

# The key is made once per folder, so the signer stays the same across runs.
[ -f signer.p12 ] || keytool -genkeypair -keystore signer.p12 -storetype PKCS12 -storepass preview \
    -alias preview -keyalg RSA -keysize 2048 -validity 3650 -dname CN=preview-channel-stub >/dev/null 2>&1
[ -f cert.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -keyout key.pem -out cert.pem -days 365 \
    -subj /CN=localhost -addext subjectAltName=DNS:localhost >/dev/null 2>&1

rm -f khorram-suite-preview-*.apk unsigned.apk
# aapt keeps a version that the manifest already gives, so a copy carries the new one.
sed -e "s/android:versionCode=\"[0-9]*\"/android:versionCode=\"$code\"/" \
    -e "s/android:versionName=\"[^\"]*\"/android:versionName=\"$name\"/" "$manifest" > AndroidManifest.xml
aapt package -f -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F unsigned.apk
jarsigner -keystore signer.p12 -storetype PKCS12 -storepass preview -signedjar "$apk" unsigned.apk preview >/dev/null
rm unsigned.apk
sha=$(sha256sum "$apk" | cut -d' ' -f1)
printf '{"applicationId":"%s","versionCode":%d,"file":"%s","sha256":"%s"}\n' "$package" "$code" "$apk" "$sha" \
    > latest-preview.json
echo "channel: https://localhost:$port/latest-preview.json ($apk, versionCode $code)"
exec openssl s_server -quiet -WWW -accept "localhost:$port" -cert cert.pem -key key.pem
