/*
 * Checks finer rules of simple resources: aliases of custom parameters, joins through plural
 * relations, nested and plural attributes in rows, validator messages, value parsing, asterisk
 * patterns, security restriction builders and security joins. Most checks go through ExampleApi as
 * an admin reader; two use DirectQuery with a provider over the test-only fixtures.books package,
 * and others call QueryUtils and the restriction factories directly.
 */
package se.pelrabex.jpaqueryframework.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.jpaqueryframework.ejb.ExampleApi.get;

import jakarta.persistence.criteria.Predicate;

import java.util.List;

import org.junit.jupiter.api.Test;

import se.pelrabex.jpaqueryframework.ejb.restrictions.ComplexSecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.EmptySecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.PluralSecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestrictionFactory;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SimpleSecurityRestriction;

/**
 * Rules of simple resources, their attributes and the resource tree.
 */
class SimpleResourceRulesTest {

    @Test
    void aliasOfACustomParameterReplacesItsDefault() throws Exception {
        // avail is expected to stand for available, so all brings back book 4, which the default
        // leaves out.
        assertEquals(List.of("3", "4", "9"), get("authors/2/books?avail=all&fields=id").column("id"));
        assertEquals(List.of("4"), get("authors/2/books?avail=false&fields=id").column("id"));
    }

    @Test
    void childOfAPluralParentRelationJoinsThroughIt() throws Exception {
        // The fixtures package declares writers under books, reached through a plural relation.
        var provider = new DefaultApiResourceProvider("se.pelrabex.jpaqueryframework.ejb.fixtures.books");
        assertTrue(provider.get("books").hasChild("writers"));
        var rows = (List<?>) ((java.util.Map<?, ?>) DirectQuery.list(provider, "books/5/writers", "").getEntity()).get("results");
        // The row map's text is compared, so both the field order id, name and the values must
        // match.
        assertEquals("[{id=3, name=Knut Hamsun}]", rows.toString());
    }

    @Test
    void constantInsideAPluralIsCopied() throws Exception {
        var book = get("authors?id=2&fields=id,books").rows().get(0).get("books").get(0);
        // The kind constant is expected on each nested book as well as on the top-level rows.
        assertEquals("book", book.get("kind").asText());
    }

    @Test
    void idIsKeptWhenThePluralLiesBelowASingular() throws Exception {
        var rows = get("authors/2/books?fields=id,title,author").rows();
        // The row's id is kept even though the author object selected beside it holds a nested
        // plural.
        assertEquals(3, rows.get(0).get("id").asInt());
        assertEquals("Winter Tales", rows.get(0).get("author").get("magazines").get(0).get("headline").asText());
    }

    @Test
    void pluralInsideAPluralIsFilled() throws Exception {
        var books = get("authors?id=1&fields=id,books").rows().get(0).get("books");
        // Each of author 1's two books is expected to carry its two reviews.
        assertEquals(List.of(2, 2), List.of(books.get(0).get("reviews").size(), books.get(1).get("reviews").size()));
    }

    @Test
    void rootPluralIsFilledWhenTheIdIsDeclaredOnASuperclass() throws Exception {
        var author = get("authors?id=2&fields=id,books").rows().get(0);
        // All three of author 2's books are expected in the plural.
        assertEquals(3, author.get("books").size());
    }

    @Test
    void sortQualifierWalksRenamedAttributesByTheirJpaNames() throws Exception {
        var provider = new DefaultApiResourceProvider("se.pelrabex.jpaqueryframework.ejb.fixtures.books");
        // Only a 200 is checked, so the sort through reviews.rating with the about qualifier must
        // resolve by JPA names.
        assertEquals(200, DirectQuery.list(provider, "books", "sortBy=reviews.rating&about=hunger").getStatus());
    }

    @Test
    void filterOnNonStringPluralFieldsMatchesNothing() throws Exception {
        // books.pages is not text, so it matches nothing, and no name contains zzz.
        assertEquals(List.of(), get("authors?filter=zzz&filterFields=name,books.pages&fields=id").column("id"));
        // moomin* matches titles starting with moomin, while books.pages beside it again matches
        // nothing.
        assertEquals(List.of("2"), get("authors?filter=moomin*&filterFields=books.pages,books.title&fields=id").column("id"));
    }

    @Test
    void filterFieldsOnANestedAttributeThatIsNotFetchedGetTheirJoin() throws Exception {
        // author.country is filtered on although author is not selected, and total counts the same
        // two rows.
        var reply = get("authors/2/books?filter=*fi*&filterFields=author.country&fields=id,title");
        assertEquals(List.of("3", "9"), reply.column("id"));
        assertEquals(2, reply.body().get("total").asInt());
    }

    @Test
    void validatorsRejectWithTheirMessages() throws Exception {
        assertEquals("StartAt query parameter must contain an integer value", message("authors?startAt=abc"));
        // The value holds only commas and a space, so no field name is left.
        assertEquals("fields query parameter must contain values", message("authors?fields=,%20,"));
        assertEquals("filterFields query parameter must contain values", message("authors?filterFields=,&filter=x"));
        // reviews is a plural, not a scalar, so it cannot be a sort attribute on its own.
        assertEquals("Sort attribute must resolve to a scalar value: reviews", message("authors/2/books?sortBy=reviews"));
        // Without the critic qualifier the plural sort is rejected.
        assertEquals("Sorting through a plural attribute requires one single-valued sort qualifier on the same attribute",
                message("authors/1/books?sortBy=reviews.rating"));
        // name is not numeric, so maxeq is rejected for it.
        assertEquals("MAX_EQ can only be used for numeric singular attributes", message("authors?maxeq.name"));
        // An empty value is not a boolean.
        assertEquals("Invalid value provided: Attribute: <active> Value: <>", message("authors?active="));
        assertEquals("available must be true, false or all", message("authors/2/books?available=maybe"));
        // Two comma-separated values are rejected on a single-resource path.
        assertEquals("Single resource queries can only have one parameter value each",
                message("authors/2/books/3?available=true,false"));
        // An unknown child name is expected to give 404, not 400.
        assertEquals(404, get("authors/1/nope").status());
    }

