/*
 * Stand-in for the gateway maker's native library libviwa_light (see README): a plain
 * gateway kept in memory on this machine that answers ViwaLib's native calls. This file
 * holds the state, reads the settings file, and runs the engine, the events, the net mode,
 * the phone's IP and the key encoding.
 *
 * Settings: stubs/viwa_light/gateway.conf (relative to the working directory), or the file
 * named by the environment variable VIWA_LIGHT_CONF, or the one named by the Java system
 * property viwa.light.conf (read when the library is loaded; it wins over the variable). The
 * file itself describes its lines.
 */
#define _POSIX_C_SOURCE 200809L

#include "viwa_light.h"

#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <arpa/inet.h>

#define DEFAULT_CONF "stubs/viwa_light/gateway.conf"

pthread_mutex_t vl_lock = PTHREAD_MUTEX_INITIALIZER;
gateway_t gateways[MAX_GW];
int gateway_count;
device_t devices[MAX_DEV];
int device_count;
wifiplug_t wifiplugs[MAX_WP];
int wifiplug_count;
router_t routers[MAX_ROUTER];
int router_count;
int events;
int net_mode;

static pthread_once_t load_once = PTHREAD_ONCE_INIT;
static pthread_cond_t engine_cond = PTHREAD_COND_INITIALIZER;
static int engine_waiters;
static int engine_generation;
static int engine_stop_pending;
static long long phone_ip;

/* ---- small helpers ---- */

void sb_add(sbuf *b, const char *fmt, ...)
{
	va_list ap;
	size_t n;
	int r;

	va_start(ap, fmt);
	r = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	if (r < 0)
		return;
	n = (size_t)r;
	if (b->len + n + 1 > b->cap) {
		size_t cap = b->cap ? b->cap : 256;
		while (cap < b->len + n + 1)
			cap *= 2;
		b->p = realloc(b->p, cap);
		b->cap = cap;
	}
	va_start(ap, fmt);
	vsnprintf(b->p + b->len, n + 1, fmt, ap);
	va_end(ap);
	b->len += n;
}

void sb_json_str(sbuf *b, const char *s)
{
	sb_add(b, "\"");
	for (; *s; s++) {
		unsigned char c = (unsigned char)*s;
		if (c == '"' || c == '\\')
			sb_add(b, "\\%c", c);
		else if (c < 0x20)
			sb_add(b, "\\u%04x", c);
		else
			sb_add(b, "%c", c);
	}
	sb_add(b, "\"");
}

void sb_free(sbuf *b)
{
	free(b->p);
	b->p = NULL;
	b->len = b->cap = 0;
}

char *jstr_dup(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;

	if (s == NULL)
		return strdup("");
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

jstring jstr_new(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s);
}

int device_type(long long id)
{
	return (int)(id / 100000000LL);
}

int is_lamp(int type)
{
	return type == 25 || type == 26 || type == 27;
}

int is_hex(const char *s, size_t n)
{
	size_t i;

	for (i = 0; i < n; i++)
		if (!isxdigit((unsigned char)s[i]))
			return 0;
	return 1;
}

int is_digits(const char *s, size_t n)
{
	size_t i;

	for (i = 0; i < n; i++)
		if (!isdigit((unsigned char)s[i]))
			return 0;
	return 1;
}

long long parse_digits(const char *s, size_t n)
{
	long long v = 0;
	size_t i;

	for (i = 0; i < n; i++)
		v = v * 10 + (s[i] - '0');
	return v;
}

void lower(char *s)
{
	for (; *s; s++)
		*s = (char)tolower((unsigned char)*s);
}

gateway_t *find_gateway(long long id)
{
	int i;

	for (i = 0; i < gateway_count; i++)
		if (gateways[i].id == id)
			return &gateways[i];
	return NULL;
}

device_t *find_device(int gw, long long id)
{
	int i;

	for (i = 0; i < device_count; i++)
		if (devices[i].gw == gw && devices[i].id == id)
			return &devices[i];
	return NULL;
}

