package dorriria.options;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The order in which option fields are listed; "" separates groups.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DisplayOrder {
	/**
	 * Kept at runtime so the listing can read it by reflection on the option class.
	 */
	String[] value();
}
