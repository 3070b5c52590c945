/*
 * Exercises each job the library offers through the example server: building the resource tree,
 * listing, restricting, free-text filtering, single resources, child paths, nested and computed
 * attributes, union listings, access control and request validation. Most checks go through
 * ExampleApi with admin reader headers; access-control tests pass their own X-User, X-Roles and
 * X-Groups headers through as. Expected ids and titles depend on the seed data, which no test
 * changes.
 */
package se.pelrabex.jpaqueryframework.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.jpaqueryframework.ejb.ExampleApi.as;
import static se.pelrabex.jpaqueryframework.ejb.ExampleApi.get;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import se.pelrabex.jpaqueryframework.ejb.apitree.CompoundResourceApiTreeNode;

/**
 * One test for each job the library offers, through the example server.
 */
class JobsTest {

    @Test
    void discoversResourcesIntoATree() throws Exception {
        get("authors"); // deploys the persistence unit, which fills the metamodel
        // Scans the example.resources package for resource declarations and builds the tree from
        // them.
        var provider = new DefaultApiResourceProvider("example.resources");
        assertTrue(provider.get("authors").hasChild("books"));
        assertInstanceOf(CompoundResourceApiTreeNode.class, provider.get("publications"));
        // books is expected only as a child of authors, not as a root resource.
        assertThrows(NoSuchElementException.class, () -> provider.get("books"));
        // A package with no resource declarations is expected to be rejected when the provider is
        // built.
        assertThrows(IllegalArgumentException.class,
                () -> new DefaultApiResourceProvider("se.pelrabex.jpaqueryframework.ejb.fixtures.notresource"));
    }

    @Test
    void listsASimpleResource() throws Exception {
        // Names are sorted descending and startAt=1 skips the first, leaving the next two.
        var reply = get("authors?projection=SIMPLE&startAt=1&maxResults=2&sortBy=name&ascending=false");
        assertEquals(200, reply.status());
        assertEquals(List.of("Selma Lagerlof", "Knut Hamsun"), reply.column("name"));
        // The SIMPLE projection is expected to give two fields per row.
        assertEquals(2, reply.rows().get(0).size());
        // total is expected to count all five authors regardless of startAt and maxResults.
        assertEquals(5, reply.body().get("total").asInt());
        assertEquals(1, reply.body().get("startAt").asInt());
        assertEquals(2, reply.body().get("maxResults").asInt());
        // id is mandatory, so it comes with the fields asked for
        assertEquals(List.of("id", "name"), ExampleApi.Reply.fieldNames(get("authors?fields=name").rows().get(0)));
        assertEquals(List.of("The Brothers Lionheart", "Pippi Longstocking"),
                get("authors/1/books?sortBy=title&ascending=false").column("title"));
        // Both of author 1's books share one author, so sorting by author.name must still return
        // both.
        assertEquals(2, get("authors/1/books?sortBy=author.name").rows().size());
    }

    @Test
    void restrictsAList() throws Exception {
        // land is expected to restrict by country in the same way as country does.
        assertEquals(List.of("1", "4"), get("authors?land=se&fields=id").column("id"));
        // A repeated parameter is expected to match any of its values, as a comma list does.
        assertEquals(List.of("1", "3"), get("authors?id=1&id=3&fields=id").column("id"));
        assertEquals(List.of("2", "3", "5"), get("authors?not.country=se&fields=id").column("id"));
        // id=3,9 picks two books and maxeq.pages keeps only the one with the most pages, here book
        // 3.
        assertEquals(List.of("3"), get("authors/2/books?id=3,9&maxeq.pages&fields=id").column("id"));
        // A leading asterisk anchors the match at the end, so only names ending in son match.
        assertEquals(List.of("2"), get("authors?name=*son&fields=id").column("id"));
        // The value is given as an ISO date.
        assertEquals(List.of("1"), get("authors?born=1907-11-14&fields=id").column("id"));
        assertEquals(List.of("2", "4", "5"), get("authors?active=true&fields=id").column("id"));
        // The lower-case value is matched to its enum constant by name, ignoring case, as
        // EnumConverter does.
        assertEquals(List.of("7"), get("authors/5/books?genre=crime&fields=id").column("id"));
        assertEquals(List.of("4"), get("authors/2/books?code=00000000-0000-0000-0000-000000000004&available=false&fields=id").column("id"));
        // available=all lifts the default restriction that hides book 4, which followsChildPaths
        // shows listing only 3 and 9.
        assertEquals(List.of("3", "4"), get("authors/2/books?pages=170&available=all&fields=id").column("id"));
        // The books child keeps the same 50-row limit as the publications listing.
        assertEquals(400, get("authors/2/books?maxResults=60").status());
    }

