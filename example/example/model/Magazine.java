/*
 * Maps the magazine table, where a magazine owns two links. Its single author goes through
 * author_id and its contributor list through the magazine_contributor join table. Author.magazines
 * and Author.contributions are the inverse sides of these links.
 */
package example.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;

@Entity
@Table(name = "magazine")
public class Magazine {
    @Id
    @Column(name = "id")
    private Long id;
    @Column(name = "headline")
    private String headline;
    // No @Column: the column takes the field's name.
    private Integer pages;
    @ManyToOne
    @JoinColumn(name = "author_id")
    private Author author;
    /**
     * The join table holds one row per magazine and contributor pair, magazine_id pointing here
     * and author_id at the contributing author.
     */
    @ManyToMany
    @JoinTable(name = "magazine_contributor", joinColumns = @JoinColumn(name = "magazine_id"),
            inverseJoinColumns = @JoinColumn(name = "author_id"))
    private List<Author> contributors;

    protected Magazine() {
    }

    public Magazine(long id, String headline, int pages, Author author, List<Author> contributors) {
        this.id = id;
        this.headline = headline;
        this.pages = pages;
        this.author = author;
        this.contributors = contributors;
    }
}
