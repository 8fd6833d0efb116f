#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with theirs through
# Debian's aapt, making R and the resource package Robolectric loads. Args: build dir, framework-res.apk.
set -euo pipefail
out=$1 framework=$2
cd "$out/.."
res=() pkgs=()
for scope in main test; do
  dst=$out/classes; [ $scope = test ] && dst=$out/test-classes
  mkdir -p "$dst" "$out/aars"
  for aar in "$out"/aar-$scope/*.aar; do
    [ $scope = test ] && [ -f "$out/aar-main/$(basename "$aar")" ] && continue
    d=$out/aars/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      unzip -q -o "$aar" -d "$d"
      # aapt v1 reads neither <id name=".."/> in values nor the API 31 attribute android:lStar.
      [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' | xargs -r sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d'
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dst"; done
    if [ $scope = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