    @Test
    void filtersOnFreeText() throws Exception {
        // With no asterisk the filter matches anywhere in the text and ignores case, so LIND finds
        // Lindgren.
        assertEquals(List.of("1"), get("authors?filter=LIND&fields=id,name").column("id"));
        assertEquals(List.of("2"), get("authors?filter=*son&fields=id,name").column("id"));
        // filterFields limits the filter to country.
        assertEquals(List.of("2"), get("authors?filter=fi&filterFields=country&fields=id").column("id"));
    }

    @Test
    void getsASingleResource() throws Exception {
        var reply = get("authors/2");
        assertEquals(200, reply.status());
        assertEquals("Tove Jansson", reply.body().get("name").asText());
        assertEquals(404, get("authors/99").status());
        // A reader whose only group is FI is expected to be refused author 3.
        assertEquals(403, as("X-User", "eve", "X-Roles", "reader", "X-Groups", "FI").get("authors/3").status());
        // A single publication fetched by id 1 is expected to fail with 500, unlike ids 5 and 7 in
        // CompoundResourceRulesTest.
        assertEquals(500, get("publications/1").status());
    }

    @Test
    void followsChildPaths() throws Exception {
        assertEquals(List.of("3", "9"), get("authors/2/books?fields=id").column("id"));
        assertEquals("Finn Family Moomintroll", get("authors/2/books/3").body().get("title").asText());
        // Book 5 exists but is not author 2's, so the child path answers 404.
        assertEquals(404, get("authors/2/books/5").status());
    }

    @Test
    void showsNestedAndPluralAttributes() throws Exception {
        var book = get("authors/2/books/3?fields=id,title,author").body();
        assertEquals("Tove Jansson", book.get("author").get("name").asText());
        // The nested author is expected to carry its magazines, whose headline is read from the
        // first one.
        assertEquals("Winter Tales", book.get("author").get("magazines").get(0).get("headline").asText());
        var author = get("authors?id=1&fields=id,books").rows().get(0);
        assertEquals(2, author.get("books").size());
        // The nested books are expected to carry their own reviews, two on the first book.
        assertEquals(2, author.get("books").get(0).get("reviews").size());
        assertEquals(List.of("3"), get("authors?books.title=hunger&fields=id").column("id"));
        assertEquals(List.of("2"), get("authors?filter=moomin&filterFields=books.title&fields=id").column("id"));
        assertEquals(List.of("2", "1"), get("authors/1/books?sortBy=reviews.rating&critic=ann&fields=id").column("id"));
        // Sorting by reviews.rating uses the rating given by the critic named in the qualifier, so
        // ann and bob give opposite orders.
        assertEquals(List.of("1", "2"), get("authors/1/books?sortBy=reviews.rating&critic=bob&fields=id").column("id"));
    }

    @Test
    void computesAndTransformsAttributes() throws Exception {
        var rows = get("authors?id=1,2&fields=id,penName,region,kind").rows();
        assertEquals("Astrid Lindgren", rows.get(0).get("penName").asText());
        assertEquals("Nordic", rows.get(0).get("region").asText());
        assertEquals("Tove", rows.get(1).get("penName").asText());
        assertEquals("FI", rows.get(1).get("region").asText());
        assertEquals("author", rows.get(1).get("kind").asText());
        var book = get("authors/2/books/3?fields=id,genre,pages").body();
        assertEquals("children", book.get("genre").asText());
        // readingMinutes is expected in the body even though fields asks only for id, genre and
        // pages.
        assertEquals(340, book.get("readingMinutes").asInt());
        // label is expected to join the kind and the title.
        assertEquals("magazine: Winter Tales",
                get("publications?kind=magazine&title=winter tales&fields=title,kind").rows().get(0).get("label").asText());
    }

