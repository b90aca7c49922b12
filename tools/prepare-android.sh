#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes into target/classes, makes
# the R classes and resources.ap_ with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
T=target; U=$T/aar-unpacked; G=$T/gen
rm -rf "$U" "$G"; mkdir -p "$U" "$G" "$T/classes/com/android/tools"
res=(); pkgs=()
for f in "$T"/aars/*.aar; do
  d=$U/$(basename "$f" .aar); mkdir -p "$d"
  unzip -qo "$f" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ]; then
    # aapt 29 knows no API 30+ values and drawables (their layouts it takes), the short <id/> form,
    # nor android:lStar
    rm -rf $(ls -d "$d"/res/*-v[3-9][0-9]* 2>/dev/null | grep -v /layout-)
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name=\("[^"]*"\)/>#<item type="id" name=\1/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$G" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$G" -name '*.java')
cat > "$T/classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cc.zallarex.essensplan
CONF
