#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs onto the class path, compiles the resources with
# Debian's aapt into R, tells Robolectric where they are, and builds the libmfsdk stand-in.
set -e
t=$PWD/target; mkdir -p $t/classes $t/generated-sources/r $t/native
res=(); pk=()
for a in $t/aars/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf $a)
  [ -f $d/classes.jar ] && (cd $t/classes && jar xf $d/classes.jar && rm -rf META-INF)
  [ -d $d/res ] || continue
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  # the project keeps its own androidx.recyclerview.R (fixed ids): aapt makes no second one
  res+=(-S $d/res); [ "$p" = androidx.recyclerview ] || pk+=($p)
done
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pk[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.veltevio.h5
P
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I"$jh/include" -I"$jh/include/linux" stubs/native/mfsdk.c -o $t/native/libmfsdk.so
