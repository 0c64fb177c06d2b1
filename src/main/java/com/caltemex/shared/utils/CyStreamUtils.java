package com.caltemex.shared.utils;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.functional.ICyFunc;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.validation.constraints.NotNull;

import org.xml.sax.InputSource;

@SuppressWarnings("WeakerAccess")
public final class CyStreamUtils
{
    @CyConst
    final static int COPY_BUFFER_SIZE = 100 * 1024;
    @CyConst
    private final static String UTF8_ERROR_MSG = CySharedResources.verbatim("UTF-8 encoding not supported by this Java implementation?!?!");

    private CyStreamUtils()
    {
        throw new CyUtilityCtorException();
    }

    /**
     * Creates an input stream from a disk file; it is up to the caller to close the stream when done with creating a stream
     * with this method.
     *
     * @param path  path to the file
     *
     * @return an input stream for the file requested; the return value is never null - an exception is thrown if the file could
     *  not be opened.
     * @throws FileNotFoundException
     */
    public static InputStream createByteStream(final @NotNull Path path) throws FileNotFoundException
    {
        return new FileInputStream(path.toFile());
    }

    /**
     * converts in-memory text to an inputStream (this is great for including files as string constants
     * in the code).
     *
     * @param text  the text to convert
     *
     * @return inputStream representing 'text'; it is up to the caller to close the stream when done
     */
    public static InputStream createMemoryStream(final @NotNull String text)
    {
        InputStream is = null;

        try
        {
            // The charset-name overload declares UnsupportedEncodingException. UTF-8 is required
            // on every Java platform, so the catch only guards, and after CyAssert.fail the result
            // stays null.
            byte[] data = text.getBytes(StandardCharsets.UTF_8.toString());
            is = new ByteArrayInputStream(data);
        }
        catch (UnsupportedEncodingException e)
        {
            CyAssert.fail(UTF8_ERROR_MSG);
        }

        return is;
    }

    /**
     * converts in-memory text to a Reader (this is great for including files as string constants
     * in the code).
     *
     * @param text  the text to convert
     *
     * @return Reader representing 'text'; it is up to the caller to close the Reader when done
     */
    public static InputStreamReader createMemoryReader(final @NotNull String text)
    {
        InputStreamReader result = null;
        try
        {
            // The reader owns the memory stream, so closing the reader also releases it.
            result = new InputStreamReader(createMemoryStream(text), StandardCharsets.UTF_8.toString());

        }
        catch (UnsupportedEncodingException e)
        {
            CyAssert.fail(UTF8_ERROR_MSG);
        }
        return result;
    }

    /**
     * Creates an InputSource for a source file with UTF-8 encoding on disk specified via a Path object; it is up to the caller to
     * close the stream inside the InputSource
     *
     * @param path  path to the file
     *
     * @return an InputSource for specified source file; stream encoding is UTF8, the return value is never null
     * @throws FileNotFoundException
     */
    public static InputSource createInputSource(final @NotNull Path path) throws FileNotFoundException
    {
        return createInputSource(path, StandardCharsets.UTF_8);
    }

    /**
     * Creates an InputSource for a source file specified via a Path object; it is up to the caller to close the stream inside the
     * InputSource
     *
     * @param path      path to the file
     * @param encoding  encoding of the source file e.g. "UTF-8".
     *
     * @return an InputSource for specified source file; the return value is never null.
     * @throws FileNotFoundException
     */
    public static InputSource createInputSource(final @NotNull Path path, Charset encoding) throws FileNotFoundException
    {
        // The opened FileInputStream belongs to the returned InputSource, and the caller must
        // close it.
        return createInputSource(createByteStream(path), encoding);
    }

    /**
     * Creates an InputSource for the input stream specified; it is up to the caller to close the input stream.
     *
     * @param stream   stream to be wrapped as an InputSource
     * @param encoding the encoding value
     *
     * @return an InputSource for specified stream
     * @throws FileNotFoundException
     */
    public static InputSource createInputSource(final @NotNull InputStream stream, Charset encoding)
            throws FileNotFoundException
    {
        final InputSource is = new InputSource(stream);
        // The encoding is passed to the parser as the charset's canonical name, for example
        // "UTF-8".
        is.setEncoding(encoding.toString());
        return is;
    }

    /**
     * Creates an InputSource for the specified text; it is up to the caller to close the stream inside the InputSource
     *
     * @param text  the text to convert
     *
     * @return an InputSource for specified text; the stream encoding is UTF8.
     */
    public static InputSource createInputSource(final @NotNull String text)
    {
        InputSource is = new InputSource(createMemoryStream(text));
        is.setEncoding(StandardCharsets.UTF_8.toString());
        return is;
    }

    /**
     * copy 'source' to 'target'
     *
     * @param source  the source stream
     * @param target  the destination stream
     *
     * @throws IOException          when the read or write fail for any reason.
     * @throws InterruptedException when the thread is interrupted or ICyFunc<Boolean> isCancelled is true.
     */
    public static void copyStream(final InputStream source, final OutputStream target, final ICyFunc<Boolean> isCancelled)
            throws IOException, InterruptedException
    {
        final byte[] buffer = new byte[COPY_BUFFER_SIZE];
        boolean eof = false;
        do
        {
            // A read of 0 bytes writes nothing and the loop continues. Only -1 ends the copy.
            final int actualReadSize = source.read(buffer, 0, buffer.length);
            switch (actualReadSize)
            {
                case -1:
                    eof = true;
                    break;
                case 0:
                    break;
                default:
                    target.write(buffer, 0, actualReadSize);
                    break;
            }

            // Interruption and cancellation are checked after every chunk, including the final
            // one. A cancel raised during the last read still throws. Neither stream is closed or
            // flushed here.
            if (Thread.currentThread().isInterrupted())
            {
                throw new InterruptedException();
            }

            // A null isCancelled means the copy cannot be cancelled.
            if (isCancelled != null && isCancelled.run().equals(Boolean.TRUE))
            {
                throw new InterruptedException();
            }

        } while (!eof);
    }

    /**
     * Reads the remaining content of the given stream as UTF-8 and returns it as a new in-memory stream. The given stream
     * is read to its end but not closed. When done with the return value, the caller needs to close it.
     */
    public static InputStream createResetableStream(final @NotNull InputStream stream) throws IOException
    {
        // The bytes are decoded as UTF-8 and then re-encoded. Malformed input comes back with
        // replacement characters instead of the original bytes, and the whole content is held in
        // memory.
        return new ByteArrayInputStream(readAll(new InputStreamReader(stream, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }

    public static String readAll(final @NotNull InputStreamReader src) throws IOException
    {
        int size = 1024;
        StringBuilder sb = new StringBuilder();
        final char[] buffer = new char[size];
        int len;
        // Reads 1024 chars at a time until -1. The reader is left open for the caller.
        while ((len = src.read(buffer)) >= 0)
        {
            sb.append(buffer, 0, len);
        }
        return sb.toString();
    }

    public static String readAll(final @NotNull Path file) throws IOException
    {
        String content;
        // The file is always decoded as UTF-8, and try-with-resources closes it even when reading
        // fails.
        try (InputStreamReader reader = new InputStreamReader( new FileInputStream(file.toFile()), StandardCharsets.UTF_8))
        {
            content = CyStreamUtils.readAll(reader);
        }
        return content;
    }
}
