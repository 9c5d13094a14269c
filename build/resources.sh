#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path and links the resources of the app and its libraries with
# Debian's aapt: R classes for every package, and the resource APK that Robolectric loads.
set -euo pipefail
B="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for f in "$B"/aars/*.aar; do
  d="$B/aar/$(basename "$f" .aar)"
  [ "$d/.done" -nt "$f" ] || { rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch "$d/.done"; }
done
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$B/res"
stamp="$B/res/.stamp"
if [ ! -f "$stamp" ] || [ -n "$(find "$ROOT/src/main/res" "$ROOT/src/main/AndroidManifest.xml" "$B/aar" -newer "$stamp" -print -quit)" ]; then
  ress=() pkgs=()
  for aar in "$B"/aar/*/; do
    name=$(basename "$aar")
    out="$B/classes"
    [ "$name" = monitor ] && out="$B/test-classes"   # Robolectric's androidx.test classes: tests only
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
      rm -rf "$B/res/$name" && cp -r "$aar/res" "$B/res/$name"
      # aapt 1 and API 29's framework know no android:lStar, nor <id> tags inside <resources>, nor unitless dimens.
      find "$B/res/$name" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
        -e 's/ android:lStar="[^"]*"//g' -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<dimen name="\([^"]*\)">\([0-9.]*\)<\/dimen>/<item type="dimen" format="float" name="\1">\2<\/item>/' {} +
      ress+=(-S "$B/res/$name")
    fi
  done
  extra=$(IFS=:; echo "${pkgs[*]}")
  aapt package -f -m --auto-add-overlay -J "$B/generated-sources/r" -M "$ROOT/src/main/AndroidManifest.xml" \
    -S "$ROOT/src/main/res" "${ress[@]}" --extra-packages "$extra" -I "$FRAMEWORK" -F "$B/resources.ap_"
  touch "$stamp"
fi
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_custom_package=com.nakedwines.nakedwinesusa
PROPS
