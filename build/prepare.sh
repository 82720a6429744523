#!/usr/bin/env bash
# Runs at generate-sources (pom.xml): unpacks the AARs that copy-dependencies put in target/aars,
# copies src/main/java and the stand-ins in stubs/lib, less the files not yet in the build (the
# arguments), to target/main-src,
# and has aapt make R for the app and each library, and the resource package for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
excluded=" $(echo $*) "
rm -rf "$T/aar" "$T/main-src" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  [ -e "$a" ] || continue
  n=$(basename "$a" .aar); d="$T/aar/$n"
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' || [ $? = 11 ]; fi
  for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -qqo "$j" -d "$T/classes" -x 'META-INF/*' || [ $? = 11 ]; fi; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
cp -r src/main/java "$T/main-src"
for f in $*; do
  case "$f" in
    stubs/lib/*) ;;
    *) rm -f "$T/main-src/$f" ;;
  esac
done
if [ -d stubs/lib ]; then
  (cd stubs/lib && find . -type f \( -name '*.java' -o -name '*.kt' \) | while read -r f; do
    f=${f#./}
    case "$excluded" in *" stubs/lib/$f "*) continue ;; esac
    mkdir -p "../../$T/main-src/$(dirname "$f")" && cp "$f" "../../$T/main-src/$f"
  done)
fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/allabex-maps.ap_"
