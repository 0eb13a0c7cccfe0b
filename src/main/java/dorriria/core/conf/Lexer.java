package dorriria.core.conf;

import dorriria.core.util.SmartReader;

import java.io.IOException;
import java.io.Reader;

public class Lexer {

	/**
	 * The type of the current token.
	 */
	protected Token op;

	/**
	 * A token value if the token is a word or a string value; otherwise
	 * <code>null</code>.
	 */
	protected String string;

	protected String sourceName;
	protected int parserLine;

	/**
	 * The underlying stream.
	 */
	protected SmartReader in;

	public Lexer(Reader reader) {
		string = null;

		in = new SmartReader(reader);
	}

	protected ConfExprException le(String msg)
	{
		return new ConfExprException("[lexing error] " + msg + " at " + sourceName + ":"
				+ in.line() + ":" + in.col());
	}

	protected Token throwle(String msg) throws ConfExprException
	{
		throw le(msg);
	}

	/**
	 * Reads an identifier into the string field. Pushes back the terminating
	 * character.
	 */
	protected Token getIdentifier(int c) throws IOException {
		in.startString();
		while(Character.isJavaIdentifierPart((char)(c = in.read()))){}
		in.unread();
		string = in.getString();
		return Token.NAME;
	}

	protected Token getSpecialVar() throws IOException, ConfExprException
	{
		in.read();
		in.startString();
		while(Character.isJavaIdentifierPart((char)in.read())){}
		in.unread();
		String varName = in.getString();
		if (in.read() != ']')
			throw le("Expected closing ']'");
		if ("any".equals(varName)) {
			return Token.ANY;
		}
		throw le("Invalid special '[" + varName + "]'");
	}

	/**
	 * Actual parsing method. Returns the type of the next token.  Updates
	 * <code>op</code> and possibly <code>string</code>; or throws an
	 * exception.
	 */
	protected Token _getToken() throws IOException, ConfExprException {

		int c;
		do{
			c = in.read();
		}while(c == ' ' || c == '\t' || c == '\f' || c == '\u000B' || c == '\n' || c == '\r');

		// End of stream
		if (c==-1)
			return Token.END;

		if (c=='\\'
				|| Character.isJavaIdentifierStart((char)c))
			return getIdentifier(c);

		switch (c)
			{
			case '(':
				return Token.LP;
			case ')':
				return Token.RP;
			case ';':
				return Token.SEMI;
			case ',':
				return Token.COMMA;
			case '[':
				return getSpecialVar();
			case '!':
				return Token.BANG;
			case '=':
				return Token.EQ;
			case '|':
				return Token.OR;
			case '-':
				if (in.match('>'))
					return Token.MAP;
				return throwle("-"+in.peek()+" is not a valid token");
			}

		throw le("illegal character: '" + (char)c + "'");
	}

	// Stack of pushed-back tokens with their values and lines.
	private int pushBackDepth = 0;
	private Token[] pushBackTokens  = new Token[3];
	private Object[] pushBackObjects = new Object[3];
	private int[]  pushBackLines            = new int[3];

	public final void pushBackToken(Token op, Object value) {
		if (pushBackDepth >= pushBackTokens.length -1) {
			Token[] temp = new Token [pushBackTokens.length*2];
			System.arraycopy(pushBackTokens, 0, temp, 0, pushBackTokens.length);
			pushBackTokens = temp;
			final Object[] temp2 = new Object[pushBackObjects.length * 2];
			System.arraycopy(pushBackObjects, 0, temp2, 0, pushBackObjects.length);
			pushBackObjects = temp2;
			final int[] temp3 = new int[pushBackLines.length * 2];
			System.arraycopy(pushBackLines, 0, temp3, 0, pushBackLines.length);
			pushBackLines = temp3;
		}
		pushBackTokens[pushBackDepth] = op;
		pushBackObjects[pushBackDepth] = value;
		pushBackLines[pushBackDepth] = parserLine;
		pushBackDepth++;
	}
	
	/**
	 * Pushes back the current token, so that the next call to nextToken()
	 * will return the same thing.
	 */
	public final void pushBack() {
		pushBackToken(op,string);
	}

	/**
	 * return next token without consume it
	 */
	public final Token peek() throws IOException, ConfExprException {
		Token ret = nextToken();
		pushBack();
		return ret;
	}
	
	/**
	 * Parses the next token.
	 */
	public final Token nextToken() throws IOException, ConfExprException {
		string = null;
		
		if (pushBackDepth == 0) {
			op = _getToken();
			parserLine = in.line();
			return op;
		}
		pushBackDepth--;
		op = pushBackTokens[pushBackDepth];
		if (pushBackObjects[pushBackDepth] != null) {
			string = pushBackObjects[pushBackDepth] instanceof String ? (String)pushBackObjects[pushBackDepth] : null;
		}
		parserLine = pushBackLines[pushBackDepth];
		return op;
	}

}
