/*
 * Holds shared file-extension constants as strings that include the leading dot, so a file name
 * can be built by plain concatenation such as base + CyFileExt.ELF. The class exists only for its
 * static fields.
 */
package com.caltemex.shared;

import com.caltemex.shared.utils.CyUtilityCtorException;

/**
 * List of often used file extensions
 */
public final class CyFileExt {

    /**
     * Each value goes through CySharedResources.verbatim, like the other literals in this package
     * that are not passed to translate.
     */
    public final static @CyConst String CYDATA            = CySharedResources.verbatim(".cydata");
    public final static @CyConst String CYDATASRC         = CySharedResources.verbatim(".cydatasrc");
    public final static @CyConst String SOURCE_C          = CySharedResources.verbatim(".c");
    public final static @CyConst String SOURCE_CPP        = CySharedResources.verbatim(".cpp");
    public final static @CyConst String SOURCE_H          = CySharedResources.verbatim(".h");
    public final static @CyConst String SOURCE_HPP        = CySharedResources.verbatim(".hpp");
    public final static @CyConst String SOURCE_LIB        = CySharedResources.verbatim(".a");
    public final static @CyConst String SOURCE_HTML       = CySharedResources.verbatim(".html");
    public final static @CyConst String SOURCE_HTM        = CySharedResources.verbatim(".htm");
    public final static @CyConst String PERSONALITY       = CySharedResources.verbatim(".cypersonality");
    public final static @CyConst String MIGRATION         = CySharedResources.verbatim(".cymigration");
    public final static @CyConst String ELF               = CySharedResources.verbatim(".elf");

    /**
     * The constructor always throws CyUtilityCtorException, so no instance can be made, even by
     * reflection.
     */
    private CyFileExt() throws UnsupportedOperationException {
        throw new CyUtilityCtorException();
    }

}
