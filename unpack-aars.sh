#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class path (target/classes) and links their
# resources with Capacitor's ($1) into R classes (target/r) and target/res.apk, as Android's build would.
set -euo pipefail
cap=$1 t=target
rm -rf $t/x $t/r $t/ids $t/ids.list
mkdir -p $t/x $t/r $t/classes $t/ids/values
res=(-S "$cap/res") pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ -f "$d/R.txt" ] && awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' "$d/R.txt" >>$t/ids.list
  [ -d "$d/res" ] || continue
  # aapt 10 reads neither <id name=...> nor a format on a redeclared android: attribute.
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  res+=(-S "$d/res")
done
rm -rf $t/classes/META-INF
# Some layouts use @id/x before any @+id/x: declare every id of the AARs.
{ echo '<resources>'; sort -u $t/ids.list; echo '</resources>'; } >$t/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -S $t/ids/ -A "$cap/assets" \
  --extra-packages "$pkgs" -J $t/r -F $t/res.apk
