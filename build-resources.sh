#!/usr/bin/env bash
# Build step that Maven runs before compiling (exec-maven-plugin): Maven knows no AARs, so this
# unpacks each one that target/aars holds, puts its classes into target/classes, links its
# resources with the app's through Debian's aapt into target/resources.ap_ (read by Robolectric),
# and compiles the libraries' R classes. The app's own R.java is committed and is not replaced.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar gen
mkdir -p aar classes gen
res=()
packages=()
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not read <id name="x"/>
        find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
rm gen/com/dalvevel/myappstore/R.java
javac -nowarn -d classes $(find gen -name R.java)
