/*
 * Gathers failed CyErr results in the order they are added and folds them into one CyErr. That
 * CyErr holds the title on its own line, then one tab-indented dash line per error; CyErr.OK is
 * returned when nothing was collected.
 */
package com.caltemex.shared;

import java.util.ArrayList;
import java.util.List;

public class CyErrCollector {

    private final List<CyErr>   mErrors;
    private final String        mErrTitle;
    
    public CyErrCollector(final String errTitle) {
        mErrTitle = errTitle;
        mErrors = new ArrayList<>();
    }
    
    public void addError(final CyErr err) {
        // OK is tested by reference, so only the shared CyErr.OK instance is dropped.
        if(err.isNotOk()) {
            mErrors.add(err);
        }
    }
    
    public CyErr getCollectedErr() {
        CyErr err = CyErr.OK;
        
        if(false == mErrors.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            sb.append(mErrTitle)
                .append(CyEnvironment.NEW_LINE);
            
            for(final CyErr e : mErrors) {
                sb.append('\t')
                    .append(CySharedResources.verbatim("- "))
                    .append(e.getMessage());
                
                // Adds the wrapped exception's toString in parentheses, e.g. "- Bad pin
                // (java.io.IOException: closed)".
                if(null != e.getWrappedException()) {
                    sb.append(CySharedResources.verbatim(" ("))
                        .append(e.getWrappedException().toString())
                        .append(CySharedResources.verbatim(")"));
                }
                
                sb.append(CyEnvironment.NEW_LINE);
            }
            
            err = new CyErr(sb.toString());
        }
        return err;
    }
    
}
