#!/usr/bin/env bash
# 声卡替身：这台机器没有声卡，用 Debian 的 PulseAudio 起一个没有硬件的音频服务器（没在跑才起）。
# 空 sink「speaker」当扬声器；空 sink「mic」的 monitor 是默认音源，也就是麦克风。
# javax.sound 打开的 ALSA 默认设备经 libasound2-plugins 的 pulse 插件落到这里。
#   往麦克风里放声音：paplay -d mic speech.wav
#   录下扬声器放出的声音：parec -d speaker.monitor --file-format=wav out.wav
# 用法：start.sh [NAME ...]  另为每个 NAME 建一对 NAME_speaker / NAME_mic，给同一台机器上的
# 第二个实例用：PULSE_SINK=NAME_speaker PULSE_SOURCE=NAME_mic.monitor
set -e
if ! pactl info >/dev/null 2>&1; then
    pulseaudio -D --exit-idle-time=-1 2>/dev/null
    for _ in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
fi
pair() {
    for s in "$1" "$2"; do
        pactl list short sinks | cut -f2 | grep -qx "$s" \
            || pactl load-module module-null-sink sink_name="$s" sink_properties=device.description="$s" >/dev/null
    done
}
pair speaker mic
pactl set-default-sink speaker
pactl set-default-source mic.monitor
for n in "$@"; do pair "${n}_speaker" "${n}_mic"; done