/* The phone's key opens a gateway whose password is 000000, or one whose password it is. */
int key_ok(const gateway_t *g)
{
	if (strncmp(g->config, "000000", 6) == 0)
		return 1;
	return g->key_set && g->phone_key == parse_digits(g->config, 6);
}

int reach(long long vg, gateway_t **out)
{
	gateway_t *g = find_gateway(vg);

	*out = g;
	if (g == NULL || !g->online)
		return RC_NET;
	if (!key_ok(g))
		return RC_KEY;
	return RC_OK;
}

void raise_vg(gateway_t *g, int bits)
{
	g->vg_event |= bits;
	g->find_pending = 1;
	events |= EVT_VG;
}

/* Pairing open and searching: the devices that wait to be paired join the gateway. */
void join_waiting(gateway_t *g)
{
	int gi = (int)(g - gateways), i, joined = 0;

	if (!g->pairing || !g->detecting)
		return;
	for (i = 0; i < device_count; i++) {
		device_t *d = &devices[i];
		if (d->gw == gi && !d->paired) {
			d->paired = 1;
			d->ver = d->version;
			d->rssi = d->signal;
			joined++;
		}
	}
	if (joined)
		raise_vg(g, VG_LIST);
}

/* A gateway record with the password pw (six digits) as root and vis key, WAN allowed, DHCP,
 * then this machine's loopback addresses; NULL when the table is full. */
gateway_t *add_gateway(long long id, const char *mac, const char *pw)
{
	gateway_t *g;

	if (gateway_count == MAX_GW)
		return NULL;
	g = &gateways[gateway_count++];
	memset(g, 0, sizeof(*g));
	g->id = id;
	snprintf(g->mac, sizeof(g->mac), "%s", mac);
	snprintf(g->config, sizeof(g->config), "%s%s11%s%s%s%s", pw, pw,
		"127000000001", "255000000000", "127000000001", "127000000001");
	return g;
}

/* ---- settings ---- */

static int valid_state(int type, const char *s)
{
	size_t n = strlen(s);

	if (type == 21)
		return n >= 1 && n <= 8 && is_hex(s, n);
	return n == 8 && is_hex(s, n);
}

/* *out = 1 for the word yes, 0 for the word no; returns 0 for any other word */
static int flag_word(const char *s, const char *yes, const char *no, int *out)
{
	if (strcmp(s, yes) == 0)
		*out = 1;
	else if (strcmp(s, no) == 0)
		*out = 0;
	else
		return 0;
	return 1;
}

