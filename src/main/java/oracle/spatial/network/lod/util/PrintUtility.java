/*
 * Writes network-analysis objects as indented plain-text lines to a caller-supplied PrintStream,
 * and turns DOM elements into strings. The objects covered are networks, partitions, links, nodes,
 * paths, subpaths, TSP tours, features, ID sets, bounding boxes, timing data and network buffers.
 * Each print overload builds its prefix from getIndent, prints its own lines, then hands nested
 * objects to narrower overloads at indent+1 or indent+2, so the output reads as an outline. Every
 * floating-point value goes through the one static formatter, which setNumberFormat replaces for
 * all later calls. Several array overloads reorder the caller's array in place before printing,
 * using the private sort helpers and quicksort at the end of the class.
 */
package oracle.spatial.network.lod.util;

import java.io.PrintStream;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.MBR;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.Feature;
import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.lod.LogicalBasicNetwork;
import oracle.spatial.network.lod.LogicalHeavyPath;
import oracle.spatial.network.lod.LogicalLightPath;
import oracle.spatial.network.lod.LogicalLightSubPath;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkBuffer;
import oracle.spatial.network.lod.OrderedLongSet;
import oracle.spatial.network.lod.PathFeature;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.TspPath;
import oracle.spatial.network.lod.TspPathFeature;
import oracle.spatial.network.lod.UserData;

import org.w3c.dom.Element;

/**
 * Static helpers only; the one piece of mutable state is the shared formatter, so a format change
 * made by one caller shows up in everyone's output.
 */
public class PrintUtility
{
    /**
     * Private so the class cannot be instantiated; every member is reached statically.
     */
    private PrintUtility()
    {
    }

    /**
     * Replaces the shared formatter for every later print in the JVM, not just the caller's. The
     * pattern uses DecimalFormat syntax, and an invalid pattern makes the constructor throw
     * IllegalArgumentException before the old formatter is replaced. For example, "0.00" makes a
     * cost of 3.14159 print as 3.14 and 2 print as 2.00.
     */
    public static void setNumberFormat(String format)
    {
        formatter = new DecimalFormat(format);
    }

    /**
     * Returns the live shared instance, so changing its settings (for example the fraction digits)
     * changes all later output without calling setNumberFormat.
     */
    public static NumberFormat getNumberformat()
    {
        return formatter;
    }
    
    /**
     * Concatenates INDENT lastIndent times, so level 2 gives eight spaces. Zero or a negative
     * level skips the loop and yields an empty prefix, which is why top-level calls pass 0.
     */
    private static String getIndent(int lastIndent)
    {
        String indent = "";
        for (int i=0; i<lastIndent; i++)
            indent += INDENT;
        
        return indent;
    }
    
    /**
     * Passes the text through unchanged and adds no line break.
     */
    public static void print(PrintStream os, String string)
    {
        os.print(string);
    }
    
    /**
     * Prints four lines: name, loaded user-data categories (space-joined by toString(int[])), link
     * count and node count. The network must not be null, because its getters are called without a
     * check.
     */
    public static void print(PrintStream os, LogicalBasicNetwork network, int indent)
    {
        String base = getIndent(indent);
        os.println(base + "Network name is " + network.getName());
        os.println(base + "User data categories loaded are " + 
               toString(network.getUserDataCategories()));
        os.println(base + "Number of links is " + network.getNumberOfLinks());
        os.println(base + "Number of nodes is " + network.getNumberOfNodes());
    }
    
    /**
     * Joins with single spaces and no trailing space. The loop stops one short of the end so the
     * last element is appended without a separator; {0, 2} gives "0 2". A null or empty array
     * gives "", which also guards the array[i] read after the loop.
     */
    private static String toString(int[] array)
    {
        if (array == null || array.length == 0)
            return "";
        
        StringBuffer sb = new StringBuffer();
        int i = 0;
        for (; i<array.length-1; i++)
            sb.append(array[i]).append(' ');
        sb.append(array[i]);
        return sb.toString();
    }
    
    /**
     * Same joining as the int version, but each value goes through the shared formatter; with the
     * default pattern, {1.5, 2.0} gives "1.5 2".
     */
    private static String toString(double[] array)
    {
        if (array == null || array.length == 0)
            return "";
        
        StringBuffer sb = new StringBuffer();
        int i = 0;
        for (; i<array.length-1; i++)
            sb.append(formatter.format(array[i])).append(' ');
        sb.append(formatter.format(array[i]));
        return sb.toString();
    }
    
    /**
     * Copies each row into a new array, so changing the copy leaves the source untouched. Null
     * rows stay null in the copy, and a null outer array returns null.
     */
    private static double[][] copy(double[][] array)
    {
        if (array == null)
            return null;
        
        double[][] copy = new double[array.length][];
        for (int i=0; i<array.length; i++)
        {
            if (array[i] != null)
            {
                double[] newArray = new double[array[i].length];
                System.arraycopy(array[i], 0, newArray, 0, array[i].length);
                copy[i] = newArray;
            }
        }
        return copy;
    }
    
    /**
     * Prints the partition id first, then reuses the basic-network lines at the same indent, then
     * the partition-specific counts of internal and external nodes and of internal, boundary,
     * incoming and outgoing links.
     */
    public static void print(PrintStream os, LogicalPartition partition, int indent)
    {
        String base = getIndent(indent);
        os.println(base + "Partition ID is " + partition.getPartitionId());
        // The cast picks the LogicalBasicNetwork overload instead of recursing into this method,
        // so the shared network lines are printed once.
        PrintUtility.print(os, (LogicalBasicNetwork) partition, indent);
        os.println(base + "Number of internal nodes is " + 
                   partition.getNumberOfInternalNodes());
        os.println(base + "Number of external nodes is " + 
                    partition.getNumberOfExternalNodes());
        os.println(base + "Number of internal links is " + 
                    partition.getNumberOfInternalLinks());
        os.println(base + "Number of boundary links is " + 
                    partition.getNumberOfBoundaryLinks());
        os.println(base + "Number of incoming links is " + 
                    partition.getNumberOfIncomingLinks());
        os.println(base + "Number of outgoing links is " + 
                    partition.getNumberOfOutgoingLinks());
    }
    
