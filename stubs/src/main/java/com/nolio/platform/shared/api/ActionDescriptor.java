// Stand-in for the Nolio platform's annotation that describes an action class.
package com.nolio.platform.shared.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionDescriptor {

	String name();

	String description() default "";

	String category() default "";
}
