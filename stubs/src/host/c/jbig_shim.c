/*
 * Stand-in for the JBIG part of the native library landijbig: the JNI calls of
 * com.landicorp.host.JBigKit, handed on to Debian's JBIG-KIT library (libjbig). Built by the
 * Maven build with gcc into target/jbig/libjbigshim.so.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <jbig.h>

struct buffer {
	unsigned char *data;
	size_t size, capacity;
};

static void collect(unsigned char *start, size_t len, void *file)
{
	struct buffer *b = file;
	if (b->size + len > b->capacity) {
		b->capacity = (b->size + len) * 2;
		b->data = realloc(b->data, b->capacity);
	}
	memcpy(b->data + b->size, start, len);
	b->size += len;
}

static unsigned char *bytes(JNIEnv *env, jbyteArray array, jsize *n)
{
	*n = (*env)->GetArrayLength(env, array);
	unsigned char *b = malloc(*n + 1);
	(*env)->GetByteArrayRegion(env, array, 0, *n, (jbyte *) b);
	return b;
}

/* One bit plane, rows of (w + 7) / 8 bytes, 1 = black, to a JBIG (T.82) image. */
JNIEXPORT jbyteArray JNICALL Java_com_landicorp_host_JBigKit_encode(JNIEnv *env, jclass c,
		jbyteArray plane, jint w, jint h)
{
	jsize n;
	unsigned char *bits = bytes(env, plane, &n);
	unsigned char *planes[1] = { bits };
	struct buffer out = { NULL, 0, 0 };
	struct jbg_enc_state s;
	jbg_enc_init(&s, w, h, 1, planes, collect, &out);
	jbg_enc_out(&s);
	jbg_enc_free(&s);
	jbyteArray r = (*env)->NewByteArray(env, out.size);
	(*env)->SetByteArrayRegion(env, r, 0, out.size, (jbyte *) out.data);
	free(out.data);
	free(bits);
	return r;
}

/* A JBIG image to width (4 bytes), height (4 bytes, both high byte first) and its bit plane;
 * null when the data are not a whole JBIG image. */
JNIEXPORT jbyteArray JNICALL Java_com_landicorp_host_JBigKit_decode(JNIEnv *env, jclass c,
		jbyteArray jbg)
{
	jsize n;
	size_t used;
	unsigned char *data = bytes(env, jbg, &n);
	struct jbg_dec_state s;
	jbyteArray r = NULL;
	jbg_dec_init(&s);
	if (jbg_dec_in(&s, data, n, &used) == JBG_EOK) {
		unsigned long w = jbg_dec_getwidth(&s), h = jbg_dec_getheight(&s);
		unsigned long size = jbg_dec_getsize(&s);
		unsigned char head[8] = { w >> 24, w >> 16, w >> 8, w, h >> 24, h >> 16, h >> 8, h };
		r = (*env)->NewByteArray(env, 8 + size);
		(*env)->SetByteArrayRegion(env, r, 0, 8, (jbyte *) head);
		(*env)->SetByteArrayRegion(env, r, 8, size, (jbyte *) jbg_dec_getimage(&s, 0));
	}
	jbg_dec_free(&s);
	free(data);
	return r;
}
