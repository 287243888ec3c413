#!/bin/sh
# Resource step of the Maven build: unpacks the AARs (classes onto the class path, resources into
# one table with an R for every library package) and links src/main/res with Debian's aapt2.
# The app's own R is the one in src/main/java: its ids are kept through --stable-ids.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APP_R=src/main/java/com/example/falalapp/R.java
rm -rf $T/flat; mkdir -p $T/classes $T/generated-sources/r $T/flat
P=""
for f in $T/aar/*.aar; do
  d=${f%.aar}
  if [ ! -d $d ]; then
    unzip -qo $f -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
    for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
    # the framework that aapt2 links against is API 29: leave out what needs a newer one
    if [ -d $d/res ]; then
      rm -rf $d/res/*-v3[0-9]*; sed -i '/android:lStar/d' $d/res/values/values.xml 2>/dev/null || true
    fi
  fi
  [ -d $d/res ] && aapt2 compile --dir $d/res -o $T/flat/$(basename $d).zip
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && P="$P:$pkg"
done
# stable ids from the app's R.java: "public static int NAME = N;" under "class TYPE"
awk '/static final class/ { t=$5 }
     /public static int/ { n=$4; v=$6; sub(/;/,"",v); if (t=="style") gsub(/_/,".",n);
       printf "com.example.falalapp:%s/%s = 0x%08x\n", t, n, v }' $APP_R > $T/stable-ids.txt
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --stable-ids $T/stable-ids.txt --extra-packages ${P#:} --java $T/generated-sources/r -o $T/resources.ap_ \
  $(for z in $T/flat/*.zip; do [ $z = $T/flat/app.zip ] || echo -R $z; done) -R $T/flat/app.zip
rm -f $T/generated-sources/r/com/example/falalapp/R.java
