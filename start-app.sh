#!/bin/sh
# Starts the stand-in server (stubs/hermes-server) on port 8642 and launches MainActivity under
# Robolectric through the StartApp host, which saves the window and prints what it shows.
set -e
cd "$(dirname "$0")"
[ -d stubs/hermes-server/node_modules ] || (cd stubs/hermes-server && npm ci --no-audit --no-fund)
node stubs/hermes-server/server.js 8642 &
server=$!
trap 'kill $server' EXIT
mvn -q test -Dtest=StartApp -Dhermes.update.base=http://127.0.0.1:8642/appdist "$@"
