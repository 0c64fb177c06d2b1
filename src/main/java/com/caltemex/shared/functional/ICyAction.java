/*
 * Single no-argument operation interface that narrows Runnable to this library's functional
 * family.
 */
package com.caltemex.shared.functional;

/**
     * Represents an operation.
     */
    @FunctionalInterface
public interface ICyAction extends Runnable {
    @Override
    void run();
}
