/*
 * Parses configuration text into ConfExpr trees, ConfMap literals and ConfMapping lists by
 * recursive descent over the inherited Lexer's tokens, looking ahead with peek. Expressions use
 * precedence climbing: startExpr reads one operand, and continueExpr keeps folding in ',' (And)
 * and '|' (Or) operators while their precedence is at least the current limit. The static entry
 * points wrap the text in a StringReader and turn its IOException into an Error.
 */
package dorriria.core.conf;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class Parser extends Lexer {

	final Stack<Object> stack = new Stack<>();
	final String source;

	ConfExprException pe(String msg) {
		return new ConfExprException("[parsing error]" + msg + " at " + sourceName + ":"
				+ parserLine);
	}

	public Parser(String source) {
		super(new StringReader(source));
		this.source = source;
	}

	public static ConfMapping parseConfMapping(String source) throws ConfExprException {

		try {
			// The identity mapping "->*" is recognised as a whole string before any lexing.
			if ("->*".equals(source.trim())) {
				return ConfMapping.IDENTITY;
			}
			Parser p = new Parser(source);
			return p.expectMapping();
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	public static ConfExpr parseConfExpr(String source) throws ConfExprException {

		try {
			// A missing expression means always true.
			if (source == null) {
				return ConfExpr.TRUE;
			}
			Parser p = new Parser(source);
			return p.expectExpr(Token.END);
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	public static ConfMap parseConfMap(String source) throws ConfExprException {

		try {
			if (source == null) {
				return ConfMap.EMPTY;
			}
			Parser p = new Parser(source);
			return p.expectMap(Token.END);
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	/**
	 * <code>
	 * mapping
	 * 	: mappingItem (';' mappingItem)*
	 * 	;
	 * </code>
	 */
	private ConfMapping expectMapping() throws IOException, ConfExprException {

		List<ConfMapping.Item> items = new LinkedList<>();
		items.add(expectMappingItem());
		// Items are separated by ';', and the mapping ends at the first token after an item that
		// is not ';'.
		while (peek() == Token.SEMI) {
			nextToken();
			items.add(expectMappingItem());
		}
		return new ConfMapping(items);
	}

	/**
	 * <code>
	 * mappingItem
	 * 	: expr ('->' map)?
	 * 	;
	 * </code>
	 */
	private ConfMapping.Item expectMappingItem() throws IOException, ConfExprException {

		Token t = peek();
		// An item may omit its expression only when "->" follows, as in "->x", which then applies
		// to every input.
		if (isExprEnd(t) && t != Token.MAP) {
			throw new ConfExprException("Empty expression not allowed");
		}
		ConfExpr expr = expectExpr();
		ConfMap to;
		if (peek() == Token.MAP) {
			nextToken();
			to = expectMap();
		} else {
			// Without "->", a matching item adds nothing to the output.
			to = ConfMap.EMPTY;
		}
		return new ConfMapping.Item(expr, to);
	}

	/**
	 * expr
	 * 	: operand (associatedRightHandSide expr)?
	 * 	;
	 */
	private ConfExpr expectExpr(Token end) throws IOException, ConfExprException {

		ConfExpr expr = expectExpr();
		expect(end, nextToken());
		return expr;
	}

	private boolean isExprEnd(Token t) {
		switch (t) {
		case RP:
		case MAP:
		case END:
			return true;
		default:
			return false;
		}
	}

	private ConfExpr expectExpr() throws IOException, ConfExprException {
		// An empty expression is always true
		if (isExprEnd(peek())) {
			return ConfExpr.TRUE;
		}
		return expectExpr(precedence(Token.LP));
	}

	private ConfExpr expectExpr(final int precedenceLimit) throws IOException,
			ConfExprException {

		ConfExpr current = startExpr(precedenceLimit);
		while (true) {
			ConfExpr next = continueExpr(precedenceLimit, current);
			// continueExpr returns the same object when no operator follows, which ends the loop.
			if (current == next) {
				return current;
			}
			current = next;
		}
	}

	private ConfExpr startExpr(final int precedenceLimit) throws IOException,
			ConfExprException {

		ConfExpr left;
		Token t = nextToken();
		switch (t) {
		case ANY:
			return ConfExpr.TRUE;
		case NAME:
			left = new ConfExpr.Conf(string);
			break;
		case LP:
			// A parenthesised group is parsed from precedence 0 up to the closing ')'.
			return expectExpr(Token.RP);
		case BANG:
			// '!' binds tighter than ',' and '|', so "!a,b" parses as And(Not(a), b).
			return new ConfExpr.Not(expectExpr(precedence(Token.BANG)));
		default:
			throw pe("Unexpected token: " + t);
		}
		return continueExpr(precedenceLimit, left);
	}

	private ConfExpr continueExpr(int precedenceLimit, ConfExpr left)
			throws IOException, ConfExprException {

		Token t = peek();
		int nextPrecedence = precedence(t);
		// Example: in "a|b,c" the ',' (precedence 1) is below the limit 2 set by '|', so b is
		// returned and the result is And(Or(a,b), c). Equal precedence continues instead, so
		// "a,b,c" nests to the right as And(a, And(b,c)).
		if (precedenceLimit > nextPrecedence || !isContinueExpr(t)) {
			return left;
		}
		nextToken();
		ConfExpr right = expectExpr(nextPrecedence);
		if (t == Token.OR) {
			left = new ConfExpr.Or(left, right);
		} else {
			left = new ConfExpr.And(left, right);
		}
		return left;
	}

	/**
	 * <code>
	 * map
	 * 	: conf? (',' conf)*
	 * 	;
	 * </code>
	 */
	private ConfMap expectMap(Token end) throws IOException, ConfExprException {
		ConfMap map = expectMap();
		expectNext(Token.END);
		return map;
	}

	private void addConf(ConfMap.Builder builder) throws IOException, ConfExprException {
		expectNext(Token.NAME);
		String key = string;
		String value = null;

		// Example: "os=linux" gives key os with value linux, while "os" alone has a null value.
		if (peek() == Token.EQ) {
			nextToken();
			expectNext(Token.NAME);
			value = string;
		}

		builder.add(key, value);
	}

	private ConfMap expectMap() throws IOException, ConfExprException {

		ConfMap.Builder builder = new ConfMap.Builder();
		Token t = peek();
		// A map may be empty, as after "a->" in a mapping.
		if (t == Token.NAME) {
			addConf(builder);
		}
		while (peek() == Token.COMMA) {
			nextToken();
			addConf(builder);
		}

		return builder.build();
	}

	private void expectNext(Token expected) throws ConfExprException, IOException {
		expect(expected, nextToken());
	}

	private void expect(Token expected, Token actual) throws ConfExprException {
		if (expected != actual) {
			throw pe("Expected " + expected + ", got " + actual);
		}
	}

	static boolean isContinueExpr(Token t) {
		return t == Token.OR || t == Token.COMMA;
	}

	/**
	 * A higher number binds tighter: '!' 3, '|' 2, ',' 1. LP's 0 is the starting limit, and the -1
	 * for other tokens never meets a limit of 0 or more.
	 */
	static int precedence(Token t) {
		switch (t) {
		case COMMA:
			return 1;
		case OR:
			return 2;
		case LP:
			return 0;
		case BANG:
			return 3;
		default:
			return -1;
		}
	}
}
