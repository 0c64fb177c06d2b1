package com.caltemex.shared;

import javax.validation.constraints.NotNull;

/**
 * This class can be used to indicate whether an action was successful or not. If an action failed, 
 * this object will be given an error message explaining what occurred and possibly a wrapped 
 * exception indicating the specific problem.
 */
@CyImmutable
public final class CyErr {

    /**
     * A pre-defined Err object indicating an operation was successful.
     * <p>
     * {@link #isOk()} compares by reference against this value.
     */
    public final static @CyConst CyErr OK = new CyErr(CySharedResources.translate("Success!"), null, null);

    /**
     * Null unless a wrapped exception was given.
     */
    private final Throwable     mWrappedException;
    private final String        mMessage;

    /**
     * Creates a new error instance with a supplied message.  The wrapped exception will be null.
     * This class is immutable so consider using {@link #OK}.
     * 
     * @param message   The message describing the problem
     */
    public CyErr(final @NotNull String message) {
        // Resolves to the (Throwable, String) constructor, so the message is stored literally and
        // '%' is not interpreted.
        this(null, message);
    }

    /**
     * Creates a new error instance with a supplied message.  The wrapped exception will be null.
     * This class is immutable so consider using {@link #OK}.
     * 
     * @param format    A format String for the message.
     * @param args      The list of objects to use in the format string.  These objects must work
     *                  with the provided format String.
     */
    public CyErr(final @NotNull String format, final Object ... args) {
        // Formatted once here; the result is stored without further formatting.
        this(null, String.format(format, args));
    }

    /**
     * Creates a new error instance with a supplied message and a wrapped exception.
     * This class is immutable so consider using {@link #OK}.
     * 
     * @param wrappedException  The exception that originated the failure
     * @param format            A format String for the message.
     * @param args              The list of objects to use in the format string.  These objects must work
     *                          with the provided format String.
     */
    public CyErr(final @NotNull Throwable wrappedException, final @NotNull String format, final Object ... args) {
        // A mismatch between format and args throws from String.format at construction.
        this(wrappedException, String.format(format, args));
    }

    /**
     * Creates a new error instance with a supplied message and a wrapped exception.
     * This class is immutable so consider using {@link #OK}.
     * 
     * @param wrappedException  The exception that originated the failure
     * @param message           The message to return to the user.
     */
    public CyErr(final @NotNull Throwable wrappedException, final @NotNull String message) {
        mMessage = message;
        mWrappedException = wrappedException;
    }

    @Override
    public String toString() {
        // Returns the message, which is null if the object was built with a null message.
        return this.getMessage();
    }

    public boolean isOk() {
        // Compares by identity: any newly constructed CyErr is not OK, even one with the same
        // message as OK.
        if(this == CyErr.OK) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isNotOk() {
        if(this != CyErr.OK) {
            return true;
        } else {
            return false;
        }        
    }
    
    /**
     * Gets the description of the error that occurred. The wrapped exception can also be used to
     * get additional details.
     * @return The description of the error that occurred.
     */
    public String getMessage() {
        return mMessage;
    }
    
    /**
     * Gets the wrapped exception. The value can be null.
     * @return The wrapped exception.
     */
    public Throwable getWrappedException() {
        // Only the constructors that take a Throwable set this.
        return mWrappedException;
    }
}
