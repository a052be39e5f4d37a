package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.Main;
import de.normebex.java.blub.client.model.IResource;
import de.normebex.java.blub.client.model.exceptions.InvalidResourceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Factory parsing a resource identifier/path to return an IResource instance.
 * <br>
 * If the string matches {@code "-"}, the resource can be accessed with
 * {@code System.in} and {@code System.out}.<br>
 * If the string matches {@code {PROTOCOL}://*}, it will be interpreted as a
 * full qualified URL.<br>
 * If the string matches {@code {alphanum}:\d{1-5}} the resource is accessed
 * via TCP.
 */
public class ResourceFactory {

    private static final Pattern URL_PATTERN = Pattern.compile(
            "^[a-z]{2,}://.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE_PATTERN = Pattern.compile(
            "^(([a-z]:\\\\|/)|\\/|\\.\\/|\\.\\.\\/|\\/).*", Pattern.
            CASE_INSENSITIVE);
    private static final Pattern HOST_PATTERN = Pattern.compile(
            "(((\\d{1,3}\\.){3}\\d{1,3})|([a-z0-9.-]+)):\\d{1,5}",
            Pattern.CASE_INSENSITIVE);

    /**
     * Generates a resource object, valid for the given input.
     *
     * @param res The string determining the resource.
     * @return The generated resource object.
     * @throws IOException If the URL is malformed, the socket could not be
     * connected or the resource could not be determined.
     */
    public static IResource getInstance(String res) throws IOException {
        // "-" is tested before any pattern.
        if ("-".equals(res)) {
            /*
             * Use std in/out
             */
            return new StdIOResource();
        }
        /*
         * Check if matches to a valid URL Regex
         */
        final Matcher urlMatcher = URL_PATTERN.matcher(res);

        // The URL pattern needs at least two letters before "://", so a drive path like "c:\" does
        // not match here and falls through to the file pattern.
        if (urlMatcher.matches()) {
            /*
             * Try generating a URL from this
             */
            try {
                return new URLResource(res);
            } catch (final MalformedURLException e) {
                throw e;
            }
        }
        /*
         * Check if matches to a valid local file format
         */
        final Matcher fileMatcher = FILE_PATTERN.matcher(res);

        if (fileMatcher.matches()) {
            /*
             * Try generating a file URL from this
             */
            res = res.replace('\\', '/');
            // Relative paths are resolved against the directory of the code source of Main, not
            // the working directory. Example: "/opt/app/client.jar" plus "./data.csv" gives
            // "/opt/app/./data.csv". A drive path such as "c:/data.csv" is absolute and only gets
            // the leading '/' of a URL path.
            if (res.indexOf(':') == 1) {
                res = '/' + res;
            } else if (res.charAt(0) != '/') {
                /*
                 * Insert the local directory path if the given res is relative
                 */
                String absAsmPath;
                //Url-decode the path
                absAsmPath = URLDecoder.decode(
                        Main.class.getProtectionDomain().
                        getCodeSource().getLocation().
                        getPath(), "UTF-8");
                // The location is a URL path, whose separator is '/' on every system.
                absAsmPath = absAsmPath.substring(0, absAsmPath.lastIndexOf('/') + 1);

                res = absAsmPath + res;
            }
            res = "file://" + res;
            try {
                return new URLResource(res);
            } catch (final MalformedURLException e) {
                throw e;
            }
        }
        /*
         * Check ip
         */
        final Matcher hostMatcher = HOST_PATTERN.matcher(res);

        if (hostMatcher.matches()) {
            // HOST_PATTERN allows only one ':', so the split gives host and port. Ports above
            // 65535 match the pattern but InetSocketAddress rejects them with
            // IllegalArgumentException.
            final String[] netAddr = res.split(":");
            try {
                return new SocketResource(netAddr[0], Integer.parseInt(netAddr[1]));
            } catch (final IOException e) {
                throw e;
            }
        }

        throw new InvalidResourceException(
                "Resource is wheter a network or local address, neither a valid URL");
    }
}
