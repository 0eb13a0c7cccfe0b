package dorriria.core.conf;

public enum Token {
	/**
	 * Lexed only from the exact text "[any]".
	 */
	ANY, // [any]
	NAME, // an identifier: imx
	EQ, // '='
	LP, // '('
	RP, // ')'
	COMMA, // ','
	BANG, // '!'
	OR, // '|'
	MAP, // '->'
	SEMI, // ';'
	/**
	 * End of input.
	 */
	END,
}
