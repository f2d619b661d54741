#!/bin/sh
# Starts the stand-in SFTP server (stubs/sftpstub/StubSftpServer.java) on port 22 of this machine,
# runs the example program SFTPExampleUtil against it, then stops the stand-in.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
root=target/example-root
home=target/example-home
rm -rf "$root" "$home/.ssh/known_hosts"
mkdir -p "$root/test"
for name in a b c; do echo "sample $name" > "$root/test/$name.txt"; done

java -cp "$cp" -Djdk.net.hosts.file=stubs/hosts sftpstub.StubSftpServer "$root" 22 test test test "$home/.ssh/known_hosts" &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null || true' EXIT
while [ ! -s "$home/.ssh/known_hosts" ]; do
    kill -0 $server 2>/dev/null || { echo "the stand-in SFTP server did not start" >&2; exit 1; }
    sleep 0.2
done

java -cp "$cp" -Duser.home="$home" -Djdk.net.hosts.file=stubs/hosts gov.velvibex.sftpUtil.SFTPExampleUtil
