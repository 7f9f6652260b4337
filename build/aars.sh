#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar-files (their classes into target/classes or
# target/test-classes), then makes R and the resources APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/generated-sources/r
mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r
for scope in compile runtime provided test; do
  [ -d $t/aar-files/$scope ] || continue
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in $t/aar-files/$scope/*.aar; do
    dir=$t/aars/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $dest -x 'META-INF/MANIFEST.MF'
    done
    # aapt v1 does not take the short form <id name="x"/>.
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' {} +
  done
done
rm -rf $t/aar-files

# android:lStar is missing from the framework-res.apk that aapt links against.
shim=$t/lstar
mkdir -p $shim/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $shim/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $shim/res/values/attrs.xml
aapt package -f -x -M $shim/AndroidManifest.xml -S $shim/res -F $shim/lstar.apk

res=(); pkgs=()
for dir in $t/aars/*; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I $shim/lstar.apk \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/app-resources.ap_ 2>&1 | grep -v 'entry count inconsistent' || true
test -f $t/generated-sources/r/eu/galledor/android/kaktus/R.java
