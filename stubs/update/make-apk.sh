#!/bin/sh
# Makes what the update-server stand-in serves, in target/update (or $1): a real APK built from
# release.properties by aapt and signed by jarsigner, the signing key, the server's TLS key for
# updates.example and a trust store with its certificate. Keys are made once by keytool.
set -e
out=${1:-target/update}
prop() { sed -n "s/^$1=//p" stubs/update/release.properties; }
mkdir -p "$out"
store() { keytool -genkeypair -keystore "$out/$1.p12" -storetype PKCS12 -storepass basmalla -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 -dname "$2" $3; }
[ -f "$out/sign.p12" ] || store sign "CN=Basmalla Controller"
if [ ! -f "$out/trust.p12" ]; then
  store tls "CN=updates.example" -ext\ san=dns:updates.example,ip:127.0.0.1
  keytool -exportcert -keystore "$out/tls.p12" -storepass basmalla -alias tls -file "$out/tls.cer"
  keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass basmalla -alias tls -file "$out/tls.cer"
fi
cp stubs/update/release.properties "$out/"
cat > "$out/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$(prop packageName)"
    android:versionCode="$(prop versionCode)" android:versionName="$(prop versionName)">
    <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34" />
    <application android:label="Basmalla Controller" android:hasCode="false" />
</manifest>
XML
aapt package -f -M "$out/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$out/$(prop file)"
jarsigner -keystore "$out/sign.p12" -storepass basmalla "$out/$(prop file)" sign >/dev/null
