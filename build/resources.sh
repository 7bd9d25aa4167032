#!/usr/bin/env bash
# Runs in generate-sources: unpacks the androidx AARs onto the class paths and has Debian's aapt
# make the R classes and one resources apk per build (builds/<name>/res overlays the default values).
# Argument: the build whose apk is also target/app.ap_ (a, b or single).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
chosen=${1:-a}
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 aar folder, $2 classes folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$1/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
        for jar in "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
    done
    rm -rf "$2/META-INF"
}
unpack $target/aars/main $target/classes
unpack $target/aars/test $target/test-classes

aar_res=()
for name in core fragment; do
    aar_res+=(-S "$(ls -d $target/aars/main/$name-[0-9]*/res)")
done

for build in a b single; do
    overlay=()
    [ -d builds/$build/res ] && overlay=(-S builds/$build/res)
    r_out=()
    [ $build = a ] && r_out=(-m -J $target/generated-sources/r)
    mkdir -p $target/generated-sources/r
    aapt package -f "${r_out[@]}" --auto-add-overlay -M src/main/AndroidManifest.xml \
        "${overlay[@]}" -S src/main/res "${aar_res[@]}" -A src/main/assets \
        -I $framework --custom-package com.almera.foodapp \
        --extra-packages androidx.core:androidx.fragment -F $target/app-$build.ap_
    config=$target/test-config/$build/com/android/tools
    mkdir -p $config
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
        "$PWD/src/main/AndroidManifest.xml" "$PWD/$target/app-$build.ap_" > $config/test_config.properties
done
cp $target/app-$chosen.ap_ $target/app.ap_
