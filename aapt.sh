#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied into target/aar and
# target/test-aar, puts their classes on the class path, builds the resource table and the R
# classes with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
shopt -s nullglob
t=$PWD/target
res=()
packages=()
for aar in "$t"/aar/*.aar "$t"/test-aar/*.aar; do
    dir=$t/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=$t/classes
    [[ $aar == "$t"/test-aar/* ]] && classes=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ "$classes" = "$t/classes" ] && [ -d "$dir/res" ]; then
        # aapt v1 knows no <id name="x"/> tag
        sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values*/*.xml
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
gen=$t/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$t/resources.ap_"
# The R classes checked in under src/main/java stand in place of the generated ones
(cd src/main/java && find . -name R.java) | (cd "$gen" && xargs rm -f)
mkdir -p "$t/test-classes/com/android/tools"
cat >"$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.cyvera.skyviewer
EOF
