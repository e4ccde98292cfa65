/*
 * Wraps one ChatCore for tests and records each listener callback as a prefixed string such as
 * "text:..." or "call:2", and keeps media payloads in a separate list. Both lists are thread-safe.
 * host and join set up the core, and await and awaitE2e poll the recorded state, so tests can wait
 * for events raised on the core's network threads.
 */
package selrovia.core;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.fail;

/** 测试用的房间成员：一个 ChatCore 加上记录所有回调的 Listener。 */
final class Member implements ChatCore.Listener {
    /**
     * CopyOnWriteArrayList lets await iterate while callbacks append from other threads without
     * ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<byte[]> media = new CopyOnWriteArrayList<>();
    /**
     * Passes this as the listener; events and media are declared above, so they are initialised
     * before the core exists and can call back.
     */
    final ChatCore core = new ChatCore(this);

    static int freePort() throws Exception {
        // Binding port 0 lets the OS choose a free port, which is read and released when the
        // socket closes.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static Member host(int port, int room, String password) throws Exception {
        Member m = new Member();
        m.core.setRoomSize(room);
        // Room size and password are set before startServer, so they apply from the first
        // connection on.
        m.core.setPassword(password);
        m.core.startServer(port);
        // Returns only once the core reports it has started, so joins made right afterwards find a
        // listening socket.
        m.await("sys:服务端已启动");
        return m;
    }

    static Member join(int port, String password) throws Exception {
        Member m = new Member();
        m.core.setPassword(password);
        // join does not wait; callers await the connected or disconnected event themselves.
        m.core.connect("127.0.0.1", port);
        return m;
    }

    /** 等到有一条事件以 prefix 开头，返回它。 */
    String await(String prefix) throws InterruptedException {
        return await(e -> e.startsWith(prefix), prefix);
    }

    /**
     * Scans the whole history on every poll, so an event recorded before the call still matches;
     * after 10 seconds it fails the test and lists every event received.
     */
    String await(Predicate<String> p, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (String e : events) if (p.test(e)) return e;
            Thread.sleep(20);
        }
        fail("等不到 " + what + "，收到的是 " + events);
        return null;
    }

    /** 等到端到端加密就绪（对所有已连接成员）。 */
    void awaitE2e() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!core.isE2eReady() && System.currentTimeMillis() < end) Thread.sleep(20);
        if (!core.isE2eReady()) fail("端到端加密没有就绪：" + events);
    }

    @Override public void onSystem(String text) { events.add("sys:" + text); }
    @Override public void onText(boolean mine, String text) { events.add("text:" + text); }
    @Override public void onMedia(boolean mine, int type, byte[] data) { media.add(data); events.add("media:" + type); }
    @Override public void onNotice(String notice) { events.add("notice:" + notice); }
    @Override public void onConnected(boolean serverMode) { events.add("connected:" + serverMode); }
    @Override public void onDisconnected(String reason) { events.add("disconnected:" + reason); }
    @Override public void onCallState(int state) { events.add("call:" + state); }
    @Override public void onE2eReady(boolean ready) { events.add("e2e:" + ready); }
    @Override public void onPurge() { events.add("purge"); }
}
