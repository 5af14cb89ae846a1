#!/usr/bin/env bash
# Run by the pom (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs into
# target/aars/main (runtime scope) and target/aars/test (all scopes). Safe to rerun: every step overwrites.
#  1. unzips each AAR into target/aar/<name>/ and its classes.jar into target/classes (main) or
#     target/test-classes (test only, e.g. androidx.test:monitor from Robolectric);
#  2. rewrites <id name="x"/> in the AARs' res/values* as <item type="id" name="x"/> (aapt v1 rejects the short form);
#  3. runs Debian's aapt: R sources into target/generated-sources/r, resources into target/resources.ap_;
#  4. writes Robolectric's target/test-classes/com/android/tools/test_config.properties (absolute paths).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
package=de.telvito.tislog.mobile.vehicleCheck
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
pkgs=() res=()
for kind in main test; do
  out=$t/classes
  [ "$kind" = test ] && out=$t/test-classes
  for aar in "$t/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    # aars/test holds every AAR; the ones also in aars/main are done already
    [ "$kind" = test ] && [ -e "$t/aars/main/$(basename "$aar")" ] && continue
    d=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out"; fi
    if [ "$kind" = main ] && [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id( [^>]*)/>#<item type="id"\1/>#g' {} +
      pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
      res+=(-S "$d/res")
    fi
  done
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
args=(package -f -m --auto-add-overlay)
[ -n "$extra" ] && args+=(--extra-packages "$extra")
args+=(-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}")
[ -d src/main/assets ] && args+=(-A src/main/assets)
args+=(-I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_")
aapt "${args[@]}"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$package
PROPS
