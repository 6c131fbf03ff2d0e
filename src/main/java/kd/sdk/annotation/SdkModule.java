package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes an SDK module: its app, cloud, name, description and the packages it groups.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkModule {
	String app() default "";

	String cloud() default "";

	/**
	 * name is the only element without a default, so every use must give it.
	 */
	String name();

	String desc() default "";

	String[] includePackages() default {};
}
