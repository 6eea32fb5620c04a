#!/bin/sh
# Does for the build what Android's Gradle plugin would: puts the classes of each resolved AAR
# (in target/aar) into target/classes, and links the app's resources with the libraries' into
# the resource APK that Robolectric reads, writing R for the app and each library package.
# Usage: build/aar.sh FRAMEWORK_RES_APK (from the project's root, as Maven runs it)
set -e
aars=target/aar
classes=target/classes
mkdir -p "$classes" "$aars/res" target/generated-sources/r
res_dirs=""
packages=""
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -p "$aar" classes.jar > "$aars/classes.jar"
    unzip -qo "$aars/classes.jar" -d "$classes"
    case "$name" in monitor-*|espresso-*) continue;; esac  # Robolectric's own, test scope
    if unzip -l "$aar" 'res/*' > /dev/null 2>&1; then
        rm -rf "$aars/res/$name"
        unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$aars/res/$name"
        # Debian's aapt predates <id> tags and the android:lStar attribute
        find "$aars/res/$name/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
            -e '/"android:lStar"/d' {} +
        res_dirs="$res_dirs -S $aars/res/$name/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars/res/$name/AndroidManifest.xml" | head -n 1)
        packages="$packages:$package"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res_dirs \
    --extra-packages "${packages#:}" -I "$1" -J target/generated-sources/r -F target/resources.ap_
