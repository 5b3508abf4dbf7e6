/*
 * Stand-in for libquaroro-jni's websocket part: real client websockets (ws and wss) through
 * Debian's libwebsockets, on the contract of WebsocketHandler's natives. Every call comes from the
 * SDK's jniExecutor thread, and libwebsockets calls back only from serviceNDK on that thread.
 */
#include <libwebsockets.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "quaroro_jni.h"

#define MAX_CLIENTS 256
#define RX_CHUNK 4096

struct client {
	long id;		/* 0 = free slot */
	struct lws *wsi;
	const struct qj_ws_handler *native;	/* NULL for a Java client */
	void *user;
};

static struct lws_context *context;
static struct client clients[MAX_CLIENTS];
static long next_id = 1;
static jclass handler_class;
static jmethodID on_established, on_receive, on_closed, on_error, on_writeable;

static struct client *find(long id)
{
	for (int i = 0; i < MAX_CLIENTS; i++)
		if (id && clients[i].id == id)
			return &clients[i];
	return NULL;
}

static void release(struct client *c)
{
	memset(c, 0, sizeof(*c));
}

static int call_java(jmethodID method, long id)
{
	JNIEnv *env = qj_env();
	return (*env)->CallStaticIntMethod(env, handler_class, method, (jlong)id);
}

/* The client ended: tell its owner once, then free the slot. */
static void ended(struct client *c, int error)
{
	long id = c->id;
	const struct qj_ws_handler *native = c->native;
	void *user = c->user;
	release(c);
	if (native)
		native->closed(id, user, error);
	else
		call_java(error ? on_error : on_closed, id);
}

static int callback(struct lws *wsi, enum lws_callback_reasons reason, void *user, void *in, size_t len)
{
	struct client *c = user;
	if (!c || !c->id || c->wsi != wsi)
		return 0;
	switch (reason) {
	case LWS_CALLBACK_CLIENT_ESTABLISHED:
		if (c->native) {
			c->native->established(c->id, c->user);
			return 0;
		}
		return call_java(on_established, c->id) < 0 ? -1 : 0;
	case LWS_CALLBACK_CLIENT_RECEIVE: {
		size_t remaining = lws_remaining_packet_payload(wsi);
		int final = lws_is_final_fragment(wsi) && remaining == 0;
		if (c->native) {
			c->native->receive(c->id, c->user, in, len, final);
			return 0;
		}
		JNIEnv *env = qj_env();
		jbyteArray chunk = (*env)->NewByteArray(env, (jsize)len);
		(*env)->SetByteArrayRegion(env, chunk, 0, (jsize)len, in);
		/* Java takes remaining 0 as the end of a message, so a fragment's end is never 0. */
		jint r = (*env)->CallStaticIntMethod(env, handler_class, on_receive, chunk, (jlong)c->id,
						     (jint)(final ? 0 : (remaining ? remaining : 1)));
		(*env)->DeleteLocalRef(env, chunk);
		return r < 0 ? -1 : 0;
	}
	case LWS_CALLBACK_CLIENT_WRITEABLE:
		if (c->native)
			return 0;
		{
			JNIEnv *env = qj_env();
			return (*env)->CallStaticIntMethod(env, handler_class, on_writeable, (jlong)c->id, (jlong)0) < 0 ? -1 : 0;
		}
	case LWS_CALLBACK_CLIENT_CONNECTION_ERROR:
		ended(c, 1);
		return 0;
	case LWS_CALLBACK_CLIENT_CLOSED:
		ended(c, 0);
		return 0;
	case LWS_CALLBACK_WSI_DESTROY:
		ended(c, 1);
		return 0;
	default:
		return 0;
	}
}

static const struct lws_protocols protocols[] = {
	{ "quaroro", callback, 0, RX_CHUNK, 0, NULL, 0 },
	{ NULL, NULL, 0, 0, 0, NULL, 0 }
};

int qj_ws_ready(void)
{
	return context != NULL;
}

long qj_ws_connect(const char *address, int port, int ssl, const char *path, const char *host,
		   const char *origin, const char *protocol, const struct qj_ws_handler *native, void *user)
{
	struct client *c = NULL;
	if (!context)
		return 0;
	for (int i = 0; i < MAX_CLIENTS && !c; i++)
		if (!clients[i].id)
			c = &clients[i];
	if (!c)
		return 0;
	c->id = next_id++;
	c->native = native;
	c->user = user;

	struct lws_client_connect_info info;
	memset(&info, 0, sizeof(info));
	info.context = context;
	info.address = address;
	info.port = port;
	info.ssl_connection = ssl ? LCCSCF_USE_SSL : 0;
	info.path = path;
	info.host = host;
	info.origin = origin;
	info.protocol = protocol;
	info.local_protocol_name = "quaroro";
	info.userdata = c;
	info.pwsi = &c->wsi;
	long id = c->id;
	if (!lws_client_connect_via_info(&info)) {
		if (c->id == id)
			release(c);
		return 0;
	}
	return id;
}

