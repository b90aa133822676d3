#!/usr/bin/env bash
# Unpacks the AARs Maven copied to <target>/aar: their classes go to <target>/classes, their res/ folders
# and packages are handed to one aapt call that makes R for the app, for org.cydelin.share and for each AAR,
# and the binary resources (<target>/resources.ap_) that Robolectric loads; the app's and the AARs' assets are
# merged into <target>/merged-assets.
set -euo pipefail
T="$1"; FW="$2"; BASE="$(cd "$(dirname "$0")/.." && pwd)"
X="$T/aar-x"; A="$T/merged-assets"; rm -rf "$X" "$A" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/generated-sources/r"; cp -r "$BASE/src/main/assets" "$A"
pkgs="org.cydelin.share"; res=()
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar); d="$X/$n"; mkdir -p "$d"
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -n "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$A/"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -J "$T/generated-sources/r" \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res[@]}" \
  -A "$A" -I "$FW" -F "$T/resources.ap_"
