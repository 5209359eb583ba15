#!/usr/bin/env bash
# Links the app's and the AARs' resources with Debian's aapt (v1) into target/resources.ap_
# and writes the R classes of the libraries; the app's own R is the committed one.
# Usage: link-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
shopt -s nullglob
res_args=() packages=()
for d in "$target"/aar/*.d; do
  if [ -d "$d/res" ]; then
    rm -rf "$d"/res/*-v3[0-9]*
    v=$d/res/values/values.xml
    [ ! -f "$v" ] || sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' "$v"
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
rm -rf "$target/generated-sources/r/net"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.quatatro.ptt
PROPS
# Update APKs for the app-update tests: a newer build of this app, and one of another package.
mkdir -p "$target/update-apks"
for spec in net.freetalker.app:update-69 com.example.other:other-package-69; do
  cat > "$target/update-apks/AndroidManifest.xml" <<MANIFEST
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${spec%%:*}"
    android:versionCode="69" android:versionName="v69"><application android:label="update"/></manifest>
MANIFEST
  aapt package -f -M "$target/update-apks/AndroidManifest.xml" -I "$framework" -F "$target/update-apks/${spec#*:}.apk"
done
