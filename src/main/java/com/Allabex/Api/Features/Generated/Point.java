/*
 * Wraps a single Vertex as a point position; the Vertex is kept by reference and may be null.
 */
package com.Allabex.Api.Features.Generated;

public final class Point {

    /*package*/ final Vertex mPosition;

    public Point(
            Vertex Position) {
        this.mPosition = Position;
    }

    public final Vertex getPosition() {
        return mPosition;
    }

    /**
     * Nests the Vertex's own text, giving Point{mPosition=Vertex{...}}.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Point");
        sb.append("{mPosition=").append(mPosition);
        sb.append('}');
        
        return sb.toString();
    }
}
