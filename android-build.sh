#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so each AAR that
# Maven copied to target/aar/<scope>/ is unpacked here, its classes put beside the app's own (main
# or test), and the resources of the app, Capacitor and the AARs linked by Debian's aapt into the
# resource APK that Robolectric loads, with R for the libraries' packages.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=node_modules/@capacitor/android/capacitor/src/main

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt of Debian knows <item type="id"> only, not the short <id> tag.
        sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values*/*.xml
        res_args+=(-S "$dir/res")
        packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done

rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -A "$target/assets" -I "$framework" -F "$target/solumea.apk" \
    -J "$target/generated-sources/r" --extra-packages "$packages"
# The app's own R.java is part of its sources; its ids are pinned by res/values/public.xml.
rm -f "$target/generated-sources/r/com/solrinix/solumea/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$target/solumea.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/assets
android_custom_package=com.solrinix.solumea
EOF