    /**
     * Prints the array length as a header, then every link one level deeper; there is no display
     * limit here. The array must not be null.
     */
    public static void print(PrintStream os, 
                             LogicalLink[] links, 
                             boolean withUserData,
                             int indent)
    {
        String base = getIndent(indent);
        os.println(base + "Numer of links is " + links.length);
        for (int i=0; i<links.length; i++)
        {
            print(os, links[i], withUserData, indent+1);
        }
    }
    
    /**
     * Writes one line in the form "id: start - end costs c label1 label2". Unset labels stay
     * empty, so their spaces remain. An active bidirected link 7 from node 1 to node 2 costing 3.5
     * prints "7: 1 - 2 costs 3.5  bidirected", with two spaces where "inactive" would go.
     */
    public static void print(PrintStream os, 
                             LogicalLink link, 
                             boolean withUserData,
                             int indent)
    {    
        String base = getIndent(indent);
        
        String label1 = "";
        String label2 = "";
        if (!link.isActive())
            label1 = "inactive";
        if (link.isBidirected())
            label2 = "bidirected";
        
        os.println(base + link.getId() + ": " + link.getStartNodeId() + " - " + 
                          link.getEndNodeId() + " costs " +
                          formatter.format(link.getCost()) +
                          " " + label1 + " " + label2);
        // With user data requested, the categories print one level under the link line.
        if (withUserData)
            print(os, link.getCategorizedUserData(), indent+1);
    }
    
    /**
     * The header has no indent prefix, and each node prints at leadingspace itself rather than one
     * level deeper, unlike the link-array overload.
     */
    public static void print(PrintStream os, 
                             LogicalNode[] nodes, 
                             boolean withUserData,
                             int leadingspace)
    {
        os.println("Number of nodes is " + nodes.length);
        for (int j=0; j<nodes.length; j++)
        {
            print(os, nodes[j], withUserData, leadingspace);
        }
    }

    /**
     * Writes "id costs c" and adds "inactive" only for inactive nodes. User data, when requested,
     * prints one level deeper.
     */
    public static void print(PrintStream os, 
                             LogicalNode node, 
                             boolean withUserData,
                             int indent)
    {   
        String base = getIndent(indent);
        
        String label1 = "";
        if (!node.isActive())
            label1 = "inactive";
        
        os.println(base + node.getId() + " costs " +
                          formatter.format(node.getCost()) +
                          " " + label1);
        if (withUserData)
            print(os, node.getCategorizedUserData(), indent+1);    
        
    }
    
    /**
     * A null container prints nothing at all, not even the header. Otherwise each category index k
     * gets a "Category k:" line, with its entries one level deeper.
     */
    private static void print(PrintStream os, 
                              CategorizedUserData cud, 
                              int indent)
    {
        String base = getIndent(indent);
        
        if (cud != null)
        {
            os.println(base + "User Data: ");
            int categories = cud.getNumberOfCategories();
            for (int k=0; k<categories; k++)
            {
                os.println(base + "Category " + k + ": ");
                print(os, cud.getUserData(k), indent+1);
            }
        }
    }
    
    /**
     * Prints each entry as "[i] = value" using string concatenation; a null container prints
     * nothing.
     */
    private static void print(PrintStream os, 
                              UserData ud, 
                              int indent)
    {
        String base = getIndent(indent);
        
        if (ud != null)
        {
            int len = ud.getNumberOfUserData();
            for (int i=0; i<len; i++)
                os.println(base + "[" + i + "] = " + ud.get(i));
        }
    }
    
    /**
     * Prints "start -> end", adding " reverse path" for reverse paths, then the cost vector. With
     * elements requested it then lists links and nodes, each with user data, two levels deeper.
     * The path's own getters must return non-null arrays.
     */
    public static void print(PrintStream os, 
                             LogicalHeavyPath path, 
                             boolean withElements,
                             int numberOfDisplays, 
                             int indent)
    {
        String base = getIndent(indent);
        
        if (path != null)
        {
            // Prefix for detail lines, one level under the path header.
            String base2 = base + INDENT;
            
            String label3 = "";
            if (path.isReverse())
                label3 = " reverse path";
            os.println(base + path.getStartNode().getId() + " -> " + path.getEndNode().getId() + 
                               label3);
            os.print(base2 + "Costs are ");
            double[] costs = path.getCosts();
            for (int i=0; i<costs.length; i++)
                os.print(formatter.format(costs[i]) + " ");
            os.println();
            
            if (withElements)
            {
                LogicalLink[] links = path.getLinks();
                LogicalNode[] nodes = path.getNodes();
                
                os.println(base2 + "Number of links is " + links.length);
                // Shows at most numberOfDisplays links and numberOfDisplays+1 nodes, so showing k
                // links also shows the k+1 node entries around them. With 5 links and
                // numberOfDisplays=2, links 0 and 1 and nodes 0, 1 and 2 are printed. With 0, no
                // links print but the first node still does.
                int i;
                for (i=0; i<links.length; i++)
                    if (i >= numberOfDisplays)
                        break;
                    else
                        print(os, links[i], true, indent+2);
                
                os.println(base2 + "Number of nodes is " + nodes.length);
                for (int j=0; j<nodes.length; j++)
                    if (j >= numberOfDisplays + 1)
                        break;
                    else
                        print(os, nodes[j], true, indent+2);
            }
        }
        else
            os.println(base + "Path is null.");
    }
    
