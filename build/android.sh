#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class path), then runs aapt once:
# R.java for the app, the reader and each library package, and the resource APK that Robolectric reads.
set -euo pipefail
framework_res=$1
target=$2
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # $1: folder of copied AARs, $2: where their classes go
    find "$1" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
        # the test scope repeats the main AARs: unpack only those of its own
        [ "$1" != "$target/aars/test" ] || [ ! -f "$target/aars/main/${aar#"$1"/}" ] || continue
        dir=$target/aars/unpacked/${aar#"$target"/aars/}
        dir=${dir%.aar}
        if [ ! -f "$dir/.done" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; }
            done
            touch "$dir/.done"
        fi
        echo "$dir"
    done
}

main_aars=$(unpack "$target/aars/main" "$target/classes")
unpack "$target/aars/test" "$target/test-classes" > /dev/null

args=(-S src/main/res)
packages=com.evrelio.nativeapp
for dir in $main_aars; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
[ -d src/main/assets ] && args+=(-A src/main/assets)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    "${args[@]}" -J "$target/generated-sources/r" -F "$target/resources.apk" --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.evrelio.pearson
PROPS
