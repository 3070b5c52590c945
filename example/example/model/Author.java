/*
 * Maps the author table, with the id column inherited from Person. The three lists are inverse
 * sides: books of Book.author, magazines of Magazine.author and contributions of
 * Magazine.contributors, so the links are stored by those owning fields.
 */
package example.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.List;

@Entity
@Table(name = "author")
public class Author extends Person {
    @Column(name = "name")
    private String name;
    @Column(name = "nickname")
    private String nickname;
    @Column(name = "country")
    private String country;
    /**
     * Stored as a DATE column, so only the day of the Date is kept.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "born")
    private Date born;
    @Column(name = "active")
    private Boolean active;
    @Column(name = "email")
    private String email;
    @OneToMany(mappedBy = "author")
    private List<Book> books;
    @OneToMany(mappedBy = "author")
    private List<Magazine> magazines;
    @ManyToMany(mappedBy = "contributors")
    private List<Magazine> contributions;

    protected Author() {
    }

    /**
     * The lists are left unset here; the books and magazines that name this author hold the links.
     */
    public Author(long id, String name, String nickname, String country, Date born, boolean active, String email) {
        this.id = id;
        this.name = name;
        this.nickname = nickname;
        this.country = country;
        this.born = born;
        this.active = active;
        this.email = email;
    }
}
