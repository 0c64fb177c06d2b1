package com.caltemex.shared.functional;

/**
     * Represents an operation.
     * @param T The type of argument to the function.
     * @param U The type of argument to the function.
     * @param R The return type of the performed action.
     */
    @FunctionalInterface
public interface ICyFunc2<T, U, R> {
    /**
     * Executes the operation.
     * @param arg1 The operation's first argument.
     * @param arg2 The operation's second argument.
     * @return The result of the executed operation.
     */
    R run(T arg1, U arg2);
}
