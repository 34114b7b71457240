package oracle.spatial.network.lod;

import java.util.Map;

/**
 * The append and prepend operations return a LogicalHeavyPath. Callers should use the returned
 * path, since this interface does not say whether the receiver itself is modified.
 */
public interface LogicalHeavyPath extends UserDataHolder {
	
    // Get links that represents this path
    public LogicalLink[] getLinks();
    // Get nodes that represents this path
    public LogicalNode[] getNodes();
    // Get start node of this path
    public LogicalNode getStartNode();
    // Get end node of this path
    public LogicalNode getEndNode();
    // Get first link of this path
    public LogicalLink getFirstLink();
    // Get last link of this path
    public LogicalLink getLastLink();
    // Get total cost of this path
    public double getCost();
    // Set cost of this path
    public void setCost(double cost);
    // Get costs of this path
    public double[] getCosts();
    // Set costs of this path
    public void setCosts(double[] costs);
    // Get user data by key
    public Object getUserData(String key);
    // Set user data for this path
    public void setUserData(String key, Object value);
    // Get a map of objects that can be used by the caller to bind some context
    // specific data to this path.
    public Map<String, Object> getUserData();
    // Set user data map
    public void setUserData(Map<String, Object> userData);
    
    // Path operations
    
    // Append a link and node to this path
    public LogicalHeavyPath append(LogicalLink link, LogicalNode pathEndNode, double[] leftCost, double[] rightCost);
    // Append given heavy path to this path
    public LogicalHeavyPath append(LogicalHeavyPath appendPath);
    // Prepend a link and node to this path
    public LogicalHeavyPath prepend(LogicalLink link, LogicalNode pathStartNode, double[] leftCost, double[] rightCost);
    // Prepend given heavy path to this path
    public LogicalHeavyPath prepend(LogicalHeavyPath prependPath);
    
    // Convert a heavy path to path
    public LogicalPath toLogicalPath();
    
    public boolean isReverse();
}
