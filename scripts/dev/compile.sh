#!/usr/bin/env bash
# Developer tool: compiles Kotlin then Java sources (dirs or files) as the Maven build does, into
# OUTDIR, without Maven. Needs a prior `mvn -q generate-sources` (for target/classes and R).
# usage: scripts/dev/compile.sh OUTDIR SRC...   (errors in OUTDIR.klog / OUTDIR.jlog)
out=$1; shift
R=$(cd "$(dirname "$0")/../.." && pwd)
[ -f "$R/target/compile.cp" ] || (cd "$R" && mvn -q dependency:build-classpath -DincludeScope=compile -Dmdep.outputFile=target/compile.cp)
[ -f "$R/target/kotlinc.cp" ] || (cd "$R" && mvn -q dependency:get -Dartifact=org.jetbrains.kotlin:kotlin-compiler-embeddable:1.9.24 >/dev/null \
  && printf '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>k</artifactId><version>1</version><dependencies><dependency><groupId>org.jetbrains.kotlin</groupId><artifactId>kotlin-compiler-embeddable</artifactId><version>1.9.24</version></dependency></dependencies></project>' > target/kotlinc-pom.xml \
  && mvn -q -f target/kotlinc-pom.xml dependency:build-classpath -Dmdep.outputFile="$R/target/kotlinc.cp")
CP="$R/target/classes:$(cat "$R/target/compile.cp")"
mkdir -p "$out"
java -Xmx6g -cp "$(cat "$R/target/kotlinc.cp")" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 1.8 -nowarn -Xnullability-annotations=@android.annotation:warn \
  -cp "$CP" -d "$out" "$@" 2>&1 | grep -v "^warning:" > "$out.klog"
[ "${PIPESTATUS[0]}" = 0 ] || exit 1
jf=$(for s in "$@"; do if [ -d "$s" ]; then find "$s" -name '*.java'; else case $s in *.java) echo "$s";; esac; fi; done)
[ -z "$jf" ] && exit 0
javac -nowarn -Xmaxerrs 100000 -source 1.8 -target 1.8 -encoding UTF-8 -proc:none -cp "$out:$CP" -d "$out" $jf 2>&1 \
  | grep -v "^Note:\|^warning:" > "$out.jlog"
exit "${PIPESTATUS[0]}"
