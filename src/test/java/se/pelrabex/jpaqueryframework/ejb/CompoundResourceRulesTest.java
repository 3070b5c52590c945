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
        var reply = get("publications?maxResults=60");
        assertEquals(400, reply.status());
        assertEquals("Publications are listed at most 50 at a time", reply.body().get("message").asText());
    }

    @Test
    void mixedCaseAttributeKeepsItsRoleAndPlace() throws Exception {
        assertEquals(403, as("X-Roles", "reader").get("publications?projection=SIMPLE").status());
        var row = get("publications?projection=SIMPLE&sortBy=title").rows().get(0);
        assertEquals(List.of("id", "title", "pageCount"), ExampleApi.Reply.fieldNames(row));
    }

    @Test
    void listsWithoutSortByOrderByTheDatabaseId() throws Exception {
        var reply = get("publications?fields=id,kind&maxResults=50");
        assertEquals(200, reply.status());
        assertEquals(12, reply.rows().size());
    }

    @Test
    void notOnAJoinedAttributeLeavesItsRowsOut() throws Exception {
        assertEquals(List.of("Spring Verses", "Winter Tales"),
                get("publications?kind=magazine&not.authorName=jo nesbo&sortBy=title&fields=title,kind,authorName").column("title"));
    }

    @Test
    void loadsAManyToManyPluralDeclaredWithItsInverseSide() throws Exception {
        var magazine = get("publications?kind=magazine&title=winter tales&fields=title,kind,contributors").rows().get(0);
        assertEquals(2, magazine.get("contributors").size());
    }

    @Test
    void readsRenamedColumnsAndColumnsWithoutColumnAnnotation() throws Exception {
        var reply = get("publications?kind=magazine&sortBy=title&fields=title,kind,pageCount");
        assertEquals(List.of("Crime Weekly", "Spring Verses", "Winter Tales"), reply.column("title"));
        assertEquals(List.of("30", "25", "40"), reply.column("pageCount"));
    }

    @Test
    void filtersOnFieldsThatAreNotSelected() throws Exception {
        var reply = get("publications?fields=id,kind&filterFields=title&filter=*winter*&sortBy=kind");
        assertEquals(List.of("9", "1"), reply.column("id"));
        assertFalse(reply.rows().get(0).has("title"));
    }

    @Test
    void sortsThroughAJoinAndRestrictsThroughASelectedPlural() throws Exception {
        assertEquals(List.of("Spring Verses", "Crime Weekly", "Winter Tales"),
                get("publications?kind=magazine&sortBy=author.authorName&fields=title,kind").column("title"));
        assertEquals(List.of("1", "2", "7"), get("publications?reviews.rating=5&fields=id,kind,reviews").column("id"));
        assertEquals("Hunger", get("publications/5").body().get("title").asText());
        assertEquals(List.of("The Snowman"),
                get("publications?filter=the*&sortBy=title&startAt=2&maxResults=1&fields=title").column("title"));
    }
}
