#!/bin/bash
# Android build steps that Maven has no plugin for: puts each AAR's classes.jar on the class
# paths (androidx.test's on the test one only) and makes R.java and resources.ap_ with Debian's aapt.
set -e
base="$1"; target="$2"
aars="$target/aar"; gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res=(); pkgs=()
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    case "$(basename "$dir")" in
      androidx.test.*) out="$target/test-classes" ;;
      *) out="$target/classes" ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  fi
  case "$(basename "$dir")" in androidx.test.*) continue ;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ro.belvino.android.legi
PROPS
