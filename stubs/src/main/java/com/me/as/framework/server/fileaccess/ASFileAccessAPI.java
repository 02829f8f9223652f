// Stand-in for the application server's file access service: plain file I/O on the local disk.
package com.me.as.framework.server.fileaccess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public class ASFileAccessAPI {

    public boolean isFileExists(String path) {
        return path != null && Files.exists(Paths.get(path));
    }

    /** Deletes a file; false when there was nothing to delete or it could not be deleted. */
    public boolean deleteFile(String path) {
        try {
            return Files.deleteIfExists(Paths.get(path));
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes (replaces) the file, creating missing parent folders. */
    public void writeFile(String path, byte[] data) throws IOException {
        Path file = Paths.get(path);
        createParents(file);
        Files.write(file, data);
    }

    /** Deletes the folder and everything below it; a missing folder is left as is. */
    public void deleteDirectory(String path) throws IOException {
        Path dir = Paths.get(path);
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    /** Copies src over target, creating missing parent folders of target. */
    public void copyFile(String src, String target) throws IOException {
        Path to = Paths.get(target);
        createParents(to);
        Files.copy(Paths.get(src), to, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void createParents(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }
}
