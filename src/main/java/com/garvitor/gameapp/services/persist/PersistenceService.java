/*
 * Saves objects to and loads them from files in a data directory, delegating the encoding to an
 * IKeeper, with Java serialization as the default. init creates the directory from dataDir, so
 * setDataDir must be called before init to affect saving and loading. Both operations log their
 * duration, and they swallow errors after logging them.
 */
package com.garvitor.gameapp.services.persist;

import com.garvitor.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class PersistenceService {

    private Logger log = Server.sysLog;

    private String dataDir = "data";
    private File dataDirFile;

    /**
     * Shared by every call that passes no keeper, and it keeps its stream between calls, so each
     * call goes through prepare before it reads or writes.
     */
    private static final IKeeper DEFAULT_KEEPER = new DefaultKeeperImpl();

    @PostConstruct
    public void init() {
        dataDirFile = new File(dataDir);
        if (!dataDirFile.exists()) {
            // mkdir creates only the last directory level, and its result is not checked. The
            // exists check in persistObjectToFile then skips saving if creation failed.
            dataDirFile.mkdir();
        }
    }

    /**
     * Метод для простого (стандартного) сохранения объекта в файл. В частности с использованием
     * стандартной сериализации
     */
    public void persistObjectToFile(Object o, String fileName) {
        persistObjectToFile(o, fileName, DEFAULT_KEEPER);
    }

    public void persistObjectToFile(Object o, String fileName, IKeeper keeper) {
        // A null object or a missing directory makes the call a silent no-op.
        if (o == null || dataDirFile == null || !dataDirFile.exists())
            return;
        long start = System.currentTimeMillis();

        OutputStream out = null;
        try {
            File file = new File(dataDirFile, fileName);
            String s = String.format("Persist object %s -> %s", o.getClass().getSimpleName(), file.getAbsolutePath());
            log.info(s);

            // FileOutputStream replaces any existing file with the same name.
            out = new FileOutputStream(file);
            // out is replaced by the keeper's wrapper, so the finally block closes the wrapper,
            // which also closes the file stream. If prepareWrite throws, the raw file stream is
            // still closed.
            out = keeper.prepareWrite(out);
            keeper.writeObject(o);
            out.flush();

            // Elapsed milliseconds become seconds, so 1500 ms logs as "1.5 sec.".
            s = String.format("Persist done in %s sec.", ((double) (System.currentTimeMillis() - start)) / 1000);
            log.info(s);

        } catch (Exception e) {
            log.error(e.toString(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The three-argument overloads below fill in DEFAULT_KEEPER or a null default.
     */
    public <T> T restoreObjectFromFile(Class<T> objectClass, String fileName, T defaultObject) {
        return restoreObjectFromFile(objectClass, fileName, DEFAULT_KEEPER, defaultObject);
    }

    public <T> T restoreObjectFromFile(Class<T> objectClass, String fileName) {
        return restoreObjectFromFile(objectClass, fileName, DEFAULT_KEEPER, null);
    }

    public <T> T restoreObjectFromFile(Class<T> objectClass, String fileName, IKeeper keeper) {
        return restoreObjectFromFile(objectClass, fileName, keeper, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T restoreObjectFromFile(Class<T> objectClass, String fileName, IKeeper keeper, T defaultObject) {
        File objectFile = new File(dataDirFile, fileName);
        // defaultObject comes back when the file is absent or any read step throws. Only a
        // completed read replaces it.
        T result = defaultObject;
        if (!objectFile.exists())
            return result;

        long start = System.currentTimeMillis();
        InputStream in = null;
        try {
            String s = String.format("Restore object %s <- %s", objectClass.getSimpleName(), objectFile.getAbsolutePath());
            log.info(s);

            in = new FileInputStream(objectFile);
            in = keeper.prepareRead(in);
            result = (T) keeper.readObject(objectClass);

            s = String.format("Restore done in %s sec.", ((double) (System.currentTimeMillis() - start)) / 1000);
            log.info(s);

        } catch (Exception e) {
            log.error(e.toString(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public String getDataDir() {
        return dataDir;
    }

    /**
     * Renames, for example, "save.dat" to "save.dat.old" in dataDir. It uses the dataDir string,
     * not dataDirFile, and ignores whether the rename succeeded.
     */
    public void rename(String keepFileName) {
        new File(dataDir, keepFileName).renameTo(new File(dataDir, keepFileName + ".old"));
    }

    public void setLog(Logger log) {
        this.log = log;
    }
}
