/*
 * Stand-in for the gateway maker's native library libviwa_light (see README): the gateway's
 * side of ViwaLib, on the in-memory gateways and devices of viwa_light.c. The gateway and
 * device lists, states (DMA, power-on default, flicker), gateway settings and device timers,
 * pairing, master lamps, firmware images and sunrise/sunset locations.
 */
#define _POSIX_C_SOURCE 200809L

#include "viwa_light.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ID_LEN 10

/* ---- lists ---- */

JNIFN(jstring, ViwaGetVgList)(JNIEnv *env, jclass cls, jint type)
{
	sbuf b = { NULL, 0, 0 };
	jstring r;
	int i, n = 0;
	(void)cls; (void)type;

	vl_enter();
	sb_add(&b, "[");
	for (i = 0; i < gateway_count; i++) {
		gateway_t *g = &gateways[i];
		char pw[7];
		sb_add(&b, "%s{\"ip\":\"127.0.0.1\",\"gid\":\"%010lld\",\"mac\":", n++ ? "," : "", g->id);
		sb_json_str(&b, g->mac);
		/* the key, encoded, once the phone's key opens the gateway */
		sb_add(&b, ",\"key\":\"");
		if (key_ok(g)) {
			snprintf(pw, sizeof(pw), "%.6s", g->config);
			encode_key(&b, pw);
		}
		sb_add(&b, "\",\"on\":%d}", g->online);
	}
	sb_add(&b, "]");
	vl_leave();
	r = jstr_new(env, b.p);
	sb_free(&b);
	return r;
}

JNIFN(jstring, ViwaGetViwaListWithVgID)(JNIEnv *env, jclass cls, jlong vg)
{
	gateway_t *g;
	sbuf b = { NULL, 0, 0 };
	jstring r;
	int i, n = 0, rc;
	(void)cls;

	vl_enter();
	rc = reach(vg, &g);
	if (rc == RC_KEY && net_mode == 1) {
		sb_add(&b, "KeyError");
	} else {
		sb_add(&b, "[");
		for (i = 0; rc != RC_NET && i < device_count; i++) {
			device_t *d = &devices[i];
			if (d->gw != g - gateways || !d->paired)
				continue;
			sb_add(&b, "%s{\"t\":%d,\"vid\":\"%lld\",\"rssi\":\"%02x\",\"vstate\":\"%s\",\"ver\":%d,\"affi\":\"%s\"}",
				n++ ? "," : "", device_type(d->id), d->id, (d->rssi + 110) & 0xff, d->state,
				d->ver, d->master == d->id ? "01" : "00");
		}
		sb_add(&b, "]");
	}
	vl_leave();
	r = jstr_new(env, b.p);
	sb_free(&b);
	return r;
}

/* takes up the paired devices' new signal (or, with version set, their new firmware) */
static jint refresh_devices(jlong vg, int version)
{
	gateway_t *g;
	int i, rc;

	vl_enter();
	rc = reach(vg, &g);
	for (i = 0; rc == RC_OK && i < device_count; i++) {
		device_t *d = &devices[i];
		if (d->gw != g - gateways || !d->paired)
			continue;
		if (version)
			d->ver = d->version;
		else
			d->rssi = d->signal;
	}
	vl_leave();
	return rc;
}

JNIFN(jint, ViwaUpdateVRssi)(JNIEnv *env, jclass cls, jlong vg)
{
	(void)env; (void)cls;
	return refresh_devices(vg, 0);
}

JNIFN(jint, ViwaUpdateVersion)(JNIEnv *env, jclass cls, jlong vg)
{
	(void)env; (void)cls;
	return refresh_devices(vg, 1);
}

JNIFN(jint, ViwaGetVgVersion)(JNIEnv *env, jclass cls, jlong vg)
{
	gateway_t *g;
	int v = 0;
	(void)env; (void)cls;

	vl_enter();
	if (reach(vg, &g) != RC_NET)
		v = g->version;
	vl_leave();
	return v;
}

/* ---- states ---- */

/* a paired device of gateway g whose ten-digit id starts s */
static device_t *record_device(gateway_t *g, const char *s)
{
	device_t *d;

	if (!is_digits(s, ID_LEN))
		return NULL;
	d = find_device((int)(g - gateways), parse_digits(s, ID_LEN));
	return d && d->paired ? d : NULL;
}

