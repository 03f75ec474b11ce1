/*
 * STAND-IN for the native core (libhdepjni.so) that com.ralnoro.hadoop.ep.EmbeddedProcess loads.
 * The real core is a whole engine that runs the user's program; it is not rebuilt here. This is a
 * plain PASS-THROUGH core: output rows are the input rows, byte for byte, and the output metadata
 * is the input HDMD it was handed. The program, item store, format, grid and keep-list bytes are
 * copied as the protocol asks but never read.
 *
 * Protocol: the reader threads fill input buffers (getInEmptyBuffer /
 * putInFilledBuffer, end of input after inputThreads inFilledBufferWriterDone calls); run() moves
 * each filled input buffer into an empty output buffer (grown with realloc when too small) and
 * queues it for the writer threads (getOutFilledBuffer / putOutEmptyBuffer); once input has ended
 * and every output buffer has been handed out, getOutFilledBuffer answers id -1, length -1 to every
 * caller. In HPA input mode there are no writers: the rows are consumed and no output is made.
 * One task environment per process (the Java side boots once per JVM); the handle is always 1.
 *
 * Build: gcc -shared -fPIC -O2 -pthread -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libhdepjni.so hdepjni.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_ralnoro_hadoop_ep_EmbeddedProcess_##name
#define PTR(a) ((void *)(intptr_t)(a))
#define FETCH_SIZE 1000	/* records per input block */

typedef struct { jlong addr, len, cap; jint id, rows; } buf_t;
typedef struct { buf_t *b; int head, n, size; } queue_t;
typedef struct { void *p; jlong len; } bytes_t;

static struct {
	pthread_mutex_t mu;
	pthread_cond_t cv;
	int inThreads, writersDone, prepared, outEnded;
	jshort hpaMode;
	queue_t inEmpty, inFilled, outEmpty, outFilled;
	jint *reallocs;		/* per output buffer id, reported to Java as its reallocCount */
	int outBuffers;
	bytes_t hdmd, grid, prog, keep;
} C = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER };

static int qinit(queue_t *q, int size)
{
	q->b = calloc(size, sizeof(buf_t));
	q->head = q->n = 0;
	q->size = size;
	return q->b != NULL;
}

static int qpush(queue_t *q, buf_t b)
{
	if (q->n == q->size) return 0;
	q->b[(q->head + q->n++) % q->size] = b;
	return 1;
}

static buf_t qpop(queue_t *q)
{
	buf_t b = q->b[q->head];
	q->head = (q->head + 1) % q->size;
	q->n--;
	return b;
}

static void qfree(queue_t *q)
{
	free(q->b);
	memset(q, 0, sizeof(*q));
}

/* The caller frees its buffer right after createTaskEnv, so the core keeps its own copy. */
static bytes_t copy(jlong addr, jlong len)
{
	bytes_t c = { NULL, 0 };
	if (addr != 0 && len > 0 && (c.p = malloc(len)) != NULL) {
		memcpy(c.p, PTR(addr), len);
		c.len = len;
	}
	return c;
}

static void release(bytes_t *c)
{
	free(c->p);
	c->p = NULL;
	c->len = 0;
}

jlong FN(embeddedBootstrap)(JNIEnv *env, jclass cls, jstring tkPath, jlong maxMemory)
{
	return 1;
}

jboolean FN(createTaskEnv)(JNIEnv *env, jclass cls, jlong h, jint inputThreads, jint inputBuffers,
	jint computeThreads, jint outputBuffers, jint outputThreads, jshort hpaMode, jshort taskType,
	jshort traceLevel, jint mapTasks, jint encodingCEI, jchar outDelimiter, jchar outTextQualifier,
	jshort outRecFormat, jlong inHDMDAddr, jlong inHDMDLen, jlong gridAddr, jlong gridLen,
	jstring jobAndAttempt, jstring outputHDMDFileName, jstring outputDir, jboolean isItemStore,
	jlong ds2Addr, jlong ds2Len, jlong fmtAddr, jlong fmtLen, jlong keepAddr, jlong keepLen)
{
	if (inputThreads < 0 || inputBuffers < 1 || outputBuffers < 1) return JNI_FALSE;
	pthread_mutex_lock(&C.mu);
	C.inThreads = inputThreads;
	C.writersDone = C.prepared = C.outEnded = 0;
	C.hpaMode = hpaMode;
	C.outBuffers = outputBuffers;
	C.reallocs = calloc(outputBuffers, sizeof(jint));
	int ok = C.reallocs && qinit(&C.inEmpty, inputBuffers) && qinit(&C.inFilled, inputBuffers)
		&& qinit(&C.outEmpty, outputBuffers) && qinit(&C.outFilled, outputBuffers);
	C.hdmd = copy(inHDMDAddr, inHDMDLen);
	C.grid = copy(gridAddr, gridLen);
	C.prog = copy(ds2Addr, ds2Len);
	C.keep = copy(keepAddr, keepLen);
	pthread_mutex_unlock(&C.mu);
	return ok ? JNI_TRUE : JNI_FALSE;
}

