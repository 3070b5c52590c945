/*
 * Maps the review table, each review owning its link to one book through book_id, with
 * Book.reviews as the inverse list.
 */
package example.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "review")
public class Review {
    @Id
    @Column(name = "id")
    private Long id;
    @Column(name = "rating")
    private Integer rating;
    @Column(name = "text")
    private String text;
    @Column(name = "reviewer")
    private String reviewer;
    @ManyToOne
    @JoinColumn(name = "book_id")
    private Book book;

    protected Review() {
    }

    /**
     * The book passed in is the owning side, so it alone decides which book the review belongs to
     * when stored.
     */
    public Review(long id, int rating, String text, String reviewer, Book book) {
        this.id = id;
        this.rating = rating;
        this.text = text;
        this.reviewer = reviewer;
        this.book = book;
    }
}
