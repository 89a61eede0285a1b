#!/usr/bin/env bash
# Links src/main/res with the resources of the AARs unpacked in $1/aar (the build directory, target by
# default), writes R classes and $1/resources.ap_, and puts each AAR's classes.jar contents into $1/classes.
set -euo pipefail
cd "$(dirname "$0")/../../.."
B=${1:-target}
rm -rf "$B/aar-res" "$B/aar-x" "$B/generated-sources/r" && mkdir -p "$B/aar-res" "$B/aar-x" "$B/generated-sources/r" "$B/classes"
for f in "$B"/aar/*.aar; do mkdir -p "$B/aar-x/$(basename "$f" .aar)" && unzip -qo "$f" -d "$B/aar-x/$(basename "$f" .aar)"; done
args=() packages=()
for aar in "$B"/aar-x/*/; do
  name=$(basename "$aar")
  [ -f "$aar/classes.jar" ] && (unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$B/classes" 2>/dev/null || true)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -d "$aar/res" ] || continue
  cp -r "$aar/res" "$B/aar-res/$name"
  # aapt 1 reads neither <id name=.../>, formats on android: attrs, nor @id/ forward references
  find "$B/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]+" name="(android:[^"]+)"#<attr name="\1"#g' {} +
  find "$B/aar-res/$name" -name '*.xml' -path '*layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  args+=(-S "$B/aar-res/$name"); packages+=("$pkg")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" -F "$B/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
