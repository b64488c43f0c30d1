#!/bin/bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR to target/aar/{main,test}/.
#  1. AAR classes -> target/classes (main) / target/test-classes (test): kotlinc, javac and surefire see them there.
#  2. fonts: the 13 fonts the code names, copied from Debian's DejaVu under those names (target/res-fonts).
#  3. aapt: R.java for com.dordenia.pulse and for every library package that has resources,
#     and the binary resource APK that Robolectric loads (named in test_config.properties).
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "needs Debian packages aapt and android-framework-res" >&2; exit 1; }
unz() { unzip -qo "$@" 2>/dev/null || [ $? -eq 11 ]; }        # 11 = some listed names are absent: fine

res=() pkgs=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  mkdir -p "$dest"
  for aar in "$T"/aar/$scope/*.aar; do
    d=${aar%.aar}; rm -rf "$d"
    unz "$aar" -d "$d" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unz "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'; fi
    done
    if [ "$scope" = main ] && [ -s "$d/R.txt" ]; then      # library with resources: needs its own R class
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        # aapt (v1) lacks aapt2's <id name="x"/>; Debian's framework-res (API 29) lacks android:lStar (API 31):
        # a local attr "android_lStar" keeps the R field name ColorStateListItem_android_lStar.
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
          -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' \
          -e 's|<attr name="android:lStar"[[:space:]]*/>|<attr name="android_lStar" format="float"/>|g' {} +
      fi
    fi
  done
done

# The app's own fonts are not in the tree: each name gets a copy of a DejaVu face (fonts-dejavu-core/-extra).
DJ=/usr/share/fonts/truetype/dejavu
mkdir -p "$T/res-fonts/font"
while read -r name face; do
  [ -f "$DJ/$face" ] || { echo "needs $DJ/$face (Debian packages fonts-dejavu-core, fonts-dejavu-extra)" >&2; exit 1; }
  cp "$DJ/$face" "$T/res-fonts/font/$name.ttf"
done <<'FONTS'
chakra_petch_regular DejaVuSans.ttf
chakra_petch_medium DejaVuSans.ttf
chakra_petch_semibold DejaVuSans-Bold.ttf
chakra_petch_bold DejaVuSans-Bold.ttf
inter_variable DejaVuSans.ttf
orbitron_variable DejaVuSansCondensed-Bold.ttf
saira_variable DejaVuSansCondensed.ttf
share_tech_mono DejaVuSansMono.ttf
michroma DejaVuSans-ExtraLight.ttf
barlow_condensed_medium DejaVuSansCondensed.ttf
barlow_condensed_semibold DejaVuSansCondensed-Bold.ttf
barlow_condensed_bold DejaVuSansCondensed-Bold.ttf
FONTS

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$T/res-fonts" "${res[@]}" -I "$FW" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/pulse.ap_"
echo "android.sh: $(find "$T/generated-sources/r" -name R.java | wc -l) R classes; resource apk $T/pulse.ap_"
