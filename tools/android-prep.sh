#!/usr/bin/env bash
# Android build step for Maven (run by maven-antrun-plugin in generate-sources).
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aar-files/{main,test}
#     - main AARs: classes.jar (+ libs/*.jar) into target/classes; res/ + manifest kept in target/aars/<name>
#     - test-only AARs (in test/ but not in main/): classes.jar (+ libs/*.jar) into target/test-classes
#  2. runs Debian's aapt (v1) against the API-29 framework-res.apk:
#     - target/resources.ap_                  compiled resources + binary manifest (Robolectric loads it)
#     - target/generated-sources/r/**/R.java  app package + every AAR package that has resources
#  3. copies src/main/java less the files listed in tools/not-compiling.txt to target/main-src, which the
#     compilers read (the list holds the first commit's files that do not compile yet)
# Usage: android-prep.sh <basedir> <build-dir>
set -euo pipefail
base=$1
out=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$framework" ]; then
  echo "android-prep: needs Debian packages: apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi

unpack() { # <aar> <dir> <classes-dest>: AAR -> <dir>, its jars -> <classes-dest>
  mkdir -p "$2" "$3"
  unzip -qo "$1" -d "$2"
  if [ -f "$2/classes.jar" ]; then unzip -qo "$2/classes.jar" -d "$3"; fi
  if [ -d "$2/libs" ]; then for j in "$2"/libs/*.jar; do [ -f "$j" ] || continue; unzip -qo "$j" -d "$3"; done; fi
}

src=$out/main-src
rm -rf "$src" && mkdir -p "$src" && cp -r "$base/src/main/java/." "$src/"
sed -E '/^[[:space:]]*(#|$)/d' "$base/tools/not-compiling.txt" | while read -r f; do rm -f "$src/$f"; done

rm -rf "$out/aars" "$out/aars-test"
res_args=(-S "$base/src/main/res")
extra=(cn.zentetra.av cn.zhuzhumeiju.android)
for aar in "$out"/aar-files/main/*.aar; do
  [ -f "$aar" ] || continue
  d=$out/aars/$(basename "$aar" .aar)
  unpack "$aar" "$d" "$out/classes"
  if [ -d "$d/res" ]; then
    # AAPT2-era AAR values that aapt v1 rejects: <id name=".."/> (-> <item type="id">) and a format=
    # on an android: attribute re-declared inside <declare-styleable> ("has already been defined")
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$p" ]; then extra+=("$p"); fi
  fi
done
for aar in "$out"/aar-files/test/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$out/aar-files/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$out/aars-test/$(basename "$aar" .aar)" "$out/test-classes"
done

# aapt v1 rejects forward references (@id/x used above the @+id/x that creates it), which AAPT2 and
# therefore AAR and app layouts allow: declare every referenced id up front in a lowest-priority res dir
ids=$out/aapt-ids/values
rm -rf "$out/aapt-ids" && mkdir -p "$ids"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for ((i = 1; i < ${#res_args[@]}; i += 2)); do
    grep -rhoE '@\+?id/[A-Za-z0-9_.]+' --include='*.xml' "${res_args[i]}" || true
  done | sed -E 's#@\+?id/##' | sort -u | sed -E 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$ids/aapt-ids.xml"
res_args+=(-S "$out/aapt-ids")

gen=$out/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
asset_args=()
if [ -d "$base/src/main/assets" ]; then asset_args=(-A "$base/src/main/assets"); fi
extra_joined=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$gen" \
  ${extra_joined:+--extra-packages "$extra_joined"} \
  -F "$out/resources.ap_"
