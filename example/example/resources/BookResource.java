/*
 * Exposes books under "books", a child of authors through Book.author. The constructor registers
 * plain, transformed and nested attributes, then the hooks the library calls around a query. These
 * are two custom parameters, a limit on page size and a transform that adds readingMinutes. For
 * callers with groups, getSecurityRestrictions filters on the author's country through the join
 * that getSecurityJoins supplies. Both use the AUTHOR_JOIN path, so the two must change together.
 */
package example.resources;

import example.model.Author_;
import example.model.Book;
import example.model.Book_;
import example.model.Magazine_;
import example.model.Person_;
import example.model.Review_;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.QueryExecutor;
import se.pelrabex.jpaqueryframework.ejb.QuerySortRestriction;
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestrictionFactory;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Books, a child of authors through Book.author (authors/{id}/books).
 */
@ApiNode("books")
public class BookResource extends AbstractApiResource<Book> {
    /**
     * One path name shared by the security join and the restriction on it, so the restriction
     * refers to that joined author.
     */
    private static final String AUTHOR_JOIN = QueryExecutor.SECURITY_PATH_PREFIX + "author";

    public BookResource() {
        // Book_.author is the parent relation that places books under authors/{id}/books.
        super(Book.class, AttributeFactory.create(Book_.id).build(), Book_.author, "id");
        addAttribute(idAttribute);
        addAttribute(AttributeFactory.create(Book_.title).build());
        addAttribute(AttributeFactory.create(Book_.pages).build());
        // genre is returned lower case, "CRIME" as "crime", and null stays null.
        addAttribute(AttributeFactory.create(Book_.genre)
                .withResultTransformation(genre -> genre == null ? null : genre.toString().toLowerCase()).build());
        addAttribute(AttributeFactory.create(Book_.code).build());
        addAttribute(AttributeFactory.create(Book_.inPrint).build());
        addAttribute(AttributeFactory.createConstant("kind", "book", Book.class, String.class).build());
        // The author nests its id, name and country, and through Magazine.author the magazines it
        // wrote, each with id and headline.
        addAttribute(AttributeFactory.create(Book_.author).withFlatten(false).withAttributes(
                AttributeFactory.create(Person_.id).build(),
                AttributeFactory.create(Author_.name).build(),
                AttributeFactory.create(Author_.country).build(),
                AttributeFactory.create(Author_.magazines, Magazine_.author).withAttributes(
                        AttributeFactory.create(Magazine_.id).build(),
                        AttributeFactory.create(Magazine_.headline).build()).build()
        ).build());
        addAttribute(AttributeFactory.create(Book_.reviews, Review_.book).withAttributes(
                AttributeFactory.create(Review_.id).build(),
                AttributeFactory.create(Review_.rating).build(),
                AttributeFactory.create(Review_.text).build(),
                AttributeFactory.create(Review_.reviewer).withName("critic").build()
        ).build());

        // Only books in print unless the caller asks for available=false or available=all.
        addCustomQueryParam("available", (values, restrictions, queryData) -> {
            // No available value means in-print books only; of the seeded books, all but 4 and 8.
            if (values.isEmpty()) {
                restrictions.add(getSingleAttribute("inPrint"), "true");
            } else if (!Set.of("true", "false", "all").containsAll(values)) {
                // Any value outside true, false and all rejects the whole request with 400;
                // available=yes fails here.
                return RequestValidation.failed(Response.Status.BAD_REQUEST, "available must be true, false or all");
            } else if (!values.contains("all")) {
                // Without all, the given values restrict inPrint, so available=false lists only
                // books 4 and 8. With all, no restriction is added.
                restrictions.addAll(getSingleAttribute("inPrint"), values);
            }
            return RequestValidation.ok();
        });
        // avail is accepted as another name for available.
        addQueryAlias("avail", "available");
        // critic=ann picks ann's review when sorting through reviews (sortBy=reviews.rating).
        addCustomQueryParam("critic", (values, restrictions, queryData) -> {
            // Without the parameter the sort is left as it is.
            if (!values.isEmpty()) {
                queryData.withSortRestrictions(List.of(QuerySortRestriction.in("reviews.critic", values)));
            }
            return RequestValidation.ok();
        });
        // A list asking for more than 50 rows is refused with 400; exactly 50 passes.
        addRestrictionModifier(queryData -> queryData.getQueryData().getMaxResults() > 50
                ? RequestValidation.failed(Response.Status.BAD_REQUEST, "Books are listed at most 50 at a time")
                : RequestValidation.ok());
        addContextTransform(context -> {
            // readingMinutes is added only when pages was selected, since it is read from each
            // row: 160 pages gives 320, and a null page count gives null.
            if (context.selectedAttributes().contains("pages")) {
                context.result().forEach(row -> row.put("readingMinutes",
                        row.get("pages") == null ? null : 2 * ((Integer) row.get("pages"))));
            }
            return context.result();
        });
    }

    /**
     * Readers with groups see only the books of authors from their groups' countries.
     */
    @Override
    public SecurityRestriction getSecurityRestrictions(String userId, List<String> groups) {
        // Without groups the restriction is empty, so books are not narrowed.
        if (groups.isEmpty()) {
            return SecurityRestrictionFactory.create().build();
        }
        // With groups ["NO"], only books whose author's country is NO pass: Hunger, The Snowman
        // and The Bat.
        return SecurityRestrictionFactory.create(AttributeFactory.create(Author_.country)
                .withPath(List.of(AUTHOR_JOIN, "country")).build()).withValues(groups).build();
    }

    @Override
    public List<ResourceAttribute<?, ?>> getSecurityJoins(boolean useGroups) {
        // The join to the author is only supplied when groups are used, the only case where the
        // restriction above refers to it.
        return useGroups ? List.of(AttributeFactory.create(Book_.author).withPath(List.of(AUTHOR_JOIN)).build()) : List.of();
    }
}
