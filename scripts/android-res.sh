#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied, puts their
# classes on the class paths (target/classes), links src/main/res with their res through Debian's
# aapt into R.java and the resources apk, and writes the test config that Robolectric reads.
# Arguments: target dir, ':'-separated packages that get an R besides ch.glue.fagime.
set -euo pipefail
target=$1 packages=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars unpacked=$target/aar classes=$target/classes gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$unpacked" "$classes" "$gen" "$target/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res")
# the app's assets (src/main/assets) go into the resources apk, where getAssets() finds them
[ -d "$base/src/main/assets" ] && res_args+=(-A "$base/src/main/assets")
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar) dir=$unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
  fi
  # support-compat only lends its classes to slidinguppanel; androidx core holds the same resources
  if [ -d "$dir/res" ] && [ "$name" != support-compat ]; then
    res_args+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=ch.glue.fagime
EOF
