/*
 * Checks a query request against the API resource tree and collects its query data. validate first
 * walks the path, alternating resource names and ids, into a QueryPath while recording parent
 * joins, id restrictions and, for non-admin users, security joins and restrictions in a shared
 * builder. It then passes the path to a strategy chosen by the last node's type, which adds the
 * rest, and on success returns the built data under the QUERY_DATA key.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.PluralAttribute;
import jakarta.persistence.metamodel.SingularAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import se.pelrabex.jpaqueryframework.ejb.apitree.ApiTreeNode;
import se.pelrabex.jpaqueryframework.ejb.apitree.CompoundResourceApiTreeNode;
import se.pelrabex.jpaqueryframework.ejb.apitree.SimpleResourceApiTreeNode;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestrictionFactory;
import se.pelrabex.web.java.rest.RequestValidation;

public final class QueryValidator {

	public static final String VALIDATION_QUERY_DATA_KEY = "QUERY_DATA";

	private final QueryContext queryContext;
	private final AccessController accessController;
	/**
	 * Recreated at the start of each validate call, so the path walk and the strategy of one call
	 * fill the same builder.
	 */
	private QueryDataBuilder queryDataBuilder;

	QueryValidator(QueryContext queryContext) {
		this(queryContext, null);
	}

	QueryValidator(QueryContext queryContext, AccessController accessController) {
		this.queryContext = queryContext;
		this.accessController = accessController;
	}

	public RequestValidation validate() {
		queryDataBuilder = SimpleQueryDataBuilder.create();
		var queryPath = validateQueryPath();
		final ValidationStrategy validationStrategy;
		var resourceNode = queryPath.getRequestedApiTreeNode();
		// The strategy depends on the node the path ends on, a simple or a compound resource; any
		// other node type aborts with a RuntimeException.
		if (resourceNode instanceof SimpleResourceApiTreeNode) {
			validationStrategy = new SimpleValidationStrategy(
				queryContext,
				queryContext.getApiResourceProvider(),
				queryPath,
				queryDataBuilder
			);
		} else if (resourceNode instanceof CompoundResourceApiTreeNode) {
			validationStrategy = new CompoundValidationStrategy(
				queryContext,
				queryContext.getApiResourceProvider(),
				queryPath,
				queryDataBuilder
			);
		} else {
			throw new RuntimeException("Unknown ApiTreeNode type for resource '%s'".formatted(resourceNode.getName()));
		}
		RequestValidation validation = validationStrategy.validate();
		// A failed validation is returned as is; only on success is the context's filter added and
		// the data built.
		if (validation.failed()) {
			return validation;
		}
		return RequestValidation.ok(VALIDATION_QUERY_DATA_KEY, queryDataBuilder.withFilter(queryContext.getFilter()).build());
	}

	/**
	 * Turns a failed result into a user-facing message with its details inserted; a success, or
	 * any type not listed, gives the generic unknown text.
	 */
	public static String failedValidationToMessage(QueryValidationResult queryValidationResult) {
		return switch (queryValidationResult.getType()) {
			case PROJECTION_DOES_NOT_EXIST -> String.format("Projection <%s> does not exist for this resource", queryValidationResult.getDetails());
			case ATTRIBUTE_DOES_NOT_EXIST -> String.format("Attribute <%s> does not exist for this resource", queryValidationResult.getDetails());
			case ATTRIBUTE_FORBIDDEN -> String.format("Not allowed to access attribute <%s>", queryValidationResult.getDetails());
			case ATTRIBUTE_VALUE_NOT_VALID -> String.format("Invalid value provided: %s", queryValidationResult.getDetails());
			default -> "Unknown validation result";
		};
	}

	/**
	 * Segments alternate between resource name and id. Example, segments [orders, 7, items]:
	 * orders is the first node; 7 becomes its id and an IN restriction on its id attribute with
	 * path [prefix+orders, idName]; items must be a child of orders and adds a parent join with
	 * path [prefix+items, prefix+orders]; items has no id, so the result is not single.
	 */
	private QueryPath validateQueryPath() {
		var pathSegments = SimpleValidationStrategy.splitPath(queryContext.getPath());
		if (pathSegments.isEmpty()) {
			throw new IllegalArgumentException("Path cannot be empty");
		}
		QueryPath queryPath = new QueryPath();
		List<ResourceAttribute<?, ?>> joins = new ArrayList<>();
		List<QueryRestriction<String>> pathRestrictions = new ArrayList<>();
		ApiTreeNode resourceNode = queryContext.getApiResourceProvider().get(pathSegments.removeFirst());
		boolean isResourceId = false;
		QueryPathSegment queryPathSegment = new QueryPathSegment(resourceNode);
		queryPath.addPathSegment(queryPathSegment);

		List<SecurityRestriction> securityRestrictions = new ArrayList<>();
		List<ResourceAttribute<?, ?>> securityJoins = new ArrayList<>();
		// Security restrictions are skipped when the context overrides security, no access
		// controller exists, or the controller reports admin access.
		var admin = queryContext.isSecurityOverride() || !hasAccessControl() || accessController.isAdminAccess();
		List<String> groups = new ArrayList<>();
		if (!admin) {
			// Groups come from the comma-separated session attribute user.groups; a blank string
			// leaves the list empty, and getSecurityJoins then receives false.
			String groupString = ((String) queryContext.getHttpServletRequest().getSession().getAttribute("user.groups")).trim();
			if (!groupString.isBlank()) {
				groups.addAll(List.of(groupString.split(",")));
			}
			if (hasAccessControl()) {
				securityRestrictions.add(resourceNode.getApiResource().getSecurityRestrictions(accessController.getUserId(), groups));
				securityJoins.addAll(resourceNode.getApiResource().getSecurityJoins(!groups.isEmpty()));
			}
		}

		for (var pathSegment : pathSegments) {
			// After an id, the next segment must name a child of the current node, otherwise
			// NoSuchElementException is thrown.
			if (isResourceId) {
				var childNode = resourceNode.getChildBy(pathSegment);
				if (childNode.isPresent()) {
					ApiTreeNode currentNode = childNode.get();

					queryPathSegment = new QueryPathSegment(currentNode);
					queryPath.addPathSegment(queryPathSegment);
					var path = new ArrayList<String>();
					path.add(QueryExecutor.NODE_PATH_PREFIX + resourceNode.getName());
					// The path ends up child first, as [prefix+child, prefix+parent]; joins are
					// inserted at the front, so deeper levels come earlier in the list.
					path.addFirst(QueryExecutor.NODE_PATH_PREFIX + currentNode.getName());
					if (currentNode instanceof SimpleResourceApiTreeNode<?> simpleResourceNode) {
						joins.addFirst(createParentRelationAttribute(simpleResourceNode.getApiResource().getParentRelationAttribute(), path));
					} else if (currentNode instanceof CompoundResourceApiTreeNode compoundResourceNode) {
						// A compound child adds one parent join for each child resource it
						// contains.
						compoundResourceNode
							.getApiResource()
							.getChildResources()
							.keySet()
							.forEach(childResource -> joins.addFirst(createParentRelationAttribute(childResource.getParentRelationAttribute(), path))
						);
					}
					resourceNode = currentNode;
					isResourceId = false;
					// Each level the path descends into adds its own security joins and
					// restriction; all restrictions are ANDed together when the path data is
					// built.
					if (hasAccessControl() && !admin) {
						securityJoins.addAll(currentNode.getApiResource().getSecurityJoins(!groups.isEmpty()));
						securityRestrictions.add(resourceNode.getApiResource().getSecurityRestrictions(accessController.getUserId(), groups));
					}
				} else {
					throw new NoSuchElementException(String.format("%s is not an API resource child of %s", pathSegment, resourceNode.getName()));
				}
			} else {
				// A segment after a resource name is that resource's id; it becomes an IN
				// restriction on a copy of the id attribute, taken from the main resource for a
				// compound node.
				queryPathSegment.setId(pathSegment);
				ResourceSingularAttribute<?, ?> idAttributeCopy;
				if (resourceNode instanceof SimpleResourceApiTreeNode<?> simpleResourceNode) {
					idAttributeCopy = AttributeFactory.createCopyBuilder(simpleResourceNode.getApiResource().getIdAttribute()).build();
				} else if (resourceNode instanceof CompoundResourceApiTreeNode compoundResourceNode) {
					idAttributeCopy = AttributeFactory.createCopyBuilder(compoundResourceNode.getApiResource().getMainResource().getIdAttribute()).build();
				} else {
					throw new RuntimeException("Unknown ApiTreeNode type for resource '%s'".formatted(resourceNode.getName()));
				}
				var path = new ArrayList<String>();
				path.add(idAttributeCopy.getName());
				path.addFirst(QueryExecutor.NODE_PATH_PREFIX + resourceNode.getName());
				idAttributeCopy.setPath(path);
				pathRestrictions.add(QueryRestriction.in(idAttributeCopy, List.of(pathSegment)));
				isResourceId = true;
			}
		}
		// isSingleResource is true when the last segment received an id, as in orders/7 rather
		// than orders/7/items.
		queryDataBuilder.withPathData(
			new QueryPathData(
				resourceNode.getApiResource(),
				joins,
				pathRestrictions,
				securityJoins,
				SecurityRestrictionFactory.create().and(securityRestrictions).build(),
				queryPath.isSingleResourcePath()
			)
		);
		return queryPath;
	}

	/**
	 * Wraps a JPA metamodel attribute as a resource attribute with the given path; plural
	 * attributes get a null second argument, and any other attribute kind raises a
	 * RuntimeException.
	 */
	private ResourceAttribute<?, ?> createParentRelationAttribute(Attribute<?, ?> attribute, List<String> path) {
		ResourceAttribute<?, ?> result;
		if (attribute instanceof SingularAttribute<?, ?> singularAttribute) {
			result = AttributeFactory.create(singularAttribute).withPath(path).build();
		} else if (attribute instanceof PluralAttribute<?, ?, ?> pluralAttribute) {
			result = AttributeFactory.create(pluralAttribute, null).withPath(path).build();
		} else {
			throw new RuntimeException("Unknown attribute type for attribute '%s'".formatted(attribute.getName()));
		}
		return result;
	}

	private boolean hasAccessControl() {
		return accessController != null;
	}

}
