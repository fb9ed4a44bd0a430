#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unzips each AAR dependency's classes.jar onto
# the class path and runs aapt over the app's res/ and every AAR's res/, writing
# jp.quadavex.dlsite.R, each library's R, and target/dlsite.ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
GEN=$T/generated-sources/aapt
mkdir -p $T/aar $T/classes $T/aar-test-classes "$GEN"
res_args=() pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      case "$name" in
        monitor-*|espresso-*) unzip -q -o "$dir/classes.jar" -d $T/aar-test-classes -x 'META-INF/*' ;;
        *) unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*' ;;
      esac
    fi
  fi
  case "$name" in monitor-*|espresso-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" --extra-packages "$extra" \
  -F $T/dlsite.ap_
