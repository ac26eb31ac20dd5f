#!/usr/bin/env bash
# Android build step for Maven (exec-maven-plugin, phase generate-sources).
#   1. unzips each AAR that maven-dependency-plugin copied to target/aar (main) and target/aar-test (test only)
#   2. puts their classes.jar + libs/*.jar contents into target/classes resp. target/test-classes
#   3. patches library values for aapt v1 (<id> tag, format= on android: attrs) and declares every @+id
#   4. runs aapt v1: target/resources.ap_ (for Robolectric) + R.java for the app and every library package
# Usage: android-res.sh <basedir> <builddir>
set -euo pipefail
BASE=${1:?basedir}
OUT=${2:?builddir}
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml

if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null && [ -z "${ANDROID_RES_NO_INSTALL:-}" ]; then
    echo "android-res.sh: installing Debian's aapt + android-framework-res"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
  fi
  if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    echo "android-res.sh: needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2
    exit 1
  fi
fi

# up to date? (nothing newer than the last resources.ap_) -> keep R.java untouched so javac can skip
STAMP=$OUT/resources.ap_
if [ -f "$STAMP" ] && [ -z "$(find "$BASE/src/main/res" "$MANIFEST" "$0" "$OUT/aar" "$OUT/aar-test" \
      $( [ -d "$BASE/src/main/assets" ] && echo "$BASE/src/main/assets" ) -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  echo "android-res.sh: resources up to date"
  exit 0
fi

unzip_to() { # zip dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# 1+2: explode AARs, collect their classes
explode() { # aardir classesdir
  local dir=$1 classes=$2 aar d
  [ -d "$dir" ] || return 0
  mkdir -p "$classes"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; unzip_to "$aar" "$d"
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip_to "$j" "$classes"
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF" "$classes/module-info.class"
}
explode "$OUT/aar" "$OUT/classes"
explode "$OUT/aar-test" "$OUT/test-classes"

# 3: library res for aapt v1 + list of library packages that need an R class
RES_DIRS=("$BASE/src/main/res")
PKGS=()
for aar in "$OUT"/aar/*.aar; do
  [ -e "$aar" ] || continue
  d=${aar%.aar}
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # material 1.6.0: API-31 resources and a fraction dimen that aapt v1 rejects
    rm -rf "$d"/res/values-v31 "$d"/res/color-v31
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<dimen name="\([^"]*\)">\([0-9.]*\)%</dimen>|<item name="\1" type="dimen" format="fraction">\2%</item>|g' {} +
    # aapt2-only syntax that aapt v1 rejects
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    RES_DIRS+=("$d/res")
  fi
  if [ -n "$pkg" ] && { [ -s "$d/R.txt" ] || [ -d "$d/res" ]; }; then PKGS+=("$pkg"); fi
done
# aapt v1 rejects forward references (@id/x before @+id/x): declare every @+id up front
IDS=$OUT/aapt-ids/values
mkdir -p "$IDS"
{
  echo '<resources>'
  { grep -rhoE '@\+id/[A-Za-z0-9_]+' "${RES_DIRS[@]}" || true; } | sed 's|@+id/||' | sort -u \
    | sed 's|.*|  <item type="id" name="&"/>|'
  echo '</resources>'
} > "$IDS/ids.xml"
RES_DIRS+=("$OUT/aapt-ids")
# -S order = precedence: app first, then libraries, the generated ids last
RES_ARGS=()
for r in "${RES_DIRS[@]}"; do RES_ARGS+=(-S "$r"); done
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

# 4: aapt
GEN=$OUT/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$OUT/resources.ap_"
echo "android-res.sh: $(find "$GEN" -name R.java | wc -l) R.java, $OUT/resources.ap_, ${#PKGS[@]} library packages"
