#!/usr/bin/env bash
# Called by the pom in generate-sources: puts the unpacked AARs' classes on the class path, has
# aapt write R and the resources apk, aidl the AIDL interfaces' Java, gcc the pingutils library,
# and writes the config through which Robolectric finds the manifest, resources and assets.
# Arguments: the build directory and the JDK's home (for the JNI headers).
set -euo pipefail
target="$1"
java_home="$2"
root="$(pwd)"

mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r" "$target/generated-sources/aidl" \
    "$target/native" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for file in "$target"/aar-files/*.aar; do
    aar="$target/aars/$(basename "$file" .aar)"
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*'
    [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
    pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
done

aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" --auto-add-overlay -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

find src/main/aidl -name '*.aidl' -print0 | xargs -0 aidl --lang=java -I src/main/aidl \
    -o "$target/generated-sources/aidl"

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    src/main/c/pingutils.c -o "$target/native/libpingutils.so"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.alnovia.netadmin
EOF
