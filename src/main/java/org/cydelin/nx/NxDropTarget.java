package org.cydelin.nx;

import android.graphics.Rect;

/**
 * This defines an object that can receive a drop event from a
 * NxDragSource.
 */
public interface NxDropTarget {

    /**
     * Handle an object being dropped on the DropTarget.
     *
     * @param source source of the drag
     * @param x X position of the drop on the screen
     * @param y Y position of the drop on the screen
     * @param xOffset The horizontal offset with the object being dragged where the original touch happened
     * @param yOffset The vertical offset with the object being dragged where the original touch happened
     * @param dragView The iconic representation of the object being dragged
     * @param dragInfo The data associated with the object that is being dragged
     */
    public abstract void onDrop(NxDragSource source, int x, int y, int xOffset, int yOffset, NxDragView dragView, Object dragInfo);

    /**
     * Handle an object entering the DropTarget.
     * Allows for listening to when a drag enters/leaves an area
     *
     * @param source source of the drag
     * @param x X position of the drop on the screen
     * @param y Y position of the drop on the screen
     * @param xOffset The horizontal offset with the object being dragged where the original touch happened
     * @param yOffset The vertical offset with the object being dragged where the original touch happened
     * @param dragView The iconic representation of the object being dragged
     * @param dragInfo The data associated with the object that is being dragged
     */
    void onDragEnter(NxDragSource source, int x, int y, int xOffset, int yOffset, NxDragView dragView, Object dragInfo);

    /**
     * Handle an object being dragged over the DropTarget.
     * Allows for listening to when a drag enters/leaves an area
     *
     * @param source source of the drag
     * @param x X position of the drop on the screen
     * @param y Y position of the drop on the screen
     * @param xOffset The horizontal offset with the object being dragged where the original touch happened
     * @param yOffset The vertical offset with the object being dragged where the original touch happened
     * @param dragView The iconic representation of the object being dragged
     * @param dragInfo The data associated with the object that is being dragged
     */
    void onDragOver(NxDragSource source, int x, int y, int xOffset, int yOffset, NxDragView dragView, Object dragInfo);

    /**
     * Handle an object leaving the DropTarget.
     * Allows for listening to when a drag enters/leaves an area
     *
     * @param source source of the drag
     * @param x X position of the drop on the screen
     * @param y Y position of the drop on the screen
     * @param xOffset The horizontal offset with the object being dragged where the original touch happened
     * @param yOffset The vertical offset with the object being dragged where the original touch happened
     * @param dragView The iconic representation of the object being dragged
     * @param dragInfo The data associated with the object that is being dragged
     */
    void onDragExit(NxDragSource source, int x, int y, int xOffset, int yOffset, NxDragView dragView, Object dragInfo);

    /** These methods are implemented in Views */
    void getHitRect(Rect outRect);

    /**
     * Fills outLocation[0] and [1] with the view's screen x and y, so the array needs at least two
     * entries. The drag coordinates above use this same screen space.
     */
    void getLocationOnScreen(int[] outLocation);

    /**
     * Relative to the parent, not the screen. Use getLocationOnScreen when comparing against the
     * screen x and y passed to the drag methods.
     */
    int getLeft();

    /**
     * Parent-relative like getLeft. Any View subclass, such as NxDropItem, already supplies these
     * four methods without extra code.
     */
    int getTop();
}
