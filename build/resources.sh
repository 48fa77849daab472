#!/usr/bin/env bash
# Run by Maven at generate-sources with its build folder (target): unpacks the AARs that
# copy-dependencies put in <build>/aar-files (their classes onto the class path of their scope),
# then has Debian's aapt make R and <build>/resources.ap_ from the app's and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-$PWD/target}
res=()
packages=()
for dir in "$out"/aar-files/*/; do
  scope=$(basename "$dir")
  classes=$out/classes
  [ "$scope" = test ] && classes=$out/test-classes
  mkdir -p "$classes"
  for aar in "$dir"*.aar; do
    [ -e "$aar" ] || continue
    unpacked=$out/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$unpacked" && mkdir -p "$unpacked"
    (cd "$unpacked" && jar xf "$aar")
    for jar in "$unpacked"/classes.jar "$unpacked"/libs/*.jar; do
      [ -e "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    if [ "$scope" != test ]; then
      [ -d "$unpacked/res" ] && res+=(-S "$unpacked/res")
      if [ -s "$unpacked/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done
done
mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" ${extra:+--extra-packages "$extra"} -F "$out/resources.ap_"
