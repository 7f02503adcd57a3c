#!/bin/bash
# Puts the AARs that Maven copied into target/aar on the class path and makes R and the resources
# apk with aapt, then writes the test_config.properties that Robolectric reads.
# Arguments: classes folder, test classes folder, framework-res.apk.
set -e
classes=$1; tests=$2; framework=$3; aar=target/aar
mkdir -p "$classes" "$tests/com/android/tools" target/generated-sources/r
res="-S src/main/res"; pkgs=""
for f in $aar/*.aar; do
  d=${f%.aar}
  unzip -qqo "$f" -x res/ -d "$d"
  case $(basename "$d") in androidx.test*) out=$tests;; *) out=$classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -x 'META-INF/*' -d "$out"; fi
  done
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" $res \
  --extra-packages "${pkgs#:}" -J target/generated-sources/r -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.elsano.atxremoteviewer\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > "$tests/com/android/tools/test_config.properties"
