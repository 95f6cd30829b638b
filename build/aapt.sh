#!/bin/bash
# Run by the Maven build (generate-sources) with target/ as its argument. Unpacks every AAR that
# maven-dependency-plugin copied to target/aars and puts its classes on the class path (target/classes),
# packages src/main/res, src/main/assets and the manifest with each AAR's res folder through
# Debian's aapt (R.java for the app and for each library, the resource APK), and writes
# Robolectric's test_config.properties.
set -e
target=$(realpath "$1")
base=$(realpath "$(dirname "$0")/..")
gen=$target/generated-sources/r
config=$target/test-classes/com/android/tools
mkdir -p "$target/classes" "$gen" "$config"
res=()
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}/
    mkdir -p "$aar"
    (cd "$aar" && jar xf "$file")
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
    done
    if [ -d "$aar/res" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=club.qualatra.callcontrolfree
PROPS
