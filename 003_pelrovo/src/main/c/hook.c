/*
 * The agent's native hook, libhook: wraps libc's connect() and getaddrinfo(), times the real calls and, once
 * MyJNIHelper.setCallback named the Java method, reports each call to MyJNIHelper.callback(String) as the JSON the
 * Java side parses:
 *   {"type":"connect","ip":"..","port":"..","time":<ms>,"errno":<int>,"err_desc":".."}
 *   {"type":"dns","host":"..","ips":[".."],"time":<ms>,"errno":<int>,"err_desc":".."}
 * The wrappers take effect where the library is preloaded into the process (LD_PRELOAD).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <dlfcn.h>
#include <errno.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>

static JavaVM *jvm;
static jclass helperClass;
static jmethodID callbackMethod;
/* set while the callback runs, so that what it does itself is not reported */
static __thread int inCallback;

static double nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static jmethodID callbackReady(void) {
    return inCallback ? NULL : __atomic_load_n(&callbackMethod, __ATOMIC_ACQUIRE);
}

static void report(jmethodID method, const char *json) {
    JNIEnv *env;
    int attached = 0;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != JNI_OK) {
            return;
        }
        attached = 1;
    }
    if (!(*env)->ExceptionCheck(env)) {
        inCallback = 1;
        jstring s = (*env)->NewStringUTF(env, json);
        if (s != NULL) {
            (*env)->CallStaticVoidMethod(env, helperClass, method, s);
            (*env)->DeleteLocalRef(env, s);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
        inCallback = 0;
    }
    if (attached) {
        (*jvm)->DetachCurrentThread(jvm);
    }
}

static const char *address(const struct sockaddr *addr, char *buf, int *port) {
    if (addr->sa_family == AF_INET) {
        const struct sockaddr_in *in = (const struct sockaddr_in *) addr;
        *port = ntohs(in->sin_port);
        return inet_ntop(AF_INET, &in->sin_addr, buf, INET6_ADDRSTRLEN);
    }
    if (addr->sa_family == AF_INET6) {
        const struct sockaddr_in6 *in6 = (const struct sockaddr_in6 *) addr;
        *port = ntohs(in6->sin6_port);
        return inet_ntop(AF_INET6, &in6->sin6_addr, buf, INET6_ADDRSTRLEN);
    }
    return NULL;
}

int connect(int fd, const struct sockaddr *addr, socklen_t len) {
    static int (*realConnect)(int, const struct sockaddr *, socklen_t);
    if (realConnect == NULL) {
        realConnect = dlsym(RTLD_NEXT, "connect");
    }
    double start = nowMs();
    int rc = realConnect(fd, addr, len);
    int err = rc == 0 ? 0 : errno;
    jmethodID method = callbackReady();
    char ip[INET6_ADDRSTRLEN];
    int port = 0;
    if (method != NULL && addr != NULL && address(addr, ip, &port) != NULL) {
        char json[256];
        snprintf(json, sizeof json,
                 "{\"type\":\"connect\",\"ip\":\"%s\",\"port\":\"%d\",\"time\":%.3f,\"errno\":%d,\"err_desc\":\"%s\"}",
                 ip, port, nowMs() - start, err, err == 0 ? "" : strerror(err));
        report(method, json);
    }
    errno = err;
    return rc;
}

int getaddrinfo(const char *node, const char *service, const struct addrinfo *hints, struct addrinfo **res) {
    static int (*realGetaddrinfo)(const char *, const char *, const struct addrinfo *, struct addrinfo **);
    if (realGetaddrinfo == NULL) {
        realGetaddrinfo = dlsym(RTLD_NEXT, "getaddrinfo");
    }
    double start = nowMs();
    int rc = realGetaddrinfo(node, service, hints, res);
    int err = errno;
    jmethodID method = callbackReady();
    if (method != NULL && node != NULL && strlen(node) < 256 && strpbrk(node, "\"\\") == NULL) {
        char ips[1024] = "";
        size_t used = 0;
        for (struct addrinfo *ai = rc == 0 ? *res : NULL; ai != NULL && used < sizeof ips - INET6_ADDRSTRLEN - 4;
             ai = ai->ai_next) {
            char ip[INET6_ADDRSTRLEN];
            int port;
            if (ai->ai_addr != NULL && address(ai->ai_addr, ip, &port) != NULL && strstr(ips, ip) == NULL) {
                used += snprintf(ips + used, sizeof ips - used, "%s\"%s\"", used == 0 ? "" : ",", ip);
            }
        }
        char json[1536];
        snprintf(json, sizeof json,
                 "{\"type\":\"dns\",\"host\":\"%s\",\"ips\":[%s],\"time\":%.3f,\"errno\":%d,\"err_desc\":\"%s\"}",
                 node, ips, nowMs() - start, rc, rc == 0 ? "" : gai_strerror(rc));
        report(method, json);
    }
    errno = err;
    return rc;
}

JNIEXPORT void JNICALL Java_com_pelrovo_agent_android_ruem_util_MyJNIHelper_setCallback(JNIEnv *env, jobject thiz,
                                                                                      jstring name) {
    const char *methodName = (*env)->GetStringUTFChars(env, name, NULL);
    if (methodName == NULL) {
        return;
    }
    (*env)->GetJavaVM(env, &jvm);
    helperClass = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
    jmethodID method = (*env)->GetStaticMethodID(env, helperClass, methodName, "(Ljava/lang/String;)V");
    (*env)->ReleaseStringUTFChars(env, name, methodName);
    __atomic_store_n(&callbackMethod, method, __ATOMIC_RELEASE);
}
