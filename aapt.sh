#!/usr/bin/env bash
# Unpacks the AARs that Maven copied out, puts their classes on the class paths and makes
# the R classes and the resource apk with Debian's aapt.
# Usage: aapt.sh <aar dir> <R source dir> <target dir> <framework-res.apk>
set -euo pipefail
aars=$1 gen=$2 target=$3 framework=$4
base=$(cd "$(dirname "$0")" && pwd)
res=() packages=com.meltetec.mcapp
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && { unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? = 11 ]; }
    done
    if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
done
mkdir -p "$gen" "$base/src/main/assets"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -A "$base/src/main/assets" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$packages" -I "$framework" -F "$target/resources.ap_"
