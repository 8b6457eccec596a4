/* Stand-in for the com.serotonin.json library's class annotation: marks a class that ObjectWriter and
   JsonReader handle by its @JsonProperty members (and JsonSerializable hooks) even if it has none. */
package com.serotonin.json.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonEntity {
}
