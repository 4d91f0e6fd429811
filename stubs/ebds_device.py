#!/usr/bin/env python3
"""Stand-in for an EBDS bill acceptor, for running the library without the device.

Not the device: a pty pair whose device end is linked at the path given on the command line
(a /dev/ttyUSB<n> name, so that port listings find it). It reads EBDS frames from the host,
checks their framing and checksum, and answers them as the device would.

Usage: python3 stubs/ebds_device.py /dev/ttyUSB<n>
Prints "ready <path>" once the port can be opened. Commands on standard input, one a line:
  silent    stop answering
  resume    answer again, reporting power-up
"""
import os
import pty
import select
import signal
import sys
import tty

STX, ETX = 0x02, 0x03


def checksum(frame):
    c = 0
    for b in frame[1:-2]:
        c ^= b
    return c


def frame(ctrl, data):
    f = bytearray([STX, len(data) + 5, ctrl]) + bytes(data) + bytearray([ETX, 0])
    f[-1] = checksum(f)
    return bytes(f)


class Device:
    def __init__(self):
        self.powerup = True
        self.silent = False

    def status(self):
        """d0-d5: idling, cassette attached, power-up while it is to be reported."""
        d2 = 0x01 if self.powerup else 0x00
        self.powerup = False
        return [0x01, 0x10, d2, 0x00, 0x01, 0x10]

    def command(self, line):
        words = line.split()
        if words == ["silent"]:
            self.silent = True
        elif words == ["resume"]:
            self.silent = False
            self.powerup = True
        elif words:
            print("unknown command: " + line.strip(), file=sys.stderr, flush=True)

    def answer(self, f):
        """The reply to a well-formed frame f, or None."""
        if self.silent:
            return None
        ack, kind = f[2] & 0x01, f[2] & 0x70
        if kind == 0x10:
            return frame(0x20 | ack, self.status())
        print("unhandled frame: " + f.hex(), file=sys.stderr, flush=True)
        return None


def main():
    link = sys.argv[1]
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.islink(link):
        os.unlink(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    device = Device()
    buf = bytearray()
    inputs = [master, sys.stdin]
    print("ready " + link, flush=True)
    try:
        while True:
            for r in select.select(inputs, [], [])[0]:
                if r is sys.stdin:
                    line = sys.stdin.readline()
                    if line:
                        device.command(line)
                    else:
                        inputs.remove(sys.stdin)
                    continue
                buf += os.read(master, 4096)
                while buf:
                    if buf[0] != STX:
                        del buf[0]
                        continue
                    if len(buf) < 2 or (buf[1] >= 5 and len(buf) < buf[1]):
                        break
                    n = buf[1]
                    f = bytes(buf[:n])
                    if n < 5 or f[-2] != ETX or f[-1] != checksum(f):
                        print("bad frame: " + f.hex(), file=sys.stderr, flush=True)
                        del buf[0]
                        continue
                    del buf[:n]
                    reply = device.answer(f)
                    if reply:
                        os.write(master, reply)
    finally:
        os.unlink(link)


if __name__ == "__main__":
    main()
