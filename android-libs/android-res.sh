#!/usr/bin/env bash
# Run from the repository root: unpacks each copied AAR into target/aars/NAME,
# then links the app's resources with the AARs' through aapt (R.java for every package, and
# target/resources.ap_ with the test_config.properties that Robolectric reads).
set -eu
t=target
mkdir -p $t/aars $t/generated-sources/r $t/generated-test-resources/com/android/tools
S=(); P=()
for f in $t/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$t/aars/$n
  # unpacked once; a rerun leaves them in place, so a build running beside it keeps its class path
  [ -d "$d" ] || unzip -q -o "$f" -d "$d"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt wants <item type="id"/> where newer AARs write <id/>
    grep -rlE '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g'
    S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_
root=$(pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\nandroid_merged_assets=%s\n' \
  "$root/$t/resources.ap_" "$root/src/main/AndroidManifest.xml" "briririx.toktok.tiktokdownloader.nowatermark" "$root/src/main/assets" \
  > $t/generated-test-resources/com/android/tools/test_config.properties
