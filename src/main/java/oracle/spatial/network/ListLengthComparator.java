package oracle.spatial.network;

import java.util.Comparator;
import java.util.LinkedList;

/**
* Comparator class that enforces the order relation between a pair of
* LinkedList objects. It simply compares the lists based on their size
**/
class ListLengthComparator implements Comparator {
    /**
    * Method to compare two lists by size
    * @param o1 One of the list objects to compare
    * @param o2 The other list objects to compare
    * @return int Returns -1, 0 or 1 depending on whether o1 appears before,
    * at or after o2
    */
    public int compare(Object o1, Object o2){
        // Only sizes are compared, so different lists of equal length compare as 0; a
        // non-LinkedList argument throws ClassCastException.
        int order = 0;
        LinkedList l1 = (LinkedList)o1;
        LinkedList l2 = (LinkedList)o2;
        if (l1.size() < l2.size())
            order = -1;
        else
            if (l1.size() > l2.size())
                order = 1;

        return order;
    }// compare

}// ListLengthComparator
