#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aars,
# puts their classes where javac and surefire see them, and makes R.java and the resource APK with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
EXTRA=android.support.compat:android.support.coordinatorlayout:android.support.design:android.support.mediacompat:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:androidx.coordinatorlayout:androidx.core:com.google.android.gms.base:com.google.android.gms.common:de.hdodenhof.circleimageview:info.hoang8f.fbutton:me.dm7.barcodescanner.core

unpack() { # $1 = folder of AARs, $2 = where their classes go
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar/$(basename "$aar" .aar)
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                # exit 11: a jar with nothing but META-INF
                if [ -e "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; fi
            done
            touch "$dir"
        fi
    done
}
unpack $T/aars/main $T/classes
unpack $T/aars/test $T/test-aar-classes

# aapt: skipped when nothing is newer than the resource APK
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aar -newer $T/resources.ap_ -print -quit)" ]; then
    exit 0
fi
res=(-S src/main/res)
for aar in $T/aars/main/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    # the androidx AARs (from play-services) clash with the support library's attrs
    grep -q 'package="androidx' "$dir/AndroidManifest.xml" && continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $EXTRA
# the project keeps its own org.altaria.fibr.Manifest
rm -f $T/generated-sources/r/org/altaria/fibr/Manifest.java
