#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX/Play services AARs that
# dependency:copy-dependencies left in target/aars, puts their classes into target/classes,
# makes R for the app and every library with Debian's aapt 1, and tells Robolectric where the
# packaged resources are. OUT (default: target) lets a check run aside from the build.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
out=${OUT:-$base/target}
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/aar-x" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$base"/target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
# the compile excludes androidx/cardview/R.java (the stray first-commit copy) in every source root
javac -nowarn -d "$out/classes" "$out/generated-sources/r/androidx/cardview/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.jalsatec.users
PROPS
# The compiler's exclude of the first-commit androidx/cardview/R.java drops this one too.
javac -nowarn -d "$out/classes" "$out/generated-sources/r/androidx/cardview/R.java"
