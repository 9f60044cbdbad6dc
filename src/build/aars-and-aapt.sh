# Unzips the AARs that Maven copied (classes onto the class path), writes BuildConfig, and runs
# Debian's aapt over the app's res/ and the libraries' res/: R for every package and the resource APK.
set -euo pipefail
MAIN=$1; TARGET=$2; FRAMEWORK=$3
FILES=$TARGET/aar-files; AAR=$TARGET/aar; GEN=$TARGET/generated-sources/r; APK=$TARGET/resources.ap_
mkdir -p "$AAR" "$GEN" "$TARGET/classes" "$TARGET/test-classes"
x() { unzip -q -o "$1" -d "$2"; }
res_args=(-S "$MAIN/res"); asset_args=(); pkgs=()
[ -d "$MAIN/assets" ] && asset_args+=(-A "$MAIN/assets")
for f in "$FILES"/main/*.aar; do
  n=$(basename "$f" .aar); d=$AAR/$n; rm -rf "$d"; x "$f" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$TARGET/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # R class for every library with a non-empty R.txt (as the Gradle plugin does)
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then asset_args+=(-A "$d/assets"); fi
done
for f in "$FILES"/test/*.aar; do          # test-only AARs (androidx.test:monitor, espresso-idling-resource)
  n=$(basename "$f" .aar); [ -f "$FILES/main/$n.aar" ] && continue
  d=$AAR/test-$n; rm -rf "$d"; x "$f" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$TARGET/test-classes"; done
done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"
# BuildConfig for the app package (the Gradle plugin would generate it; apps use BuildConfig.DEBUG)
attr() { sed -n "s/.*$1=\"\([^\"]*\)\".*/\1/p" "$MAIN/AndroidManifest.xml" | head -1; }
APP_PKG=$(attr package); mkdir -p "$GEN/${APP_PKG//.//}"
cat > "$GEN/${APP_PKG//.//}/BuildConfig.java" <<JAVA
package $APP_PKG;
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "$APP_PKG";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = $(attr 'android:versionCode');   // manifest must have it
  public static final String VERSION_NAME = "$(attr 'android:versionName')";
}
JAVA
pkgs+=(com.selvoro.player)   # the player SDK reads its settings through its own R
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$MAIN/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${res_args[@]}" "${asset_args[@]}" -J "$GEN" --extra-packages "$extra" -F "$APK"
