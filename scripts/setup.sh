#!/usr/bin/env bash
# Puts Quasar 0.7.15_r3 (patched for Java 17 class files) and the DJVM 1.1.1 into the local Maven
# repository, out of the Corda 4.10 node capsule from Maven Central. Does nothing when both are there.
set -euo pipefail
repo=$(mvn -B -q help:evaluate -Dexpression=settings.localRepository -DforceStdout 2>/dev/null || echo "$HOME/.m2/repository")
quasar="$repo/co/paralleluniverse/quasar-core/0.7.15_r3/quasar-core-0.7.15_r3.jar"
djvm="$repo/net/corda/djvm/corda-djvm/1.1.1/corda-djvm-1.1.1.jar"
[ -f "$quasar" ] && [ -f "$djvm" ] && exit 0
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
here=$(cd "$(dirname "$0")" && pwd)
mvn -B -q dependency:copy -Dartifact=net.corda:corda:4.10 -DoutputDirectory="$work"
(cd "$work" && unzip -q -o corda-4.10.jar quasar-core-0.7.15_r3.jar corda-djvm-1.1.1.jar)
java "$here/PatchQuasar.java" "$work/quasar-core-0.7.15_r3.jar" "$work/quasar-core-patched.jar"
mvn -B -q install:install-file -Dfile="$work/quasar-core-patched.jar" -DgroupId=co.paralleluniverse \
    -DartifactId=quasar-core -Dversion=0.7.15_r3 -Dpackaging=jar
mvn -B -q install:install-file -Dfile="$work/corda-djvm-1.1.1.jar" -DgroupId=net.corda.djvm \
    -DartifactId=corda-djvm -Dversion=1.1.1 -Dpackaging=jar
