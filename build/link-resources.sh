#!/bin/bash
# Puts the support library's AAR classes on the class path and links the app's resources with
# theirs by Debian's aapt into R.java and a resource package that Robolectric reads.
set -e
B="$1"
P="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$B/aar-res"
RES_ARGS=()
PACKAGES=()
for aar in "$B"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$B/aar-res/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true)
    touch "$dir"
  fi
  [ -f "$dir/classes.jar" ] && (cd "$B/classes" && unzip -q -o "$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" "${RES_ARGS[@]}" \
  -A "$P/src/main/assets" -I "$FRAMEWORK" -J "$B/generated-sources/r" \
  -F "$B/app.ap_" --extra-packages "$EXTRA"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$B/app.ap_
android_merged_assets=$P/src/main/assets
android_custom_package=com.gardaria.songs.lasthits
PROPS
