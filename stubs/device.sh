#!/usr/bin/env bash
# Stand-in for a serial device (the scan head or the GY-56 L1): a socat pseudo-terminal pair.
# Usage: bash stubs/device.sh PORT DEVICE_END
# The library opens PORT; bytes written at DEVICE_END reach it as the device's, and what it sends is
# read at DEVICE_END. Runs until stopped; socat then removes both links.
exec socat pty,raw,echo=0,link="$1" pty,raw,echo=0,link="$2"
