package ly.img.android.pesdk.backend.model.state.manager;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ly.img.android.pesdk.backend.model.constant.RevertStrategy;

/**
 * Marks a state field that takes part in reverting.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Keep
public @interface RevertibleField {
  /**
   * The strategy used to revert the field.
   */
  RevertStrategy strategy() default RevertStrategy.PRIMITIVE;

  // Marks a field whose changes only feed the has-changes check.
  boolean isOnlyHasChangesMarker() default false;

  // Marks a field that takes part in reverting but is ignored when checking for changes.
  boolean isNonHasChangesMarker() default false;
}
