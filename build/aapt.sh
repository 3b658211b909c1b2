#!/bin/bash
# Build step run by Maven in generate-sources: unpacks the library AARs that Maven copied to
# target/aars, puts their classes on the class path, and makes R.java and the resource table
# (target/resources.ap_) with Debian's aapt 10.
# Usage: build/aapt.sh <framework-res.apk>
set -euo pipefail
FRAMEWORK=$1
T=target
U=$T/aar-unpacked
rm -rf "$U" "$T/generated-sources/aapt"
mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"

res_args=()
packages=()
for kind in main test; do
  for aar in "$T"/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$U/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$T/classes
    [ $kind = test ] && out=$T/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ $kind = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
      # aapt 10 knows resources up to API 29 and the older spellings only.
      find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v([3-9][0-9])' -exec rm -rf {} +
      find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
        s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g;
        s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
      ' {} +
      find "$d/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
      res_args+=(-S "$d/res")
      packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
