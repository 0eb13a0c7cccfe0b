/*
 * Defines boolean expressions over a ConfMap: a constant true, key presence, conjunction,
 * disjunction and negation, combined as trees. The parser builds these trees and ConfMapping
 * evaluates them against an input map; toString prints them with the same ',', '|' and '!' symbols
 * the parser reads.
 */
package dorriria.core.conf;

/**
 * An expression to be evaluated given a list of inputs. Its result depends
 * only on the list of inputs.
 */
public interface ConfExpr {

    /**
     * Matches any input, an empty map included, and prints as nothing.
     */
    public static ConfExpr TRUE = new ConfExpr() {
        @Override
        public boolean evaluate(ConfMap configurationSet) {
            return true;
        }

        @Override
        public String toString() {
            return "";
        }
    };

    public boolean evaluate(ConfMap configurationSet);

    public static class Conf implements ConfExpr {
        final String conf;

        Conf(String conf) {
            this.conf = conf;
        }

        @Override
        public boolean evaluate(ConfMap input) {
            // Only the key is tested; a value attached to it is ignored.
            return input.includes(conf);
        }

        @Override
        public String toString() {
            return conf;
        }
    }

    public static class And implements ConfExpr {
        private final ConfExpr left;
        private final ConfExpr right;

        And(ConfExpr left, ConfExpr right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean evaluate(ConfMap input) {
            // Short-circuits, so right is not evaluated once left is false; a ',' in the source
            // text produces this node.
            return left.evaluate(input) && right.evaluate(input);
        }

        @Override
        public String toString() {
            return "(" + left + "," + right + ")";
        }
    }

    public static class Or implements ConfExpr {
        private final ConfExpr left;
        private final ConfExpr right;

        Or(ConfExpr left, ConfExpr right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean evaluate(ConfMap input) {
            // Short-circuits, so right is not evaluated once left is true.
            return left.evaluate(input) || right.evaluate(input);
        }

        @Override
        public String toString() {
            return "(" + left + "|" + right + ")";
        }
    }

    public static class Not implements ConfExpr {
        private final ConfExpr expr;

        Not(ConfExpr expr) {
            this.expr = expr;
        }

        @Override
        public boolean evaluate(ConfMap input) {
            return !expr.evaluate(input);
        }

        @Override
        public String toString() {
            return "!" + expr;
        }
    }

}
