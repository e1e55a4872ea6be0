#!/usr/bin/env bash
# Prepares the Android side of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. unpacks each AAR that Maven resolved (target/aar/*.aar): its classes.jar (and libs/*.jar)
#     into target/classes, its res/ for aapt;
#  2. runs Debian's aapt over src/main/res and the AARs' res: R classes into
#     target/generated-sources/r, the resource apk into target/resources.ap_;
#  3. writes the test_config.properties through which Robolectric finds manifest, resources and assets.
set -euo pipefail
base="$1"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "android.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }

# 1. AARs
resdirs=(); packages=()
mkdir -p "$target/classes"
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    # aapt v1 reads <item type="id"/>, not <id/>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resdirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg")
done

# 2. aapt
gen="$target/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" ${extra:+--extra-packages "$extra"} \
  -I "$framework" -F "$target/resources.ap_"

# 3. Robolectric's view of the app
conf="$target/generated-test-resources/com/android/tools"; mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.web.old
PROPS
