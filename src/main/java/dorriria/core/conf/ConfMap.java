/*
 * Holds a sorted map from configuration keys to optional values, used both as a set of keys and as
 * an expression that an input satisfies when it contains every key. Instances come from a Set,
 * from a Builder, or from JSON, and the JSON form keeps only keys. toString, asDirectoryName and
 * asFileTrailingPart render each entry as "key" or "key=value" in key order.
 */
package dorriria.core.conf;

import dorriria.api.common.IConfiguration;
import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * A Set of inputs. Conceptually an ordered set of String, each of which may
 * carry a value.
 */
public class ConfMap implements IConfiguration, ConfExpr, Iterable<String> {

    public final static ConfMap EMPTY = new ConfMap(CollectionUtil.EMPTY_SET);
    public final static ConfMap STAR = new ConfMap(CollectionUtil.singletonSet("*"));

    /**
     * Keys are kept sorted by the TreeMap; a null value means the key carries no value.
     */
    private final SortedMap<String, String> vals;

    private static SortedMap<String, String> set2map(Set<String> set) {
        // Every element becomes a key with a null value.
        TreeMap<String, String> vals = new TreeMap<>();
        for (String x : set) {
            vals.put(x, null);
        }
        return vals;
    }

    public ConfMap(Set<String> vals) {
        this(set2map(vals));
    }

    /**
     * Doesn't copy.
     */
    public ConfMap(SortedMap<String, String> vals) {
        // Builder.build passes its own map here, so adding to that Builder afterwards also changes
        // the ConfMap it built.
        this.vals = vals;
    }

    public boolean isEmpty() {
        return vals.size() == 0;
    }

    public boolean includes(String val) {
        // Compares keys only, so includes("os") is true for a map holding os=linux.
        return asCollection().contains(val);
    }

    public boolean includesAll(ConfMap cs) {
        return asCollection().containsAll(cs.asCollection());
    }

    @Override
    public boolean evaluate(ConfMap input) {
        // Subset test on keys: {a} is true for input {a,b}, while {a,c} is false.
        return input.includesAll(this);
    }

    @Override
    public Iterator<String> iterator() {
        return asCollection().iterator();
    }

    public static class Builder {
        private SortedMap<String, String> vals;

        public Builder() {
            vals = new TreeMap<>();
        }

        public Builder add(String val) {
            return add(val, null);
        }

        public Builder add(String val, String value) {
            // Adding an existing key replaces its value.
            vals.put(val, value);
            return this;
        }

        public Builder addAll(ConfMap confs) {
            // Copies keys together with their values, while addAll(Iterable) below adds keys only.
            vals.putAll(confs.vals);
            return this;
        }

        public Builder addAll(Iterable<String> ss) {
            for (String s : ss) {
                add(s);
            }
            return this;
        }

        public Builder removeAll(ConfMap confSet) {
            return removeAll(confSet.asCollection());
        }

        public Builder removeAll(Collection<String> set) {
            for (String s : set) {
                vals.remove(s);
            }
            return this;
        }

        public ConfMap build() {
            return new ConfMap(vals);
        }
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        for (String conf : asKeyValueCollection()) {
            String val = vals.get(conf);
            if (val != null) {
                parts.add(conf + "=" + val);
            }
            parts.add(conf);
        }
        return StringUtil.join(",", parts);
    }

    public Collection<String> asCollection() {
        return vals.keySet();
    }

    private Collection<String> asKeyValueCollection() {
        List<String> list = new ArrayList<>(vals.size());
        // Example: {os=linux, x} gives ["os=linux", "x"].
        for (String k : vals.keySet()) {
            String v = vals.get(k);
            if (v == null) {
                list.add(k);
            } else {
                list.add(k + "=" + v);
            }
        }
        return list;
    }

    @Override
    public int hashCode() {
        return vals.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        ConfMap other = (ConfMap) obj;
        // Equality needs matching keys and values; hashCode above uses the same map, so the two
        // agree.
        return vals.equals(other.vals);
    }

    public String asJson() {
        // Values are dropped: {os=linux} is written as ["os"].
        return JSONValue.toJSONString(new ArrayList<>(asCollection()));
    }

    public static ConfMap fromJson(String str) throws IOException {
        try {
            @SuppressWarnings("unchecked")
            List<String> list = (List<String>) JSONValue.parseWithException(str);
            SortedSet<String> set = new TreeSet<>();
            // A null parse result yields an empty map.
            if (list != null) {
                for (String x : list) {
                    set.add(x);
                }
            }
            return new ConfMap(set);
        } catch (ParseException e) {
            throw new IOException("Could not parse JSON: " + e.getMessage());
        }
    }

    public Map<String, String> asMap() {
        // Returns the backing map itself, so changes made through it reach this ConfMap.
        return vals;
    }

    public String asDirectoryName() {
        if (vals.size() == 0) {
            return "_default";
        }
        // Example: {os=linux, x} gives "os=linux-x"; an empty map gives "_default" instead.
        return StringUtil.join("-", asKeyValueCollection().toArray());
    }

    public String asFileTrailingPart() {
        Collection<String> list = asKeyValueCollection();
        if (list.size() == 0) {
            return "";
        }
        // The leading '-' lets the result be appended to a file name: {x} gives "-x", and an empty
        // map gives "".
        return "-" + StringUtil.join("-", list.toArray());
    }
}
