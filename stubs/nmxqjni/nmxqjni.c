/*
 * Stand-in for the native library nmxqjni: the JNI side of ca.syberia.acq.Watchdog, which on the
 * acquisition host drives the hardware watchdog device (the program has to keep hitting it or the
 * host is reset), the alarm lights of that device and the kill event that asks the program to shut
 * down. A plain Linux machine has none of these, so this library does the same work from the
 * caller's side against an ordinary file that stands for the device:
 *
 *   open()              opens (creates) the device file; Watchdog.hwdg becomes non-zero when it is
 *                       open, 0 when it cannot be opened (the program then runs unwatched)
 *   hitWatchdog()       counts the hit and rewrites the first line of the device file:
 *                       "hits <count> last <seconds.millis since 1970>"
 *   sendAlarm(a, p)     appends "alarm 0x<a> param <p> at <time>" to the device file; returns 0,
 *                       or -1 when the device is not open
 *   close()             appends "close after <count> hits at <time>" and closes the file
 *   monitorKillEvent()  blocks until the kill file appears, removes it and returns true (the
 *                       program then stops and exits); returns false if the file cannot be watched
 *
 * Device file: $NMXQJNI_DEVICE, default ./nmxqjni.watchdog. Kill file: $NMXQJNI_KILL, default the
 * device file name followed by ".kill" (so `touch nmxqjni.watchdog.kill` stops the program).
 *
 * Build: stubs/nmxqjni/build.sh (writes target/native/libnmxqjni.so); run the program with
 * -Djava.library.path=target/native.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define DEFAULT_DEVICE "nmxqjni.watchdog"
#define KILL_SUFFIX ".kill"
#define KILL_POLL_MILLIS 250
/* "hits " + 20 digits + " last " + 10 digits "." 3 digits + "\n" */
#define STATUS_LINE_LENGTH 46

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int device = -1;
static off_t endOfEvents = STATUS_LINE_LENGTH;
static unsigned long long hits = 0;

static const char *devicePath(void)
{
    const char *path = getenv("NMXQJNI_DEVICE");
    return (path != NULL && *path != '\0') ? path : DEFAULT_DEVICE;
}

static void killPath(char *buffer, size_t size)
{
    const char *path = getenv("NMXQJNI_KILL");
    if (path != NULL && *path != '\0')
        snprintf(buffer, size, "%s", path);
    else
        snprintf(buffer, size, "%s%s", devicePath(), KILL_SUFFIX);
}

static void now(char *buffer, size_t size)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    snprintf(buffer, size, "%ld.%03ld", (long)tv.tv_sec, (long)(tv.tv_usec / 1000));
}

/* Writes the whole buffer at the offset; the lock is held. */
static int writeAt(const char *text, size_t length, off_t offset)
{
    while (length > 0)
    {
        ssize_t written = pwrite(device, text, length, offset);
        if (written < 0)
        {
            if (errno == EINTR)
                continue;
            return -1;
        }
        text += written;
        length -= (size_t)written;
        offset += written;
    }
    return 0;
}

static int writeStatus(void)
{
    char time[32];
    char line[STATUS_LINE_LENGTH + 1];
    now(time, sizeof(time));
    snprintf(line, sizeof(line), "hits %020llu last %14.14s\n", hits, time);
    return writeAt(line, STATUS_LINE_LENGTH, 0);
}

static int appendEvent(const char *event)
{
    size_t length = strlen(event);
    if (writeAt(event, length, endOfEvents) != 0)
        return -1;
    endOfEvents += (off_t)length;
    return 0;
}

static void setHandle(JNIEnv *env, jobject self, jint value)
{
    jclass type = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, type, "hwdg", "I");
    if (field != NULL)
        (*env)->SetIntField(env, self, field, value);
}

JNIEXPORT void JNICALL Java_ca_syberia_acq_Watchdog_open(JNIEnv *env, jobject self)
{
    char time[32];
    char event[128];
    jint handle = 0;

    pthread_mutex_lock(&lock);
    if (device < 0)
    {
        device = open(devicePath(), O_RDWR | O_CREAT | O_TRUNC, 0644);
        if (device >= 0)
        {
            hits = 0;
            endOfEvents = STATUS_LINE_LENGTH;
            now(time, sizeof(time));
            snprintf(event, sizeof(event), "open at %s\n", time);
            if (writeStatus() != 0 || appendEvent(event) != 0)
            {
                close(device);
                device = -1;
            }
        }
        if (device < 0)
            fprintf(stderr, "nmxqjni: cannot open watchdog device %s: %s\n", devicePath(), strerror(errno));
    }
    if (device >= 0)
        handle = device + 1;
    pthread_mutex_unlock(&lock);
    setHandle(env, self, handle);
}

JNIEXPORT void JNICALL Java_ca_syberia_acq_Watchdog_close(JNIEnv *env, jobject self)
{
    char time[32];
    char event[128];

    pthread_mutex_lock(&lock);
    if (device >= 0)
    {
        now(time, sizeof(time));
        snprintf(event, sizeof(event), "close after %llu hits at %s\n", hits, time);
        appendEvent(event);
        close(device);
        device = -1;
    }
    pthread_mutex_unlock(&lock);
    setHandle(env, self, 0);
}

JNIEXPORT void JNICALL Java_ca_syberia_acq_Watchdog_hitWatchdog(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (device >= 0)
    {
        hits++;
        writeStatus();
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_Watchdog_sendAlarm(JNIEnv *env, jobject self, jint alarm, jint param)
{
    char time[32];
    char event[128];
    jint result = -1;

    pthread_mutex_lock(&lock);
    if (device >= 0)
    {
        now(time, sizeof(time));
        snprintf(event, sizeof(event), "alarm 0x%02x param %d at %s\n", (unsigned)alarm, (int)param, time);
        if (appendEvent(event) == 0)
            result = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jboolean JNICALL Java_ca_syberia_acq_Watchdog_monitorKillEvent(JNIEnv *env, jobject self)
{
    char path[4096];
    struct stat info;
    struct timespec pause;

    killPath(path, sizeof(path));
    pause.tv_sec = KILL_POLL_MILLIS / 1000;
    pause.tv_nsec = (KILL_POLL_MILLIS % 1000) * 1000000L;
    for (;;)
    {
        if (stat(path, &info) == 0)
        {
            unlink(path);
            return JNI_TRUE;
        }
        if (errno != ENOENT)
        {
            fprintf(stderr, "nmxqjni: cannot watch kill file %s: %s\n", path, strerror(errno));
            return JNI_FALSE;
        }
        nanosleep(&pause, NULL);
    }
}
