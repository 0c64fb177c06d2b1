package com.caltemex.shared.functional;

/**
     * Represents an operation.
     * @param T The type of argument to the operation.
     * @param U The type of argument to the operation.
     * @param V The type of argument to the operation.
     */
    @FunctionalInterface
public interface ICyAction3<T, U, V> {
    /**
     * Executes the operation.
     * @param arg1 The operation's first argument.
     * @param arg2 The operation's second argument.
     * @param arg3 The operation's third argument.
     */
    void run(T arg1, U arg2, V arg3);
}
