// Stand-in for the ActiveAndroid ORM (not served): marks a public field of a Model as a table column.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	String name();

	/** Creates an index on this column. */
	boolean index() default false;

	/** Adds NOT NULL to the column definition. */
	boolean notNull() default false;
}
