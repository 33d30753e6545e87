/*
 * Stand-in for the gateway maker's native library libviwa_light (see README):
 * a plain, in-memory gateway on this machine that answers ViwaLib's native calls.
 */
#include <jni.h>
