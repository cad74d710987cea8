#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, then makes R.java and the resource APK with
# Debian's aapt 1 (Android 10 framework), and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target FW=/usr/share/android-framework-res/framework-res.apk
if [ ! -d "$T/aar" ]; then
    mkdir -p "$T/aar" "$T/aar-classes" "$T/aar-ids/values"
    for a in "$T"/aars/*.aar; do
        d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$a")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$T/aar-classes" && jar xf "$j"); done
    done
    rm -rf "$T/aar-classes/META-INF"
    # aapt 1 reads neither <id name=""/>, format= on android: attrs, nor forward @id/ references.
    find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]+"#\1#g' -e 's#<attr format="[^"]+" (name="android:)#<attr \1#g' {} +
    { echo '<resources>'
      grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$T"/aar/*/res | sed 's#.*/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'
      echo '</resources>'; } > "$T/aar-ids/values/ids.xml"
fi
res=() pkgs=()
for d in "$T"/aar/*; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -f "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FW \
    -S src/main/res "${res[@]}" -S "$T/aar-ids" -A src/main/assets -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixrora.radio
P
