// Stand-in for Capacitor's @CapacitorPlugin: the plugin's id and its permission aliases.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name() default "";

    /**
     * Unlike Capacitor's annotation, this one has no requestCodes.
     */
    Permission[] permissions() default {};
}
