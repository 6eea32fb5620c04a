/*
 * Stand-in for the native VPN core, libjuechen_vpn, that NativeCall loads. The real core and its
 * servers are not here. This one holds a TCP session with the node stand-in (stubs/host VpnNode):
 * frames of a 2-byte big-endian length and a payload. The login is six frames (user, password,
 * mid, data, clientInfo, "disableUDP disableTCP"); the node answers "OK ip dns1 dns2 seconds"
 * or "NO"; after it each frame is one IPv4 packet, both ways.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <errno.h>
#include <unistd.h>

#define CODE_UNREACHABLE 3
#define CODE_REFUSED 4
#define CODE_CLOSED 5

static JavaVM *jvm;
static jobject main_obj;
static jclass worker_class;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int session_fd = -1;
static int session_id = 0;

struct session {
    int id;
    int port;
    char *ip;
    char *login[6];
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static void call_main(JNIEnv *env, const char *name, const char *sig, ...) {
    va_list args;
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, main_obj), name, sig);
    if (method != NULL) {
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, main_obj, method, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static int write_all(int fd, const void *data, size_t length) {
    const char *p = data;
    while (length > 0) {
        ssize_t n = send(fd, p, length, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        p += n;
        length -= (size_t) n;
    }
    return 0;
}

static int read_all(int fd, void *data, size_t length) {
    char *p = data;
    while (length > 0) {
        ssize_t n = recv(fd, p, length, 0);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        p += n;
        length -= (size_t) n;
    }
    return 0;
}

static int send_frame(int fd, const void *data, size_t length) {
    unsigned char header[2] = {(unsigned char) (length >> 8), (unsigned char) length};
    if (length > 0xFFFF)
        return -1;
    return write_all(fd, header, 2) == 0 && write_all(fd, data, length) == 0 ? 0 : -1;
}

/* A frame into buffer (65536 bytes); its length, or -1 when the session ends. */
static int read_frame(int fd, unsigned char *buffer) {
    unsigned char header[2];
    int length;
    if (read_all(fd, header, 2) != 0)
        return -1;
    length = header[0] << 8 | header[1];
    return read_all(fd, buffer, (size_t) length) == 0 ? length : -1;
}

static int connect_node(const char *ip, int port) {
    struct addrinfo hints = {0}, *found, *a;
    struct timeval timeout = {6, 0};
    char service[16];
    int fd = -1;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(ip, service, &hints, &found) != 0)
        return -1;
    for (a = found; a != NULL && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0)
            continue;
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
        if (connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(found);
    return fd;
}

/* Whether this session is still the current one: a stopped session calls nothing back. */
static int is_current(int id) {
    int current;
    pthread_mutex_lock(&lock);
    current = id == session_id;
    pthread_mutex_unlock(&lock);
    return current;
}

static int login(JNIEnv *env, struct session *s, int fd, unsigned char *buffer) {
    char ip[64], dns1[64], dns2[64], json[256];
    int seconds, length, i;
    jfieldID remaining;
    for (i = 0; i < 6; i++)
        if (send_frame(fd, s->login[i], strlen(s->login[i])) != 0)
            return CODE_CLOSED;
    length = read_frame(fd, buffer);
    if (length < 0)
        return CODE_CLOSED;
    buffer[length] = 0;
    if (sscanf((char *) buffer, "OK %63s %63s %63s %d", ip, dns1, dns2, &seconds) != 4)
        return CODE_REFUSED;
    remaining = (*env)->GetStaticFieldID(env, worker_class, "remainingTime", "I");
    (*env)->SetStaticIntField(env, worker_class, remaining, seconds);
    snprintf(json, sizeof json, "{\"ip\":\"%s\",\"dns1\":\"%s\",\"dns2\":\"%s\"}", ip, dns1, dns2);
    if (is_current(s->id))
        call_main(env, "startVpn", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, json));
    return 0;
}

