/*
 * Stand-in for a real UART, for tests only: an LD_PRELOAD library for the RXTX edition's test JVM.
 *
 * A pty cannot hold 7 data bits with even parity, so setting a pty to 7E1 fails where a serial
 * port's UART would take it. This sets the line to 8 bits without parity instead, and reports back
 * to tcgetattr the frame bits (data bits, parity) that the caller asked for on that descriptor.
 * Built by ebds-api-rxtx's build: gcc -shared -fPIC -o libuart7e1.so uart7e1.c -ldl
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <termios.h>

#define FRAME_BITS (CSIZE | PARENB | PARODD)
#define MAX_FD 1024

static tcflag_t asked[MAX_FD];
static char set[MAX_FD];

int tcsetattr(int fd, int actions, const struct termios *termios)
{
    static int (*real)(int, int, const struct termios *);
    struct termios line = *termios;

    if (!real)
        real = (int (*)(int, int, const struct termios *)) dlsym(RTLD_NEXT, "tcsetattr");
    if (fd >= 0 && fd < MAX_FD) {
        asked[fd] = termios->c_cflag & FRAME_BITS;
        set[fd] = 1;
    }
    line.c_cflag = (line.c_cflag & ~FRAME_BITS) | CS8;
    return real(fd, actions, &line);
}

int tcgetattr(int fd, struct termios *termios)
{
    static int (*real)(int, struct termios *);
    int result;

    if (!real)
        real = (int (*)(int, struct termios *)) dlsym(RTLD_NEXT, "tcgetattr");
    result = real(fd, termios);
    if (result == 0 && fd >= 0 && fd < MAX_FD && set[fd])
        termios->c_cflag = (termios->c_cflag & ~FRAME_BITS) | asked[fd];
    return result;
}
