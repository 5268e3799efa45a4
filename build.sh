#!/usr/bin/env bash
# Run by Maven: the AARs' classes into target/classes, R from Debian's aapt, the stand-in's keystore.
set -e
cd target
res= pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r --extra-packages "${pkgs#:}" -F resources.ap_
[ -f keystore.p12 ] || keytool -genkeypair -keystore keystore.p12 -storepass changeit -alias securitymanager -keyalg RSA \
  -dname CN=integration.vendor.example -ext SAN=dns:integration.vendor.example -validity 3650
