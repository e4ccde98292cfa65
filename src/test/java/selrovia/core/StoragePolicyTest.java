/*
 * Tests StoragePolicy's write gate with lambda probes: no probe means refusal, a refusing probe's
 * label and detail appear in the exception message, and an allowing probe is asked about the
 * file's absolute parent directory. The probe is static, so clear resets it after each test to
 * keep it from carrying into other tests.
 */
package selrovia.core;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StoragePolicyTest {

    @AfterEach
    void clear() { StoragePolicy.setProbe(null); }

    @Test
    void refusedWithoutProbeAndWithTheProbesReason() {
        // Cleared explicitly, so the first check does not depend on what ran before.
        StoragePolicy.setProbe(null);
        assertThrows(IOException.class, () -> StoragePolicy.requireAllowed(new File("x.log")));
        StoragePolicy.setProbe(dir -> new StoragePolicy.Verdict(false, "本地固定盘", "总线类型 17"));
        IOException e = assertThrows(IOException.class, () -> StoragePolicy.requireAllowed(new File("x.log")));
        assertTrue(e.getMessage().contains("本地固定盘") && e.getMessage().contains("总线类型 17"), e.getMessage());
    }

    @Test
    void allowedProbeIsAskedAboutTheFilesDirectory() {
        AtomicReference<File> asked = new AtomicReference<>();
        StoragePolicy.setProbe(dir -> { asked.set(dir); return new StoragePolicy.Verdict(true, "外接移动硬盘", ""); });
        File f = new File("logs/x.log");
        assertDoesNotThrow(() -> StoragePolicy.requireAllowed(f));
        // The relative path is resolved against the working directory before its parent is taken,
        // so the probe sees an absolute directory such as <cwd>/logs.
        assertEquals(f.getAbsoluteFile().getParentFile(), asked.get());
    }
}
