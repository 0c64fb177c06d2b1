/*
 * A checked exception for database errors that carries an ErrorCode along with the message. One
 * constructor takes an explicit code. The others keep the wrapped cause and choose the code from
 * the cause's type: XML_PARSING_ERROR for SAX, parser-configuration and file-not-found causes, and
 * INVALID_HEX_NUMBER for number-format causes.
 */
package com.caltemex.shared.udd;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;

import java.io.FileNotFoundException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * UDD database exceptions subclass this in order to wrap other classes of exceptions
 */
public class CyUddException extends Exception
{
    @CyConst
    private static final long serialVersionUID = 1671651504521950414L;

    public  enum ErrorCode
    {
        CY_UDD_PATH_NOT_FOUND,
        DEVICE_DIRECTORY_NOT_FOUND,
        DEVICE_PATH_NOT_DIRECTORY,
        SCHEMA_FILE_MISSING,
        INFO_FILE_MISSING,
        XML_PARSING_ERROR,
        INFO_MISSING_PROPERTY,
        MISSING_VIEW_FILE,
        INVALID_HEX_NUMBER,
        INVALID_SILICON_ID,
        INVALID_PART_PROPERTY_VALUE
    }

    /**
     * The reason code
     */
    private final  ErrorCode   mCode;

    public CyUddException(final ErrorCode code,
                          final String    msg)
    {
        super(msg);
        mCode = code;
    }

    public CyUddException(final String        msg,
                          final SAXException  x)
    {
        super(msg, x);
        mCode = ErrorCode.XML_PARSING_ERROR;
    }

    public CyUddException(final String                    msg,
                          final ParserConfigurationException  x)
    {
        super(msg, x);
        mCode = ErrorCode.XML_PARSING_ERROR;
    }

    /**
     * A missing file reported through this constructor gets the same code as a malformed XML file.
     */
    public CyUddException(final String              msg,
                          final FileNotFoundException x)
    {
        super(msg, x);
        mCode = ErrorCode.XML_PARSING_ERROR;
    }


    /**
     * The constructor is chosen by the static type of the cause, so the same message maps to
     * different codes depending on the cause passed.
     */
    public CyUddException(final String               msg,
                          final NumberFormatException x)
    {
        super(msg, x);
        mCode = ErrorCode.INVALID_HEX_NUMBER;
    }

    public ErrorCode getErrorCode()
    {
        return mCode;
    }


    @Override
    public String toString()
    {
        // For example, code DEVICE_DIRECTORY_NOT_FOUND with the message "The device directory 'd'
        // does not exist." yields "[DEVICE_DIRECTORY_NOT_FOUND] The device directory 'd' does not
        // exist."
        return String.format(CySharedResources.verbatim("[%1$s] %2$s"),
                             mCode.name(),
                             getLocalizedMessage());
    }
}
