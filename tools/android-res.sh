#!/bin/bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar:
# unpacks each AAR's classes into target/classes, compiles src/main/res with the AARs' resources
# using Debian's aapt (R classes into target/generated-sources/r, resources into target/resources.ap_),
# and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
manifest=$base/src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk
# packages whose R.java is in src/main/java
given_r="androidx.cardview com.draberel.android_tools com.vk.api.sdk com.vk.sdk.api"
# AARs whose resources androidx core 1.1.0 holds too (aapt rejects the twice-defined enum attributes)
skip_res="com.android.support.support-compat"

mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools"
res_dirs=()
packages=(com.draberel.antiradarbasemodule)
for aar in "$t"/aar/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  stamp=$t/classes/.aar-$name
  if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dir/classes"
    done
    rm -rf "$dir/classes/META-INF"
    [ -d "$dir/classes" ] && cp -a "$dir/classes/." "$t/classes/"
    touch "$stamp"
  fi
  [ -d "$dir/res" ] && [[ " $skip_res " != *" ${name%-*} "* ]] && res_dirs+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -s "$dir/R.txt" ] && [[ " $given_r " != *" $package "* ]] && [[ " ${packages[*]} " != *" $package "* ]]; then
    packages+=("$package")
  fi
done

# AARs only the tests use: classes into target/test-classes
for aar in "$t"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  stamp=$t/test-classes/.aar-$name
  if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
    mkdir -p "$t/aar-x/$name"
    unzip -qo "$aar" classes.jar -d "$t/aar-x/$name"
    unzip -qo "$t/aar-x/$name/classes.jar" -d "$t/aar-x/$name/classes"
    rm -rf "$t/aar-x/$name/classes/META-INF"
    cp -a "$t/aar-x/$name/classes/." "$t/test-classes/"
    touch "$stamp"
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$manifest" -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# free/Manifest.java in src/main/java is the only Manifest class
rm -f "$t/generated-sources/r/com/draberel/antiradar/free/Manifest.java"

{
  echo "android_resource_apk=$t/resources.ap_"
  echo "android_merged_manifest=$manifest"
  echo "android_custom_package=com.draberel.antiradar.free"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$base/src/main/assets"; fi
} > "$t/test-classes/com/android/tools/test_config.properties"
