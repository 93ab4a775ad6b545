#!/usr/bin/env bash
# Makes the AAR dependencies usable by a plain Maven build (Maven puts no AAR on a class path).
# Called by maven-antrun-plugin (generate-sources) with the build folder and every AAR of the resolved dependency set:
#  1. classes.jar and libs/*.jar of each AAR -> target/classes (compile + test class paths)
#  2. res/ of each AAR (+ src/main/res) -> target/aar/res.apk via Debian's aapt2, linked against
#     Debian's framework-res.apk (API 29) plus a stub for android:attr/lStar (API 31, androidx.core >= 1.6)
#  3. R.java for every AAR package and the manifest's package -> compiled into target/classes
#  4. $B/test-classes/com/android/tools/test_config.properties -> Robolectric loads res.apk
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
B=$1; shift; T=$B/aar; C=$B/classes; M=src/main/AndroidManifest.xml
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt2 unzip >/dev/null && [ -f $FW ] || { echo "aar.sh: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
if [ -f $T/res.apk ] && [ -f $C/androidx/core/R.class ] && \
   [ -z "$(find pom.xml "$0" $M src/main/res -newer $T/res.apk 2>/dev/null)" ]; then exit 0; fi
rm -rf $T; mkdir -p $T/gen $T/lstar/values $C $B/test-classes/com/android/tools
pkgs=(); res=()
for aar in "$@"; do
  d=$T/x/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $C; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o "$d.zip"; res+=(-R "$d.zip")
  fi
done
if [ -d src/main/res ]; then aapt2 compile --dir src/main/res -o $T/main.zip; res+=(-R $T/main.zip); fi
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/values/public.xml
echo '<manifest package="android"/>' > $T/lstar.xml
aapt2 compile --dir $T/lstar -o $T/lstar.zip && aapt2 link -x --manifest $T/lstar.xml -o $T/lstar.apk $T/lstar.zip
aapt2 link -o $T/res.apk -I $FW -I $T/lstar.apk --manifest $M --auto-add-overlay --java $T/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${res[@]}"
javac -nowarn -d $C $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/$M" "$PWD/$T/res.apk" \
  > $B/test-classes/com/android/tools/test_config.properties
