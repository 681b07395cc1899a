#!/bin/bash
# Builds R.java and the resource package that Robolectric loads, from src/main/res and the
# res of every unpacked AAR, with Debian's aapt against the framework resources given as $1.
set -e
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/classes $out/generated-sources/r
args=(-S src/main/res)
pkgs=()
for a in $out/aars/*.aar; do
  n=$(basename "$a" .aar)
  [ -d $out/aar/$n ] || (mkdir -p $out/aar/$n && cd $out/aar/$n && unzip -qo "../../../$a")
  # this aapt reads ids only as <item type="id">
  [ -f $out/aar/$n/res/values/values.xml ] && sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' $out/aar/$n/res/values/values.xml
done
# material's time-picker layouts need ConstraintLayout, which the app does not use
rm -f $out/aar/material/res/layout*/material_{timepicker,clock,radial,textinput_timepicker}*.xml
for d in $out/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd $out/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*')
  for j in "$d"libs/*.jar; do [ -f "$j" ] && (cd $out/classes && unzip -qo "../../$j" -x 'META-INF/*'); done
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -I "$1" \
  -A src/main/assets -J $out/generated-sources/r -F $out/app.ap_ --extra-packages "$extra"
