#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied to target/, puts their classes on the
# class path, and has Debian's aapt make R and the resource package that Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/aar-res"

unpack() {  # unpack <aar> <classes dir>
    local aar=$1 out=$2 name tmp
    name=$(basename "$aar" .aar)
    tmp="$target/aar-res/$name"
    rm -rf "$tmp" && mkdir -p "$tmp"
    unzip -qo "$aar" -d "$tmp"
    [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$out"
    for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
    return 0
}

res_args=() packages=()
for aar in "$target"/aars/*.aar; do
    unpack "$aar" "$target/classes"
    dir="$target/aar-res/$(basename "$aar" .aar)"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx's resources repeat the support library's; the app and its libraries use the latter
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ $package != androidx.* ]]; then
        res_args+=(-S "$dir/res")
        packages+=("$package")
    fi
done
for aar in "$target"/test-aars/*.aar; do
    [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-aar-classes"
done

extra=$(IFS=:; echo "${packages[*]}:cn.bravalin.collapsecalendar")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cn.bravalin.insaits2
PROPS
