/*
 * Annotation the DWR permission filter reads at run time to decide whether a method may be called
 * and whether it needs an admin.
 */
package com.serotonin.m2m2.web.dwr.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that may be called through DWR by a logged-in user; admin=true limits it to admins.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DwrPermission {
    /**
     * By default any logged-in user may call the method.
     */
    boolean admin() default false;
}
