#!/usr/bin/env bash
# Android build steps that Maven lacks: unpacks the served AARs (classes into target/classes,
# resources beside them), runs Debian's aapt over the app's and the AARs' resources (R classes and
# the resources .ap_), and writes Robolectric's test_config.properties.
# Usage: build/prepare.sh BACKEND_URL   (run by the pom in generate-sources)
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
aars=$target/aars
backend_url=${1:-http://127.0.0.1:8089/}
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-res/values" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    touch "$dir/.stamp"
  fi
  case $name in androidx.*) continue;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# The backend URL setting, filled from the build property backend.url
cat > "$target/generated-res/values/settings.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <string name="backend_url" translatable="false">$backend_url</string>
</resources>
XML

app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# R packages the project's own code imports besides its manifest package
packages+=(de.lorbevex.ekz.onleihe.reader com.branovex.sdk com.radaee.viewlib com.norveren.care_android_sdk)
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  "${app_res[@]}" -S "$target/generated-res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=de.lorbevex.ekz.onleihe
PROPS
