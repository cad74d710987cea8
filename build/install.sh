#!/bin/bash
# Installs what the build needs beside Maven and the JDK: Debian's aapt 1 and the Android framework resources.
set -e
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] && exit 0
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res
