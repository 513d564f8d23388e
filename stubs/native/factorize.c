/* JNI side of com.belberix.utils.PrimeFactorize: the prime factors of a number below 2^64,
 * smallest first with repeats, joined by separator(). Trial division by small primes, then
 * Miller-Rabin and Pollard's rho (Brent). Plain C: builds with gcc on x86 and Arm alike. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>

#define SEPARATOR " "

typedef uint64_t u64;

static u64 mulmod(u64 a, u64 b, u64 m) {
#ifdef __SIZEOF_INT128__
    return (u64)((unsigned __int128)a * b % m);
#else
    u64 r = 0;
    a %= m;
    while (b) {
        if (b & 1) r = (r >= m - a) ? r - (m - a) : r + a;
        a = (a >= m - a) ? a - (m - a) : a + a;
        b >>= 1;
    }
    return r;
#endif
}

static u64 powmod(u64 b, u64 e, u64 m) {
    u64 r = 1;
    b %= m;
    while (e) {
        if (e & 1) r = mulmod(r, b, m);
        b = mulmod(b, b, m);
        e >>= 1;
    }
    return r;
}

/* Bases 2..37 decide every n < 2^64 exactly; rounds takes the first that many of them. */
static int is_prime(u64 n, int rounds) {
    static const u64 bases[] = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37};
    int nb = sizeof bases / sizeof bases[0], i, j, s = 0;
    u64 d = n - 1;
    if (n < 2) return 0;
    for (i = 0; i < nb; i++) {
        if (n == bases[i]) return 1;
        if (n % bases[i] == 0) return 0;
    }
    while (!(d & 1)) { d >>= 1; s++; }
    if (rounds < nb) nb = rounds < 1 ? 1 : rounds;
    for (i = 0; i < nb; i++) {
        u64 x = powmod(bases[i], d, n);
        if (x == 1 || x == n - 1) continue;
        for (j = 1; j < s && x != n - 1; j++) x = mulmod(x, x, n);
        if (x != n - 1) return 0;
    }
    return 1;
}

static u64 gcd(u64 a, u64 b) {
    while (b) { u64 t = a % b; a = b; b = t; }
    return a;
}

/* A non-trivial divisor of the odd composite n (Brent's cycle finding). */
static u64 rho(u64 n) {
    u64 c;
    for (c = 1;; c++) {
        u64 y = 2, x = 2, ys = 2, q = 1, g = 1, r = 1, k, i;
        while (g == 1) {
            x = y;
            for (i = 0; i < r; i++) y = (mulmod(y, y, n) + c) % n;
            for (k = 0; k < r && g == 1; k += 128) {
                ys = y;
                for (i = 0; i < 128 && i < r - k; i++) {
                    y = (mulmod(y, y, n) + c) % n;
                    q = mulmod(q, x > y ? x - y : y - x, n);
                }
                g = gcd(q, n);
            }
            r <<= 1;
        }
        if (g == n) {
            do {
                ys = (mulmod(ys, ys, n) + c) % n;
                g = gcd(x > ys ? x - ys : ys - x, n);
            } while (g == 1);
        }
        if (g != n) return g;
    }
}

static int cmp_u64(const void *a, const void *b) {
    u64 x = *(const u64 *)a, y = *(const u64 *)b;
    return x < y ? -1 : x > y;
}

/* Appends the prime factors of n to f (at most 64 of them); returns the new count. */
static int factor(u64 n, u64 *f, int count, int rounds) {
    static const u64 small[] = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47};
    unsigned i;
    for (i = 0; i < sizeof small / sizeof small[0]; i++)
        while (n % small[i] == 0) { f[count++] = small[i]; n /= small[i]; }
    if (n == 1) return count;
    if (is_prime(n, rounds)) { f[count++] = n; return count; }
    {
        u64 d = rho(n);
        count = factor(d, f, count, rounds);
        return factor(n / d, f, count, rounds);
    }
}

JNIEXPORT jstring JNICALL
Java_com_belberix_utils_PrimeFactorize_factorize(JNIEnv *env, jobject thiz, jstring product,
                                                 jboolean multithread, jint millerRabinRounds,
                                                 jboolean verbose) {
    const char *text = (*env)->GetStringUTFChars(env, product, NULL);
    char *end;
    u64 n, f[64];
    int count, i;
    char out[64 * 21 + 1], *p = out;
    (void)thiz;
    (void)multithread; /* one thread suffices below 2^64 */
    if (text == NULL) return NULL;
    errno = 0;
    n = strtoull(text, &end, 10);
    if (errno != 0 || end == text || *end != '\0' || text[0] == '-') {
        jclass iae = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        char msg[128];
        snprintf(msg, sizeof msg, "not a number below 2^64: %.80s", text);
        (*env)->ReleaseStringUTFChars(env, product, text);
        if (iae != NULL) (*env)->ThrowNew(env, iae, msg);
        return NULL;
    }
    (*env)->ReleaseStringUTFChars(env, product, text);
    if (n < 2) {
        f[0] = n;
        count = 1;
    } else {
        count = factor(n, f, 0, millerRabinRounds);
        qsort(f, count, sizeof f[0], cmp_u64);
    }
    for (i = 0; i < count; i++)
        p += sprintf(p, "%s%llu", i ? SEPARATOR : "", (unsigned long long)f[i]);
    if (verbose) fprintf(stderr, "factorize %llu: %s\n", (unsigned long long)n, out);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_belberix_utils_PrimeFactorize_separator(JNIEnv *env, jobject thiz) {
    (void)thiz;
    return (*env)->NewStringUTF(env, SEPARATOR);
}
