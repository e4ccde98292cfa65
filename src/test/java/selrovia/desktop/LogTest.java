/*
 * Checks the --log option. The Windows drive probe, installed on this Linux host, must refuse a
 * local path. When the app is launched through this class's main, which installs an allow-all
 * probe before delegating to DesktopApp, it must log received text without its content. The second
 * test starts the app as a server, connects a bare ChatCore client, sends a secret line and polls
 * the log file until the receive record appears.
 */
package selrovia.desktop;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import selrovia.core.ChatCore;
import selrovia.core.StoragePolicy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** --log：只有探针放行的盘才落盘，日志里只有标签、长度和哈希。 */
class LogTest {

    /** 放行一切的测试探针，然后照常启动程序（没有 Windows API 替身，所以 WinDriveProbe 不会顶替它）。 */
    public static void main(String[] args) {
        // Installed before DesktopApp.main runs, so the app's first write already finds a probe.
        StoragePolicy.setProbe(dir -> new StoragePolicy.Verdict(true, "测试盘", String.valueOf(dir)));
        DesktopApp.main(args);
    }

    @Test
    void theWindowsProbeRefusesThisHost() throws Exception {
        WinDriveProbe.install();
        // If installing failed, the assertion message shows the probe's own reason for being
        // unavailable.
        assertTrue(StoragePolicy.hasProbe(), WinDriveProbe.unavailableReason());
        Exception e = assertThrows(Exception.class, () -> StoragePolicy.requireAllowed(new File("/tmp/selrovia.log")));
        // The refusal must name a drive that is not local to this machine.
        assertTrue(e.getMessage().contains("非本机盘符"), e.getMessage());
    }

    @Test
    void allowedLogHoldsLengthsAndHashesButNoMessageText() throws Exception {
        File log = File.createTempFile("selrovia", ".log");
        // Only the unused name is kept; with the file deleted, its appearance below shows the app
        // has written to it.
        assertTrue(log.delete());
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
        Map<String, String> env = new HashMap<>();
        // Drops LD_LIBRARY_PATH from the child's environment, so the child starts without the
        // library path this JVM was given.
        env.put("LD_LIBRARY_PATH", null);
        // Starts this class's main in server mode on the free port, so the allow-all probe is
        // installed.
        App app = App.start(env, "selrovia.desktop.LogTest", "--server", String.valueOf(port), "--log", log.getPath());
        // A listener that ignores every callback; the test only needs the core to connect and
        // send.
        ChatCore client = new ChatCore(new ChatCore.Listener() {
            public void onSystem(String t) { }
            public void onText(boolean m, String t) { }
            public void onMedia(boolean m, int t, byte[] d) { }
            public void onNotice(String n) { }
            public void onConnected(boolean s) { }
            public void onDisconnected(String r) { }
            public void onCallState(int s) { }
            public void onE2eReady(boolean r) { }
            public void onPurge() { }
        });
        try {
            client.connect("127.0.0.1", port);
            long end = System.currentTimeMillis() + 10_000;
            while (!client.isE2eReady() && System.currentTimeMillis() < end) Thread.sleep(50);
            assertTrue(client.sendText("绝密内容 top-secret"));
            end = System.currentTimeMillis() + 10_000;
            String text = "";
            while (!text.contains("RECV-TEXT") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                // Rereads the whole file every 100 ms until a RECV-TEXT record appears.
                if (log.exists()) text = Files.readString(log.toPath());
            }
            // The record must carry the text's length: 4 Chinese characters, a space and 10 ASCII
            // characters give 15 UTF-16 units, written between a tab and a space.
            assertTrue(text.contains("RECV-TEXT\t" + "绝密内容 top-secret".length() + " "), text);
            // Neither the ASCII part nor the Chinese part of the message may appear anywhere in
            // the log.
            assertFalse(text.contains("top-secret") || text.contains("绝密"), text);
        } finally {
            // Cleanup runs even when an assertion fails: client first, then the app, then the log
            // file.
            client.shutdown();
            app.stop();
            log.delete();
        }
    }
}
