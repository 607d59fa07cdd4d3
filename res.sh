#!/bin/bash
# Resource step of the build (run by Maven at generate-sources, from the project root, with the build
# directory as $1): unpacks the AARs, puts their classes on the class path, links the app's and the
# AARs' resources with Debian's aapt2 against framework-res (API 29), writes R for the app and every
# AAR package, and points Robolectric at the linked resources.
set -e
T=$(realpath -m "${1:-target}"); P=$PWD
rm -rf $T/generated-sources/r $T/flat/app.zip; mkdir -p $T/aar $T/flat $T/classes $T/generated-sources/r
PKGS=""
for f in $T/libs/*.aar; do
  n=$(basename $f .aar); p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml 2>/dev/null | head -1)
  if [ -f $T/aar/$n/done ]; then [ -s $T/aar/$n/R.txt ] && PKGS="$PKGS:$p"; continue; fi   # unpacked by an earlier run
  rm -rf $T/aar/$n $T/flat/$n; mkdir -p $T/aar/$n; (cd $T/aar/$n && jar xf $f)
  (cd $T/classes && jar xf $T/aar/$n/classes.jar); rm -rf $T/classes/META-INF
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -1); [ -s $T/aar/$n/R.txt ] && PKGS="$PKGS:$p"
  if [ -d $T/aar/$n/res ]; then for r in $T/aar/$n/res/*/; do case $(basename $r) in *-v3[0-9]*) continue;; esac; mkdir -p $T/flat/$n; for x in $r*; do aapt2 compile -o $T/flat/$n/ $x; done; done; fi
  touch $T/aar/$n/done
done
for f in $T/libs/*.jar; do (cd $T/classes && jar xf $f); done; rm -rf $T/classes/META-INF
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay $T/flat/*/*.flat -R $T/flat/app.zip -A src/main/assets --java $T/generated-sources/r --extra-packages ${PKGS#:}
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.torlenex.android.landcalculator\n' \
  "$P/src/main/AndroidManifest.xml" "$T/resources.ap_" "$P/src/main/assets" > $T/test-classes/com/android/tools/test_config.properties
for f in $T/test-libs/*.aar; do [ -f "$f" ] || continue; mkdir -p $T/aar/t; (cd $T/aar/t && jar xf $f classes.jar && cd $T/test-classes && jar xf $T/aar/t/classes.jar); done
