package com.caltemex.shared.functional;

/**
     * Represents an operation.
     * @param T The type of argument to the operation.
     */
    @FunctionalInterface
public interface ICyAction1<T> {
    /**
     * Executes the operation.
     * @param arg The operation argument.
     */
    void run(T arg);
}
