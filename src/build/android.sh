#!/bin/bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources).
#  1. Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes
#     go to target/classes (main) or target/test-classes (test), as Maven puts no AAR on a class path.
#  2. Runs Debian's aapt once over src/main/res and the AARs' res, making R.java for com.lorraren,
#     for every AAR package and for the library packages whose R the code uses, and the resource
#     table target/resources.ap_.
#  3. Runs aapt again over the same resources with the watch app's manifest (src/wear/), making the
#     watch app's resource table target/wear-resources.ap_ (the same resources and ids; no R).
#  4. Writes Robolectric's test_config.properties, so tests start the app with its own resources,
#     and wear_test_config.properties, the same for the watch app; the watch's tests and start
#     command read it through com.lorraren.wear.WearTestRunner.
set -euo pipefail
base="$1"
target="$2"
aars="$target/aar"
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$aars/unpacked"

res_args=()
packages="name.raltelio.common:name.raltelio.common.ui:name.raltelio.common.widgets:name.raltelio.common.spacetime:name.raltelio.common.compat9:name.raltelio.common.channel"

unpack() { # unpack <scope> <classes dir>
    local scope="$1" classes="$2" aar name dir pkg
    for aar in "$aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$aars/unpacked/$name"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        [ "$scope" = main ] || continue
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages="$packages:$pkg"
        # The androidx resources clash with the support library's: their packages get an R, their res stays out.
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ "$pkg" != androidx.* ]]; then
            res_args+=(-S "$dir/res")
        fi
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$packages"

aapt package -f --auto-add-overlay \
    -M "$base/src/wear/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -F "$target/wear-resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.lorraren
EOF
cat > "$config/wear_test_config.properties" <<EOF
android_resource_apk=$target/wear-resources.ap_
android_merged_manifest=$base/src/wear/AndroidManifest.xml
android_custom_package=com.lorraren
EOF
