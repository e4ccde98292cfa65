/*
 * Decides whether a non-Microsoft input method is in use by calling Win32 functions through
 * downcall handles bound once in the static initializer. If any binding fails, READY stays false
 * and violation() always returns null. violation() first lists the base names of every module
 * loaded in the current process and reports the first one containing a DENY keyword. Only when
 * none matches does it read the IME file name or description of the foreground window's keyboard
 * layout and test that against DENY. Each detection is kept in lastDetected, and dumpImeModules()
 * lists modules matching either DENY or MS.
 */
package selrovia.desktop;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * Detects the active keyboard layout's Input Method Editor via Win32 directly
 * (user32 / imm32 / psapi / kernel32 through the FFM API), without starting any
 * external process. Scans this process's modules first, falling back to the
 * foreground thread's keyboard layout.
 */
public final class ImeGuard {

  /** Non-Microsoft (third-party) IMEs — block. */
  private static final String[] DENY = {
      "sogou", "搜狗", "sohu", "qqpinyin", "qqpy", "tencent", "qqime",
      "baidu", "百度", "iflytek", "讯飞", "xunfei",
      "rime", "weasel", "小狼毫", "zhongzhou", "google", "huawei", "celia",
      "swiftkey", "hansel", "woxinput", "chinans", "sunpinyin", "ziguang", "紫光", "huayu", "华宇"};

  /** Microsoft Windows IMEs (listed in diagnostics only). */
  private static final String[] MS = {
      "msctf", "textinputframework", "inputhost", "chspinyin", "chsime",
      "msutb", "msime", "imejp", "imekr", "imetc", "microsoft", "微软",
      "pintlgnt", "chx", "winime", "mscandui", "imsc"};

  /**
   * Bound once in the static initializer and never reassigned afterwards.
   */
  private static MethodHandle getKeyboardLayout, getForegroundWindow, getWindowThreadProcessId;
  private static MethodHandle immGetIMEFileNameW, immGetDescriptionW;
  private static MethodHandle enumProcessModules, getModuleBaseNameW, getCurrentProcess;
  private static final boolean READY;
  private static final String ERR;
  /**
   * Volatile so a diagnostic reader on another thread sees the latest value; it stays null until
   * violation() finds a module or layout name, and a later call that finds nothing does not clear
   * it.
   */
  private static volatile String lastDetected = null;

