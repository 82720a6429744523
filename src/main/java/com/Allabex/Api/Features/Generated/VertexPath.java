/*
 * Ordered list of Vertex positions forming one path of a LineComponent or Polygon; the list is
 * stored and returned by reference, so edits made through either side are shared.
 */
package com.Allabex.Api.Features.Generated;

public final class VertexPath {

    /*package*/ final java.util.ArrayList<Vertex> mVertices;

    public VertexPath(
            java.util.ArrayList<Vertex> Vertices) {
        this.mVertices = Vertices;
    }

    public final java.util.ArrayList<Vertex> getVertices() {
        return mVertices;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("VertexPath");
        sb.append("{mVertices=").append(mVertices);
        sb.append('}');
        
        return sb.toString();
    }
}
