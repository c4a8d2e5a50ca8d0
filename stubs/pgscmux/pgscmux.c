/*
 * Stand-in for the native muxer behind com.ralvaza.mobilevid.PGSCMux (libpgscmux), which can't
 * be had. It implements PGSCMux's JNI methods on Debian's libavformat: H.264 and, when asked for,
 * a KLV metadata stream, muxed into MPEG-TS for a recording file, for raw UDP, and for an
 * rtsp:// or rtsps:// URL, published as one RTP stream of MPEG-TS (payload type 33).
 * Times arrive in milliseconds.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#include <libavformat/avformat.h>

/* PGSCMux's error bits */
#define ERR_MUX 1
#define ERR_NET_OUT 2
#define ERR_RECORDING_OUT 4

static const AVRational MILLIS = { 1, 1000 };

/*
 * One MPEG-TS output. For RTSP, ts writes into a dynamic buffer and what it wrote goes to rtsp
 * as one packet after each write.
 */
typedef struct Output {
    AVFormatContext *ts;
    AVFormatContext *rtsp;
    int rtsp_live;   /* rtsp's header (ANNOUNCE, SETUP, RECORD) went through */
    int started;     /* ts's header is written */
    int64_t last;    /* last time written, ms */
} Output;

typedef struct Mux {
    int klv;
    int open;
    int fps, width, height;
    uint8_t *sps;
    int sps_size;
    Output rec, net;
} Mux;

static jstring failure(JNIEnv *env, const char *what, const char *where, int err)
{
    char reason[AV_ERROR_MAX_STRING_SIZE], msg[1024];
    av_strerror(err, reason, sizeof reason);
    snprintf(msg, sizeof msg, "%s %s: %s", what, where, reason);
    return (*env)->NewStringUTF(env, msg);
}

/* RTSP: what ts wrote since the last call goes out as one packet of the RTP stream */
static int send_rtsp(Output *out, int64_t millis)
{
    uint8_t *buf;
    int size, ret;

    if (!out->rtsp) return 0;
    size = avio_close_dyn_buf(out->ts->pb, &buf);
    ret = avio_open_dyn_buf(&out->ts->pb);
    if (ret >= 0 && size > 0) {
        AVPacket *pkt = av_packet_alloc();
        pkt->data = buf;
        pkt->size = size;
        pkt->pts = pkt->dts = av_rescale_q(millis, MILLIS, out->rtsp->streams[0]->time_base);
        ret = av_write_frame(out->rtsp, pkt);
        av_packet_free(&pkt);
    }
    av_free(buf);
    return ret;
}

/* Opens the output; its streams and header come with output_start, once the video is known */
static int output_create(Output *out, const char *url, int rtsp)
{
    int ret;

    if (rtsp) {
        AVStream *st;
        ret = avformat_alloc_output_context2(&out->rtsp, NULL, "rtsp", url);
        if (ret < 0) return ret;
        st = avformat_new_stream(out->rtsp, NULL);
        if (!st) return AVERROR(ENOMEM);
        st->codecpar->codec_type = AVMEDIA_TYPE_DATA;
        st->codecpar->codec_id = AV_CODEC_ID_MPEG2TS;
        st->time_base = (AVRational){ 1, 90000 };
        ret = avformat_write_header(out->rtsp, NULL);
        if (ret < 0) return ret;
        out->rtsp_live = 1;
        ret = avformat_alloc_output_context2(&out->ts, NULL, "mpegts", NULL);
        if (ret < 0) return ret;
        return avio_open_dyn_buf(&out->ts->pb);
    }
    ret = avformat_alloc_output_context2(&out->ts, NULL, "mpegts", url);
    if (ret < 0) return ret;
    return avio_open(&out->ts->pb, url, AVIO_FLAG_WRITE);
}

static int output_start(Mux *m, Output *out)
{
    AVStream *st = avformat_new_stream(out->ts, NULL);
    int ret;

    if (!st) return AVERROR(ENOMEM);
    st->time_base = MILLIS;
    st->avg_frame_rate = (AVRational){ m->fps, 1 };
    st->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
    st->codecpar->codec_id = AV_CODEC_ID_H264;
    st->codecpar->width = m->width;
    st->codecpar->height = m->height;
    st->codecpar->extradata = av_mallocz(m->sps_size + AV_INPUT_BUFFER_PADDING_SIZE);
    if (!st->codecpar->extradata) return AVERROR(ENOMEM);
    memcpy(st->codecpar->extradata, m->sps, m->sps_size);
    st->codecpar->extradata_size = m->sps_size;

    if (m->klv) {
        st = avformat_new_stream(out->ts, NULL);
        if (!st) return AVERROR(ENOMEM);
        st->time_base = MILLIS;
        st->codecpar->codec_type = AVMEDIA_TYPE_DATA;
        st->codecpar->codec_id = AV_CODEC_ID_SMPTE_KLV;
    }

    ret = avformat_write_header(out->ts, NULL);
    if (ret < 0) return ret;
    out->started = 1;
    return 0;
}

