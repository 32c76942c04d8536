#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AAR's classes on the class path, builds the app's
# and the libraries' resources with aapt into one resources apk, writes the libraries' R classes,
# pins the app's resources to the ids of src/main/java/com/belrilix/app/R.java, and tells
# Robolectric where the manifest and the resources apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/aar-res" "$T/generated-sources/r" "$T/pins"
mkdir -p "$T/aar-x" "$T/aar-res" "$T/generated-sources/r" "$T/pins/values" "$T/classes" "$T/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads library resources after three fixes: no <id/> shorthand, no -v30+ folders, no lStar
    cp -r "$dir/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
    find "$T/aar-res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#[[:space:]]android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' -e '/<item name="android:lStar">/d' {} +
    res_args+=(-S "$T/aar-res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# <public> pins from R.java for every app resource that res/ holds
python3 - "$T/pins/values/public.xml" <<'PY'
import os, re, sys
res = "src/main/res"
have = set()
for d in os.listdir(res):
    kind = d.split("-")[0]
    for f in os.listdir(os.path.join(res, d)):
        p = os.path.join(res, d, f)
        if kind == "values":
            for t, n in re.findall(r'<(string|color|style|item type="id"|dimen|bool|integer|array|string-array|plurals)\s+name="([^"]+)"', open(p, encoding="utf-8").read()):
                t = {"item type=\"id\"": "id", "string-array": "array"}.get(t, t)
                have.add((t, n.replace(".", "_")))
        else:
            have.add((kind, f.split(".")[0]))
out, kind = [], None
for line in open("src/main/java/com/belrilix/app/R.java", encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m: kind = m.group(1)
    m = re.search(r"public static int (\w+) = (0x[0-9a-fA-F]+);", line)
    if m and (kind, m.group(1)) in have:
        name = m.group(1) if kind != "style" else m.group(1).replace("_", ".")
        out.append(f'  <public type="{kind}" name="{name}" id="{m.group(2)}"/>')
open(sys.argv[1], "w").write("<resources>\n" + "\n".join(out) + "\n</resources>\n")
PY

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$T/pins" "${res_args[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$extra"
rm -f "$T/generated-sources/r/com/belrilix/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.belrilix.app
PROPS
