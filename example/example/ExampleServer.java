/*
 * Starts the example by opening the "example" persistence unit with connection settings from
 * system properties. It then stores a fixed set of authors, books, reviews and magazines and
 * serves the API through Jersey on Grizzly. In start, the EntityManagerFactory is created and
 * seeded before the resource provider is built, since the provider scans the resource classes
 * against the deployed metamodel. The same factory goes to ApiEndpoint, which opens one
 * EntityManager per request. main keeps the process alive by joining its own thread.
 */
package example;

import example.model.Author;
import example.model.Book;
import example.model.Genre;
import example.model.Magazine;
import example.model.Review;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.net.URI;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.servlet.GrizzlyWebContainerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

import se.pelrabex.jpaqueryframework.ejb.DefaultApiResourceProvider;
import se.pelrabex.jpaqueryframework.ejb.QueryFramework;

/**
 * Plays the caller's part: a Jersey back end on Grizzly's servlet container over EclipseLink and
 * MariaDB. Settings: -Dport (8080), -Ddb.url, -Ddb.user, -Ddb.password.
 */
public final class ExampleServer {

    private ExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        // Integer.getInteger falls back to 8080 when -Dport is missing or not an integer.
        start(Integer.getInteger("port", 8080));
        // A thread joining itself never returns, so the server runs until the process is stopped.
        Thread.currentThread().join();
    }

    /**
     * Returns the running server, which the caller may shut down.
     */
    public static HttpServer start(int port) throws Exception {
        // Creating the factory deploys the unit with the databaseSettings overrides; seed then
        // persists into it.
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("example", databaseSettings());
        seed(emf);
        // The metamodel is filled once the unit is deployed, so the resources are scanned after.
        var provider = new DefaultApiResourceProvider("example.resources", "reader");
        // JacksonFeature writes the endpoint's maps and rows as JSON, and SignInFilter sets the
        // SecurityContext and session groups before the endpoint runs. The endpoint is registered
        // as an instance so it gets the factory and provider through its constructor.
        var config = new ResourceConfig()
                .register(JacksonFeature.class)
                .register(SignInFilter.class)
                .register(new ApiEndpoint(emf, provider));
        // Binds to localhost at the given port with the Jersey ServletContainer as the servlet;
        // the two nulls leave servlet and context init parameters unset.
        return GrizzlyWebContainerFactory.create(URI.create("http://localhost:" + port + "/"),
                new ServletContainer(config), null, null);
    }

    /**
     * The connection settings, from system properties, defaulting to the database .ci/run creates.
     */
    public static Map<String, String> databaseSettings() {
        // The keys are the standard Jakarta Persistence JDBC properties, which override what the
        // persistence unit declares.
        return Map.of(
                "jakarta.persistence.jdbc.url", System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/jpaqf"),
                "jakarta.persistence.jdbc.user", System.getProperty("db.user", "jpaqf"),
                "jakarta.persistence.jdbc.password", System.getProperty("db.password", "jpaqf"));
    }

    /**
     * Persists every seeded entity in one transaction with fixed ids, and closes the EntityManager
     * after the commit.
     */
    private static void seed(EntityManagerFactory emf) throws ParseException {
        var em = emf.createEntityManager();
        // Birth dates are parsed with the library's default date format; a string that does not
        // match makes parse throw ParseException, which start passes on.
        var format = QueryFramework.getDefaultDateFormat();
        em.getTransaction().begin();
        var astrid = new Author(1, "Astrid Lindgren", null, "SE", format.parse("1907-11-14"), false, "astrid@example.org");
        var tove = new Author(2, "Tove Jansson", "Tove", "FI", format.parse("1914-08-09"), true, "tove@example.org");
        var knut = new Author(3, "Knut Hamsun", null, "NO", format.parse("1859-08-04"), false, null);
        var selma = new Author(4, "Selma Lagerlof", "Selma", "SE", format.parse("1858-11-20"), true, null);
        var jo = new Author(5, "Jo Nesbo", null, "NO", format.parse("1960-03-29"), true, "jo@example.org");
        var pippi = new Book(1, "Pippi Longstocking", 160, Genre.CHILDREN, true, astrid);
        var lionheart = new Book(2, "The Brothers Lionheart", 230, Genre.CHILDREN, true, astrid);
        var moomin = new Book(3, "Finn Family Moomintroll", 170, Genre.CHILDREN, true, tove);
        var summer = new Book(4, "The Summer Book", 170, Genre.NOVEL, false, tove);
        var hunger = new Book(5, "Hunger", 240, Genre.NOVEL, true, knut);
        var nils = new Book(6, "The Wonderful Adventures of Nils", 540, Genre.CHILDREN, true, selma);
        var snowman = new Book(7, "The Snowman", 500, Genre.CRIME, true, jo);
        var bat = new Book(8, "The Bat", 370, Genre.CRIME, false, jo);
        var midwinter = new Book(9, "Moominland Midwinter", 165, Genre.CHILDREN, true, tove);
        // Active authors are 2, 4 and 5, and books 4 and 8 are out of print, so BookResource hides
        // them unless available is given. Magazine 3 has neither author nor contributors.
        for (Object entity : new Object[] {astrid, tove, knut, selma, jo,
                pippi, lionheart, moomin, summer, hunger, nils, snowman, bat, midwinter,
                new Review(1, 5, "Wonderful", "ann", pippi), new Review(2, 3, "Fine", "bob", pippi),
                new Review(3, 4, "Lovely", "ann", moomin), new Review(4, 2, "Too long", "bob", nils),
                new Review(5, 5, "Chilling", "ann", snowman), new Review(6, 4, "Dark", "bob", snowman),
                new Review(7, 1, "Bleak", "bob", hunger), new Review(8, 3, "Cold", "ann", hunger),
                new Review(9, 2, "Sad", "ann", lionheart), new Review(10, 5, "Brave", "bob", lionheart),
                new Magazine(1, "Winter Tales", 40, tove, List.of(tove, astrid)),
                new Magazine(2, "Crime Weekly", 30, jo, List.of(jo)), new Magazine(3, "Spring Verses", 25, null, List.of())}) {
            // References between the entities are in memory; the rows and join-table rows are
            // written when the transaction commits.
            em.persist(entity);
        }
        em.getTransaction().commit();
        em.close();
    }
}
