/*
 * Checks that a refused connection is reported readably on the status row. The test frees an
 * ephemeral port and passes this class with "--client" to that address to App.start, expecting
 * exit code 0 within 20 s. Here main starts the desktop app and looks for the expected label every
 * 100 ms, up to 150 times.
 */
package selrovia.desktop;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** 连不上时，状态行显示“未连接：”和原因的开头；长原因也留在按钮那一行里看得见。 */
class StatusRowTest {

    /** 照常启动程序，等状态行出现连接失败的原因：开头到端口都看得见就以 0 退出，否则 1，等不到 2。 */
    public static void main(String[] args) throws Exception {
        DesktopApp.main(args);
        // args[1] is the address that follows "--client".
        String head = "未连接：连接失败：对方拒绝连接（" + args[1] + "）";
        for (int i = 0; i < 150; i++) {
            Thread.sleep(100);
            // A one-element array lets the lambda set the result; 2 stays when no laid-out
            // matching label exists.
            int[] seen = { 2 };
            SwingUtilities.invokeAndWait(() -> {
                for (Frame f : Frame.getFrames()) {
                    JLabel l = find(f, head);
                    if (l == null || !l.isValid()) continue;
                    java.awt.Rectangle r = l.getVisibleRect();
                    // The visible width must cover the pixel width of the head text, and the
                    // visible height the label's preferred height.
                    boolean shown = r.width >= l.getFontMetrics(l.getFont()).stringWidth(head) && r.height >= l.getPreferredSize().height;
                    seen[0] = shown ? 0 : 1;
                }
            });
            // If several frames hold a match, the last one checked decides the exit code.
            if (seen[0] != 2) System.exit(seen[0]);
        }
        System.exit(2);
    }

    private static JLabel find(Component c, String head) {
        // Depth-first search that returns the first label whose text starts with head.
        if (c instanceof JLabel l && l.getText() != null && l.getText().startsWith(head)) return l;
        if (c instanceof Container p) for (Component k : p.getComponents()) { JLabel l = find(k, head); if (l != null) return l; }
        return null;
    }

    @Test
    void refusedJoinShowsTheReasonOnTheStatusRow() throws Exception {
        int port;
        // Closing the socket frees the port, so the client's connection is refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
        App app = App.start(new HashMap<>(), "selrovia.desktop.StatusRowTest", "--client", "127.0.0.1:" + port);
        assertEquals(0, app.exitCodeWithin(20_000));
    }
}