static void output_close(Output *out)
{
    if (out->started) {
        av_write_trailer(out->ts);
        send_rtsp(out, out->last + 1);
    }
    if (out->ts) {
        if (out->rtsp) {
            uint8_t *buf;
            if (out->ts->pb) {
                avio_close_dyn_buf(out->ts->pb, &buf);
                av_free(buf);
            }
            out->ts->pb = NULL;
        }
        else {
            avio_closep(&out->ts->pb);
        }
        avformat_free_context(out->ts);
    }
    if (out->rtsp) {
        if (out->rtsp_live) av_write_trailer(out->rtsp);
        avformat_free_context(out->rtsp);
    }
    memset(out, 0, sizeof *out);
}

/* Creates the output and, when the mux is open, starts it; a message when that fails */
static jstring output_open(JNIEnv *env, Mux *m, Output *out, const char *what, const char *url, int rtsp)
{
    int ret;

    output_close(out);
    ret = output_create(out, url, rtsp);
    if (ret >= 0 && m->open) ret = output_start(m, out);
    if (ret < 0) {
        output_close(out);
        return failure(env, what, url, ret);
    }
    return NULL;
}

static int output_write(Output *out, int index, int64_t dts, int64_t pts, const AVPacket *src)
{
    AVPacket *pkt = av_packet_clone(src);
    AVStream *st = out->ts->streams[index];
    int ret;

    if (!pkt) return AVERROR(ENOMEM);
    pkt->stream_index = index;
    pkt->dts = av_rescale_q(dts, MILLIS, st->time_base);
    pkt->pts = av_rescale_q(pts, MILLIS, st->time_base);
    ret = av_write_frame(out->ts, pkt);
    av_packet_free(&pkt);
    if (ret >= 0) ret = send_rtsp(out, dts);
    out->last = dts;
    return ret;
}

/* Writes to every started output; an output that fails is closed and named in the result */
static int mux_all(JNIEnv *env, Mux *m, int index, jlong dts, jlong pts, jbyteArray data, jint len, int key)
{
    AVPacket *pkt;
    int flags = 0;

    if (!m->open || !data || len < 0 || len > (*env)->GetArrayLength(env, data)) return ERR_MUX;
    pkt = av_packet_alloc();
    if (!pkt || av_new_packet(pkt, len) < 0) {
        av_packet_free(&pkt);
        return ERR_MUX;
    }
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)pkt->data);
    if (key) pkt->flags |= AV_PKT_FLAG_KEY;

    if (m->rec.started && output_write(&m->rec, index, dts, pts, pkt) < 0) {
        output_close(&m->rec);
        flags |= ERR_RECORDING_OUT;
    }
    if (m->net.started && output_write(&m->net, index, dts, pts, pkt) < 0) {
        output_close(&m->net);
        flags |= ERR_NET_OUT;
    }
    av_packet_free(&pkt);
    return flags;
}

JNIEXPORT void JNICALL Java_com_ralvaza_mobilevid_PGSCMux_initNative(JNIEnv *env, jclass cls, jboolean enableNativeLog)
{
    avformat_network_init();
    av_log_set_level(enableNativeLog ? AV_LOG_INFO : AV_LOG_QUIET);
}

