#!/usr/bin/env bash
# Builds the nmxqjni stand-in (stubs/nmxqjni/nmxqjni.c) into target/native/libnmxqjni.so.
set -euo pipefail
cd "$(dirname "$0")/../.."
java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter \
    -I"$java_home/include" -I"$java_home/include/linux" \
    -o target/native/libnmxqjni.so stubs/nmxqjni/nmxqjni.c -lpthread
