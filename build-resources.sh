#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes into target/classes, compiles all resources with aapt into target/resources.ap_ and R,
# and tells Robolectric where they are.
set -e
root=$PWD
cd target
mkdir -p classes generated-sources/r test-classes/com/android/tools
res= packages=
for aar in aar/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  rm -rf "$dir"; unzip -q "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d classes -x 'META-INF/*'; done
  if [ -d "$dir/res" ]; then
    res="$res -S $dir/res"
    packages="$packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
# aapt v1 does not read <id name=…/> in values
grep -rlZ '<id name=' aar/*/res | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" $res \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(echo $packages | tr ' ' :)" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.peldevo.capture
PROPS
