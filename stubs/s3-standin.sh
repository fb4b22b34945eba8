#!/usr/bin/env bash
# Stand-in for S3: serves s3rver (npm, 3.7.1) on https://127.0.0.1 (port 443) with a self-signed
# certificate for localhost and 127.0.0.1, runs the given command with S3_ENDPOINT set to it, then
# stops the server. Each run starts with no buckets. Java clients need
# -Dcom.amazonaws.sdk.disableCertChecking=true.
# Usage: bash stubs/s3-standin.sh COMMAND [ARG]...
set -eu
dir="$(cd "$(dirname "$0")/.." && pwd)/target/s3rver"
rm -rf "$dir/data"
mkdir -p "$dir/data"
[ -x "$dir/node_modules/.bin/s3rver" ] ||
    npm install --prefix "$dir" --no-audit --no-fund --silent s3rver@3.7.1
[ -f "$dir/cert.pem" ] ||
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost \
        -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
        -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
"$dir/node_modules/.bin/s3rver" --silent -d "$dir/data" -a 127.0.0.1 -p 443 \
    --key "$dir/key.pem" --cert "$dir/cert.pem" &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do
    curl -sk -o /dev/null https://127.0.0.1/ && break
    sleep 0.2
done
S3_ENDPOINT=https://127.0.0.1 "$@"
