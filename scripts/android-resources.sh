#!/usr/bin/env bash
# Turns the AARs that Maven copied into what javac, surefire and Robolectric need:
# their classes in target/classes (androidx.test's in target/test-classes), R.java for the app
# and for each library package, the resource package, and Robolectric's test_config.properties.
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar-unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    classes="$out/classes"
    case "$name" in androidx.test.*) classes="$out/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    # androidx.core's attrs collide with support-compat's, and nothing here needs its R.
    case "$name" in androidx.core.*|androidx.test.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    --auto-add-overlay --extra-packages "$extra" -I "$framework" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_resource_apk=$out/resources.ap_
android_custom_package=fmt.evikey
PROPS
mkdir -p "$out/assets"
