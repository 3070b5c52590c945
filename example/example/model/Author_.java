/*
 * Static metamodel of Author whose fields JPA sets when the persistence unit is deployed. The
 * resource classes pass them to AttributeFactory to name attributes and joins with their types.
 * The id comes from Person_, which this class extends as Author extends Person.
 */
package example.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(Author.class)
public abstract class Author_ extends Person_ {
    public static volatile EntityType<Author> class_;
    public static volatile SingularAttribute<Author, String> name;
    public static volatile SingularAttribute<Author, String> nickname;
    public static volatile SingularAttribute<Author, String> country;
    public static volatile SingularAttribute<Author, Date> born;
    public static volatile SingularAttribute<Author, Boolean> active;
    public static volatile SingularAttribute<Author, String> email;
    public static volatile ListAttribute<Author, Book> books;
    public static volatile ListAttribute<Author, Magazine> magazines;
    public static volatile ListAttribute<Author, Magazine> contributions;
}
