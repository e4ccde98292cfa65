/*
 * Launches the program as a separate JVM on the current X display with a chosen main class, then
 * finds its main window with xdotool so tests can focus it, click it and watch its exit code.
 * start blocks until a window titled exactly SELROVIA belongs to the new process, and stop ends
 * the process normally before forcing it.
 */
package selrovia.desktop;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/** 测试用：在当前 X 显示上另起一个程序进程（和用户一样从 main 启动），再用 X 工具和它打交道。 */
final class App {
    final Process process;
    final String window;

    private App(Process process, String window) { this.process = process; this.window = window; }

    /** 起 DesktopApp（或另一个 main 类）并等主窗口出现；env 里值为 null 的变量会被去掉。 */
    static App start(Map<String, String> env, String mainClass, String... args) throws Exception {
        // Uses the java binary of the running JVM and the build's target directories, so the child
        // runs the same build with the test classes on its classpath.
        List<String> cmd = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--enable-native-access=ALL-UNNAMED",
                "-cp", "target/classes" + File.pathSeparator + "target/test-classes", mainClass));
        cmd.addAll(Arrays.asList(args));
        // Child output is discarded, so it can never fill a pipe and block the child.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // A null value removes the variable, as LogTest does with LD_LIBRARY_PATH.
        env.forEach((k, v) -> { if (v == null) pb.environment().remove(k); else pb.environment().put(k, v); });
        Process p = pb.start();
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end && p.isAlive()) {
            // Matches on the child's pid and an anchored title; an empty result means no such
            // window exists yet.
            String w = run("xdotool", "search", "--pid", String.valueOf(p.pid()), "--name", "^SELROVIA$");
            // If several windows match, the first id is used.
            if (!w.isEmpty()) return new App(p, w.split("\\s+")[0]);
            Thread.sleep(200);
        }
        // Reached after 20 seconds or once the child has exited; the child is killed and the test
        // fails.
        p.destroyForcibly();
        fail("程序窗口没有出现");
        return null;
    }

    /** 在 ms 毫秒内退出就返回退出码，否则 -1。 */
    int exitCodeWithin(long ms) throws InterruptedException {
        return process.waitFor(ms, TimeUnit.MILLISECONDS) ? process.exitValue() : -1;
    }

    void stop() throws InterruptedException {
        process.destroy();
        // Requests normal termination first and forces it after 5 seconds.
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
    }

    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a chatty command cannot block on a full pipe; the
        // trimmed text is returned and the exit code is ignored.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }
}
