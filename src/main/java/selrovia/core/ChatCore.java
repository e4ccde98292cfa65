/*
 * Runs one endpoint of a small encrypted chat room over TCP: either the server, which accepts up
 * to roomSize - 1 clients and relays frames among them, or a client with a single connection to
 * that server. Each socket first sends a raw HELLO with a per-connection public key; after that
 * every frame is sealed with the derived session, the password is checked once, and one read
 * thread per connection feeds dispatch. On top of that, each endpoint sends content as its eid
 * plus data sealed with its own random content key, and hands that key to each peer through a
 * pairwise key learned from F_EID and F_EKEY frames. The counter gen ties every background thread
 * to the current startServer or connect call, so a shutdown or restart makes older threads stop.
 * Call signalling, microphone capture and a bounded playback queue use the same connections.
 */
package selrovia.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 核心引擎：TCP 协议、分帧加密、端到端加密、E2E_PURGE 一齐清空、
 * 语音通话信令、跨线程加锁。
 *
 * 协议（v3）：首帧为 HELLO（[类型:1][len:4]["SELROVIA/版本\n" + 公钥]），
 * 之后每帧为 [len:4][Seal(类型码 + 负载)]。
 *   类型：F_HELLO(0,公钥) F_TEXT(1) F_IMAGE(2) F_VIDEO(3) F_VOICE(4) F_NOTICE(5)
 *         F_AUTH(6,密码) F_AUTH_OK(7) F_AUTH_FAIL(8) F_EID(9,目标eid+自身eid+公钥)
 *         F_EKEY(10,端到端密钥包) F_PURGE(12) F_CALL_REQ(16) F_CALL_ACC(17)
 *         F_CALL_REJ(18) F_CALL_END(19) F_CALL_AUDIO(20)
 *
 * 身份模型：
 *   - 每次启动生成随机 eid（8B）+ 随机 content_key（32B）。
 *   - 密码仅用于握手认证，认证通过后立即作废（单次有效）。
 *   - 通信内容端到端加密：用对端公钥交换的端到端密钥只加密/解密 content_key；
 *     内容包 = eid(8B) + Seal(content_key, 明文)。
 */
public class ChatCore {

    /**
     * Callbacks come from background threads (accept, connection read, ring-timeout and playback
     * threads), never from the caller's thread. Each one is wrapped by a fire helper that swallows
     * any exception the listener throws.
     */
    public interface Listener {
        void onSystem(String text);
        void onText(boolean mine, String text);
        void onMedia(boolean mine, int type, byte[] data);
        void onNotice(String notice);
        void onConnected(boolean serverMode);
        void onDisconnected(String reason);
        void onCallState(int state);
        void onE2eReady(boolean ready);
        void onPurge();
    }

    public static final String APP = "SELROVIA";
    public static final String VER = "3.0.0";
    public static final int DEFAULT_PORT = 8899;

    /**
     * Room size counts this server too, so the default of 3 admits 3 - 1 = 2 client connections.
     */
    public static final int MIN_ROOM_SIZE = 2;
    public static final int MAX_ROOM_SIZE = 16;
    public static final int DEFAULT_ROOM_SIZE = 3;
    /**
     * One minute from setPassword until serverAuth treats the password as expired.
     */
    public static final long DEFAULT_PASSWORD_TTL_MS = 60_000;
    public static final int RANDOM_PASSWORD_LEN = 24;

    /**
     * Only stored and clamped here, through setRetentionMs; the class itself never deletes
     * anything by this value.
     */
    public static final long DEFAULT_RETENTION_MS = 300_000;

    public static final int EID_LEN = 8;
    public static final int CONTENT_KEY_LEN = 32;

    /**
     * Frame type codes travel as the first byte of the sealed plaintext, so each must fit in one
     * unsigned byte; readFrame reads it back with & 0xFF.
     */
    public static final int F_HELLO = 0;
    public static final int F_TEXT = 1;
    public static final int F_IMAGE = 2;
    public static final int F_VIDEO = 3;
    public static final int F_VOICE = 4;
    public static final int F_NOTICE = 5;
    public static final int F_AUTH = 6;
    public static final int F_AUTH_OK = 7;
    public static final int F_AUTH_FAIL = 8;
    public static final int F_CALL_REQ = 16;
    public static final int F_CALL_ACC = 17;
    public static final int F_CALL_REJ = 18;
    public static final int F_CALL_END = 19;
    public static final int F_CALL_AUDIO = 20;
    public static final int F_EID = 9;
    public static final int F_EKEY = 10;
    public static final int F_PURGE = 12;

    /**
     * Sent as the single payload byte of an F_NOTICE frame.
     */
    public static final int NOTICE_PEER_LEFT = 1;
    public static final int NOTICE_PEER_JOIN = 2;

    /**
     * 24 * 1024 * 1024 = 25,165,824 bytes; sendMedia rejects larger raw data, and readFrame allows
     * sealed frames up to this plus 128 bytes.
     */
    public static final int MAX_PAYLOAD = 24 * 1024 * 1024;

    public static final int AUDIO_RATE = 16000;
    public static final int AUDIO_BITS = 16;
    public static final int AUDIO_CHANNELS = 1;

    /**
     * callState moves IDLE to RING_OUT (we called) or RING_IN (we are called), then to ACTIVE on
     * accept, and back to IDLE on end, reject, timeout or disconnect.
     */
    public static final int CALL_IDLE = 0;
    public static final int CALL_RING_OUT = 1;
    public static final int CALL_RING_IN = 2;
    public static final int CALL_ACTIVE = 3;

    private static final long RING_TIMEOUT_MS = 30_000;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Listener ui;

    /**
     * Per-socket state: buffered streams, a private Crypto whose key goes out in HELLO, and the
     * transport session derived from the peer's HELLO key.
     */
    private final class Conn {
        final int id;
        final Socket s;
        final DataInputStream in;
        final DataOutputStream out;
        /**
         * sendFrame and setup write the length and blob under this lock, so frames sent from the
         * UI, read and mic threads never interleave on the stream.
         */
        final Object writeLock = new Object();
        final Crypto crypto = new Crypto();
        /**
         * Null until runConn has processed the peer's HELLO; sendFrame refuses to send while it is
         * null.
         */
        volatile Crypto.Session session;
        /**
         * Set in dispatch from the source eid of the latest F_EID arriving on this connection; on
         * a client, announcements relayed by the server arrive on the one server connection, so it
         * names whichever endpoint announced last.
         */
        volatile String eid;
        Conn(int id, Socket s, DataInputStream in, DataOutputStream out) {
            this.id = id; this.s = s; this.in = in; this.out = out;
        }
        void close() {
            try { s.close(); } catch (Throwable ig) { /* ignore */ }
            try { in.close(); } catch (Throwable ig) { /* ignore */ }
            try { out.close(); } catch (Throwable ig) { /* ignore */ }
        }
    }
    /**
     * Holds only connections that passed authentication; a socket still in the HELLO or auth phase
     * is not in this list.
     */
    private final CopyOnWriteArrayList<Conn> conns = new CopyOnWriteArrayList<>();
    /**
     * Bumped by startServer, connect and shutdown; each worker thread keeps the value it started
     * with and quits once they differ.
     */
    private volatile int gen;
    private volatile boolean serverMode;
    private volatile ServerSocket serverSocket;
    /**
     * Static, so ids keep rising across ChatCore instances; they are only used in read-thread
     * names.
     */
    private static volatile int connSeq;

