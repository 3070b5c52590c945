package se.pelrabex.jpaqueryframework.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.jpaqueryframework.ejb.ExampleApi.get;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules of simple resources, their attributes and the resource tree.
 */
class SimpleResourceRulesTest {

    @Test
    void aliasOfACustomParameterReplacesItsDefault() throws Exception {
        assertEquals(List.of("3", "4", "9"), get("authors/2/books?avail=all&fields=id").column("id"));
        assertEquals(List.of("4"), get("authors/2/books?avail=false&fields=id").column("id"));
    }

    @Test
    void childOfAPluralParentRelationJoinsThroughIt() throws Exception {
        var provider = new DefaultApiResourceProvider("se.pelrabex.jpaqueryframework.ejb.fixtures.books");
        assertTrue(provider.get("books").hasChild("writers"));
        var rows = (List<?>) ((java.util.Map<?, ?>) DirectQuery.list(provider, "books/5/writers", "").getEntity()).get("results");
        assertEquals("[{id=3, name=Knut Hamsun}]", rows.toString());
    }

    @Test
    void constantInsideAPluralIsCopied() throws Exception {
        var book = get("authors?id=2&fields=id,books").rows().get(0).get("books").get(0);
        assertEquals("book", book.get("kind").asText());
    }

    @Test
    void idIsKeptWhenThePluralLiesBelowASingular() throws Exception {
        var rows = get("authors/2/books?fields=id,title,author").rows();
        assertEquals(3, rows.get(0).get("id").asInt());
        assertEquals("Winter Tales", rows.get(0).get("author").get("magazines").get(0).get("headline").asText());
    }

    @Test
    void pluralInsideAPluralIsFilled() throws Exception {
        var books = get("authors?id=1&fields=id,books").rows().get(0).get("books");
        assertEquals(List.of(2, 2), List.of(books.get(0).get("reviews").size(), books.get(1).get("reviews").size()));
    }

    @Test
    void rootPluralIsFilledWhenTheIdIsDeclaredOnASuperclass() throws Exception {
        var author = get("authors?id=2&fields=id,books").rows().get(0);
        assertEquals(3, author.get("books").size());
    }

    @Test
    void sortQualifierWalksRenamedAttributesByTheirJpaNames() throws Exception {
        var provider = new DefaultApiResourceProvider("se.pelrabex.jpaqueryframework.ejb.fixtures.books");
        assertEquals(200, DirectQuery.list(provider, "books", "sortBy=reviews.rating&about=hunger").getStatus());
    }

    @Test
    void filterOnNonStringPluralFieldsMatchesNothing() throws Exception {
        assertEquals(List.of(), get("authors?filter=zzz&filterFields=name,books.pages&fields=id").column("id"));
        assertEquals(List.of("2"), get("authors?filter=moomin*&filterFields=books.pages,books.title&fields=id").column("id"));
    }
}
