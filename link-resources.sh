#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that Maven copied, puts their classes on the
# class path and links the app's resources with theirs through Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() pkgs=()
for scope in main test; do
    out=classes
    [ $scope = test ] && out=test-aar-classes
    mkdir -p $out
    for aar in aar-$scope/*.aar; do
        [ -f "$aar" ] || continue
        d=aar/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out
        done
        [ $scope = main ] || continue
        if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            # aapt v1 knows no <id name="x"/> (aapt2's form) in values files
            find "$d/res" -path '*values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$d/res")
        fi
        pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
        # androidx.fragment's R is committed; androidx.core is the custom package
        case $pkg in androidx.fragment|androidx.core) ;; *) pkgs+=("$pkg") ;; esac
    done
done
mkdir -p generated-sources/aapt
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/aapt \
    --custom-package androidx.core --extra-packages "$extra" -F resources.ap_
