#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): unpacks each AAR that maven-dependency-plugin copied
# to target/aars, puts its classes on the class path (target/classes; androidx.test's in
# target/aar-test-classes, on the test class path), and has Debian's aapt make com.mellator.safeture.R,
# the AARs' R classes and the binary resources (target/resources.ap_) that Robolectric reads through
# test_config.properties.
set -euo pipefail
cd "$1"
gen=target/generated-sources/r
rm -rf "$gen" target/aar-unpacked target/aar-test-classes
mkdir -p "$gen" target/classes target/aar-test-classes target/test-classes/com/android/tools
res=()
pkgs=()
for aar in $(find target/aars -name '*.aar' | sort); do
    dir=target/aar-unpacked/${aar#target/aars/}
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in
        */androidx/test/*) dest=target/aar-test-classes ;;
        *) dest=target/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    # androidx resources clash with the support library's: only the support and Play services AARs go to aapt.
    case "$aar" in
        */androidx/*) continue ;;
    esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --custom-package com.mellator.safeture \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.mellator.safeture
EOF
