package org.quadaren.telravia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Native libraries in ~/.telravia/lib are copied into the library path at start. */
class NativeLibTest {

    @Test
    void librariesAreInstalledIntoTheFirstWritableLibraryPathEntry() throws Exception {
        File lib = new File(Gui.home(), ".telravia/lib");
        lib.mkdirs();
        Files.writeString(new File(lib, "libdemo.so").toPath(), "not really a library");
        File target = Files.createTempDirectory("libpath").toFile();
        System.setProperty("java.library.path", "/nonexistent-dir:" + target);

        TelraviaConfig.ensureLoaded();
        assertEquals("not really a library", Files.readString(new File(target, "libdemo.so").toPath()));
        // the rest of the start-up ran too
        assertNotNull(TelraviaConfig.globalScripts);
        assertTrue(new File(Gui.home(), ".telravia/profiles/Quarks.ledprofile").exists());
    }
}
