/*
 * Keeps this process's own windows out of screen capture and reports on foreground,
 * minimized-window and clipboard state, using user32 calls bound once at class load. Three
 * operations share one EnumWindows upcall: a synchronized public method sets enumJob and the
 * matching result fields, then invokes EnumWindows. enumProc, called back for every top-level
 * window, skips windows of other processes and updates those fields. Because the job selector and
 * the results are plain statics, each enumeration must run inside one of the synchronized methods.
 * Every call checks READY and swallows failures, returning a fixed default.
 */
package selrovia.desktop;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;

/**
 * Windows 屏幕防泄露最小内核（Win32 经 FFM downcall）：
 * <ul>
 *   <li>{@link #protectAllProcessWindows()} / {@link #hideFromCapture(String)}：把窗口内容排除出屏幕捕获。
 *       底层 SetWindowDisplayAffinity(WDA_EXCLUDEFROMCAPTURE)。</li>
 *   <li>剪贴板：靠轮询 {@link #clipboardSequence()}（GetClipboardSequenceNumber）。</li>
 * </ul>
 *
 * 所有 downcall 失败都被吞掉并返回默认值。
 */
public final class WinGuard {

    public static final int WDA_NONE = 0x00000000;
    public static final int WDA_MONITOR = 0x00000001;
    /**
     * The protect pass compares the read-back affinity with exactly this value to count a window
     * as verified.
     */
    public static final int WDA_EXCLUDEFROMCAPTURE = 0x00000011;

    private static MethodHandle findWindowW;
    private static MethodHandle setWindowDisplayAffinity;
    private static MethodHandle getWindowDisplayAffinity;
    private static MethodHandle getClipboardSequenceNumber;
    private static MethodHandle getForegroundWindow;
    private static MethodHandle enumWindows;
    private static MethodHandle getWindowThreadProcessId;
    private static MethodHandle isIconic;
    // EnumWindows 回调桩：(HWND, LPARAM) -> BOOL(1=继续)
    private static MemorySegment enumStub;
    /**
     * READY becomes true only when every symbol resolved and the upcall stub was created, leaving
     * ERR empty; otherwise ERR holds the failure text.
     */
    private static final boolean READY;
    private static final String ERR;
    /**
     * Reset at the start of each protect pass and incremented only by enumProc during that pass;
     * the count getters read them without locking.
     */
    private static int lastProtectedCount, lastVerifiedCount; // 最近一轮 protectAllProcessWindows 的计数

