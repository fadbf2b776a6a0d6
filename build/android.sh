#!/bin/bash
# Unpacks the AAR dependencies, copies their classes into target/classes and links all resources with aapt into R and target/app.ap_.
set -e
t=${1:-target}; rm -rf $t/aar-x $t/generated-sources/r; mkdir -p $t/aar-x/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(); pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar); mkdir -p $d; (cd $d && jar xf $(realpath $a))
  [ -f $d/classes.jar ] && (cd $t/aar-x/classes && jar xf ../$(basename $d)/classes.jar)
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); fi
done
rm -rf $t/aar-x/classes/META-INF; mkdir -p $t/classes; cp -r $t/aar-x/classes/. $t/classes/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(realpath $t)/app.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