jint FN(prepare)(JNIEnv *env, jclass cls, jlong h)
{
	pthread_mutex_lock(&C.mu);
	C.prepared = 1;
	pthread_cond_broadcast(&C.cv);
	pthread_mutex_unlock(&C.mu);
	return 0;
}

/* The output metadata of a pass-through is its input HDMD; HPA input mode has no output. */
jbyteArray FN(getOutputMetaData)(JNIEnv *env, jclass cls, jlong h)
{
	jlong len = (C.hpaMode == 1) ? 0 : C.hdmd.len;
	jbyteArray a = (*env)->NewByteArray(env, (jsize)len);
	if (a != NULL && len > 0) (*env)->SetByteArrayRegion(env, a, 0, (jsize)len, (const jbyte *)C.hdmd.p);
	return a;
}

jint FN(getFetchSize)(JNIEnv *env, jclass cls, jlong h)
{
	pthread_mutex_lock(&C.mu);
	while (!C.prepared) pthread_cond_wait(&C.cv, &C.mu);
	pthread_mutex_unlock(&C.mu);
	return FETCH_SIZE;
}

jint FN(getInEmptyBuffer)(JNIEnv *env, jclass cls, jlong h)
{
	pthread_mutex_lock(&C.mu);
	while (C.inEmpty.n == 0) pthread_cond_wait(&C.cv, &C.mu);
	jint id = qpop(&C.inEmpty).id;
	pthread_mutex_unlock(&C.mu);
	return id;
}

jboolean FN(putInFilledBuffer)(JNIEnv *env, jclass cls, jlong h, jint id, jlong addr, jlong byteCount,
	jlong capacity, jint rowCount)
{
	buf_t b = { addr, byteCount, capacity, id, rowCount };
	pthread_mutex_lock(&C.mu);
	int ok = qpush(&C.inFilled, b);
	pthread_cond_broadcast(&C.cv);
	pthread_mutex_unlock(&C.mu);
	return ok ? JNI_TRUE : JNI_FALSE;
}

jint FN(inFilledBufferWriterDone)(JNIEnv *env, jclass cls, jlong h)
{
	pthread_mutex_lock(&C.mu);
	jint done = ++C.writersDone;
	pthread_cond_broadcast(&C.cv);
	pthread_mutex_unlock(&C.mu);
	return done;
}

jint FN(outEmptyBufferWriterDone)(JNIEnv *env, jclass cls, jlong h)
{
	return 0;
}

