/*
 * Stand-in for the maker's native miniLZO library (libminiLzo_<abi>.jet), which can't be had:
 * the three native methods of org.zenlavex.common.LZOjni, handing the work to Debian's liblzo2.
 * Each returns 0 on success, as LZOUtil expects, and the byte count through outSize[0].
 */
#include <jni.h>
#include <stdlib.h>
#include <lzo/lzo1x.h>

static jint decompress(JNIEnv *env, jbyteArray inData, jint in_len, jbyteArray outData, jintArray outSize)
{
    /* Both entry points are bounded by the Java array, so a wrong length fails instead of
       writing past it. */
    jbyte *in = (*env)->GetByteArrayElements(env, inData, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, outData, NULL);
    lzo_uint out_len = (lzo_uint) (*env)->GetArrayLength(env, outData);
    int r = lzo_init() == LZO_E_OK
            ? lzo1x_decompress_safe((const unsigned char *) in, (lzo_uint) in_len, (unsigned char *) out, &out_len, NULL)
            : LZO_E_ERROR;
    jint size = (jint) out_len;
    (*env)->ReleaseByteArrayElements(env, inData, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outData, out, 0);
    (*env)->SetIntArrayRegion(env, outSize, 0, 1, &size);
    return r;
}

JNIEXPORT jint JNICALL Java_org_zenlavex_common_LZOjni_LZOCompress(JNIEnv *env, jobject self, jbyteArray inData, jint in_len, jbyteArray outData, jintArray outSize)
{
    void *work = malloc(LZO1X_1_MEM_COMPRESS);
    jbyte *in = (*env)->GetByteArrayElements(env, inData, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, outData, NULL);
    lzo_uint out_len = 0;
    int r = work != NULL && lzo_init() == LZO_E_OK
            ? lzo1x_1_compress((const unsigned char *) in, (lzo_uint) in_len, (unsigned char *) out, &out_len, work)
            : LZO_E_OUT_OF_MEMORY;
    jint size = (jint) out_len;
    (*env)->ReleaseByteArrayElements(env, inData, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outData, out, 0);
    (*env)->SetIntArrayRegion(env, outSize, 0, 1, &size);
    free(work);
    return r;
}

JNIEXPORT jint JNICALL Java_org_zenlavex_common_LZOjni_LZODecompress(JNIEnv *env, jobject self, jbyteArray inData, jint in_len, jbyteArray outData, jintArray outSize)
{
    return decompress(env, inData, in_len, outData, outSize);
}

JNIEXPORT jint JNICALL Java_org_zenlavex_common_LZOjni_LZODecompress_1safe(JNIEnv *env, jobject self, jbyteArray inData, jint in_len, jbyteArray outData, jintArray outSize)
{
    return decompress(env, inData, in_len, outData, outSize);
}