    /**
     * Prints the same header and cost lines as the heavy-path overload, but using node ids instead
     * of node objects. Per-link detail appears only when the path is also a LogicalPath; other
     * light paths print just the link count.
     */
    public static void print(PrintStream os, 
                             LogicalLightPath path, 
                             boolean withElements,
                             int numberOfDisplays, 
                             int indent)
    {
        String base = getIndent(indent);
        
        if (path != null)
        {
            String label2 = "";
            if (path.isReverse())
                label2 = " reverse path";
            os.println(base + path.getStartNodeId() + " -> " + path.getEndNodeId() + 
                               label2);
            String base2 = base + INDENT;
            os.print(base2 + "Costs are ");
            double[] costs = path.getCosts();
            for (int i=0; i<costs.length; i++)
                os.print(formatter.format(costs[i]) + " ");
            os.println();
            
            if (withElements)
            {
                int numberOflinks = path.getNumberOfLinks();

                os.println(base2 + "Number of links is " + numberOflinks);
                
                if (numberOflinks > 0)
                {
                    // Only a LogicalPath supplies the parallel arrays of link ids, node ids and
                    // per-node cost vectors used below. Node ids are read at i and i+1, so the
                    // node array is assumed to hold one more entry than the link array.
                    if (path instanceof LogicalPath)
                    {
                        long[] linkIds = ((LogicalPath)path).getLinkIds();
                        long[] nodeIds = ((LogicalPath)path).getNodeIds();
                        double[][] costsToNodes = 
                            ((LogicalPath)path).getCostsToNodes();
                        double[][] costsAtNodes = 
                            ((LogicalPath)path).getCostsAtNodes();
                        String base3 = base2 + INDENT;
                       
                        // Each line shows a link id, its two node ids, the cost vector at node i
                        // and the cost vector to node i+1. A result looks like "12: 3 - 4 | [0.5]
                        // | [10 2]". Missing cost rows leave the brackets empty. The count is
                        // capped at numberOfDisplays.
                        for (int i=0; i<Math.min(linkIds.length, numberOfDisplays); i++)
                        {
                            String message = base3 + linkIds[i] + 
                                ": " + nodeIds[i] + " - " + nodeIds[i+1] + " | [";
                            if (costsAtNodes != null && costsAtNodes[i] != null)
                                message += toString(costsAtNodes[i]);
                            message += "] | [";
                            if (costsToNodes != null && costsToNodes[i] != null)
                                message += toString(costsToNodes[i+1]);
                            message += "]";
                            os.println(message);
                        }
                    }
                }
            }
        }
        else
            os.println(base + "Path is null.");
    }

    /**
     * Convenience form that sorts before printing.
     */
    public static void print(PrintStream os, 
                             LogicalLightPath[] paths, 
                             boolean withElements,
                             int numberOfDisplays, 
                             int indent)
    {
        PrintUtility.print(os, paths, withElements, numberOfDisplays, true, indent);
    }
    
    /**
     * Prints the count, optionally reorders the array, then prints each path one level deeper.
     */
    public static void print(PrintStream os, 
                             LogicalLightPath[] paths, 
                             boolean withElements,
                             int numberOfDisplays, 
                             boolean sorted,
                             int indent)
    {
        String base = getIndent(indent);
        
        if (paths != null)
        {
            os.println(base + "Number of paths is " + paths.length);
            // Sorting reorders the caller's array in place. The array cast checks the array's own
            // runtime type, not paths[0], so sorting needs an array created as LogicalPath[] or a
            // subtype; any other array throws ClassCastException here.
            if (sorted && paths.length > 0 && paths[0] instanceof LogicalPath)
                PrintUtility.sort((LogicalPath[])paths);
            for (int i=0; i<paths.length; i++)
                print(os, paths[i], withElements, numberOfDisplays, indent+1);
        }
        else
            os.println(base + "Paths is null.");
    }
    
    /**
     * Convenience form: no per-node costs, sorted.
     */
    public static void print(PrintStream os, 
                             LogicalLightSubPath[] subPaths, 
                             boolean withElements,
                             int numberOfDisplays, 
                             int indent)
    {
        PrintUtility.print(os, subPaths, withElements, false, numberOfDisplays, true, indent);
    }
    
    /**
     * Convenience form that sorts before printing.
     */
    public static void print(PrintStream os, 
                             LogicalLightSubPath[] subPaths, 
                             boolean withElements,
                             boolean withCostsToNodes,
                             int numberOfDisplays, 
                             int indent)
    {
        PrintUtility.print(os, subPaths, withElements, withCostsToNodes, numberOfDisplays, true, indent);
    }
    
    /**
     * Prints the count and, for a non-empty array, optionally sorts in place and prints each
     * subpath one level deeper. An empty array prints only "Number of subPaths is 0".
     */
    public static void print(PrintStream os, 
                             LogicalLightSubPath[] subPaths, 
                             boolean withElements,
                             boolean withCostsToNodes,
                             int numberOfDisplays,
                             boolean sorted,
                             int indent)
    {
        String base = getIndent(indent);
        
        if (subPaths != null)
        {
            os.println(base + "Number of subPaths is " + subPaths.length);
            if (subPaths.length > 0)
            {
                // As with paths, the cast is checked on the array's own type, and the sort only
                // works inside runs of equal first cost.
                if (sorted && subPaths[0] instanceof LogicalSubPath)
                    PrintUtility.sort((LogicalSubPath[])subPaths);
                for (int i=0; i<subPaths.length; i++)
                    print(os, subPaths[i], withElements, withCostsToNodes, numberOfDisplays, indent+1);
            }
        }
        else
            os.println(base + "SubPaths is null.");
    }
    
    /**
     * Convenience form without per-node costs.
     */
    public static void print(PrintStream os, 
                             LogicalLightSubPath subPath, 
                             boolean withElements,
                             int numberOfDisplays, 
                             int indent)
    {
        print(os, subPath, withElements, false, numberOfDisplays, indent);
    }
    
