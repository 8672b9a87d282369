#!/usr/bin/env bash
# Asks the server of this install home to stop (it checks every second) and returns.
cd "$(dirname "$0")"
home=$(cd .. && pwd)
exec java -cp "$home/conf/server:$(cat classpath.txt)" \
    com.torrotix.anthill3.main.server.AnthillServerShutdown
