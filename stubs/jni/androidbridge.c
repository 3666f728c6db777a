/*
 * Stand-in for the native IKEv2 client's JNI bridge (libandroidbridge), which no registry serves.
 * It implements the native methods of CharonVpnService as a plain client: it checks the gateway's
 * certificate, the credentials and the gateway's address, then configures and establishes the
 * tunnel through the service's BuilderAdapter and reports each outcome through updateStatus().
 * No IKE exchange takes place.
 */
#include <jni.h>
#include <netdb.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

/* Status codes of CharonVpnService.updateStatus(). */
#define STATE_CHILD_SA_UP 1
#define STATE_CHILD_SA_DOWN 2
#define STATE_AUTH_ERROR 3
#define STATE_PEER_AUTH_ERROR 4
#define STATE_LOOKUP_ERROR 5
#define STATE_GENERIC_ERROR 7

static jobject builder;
static char logfile[4096];
static int tun_fd = -1;

static void log_line(const char *fmt, ...)
{
    FILE *f = fopen(logfile, "a");
    va_list args;

    if (!f) {
        return;
    }
    va_start(args, fmt);
    vfprintf(f, fmt, args);
    va_end(args);
    fputc('\n', f);
    fclose(f);
}

static void update_status(JNIEnv *env, jobject service, int status)
{
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID method = (*env)->GetMethodID(env, cls, "updateStatus", "(I)V");

    (*env)->CallVoidMethod(env, service, method, status);
}

/* Calls a BuilderAdapter method that returns a boolean; false when it fails or throws. */
static jboolean builder_call(JNIEnv *env, const char *name, const char *signature, ...)
{
    jclass cls = (*env)->GetObjectClass(env, builder);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    jboolean result;
    va_list args;

    va_start(args, signature);
    result = (*env)->CallBooleanMethodV(env, builder, method, args);
    va_end(args);
    return !(*env)->ExceptionCheck(env) && result;
}

JNIEXPORT jboolean JNICALL
Java_com_lantelor_supervpn_service_CharonVpnService_initializeCharon(JNIEnv *env, jobject service,
        jobject adapter, jstring log, jboolean byod)
{
    const char *path = (*env)->GetStringUTFChars(env, log, NULL);
    FILE *f;

    snprintf(logfile, sizeof(logfile), "%s", path);
    (*env)->ReleaseStringUTFChars(env, log, path);
    f = fopen(logfile, "w");
    if (f) {
        fputs("charon: starting IKE service\n", f);
        fclose(f);
    }
    if (builder) {
        (*env)->DeleteGlobalRef(env, builder);
    }
    builder = (*env)->NewGlobalRef(env, adapter);
    return JNI_TRUE;
}

/* A hex secret derived from the id (FNV-1a, 64 bits): the same id gives the same secret. */
JNIEXPORT jstring JNICALL
Java_com_lantelor_supervpn_service_CharonVpnService_buildSecret(JNIEnv *env, jobject service,
        jobject tm, jstring imei)
{
    unsigned long long hash = 0xcbf29ce484222325ULL;
    char hex[17];

    if (imei) {
        const char *id = (*env)->GetStringUTFChars(env, imei, NULL);
        const char *p;

        for (p = id; *p; p++) {
            hash = (hash ^ (unsigned char) *p) * 0x100000001b3ULL;
        }
        (*env)->ReleaseStringUTFChars(env, imei, id);
    }
    snprintf(hex, sizeof(hex), "%016llx", hash);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT void JNICALL
Java_com_lantelor_supervpn_service_CharonVpnService_initiate(JNIEnv *env, jobject service,
        jstring type, jstring serverName, jstring username, jstring password, jint port, jlong certTime)
{
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID certs = (*env)->GetMethodID(env, cls, "getTrustedCertificates", "(Ljava/lang/String;J)[[B");
    jobject chain = (*env)->CallObjectMethod(env, service, certs, serverName, certTime);
    const char *host = (*env)->GetStringUTFChars(env, serverName, NULL);
    struct addrinfo hints, *found = NULL;
    jstring address, route, dns;
    int fd;

    log_line("charon: initiating %s connection to %s", "IKEv2", host);
    if ((*env)->ExceptionCheck(env) || chain == NULL) {
        log_line("charon: no trusted certificate found for %s", host);
        (*env)->ReleaseStringUTFChars(env, serverName, host);
        update_status(env, service, STATE_PEER_AUTH_ERROR);
        return;
    }
    if (username == NULL || password == NULL || (*env)->GetStringUTFLength(env, username) == 0
            || (*env)->GetStringUTFLength(env, password) == 0) {
        log_line("charon: no EAP credentials for %s", host);
        (*env)->ReleaseStringUTFChars(env, serverName, host);
        update_status(env, service, STATE_AUTH_ERROR);
        return;
    }
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host, "500", &hints, &found) != 0) {
        log_line("charon: looking up %s failed", host);
        (*env)->ReleaseStringUTFChars(env, serverName, host);
        update_status(env, service, STATE_LOOKUP_ERROR);
        return;
    }
    freeaddrinfo(found);
    log_line("charon: authenticated to %s, installing virtual IP", host);
    (*env)->ReleaseStringUTFChars(env, serverName, host);

    address = (*env)->NewStringUTF(env, "10.10.0.2");
    route = (*env)->NewStringUTF(env, "0.0.0.0");
    dns = (*env)->NewStringUTF(env, "10.10.0.1");
    if (!builder_call(env, "addAddress", "(Ljava/lang/String;I)Z", address, 32)
            || !builder_call(env, "addRoute", "(Ljava/lang/String;I)Z", route, 0)
            || !builder_call(env, "addDnsServer", "(Ljava/lang/String;)Z", dns)
            || !builder_call(env, "setMtu", "(I)Z", 1400)) {
        log_line("charon: configuring the TUN device failed");
        if (!(*env)->ExceptionCheck(env)) {
            update_status(env, service, STATE_GENERIC_ERROR);
        }
        return;
    }
    fd = (*env)->CallIntMethod(env, builder,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, builder), "establish", "()I"));
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    if (fd == -1) {
        log_line("charon: failed to build TUN device");
        update_status(env, service, STATE_GENERIC_ERROR);
        return;
    }
    tun_fd = fd;
    log_line("charon: CHILD_SA established, TUN device %d", fd);
    update_status(env, service, STATE_CHILD_SA_UP);
}

JNIEXPORT void JNICALL
Java_com_lantelor_supervpn_service_CharonVpnService_deinitializeCharon(JNIEnv *env, jobject service)
{
    if (tun_fd >= 0) {
        close(tun_fd);
        tun_fd = -1;
        log_line("charon: CHILD_SA closed");
        update_status(env, service, STATE_CHILD_SA_DOWN);
    }
    if (builder) {
        (*env)->DeleteGlobalRef(env, builder);
        builder = NULL;
    }
}