    private volatile int roomSize = DEFAULT_ROOM_SIZE;
    public int getMaxClients() { return roomSize - 1; }

    private volatile String password;
    private volatile boolean passwordRequired;
    private volatile long passwordDeadline;
    private volatile long passwordTtlMs = DEFAULT_PASSWORD_TTL_MS;
    /**
     * Guards password, passwordRequired and passwordDeadline, so a check and the one-time
     * consumption in serverAuth happen as one step.
     */
    private final Object authLock = new Object();

    private volatile int callState = CALL_IDLE;

    /**
     * The connection audio is exchanged with; mic data goes only here, and F_CALL_AUDIO from any
     * other connection is ignored.
     */
    private volatile Conn callPeer;

    /**
     * The connection whose F_CALL_REQ put us in CALL_RING_IN; accept and reject answer only that
     * connection.
     */
    private volatile Conn ringFrom;

    /**
     * Count of F_CALL_REJ answers while ringing out; when it reaches conns.size(), the outgoing
     * call is given up.
     */
    private volatile int ringRejects;

    /** 每次呼叫加一，旧呼叫的超时线程不会挂断新的呼叫。 */
    private volatile int ringSeq;

    private volatile AudioIO audioIO;

    /**
     * Key pair for the end-to-end layer, separate from each Conn's transport crypto; its public
     * key is what F_EID carries.
     */
    private final Crypto e2e = new Crypto();
    private volatile byte[] myEid = new byte[EID_LEN];
    private volatile String myEidHex = "";

    /**
     * Random key that seals everything this endpoint sends; peers receive it only sealed with a
     * pairwise session in F_EKEY.
     */
    private volatile byte[] myContentKey = new byte[CONTENT_KEY_LEN];
    private volatile Crypto.Session myCk;

    /**
     * Peer eid to that peer's end-to-end public key in hex, filled from F_EID.
     */
    private final Map<String, String> peerPubHex = new ConcurrentHashMap<>();

    /**
     * Pairwise sessions from e2e.finish with a peer's public key; cached so that repeated F_EKEY
     * sends reuse them.
     */
    private final Map<String, Crypto.Session> peerE2e = new ConcurrentHashMap<>();

    private final Map<String, byte[]> peerCk = new ConcurrentHashMap<>();

    /**
     * Session built from each peer's content key; e2eUnwrap picks one by the eid prefix of
     * incoming content.
     */
    private final Map<String, Crypto.Session> peerCkSession = new ConcurrentHashMap<>();
    /**
     * Peers we have already answered with a directed F_EID, so each new peer gets exactly one
     * reply until it leaves or e2e is reset.
     */
    private final Set<String> eidSentTo = ConcurrentHashMap.newKeySet();
    /**
     * Lets the server forward directed F_EID and F_EKEY frames to the connection that last
     * announced that eid.
     */
    private final Map<String, Conn> connByEid = new ConcurrentHashMap<>();

    /** 界面线程入队、读线程在密钥就绪时清空发出，所以用并发队列。 */
    private final Queue<Object[]> pendingOut = new ConcurrentLinkedQueue<>();
    /**
     * With 32 entries queued, each new item drops the oldest one.
     */
    private static final int PENDING_OUT_MAX = 32;

    private volatile long retentionMs = DEFAULT_RETENTION_MS;
    /**
     * Limits the "key not ready, dropped" system message to once per resetE2e.
     */
    private volatile boolean e2eMissWarned;
    /**
     * Guarded by its own monitor; the network thread adds decrypted PCM and the playback thread
     * removes it, waiting on the same monitor.
     */
    private final ArrayDeque<byte[]> audioQ = new ArrayDeque<>();
    private static final int AUDIO_Q_MAX = 12;
    private volatile boolean playRunning;
    private Thread playThread;
    /**
     * Called by AudioIO with captured PCM. Only the first len bytes are copied, sealed with our
     * content key and sent to callPeer alone, and nothing is sent unless a call is active.
     */
    private final AudioIO.Mic micCallback = new AudioIO.Mic() {
        @Override
        public void onPcm(byte[] pcm, int len) {
            Conn peer = callPeer;
            if (callState != CALL_ACTIVE || peer == null || len <= 0) return;
            byte[] chunk = new byte[len];
            System.arraycopy(pcm, 0, chunk, 0, len);
            byte[] wrapped = e2eWrap(chunk);
            if (wrapped != null) sendFrame(peer, F_CALL_AUDIO, wrapped);
        }
    };

    public ChatCore(Listener ui) { this.ui = ui; }

    public void setAudioIO(AudioIO audio) { this.audioIO = audio; }

    /**
     * Clamps to 2..16, so setRoomSize(1) stores 2 and setRoomSize(20) stores 16; it affects later
     * admission checks only.
     */
    public void setRoomSize(int n) {
        if (n < MIN_ROOM_SIZE) n = MIN_ROOM_SIZE;
        if (n > MAX_ROOM_SIZE) n = MAX_ROOM_SIZE;
        roomSize = n;
    }
    public int getRoomSize() { return roomSize; }

    public long getPasswordTtlMs() { return passwordTtlMs; }
    public void setPasswordTtlMs(long ttlMs) { passwordTtlMs = Math.max(0, ttlMs); }

    /**
     * A null or blank value turns password checks off entirely; otherwise the trimmed text (cut to
     * 128 chars) is valid for passwordTtlMs from now. As a client, the same field holds the
     * password sent in F_AUTH.
     */
    public void setPassword(String p) {
        String pw = (p == null) ? null : p.trim();
        synchronized (authLock) {
            if (pw == null || pw.length() == 0) {
                password = null;
                passwordDeadline = 0;
                passwordRequired = false;
            } else {
                if (pw.length() > 128) pw = pw.substring(0, 128);
                password = pw;
                passwordDeadline = System.currentTimeMillis() + passwordTtlMs;
                passwordRequired = true;
            }
        }
    }
    public void clearPassword() { setPassword(null); }
    public boolean isPasswordRequired() { return passwordRequired; }
    public String getPassword() { return password; }

