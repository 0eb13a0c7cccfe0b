/*
 * Keeps actions in insertion order. It can remove later repeats by Action equality, so each
 * distinct action keeps its first position.
 */
package dorriria.core;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class ActionQueue
implements Iterable<Action> {
    
    private final LinkedList<Action> queue = new LinkedList<Action>();
    
    public void add(Action action) {
        queue.add(action);
    }
    
    public int size() {
        return queue.size();
    }
    
    public Iterator<Action> iterator() {
        return queue.iterator();
    }
    
    /**
     * For example, a queue A, B, A', where A' equals A, becomes A, B: the first occurrence is
     * kept.
     */
    public void removeDuplicates() {
        Set<Action> seen = new HashSet<Action>();
        Iterator<Action> I = queue.iterator();
        while (I.hasNext()) {
            Action m = I.next();
            if (seen.contains(m)) {
                I.remove();
            }
            else {
                seen.add(m);
            }
        }
    }
}
