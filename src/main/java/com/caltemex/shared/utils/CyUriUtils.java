package com.caltemex.shared.utils;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySystemInfo;

import java.io.IOError;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Uri, Url and IRI utilities not already available using only
 * JavaSE libraries.
 */
public final class CyUriUtils {

	/**
	 * Private constructor for no object instantiation.
	 * @throws CyUtilityCtorException when the constructor is called, which will
	 * 			happen at runtime.
	 */
	private CyUriUtils() {
		// Throwing here also stops creating an instance through reflection.
		throw new CyUtilityCtorException();
	}

	/**
	 * Appends the provided path to the URI, including appropriate separator.
	 *
	 * @param given Uri you are extending.
	 * @param stuff stuff to stick on the end of the Uri
	 * @return  Uri with extending provided.
	 * @throws URISyntaxException
	 *             if the given string violates RFC 2396
	 */
	public static URI appendToUriPath(final URI given, final String stuff) throws URISyntaxException {
		// Path.resolve returns stuff itself when stuff is absolute, and the path of given is then
		// dropped.
		final Path pathPart = CyPathUtils.uriToPath(given).resolve(stuff);
		String  asUriPath = pathPart.toString();
		if (CySystemInfo.getInstance().isWindows()) {
			// transform a Windows path into a URI path, e.g. "C:\x" becomes "/C:/x"
			asUriPath = pathPart.toString().replace('\\', '/');
			if (asUriPath.length() > 1 && asUriPath.charAt(1) == ':') {
				asUriPath = '/' + asUriPath;
			}
		}
		// Every other component of given is kept. normalize() then removes "." and ".." segments.
		return new URI(given.getScheme(),
				given.getUserInfo(), given.getHost(), given.getPort(), asUriPath, given.getQuery(),
				given.getFragment()).normalize();
	}

	/**
	 * Method that transforms a possibly partial URL given in a manifest into a complete URL.
	 *
	 * @param inputString is a fragment of a URI that we are interested in transforming.
	 *
	 * @param inputSourceString is the origin of the scenario in which given a fragement we attempt to resolve the complete URI.
	 *
	 * @return if the inputString is a complete URL or an absolute path, the corresponding URL.
	 *
	 *         If the inputString is not a complete URL an attempt is made to make a URL appending the inputString to the inputSourceString.
	 *
	 *         If inputSourceString has a scheme other than http or file then we make the assumption that it refers to a file
	 *         and then convert that to a file: context URI that can then be converted to a URL.
	 *
	 *         If inputSourceString is not a valid URI the inputString is resolved against the user's home directory.
	 *
	 *         If no URL can be formed an empty string is returned.
	 */
	public static String manifestStringToUrl( final String inputString, final String inputSourceString ) {
		URL theAnswer = null;
		// An empty inputString gives "" without looking at the source.
		if (!inputString.equals(CyStringUtils.EMPTY)) {
			URI sourceUri = stringToUri(inputSourceString);
			URI homeUri = null;
			try {
				// A Windows path such as "C:/dir" parses as a URI with scheme "C", so any scheme
				// other than http, https or file is read as a file path. Schemes are compared
				// ignoring case.
				if (sourceUri != null && sourceUri.getScheme() != null
						&& !sourceUri.getScheme().matches(CySharedResources.verbatim("(?i)https?|file"))) {
					sourceUri = Paths.get(inputSourceString).toUri();
				}
				final String homeDirString = System.getProperty(CySharedResources.verbatim("user.home"));
				homeUri = Paths.get(homeDirString).toUri();
			} catch (final SecurityException | InvalidPathException | IOError e) {
				// leave sourceUri and homeUri as far as they were resolved
			}

			// Order matters. A complete URL or an absolute path wins, then the source is tried,
			// and the home directory is used only when inputSourceString was not a valid URI.
			theAnswer = createUrlFromCompleteUri(inputString);

			// try resolving the fragment against the source
			if (theAnswer == null && sourceUri != null) {
				theAnswer = createUrlFromFragmentAndSource(inputString, sourceUri, homeUri);
			}

			if( theAnswer == null && sourceUri == null && homeUri != null) {
				theAnswer = createUrlFromFragmentAndHome(inputString, homeUri);
			}

		}
		return theAnswer == null ? CyStringUtils.EMPTY : theAnswer.toString();
	}

