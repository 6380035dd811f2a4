/*
 * A plain stand-in for the native cinemagraph engine that cggen/Cggen.java loads;
 * it is not the engine. It does, for real on the frames it is given, only what the app's callers use:
 * - cmdInt(CMD_INIT, w, h) -> 0 (state INIT = 1), CMD_REC -> 0 (state REC = 3, recording restarts),
 *   CMD_SET_COLOR_MASK (p1 1/0), CMD_RELEASE (state NONE = 0, all freed); other commands -> -1.
 * - 50 frames (Constants.TOTAL_CAPTURE_FRAME_NUM), the last BLEND_FRAMES (10) of them only blend
 *   into the loop start, so the loop has 40 frames (0..39).
 * - trans: an NV21 frame (w x h) is centre-cropped to the CG aspect, scaled (nearest) to the CG size,
 *   converted to 0xFFRRGGBB, mirrored when setUseFrontCamera(true); while REC it is stored as the
 *   next frame (state INIT/PREVIEW: converted into a scratch frame, state PREVIEW = 2). Returns 0, or
 *   -1 if the data is too short. getLastCggenResult: stored * 100 / 50 (0 before the first frame).
 * - getData: the first call after a full recording processes it (cross-fades blend frame i into loop
 *   frame i, i < 10, when setBlend(true)), getCalcurateCount counting 0..40, and returns 1000. Later
 *   calls write the output frame at the loop's current position into buf and step it by 1 + skip,
 *   one way (start..end, then start again) or there and back (end and start are each shown once
 *   per turn; getLoopMode is 0 one way, else 1 forward / -1 back, turning on arrival at an end).
 *   Returns -1 when not recorded fully, after setForceExit (until the next init/rec) or buf too small.
 * - Mask (CG size, starts all still): onTouch(x, y, 255/0) paints a disc of radius CG width / 20
 *   (24 px at 480) as moving (255) or still (0). Still pixels come from the loop start frame; with
 *   the colour mask on they are tinted (half blue) so the user sees the mask.
 * - getMoveArea(path) writes one text line "left top width height\n" (decimal, CG pixels): the
 *   bounding rectangle of the moving pixels, or "0 0 0 0" when nothing moves (then every frame
 *   equals the loop start frame). Returns the same four ints, or null if the file can't be written.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAMES 50
#define BLEND_FRAMES 10
#define LOOP_FRAMES (FRAMES - BLEND_FRAMES)
#define STATE_NONE 0
#define STATE_INIT 1
#define STATE_PREVIEW 2
#define STATE_REC 3

typedef unsigned int u32;

static int state, width, height, stored, processed, blend, mirror, colorMask;
static volatile int forceExit, calcCount;
static int loopStart, loopEnd, loopCurrent, loopDir = 1, loopBack, skip, loopCount;
static u32 *frames[FRAMES + 1]; /* the last one is the scratch frame for preview */
static u32 *out;
static unsigned char *mask;

#define JNIFN(type, name) JNIEXPORT type JNICALL Java_com_symerel_snowcap_cggen_Cggen_##name

static void release(void)
{
	int i;
	for (i = 0; i <= FRAMES; i++) {
		free(frames[i]);
		frames[i] = NULL;
	}
	free(out);
	free(mask);
	out = NULL;
	mask = NULL;
	state = STATE_NONE;
	width = height = stored = processed = calcCount = 0;
}

static void resetLoop(void)
{
	loopStart = 0;
	loopEnd = LOOP_FRAMES - 1;
	loopCurrent = 0;
	loopDir = 1;
	loopBack = 0;
	skip = 0;
	loopCount = 0;
}

/* keeps the direction right at the ends: the start always goes forward, the end back */
static void fixDir(void)
{
	if (loopCurrent <= loopStart)
		loopDir = 1;
	else if (loopCurrent >= loopEnd)
		loopDir = -1;
}

static int clamp(int v, int lo, int hi)
{
	return v < lo ? lo : (v > hi ? hi : v);
}

static int init(int w, int h)
{
	int i;
	size_t n = (size_t) w * h;
	release();
	if (w <= 0 || h <= 0)
		return -1;
	for (i = 0; i <= FRAMES; i++)
		if ((frames[i] = calloc(n, sizeof(u32))) == NULL)
			goto fail;
	if ((out = malloc(n * sizeof(u32))) == NULL || (mask = calloc(n, 1)) == NULL)
		goto fail;
	width = w;
	height = h;
	state = STATE_INIT;
	forceExit = 0;
	blend = 1;
	mirror = 0;
	colorMask = 0;
	resetLoop();
	return 0;
fail:
	release();
	return -1;
}

