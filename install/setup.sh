#!/usr/bin/env bash
# Creates a server install home from the templates beside this script:
#
#   bash install/setup.sh HOME
#
# HOME must not exist yet. Afterwards HOME/bin/start.sh starts the server and HOME/bin/stop.sh
# stops it. The server listens on this machine only (127.0.0.1 / localhost); the ports can be
# chosen with these environment variables (defaults in brackets):
#   AH3_WEB_PORT (8080)  web UI          AH3_LISTEN_PORT (4567)     remote API
#   AH3_DERBY_PORT (11366)  database     AH3_BROKER_PORT (7915)     JMS broker
#   AH3_MULTICAST_PORT (65000)  licence events, on the seed's multicast group 228.228.228.228
# AH3_CLASSPATH is the server's classpath; when it is unset the project is compiled with Maven
# and its target/classes plus the Maven dependencies are used.
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "usage: $0 HOME" >&2
    exit 2
fi
src=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$src")
home=$1
if [ -e "$home" ]; then
    echo "$home already exists" >&2
    exit 1
fi

web_port=${AH3_WEB_PORT:-8080}
listen_port=${AH3_LISTEN_PORT:-4567}
derby_port=${AH3_DERBY_PORT:-11366}
broker_port=${AH3_BROKER_PORT:-7915}
multicast_port=${AH3_MULTICAST_PORT:-65000}

mkdir -p "$home"
home=$(cd "$home" && pwd)
mkdir -p "$home"/bin "$home"/conf/server "$home"/plugin \
         "$home"/var/{log,temp,db,artifacts,codestation,published,reports,mavencache,changelog} \
         "$home"/opt/tomcat/{conf,webapps,logs,temp,work}

if [ -z "${AH3_CLASSPATH:-}" ]; then
    (cd "$root" && mvn -q -B compile dependency:build-classpath -Dmdep.outputFile="$home/bin/deps.classpath")
    AH3_CLASSPATH="$root/target/classes:$(cat "$home/bin/deps.classpath")"
    rm "$home/bin/deps.classpath"
fi
printf '%s\n' "$AH3_CLASSPATH" > "$home/bin/classpath.txt"

# random passwords; the server encrypts them in installed.properties on its first start
password() { tr -dc 'A-Za-z0-9' < /dev/urandom | head -c 20 || true; }
db_password=$(password)
keystore_password=$(password)

sed -e "s/@DERBY_PORT@/$derby_port/g" -e "s/@WEB_PORT@/$web_port/g" \
    -e "s/@BROKER_PORT@/$broker_port/g" -e "s/@DB_PASSWORD@/$db_password/g" \
    -e "s/@KEYSTORE_PASSWORD@/$keystore_password/g" \
    "$src/conf/server/installed.properties" > "$home/conf/server/installed.properties"
cp "$src/conf/server/security-requirements.xml" "$home/conf/server/"
cp "$src/conf/server.policy" "$home/conf/"
cp "$src/opt/tomcat/conf/server.xml" "$src/opt/tomcat/conf/catalina.properties" "$home/opt/tomcat/conf/"
# the broker process that install.server.launchBrokerProcess starts runs on conf/ and every file in
# lib/: links to the server's own classpath
mkdir -p "$home"/opt/apache-activemq/{conf,lib}
cp "$src/opt/apache-activemq/conf/log4j.properties" "$home/opt/apache-activemq/conf/"
i=0
IFS=: read -ra entries <<< "$AH3_CLASSPATH"
for entry in "${entries[@]}"; do
    i=$((i + 1))
    ln -s "$entry" "$home/opt/apache-activemq/lib/$i-$(basename "$entry")"
done
cp "$src/bin/start.sh" "$src/bin/stop.sh" "$home/bin/"

# the server's key: alias ah3_server in a JKS keystore, key password = keystore password
keytool -genkeypair -alias ah3_server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" -storetype JKS -keystore "$home/conf/ah3.keystore" \
    -storepass "$keystore_password" -keypass "$keystore_password" 2>/dev/null

# the database: schema and seed rows, and the server's addresses on this machine
java -Dderby.system.home="$home/var/db" -cp "$AH3_CLASSPATH" "$src/CreateDatabase.java" "$home/var/db/anthill3" anthill3 \
    127.0.0.1 "$listen_port" "$multicast_port" "http://127.0.0.1:$web_port"

echo "Created $home: start the server with $home/bin/start.sh, stop it with $home/bin/stop.sh"
