#!/usr/bin/env bash
# Starts or stops the server stand-ins: mosquitto (MQTT broker), server.py (REST server, SMS codes in its log), box.py (classroom box).
# Usage: bash stubs/standins.sh start|stop     Logs, pid files and the served files: /tmp/bhshare-standins/
set -u
HERE="$(cd "$(dirname "$0")" && pwd)"
RUN=/tmp/bhshare-standins
HTTP_PORT="${STANDINS_HTTP_PORT:-80}"
BOX_PORT="${STANDINS_BOX_PORT:-9527}"
mkdir -p "$RUN"

alive() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
broker_up() { mosquitto_pub -h 127.0.0.1 -p 1883 -q 1 -t standins/ping -m ping 2>/dev/null; }
http_up() { curl -sf -o /dev/null -X POST "http://127.0.0.1:$HTTP_PORT/api/sys/getConfig" 2>/dev/null; }
box_up() { port_open "$BOX_PORT"; }

install_missing() {
    local missing=()
    command -v mosquitto >/dev/null || [ -x /usr/sbin/mosquitto ] || missing+=(mosquitto)
    command -v mosquitto_pub >/dev/null || missing+=(mosquitto-clients)
    command -v curl >/dev/null || missing+=(curl)
    if [ ${#missing[@]} -gt 0 ]; then
        echo "installing ${missing[*]}"
        apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
    fi
}

# launch NAME CHECK COMMAND...: starts COMMAND in its own session unless CHECK already passes, then waits for CHECK.
launch() {
    local name=$1 check=$2; shift 2
    if alive "$name" || $check; then
        echo "$name: already up"
        return 0
    fi
    setsid "$@" >"$RUN/$name.log" 2>&1 < /dev/null &
    echo $! >"$RUN/$name.pid"
    for _ in $(seq 100); do
        $check && { echo "$name: up (log $RUN/$name.log)"; return 0; }
        alive "$name" || break
        sleep 0.1
    done
    echo "$name: did not start, see $RUN/$name.log" >&2
    tail -5 "$RUN/$name.log" >&2
    return 1
}

start() {
    install_missing
    [ -x /usr/sbin/mosquitto ] && PATH="$PATH:/usr/sbin"
    launch mosquitto broker_up mosquitto -c "$HERE/mosquitto.conf" || return 1
    STANDINS_FILES="$RUN/files" launch server http_up python3 "$HERE/server.py" "$HTTP_PORT" || return 1
    launch box box_up python3 "$HERE/box.py" "$BOX_PORT" || return 1
    echo "SMS codes are printed in $RUN/server.log"
}

stop() {
    local name pid
    for name in box server mosquitto; do
        alive "$name" || { rm -f "$RUN/$name.pid"; continue; }
        pid=$(cat "$RUN/$name.pid")
        kill -- "-$pid" 2>/dev/null || kill "$pid"
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        rm -f "$RUN/$name.pid"
        echo "$name: stopped"
    done
    rm -rf "$RUN/files"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
