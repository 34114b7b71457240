/* Stand-in for outside code (the spatial in-memory R-tree), written from this project's callers. */
package oracle.spatial.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory index of boxes, each box laid out as {{min0, max0}, {min1, max1}, ...}. Entries are
 * kept in a list and searched by a linear scan.
 */
public class RTree {

  private static class Entry {
    final double[][] mbr;
    final Object obj;

    Entry(double[][] mbr, Object obj) {
      this.mbr = mbr;
      this.obj = obj;
    }
  }

  private final int dims;
  private final List<Entry> entries = new ArrayList<Entry>();

  /**
   * @param dims number of dimensions of the boxes
   * @param fanout entries per tree node (not used by this list-based index)
   * @param x tree option (not used by this list-based index)
   */
  public RTree(int dims, int fanout, int x) {
    this.dims = dims;
  }

  /**
   * Loads all boxes at once; entry i of mbrs belongs to entry i of objs.
   */
  public void packTree(double[][][] mbrs, Object[] objs) {
    for (int i = 0; i < mbrs.length; i++)
      addEntry(mbrs[i], objs[i]);
  }

  public void addEntry(double[][] mbr, Object obj) {
    entries.add(new Entry(mbr, obj));
  }

  /**
   * Removes one entry holding an equal object with the same box.
   */
  public void removeEntry(double[][] mbr, Object obj) {
    for (int i = 0; i < entries.size(); i++) {
      Entry e = entries.get(i);
      if (e.obj.equals(obj) && sameBox(e.mbr, mbr)) {
        entries.remove(i);
        return;
      }
    }
  }

  /**
   * Adds to result every object whose box meets the window (touching counts).
   */
  public void search(double[][] window, ArrayList result) {
    for (Entry e : entries) {
      if (meets(e.mbr, window))
        result.add(e.obj);
    }
  }

  public int getEntryCount() {
    return entries.size();
  }

  /**
   * Returns the box enclosing all entries, or null when the tree is empty.
   */
  public double[][] getMBH() {
    if (entries.isEmpty()) return null;
    double[][] mbh = new double[dims][2];
    for (int d = 0; d < dims; d++) {
      mbh[d][0] = Double.POSITIVE_INFINITY;
      mbh[d][1] = Double.NEGATIVE_INFINITY;
    }
    for (Entry e : entries) {
      for (int d = 0; d < dims; d++) {
        mbh[d][0] = Math.min(mbh[d][0], e.mbr[d][0]);
        mbh[d][1] = Math.max(mbh[d][1], e.mbr[d][1]);
      }
    }
    return mbh;
  }

  private boolean meets(double[][] a, double[][] b) {
    for (int d = 0; d < dims; d++) {
      if (a[d][1] < b[d][0] || b[d][1] < a[d][0])
        return false;
    }
    return true;
  }

  private boolean sameBox(double[][] a, double[][] b) {
    for (int d = 0; d < dims; d++) {
      if (a[d][0] != b[d][0] || a[d][1] != b[d][1])
        return false;
    }
    return true;
  }
}
