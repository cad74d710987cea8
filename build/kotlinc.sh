#!/bin/bash
# Runs kotlinc 1.7.22 with the kotlin-android-extensions plugin (synthetic views, Parcelize).
# Args: output dir, classpath, compiler classpath, then options and source dirs.
set -e
cd "$(dirname "$0")/.."
out=$1 cp=$2 kcp=$3; shift 3
# android-all carries Kotlin 1.9 module metadata that kotlinc 1.7 rejects: compile against its classes only.
all=$(tr ':' '\n' <<< "$cp" | grep android-all)
if [ ! -d target/android-all ]; then
    mkdir -p target/android-all && (cd target/android-all && jar xf "$all" && rm -rf META-INF)
fi
cp=$(tr ':' '\n' <<< "$cp" | grep -v -e android-all -e test-parameter-injector | paste -sd:)
ext=$(tr ':' '\n' <<< "$kcp" | grep kotlin-android-extensions)
mkdir -p "$out"
java -cp "$kcp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -d "$out" \
    -cp "$cp:$PWD/target/android-all:$PWD/target/aar-classes" -no-stdlib -no-reflect -nowarn -jvm-target 1.8 \
    -Xnullability-annotations=@android.annotation:warn -Xplugin="$ext" \
    -P "plugin:org.jetbrains.kotlin.android:package=com.ixrora.radio,plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res,plugin:org.jetbrains.kotlin.android:experimental=true" \
    "$@"
