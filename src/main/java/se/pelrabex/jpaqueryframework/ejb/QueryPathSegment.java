/*
 * One step of a request path: the API tree node it resolved to and, once a following segment gives
 * it, the id selecting one item of that node.
 */
package se.pelrabex.jpaqueryframework.ejb;

import se.pelrabex.jpaqueryframework.ejb.apitree.ApiTreeNode;

class QueryPathSegment{

	ApiTreeNode segmentNode;
	String id;

	public QueryPathSegment(ApiTreeNode segmentNode) {
		this.id = null;
		this.segmentNode = segmentNode;
	}

	public ApiTreeNode getSegmentNode() {
		return segmentNode;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