/* Called inside Java's outLock: never blocks. A recycled buffer's length is stale and ignored. */
jboolean FN(putOutEmptyBuffer)(JNIEnv *env, jclass cls, jlong h, jint id, jlong addr, jlong len, jlong cap)
{
	if (id == -1) return JNI_TRUE;
	buf_t b = { addr, 0, cap, id, 0 };
	pthread_mutex_lock(&C.mu);
	int ok = id >= 0 && id < C.outBuffers && qpush(&C.outEmpty, b);
	pthread_cond_broadcast(&C.cv);
	pthread_mutex_unlock(&C.mu);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* {address, id, length, capacity, rowCount, reallocCount}; the end (id -1, length -1) is sticky. */
jlongArray FN(getOutFilledBuffer)(JNIEnv *env, jclass cls, jlong h)
{
	jlong r[6] = { 0, -1, -1, 0, 0, 0 };
	pthread_mutex_lock(&C.mu);
	while (C.outFilled.n == 0 && !C.outEnded) pthread_cond_wait(&C.cv, &C.mu);
	if (C.outFilled.n > 0) {
		buf_t b = qpop(&C.outFilled);
		r[0] = b.addr; r[1] = b.id; r[2] = b.len; r[3] = b.cap; r[4] = b.rows; r[5] = C.reallocs[b.id];
		pthread_cond_broadcast(&C.cv);
	}
	pthread_mutex_unlock(&C.mu);
	jlongArray a = (*env)->NewLongArray(env, 6);
	if (a != NULL) (*env)->SetLongArrayRegion(env, a, 0, 6, r);
	return a;
}

/* EXECUTE: each filled input buffer becomes one filled output buffer holding the same rows. */
jint FN(run)(JNIEnv *env, jclass cls, jlong h)
{
	jint rc = 0;
	pthread_mutex_lock(&C.mu);
	for (;;) {
		while (C.inFilled.n == 0 && C.writersDone < C.inThreads) pthread_cond_wait(&C.cv, &C.mu);
		if (C.inFilled.n == 0) break;
		buf_t in = qpop(&C.inFilled);
		if (C.hpaMode != 1 && in.len > 0) {
			while (C.outEmpty.n == 0) pthread_cond_wait(&C.cv, &C.mu);
			buf_t out = qpop(&C.outEmpty);
			pthread_mutex_unlock(&C.mu);
			if (in.len > out.cap) {
				void *p = realloc(PTR(out.addr), in.len);
				if (p == NULL) {
					pthread_mutex_lock(&C.mu);
					rc = 10041;
					break;
				}
				out.addr = (jlong)(intptr_t)p;
				out.cap = in.len;
				C.reallocs[out.id]++;
			}
			memcpy(PTR(out.addr), PTR(in.addr), in.len);
			out.len = in.len;
			out.rows = in.rows;
			pthread_mutex_lock(&C.mu);
			qpush(&C.outFilled, out);
		}
		qpush(&C.inEmpty, in);
		pthread_cond_broadcast(&C.cv);
	}
	while (rc == 0 && C.outFilled.n > 0) pthread_cond_wait(&C.cv, &C.mu);
	C.outEnded = 1;
	pthread_cond_broadcast(&C.cv);
	pthread_mutex_unlock(&C.mu);
	return rc;
}

jint FN(getTruncations)(JNIEnv *env, jclass cls, jlong h)
{
	return 0;
}

jint FN(getTrancodeErrors)(JNIEnv *env, jclass cls, jlong h)
{
	return 0;
}

jboolean FN(destroyCoreEnvironment)(JNIEnv *env, jclass cls, jlong h)
{
	pthread_mutex_lock(&C.mu);
	qfree(&C.inEmpty);
	qfree(&C.inFilled);
	qfree(&C.outEmpty);
	qfree(&C.outFilled);
	free(C.reallocs);
	C.reallocs = NULL;
	C.outBuffers = 0;
	release(&C.hdmd);
	release(&C.grid);
	release(&C.prog);
	release(&C.keep);
	pthread_mutex_unlock(&C.mu);
	return JNI_TRUE;
}

jboolean FN(destroyTKEnvironment)(JNIEnv *env, jclass cls, jlong h)
{
	return JNI_TRUE;
}

jlong FN(tkmAlloc)(JNIEnv *env, jclass cls, jlong h, jlong size)
{
	return (jlong)(intptr_t)malloc(size > 0 ? size : 1);
}

jlong FN(tkmRealloc)(JNIEnv *env, jclass cls, jlong h, jlong addr, jlong size)
{
	return (jlong)(intptr_t)realloc(PTR(addr), size > 0 ? size : 1);
}

void FN(tkmRelease)(JNIEnv *env, jclass cls, jlong h, jlong addr)
{
	free(PTR(addr));
}

jboolean FN(setEnv)(JNIEnv *env, jclass cls, jstring name, jstring value)
{
	if (name == NULL) return JNI_FALSE;
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *v = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	int rc = v ? setenv(n, v, 1) : unsetenv(n);
	if (v) (*env)->ReleaseStringUTFChars(env, value, v);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return rc == 0 ? JNI_TRUE : JNI_FALSE;
}
