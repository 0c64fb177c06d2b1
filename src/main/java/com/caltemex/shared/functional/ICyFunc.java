package com.caltemex.shared.functional;

/**
 * @param R The return type of the performed action.
 * Represents an operation.
 */
@FunctionalInterface
public interface ICyFunc<R> {
    /**
     * Executes the operation.
     *
     * @return The result of the executed operation.
     */
    R run();
}
