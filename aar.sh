#!/usr/bin/env bash
# Run by the build (antrun, generate-sources) after copy-dependencies put the AARs in target/aar:
# unpacks each AAR, puts the classes of its classes.jar in target/classes (those of androidx.test's,
# test libraries, in target/aar-test), and compiles the app's res with every AAR's res by Debian's aapt, which writes
# the R classes of the app and of the libraries.
set -e
cd target
rm -rf aar-x aar-test generated-sources/r
mkdir -p aar-x aar-test classes generated-sources/r
res=(-S ../src/main/res)
packages=()
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "aar-x/$name"
    if [ -f "aar-x/$name/classes.jar" ]; then
        case "$name" in
            androidx.test.*) unzip -q -o "aar-x/$name/classes.jar" -d aar-test ;;
            *) unzip -q -o "aar-x/$name/classes.jar" -d classes ;;
        esac
    fi
    [ -d "aar-x/$name/res" ] && res+=(-S "aar-x/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-x/$name/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$extra" -F resources.ap_
