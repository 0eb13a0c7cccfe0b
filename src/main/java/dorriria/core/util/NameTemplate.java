/*
 * Builds strings from a template of literal text and {name} or {prefix|name} variables, filled in
 * from a Model. parse turns template text into a token list with a character-by-character Parser.
 * apply concatenates each token's output in order, and the editing methods add or remove tokens in
 * place. A variable whose value StringUtil.isEmptyString accepts is dropped together with its
 * prefix: "lib{-|ver}.jar" gives "lib-1.jar" when ver is "1" and "lib.jar" when it is empty.
 */
package dorriria.core.util;

import dorriria.base.DorriRiaException;
import dorriria.util.StringUtil;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class NameTemplate {
    public interface Model { String getValue(String tag); }
    private final List<Token> tokens;
    /**
     * Keeps the given list itself, so the edit methods below change that same list.
     */
    public NameTemplate(List<Token> tokens) {
        this.tokens = tokens;
    }
    public boolean hasVar(String name) {
        for (Token t : tokens) {
            if (t instanceof Token.Var) {
                Token.Var v = (Token.Var) t;
                if (name.equals(v.name))
                    return true;
            }
        }
        return false;
    }
    public void removeVar(String name) {
        // Removal goes through the iterator so the list can shrink while it is being walked; every
        // variable with the name is removed, not just the first.
        Iterator<Token> I = tokens.iterator();
        while (I.hasNext()) {
            Token t = I.next();
            if (t instanceof Token.Var) {
                Token.Var v = (Token.Var) t;
                if (v.name.equals(name))
                    I.remove();
            }
        }
    }
    public void append(NameTemplate s) {
        // Token objects end up shared between both templates, and no method changes them.
        tokens.addAll(s.tokens);
    }
    public void appendVar(String prefix, String name) {
        tokens.add(new Token.Var(prefix, name));
    }
    public void appendText(String name) {
        tokens.add(new Token.Text(name));
    }
    public String apply(Model model) {
        StringBuilder sb = new StringBuilder();
        for (Token t : tokens)
            t.process(sb, model);
        return sb.toString();
    }
    /**
     * Reproduces the template syntax, with each variable written back in braces and text written
     * as is.
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Token t : tokens)
            sb.append(t.toString());
        return sb.toString();
    }

    abstract static class Token {
        public abstract void process(StringBuilder sb, Model model);

        static class Var extends Token {
            final String prefix;
            final String name;
            Var(String prefix, String name) {
                this.prefix = prefix;
                this.name = name;
            }
            @Override public void process(StringBuilder sb, Model model) {
                String value = model.getValue(name);
                if (! StringUtil.isEmptyString(value)) {
                    if (prefix != null) sb.append(prefix);
                    sb.append(value);
                }
            }
            @Override public String toString() {
                if (prefix == null)
                    return "{" + name + "}";
                else
                    return "{" + prefix + "|" + name + "}";
            }
        }
        static class Text extends Token {
            final String value;
            Text(String value) {
                this.value = value;
            }
            @Override public void process(StringBuilder sb, Model model) {
                sb.append(value);
            }
            @Override public String toString() {
                return value + "";
            }
        }
    }

    public static class ParseException extends Exception {
        ParseException(String msg) { super(msg); }
    }
    private static class Parser {
        private final List<Token> tokens = new LinkedList<Token>();
        private final PushbackReader reader;
        private StringBuilder acc = new StringBuilder();

        Parser(Reader r) {
            // A one-character pushback lets the parser look ahead to decide which kind of token
            // starts next.
            this.reader = new PushbackReader(r);
        }

        private int read() throws IOException { return reader.read(); }
        /**
         * Returns the next character without consuming it, so the chosen token parser reads it
         * again.
         */
        private int peek() throws IOException {
            int c = read();
            reader.unread(c);
            return c;
        }
        /**
         * End of input (-1) is never pushed back.
         */
        private void unread(int i) throws IOException { if (i != -1) reader.unread(i); }

        private ParseException e(String msg) {
            return new ParseException(msg);
        }
        List<Token> parse() throws IOException, ParseException {
            int c;
            // Each pass yields one token, and text stops just before a '{', so text and variables
            // alternate as they appear.
            while ((c = peek()) != -1) {
                tokens.add(parseTextOrVar((char)c));
            }
            return tokens;
        }
        private Token parseTextOrVar(char c) throws IOException, ParseException {
            if (c == '{') return parseVar();
            else return parseText();
        }
        private Token parseText() throws IOException {
            acc.setLength(0);
            int c;
            while ((c = read()) != -1) {
                if (c == '{') { break; }
                acc.append((char)c);
            }
            // Hands the '{' back so parseVar starts on it.
            unread(c);
            return new Token.Text(acc.toString());
        }
        /**
         * "{ver}" gives a variable with no prefix. "{-|ver}" gives prefix "-" and name "ver". Only
         * the first '|' splits; a later one becomes part of the name.
         */
        private Token parseVar() throws IOException, ParseException {
            acc.setLength(0);
            int c = read();
            assert '{' == c;
            while ((c = read()) != -1) {
                if (c == '}') {
                    return new Token.Var(null, acc.toString());
                } else if (c == '|') {
                    return parseVarAfterPrefix(acc.toString());
                }
                acc.append((char)c);
            }
            // Input ended before the closing brace.
            throw e("Unterminated variable: {" + acc.toString());
        }
        private Token parseVarAfterPrefix(String prefix) throws IOException, ParseException {
            acc.setLength(0);
            int c;
            while ((c = read()) != -1) {
                if (c == '}')
                    return new Token.Var(prefix, acc.toString());
                acc.append((char)c);
            }
            throw e("Unterminated variable: {" + prefix + "|" + acc.toString());
        }
    }
    /**
     * The tokens come from the parser's own list. A ParseException becomes a configuration problem
     * quoting the whole template; an IOException becomes an Error.
     */
    public static NameTemplate parse(String template) throws DorriRiaException {
        try {
            Parser p = new Parser(new StringReader(template));
            p.parse();
            return new NameTemplate(p.tokens);
        } catch (IOException e) {
            throw new Error(e);
        } catch (ParseException e) {
            throw DorriRiaException.newConfProblem("Invalid expression '" + template + "': " + e.getMessage());
        }
    }
}
