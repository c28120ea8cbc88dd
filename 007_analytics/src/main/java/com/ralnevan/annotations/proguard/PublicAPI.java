package com.ralnevan.annotations.proguard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type as part of the SDK's public API, so that shrinking keeps its name.
 */
@Target(ElementType.TYPE)
public @interface PublicAPI
{
}
