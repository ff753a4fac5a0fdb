#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on the class path and compiles the resources with aapt v1.
# Arguments: the android-all jar and Debian's framework-res.apk. Runs from the project folder.
set -euo pipefail
all=$1 fw=$2 t=target app=src/main/java/org/tordatix/app/R.java
rm -rf $t/aar $t/gen $t/res $t/fw
mkdir -p $t/aar $t/gen $t/classes $t/test-classes $t/fw/res/values
res=() pkgs=()
for scope in main test; do
  out=$PWD/$t/classes; [ $scope = test ] && out=$PWD/$t/test-classes
  for f in $t/aars-$scope/*.aar; do
    d=$PWD/$t/aar/$(basename $f .aar)
    [ -d $d ] && continue
    mkdir $d && (cd $d && jar xf $OLDPWD/$f)
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $out && jar xf $j); done
    if [ -d $d/res ]; then
      find $d/res -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
      res+=(-S $d/res)
    fi
    [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  done
done

# Attributes of API 30+ that framework-res.apk (API 29) lacks, declared with android-all's ids.
aapt dump resources $fw | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > $t/fw/have
javap -constants -cp $all 'android.R$attr' | sed -n 's/.* int \([A-Za-z0-9_]*\) = \(-\?[0-9]*\);/\1 \2/p' |
  awk 'NR==FNR{have[$1];next} !($1 in have){printf "<public type=\"attr\" name=\"%s\" id=\"0x%08x\"/><attr name=\"%s\"/>\n",$1,$2,$1}' $t/fw/have - |
  { echo '<resources>'; cat; echo '</resources>'; } > $t/fw/res/values/attrs.xml
echo '<manifest package="android"/>' > $t/fw/AndroidManifest.xml
aapt package -x -f -M $t/fw/AndroidManifest.xml -S $t/fw/res -F $t/fw/attrs.apk

# The app's resources keep the ids of the committed R.java.
cp -r src/main/res $t/res
awk '/final class/{t=$5} /public static int/{n=$4; if (t=="style") gsub("_",".",n); v=$6; sub(";","",v)
  printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n",t,n,v; if (t=="id") printf "<item type=\"id\" name=\"%s\"/>\n",n}' $app |
  { echo '<resources>'; cat; echo '</resources>'; } > $t/res/values/public.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $fw -I $t/fw/attrs.apk \
  -S $t/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/resources.ap_ > $t/aapt.log 2>&1 ||
  { cat $t/aapt.log; exit 1; }
grep -v -e 'ResourceType W' -e 'Package not found for resource #0101' $t/aapt.log || true
for e in $(awk '/public static int/{print $4"="$6}' $app); do
  grep -q "int $e" $t/gen/org/tordatix/app/R.java || { echo "aapt gave another id than R.java: $e"; exit 1; }
done
rm $t/gen/org/tordatix/app/R.java
