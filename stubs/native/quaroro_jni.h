/*
 * Stand-in for libquaroro-jni: shared declarations of its websocket and SIP parts.
 */
#ifndef QUARORO_JNI_H
#define QUARORO_JNI_H

#include <jni.h>

extern JavaVM *qj_vm;

/* The JNIEnv of the calling thread (every call comes from the SDK's jniExecutor thread). */
JNIEnv *qj_env(void);

/* Websocket client API, used by the SIP transport too (which only opens and closes its socket). */
struct qj_ws_handler {
	void (*established)(long id, void *user);
	void (*receive)(long id, void *user, const char *data, size_t len, int final);
	void (*closed)(long id, void *user, int error);
};
long qj_ws_connect(const char *address, int port, int ssl, const char *path, const char *host,
		   const char *origin, const char *protocol, const struct qj_ws_handler *native, void *user);
void qj_ws_close(long id);
int qj_ws_ready(void);

/* Runs the SIP stand-in's queued events; called from the service loop. */
void qj_sip_service(void);

/* Drops every SIP object; called when the websocket layer closes. */
void qj_sip_reset(void);

#endif
