#!/usr/bin/env bash
# Builds libsqlitenative (the JNI side of ZallaTia.SQLite3.SQLite3) with gcc over the system's libsqlite3,
# and libprinting (stand-in, stubs/native/printing.c), for the machine it runs on (x86_64 or Arm).
set -euo pipefail
target=$1
jdk=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/native"
shopt -s nullglob
sources=("$root"/src/main/jni/*.c)
[ ${#sources[@]} -gt 0 ] || exit 0
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" "${sources[@]}" -lsqlite3 \
  -o "$target/native/libsqlitenative.so"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" "$root"/stubs/native/printing.c \
  -o "$target/native/libprinting.so"
