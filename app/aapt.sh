#!/usr/bin/env bash
# Run in app/: makes R.java (for the app and each AAR's package) and the resource APK that Robolectric
# reads, from src/main/res, src/main/assets and the AARs' res that ../aar-classes unpacked. Also unpacks the classes of
# the test AARs (androidx.test) for surefire's class path.
set -euo pipefail
aars=../aar-classes/target/unpacked
out=target/generated-sources/r
mkdir -p "$out" target/test-aar-classes
res=(-S ../src/main/res)
for dir in "$aars"/*/res; do
    [ -d "$dir" ] && res+=(-S "$dir")
done
packages=$(grep -v '^$' ../aar-classes/target/aar-packages.txt | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M ../src/main/AndroidManifest.xml "${res[@]}" -A ../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out" -F target/resources.ap_ --extra-packages "$packages"
for aar in target/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    tmp=$(mktemp -d); (cd "$tmp" && jar xf "$OLDPWD/$aar" classes.jar); (cd target/test-aar-classes && jar xf "$tmp/classes.jar"); rm -rf "$tmp"
done
