#!/usr/bin/env bash
# Run by Maven (antrun) before compiling: puts the classes of every AAR that copy-dependencies left
# in target/aars into target/classes, then makes R with Debian's aapt from src/main/res and the
# AARs' resources. $1 is the framework-res.apk that aapt links against.
set -e
cd target
rm -rf aar-x gen
mkdir -p aar-x gen classes
res=()
pkgs=()
for a in aars/*.aar; do
  d="aar-x/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I "$1" -F resources.ap_ -A ../src/main/assets
