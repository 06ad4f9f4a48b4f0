#!/usr/bin/env bash
# Maven's resource step: AAR classes into target/classes, all resources into target/resources.apk, and the
# libraries' R classes (the app's R is the hand-written one).
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --omit=peer
CAP=node_modules/@capacitor/android/capacitor/src/main
X=target/aar-x
rm -rf $X target/generated-sources/r
mkdir -p $X target/generated-sources/r
res=() packages=()
for aar in target/aar/*.aar; do
  dir=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d target/classes
  done
  [ ! -d "$dir/res" ] || { aapt2 compile --dir "$dir/res" -o "$dir.zip"; res+=(-R "$dir.zip"); }
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt2 compile --dir $CAP/res -o $X/capacitor.zip
aapt2 compile --dir src/main/res -o $X/app.zip
# Android 14's resource table: androidx.core needs android:lStar, which Debian's framework-res lacks.
jar cfM0 target/android.apk -C target/android resources.arsc
aapt2 link -o target/resources.apk -I target/android.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${res[@]}" -R $X/capacitor.zip -R $X/app.zip -A $CAP/assets -A src/main/assets \
  --java target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
