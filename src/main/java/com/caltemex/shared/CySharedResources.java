/*
 * verbatim() marks literals that are kept as written. translate() looks the text up as a key in
 * the messages resource bundle and falls back to the text itself when no entry exists. The bundle
 * is loaded once, when the class is initialised.
 */
package com.caltemex.shared;

import com.caltemex.shared.utils.CyUtilityCtorException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class CySharedResources
{
    @CyConst private static final ResourceBundle STRING_BUNDLE =
        ResourceBundle.getBundle(verbatim("com.caltemex.shared.resources.messages"));

    private CySharedResources() throws CyUtilityCtorException
    {
        throw new CyUtilityCtorException();
    }

    /**
     * Identity function; returns the text unchanged and marks it as not to be translated.
     */
    public static String verbatim(String text)
    {
        return text;
    }

    public static String translate(String text)
    {
        String rslt;
        try
        {
            rslt = STRING_BUNDLE.getString(text);
        }
        catch (MissingResourceException unused)
        {
            rslt = text;
        }
        return rslt;
    }
}
