#!/bin/sh
# Usage: build-native.sh <basedir> <build-dir>
# Compiles the LbsClient stand-in (stubs/LbsClient/*.c) into <build-dir>/native/libLbsClient.so against the JDK's
# JNI headers and the headers javac -h wrote to <build-dir>/native/include.
set -e
BASEDIR=$1
OUT=$2
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$OUT/native"
gcc -shared -fPIC -O2 -Wall -Werror \
  -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I"$OUT/native/include" \
  -o "$OUT/native/libLbsClient.so" "$BASEDIR"/stubs/LbsClient/*.c
