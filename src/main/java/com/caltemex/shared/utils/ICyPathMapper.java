package com.caltemex.shared.utils;

/**
 * Used to provide a consistent mapping to project files.
 */
public interface ICyPathMapper {
	/**
	 * applies the path substitution.
	 *
	 * @param path
	 *            the path to reduce.
	 * @return the path with substitutions.
	 */
	String applyPathSubstitutions(String path);

	/**
	 * applies the file reference substitutions for files.
	 *
	 * @param fileRef
	 *            the file reference to apply the substitutions to.
	 * @return the fileRef with substitutions.
	 */
	String applyFileMacroSubstitutions(String fileRef);

	/**
	 * applies the file reference substitutions for links.
	 *
	 * @param linkRef
	 *            the link reference to apply the substitutions to.
	 * @return the linkRef with substitutions.
	 */
	String applyLinkMacroSubstitutions(String linkRef);

	/**
	 * appends quotes to the front and back of the provided string.
	 *
	 * @param arg
	 *            the argument to add the surrounding quotes to.
	 * @return the quoted argument.
	 */
	String addSurroundingQuotes(String arg);
}
