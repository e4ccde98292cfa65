/*
 * Gates file writes on a verdict from a platform probe installed through setProbe. requireAllowed
 * asks the probe about the file's parent directory and throws IOException carrying the verdict's
 * label and detail unless the verdict allows it. With no probe installed, every write is refused.
 */
package selrovia.core;

import java.io.File;
import java.io.IOException;

/**
 * 落盘策略：只有外接 USB 移动硬盘可以写入。由平台探针判定；
 * 没装探针或判不了一律拒绝（安全优先）。
 */
public final class StoragePolicy {

    /** 平台探针：判定一个目录所在的盘能否落盘。 */
    public interface DriveProbe {
        Verdict verdictOf(File dir);
    }

    public static final class Verdict {
        public final boolean allowed;
        public final String label;
        public final String detail;
        public Verdict(boolean allowed, String label, String detail) {
            this.allowed = allowed; this.label = label; this.detail = detail;
        }
    }

    /**
     * volatile so a probe set on one thread is seen by writers on others; requireAllowed reads it
     * once into a local for the whole check.
     */
    private static volatile DriveProbe probe;

    private StoragePolicy() { }

    public static void setProbe(DriveProbe p) { probe = p; }

    public static boolean hasProbe() { return probe != null; }

    /** 文件所在目录不允许落盘时抛 IOException，写明判定的标签和原因。 */
    public static void requireAllowed(File file) throws IOException {
        DriveProbe p = probe;
        if (p == null) throw new IOException("不允许落盘：没有可用的盘符识别");
        // The absolute form is taken first, so a bare name such as x.log still yields the working
        // directory rather than a null parent.
        File dir = file.getAbsoluteFile().getParentFile();
        Verdict v = p.verdictOf(dir);
        if (v == null || !v.allowed) {
            throw new IOException("不允许落盘：" + (v == null ? "判定失败" : v.label + "（" + v.detail + "）"));
        }
    }
}