static const char *conf_line(char **tok, int n)
{
	char *end;

	if (strcmp(tok[0], "gateway") == 0) {
		gateway_t *g;
		const char *pw;
		int version, online;
		if (n != 6)
			return "gateway needs: id mac password|none version online|offline";
		if (strlen(tok[1]) != 10 || !is_digits(tok[1], 10))
			return "gateway id must be ten digits";
		if (find_gateway(parse_digits(tok[1], 10)))
			return "gateway listed twice";
		pw = strcmp(tok[3], "none") == 0 ? "000000" : tok[3];
		if (strlen(pw) != 6 || !is_digits(pw, 6))
			return "password must be six digits or none";
		version = (int)strtol(tok[4], &end, 10);
		if (*end)
			return "gateway version must be a number";
		if (!flag_word(tok[5], "online", "offline", &online))
			return "gateway must end with online or offline";
		if ((g = add_gateway(parse_digits(tok[1], 10), tok[2], pw)) == NULL)
			return "too many gateways";
		g->version = version;
		g->online = online;
	} else if (strcmp(tok[0], "device") == 0) {
		device_t *d;
		gateway_t *g;
		int type;
		if (n != 7)
			return "device needs: id gateway state signal version paired|waiting";
		if (strlen(tok[1]) != 10 || !is_digits(tok[1], 10))
			return "device id must be ten digits";
		type = device_type(parse_digits(tok[1], 10));
		if (type != 21 && type != 22 && !is_lamp(type))
			return "device type (first two digits) must be 21, 22, 25, 26 or 27";
		if (strlen(tok[2]) != 10 || !is_digits(tok[2], 10)
				|| (g = find_gateway(parse_digits(tok[2], 10))) == NULL)
			return "device's gateway must be listed before it";
		if (find_device((int)(g - gateways), parse_digits(tok[1], 10)))
			return "device listed twice";
		if (!valid_state(type, tok[3]))
			return "device state: LLRRGGBB for lamps, hex of delay<<1|on for 21, four hex bytes for 22";
		if (device_count == MAX_DEV)
			return "too many devices";
		d = &devices[device_count];
		memset(d, 0, sizeof(*d));
		d->id = parse_digits(tok[1], 10);
		d->gw = (int)(g - gateways);
		snprintf(d->state, sizeof(d->state), "%s", tok[3]);
		lower(d->state);
		if (type == 21)
			snprintf(d->state, sizeof(d->state), "%02lx", strtoul(tok[3], NULL, 16));
		d->signal = (int)strtol(tok[4], &end, 10);
		if (*end || d->signal < -110 || d->signal > 145)
			return "device signal must be dBm between -110 and 145";
		d->version = (int)strtol(tok[5], &end, 10);
		if (*end)
			return "device version must be a number";
		if (!flag_word(tok[6], "paired", "waiting", &d->paired))
			return "device must end with paired or waiting";
		d->rssi = d->signal;
		d->ver = d->version;
		d->timers = strdup("");
		device_count++;
	} else if (strcmp(tok[0], "wifiplug") == 0) {
		wifiplug_t *w;
		if (n != 7)
			return "wifiplug needs: id mac state signal version paired|waiting";
		if (!is_digits(tok[1], strlen(tok[1])) || strlen(tok[1]) < 1 || strlen(tok[1]) > 18)
			return "wifiplug id must be a decimal number";
		if (strlen(tok[3]) != 8 || !is_hex(tok[3], 8))
			return "wifiplug state must be 8 hex digits";
		if (wifiplug_count == MAX_WP)
			return "too many Wi-Fi plugs";
		w = &wifiplugs[wifiplug_count];
		memset(w, 0, sizeof(*w));
		w->id = parse_digits(tok[1], strlen(tok[1]));
		snprintf(w->mac, sizeof(w->mac), "%s", tok[2]);
		snprintf(w->state, sizeof(w->state), "%s", tok[3]);
		lower(w->state);
		snprintf(w->ip, sizeof(w->ip), "127.0.0.1");
		w->signal = (int)strtol(tok[4], &end, 10);
		if (*end)
			return "wifiplug signal must be dBm";
		w->version = (int)strtol(tok[5], &end, 10);
		if (*end)
			return "wifiplug version must be a number";
		if (!flag_word(tok[6], "paired", "waiting", &w->paired))
			return "wifiplug must end with paired or waiting";
		w->timers = strdup("");
		wifiplug_count++;
	} else if (strcmp(tok[0], "router") == 0) {
		router_t *r;
		int i;
		if (n < 3)
			return "router needs: ssid password|none";
		if (router_count == MAX_ROUTER)
			return "too many routers";
		r = &routers[router_count];
		/* the SSID is every word before the password, joined by single spaces */
		r->ssid[0] = '\0';
		for (i = 1; i < n - 1; i++)
			snprintf(r->ssid + strlen(r->ssid), sizeof(r->ssid) - strlen(r->ssid), "%s%s",
				i > 1 ? " " : "", tok[i]);
		snprintf(r->password, sizeof(r->password), "%s", strcmp(tok[n - 1], "none") == 0 ? "" : tok[n - 1]);
		router_count++;
	} else {
		return "unknown record (gateway, device, wifiplug or router)";
	}
	return NULL;
}

