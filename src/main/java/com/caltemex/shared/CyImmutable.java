package com.caltemex.shared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Tags an object that the value should not change once created.  An issue with Java is that fields
 * can be final, but their contents can still change.  In the event that an object is given to a
 * method and the contents should not be changed, then use this annotation so that it is clear what
 * can change and what cannot change.
 */
@Target(ElementType.TYPE)
public @interface CyImmutable {
}
