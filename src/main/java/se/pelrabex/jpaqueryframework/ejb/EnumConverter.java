package se.pelrabex.jpaqueryframework.ejb;

/**
 * Converts a string to a constant of an enum type. Restriction values arrive lower-cased, so the
 * constant's name is matched ignoring case.
 */
public class EnumConverter<T> {
    private final Class<T> enumType;

    public EnumConverter(Class<T> enumType) {
        this.enumType = enumType;
    }

    /**
     * Returns null when no constant has that name.
     */
    public T convert(String value) {
        for (T constant : enumType.getEnumConstants()) {
            if (((Enum<?>) constant).name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
