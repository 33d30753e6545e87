/*
 * Stand-in for the gateway maker's native library libviwa_light (the app's link to its
 * lighting gateway, declared by com.pelletia.viwa.ViwaLib): the shared declarations of a
 * plain gateway kept in memory on this machine, with its devices and Wi-Fi plugs read from
 * a settings file (gateway.conf, or the file named by VIWA_LIGHT_CONF or by the Java system
 * property viwa.light.conf).
 */
#ifndef VIWA_LIGHT_H
#define VIWA_LIGHT_H

#include <jni.h>
#include <pthread.h>
#include <stddef.h>

#define JNIFN(type, name) JNIEXPORT type JNICALL Java_com_pelletia_viwa_ViwaLib_##name

/* ViwaGetEvent bits */
#define EVT_GW_LIST	0x10000	/* gateway list changed */
#define EVT_VG		0x8000	/* a gateway's devices changed: see ViwaFindEventVg */
#define EVT_SHARE	0x4000	/* another phone asks for the configuration */
#define EVT_WIFI_LIST	0x2000	/* Wi-Fi plug list changed */
#define EVT_WIFI_STATE	0x20	/* Wi-Fi plug state changed */

/* ViwaGetVgEvent bits */
#define VG_LIST		0x100
#define VG_STATE	0x80

/* the app's result codes */
#define RC_OK		0
#define RC_BUSY		1
#define RC_ERROR	2
#define RC_KEY		3
#define RC_NET		4

#define MAX_GW		16
#define MAX_DEV		256
#define MAX_WP		32
#define MAX_ROUTER	8

#define CONFIG_LEN	62	/* root key 6, vis key 6, WAN 1, DHCP 1, IP, mask, router, DNS 12 each */
#define FW_HEAD		128	/* bytes of an image kept to read its header line */

typedef struct {
	long long id;
	char mac[32];
	char config[CONFIG_LEN + 1];	/* the first six digits are the password */
	int version;
	int online;
	long long phone_key;		/* the key the phone uses (ViwaSetKey) */
	int key_set;
	int pairing;			/* ViwaSendPeer(vg, 1) */
	int detecting;			/* ViwaAutoDetect(vg, true) */
	int vg_event;			/* ViwaGetVgEvent bits */
	int find_pending;		/* reported once by ViwaFindEventVg */
	int fw_active;			/* an image upload in progress */
	long long fw_vid;
	unsigned char fw_head[FW_HEAD];
	int fw_len;
} gateway_t;

typedef struct {
	long long id;
	int gw;				/* index into gateways */
	char state[20];			/* vstate as the device list shows it */
	int signal;			/* dBm */
	int rssi;			/* last read signal (ViwaUpdateVRssi) */
	int version;			/* firmware the device runs */
	int ver;			/* last read version (ViwaUpdateVersion) */
	int paired;
	long long master;		/* the master lamp it follows, 0 for none; itself for a master */
	char power_on[9];		/* ViwaSetDefaultVstate, LLRRGGBB */
	char *timers;			/* records of 24 hex characters */
	int sun_set;			/* SetSunRs */
	double lon, lat;
	int utc;
} device_t;

typedef struct {
	long long id;
	char mac[32];
	char state[9];			/* "00000001" on, "00000000" off */
	char ip[48];
	int signal;
	int version;
	int paired;			/* on the router's network */
	char *timers;
} wifiplug_t;

typedef struct {
	char ssid[64];
	char password[64];
} router_t;

extern pthread_mutex_t vl_lock;
extern gateway_t gateways[MAX_GW];
extern int gateway_count;
extern device_t devices[MAX_DEV];
extern int device_count;
extern wifiplug_t wifiplugs[MAX_WP];
extern int wifiplug_count;
extern router_t routers[MAX_ROUTER];
extern int router_count;
extern int events;
extern int net_mode;

/* growing text buffer */
typedef struct {
	char *p;
	size_t len;
	size_t cap;
} sbuf;

void sb_add(sbuf *b, const char *fmt, ...);
void sb_json_str(sbuf *b, const char *s);
void sb_free(sbuf *b);

void vl_enter(void);		/* loads the settings once, then takes vl_lock */
void vl_leave(void);

char *jstr_dup(JNIEnv *env, jstring s);		/* malloc'd copy, "" for null */
jstring jstr_new(JNIEnv *env, const char *s);

gateway_t *add_gateway(long long id, const char *mac, const char *pw);
gateway_t *find_gateway(long long id);
device_t *find_device(int gw, long long id);
int device_type(long long id);
int is_lamp(int type);
int is_hex(const char *s, size_t n);
int is_digits(const char *s, size_t n);
long long parse_digits(const char *s, size_t n);
void lower(char *s);

int key_ok(const gateway_t *g);
int reach(long long vg, gateway_t **out);	/* RC_OK, RC_NET or RC_KEY */
void raise_vg(gateway_t *g, int bits);
void join_waiting(gateway_t *g);
void encode_key(sbuf *b, const char *key);	/* ViwaEncryptGatewayKey */

#endif
