#!/usr/bin/env bash
# Android resources for a Maven build, without the Android Gradle plugin.
#  1. explode every AAR copied by maven-dependency-plugin (AAR_DIR/{main,test}/*.aar)
#     into AAR_DIR/{main,test}/<name>/ (classes.jar, res/, AndroidManifest.xml, ...)
#  2. run aapt (v1) once over the app's res + every main AAR's res, producing
#     - R.java for the app package AND for every library package (--extra-packages)
#     - a binary resource APK (resources.arsc + binary manifest + compiled XML) for Robolectric
# Inputs come from the environment (set by exec-maven-plugin in pom.xml).
set -euo pipefail

: "${AAPT:=aapt}"
: "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
: "${MANIFEST:?}" "${APP_RES:?}" "${AAR_DIR:?}" "${R_OUT:?}" "${APK_OUT:?}"

command -v "$AAPT" >/dev/null || { echo "aapt-package: '$AAPT' not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "aapt-package: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "aapt-package: unzip not found (apt-get install unzip)" >&2; exit 1; }

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

# 1. explode
shopt -s nullglob
for aar in "$AAR_DIR"/main/*.aar "$AAR_DIR"/test/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
done

# 2. aapt
app_pkg=$(manifest_package "$MANIFEST")
res_args=(-S "$APP_RES")      # first -S wins on duplicates: the app overrides libraries
extra_pkgs=()
for dir in "$AAR_DIR"/main/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(manifest_package "$dir/AndroidManifest.xml")
    [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && extra_pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' ${extra_pkgs[@]+"${extra_pkgs[@]}"} | sort -u | paste -sd: -)

rm -rf "$R_OUT"
mkdir -p "$R_OUT" "$(dirname "$APK_OUT")"

"$AAPT" package -f -m \
  --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$R_OUT" \
  -F "$APK_OUT"
