package oracle.spatial.network;

import java.util.Arrays;

import oracle.spatial.util.Logger;

/**
 * Trace output and ordering helpers for checking results. Output goes to the debug log.
 */
public class OraTst
{
  private static final Logger logger = Logger.getLogger(OraTst.class.getName());

  /**
   * Writes the text to the debug log.
   */
  public static void print(String text)
  {
    logger.debug(text);
  }

  /**
   * Writes each sub path to the debug log, one per line; a null array writes nothing.
   */
  public static void print(SubPath[] subPaths)
  {
    if (subPaths == null)
      return;
    // A null element prints as "null" through String.valueOf and does not stop the loop.
    for (int i = 0; i < subPaths.length; i++)
      logger.debug(String.valueOf(subPaths[i]));
  }

  /**
   * Returns a sorted copy of the IDs in their natural order. The copy has the runtime type of
   * the argument, so a String[] comes back as a String[]; the argument is left as it was.
   */
  public static Object[] sortByID(Object[] ids)
  {
    // The clone keeps the runtime array type. A null array throws NullPointerException, and IDs
    // that cannot be compared with each other throw ClassCastException in Arrays.sort.
    Object[] sorted = (Object[])ids.clone();
    Arrays.sort(sorted);
    return sorted;
  }
}
