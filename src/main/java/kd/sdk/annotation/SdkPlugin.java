package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a plugin base class of the SDK, with its display name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPlugin {
	/**
	 * There is no Target, so the annotation is not limited to classes.
	 */
	String name() default "";
}
