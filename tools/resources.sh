#!/bin/bash
# Unpacks the AARs that Maven fetched, puts their classes on the class path and links
# the app's and the libraries' resources with Debian's aapt (R.java of the app stays committed).
set -e
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" && mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/aapt"
res=()
packages=()
for f in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
    if [ -d "$dir/res" ]; then
        # aapt predates the <id> tag and forward @id references that newer libraries write
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        # android:lStar (API 31) is unknown to this framework: Core reads its own lStar in its place
        find "$dir/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
        find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        # the only layout that needs ConstraintLayout 2 (Material's time picker, unused here)
        rm -f "$dir"/res/layout*/material_timepicker_dialog.xml
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets -I "$framework" \
    -J "$target/generated-sources/aapt" --extra-packages "$extra" -F "$target/carcast.ap_"
rm -f "$target/generated-sources/aapt/com/beltano/carcast/R.java"
find "$target/generated-sources/aapt" -name R.java -exec sed -i \
    's/^\( *public static int ColorStateListItem\)_lStar = \([0-9]*\);/&\n\1_android_lStar = \2;/' {} +
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/carcast.ap_
android_custom_package=com.beltano.carcast
END
