/*
 * Stand-in for the gateway maker's native library libviwa_light (see README): its network
 * side. The WAN relay (a TCP connection to the vendor web stand-in's relay port), sharing the
 * configuration with another phone over TCP, and the Wi-Fi plugs. Every connection it opens
 * goes to a loopback address (127.0.0.0/8) and nowhere else.
 */
#define _POSIX_C_SOURCE 200809L

#include "viwa_light.h"

#include <ctype.h>
#include <errno.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

#define SHARE_TIMEOUT_S 15

#define MAX_WLAN 8

static int wlan_stop[MAX_WLAN];		/* write ends of the running relays' stop pipes, -1 free */
static int wlan_init;
static int share_port;

/* A TCP connection to host:port, only when host is a loopback address; -1 otherwise. */
static int connect_loopback(const char *host, int port)
{
	struct sockaddr_in a;
	int fd;

	memset(&a, 0, sizeof(a));
	a.sin_family = AF_INET;
	a.sin_port = htons((unsigned short)port);
	if (strcmp(host, "localhost") == 0)
		a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	else if (inet_pton(AF_INET, host, &a.sin_addr) != 1)
		return -1;
	if ((ntohl(a.sin_addr.s_addr) >> 24) != 127 || port <= 0 || port > 65535)
		return -1;
	fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return -1;
	if (connect(fd, (struct sockaddr *)&a, sizeof(a)) != 0) {
		close(fd);
		return -1;
	}
	return fd;
}

/* ---- WAN relay ---- */

/* Connects to the relay, switches to net mode 1 and holds the connection until ViwaWLanStop
 * (0) or until the relay closes it (RC_NET); a failed connection returns RC_NET at once. */
JNIFN(jint, ViwaWLanStart)(JNIEnv *env, jclass cls, jstring host, jint port, jlong utc, jlong vg)
{
	char *h = jstr_dup(env, host);
	struct pollfd p[2];
	int fd, stop[2], slot = -1, i, rc = RC_OK;
	char buf[512];
	(void)cls; (void)utc; (void)vg;

	fd = connect_loopback(h, port);
	free(h);
	if (fd < 0)
		return RC_NET;
	if (pipe(stop) != 0) {
		close(fd);
		return RC_ERROR;
	}
	vl_enter();
	if (!wlan_init) {
		for (i = 0; i < MAX_WLAN; i++)
			wlan_stop[i] = -1;
		wlan_init = 1;
	}
	for (i = 0; i < MAX_WLAN && slot < 0; i++)
		if (wlan_stop[i] < 0)
			slot = i;
	if (slot >= 0) {
		wlan_stop[slot] = stop[1];
		net_mode = 1;
	}
	vl_leave();
	if (slot < 0) {
		close(fd);
		close(stop[0]);
		close(stop[1]);
		return RC_BUSY;
	}
	p[0].fd = fd;
	p[1].fd = stop[0];
	p[0].events = p[1].events = POLLIN;
	for (;;) {
		if (poll(p, 2, -1) < 0) {
			if (errno == EINTR)
				continue;
			rc = RC_NET;
			break;
		}
		if (p[1].revents)
			break;
		if (p[0].revents) {
			ssize_t n = recv(fd, buf, sizeof(buf), 0);
			if (n <= 0) {
				rc = RC_NET;
				break;
			}
		}
	}
	close(fd);
	vl_enter();
	wlan_stop[slot] = -1;
	vl_leave();
	close(stop[0]);
	close(stop[1]);
	return rc;
}

JNIFN(void, ViwaWLanStop)(JNIEnv *env, jclass cls)
{
	int i;
	(void)env; (void)cls;

	vl_enter();
	for (i = 0; wlan_init && i < MAX_WLAN; i++)
		if (wlan_stop[i] >= 0 && write(wlan_stop[i], "x", 1) < 0)
			perror("viwa_light: ViwaWLanStop");
	vl_leave();
}

/* ---- sharing the configuration between phones ---- */

/* Another phone asks for the configuration; it listens for it on TCP port `port`. */
JNIFN(jint, ViwaLanAppsShareRequest)(JNIEnv *env, jclass cls, jlong ip, jint port, jint udp_port)
{
	(void)env; (void)cls; (void)ip; (void)udp_port;

	vl_enter();
	share_port = port;
	events |= EVT_SHARE;
	vl_leave();
	return RC_OK;
}

