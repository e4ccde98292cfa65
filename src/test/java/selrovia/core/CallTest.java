/*
 * Runs a real host and client ChatCore pair over loopback with fake audio devices and drives call
 * signalling through request, accept, reject, cancel and ring timeout. It checks the state each
 * side reports, and that microphone bytes fed on one side reach the other side's speaker. Each
 * test calls connect first, which installs the devices and waits for encryption on both sides, and
 * stop shuts both cores down afterwards.
 */
package selrovia.core;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 语音通话：信令和双向音频，经过 ChatCore 的 AudioIO。 */
class CallTest {
    /** 测试用音频设备：麦克风由测试喂数据，扬声器收下播放的字节。 */
    static final class FakeAudio implements AudioIO {
        /**
         * volatile because the core sets it through startMic on its own thread while the test
         * thread polls it; null means the microphone is off.
         */
        volatile Mic mic;
        /**
         * Collects every chunk passed to feedPlay, in order; guarded by the instance lock together
         * with heard.
         */
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        @Override public boolean canRecord() { return true; }
        @Override public boolean canPlay() { return true; }
        @Override public void startMic(Mic m) { mic = m; }
        @Override public void stopMic() { mic = null; }
        @Override public void startPlay() { }
        /**
         * Writes only the first len bytes, since the buffer may be longer than its valid data.
         */
        @Override public synchronized void feedPlay(byte[] pcm, int len) { played.write(pcm, 0, len); }
        @Override public void stopPlay() { }
        @Override public void playWav(byte[] wav, Runnable onDone) { }
        @Override public void stopWav() { }
        @Override public void release() { }
        synchronized byte[] heard() { return played.toByteArray(); }
    }

    private Member server, client;
    private final FakeAudio serverAudio = new FakeAudio(), clientAudio = new FakeAudio();

    private void connect() throws Exception {
        int port = Member.freePort();
        // A room of 2 admits the host and exactly one client, as the room-full test in
        // ChatCoreTest shows.
        server = Member.host(port, 2, null);
        // The audio device is installed right after the core is created, before any call can
        // begin.
        server.core.setAudioIO(serverAudio);
        client = Member.join(port, null);
        client.core.setAudioIO(clientAudio);
        // Waits on both sides so every test starts with encryption ready in both directions.
        client.awaitE2e();
        server.awaitE2e();
    }

    @AfterEach
    void stop() { server.core.shutdown(); client.core.shutdown(); }

    @Test
    void acceptedCallCarriesAudioBothWaysUntilHangUp() throws Exception {
        connect();
        assertTrue(client.core.callRequest());
        server.await("call:" + ChatCore.CALL_RING_IN);
        assertTrue(server.core.callAccept());
        client.await("call:" + ChatCore.CALL_ACTIVE);
        waitFor(() -> clientAudio.mic != null && serverAudio.mic != null); // 通话状态先于 startMic 通知
        byte[] a = { 1, 2, 3, 4 }, b = { 5, 6, 7, 8 };
        // Calls the core's microphone callback directly on the test thread, standing in for
        // capture.
        clientAudio.mic.onPcm(a, a.length);
        serverAudio.mic.onPcm(b, b.length);
        // Each side should hear exactly the 4 bytes fed on the other; waitFor gives up silently
        // after 5 seconds, which leaves the assertions below to fail.
        waitFor(() -> serverAudio.heard().length == 4 && clientAudio.heard().length == 4);
        assertArrayEquals(a, serverAudio.heard());
        assertArrayEquals(b, clientAudio.heard());
        // Hanging up from the callee side must bring the caller back to idle as well.
        assertTrue(server.core.callEnd());
        client.await("sys:通话已结束");
        assertEquals(ChatCore.CALL_IDLE, client.core.getCallState());
    }

    @Test
    void rejectedCallReturnsToIdle() throws Exception {
        connect();
        assertTrue(client.core.callRequest());
        server.await("call:" + ChatCore.CALL_RING_IN);
        assertTrue(server.core.callReject());
        client.await("sys:对方未接听");
        assertEquals(ChatCore.CALL_IDLE, client.core.getCallState());
    }

    /** 取消的呼叫让被叫停铃；旧呼叫的 30 秒超时不挂断新呼叫，新呼叫自己的 30 秒超时让两边都回到空闲。 */
    @Test
    void cancelAndRingTimeoutStopBothSides() throws Exception {
        connect();
        assertTrue(client.core.callRequest());
        server.await("call:" + ChatCore.CALL_RING_IN);
        long first = System.currentTimeMillis();
        assertTrue(client.core.callReject()); // 取消呼叫
        waitFor(() -> server.core.getCallState() == ChatCore.CALL_IDLE);
        // waitFor does not fail on timeout, so this assertion is what checks that the callee
        // stopped ringing.
        assertEquals(ChatCore.CALL_IDLE, server.core.getCallState(), "被叫还在响铃");
        // The 2-second gap makes the first call's 30-second timer fire while the second call is
        // still ringing.
        Thread.sleep(2000);
        assertTrue(client.core.callRequest());
        waitFor(() -> server.core.getCallState() == ChatCore.CALL_RING_IN);
        // Sleeps until 31 seconds after the first call began, just past that call's timeout; the
        // second call started at least 2 seconds later, so its own 30-second timer has not fired
        // yet.
        Thread.sleep(first + 31_000 - System.currentTimeMillis());
        assertEquals(ChatCore.CALL_RING_OUT, client.core.getCallState(), "旧呼叫的超时挂断了新呼叫");
        // The new call then times out on its own within the 10 seconds Member.await allows.
        client.await("sys:对方无应答");
        waitFor(() -> server.core.getCallState() == ChatCore.CALL_IDLE);
        assertEquals(ChatCore.CALL_IDLE, server.core.getCallState());
    }

    /**
     * Polls every 20 ms for up to 5 seconds and returns without failing on timeout, so callers
     * assert afterwards.
     */
    private static void waitFor(java.util.function.BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!ok.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
    }
}
