package oracle.spatial.network.lod;

import java.io.InputStream;
import java.io.OutputStream;

/**
* Translates between a java object (LogicalPartition) and the binary form of a partition
* read from a java.io.InputStream or written to a java.io.OutputStream.
*/
public interface PartitionBlobTranslator {
	
	/**
	 * Translate a java.io.InputStream containing serialized binary data to a LogicalPartition.
	 * @param baseSchema the name of the schema of the graph.
	 * @param partitionId the id of the partition.
	 * @param level the level at which the partition is located.
	 * @param is the java.io.InputStream from a PartitionBlob object.
	 * @param includeUserData whether to translate user data.
	 * @return the resulting LogicalPartition created from input stream
	 * @throws LODNetworkException if an error occurs during the translation
	 */
	public LogicalPartition blobToPartition(String baseSchema, int partitionId, int level, InputStream is, boolean includeUserData) throws LODNetworkException;
	
	/**
	 * Translate a LogicalPartition to its binary representation and save it to
	 * java.io.OutputStream.
	 * @param lp the LogicalPartition to be translated to blob
	 * @param os the java.io.OutputStream the translated blob data is written to.
	 * @param isUserdataChanged boolean value showing whether user data of the LogicalPartition has changed.
	 * @return boolean value, true if user data has been saved, false otherwise.
	 * @throws LODNetworkException if an error occurs during the translation
	 */
	public boolean partitionToBlob(LogicalPartition lp, OutputStream os, boolean isUserdataChanged) throws LODNetworkException;

}
