#!/usr/bin/env bash
# Android resource + AAR step for a plain Maven build (called by maven-antrun-plugin in generate-sources).
#  in : target/aar-files/{main,test}/*.aar (maven-dependency-plugin copy-dependencies)
#       src/main/AndroidManifest.xml, src/main/res, [src/main/assets]
#  out: target/classes        <- classes.jar (+ libs/*.jar) of every main AAR
#       target/test-classes   <- classes.jar of test-only AARs (androidx.test:monitor ...)
#       target/generated-sources/r/**/R.java  (app R + one R per library package)
#       target/resources.ap_  (binary resources + manifest, loaded by Robolectric)
#       target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
shopt -s nullglob
BASE=$1 TARGET=$2 PKG=$3
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "[android-res] installing aapt + android-framework-res" >&2
    apt-get update -q >/dev/null && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res >/dev/null
  else
    echo "[android-res] need Debian packages aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1
  fi
fi
# classes of an earlier build (also of files since put on the exclusion list) must not satisfy this one
rm -rf "$TARGET/classes" "$TARGET/test-classes"
AAR="$TARGET/aar"; rm -rf "$AAR"; mkdir -p "$AAR/main" "$AAR/test" "$TARGET/classes" "$TARGET/test-classes"
explode() { # $1=aar $2=dir
  mkdir -p "$2"
  unzip -q -o "$1" -d "$2" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || [ $? -eq 11 ]
}
for f in "$TARGET"/aar-files/main/*.aar; do
  d="$AAR/main/$(basename "$f" .aar)"; explode "$f" "$d"
  [ -d "$d/res" ] && [ -z "${NO_RES_FIXES:-}" ] && perl "$BASE/build/fix-aar-res.pl" "$d/res"
done
for f in "$TARGET"/aar-files/test/*.aar; do
  n=$(basename "$f" .aar); [ -e "$TARGET/aar-files/main/$n.aar" ] || explode "$f" "$AAR/test/$n"
done
# classes of the AARs go where javac/kotlinc/surefire already look
for scope in main test; do
  out="$TARGET/classes"; [ $scope = test ] && out="$TARGET/test-classes"
  for j in "$AAR/$scope"/*/classes.jar "$AAR/$scope"/*/libs/*.jar; do
    unzip -q -o "$j" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]
  done
done
# stub of framework attrs from API 30+ (android:lStar ...) so aapt v1 (API 29) accepts newer AAR resources
aapt package -f -x -M "$BASE/build/android-ext/AndroidManifest.xml" -S "$BASE/build/android-ext/res" -F "$TARGET/android-ext.apk"
args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$AAR"/main/*; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(grep -o '[[:space:]]package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/.*package="\([^"]*\)"/\1/')
  # a library needs an R class if it has symbols (R.txt non-empty)
  if [ -n "$p" ] && [ -s "$d/R.txt" ] && [ "$p" != "$PKG" ]; then pkgs+=("$p"); fi
done
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
GEN="$TARGET/generated-sources/r"; rm -rf "$GEN"; mkdir -p "$GEN"
rm -f "$TARGET/resources.ap_"
ext=(-I "$TARGET/android-ext.apk"); [ -n "${NO_RES_FIXES:-}${NO_STUB:-}" ] && ext=()   # experiments: NO_RES_FIXES=1 / NO_STUB=1
if ! aapt package -f -m --auto-add-overlay --custom-package "$PKG" \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${ext[@]}" \
  "${args[@]}" -J "$GEN" --output-text-symbols "$TARGET" \
  -F "$TARGET/resources.ap_" > "$TARGET/aapt.log" 2>&1; then
  grep -v -E '^ResourceType W |Package not found for resource #01' "$TARGET/aapt.log" >&2; echo "[android-res] aapt failed" >&2; exit 1
fi
# the stub package makes aapt warn about every new framework resource it resolves: hide those lines
grep -v -E '^ResourceType W |Package not found for resource #01' "$TARGET/aapt.log" >&2 || true
# Library R classes: instead of aapt's --extra-packages (a full 3 MB copy of R per library) each library
# gets a tiny R whose nested classes extend the app's R classes; library bytecode does
# getstatic androidx/appcompat/R$attr.foo, which the JVM resolves in the superclass.
APP_R="$GEN/${PKG//.//}/R.java"
sed -i 's/public static final class /public static class /' "$APP_R"
types=$(sed -n 's/^ *public static class \([a-z_]*\) *{.*/\1/p' "$APP_R")
n=0
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  dir="${p//.//}"
  out="$GEN"
  mkdir -p "$out/$dir"
  { echo "package $p;"; echo "public final class R {"; echo "  private R() {}"
    for t in $types; do echo "  public static final class $t extends $PKG.R.$t {}"; done
    echo "}"; } > "$out/$dir/R.java"
  n=$((n+1))
done
# what AGP writes for unit tests; Robolectric reads it from the test class path
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=$PKG
PROPS
echo "[android-res] $(ls -d "$AAR"/main/* | wc -l) AARs, $n library R classes"
