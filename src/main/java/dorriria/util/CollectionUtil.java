/*
 * Static helpers that build sets, lists and maps from varargs, filter collections in place, and
 * chain several iterables into one sequence, plus shared empty and singleton collections.
 */
package dorriria.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class CollectionUtil {

	public static final Object[] EMPTYARRAY = new Object[0];
	
	public static <V> Iterator<V> singletonIterator(final V obj) {
		return singletonSet(obj).iterator();
	}

	public static <V> List<V> singletonList(V obj) {
		return Collections.singletonList(obj);
	}

	public static <K, V> Map<K, V> singletonMap(K k, V v) {
		return Collections.singletonMap(k, v);
	}

	public static <V> Set<V> singletonSet(final V obj) {
		return Collections.singleton(obj);
	}

	public static <V> Iterator<V> arrayIterator(V[] types) {
		return Arrays.asList(types).iterator();
	}

	/**
	 * Duplicates collapse, and iteration order is unspecified.
	 */
	public static <V> Set<V> newSet(V ... vs) {
		Set<V> r = new HashSet<V>(vs.length);
		for (V v : vs) {
			r.add(v);
		}
		return r;
	}
	
	/**
	 * Keeps first-insertion order while dropping later duplicates.
	 */
	public static <V> Set<V> newOrderedSet(V ... vs) {
		Set<V> r = new LinkedHashSet<V>(vs.length);
		for (V v : vs) {
			r.add(v);
		}
		return r;
	}

	/**
	 * Uses natural ordering, so elements must be mutually comparable.
	 */
	public static <O> SortedSet<O> newSortedSet(O... os) {
		SortedSet<O> r = new TreeSet<O>();
		for (O o : os) {
			r.add(o);
		}
		return r;
	}

	public static final List EMPTY_LIST = Collections.EMPTY_LIST;
	public static final Set EMPTY_SET = Collections.EMPTY_SET   ;
	public static final Map EMPTY_MAP = Collections.EMPTY_MAP;
	public static final Iterator EMPTY_ITERATOR =Collections.EMPTY_SET.iterator();

	/**
	 * Zero arguments give the shared empty list and one gives a singleton; two or more give
	 * newList's result.
	 */
	public static <V> List<V> newImmutableList(V ... vs) {
		if (vs.length==0)
			return EMPTY_LIST;
		if (vs.length==1)
			return singletonList(vs[0]);
		return newList(vs);
	}

	public static <V> List<V> newList(V ... vs) {
		List<V> r = new ArrayList<V>(vs.length);
		for (V v : vs) {
			r.add(v);
		}
		return r;
	}

	/**
	 * Removes each element the filter rejects through the iterator, so the collection must support
	 * Iterator.remove.
	 */
	public static <O> void filter(Collection<O> c, Filter<O> f) {
		for (Iterator<O> I = c.iterator(); I.hasNext();) {
			O o = I.next();
			if (!f.accept(o))
				I.remove();
		}
	}

	public interface Filter<O> {

		boolean accept(O o);

	}

	public static Filter ACCEPT_ALL = new Filter() {
		public boolean accept(Object o) {
			return true;
		}
	};

	/**
	 * Arguments alternate key, value: newMap("a", 1, "b", 2) gives {a=1, b=2}. An odd count
	 * throws, and a repeated key keeps its last value.
	 */
	public static Map newMap(Object ... os) {
		if ((os.length)%2!=0)
			throw new RuntimeException("!");
		Map r = new HashMap(os.length);
		for (int i = 0; i < os.length;i+=2) {
			r.put(os[i], os[i+1]);
		}
		return r;
	}

	/**
	 * Yields the elements of each iterable in order; concat([1], [], [2]) yields 1 then 2.
	 */
	public static <X> Iterable<X> concat(final Iterable<? extends X> ... iterables) {
		return new Iterable() {
			public Iterator iterator() {
				// iterables to iterators
				final Iterator[] iterators = new Iterator[iterables.length];
				for (int i = 0; i < iterables.length;i++)
					iterators[i]=(iterables[i].iterator());
				return new Iterator() {
					int current=0;
					// Scans from the current iterator onward, so earlier, already exhausted
					// iterators are skipped.
					public boolean hasNext() {
						for (int i = current; i < iterators.length;i++)
							if (iterators[i].hasNext())
								return true;
						return false;
					}
					public Object next() {
						Iterator I=iterators[current];
						// Advances past exhausted iterators; if all are exhausted, next is called
						// on the last one and fails as that iterator does.
						while (!I.hasNext() && current+1<iterators.length) {
							I=iterators[++current];
						}
						return I.next();
					}
					public void remove() {
						// Removal through the chained view is not supported.
						throw new Error("!");
					}
				};
			}
		};
	}

}