    static {
        boolean ok = false;
        String err = "";
        try {
            Linker link = Linker.nativeLinker();
            // The global arena keeps user32, and the upcall stub allocated below, valid for the
            // whole process lifetime.
            SymbolLookup u32 = SymbolLookup.libraryLookup("user32", Arena.global());
            findWindowW = link.downcallHandle(u32.find("FindWindowW").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
            setWindowDisplayAffinity = link.downcallHandle(u32.find("SetWindowDisplayAffinity").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
            getWindowDisplayAffinity = link.downcallHandle(u32.find("GetWindowDisplayAffinity").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
            getClipboardSequenceNumber = link.downcallHandle(u32.find("GetClipboardSequenceNumber").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT));
            getForegroundWindow = link.downcallHandle(u32.find("GetForegroundWindow").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.ADDRESS));
            enumWindows = link.downcallHandle(u32.find("EnumWindows").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
            getWindowThreadProcessId = link.downcallHandle(u32.find("GetWindowThreadProcessId").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
            isIconic = link.downcallHandle(u32.find("IsIconic").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
            // 枚举回调桩（静态方法 static int enumProc(MemorySegment, MemorySegment)）
            enumStub = link.upcallStub(
                    MethodHandles.lookup().findStatic(WinGuard.class, "enumProc",
                            MethodType.methodType(int.class, MemorySegment.class, MemorySegment.class)),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
                    Arena.global());
            ok = true;
        } catch (Throwable t) {
            // A missing symbol throws NoSuchElementException from orElseThrow, and the library
            // lookup itself throws where user32 is absent; both leave READY false.
            err = t.toString();
        }
        READY = ok;
        ERR = err;
    }

    private WinGuard() { }

    public static boolean isReady() { return READY; }

    public static String error() { return ERR; }

    /**
     * Both counts describe the latest protectAllProcessWindows call; the verified count never
     * exceeds the protected count because it is incremented only after a successful set.
     */
    public static int protectedWindowCount() { return lastProtectedCount; }

    public static int verifiedWindowCount() { return lastVerifiedCount; }

    /** 枚举本进程全部顶层窗口，逐个标记 WDA_EXCLUDEFROMCAPTURE(=0x11) 并回读校验。
     *  返回设置成功的窗口数；枚举失败返回 0。 */
    public static synchronized int protectAllProcessWindows() {
        // The counters are cleared before the pass so that a failed enumeration reports 0 rather
        // than the previous round's values.
        if (!READY) return 0;
        lastProtectedCount = 0;
        lastVerifiedCount = 0;
        try {
            // The job must be set before EnumWindows runs because enumProc reads it for every
            // window; the NULL LPARAM is never read.
            enumJob = JOB_PROTECT;
            enumWindows.invoke(enumStub, MemorySegment.NULL);
        } catch (Throwable t) {
            return 0;
        }
        // Counts windows for which SetWindowDisplayAffinity returned nonzero, whether or not the
        // read-back confirmed 0x11.
        return lastProtectedCount;
    }

    /** 枚举回调 (HWND hwnd, LPARAM) → BOOL(1=继续)。只处理本进程的顶层窗。 */
    private static int enumProc(MemorySegment hwnd, MemorySegment lparam) {
        try (Arena ar = Arena.ofConfined()) {
            // 1) 进程过滤：只动本进程窗，避免误保护其它进程
            MemorySegment pidOut = ar.allocate(4);
            // GetWindowThreadProcessId writes the owning process id into the four-byte buffer; its
            // return value, the thread id, is discarded.
            getWindowThreadProcessId.invoke(hwnd, pidOut);
            // Windows of other processes are skipped, but returning 1 keeps the enumeration going.
            if (pidOut.get(ValueLayout.JAVA_INT, 0) != (int) ProcessHandle.current().pid()) return 1;
            // 2) 按子任务分发
            if (enumJob == JOB_MATCH_FG) {
                // Matches by raw address against the handle captured in isForegroundOurs.
                if (hwnd.address() == fgTarget) fgMatched = true;
            } else if (enumJob == JOB_ICONIC) {
                if (((int) isIconic.invoke(hwnd)) != 0) anyIconic = true;
            } else { // JOB_PROTECT：设置防捕获并回读校验
                // A nonzero BOOL counts the window as protected; GetWindowDisplayAffinity then
                // reads the affinity back, and only an exact 0x11 counts as verified.
                int r = (int) setWindowDisplayAffinity.invoke(hwnd, WDA_EXCLUDEFROMCAPTURE);
                if (r != 0) {
                    lastProtectedCount++;
                    MemorySegment aff = ar.allocate(4);
                    int ok = (int) getWindowDisplayAffinity.invoke(hwnd, aff);
                    if (ok != 0 && aff.get(ValueLayout.JAVA_INT, 0) == WDA_EXCLUDEFROMCAPTURE) lastVerifiedCount++;
                }
                // r==0 不计数
            }
        } catch (Throwable ignore) { /* 单窗失败不影响其它 */ }
        // Always returns 1, so a failure on one window, caught above, never stops the enumeration.
        return 1;
    }

    // —— 前台 / 最小化判定 ——
    /** 回调任务：保护 / 判定 前台属我 / 判定 是否有自家窗口最小化 */
    private static final int JOB_PROTECT = 0, JOB_MATCH_FG = 1, JOB_ICONIC = 2;
    /**
     * Shared between the synchronized callers and enumProc; these statics are the only channel
     * between them because LPARAM is passed as NULL.
     */
    private static int enumJob;
    private static long fgTarget;        // 前台窗句柄（用于匹配）
    private static boolean fgMatched, anyIconic;

    /** 当前前台窗口是否是本进程的某个窗口。无前台窗口时返回 false。 */
    public static synchronized boolean isForegroundOurs() {
        // Without the bindings this answers true, the same answer given when a call fails below.
        if (!READY) return true;
        try {
            MemorySegment fg = (MemorySegment) getForegroundWindow.invoke();
            // A zero handle means no window has the foreground, and the answer is false without
            // enumerating.
            fgTarget = fg == null ? 0L : fg.address();
            if (fgTarget == 0L) return false;
            // Cleared before the pass because enumProc only ever sets it to true; the result is
            // whether any own top-level window has the foreground handle's address.
            fgMatched = false;
            enumJob = JOB_MATCH_FG;
            enumWindows.invoke(enumStub, MemorySegment.NULL);
            return fgMatched;
        } catch (Throwable t) {
            return true; // 判不了时按“在我们窗口”处理
        }
    }

    /** 是否有本进程任一顶层窗被最小化。 */
    public static synchronized boolean anyOwnWindowMinimized() {
        if (!READY) return false;
        try {
            // Cleared first because enumProc only sets it; one minimized own window is enough for
            // true.
            anyIconic = false;
            enumJob = JOB_ICONIC;
            enumWindows.invoke(enumStub, MemorySegment.NULL);
            return anyIconic;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * With a NULL class name FindWindowW matches by title alone. The result is the handle of a
     * top-level window with exactly this title, or NULL when none matches or the call fails.
     */
    public static MemorySegment findWindow(String title) {
        if (!READY) return MemorySegment.NULL;
        try (Arena ar = Arena.ofConfined()) {
            MemorySegment h = (MemorySegment) findWindowW.invoke(
                    MemorySegment.NULL, wide(ar, title));
            return h == null ? MemorySegment.NULL : h;
        } catch (Throwable t) {
            return MemorySegment.NULL;
        }
    }

    /** 把指定标题窗口设为屏幕捕获排除。返回是否设置成功。 */
    public static boolean hideFromCapture(String title) {
        if (!READY) return false;
        try (Arena ar = Arena.ofConfined()) {
            MemorySegment h = (MemorySegment) findWindowW.invoke(
                    MemorySegment.NULL, wide(ar, title));
            // A missing window is reported as false instead of passing a zero handle to
            // SetWindowDisplayAffinity.
            if (h == null || h.address() == 0L) return false;
            int r = (int) setWindowDisplayAffinity.invoke(h, WDA_EXCLUDEFROMCAPTURE);
            return r != 0; // BOOL 成功非 0
        } catch (Throwable t) {
            return false;
        }
    }

    /** 剪贴板序号——变化说明剪贴板被改过。不可用时返回 -1。 */
    public static int clipboardSequence() {
        if (!READY) return -1;
        try {
            // Callers compare successive values: a changed number means the clipboard content was
            // replaced, and -1 means the value is unavailable.
            return (int) getClipboardSequenceNumber.invoke();
        } catch (Throwable t) {
            return -1;
        }
    }

    /** 当前前台窗口句柄（不做进程归属判断），以 long 返回。
     *  返回 0 表示没有前台窗口或调用失败。 */
    public static long foregroundWindow() {
        if (!READY) return 0L;
        try {
            MemorySegment h = (MemorySegment) getForegroundWindow.invoke();
            // Returned as a raw address so callers can compare it with the results of later calls.
            return h == null ? 0L : h.address();
        } catch (Throwable t) {
            return 0L;
        }
    }

    private static MemorySegment wide(Arena ar, String s) {
        // Appending "\0" before encoding yields the two-byte wide terminator; for example "App"
        // becomes eight bytes.
        byte[] bytes = (s + "\0").getBytes(StandardCharsets.UTF_16LE);
        MemorySegment m = ar.allocate(bytes.length);
        MemorySegment.copy(bytes, 0, m, ValueLayout.JAVA_BYTE, 0, bytes.length);
        return m;
    }
}
