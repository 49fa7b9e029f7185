#!/bin/bash
# Unpacks the AARs' classes into target/classes and links all resources with Debian's aapt.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P=""
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename $a .aar); rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    S="$S -S $d/res"
    # aapt 1 reads ids only as <item type="id">.
    find $d/res -name "*.xml" -path "*values*" -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    P="$P:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "${P#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obvavex.roomkeychain
PROPS