    /**
     * Prints a subpath in one of two ways. If it covers its whole reference path, only that path
     * is printed. Otherwise it shows the start and end points, total costs, optional intermediate
     * costs and then the reference path.
     */
    public static void print(PrintStream os, 
                             LogicalLightSubPath subPath, 
                             boolean withElements,
                             boolean withCostsToNodes,
                             int numberOfDisplays, 
                             int indent)
    {
        String base = getIndent(indent);
        
        if (subPath != null)
        {
            LogicalLightPath referencePath = null;
            // The full LogicalPath reference is fetched only when element detail will actually be
            // printed; in every other case the light reference is used.
            if (subPath instanceof LogicalSubPath &&
                withElements && numberOfDisplays > 0)
                referencePath = ((LogicalSubPath)subPath).getReferencePath();
            else
                referencePath = subPath.getReferenceLightPath();
            // A full-path subpath is printed simply as its reference path at the same indent, with
            // no subpath header.
            if (subPath.isFullPath())
            {
                print(os, referencePath, withElements, numberOfDisplays, indent);
            }
            else
            {
                // A non-zero start percentage means the subpath starts partway along the first
                // link, so it prints as "fraction on linkId"; otherwise the start node id is
                // printed. An end percentage other than 1 is shown the same way on the last link.
                // A subpath from 0.25 of link 101 to the end node 9 prints "0.25 on 101 -> 9".
                if (subPath.getStartPercentage() != 0)
                    os.print(base + 
                             formatter.format(subPath.getStartPercentage()) + " on " +
                             referencePath.getFirstLinkId());
                else
                    os.print(base + 
                             referencePath.getStartNodeId());
                os.print(" -> ");
                if (subPath.getEndPercentage() != 1)
                 {
                    os.print(formatter.format(subPath.getEndPercentage()) + " on " +
                             referencePath.getLastLinkId());
                }
                else
                    os.print(referencePath.getEndNodeId());
                
                String label = "";
                // The reverse label is always taken from the light reference path, whichever
                // reference was chosen above.
                if (subPath.getReferenceLightPath().isReverse())
                    label = " reverse path";
                os.print(label);
                os.println();
                
                String base2 = base + INDENT;
                // The total costs are space-joined through toString(double[]), so a null or empty
                // vector prints as an empty string.
                os.println(base2 + "Total costs are " + toString(subPath.getCosts()));
                
                if (subPath instanceof LogicalSubPath &&
                    withElements && withCostsToNodes && numberOfDisplays > 0)
                {
                    os.println(base2 + "Intermediate costs: ");
                    // Starts at the start link index and moves one past it when the subpath begins
                    // partway along that link; it runs through the end link index. The check l <
                    // numberOfDisplays limits by link index, not by how many lines are printed.
                    // With start index 3, percentage 0.4, end index 6 and numberOfDisplays 5, only
                    // l=4 prints.
                    int startLinkIndex = subPath.getStartLinkIndex();
                    if (subPath.getStartPercentage() > 0)
                        startLinkIndex += 1;
                    for (int l=startLinkIndex; l<subPath.getEndLinkIndex()+1; l++)
                    {
                        if (l < numberOfDisplays)
                        {
                            // The outer base variable is reused here for the deeper prefix;
                            // everything printed afterwards uses base2 or indent, so this
                            // reassignment changes nothing after the loop.
                            base = base2 + INDENT;
                            double[] costs = ((LogicalSubPath)subPath).getCostsToNode(l);
                            if (costs != null)
                                os.println(base + l + ". " + toString(costs));
                        }
                        else
                            break;
                    }
                }
                os.println(base2 + "Reference Path:");
                // The reference path is printed two levels below the subpath header, under the
                // "Reference Path:" label.
                print(os, referencePath, withElements, numberOfDisplays, indent+2);
            }
        }
        else
            os.println(base + "SubPath is null.");
    }
    
    /**
     * Prints a tour: first the visiting order as indices, then as search points, then each leg,
     * then cumulative costs per stop. A negative index stands for the depot and prints "depot".
     * Otherwise the index selects a row of searchPonts, and only that row's first point is
     * printed.
     */
    public static void print(PrintStream os, 
                             TspPath tspPath, 
                             PointOnNet[][] searchPonts,
                             boolean withElements,
                             int numberOfDisplays, 
                             int indent)
    {
        String base = getIndent(indent);
        
        if (tspPath != null)
        {
            int[] indices = tspPath.getTspOrder();
            os.println(base + "TSP Points Index Order:");
            String base2 = base + INDENT;
            os.print(base2);
            for (int i=0; i<indices.length; i++)
                os.print(indices[i] + " ");
            os.println();
            
            os.println(base + "TSP Points Order:");
            os.print(base2);
            for (int i=0; i<indices.length; i++)
                if (indices[i] >= 0)
                    os.print(searchPonts[indices[i]][0] + " ");
                else
                    os.print(" depot ");
            os.println();
            
            // Passing sorted=false keeps the legs in tour order. The cumulative loop below relies
            // on this, because it pairs leg i-1 with stop i.
            LogicalSubPath[] subPaths = tspPath.getPaths();
            os.println(base + "Paths:");
            print(os, subPaths, withElements, false, numberOfDisplays, false, indent+1);
            
            // The cost vector length comes from the first leg. The first stop prints all zeros,
            // and each later stop adds the previous leg's costs into the running totals. Two legs
            // costing 3 and 4 print 0.0, then 3, then 7.
            if (subPaths != null && subPaths.length > 0)
            {
                int costLen = 0;
                costLen = subPaths[0].getCosts().length;
                double[] so_far = new double[costLen];
                os.println(base + "Cumulative costs to reach each point:");
                if (indices[0] >= 0)
                    os.print(base2 + searchPonts[indices[0]][0] + " costs");
                else
                    os.print(base2 + "depot" + " costs");
                for (int i=0; i<costLen; i++)
                    os.print(" 0.0");
                os.println();
                // There must be at least indices.length-1 legs, because leg i-1 is read for every
                // stop i from 1 onwards.
                for (int i=1; i<indices.length; i++)
                {  
                    double[] costs = subPaths[i-1].getCosts();
                    if (indices[i] >= 0)
                        os.print(base2 + searchPonts[indices[i]][0] + " costs");
                    else
                        os.print(base2 + "depot" + " costs");
                    for (int j=0; j<costLen; j++)
                    {
                        so_far[j] += costs[j];
                        os.print(" " + formatter.format(so_far[j]));
                    }
                    os.println();
                }
            }
        } 
        else
            os.println(base + "TspPath is null.");
    }
    
    /**
     * The header "Feature" plus the optional id is printed without a line break. Whatever prints
     * next ends that line: the first user-data line, or " containing N elements" when there is no
     * user data. User-data entries use base2 and are not limited by numberOfDisplays.
     */
    public static void print(PrintStream os, 
                             Feature feature, 
                             boolean withId,
                             boolean withElements,
                             int numberOfDisplays, 
                             int indent)
    {
        String base = getIndent(indent);
        String base2 = base + INDENT;
        if (feature != null)
        {
            os.print(base + "Feature ");
            if (withId)
                os.print(feature.getId());
            CategorizedUserData cud = feature.getCategorizedUserData();
            if (cud != null)
            {
                os.println(base + "User Data:");
                for (int j=0; j<cud.getNumberOfCategories(); j++)
                {
                    os.println(base + "Category " + j);
                    UserData ud = cud.getUserData(j);
                    for (int k=0; k<ud.getNumberOfUserData(); k++)
                        os.println(base2 + '[' + k + "] " + ud.get(k));
                }
            }
            
            if (withElements)
            {
                // The element count comes from getNumberOfElements, not from the array length, and
                // at most numberOfDisplays elements print using their own toString.
                FeatureElement[] elements = feature.getElements();
                int len = feature.getNumberOfElements();
                os.println(" containing " + len + " elements");
                if (len > 0)
                    for (int i=0; i<Math.min(len, numberOfDisplays); i++)
                        os.println(base2 + elements[i].toString());
            } 
        }
        else
            os.println(base + "Feature is null.");
    }
    
