/*
 * Declares three direction constants, with no fields or behavior.
 */
package com.caltemex.shared;

public enum CyDirection {
    INPUT, 
    OUTPUT, 
    IN_OUT
}
