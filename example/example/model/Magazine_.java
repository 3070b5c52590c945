/*
 * Static metamodel of Magazine, filled when the unit is deployed. MagazineResource names its
 * attributes through it, and BookResource uses it to nest an author's magazines by id and
 * headline.
 */
package example.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Magazine.class)
public abstract class Magazine_ {
    public static volatile EntityType<Magazine> class_;
    public static volatile SingularAttribute<Magazine, Long> id;
    public static volatile SingularAttribute<Magazine, String> headline;
    public static volatile SingularAttribute<Magazine, Integer> pages;
    public static volatile SingularAttribute<Magazine, Author> author;
    public static volatile ListAttribute<Magazine, Author> contributors;
}
