#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (target/aars.txt, target/test-aars.txt) onto the class paths
# and makes R for the app and every library package with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aars $T/ids-res
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r $T/ids-res/values
res=() pkgs=()
unpack() { # aar, class folder
    local d=$T/aars/$(basename "$1" .aar)
    [ -d "$d" ] && return 1
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    return 0
}
for aar in $(tr ':' ' ' < $T/aars.txt); do
    unpack "$aar" $T/classes
    d=$T/aars/$(basename "$aar" .aar)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in $(tr ':' ' ' < $T/test-aars.txt); do unpack "$aar" $T/test-classes || true; done
# aapt 1 rejects a forward @id/x that a layout declares later as @+id/x: declare them all first.
{ echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' $T/aars/*/res 2>/dev/null | sed 's/.*id\///' | sort -u | sed 's/.*/<item type="id" name="&"\/>/'
  echo '</resources>'; } > $T/ids-res/values/ids.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^ru.brarovel.bestcook$' | paste -sd:)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $T/ids-res \
    --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    --min-sdk-version 21 --target-sdk-version 25 --custom-package ru.brarovel.bestcook \
    --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.apk
mkdir -p $T/test-classes/com/android/tools
echo "android_resource_apk=$PWD/$T/resources.apk" > $T/test-classes/com/android/tools/test_config.properties
