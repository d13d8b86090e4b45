#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AAR dependencies that copy-dependencies put in
# target/aars (their classes.jar into target/classes, androidx.test:monitor into target/test-classes),
# compiles src/main/res with Debian's aapt into target/resources.ap_ and the R classes, builds the
# engine stand-in's JNI library, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/unpacked"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  classes="$target/classes"
  case "$name" in androidx.test.*) classes="$target/test-classes" ;; esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$app_package" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=
[ -d "$base/src/main/assets" ] && assets="$base/src/main/assets"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  ${assets:+-A "$assets"} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=$app_package
PROPS
# The native engine stand-in's JNI library (stubs/jni), loaded from java.library.path=target/native.
if ls "$base"/stubs/jni/*.c >/dev/null 2>&1; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p "$target/native"
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libmediaengine.so" "$base"/stubs/jni/*.c
fi
# The stand-in web server's certificate (stubs/server): a key store for the server, its names being
# every .example host of stubs/server/hosts, and a trust store holding that certificate alone for
# the test JVM (-Djavax.net.ssl.trustStore). Made again when the hosts file changes.
hosts_file="$base/stubs/server/hosts"
certs="$target/stubserver"
if [ -f "$hosts_file" ] && { [ ! -f "$certs/truststore.p12" ] || [ "$hosts_file" -nt "$certs/truststore.p12" ]; }; then
  keytool="$(dirname "$(readlink -f "$(command -v javac)")")/keytool"
  san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) if ($i ~ /\.example$/) print "dns:" $i }' "$hosts_file" | sort -u | paste -sd, -)
  rm -rf "$certs" && mkdir -p "$certs"
  "$keytool" -genkeypair -keystore "$certs/server.p12" -storetype PKCS12 -storepass stubserver \
    -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub server" \
    -ext "SAN=$san" -ext "EKU=serverAuth" >/dev/null
  "$keytool" -exportcert -keystore "$certs/server.p12" -storepass stubserver -alias stubserver \
    -file "$certs/server.crt" >/dev/null
  "$keytool" -importcert -noprompt -keystore "$certs/truststore.p12" -storetype PKCS12 \
    -storepass stubserver -alias stubserver -file "$certs/server.crt" >/dev/null
fi
