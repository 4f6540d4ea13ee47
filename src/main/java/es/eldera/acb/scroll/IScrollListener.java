package es.eldera.acb.scroll;

/**
 * Told when an ObservableScrollView scrolls.
 */
public interface IScrollListener {

	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