    /**
     * Prints the cost vector on one line. With data requested, it adds the element count and up to
     * numberOfDisplays elements, one level deeper.
     */
    public static void print(PrintStream os, 
                             PathFeature feature, 
                             boolean withData,
                             int numberOfDisplays, 
                             int indent)
    {
        String base = getIndent(indent);
        
        if (feature != null)
        {
            os.print(base + "Path costs are ");
            double[] costs = feature.getCosts();
            for (int i=0; i<costs.length; i++)
                os.print(formatter.format(costs[i]) + " ");
            os.println();
            
            if (withData)
            {
                FeatureElement[] elements = feature.getElements();
                int len = feature.getNumberOfElements();
                os.println(base + "Number of elements is " + len);
                if (len > 0)
                {
                    String base2 = base + INDENT;
                    for (int i=0; i<Math.min(len, numberOfDisplays); i++)
                        os.println(base2 + elements[i].toString());
                }
            } 
        }
        else
            os.println(base + "PathFeature is null.");
    }
    
    /**
     * Mirrors the TSP path overload for features. The order indices select rows of searchFeatures,
     * each shown by its first entry, with no depot case. Each path feature prints one level
     * deeper, and the cumulative totals are labelled "Stop i" by position rather than by point.
     */
    public static void print(PrintStream os, 
                             TspPathFeature tspFeature,
                             Feature[][] searchFeatures,
                             boolean withData,
                             int numberOfDisplays, 
                             int indent)
    {
        String base = getIndent(indent);
        
        if (tspFeature != null)
        {
            int[] indices = tspFeature.getTspOrder();
            os.println(base + "TSP Points Index Order:");
            String base2 = base + INDENT;
            for (int i=0; i<indices.length; i++)
                os.print(indices[i] + " ");
            os.println();
            
            os.println(base + "TSP Points Order:");
            for (int i=0; i<indices.length; i++)
                os.print(searchFeatures[indices[i]][0] + " ");
            os.println();
            
            PathFeature[] pathFeatures = tspFeature.getPaths();
            os.println(base + "Paths:");
            if (pathFeatures != null)
            {
                for (int i=0; i<pathFeatures.length; i++)
                    print(os, pathFeatures[i], withData, numberOfDisplays, indent+1);
            }
            
            // As in the TSP path version, stop 0 prints zeros and stop i adds the costs of path
            // feature i-1, using the cost length of the first path feature.
            if (pathFeatures != null && pathFeatures.length > 0)
            {
                int costLen = 0;
                costLen = pathFeatures[0].getCosts().length;
                double[] so_far = new double[costLen];
                os.println(base + "Cumulative costs to reach each point:");
                os.print(base2 + "Stop 0 costs");
                for (int i=0; i<costLen; i++)
                    os.print(" 0.0");
                os.println();
                for (int i=1; i<indices.length; i++)
                {  
                    double[] costs = pathFeatures[i-1].getCosts();
                    os.print(base2 + "Stop " + i + " costs");
                    for (int j=0; j<costLen; j++)
                    {
                        so_far[j] += costs[j];
                        os.print(" " + formatter.format(so_far[j]));
                    }
                    os.println();
                }
            }
        }
        else
            os.println(base + "TspPathFeature is null.");
    }

    /**
     * Prints the set size and, if requested, the first numberOfDisplays values as "{a, b, c}".
     * With 5 elements and numberOfDisplays 3, it prints "{1, 2, 3}" for a set starting 1, 2, 3. A
     * limit of 0 or less never matches j, so every value prints. An empty set prints only a blank
     * line.
     */
    public static void print(PrintStream os, 
                             OrderedLongSet set, 
                             boolean withElements,
                             int numberOfDisplays, 
                             int indent)
    {
        String base = getIndent(indent);
        if (set != null)
        {
            long value = 0;
            int j = 0;
            int size = set.size();
            os.println(base + "Number of IDs is " + size);
            if (withElements)
            {
                for (Iterator it=set.iterator(); it.hasNext();)
                {
                    // The iterator is raw, so each element is cast to Long; any other element type
                    // throws ClassCastException.
                    value = ((Long)it.next()).longValue();
                    if (++j == 1)
                        os.print(base + "{" + value);
                    else
                        os.print(", " + value);
                    // The brace closes either at the last element or at the display limit; the
                    // break stops the iteration there.
                    if (j == size || j == numberOfDisplays)
                    {
                        os.print('}');
                        break;
                    }
                }
                os.println();
            }
        }
        else
            os.println(base + "OrderedLongSet is null.");
    }

    /**
     * Prints the array length, then every set one level deeper, with the same per-set limit.
     */
    public static void print(PrintStream os, 
                             OrderedLongSet[] sets, 
                             boolean withElements,
                             int numberOfDisplays, 
                             int indent)
    {
        String base = getIndent(indent);
        
        if (sets != null)
        {
            os.println(base + "Number of OrderedLongSets is " + sets.length);
            for (int i=0; i<sets.length; i++)
                print(os, sets[i], withElements, numberOfDisplays, indent+1);
        }
        else
            os.println(base + "OrderedLongSet array is null.");
    }
    
    /**
     * Uses only the first two ordinates of the low and high corners and prints "[x1, y1] - [x2,
     * y2]". The corners must have at least two ordinates.
     */
    public static void print(PrintStream os, MBR mbr, int indent) 
    {
        String base = getIndent(indent);
        
        double[] ords1 = mbr.getLow().getOrd();
        double[] ords2 = mbr.getHigh().getOrd();
        os.println(base + "[" + formatter.format(ords1[0]) + ", " + formatter.format(ords1[1]) + "]" +
                          " - " +
                          "[" + formatter.format(ords2[0]) + ", " + formatter.format(ords2[1]) + "]");
    }