/* LLRRGGBB from BBGGRRLL */
static void lamp_state(char *out, const char *bbggrrll)
{
	snprintf(out, 9, "%.2s%.2s%.2s%.2s", bbggrrll + 6, bbggrrll + 4, bbggrrll + 2, bbggrrll);
	lower(out);
}

/* Records: id + 8 hex each (lamp BBGGRR + LL, plug 21 delay<<1|on, plug 22 four bytes). */
JNIFN(jint, ViwaSetStateByDma)(JNIEnv *env, jclass cls, jlong vg, jstring state)
{
	char *s = jstr_dup(env, state);
	size_t n = strlen(s), i;
	gateway_t *g;
	int rc;
	(void)cls;

	vl_enter();
	rc = reach(vg, &g);
	if (rc == RC_OK && (n == 0 || n % (ID_LEN + 8) != 0))
		rc = RC_ERROR;
	for (i = 0; rc == RC_OK && i < n; i += ID_LEN + 8)
		if (record_device(g, s + i) == NULL || !is_hex(s + i + ID_LEN, 8))
			rc = RC_ERROR;
	for (i = 0; rc == RC_OK && i < n; i += ID_LEN + 8) {
		device_t *d = record_device(g, s + i);
		const char *v = s + i + ID_LEN;
		int type = device_type(d->id);
		if (is_lamp(type)) {
			lamp_state(d->state, v);
		} else if (type == 21) {
			char hex[9];
			snprintf(hex, sizeof(hex), "%.8s", v);
			snprintf(d->state, sizeof(d->state), "%02lx", strtoul(hex, NULL, 16));
		} else {
			snprintf(d->state, sizeof(d->state), "%.8s", v);
			lower(d->state);
		}
	}
	if (rc == RC_OK && n > 0)
		raise_vg(g, VG_STATE);
	vl_leave();
	free(s);
	return rc;
}

/* Records: id + LLRRGGBB, the state a device takes when its power comes on. */
JNIFN(jint, ViwaSetDefaultVstate)(JNIEnv *env, jclass cls, jlong vg, jstring msg)
{
	char *s = jstr_dup(env, msg);
	size_t n = strlen(s), i;
	gateway_t *g;
	int rc;
	(void)cls;

	vl_enter();
	rc = reach(vg, &g);
	if (rc == RC_OK && (n == 0 || n % (ID_LEN + 8) != 0))
		rc = RC_ERROR;
	for (i = 0; rc == RC_OK && i < n; i += ID_LEN + 8)
		if (record_device(g, s + i) == NULL || !is_hex(s + i + ID_LEN, 8))
			rc = RC_ERROR;
	for (i = 0; rc == RC_OK && i < n; i += ID_LEN + 8) {
		device_t *d = record_device(g, s + i);
		snprintf(d->power_on, sizeof(d->power_on), "%.8s", s + i + ID_LEN);
		lower(d->power_on);
	}
	vl_leave();
	free(s);
	return rc;
}

/* Records: lamp id + NN steps + NN x (tt + BBGGRRLL); the lamp flickers through the steps and
 * shows the first step's colour and brightness. */
JNIFN(jint, ViwaSetFlickerVstate)(JNIEnv *env, jclass cls, jlong vg, jstring msg)
{
	char *s = jstr_dup(env, msg);
	size_t n = strlen(s), i, steps;
	gateway_t *g;
	int rc, pass;
	(void)cls;

	vl_enter();
	rc = reach(vg, &g);
	if (rc == RC_OK && n == 0)
		rc = RC_ERROR;
	/* pass 0 checks every record, pass 1 applies them */
	for (pass = 0; pass < 2 && rc == RC_OK; pass++) {
		for (i = 0; rc == RC_OK && i < n; i += ID_LEN + 2 + steps * 10) {
			char cnt[3];
			device_t *d;
			steps = 0;
			if (n - i < ID_LEN + 2 || (d = record_device(g, s + i)) == NULL
					|| !is_lamp(device_type(d->id)) || !is_hex(s + i + ID_LEN, 2)) {
				rc = RC_ERROR;
				break;
			}
			snprintf(cnt, sizeof(cnt), "%.2s", s + i + ID_LEN);
			steps = strtoul(cnt, NULL, 16);
			if (steps == 0 || n - i - ID_LEN - 2 < steps * 10
					|| !is_hex(s + i + ID_LEN + 2, steps * 10)) {
				rc = RC_ERROR;
				break;
			}
			if (pass == 1)
				lamp_state(d->state, s + i + ID_LEN + 2 + 2);
		}
	}
	if (rc == RC_OK)
		raise_vg(g, VG_STATE);
	vl_leave();
	free(s);
	return rc;
}

