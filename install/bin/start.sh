#!/usr/bin/env bash
# Starts the server in this install home (made by install/setup.sh) and runs it in the foreground
# until bin/stop.sh stops it. Its log is var/log/ah3server.out.
cd "$(dirname "$0")"
home=$(cd .. && pwd)
exec java -cp "$home/conf/server:$(cat classpath.txt)" \
    -Dcatalina.home="$home/opt/tomcat" -Dcatalina.base="$home/opt/tomcat" \
    -Djava.io.tmpdir="$home/var/temp" \
    -Djava.security.policy=="$home/conf/server.policy" \
    com.torrotix.anthill3.main.server.AnthillServer
