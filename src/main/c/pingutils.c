/*
 * Native side of ArpCaches: sends one ICMP echo request to an IPv4 address, so that the kernel
 * resolves the neighbour and it lands in /proc/net/arp. No reply is awaited.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/ip_icmp.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static unsigned short echo_id;
static unsigned short echo_seq;

static unsigned short checksum(const void *data, int len) {
    const unsigned short *p = data;
    unsigned int sum = 0;
    for (; len > 1; len -= 2) {
        sum += *p++;
    }
    if (len == 1) {
        sum += *(const unsigned char *) p;
    }
    sum = (sum >> 16) + (sum & 0xffff);
    sum += sum >> 16;
    return (unsigned short) ~sum;
}

/* An unprivileged ping socket where the system allows one, else a raw socket. */
static int open_icmp_socket(void) {
    int fd = socket(AF_INET, SOCK_DGRAM, IPPROTO_ICMP);
    if (fd < 0) {
        fd = socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
    }
    return fd;
}

JNIEXPORT jint JNICALL
Java_com_alnovia_netadmin_common_ArpCaches_pingUtilsInit(JNIEnv *env, jclass clazz) {
    echo_id = (unsigned short) getpid();
    echo_seq = 0;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_alnovia_netadmin_common_ArpCaches_pingNative(JNIEnv *env, jclass clazz, jstring ipAddr) {
    struct sockaddr_in dest;
    struct icmphdr packet;
    const char *ip;
    int fd, ok, sent;

    if (ipAddr == NULL) {
        return -1;
    }
    memset(&dest, 0, sizeof(dest));
    dest.sin_family = AF_INET;
    ip = (*env)->GetStringUTFChars(env, ipAddr, NULL);
    ok = inet_pton(AF_INET, ip, &dest.sin_addr);
    (*env)->ReleaseStringUTFChars(env, ipAddr, ip);
    if (ok != 1) {
        return -1;
    }

    fd = open_icmp_socket();
    if (fd < 0) {
        return -1;
    }
    memset(&packet, 0, sizeof(packet));
    packet.type = ICMP_ECHO;
    packet.un.echo.id = htons(echo_id);
    packet.un.echo.sequence = htons(++echo_seq);
    packet.checksum = checksum(&packet, sizeof(packet));
    sent = sendto(fd, &packet, sizeof(packet), MSG_DONTWAIT, (struct sockaddr *) &dest, sizeof(dest));
    close(fd);
    return sent == (int) sizeof(packet) ? 0 : -1;
}
