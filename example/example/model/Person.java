package example.model;

import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

/**
 * Holds the id of Author, so the id is declared on a supertype.
 */
@MappedSuperclass
public abstract class Person {
    @Id
    @Column(name = "id")
    protected Long id;
}
