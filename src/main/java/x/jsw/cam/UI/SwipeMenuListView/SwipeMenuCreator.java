/*
 * Callback interface whose single method is handed a SwipeMenu instance to work on.
 */
package x.jsw.cam.UI.SwipeMenuListView;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
