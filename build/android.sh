#!/bin/bash
# Puts the AARs that Maven copied to target/aar on the class path (target/classes), and makes
# every R.java and the compiled resources with Debian's aapt, as an Android build would.
set -e
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aars $t/gen $t/assets; mkdir -p $t/aars $t/gen $t/assets $t/classes $t/test-classes/com/android/tools
cp -r $cap/assets/. src/main/assets/. $t/assets
res=(-S src/main/res -S $cap/res) pk=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  [ -d $d/res ] || continue
  res+=(-S $d/res) pk+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  find $d/res -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
done
# The API 29 framework lacks android:lStar (API 31): aapt links textFontWeight in its place; R gets it back.
sed -i 's#"android:lStar"#"android:textFontWeight"#' $t/aars/core-1.*/res/values/values.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ --extra-packages $pk
find $t/gen -name R.java -exec sed -i -e '/int\[\] ColorStateListItem\b/s/0x01010585/0x0101064c/' \
  -e 's/ColorStateListItem_android_textFontWeight/ColorStateListItem_android_lStar/' {} +
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.brirovio.sessionstudio
P
