/*
 * Decides whether a directory lives on an external USB hard disk by calling kernel32 through FFM
 * downcalls. A static initializer binds GetDriveTypeW, CreateFileW, DeviceIoControl and
 * CloseHandle once and records whether that worked. verdictOf then reduces the path to a drive
 * root and rejects network, optical and RAM drives. For the remaining drives it asks the device
 * for its storage descriptor through queryBusType. Only a USB bus with non-removable media yields
 * a positive verdict, every failure path yields a negative one, and install registers an instance
 * only when the bindings succeeded.
 */
package selrovia.desktop;

import selrovia.core.StoragePolicy;

import java.io.File;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;

/**
 * 真实的磁盘判定：Windows 后端（Win32 经 FFM downcall）。
 *
 * <p>这里做三重核验：
 * <ol>
 *   <li>GetDriveType：DRIVE_REMOTE(网络) / CDROM / RAMDISK 一律拒绝；</li>
 *   <li>IOCTL_STORAGE_QUERY_PROPERTY → STORAGE_DEVICE_DESCRIPTOR：必须 BusType==USB，
 *       且 DeviceDescriptor.Removable==0。U 盘/闪存卡总线虽也是 USB，但介质可移动，被
 *       Removable 一道拒掉；</li>
 *   <li>任一步系统调用不可用/失败 → 一律拒绝，绝不放行——安全优先。</li>
 * </ol>
 */
public final class WinDriveProbe implements StoragePolicy.DriveProbe {

    // —— Win32 常量 ——
    private static final int DRIVE_REMOVABLE = 2;
    private static final int DRIVE_REMOTE = 4;
    private static final int DRIVE_CDROM = 5;
    private static final int DRIVE_RAMDISK = 6;

    /**
     * Control code passed to DeviceIoControl; together with the two zero fields below it asks for
     * the standard device descriptor of the opened volume.
     */
    private static final int IOCTL_STORAGE_QUERY_PROPERTY = 0x002D1400;
    private static final int STORAGE_DEVICE_PROPERTY = 0;     // StorageDeviceProperty
    private static final int PROPERTY_STANDARD_QUERY = 0;
    private static final int BUS_USB = 7;
    // STORAGE_DEVICE_DESCRIPTOR 简化偏移（够用即可）：Version/Size/DeviceType/.../Removable@10/.../BusType@28
    private static final int OFF_BUS_TYPE = 28;
    /**
     * Byte offsets inside the returned descriptor; both fields are single bytes, so queryBusType
     * reads them as JAVA_BYTE and masks them to 0..255.
     */
    private static final int OFF_REMOVABLE = 10;

    private static final int FILE_SHARE_READ_WRITE = 0x00000003;
    private static final int OPEN_EXISTING = 3;
    /**
     * When compared with a long handle address, the int -1 widens to -1L, which matches an
     * all-ones 64-bit address.
     */
    private static final int INVALID_HANDLE = -1; // (HANDLE)-1

    // —— FFM downcall ——
    private static MethodHandle hGetDriveTypeW;
    /**
     * These handles are assigned only inside the static block and may be null when READY is false,
     * so every caller checks READY before invoking them.
     */
    private static MethodHandle hCreateFileW;
    private static MethodHandle hDeviceIoControl;
    private static MethodHandle hCloseHandle;
    /**
     * Fixed once at class load: READY is true only if all four symbols resolved and linked, in
     * which case ERR stays empty; otherwise ERR holds the text of the Throwable that stopped the
     * setup.
     */
    private static final boolean READY;
    private static final String ERR;

