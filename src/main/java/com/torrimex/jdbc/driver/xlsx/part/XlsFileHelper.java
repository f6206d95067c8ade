/*
 * Edits a zip package by unpacking it into a private temporary folder and tracking, for each entry
 * name, the file that currently holds that entry's content. Readers get a stream on that file.
 * Writers get a TemporaryOutputStream on a fresh temporary file, which becomes the entry's content
 * only if save() was called before the stream closes; otherwise the file is deleted. Only one
 * write stream per entry may be open at a time, and saveZip refuses to run while any is open.
 * saveZip packs the current files into a new zip that replaces the original, and dispose closes
 * any open streams and deletes the whole temporary folder.
 */
package com.torrimex.jdbc.driver.xlsx.part;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class XlsFileHelper {

    /**
     * A buffered stream onto one entry's temporary file. getEntryTemporaryOutputStream registers
     * it in temporaryOutputstream, and it removes itself from there on its first close, whether
     * that close succeeds or fails.
     */
    class TemporaryOutputStream extends BufferedOutputStream {

        File tmpFile;
        File currentFile;
        String entryName;
        /**
         * Only save() sets this flag; close() reads it to decide whether the temporary file
         * replaces the entry's content or is deleted.
         */
        boolean saved = false;
        /**
         * This flag makes close() run only once: a second call, such as a writer's finally calling
         * close after save(), just logs and returns.
         */
        boolean closed = false;

        public TemporaryOutputStream(File file, File currentFile, String entryName) throws FileNotFoundException {
            super(new FileOutputStream(file));
            this.tmpFile = file;
            this.currentFile = currentFile;
            this.entryName = entryName;
            Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.0"), this.tmpFile.getAbsolutePath()));

        }

        
        /**
         * The flag must be set before close() runs, so the file is registered as the entry's
         * content rather than deleted.
         */
        public void save() throws Exception {
            Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.1"), this.tmpFile.getAbsolutePath()));
            this.saved = true;
            close();
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.2"), this.tmpFile.getAbsolutePath()));
                return;
            } else {
                Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.3"), this.tmpFile.getAbsolutePath()));   
            }
            
            try {
                // The buffered bytes are flushed and the file is closed before it is either
                // registered or deleted.
                super.close();
                if (this.saved) {
                    // The new file replaces the entry's mapping, and the file it displaced is
                    // deleted, whether that was the extracted copy or an earlier saved write; a
                    // failed delete is only logged. For example, two saved writes of one entry
                    // leave only the second file.
                    File old = temporaryFiles.put(this.entryName, this.tmpFile);
                    if (old != null) {
                        try {
                            Files.delete(old.toPath());
                            Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.4"), old.getAbsolutePath()));
                        } catch (Throwable t) {
                            Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.5"), old.getAbsolutePath()), t);
                        }
                    }
                } else {
                    // An unsaved stream deletes its own file, so the entry keeps its previous
                    // content.
                    try {
                        Files.delete(this.tmpFile.toPath());
                        Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.6"), this.tmpFile.getAbsolutePath()));
                    } catch (Throwable t) {
                        Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.7"), this.tmpFile.getAbsolutePath()), t);
                    }
                }
            } catch (Throwable t) {
                // A failure in the underlying close is logged and rethrown, but the finally below
                // still unregisters the stream and marks it closed.
                Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.8"), this.tmpFile.getAbsolutePath()), t);
                throw t;
            } finally {
                // Unregistering frees the entry for a new write stream and lets saveZip and
                // deleteEntryInsideZip go ahead.
                temporaryOutputstream.remove(this.entryName);
                this.closed = true;
            }
        }
    }

    /**
     * The zip on disk that init reads and saveZip overwrites.
     */
    private File zipFilePath;

    /**
     * Created by init, this folder holds the extracted entries and every write file; dispose
     * deletes it along with all its content.
     */
    private File tempFolder;

    /**
     * The keys of this map are exactly the entries saveZip writes, so removing a key drops that
     * entry from the rebuilt zip.
     */
    private HashMap<String /** entryName */
    , File /** Fichier dans tmp */
    > temporaryFiles = new HashMap<>();

    /**
     * Write streams that are open at present, with at most one per entry name.
     */
    private HashMap<String /** entryName */
    , TemporaryOutputStream
    > temporaryOutputstream = new HashMap<>();
    
    /**
     * The whole zip is extracted during construction, so every later call works on the temporary
     * copies and not on the zip itself.
     */
    public XlsFileHelper(File zipFile) throws Exception {
        this.zipFilePath = zipFile;
        Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.9"), this.zipFilePath.getAbsolutePath()));
        try {
            init();
        } catch (Exception e) {
            // No helper is returned to dispose of, so the temporary folder goes now.
            dispose();
            throw e;
        }
    }

    private void init() throws Exception {
        // Files.createTempDirectory builds the folder name from the class name as a prefix plus a
        // random suffix.
        this.tempFolder = Files.createTempDirectory(XlsFileHelper.class.getName()).toFile();
        Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.10"), this.tempFolder.getAbsolutePath()));
        ZipFile zipFile = new ZipFile(this.zipFilePath);
        BufferedOutputStream bos = null;
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // A directory entry such as "xl/" holds no content; the folders of the files are
                // made below.
                if (entry.isDirectory()) {
                    continue;
                }
                InputStream entryStream = zipFile.getInputStream(entry);
                // The entry name is resolved under the temporary folder, so the separators in the
                // name become subfolders.
                File entryFile = new File(this.tempFolder, entry.getName());
                // Canonical paths are compared, so a name whose parent references resolve outside
                // the temporary folder stops the extraction with an IOException.
                if (!entryFile.getCanonicalFile().toPath().startsWith(this.tempFolder.getCanonicalFile().toPath())) {
                    entryStream.close();
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                entryFile.getParentFile().mkdirs(); // S'assure que le chemin du fichier existe

                bos = new BufferedOutputStream(new FileOutputStream(entryFile));
                byte[] buffer = new byte[4096];
                // The entry is copied in blocks of up to 4096 bytes until read returns -1 at its
                // end.
                int read = entryStream.read(buffer, 0, buffer.length);
                while (read > -1) {
                    bos.write(buffer, 0, read);
                    read = entryStream.read(buffer, 0, buffer.length);
                }
                // Setting bos to null after the close means the finally only closes a stream that
                // a failed copy left open.
                bos.close();
                bos = null;
                // The extracted file is registered under the entry's full name, which is the key
                // every other method uses.
                this.temporaryFiles.put(entry.getName(), entryFile);
            }
        }

        finally {
            // Closing the ZipFile also closes any entry input streams opened from it.
            if (zipFile != null) {
                zipFile.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * Opens the entry's current file, which after a saved write is the new file rather than the
     * extracted copy; the caller owns the returned stream and must close it.
     */
    public InputStream getInputStreamFromZipStream(String entryName) throws FileNotFoundException {
        File file = this.temporaryFiles.get(entryName);
        return new BufferedInputStream(new FileInputStream(file));
    }

    public void deleteEntryInsideZip(String entryName) throws Exception {
        // The extracted file is deleted and the entry leaves temporaryFiles, so saveZip leaves it
        // out of the zip.
        File file = this.temporaryFiles.get(entryName);
        if (file == null) {
            throw new Exception(String.format(Messages.getString("XlsFileHelper.11"), entryName));
        }

        // An entry that has an open write stream cannot be deleted.
        TemporaryOutputStream tos = this.temporaryOutputstream.get(entryName);
        if (tos != null) {
            throw new Exception(String.format(Messages.getString("XlsFileHelper.12"), entryName));
        }

        if (Files.exists(file.toPath())) {
            Files.delete(file.toPath());
            this.temporaryFiles.remove(entryName);
        } else {
            throw new Exception(String.format(Messages.getString("XlsFileHelper.13"), entryName));
        }
    }

    /**
     * Precondition: the entry exists and has no open write stream; if either check fails, the
     * method throws before any file is created.
     */
    public TemporaryOutputStream getEntryTemporaryOutputStream(String entryName) throws Exception {
        File file = this.temporaryFiles.get(entryName);
        if (file == null) {
            throw new Exception(String.format(Messages.getString("XlsFileHelper.14"), entryName));
        }

        TemporaryOutputStream tos = this.temporaryOutputstream.get(entryName);
        if (tos != null) {
            throw new Exception(String.format(Messages.getString("XlsFileHelper.15"), entryName));
        }

        String tmpFileName = entryName;
        // on supprime les / de la chaine du nom du fichier pour éviter les problèmes de création de fichier
        if (entryName.contains("/")) {
            // Only the last path segment is kept, so xl/sharedStrings.xml gives sharedStrings.xml,
            // which becomes the temporary file's suffix.
            tmpFileName = entryName.substring(entryName.lastIndexOf("/") + 1);
        }
        // The file is created directly in the temporary folder with a random middle part, so
        // repeated writes of one entry never share a file; the stream is registered before it is
        // returned.
        this.temporaryOutputstream.put(entryName, tos = new TemporaryOutputStream(Files.createTempFile(this.tempFolder.toPath(), "tmpWrite", tmpFileName).toFile(), file, entryName));

        return tos;
    }

    /**
     * Must be called after every write stream is closed: saved writes are then recorded in
     * temporaryFiles and unsaved ones have been deleted.
     */
    public void saveZip() throws Exception {
        // On s'assure qu'on a bien fermer tous les TemporaryOutputstream
        if (!this.temporaryOutputstream.isEmpty()) {
            throw new Exception(Messages.getString("XlsFileHelper.19"));
        }
        
        ZipOutputStream zos = null;
        File file = null;
        try {
            // The new zip is built inside the temporary folder, so the original file stays intact
            // until the final move.
            file = Files.createTempFile(this.tempFolder.toPath(), "tmp", ".tmp.zip").toFile();
            Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.22"), file.getAbsolutePath()));
            zos = new ZipOutputStream(new FileOutputStream(file));
            // Entries are written in the HashMap's iteration order, not in the order of the
            // original zip.
            for (String entryName : this.temporaryFiles.keySet()) {
                // The new ZipEntry carries only the name, so each entry is written with
                // ZipOutputStream's default compression.
                ZipEntry entry = new ZipEntry(entryName);
                try {
                    zos.putNextEntry(entry);
                    InputStream entryStream = null;
                    try {
                        entryStream = new BufferedInputStream(new FileInputStream(this.temporaryFiles.get(entryName)));

                        byte[] buffer = new byte[4096];
                        int read = entryStream.read(buffer, 0, buffer.length);
                        while (read > -1) {
                            zos.write(buffer, 0, read);
                            read = entryStream.read(buffer, 0, buffer.length);
                        }
                        // Closing the zip entry
                        zos.closeEntry();

                    } finally {
                        if (entryStream != null) {
                            try {
                                entryStream.close();
                            } catch (Exception ex) {
                            }
                        }
                    }

                } catch (Exception ex) {
                    // A failure in any entry is rethrown naming that entry; the partial zip stays
                    // in the temporary folder and the original is left untouched.
                    throw new Exception(String.format(Messages.getString("XlsFileHelper.23"), entryName), ex);
                }
            }
            // Closing writes the end of the zip; a failure here keeps the original file.
            zos.close();
        } finally {
            // After a successful close this second close has no effect; after a failure it
            // releases the partial file.
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception e) {
                }
            }
        }
        // Only reached when the whole zip was written and closed; REPLACE_EXISTING overwrites the
        // original zip.
        Files.move(file.toPath(), this.zipFilePath.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Logger.getLogger(XlsFileHelper.class.getName()).log(Level.INFO, String.format(Messages.getString("XlsFileHelper.24"), file.toPath().toString(), this.zipFilePath.toPath().toString()));
    }

    /**
     * Open write streams are closed without being saved, so their content is dropped, and then the
     * temporary folder is removed; the constructor also calls this when extraction fails.
     */
    public void dispose() {
        try {
            // Each close removes its stream from the map, so a copy of it is iterated.
            for (TemporaryOutputStream os : new ArrayList<>(this.temporaryOutputstream.values())) {
                try {
                    os.close();
                } catch (Exception e) {
                    
                }
            }

            this.temporaryOutputstream.clear();

            // The walk is depth first: each file is deleted when it is visited and each folder
            // once its content is gone, with the temporary folder itself last. A failed delete
            // stops the walk, and the error is only printed.
            Files.walkFileTree(this.tempFolder.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;

                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live key set of temporaryFiles, so later writes, saves and deletes show up in
     * it.
     */
    public Set<String> getTemporaryFilesNames() {
        return null != this.temporaryFiles ? this.temporaryFiles.keySet() : Collections.<String>emptySet();
    }

}
