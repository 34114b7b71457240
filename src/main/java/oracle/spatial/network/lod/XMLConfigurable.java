/*
 * Configures an object from a DOM element and reports its XML schema.
 */
package oracle.spatial.network.lod;

import org.w3c.dom.Element;

public interface XMLConfigurable {

	public void init(Element element);

	public String getXMLSchema();

}
