/*
 * Builds a restriction on one attribute from string values. withValues supplies the values, and
 * build converts each one to the attribute's value type, then picks a single-value or multi-value
 * restriction by count. Each withValues call replaces the earlier values, and build needs
 * withValues to have been called first.
 */
package se.pelrabex.jpaqueryframework.ejb.restrictions;

import jakarta.ws.rs.BadRequestException;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.EnumConverter;
import se.pelrabex.jpaqueryframework.ejb.QueryFramework;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;

public class AttributeSecurityRestrictionBuilder {

    private final ResourceSingleAttribute<?, ?> attribute;
    private List<String> values;

    public AttributeSecurityRestrictionBuilder(final ResourceSingleAttribute<?, ?> attribute) {
        this.attribute = attribute;
    }

    public AttributeSecurityRestrictionBuilder withValues(String... values) {
        this.values = Arrays.asList(values);
        return this;
    }

    public AttributeSecurityRestrictionBuilder withValues(List<String> values) {
        this.values = values;
        return this;
    }

    public SecurityRestriction build() {
        // For example, values "3" and "5" on an Integer attribute give a PluralSecurityRestriction
        // holding 3 and 5, while "3" alone gives a SimpleSecurityRestriction holding 3.
        if (values.isEmpty()) {
            throw new IllegalArgumentException("No values provided");
        } else if (values.size() == 1) {
            return new SimpleSecurityRestriction(attribute, transform(values.getFirst()));
        } else {
            return new PluralSecurityRestriction(attribute, values.stream().map(this::transform).toList());
        }
    }

    private Object transform(String stringValue) {
        Class<?> fieldClass = attribute.getValueType();
        if (fieldClass.isEnum()) {
            final EnumConverter<?> converter = new EnumConverter(fieldClass);
            return converter.convert(stringValue);

        } else if (fieldClass.equals(Integer.class) || fieldClass.equals(int.class)) {
            // Malformed numbers raise NumberFormatException here, unlike dates, which become
            // BadRequestException.
            return Integer.parseInt(stringValue);
        } else if (fieldClass.equals(Long.class) || fieldClass.equals(long.class)) {
            return Long.parseLong(stringValue);
        } else if (fieldClass.equals(Boolean.class) || fieldClass.equals(boolean.class)) {
            // Any text other than true, ignoring case, yields false rather than an error.
            return Boolean.parseBoolean(stringValue);
        } else if (fieldClass.equals(UUID.class)) {
            return UUID.fromString(stringValue);
        } else if (fieldClass.equals(Date.class)) {
            try {
                // Parsing uses the framework's shared default date format.
                return QueryFramework.getDefaultDateFormat().parse(stringValue);
            } catch (ParseException e) {
                throw new BadRequestException("Value %s not valid for attribute %s".formatted(stringValue, attribute.getName()), e);
            }
        } else {
            // Other types are not converted; the string is only cast to the value type.
            return fieldClass.cast(stringValue);
        }
    }
}
