/*
 * Combines PublishedBookResource and MagazineResource under "publications". It declares the
 * compound attribute names, then maps each name to the matching attribute path in each child so
 * the library can run both as one UNION. A page-size limit and a transform that adds a label to
 * each row follow.
 */
package example.resources;

import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import se.pelrabex.jpaqueryframework.ejb.AbstractCompoundApiResource;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Books and magazines in one list, run as a UNION; kind tells them apart.
 */
@ApiNode("publications")
public class PublicationResource extends AbstractCompoundApiResource {

    public PublicationResource() {
        this(new PublishedBookResource());
    }

    /**
     * The same PublishedBookResource instance goes to super and to addChildResource; the public
     * constructor creates it once for both.
     */
    private PublicationResource(PublishedBookResource books) {
        super(books);
        addAttribute("id");
        addAttribute("title");
        addAttribute("pageCount", "editor");
        addAttribute("kind");
        addAttribute("authorName");
        addAttribute("authorCountry");
        addAttribute("reviews");
        addAttribute("contributors");
        // The SIMPLE projection returns id, title and pageCount.
        addProjection(Projection.SIMPLE, "id", "title", "pageCount");
        // "author" is mapped but not listed, so sortBy=author.authorName sorts through the join.
        // authorCountry comes through the join in books only.
        addChildResource(books, Map.of("id", "id", "title", "title", "pageCount", "pages", "kind", "kind",
                "authorName", "author.authorName", "authorCountry", "author.authorCountry", "author", "author",
                "reviews", "reviews"));
        // For magazines, headline maps to title and pages to pageCount, so magazine 1 appears with
        // title "Winter Tales" and pageCount 40.
        addChildResource(new MagazineResource(), Map.of("id", "id", "title", "headline", "pageCount", "pages",
                "kind", "kind", "authorName", "author.authorName", "author", "author", "contributors", "contributors"));
        // More than 50 rows per request is refused with 400, as for books.
        addRestrictionModifier(queryData -> queryData.getQueryData().getMaxResults() > 50
                ? RequestValidation.failed(Response.Status.BAD_REQUEST, "Publications are listed at most 50 at a time")
                : RequestValidation.ok());
        addTransform(rows -> {
            // The rows are treated as mutable maps and changed in place; the same list is
            // returned.
            var result = (List<java.util.LinkedHashMap<String, Object>>) rows;
            result.forEach(row -> {
                // label needs both kind and title, so a SIMPLE projection row gets none, while a
                // full book row gets "book: Hunger".
                if (row.containsKey("kind") && row.containsKey("title")) {
                    row.put("label", row.get("kind") + ": " + row.get("title"));
                }
            });
            return result;
        });
    }
}
