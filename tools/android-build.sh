#!/usr/bin/env bash
# Called by the pom in generate-sources: unpacks the support library AARs that Maven fetched,
# puts their classes.jar on the class path (target/classes) and links the resources with aapt,
# which writes R for the app and for each library package, and target/resources.ap_.
set -euo pipefail
repo=$1 target=$2 base=$3
support="appcompat-v7 support-v4 recyclerview-v7 preference-v7 support-compat support-core-ui support-core-utils
 support-fragment drawerlayout viewpager localbroadcastmanager customview loader versionedparcelable
 support-vector-drawable animated-vector-drawable coordinatorlayout cursoradapter documentfile interpolator print
 slidingpanelayout swiperefreshlayout support-media-compat asynclayoutinflater"
aars=""
for a in $support; do aars="$aars com/android/support/$a/28.0.0/$a-28.0.0.aar"; done
for a in runtime livedata livedata-core viewmodel; do aars="$aars android/arch/lifecycle/$a/1.1.1/$a-1.1.1.aar"; done
aars="$aars android/arch/core/runtime/1.1.1/runtime-1.1.1.aar"
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r"
for f in $aars; do
  d="$target/aars/$(basename "$f" .aar)"
  # android.arch.core's runtime shares its file name with android.arch.lifecycle's.
  case $f in android/arch/core/*) d="$d-core" ;; esac
  if [ ! -d "$d" ]; then
    unzip -qo "$repo/$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$target/classes" -x "META-INF/*" || [ $? = 11 ]; fi
  fi
done
# Robolectric needs androidx.test:monitor's classes at test time.
m="$repo/androidx/test/monitor/1.8.0/monitor-1.8.0.aar"
[ -f "$target/aars/monitor/classes.jar" ] || unzip -qo "$m" classes.jar -d "$target/aars/monitor"
res=""
for a in appcompat-v7 preference-v7 recyclerview-v7 support-compat support-media-compat coordinatorlayout; do
  res="$res -S $target/aars/$a-28.0.0/res"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:android.support.fragment:android.support.graphics.drawable:android.support.slidingpanelayout:android.support.swiperefreshlayout:android.support.coreui:android.support.v4:android.support.coreutils:android.support.asynclayoutinflater:android.support.v7.viewpager:android.support.customview:android.support.drawerlayout:android.support.loader
