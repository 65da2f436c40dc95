#!/bin/bash
# What Maven cannot do itself, run from pom.xml: unpacks the AARs, links the app's resources with those of the
# unpacked AARs (Debian's aapt), and builds the native library v1x (gcc, Lua 5.1).
# Usage: android-build.sh TARGET_DIR FRAMEWORK_RES_APK JAVA_HOME
set -e
target=$1
framework=$2
java_home=$3

mkdir -p "$target/aar"
# Each AAR's classes join the app's (test AARs the tests'); its res is linked below.
for kind in main test; do
    classes="$target/classes"
    [ $kind = test ] && classes="$target/test-classes"
    mkdir -p "$classes"
    for aar in "$target"/aar-files/$kind/*.aar; do
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
        [ $kind = test ] && rm -rf "$dir"
    done
done

res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*/; do
    [ -d "$aar/res" ] || continue
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done

mkdir -p "$target/generated-sources/r" "$target/android" "$target/native" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/android/resources.ap_"
# The committed R.java holds this package's ids (pinned by res/values/public.xml).
rm "$target/generated-sources/r/com/prinovik/v1x/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/android/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.prinovik.v1x
PROPS

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" -I/usr/include/lua5.1 \
    -o "$target/native/libv1x.so" src/main/c/v1x.c -llua5.1
