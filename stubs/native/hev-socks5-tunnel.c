/*
 * Stand-in for the hev-socks5-tunnel native library: no tunnel runs here, so there are no stats
 * to give and nothing to stop.
 */
#include <jni.h>

JNIEXPORT jlongArray JNICALL
Java_io_solsatec_sfa_bg_TProxyService_TProxyGetStats(JNIEnv *env, jobject thiz)
{
    return NULL;
}

JNIEXPORT void JNICALL
Java_io_solsatec_sfa_bg_TProxyService_TProxyStopService(JNIEnv *env, jobject thiz)
{
}
