package com.caltemex.shared;

import java.util.Collections;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * Given an error message and some information about what needs done to fix it, this provides a specific
 * warning message along with an operation that can be performed to remove it.
 */
@CyImmutable
public class CyFixIt {

    /**
     * An operation that can be performed to fix things.
     */
    public enum Operation {
        /**
         * The operation determines which Data entries Parameters must contain.
         */
        ENABLE,
        DISABLE,
        SET_VALUE,
        REMOVE_HW_REFERENCE
    }

    /**
     * Optional information used in order to perform an operation. The exact data depends on the
     * type of operation that is being performed.
     */
    public enum Data {
        /**
         * The resource being affected by the problem.
         */
        LOCATION,
        /**
         * A human readable resource being affected by the problem.
         */
        LOCATION_DISPLAY_NAME,
        PARAM_ID,
        PARAM_VALUE,
        PARAM_DISPLAY_NAME,
        TEMPLATE_ID,
        DEFAULT_ALIAS,
        HW_REFERENCE_ID,
        /**
         * Whether the value needs changed via a merge or in single value replace mode.
         */
        PERFORM_MERGE,
        /**
         * Specifies one of the HwReferenceType values
         */
        HW_REFERENCE_TYPE
    }

    /**
     * The action that should be performed
     */
    public final @CyConst Operation Action;
    /**
     * A description of the problem that was encountered and how the action will fix it.
     */
    public final @CyConst String Description;
    /**
     * Data to use when performing the action.  What is required depends on the action being used.
     */
    public final @CyConst Map<Data, String> Parameters;

    /**
     * Defines a fix-it object.
     * 
     * @param action        The fix-it action to perform.
     * @param params        The map of parameters to use
     * @param description   The human readable description of what the fix will do.
     */
    public CyFixIt(
            final @NotNull Operation action,
            final @NotNull Map<Data, String> params,
            final @NotNull String description 
          ) {
        Action = action;
        Description = description;
        // An unmodifiable view, not a copy: later changes the caller makes to params still show
        // through.
        Parameters = Collections.unmodifiableMap(params);
    }
}
