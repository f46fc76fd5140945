#!/usr/bin/env bash
# Unpacks each fetched AAR (classes.jar, res/, AndroidManifest.xml) into a folder of its own.
set -euo pipefail
dir=$1
for aar in "$dir"/files/*.aar; do
  out=$dir/$(basename "$aar" .aar)
  [ "$aar" -nt "$out/AndroidManifest.xml" ] || continue
  rm -rf "$out"; mkdir -p "$out"
  (cd "$out" && jar xf "$aar" classes.jar AndroidManifest.xml && { unzip -q -o "$aar" 'res/*' 2>/dev/null || true; })
  [ -f "$out/classes.jar" ] || jar cf "$out/classes.jar" -C "$out" AndroidManifest.xml
done
touch "$dir/unpacked"
