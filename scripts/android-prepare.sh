#!/usr/bin/env bash
# Puts the AARs' classes on the class path and runs Debian's aapt to make R and the resource package.
# Usage: android-prepare.sh <target dir>
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar"

merge() { # merge <aar dir> <classes dir>
  local dir="$1" out="$2" jar
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$out"
  done
  rm -f "$out/META-INF/MANIFEST.MF"
}

res_args=()
packages=()
for scope in main test; do
  out="$target/classes"
  [ "$scope" = test ] && out="$target/test-classes"
  for aar in "$target/aar-files/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    merge "$dir" "$out"
    [ "$scope" = main ] || continue
    case "$name" in
      androidx.core.core-*|androidx.coordinatorlayout.*) ;;
      *) if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi ;;
    esac
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
packages+=(co.mellevel.lib.ad co.mellevel.lib.vip co.mellevel.lib.vpnsdk)
extra="$(IFS=:; echo "${packages[*]}")"

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"