static void *run_session(void *arg) {
    struct session *s = arg;
    JNIEnv *env;
    unsigned char *buffer = malloc(65537);
    int fd, code, length, i;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    fd = connect_node(s->ip, s->port);
    code = CODE_UNREACHABLE;
    if (fd >= 0) {
        pthread_mutex_lock(&lock);
        if (s->id == session_id)
            session_fd = fd;
        pthread_mutex_unlock(&lock);
        code = is_current(s->id) ? login(env, s, fd, buffer) : CODE_CLOSED;
        while (code == 0) {
            jbyteArray data;
            length = read_frame(fd, buffer);
            if (length < 0) {
                code = CODE_CLOSED;
                break;
            }
            data = (*env)->NewByteArray(env, length);
            (*env)->SetByteArrayRegion(env, data, 0, length, (jbyte *) buffer);
            if (is_current(s->id))
                call_main(env, "writeTun", "([BI)V", data, length);
            (*env)->DeleteLocalRef(env, data);
        }
        pthread_mutex_lock(&lock);
        if (session_fd == fd)
            session_fd = -1;
        pthread_mutex_unlock(&lock);
        close(fd);
    }
    if (is_current(s->id))
        call_main(env, "onDisconnect", "(I)V", code);
    (*jvm)->DetachCurrentThread(jvm);
    for (i = 0; i < 6; i++)
        free(s->login[i]);
    free(s->ip);
    free(s);
    free(buffer);
    return NULL;
}

static char *copy_string(JNIEnv *env, jstring value) {
    const char *chars;
    char *copy;
    if (value == NULL)
        return strdup("");
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

JNIEXPORT void JNICALL Java_com_valratia_main_NativeCall_initNative(JNIEnv *env, jclass cls, jobject main) {
    if (main_obj != NULL)
        (*env)->DeleteGlobalRef(env, main_obj);
    main_obj = (*env)->NewGlobalRef(env, main);
}

JNIEXPORT void JNICALL Java_com_valratia_main_NativeCall_JNIStop(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    session_id++;
    if (session_fd >= 0)
        shutdown(session_fd, SHUT_RDWR);
    session_fd = -1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_valratia_main_NativeCall_JNIStart(JNIEnv *env, jclass cls, jstring user,
        jstring password, jstring mid, jstring data, jstring ip, jint port, jint disableUDP, jint disableTCP,
        jstring clientInfo) {
    struct session *s = calloc(1, sizeof *s);
    char flags[32];
    pthread_t thread;
    if (worker_class == NULL)
        worker_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/valratia/main/DisconnectVPNWorker"));
    Java_com_valratia_main_NativeCall_JNIStop(env, cls);
    snprintf(flags, sizeof flags, "%d %d", (int) disableUDP, (int) disableTCP);
    s->login[0] = copy_string(env, user);
    s->login[1] = copy_string(env, password);
    s->login[2] = copy_string(env, mid);
    s->login[3] = copy_string(env, data);
    s->login[4] = copy_string(env, clientInfo);
    s->login[5] = strdup(flags);
    s->ip = copy_string(env, ip);
    s->port = port;
    pthread_mutex_lock(&lock);
    s->id = session_id;
    pthread_mutex_unlock(&lock);
    pthread_create(&thread, NULL, run_session, s);
    pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_valratia_main_NativeCall_JNIReadPacket(JNIEnv *env, jclass cls, jbyteArray packet,
        jint length, jint kind, jlong value) {
    jbyte *bytes;
    if (packet == NULL || kind != 2 || length <= 0)
        return; /* kind 4: the tunnel is up; the session already relays */
    bytes = (*env)->GetByteArrayElements(env, packet, NULL);
    pthread_mutex_lock(&lock);
    if (session_fd >= 0)
        send_frame(session_fd, bytes, (size_t) length);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, packet, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_valratia_main_NativeCall_onUIRequest(JNIEnv *env, jclass cls, jstring content) {
    /* The core's backend is not here: the request comes back as the answer. */
    const char *chars = (*env)->GetStringUTFChars(env, content, NULL);
    jsize length = (jsize) strlen(chars);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) chars);
    (*env)->ReleaseStringUTFChars(env, content, chars);
    call_main(env, "onCppRespone", "(Ljava/lang/String;[B)V", content, bytes);
}

JNIEXPORT jstring JNICALL Java_com_valratia_main_NativeCall_JNIGetLangText(JNIEnv *env, jclass cls, jstring key) {
    /* The real texts live in the real core; the stand-in names the key. */
    return key;
}
