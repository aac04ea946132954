// Stand-in for Capacitor's bridge (not served as a Maven package): names a plugin for the page.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name() default "";

    /**
     * Capacitor's annotation also has requestCodes, absent here.
     */
    Permission[] permissions() default {};
}
