#!/usr/bin/env bash
# Called by pom.xml. Maven puts no AAR on a class path: each AAR that copy-dependencies left in
# target/aar-files is unpacked, its classes go to target/classes (so compilers and tests see them)
# and its res/ to Debian's aapt, which makes R.java for the app and every AAR package (one set of
# ids) and the resource APK that Robolectric's binary resource mode loads.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
mkdir -p target/classes target/aar
for f in target/aar-files/*.aar; do
  d=target/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d" && unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -d target/classes
    done
    # aapt (v1) reads neither aapt2's <id> tag, nor an attr listed twice in one styleable, nor a
    # format given to an android: attr, nor an @id/ that a layout names before declaring it
    python3 - "$d" <<'PY'
import glob, re, sys
for f in glob.glob(sys.argv[1] + "/res/values*/*.xml") + glob.glob(sys.argv[1] + "/res/layout*/*.xml"):
    s = open(f, encoding="utf-8").read()
    t = re.sub(r"<id name=", '<item type="id" name=', s).replace('"@id/', '"@+id/')
    def dedupe(m):
        seen = set()
        def one(a):
            key = re.search(r'name="([^"]+)"', a.group(0)).group(1)
            if key in seen:
                return ""
            seen.add(key)
            return a.group(0)
        return re.sub(r"<attr [^>]*?(/>|>.*?</attr>)", one, m.group(0), flags=re.S)
    t = re.sub(r'(<attr) format="[^"]*" (name="android:)', r"\1 \2", t)
    t = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, t, flags=re.S)
    if t != s:
        open(f, "w", encoding="utf-8").write(t)
PY
  fi
done
res=(-S src/main/res)
pkgs=ru.zalmevia.mobile.patient:ru.zalmevia.mobile.webrtc
for d in target/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools src/main/assets
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$pkgs" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/target/resources.ap_
android_custom_package=ru.zalmevia.mobile.foodfessional
PROPS