    /**
     * Builds the bounding rectangle through NetworkFactory and prints it with the MBR overload.
     */
    public static void printMBR(PrintStream os, JGeometry line, int indent) 
    {
        PrintUtility.print(os, NetworkFactory.createMBR(line), indent);
    }
    
    /**
     * Package-private. It prints a caption line, then total time and database access time one
     * level deeper, each followed by "s".
     */
    static void print(PrintStream os, 
                      PerformanceInfo info, 
                      String ps_desc,
                      int indent)
    {
        String base = getIndent(indent);
        
        os.println(base + ps_desc);
        String base2 = base + INDENT;
        os.print(base2 + "Total time:     " + formatter.format(info.getTotalTime()) + "s");
        os.println();
        os.print(base2 + "DB access time: " + formatter.format(info.getDBAccessTime()) + "s");
        os.println();
    }
    
    /**
     * Prints node and link counts, then optionally the nodes and the links with their intervals.
     * The arrays returned by the buffer's Elements are sorted by id in place, so anything else
     * holding those arrays sees the new order. A null buffer prints its message with print, so no
     * line break follows.
     */
    public static void print(PrintStream ps, 
                             NetworkBuffer networkBuffer, 
                             boolean withElements,
                             int maxNodes, 
                             int maxLinks, 
                             int indent)
    {
        String base = getIndent(indent);
        
        if (networkBuffer != null)
        {
            NetworkBuffer.Elements elements = networkBuffer.getElements();
            ps.println(base + "Network buffer contains " + 
                                    formatter.format(elements.getNumberOfNodes()) + " nodes and " + 
                                    formatter.format(elements.getNumberOfLinks()) + " links.");
            if (withElements)
            {
                ps.println(base + "Nodes: ");
                LogicalNode[] nodes = elements.getNodes();
                ComparableNode[] nas = null;
                if (nodes != null)
                {
                    nas = new ComparableNode[nodes.length];
                    for (int i=0; i<nodes.length; i++)
                        nas[i] = new ComparableNode(nodes[i]);
                    // Sorting works on wrappers that compare by id; the loop below then writes the
                    // sorted order back into the original node array.
                    PrintUtility.sort(nas);
                    for (int i=0; i<nas.length; i++)
                        nodes[i] = nas[i].node;
                    // Node lines carry no indent prefix. Each shows the id and the buffer's cost
                    // vector for that node, and at most maxNodes lines print.
                    for (int i=0; i<nodes.length; i++)
                        if (i >= maxNodes)
                            break;
                        else
                        {
                            long nodeId = nodes[i].getId();
                            ps.print(formatter.format(nodeId) + " costs ");
                            double[] costs = 
                                networkBuffer.getNodeCosts(nodeId);
                            for (int j=0; j<costs.length; j++)
                                ps.print(formatter.format(costs[j]) + " ");
                            ps.println();
                        }
                }
                ps.println();

                ps.println(base + "Links: ");
                NetworkBuffer.LinkIntervals[] linkIntervals = elements.getLinkIntervals();
                ComparableLinkIntervals[] lia = null;
                if (linkIntervals != null)
                {
                    lia = new ComparableLinkIntervals[linkIntervals.length];
                    for (int i=0; i<linkIntervals.length; i++)
                        lia[i] = new ComparableLinkIntervals(linkIntervals[i]);
                    // Link groups are sorted by link id the same way and written back before
                    // printing.
                    PrintUtility.sort(lia);
                    for (int i=0; i<lia.length; i++)
                        linkIntervals[i] = lia[i].linkIntervals;

                    for (int i=0; i<linkIntervals.length; i++)
                    {
                        if (i >= maxLinks)
                            break;
                        NetworkBuffer.LinkIntervals intervals = linkIntervals[i];
                        LogicalLink link = intervals.getLink();
                        // Each link prints at the base indent without user data. Then each of its
                        // intervals prints one level deeper, as "interval (s, e) from link p with
                        // entering cost c range (a, b)...".
                        print(ps, link, false, indent);
                        NetworkBuffer.LinkInterval[] linkIntervalArray = intervals.getLinkIntervalArray();
                        String base2 = base + INDENT;
                        for (int j=0; j<linkIntervalArray.length; j++)
                        {
                            NetworkBuffer.LinkInterval interval = linkIntervalArray[j];

                            NetworkBuffer.DoubleInterval[] di = 
                                networkBuffer.getLinkIntervalCosts(link.getId(), interval.getInterval());
                            // Entering costs depend on the interval's direction; only the first
                            // value of the returned vector is printed.
                            double[] enterCost = 
                                networkBuffer.getLinkEnteringCosts(link.getId(), interval.getInterval().isForward());
                            ps.print(base2);
                            ps.print("interval ");
                            print(ps, interval, 0);
                            ps.print(" with entering cost " + formatter.format(enterCost[0]));
                            ps.print(" range ");
                            for (int k=0; k<di.length; k++)
                                print(ps, di[k], 0);
                            ps.println();
                        }
                    }
                }
            }
            // A blank line separates this buffer's output from whatever follows.
            ps.println();
        }
        else
            ps.print(base + "Topo buffer is null.");
    }
    
    /**
     * Prints "(start, end) from link p" with no line break. p is "null" when the previous link id
     * equals the INVALID_LINK_ID sentinel, so an interval with no predecessor prints "(0, 0.5)
     * from link null".
     */
    public static void print(PrintStream ps, NetworkBuffer.LinkInterval interval, int indent) 
    {
        String base = getIndent(indent);
        
        String label = "null";
        if (interval.getPrevLinkId() != INVALID_LINK_ID)
            label = String.valueOf(interval.getPrevLinkId());
        ps.print(base + "(" + formatter.format(interval.getInterval().getStart()) + ", " + 
                                formatter.format(interval.getInterval().getEnd()) + ")" + 
                                                                    " from link " + label);
    }
    
    /**
     * Prints "(start, end)" with no line break, which lets several ranges follow one another on
     * the same line.
     */
    public static void print(PrintStream ps, NetworkBuffer.DoubleInterval interval, int indent) 
    {
        String base = getIndent(indent);
        
        ps.print(base + "(" + formatter.format(interval.getStart()) + ", " + 
                                formatter.format(interval.getEnd()) + ")");
    }

    /**
     * Sorts ascending in place. An empty array passes r=-1, and quickSort returns at once because
     * p < r fails.
     */
    public static void sort(long[] numbers)
    {
        quickSort(numbers, 0, numbers.length-1);
    }

