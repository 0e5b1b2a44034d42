package ca.syberia.apollo.core.discovery;

/**
 * <p>
 * This interface defines an InstrumentTreeBuilder whose purpose is to build
 * the instrument subtending tree based on the return of its root.
 * <p>
 *
  */
public interface InstrumentTreeBuilder
{
	/**
	 * Milliseconds between tree rebuilds, as passed to Timer.schedule(): 30000 ms is 30 s.
	 */
	static public final int BUILD_TREE_INTERVAL = 30000;

    /**
     * Start to build instrument tree
     */
    public void startBuildTree();

    /**
     * Add an observer for the tree builder
     * @param observer the observer
     */
    public void addObserver(RootedTreeObserver observer);

    /**
     * Remove an observer for the tree builder
     * @param observer the observer
     */
    public boolean removeObserver(RootedTreeObserver observer);

    /**
     * Remove all observers for the discovered instruments
     */
    public void removeAllObservers();

    /**
     * Get instrument tree
     * @return the return of the instrument tree
     */
    public RootedTree getTree();

}
