/*
 * Builds compound LODNetworkConstraint objects that join other constraints with logical AND, OR or
 * NOT. and() returns an AndCombinedConstraint, while or() and not() return a CombinedConstraint
 * that branches on an operator code and accepts a null array or null entries. Each compound
 * forwards reset and setNetworkAnalyst to its children and reports the largest user-object count
 * among them. It also merges the children's user data categories without duplicates, and says the
 * current node is partially expanded if any child does. The arrays passed in are stored, not
 * copied, so later changes to them change the compound.
 */
package oracle.spatial.network.lod;

import java.util.HashSet;
import java.util.Iterator;

/**
 * This compound constraint allows one to apply some logical operation
 * between constraints
 */
public class ConstraintOperator {
    /**
     * Operator codes stored by CombinedConstraint and switched on in its isSatisfied; any other
     * code makes every input satisfy the constraint.
     */
    private static final int AND = 1;
    private static final int OR = 2;
    private static final int NOT = 3;

    public static LODNetworkConstraint and(LODNetworkConstraint[] sources) {
        return new AndCombinedConstraint(sources);
    }

    public static LODNetworkConstraint or(LODNetworkConstraint[] sources) {
        return new CombinedConstraint(sources, OR);
    }

    /**
     * Wraps the single source in a one-element array so that NOT can use CombinedConstraint; only
     * index 0 is ever evaluated.
     */
    public static LODNetworkConstraint not(LODNetworkConstraint source) {

        LODNetworkConstraint[] src = new LODNetworkConstraint[1];
        src[0] = source;
        
        return new CombinedConstraint(src, NOT);
    }    

    /**
     * Evaluates one operator over an array that may be null or hold null entries, and each
     * operator decides its own result for those cases.
     */
    private static class CombinedConstraint implements LODNetworkConstraint {

        private int operator;
        private LODNetworkConstraint[] constraints;

        CombinedConstraint(LODNetworkConstraint[] constraints, int operator) {
            this.operator = operator;
            this.constraints = constraints;
        }

        public boolean isSatisfied(LODAnalysisInfo info) {
            switch(operator) {
                case AND:
                    // AND: a null array or an empty one is satisfied, null entries are skipped,
                    // and the first failing child ends the scan with false.
                    if (constraints == null)
                        return true;
                    for (int i = 0; i < constraints.length; i++) {
                        if(constraints[i] != null) {
                            if (!constraints[i].isSatisfied(info))
                                return false;
                        }
                    }
                    return true;
                case OR:
                    // OR: a null array counts as satisfied, and so does a null entry, so [null, c]
                    // returns true without calling c; an empty array, or one where every child
                    // fails, gives false.
                    if (constraints == null)
                        return true;
                    for (int i = 0; i < constraints.length; i++) {
                        if (constraints[i] == null || constraints[i].isSatisfied(info))
                            return true;
                    }
                    return false;
                case NOT:
                    // NOT looks only at the first entry; a null array or a null first entry gives
                    // false rather than true.
                    if (constraints == null)
                        return false;
                    if (constraints[0] != null)
                        return !constraints[0].isSatisfied(info);
                    return false;
                default:
                    return true;
            }
        }

        public int getNumberOfUserObjects() {
            if (constraints == null)
                return 0;
            
            // Takes the largest count among non-null children, or 0 when there are none; for
            // children reporting 2, 0 and 3 the result is 3.
            int umax = 0;
            for(int i = 0; i < constraints.length; i++) {
                if(constraints[i] != null) {
                    umax = Math.max(umax, constraints[i].getNumberOfUserObjects());
                        
                }
            }
            return umax;
        }

        
        public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
            if (constraints == null)
                return false;
            for (int i = 0; i < constraints.length; i++) {
                if(constraints[i] != null)
                    if (constraints[i].isCurrentNodePartiallyExpanded(info))
                        return true;
            }
            return false;
        }

        
        public int[] getUserDataCategories() {
            if (constraints == null)
                return null;
            // A HashSet drops repeats, so children with {1, 2} and {2, 5} yield three categories,
            // in the set's iteration order rather than child order; no categories at all yields
            // null, not an empty array.
            HashSet<Integer> set = new HashSet<Integer>();
            for (int i = 0; i < constraints.length; i++) {
                LODNetworkConstraint c = constraints[i];
                if (c != null) {
                    int[] a = c.getUserDataCategories();
                    if (a != null) {
                        for (int j = 0; j < a.length; j++)
                            set.add(a[j]);
                    }
                }
            }
            if (set.size() == 0)
                return null;
            int[] ret = new int[set.size()];
            int i = 0;
            // The loop has no body: the update clause stores each next value and advances i.
            for (Iterator<Integer> it = set.iterator(); it.hasNext(); ret[i++] = it.next());
            return ret;
        }

        
        /**
         * Null entries are skipped, but the array itself is read without a null check, so it must
         * not be null here.
         */
        public void reset() {
            for (int i = 0; i < constraints.length; i++) {
                if(constraints[i] != null)
                    constraints[i].reset();
            }
        }

