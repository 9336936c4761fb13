#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) after the AARs are copied to target/aar/{main,test}: unzips each AAR into
# its own folder and its jars onto the class paths, then links the app's res with every AAR's res with
# Debian's aapt into target/resources.ap_ (read by Robolectric) and compiles the libraries' R classes.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
packages=()
for scope in main test; do
  out=$([ $scope = main ] && echo classes || echo test-classes)
  mkdir -p "$out"
  for jar in aar/$scope/*.jar; do unzip -qo "$jar" -d "$out"; done
  for aar in aar/$scope/*.aar; do
    dir=aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unzip -qo "$jar" -d "$out"; done
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name=".."/> nor the android:lStar attribute.
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -rf generated-sources/aapt && mkdir -p generated-sources/aapt
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/aapt -F resources.ap_
# The app's own R.java is src/main/java's, as written.
rm generated-sources/aapt/ai/graphcore/llamamobiledemo/R.java
javac -nowarn -d classes $(find generated-sources/aapt -name R.java)
