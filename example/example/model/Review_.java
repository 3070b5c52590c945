/*
 * Static metamodel of Review filled at deployment. Resources read id, rating, text and reviewer
 * through it, and book is the back-reference paired with Book_.reviews when nesting reviews.
 */
package example.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Review.class)
public abstract class Review_ {
    public static volatile EntityType<Review> class_;
    public static volatile SingularAttribute<Review, Long> id;
    public static volatile SingularAttribute<Review, Integer> rating;
    public static volatile SingularAttribute<Review, String> text;
    public static volatile SingularAttribute<Review, String> reviewer;
    public static volatile SingularAttribute<Review, Book> book;
}
