#!/usr/bin/env bash
# 带着 stubs/ 里的替身启动 SELROVIA：编好 Windows API 替身（win32/）、起好声卡替身（audio/），
# 再用 JDK 25 运行 target/selrovia.jar；参数原样交给 DesktopApp。没有显示器时放在 xvfb-run -a 下面跑。
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(dirname "$HERE")
export JAVA_HOME=${JAVA_HOME:-$(echo /usr/lib/jvm/temurin-25-jdk-*)}
make -s -C "$HERE/win32"
"$HERE/audio/start.sh"
JAR="$ROOT/target/selrovia.jar"
if [ ! -f "$JAR" ] || [ -n "$(find "$ROOT/src/main" "$ROOT/pom.xml" -newer "$JAR" -type f | head -1)" ]; then
    (cd "$ROOT" && mvn -q -B package -DskipTests)
fi
export LD_LIBRARY_PATH="$HERE/win32/lib${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}"
exec "$JAVA_HOME/bin/java" -jar "$JAR" "$@"
