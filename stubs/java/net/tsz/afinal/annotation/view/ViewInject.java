// Stand-in for afinal's field annotation net.tsz.afinal.annotation.view.ViewInject: a runtime
// field annotation carrying a view id, as VideoBufferMediaPlayer declares it.
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime field annotation that holds a view id.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	int id();
}
