// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package me.eigenraven.lwjgl3ify.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class that calls the LWJGL 3 API directly. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Lwjgl3Aware {
}
