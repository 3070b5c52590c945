/*
 * Ordered request path made of segments appended in order; the last segment decides both which
 * node is requested and whether one item, by id, is addressed.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.jpaqueryframework.ejb.apitree.ApiTreeNode;

class QueryPath {

	private final List<QueryPathSegment> pathSegments;

	public QueryPath() {
		this.pathSegments = new ArrayList<>();
	}

	public List<QueryPathSegment> getPathSegments() {
		return pathSegments;
	}

	public void addPathSegment(QueryPathSegment pathSegment) {
		pathSegments.add(pathSegment);
	}

	/**
	 * On an empty path getLast throws NoSuchElementException, so at least one segment must be
	 * added first.
	 */
	public boolean isSingleResourcePath() {
		return this.pathSegments.getLast().getId() != null;
	}

	public ApiTreeNode getRequestedApiTreeNode() {
		return this.pathSegments.getLast().getSegmentNode();
	}

}
