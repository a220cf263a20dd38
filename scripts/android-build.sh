#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for on this machine (run by exec-maven-plugin at
# generate-sources): unpack the AARs that maven-dependency-plugin copied, link the app's and the
# libraries' resources with Debian's aapt (R classes and the .ap_ Robolectric reads), compile
# src/main/aidl with Debian's aidl, and build the JNI stand-ins of stubs/ with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources
rm -rf "$T/aar-x" "$GEN/r" "$GEN/aidl" "$T/native"
mkdir -p "$T/aar-x" "$GEN/r" "$GEN/aidl" "$T/native" "$T/classes" "$T/test-classes" "$T/stubs/bin"

unpack() { # $1 = aar, $2 = where its classes go
    local d="$T/aar-x/$(basename "$1" .aar)" j
    unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    return 0
}

pkgs=() ; res=()
for aar in "$T"/aar/main/*.aar; do
    unpack "$aar" "$T/classes"
    d="$T/aar-x/$(basename "$aar" .aar)"
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    # aapt v1 reads resources made for aapt2 only after three textual fixes.
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e '
        s#<id name="([^"]*)"[^>]*/>#<item type="id" name="$1"/>#g;
        s#(<attr\b[^>]*?) format="[^"]*"([^>]*name="android:)#$1$2#g;
        s#(<attr\b[^>]*name="android:[^"]*"[^>]*?) format="[^"]*"#$1#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # androidx.cardview's R ships with the project (src/main/java/androidx/cardview/R.java).
    [ "$pkg" != androidx.cardview ] && pkgs+=("$pkg")
done
for aar in "$T"/aar/test/*.aar; do
    [ -f "$aar" ] && [ ! -f "$T/aar/main/$(basename "$aar")" ] && unpack "$aar" "$T/test-classes"
done
# Copied afresh by each build, so that no old version stays behind.
rm -rf "$T/aar"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$FW" -J "$GEN/r" -F "$T/milab.ap_" --extra-packages "$extra"

find src/main/aidl -name '*.aidl' -print0 |
    xargs -0 aidl --lang=java -Isrc/main/aidl -o"$GEN/aidl"

J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/native/*.c; do
    gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c"
done
