/*
 * Stand-in for the native "proxy" library behind com.zalvitia.fgv.service.Proxy. The remote network
 * that the original reaches is not rebuilt: this is a small local HTTP proxy that listens on
 * 127.0.0.1 at a free port and forwards requests directly. It reports "searching" until it listens,
 * then "ready" ("error" when it cannot listen). Requests with an absolute http:// URL are sent on
 * to their host with the path alone and "Connection: close"; CONNECT opens a tunnel.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

#define HEAD_MAX 65536

static volatile int status; /* 0 searching, 1 ready, 2 error */
static volatile int stopping;
static volatile int port;

static int dial(const char *host, const char *service) {
    struct addrinfo hints = {0}, *res, *ai;
    int fd = -1;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, service, &hints, &res) != 0)
        return -1;
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static int send_all(int fd, const char *buf, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
        if (n <= 0)
            return -1;
        buf += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Copies both ways until one side closes. */
static void relay(int a, int b) {
    char buf[16384];
    struct pollfd p[2] = {{a, POLLIN, 0}, {b, POLLIN, 0}};
    while (!stopping) {
        int i, r = poll(p, 2, 500);
        if (r < 0 && errno != EINTR)
            return;
        for (i = 0; i < 2 && r > 0; i++) {
            if (p[i].revents & (POLLIN | POLLHUP | POLLERR)) {
                ssize_t n = recv(p[i].fd, buf, sizeof buf, 0);
                if (n <= 0 || send_all(p[1 - i].fd, buf, (size_t) n) < 0)
                    return;
            }
        }
    }
}

static void reply(int fd, const char *status_line) {
    char buf[256];
    snprintf(buf, sizeof buf, "HTTP/1.1 %s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", status_line);
    send_all(fd, buf, strlen(buf));
}

/* Splits "host[:port]" into host and port, with the given default port. */
static void split_host(char *hostport, const char *def, char *host, size_t hlen, char *svc, size_t slen) {
    char *colon = strrchr(hostport, ':');
    if (colon && !strchr(colon, ']')) {
        *colon = 0;
        snprintf(svc, slen, "%s", colon + 1);
    } else {
        snprintf(svc, slen, "%s", def);
    }
    if (hostport[0] == '[') {
        hostport++;
        hostport[strcspn(hostport, "]")] = 0;
    }
    snprintf(host, hlen, "%s", hostport);
}

static void handle(int client) {
    char *head = malloc(HEAD_MAX + 1), *end = NULL, method[16], target[4096], version[16];
    char host[1024], svc[16];
    size_t len = 0;
    int upstream;
    while (len < HEAD_MAX) {
        ssize_t n = recv(client, head + len, HEAD_MAX - len, 0);
        if (n <= 0)
            goto done;
        len += (size_t) n;
        head[len] = 0;
        if ((end = strstr(head, "\r\n\r\n")) != NULL)
            break;
    }
    if (!end || sscanf(head, "%15s %4095s %15s", method, target, version) != 3) {
        reply(client, "400 Bad Request");
        goto done;
    }
    end += 4;
    if (strcasecmp(method, "CONNECT") == 0) {
        split_host(target, "443", host, sizeof host, svc, sizeof svc);
        if ((upstream = dial(host, svc)) < 0) {
            reply(client, "502 Bad Gateway");
            goto done;
        }
        send_all(client, "HTTP/1.1 200 Connection established\r\n\r\n", 39);
        if (end < head + len)
            send_all(upstream, end, (size_t) (head + len - end));
    } else {
        char *hp, *path, *line, *next, *out;
        size_t olen = 0;
        if (strncasecmp(target, "http://", 7) != 0) {
            reply(client, "400 Bad Request");
            goto done;
        }
        hp = target + 7;
        path = strchr(hp, '/');
        char hostport[1024];
        snprintf(hostport, sizeof hostport, "%.*s", (int) (path ? path - hp : (long) strlen(hp)), hp);
        split_host(hostport, "80", host, sizeof host, svc, sizeof svc);
        if ((upstream = dial(host, svc)) < 0) {
            reply(client, "502 Bad Gateway");
            goto done;
        }
        out = malloc(len + 64);
        olen = (size_t) sprintf(out, "%s %s %s\r\n", method, path ? path : "/", version);
        /* the headers, less the connection ones, then our own */
        line = strstr(head, "\r\n") + 2;
        while (line < end - 2) {
            next = strstr(line, "\r\n") + 2;
            if (strncasecmp(line, "Proxy-Connection:", 17) != 0 && strncasecmp(line, "Connection:", 11) != 0) {
                memcpy(out + olen, line, (size_t) (next - line));
                olen += (size_t) (next - line);
            }
            line = next;
        }
        olen += (size_t) sprintf(out + olen, "Connection: close\r\n\r\n");
        if (send_all(upstream, out, olen) < 0 || (end < head + len && send_all(upstream, end, (size_t) (head + len - end)) < 0)) {
            free(out);
            close(upstream);
            goto done;
        }
        free(out);
    }
    relay(client, upstream);
    close(upstream);
done:
    free(head);
    close(client);
}

static void *client_thread(void *arg) {
    handle((int) (long) arg);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeSetContext(JNIEnv *env, jclass cls, jobject proxy) {
}

JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeStart(JNIEnv *env, jobject self) {
    struct sockaddr_in addr = {0};
    socklen_t alen = sizeof addr;
    int one = 1, fd;
    stopping = 0;
    status = 0;
    fd = socket(AF_INET, SOCK_STREAM, 0);
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(fd, 64) < 0
            || getsockname(fd, (struct sockaddr *) &addr, &alen) < 0) {
        status = 2;
        if (fd >= 0)
            close(fd);
        return;
    }
    port = ntohs(addr.sin_port);
    status = 1;
    while (!stopping) {
        struct pollfd p = {fd, POLLIN, 0};
        if (poll(&p, 1, 200) > 0) {
            int client = accept(fd, NULL, NULL);
            pthread_t t;
            if (client < 0)
                continue;
            if (pthread_create(&t, NULL, client_thread, (void *) (long) client) == 0)
                pthread_detach(t);
            else
                close(client);
        }
    }
    close(fd);
}

JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeStop(JNIEnv *env, jobject self) {
    stopping = 1;
    status = 0;
}

JNIEXPORT jstring JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeGetProxyStatus(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, status == 1 ? "ready" : status == 0 ? "searching" : "error");
}

JNIEXPORT jstring JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeGetLocalPort(JNIEnv *env, jobject self) {
    char buf[16];
    snprintf(buf, sizeof buf, "%d", port);
    return (*env)->NewStringUTF(env, buf);
}
