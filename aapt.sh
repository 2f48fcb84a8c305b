#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied into target/aar/<scope>/, puts their classes on the class path, and runs Debian's aapt over
# the app's and the AARs' resources: R.java for the app and for each AAR's package, and
# target/app.ap_, the linked resources that Robolectric loads (src/test/resources/com/android/tools).
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/aar-res $T/generated-sources/r $T/classes $T/test-classes
res=() pkgs=()
for aar in $T/aar/*/*.aar; do
  d=$T/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case "$aar" in */test/*) unzip -qqo "$d/classes.jar" -d $T/test-classes; continue ;; esac
  unzip -qqo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt 1 forms of what only aapt2 takes: <id>, format= on an android: attribute, forward @id/
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g
      s/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/app.ap_
