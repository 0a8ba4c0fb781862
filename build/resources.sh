#!/bin/sh
# Unpacks the AndroidX AARs that Maven copied to $1/aars: their classes go onto the class path
# ($1/classes), their res is compiled with the app's by Debian's aapt into $1/resources.ap_, the
# resource apk that Robolectric reads. aapt writes the libraries' R classes; the app's R stays the
# hand-written one in src/main/java.
set -e
target=$1
gen=$target/generated-sources/aapt
res=""
packages=""
rm -rf "$target/aar" "$gen"
mkdir -p "$target/classes" "$target/aar" "$gen"
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    -J "$gen" --extra-packages "${packages#:}" -F "$target/resources.ap_"
rm "$gen/com/braleria/pkschools/R.java"
