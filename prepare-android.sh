# Run by Maven in generate-sources: puts the AARs' classes on the class path and packages the
# resources with Debian's aapt, making the libraries' R classes. React Native comes from npm.
set -e
cd target
if [ ! -f react-native.aar ]; then
    npm pack -q react-native@0.70.15 >/dev/null
    tar xzf react-native-0.70.15.tgz --strip-components=7 \
        package/android/com/facebook/react/react-native/0.70.15/react-native-0.70.15-release.aar
    mv react-native-0.70.15-release.aar react-native.aar && rm react-native-0.70.15.tgz
fi
rm -rf aar generated-sources/r && mkdir -p aar classes generated-sources/r
packages=()
for file in react-native.aar aars/*.aar; do
    name=$(basename "$file" .aar)
    unzip -qo "$file" -d "aar/$name"
    for jar in aar/$name/classes.jar aar/$name/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml")
    if [ -d "aar/$name/res" ]; then
        # aapt v1 knows neither <id name=.../> nor API 31's android:lStar.
        find "aar/$name/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
            -e 's/android:lStar/lStar/g' {} +
        resources+=(-S "aar/$name/res")
        [ "$package" != androidx.appcompat ] && packages+=("$package")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J generated-sources/r \
    --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")"
