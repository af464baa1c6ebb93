#!/usr/bin/env bash
# Called by Maven (generate-sources). Puts the classes of the androidx libraries that the dependency
# plugin copied to target/lib in target/classes, then makes R and the resource package
# (target/resources.ap_, read by Robolectric) from the app's and the libraries' res with Debian's aapt.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res= packages=
for lib in lib/*; do
  case $lib in
    *.jar) unzip -qo "$lib" -d classes ;;
    *.aar)
      dir=aar/$(basename "$lib" .aar)
      unzip -qo "$lib" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
      done
      if [ -d "$dir/res" ]; then
        # aapt v1 takes <id name="x"/> only as <item name="x" type="id"/>, and framework-res here lacks android:lStar.
        [ -f "$dir/res/values/values.xml" ] && sed -i -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' \
          -e '/android:lStar/d' "$dir/res/values/values.xml"
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
      fi ;;
  esac
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages "${packages#:}" -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name '*.java')
