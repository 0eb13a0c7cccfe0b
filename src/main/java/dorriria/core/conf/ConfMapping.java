/*
 * Maps an input ConfMap to an output ConfMap through a list of items, each pairing a condition
 * with a target map. evaluate runs every item in order against the same input and merges the
 * targets of the matching ones into one Builder.
 */
package dorriria.core.conf;

import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ConfMapping {
    /**
     * For immutable ConfMapping with no item
     */
    public static final ConfMapping EMPTY = new ConfMapping(//
            CollectionUtil.EMPTY_SET);

    /**
     * For immutable ConfMapping with only 1 identity item
     */
    public static final ConfMapping IDENTITY = new ConfMapping(//
            CollectionUtil.singletonList(//
                    new Item(ConfExpr.TRUE, ConfMap.STAR)));

    public final Collection<Item> items;

    ConfMapping(Collection<Item> items) {
        this.items = items;
    }

    public ConfMap evaluate(ConfMap input) {
        ConfMap.Builder builder = new ConfMap.Builder();
        evaluate(input, builder);
        return builder.build();
    }

    public void evaluate(ConfMap input, ConfMap.Builder builder) {
        // Targets merge in item order, so for a shared key the later item's value wins. Example:
        // "a->x;b->y" on {a,b} gives {x,y}.
        for (Item item : items) {
            item.select(input, builder);
        }
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>(items.size());
        for (Item item : items) {
            parts.add(item.toString());
        }
        // Sorted so that the text does not depend on item order.
        Collections.sort(parts);
        return StringUtil.join(";", parts);
    }

    public static class Item {

        public final ConfExpr expr;
        public final ConfMap to;

        public Item(ConfExpr expr, ConfMap to) {
            this.expr = expr;
            this.to = to;
        }

        public void select(ConfMap input, ConfMap.Builder builder) {
            if (expr.evaluate(input)) {
                // The check is by reference: only ConfMap.STAR itself passes the whole input
                // through, as IDENTITY does, while any other map, even one holding "*", is added
                // as is.
                if (to == ConfMap.STAR) {
                    builder.addAll(input);
                } else {
                    builder.addAll(to);
                }
            }
        }

        @Override
        public String toString() {
            return expr.toString() + "->" + to.toString();
        }

    }
}