void qj_ws_close(long id)
{
	struct client *c = find(id);
	if (!c)
		return;
	struct lws *wsi = c->wsi;
	release(c);	/* its callbacks find no client from here on */
	if (wsi)
		lws_set_timeout(wsi, PENDING_TIMEOUT_CLOSE_SEND, LWS_TO_KILL_ASYNC);
}

#define WS(name) Java_com_quaroro_acisionsdk_impl_websocket_WebsocketHandler_##name

JNIEXPORT jboolean JNICALL WS(initialiseNDK)(JNIEnv *env, jclass cls, jstring certs)
{
	if (context)
		return JNI_TRUE;
	if (!handler_class) {
		handler_class = (*env)->NewGlobalRef(env, cls);
		on_established = (*env)->GetStaticMethodID(env, cls, "onClientEstablished", "(J)I");
		on_receive = (*env)->GetStaticMethodID(env, cls, "onClientReceive", "([BJI)I");
		on_closed = (*env)->GetStaticMethodID(env, cls, "onClientClosed", "(J)I");
		on_error = (*env)->GetStaticMethodID(env, cls, "onClientError", "(J)I");
		on_writeable = (*env)->GetStaticMethodID(env, cls, "onClientWriteable", "(JJ)I");
	}
	lws_set_log_level(LLL_ERR, NULL);

	struct lws_context_creation_info info;
	memset(&info, 0, sizeof(info));
	info.port = CONTEXT_PORT_NO_LISTEN;
	info.protocols = protocols;
	info.gid = -1;
	info.uid = -1;
	info.options = LWS_SERVER_OPTION_DO_SSL_GLOBAL_INIT;
	const char *path = certs ? (*env)->GetStringUTFChars(env, certs, NULL) : NULL;
	if (path && access(path, R_OK) == 0)
		info.client_ssl_ca_filepath = path;
	context = lws_create_context(&info);
	if (path)
		(*env)->ReleaseStringUTFChars(env, certs, path);
	return context ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL WS(closeNDK)(JNIEnv *env, jclass cls)
{
	if (context)
		lws_context_destroy(context);
	context = NULL;
	for (int i = 0; i < MAX_CLIENTS; i++)
		if (clients[i].id)
			release(&clients[i]);
	qj_sip_reset();
}

JNIEXPORT jint JNICALL WS(serviceNDK)(JNIEnv *env, jclass cls, jint flags)
{
	if (!context)
		return -1;
	/* A negative timeout polls without waiting, so the 5 ms service loop never blocks. */
	int r = lws_service(context, -1);
	qj_sip_service();
	return r;
}

JNIEXPORT jlong JNICALL WS(clientConnectNDK)(JNIEnv *env, jclass cls, jstring address, jint port, jint ssl,
					     jstring path, jstring host, jstring origin, jstring protocol)
{
	const char *a = (*env)->GetStringUTFChars(env, address, NULL);
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	const char *h = (*env)->GetStringUTFChars(env, host, NULL);
	const char *o = origin ? (*env)->GetStringUTFChars(env, origin, NULL) : NULL;
	const char *pr = protocol ? (*env)->GetStringUTFChars(env, protocol, NULL) : NULL;
	long id = qj_ws_connect(a, port, ssl, p, h, o, pr, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, address, a);
	(*env)->ReleaseStringUTFChars(env, path, p);
	(*env)->ReleaseStringUTFChars(env, host, h);
	if (o)
		(*env)->ReleaseStringUTFChars(env, origin, o);
	if (pr)
		(*env)->ReleaseStringUTFChars(env, protocol, pr);
	return id;
}

/* Called by Java from inside onClientWriteable: one message per writable callback. */
JNIEXPORT jint JNICALL WS(clientSendNDK)(JNIEnv *env, jclass cls, jlong id, jbyteArray data, jlong user_data)
{
	struct client *c = find(id);
	if (!c || !c->wsi)
		return -1;
	jsize len = (*env)->GetArrayLength(env, data);
	unsigned char *buf = malloc(LWS_PRE + len);
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf + LWS_PRE);
	int n = lws_write(c->wsi, buf + LWS_PRE, len, LWS_WRITE_TEXT);
	free(buf);
	return n;
}

JNIEXPORT jint JNICALL WS(clientRequestWriteNDK)(JNIEnv *env, jclass cls, jlong id)
{
	struct client *c = find(id);
	if (!c || !c->wsi)
		return -1;
	return lws_callback_on_writable(c->wsi);
}
