/*
 * Static metamodel of the mapped superclass Person; its id attribute is how the resources name an
 * author's id.
 */
package example.model;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Person.class)
public abstract class Person_ {
    public static volatile MappedSuperclassType<Person> class_;
    public static volatile SingularAttribute<Person, Long> id;
}
