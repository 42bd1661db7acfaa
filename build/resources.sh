#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in $1/aars, puts their classes in $1/classes, and runs
# Debian's aapt: R for the app and for each AAR package that has resources, and the resource
# package that Robolectric's binary resource mode reads through test_config.properties.
set -euo pipefail
target=$1
framework=$2
top=$(pwd)
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar/$name"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		(cd "$dir" && jar xf "$aar")
		if [ -f "$dir/classes.jar" ]; then
			(cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
		fi
	fi
	if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-J "$target/generated-sources/r" \
	-M src/main/AndroidManifest.xml \
	-S src/main/res "${res_args[@]}" \
	${extra:+--extra-packages "$extra"} \
	-I "$framework" \
	-A src/main/assets \
	-F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.lanraro.maher
PROPS
