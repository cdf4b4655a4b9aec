#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs in target/aar, compiles resources with aapt v1.
set -euo pipefail
T=$PWD/target; A=$T/aar-x; S=(); P=()
rm -rf "$A" "$T/gen"; mkdir -p "$A" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
for a in "$T"/aar/*/*.aar; do
  n=$(basename "$a" .aar); d=$A/$n; o=$T/classes
  [[ $a == */aar/test/* ]] && o=$T/test-classes
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    rm -rf "$d/j"; unzip -qo "$j" -d "$d/j"; rm -f "$d/j/META-INF/MANIFEST.MF"
    for m in "$d"/j/META-INF/*.kotlin_module; do [ -f "$m" ] && mv "$m" "${m%.kotlin_module}-$n-$(basename "$j" .jar).kotlin_module"; done
    if [ -d "$d/j/META-INF/services" ]; then
      mkdir -p "$o/META-INF/services"
      for s in "$d"/j/META-INF/services/*; do cat "$s" >> "$o/META-INF/services/${s##*/}"; done
      rm -r "$d/j/META-INF/services"
    fi
    cp -r "$d/j/." "$o/"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name="x"/> shorthand; framework-res (API 29) has no android:lStar
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" ?/>#<item name="\1" type="id"/>#g; s#"android:lStar"#"android_lStar" format="float"#g' {} +
    S+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 24 --target-sdk-version 34 \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$T/gen" -F "$T/resources.ap_"
# the committed R.java is used: its ids must be aapt's
python3 - "$T/gen/com/ralvanix/ota/R.java" <<'P'
import re, sys
def ids(p):
    r, t = {}, None
    for l in open(p):
        t = (re.findall(r'class (\w+)', l) or [t])[0]
        for k, v in re.findall(r'int (\w+) ?= ?(\w+);', l): r[t, k] = int(v, 0)
    return r
a, b = ids('src/main/java/com/ralvanix/ota/R.java'), ids(sys.argv[1])
bad = [f'{t}.{k}' for (t, k), v in a.items() if b.get((t, k)) != v]
if bad: sys.exit('aapt ids differ from src/main/java/com/ralvanix/ota/R.java: ' + ' '.join(bad))
P
rm "$T/gen/com/ralvanix/ota/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ralvanix.ota\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
