#!/usr/bin/env bash
# Unpacks each AAR in $1 into $1/unpacked/<name> and its classes (classes.jar, libs/*.jar) into
# the class folder $2, so that javac and surefire see them with no extra classpath.
set -euo pipefail
aars="$1"; classes="$2"
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  dir="$aars/unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
  done
  # aapt v1 takes no <id name=.../> tags in values files; the same id as an item it takes.
  if [ -d "$dir/res" ]; then
    grep -rl '<id name=' "$dir/res" --include='*.xml' | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
  fi
done
