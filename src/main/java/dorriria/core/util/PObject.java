/*
 * Stores values in slots keyed by SlotKey identity, each slot being a map. A value missing locally
 * is looked for in a chain of prototype objects. Lookups search this object's slot first, then
 * each prototype in the order added, and each prototype runs its own full search. A value found in
 * a prototype is copied into this object when cache() returns true, so repeat lookups stay local.
 * reverseGet does the same search from value to key.
 */
package dorriria.core.util;

import dorriria.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PObject {
    /**
     * The type parameters only tie keys and values to the slot; slots are matched by reference, so
     * two SlotKeys with the same label are different slots.
     */
    public static class SlotKey<K, V> {
        final String label;
        public SlotKey(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }
    private class Slot {
        private final Object key;
        private final Map values = new HashMap();
        Slot(Object key) { this.key = key; }
        @Override public String toString() { return key + "\n" + values; }
    }
    
    /**
     * Both arrays grow by copying one step at a time, and lookups scan them in order.
     */
    private PObject[] prototypes = new PObject[0];
    private Slot[] slots = new Slot[0];

    /**
     * Subclasses can return false to stop prototype results from being copied into this object.
     */
    protected boolean cache() { return true; }

    public void addPrototypes(PObject ... ps) {
        PObject[] old = prototypes;
        prototypes = new PObject[prototypes.length + ps.length];
        System.arraycopy(old, 0, prototypes, 0, old.length);
        System.arraycopy(ps, 0, prototypes, old.length, ps.length);
    }
    private Slot getSlot(SlotKey key) {
        for (Slot s : slots)
            if (key == s.key)
                return s;
        return null;
    }
    private Slot useSlot(SlotKey key) {
        Slot s = getSlot(key);
        if (s == null) {
            s = new Slot(key);
            Slot[] old = slots;
            slots = new Slot[slots.length + 1];
            System.arraycopy(old, 0, slots, 0, old.length);
            slots[old.length] = s;
        }
        return s;
    }
    public <K, V> void put(SlotKey<K, V> slotKey, K key, V value) {
        useSlot(slotKey).values.put(key, value);
    }
    public <K, V> V get(SlotKey<K, V> slotKey, K key) {
        // A null result counts as absent, so a stored null cannot hide a prototype's value.
        V r = getOur(slotKey, key);
        if (r != null) return r;
        return getPrevious(slotKey, key);
    }
    public <K, V> V getOur(SlotKey<K, V> slotKey, K key) {
        Slot slot = getSlot(slotKey);
        if (slot == null) return null;
        return (V) slot.values.get(key);
    }
    public <K, V> V getPrevious(SlotKey<K, V> slotKey, K key) {
        for (PObject p : prototypes) {
            V r = p.get(slotKey, key);
            if (r != null) {
                if (cache()) {
                    put(slotKey, key, r);
                }
                return r;
            }
        }
        return null;
    }
    public <K, V> K reverseGet(SlotKey<K, V> slotKey, V lookup) {
        K r = reverseGetOur(slotKey, lookup);
        if (r != null) return r;
        return reverseGetPrevious(slotKey, lookup);
    }
    public <K, V> K reverseGetOur(SlotKey<K, V> slotKey, V lookup) {
        // When several keys hold equal values, which one is returned depends on HashMap iteration
        // order.
        Slot slot = getSlot(slotKey);
        if (slot != null)
            for (K k : (Set<K>) slot.values.keySet()) {
                V v = (V) slot.values.get(k);
                if (v.equals(lookup))
                    return k;
            }
        return null;
    }
    public <K, V> K reverseGetPrevious(SlotKey<K, V> slotKey, V lookup) {
        for (PObject p : prototypes) {
            K r = p.reverseGet(slotKey, lookup);
            if (r != null) {
                if (cache()) {
                    put(slotKey, r, lookup);
                }
                return r;
            }
        }
        return null;
    }
    /**
     * Each prototype level is indented two more spaces than the object that holds it.
     */
    private void format(String prepend, StringBuilder sb) {
        sb.append(prepend + StringUtil.join("\n" + prepend, slots) + "\n");
        String nested = "  " + prepend;
        for (PObject p : prototypes)
            p.format(nested, sb);
    }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        format("", sb);
        return sb.toString();
    }
}