/* UTF-8 bytes of a Java string (GetStringUTFChars gives modified UTF-8). */
static char *utf8_of(JNIEnv *env, jstring s, size_t *len)
{
	jsize n = s ? (*env)->GetStringLength(env, s) : 0;
	const jchar *c = s ? (*env)->GetStringChars(env, s, NULL) : NULL;
	char *out = malloc((size_t)n * 3 + 1), *o = out;
	jsize i;

	for (i = 0; i < n; i++) {
		unsigned long u = c[i];
		if (u >= 0xd800 && u < 0xdc00 && i + 1 < n && c[i + 1] >= 0xdc00 && c[i + 1] < 0xe000) {
			u = 0x10000 + ((u - 0xd800) << 10) + (c[i + 1] - 0xdc00);
			i++;
		}
		if (u < 0x80) {
			*o++ = (char)u;
		} else if (u < 0x800) {
			*o++ = (char)(0xc0 | (u >> 6));
			*o++ = (char)(0x80 | (u & 0x3f));
		} else if (u < 0x10000) {
			*o++ = (char)(0xe0 | (u >> 12));
			*o++ = (char)(0x80 | ((u >> 6) & 0x3f));
			*o++ = (char)(0x80 | (u & 0x3f));
		} else {
			*o++ = (char)(0xf0 | (u >> 18));
			*o++ = (char)(0x80 | ((u >> 12) & 0x3f));
			*o++ = (char)(0x80 | ((u >> 6) & 0x3f));
			*o++ = (char)(0x80 | (u & 0x3f));
		}
	}
	if (c)
		(*env)->ReleaseStringChars(env, s, c);
	*len = (size_t)(o - out);
	return out;
}

/* Delivers the JSON to the phone that asked, over TCP on 127.0.0.1; 0 when it accepts it. */
JNIFN(jint, ViwaSendAppsConfig)(JNIEnv *env, jclass cls, jstring config, jint mode)
{
	static const unsigned char accepted[9] = { 0xf6, 0xe8, 0, 0, 0, 0, 0x1d, 0x20, 0 };
	unsigned char reply[9];
	struct timeval tv = { SHARE_TIMEOUT_S, 0 };
	size_t len, sent = 0, got = 0;
	char *data;
	int port, fd, rc = RC_OK;
	(void)cls; (void)mode;

	vl_enter();
	port = share_port;
	vl_leave();
	if (port == 0)
		return RC_NET;
	fd = connect_loopback("127.0.0.1", port);
	if (fd < 0)
		return RC_NET;
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
	data = utf8_of(env, config, &len);
	while (sent < len) {
		ssize_t n = send(fd, data + sent, len - sent, 0);
		if (n <= 0) {
			rc = RC_NET;
			break;
		}
		sent += (size_t)n;
	}
	free(data);
	shutdown(fd, SHUT_WR);
	while (rc == RC_OK && got < sizeof(reply)) {
		ssize_t n = recv(fd, reply + got, sizeof(reply) - got, 0);
		if (n <= 0)
			rc = RC_NET;
		else
			got += (size_t)n;
	}
	close(fd);
	if (rc == RC_OK && memcmp(reply, accepted, sizeof(reply)) != 0)
		rc = RC_ERROR;
	if (rc == RC_OK) {
		vl_enter();
		if (share_port == port)
			share_port = 0;
		vl_leave();
	}
	return rc;
}

/* ---- Wi-Fi plugs ---- */

JNIFN(void, ViwaWifiPlugStart)(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;

	vl_enter();
	events |= EVT_WIFI_LIST;
	vl_leave();
}

/* the Wi-Fi plugs on the network */
JNIFN(jstring, ViwaGetWifiSocketList)(JNIEnv *env, jclass cls, jint mode)
{
	sbuf b = { NULL, 0, 0 };
	jstring r;
	int i, n = 0;
	(void)cls; (void)mode;

	vl_enter();
	sb_add(&b, "[");
	for (i = 0; i < wifiplug_count; i++) {
		wifiplug_t *w = &wifiplugs[i];
		if (!w->paired)
			continue;
		sb_add(&b, "%s{\"wid\":%lld,\"ip\":", n++ ? "," : "", w->id);
		sb_json_str(&b, w->ip);
		sb_add(&b, ",\"key\":0,\"mac\":");
		sb_json_str(&b, w->mac);
		sb_add(&b, ",\"state\":\"%s\",\"rssi\":%d,\"ver\":%d,\"on\":1}", w->state, w->signal, w->version);
	}
	sb_add(&b, "]");
	vl_leave();
	r = jstr_new(env, b.p);
	sb_free(&b);
	return r;
}

static wifiplug_t *find_wifiplug(long long id)
{
	int i;

	for (i = 0; i < wifiplug_count; i++)
		if (wifiplugs[i].id == id && wifiplugs[i].paired)
			return &wifiplugs[i];
	return NULL;
}

/* the plug whose decimal id starts s and is followed by 8 hex digits */
static wifiplug_t *state_record(const char *s, size_t *id_len)
{
	char id[24];
	int i;

	for (i = 0; i < wifiplug_count; i++) {
		wifiplug_t *w = &wifiplugs[i];
		size_t n = (size_t)snprintf(id, sizeof(id), "%lld", w->id);
		if (w->paired && strncmp(s, id, n) == 0 && strlen(s + n) >= 8 && is_hex(s + n, 8)) {
			*id_len = n;
			return w;
		}
	}
	return NULL;
}

