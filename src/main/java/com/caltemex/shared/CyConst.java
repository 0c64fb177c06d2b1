package com.caltemex.shared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Tags a field as a constant.  This is different from a value declared with the final keyword: The 
 * value is assigned once and cannot be reassigned. However, if the type that it refers to is a
 * Collection, then those contents in memory can change.
 */
@Target(ElementType.FIELD)
public @interface CyConst {
}
