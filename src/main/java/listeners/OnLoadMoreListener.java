/*
 * Defines a callback interface with one method that takes no arguments and returns nothing.
 */
package listeners;

public interface OnLoadMoreListener {
    void onLoadMore();
}