/* Records: wid + "00000001" (on) or "00000000" (off). */
JNIFN(jint, ViwaSetAllWifiSocketState)(JNIEnv *env, jclass cls, jstring states)
{
	char *s = jstr_dup(env, states);
	size_t n = strlen(s), i, id_len = 0;
	int rc = n ? RC_OK : RC_ERROR;
	(void)cls;

	vl_enter();
	for (i = 0; rc == RC_OK && i < n; i += id_len + 8)
		if (state_record(s + i, &id_len) == NULL)
			rc = RC_ERROR;
	for (i = 0; rc == RC_OK && i < n; i += id_len + 8) {
		wifiplug_t *w = state_record(s + i, &id_len);
		snprintf(w->state, sizeof(w->state), "%.8s", s + i + id_len);
		lower(w->state);
	}
	if (rc == RC_OK)
		events |= EVT_WIFI_STATE;
	vl_leave();
	free(s);
	return rc;
}

/* The string or number value of "key" in a flat JSON object, into out. */
static int json_field(const char *json, const char *key, char *out, size_t size)
{
	char pat[64];
	const char *p;
	size_t n = 0;

	snprintf(pat, sizeof(pat), "\"%s\"", key);
	if ((p = strstr(json, pat)) == NULL)
		return 0;
	p += strlen(pat);
	while (isspace((unsigned char)*p))
		p++;
	if (*p++ != ':')
		return 0;
	while (isspace((unsigned char)*p))
		p++;
	if (*p == '"') {
		for (p++; *p && *p != '"'; p++) {
			char c = *p;
			if (c == '\\') {
				p++;
				if (*p == 'u' && is_hex(p + 1, 4)) {
					char hex[5];
					unsigned long u;
					snprintf(hex, sizeof(hex), "%.4s", p + 1);
					u = strtoul(hex, NULL, 16);
					p += 4;
					c = u < 0x80 ? (char)u : '?';
				} else {
					c = *p == 'n' ? '\n' : *p == 't' ? '\t' : *p == 'r' ? '\r'
						: *p == 'b' ? '\b' : *p == 'f' ? '\f' : *p;
				}
				if (c == '\0')
					return 0;
			}
			if (n + 1 < size)
				out[n++] = c;
		}
		if (*p != '"')
			return 0;
	} else {
		while (*p && *p != ',' && *p != '}' && !isspace((unsigned char)*p))
			if (n + 1 < size)
				out[n++] = *p++;
			else
				p++;
	}
	out[n] = '\0';
	return 1;
}

/* The plug waiting for its Wi-Fi settings takes them (0); it joins the network and announces
 * itself by its MAC, as a gateway with no password set, only when they name a router of the
 * settings file with its password. */
JNIFN(jint, ViwaSetWifiSocketIPConfig)(JNIEnv *env, jclass cls, jstring config)
{
	char *s = jstr_dup(env, config);
	char ssid[64], passwd[64], dhcp[8], ip[48];
	wifiplug_t *w = NULL;
	gateway_t *g;
	int i, rc = RC_OK;
	(void)cls;

	vl_enter();
	for (i = 0; i < wifiplug_count && w == NULL; i++)
		if (!wifiplugs[i].paired)
			w = &wifiplugs[i];
	if (w == NULL) {
		rc = RC_NET;
	} else if (!json_field(s, "ssid", ssid, sizeof(ssid)) || !json_field(s, "passwd", passwd, sizeof(passwd))
			|| !json_field(s, "dhcp", dhcp, sizeof(dhcp)) || !json_field(s, "ip", ip, sizeof(ip))) {
		rc = RC_ERROR;
	} else {
		for (i = 0; i < router_count; i++) {
			if (strcmp(routers[i].ssid, ssid) == 0 && strcmp(routers[i].password, passwd) == 0) {
				w->paired = 1;
				snprintf(w->ip, sizeof(w->ip), "%s", strcmp(dhcp, "0") == 0 ? ip : "127.0.0.1");
				if (find_gateway(w->id) == NULL && (g = add_gateway(w->id, w->mac, "000000")) != NULL) {
					g->version = w->version;
					g->online = 1;
				}
				events |= EVT_GW_LIST | EVT_WIFI_LIST;
				break;
			}
		}
	}
	vl_leave();
	free(s);
	return rc;
}

JNIFN(jint, ViwaSetWifiSocketAlarmClock)(JNIEnv *env, jclass cls, jlong wid, jstring records)
{
	char *s = jstr_dup(env, records);
	size_t n = strlen(s);
	wifiplug_t *w;
	int rc = RC_OK;
	(void)cls;

	vl_enter();
	w = find_wifiplug(wid);
	if (w == NULL) {
		rc = RC_NET;
	} else if (n % 24 != 0 || !is_hex(s, n)) {
		rc = RC_ERROR;
	} else {
		if (strspn(s, "0") == n)
			s[0] = '\0';	/* one all-zero record is the app's "no timers" */
		free(w->timers);
		w->timers = s;
		s = NULL;
	}
	vl_leave();
	free(s);
	return rc;
}

JNIFN(jstring, ViwaGetWifiSocketAlarmClock)(JNIEnv *env, jclass cls, jlong wid)
{
	wifiplug_t *w;
	char *text = NULL;
	jstring r = NULL;
	(void)cls;

	vl_enter();
	w = find_wifiplug(wid);
	if (w)
		text = strdup(w->timers);
	vl_leave();
	if (text) {
		r = jstr_new(env, text);
		free(text);
	}
	return r;
}
