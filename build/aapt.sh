#!/usr/bin/env bash
# Compiles the app's resources with every unpacked AAR's: makes R (the app's and each library's),
# the resource apk Robolectric reads, and puts each AAR's classes on the class path.
set -euo pipefail
t=${1:-target}; gen=$t/generated-sources/r
mkdir -p "$gen" $t/classes $t/test-classes
res=(-S src/main/res); pkgs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then # Debian's aapt knows <item type="id">, not the shorter <id>
    unzip -qo "$a" -d "$d"
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} + 2>/dev/null || true
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes && rm -rf $t/classes/META-INF
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in $t/aar-test/*.aar; do # AARs of the tests alone: their classes only
  [ -f "$t/aar/${a##*/}" ] && continue
  unzip -p "$a" classes.jar > $t/test.jar && unzip -qo $t/test.jar -d $t/test-classes
done
rm -rf $t/test-classes/META-INF $t/test.jar
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$gen" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(readlink -f $t)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.selbenia.korean.english.translator
P
