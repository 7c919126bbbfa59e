#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied into target/aars, puts their classes on the
# class path (target/classes, or target/test-classes for the test ones) and links the app's and the
# libraries' resources with Debian's aapt into R classes and target/app.ap_ (see PLAN in README).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# The R classes that the code names, beside the manifest's own package.
PACKAGES="com.velsavan.core:com.velsavan.ad:com.velsavan.tracking:com.brilano.thirdparty"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/generated-sources/aapt"

unpack() { # aar, classes dir
  local aar=$1 out=$2 dir
  dir="$T/aar/$(basename "$aar" .aar)"
  if [ ! -e "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then # what aapt v1 can't read
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    fi
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; }
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
}

RES_ARGS=()
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
TEST_RES=("${RES_ARGS[@]}")
for aar in "$T"/aars/test/*.aar; do unpack "$aar" "$T/test-classes"; done
RES_ARGS=("${TEST_RES[@]}")

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 29 \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/aapt" -F "$T/app.ap_" \
  --extra-packages "$PACKAGES"
