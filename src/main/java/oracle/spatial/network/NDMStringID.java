/*
 * Declares one method that maps any object to a String.
 */
package oracle.spatial.network;

interface  NDMStringID {
    String getStringID(Object obj);
}