    /**
     * Sorts in place in natural order; the elements must not be null, and each must accept the
     * others in compareTo.
     */
    public static void sort(Comparable[] comparables)
    {
        quickSort(comparables, 0, comparables.length-1);
    }

    /**
     * Wraps a node so the generic quicksort can order nodes by id. The comparison uses < and >
     * rather than subtraction, which gives the correct sign for every pair of long ids.
     */
    private static class ComparableNode implements Comparable
    {
        LogicalNode node;
        ComparableNode(LogicalNode node) 
        {
            this.node = node;
        }
        long getId()
        {
            return node.getId();
        }
        public int compareTo(Object o)
        {
            long node1_id = getId();
            long node2_id = ((ComparableNode)o).getId();
            if (node1_id > node2_id) return 1;
            else if (node1_id < node2_id) return -1;
            else return 0;
        }
    }

    /**
     * Wraps a link's interval group so the groups can be sorted by the id of their link.
     */
    private static class ComparableLinkIntervals implements Comparable
    {
        NetworkBuffer.LinkIntervals linkIntervals;
        ComparableLinkIntervals(NetworkBuffer.LinkIntervals linkIntervals) 
        {
            this.linkIntervals = linkIntervals;
        }
        long getId()
        {
            return linkIntervals.getLink().getId();
        }
        public int compareTo(Object o)
        {
            long link1_id = getId();
            long link2_id = ((ComparableLinkIntervals)o).getId();
            if (link1_id > link2_id) return 1;
            else if (link1_id < link2_id) return -1;
            else return 0;
        }
    }

    /**
     * Sorts a[p..r] inclusive: it partitions around the pivot's final position j, then recurses on
     * the two sides, leaving j in place. Ranges with fewer than two elements end the recursion.
     */
    private static void quickSort(long [] a, int p, int r)
    {
        if ( p < r)
        {
            int j=split(a,p,r);
            quickSort(a, p, j-1);
            quickSort(a, j+1, r);
        }
    }

    /**
     * Uses the last element as the pivot and moves every element strictly less than it to the
     * front. It then swaps the pivot into position i+1 and returns that index. For [3, 1, 2]: the
     * pivot is 2, so 1 swaps to the front giving [1, 3, 2], then the pivot swaps to index 1 giving
     * [1, 2, 3], and the method returns 1.
     */
    private static int split(long [] a, int p, int r)
    {
        long pivot = a[r];
        int i = p - 1;
        for (int j=p; j<r; j++)
        {
            if ( a[j]< pivot)
            {
                i = i + 1;
                swap(a,i,j);
            }
        }
        i = i +1;
        swap(a,i,r);
        return i;
    }

    /**
     * When i equals j there is nothing to exchange, so the method returns at once.
     */
    private static void swap(long [] a, int i, int j)
    {
        if ( i == j ) return;
        long temp=a[i];
        a[i]=a[j];
        a[j]=temp;
    }

    /**
     * Same recursion as the long version, ordered by compareTo.
     */
    private static void quickSort(Comparable [] a, int p, int r)
    {
        if ( p < r)
        {
            int j=split(a,p,r);
            quickSort(a, p, j-1);
            quickSort(a, j+1, r);
        }
    }

    /**
     * Same partition as the long version, with compareTo(pivot) < 0 as the strictly-less test;
     * elements equal to the pivot stay to its right.
     */
    private static int split(Comparable [] a, int p, int r)
    {
        Comparable pivot = a[r];
        int i = p - 1;
        for (int j=p; j<r; j++)
        {
            if (a[j].compareTo(pivot) <0)
            {
                i = i + 1;
                swap(a,i,j);
            }
        }
        i = i +1;
        swap(a,i,r);
        return i;
    }

    /**
     * Skips the self-swap, then exchanges the two references.
     */
    private static void swap(Comparable [] a, int i, int j)
    {
        if ( i == j ) return;
        Comparable temp=a[i];
        a[i]=a[j];
        a[j]=temp;
    }

    /**
     * Overload resolution picks this method for ComparableNode arrays; it sorts the whole array
     * through the Comparable quicksort.
     */
    private static void sort(ComparableNode[] nas)
    {
        quickSort(nas, 0, nas.length-1);
    }

    // Within each run of equal first cost, orders paths by start node id, then end node id
    private static void sort(LogicalPath[] paths)
    {
        // Walks the array in runs that share an identical first cost, compared with exact double
        // equality. The inner loop stops at the first different cost, and i jumps to j so the next
        // run starts there. Each element costs[0] must exist.
        int len = paths.length;
        long node1 = 0, node2 = 0;
        double cost1 = 0;
        for (int i=0; i<len;)
        {
            node1 = paths[i].getStartNodeId();
            node2 = paths[i].getEndNodeId();
            cost1 = paths[i].getCosts()[0];
            int j=0;
            for (j=i+1; j<len; j++)
            {
                if (paths[j].getCosts()[0] == cost1)
                {
                    // When a path's start id differs from its left neighbour's, one backward pass
                    // over the run moves smaller start ids leftward. Run start ids [5, 3] become
                    // [3, 5] after the pass at j=1.
                    if (paths[j].getStartNodeId() != paths[j-1].getStartNodeId())
                        PrintUtility.swapStartNodeIds(paths, i, j);
                    // The end-id pass runs only for neighbours with equal start ids, but it
                    // compares end ids alone across the whole run from i to j.
                    if (paths[j].getStartNodeId() == paths[j-1].getStartNodeId() &&
                        paths[j].getEndNodeId() != paths[j-1].getEndNodeId())
                        PrintUtility.swapEndNodeIds(paths, i, j);
                }
                else
                    break;
            }
            i = j;
        }
    }

    /**
     * One backward pass from end down to start+1 that swaps neighbours whenever the right one has
     * the smaller start id. This carries the smallest value reached during the pass toward start.
     */
    private static void swapStartNodeIds(LogicalPath[] paths, int start, int end)
    {
        for (int i=end; i>start; i--)
        {
            if (paths[i].getStartNodeId() < paths[i-1].getStartNodeId())
                PrintUtility.swap(paths, i, i-1);
        }
    }