    @Test
    void queriesACompoundResourceAsAUnion() throws Exception {
        // total counts all 12 publications, while startAt=2 skips the first two titles.
        var reply = get("publications?projection=SIMPLE&sortBy=title&startAt=2&maxResults=3");
        assertEquals(200, reply.status());
        assertEquals(12, reply.body().get("total").asInt());
        assertEquals(List.of("Hunger", "Moominland Midwinter", "Pippi Longstocking"), reply.column("title"));
        assertEquals(List.of("Crime Weekly", "Spring Verses", "Winter Tales"),
                get("publications?kind=magazine&sortBy=title&fields=title,kind").column("title"));
        assertEquals(List.of("Moominland Midwinter", "Winter Tales"),
                get("publications?filter=winter&sortBy=title&fields=title").column("title"));
        assertEquals(List.of("Crime Weekly", "The Bat", "The Snowman"),
                get("publications?authorName=jo nesbo&sortBy=title&fields=title,authorName").column("title"));
        // id=1 matches both a book and a magazine, so kind=book picks the row whose reviews are
        // checked.
        assertEquals(2, get("publications?id=1&kind=book&fields=id,kind,reviews").rows().get(0).get("reviews").size());
    }

    @Test
    void appliesAccessControl() throws Exception {
        var reader = as("X-User", "eve", "X-Roles", "reader", "X-Groups", "SE");
        assertEquals(List.of("1", "2", "4", "5"), reader.get("authors?fields=id").column("id"));
        assertEquals(List.of("2", "4", "5"), as("X-User", "eve", "X-Roles", "reader").get("authors?fields=id").column("id"));
        // The reader with group SE is expected to see none of author 3's books.
        assertEquals(List.of(), reader.get("authors/3/books?fields=id").column("id"));
        // Selecting email is refused outright for a reader, rather than the field being dropped.
        assertEquals(403, reader.get("authors?fields=id,email").status());
        // The admin role without the reader role is expected to be refused.
        assertEquals(403, as("X-User", "eve", "X-Roles", "admin").get("authors").status());
        assertEquals(List.of("1", "2", "3", "4", "5"), as("X-Roles", "reader,admin").get("authors?fields=id").column("id"));
    }

    @Test
    void rejectsBadRequests() throws Exception {
        assertEquals("StartAt query parameter must contain an integer value",
                get("authors?startAt=-1").body().get("message").asText());
        // maxResults must be at least one.
        assertEquals(400, get("authors?maxResults=0").status());
        assertEquals(400, get("authors?ascending=maybe").status());
        assertEquals("Projection <SIMPLE> does not exist for this resource",
                get("authors/1/books?projection=SIMPLE").body().get("message").asText());
        assertEquals("Attribute <nope> does not exist for this resource",
                get("authors?fields=id,nope").body().get("message").asText());
        assertEquals(400, get("authors?filterFields=nope&filter=x").status());
        assertEquals(400, get("authors?nope=1").status());
        // The failing attribute and value are named in the message.
        assertEquals("Invalid value provided: Attribute: <id> Value: <abc>",
                get("authors?id=abc").body().get("message").asText());
        // A reader filtering on email is refused, as when selecting it.
        assertEquals(403, as("X-Roles", "reader").get("authors?filterFields=email&filter=x").status());
    }

    @Test
    void carriesJaxRsParameterBeans() throws Exception {
        // fromString is expected to ignore case and to reject an unknown name with a bad-request
        // error, which the server answers with 400.
        assertEquals(Projection.SIMPLE, Projection.fromString("simple"));
        assertThrows(BadRequestException.class, () -> Projection.fromString("nope"));
        assertEquals(400, get("authors?projection=nope").status());
        var reply = get("authors?projection=simple&startAt=1&maxResults=1&sortBy=name&ascending=false&filter=o&filterFields=name");
        assertEquals(List.of("Selma Lagerlof"), reply.column("name"));
        // total is expected to count every name containing o, not only the one row on the page.
        assertEquals(3, reply.body().get("total").asInt());
    }
}
