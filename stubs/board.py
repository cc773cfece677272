#!/usr/bin/env python3
"""Stand-in board: not the real hardware. It plays the two PC681 scales (with the scanner data in
their frames) and the two LED strips on pseudo-terminals linked at the board's UART paths, so that
the SDK and the demo app can run on a machine with no scale, scanner or LED board.

  python3 stubs/board.py [--fifo PATH]

Links /dev/ttyS5 (right scale), /dev/ttyS7 (left scale), /dev/ttyS4 (upper LED strip) and the first
free /dev/ttyS<n> (lower LED strip on its own port), and /system/bin/stty to this machine's stty
when that path is missing; the links are undone when it stops (Ctrl-C, SIGTERM).
Lines on standard input, or on the FIFO, set a scale's state: `right weight 1250` (gross grams),
`left stable 0`, `right scan 6901234567890` (sent once, in the next frame).
It prints each message it receives from the app and each reply it sends.
"""
import argparse, os, select, shutil, signal, sys, threading, time, tty

HEADER, FOOTER = ord('>'), ord('<')


def checksum(data):
    return sum(data) & 0xFF


def framed_messages(buffer):
    """Splits '>' body checksum '<' messages (body in capitals and digits) off the buffer."""
    messages = []
    while True:
        start = buffer.find(HEADER)
        if start < 0:
            return messages, bytearray()
        end = start + 1
        while end < len(buffer) and buffer[end:end + 1].isalnum():  # ASCII only
            end += 1
        if end + 1 >= len(buffer):
            return messages, buffer[start:]
        body = bytes(buffer[start + 1:end])
        if buffer[end + 1] == FOOTER and body:
            messages.append((body.decode('ascii'), buffer[end] == checksum(body)))
            buffer = buffer[end + 2:]
        else:
            buffer = buffer[start + 1:]


class Port:
    def __init__(self, name, path):
        self.name, self.path = name, path
        self.master, self.slave = os.openpty()
        tty.setraw(self.slave)  # no echo, so nothing written to the app comes back as input
        os.set_blocking(self.master, False)
        self.lock = threading.Lock()
        self.received = bytearray()

    def send(self, data):
        with self.lock:
            try:
                os.write(self.master, data)
            except (BlockingIOError, OSError):
                pass  # nobody reads the port: the message is lost, as on a wire


class Scale(Port):
    def __init__(self, name, path):
        super().__init__(name, path)
        self.gross, self.zero_offset, self.tare, self.stable = 0, 0, 0, True
        self.scan, self.interval, self.heartbeat = '', 0.05, 0

    def frame(self):
        gross = self.gross - self.zero_offset
        net = gross - self.tare
        scan, self.scan = self.scan.encode('ascii'), ''
        self.heartbeat = (self.heartbeat + 1) & 0xFFFF
        body = b'\n\r' + b'%07d' % net + b'%07d' % gross + (b'1' if self.stable else b'0')
        body += (b'1' if gross == 0 else b'0') + (b'1' if self.tare else b'0') + b'000'
        body += bytes([self.heartbeat & 0xFF, self.heartbeat >> 8]) + b'%02d' % len(scan) + scan
        return bytes([HEADER]) + body + bytes([checksum(body), FOOTER])

    def handle(self, data):
        self.received += data
        text = self.received.decode('ascii', 'replace')
        if 'FASTSET:{FRQ=' in text and '}' in text.split('FASTSET:{FRQ=', 1)[1]:
            rate = text.split('FASTSET:{FRQ=', 1)[1].split('}', 1)[0]
            print(f'{self.name} <- FASTSET:{{FRQ={rate}}}', flush=True)
            if rate.isdigit() and int(rate) > 0:
                self.interval = 1 / int(rate)
            self.received = self.received[text.index('}', text.index('FASTSET:{FRQ=')) + 1:]  # one character a byte
        messages, self.received = framed_messages(self.received)
        for body, valid in messages:
            print(f'{self.name} <- {body}' + ('' if valid else ' (bad checksum)'), flush=True)
            if body.startswith('RGB'):
                continue
            ok = valid
            if ok and body == 'ZER':
                self.zero_offset, self.tare = self.gross, 0
            elif ok and body == 'TAR':
                self.tare = self.gross - self.zero_offset
            elif ok and body.startswith('ICAL'):
                ok = body[4:].isdigit() and 1 <= int(body[4:]) <= 9999
            else:
                ok = ok and body in ('ZER', 'TAR')
            reply = b'E' + body[:2].encode('ascii') + (b'0' if ok else b'1')
            self.send(bytes([HEADER]) + reply + bytes([checksum(reply), FOOTER]))
            print(f'{self.name} -> acknowledgement {"0" if ok else "1"} for {body}', flush=True)

    def run(self):
        while True:
            self.send(self.frame())
            time.sleep(self.interval)


