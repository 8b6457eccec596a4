/* Stand-in for the com.serotonin.json library's member annotation: marks a field, getter or setter that
   ObjectWriter writes and JsonReader reads by reflection. */
package com.serotonin.json.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface JsonProperty {
    boolean read() default true;

    boolean write() default true;
}
