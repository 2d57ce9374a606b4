#!/usr/bin/env bash
# Run by pom.xml: unpacks the AARs, makes R and resources.ap_ with Debian's aapt, tells Robolectric. Arg: R dir
set -e
r=$1 t=target res=()
mkdir -p "$r" $t/classes $t/test-classes/com/android/tools
for aar in $t/aar/*.aar $t/aar/test/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $out
  [ -d "$d/res" ] && [[ $aar != */test/* ]] || continue
  # aapt 1 reads neither <id name=...> nor android:lStar (API 31, absent from Debian's framework-res)
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r" -F $t/resources.ap_ \
  --extra-packages androidx.core:androidx.activity:androidx.savedstate:androidx.lifecycle.viewmodel:androidx.customview.poolingcontainer:androidx.compose.ui:androidx.compose.ui.graphics:androidx.compose.foundation
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.cyvilor.localservice\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
