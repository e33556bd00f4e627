#!/bin/bash
# Étape de build (appelée par pom.xml) : déballe les AAR dans target/classes, puis aapt
# fait les classes R et l'apk de ressources que Robolectric charge.
set -e
cap=$1
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
res=() pkgs=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
    # aapt 1 ne connaît ni android:lStar (API 31) ni <id name=.../> d'aapt2.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs=$pkgs:$p
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$cap/res" "${res[@]}" \
  -A "$cap/assets" --extra-packages "$pkgs" -J "$t/generated-sources/aapt" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=fr.mivaza.rtkmanager
P
