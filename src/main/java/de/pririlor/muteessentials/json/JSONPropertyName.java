package de.pririlor.muteessentials.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>JSONPropertyName</code> annotation can be used to specify a name for the property
 * when generating a JSON serialized bean.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JSONPropertyName {
    /**
     * @return The name of the property in JSON.
     */
    String value();
}