    static {
        boolean ok = false;
        String err = "";
        try {
            Linker link = Linker.nativeLinker();
            // Bound to the global arena so the library stays loaded for the life of the process,
            // which the cached method handles depend on.
            SymbolLookup k32 = SymbolLookup.libraryLookup("kernel32", Arena.global());

            hGetDriveTypeW = link.downcallHandle(k32.find("GetDriveTypeW").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
            // The descriptor mirrors CreateFileW's seven parameters: name, access, share mode,
            // security attributes, creation disposition, flags and template handle. The HANDLE
            // result is mapped as ADDRESS.
            hCreateFileW = link.downcallHandle(k32.find("CreateFileW").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
            // Eight parameters: handle, control code, input buffer and size, output buffer and
            // size, bytes-returned pointer and overlapped pointer. The BOOL result comes back as
            // an int.
            hDeviceIoControl = link.downcallHandle(k32.find("DeviceIoControl").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS, ValueLayout.ADDRESS));
            hCloseHandle = link.downcallHandle(k32.find("CloseHandle").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
            ok = true;
        } catch (Throwable t) {
            // Catching Throwable also covers NoSuchElementException from orElseThrow and the
            // lookup failure on systems without kernel32, so loading the class never fails.
            err = String.valueOf(t);
        }
        READY = ok;
        ERR = err;
    }

    public static boolean available() { return READY; }
    public static String unavailableReason() { return ERR; }

    /** 取绝对路径盘符根，形如 {@code "X:" }；非盘符形式返回 null。 */
    private static String rootOf(File f) {
        if (f == null) return null;
        try {
            String abs = f.getAbsolutePath();
            // Requires a drive-letter form such as E:\data; a UNC path like \\server\share fails
            // this test and returns null, as does anything shorter than two characters.
            if (abs.length() < 2 || abs.charAt(1) != ':') return null;
            // Upper-casing first means e:\x and E:\x both give the root "E:"; a non-letter before
            // the colon, such as "1:", is rejected.
            char c = Character.toUpperCase(abs.charAt(0));
            if (c < 'A' || c > 'Z') return null;
            return c + ":";
        } catch (Throwable t) { return null; }
    }

    @Override
    public StoragePolicy.Verdict verdictOf(File dir) {
        if (!READY) {
            return new StoragePolicy.Verdict(false, "无法识别盘符", "系统调用不可用：" + ERR);
        }
        String root = rootOf(dir);
        if (root == null) {
            return new StoragePolicy.Verdict(false, "非本机盘符", "只能对本地盘符做判定：" + dir);
        }
        // The confined arena frees every wide string and buffer allocated during this call,
        // including those made inside queryBusType, when verdictOf returns.
        try (Arena ar = Arena.ofConfined()) {
            // GetDriveTypeW is given the root with a trailing backslash, so "E:" becomes "E:\".
            MemorySegment wroot = utf16(ar, root + "\\");
            int type = (int) hGetDriveTypeW.invoke(wroot);

            // Remote, CD-ROM and RAM-disk types are rejected without opening the device; removable
            // and fixed drives fall through to the descriptor query.
            if (type == DRIVE_REMOTE)   return new StoragePolicy.Verdict(false, "网络驱动器", "网络位置不算移动硬盘");
            if (type == DRIVE_CDROM)    return new StoragePolicy.Verdict(false, "光驱", "不是可写的移动硬盘");
            if (type == DRIVE_RAMDISK)  return new StoragePolicy.Verdict(false, "内存盘", "不是可写的移动硬盘");

            // 本地盘：查 STORAGE_DEVICE_DESCRIPTOR
            int busType = -1, removable = 0;
            int[] desc = queryBusType(ar, root);
            // A failed query is never let through. The drive type only chooses the label: type 2
            // is labelled as removable media and every other type as a local fixed disk.
            if (desc == null) {
                // 查询失败 → 安全优先，拒绝
                String picked = (type == DRIVE_REMOVABLE) ? "可移动介质（U 盘 / 闪存卡）" : "本地固定盘";
                return new StoragePolicy.Verdict(false, picked, "查不到总线类型，按拒绝处理");
            }
            busType = desc[0]; removable = desc[1];

            // Example: an enclosure reporting BusType 7 with Removable 0 is accepted; a flash
            // stick with BusType 7 and Removable 1 takes the next branch; an NVMe disk with
            // BusType 17 reaches the last return and is labelled through busName.
            boolean usb = (busType == BUS_USB);
            if (usb && removable == 0) {
                return new StoragePolicy.Verdict(true, "外接移动硬盘",
                        "USB 总线 + 固定介质（BusType=" + busType + "）");
            }
            if (usb && removable != 0) {
                // U 盘/闪存卡
                return new StoragePolicy.Verdict(false, "U 盘 / 闪存卡",
                        "USB 总线但介质可移动（BusType=" + busType + "，RemovableMedia=true）");
            }
            // 非 USB 总线一律拒绝
            return new StoragePolicy.Verdict(false, "本地固定盘",
                    "总线类型 " + busType + "（" + busName(busType) + "），不是 USB 外接盘");
        } catch (Throwable t) {
            // Any throw from a downcall, including GetDriveTypeW, becomes a rejection; a null
            // message is rendered as the text "null".
            return new StoragePolicy.Verdict(false, "识别失败", String.valueOf(t.getMessage()));
        }
    }

    /** 分配 UTF-16LE + NUL 终止的 C 字符串（Windows 宽字符串）。 */
    private static MemorySegment utf16(Arena ar, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
        // Example: "E:\" is three characters, or six bytes in UTF-16LE, so the segment holds eight
        // bytes, the last two being the zero wide terminator.
        MemorySegment m = ar.allocate(b.length + 2L);
        for (int i = 0; i < b.length; i++) m.set(ValueLayout.JAVA_BYTE, i, b[i]);
        m.set(ValueLayout.JAVA_BYTE, b.length, (byte) 0);
        m.set(ValueLayout.JAVA_BYTE, b.length + 1L, (byte) 0);
        return m;
    }

    /**
     * 通过 IOCTL_STORAGE_QUERY_PROPERTY 取 (BusType, Removable)。失败返回 null。
     */
    private static int[] queryBusType(Arena ar, String root) {
        MemorySegment h = MemorySegment.NULL;
        try {
            // Opens the volume itself (\\.\E: for drive E:) rather than a file on it, because the
            // storage query is sent to that device path.
            MemorySegment wpath = utf16(ar, "\\\\.\\" + root); // \\.\X:
            h = (MemorySegment) hCreateFileW.invoke(wpath,
                    0,                            // 不要读写权限：查设备属性用不着，普通用户也能打开卷
                    FILE_SHARE_READ_WRITE,
                    MemorySegment.NULL, OPEN_EXISTING, 0, MemorySegment.NULL);
            // CreateFileW signals failure with the all-ones handle; zero is also treated as
            // failure, and either case returns null so the caller rejects the drive.
            long hv = h.address();
            if (hv == INVALID_HANDLE || hv == 0L) return null;

            // STORAGE_PROPERTY_QUERY { PropertyId; QueryType; AdditionalParameters[1] } = 12 字节
            MemorySegment query = ar.allocate(12L);
            // Only the first two ints are written; the arena returns zeroed memory, so the
            // trailing AdditionalParameters byte is already 0.
            query.set(ValueLayout.JAVA_INT, 0, STORAGE_DEVICE_PROPERTY);
            query.set(ValueLayout.JAVA_INT, 4, PROPERTY_STANDARD_QUERY);

            // 512 bytes leaves room for the fixed part of the descriptor through offset 28 and the
            // strings that follow it; only the two bytes at the offsets above are read.
            MemorySegment out = ar.allocate(512L);
            MemorySegment ret = ar.allocate(ValueLayout.JAVA_INT);
            int ok = (int) hDeviceIoControl.invoke(h, IOCTL_STORAGE_QUERY_PROPERTY,
                    query, 12, out, 512, ret, MemorySegment.NULL);
            // A zero BOOL means the query was refused; the handle is still closed in finally.
            if (ok == 0) return null;

            int busType = out.get(ValueLayout.JAVA_BYTE, OFF_BUS_TYPE) & 0xFF;
            int removable = out.get(ValueLayout.JAVA_BYTE, OFF_REMOVABLE) & 0xFF;
            return new int[] {busType, removable};
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                // Runs on every exit path, including the early returns, and skips the NULL
                // starting value and both failure values so that only a handle that was actually
                // opened is closed.
                if (h != null && h.address() != 0L && h.address() != INVALID_HANDLE) {
                    hCloseHandle.invoke(h);
                }
            } catch (Throwable ignore) { /* 关不掉句柄只漏一个，不影响结果 */ }
        }
    }

    /**
     * Maps bus type codes to short labels used only in the rejection text; codes outside 0..19
     * print as bus# plus the number, so 42 becomes bus#42.
     */
    private static String busName(int b) {
        return switch (b) {
            case 0 -> "unknown"; case 1 -> "scsi"; case 2 -> "atapi"; case 3 -> "ata";
            case 4 -> "1394"; case 5 -> "ssa"; case 6 -> "fibre"; case 7 -> "usb";
            case 8 -> "raid"; case 9 -> "iscsi"; case 10 -> "sas"; case 11 -> "sata";
            case 12 -> "sd"; case 13 -> "mmc"; case 14 -> "virtual"; case 15 -> "fileBackedVirtual";
            case 16 -> "spaces"; case 17 -> "nvme"; case 18 -> "scm"; case 19 -> "ublock";
            default -> "bus#" + b;
        };
    }

    /**
     * Instances are created only by install.
     */
    private WinDriveProbe() { }

    /** 装上真实探测器（在可用时）。 */
    public static void install() {
        // When READY is false, setProbe is never called.
        if (READY) StoragePolicy.setProbe(new WinDriveProbe());
    }
}
