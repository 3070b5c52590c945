/*
 * Maps the book table, where a book owns its link to one author through the author_id column.
 * reviews is the inverse side of Review.book, and genre is stored by its enum name.
 */
package example.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;
import java.util.UUID;

@Entity
@Table(name = "book")
public class Book {
    @Id
    @Column(name = "id")
    private Long id;
    @Column(name = "title")
    private String title;
    @Column(name = "pages")
    private Integer pages;
    /**
     * Stored as the constant's name, such as "CRIME", so renaming a Genre constant no longer
     * matches rows already stored.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "genre")
    private Genre genre;
    @Column(name = "code")
    private UUID code;
    @Column(name = "in_print")
    private Boolean inPrint;
    @ManyToOne
    @JoinColumn(name = "author_id")
    private Author author;
    @OneToMany(mappedBy = "book")
    private List<Review> reviews;

    protected Book() {
    }

    public Book(long id, String title, int pages, Genre genre, boolean inPrint, Author author) {
        this.id = id;
        this.title = title;
        this.pages = pages;
        this.genre = genre;
        // Derived from the id: new UUID(0, 7) gives 00000000-0000-0000-0000-000000000007, so each
        // seeded book gets a distinct code that follows from its id.
        this.code = new UUID(0, id);
        this.inPrint = inPrint;
        this.author = author;
    }
}
