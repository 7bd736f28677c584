// Stand-in for Realm's io.realm.annotations.LinkingObjects (stubs/, see README): a backlink, resolved in queries by scanning the owning class's field.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** value = name of the link or list field, in the class given by the RealmResults type argument, that points here. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    String value();
}
