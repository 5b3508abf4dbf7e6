/*
 * Stand-in for libquaroro-jni's SIP part: a plain in-process stand-in for a SIP stack (none speaks
 * SIP over websockets, and one would outgrow its callers). It keeps the registrations made in this
 * process and delivers an INVITE to a registered address as an incoming invite of this same
 * process; other destinations end with 404. Between the two legs it carries responses with their
 * SDP and custom headers, re-INVITEs, BYE, CANCEL and REFER. The transport is a real websocket to
 * the configured URL. Events are queued and delivered from the service loop on the jniExecutor
 * thread, never from inside the call that caused them.
 */
#define _GNU_SOURCE
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "quaroro_jni.h"

#define SESSION "Lcom/quaroro/acisionsdk/webrtc/impl/WebrtcSessionImpl;"

struct sdp {
	struct sdp *next;
	char *text;
};

struct rdata {
	struct rdata *next;
	char *from;		/* "<sip:user@host>" */
	char *headers;		/* custom headers, "Name: value" lines separated by \n */
	char *contact;
	struct sdp *sdp;
};

struct leg {
	struct leg *next;
	struct leg *peer;
	jobject session;
	int refs;
	char *uri;		/* our own "sip:user@host" */
	char *contact;
	char *headers;		/* custom headers of the request or response this leg sent last */
	char *call_id;
	char *dialog_id;
	int incoming, answered, ended;
	int refer_allowed, tdialog;
	struct sdp *local, *remote;	/* the negotiated SDPs */
	char *offer;		/* an offer sent in a re-INVITE, until it is answered */
	int reinvite_in;	/* a re-INVITE from the peer waits for our answer */
	struct sdp *sdps;	/* every SDP handle given out for this leg */
	struct rdata *rdatas;
};

struct registration {
	struct registration *next;
	char *aor;		/* "user@host" */
	char *contact;
	int reported;
};

struct xfer {
	struct xfer *next;
	struct leg *referrer;
	int accepted, done;
};

enum kind { REGISTERED, TRANSPORT_UP, TRANSPORT_FAILED, NEW_INVITE, CONNECTING, PROVISIONAL, CONNECTED,
	DISCONNECTED, MEDIA_UPDATE, RX_REINVITE, REINVITE_RESULT, TRANSFER_REQUEST, TRANSFER_ACCEPTED,
	TRANSFER_REJECTED, TRANSFER_FAILED, TRANSFER_SUCCESS };

struct event {
	struct event *next;
	enum kind kind;
	struct leg *leg;
	int status;
	long a, b;
	char *text;
};

static jclass sip_class;
static struct leg *legs;
static struct registration *registrations;
static struct xfer *xfers;
static struct event *events, **events_tail = &events;
static long transport;
static int transport_up;
static char *transport_url;
static int next_call = 1;

static char *dup(const char *s)
{
	return s ? strdup(s) : NULL;
}