    @Test
    void acceptsLongBooleanAndUuidValuesAndRejectsMalformedOnes() throws Exception {
        assertEquals(List.of("2"), get("authors?id=2&active=true&fields=id").column("id"));
        assertEquals(List.of("3"), get("authors/2/books?code=00000000-0000-0000-0000-000000000003&fields=id").column("id"));
        // The failing parameter is passed as the assertion message, so a failure names the value
        // at fault.
        for (String bad : List.of("id=1x", "active=", "born=tomorrow")) {
            assertEquals(400, get("authors?" + bad).status(), bad);
        }
        for (String bad : List.of("code=xyz", "genre=opera", "pages=12.5")) {
            assertEquals(400, get("authors/2/books?" + bad).status(), bad);
        }
    }

    @Test
    void notAndMaxeqPrefixesWorkThroughAliases() throws Exception {
        assertEquals(List.of("2"), get("authors?not.land=se,no&fields=id").column("id"));
        assertEquals(List.of("7"), get("authors/5/books?id=7,8&available=all&maxeq.pages&fields=id").column("id"));
    }

    @Test
    void asteriskPatternsTurnIntoLikePatterns() throws Exception {
        // An asterisk becomes % and the flag records it, so the text is not wrapped: ab*c gives
        // ab%c.
        assertEquals(new QueryUtils.AsteriskPattern("ab%c", true), QueryUtils.toAsteriskLikePattern("ab*c", true));
        // No asterisk, so with wrapping on, abc becomes %abc% and the flag stays false.
        assertEquals(new QueryUtils.AsteriskPattern("%abc%", false), QueryUtils.toAsteriskLikePattern("abc", true));
        assertEquals(new QueryUtils.AsteriskPattern("abc", false), QueryUtils.toAsteriskLikePattern("abc", false));
        // An escaped asterisk stays a literal * and does not count as a wildcard, so the text is
        // still wrapped.
        assertEquals(new QueryUtils.AsteriskPattern("%a*b%", false), QueryUtils.toAsteriskLikePattern("a\\*b", true));
        // A trailing backslash with nothing to escape is kept as it is.
        assertEquals(new QueryUtils.AsteriskPattern("a\\", false), QueryUtils.toAsteriskLikePattern("a\\", false));
        assertEquals(List.of("2"), get("authors?filter=t*son&fields=id,name").column("id"));
        // %5C sends a backslash, so the filter looks for a literal asterisk and matches no name.
        assertEquals(List.of(), get("authors?filter=t%5C*son&fields=id,name").column("id"));
    }

    @Test
    void securityRestrictionBuildersConvertAndCombine() throws Exception {
        get("authors");
        var genre = AttributeFactory.create(example.model.Book_.genre).build();
        var id = AttributeFactory.create(example.model.Book_.id).build();
        // One value is expected to be converted to the attribute's enum and to give a simple
        // restriction.
        var one = SecurityRestrictionFactory.create(genre).withValues("crime").build();
        assertEquals(new SimpleSecurityRestriction(genre, example.model.Genre.CRIME), one);
        // Several values are expected to be parsed as Long ids and to give a plural restriction.
        var several = SecurityRestrictionFactory.create(id).withValues("1", "2").build();
        assertEquals(new PluralSecurityRestriction(id, List.of(1L, 2L)), several);
        // An empty value list is rejected when built.
        assertThrows(IllegalArgumentException.class, () -> SecurityRestrictionFactory.create(id).withValues(List.of()).build());
        assertEquals(new ComplexSecurityRestriction(List.of(one, several), Predicate.BooleanOperator.OR),
                SecurityRestrictionFactory.create().and(one).or(one, several).build());
        // An and over no restrictions is expected to build the empty restriction.
        assertEquals(new EmptySecurityRestriction(), SecurityRestrictionFactory.create().and(List.of()).build());
    }

    @Test
    void securityJoinsRestrictChildrenByTheParentsGroups() throws Exception {
        var reader = ExampleApi.as("X-User", "eve", "X-Roles", "reader", "X-Groups", "SE");
        // Author 2 is visible to the SE reader, yet its books are not, because children are
        // restricted by the groups on the parent.
        assertEquals(200, reader.get("authors/2").status());
        assertEquals(List.of(), reader.get("authors/2/books?fields=id").column("id"));
        assertEquals(List.of("1", "2"), reader.get("authors/1/books?fields=id").column("id"));
        // A single book under that parent is refused with 403 rather than answered with 404.
        assertEquals(403, reader.get("authors/2/books/3").status());
    }

    /**
     * Fails unless the response is 400, then returns its message.
     */
    private static String message(String pathAndQuery) throws Exception {
        var reply = get(pathAndQuery);
        assertEquals(400, reply.status(), pathAndQuery);
        return reply.body().get("message").asText();
    }
}
