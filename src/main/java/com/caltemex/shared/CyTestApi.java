package com.caltemex.shared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

// Marks an API that is intended for use by tests only.
@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR })
public @interface CyTestApi {}
