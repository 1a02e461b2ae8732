#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved into target/aar, puts their classes on the class path and
# compiles the app's and the libraries' resources with aapt: target/resources.ap_ for Robolectric,
# and the libraries' R classes. com.hs.sosnow.R and androidx.fragment.R are the checked-in ones.
set -euo pipefail
target=$1 framework=$2
cd "$(dirname "$0")"
rm -rf "$target/aar-x" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/classes" "$target/generated-sources/r"
res=() packages=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt (v1) reads neither <id name="x"/> nor a format on an android: attribute.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' \
      -e 's|<attr (name="android:[^"]*") format="[^"]*"|<attr \1|g' {} +
    res+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.fragment ]; then packages+=("$pkg"); fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --custom-package "${packages[0]}" --extra-packages "$extra"
