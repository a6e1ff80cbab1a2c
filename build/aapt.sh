#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their classes into target/classes, test-only ones into
# target/test-classes) and runs Debian's aapt on the app's and the libraries' resources: it makes
# the R classes (target/generated-sources/r) and the resources package that Robolectric loads
# (target/resources.ap_). Skipped when its inputs are unchanged.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t=target
runtime=$(tr ':' '\n' < $t/aars-runtime.txt | sort -u)
testonly=$(comm -13 <(echo "$runtime") <(tr ':' '\n' < $t/aars-test.txt | sort -u))

stamp=$( (echo "$runtime" "$testonly"; find src/main/res src/main/AndroidManifest.xml build/aapt.sh -type f -print0 \
	| sort -z | xargs -0 sha1sum) | sha1sum)
if [ -f $t/aapt.stamp ] && [ "$(cat $t/aapt.stamp)" = "$stamp" ] && [ -f $t/resources.ap_ ]; then
	echo "aapt: inputs unchanged"
	exit 0
fi

rm -rf $t/aars $t/generated-sources/r
mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r
unpack() { # aar, classes folder
	local dir=$t/aars/$(basename "$1" .aar)
	unzip -qo "$1" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
	done
	echo "$dir"
}

resdirs=() packages=()
for aar in $runtime; do
	dir=$(unpack "$aar" $t/classes)
	[ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
for aar in $testonly; do
	unpack "$aar" $t/test-classes > /dev/null
done

# What aapt v1 can't take in the libraries' newer resource files.
find $t/aars -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
	-e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
	-e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
	-e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
	-e 's#<attr name="android:lStar"( format="[^"]*")? */>#<attr name="android_lStar" format="float"/>#g'
find $t/aars -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
	-S src/main/res "${resdirs[@]}" -I "$framework" -J $t/generated-sources/r \
	--custom-package lt.allevel.android.rp.player \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	--output-text-symbols $t -F $t/resources.ap_
echo "$stamp" > $t/aapt.stamp
