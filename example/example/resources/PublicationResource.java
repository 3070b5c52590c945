package example.resources;

import java.util.Map;

import se.pelrabex.jpaqueryframework.ejb.AbstractCompoundApiResource;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;

/**
 * Books and magazines in one list, run as a UNION; kind tells them apart.
 */
@ApiNode("publications")
public class PublicationResource extends AbstractCompoundApiResource {

    public PublicationResource() {
        this(new BookResource(false));
    }

    private PublicationResource(BookResource books) {
        super(books);
        addAttribute("id");
        addAttribute("title");
        addAttribute("pages");
        addAttribute("kind");
        addAttribute("author");
        addAttribute("reviews");
        addProjection(Projection.SIMPLE, "id", "title", "kind");
        addChildResource(books, Map.of("id", "id", "title", "title", "pages", "pages", "kind", "kind",
                "author", "author", "reviews", "reviews"));
        addChildResource(new MagazineResource(), Map.of("id", "id", "title", "headline", "pages", "pages",
                "kind", "kind", "author", "author"));
        addTransform(rows -> {
            var result = (java.util.List<java.util.LinkedHashMap<String, Object>>) rows;
            result.forEach(row -> {
                if (row.containsKey("kind") && row.containsKey("title")) {
                    row.put("label", row.get("kind") + ": " + row.get("title"));
                }
            });
            return result;
        });
    }
}
