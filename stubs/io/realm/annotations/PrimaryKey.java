// Stand-in for Realm's io.realm.annotations.PrimaryKey (stubs/, see README): marks the key field used for upserts and lookups.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** FIELD-only target so Kotlin puts it on the backing field of a {@code var}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
