/*
 * Holds either a value paired with the OK error, or an error with no value, so callers test isOk()
 * before using getValue(). transform() maps a held value through a function and passes an error
 * along unchanged, so a chain of steps carries the first failure through to its end.
 */
package com.caltemex.shared;

import com.caltemex.shared.functional.ICyFunc1;

import javax.validation.constraints.NotNull;

public class CyRsltOrErr<T>
{
    private final CyErr mErr;
    private final T mVal;

    public CyRsltOrErr(@NotNull T val)
    {
        this(CyErr.OK, val);
    }

    public CyRsltOrErr(@NotNull CyErr err)
    {
        this(err, null);
    }

    private CyRsltOrErr(CyErr err, T val)
    {
        mErr = err;
        mVal = val;
    }

    public boolean isOk()
    {
        return mErr.isOk();
    }

    public boolean isNotOk()
    {
        return mErr.isNotOk();
    }

    public CyErr getError()
    {
        return mErr;
    }

    @NotNull
    public T getValue()
    {
        // Holds null when this was built from an error.
        return mVal;
    }

    public <T1> CyRsltOrErr<T1> transform(@NotNull ICyFunc1<T, T1> transformer)
    {
        // The error branch builds a new instance only to change the type parameter, and the same
        // error object is passed on.
        return isOk() ?
            new CyRsltOrErr<>(transformer.run(mVal)) :
            new CyRsltOrErr<>(mErr);
    }

    @Override
    public String toString()
    {
        String msg = mErr.isOk() ?
            String.format(CySharedResources.verbatim("%1$s{Value: %2$s}"), this.getClass().getSimpleName(), mVal) :
            String.format(CySharedResources.verbatim("%1$s{Error: %2$s}"), this.getClass().getSimpleName(), mErr.getMessage());
        return msg;
    }
}
