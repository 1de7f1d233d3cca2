#!/usr/bin/env bash
# Called by pom.xml in generate-sources. Unpacks the AndroidX AARs that Maven copied to target/aar
# (their classes into target/classes, or target/test-classes for test-only ones), makes R for yo.app
# and the AndroidX packages with Debian's aapt, and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
res=()
for scope in main test; do
  out=$base/target/classes
  [ $scope = test ] && out=$base/target/test-classes
  mkdir -p "$out"
  for aar in target/aar/$scope/*/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$base/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$out" && jar xf "$base/$jar" && rm -rf META-INF); fi
    done
    if [ $scope = main ] && [ -d "$dir/res" ]; then
      # aapt1 lacks the short form <id name=...>.
      find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$dir/res")
    fi
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate \
  -J target/generated-sources/r -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
android_custom_package=yo.app
PROPS