        public void setNetworkAnalyst(NetworkAnalyst analyst) {
            if (constraints == null)
                return;
            for (int i = 0; i < constraints.length; i++) {
                LODNetworkConstraint c = constraints[i];
                if (c != null)
                    c.setNetworkAnalyst(analyst);
            }
        }
    }

    /**
     * AND over an array that must be non-null and free of null entries, because isSatisfied,
     * getNumberOfUserObjects, isCurrentNodePartiallyExpanded, reset and setNetworkAnalyst call
     * every entry directly. An empty array is satisfied.
     */
    private static class AndCombinedConstraint implements LODNetworkConstraint {
        private LODNetworkConstraint[] constraints;
        /**
         * A value of -1 means not yet computed; getNumberOfUserObjects fills this field on its
         * first call and returns the stored value after that, so later changes in the children's
         * counts are not seen.
         */
        private int numUserObjects = -1;

        AndCombinedConstraint(LODNetworkConstraint[] sources) {
            this.constraints = sources;
        }

        public boolean isSatisfied(LODAnalysisInfo info) {
            for (int i = 0; i < constraints.length; i++) {
                if (!constraints[i].isSatisfied(info))
                    return false;
            }
            return true;
        }

        public int getNumberOfUserObjects() {
            if (numUserObjects >= 0)
                return numUserObjects;
            numUserObjects = 0;
            for (int i = 0; i < constraints.length; i++) {
                int a = constraints[i].getNumberOfUserObjects();
                numUserObjects = (numUserObjects > a ? numUserObjects : a);
            }
            return numUserObjects;
        }

        public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
            for (int i = 0; i < constraints.length; i++) {
                if (constraints[i].isCurrentNodePartiallyExpanded(info))
                    return true;
            }
            return false;
        }

        /**
         * Merges categories the same way as CombinedConstraint and skips null entries; returns
         * null when no child reports a category.
         */
        public int[] getUserDataCategories() {
            HashSet<Integer> set = new HashSet<Integer>();
            for (int i = 0; i < constraints.length; i++) {
                LODNetworkConstraint c = constraints[i];
                if (c != null) {
                    int[] a = c.getUserDataCategories();
                    if (a != null) {
                        for (int j = 0; j < a.length; j++)
                            set.add(a[j]);
                    }
                }
            }
            if (set.size() == 0)
                return null;
            int[] ret = new int[set.size()];
            int i = 0;
            for (Iterator<Integer> it = set.iterator(); it.hasNext(); ret[i++] = it.next());
            return ret;
        }

        public void reset() {
            for (int i = 0; i < constraints.length; i++) {
                constraints[i].reset();
            }
        }

        public void setNetworkAnalyst(NetworkAnalyst analyst) {
            for (int i = 0; i < constraints.length; i++) {
                constraints[i].setNetworkAnalyst(analyst);
            }
        }
    }

    /**
     * OR over a non-null array: the first satisfied child gives true and an empty array gives
     * false. Null entries are skipped only by the count, partial-expansion and category methods.
     */
    private static class OrCombinedConstraint implements LODNetworkConstraint {
        private LODNetworkConstraint[] constraints;

        OrCombinedConstraint(LODNetworkConstraint[] sources) {
            this.constraints = sources;
        }

        public boolean isSatisfied(LODAnalysisInfo info) {
            for (int i = 0; i < constraints.length; i++) {
                if (constraints[i].isSatisfied(info))
                    return true;
            }
            return false;
        }

        /**
         * Returns the largest child count, or 0 for an empty array; unlike in
         * AndCombinedConstraint, it is recomputed on every call.
         */
        public int getNumberOfUserObjects() {
            int umax = 0;
            for(int i = 0; i < constraints.length; i++) {
                if(constraints[i] != null)
                    umax = Math.max(umax, constraints[i].getNumberOfUserObjects());
                    
            }
            return umax;
        }

        public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
            for (int i = 0; i < constraints.length; i++) {
                if(constraints[i] != null)
                if (constraints[i].isCurrentNodePartiallyExpanded(info))
                    return true;
            }
            return false;
        }

        public int[] getUserDataCategories() {
            HashSet<Integer> set = new HashSet<Integer>();
            for (int i = 0; i < constraints.length; i++) {
                LODNetworkConstraint c = constraints[i];
                if (c != null) {
                    int[] a = c.getUserDataCategories();
                    if (a != null) {
                        for (int j = 0; j < a.length; j++)
                            set.add(a[j]);
                    }
                }
            }
            if (set.size() == 0)
                return null;
            int[] ret = new int[set.size()];
            int i = 0;
            for (Iterator<Integer> it = set.iterator(); it.hasNext(); ret[i++] = it.next());
            return ret;
        }

        public void reset() {
            for (int i = 0; i < constraints.length; i++) {
                constraints[i].reset();
            }
        }

        public void setNetworkAnalyst(NetworkAnalyst analyst) {
            for (int i = 0; i < constraints.length; i++) {
                constraints[i].setNetworkAnalyst(analyst);
            }
        }
    }
}
