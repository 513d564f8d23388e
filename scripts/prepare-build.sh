#!/usr/bin/env bash
# Prepares what Maven compiles: unpacks the AARs onto the class path, makes R and the
# resource apk with Debian's aapt, and copies src/main/java less the files on not-built.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools

# 1. AARs: unpack each once, put its classes on the class path, rewrite res that aapt v1 rejects
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../../../$f")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd $T/classes && jar xf "../../$j")
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
      -e 's#"@id/#"@+id/#g'
    find "$d/res" -path '*values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#(<attr name="android:[A-Za-z]+") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:[A-Za-z]+")#<attr \1#g'
  fi
  touch "$d/.done"
done
rm -rf $T/classes/META-INF/*.kotlin_module 2>/dev/null || true

# 2. R classes and the resource apk
res=(-S src/main/res); pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/generated-sources/aapt; mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  "${res[@]}" "${assets[@]}" -I $FRAMEWORK --custom-package com.plato.android \
  --extra-packages "$extra" -J $T/generated-sources/aapt -F $T/resources.ap_

# 3. sources: src/main/java and stubs/ less the not-yet-built list
mkdir -p $T/generated-sources/app
grep -v '^\s*\(#\|$\)' not-built.txt | awk '{print $1}' > $T/not-built.paths
rsync -a --delete --delete-excluded --exclude-from=<(sed -n 's#^src/main/java/#/#p' $T/not-built.paths) \
  src/main/java/ $T/generated-sources/app/
rsync -a --exclude-from=<(sed -n 's#^stubs/#/#p' $T/not-built.paths) --exclude='*.c' --exclude='*.md' \
  stubs/ $T/generated-sources/app/

# 4. Robolectric's binary resources
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.plato.android
PROPS

# 5. native libraries: the app's JNI code (stubs/native/*.c) built with this machine's gcc into
#    target/native/lib<name>.so, only when the .c is newer; tests find them via java.library.path
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p $T/native
for c in stubs/native/*.c; do
  so=$T/native/lib$(basename "$c" .c).so
  if [ "$c" -nt "$so" ]; then
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$so" "$c"
  fi
done
