#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Unpacks the AARs that copy-dependencies put in
# target/aar/{main,test}: their classes.jar and libs/*.jar go into target/classes (test-only ones
# into target/test-classes). Debian's aapt then builds the resource table target/resources.ap_
# and R for each library package into target/generated-sources/r. The packages whose R is
# hand-written (src/main/java/**/R.java) get no R: their ids are pinned by a generated public.xml.
# After changing a library version: mvn clean.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target X=target/aar-x G=target/res-pinned
FW=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: main|test, $2: where the classes go
  local a d j
  mkdir -p "$2"
  for a in "$T/aar/$1"/*.aar; do
    [ -e "$a" ] || continue
    d=$X/$1/$(basename "$a" .aar)
    if [ -d "$d" ]; then continue; fi
    mkdir -p "$d" && unzip -q -o "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
    # aapt1 wants <item type="id" name="x"/>, and framework-res (API 29) has no android:lStar
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"/d' {} +
    fi
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
hand=$(find src/main/java -name R.java -exec sed -n 's/^package \(.*\);/\1/p' {} + | sort -u)

# public.xml pins every id of the hand-written R classes (R field Theme_Zaldaro = style Theme.Zaldaro);
# an id, or a string that no resource defines, is declared here too, so that it exists to be pinned.
pins=$(find src/main/java -name R.java -exec cat {} + | awk '
  /class [A-Za-z]+ *\{/ { for (i = 1; i < NF; i++) if ($i == "class") t = $(i + 1) }
  /int [A-Za-z0-9_]+ *= *0x/ { n = $0; sub(/.*int +/, "", n); v = n; sub(/ *=.*/, "", n); sub(/.*= */, "", v); sub(/;.*/, "", v); print t, n, v }')
mkdir -p "$G/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  while read -r t n v; do
    if [ -z "$t" ]; then continue; fi
    if [ "$t" = style ]; then n=${n//_/.}; fi
    echo "  <public type=\"$t\" name=\"$n\" id=\"$v\"/>"
    if [ "$t" = id ]; then echo "  <item type=\"id\" name=\"$n\"/>"; fi
    if [ "$t" = string ] && ! grep -rqs "<string name=\"$n\"" src/main/res "$X"/main/*/res; then
      echo "  <string name=\"$n\">$n</string>"
    fi
  done <<< "$pins"
  echo '</resources>'
} > "$G/values/public.xml"

# R for the libraries with resources (R.txt not empty), except the hand-written packages
pkgs=()
res=(-S src/main/res)
for d in "$X"/main/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(pkg_of "$d/AndroidManifest.xml")"); fi
done
mapfile -t pkgs < <(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vxF -f <(echo "$hand"))
res+=(-S "$G")

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FW" \
  "${res[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --custom-package "${pkgs[0]}" ${extra:+--extra-packages "$extra"}

# Robolectric reads the app's manifest, resources and package from here
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(pkg_of src/main/AndroidManifest.xml)
PROPS
