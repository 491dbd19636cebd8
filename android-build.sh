#!/usr/bin/env bash
# Does for Maven what Android's build would: unpacks the AARs that maven-dependency-plugin copied
# to TARGET/aars, puts their classes on the class path, makes R and the resources apk with aapt,
# and tells Robolectric where the apk is. Needs Debian's aapt and android-framework-res.
# Usage: bash android-build.sh TARGET
set -euo pipefail
t=$1
base=$(pwd)
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for scope in main test; do
  out="$t/classes"
  [ "$scope" = test ] && out="$t/test-classes"
  for a in "$t/aars/$scope"/*.aar; do
    name=$(basename "$a" .aar)
    [ "$scope" = test ] && [ -f "$t/aars/main/$name.aar" ] && continue
    d="$t/aar/$name"
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*'
    done
    if [ "$scope" = main ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.teltator.music314
EOF
