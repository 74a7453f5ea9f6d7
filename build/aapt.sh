#!/usr/bin/env bash
# Builds the app's manifest, res/ and assets/ with every library's resources into the resource
# package that Robolectric reads ($1/resources.ap_), and writes R for the app and each library.
set -euo pipefail
target="$1"; framework="$2"
args=(-S src/main/res)
packages=()
for dir in "$target"/aar/main/unpacked/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
mkdir -p "$target/generated-sources/aapt"
aapt package -f -M src/main/AndroidManifest.xml -I "$framework" "${args[@]}" -A src/main/assets \
  --auto-add-overlay -m -J "$target/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
