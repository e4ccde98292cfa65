/*
 * Declares the audio device contract the chat core drives: microphone capture delivered through a
 * callback with a reused buffer, streaming playback fed in chunks, and one-shot WAV playback that
 * reports completion.
 */
package selrovia.core;

/** 音频设备抽象：麦克风采集、流式播放（通话）和一次性 WAV 播放（语音消息）。PCM 为 16kHz/16 位/单声道。 */
public interface AudioIO {

    /** 麦克风回调：pcm 缓冲会被复用，要留用就复制。 */
    interface Mic {
        void onPcm(byte[] pcm, int len);
    }

    boolean canRecord();
    boolean canPlay();
    void startMic(Mic mic) throws Exception;
    void stopMic();
    void startPlay() throws Exception;
    void feedPlay(byte[] pcm, int len);
    void stopPlay();
    void playWav(byte[] wav, Runnable onDone);
    void stopWav();
    void release();
}
