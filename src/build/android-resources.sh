#!/usr/bin/env bash
# Run by Maven (antrun, initialize) from the project root after the AARs are copied to target/aar
# and target/aar-test: unpacks them, puts their classes on the main and test class paths, builds
# the resources with Debian's aapt and writes Robolectric's test config.
set -euo pipefail
for aar in target/aar/*.aar target/aar-test/*.aar; do
  rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
done
# aapt v1 knows neither the <id name="x"/> shorthand nor API 31's android:lStar.
sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\s*\/>/d' \
  target/aar/*/res/values*/*.xml
unpack_classes() {
  for jar in target/$1/*/classes.jar target/$1/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
unpack_classes aar target/classes
unpack_classes aar-test target/test-classes
# Library R classes for each AAR that has resources, but androidx.core's, which is the custom package.
packages=$(for rtxt in $(grep -l . target/aar/*/R.txt); do
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "${rtxt%R.txt}AndroidManifest.xml"
done | grep -vx androidx.core | paste -sd:)
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res \
  $(for res in target/aar/*/res; do echo "-S $res"; done) \
  -m -J target/generated-sources/r --custom-package androidx.core --extra-packages "$packages" \
  -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=live.agentjack.noqueueeats.vendor
PROPERTIES