JNIEXPORT jlong JNICALL Java_com_ralvaza_mobilevid_PGSCMux_createNative(JNIEnv *env, jclass cls, jboolean supportsKLVMetadata)
{
    Mux *m = av_mallocz(sizeof *m);
    if (m) m->klv = supportsKLVMetadata;
    return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL Java_com_ralvaza_mobilevid_PGSCMux_destroyNative(JNIEnv *env, jclass cls, jlong ptr)
{
    Mux *m = (Mux *)(intptr_t)ptr;
    output_close(&m->rec);
    output_close(&m->net);
    av_free(m->sps);
    av_free(m);
}

JNIEXPORT jstring JNICALL Java_com_ralvaza_mobilevid_PGSCMux_openRecordingNative(JNIEnv *env, jclass cls, jlong ptr, jstring localPath)
{
    Mux *m = (Mux *)(intptr_t)ptr;
    const char *path = (*env)->GetStringUTFChars(env, localPath, NULL);
    jstring err = output_open(env, m, &m->rec, "Cannot record to", path, 0);
    (*env)->ReleaseStringUTFChars(env, localPath, path);
    return err;
}

JNIEXPORT void JNICALL Java_com_ralvaza_mobilevid_PGSCMux_closeRecordingNative(JNIEnv *env, jclass cls, jlong ptr)
{
    output_close(&((Mux *)(intptr_t)ptr)->rec);
}

JNIEXPORT jstring JNICALL Java_com_ralvaza_mobilevid_PGSCMux_openNetOutputNative(JNIEnv *env, jclass cls, jlong ptr, jboolean isRTSP,
        jstring host, jint port, jstring mcastOutIfaceAddr, jint mcastTTL)
{
    Mux *m = (Mux *)(intptr_t)ptr;
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    char url[2048];

    if (isRTSP) {
        /* host is the whole rtsp:// or rtsps:// URL */
        snprintf(url, sizeof url, "%s", h);
    }
    else {
        int n = snprintf(url, sizeof url, "udp://%s:%d?pkt_size=1316", h, port);
        if (mcastTTL != -1) n += snprintf(url + n, sizeof url - n, "&ttl=%d", mcastTTL);
        if (mcastOutIfaceAddr) {
            const char *iface = (*env)->GetStringUTFChars(env, mcastOutIfaceAddr, NULL);
            snprintf(url + n, sizeof url - n, "&localaddr=%s", iface);
            (*env)->ReleaseStringUTFChars(env, mcastOutIfaceAddr, iface);
        }
    }
    (*env)->ReleaseStringUTFChars(env, host, h);
    return output_open(env, m, &m->net, "Cannot open network output", url, isRTSP);
}

JNIEXPORT void JNICALL Java_com_ralvaza_mobilevid_PGSCMux_closeNetOutputNative(JNIEnv *env, jclass cls, jlong ptr)
{
    output_close(&((Mux *)(intptr_t)ptr)->net);
}

JNIEXPORT jstring JNICALL Java_com_ralvaza_mobilevid_PGSCMux_openNative(JNIEnv *env, jclass cls, jlong ptr,
        jint frameRateFPS, jint videoFrameWidth, jint videoFrameHeight, jbyteArray spsData, jint spsDataLength)
{
    Mux *m = (Mux *)(intptr_t)ptr;
    int ret;

    if (spsDataLength < 0 || spsDataLength > (*env)->GetArrayLength(env, spsData)) {
        return (*env)->NewStringUTF(env, "Invalid SPS+PPS length");
    }
    av_free(m->sps);
    m->sps = av_malloc(spsDataLength);
    m->sps_size = spsDataLength;
    (*env)->GetByteArrayRegion(env, spsData, 0, spsDataLength, (jbyte *)m->sps);
    m->fps = frameRateFPS;
    m->width = videoFrameWidth;
    m->height = videoFrameHeight;

    /* Outputs configured before the open start now */
    if (m->rec.ts && (ret = output_start(m, &m->rec)) < 0) {
        output_close(&m->rec);
        return failure(env, "Cannot start", "recording", ret);
    }
    if (m->net.ts && (ret = output_start(m, &m->net)) < 0) {
        output_close(&m->net);
        return failure(env, "Cannot start", "network output", ret);
    }
    m->open = 1;
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_ralvaza_mobilevid_PGSCMux_muxVideoNative(JNIEnv *env, jclass cls, jlong ptr,
        jlong dtsMillis, jlong ptsMillis, jbyteArray data, jint dataLen, jboolean isKey)
{
    return mux_all(env, (Mux *)(intptr_t)ptr, 0, dtsMillis, ptsMillis, data, dataLen, isKey);
}

JNIEXPORT jint JNICALL Java_com_ralvaza_mobilevid_PGSCMux_muxKLVNative(JNIEnv *env, jclass cls, jlong ptr,
        jlong tsMillis, jbyteArray data, jint dataLen)
{
    Mux *m = (Mux *)(intptr_t)ptr;
    if (!m->klv) return ERR_MUX;
    return mux_all(env, m, 1, tsMillis, tsMillis, data, dataLen, 1);
}
