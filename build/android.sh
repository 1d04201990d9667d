#!/usr/bin/env bash
# Android build steps Maven lacks: puts the unpacked AARs' classes on the class path, builds
# the resources with Debian's aapt (R for Capacitor and each AAR; the app keeps its own R.java)
# and gathers the assets that Robolectric serves, Capacitor's native-bridge.js among them.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/assets"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for file in "$out"/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
    if [ -d "$aar/res" ]; then
        # Debian's aapt refuses <id name="..."/>; the same item in the form it reads.
        find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$aar/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J "$out/generated-sources/r" -F "$out/res.ap_"
rm "$out/generated-sources/r/com/braviria/rental/R.java"
cp -r src/main/assets/. "$out/assets/"
cp "$cap/assets/native-bridge.js" "$out/assets/"