JNIFN(jint, cmdInt)(JNIEnv *env, jobject self, jint cmd, jint p1, jint p2)
{
	switch (cmd) {
	case 1:
		return init(p1, p2);
	case 2:
		if (state == STATE_NONE)
			return -1;
		state = STATE_REC;
		stored = processed = calcCount = 0;
		forceExit = 0;
		resetLoop();
		return 0;
	case 4:
		colorMask = p1 != 0;
		return 0;
	case 5:
		release();
		return 0;
	}
	return -1;
}

static unsigned char clip(int v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

JNIFN(jint, trans)(JNIEnv *env, jobject self, jint w, jint h, jbyteArray yuv, jboolean calculate)
{
	int x, y, cw, ch, ox, oy;
	u32 *dst;
	unsigned char *src;
	if (state == STATE_NONE || yuv == NULL || w < 2 || h < 2
			|| (*env)->GetArrayLength(env, yuv) < w * h * 3 / 2)
		return -1;
	if (state == STATE_REC) {
		if (stored >= FRAMES)
			return 0;
		dst = frames[stored];
	} else {
		state = STATE_PREVIEW;
		dst = frames[FRAMES];
	}
	/* largest centred rectangle of the CG aspect */
	cw = w;
	ch = (int) ((long) w * height / width);
	if (ch > h) {
		ch = h;
		cw = (int) ((long) h * width / height);
	}
	ox = (w - cw) / 2;
	oy = (h - ch) / 2;
	src = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
	if (src == NULL)
		return -1;
	for (y = 0; y < height; y++) {
		int sy = oy + (int) ((long) y * ch / height);
		for (x = 0; x < width; x++) {
			int sx = ox + (int) ((long) (mirror ? width - 1 - x : x) * cw / width);
			int Y = src[sy * w + sx];
			unsigned char *vu = src + w * h + (sy / 2) * w + (sx & ~1);
			int V = vu[0] - 128, U = vu[1] - 128;
			dst[y * width + x] = 0xFF000000u
				| (u32) clip(Y + (1436 * V >> 10)) << 16
				| (u32) clip(Y - ((352 * U + 731 * V) >> 10)) << 8
				| clip(Y + (1815 * U >> 10));
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, yuv, src, JNI_ABORT);
	if (state == STATE_REC)
		stored++;
	return 0;
}

JNIFN(jint, getLastCggenResult)(JNIEnv *env, jobject self)
{
	return state == STATE_REC ? stored * 100 / FRAMES : 0;
}

JNIFN(jint, getState)(JNIEnv *env, jobject self) { return state; }
JNIFN(jint, getFrameNum)(JNIEnv *env, jobject self) { return FRAMES; }
JNIFN(jint, getBlendFrameCount)(JNIEnv *env, jobject self) { return BLEND_FRAMES; }
JNIFN(jint, getLoopCnt)(JNIEnv *env, jobject self) { return loopCount; }
JNIFN(void, setBlend)(JNIEnv *env, jobject self, jboolean b) { blend = b; }
JNIFN(jint, getCalcurateCount)(JNIEnv *env, jobject self) { return calcCount; }
JNIFN(jint, getLoopStart)(JNIEnv *env, jobject self) { return loopStart; }
JNIFN(jint, getLoopEnd)(JNIEnv *env, jobject self) { return loopEnd; }
JNIFN(jint, getLoopMode)(JNIEnv *env, jobject self) { return loopBack ? loopDir : 0; }
JNIFN(jint, getLoopCurrent)(JNIEnv *env, jobject self) { return loopCurrent; }
JNIFN(void, setForceExit)(JNIEnv *env, jobject self) { forceExit = 1; }
JNIFN(jint, getCGWidth)(JNIEnv *env, jobject self) { return width; }
JNIFN(jint, getCGHeight)(JNIEnv *env, jobject self) { return height; }
JNIFN(void, setUseFrontCamera)(JNIEnv *env, jobject self, jboolean front) { mirror = front; }

JNIFN(jint, setSkipAdd)(JNIEnv *env, jobject self, jint count)
{
	skip = count < 0 ? 0 : count;
	return 0;
}

JNIFN(jint, setLoopCurrent)(JNIEnv *env, jobject self, jint frame)
{
	loopCurrent = clamp(frame, loopStart, loopEnd);
	fixDir();
	return 0;
}

JNIFN(void, setLoopMode)(JNIEnv *env, jobject self, jboolean back)
{
	loopBack = back;
	loopDir = 1;
	if (back)
		fixDir();
}

JNIFN(void, setLoopStartEnd)(JNIEnv *env, jobject self, jint start, jint end)
{
	start = clamp(start, 0, LOOP_FRAMES - 1);
	end = clamp(end, 0, LOOP_FRAMES - 1);
	if (start > end)
		return;
	loopStart = start;
	loopEnd = end;
	loopCurrent = clamp(loopCurrent, start, end);
	fixDir();
}

/* blend frame i fades out over the first frames of the loop, so the loop's end runs on into its start */
static int process(void)
{
	int i;
	size_t p, n = (size_t) width * height;
	for (i = 0; i < LOOP_FRAMES; i++) {
		if (forceExit)
			return -1;
		if (blend && i < BLEND_FRAMES) {
			u32 *a = frames[LOOP_FRAMES + i], *b = frames[i];
			int wb = (i + 1) * 256 / (BLEND_FRAMES + 1), wa = 256 - wb;
			for (p = 0; p < n; p++) {
				u32 r = (((a[p] >> 16 & 255) * wa + (b[p] >> 16 & 255) * wb) >> 8);
				u32 g = (((a[p] >> 8 & 255) * wa + (b[p] >> 8 & 255) * wb) >> 8);
				u32 bl = (((a[p] & 255) * wa + (b[p] & 255) * wb) >> 8);
				b[p] = 0xFF000000u | r << 16 | g << 8 | bl;
			}
		}
		calcCount = i + 1;
	}
	processed = 1;
	return 1000;
}

static void step(void)
{
	int s = 1 + skip;
	if (!loopBack) {
		loopCurrent += s;
		if (loopCurrent > loopEnd) {
			loopCurrent = loopStart;
			loopCount++;
		}
	} else if (loopDir > 0) {
		loopCurrent += s;
		if (loopCurrent >= loopEnd) {
			loopCurrent = loopEnd;
			loopDir = -1;
		}
	} else {
		loopCurrent -= s;
		if (loopCurrent <= loopStart) {
			loopCurrent = loopStart;
			loopDir = 1;
			loopCount++;
		}
	}
}

JNIFN(jint, getData)(JNIEnv *env, jobject self, jintArray buf, jboolean editing)
{
	size_t p, n = (size_t) width * height;
	u32 *cur, *still;
	if (state != STATE_REC || stored < FRAMES || forceExit || buf == NULL
			|| (size_t) (*env)->GetArrayLength(env, buf) < n)
		return -1;
	if (!processed)
		return process();
	cur = frames[loopCurrent];
	still = frames[loopStart];
	for (p = 0; p < n; p++) {
		if (mask[p])
			out[p] = cur[p];
		else if (colorMask)
			out[p] = 0xFF000000u | (still[p] >> 1 & 0x7F7F7F) | 0x80;
		else
			out[p] = still[p];
	}
	(*env)->SetIntArrayRegion(env, buf, 0, (jsize) n, (const jint *) out);
	step();
	return 1000;
}

JNIFN(void, onTouch)(JNIEnv *env, jobject self, jint px, jint py, jint move)
{
	int r = width / 20, x, y;
	if (mask == NULL)
		return;
	for (y = py - r; y <= py + r; y++)
		for (x = px - r; x <= px + r; x++)
			if (x >= 0 && y >= 0 && x < width && y < height
					&& (x - px) * (x - px) + (y - py) * (y - py) <= r * r)
				mask[y * width + x] = move ? 255 : 0;
}

JNIFN(jintArray, getMoveArea)(JNIEnv *env, jobject self, jstring path)
{
	int x, y, l = width, t = height, r = -1, b = -1;
	jint area[4] = { 0, 0, 0, 0 };
	const char *name;
	FILE *f;
	jintArray result;
	if (mask == NULL || path == NULL)
		return NULL;
	for (y = 0; y < height; y++)
		for (x = 0; x < width; x++)
			if (mask[y * width + x]) {
				if (x < l) l = x;
				if (x > r) r = x;
				if (y < t) t = y;
				if (y > b) b = y;
			}
	if (r >= 0) {
		area[0] = l;
		area[1] = t;
		area[2] = r - l + 1;
		area[3] = b - t + 1;
	}
	name = (*env)->GetStringUTFChars(env, path, NULL);
	if (name == NULL)
		return NULL;
	f = fopen(name, "w");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (f == NULL)
		return NULL;
	fprintf(f, "%d %d %d %d\n", area[0], area[1], area[2], area[3]);
	if (fclose(f) != 0)
		return NULL;
	result = (*env)->NewIntArray(env, 4);
	if (result != NULL)
		(*env)->SetIntArrayRegion(env, result, 0, 4, area);
	return result;
}