/* ---- gateway settings and device timers ---- */

JNIFN(jstring, ViwaGetConfig)(JNIEnv *env, jclass cls, jlong vg, jlong vid)
{
	gateway_t *g;
	device_t *d;
	char *text = NULL;
	jstring r = NULL;
	int rc;
	(void)cls;

	vl_enter();
	rc = reach(vg, &g);
	if (rc == RC_KEY) {
		text = strdup("KeyError");
	} else if (rc == RC_OK && vid == 0) {
		text = strdup(g->config);
	} else if (rc == RC_OK) {
		d = find_device((int)(g - gateways), vid);
		if (d && d->paired)
			text = strdup(d->timers);
	}
	vl_leave();
	if (text) {
		r = jstr_new(env, text);
		free(text);
	}
	return r;
}

/* vid 0: the gateway's 62 digits (a new password among them); else a device's timer records. */
JNIFN(jint, ViwaSetConfig)(JNIEnv *env, jclass cls, jlong vg, jlong vid, jstring config)
{
	char *s = jstr_dup(env, config);
	size_t n = strlen(s);
	gateway_t *g;
	device_t *d;
	int rc;
	(void)cls;

	vl_enter();
	rc = reach(vg, &g);
	if (rc == RC_OK && vid == 0) {
		if (n == CONFIG_LEN && is_digits(s, n))
			memcpy(g->config, s, CONFIG_LEN + 1);
		else
			rc = RC_ERROR;
	} else if (rc == RC_OK) {
		d = find_device((int)(g - gateways), vid);
		if (d && d->paired && n % 24 == 0 && is_hex(s, n)) {
			if (strspn(s, "0") == n)
				s[0] = '\0';	/* one all-zero record is the app's "no timers" */
			free(d->timers);
			d->timers = s;
			s = NULL;
		} else {
			rc = RC_ERROR;
		}
	}
	vl_leave();
	free(s);
	return rc;
}

JNIFN(jint, SetSunRs)(JNIEnv *env, jclass cls, jstring gw_id, jstring dev_id, jdouble lon,
		jdouble lat, jint utc)
{
	char *gs = jstr_dup(env, gw_id), *ds = jstr_dup(env, dev_id);
	gateway_t *g;
	device_t *d = NULL;
	int rc;
	(void)cls;

	vl_enter();
	rc = reach(strtoll(gs, NULL, 10), &g);
	if (rc == RC_OK) {
		d = find_device((int)(g - gateways), strtoll(ds, NULL, 10));
		if (d == NULL || !d->paired) {
			rc = RC_ERROR;
		} else {
			d->lon = lon;
			d->lat = lat;
			d->utc = utc;
			d->sun_set = 1;
		}
	}
	vl_leave();
	free(gs);
	free(ds);
	return rc;
}

/* ---- pairing ---- */

JNIFN(jint, ViwaSendPeer)(JNIEnv *env, jclass cls, jlong vg, jint open)
{
	gateway_t *g;
	int rc;
	(void)env; (void)cls;

	vl_enter();
	rc = reach(vg, &g);
	if (rc == RC_OK) {
		g->pairing = open != 0;
		join_waiting(g);
	}
	vl_leave();
	return rc;
}

JNIFN(void, ViwaAutoDetect)(JNIEnv *env, jclass cls, jlong vg, jboolean search)
{
	gateway_t *g;
	(void)env; (void)cls;

	vl_enter();
	g = find_gateway(vg);
	if (g && g->online) {
		g->detecting = search != JNI_FALSE;
		join_waiting(g);
	}
	vl_leave();
}

/* ---- master lamps ---- */

/* ssid: master id + lamp id; a lamp made master of itself first, then the lamps that follow it */
JNIFN(jlong, ViwaOpenAffiliate)(JNIEnv *env, jclass cls, jlong vg, jlong vid, jstring ssid)
{
	char *s = jstr_dup(env, ssid);
	gateway_t *g;
	device_t *master, *lamp;
	long long r = 0;
	(void)cls;

	vl_enter();
	if (reach(vg, &g) == RC_OK && strlen(s) == 2 * ID_LEN
			&& (master = record_device(g, s)) != NULL
			&& (lamp = record_device(g, s + ID_LEN)) != NULL
			&& lamp->id == vid && is_lamp(device_type(master->id))
			&& is_lamp(device_type(lamp->id))
			&& (lamp == master || master->master == master->id)) {
		lamp->master = master->id;
		raise_vg(g, VG_STATE);
		r = lamp->id;
	}
	vl_leave();
	free(s);
	return (jlong)r;
}

