#!/usr/bin/env bash
# Puts the support library's AARs into the build (Maven puts no AAR on a class path) and makes R
# and the resource APK with Debian's aapt. Called by Maven in generate-sources.
set -euo pipefail
t=target
rm -rf "$t/aars/unpacked"
res_args=() pkgs=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  out="$t/aars/unpacked/$name"
  mkdir -p "$out"
  unzip -q -o "$aar" -d "$out"
  case "$aar" in
    */test/*) dest="$t/test-classes" ;;
    *) dest="$t/classes"; [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ] && res_args+=(-S "$out/res") ;;
  esac
  mkdir -p "$dest"
  [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$dest"
  rm -rf "$dest/META-INF"
  [[ $aar == */main/* ]] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
