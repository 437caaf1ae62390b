#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt, as the Android build would:
# puts each support AAR's classes.jar on the class path (target/classes; the test-only AARs in
# target/test-classes), links the app's res/ with each AAR's res/ into target/resources.ap_,
# writes R for the app and every support package, and tells Robolectric where all of it lies.
set -euo pipefail
target="$1"
top="$(cd "$(dirname "$0")/.." && pwd)"
main="$top/src/main"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
packages=()
for file in "$target"/aar/*.aar; do
  name="$(basename "$file" .aar)"
  aar="$target/aar/$name"
  if [ ! -d "$aar" ]; then
    mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  fi
  case "$name" in
    androidx.test.*) out="$target/test-classes" ;;
    *) out="$target/classes" ;;
  esac
  if [ -f "$aar/classes.jar" ] && [ ! -f "$aar/.unpacked" ]; then
    (cd "$out" && jar xf "$aar/classes.jar") && touch "$aar/.unpacked"
  fi
  [ "$out" = "$target/classes" ] || continue
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  package="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
  [ -n "$package" ] && packages+=("$package")
done
extra="$(IFS=:; echo "${packages[*]}")"
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" "${assets[@]}" \
  -m --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$main/assets
android_custom_package=com.QuariRio.RadioPlayer
PROPS
