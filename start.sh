#!/usr/bin/env bash
# Starts the KB server stand-in (stubs/kbserver) on this machine, then the product; the stand-in stops when the
# workbench closes. Settings: KBSERVER_PORT (8180), KBSERVER_DATA (~/.elvilix/kbserver), ELVILIX_USER (the system user).
cd "$(dirname "$0")" || exit 1
PORT=${KBSERVER_PORT:-8180}
DATA=${KBSERVER_DATA:-$HOME/.elvilix/kbserver}
java -jar stubs/kbserver/target/kbserver.jar "$PORT" "$DATA" &
KB=$!
trap 'kill $KB 2>/dev/null' EXIT
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && break; sleep 0.2; done
java -Delvilix.kbserver.url="http://localhost:$PORT/elvilix" -Delvilix.user="${ELVILIX_USER:-$(id -un)}" \
	-jar product/target/runtime/launcher.jar "$@"
