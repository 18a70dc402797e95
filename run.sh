#!/usr/bin/env bash
# Starts one program of this project on the JVM flags it needs (jvm.options), after building it:
#   ./run.sh <main class> [arguments]
# SPARK_MASTER sets spark.master (default local[2]); CONF_DIR names a folder put first on the
# classpath, so that a faresAndRules.properties there is read in place of the shipped one.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests compile dependency:copy-dependencies
exec java @jvm.options -Dspark.master="${SPARK_MASTER:-local[2]}" \
  -cp "${CONF_DIR:+$CONF_DIR:}target/classes:target/dependency/*" "$@"
