package com.caltemex.shared.functional;

/**
     * Represents an operation.
     * @param T The type of argument to the function.
     * @param R The return type of the performed action.
     */
    @FunctionalInterface
public interface ICyFunc1<T, R> {
    /**
     * Executes the operation.
     * @param arg The operation argument.
     * @return The result of the executed operation.
     */
    R run(T arg);
}
