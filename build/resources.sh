#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that dependency:copy-dependencies left in
# target/aar onto the class path, then builds the resource apk and the libraries' R classes with
# Debian's aapt, and fails when aapt's ids disagree with the committed R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

# unpack AAR CLASSES_DIR: its classes.jar and libs/*.jar go into CLASSES_DIR; d is left naming the
# unpacked folder, which the loop below reads.
unpack() {
  d="$t/aar-x/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}

for a in "$t"/aar/test/*.aar; do unpack "$a" "$t/test-classes"; done

res=() pkgs=()
for a in "$t"/aar/main/*.aar; do
  unpack "$a" "$t/classes"
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  # Three constructs that aapt 1 cannot read, rewritten in the unpacked copy.
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" \
  --output-text-symbols "$t" -F "$t/resources.ap_"

# The app's own R is the committed one; the generated one is set aside.
mv "$t/generated-sources/r/com/nordadex/app/R.java" "$t/R.java.generated"
awk '/ class /{t=$5} / int /{sub(/;/, ""); print "int", t, $4, $6}' \
  src/main/java/com/nordadex/app/R.java > "$t/R.committed"
awk 'NR == FNR {want[$2 " " $3] = $4; next}
     ($2 " " $3) in want && want[$2 " " $3] != $4 {print "R.java has", $2, $3, want[$2 " " $3], "but aapt gave", $4; bad = 1}
     END {exit bad}' "$t/R.committed" "$t/R.txt"
