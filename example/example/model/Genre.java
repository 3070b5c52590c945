/*
 * The values a Book's genre can take, each stored by name in the genre column.
 */
package example.model;

public enum Genre {
    NOVEL, CHILDREN, CRIME, POETRY
}
