/*
 * Stand-in for the native "tun2socks" library: the TUN device and its packet stack are a device,
 * not rebuilt here. runTun2Socks moves no packets; it only blocks, as the real one does, until
 * terminateTun2Socks is called. A terminate that comes first is kept until the next run ends it.
 */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static int terminated;

JNIEXPORT jint JNICALL Java_com_zalvitia_fgv_service_Tun2Socks_runTun2Socks(JNIEnv *env, jclass cls,
        jint fd, jint mtu, jstring ip, jstring netmask, jstring socks, jstring udpgw, jint dns) {
    pthread_mutex_lock(&lock);
    while (!terminated)
        pthread_cond_wait(&cond, &lock);
    terminated = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Tun2Socks_terminateTun2Socks(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    terminated = 1;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&lock);
}
