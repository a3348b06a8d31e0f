// Stand-in for the Nolio platform's annotation that marks an action's input and output fields by parameter name.
package com.nolio.platform.shared.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParameterDescriptor {

	String name();

	String description() default "";

	boolean in() default false;

	boolean out() default false;

	boolean nullable() default true;

	int order() default 0;

	String defaultValueAsString() default "";
}