class Led(Port):
    def handle(self, data):
        self.received += data
        if self.name == 'upper':
            text = self.received.decode('ascii', 'replace')
            while '_END' in text:
                command, text = text.split('_END', 1)
                print(f'upper LED <- {command}_END', flush=True)
            self.received = bytearray(text.encode('ascii'))
        else:
            messages, self.received = framed_messages(self.received)
            for body, valid in messages:
                print(f'lower LED <- {body}' + ('' if valid else ' (bad checksum)'), flush=True)


def command(line, scales):
    words = line.split()
    if len(words) != 3 or words[0] not in scales or words[1] not in ('weight', 'stable', 'scan'):
        print(f'? {line.strip()}  (e.g. right weight 1250, left stable 0, right scan 6901234567890)', flush=True)
        return
    scale = scales[words[0]]
    if words[1] == 'weight' and words[2].lstrip('-').isdigit():
        scale.gross = int(words[2])
    elif words[1] == 'stable':
        scale.stable = words[2] not in ('0', 'false', 'no')
    elif words[1] == 'scan':
        scale.scan = words[2][:99]
    print(f'{words[0]} {words[1]} = {words[2]}', flush=True)


def main():
    parser = argparse.ArgumentParser(description='Stand-in board for the RenvoRa SDK.')
    parser.add_argument('--fifo', help='also read state lines from this FIFO')
    args = parser.parse_args()
    lower = next(f'/dev/ttyS{n}' for n in range(64) if n not in (4, 5, 7) and not os.path.lexists(f'/dev/ttyS{n}'))
    ports = [Scale('right', '/dev/ttyS5'), Scale('left', '/dev/ttyS7'), Led('upper', '/dev/ttyS4'), Led('lower', lower)]
    links = []
    for port in ports:
        if os.path.lexists(port.path):
            sys.exit(f'{port.path} exists already: stop the other board or remove it')
        os.symlink(os.ttyname(port.slave), port.path)
        links.append(port.path)
        print(f'{port.name}: {port.path} -> {os.ttyname(port.slave)}', flush=True)
    if not os.path.lexists('/system/bin/stty'):
        os.makedirs('/system/bin', exist_ok=True)
        os.symlink(shutil.which('stty'), '/system/bin/stty')
        links.append('/system/bin/stty')

    def stop(*_):
        for link in links:
            os.remove(link)
        print('links removed', flush=True)
        os._exit(0)
    signal.signal(signal.SIGINT, stop)
    signal.signal(signal.SIGTERM, stop)

    scales = {p.name: p for p in ports if isinstance(p, Scale)}
    for scale in scales.values():
        threading.Thread(target=scale.run, daemon=True).start()
    inputs = {p.master: p for p in ports}
    inputs[0] = None
    if args.fifo:
        if not os.path.exists(args.fifo):
            os.mkfifo(args.fifo)
        links.append(args.fifo)
        inputs[os.open(args.fifo, os.O_RDWR | os.O_NONBLOCK)] = None
    pending = {}
    while True:
        for fd in select.select(list(inputs), [], [])[0]:
            try:
                data = os.read(fd, 4096)
            except (BlockingIOError, OSError):
                continue
            if inputs[fd] is not None:
                inputs[fd].handle(data)
            elif not data:
                del inputs[fd]  # standard input closed: the FIFO and the ports go on
            else:
                pending[fd] = pending.get(fd, b'') + data
                *lines, pending[fd] = pending[fd].split(b'\n')
                for line in lines:
                    if line.strip():
                        command(line.decode('utf-8', 'replace'), scales)


if __name__ == '__main__':
    main()
