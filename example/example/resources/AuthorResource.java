/*
 * Exposes authors under the "authors" node. The constructor registers each attribute a caller may
 * select, including computed ones and the nested books with their reviews. It also adds a short
 * projection and a parameter alias. getSecurityRestrictions narrows the rows by activity and, when
 * the caller has groups, by country as well. It names its attributes by a path rooted at this
 * node, so the restriction also applies when authors are reached under a child path.
 */
package example.resources;

import example.model.Author;
import example.model.Author_;
import example.model.Book_;
import example.model.Person_;
import example.model.Review_;

import java.util.List;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryExecutor;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestrictionFactory;

/**
 * Authors: computed attributes, a role-protected e-mail, their books with the books' reviews, and
 * for callers who are not admins only the authors of their groups' countries or active ones.
 */
@ApiNode("authors")
public class AuthorResource extends AbstractApiResource<Author> {

    public AuthorResource() {
        // The id is mandatory, and the null parent relation makes authors a root resource.
        super(Author.class, AttributeFactory.create(Person_.id).withMandatory(true).build(), null, "id");
        // The id given to super is also added to the list of selectable attributes.
        addAttribute(idAttribute);
        addAttribute(AttributeFactory.create(Author_.name).build());
        addAttribute(AttributeFactory.create(Author_.nickname).build());
        addAttribute(AttributeFactory.create(Author_.country).build());
        addAttribute(AttributeFactory.create(Author_.born).build());
        addAttribute(AttributeFactory.create(Author_.active).build());
        // email is only returned to callers in the editor role.
        addAttribute(AttributeFactory.create(Author_.email).withRequiredRole("editor").build());
        // penName is the nickname when it is not null, else the name: Tove Jansson gives "Tove",
        // Astrid Lindgren gives "Astrid Lindgren".
        addAttribute(AttributeFactory.createCoalesce("penName", Author.class,
                AttributeFactory.create(Author_.nickname).build(), AttributeFactory.create(Author_.name).build()).build());
        // region tests country: "SE" and "NO" both give the constant "Nordic", and any other
        // country passes through, so Tove Jansson's "FI" stays "FI".
        addAttribute(AttributeFactory.createCases("region", Author.class, String.class)
                .withCaseEquals(AttributeFactory.create(Author_.country).withConstantValue("Nordic").build(), "SE")
                .withCaseEquals(AttributeFactory.create(Author_.country).withConstantValue("Nordic").build(), "NO")
                .withElse(AttributeFactory.create(Author_.country).build())
                .build());
        // kind is the constant "author" on every row, as books and magazines carry their own kind.
        addAttribute(AttributeFactory.createConstant("kind", "author", Author.class, String.class).build());
        // books joins through Book.author, and each book carries id, title, pages and kind "book".
        // Its reviews join through Review.book and carry only id and rating.
        addAttribute(AttributeFactory.create(Author_.books, Book_.author).withAttributes(
                AttributeFactory.create(Book_.id).build(),
                AttributeFactory.create(Book_.title).build(),
                AttributeFactory.create(Book_.pages).build(),
                AttributeFactory.createConstant("kind", "book", example.model.Book.class, String.class).build(),
                AttributeFactory.create(Book_.reviews, Review_.book).withAttributes(
                        AttributeFactory.create(Review_.id).build(),
                        AttributeFactory.create(Review_.rating).build()).build()
        ).build());
        // The SIMPLE projection returns id and name only.
        addProjection(Projection.SIMPLE, "id", "name");
        // land is accepted as another name for country.
        addQueryAlias("land", "country");
    }

    @Override
    public SecurityRestriction getSecurityRestrictions(String userId, List<String> groups) {
        // Paths start at this resource's node, so they also hold under a child path such as
        // authors/1/books.
        var node = QueryExecutor.NODE_PATH_PREFIX + getName();
        var active = SecurityRestrictionFactory.create(
                AttributeFactory.create(Author_.active).withPath(List.of(node, "active")).build()).withValues("true").build();
        // Without groups only active authors pass; of the seeded ones Tove Jansson, Selma Lagerlof
        // and Jo Nesbo.
        if (groups.isEmpty()) {
            return active;
        }
        var country = SecurityRestrictionFactory.create(
                AttributeFactory.create(Author_.country).withPath(List.of(node, "country")).build()).withValues(groups).build();
        // Either test admits an author. With groups ["SE"], Astrid Lindgren passes by country and
        // Tove Jansson and Jo Nesbo pass by being active. Knut Hamsun is inactive and from NO, so
        // he does not pass.
        return SecurityRestrictionFactory.create().or(country, active).build();
    }
}
