#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (and target/test-aars), puts their classes
# on the class paths, links the app's and the AARs' resources with Debian's aapt into R and the
# resource APK, and writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=$top/target
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res_args=()
packages=()
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  main=no
  case "$aar" in "$t"/aars/*) main=yes ;; esac
  d=$t/aar-x/$name
  if [ "$main" = no ] && [ -e "$t/aars/$name.aar" ]; then continue; fi
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  if [ -f "$d/classes.jar" ]; then
    if [ "$main" = yes ]; then dest=$t/classes; else dest=$t/test-classes; fi
    (cd "$dest" && jar xf "$d/classes.jar" && rm -rf META-INF)
  fi
  if [ "$main" = yes ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt takes <item type="id" name="x"/>, not <id name="x"/>.
    find "$d/res" -name '*.xml' -path '*values*' -exec \
      sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
mkdir -p "$t/assets"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=app.mdm.kiosk
PROPS
