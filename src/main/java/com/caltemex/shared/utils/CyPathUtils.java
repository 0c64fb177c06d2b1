/*
 * Static helpers for file names and paths: extension checks and edits on names, turning resources
 * and URIs into Paths, listing and searching directories, deleting files and trees, and rewriting
 * paths as relative or with a new prefix. The class holds no state, and each call stands alone.
 * The listing methods rely on File.listFiles, which gives null for a non-directory or an I/O
 * error; contents passes that null back, while the other listers treat it as nothing found.
 * getFiles and getFilesWithName share getFilesRecursive with different filters, deleteFolder walks
 * depth-first and calls deleteFile on each entry, and getRelativePortion uses uriToPath to turn a
 * relativized URI back into a Path.
 */
package com.caltemex.shared.utils;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySystemInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public final class CyPathUtils
{
    /**
     * Throwing here stops any instance from being made, even by reflection.
     */
    private CyPathUtils() throws CyUtilityCtorException
    {
        throw new CyUtilityCtorException();
    }

    public static boolean hasFileExtension(final @NotNull String filename, final @NotNull @Size(min = 1) String extension)
    {
        // An empty extension makes charAt throw before the check can run.
        CyAssert.check( extension.charAt(0) == '.', CySharedResources.verbatim("extension is required to start with a '.'"));
        // If the extension is longer than the file name, the start offset is negative and
        // regionMatches returns false; for example "A.TXT" with ".txt" gives true.
        return filename.regionMatches(
            true,                            // case insensitive
            filename.length() - extension.length(),     // starting offset at end of filename
            extension,
            0, extension.length()    // compare all of the extension
        );
    }

    public static String replaceFileExtension(final @NotNull String filename, final @NotNull @Size(min = 1) String extension)
    {
        CyAssert.check( extension.charAt(0)=='.', CySharedResources.verbatim("extension must start with a '.'"));
        // Only the last dot counts, so "a.tar.gz" with ".zip" gives "a.tar.zip", and a name with
        // no dot just gets the extension appended.
        return removeFileExtension(filename) + extension;
    }

    public static String removeFileExtension(final @NotNull String filename)
    {
        String result;
        // The whole string is searched, so a dot in a folder part also counts; ".bashrc" gives an
        // empty string.
        final int index = filename.lastIndexOf('.');
        if ( index >= 0)
        {
            result = filename.substring(0, index);
        }
        else
        {
            result = filename;
        }
        return result;
    }

    /**
     * Returns the path of the resource file specified.
     *
     * @param cls   the class that should be used to resolve the resource
     * @param rsc   the name of the resource file
     * @return  returns the path of the resource file specified
     */
    public static Path getResourceFile(final @NotNull Class<?> cls, final @NotNull String rsc) throws URISyntaxException
    {
        URL url = cls.getResource(rsc);
        return Paths.get(url.toURI());
    }

    public static String getFileExtension(final @NotNull Path filename)
    {
        // Only the file name is searched, so a dot in a folder name is no extension.
        final Path name = filename.getFileName();
        String asStr = name == null ? CyStringUtils.EMPTY : name.toString();
        int index = asStr.lastIndexOf('.');
        // The result keeps the dot, for example "a/b.txt" gives ".txt". It is null when the file
        // name has no dot.
        return (index >= 0) ? asStr.substring(index) : null;
    }

    /**
     * Returns the name of the directory that contains the given path.
     *
     * @param path  filepath to get the directory name from
     * @return  name of the containing directory or null if there is none
     */
    public static String getDirectoryName(final @NotNull Path path)
    {
        String ret;
        final Path parentDir = path.getParent();
        // getFileName is null when the parent is a root, so "/c.txt" gives null, as does "c.txt",
        // which has no parent; "/a/b/c.txt" gives "b".
        final Path parentDirName = (parentDir == null) ? null : parentDir.getFileName();
        ret = (parentDirName == null) ? null : parentDirName.toString();
        return ret;
    }

    public static Path uriToPath(final URI uri)
    {
        String pathPortion;
        if (CySystemInfo.getInstance().isWindows())
        {
            pathPortion = uri.getPath();
            // A file URI path looks like "/C:/x/y" on Windows, and the leading slash is dropped to
            // give "C:/x/y"; relative paths such as "b/c" fail this test and stay as they are.
            if (pathPortion.length() > 2 && pathPortion.charAt(0) == '/' && pathPortion.charAt(2) == ':')
            {
                pathPortion = uri.getPath().substring(1);
            }
        }
        else
        {
            pathPortion = uri.getPath();
        }
        return Paths.get(pathPortion);
    }


    public static List<Path> contents(final Path parent)
    {
        // The order of the entries is whatever listFiles returns, and it is not sorted.
        final File[] files = parent.toFile().listFiles();
        List<Path> paths = null;
        if (files!=null)
        {
            final List<File> children = Arrays.asList(files);
            paths = children.stream().map(f -> f.toPath()).collect(Collectors.toList());
        }
        return paths;
    }

    public static List<Path> getFiles(final Path root, final boolean recursive)
    {
        final List<Path> list = new ArrayList<>();
        final File rootFile = root.toFile();
        // A root that is not a directory gives an empty list, not null.
        if (rootFile!=null && rootFile.isDirectory())
        {
            if (recursive)
            {
                // The filter accepts every name, so every regular file found at any depth is
                // collected.
                getFilesRecursive(rootFile, new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        return true;
                    }
                }, list);
            }
            else
            {
                final File[] fileList = rootFile.listFiles();
                if (fileList!=null)
                {
                    // Only the direct children that are regular files are taken, and subfolders
                    // are skipped.
                    for (File file : fileList)
                    {
                        if (file.isFile())
                        {
                            list.add(file.toPath());
                        }
                    }
                }
            }
        }
        return list;
    }

    public static List<Path> getFilesWithName(final Path root, final String matchName)
    {
        final List<Path> list = new ArrayList<>();
        final File rootFile = root.toFile();
        if (rootFile!=null && rootFile.isDirectory())
        {
            getFilesRecursive(
                rootFile
                , new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        // The whole name must match, ignoring case, so "readme.md" finds
                        // "README.MD" but not "readme.md.bak".
                        return name.equalsIgnoreCase(matchName);
                    }
                }
                , list
            );
        }
        return list;
    }

    private static void getFilesRecursive(final File parent, final FilenameFilter filter, final List<Path> list)
    {
        final File[] fileList = parent.listFiles();
        if (fileList!=null)
        {
            for (File file : fileList)
            {
                // Anything that is not an accepted file goes to the else branch, including files
                // the filter rejects; for those, listFiles returns null and nothing is added.
                if (file.isFile() && filter.accept(file, file.getName()))
                {
                    list.add(file.toPath());
                }
                else
                {
                    getFilesRecursive(file, filter, list);
                }
            }
        }
    }

    public static String removeExtension(final @NotNull Path path)
    {
        String ret = null;
        final Path fileName = path.getFileName();
        if (fileName != null)
        {
            // Only the last name element is used, so "/a/b.tar.gz" gives "b.tar"; a root path has
            // no file name and gives null.
            ret = FilenameUtils.removeExtension(fileName.toString());
        }
        return ret;
    }

    /**
     * Returns true for a path that does not exist, because deleteFile treats a missing target as
     * done.
     */
    public static boolean deleteFolder(final @NotNull File file)
    {
        boolean result = true;

        // Children are deleted first because File.delete fails on a non-empty directory. Because
        // of the short-circuit, later siblings are skipped after the first failure. A link is not
        // followed: only the link itself is deleted, never what it points to.
        final File[] contents = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (contents != null)
        {
            for (final File f : contents)
            {
                result = result && deleteFolder(f);
            }
        }
        result = result && deleteFile(file);

        return result;
    }

    public static boolean deleteFile(final @NotNull File file)
    {
        boolean result;

        final boolean exists = file.exists();
        final boolean isRealFile= (exists && file.isFile());
        final boolean isRealFolder = (exists && file.isDirectory());
        // exists() follows a link, so a link whose target is gone reports false; this test still
        // lets the link itself be deleted.
        final boolean isBrokenSymlink = (!exists && Files.isSymbolicLink(file.toPath()));

        if (isRealFile || isRealFolder || isBrokenSymlink)
        {
            try
            {
                result = file.delete();
            }
            catch (SecurityException e)
            {
                result = false;
            }
        }
        else
        {
            // Nothing to delete counts as success.
            result = true;
        }
        return result;
    }

    public static void deleteWithRetry(final @NotNull Path path) throws IOException
    {
        // Up to five attempts are made, one right after another with no pause, and the IOException
        // from the last attempt is passed to the caller.
        final int maxTries = 5;
        int count = 0;
        while( true )
        {
            ++count;
            try
            {
                // forceDelete also removes a directory together with everything in it.
                FileUtils.forceDelete(path.toFile());
                return;
            }
            catch( final IOException e )
            {
                if( maxTries == count ) throw e;
                if( count < maxTries ) continue;
            }
        }
    }

    public static Path getRelativePortion(final @NotNull Path base, final @NotNull Path fullPath)
    {
        final Path normalBase = base.normalize();
        final Path normalPath = fullPath.normalize();

        final Path rel;
        // startsWith compares whole name elements, so "/ab/x" is not under "/a".
        if (normalPath.startsWith(normalBase))
        {
            // Both Paths become absolute URIs; for base "/a" and path "/a/b/c.txt" the result is
            // the URI "b/c.txt", and equal paths give an empty path.
            final URI relUri = normalBase.toUri().relativize( normalPath.toUri() );
            rel = uriToPath(relUri);
        }
        else
        {
            // The caller gets back the path as it was given, not the normalized form.
            rel = fullPath;
        }
        return rel;
    }

    /**
     * The format of the pathConversions should be in the order of most restrictive item1 first. For example: "C:\\Users\\ABC\\" will come before "C:\\"
     */
    public static String substitutePrefix(final Path given, final List<CyPair<Path, String>> pathConversions)
    {
        String rslt = given.toString();
        for(final CyPair<Path, String> entry : pathConversions)
        {
            // This is also a check on whole name elements, and the first matching entry wins,
            // which is why narrower prefixes must come first.
            if(given.startsWith(entry.getItem1()))
            {
                rslt = replacePfx(given, entry.getItem1(), entry.getItem2());
                break; //just convert with first match
            }
        }
        return rslt;
    }

    private static String replacePfx(final Path given, final Path prefixToReplace, final String newPrefix)
    {
        final int len = prefixToReplace.toString().length();
        // The cut is by the string length of the prefix, so the separator after it stays:
        // "/home/u/doc.txt" with prefix "/home/u" (7 characters) and "H:" gives "H:/doc.txt".
        return newPrefix + given.toString().substring(len);
    }

    public static String toStringWithTrailingSlash(final @NotNull Path path)
    {
        final String sep = File.separator;
        String conv = path.toString();
        // An empty path stays empty, and a root such as "/" already ends with the separator, so it
        // is unchanged.
        if (!CyStringUtils.isNullOrEmpty(conv) && !conv.endsWith(sep))
        {
            conv = String.format(CySharedResources.verbatim("%1$s%2$s"), conv, File.separator);
        }
        return conv;
    }

    public static boolean isDirectoryEmpty(final Path directory)
    {
        boolean isEmpty = false;
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory))
        {
            isEmpty = !dirStream.iterator().hasNext();
        }
        catch (final IOException e)
        {
            // A missing path, a path that is not a directory, or an unreadable one all report not
            // empty.
            isEmpty = false;
        }
        return isEmpty;
    }

    public static String convertToForwardSlash(final String filename) {
        // replaceAll reads its first argument as a regular expression, not as plain text.
        return filename.replaceAll(CySharedResources.verbatim("\\\\"), CySharedResources.verbatim("/"));
    }
}
