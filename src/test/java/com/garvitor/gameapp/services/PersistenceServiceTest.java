/*
 * Checks PersistenceService end to end in a fresh temporary directory. It covers init creating the
 * data directory, a round trip of a map through the default keeper, and the fallback value for a
 * missing file. It then checks that a custom keeper's write and read hooks are used, and that
 * rename moves a file to a name ending in .old.
 */
package com.garvitor.gameapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvitor.gameapp.services.persist.DefaultKeeperImpl;
import com.garvitor.gameapp.services.persist.PersistenceService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class PersistenceServiceTest {

    @Test
    public void persistRestoreAndRename() throws Exception {
        // The data subdirectory does not exist yet, so the isDirectory assertion shows that init
        // created it.
        File dir = new File(Files.createTempDirectory("persist").toFile(), "data");
        PersistenceService service = new PersistenceService();
        service.setDataDir(dir.getPath());
        service.init();
        assertTrue(dir.isDirectory());

        // Copied into a HashMap so the stored object is of the HashMap.class asked for on restore;
        // Map.of alone gives an immutable map of another class.
        HashMap<String, Integer> scores = new HashMap<>(Map.of("Ann", 3, "Bob", 5));
        service.persistObjectToFile(scores, "scores.dat");
        assertEquals(scores, service.restoreObjectFromFile(HashMap.class, "scores.dat"));
        // A file that was never written yields the given default, here an empty map.
        assertEquals(Map.of(), service.restoreObjectFromFile(Map.class, "missing.dat", Map.of()));

        List<String> used = new CopyOnWriteArrayList<>();
        // The anonymous subclass records each hook call. This shows that persisting goes through
        // prepareWrite and restoring through readObject, in that order.
        DefaultKeeperImpl keeper = new DefaultKeeperImpl() {
            @Override
            public OutputStream prepareWrite(OutputStream writeTo) throws IOException {
                used.add("write");
                return super.prepareWrite(writeTo);
            }

            @Override
            public <T> T readObject(T objectClass) throws IOException, ClassNotFoundException {
                used.add("read");
                return super.readObject(objectClass);
            }
        };
        service.persistObjectToFile("level 7", "level.dat", keeper);
        assertEquals("level 7", service.restoreObjectFromFile(String.class, "level.dat", keeper));
        assertEquals(List.of("write", "read"), used);

        // After rename no file is left under the old name, and the same data is found under
        // scores.dat.old.
        service.rename("scores.dat");
        assertFalse(new File(dir, "scores.dat").exists());
        assertEquals(scores, service.restoreObjectFromFile(HashMap.class, "scores.dat.old"));
    }
}
