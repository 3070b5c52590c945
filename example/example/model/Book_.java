/*
 * Static metamodel of Book that JPA fills at deployment. BookResource and PublishedBookResource
 * name Book's columns and joins through it, and AuthorResource uses it to nest an author's books.
 */
package example.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.UUID;

@StaticMetamodel(Book.class)
public abstract class Book_ {
    public static volatile EntityType<Book> class_;
    public static volatile SingularAttribute<Book, Long> id;
    public static volatile SingularAttribute<Book, String> title;
    public static volatile SingularAttribute<Book, Integer> pages;
    public static volatile SingularAttribute<Book, Genre> genre;
    public static volatile SingularAttribute<Book, UUID> code;
    public static volatile SingularAttribute<Book, Boolean> inPrint;
    public static volatile SingularAttribute<Book, Author> author;
    public static volatile ListAttribute<Book, Review> reviews;
}