	/**
	 * Returns an URL based on the given inputString and the provided reference
	 * homeUri which is used to form the actual URL.
	 *
	 * @param inputString
	 *            the inputString to form the URL from.
	 *
	 * @param homeUri
	 *            the base for forming the URL fragment with the inputString.
	 *
	 * @return null on error or returns the URL corresponding to the references provided.
	 */
	private static URL createUrlFromFragmentAndHome(final String inputString, final URI homeUri) {
		URL theAnswer = null;
		// resolve relative to the user's home directory
		try {
			final URL homeUrl = homeUri.toURL();
			// An absolute inputString replaces the home URL; a relative one is resolved against
			// it.
			theAnswer = new URL(homeUrl, inputString);
		} catch (IllegalArgumentException | MalformedURLException e) {
			theAnswer = null;
		}
		return theAnswer;
	}

	/**
	 * Method that appends the given fragment to a root URI to form a complete URL.
	 * If the source URI uses http the home URI is used as root, otherwise the source URI.
	 *
	 * If no valid URL can be formed then the output value is null.
	 *
	 * @param inputString is a fragment of a URI that we are interested in transforming.
	 *
	 * @param inputSourceUri is the origin of the scenario in which given a fragment we attempt to resolve the complete URI.
	 *
	 * @param homeUri the user's home directory URI, may be null.
	 *
	 * @return the complete url from the fragment, or null.
	 */
	private static URL createUrlFromFragmentAndSource(final String inputString, final URI inputSourceUri, final URI homeUri) {
		URL theAnswer = null;
		try {
			// http and https sources use the home directory as root. The fragment is joined with
			// "/" as plain text, not resolved, so ".." segments pass into the URL.
			final URI rootUri = (inputSourceUri.getScheme() != null && (inputSourceUri.getScheme().matches(CySharedResources.verbatim("(i?)http.*"))))? homeUri : inputSourceUri;
			// A null homeUri with an http source gives null.
			if(rootUri != null) {
				final String newUrl = String.format(CySharedResources.verbatim("%1$s/%2$s"), rootUri.toURL().toString(), inputString);
				theAnswer = new URL(newUrl);
			}
		} catch (final MalformedURLException | IllegalArgumentException e) {
			theAnswer = null;
		}
		return theAnswer;
	}

	/**
	 * Method that tries to create a URL from the input string as is, or, failing that,
	 * from the input string taken as an absolute path.
	 *
	 * If an invalid URI is passed into this method then the output value is null.
	 *
	 * @param inputString is a fragment of a URI that we are interested in transforming.
	 * @return the complete url, or null.
	 */
	private static URL createUrlFromCompleteUri(final String inputString) {
		URL theAnswer = null;
		try {
			theAnswer = new URL(inputString);
		} catch (final MalformedURLException e) {
			try {
				final Path path = Paths.get(inputString);
				// Relative paths give null here so that the source and home steps can resolve
				// them.
				if(path != null && path.isAbsolute()) {
					theAnswer = path.toUri().toURL();
				}
			} catch (MalformedURLException | InvalidPathException all) {
				theAnswer = null;
			}
		}
		return theAnswer;
	}

	/**
	 * Method that creates a URI from the given string after replacing runs of backslashes
	 * with a forward slash.
	 *
	 * If an invalid URI or null is passed into this method then the output value is null.
	 *
	 * @param inputString is a fragment of a URI that we are interested in transforming.
	 * @return an URI based on the given string.
	 *
	 */
	public static URI stringToUri( final String inputString ) {

		URI theAnswer = null;
		if (inputString != null) {
			try {
				// Each run of backslashes becomes one slash, so "C:\dir\x" becomes "C:/dir/x". A
				// null input gives null.
				theAnswer = new URI(inputString.replaceAll(CySharedResources.verbatim("[\\\\]+"), CySharedResources.verbatim("/")));
			} catch(final URISyntaxException e) {
				theAnswer = null;
			}
		}

		return theAnswer;
	}
}
