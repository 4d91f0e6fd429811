#!/usr/bin/env python3
"""Stand-in for an EBDS bill acceptor, for running the library without the device.

Not the device: a pty pair whose device end is linked at the path given on the command line
(a /dev/ttyUSB<n> name, so that port listings find it). It reads EBDS frames from the host,
checks their framing and checksum, and answers them as the device would.

Usage: python3 stubs/ebds_device.py /dev/ttyUSB<n> [IMAGE]
IMAGE: where a flash download's image is written, packet by packet as it arrives.
Prints "ready <path>" once the port can be opened. Commands on standard input, one a line:
  bill <ISO> <value>   a note to stack, such as: bill USD 20
  barcode <text>       a voucher to stack
  silent               stop answering
  resume               answer again, reporting power-up
  nak                  NAK the next download packet, giving the last good packet number
A document queued by bill or barcode is reported at the next polls: accepting, then stacked
(extended note or barcode reply), then idling. A soft reset gets no reply: the device is silent for
about a second, then reports power-up. A command carrying the ACK bit of the last acknowledged
reply is taken as a resend, and that reply is sent again.
"""
import decimal
import os
import pty
import signal
import sys
import threading
import time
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
    def __init__(self, image):
        self.image = image
        self.powerup = True
        self.silent = False
        self.quiet_until = 0
        self.last = None
        self.nak = False
        self.fast = False
        self.documents = []
        self.accepting = None

    def status(self, d0=0x01):
        """d0-d5: d0 as given (idling), cassette attached, power-up while it is to be reported."""
        d2 = 0x01 if self.powerup else 0x00
        self.powerup = False
        return [d0, 0x10, d2, 0x00, 0x01, 0x10]

    def poll(self, ack):
        """Reply to an omnibus poll: feeds, then stacks the next queued document."""
        if self.accepting is None and self.documents:
            self.accepting = self.documents.pop(0)
            return frame(0x20 | ack, self.status(0x02))
        if self.accepting is None:
            return frame(0x20 | ack, self.status())
        kind, data = self.accepting
        self.accepting = None
        return frame(0x70 | ack, [kind] + self.status(0x10) + data)

    @staticmethod
    def note(iso, value):
        """Extended note block: index 0, ISO, base, sign, exponent, orientation, type, series,
        compatibility, version, classification genuine, two reserved bytes."""
        sign, digits, exp = decimal.Decimal(value).normalize().as_tuple()
        base = int("".join(map(str, digits)))
        text = "%s%03d%s%02d" % (iso, base, "+" if exp >= 0 else "-", abs(exp))
        return [0] + list(text.encode()) + [0] + list(b"ABCD") + [4, 0, 0]

    def command(self, line):
        words = line.split()
        if len(words) == 3 and words[0] == "bill":
            self.documents.append((0x02, self.note(words[1], words[2])))
        elif len(words) == 2 and words[0] == "barcode":
            self.documents.append((0x01, list(words[1][:28].ljust(28, "(").encode())))
        elif words == ["silent"]:
            self.silent = True
        elif words == ["resume"]:
            self.silent = False
            self.powerup = True
        elif words == ["nak"]:
            self.nak = True
        elif words:
            print("unknown command: " + line.strip(), file=sys.stderr, flush=True)

    def download(self, f, ack):
        """Flash download: start (8 bytes), baud rate (6), then 7-bit or 8-bit packets."""
        if len(f) == 8:
            self.packets, self.fast, self.good = {}, False, 0xFFFF
            status = self.status()
            status[3] |= 0x02
            self.powerup = True
            return frame(0x50 | ack, status)
        if len(f) == 6:
            self.fast = True
            return f
        if self.fast:
            number, data = f[3] | f[4] << 8, f[5:-2]
        else:
            number = f[3] << 12 | f[4] << 8 | f[5] << 4 | f[6]
            data = bytes(f[i] << 4 | f[i + 1] for i in range(7, len(f) - 2, 2))
        if self.nak:
            self.nak = False
            ack ^= 1
        else:
            self.packets[number], self.good = data, number
            if self.image:
                with open(self.image, "wb") as out:
                    out.write(b"".join(self.packets[n] for n in sorted(self.packets)))
        if self.fast:
            return frame(0x50 | ack, [self.good & 0xFF, self.good >> 8])
        return frame(0x50 | ack, [self.good >> s & 0x0F for s in (12, 8, 4, 0)])

    def run(self, f, ack, kind):
        if kind == 0x10:
            return self.poll(ack)
        if kind == 0x50:
            return self.download(f, ack)
        if kind == 0x60 and f[3:6] == b"\x7f\x7f\x7f":
            self.quiet_until = time.monotonic() + 1.0
            self.powerup = True
            return None
        print("unhandled frame: " + f.hex(), file=sys.stderr, flush=True)
        return None

    def answer(self, f):
        """The reply to a well-formed frame f, or None."""
        if self.silent or time.monotonic() < self.quiet_until:
            return None
        ack = f[2] & 0x01
        if self.last and self.last[0] == ack:
            return self.last[1]
        reply = self.run(f, ack, f[2] & 0x70)
        self.last = (ack, reply) if reply and reply[2] & 0x01 == ack else None
        return reply


def main():
    link = sys.argv[1]
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.islink(link):
        os.unlink(link)
    os.symlink(os.ttyname(slave), link)
    for sig in (signal.SIGTERM, signal.SIGHUP):
        signal.signal(sig, lambda *_: sys.exit(0))
    device = Device(sys.argv[2] if len(sys.argv) > 2 else None)
    buf = bytearray()
    threading.Thread(target=lambda: [device.command(line) for line in sys.stdin], daemon=True).start()
    print("ready " + link, flush=True)
    try:
        while True:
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