/* The system property viwa.light.conf as the library was loaded, or NULL. */
static char *conf_property;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass sys;
	jmethodID get;
	jstring value;
	(void)reserved;

	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_VERSION_1_6;
	sys = (*env)->FindClass(env, "java/lang/System");
	get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, jstr_new(env, "viwa.light.conf"));
	if (value != NULL)
		conf_property = jstr_dup(env, value);
	return JNI_VERSION_1_6;
}

static void load_settings(void)
{
	const char *path = conf_property ? conf_property : getenv("VIWA_LIGHT_CONF");
	char buf[512];
	FILE *f;
	int line = 0;

	if (path == NULL || *path == '\0')
		path = DEFAULT_CONF;
	f = fopen(path, "r");
	if (f == NULL) {
		fprintf(stderr, "viwa_light: cannot read settings %s: no gateways\n", path);
		return;
	}
	while (fgets(buf, sizeof(buf), f)) {
		char *tok[16], *p, *save = NULL;
		const char *err;
		int n = 0;

		line++;
		if ((p = strchr(buf, '#')) != NULL)
			*p = '\0';
		for (p = strtok_r(buf, " \t\r\n", &save); p && n < 16; p = strtok_r(NULL, " \t\r\n", &save))
			tok[n++] = p;
		if (n == 0)
			continue;
		err = conf_line(tok, n);
		if (err)
			fprintf(stderr, "viwa_light: %s:%d: %s (line skipped)\n", path, line, err);
	}
	fclose(f);
}

static void load(void)
{
	load_settings();
}

void vl_enter(void)
{
	pthread_once(&load_once, load);
	pthread_mutex_lock(&vl_lock);
}

void vl_leave(void)
{
	pthread_mutex_unlock(&vl_lock);
}

/* ---- engine and events ---- */

/* Runs on the LightServer thread until ViwaStop; on start it announces the gateways. */
JNIFN(void, ViwaStart)(JNIEnv *env, jclass cls, jstring host, jint udp_port, jint tcp_port)
{
	int i, gen;
	(void)env; (void)cls; (void)host; (void)udp_port; (void)tcp_port;

	vl_enter();
	if (engine_stop_pending) {
		engine_stop_pending = 0;
		vl_leave();
		return;
	}
	events |= EVT_GW_LIST;
	for (i = 0; i < gateway_count; i++)
		if (gateways[i].online)
			raise_vg(&gateways[i], VG_LIST);
	gen = engine_generation;
	engine_waiters++;
	while (gen == engine_generation)
		pthread_cond_wait(&engine_cond, &vl_lock);
	engine_waiters--;
	vl_leave();
}

JNIFN(void, ViwaStop)(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;

	vl_enter();
	if (engine_waiters > 0) {
		engine_generation++;
		pthread_cond_broadcast(&engine_cond);
	} else {
		/* ViwaStart not reached yet: it returns at once when it comes */
		engine_stop_pending = 1;
	}
	vl_leave();
}

JNIFN(void, ViwaSearchGateway)(JNIEnv *env, jclass cls, jlong vg)
{
	int i;
	(void)env; (void)cls;

	vl_enter();
	events |= EVT_GW_LIST;
	for (i = 0; i < gateway_count; i++)
		if (gateways[i].online && (vg == 0 || gateways[i].id == vg))
			raise_vg(&gateways[i], VG_LIST);
	vl_leave();
}

JNIFN(void, ViwaSetEvent)(JNIEnv *env, jclass cls, jint evt)
{
	(void)env; (void)cls;

	vl_enter();
	events |= evt;
	vl_leave();
}

JNIFN(jint, ViwaGetEvent)(JNIEnv *env, jclass cls)
{
	int e;
	(void)env; (void)cls;

	vl_enter();
	e = events;
	events = 0;
	vl_leave();
	return e;
}

JNIFN(jlong, ViwaFindEventVg)(JNIEnv *env, jclass cls)
{
	long long id = 0;
	int i;
	(void)env; (void)cls;

	vl_enter();
	for (i = 0; i < gateway_count; i++) {
		if (gateways[i].find_pending) {
			gateways[i].find_pending = 0;
			id = gateways[i].id;
			break;
		}
	}
	vl_leave();
	return (jlong)id;
}