  static {
    // Any failure, such as a library that cannot be loaded or a missing export making orElseThrow
    // throw, lands in the catch, so class loading never fails and the cause text is kept in ERR.
    boolean ok = false;
    String err = "";
    try {
      Linker linker = Linker.nativeLinker();
      // Libraries are looked up in the global arena so they stay loaded for as long as the static
      // handles may be called.
      SymbolLookup user32 = SymbolLookup.libraryLookup("user32", Arena.global());
      SymbolLookup imm32 = SymbolLookup.libraryLookup("imm32", Arena.global());
      SymbolLookup psapi = SymbolLookup.libraryLookup("psapi", Arena.global());
      SymbolLookup kernel = SymbolLookup.libraryLookup("kernel32", Arena.global());

      getKeyboardLayout = linker.downcallHandle(user32.find("GetKeyboardLayout").orElseThrow(),
          FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
      getForegroundWindow = linker.downcallHandle(user32.find("GetForegroundWindow").orElseThrow(),
          FunctionDescriptor.of(ValueLayout.ADDRESS));
      getWindowThreadProcessId = linker.downcallHandle(user32.find("GetWindowThreadProcessId").orElseThrow(),
          FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));

      // Both imm32 calls take the layout handle, a UTF-16 output buffer and its capacity in
      // characters, and return the count copied, with 0 meaning nothing was copied.
      immGetIMEFileNameW = linker.downcallHandle(imm32.find("ImmGetIMEFileNameW").orElseThrow(), FunctionDescriptor.of(
          ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
      immGetDescriptionW = linker.downcallHandle(imm32.find("ImmGetDescriptionW").orElseThrow(), FunctionDescriptor.of(
          ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));

      // EnumProcessModules fills an array of module handles and writes into its last argument the
      // byte size the full list needs.
      enumProcessModules = linker.downcallHandle(psapi.find("EnumProcessModules").orElseThrow(), FunctionDescriptor.of(
          ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
      getModuleBaseNameW = linker.downcallHandle(psapi.find("GetModuleBaseNameW").orElseThrow(), FunctionDescriptor
          .of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
      getCurrentProcess = linker.downcallHandle(kernel.find("GetCurrentProcess").orElseThrow(),
          FunctionDescriptor.of(ValueLayout.ADDRESS));
      ok = true;
    } catch (Throwable t) {
      ok = false;
      err = t.toString();
    }
    READY = ok;
    ERR = err;
  }

  private ImeGuard() {
  }

  public static boolean ready() {
    return READY;
  }

  public static String error() {
    return ERR;
  }

  /** Last IME detected (for diagnostics). */
  public static String lastDetected() {
    return lastDetected;
  }

  /**
   * @return a message naming the third-party IME if one is detected, else null.
   */
  public static String violation() {
    if (!READY) return null;
    String mod = scanOwnModules();
    if (mod != null) {
      lastDetected = mod;
      return "检测到非微软输入法：" + mod;
    }
    // The layout is consulted only when no loaded module matched; its name is recorded even when
    // it passes the DENY test, so lastDetected can also hold an allowed IME. Like module names, it
    // is lower-cased for the test only.
    String layout = fromKeyboardLayout();
    if (layout != null) {
      lastDetected = layout;
      if (matches(layout.toLowerCase(), DENY)) return "检测到非微软输入法：" + layout;
      return null;
    }
    return null;
  }

  /** Diagnostic: module names that look like an IME. */
  public static String dumpImeModules() {
    StringBuilder sb = new StringBuilder();
    // dumpImeModules does not check READY; with unbound handles the call inside moduleNames throws
    // and is caught, giving an empty list. Names are lower-cased for matching, but the original
    // spelling is what gets appended.
    for (String nm : moduleNames()) {
      String lc = nm.toLowerCase();
      if (matches(lc, DENY) || matches(lc, MS)) {
        if (sb.length() > 0) sb.append(", ");
        sb.append(nm);
      }
    }
    return sb.toString();
  }

  private static String scanOwnModules() {
    for (String nm : moduleNames()) {
      if (matches(nm.toLowerCase(), DENY)) return nm;
    }
    return null;
  }

  private static String[] moduleNames() {
    try (Arena a = Arena.ofConfined()) {
      MemorySegment proc = (MemorySegment) getCurrentProcess.invoke();
      // 32768 bytes hold 4096 eight-byte handles, the same limit that count is clamped to below.
      MemorySegment mods = a.allocate(32768);
      MemorySegment needed = a.allocate(4);
      int ok = (int) enumProcessModules.invoke(proc, mods, (int) mods.byteSize(), needed);
      if (ok == 0) return new String[0];
      // needed is a byte count of 8-byte handles, so 1600 bytes gives 200 modules; if the process
      // has more modules than the buffer holds, the clamp keeps reads inside mods.
      int count = needed.get(ValueLayout.JAVA_INT, 0) / 8;
      if (count > 4096) count = 4096;
      String[] names = new String[count];
      // Room for 512 UTF-16 characters; the capacity passed to GetModuleBaseNameW is in
      // characters, not bytes.
      MemorySegment nameBuf = a.allocate(512 * 2);
      for (int i = 0; i < count; i++) {
        long addr = mods.get(ValueLayout.JAVA_LONG, (long) i * 8);
        // Zeroing before each call means readWide can never pick up leftover characters from a
        // longer previous name.
        nameBuf.fill((byte) 0);
        int ok2 = (int) getModuleBaseNameW.invoke(proc, MemorySegment.ofAddress(addr), nameBuf, 512);
        // A failed lookup leaves an empty string, which contains no keyword and so never matches.
        names[i] = ok2 > 0 ? readWide(nameBuf, 512) : "";
      }
      return names;
    } catch (Throwable t) {
      return new String[0];
    }
  }

  private static String fromKeyboardLayout() {
    try (Arena a = Arena.ofConfined()) {
      MemorySegment fg = (MemorySegment) getForegroundWindow.invoke();
      // A null segment or a zero address both mean there is no foreground window, so there is no
      // thread whose layout could be read.
      long fgPtr = fg == null ? 0L : fg.address();
      if (fgPtr == 0L) return null;
      MemorySegment pid = a.allocate(4);
      // GetWindowThreadProcessId returns the thread id; the process id goes to the out-parameter
      int threadId = (int) getWindowThreadProcessId.invoke(MemorySegment.ofAddress(fgPtr), pid);
      // Reads the layout of the foreground window's thread rather than the calling thread's.
      MemorySegment hkl = (MemorySegment) getKeyboardLayout.invoke(threadId);
      if (hkl == null || hkl.address() == 0L) return null;
      MemorySegment buf = a.allocate(512 * 2);
      // The file name is tried first; only if it is empty does the description fill the same
      // zeroed buffer, so a layout with neither yields null.
      int r = (int) immGetIMEFileNameW.invoke(hkl, buf, 512);
      if (r <= 0) {
        buf.fill((byte) 0);
        r = (int) immGetDescriptionW.invoke(hkl, buf, 512);
      }
      if (r <= 0) return null;
      String name = readWide(buf, 512);
      return name.length() == 0 ? null : name;
    } catch (Throwable t) {
      return null;
    }
  }

  private static boolean matches(String lc, String[] list) {
    // A plain substring test, so a keyword matches anywhere inside a name; list order only decides
    // which keyword hits first, never the result.
    for (String kw : list) if (lc.contains(kw)) return true;
    return false;
  }

  /**
   * Decodes UTF-16 code units in native byte order up to the first zero or maxChars, whichever
   * comes first; 512 characters span the 1024 bytes that callers allocate.
   */
  private static String readWide(MemorySegment seg, int maxChars) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < maxChars; i++) {
      char ch = (char) seg.get(ValueLayout.JAVA_SHORT, (long) i * 2);
      if (ch == 0) break;
      sb.append(ch);
    }
    return sb.toString();
  }
}
