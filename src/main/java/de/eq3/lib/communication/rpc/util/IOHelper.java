package de.eq3.lib.communication.rpc.util;

import de.eq3.lib.util.Eq3Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Helper class for IO stuff.
 * 
 */
public class IOHelper {

    /**
     * Default buffer
     */
    public static final int DEFAULT_BUFFER_SIZE = 10240;

    /**
     * Internal logger
     */
    private static final Eq3Logger log = new Eq3Logger(IOHelper.class);

    /**
     * Accepts files ending with ".zip".
     */
    public static final FileFilter ZipFilter = new FileFilter() {

        @Override
        public boolean accept(File path) {
            String name = path.getAbsolutePath();
            return name.endsWith(".zip");
        }
    };

    /**
     * Accepts directories whose name does not start with a dot.
     */
    public static final FileFilter DirFilter = new FileFilter() {

        @Override
        public boolean accept(File path) {
            String name = path.getName();
            return path.isDirectory() && !name.startsWith(".");
        }
    };

    /**
     * Filter zip archive files in given directory.
     * 
     * @param directory
     *            The directory
     * @return The list of zip archives
     */
    public static List<File> filterZips(File directory) {
        Ensure.ensureNotNull(directory, "No file given to filter!");
        Ensure.ensure(directory.isDirectory(), "Given path is no directory: %s", directory);

        return Arrays.asList(directory.listFiles(ZipFilter));
    }

    /**
     * Filter directories in given directory.
     * 
     * @param directory
     *            The directory
     * @return The list of directories
     */
    public static List<File> filterDirs(File directory) {
        Ensure.ensureNotNull(directory, "No file given to filter!");
        Ensure.ensure(directory.isDirectory(), "Given path is no directory: %s", directory);

        return Arrays.asList(directory.listFiles(DirFilter));
    }

    /**
     * Collect the files in the given directory that match any of the filters.
     * 
     * @param directory
     *            The directory
     * @param filter
     *            The filter
     * @return The matching files in directory
     */
    public static List<File> filterPath(File directory, FileFilter... filter) {
        Ensure.ensureNotNull(directory, "No file given to filter!");
        Ensure.ensure(directory.isDirectory(), "Given path is no directory: %s", directory);

        List<File> result = new ArrayList<File>();

        for (File file : directory.listFiles()) {
            for (FileFilter fileFilter : filter) {
                if (fileFilter.accept(file)) {
                    result.add(file);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Cloase stream without throwing exceptions.
     * 
     * @param closeable
     *            The stream
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                log.error("Can not close resource: " + closeable, e);
            }
        }
    }

    /**
     * Cloase stream without throwing exceptions.
     * 
     * @param closeable
     *            The stream
     */
    public static void safeClose(XMLStreamReader closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (XMLStreamException e) {
                log.error("Can not close resource: " + closeable, e);
            }
        }
    }

    /**
     * Cloase stream without throwing exceptions.
     * 
     * @param closeable
     *            The stream
     */
    public static void safeClose(XMLStreamWriter closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (XMLStreamException e) {
                log.error("Can not close resource: " + closeable, e);
            }
        }
    }

    /**
     * Cloase stream without throwing exceptions.
     * 
     * @param closeable
     *            The stream
     */
    public static void safeClose(ZipFile closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                log.error("Can not close resource: " + closeable, e);
            }
        }
    }

    /**
     * Transfer given stream to destination using buffered streams; both
     * streams are closed afterwards.
     * 
     * @param inputStream
     *            The input stream
     * @param outputStream
     *            The output stream
     * @throws IOException
     *             Thrown when writing fails
     */
    public static void writeStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        BufferedInputStream input = null;
        BufferedOutputStream output = null;

        try {
            input = new BufferedInputStream(inputStream, DEFAULT_BUFFER_SIZE);
            output = new BufferedOutputStream(outputStream, DEFAULT_BUFFER_SIZE);

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        }
        finally {
            safeClose(output);
            safeClose(input);
        }
    }

    /**
     * Cloase stream without throwing exceptions.
     * 
     * @param closeable
     *            The stream
     */
    public static void safeClose(Object closeable) {
        if (closeable != null) {
            try {
                Method close = closeable.getClass().getMethod("close");
                close.invoke(closeable);
            }
            catch (NoSuchMethodException e) {
                log.error("Closeable without close() method?", closeable);
            }
            catch (InvocationTargetException e) {
                log.error("Can not close resource: " + closeable, e.getTargetException());
            }
            catch (IllegalAccessException e) {
                log.error("Can not close resource: " + closeable, e);
            }
        }
    }

    /**
     * Get the filesystem path of a file in classpath.
     * 
     * @param path
     *            The classpath
     * 
     * @return The filesystem path
     * 
     * @throws URISyntaxException
     *             Thrown when the path is bad
     */
    public static String filePathInClassPath(String path) throws URISyntaxException {
        return filePathInClassPath(IOHelper.class, path);
    }

    /**
     * Get the filesystem path of a file in classpath.
     * 
     * @param loader
     *            The class used to look up the resource
     * @param path
     *            The classpath
     * 
     * @return The filesystem path
     * 
     * @throws URISyntaxException
     *             Thrown when the path is bad
     */
    public static String filePathInClassPath(Class<?> loader, String path) throws URISyntaxException {
        return new File(loader.getResource(path).toURI()).getAbsolutePath();
    }

    /**
     * Combine path with system properties seperator.
     * 
     * @param parts
     *            The path parts
     * 
     * @return The full path
     * 
     */
    public static String path(String... parts) {
        String result = null;
        for (String part : parts) {
            if (result == null) {
                result = part;
            }
            else {
                result = result + File.separatorChar + part;
            }
        }

        return result;
    }

}
