#!/usr/bin/env bash
# Puts the classes of every AAR that Maven resolved (target/aars.txt) into target/classes, then runs
# Debian's aapt over the app's and the AARs' resources: R classes and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ target/resources.ap_ -nt target/aars.txt ] && [ -z "$(find pom.xml build src/main/AndroidManifest.xml src/main/res -newer target/resources.ap_)" ]; then
    exit 0
fi
out=target/aars
gen=target/generated-r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes
res_args=()
packages=()
for aar in $(tr ':' ' ' < target/aars.txt); do
    dir="$out/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    [ -f "$dir/AndroidManifest.xml" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    # Rewrites that aapt v1 and the API 29 framework-res need (see ../shared/android-build.md)
    rm -rf "$dir"/res/*-v31 "$dir"/res/*-v34 "$dir"/res/*-v35
    find "$dir/res" -name '*.xml' -print0 | xargs -0 sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
        -e 's#<dimen name="m3_fab_corner_size">30%</dimen>#<item name="m3_fab_corner_size" type="dimen" format="fraction">30%</item>#'
    # Inline each @macro/x where it is used, then drop the definitions
    macros=$(sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\([\\"<]\\)|\2\\1|g#p' "$dir"/res/values/*.xml 2>/dev/null || true)
    if [ -n "$macros" ]; then
        find "$dir/res" -name '*.xml' -print0 | xargs -0 sed -i -e "$macros" -e '/<macro name=/d'
    fi
    [ -d "$dir/res/layout" ] && sed -i 's#"@id/#"@+id/#g' "$dir"/res/layout*/*.xml
    res_args+=(-S "$dir/res")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
    "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$gen" -F target/resources.ap_
# The first commit's own R classes of these packages keep their ids
for keep in androidx/lifecycle/ktx androidx/lifecycle/service androidx/savedstate/ktx androidx/lifecycle/viewmodel/ktx; do
    rm -f "$gen/$keep/R.java"
done
# android:lStar (API 31) was dropped above; core's code still reads its index, which now names the app's lStar
sed -i -E 's/^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' $(find "$gen" -name R.java)
javac -nowarn -d target/classes $(find "$gen" -name R.java)
