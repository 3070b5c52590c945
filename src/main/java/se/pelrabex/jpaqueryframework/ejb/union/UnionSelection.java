package se.pelrabex.jpaqueryframework.ejb.union;

import java.util.Optional;

/**
 * One selected column: its column name, or a constant value selected in its place, and the Java
 * type of what it holds.
 */
public class UnionSelection {

	private final String name;
	private final String value;
	private final Class<?> type;

	public UnionSelection(String name, String value, Class<?> type) {

		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {

		return name;
	}

	public Optional<String> getValue() {

		return Optional.ofNullable(value);
	}

	public Class<?> getType() {

		return type;
	}
}
