package com.caltemex.shared.functional;

/**
 * @param <R> The return type of the performed action.
 * @param <E> The exception type thrown by the performed action.
 * Represents an operation.
 */
@FunctionalInterface
public interface ICyFuncWithException<R, E extends Exception> {
    /**
     * Executes the operation.
     *
     * @return The result of the executed operation.
     * @throws E Thrown if the operation failed.
     */
    R run() throws E;
}
