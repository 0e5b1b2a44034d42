package ca.syberia.apollo.core.discovery;

import ca.syberia.rdf.BinaryRdfBlockReader;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * This class is an implementation of an InstrumentTreeBuilder to build
 * the instrument subtending tree based on the return of its root.
 * <p>
 *
  */
public class InstrumentTreeBuilderImpl
    implements InstrumentTreeBuilder
{
	/**
	 * Nodes not rediscovered within this span are removed: 90*1000 = 90 s normally, 2 s in debug
	 * mode.
	 */
	private final int NODE_TIME_OUT = 90*1000;
	private final int NODE_TIME_OUT_DEBUG = 2*1000;
	private final String HTTP = "http://";
	private final String DISCOVERY_URL = "/discovery/subtending";
	private final String QUERY_FORMAT = "BRDF";
	private RootedTreeImpl m_tree;
	private boolean m_debugMode;
    private Set m_observers = Collections.synchronizedSet(new HashSet());
    /**
     * Stateless, so one instance is shared by every builder.
     */
    private static final Notify m_notify = new NotifyTreeChanged();
    private HttpClientFactory m_factory;

	/**
	 * The root is required; null throws IllegalArgumentException. The root's discovered time
	 * starts at construction.
	 */
	public InstrumentTreeBuilderImpl(NetworkInstrument root)
	{
		if( root != null){
			// safe assumption of the most recent discovered time being the time right
			// after the invocation of this instance's construction
			m_tree = new RootedTreeImpl(new DiscoveredInstrumentImpl(root));
		}else{
			throw new IllegalArgumentException("InstrumentTreeBuilderImpl constructor must take " +
					                           "a valid networkInstrument as its parameter");
		}
	}

	protected void enableDebugMode()
	{
        m_debugMode = true;
	}

	public void startBuildTree()
	{
		// Each call starts a new java.util.Timer, whose thread is a daemon. The first run is
		// immediate, then one run every BUILD_TREE_INTERVAL. A second call adds a second,
		// independent schedule.
		Timer buildTimer = new Timer(true);
		buildTimer.schedule(new TimerTask()
			{
				public void run()
				{
					// Build runs before cleanup within one tick, so the two steps never overlap.
					// Observers may be notified once by each step.
					buildInstrumentTree();
					cleanupTree();
				}
				
			}, 0, BUILD_TREE_INTERVAL);
	}

	/**
	 * Perform the actual construction on the instrument tree. The logic is top-down: starting
	 * at the root depth, query the subtending of each node at the current depth, then add those
	 * subtending as its children, stop when no more subtending nodes can be added
	 * 
	 * To prevent two scenarios:
	 * 
	 * (1) one node has mutiple parents 
     *
     * (2) the node has the same depth but has different parents
	 * 
	 * The depth of the node has been taken into account
	 *
	 */
	protected void buildInstrumentTree()
	{
		if (m_tree == null)
			throw new RuntimeException("The tree should have been initialized already");
		Collection currentNodesOnTree = m_tree.getAllTreeNodes();
		// At least the root should have been on the tree
        if( currentNodesOnTree == null)
			throw new RuntimeException("The tree should at least contain the root now");
		// Only nodes at currentdepth are queried in a pass. Depth advances only when that pass
		// added a node. The first pass that adds nothing ends the build.
		int currentdepth = 0;
		boolean toNotifyObservers = false;
		boolean treeChanged = true;  // whether this pass has to do more to add nodes
		// only if the tree changed, check if there are more nodes to query, otherwise stop

		if (currentNodesOnTree.size() < 1)
			return;
		// The root is this builder's own instrument, so each build counts as its discovery
		((DiscoveredInstrumentImpl)m_tree.getRoot().getValue()).setMostRecentDiscoveredTime(System.currentTimeMillis());
		
		while (treeChanged)
		{
			treeChanged = false;
			
			// Make a shallow copy to avoid concurrent update
		    Set nodesCopy = new LinkedHashSet(currentNodesOnTree);
		    
		    Iterator iter = nodesCopy.iterator();
			while (iter.hasNext())
			{
				RootedTreeNode node = (RootedTreeNode)iter.next();
				// Nodes at other depths are skipped here; deeper ones get their turn after depth
				// advances.
				if( node.getDepth() == currentdepth)
				{
				    String ip = ((DiscoveredInstrumentImpl)(node.getValue())).getInstrument().
				    getAddress().getHostAddress();
					
					try
					{
						NetworkInstrument[] instruments = queryForSubtendingNodes(ip);
						if( instruments != null && instruments.length != 0){
							for(int i = 0; i<instruments.length;i++)
							{
								NetworkInstrument networkInstrument = instruments[i];
								DiscoveredInstrument instrumentNode = new DiscoveredInstrumentImpl(
									networkInstrument);
								RootedTreeNode newNode = new RootedTreeNodeImpl(instrumentNode);
								// do the actual addition if this nodes does not exist yet
								if( !currentNodesOnTree.contains(newNode))
								{
									// Passes the tree's own node equal to the current node, so the
									// new node is added under it.
									RootedTreeNode parent = find(currentNodesOnTree, node);
									m_tree.addNode(parent, newNode);
									// whenever adding a new node to the tree, consider 
									// changed flag
									treeChanged = true;
								}
								else
								{
									// found again: refresh its discovered time so cleanup keeps it
									((DiscoveredInstrumentImpl)find(currentNodesOnTree, newNode).getValue())
										.setMostRecentDiscoveredTime(System.currentTimeMillis());
								}
							}
						}
					}
					// Can't contact node so just don't update tree.
					catch(Exception e)
					{
						Log.error(this, 2, "Cannot query " + ip + " because: " + e.getMessage());
					}
				}
			}
			
			// all the nodes at this level have been compared for new subtending nodes
			// so moving one level down must be a valid operation
			if(treeChanged)
			{
				// Children added at this depth are queried on the next pass.
				++currentdepth;
				toNotifyObservers = true;
			}
		}

		// notify observers
		if(toNotifyObservers)
		{
		    Iterator iter = snapshotObservers().iterator();
		    while (iter.hasNext())
		    {
		        RootedTreeObserver observer = (RootedTreeObserver)iter.next();
		        m_notify.notifyObserver(observer);
		    }
		    toNotifyObservers = false; // reset the flag
		}
	}
	
	/**
	 * Linear search by equals(); returns null when no node matches.
	 */
	private RootedTreeNode find(Collection nodes, RootedTreeNode targetNode)
	{
		Iterator iter = nodes.iterator();
		while(iter.hasNext())
		{
			RootedTreeNode node = (RootedTreeNode)iter.next();
			if(node.equals(targetNode))
			{
				return node;
			}
		}
		return null;
	}

	/**
	 * Queries the instrument at the given ip for its subtending instruments.
	 * Returns null if the response is not OK; other failures are thrown.
	 */
	private NetworkInstrument[] queryForSubtendingNodes(String ip) throws Exception
	{
		String url = HTTP+ip+DISCOVERY_URL + "?" + "returnFormat" +"="+ QUERY_FORMAT;
		GenericHttpClient client = getHttpClientFactory().getHttpClient(url);
		client.get();
		if(client.getResponseCode() == HttpServletResponse.SC_OK)
		{
			InputStream in = client.getResponseBodyAsStream();
			try
			{
				BinaryRdfBlockReader brdfReader = new BinaryRdfBlockReader();
				TriplesBundle bundle = brdfReader.read(in);
				return NetworkInstrumentRdfUtil.getInstruments(bundle);
			}
			finally
			{
				in.close();
			}
		}else{
			Log.error(this, 1, client.getResponseMessage());
		}
		return null;
	}

	public RootedTree getTree()
	{
		return m_tree;
	}

	/**
	 * Removes nodes whose discovered time is older than the timeout. It iterates a copy because
	 * removeNode() changes the tree. Observers are notified once, after all removals.
	 */
	protected void cleanupTree()
	{
		Collection nodes = m_tree.getAllTreeNodes();
		Collection nodesCopy = new HashSet(nodes);
		boolean treeChanged = false;
		for (Iterator iter = nodesCopy.iterator(); iter.hasNext(); )
		{
			RootedTreeNode instrumentTreeNode = (RootedTreeNode)iter.next();
			// With the 90,000 ms timeout, a node discovered at time t is removed by the first run
			// after t + 90,000 ms, since the test is strictly greater.
			int interval = (m_debugMode==true?NODE_TIME_OUT_DEBUG:NODE_TIME_OUT);
			if( System.currentTimeMillis() - ((DiscoveredInstrument)instrumentTreeNode.getValue())
				.getMostRecentDiscoveredTime()>  interval)
			{
				m_tree.removeNode(instrumentTreeNode);
				treeChanged = true;
			}
		}
		if (treeChanged)
		{
			Iterator iter = snapshotObservers().iterator();
			while (iter.hasNext())
			{
				RootedTreeObserver observer = (RootedTreeObserver)iter.next();
			    m_notify.notifyObserver(observer);
			}
		}
	}

    private Set snapshotObservers()
    {
        synchronized (m_observers)
        {
            return new HashSet(m_observers);
        }
    }

    public void addObserver(RootedTreeObserver observer)
    {
        m_observers.add(observer);
    }


    public boolean removeObserver(RootedTreeObserver observer)
    {
        return m_observers.remove(observer);
    }


    public void removeAllObservers()
    {
        m_observers.clear();

    }

    protected static class NotifyTreeChanged implements Notify
    {

        public void notifyObserver(RootedTreeObserver observer)
        {
            observer.treeChanged();
        }
    }

    private interface Notify
    {
        public void notifyObserver(RootedTreeObserver observer);
    }

    /**
     * @return Returns the httpClientFactory.
     */
    protected HttpClientFactory getHttpClientFactory()
    {
        if (m_factory == null)
            m_factory = new HttpClientFactory();
        
        return m_factory;
    }


    /**
     * A way to inject an httpClientFactory
     * @param factory the httpClientFactory to set
     */
    protected void setHttpClientFactory(HttpClientFactory factory)
    {
        m_factory = factory;
    }
}
