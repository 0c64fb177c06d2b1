package com.caltemex.shared.functional;

/**
     * Represents an operation.
     * @param T The type of argument to the operation.
     * @param U The type of argument to the operation.
     */
    @FunctionalInterface
public interface ICyAction2<T, U> {
    /**
     * Executes the operation.
     * @param arg1 The operation's first argument.
     * @param arg2 The operation's second argument.
     */
    void run(T arg1, U arg2);
}
