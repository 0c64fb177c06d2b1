package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyUtilityCtorException;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Class for storage common HW project arch constants.
 *
 */
@CyImmutable
public final class CyHwUddViewConstants
{
    /**
     * The name of the view that defines Hobto data.
     */
    @CyConst
	public static final String HOBTO_VIEW_NAME = CySharedResources.verbatim("hobto");

    /**
     * The name of the view that defines studio data.
     */
    @CyConst
	public static final String STUDIO_VIEW_NAME = CySharedResources.verbatim("studio");

    /**
     * The name of the view.xml.
     */
    @CyConst
    public static final Path VIEW_FILE_NAME = Paths.get(CySharedResources.verbatim("view.xml"));

    /** Private CTOR because this class is used only for constants and as such is never instantiated. */
    private CyHwUddViewConstants()
    {
        // Throwing, rather than an empty body, also stops instantiation through reflection, so no
        // instance of this constants holder can exist.
        throw new CyUtilityCtorException();
    }
}