JNIFN(jint, ViwaGetVgEvent)(JNIEnv *env, jclass cls, jlong vg)
{
	gateway_t *g;
	int e = 0;
	(void)env; (void)cls;

	vl_enter();
	g = find_gateway(vg);
	if (g) {
		e = g->vg_event;
		g->vg_event = 0;
	}
	vl_leave();
	return e;
}

/* ---- net mode ---- */

JNIFN(jint, ViwaGetNetMode)(JNIEnv *env, jclass cls)
{
	int m;
	(void)env; (void)cls;

	vl_enter();
	m = net_mode;
	vl_leave();
	return m;
}

JNIFN(jint, ViwaChangeNetMode)(JNIEnv *env, jclass cls, jint mode)
{
	(void)env; (void)cls;

	if (mode != 0 && mode != 1)
		return RC_ERROR;
	vl_enter();
	net_mode = mode;
	vl_leave();
	return RC_OK;
}

/* ---- the phone's address ---- */

JNIFN(void, ViwaSetIP)(JNIEnv *env, jclass cls, jstring ip)
{
	char *s = jstr_dup(env, ip);
	struct in_addr a;
	(void)cls;

	vl_enter();
	if (inet_pton(AF_INET, s, &a) == 1)
		phone_ip = (long long)ntohl(a.s_addr);
	else
		phone_ip = strtoll(s, NULL, 16);
	vl_leave();
	free(s);
}

JNIFN(jlong, ViwaGetIP)(JNIEnv *env, jclass cls)
{
	long long ip;
	(void)env; (void)cls;

	vl_enter();
	ip = phone_ip;
	vl_leave();
	return (jlong)ip;
}

/* ---- keys ---- */

JNIFN(void, ViwaSetKey)(JNIEnv *env, jclass cls, jlong vg, jlong root_key, jlong key)
{
	gateway_t *g;
	(void)env; (void)cls; (void)root_key;

	vl_enter();
	g = find_gateway(vg);
	if (g) {
		g->phone_key = key;
		g->key_set = 1;
	}
	vl_leave();
}

/* The stand-in's own reversible encoding: each character XOR-ed with a byte that depends on
 * its place, written as two hex digits. */
static unsigned char key_mask(size_t i)
{
	return (unsigned char)(0x5a + 13 * i);
}

void encode_key(sbuf *b, const char *s)
{
	size_t i;

	sb_add(b, "");
	for (i = 0; s[i]; i++)
		sb_add(b, "%02x", ((unsigned char)s[i] ^ key_mask(i)) & 0xff);
}

JNIFN(jstring, ViwaEncryptGatewayKey)(JNIEnv *env, jclass cls, jstring key)
{
	char *s = jstr_dup(env, key);
	sbuf b = { NULL, 0, 0 };
	jstring r;
	(void)cls;

	encode_key(&b, s);
	r = jstr_new(env, b.p);
	sb_free(&b);
	free(s);
	return r;
}

JNIFN(jstring, ViwaDecryptGatewayKey)(JNIEnv *env, jclass cls, jstring key)
{
	char *s = jstr_dup(env, key);
	size_t n = strlen(s), i;
	char *out = calloc(n / 2 + 1, 1);
	jstring r;
	(void)cls;

	if (n % 2 == 0 && is_hex(s, n)) {
		for (i = 0; i < n / 2; i++) {
			char pair[3] = { s[2 * i], s[2 * i + 1], '\0' };
			unsigned char c = (unsigned char)(strtoul(pair, NULL, 16) ^ key_mask(i));
			if (c == 0 || c >= 0x80) {
				out[0] = '\0';
				break;
			}
			out[i] = (char)c;
		}
	}
	r = jstr_new(env, out);
	free(out);
	free(s);
	return r;
}
