/*
 * Describes magazines with id, headline, pages and a constant kind. It adds the author's name as
 * authorName and the contributors, joined through the magazine_contributor table, with their id
 * and name. It has no ApiNode annotation and a null parent relation; PublicationResource uses it
 * as the magazine side of its union.
 */
package example.resources;

import example.model.Author_;
import example.model.Magazine;
import example.model.Magazine_;
import example.model.Person_;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;

/**
 * Magazines, only as a part of publications.
 */
public class MagazineResource extends AbstractApiResource<Magazine> {

    public MagazineResource() {
        super(Magazine.class, AttributeFactory.create(Magazine_.id).build(), null, "id");
        addAttribute(idAttribute);
        addAttribute(AttributeFactory.create(Magazine_.headline).build());
        addAttribute(AttributeFactory.create(Magazine_.pages).build());
        addAttribute(AttributeFactory.createConstant("kind", "magazine", Magazine.class, String.class).build());
        // Named authorName so it matches PublishedBookResource's author attribute in
        // PublicationResource's author.authorName mapping.
        addAttribute(AttributeFactory.create(Magazine_.author).withAttributes(
                AttributeFactory.create(Author_.name).withName("authorName").build()).build());
        // Author.contributions is given as the back-reference of the many-to-many contributors
        // list.
        addAttribute(AttributeFactory.create(Magazine_.contributors, Author_.contributions).withAttributes(
                AttributeFactory.create(Person_.id).build(),
                AttributeFactory.create(Author_.name).build()).build());
    }
}
