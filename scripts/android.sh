#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class paths and makes R and the
# resources apk with Debian's aapt, as Gradle's Android plugin would.
set -euo pipefail
target=$1
aar=$target/aar
for f in "$aar"/main/*.aar "$aar"/test/*.aar; do
  out=$target/classes
  [[ $f == */test/* ]] && out=$target/test-classes
  dir=${f%.aar}
  mkdir -p "$dir" "$out"
  # react-android's native libraries (about 460 MB) cannot load on the JVM and are left out.
  unzip -qqo "$f" -x 'jni/*' 'prefab/*' -d "$dir" 2> >(grep -v '^caution' >&2)
  [[ -f $dir/classes.jar ]] && unzip -qqo "$dir/classes.jar" -d "$out"
done
# Debian's framework-res is API 29 and lacks android:lStar.
sed -i '/android:lStar/d' "$aar"/main/core/res/values/values.xml
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  --extra-packages androidx.core:androidx.appcompat:androidx.startup \
  -M src/main/AndroidManifest.xml \
  -S src/main/res \
  -S "$aar"/main/appcompat/res \
  -S "$aar"/main/appcompat-resources/res \
  -S "$aar"/main/core/res \
  -S "$aar"/main/startup-runtime/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  -F "$target/resources.apk"
