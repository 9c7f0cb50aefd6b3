#!/usr/bin/env bash
# Run in target/: unpacks each AAR into unpacked/<name>, its classes.jar into classes/ (the jar this
# module packages), and writes the AARs' manifest packages to aar-packages.txt for aapt.
set -euo pipefail
rm -rf unpacked && mkdir -p unpacked classes
: > aar-packages.txt
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "unpacked/$name"
    (cd "unpacked/$name" && jar xf "../../$aar")
    if [ -f "unpacked/$name/classes.jar" ]; then
        (cd classes && jar xf "../unpacked/$name/classes.jar")
    fi
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "unpacked/$name/AndroidManifest.xml" | head -n 1 >> aar-packages.txt
done
rm -rf classes/META-INF