    /**
     * Same single backward pass as the start-id version, keyed on end node id.
     */
    private static void swapEndNodeIds(LogicalPath[] paths, int start, int end)
    {
        for (int i=end; i>start; i--)
        {
            if (paths[i].getEndNodeId() < paths[i-1].getEndNodeId())
                PrintUtility.swap(paths, i, i-1);
        }
    }

    /**
     * Exchanges two array slots; when i equals j the exchange leaves the array unchanged.
     */
    private static void swap(LogicalPath[] paths, int i, int j)
    {
        LogicalPath path = paths[i];
        paths[i] = paths[j];
        paths[j] = path;
    }

    /**
     * Same run-by-run reordering as the LogicalPath version, using each subpath's full reference
     * path. The keys are applied in order: start node, end node, first link id and last link id. A
     * later key is used only when all earlier keys match the left neighbour.
     */
    private static void sort(LogicalSubPath[] subPaths)
    {
        int len = subPaths.length;
        double cost1 = 0;
        for (int i=0; i<len;)
        {
            // Null entries are skipped and also end a run, because the inner loop condition stops
            // at the first null.
            if (subPaths[i] == null) 
            {
                i += 1;
                continue;
            }
                
            cost1 = subPaths[i].getCosts()[0];
            int j=0;
            for (j=i+1; 
                  j<len && subPaths[j] != null && subPaths[j].getCosts()[0] == cost1;
                  j++)
            {
                if (subPaths[j].getReferencePath().getStartNodeId() != 
                    subPaths[j-1].getReferencePath().getStartNodeId())
                        PrintUtility.swapStartNodeIds(subPaths, i, j);
                if (subPaths[j].getReferencePath().getStartNodeId() == 
                    subPaths[j-1].getReferencePath().getStartNodeId() &&
                    subPaths[j].getReferencePath().getEndNodeId() != 
                    subPaths[j-1].getReferencePath().getEndNodeId())
                        PrintUtility.swapEndNodeIds(subPaths, i, j);
                // Neighbours with the same start and end nodes are ordered by first link id in one
                // backward pass.
                if (subPaths[j].getReferencePath().getStartNodeId() == 
                    subPaths[j-1].getReferencePath().getStartNodeId() &&
                    subPaths[j].getReferencePath().getEndNodeId() == 
                    subPaths[j-1].getReferencePath().getEndNodeId() &&
                    subPaths[j].getReferencePath().getFirstLinkId() != 
                    subPaths[j-1].getReferencePath().getFirstLinkId())
                        PrintUtility.swapFirstLinkIds(subPaths, i, j);
                // When start node, end node and first link all match, the last link id decides the
                // order.
                if (subPaths[j].getReferencePath().getStartNodeId() == 
                    subPaths[j-1].getReferencePath().getStartNodeId() &&
                    subPaths[j].getReferencePath().getEndNodeId() == 
                    subPaths[j-1].getReferencePath().getEndNodeId() &&
                    subPaths[j].getReferencePath().getFirstLinkId() == 
                    subPaths[j-1].getReferencePath().getFirstLinkId() &&
                    subPaths[j].getReferencePath().getLastLinkId() != 
                    subPaths[j-1].getReferencePath().getLastLinkId())
                        PrintUtility.swapLastLinkIds(subPaths, i, j);
            }
            i = j;
        }
    }

    /**
     * Backward adjacent pass keyed on the reference path's start node id; every entry from start
     * to end must be non-null.
     */
    private static void swapStartNodeIds(LogicalSubPath[] paths, int start, int end)
    {
        for (int i=end; i>start; i--)
        {
            if (paths[i].getReferencePath().getStartNodeId() < paths[i-1].getReferencePath().getStartNodeId())
                PrintUtility.swap(paths, i, i-1);
        }
    }

    /**
     * Backward adjacent pass keyed on the reference path's end node id.
     */
    private static void swapEndNodeIds(LogicalSubPath[] paths, int start, int end)
    {
        for (int i=end; i>start; i--)
        {
            if (paths[i].getReferencePath().getEndNodeId() < paths[i-1].getReferencePath().getEndNodeId())
                PrintUtility.swap(paths, i, i-1);
        }
    }

    /**
     * Backward adjacent pass keyed on the reference path's first link id.
     */
    private static void swapFirstLinkIds(LogicalSubPath[] paths, int start, int end)
    {
        for (int i=end; i>start; i--)
        {
            if (paths[i].getReferencePath().getFirstLinkId() < paths[i-1].getReferencePath().getFirstLinkId())
                PrintUtility.swap(paths, i, i-1);
        }
    }

    /**
     * Backward adjacent pass keyed on the reference path's last link id.
     */
    private static void swapLastLinkIds(LogicalSubPath[] paths, int start, int end)
    {
        for (int i=end; i>start; i--)
        {
            if (paths[i].getReferencePath().getLastLinkId() < paths[i-1].getReferencePath().getLastLinkId())
                PrintUtility.swap(paths, i, i-1);
        }
    }

    /**
     * Exchanges two slots of the subpath array in place.
     */
    private static void swap(LogicalSubPath[] paths, int i, int j)
    {
        LogicalSubPath path = paths[i];
        paths[i] = paths[j];
        paths[j] = path;
    }
  	
  	
	/**
	 * Serializes the element and its subtree with an identity Transformer from the default
	 * TransformerFactory, leaving out the XML declaration. If the transform fails, a message goes
	 * to standard output, and whatever had already been written, possibly nothing, is returned.
	 */
	public static String XmlElementToString(Element levelElement)
	{
	    StringWriter out = new StringWriter();
	      
	    Transformer transformer;
		try {
			transformer = TransformerFactory.newInstance().newTransformer();
			
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(levelElement), new StreamResult(out));
			 
		} catch (TransformerException e) {
			System.out.println("XML elementToString Transformer Exception...");
		}
        
        return out.toString();
	}
	
	/**
	 * Marks an interval with no previous link; the interval printer shows it as "null".
	 */
	private static final long INVALID_LINK_ID = Long.MIN_VALUE;
    /**
     * One indent level; getIndent repeats it once per level.
     */
    private static final String INDENT = "    ";
    
    /**
     * Shared by every print method. "#.######" rounds to at most six fraction digits and drops
     * trailing zeros, so 2.0 prints as "2" and 1.23456789 as "1.234568".
     */
    private static NumberFormat formatter = new DecimalFormat("#.######");
}
