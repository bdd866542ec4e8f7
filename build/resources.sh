#!/usr/bin/env bash
# One aapt run makes R.java (the app's and each AAR package's) and the resource apk from src/main/res,
# src/main/assets and the AARs' res; the AARs' classes go to target/classes, and Robolectric's
# test_config.properties points at the apk, manifest and assets.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target aars=$PWD/target/aars gen=$PWD/target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$target/classes/com/android/tools"
res=() pkgs=()
for a in "$aars"/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$target/classes" -x "META-INF/*" >/dev/null || true; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] || continue
  pkgs+=("$pkg")
  # androidx repeats the support library's resources: its R takes the support library's ids by name.
  case $pkg in androidx.*) ;; *) res+=(-S "$d/res") ;; esac
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.drarirel.drarirel
PROPS
