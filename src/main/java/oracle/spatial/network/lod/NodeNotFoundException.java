package oracle.spatial.network.lod;

/**
 * An exception that is thrown when a node doesn't exist in a spatially-enabled
 * hierarchical link data model.
 */
public class NodeNotFoundException
       extends LODNetworkException
{
    public NodeNotFoundException(String message)
    {
        super(message);
    }

    public NodeNotFoundException(Exception exception)
    {
        super(exception);
    }
}
