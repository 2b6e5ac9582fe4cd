package quaroza;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that is used to mark packages and classes as MEEP API
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE, ElementType.PACKAGE})
public @interface API {
    /**
     * Identified of API, used for matching requested API with MEEP API
     */
    String value();
    
    /**
     * {@code true}, if API is internal to MIsolate MIDlet Suite. These APIs are used
     * to implement API and cannot be used from MIDlets directly. {@code false} will
     * be default value.
     */
    boolean internal() default false;
}
