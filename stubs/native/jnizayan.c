/*
 * Stand-in for the native RTP library "jnizayan" behind com.selsafen.sip.media.RtpPlayer,
 * written for this project. It implements the natives the app calls: prepare, open, encode,
 * decode and close. A handle is one RTP session over UDP in one codec; the codec is the
 * payload type in the low 8 bits of open's flags (GSM, payload 3, through Debian's libgsm).
 * Bits 8-15 of the flags are the RTP header length to skip on receive, bit 16 the cipher flag;
 * the app's key is all zero, so the stream is plain RTP and the key is not applied.
 */
#include <jni.h>
#include <gsm.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_SESSIONS 16
#define PT_GSM 3
#define GSM_SAMPLES 160
#define GSM_BYTES 33
#define MAX_FRAMES 24

typedef struct {
	int used, sock, payload_type, skip;
	struct sockaddr_in remote;
	gsm encoder, decoder;
	unsigned short seq;
	unsigned int timestamp, ssrc;
	short pending[GSM_SAMPLES];
	int pending_count;
} session;

static session sessions[MAX_SESSIONS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static session *get(jint handle) {
	if (handle < 1 || handle > MAX_SESSIONS || !sessions[handle - 1].used)
		return NULL;
	return &sessions[handle - 1];
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_prepare(JNIEnv *env, jclass cls, jobject data, jshortArray key) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_open(JNIEnv *env, jclass cls, jint flags, jint local_port,
		jint remote_port, jstring remote_host) {
	int payload_type = flags & 0xff;
	if (payload_type != PT_GSM || remote_host == NULL)
		return -1;
	const char *host = (*env)->GetStringUTFChars(env, remote_host, NULL);
	struct addrinfo hints, *found = NULL;
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_DGRAM;
	int failed = getaddrinfo(host, NULL, &hints, &found);
	(*env)->ReleaseStringUTFChars(env, remote_host, host);
	if (failed)
		return -1;

	int sock = socket(AF_INET, SOCK_DGRAM, 0);
	int on = 1;
	setsockopt(sock, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
	struct sockaddr_in local;
	memset(&local, 0, sizeof local);
	local.sin_family = AF_INET;
	local.sin_port = htons(local_port);
	struct timeval wait = {0, 100000};
	if (bind(sock, (struct sockaddr *) &local, sizeof local) < 0
			|| setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait) < 0) {
		close(sock);
		freeaddrinfo(found);
		return -1;
	}

	pthread_mutex_lock(&lock);
	int handle = -1;
	for (int n = 0; n < MAX_SESSIONS; n++) {
		if (!sessions[n].used) {
			session *s = &sessions[n];
			memset(s, 0, sizeof *s);
			s->used = 1;
			s->sock = sock;
			s->payload_type = payload_type;
			s->skip = (flags >> 8) & 0xff;
			s->remote = *(struct sockaddr_in *) found->ai_addr;
			s->remote.sin_port = htons(remote_port);
			s->encoder = gsm_create();
			s->decoder = gsm_create();
			s->ssrc = (unsigned int) random();
			s->seq = (unsigned short) random();
			handle = n + 1;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	freeaddrinfo(found);
	if (handle < 0)
		close(sock);
	return handle;
}

/* Codes the samples and sends the whole frames as one RTP packet; returns its length. */
JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_encode(JNIEnv *env, jclass cls, jint handle, jshortArray lin,
		jint offset, jbyteArray encoded, jint size, jint codec_type, jint sample_rate) {
	session *s = get(handle);
	if (s == NULL || size <= 0)
		return 0;
	unsigned char packet[12 + MAX_FRAMES * GSM_BYTES];
	short samples[GSM_SAMPLES];
	int frames = 0, taken = 0;
	while (frames < MAX_FRAMES && s->pending_count + (size - taken) >= GSM_SAMPLES) {
		int need = GSM_SAMPLES - s->pending_count;
		memcpy(samples, s->pending, s->pending_count * sizeof(short));
		(*env)->GetShortArrayRegion(env, lin, offset + taken, need, samples + s->pending_count);
		taken += need;
		s->pending_count = 0;
		gsm_encode(s->encoder, samples, packet + 12 + frames * GSM_BYTES);
		frames++;
	}
	int rest = size - taken;
	if (rest > 0 && rest < GSM_SAMPLES - s->pending_count) {
		(*env)->GetShortArrayRegion(env, lin, offset + taken, rest, s->pending + s->pending_count);
		s->pending_count += rest;
	}
	if (frames == 0)
		return 0;
	packet[0] = 0x80;
	packet[1] = s->payload_type;
	packet[2] = s->seq >> 8;
	packet[3] = s->seq & 0xff;
	packet[4] = s->timestamp >> 24;
	packet[5] = s->timestamp >> 16;
	packet[6] = s->timestamp >> 8;
	packet[7] = s->timestamp;
	packet[8] = s->ssrc >> 24;
	packet[9] = s->ssrc >> 16;
	packet[10] = s->ssrc >> 8;
	packet[11] = s->ssrc;
	s->seq++;
	s->timestamp += frames * GSM_SAMPLES;
	int length = 12 + frames * GSM_BYTES;
	sendto(s->sock, packet, length, 0, (struct sockaddr *) &s->remote, sizeof s->remote);
	if ((*env)->GetArrayLength(env, encoded) >= length)
		(*env)->SetByteArrayRegion(env, encoded, 0, length, (jbyte *) packet);
	return length;
}

/* Waits a short while for one packet and decodes it; returns the samples, 0 when none came. */
JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_decode(JNIEnv *env, jclass cls, jint handle, jbyteArray encoded,
		jshortArray lin, jint size) {
	session *s = get(handle);
	if (s == NULL)
		return 0;
	unsigned char packet[1500];
	int length = recv(s->sock, packet, sizeof packet, 0);
	if (length <= s->skip || (packet[0] & 0xc0) != 0x80 || (packet[1] & 0x7f) != s->payload_type)
		return 0;
	int frames = (length - s->skip) / GSM_BYTES;
	int room = (*env)->GetArrayLength(env, lin) / GSM_SAMPLES;
	if (frames > room)
		frames = room;
	short samples[GSM_SAMPLES];
	for (int n = 0; n < frames; n++) {
		gsm_decode(s->decoder, packet + s->skip + n * GSM_BYTES, samples);
		(*env)->SetShortArrayRegion(env, lin, n * GSM_SAMPLES, GSM_SAMPLES, samples);
	}
	return frames * GSM_SAMPLES;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_close(JNIEnv *env, jclass cls, jint handle) {
	pthread_mutex_lock(&lock);
	session *s = get(handle);
	if (s != NULL) {
		close(s->sock);
		gsm_destroy(s->encoder);
		gsm_destroy(s->decoder);
		s->used = 0;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}
