#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources); see pom.xml.
# Does the part of an Android Gradle build that Maven cannot, with Debian's aapt:
#  1. explodes every .aar that maven-dependency-plugin copied to target/aar/{main,test}/
#  2. unzips each aar's classes.jar (+ libs/*.jar) into target/classes (main aars) or
#     target/test-classes (test-only aars), because Maven never puts type=aar on a classpath
#  3. compiles src/main/res + the aars' res with aapt into target/resources.ap_ (resources.arsc,
#     compiled XML, binary manifest) for Robolectric, and writes R.java for the app package and
#     for every library package (--extra-packages) into target/generated-sources/r
set -euo pipefail

BASEDIR=${1:?basedir}
TARGET=${2:?target dir}
FRAMEWORK=${3:-/usr/share/android-framework-res/framework-res.apk}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets
EXPLODED=$TARGET/aar-exploded
GEN=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: '$tool' missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# aars are built for aapt2; Debian's aapt is aapt1 with the API 29 framework. Patch our copy:
#  - aapt1 takes a format on an android: attr in a styleable as a second definition: drop it
#  - aapt1 does not resolve a forward @id/ reference in a layout (aapt2 does)
#  - aapt1 does not know the <id name="x"/> shorthand of aapt2
#  - android:lStar (API 31, in androidx.core >= 1.6 <declare-styleable name="ColorStateListItem">)
#    is unknown to API 29 framework-res: make it a library attr "android_lStar" so that
#    R.styleable.ColorStateListItem_android_lStar still exists (androidx.core reads it)
aapt1_compat() {
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"[[:space:]]*/>#<attr name="\1"/>#g'
  # aapt1 does not resolve a forward @id/ reference in a layout: declare it where it is used
  find "$1/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

# --- 1+2: explode aars, merge their classes ------------------------------------------------------
explode() { # $1 = folder of .aar files, $2 = class output folder, $3 = folder of aars to skip
  local aar d j
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ -n "${3:-}" ] && [ -e "$3/$(basename "$aar")" ] && continue
    d=$EXPLODED/$(basename "$aar" .aar)
    if [ ! -f "$d/.done" ]; then   # released aars never change; file names carry the version
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"; aapt1_compat "$d"; touch "$d/.done"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions"
}
explode "$TARGET/aar/main" "$TARGET/classes"
explode "$TARGET/aar/test" "$TARGET/test-classes" "$TARGET/aar/main"   # test-only aars

# --- 3: resources ---------------------------------------------------------------------------------
RES_ARGS=(-S "$APP_RES")
PKGS=()
for aar in "$TARGET"/aar/main/*.aar; do
  [ -e "$aar" ] || continue
  d=$EXPLODED/$(basename "$aar" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  # every library whose R.txt is not empty reads its own <package>.R at run time
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [[ " ${PKGS[*]:-} " != *" $p "* ]]; then PKGS+=("$p"); fi
  fi
done

rm -rf "$GEN"; mkdir -p "$GEN"
ASSET_ARGS=(); [ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")
EXTRA_ARGS=(); [ ${#PKGS[@]} -gt 0 ] && EXTRA_ARGS=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")

aapt package -f --no-crunch --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -m -J "$GEN" "${EXTRA_ARGS[@]}" \
  -F "$APK"
echo "android-res.sh: $APK + R for $(( ${#PKGS[@]} + 1 )) packages, $(( ${#RES_ARGS[@]} / 2 )) res dirs"
