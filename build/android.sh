#!/usr/bin/env bash
# Android build steps Maven has no plugin for (Debian's aapt and aidl, see README):
# unpacks the classes of each aar into target/classes, turns src/main/aidl into Java and makes R
# and the resources apk (target/resources.ap_) from src/main/res and the aars' res.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-sources/aidl"

res_args=() packages=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' | while read -r f; do
    if grep -q '^\s*interface' "$f"; then aidl --lang=java -Isrc/main/aidl -Ibuild/aidl -o"$target/generated-sources/aidl" "$f"; fi
  done
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
