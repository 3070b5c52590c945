/*
 * Outcome of validating a query: a result type, where only VALIDATION_SUCCESS counts as success,
 * plus a details string that failure messages insert into their text.
 */
package se.pelrabex.jpaqueryframework.ejb;

public class QueryValidationResult {
	public static enum QueryValidationResultType {
		VALIDATION_SUCCESS,
		ATTRIBUTE_DOES_NOT_EXIST,
		PROJECTION_DOES_NOT_EXIST,
		ATTRIBUTE_FORBIDDEN,
		ATTRIBUTE_VALUE_NOT_VALID,
	}

	public static QueryValidationResult validationSuccess() {
		return new QueryValidationResult(QueryValidationResultType.VALIDATION_SUCCESS);
	}

	public static QueryValidationResult attributeDoesNotExist() {
		return new QueryValidationResult(QueryValidationResultType.ATTRIBUTE_DOES_NOT_EXIST);
	}

	public static QueryValidationResult projectionDoesNotExist() {
		return new QueryValidationResult(QueryValidationResultType.PROJECTION_DOES_NOT_EXIST);
	}

	public static QueryValidationResult attributeForbidden() {
		return new QueryValidationResult(QueryValidationResultType.ATTRIBUTE_FORBIDDEN);
	}

	public static QueryValidationResult attributeValueNotValid() {
		return new QueryValidationResult(QueryValidationResultType.ATTRIBUTE_VALUE_NOT_VALID);
	}

	private final QueryValidationResultType type;
	/**
	 * Starts empty rather than null, so a message built without details just has an empty slot.
	 */
	private String details = "";

	QueryValidationResult(QueryValidationResultType type) {
		this.type = type;
	}

	public QueryValidationResultType getType() {
		return type;
	}

	public String getDetails() {
		return details;
	}

	/**
	 * Sets details on this same object and returns it for chaining; each factory call makes a new
	 * instance, so details never leak between results.
	 */
	public QueryValidationResult withDetails(String details) {
		this.details = details;
		return this;
	}

	public boolean isSuccess() {
		return this.type == QueryValidationResultType.VALIDATION_SUCCESS;
	}
}
