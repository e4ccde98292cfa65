package selrovia.desktop;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 屏幕、切换、剪贴板和输入法防护（经 stubs/win32 的 Windows API 替身，在 Xvfb 上）。 */
class GuardTest {
    private static final String MAIN = "selrovia.desktop.DesktopApp";

    private static Map<String, String> env(String xmodifiers) {
        Map<String, String> e = new HashMap<>();
        // A null value makes App.start remove XMODIFIERS from the child's environment, so no input
        // method is named.
        e.put("XMODIFIERS", xmodifiers);
        return e;
    }

    @Test
    void ownWindowsAreMarkedExcludedFromCapture() throws Exception {
        // The window lives in the test JVM itself, so WinGuard acts on this process's own windows.
        JFrame f = new JFrame("图片");
        f.setSize(200, 100);
        f.setVisible(true);
        try {
            // Gives the window time to appear before it is protected and searched for.
            Thread.sleep(500);
            assertTrue(WinGuard.isReady(), WinGuard.error());
            // The frame above must be among the protected windows, and every protected window must
            // read back as verified.
            assertTrue(WinGuard.protectAllProcessWindows() >= 1);
            assertEquals(WinGuard.protectedWindowCount(), WinGuard.verifiedWindowCount());
            String wid = App.run("xdotool", "search", "--pid", String.valueOf(ProcessHandle.current().pid()), "--name", "^图片$");
            // Checks that the affinity reached the window as an X property with the value 17.
            assertTrue(App.run("xprop", "-id", wid.split("\\s+")[0], "_WIN32_DISPLAY_AFFINITY").endsWith("= 17"));
        } finally {
            f.dispose();
        }
    }

    @Test
    void thirdInputMethodExitsMicrosoftOrIbusRunsOn() throws Exception {
        App ok = App.start(env("@im=ibus"), MAIN);
        // exitCodeWithin returns -1 while the process is still running, so ibus must leave it
        // alive after 4 seconds.
        assertEquals(-1, ok.exitCodeWithin(4000), "ibus 不该触发");
        ok.stop();
        App bad = App.start(env("@im=SogouPinyin"), MAIN);
        // 71 is the exit code every guard-triggered exit in these tests expects.
        assertEquals(71, bad.exitCodeWithin(8000));
    }

    @Test
    void moreThanTwoSwitchesAwayIn10sExits() throws Exception {
        // xmessage provides a foreign window at the top left to move focus to.
        Process other = new ProcessBuilder("xmessage", "-geometry", "+0+0", "other").start();
        try {
            App app = App.start(env(null), MAIN);
            Thread.sleep(1500);
            String otherWin = App.run("xdotool", "search", "--pid", String.valueOf(other.pid()));
            switchAwayAndBack(app, otherWin.split("\\s+")[0]);
            // One trip away and back is tolerated; the two more below make three within about 10
            // seconds and must trigger the exit.
            assertEquals(-1, app.exitCodeWithin(2000), "一次切走再切回不该触发");
            switchAwayAndBack(app, otherWin.split("\\s+")[0]);
            switchAwayAndBack(app, otherWin.split("\\s+")[0]);
            assertEquals(71, app.exitCodeWithin(5000));
        } finally {
            other.destroy();
        }
    }

    private static void switchAwayAndBack(App app, String otherWin) throws Exception {
        App.run("xdotool", "windowfocus", otherWin);
        Thread.sleep(1000);
        // Focus is moved back only while the app still runs, since a guard may already have ended
        // it.
        if (app.process.isAlive()) App.run("xdotool", "windowfocus", app.window);
        Thread.sleep(1000);
    }

    @Test
    void newClipboardImageWhileInFrontExitsButCopyingThePasswordDoesNot() throws Exception {
        // The password is passed on the command line so the copy button has something to copy.
        App app = App.start(env(null), MAIN, "--password", "copy-me");
        Thread.sleep(1500);
        App.run("xdotool", "windowfocus", app.window);
        // A copy made by the app itself must not count as a clipboard violation, and the clipboard
        // must then hold exactly the password.
        clickCopy(app);
        assertEquals(-1, app.exitCodeWithin(2000), "复制密码不该触发");
        assertEquals("copy-me", App.run("xclip", "-o", "-selection", "clipboard"));
        // 先让别的程序放上文字：本程序要等 AWT 处理完失去剪贴板，才不再拿自己复制的内容作答。
        new ProcessBuilder("sh", "-c", "echo plain | xclip -selection clipboard").start().waitFor();
        assertEquals(-1, app.exitCodeWithin(2000), "别的程序复制文字不该触发");
        java.io.File png = java.io.File.createTempFile("clip", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // A real 8x8 PNG offered as image/png must make the app exit with 71 while it is in front.
        new ProcessBuilder("xclip", "-selection", "clipboard", "-t", "image/png", "-i", png.getPath()).start().waitFor();
        assertEquals(71, app.exitCodeWithin(5000));
    }

    /** 点「复制」：它在密码框右边第二个按钮，按窗口内的相对位置点。 */
    private static void clickCopy(App app) throws Exception {
        // The point 449,53 is relative to the window's top left and has to match where the copy
        // button sits in the layout.
        App.run("xdotool", "mousemove", "--window", app.window, "449", "53", "click", "1");
        Thread.sleep(500);
    }
}
