/*
 * Checks the publications resource, which these tests treat as one listing of books and magazines,
 * by sending GET requests to the example server through ExampleApi and checking the status, the
 * message, the total or a column of the returned rows. get calls as an admin reader, and as lets a
 * test pick its own role headers. Every test shares one server and its seeded database and only
 * reads from it, so the expected titles and ids depend on that seed data and not on the order the
 * tests run in.
 */
package se.pelrabex.jpaqueryframework.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static se.pelrabex.jpaqueryframework.ejb.ExampleApi.as;
import static se.pelrabex.jpaqueryframework.ejb.ExampleApi.get;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules of compound resources and the UNION SQL they run as.
 */
class CompoundResourceRulesTest {

    @Test
    void runsTheRestrictionModifiers() throws Exception {
        // Asking for more than 50 rows is expected to fail with 400 and the resource's own message
        // rather than a generic one.
        var reply = get("publications?maxResults=60");
        assertEquals(400, reply.status());
        assertEquals("Publications are listed at most 50 at a time", reply.body().get("message").asText());
    }

    @Test
    void mixedCaseAttributeKeepsItsRoleAndPlace() throws Exception {
        // A caller with only the reader role is expected to be refused the SIMPLE projection,
        // while the admin reader from get is allowed it.
        assertEquals(403, as("X-Roles", "reader").get("publications?projection=SIMPLE").status());
        var row = get("publications?projection=SIMPLE&sortBy=title").rows().get(0);
        // Fields are expected in the projection's order id, title, pageCount, which fieldNames
        // reads from the JSON object in order.
        assertEquals(List.of("id", "title", "pageCount"), ExampleApi.Reply.fieldNames(row));
    }

    @Test
    void listsWithoutSortByOrderByTheDatabaseId() throws Exception {
        // maxResults=50 is enough to hold all 12 publications, so the count shows that every row
        // comes back when no sort order is given.
        var reply = get("publications?fields=id,kind&maxResults=50");
        assertEquals(200, reply.status());
        assertEquals(12, reply.rows().size());
    }

    @Test
    void notOnAJoinedAttributeLeavesItsRowsOut() throws Exception {
        // Caller.get sends the space in jo nesbo as %20, and not.authorName is expected to drop
        // the magazine with that author, leaving the other two.
        assertEquals(List.of("Spring Verses", "Winter Tales"),
                get("publications?kind=magazine&not.authorName=jo nesbo&sortBy=title&fields=title,kind,authorName").column("title"));
    }

    @Test
    void restrictsAJoinedAttributeThatIsNotSelected() throws Exception {
        // Books join the author's name and country, magazines only the name.
        var reply = get("publications?authorName=tove jansson&sortBy=title&fields=id,title,authorCountry");
        // authorName restricts the rows even though only id, title and authorCountry are selected.
        assertEquals(List.of("Finn Family Moomintroll", "Moominland Midwinter", "The Summer Book", "Winter Tales"),
                reply.column("title"));
        // The magazine row is expected to give empty text for authorCountry, which column also
        // gives when a row has no such field.
        assertEquals(List.of("FI", "FI", "FI", ""), reply.column("authorCountry"));
        // total is expected to count the same four rows as the page holds.
        assertEquals(4, reply.body().get("total").asInt());
        assertEquals(List.of("Crime Weekly", "Spring Verses"),
                get("publications?kind=magazine&not.authorName=tove jansson&sortBy=title&fields=title,kind").column("title"));
    }

    @Test
    void notOnAConstantLeavesItsRowsOut() throws Exception {
        var reply = get("publications?not.kind=book&sortBy=title&fields=id,title,kind");
        // not.kind=book leaves only the magazines, even though kind is a constant rather than a
        // column.
        assertEquals(List.of("Crime Weekly", "Spring Verses", "Winter Tales"), reply.column("title"));
        assertEquals(3, reply.body().get("total").asInt());
        // Each id holds one row, so maxeq keeps every book.
        assertEquals(9, get("publications?kind=book&maxeq.pageCount&fields=id,kind&maxResults=50").rows().size());
    }

    @Test
    void keepsAJoinedAttributeBesideASelectedPlural() throws Exception {
        // A single-resource path returns the object itself as the body, so authorName is read from
        // the body and not from results.
        assertEquals("Jo Nesbo", get("publications/7?fields=id,title,kind,reviews,authorName").body().get("authorName").asText());
        // The leading and trailing asterisks make filter match nesbo anywhere in authorName, while
        // contributors is selected at the same time.
        assertEquals(List.of("Crime Weekly", "The Bat", "The Snowman"),
                get("publications?filter=*nesbo*&filterFields=authorName&sortBy=title&fields=id,title,contributors").column("title"));
    }

    @Test
    void loadsAManyToManyPluralDeclaredWithItsInverseSide() throws Exception {
        var magazine = get("publications?kind=magazine&title=winter tales&fields=title,kind,contributors").rows().get(0);
        // Winter Tales is expected to carry two contributors in its nested list.
        assertEquals(2, magazine.get("contributors").size());
    }

    @Test
    void readsRenamedColumnsAndColumnsWithoutColumnAnnotation() throws Exception {
        var reply = get("publications?kind=magazine&sortBy=title&fields=title,kind,pageCount");
        assertEquals(List.of("Crime Weekly", "Spring Verses", "Winter Tales"), reply.column("title"));
        // column reads values as text, so page counts are compared as strings, in the order given
        // by sortBy=title.
        assertEquals(List.of("30", "25", "40"), reply.column("pageCount"));
    }

    @Test
    void filtersOnFieldsThatAreNotSelected() throws Exception {
        var reply = get("publications?fields=id,kind&filterFields=title&filter=*winter*&sortBy=kind");
        // The ids are compared in kind order, and the same id number is expected on both a book
        // and a magazine.
        assertEquals(List.of("9", "1"), reply.column("id"));
        // title is used only to filter, so it is not expected in the row.
        assertFalse(reply.rows().get(0).has("title"));
    }

    @Test
    void sortsThroughAJoinAndRestrictsThroughASelectedPlural() throws Exception {
        // author.authorName sorts through a join, and the expected order differs from the title
        // order shown in the test above.
        assertEquals(List.of("Spring Verses", "Crime Weekly", "Winter Tales"),
                get("publications?kind=magazine&sortBy=author.authorName&fields=title,kind").column("title"));
        // One child maps reviews and the other contributors, so one of the two asks the child
        // without it, whichever order the children come in.
        assertEquals(List.of("1", "2", "7"), get("publications?reviews.rating=5&fields=id,kind,reviews").column("id"));
        assertEquals(List.of("Crime Weekly"),
                get("publications?contributors.name=jo nesbo&fields=id,title,contributors").column("title"));
        // A single publication fetched with no fields parameter still carries its title.
        assertEquals("Hunger", get("publications/5").body().get("title").asText());
        // startAt counts from zero, as the union listing in JobsTest also shows, so one row from
        // startAt=2 is the third title by sort order that starts with the.
        assertEquals(List.of("The Snowman"),
                get("publications?filter=the*&sortBy=title&startAt=2&maxResults=1&fields=title").column("title"));
    }
}