JNIFN(jint, ViwaCloseAffiliate)(JNIEnv *env, jclass cls, jlong vg, jstring master_id)
{
	char *s = jstr_dup(env, master_id);
	gateway_t *g;
	device_t *m;
	int rc, i;
	(void)cls;

	vl_enter();
	rc = reach(vg, &g);
	if (rc == RC_OK) {
		m = strlen(s) == ID_LEN ? record_device(g, s) : NULL;
		if (m == NULL || m->master != m->id) {
			rc = RC_ERROR;
		} else {
			long long id = m->id;
			for (i = 0; i < device_count; i++)
				if (devices[i].gw == g - gateways && devices[i].master == id)
					devices[i].master = 0;
			raise_vg(g, VG_STATE);
		}
	}
	vl_leave();
	free(s);
	return rc;
}

JNIFN(jint, ViwaCloseAllAffiliate)(JNIEnv *env, jclass cls, jlong vg, jstring all)
{
	gateway_t *g;
	int rc, i;
	(void)env; (void)cls; (void)all;

	vl_enter();
	rc = reach(vg, &g);
	if (rc == RC_OK) {
		for (i = 0; i < device_count; i++)
			if (devices[i].gw == g - gateways)
				devices[i].master = 0;
		raise_vg(g, VG_STATE);
	}
	vl_leave();
	return rc;
}

/* The lamps' master marks are read back at once, so the next device list holds them. */
JNIFN(jint, ViwaGetAffiliate)(JNIEnv *env, jclass cls, jlong vg)
{
	gateway_t *g;
	int rc;
	(void)env; (void)cls;

	vl_enter();
	rc = reach(vg, &g);
	vl_leave();
	return rc;
}

/* ---- firmware ---- */

/* "VIWAFW type=<type> version=<version>\n" at the head of an image */
static int image_header(const unsigned char *p, int n, int *type, int *version)
{
	char line[FW_HEAD + 1], *end;
	int i;

	for (i = 0; i < n && p[i] != '\n'; i++)
		line[i] = (char)p[i];
	if (i == n)
		return 0;
	line[i] = '\0';
	if (strncmp(line, "VIWAFW type=", 12) != 0)
		return 0;
	*type = (int)strtol(line + 12, &end, 10);
	if (end == line + 12 || strncmp(end, " version=", 9) != 0)
		return 0;
	*version = (int)strtol(end + 9, &end, 10);
	return *end == '\0' && *version > 0;
}

/* flag 0 first chunk, 1 next chunk, 2 last chunk; vid 0 is the gateway itself */
JNIFN(jint, ViwaUpdateImage)(JNIEnv *env, jclass cls, jlong vg, jlong vid, jbyteArray buffer,
		jint length, jint flag)
{
	gateway_t *g;
	device_t *d = NULL;
	jsize have = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
	int rc, take, type, version;
	(void)cls;

	if (length > have)
		length = have;
	vl_enter();
	rc = reach(vg, &g);
	if (rc == RC_OK && vid != 0) {
		d = find_device((int)(g - gateways), vid);
		if (d == NULL || !d->paired)
			rc = RC_ERROR;
	}
	if (rc == RC_OK && (flag < 0 || flag > 2 || (flag == 1 && (!g->fw_active || g->fw_vid != vid))))
		rc = RC_ERROR;
	if (rc == RC_OK) {
		if (flag == 0 || !g->fw_active || g->fw_vid != vid) {
			g->fw_active = 1;
			g->fw_vid = vid;
			g->fw_len = 0;
		}
		take = FW_HEAD - g->fw_len < length ? FW_HEAD - g->fw_len : length;
		if (take > 0) {
			(*env)->GetByteArrayRegion(env, buffer, 0, take, (jbyte *)(g->fw_head + g->fw_len));
			g->fw_len += take;
		}
		if (flag == 2) {
			g->fw_active = 0;
			if (!image_header(g->fw_head, g->fw_len, &type, &version)
					|| type != (d ? device_type(d->id) : 1)) {
				rc = RC_ERROR;
			} else if (d) {
				d->version = version;
			} else {
				g->version = version;
			}
		}
	}
	vl_leave();
	return rc;
}
