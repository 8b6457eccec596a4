/*
 * Type annotation kept at run time so reflection can find CSV-capable models; typeName is empty
 * when not given.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.csv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model that can be a CSV row; typeName says which model type the row holds.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CSVEntity {
    String typeName() default "";
}