    /**
     * Reports 0 when no password is set or the deadline has passed; getPassword may still return
     * the text after expiry, until serverAuth clears it.
     */
    public long getPasswordRemainingMs() {
        String pw = password;
        if (pw == null || pw.length() == 0) return 0;
        long remain = passwordDeadline - System.currentTimeMillis();
        return remain > 0 ? remain : 0;
    }
    public boolean isPasswordActive() { return getPasswordRemainingMs() > 0; }

    /** 生成 24 位随机密码并启用（有有效期）。 */
    public String generatePassword() {
        String p = randomPassword(RANDOM_PASSWORD_LEN);
        setPassword(p);
        return p;
    }

    /**
     * Draws each of len characters uniformly from the alphabet below with SecureRandom.
     */
    public static String randomPassword(int len) {
        final String ALPHA = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789-_.!@#$%^&*+=?";
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder(len);
        for (int i = 0; i < len; i++) b.append(ALPHA.charAt(r.nextInt(ALPHA.length())));
        return b.toString();
    }

    /**
     * Synchronized with connect and shutdown, so only one of them switches generation at a time.
     * The bind and accept loop run on a daemon thread.
     */
    public synchronized void startServer(final int port) {
        shutdown();
        final int myGen = ++gen;
        serverMode = true;
        // Each session gets a fresh eid and content key, and all peer keys from the previous
        // session are dropped.
        resetE2e();
        Thread t = new Thread(new Runnable() { @Override public void run() {
            ServerSocket ss = null;
            try {
                ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(port));
                serverSocket = ss;
                // If shutdown or a restart happened while binding, this listener belongs to an old
                // generation and is closed at once.
                if (gen != myGen) { closeQuietly(ss); return; }
                fireSystem("服务端已启动，监听 " + port + "（房间人数 " + roomSize + "，可接 " + getMaxClients() + " 台客户机）");
                List<String> addrs = localIPv4();
                if (addrs.isEmpty()) {
                    fireSystem("未找到局域网地址，请检查网络");
                } else {
                    for (int i = 0; i < addrs.size(); i++) {
                        fireSystem("本机地址 " + addrs.get(i) + " : " + port);
                    }
                }
                fireSystem("等待对方连接…");
                while (true) {
                    if (gen != myGen) return;
                    Socket s;
                    try {
                        // shutdown closes serverSocket, which makes accept throw and ends this
                        // loop.
                        s = ss.accept();
                    } catch (IOException e) {
                        return;
                    }
                    // A socket accepted just as the generation changed is closed without sending
                    // HELLO.
                    if (gen != myGen) { closeQuietly(s); return; }
                    Conn c = setup(s);
                    if (c == null) continue;
                    startReadThread(c, myGen);
                }
            } catch (IOException e) {
                // Failure to bind is reported only if no newer start replaced this one, so a stale
                // thread stays silent.
                if (gen == myGen) fireSystem("服务端启动失败：" + shortMsg(e));
            } finally {
                // Clears the shared field only if it still points at this listener, so it never
                // clears a newer generation's socket.
                closeQuietly(ss);
                if (serverSocket == ss) serverSocket = null;
            }
        } }, "selrovia-server");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Dials on a daemon thread; the 15 s connect timeout ends up in friendlyError as a timeout
     * message.
     */
    public synchronized void connect(final String host, final int port) {
        shutdown();
        final int myGen = ++gen;
        serverMode = false;
        resetE2e();
        Thread t = new Thread(new Runnable() { @Override public void run() {
            Socket s = null;
            try {
                if (gen != myGen) return;
                fireSystem("正在连接 " + host + ":" + port + " …");
                s = new Socket();
                s.setTcpNoDelay(true);
                s.connect(new InetSocketAddress(host, port), 15000);
                // A connect that finishes after shutdown or a new connect is discarded without a
                // handshake.
                if (gen != myGen) { closeQuietly(s); return; }
                Conn c = setup(s);
                if (c == null) return;
                startReadThread(c, myGen);
            } catch (Exception e) {
                closeQuietly(s);
                if (gen != myGen) return;
                String msg = friendlyError(e, host, port);
                fireSystem("连接失败：" + msg);
                fireDisconnected("连接失败：" + msg);
            }
        } }, "selrovia-client");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Bumping gen first makes every running thread see itself as stale. Connections are removed
     * with wasRegistered false, so no leave notices are sent out while shutting down.
     */
    public synchronized void shutdown() {
        gen++;
        closeQuietly(serverSocket);
        serverSocket = null;
        // Iterates a copy because removeConn removes from conns while looping.
        for (Conn c : new ArrayList<>(conns)) removeConn(c, false);
        conns.clear();
        callPeer = null;
        ringFrom = null;
        ringRejects = 0;
        if (callState != CALL_IDLE) {
            callState = CALL_IDLE;
            stopAudioPlayback();
            AudioIO io = audioIO;
            if (io != null) { try { io.stopMic(); } catch (Throwable ig) { /* ignore */ } }
            fireCallState(CALL_IDLE);
        }
    }

    public boolean isConnected() { return !conns.isEmpty(); }
    public int peerCount() { return conns.size(); }

    public long getRetentionMs() { return retentionMs; }
    /**
     * Values below 1000 ms are raised to 1000.
     */
    public void setRetentionMs(long ms) { retentionMs = Math.max(1000, ms); }

    public String getMyEid() { return myEidHex; }

    /**
     * True only when our key exists, at least one connection is open, and every connection's
     * current eid has a content key; an unannounced connection (eid null) keeps it false.
     */
    public boolean isE2eReady() {
        if (myCk == null || conns.isEmpty()) return false;
        for (Conn c : conns) {
            String e = c.eid;
            if (e == null || !peerCk.containsKey(e)) return false;
        }
        return true;
    }

    /** E2E_PURGE：清空本地语音缓冲和待发队列，并通知所有端点一齐清除本地消息，连接不断开。 */
    public synchronized boolean purgeAll() {
        synchronized (audioQ) { audioQ.clear(); }
        pendingOut.clear();
        firePurge();
        return sendToAll(F_PURGE, null);
    }

    /**
     * Must run before new connections announce, because announceEid and e2eWrap read myEid and
     * myCk. Any queued content sealed with the old key is discarded.
     */
    private void resetE2e() {
        SecureRandom rnd = new SecureRandom();
        byte[] eid = new byte[EID_LEN]; rnd.nextBytes(eid);
        byte[] k = new byte[CONTENT_KEY_LEN]; rnd.nextBytes(k);
        myEid = eid;
        myEidHex = Crypto.hex(eid);
        myContentKey = k;
        myCk = Crypto.Session.fromRaw(k);
        peerPubHex.clear();
        peerE2e.clear();
        peerCk.clear();
        peerCkSession.clear();
        eidSentTo.clear();
        connByEid.clear();
        pendingOut.clear();
        e2eMissWarned = false;
        for (Conn c : conns) c.eid = null;
    }

    /** F_EID 负载：[目标 eid][自身 eid][公钥 hex]；目标 eid 全零表示广播。 */
    private void announceEid() {
        byte[] pub = e2e.publicKeyHex().getBytes(UTF8);
        byte[] b = new byte[EID_LEN * 2 + pub.length];
        // Target bytes 0..7 stay zero from array creation; dispatch reads an all-zero target as a
        // broadcast.
        System.arraycopy(myEid, 0, b, EID_LEN, EID_LEN);
        System.arraycopy(pub, 0, b, EID_LEN * 2, pub.length);
        sendToAll(F_EID, b);
    }

    /**
     * Same layout as announceEid, but with the target eid filled in, so only that peer acts on it;
     * a relaying server forwards it by connByEid.
     */
    private void sendEidTo(String peerEid) {
        if (peerEid == null) return;
        byte[] pub = e2e.publicKeyHex().getBytes(UTF8);
        byte[] b = new byte[EID_LEN * 2 + pub.length];
        System.arraycopy(Crypto.unhex(peerEid), 0, b, 0, EID_LEN);
        System.arraycopy(myEid, 0, b, EID_LEN, EID_LEN);
        System.arraycopy(pub, 0, b, EID_LEN * 2, pub.length);
        sendToAll(F_EID, b);
    }

    /**
     * Seals our content key with the pairwise session for this peer and sends target + source +
     * sealed to every connection; the server forwards it only to the target, and a client only
     * installs one addressed to itself.
     */
    private void sendEkeyTo(String peerEid) {
        if (peerEid == null || myCk == null) return;
        String pubHex = peerPubHex.get(peerEid);
        if (pubHex == null || pubHex.length() == 0) return;
        try {
            Crypto.Session pair = peerE2e.get(peerEid);
            // Created on first use; onPeerEid removes it when the peer's key changes, so the next
            // call derives a new one.
            if (pair == null) {
                pair = e2e.finish(pubHex);
                peerE2e.put(peerEid, pair);
            }
            byte[] sealed = pair.seal(myContentKey);
            byte[] b = new byte[EID_LEN * 2 + sealed.length];
            System.arraycopy(Crypto.unhex(peerEid), 0, b, 0, EID_LEN);
            System.arraycopy(myEid, 0, b, EID_LEN, EID_LEN);
            System.arraycopy(sealed, 0, b, EID_LEN * 2, sealed.length);
            sendToAll(F_EKEY, b);
        } catch (Throwable ig) { /* 单个失败不影响整体 */ }
    }

    /**
     * Handles a new or repeated announcement: record the key, send our content key, reply once
     * with our own F_EID so the peer can return its key, then flush queued content if every peer
     * is now ready.
     */
    private void onPeerEid(String peerEid, String pubHex) {
        if (peerEid == null || peerEid.equals(myEidHex)) return;
        if (pubHex == null || pubHex.length() == 0) return;
        String old = peerPubHex.put(peerEid, pubHex);
        if (old != null && !old.equals(pubHex)) peerE2e.remove(peerEid);
        sendEkeyTo(peerEid);
        if (eidSentTo.add(peerEid)) sendEidTo(peerEid);
        flushPendingIfReady();
        fireE2eReady(isE2eReady());
    }

    /**
     * Needs the pairwise session created earlier by sendEkeyTo; an F_EKEY that arrives before that
     * is dropped without an answer.
     */
    private void installPeerCk(String peerEid, byte[] sealed) {
        if (peerEid == null || sealed == null) return;
        Crypto.Session pair = peerE2e.get(peerEid);
        if (pair == null) return;
        byte[] k = pair.open(sealed);
        // Only a 32-byte result counts as a key; a failed open or wrong length leaves any earlier
        // key in place.
        if (k == null || k.length != CONTENT_KEY_LEN) return;
        peerCk.put(peerEid, k);
        peerCkSession.put(peerEid, Crypto.Session.fromRaw(k));
        flushPendingIfReady();
        fireE2eReady(isE2eReady());
    }

    /**
     * Output is myEid (8 bytes) followed by the sealed data, so receivers can tell which content
     * key to use. Returns null on any failure.
     */
    private byte[] e2eWrap(byte[] plain) {
        Crypto.Session ck = myCk;
        if (ck == null) return null;
        try {
            byte[] sealed = ck.seal(plain);
            byte[] b = new byte[EID_LEN + sealed.length];
            System.arraycopy(myEid, 0, b, 0, EID_LEN);
            System.arraycopy(sealed, 0, b, EID_LEN, sealed.length);
            return b;
        } catch (Throwable e) { return null; }
    }

    private byte[] e2eUnwrap(byte[] payload) {
        // Anything under 36 bytes is rejected before lookup; content from an eid with no installed
        // key also yields null.
        if (payload == null || payload.length < 36) return null;
        String from = Crypto.hex(Arrays.copyOfRange(payload, 0, EID_LEN));
        Crypto.Session s = peerCkSession.get(from);
        if (s == null) return null;
        return s.open(Arrays.copyOfRange(payload, EID_LEN, payload.length));
    }

    /**
     * Runs from the UI thread and from read threads; poll removes each entry once, so an item is
     * never sent twice even when both flush at once.
     */
    private void flushPendingIfReady() {
        if (!isE2eReady()) return;
        Object[] o;
        while ((o = pendingOut.poll()) != null) {
            sendToAll((Integer) o[0], (byte[]) o[1]);
        }
    }

    /**
     * Content is already sealed before it gets here; this only decides when to send it. It returns
     * true even when the content was only queued.
     */
    private boolean queueOrSend(int type, byte[] payload) {
        if (isE2eReady()) return sendToAll(type, payload);
        if (pendingOut.size() >= PENDING_OUT_MAX) pendingOut.poll();
        pendingOut.add(new Object[] { type, payload });
        fireSystem("正在建立端到端加密，这条内容会在密钥就绪后立即发出");
        flushPendingIfReady(); // 密钥恰在入队前就绪、读线程已清过队列时，这里补发
        return true;
    }

    /**
     * Line breaks become spaces before trimming, so "a\nb\n" is sent as "a b" and a string of only
     * line breaks is rejected.
     */
    public boolean sendText(String text) {
        if (text == null) return false;
        text = text.replace("\r", " ").replace("\n", " ").trim();
        if (text.length() == 0) return false;
        byte[] payload = e2eWrap(text.getBytes(UTF8));
        if (payload == null) { fireSystem("端到端加密不可用，无法发送"); return false; }
        return queueOrSend(F_TEXT, payload);
    }

    /**
     * The size message uses whole megabytes, e.g. 30 MiB of data shows 30MB.
     */
    public boolean sendMedia(int type, byte[] data) {
        if (data == null || data.length == 0) return false;
        if (data.length > MAX_PAYLOAD) {
            fireSystem("内容太大（" + (data.length / 1024 / 1024) + "MB），上限 24MB");
            return false;
        }
        byte[] payload = e2eWrap(data);
        if (payload == null) { fireSystem("端到端加密不可用，无法发送"); return false; }
        return queueOrSend(type, payload);
    }

    /**
     * Returns true if at least one connection accepted the frame; with no connections it is false.
     */
    private boolean sendToAll(int type, byte[] payload) {
        boolean any = false;
        for (Conn c : conns) if (sendFrame(c, type, payload)) any = true;
        return any;
    }

    private void sendToAllExcept(Conn except, int type, byte[] payload) {
        for (Conn c : conns) if (c != except) sendFrame(c, type, payload);
    }

    public int getCallState() { return callState; }

    /**
     * The request goes to every connection, and call frames are not relayed, so it reaches only
     * directly connected endpoints (on a client, just the server). The first F_CALL_ACC to arrive
     * wins.
     */
    public synchronized boolean callRequest() {
        if (callState != CALL_IDLE || conns.isEmpty()) return false;
        if (!sendToAll(F_CALL_REQ, null)) return false;
        ringRejects = 0;
        callState = CALL_RING_OUT;
        fireCallState(CALL_RING_OUT);
        startRingTimeout();
        return true;
    }

    /**
     * Answers only the caller; ringFrom becomes the call peer, and beginAudio switches to
     * CALL_ACTIVE.
     */
    public synchronized boolean callAccept() {
        if (callState != CALL_RING_IN || ringFrom == null) return false;
        if (!sendFrame(ringFrom, F_CALL_ACC, null)) return false;
        callPeer = ringFrom;
        beginAudio();
        return true;
    }

    /**
     * While ringing in, only the caller is told. Otherwise the reject goes to all connections,
     * which makes callees stop ringing or, for the active peer, ends the call.
     */
    public synchronized boolean callReject() {
        if (callState == CALL_IDLE) return false;
        if (callState == CALL_RING_IN && ringFrom != null) {
            sendFrame(ringFrom, F_CALL_REJ, null);
            ringFrom = null;
            callState = CALL_IDLE;
            fireCallState(CALL_IDLE);
        } else {
            sendToAll(F_CALL_REJ, null);
            if (callState == CALL_ACTIVE) endAudio("通话已结束");
            else { callState = CALL_IDLE; fireCallState(CALL_IDLE); }
        }
        return true;
    }

    /**
     * In an active call only the peer is told; while ringing out, all connections get F_CALL_END.
     */
    public synchronized boolean callEnd() {
        if (callState == CALL_IDLE) return false;
        Conn peer = callPeer;
        if (peer != null && callState == CALL_ACTIVE) sendFrame(peer, F_CALL_END, null);
        else sendToAll(F_CALL_END, null);
        endAudio("通话已结束");
        return true;
    }

    /**
     * Records gen and a new ringSeq; after 30 s it acts only if both still match and we are still
     * ringing out, so a timer from an earlier call or session does nothing.
     */
    private void startRingTimeout() {
        final int myGen = gen;
        final int mySeq = ++ringSeq;
        Thread t = new Thread(new Runnable() { @Override public void run() {
            try { Thread.sleep(RING_TIMEOUT_MS); } catch (InterruptedException e) { return; }
            synchronized (ChatCore.this) {
                if (gen == myGen && ringSeq == mySeq && callState == CALL_RING_OUT) {
                    // Callees treat this F_CALL_REJ from their ringFrom as cancellation and stop
                    // ringing.
                    sendToAll(F_CALL_REJ, null);
                    callState = CALL_IDLE;
                    ringRejects = 0;
                    fireSystem("对方无应答");
                    fireCallState(CALL_IDLE);
                }
            }
        } }, "selrovia-ring");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The state becomes ACTIVE even without audio devices, so signalling stays consistent while
     * only a system message reports the missing device.
     */
    private void beginAudio() {
        callState = CALL_ACTIVE;
        fireCallState(CALL_ACTIVE);
        AudioIO io = audioIO;
        if (io == null) { fireSystem("本机没有可用的音频设备"); return; }
        startAudioPlayback(io);
        try { io.startMic(micCallback); }
        catch (Exception e) { fireSystem("麦克风打开失败：" + shortMsg(e)); }
    }

    /**
     * Resets every call field together and stops the mic and playback. A null notice (used on
     * disconnect) skips the system message but still fires the IDLE state.
     */
    private void endAudio(String notice) {
        callState = CALL_IDLE;
        callPeer = null;
        ringFrom = null;
        ringRejects = 0;
        stopAudioPlayback();
        AudioIO io = audioIO;
        if (io != null) { try { io.stopMic(); } catch (Throwable ig) { /* ignore */ } }
        if (notice != null) fireSystem(notice);
        fireCallState(CALL_IDLE);
    }

    /**
     * playRunning blocks a second playback thread from starting. If the speaker fails to open, the
     * flag is reset so a later call can try again.
     */
    private void startAudioPlayback(final AudioIO io) {
        if (playRunning) return;
        playRunning = true;
        synchronized (audioQ) { audioQ.clear(); }
        playThread = new Thread(new Runnable() { @Override public void run() {
            try { io.startPlay(); }
            catch (Exception e) { playRunning = false; fireSystem("扬声器打开失败：" + shortMsg(e)); return; }
            try {
                // Keeps draining after playRunning turns off, but stopAudioPlayback clears the
                // queue at the same moment, so the thread exits right after.
                while (playRunning || !audioQ.isEmpty()) {
                    byte[] chunk;
                    synchronized (audioQ) {
                        if (audioQ.isEmpty()) {
                            // The 200 ms wait lets the loop notice a stopped flag even when no
                            // notify arrives.
                            try { audioQ.wait(200); } catch (InterruptedException e) { break; }
                        }
                        chunk = audioQ.poll();
                    }
                    if (chunk != null) io.feedPlay(chunk, chunk.length);
                }
            } catch (Throwable ig) {
            } finally {
                try { io.stopPlay(); } catch (Throwable ig2) { /* ignore */ }
            }
        } }, "selrovia-call-play");
        playThread.setDaemon(true);
        playThread.start();
    }

    /**
     * notifyAll wakes the playback thread out of its wait so it sees the flag and finishes,
     * calling stopPlay.
     */
    private void stopAudioPlayback() {
        playRunning = false;
        synchronized (audioQ) { audioQ.clear(); audioQ.notifyAll(); }
    }

    private void enqueueAudio(byte[] pcm) {
        if (pcm == null || pcm.length == 0) return;
        synchronized (audioQ) {
            while (audioQ.size() >= AUDIO_Q_MAX) audioQ.poll();
            audioQ.add(pcm);
            audioQ.notifyAll();
        }
    }

    /**
     * Sends our HELLO before reading anything, so both sides can send theirs at once without
     * waiting on each other. Returns null after closing the socket on failure.
     */
    private Conn setup(Socket s) {
        try {
            s.setTcpNoDelay(true);
            s.setKeepAlive(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 16384));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 16384));
            Conn c = new Conn(++connSeq, s, in, out);
            // Without working crypto no session could be derived, so the socket is closed before
            // any HELLO goes out.
            if (!c.crypto.available()) {
                fireSystem("本机加密不可用，已拒绝连接");
                closeQuietly(s);
                return null;
            }
            byte[] hello = (APP + "/" + VER + "\n" + c.crypto.publicKeyHex()).getBytes(UTF8);
            synchronized (c.writeLock) {
                out.writeByte(F_HELLO);
                out.writeInt(hello.length);
                out.write(hello);
                out.flush();
            }
            return c;
        } catch (IOException e) {
            closeQuietly(s);
            return null;
        }
    }

    private void startReadThread(final Conn c, final int myGen) {
        Thread rt = new Thread(new Runnable() { @Override public void run() { runConn(c, myGen); } }, "selrovia-conn-" + c.id);
        rt.setDaemon(true);
        rt.start();
    }

    /**
     * Order matters: HELLO gives the transport session, authentication adds the connection to
     * conns, then announceEid starts the e2e exchange, and only then are normal frames dispatched.
     * Any exception ends the connection through the finally block.
     */
    private void runConn(Conn c, int myGen) {
        boolean registered = false;
        try {
            int first = c.in.read();
            if (first < 0) throw new IOException("对端关闭");
            if (first != F_HELLO) throw new IOException("协议错误：首帧不是 HELLO");
            int hlen = c.in.readInt();
            // Caps the unencrypted HELLO at 4096 bytes, so a bad length cannot force a huge
            // allocation.
            if (hlen <= 0 || hlen > 4096) throw new IOException("HELLO 长度非法");
            byte[] hb = new byte[hlen];
            c.in.readFully(hb);
            String helloText = new String(hb, UTF8);
            int nl = helloText.indexOf('\n');
            // "SELROVIA/3.0.0\n<hex>" gives the name SELROVIA/3.0.0 and the hex key; without a
            // newline the key is empty and the handshake fails.
            String remoteName = nl > 0 ? helloText.substring(0, nl) : helloText;
            String pubHex = nl > 0 ? helloText.substring(nl + 1).trim() : "";
            if (pubHex.length() == 0) throw new IOException("对端未提供加密公钥");
            c.session = c.crypto.finish(pubHex);
            if (gen != myGen) return;
            // The server expects F_AUTH and replies; the client sends F_AUTH and waits for the
            // reply.
            if (serverMode) {
                if (!serverAuth(c)) return;
            } else {
                if (!clientAuth(c)) return;
            }
            registered = true;
            if (gen != myGen) return;
            fireSystem("连接已建立 · " + remoteName + " · 全程加密");
            fireConnected(serverMode);
            if (serverMode) {
                fireNotice("有人加入聊天");
                // The joiner itself is skipped; existing clients are told someone arrived.
                sendToAllExcept(c, F_NOTICE, new byte[] { (byte) NOTICE_PEER_JOIN });
            }
            // Broadcast to every connection, so existing peers learn of us and, through relaying,
            // the newcomer exchanges keys with all.
            announceEid();
            while (true) {
                if (gen != myGen) return;
                Object[] f = readFrame(c);
                if (f == null) return;
                dispatch(c, (int) f[0], (byte[]) f[1]);
            }
        } catch (IOException e) {
        } catch (Throwable e) {
            fireSystem("接收出错：" + shortMsg(e));
        } finally {
            // Only the current generation runs full cleanup and leave notices; stale connections
            // are just dropped and closed.
            if (gen == myGen) removeConn(c, registered);
            else { conns.remove(c); c.close(); } // 握手中被 shutdown 换代的连接不在旧列表里，shutdown 关不到它
        }
    }

    /**
     * Reads [len:4][sealed blob] and splits the opened plaintext into its type byte and the rest.
     * A blob that fails to open yields type -1, which dispatch ignores and the auth steps reject.
     */
    private Object[] readFrame(Conn c) throws IOException {
        int len = c.in.readInt();
        // Lengths below 20 or above MAX_PAYLOAD + 128 end the connection before any buffer is
        // allocated.
        if (len < 20 || len > MAX_PAYLOAD + 128) {
            throw new IOException("非法帧长度 " + len);
        }
        byte[] blob = new byte[len];
        c.in.readFully(blob);
        byte[] plain = c.session.open(blob);
        if (plain == null || plain.length < 1) return new Object[] { -1, null };
        int type = plain[0] & 0xFF;
        byte[] payload = plain.length > 1 ? Arrays.copyOfRange(plain, 1, plain.length) : null;
        return new Object[] { type, payload };
    }

    /**
     * Reads exactly one frame, which must be F_AUTH. The room-size check comes before the password
     * check, so a full room is refused even with a correct password.
     */
    private boolean serverAuth(Conn c) throws IOException {
        Object[] f = readFrame(c);
        if (f == null || (int) f[0] != F_AUTH) {
            throw new IOException("协议错误：没有收到认证帧");
        }
        String pw = (f[1] == null) ? "" : new String((byte[]) f[1], UTF8);
        String deny = null;
        synchronized (authLock) {
            // conns holds only authenticated clients, so with the default room of 3, a third
            // client is refused while two are connected.
            if (conns.size() >= getMaxClients()) {
                deny = "房间已满（上限 " + getMaxClients() + " 台客户机）";
            } else if (!passwordRequired) {
                deny = null;
            } else if (password == null || password.length() == 0) {
                deny = "密码已作废，请让服务端重新生成";
            } else if (System.currentTimeMillis() > passwordDeadline) {
                password = null;
                passwordDeadline = 0;
                deny = "密码已过期作废，请让服务端重新生成";
            } else if (!password.equals(pw)) {
                deny = "密码错误";
            } else {
                // 密码单次有效，认证通过即作废
                password = null;
                passwordDeadline = 0;
            }
        }
        if (deny != null) {
            sendFrame(c, F_AUTH_FAIL, deny.getBytes(UTF8));
            fireSystem("拒绝了 " + peerOf(c.s) + "：" + deny);
            return false;
        }
        // The connection joins conns only after F_AUTH_OK has been sent, so broadcasts cannot
        // reach it before then.
        sendFrame(c, F_AUTH_OK, null);
        conns.add(c);
        fireSystem("有人加入 " + peerOf(c.s) + "（在线 " + conns.size() + " / 上限 " + getMaxClients() + "）");
        return true;
    }

    /**
     * Sends the password set locally, or empty text if there is none; any reply other than
     * F_AUTH_OK is a refusal, with its payload as the reason.
     */
    private boolean clientAuth(Conn c) throws IOException {
        String pw = password;
        if (!sendFrame(c, F_AUTH, (pw == null ? "" : pw).getBytes(UTF8))) throw new IOException("发送认证帧失败");
        Object[] f = readFrame(c);
        if (f == null) throw new IOException("服务端没有回应认证");
        if ((int) f[0] == F_AUTH_OK) { conns.add(c); return true; }
        String reason = (f[1] == null) ? "被服务端拒绝" : new String((byte[]) f[1], UTF8);
        fireSystem("连接被拒绝：" + reason);
        fireDisconnected("连接被拒绝：" + reason);
        return false;
    }

    /**
     * Acts on one decrypted frame. On the server, content, purge, F_EID and F_EKEY frames are also
     * forwarded so clients, which see only the server, reach each other; call frames are never
     * forwarded.
     */
    private void dispatch(Conn c, int type, byte[] payload) {
        switch (type) {
            case F_PURGE:
                synchronized (audioQ) { audioQ.clear(); }
                pendingOut.clear();
                firePurge();
                if (serverMode) sendToAllExcept(c, F_PURGE, null);
                break;
            case F_TEXT: {
                byte[] plain = e2eUnwrap(payload);
                if (plain == null) { e2eMissed(); break; }
                fireText(false, new String(plain, UTF8));
                // Forwards the payload still sealed; the server only needs the sender's content
                // key to read it, not to relay it.
                if (serverMode) sendToAllExcept(c, F_TEXT, payload);
                break;
            }
            case F_IMAGE:
            case F_VIDEO:
            case F_VOICE: {
                byte[] plain = e2eUnwrap(payload);
                if (plain == null) { e2eMissed(); break; }
                fireMedia(false, type, plain);
                if (serverMode) sendToAllExcept(c, type, payload);
                break;
            }
            case F_NOTICE:
                if (payload != null && payload.length >= 1) {
                    int k = payload[0] & 0xFF;
                    if (k == NOTICE_PEER_LEFT) fireNotice("有人退出聊天");
                    else if (k == NOTICE_PEER_JOIN) fireNotice("有人加入聊天");
                }
                break;
            case F_EID:
                // At least 32 bytes: 8 for the target, 8 for the source, and 16 or more bytes of
                // key text.
                if (payload != null && payload.length >= 32) {
                    String targetEid = Crypto.hex(Arrays.copyOfRange(payload, 0, EID_LEN));
                    String sourceEid = Crypto.hex(Arrays.copyOfRange(payload, EID_LEN, EID_LEN * 2));
                    String pubStr = new String(payload, EID_LEN * 2, payload.length - EID_LEN * 2, UTF8);
                    if (sourceEid.equals(myEidHex)) break;
                    // Records which connection the source eid came through, so directed frames can
                    // later be routed to it.
                    if (!sourceEid.equals(c.eid)) { c.eid = sourceEid; connByEid.put(sourceEid, c); }
                    boolean broadcast = isAllZero(payload, 0, EID_LEN);
                    // 服务端中继：广播转发给其他人，定向只转给目标
                    if (serverMode) {
                        // A directed F_EID goes only to the connection that announced the target,
                        // and never back to the sender.
                        if (broadcast) sendToAllExcept(c, F_EID, payload);
                        else { Conn t = connByEid.get(targetEid); if (t != null && t != c) sendFrame(t, F_EID, payload); }
                    }
                    if (broadcast || targetEid.equals(myEidHex)) onPeerEid(sourceEid, pubStr);
                }
                break;
            case F_EKEY:
                if (payload != null && payload.length >= 44) {
                    String targetEid = Crypto.hex(Arrays.copyOfRange(payload, 0, EID_LEN));
                    String sourceEid = Crypto.hex(Arrays.copyOfRange(payload, EID_LEN, EID_LEN * 2));
                    if (serverMode) {
                        Conn t = connByEid.get(targetEid);
                        // Key packages are always directed; the server only forwards them, and
                        // installs one only when it is the target.
                        if (t != null && t != c) sendFrame(t, F_EKEY, payload);
                    }
                    if (targetEid.equals(myEidHex)) installPeerCk(sourceEid, Arrays.copyOfRange(payload, EID_LEN * 2, payload.length));
                }
                break;
            case F_CALL_REQ:
                synchronized (this) { // 和 callRequest 同一把锁：双方同时呼叫时状态不会错乱
                    if (callState == CALL_IDLE) {
                        ringFrom = c;
                        callState = CALL_RING_IN;
                        fireCallState(CALL_RING_IN);
                    } else {
                        sendFrame(c, F_CALL_REJ, null);
                    }
                }
                break;
            case F_CALL_ACC:
                // Only the first acceptance while ringing out starts the call; later acceptors get
                // F_CALL_END so they leave the call state.
                if (callState == CALL_RING_OUT && callPeer == null) {
                    callPeer = c;
                    beginAudio();
                } else {
                    sendFrame(c, F_CALL_END, null);
                }
                break;
            case F_CALL_REJ:
                // A reject from our caller means the call was cancelled or timed out.
                if (callState == CALL_RING_IN && ringFrom == c) {
                    // 主叫取消或无应答：被叫停止响铃
                    ringFrom = null;
                    callState = CALL_IDLE;
                    fireCallState(CALL_IDLE);
                } else if (callState == CALL_RING_OUT) {
                    ringRejects++;
                    // Needs a reject from every connection: with three clients ringing, the third
                    // F_CALL_REJ returns us to IDLE.
                    if (ringRejects >= conns.size()) {
                        callState = CALL_IDLE;
                        ringRejects = 0;
                        fireSystem("对方未接听");
                        fireCallState(CALL_IDLE);
                    }
                }
                break;
            case F_CALL_END:
                // A null callPeer covers a cancel while still ringing; in an active call only the
                // peer can end it.
                if (callState != CALL_IDLE && (callPeer == null || callPeer == c)) {
                    endAudio("通话已结束");
                }
                break;
            case F_CALL_AUDIO:
                // Audio from anyone but the call peer, or outside an active call, is dropped
                // before decrypting.
                if (callState != CALL_ACTIVE || callPeer != c) break;
                byte[] plain = e2eUnwrap(payload);
                if (plain != null) enqueueAudio(plain);
                break;
            default:
                break;
        }
    }

    /**
     * Seals [type][payload] with the connection's transport session and writes [len:4][blob]. It
     * returns false on a missing session, a sealing error or an I/O error, and never throws.
     */
    private boolean sendFrame(Conn c, int type, byte[] payload) {
        Crypto.Session s = c.session;
        if (s == null) return false;
        byte[] plain = new byte[1 + (payload == null ? 0 : payload.length)];
        plain[0] = (byte) type;
        if (payload != null) System.arraycopy(payload, 0, plain, 1, payload.length);
        byte[] blob;
        try { blob = s.seal(plain); } catch (Throwable e) { return false; }
        try {
            synchronized (c.writeLock) {
                c.out.writeInt(blob.length);
                c.out.write(blob);
                c.out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void removeConn(Conn c, boolean wasRegistered) {
        // A connection that never reached conns has no shared state to clean up, so it is just
        // closed; this also keeps a second removal from repeating notices.
        if (!conns.remove(c)) { c.close(); return; }
        String eid = c.eid;
        if (eid != null) {
            connByEid.remove(eid);
            peerPubHex.remove(eid);
            peerE2e.remove(eid);
            peerCk.remove(eid);
            peerCkSession.remove(eid);
            eidSentTo.remove(eid);
        }
        // Losing the call peer ends the call quietly, without the "call ended" message.
        if (callPeer == c) endAudio(null);
        if (ringFrom == c && callState == CALL_RING_IN) {
            ringFrom = null;
            callState = CALL_IDLE;
            fireCallState(CALL_IDLE);
        }
        c.close();
        // Only connections that completed authentication produce leave notices for the user and
        // the remaining peers.
        if (wasRegistered) {
            fireNotice("有人退出聊天");
            sendToAll(F_NOTICE, new byte[] { (byte) NOTICE_PEER_LEFT });
        }
        if (conns.isEmpty()) {
            fireDisconnected(serverMode ? "对方已断开，继续等待…" : "连接已断开");
        }
    }

    /**
     * Accepts Socket or ServerSocket; null or any other type is ignored, and errors on close are
     * swallowed.
     */
    private static void closeQuietly(Object o) {
        try {
            if (o instanceof Socket) ((Socket) o).close();
            else if (o instanceof ServerSocket) ((ServerSocket) o).close();
        } catch (Exception ig) { /* ignore */ }
    }

    private static String peerOf(Socket s) {
        try { return s.getInetAddress().getHostAddress(); } catch (Exception e) { return "未知地址"; }
    }

    private static String shortMsg(Throwable e) {
        String m = e.getMessage();
        return (m == null || m.length() == 0) ? e.getClass().getSimpleName() : m;
    }

    /**
     * Maps DNS, timeout and refused-connection failures to guidance; anything else falls back to
     * shortMsg.
     */
    private static String friendlyError(Throwable e, String host, int port) {
        boolean dns = e instanceof UnresolvedAddressException || e instanceof UnknownHostException
                || (e.getMessage() != null && e.getMessage().contains("Unresolved"));
        if (dns) {
            return "地址解析不了（" + host + "）。如果是隧道地址："
                    + "地址框只填域名，端口填到旁边的端口框里，不要写成「域名:端口」一整串。";
        }
        if (e instanceof SocketTimeoutException) {
            return "连接超时（" + host + ":" + port + "）—— 对方可能没开机、或隧道没通。";
        }
        if (e instanceof ConnectException) {
            return "对方拒绝连接（" + host + ":" + port + "）—— 服务端没启动？或者隧道没通？";
        }
        return shortMsg(e);
    }

    /**
     * Used on the target eid of F_EID to tell a broadcast from a directed announcement.
     */
    private static boolean isAllZero(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) if (b[i] != 0) return false;
        return true;
    }

    private void e2eMissed() {
        if (e2eMissWarned) return;
        e2eMissWarned = true;
        fireSystem("收到一条端到端密钥尚未就绪的内容，已丢弃");
    }

    public static List<String> localIPv4() {
        List<String> out = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && a.isSiteLocalAddress()) {
                        String ip = a.getHostAddress();
                        if (ip != null && !out.contains(ip)) out.add(ip);
                    }
                }
            }
        } catch (Exception ig) { /* ignore */ }
        Collections.sort(out);
        return out;
    }

    /**
     * Each helper shields the caller from listener exceptions, so a failing UI callback cannot
     * kill a read, accept or timer thread.
     */
    private void fireSystem(String s)            { try { ui.onSystem(s); }         catch (Throwable ig) { /* ignore */ } }
    private void fireText(boolean m, String x)   { try { ui.onText(m, x); }        catch (Throwable ig) { /* ignore */ } }
    private void fireMedia(boolean m, int t, byte[] d) { try { ui.onMedia(m, t, d); } catch (Throwable ig) { /* ignore */ } }
    private void fireNotice(String s)            { try { ui.onNotice(s); }         catch (Throwable ig) { /* ignore */ } }
    private void fireConnected(boolean s)        { try { ui.onConnected(s); }      catch (Throwable ig) { /* ignore */ } }
    private void fireDisconnected(String s)      { try { ui.onDisconnected(s); }   catch (Throwable ig) { /* ignore */ } }
    private void fireCallState(int s)            { try { ui.onCallState(s); }      catch (Throwable ig) { /* ignore */ } }
    private void fireE2eReady(boolean r)         { try { ui.onE2eReady(r); }       catch (Throwable ig) { /* ignore */ } }
    private void firePurge()                     { try { ui.onPurge(); }           catch (Throwable ig) { /* ignore */ } }
}
