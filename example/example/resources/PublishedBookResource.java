/*
 * Describes books for the publications union with id, title, pages, a constant kind "book", the
 * author's name and country, and reviews. The author's name and country are renamed authorName and
 * authorCountry, and each review carries id, rating and critic. The parent relation is null, so
 * these books hang under no other resource. PublicationResource refers to these names in its
 * mapping, so renaming one here needs the same change there.
 */
package example.resources;

import example.model.Author_;
import example.model.Book;
import example.model.Book_;
import example.model.Review_;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;

/**
 * Books as a part of publications: no parent relation, so publications is a root resource.
 */
public class PublishedBookResource extends AbstractApiResource<Book> {

    public PublishedBookResource() {
        super(Book.class, AttributeFactory.create(Book_.id).build(), null, "id");
        addAttribute(idAttribute);
        addAttribute(AttributeFactory.create(Book_.title).build());
        addAttribute(AttributeFactory.create(Book_.pages).build());
        addAttribute(AttributeFactory.createConstant("kind", "book", Book.class, String.class).build());
        // Renamed so publications can map author.authorName and author.authorCountry, and
        // authorName is also the name MagazineResource gives its author's name.
        addAttribute(AttributeFactory.create(Book_.author).withAttributes(
                AttributeFactory.create(Author_.name).withName("authorName").build(),
                AttributeFactory.create(Author_.country).withName("authorCountry").build()).build());
        // reviewer is renamed critic as in BookResource.
        addAttribute(AttributeFactory.create(Book_.reviews, Review_.book).withAttributes(
                AttributeFactory.create(Review_.id).build(),
                AttributeFactory.create(Review_.rating).build(),
                AttributeFactory.create(Review_.reviewer).withName("critic").build()).build());
    }
}
