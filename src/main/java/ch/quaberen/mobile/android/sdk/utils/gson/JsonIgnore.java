/*
 * Field marker kept at runtime so that GsonAnnotationExclusionStrategy can see it through
 * reflection and leave the field out.
 */
package ch.quaberen.mobile.android.sdk.utils.gson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonIgnore {
}