static char *jdup(JNIEnv *env, jstring s)
{
	if (!s)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static char *format(const char *fmt, ...)
{
	char *r;
	va_list ap;
	va_start(ap, fmt);
	if (vasprintf(&r, fmt, ap) < 0)
		r = NULL;
	va_end(ap);
	return r;
}

/* "sip:user@host;params" or "<sip:user@host>" gives "user@host". */
static char *aor_of(const char *uri)
{
	const char *s = uri;
	if (*s == '<')
		s++;
	if (!strncmp(s, "sip:", 4))
		s += 4;
	else if (!strncmp(s, "sips:", 5))
		s += 5;
	size_t n = strcspn(s, ";>");
	return strndup(s, n);
}

static void queue(enum kind kind, struct leg *leg, int status, long a, long b, const char *text)
{
	struct event *e = calloc(1, sizeof(*e));
	e->kind = kind;
	e->leg = leg;
	e->status = status;
	e->a = a;
	e->b = b;
	e->text = dup(text);
	*events_tail = e;
	events_tail = &e->next;
}

static struct sdp *new_sdp(struct leg *leg, const char *text)
{
	struct sdp *s = calloc(1, sizeof(*s));
	s->text = dup(text);
	s->next = leg->sdps;
	leg->sdps = s;
	return s;
}

/* What the peer of `to` sent, as `to` receives it. */
static struct rdata *new_rdata(struct leg *to, struct leg *from, const char *sdp)
{
	struct rdata *r = calloc(1, sizeof(*r));
	char *aor = aor_of(from->uri);
	r->from = format("<sip:%s>", aor);
	free(aor);
	r->headers = dup(from->headers);
	r->contact = dup(from->contact);
	r->sdp = sdp ? new_sdp(to, sdp) : NULL;
	r->next = to->rdatas;
	to->rdatas = r;
	return r;
}

static void free_rdata(struct rdata *r)
{
	free(r->from);
	free(r->headers);
	free(r->contact);
	free(r);
}

static void free_registration(struct registration *r)
{
	free(r->aor);
	free(r->contact);
	free(r);
}

static void free_leg(struct leg *l)
{
	JNIEnv *env = qj_env();
	if (l->session)
		(*env)->DeleteGlobalRef(env, l->session);
	while (l->sdps) {
		struct sdp *s = l->sdps;
		l->sdps = s->next;
		free(s->text);
		free(s);
	}
	while (l->rdatas) {
		struct rdata *r = l->rdatas;
		l->rdatas = r->next;
		free_rdata(r);
	}
	free(l->uri);
	free(l->contact);
	free(l->headers);
	free(l->call_id);
	free(l->dialog_id);
	free(l->offer);
	free(l);
}

static void take_session(JNIEnv *env, struct leg *l, jobject session)
{
	if (!l->session && session)
		l->session = (*env)->NewGlobalRef(env, session);
	if (l->session)
		l->refs++;
}

/* Custom headers of a SipInviteDetails or SipCustomHeader[] as "Name: value" lines. */
static char *headers_of(JNIEnv *env, jobjectArray array, int count)
{
	char *out = strdup("");
	if (!array)
		return out;
	jclass hc = (*env)->FindClass(env, "com/quaroro/acisionsdk/impl/sip/SipCustomHeader");
	jfieldID fn = (*env)->GetFieldID(env, hc, "name", "Ljava/lang/String;");
	jfieldID fv = (*env)->GetFieldID(env, hc, "value", "Ljava/lang/String;");
	if (count < 0)
		count = (*env)->GetArrayLength(env, array);
	for (int i = 0; i < count; i++) {
		jobject h = (*env)->GetObjectArrayElement(env, array, i);
		if (!h)
			continue;
		char *name = jdup(env, (*env)->GetObjectField(env, h, fn));
		char *value = jdup(env, (*env)->GetObjectField(env, h, fv));
		char *next = format("%s%s: %s\n", out, name ? name : "", value ? value : "");
		free(out);
		free(name);
		free(value);
		out = next;
	}
	return out;
}

struct details {
	char *sdp, *local_uri, *local_contact, *dest_uri, *headers;
	int refer_allowed, tdialog;
	jobject info;
};

static void read_details(JNIEnv *env, jobject d, struct details *out)
{
	jclass c = (*env)->GetObjectClass(env, d);
#define STR(f) jdup(env, (*env)->GetObjectField(env, d, (*env)->GetFieldID(env, c, f, "Ljava/lang/String;")))
	out->sdp = STR("sdp");
	out->local_uri = STR("localUri");
	out->local_contact = STR("localContact");
	out->dest_uri = STR("destUri");
#undef STR
	out->refer_allowed = (*env)->GetBooleanField(env, d, (*env)->GetFieldID(env, c, "referAllowed", "Z"));
	out->tdialog = (*env)->GetBooleanField(env, d, (*env)->GetFieldID(env, c, "tdialogSupported", "Z"));
	int count = (*env)->GetIntField(env, d, (*env)->GetFieldID(env, c, "customHeaderCount", "I"));
	jobjectArray hs = (*env)->GetObjectField(env, d, (*env)->GetFieldID(env, c, "customHeaders",
		"[Lcom/quaroro/acisionsdk/impl/sip/SipCustomHeader;"));
	out->headers = headers_of(env, hs, count);
	out->info = (*env)->GetObjectField(env, d, (*env)->GetFieldID(env, c, "info", SESSION));
}

static void free_details(struct details *d)
{
	free(d->sdp);
	free(d->local_uri);
	free(d->local_contact);
	free(d->dest_uri);
	free(d->headers);
}

static struct registration *find_registration(const char *aor)
{
	for (struct registration *r = registrations; r; r = r->next)
		if (!strcasecmp(r->aor, aor))
			return r;
	return NULL;
}

/* Both legs end with `cause`; an unanswered outgoing leg that hangs up sends CANCEL (487). */
static void end_call(struct leg *l, int cause)
{
	struct leg *p = l->peer;
	if (!l->ended) {
		l->ended = 1;
		queue(DISCONNECTED, l, cause, 0, 0, NULL);
	}
	if (p && !p->ended) {
		p->ended = 1;
		queue(DISCONNECTED, p, (!l->answered && !l->incoming) ? 487 : cause, 0, 0, NULL);
	}
}

/* ---- the service loop ---- */

static void deliver(JNIEnv *env, struct event *e)
{
	struct leg *l = e->leg;
	jmethodID m;
#define CALL(name, sig, ...) do { m = (*env)->GetStaticMethodID(env, sip_class, name, sig); \
		(*env)->CallStaticVoidMethod(env, sip_class, m, ##__VA_ARGS__); } while (0)
	if (l && !l->session && e->kind != NEW_INVITE)
		return;	/* no session callback for an invite that has none */
	jstring text = e->text ? (*env)->NewStringUTF(env, e->text) : NULL;
	jstring dialog = l && l->dialog_id ? (*env)->NewStringUTF(env, l->dialog_id) : NULL;
	switch (e->kind) {
	case REGISTERED:
		CALL("onRegisteredHandler", "(ZILjava/lang/String;)V", (jboolean)(e->status / 100 == 2), (jint)e->status, text);
		break;
	case TRANSPORT_UP:
		CALL("onTransportConnected", "()V");
		break;
	case TRANSPORT_FAILED:
		CALL("onTransportFailedToConnect", "()V");
		break;
	case NEW_INVITE:
		CALL("onNewInviteHandler", "(JJZZ)V", (jlong)(long)l, (jlong)e->a, (jboolean)l->refer_allowed, (jboolean)l->tdialog);
		break;
	case CONNECTING:
		CALL("onConnecting", "(" SESSION "J)V", l->session, (jlong)(long)l);
		break;
	case PROVISIONAL:
		CALL("onProvisional", "(" SESSION "J)V", l->session, (jlong)(long)l);
		break;
	case CONNECTED:
		CALL("onConnected", "(" SESSION "JJLjava/lang/String;)V", l->session, (jlong)(long)l, (jlong)e->a, dialog);
		break;
	case DISCONNECTED:
		CALL("onDisconnected", "(" SESSION "JILjava/lang/String;)V", l->session, (jlong)(long)l, (jint)e->status, dialog);
		break;
	case MEDIA_UPDATE:
		CALL("onMediaUpdate", "(" SESSION "JZJJ)V", l->session, (jlong)(long)l, (jboolean)1, (jlong)(long)l->local, (jlong)(long)l->remote);
		break;
	case RX_REINVITE:
		CALL("onRxReinvite", "(" SESSION "JJJ)V", l->session, (jlong)(long)l, (jlong)e->a, (jlong)e->b);
		break;
	case REINVITE_RESULT:
		CALL("onReinviteResult", "(" SESSION "JI)V", l->session, (jlong)(long)l, (jint)e->status);
		break;
	case TRANSFER_REQUEST:
		CALL("onTransferRequest", "(" SESSION "JLjava/lang/String;)V", l->session, (jlong)e->a, text);
		break;
	case TRANSFER_ACCEPTED:
		CALL("onTransferAccepted", "(" SESSION ")V", l->session);
		break;
	case TRANSFER_REJECTED:
		CALL("onTransferRejected", "(" SESSION ")V", l->session);
		break;
	case TRANSFER_FAILED:
		CALL("onTransferFailed", "(" SESSION ")V", l->session);
		break;
	case TRANSFER_SUCCESS:
		CALL("onTransferSuccess", "(" SESSION ")V", l->session);
		break;
	}
#undef CALL
	if (text)
		(*env)->DeleteLocalRef(env, text);
	if (dialog)
		(*env)->DeleteLocalRef(env, dialog);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

void qj_sip_service(void)
{
	if (!sip_class)
		return;
	JNIEnv *env = qj_env();
	while (events) {
		struct event *e = events;
		events = e->next;
		if (!events)
			events_tail = &events;
		deliver(env, e);
		free(e->text);
		free(e);
	}
}

static void drop_all(void)
{
	while (events) {
		struct event *e = events;
		events = e->next;
		free(e->text);
		free(e);
	}
	events_tail = &events;
	while (legs) {
		struct leg *l = legs;
		legs = l->next;
		free_leg(l);
	}
	while (registrations) {
		struct registration *r = registrations;
		registrations = r->next;
		free_registration(r);
	}
	while (xfers) {
		struct xfer *x = xfers;
		xfers = x->next;
		free(x);
	}
}

/* ---- transport ---- */

/* Reports the registrations still waiting for the transport. */
static void report_pending(int status)
{
	for (struct registration *r = registrations; r; r = r->next)
		if (!r->reported) {
			r->reported = 1;
			queue(REGISTERED, NULL, status, 0, 0, r->contact);
		}
}

static void transport_established(long id, void *user)
{
	transport_up = 1;
	queue(TRANSPORT_UP, NULL, 0, 0, 0, NULL);
	report_pending(200);
}

static void transport_receive(long id, void *user, const char *data, size_t len, int final)
{
}

static void transport_closed(long id, void *user, int error)
{
	if (id != transport)
		return;
	transport = 0;
	if (!transport_up) {
		queue(TRANSPORT_FAILED, NULL, 0, 0, 0, NULL);
		report_pending(503);
	}
	transport_up = 0;
}

static const struct qj_ws_handler transport_handler = { transport_established, transport_receive, transport_closed };

static int transport_connect(const char *url)
{
	char host[256], path[1024] = "/";
	int port = 0, ssl = !strncmp(url, "wss://", 6);
	const char *s = strstr(url, "://");
	if (!s)
		return 0;
	s += 3;
	size_t n = strcspn(s, ":/");
	if (n >= sizeof(host))
		return 0;
	memcpy(host, s, n);
	host[n] = 0;
	s += n;
	if (*s == ':')
		port = (int)strtol(s + 1, (char **)&s, 10);
	if (*s == '/')
		snprintf(path, sizeof(path), "%s", s);
	if (!port)
		port = ssl ? 443 : 80;
	transport_up = 0;
	transport = qj_ws_connect(host, port, ssl, path, host, "", "sip", &transport_handler, NULL);
	return transport != 0;
}

#define SIP(name) Java_com_quaroro_acisionsdk_impl_sip_SipHandler_##name

JNIEXPORT jboolean JNICALL SIP(setupNDK)(JNIEnv *env, jclass cls, jstring endpoint)
{
	if (!sip_class)
		sip_class = (*env)->NewGlobalRef(env, cls);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL SIP(transportInitialiseNDK)(JNIEnv *env, jclass cls, jstring url)
{
	free(transport_url);
	transport_url = jdup(env, url);
	if (transport)
		qj_ws_close(transport);
	return transport_url && qj_ws_ready() && transport_connect(transport_url);
}

JNIEXPORT jboolean JNICALL SIP(transportUpdateURLNDK)(JNIEnv *env, jclass cls, jstring url)
{
	free(transport_url);
	transport_url = jdup(env, url);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL SIP(transportDisconnectNDK)(JNIEnv *env, jclass cls)
{
	if (transport)
		qj_ws_close(transport);
	transport = 0;
	transport_up = 0;
}

/* ---- registration ---- */

JNIEXPORT jlong JNICALL SIP(setupIncomingNDK)(JNIEnv *env, jclass cls, jstring from, jstring to, jstring reg_contact,
	jstring username, jstring password, jstring server_url, jstring contact, jboolean voip_push, jstring reg_id, jstring app_arn)
{
	char *f = jdup(env, from);
	struct registration *r = calloc(1, sizeof(*r));
	r->aor = aor_of(f);
	r->contact = jdup(env, contact);
	free(f);
	r->next = registrations;
	registrations = r;
	int has_credentials = username && password && (*env)->GetStringUTFLength(env, username) && (*env)->GetStringUTFLength(env, password);
	if (!has_credentials) {
		r->reported = 1;
		queue(REGISTERED, NULL, 401, 0, 0, r->contact);
	} else if (transport_up) {
		r->reported = 1;
		queue(REGISTERED, NULL, 200, 0, 0, r->contact);
	}
	return (jlong)(long)r;
}

JNIEXPORT jlong JNICALL SIP(endRegisterSessionNDK)(JNIEnv *env, jclass cls, jlong regc)
{
	for (struct registration **p = &registrations; *p; p = &(*p)->next)
		if (*p == (struct registration *)(long)regc) {
			struct registration *r = *p;
			*p = r->next;
			free_registration(r);
			break;
		}
	return 0;
}

JNIEXPORT void JNICALL SIP(updateRegistrationCredentialsNDK)(JNIEnv *env, jclass cls, jlong regc, jstring u, jstring p)
{
}

JNIEXPORT void JNICALL SIP(updateInviteRegistrationCredentialsNDK)(JNIEnv *env, jclass cls, jlong inv, jstring u, jstring p)
{
}

JNIEXPORT void JNICALL SIP(handleEventsNDK)(JNIEnv *env, jclass cls, jlong sec, jlong msec)
{
	qj_sip_service();
}

JNIEXPORT void JNICALL SIP(freeRdataNDK)(JNIEnv *env, jclass cls, jlong rdata)
{
	for (struct leg *l = legs; l; l = l->next)
		for (struct rdata **p = &l->rdatas; *p; p = &(*p)->next)
			if (*p == (struct rdata *)(long)rdata) {
				struct rdata *r = *p;
				*p = r->next;
				free_rdata(r);
				return;
			}
}

/* ---- invites ---- */

static struct leg *new_leg(void)
{
	struct leg *l = calloc(1, sizeof(*l));
	l->next = legs;
	legs = l;
	return l;
}

JNIEXPORT jlong JNICALL SIP(inviteCreateNDK)(JNIEnv *env, jclass cls, jobject details)
{
	struct details d;
	read_details(env, details, &d);
	struct leg *a = new_leg();
	take_session(env, a, d.info);
	a->uri = d.local_uri;
	a->contact = d.local_contact;
	a->headers = d.headers;
	a->local = new_sdp(a, d.sdp);
	a->call_id = format("call-%d@quaroro.invalid", next_call++);
	a->dialog_id = format("%s;%ld", a->call_id, (long)a);
	char *dest = aor_of(d.dest_uri);
	struct registration *r = find_registration(dest);
	free(dest);
	queue(CONNECTING, a, 0, 0, 0, NULL);
	if (!r) {
		a->ended = 1;
		queue(DISCONNECTED, a, 404, 0, 0, NULL);
	} else {
		struct leg *b = new_leg();
		b->incoming = 1;
		b->peer = a;
		a->peer = b;
		b->call_id = dup(a->call_id);
		b->dialog_id = format("%s;%ld", a->call_id, (long)b);
		b->refer_allowed = d.refer_allowed;
		b->tdialog = d.tdialog;
		b->remote = new_sdp(b, d.sdp);
		queue(NEW_INVITE, b, 0, (long)new_rdata(b, a, d.sdp), 0, NULL);
	}
	free(d.sdp);
	free(d.dest_uri);
	return (jlong)(long)a;
}

JNIEXPORT void JNICALL SIP(storeInviteDetailsNDK)(JNIEnv *env, jclass cls, jlong invite, jobject details)
{
	struct leg *l = (struct leg *)(long)invite;
	struct details d;
	read_details(env, details, &d);
	take_session(env, l, d.info);
	free(l->uri);
	free(l->contact);
	l->uri = d.local_uri;
	l->contact = d.local_contact;
	d.local_uri = d.local_contact = NULL;
	free_details(&d);
}

JNIEXPORT void JNICALL SIP(inviteResponseNDK)(JNIEnv *env, jclass cls, jlong invite, jlong rdata, jint status,
	jstring sdp, jobjectArray headers)
{
	struct leg *l = (struct leg *)(long)invite, *p = l->peer;
	if (l->ended || !p)
		return;
	char *text = jdup(env, sdp);
	if (l->reinvite_in) {
		/* the answer to the peer's re-INVITE */
		if (status >= 200) {
			l->reinvite_in = 0;
			if (status < 300) {
				l->local = new_sdp(l, text);
				l->remote = new_sdp(l, p->offer);
				p->local = new_sdp(p, p->offer);
				p->remote = new_sdp(p, text);
				queue(MEDIA_UPDATE, p, 0, 0, 0, NULL);
				queue(MEDIA_UPDATE, l, 0, 0, 0, NULL);
			}
			free(p->offer);
			p->offer = NULL;
			queue(REINVITE_RESULT, p, status, 0, 0, NULL);
		}
	} else if (l->incoming && !l->answered) {
		if (status < 200) {
			queue(PROVISIONAL, p, 0, 0, 0, NULL);
		} else if (status < 300) {
			l->answered = p->answered = 1;
			free(l->headers);
			l->headers = headers_of(env, headers, -1);
			l->local = new_sdp(l, text);
			p->remote = new_sdp(p, text);
			queue(MEDIA_UPDATE, p, 0, 0, 0, NULL);
			queue(CONNECTED, p, 0, (long)new_rdata(p, l, text), 0, NULL);
			queue(MEDIA_UPDATE, l, 0, 0, 0, NULL);
			queue(CONNECTED, l, 0, 0, 0, NULL);
		} else {
			end_call(l, status);
		}
	}
	free(text);
}

JNIEXPORT void JNICALL SIP(inviteEndNDK)(JNIEnv *env, jclass cls, jlong invite, jint code, jstring text)
{
	end_call((struct leg *)(long)invite, code);
}

JNIEXPORT void JNICALL SIP(reinviteNDK)(JNIEnv *env, jclass cls, jlong invite, jobject details)
{
	struct leg *l = (struct leg *)(long)invite, *p = l->peer;
	struct details d;
	read_details(env, details, &d);
	take_session(env, l, d.info);
	if (!p || l->ended || p->ended || p->reinvite_in || l->reinvite_in) {
		queue(REINVITE_RESULT, l, p && !p->ended ? 491 : 481, 0, 0, NULL);
	} else {
		free(l->headers);
		l->headers = d.headers;
		d.headers = NULL;
		free(l->offer);
		l->offer = dup(d.sdp);
		p->reinvite_in = 1;
		struct sdp *offer = new_sdp(p, d.sdp);
		queue(RX_REINVITE, p, 0, (long)offer, (long)new_rdata(p, l, d.sdp), NULL);
	}
	free_details(&d);
}

JNIEXPORT void JNICALL SIP(deleteSessionGlobalReferenceNDK)(JNIEnv *env, jclass cls, jlong invite)
{
	struct leg *l = (struct leg *)(long)invite;
	if (l->session && --l->refs <= 0) {
		(*env)->DeleteGlobalRef(env, l->session);
		l->session = NULL;
	}
}

/* ---- transfer ---- */

JNIEXPORT void JNICALL SIP(initiateCallTransferNDK)(JNIEnv *env, jclass cls, jlong invite, jstring dest, jobject details)
{
	struct leg *l = (struct leg *)(long)invite, *p = l->peer;
	if (!p || p->ended || !l->answered) {
		queue(TRANSFER_REJECTED, l, 0, 0, 0, NULL);
		return;
	}
	struct xfer *x = calloc(1, sizeof(*x));
	x->referrer = l;
	x->next = xfers;
	xfers = x;
	char *to = jdup(env, dest);
	queue(TRANSFER_REQUEST, p, 0, (long)x, 0, to);
	free(to);
}

/* NOTIFYs from the transferee: the first one accepts the REFER, a final one ends it. */
static void notify(jlong ev_sub, int status, int final)
{
	struct xfer *x = (struct xfer *)(long)ev_sub;
	if (x->done)
		return;
	if (!x->accepted && final && status == 603) {
		x->done = 1;
		queue(TRANSFER_REJECTED, x->referrer, 0, 0, 0, NULL);
		return;
	}
	if (!x->accepted) {
		x->accepted = 1;
		queue(TRANSFER_ACCEPTED, x->referrer, 0, 0, 0, NULL);
	}
	if (final) {
		x->done = 1;
		queue(status / 100 == 2 ? TRANSFER_SUCCESS : TRANSFER_FAILED, x->referrer, 0, 0, 0, NULL);
	}
}

JNIEXPORT void JNICALL SIP(transferProgressNDK)(JNIEnv *env, jclass cls, jlong ev_sub, jint status)
{
	notify(ev_sub, status, 0);
}

JNIEXPORT void JNICALL SIP(transferSuccessNDK)(JNIEnv *env, jclass cls, jlong ev_sub, jint status)
{
	notify(ev_sub, status, 1);
}

JNIEXPORT void JNICALL SIP(transferFailedNDK)(JNIEnv *env, jclass cls, jlong ev_sub, jint status)
{
	notify(ev_sub, status, 1);
}

/* ---- message access ---- */

static jobjectArray lines(JNIEnv *env, const char *text, char sep, int skip_first)
{
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	int n = 0;
	char *copy = dup(text ? text : ""), *save = NULL;
	char seps[2] = { sep, 0 };
	jstring items[64];
	for (char *t = strtok_r(copy, seps, &save); t && n < 64; t = strtok_r(NULL, seps, &save)) {
		if (skip_first) {
			skip_first = 0;
			continue;
		}
		while (*t == ' ')
			t++;
		if (*t)
			items[n++] = (*env)->NewStringUTF(env, t);
	}
	free(copy);
	jobjectArray a = (*env)->NewObjectArray(env, n, sc, NULL);
	for (int i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, a, i, items[i]);
	return a;
}

/* Contact parameters follow the URI: "<sip:x@y;transport=ws>;+changefp" gives "+changefp". */
static const char *contact_params(const char *contact)
{
	const char *gt = strchr(contact, '>');
	return gt ? gt + 1 : contact;
}

JNIEXPORT jlong JNICALL SIP(getRemoteSdpNDK)(JNIEnv *env, jclass cls, jlong rdata)
{
	return (jlong)(long)((struct rdata *)(long)rdata)->sdp;
}

JNIEXPORT jstring JNICALL SIP(rDataFromNDK)(JNIEnv *env, jclass cls, jlong rdata)
{
	return (*env)->NewStringUTF(env, ((struct rdata *)(long)rdata)->from);
}

JNIEXPORT jstring JNICALL SIP(sdpGetNDK)(JNIEnv *env, jclass cls, jlong sdp)
{
	struct sdp *s = (struct sdp *)(long)sdp;
	return s && s->text ? (*env)->NewStringUTF(env, s->text) : NULL;
}

JNIEXPORT jobjectArray JNICALL SIP(getCustomHeadersNDK)(JNIEnv *env, jclass cls, jlong rdata)
{
	return lines(env, ((struct rdata *)(long)rdata)->headers, '\n', 0);
}

JNIEXPORT jobjectArray JNICALL SIP(getContactParamsNDK)(JNIEnv *env, jclass cls, jlong rdata)
{
	struct rdata *r = (struct rdata *)(long)rdata;
	if (!r->contact)
		return NULL;
	const char *params = contact_params(r->contact);
	return lines(env, params, ';', params == r->contact);
}

JNIEXPORT jobjectArray JNICALL SIP(rDataFeatureTagsNDK)(JNIEnv *env, jclass cls, jlong rdata)
{
	struct rdata *r = (struct rdata *)(long)rdata;
	char *tags = strdup("");
	if (r->contact) {
		char *copy = strdup(contact_params(r->contact)), *save = NULL;
		for (char *t = strtok_r(copy, ";", &save); t; t = strtok_r(NULL, ";", &save))
			if (*t == '+') {
				char *next = format("%s%s;", tags, t);
				free(tags);
				tags = next;
			}
		free(copy);
	}
	jobjectArray a = lines(env, tags, ';', 0);
	free(tags);
	return a;
}

JNIEXPORT jstring JNICALL SIP(getCallIdNDK)(JNIEnv *env, jclass cls, jlong invite)
{
	return (*env)->NewStringUTF(env, ((struct leg *)(long)invite)->call_id);
}

/* ---- SDP directions ---- */

static const char *DIRECTIONS[] = { "a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive" };

static int direction_at(const char *line)
{
	for (int i = 0; i < 4; i++)
		if (!strncmp(line, DIRECTIONS[i], strlen(DIRECTIONS[i])) && strchr("\r\n", line[strlen(DIRECTIONS[i])]))
			return i;
	return -1;
}

/* Rewrites each m-line's direction from the local side's wishes. */
JNIEXPORT jstring JNICALL SIP(sdpModifyStreamConfigNDK)(JNIEnv *env, jclass cls, jstring input, jboolean video_in,
	jboolean video_out, jboolean audio_in, jboolean audio_out)
{
	char *in = jdup(env, input);
	if (!in)
		return NULL;
	size_t cap = strlen(in) + 256, len = 0;
	char *out = malloc(cap);
	int in_media = 0;
	const char *wanted = NULL;
	for (char *line = in; *line;) {
		size_t n = strcspn(line, "\n");
		int has_nl = line[n] == '\n';
		int m_line = !strncmp(line, "m=", 2);
		if (m_line) {
			int video = !strncmp(line, "m=video", 7);
			int recv = video ? video_in : audio_in, send = video ? video_out : audio_out;
			wanted = DIRECTIONS[send ? (recv ? 0 : 1) : (recv ? 2 : 3)];
			in_media = !strncmp(line, "m=audio", 7) || video;
		}
		/* an m-line keeps its place and gets the wanted direction after it; old directions go */
		if (m_line || !in_media || direction_at(line) < 0) {
			if (len + n + 64 > cap)
				out = realloc(out, cap = cap * 2 + n + 64);
			memcpy(out + len, line, n + has_nl);
			len += n + has_nl;
			if (m_line && in_media)
				len += sprintf(out + len, "%s\r\n", wanted);
		}
		line += n + has_nl;
	}
	out[len] = 0;
	jstring r = (*env)->NewStringUTF(env, out);
	free(in);
	free(out);
	return r;
}

/* Reads what each medium does from the local side: a remote sendonly is In and not Out. */
JNIEXPORT void JNICALL SIP(sdpStreamConfigNDK)(JNIEnv *env, jclass cls, jlong sdp, jobject config)
{
	struct sdp *s = (struct sdp *)(long)sdp;
	int dir[2] = { 3, 3 };	/* audio, video; a missing m-line is inactive */
	int media = -1;
	for (const char *line = s && s->text ? s->text : ""; *line;) {
		if (!strncmp(line, "m=", 2)) {
			media = !strncmp(line, "m=audio", 7) ? 0 : !strncmp(line, "m=video", 7) ? 1 : -1;
			if (media >= 0) {
				int port = atoi(line + 8);
				dir[media] = port ? 0 : 3;
				if (!port)
					media = -1;
			}
		} else if (media >= 0 && direction_at(line) >= 0) {
			dir[media] = direction_at(line);
		}
		line += strcspn(line, "\n");
		if (*line)
			line++;
	}
	jclass c = (*env)->GetObjectClass(env, config);
	const char *setters[2][2] = { { "setAudioIn", "setAudioOut" }, { "setVideoIn", "setVideoOut" } };
	for (int i = 0; i < 2; i++) {
		int in = dir[i] == 0 || dir[i] == 1;	/* the remote side sends */
		int out = dir[i] == 0 || dir[i] == 2;	/* the remote side receives */
		(*env)->CallVoidMethod(env, config, (*env)->GetMethodID(env, c, setters[i][0], "(Z)V"), (jboolean)in);
		(*env)->CallVoidMethod(env, config, (*env)->GetMethodID(env, c, setters[i][1], "(Z)V"), (jboolean)out);
	}
}

void qj_sip_reset(void)
{
	drop_all();
	transport = 0;
	transport_up = 0;
}
