#!/usr/bin/env bash
# Makes the R classes and the resource package that Robolectric loads, with Debian's aapt:
# the app's res/ plus the res/ of each unpacked AAR (folders for API 30 and up left out, aapt2-only
# <id> tags rewritten for aapt v1), and the assets (src/main/assets plus the demo database).
set -euo pipefail
shopt -s nullglob
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aarres=$target/aar-res
rm -rf "$aarres" "$target/generated-sources/r" "$target/assets"
mkdir -p "$aarres" "$target/generated-sources/r" "$target/assets"

args=()
packages=ZallaTia.Controls
for aar in "$target"/aar/*/; do
  [ -f "$aar/AndroidManifest.xml" ] || continue
  name=$(basename "$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  [ -d "$aar/res" ] || continue
  mkdir -p "$aarres/$name"
  for dir in "$aar"/res/*/; do
    d=$(basename "$dir")
    if [[ $d =~ -v([0-9]+) ]] && [ "${BASH_REMATCH[1]}" -ge 30 ]; then continue; fi
    cp -r "$dir" "$aarres/$name/$d"
  done
  find "$aarres/$name" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  args+=(-S "$aarres/$name")
done

[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$target/assets/"
if [ -f "$root/build/demo-database.py" ]; then
  python3 "$root/build/demo-database.py" "$root" "$target/assets"
fi

aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${args[@]}" \
  -A "$target/assets" \
  -I "$framework" \
  --custom-package pl.zallatia.android.wapromobile \
  --extra-packages "$packages" \
  -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
PROPS
