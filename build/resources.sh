#!/usr/bin/env bash
# Run by Maven (generate-sources) with the build folder as its argument. Maven puts no AAR on a
# class path, so this unpacks the AARs that the dependency plugin copied, puts their classes where
# javac and the tests see them, and links the app's and the AARs' resources with Debian's aapt into
# the resource file that Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail

target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
unpacked="$target/aars-unpacked"
gen="$target/generated-sources/r"

rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    dest="$target/classes"
    case "$aar" in "$target"/test-aars/*) dest="$target/test-classes" ;; esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -qq -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
    fi
    [ "$dest" = "$target/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 knows Android up to API 29: drop the folders for API 31 and up, write the
        # <id name="x"/> form as <item type="id"/>, and drop the declaration of android:lStar.
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[1-9]$' -exec rm -rf {} +
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# R classes for the AAR packages only: the app's own R.java is in src/main/java, and
# res/values/public.xml pins the ids that it gives.
extra="$(IFS=:; echo "${packages[*]:1}")"
aapt package -f --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -F "$target/resources.ap_" \
    -m -J "$gen" --custom-package "${packages[0]}" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=br.com.talsatia
EOF
