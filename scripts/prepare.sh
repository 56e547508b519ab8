#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the androidx aars that Maven copied to target/aars,
# makes R and the resource package with Debian's aapt, builds the native stand-ins of stubs/native
# with gcc, and writes Robolectric's test config.
set -euo pipefail
java_home=$1
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/native" "$t/aar-x"
framework=/usr/share/android-framework-res/framework-res.apk

# Unpacks one aar; its classes go into the given folder, never over a class already there (the
# project's own androidx/versionedparcelable classes win).
unpack() {
  local aar=$1 into=$2 d
  d=$t/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
  fi
  [ -f "$d/classes.jar" ] && unzip -q -n "$d/classes.jar" -d "$into"
  for j in "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -n "$j" -d "$into"
  done
  return 0
}

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$t"/aars/main/*.aar; do
  unpack "$aar" "$t/classes"
  d=$t/aar-x/$(basename "$aar" .aar)
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  -A "$base/src/main/assets" -J "$t/generated-sources/r" --extra-packages "$extra" \
  -F "$t/resources.ap_"

for c in "$base"/stubs/native/*.c; do
  gcc -shared -fPIC -O2 -pthread -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$t/native/lib$(basename "$c" .c).so" "$c"
done

cfg=$t/test-config/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<CFG
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.zalvitia.fgv
CFG
