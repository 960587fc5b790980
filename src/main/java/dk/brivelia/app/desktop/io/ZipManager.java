package dk.brivelia.app.desktop.io;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs export files into one archive and unpacks downloaded drawing tile archives.
 */
public class ZipManager {

    private static final String TAG = "ZipManager";

    private static final int BUFFER_SIZE = 8 * 1024;

    private static ZipManager instance;

    public static synchronized ZipManager getInstance() {
        if (instance == null) {
            instance = new ZipManager();
        }
        return instance;
    }

    private ZipManager() {
    }

    /**
     * Writes the files into the archive at zipPath, each under its own name without folders, so
     * two files of the same name cannot go into one archive. An existing archive is replaced.
     */
    public void zip(List<String> filePaths, String zipPath) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
        try {
            for (String path : filePaths) {
                File file = new File(path);
                InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
                try {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    int count;
                    while ((count = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.closeEntry();
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Unpacks the archive path + id + "." + extension into the folder path + id + "_zip", where
     * the tile viewers look for the tiles: unpackZip(".../DeficiencyList/7/", 42, "zip") unpacks
     * 42.zip into 42_zip/. The archive itself is left for the caller to delete.
     */
    public void unpackZip(String path, int id, String extension) throws IOException {
        File archive = new File(path + id + "." + extension);
        File target = new File(path + id + "_zip");
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create " + target.getPath());
        }
        String targetPath = target.getCanonicalPath() + File.separator;

        byte[] buffer = new byte[BUFFER_SIZE];
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive), BUFFER_SIZE));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // An entry name with ".." must not write outside the target folder
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    Log.w(TAG, "Skipped entry outside the archive folder: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
                try {
                    int count;
                    while ((count = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
