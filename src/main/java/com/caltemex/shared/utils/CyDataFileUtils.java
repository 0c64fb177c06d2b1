package com.caltemex.shared.utils;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyErrCollector;
import com.caltemex.shared.CyFileExt;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.validation.constraints.NotNull;

/**
 * Layout of a CyData file: HEADER_STR, then the gzip-compressed content with its first
 * min(KEY_STR.length, size) bytes XORed with KEY_STR. writeFile and readFile must keep this layout
 * in step.
 */
public final class CyDataFileUtils {

    // The string to use to verify the identity of a CyData file.
    @CyConst
    private static final byte HEADER_STR[] = { 'P','S','O','C','C','R','E','A','T','O','R','D','A','T','A','F','I','L','E' };

    // The key to use for scrambling and unscrambling the start of the contents of a CyData file.
    @CyConst
    private static final byte KEY_STR[] = { 'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R' };

    private CyDataFileUtils() throws UnsupportedOperationException {
        throw new CyUtilityCtorException();
    }

    /**
     * Encodes the CyData source files in the given directory into the destination directory.
     * @param srcDirName The source directory containing all the files to be encoded.
     * @param dstDirName The destination directory containing all encoded files after
     *                   success. Only .cydatasrc files are encoded; each is written
     *                   under the same relative path with its extension replaced.
     * @return An CyErr to describe any encoding error.
     */
    public static CyErr encodeDirectory(@NotNull String srcDirName, @NotNull String dstDirName) {
        // A missing source directory returns OK with nothing written.
        CyErr err = CyErr.OK;
        File srcDir = new File(srcDirName);
        if (srcDir.exists()) {
            final Path srcDirPath = srcDir.toPath();
            final CyErrCollector fileErrs = new CyErrCollector(CySharedResources.translate("Errors encoding data files:"));

            // Walk the file tree to find only CyData source files.
            try {
                Files.walkFileTree(srcDir.toPath(), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        if (CyPathUtils.hasFileExtension(file.toString(), CyFileExt.CYDATASRC)) {
                            String relativeSrcName = srcDirPath.relativize(file).toString();
                            String relativeDstName = CyPathUtils.replaceFileExtension(relativeSrcName, CyFileExt.CYDATA);
                            Path dstFilePath = Paths.get(dstDirName, relativeDstName);
                            // A failing file does not stop the walk; its error is collected for the
                            // result.
                            fileErrs.addError(CyDataFileUtils.encode(file.toString(), dstFilePath.toString()));
                        }

                        return FileVisitResult.CONTINUE;
                    }
                });
                err = fileErrs.getCollectedErr();
            } catch (IOException | InvalidPathException e) {
                err = new CyErr(e, e.getLocalizedMessage());
            }
        }

        return err;
    }

    // Encodes the raw source file into the destination file.
    public static CyErr encode(@NotNull String srcFileName, @NotNull String dstFileName) {
        CyErr err = CyErr.OK;

        // Open the source file for reading raw data.
        try (InputStream is = new FileInputStream(srcFileName)) {

            // Open destination file for writing, creating its parent folders if needed.
            File dstFile = new File(dstFileName);
            // The file is created explicitly only when its parent folders were newly made.
            // Otherwise FileOutputStream below creates it.
            if (!dstFile.exists() && Paths.get(dstFile.getParent()).toFile().mkdirs()) {
                Files.createFile(dstFile.toPath());
            }
            // append=false truncates any existing destination file.
            try (OutputStream os = new FileOutputStream(dstFile, false)) {
                err = writeFile(is, os);
            }
        } catch (IOException e) {
            err = new CyErr(e, e.getLocalizedMessage());
        }

        return err;
    }

    public static CyErr writeFile(@NotNull InputStream src, @NotNull OutputStream dst) {
        final int bufferSize = 1024;
        CyErr err = CyErr.OK;
        byte buffer[] = new byte[bufferSize];

        // The compressed output is held whole in memory, because its first bytes are scrambled
        // before anything is written.
        try (ByteArrayOutputStream memStrm = new ByteArrayOutputStream()) {
            // Closing the gzip stream before toByteArray writes the gzip trailer. Reading memStrm
            // any earlier would give incomplete data.
            try (GZIPOutputStream gzStrm = new GZIPOutputStream(memStrm)) {
                int count;

                // Read in the raw data, compress it, and store in memStrm.
                while ((count = src.read(buffer, 0, buffer.length)) > 0) {
                    gzStrm.write(buffer, 0, count);
                }
            }

            buffer = memStrm.toByteArray();

            // Encode the compressed data.
            int len = Math.min(KEY_STR.length, buffer.length);
            for (int pos = 0; pos < len; pos++) {
                // XOR with the same key undoes itself, so readFile runs the identical loop to
                // decode.
                buffer[pos] = (byte) (buffer[pos] ^ KEY_STR[pos]);
            }

            // Write to destination file, along with the header string.
            dst.write(HEADER_STR, 0, HEADER_STR.length);
            dst.write(buffer, 0, buffer.length);
        } catch (IOException e) {
            err = new CyErr(e, e.getLocalizedMessage());
        }

        return err;
    }

    public static CyRsltOrErr<InputStream> readFile(@NotNull InputStream src) {
        CyRsltOrErr<InputStream> rslt;
        try {
            byte chkBuffer[] = new byte[HEADER_STR.length];

            // Read from the source file, and see if file starts with the header string.
            int lenHeader = src.read(chkBuffer, 0, HEADER_STR.length);

            // If the header size isn't equal to the length of the expected HEADER_STR,
            // then the file is definitely not a CyData file.
            boolean same = (lenHeader == HEADER_STR.length);

            // Compare byte by byte against HEADER_STR, stopping at the first mismatch.
            for (int pos = 0; same && pos < HEADER_STR.length; pos++) {
                same = (chkBuffer[pos] == HEADER_STR[pos]);
            }

            if (same) {
                int available = src.available();
                byte fileBuffer[] = new byte[available];

                // Reads from the stream at current position, which should be right after the header
                // string.
                int len = src.read(fileBuffer, 0, available);

                // Decode the file.
                len = Math.min(KEY_STR.length, len);
                for (int pos = 0; pos < len; pos++) {
                    fileBuffer[pos] = (byte) (fileBuffer[pos] ^ KEY_STR[pos]);
                }

                // Try to decompress the raw data if possible. If the file wasn't in fact a valid CyData
                // file,then the decompressed stream may contain invalid data. The caller will typically
                // validate the contents of the stream when parsing it, and if all checks pass, then the
                // file is truly a valid CyData file.
                ByteArrayInputStream inStream = new ByteArrayInputStream(fileBuffer);
                // GZIPInputStream reads the gzip header in its constructor. Data that is not gzip
                // fails here with an IOException and is returned as an error.
                rslt = new CyRsltOrErr<>(new GZIPInputStream(inStream));
            } else {
                rslt = new CyRsltOrErr<>(new CyErr(CySharedResources.translate("The file is not in the correct format to be a CyData file.")));
            }
        } catch (IOException e) {
            rslt = new CyRsltOrErr<>(new CyErr(e, e.getLocalizedMessage()));
        }

        return rslt;
    }

    public static CyRsltOrErr<InputStream> readFile(@NotNull Path filename) {
        CyRsltOrErr<InputStream> rslt;
        File file = new File(filename.toString());
        // The file stream can close here, because readFile has already copied the contents into
        // memory.
        try (FileInputStream fs = new FileInputStream(file)) {
            rslt = readFile(fs);
        } catch (IOException e) {
            rslt = new CyRsltOrErr<>(new CyErr(e, e.getLocalizedMessage()));
        }

        return rslt;
    }

    public static CyErr dumpFile(@NotNull Path filename, @NotNull String dest) {
        CyErr err = CyErr.OK;
        CyRsltOrErr<InputStream> rslt = readFile(filename);
        if (rslt.isOk()) {
            try (InputStream stream = rslt.getValue();
                 PrintWriter writer = new PrintWriter(dest, StandardCharsets.UTF_8.name())) {
                int val;
                while ((val = stream.read()) != -1) {
                    // Each byte is written as one char, so bytes above 0x7F come out as their
                    // Latin-1 code points encoded in UTF-8, not decoded as UTF-8 text.
                    writer.print((char) val);
                }
            } catch (IOException e) {
                err = new CyErr(e, CySharedResources.translate("Error dumping file '%1$s' to '%2$s'"),
                        filename.toString(), dest);
            }
        } else {
            err = rslt.getError();
        }

        return err;
    }
}
