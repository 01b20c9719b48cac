#!/usr/bin/env bash
# Unpacks the aar dependencies (classes into target/classes) and makes R for the app and every library with aapt.
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aars; gen=target/generated-sources/r
mkdir -p target/classes "$gen"
res_args=(); packages=()
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*' >/dev/null 2>&1
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Aars only the tests use (Robolectric's androidx.test): their classes go to the test classpath
mkdir -p target/test-classes
for aar in target/test-aars/*.aar; do
  if [ ! -f "$aars/$(basename "$aar")" ] && unzip -p "$aar" classes.jar > target/test-aar.jar; then
    unzip -qo target/test-aar.jar -d target/test-classes -x 'META-INF/*' >/dev/null 2>&1
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_ \
  --extra-packages "$extra"
# The app keeps its own com.dalretia.prota.Manifest (src/main/java)
rm -f "$gen/com/dalretia/prota/Manifest.java"
