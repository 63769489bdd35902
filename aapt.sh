#!/bin/bash
# Run by Maven before compiling: unpacks the AARs in target/aar into target/classes, compiles all
# resources with Debian's aapt into target/app.apk and the libraries' R classes into target/r,
# and makes the Supabase stand-in's key and certificate.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
  if [ -d $dir/res ]; then
    # aapt 1 reads neither API 31+ folders, <id/> in values nor android:lStar.
    rm -rf $dir/res/*-v3[1-9]*
    find $dir/res -path '*values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' {} +
    res+=(-S $dir/res)
  fi
  [ -s $dir/R.txt ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -A ../src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J r -F app.apk --custom-package com.getcapacitor.android --extra-packages $packages
# androidx.core reads this index, which went with android:lStar.
sed -i 's/int ColorStateListItem_lStar = \([0-9]*\);/&\n  public static int ColorStateListItem_android_lStar = \1;/' r/androidx/core/R.java
[ -f stub.p12 ] || keytool -genkeypair -keystore stub.p12 -storepass changeit -keyalg RSA -alias stub \
  -dname CN=supabase.co -ext SAN=dns:*.supabase.co -validity 3650 2>/dev/null
