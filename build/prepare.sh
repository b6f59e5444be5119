#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpacks the AARs (classes onto the class path, res for aapt),
# makes R and the resource package with Debian's aapt, writes Robolectric's test_config.properties,
# builds the JNI stand-in (stubs/native) and the stand-in server's key pair.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
T=$ROOT/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# AAR classes and res
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$T/aar-classes" "$T/generated-sources/r"
PKGS=()
unpack() { # $1 aar, $2 classes dir
	local aar=$1 name
	name=$(basename "$aar" .aar)
	local x="$T/aar-classes/$name"
	rm -rf "$x"; mkdir -p "$x"
	unzip -q -o "$aar" -d "$x" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*.jar' 2>/dev/null || true
	[ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$2" -x "META-INF/*" 2>/dev/null || true
	for j in "$x"/libs/*.jar; do [ -f "$j" ] && { unzip -q -o "$j" -d "$2" -x "META-INF/*" 2>/dev/null || true; }; done
	if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
		mkdir -p "$T/aar-res/$name"; mv "$x/res" "$T/aar-res/$name/res"
		PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
	fi
}
for aar in "$T"/aars/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$T/test-aar-classes"; done

# R for the app and for every library whose code reads its own R, and the resource package
RES=(-S src/main/res)
for d in "$T"/aar-res/*/res; do RES+=(-S "$d"); done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -I "$FRAMEWORK" \
	--extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# Robolectric reads the manifest, resources and assets through this file
mkdir -p "$T/test-classes/com/android/tools" "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=tw.com.privaza.macauradio
PROPS

# JNI stand-in of datas_lib
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
if [ -f stubs/native/datas_lib.c ]; then
	gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" stubs/native/datas_lib.c -o "$T/native/libdatas_lib.so"
fi

# the stand-in server's key pair (made here, never committed); the test JVM trusts it
if [ ! -f "$T/stub-server.jks" ]; then
	keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
		-ext SAN=dns:localhost,ip:127.0.0.1 -storepass changeit -keypass changeit -keystore "$T/stub-server.jks" >/dev/null 2>&1
fi

