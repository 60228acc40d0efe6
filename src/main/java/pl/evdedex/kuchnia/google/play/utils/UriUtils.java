/*
 * Static helpers that join endpoint paths and classify URI strings and Android Uris by scheme:
 * valid, file, web, and whether following one needs the network. MIME types are looked up from the
 * URL's file extension through MimeTypeMap.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helpers for URIs and the paths of service endpoints.
 */
public class UriUtils {

    private UriUtils() {
    }

    /**
     * Joins a base and a path with exactly one slash between them.
     */
    public static String combinePathParts(String base, String part) {
        // A null or empty side returns the other side unchanged, which may itself be null or
        // empty.
        if (base == null || base.isEmpty()) {
            return part;
        }
        if (part == null || part.isEmpty()) {
            return base;
        }
        // Only one slash is trimmed per side; for example "a/" and "/b" give "a/b", but "a//" and
        // "b" give "a//b".
        String left = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        String right = part.startsWith("/") ? part.substring(1) : part;
        return left + "/" + right;
    }

    /**
     * True when the text parses as a URI with a scheme.
     */
    public static boolean isUriValid(String uri) {
        if (uri == null) {
            return false;
        }
        try {
            // java.net.URI rejects malformed text that Uri.parse would accept. A relative path has
            // no scheme, so it counts as invalid here.
            return stringToJavaUri(uri).getScheme() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static boolean isFileUriValid(String uri) {
        // A plain path fails isUriValid because it has no scheme, so only text with the file
        // scheme passes here.
        return isUriValid(uri) && isFileUri(Uri.parse(uri));
    }

    public static boolean isHttpUri(Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        String scheme = uri.getScheme();
        // The comparison ignores case, so HTTPS matches too.
        return scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
    }

    /**
     * A URI with the file scheme, or with no scheme at all (a plain path).
     */
    public static boolean isFileUri(Uri uri) {
        return uri != null && (uri.getScheme() == null || uri.getScheme().equalsIgnoreCase("file"));
    }

    public static String getMimeType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        // No extension means there is no type to look up.
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        // The MIME map is keyed by lower-case extensions, so an upper-case extension such as JPG
        // is lowered first.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    public static URI stringToJavaUri(String uri) throws URISyntaxException {
        return new URI(uri);
    }

    /**
     * Whether following the URI can work now: web URIs need the network; every other scheme
     * (file, navto, goto, mailto, ...) is handled on the device.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
        if (uri == null) {
            return false;
        }
        // Anything other than http or https counts as resolvable without the network.
        return !isHttpUri(uri) || networkUtils.isOnline();
    }
}
