/*
 * Token result handed to token listeners. Besides the error fields of Response, it holds the
 * access token, a scope, and a token type that setAccessToken derives from the token's
 * dot-separated shape; getTokenUID uses that type to pull out a user id.
 */
package ch.sbb.spc;

public class TokenResponse extends Response {

	public enum TOKEN_TYPE {UID_TOKEN, RANDOM_TOKEN, JWT, NONE}

	private String accessToken;
	/**
	 * Stays NONE until setAccessToken is called.
	 */
	private TOKEN_TYPE tokenType = TOKEN_TYPE.NONE;
	private Scope scope;

	public TokenResponse() {
		super();
	}

	public TokenResponse(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	public TokenResponse(int errorCode, String errorMessage, String errorResponse) {
		super(errorCode, errorMessage, errorResponse);
	}

	public TokenResponse(Response response) {
		super(response);
	}

	public Scope getSidScope() {
		return scope;
	}

	public void setSidScope(Scope scope) {
		this.scope = scope;
	}

	public TOKEN_TYPE getTokenType() {
		return tokenType;
	}

	/**
	 * Returns the access token
	 * @return the token which can be a UID token, random token or JWT token
	 */
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		setTokenType();
	}

	/**
	 * Helper method to set the token type
	 */
	private void setTokenType() {
		if (StringUtils.isEmpty(accessToken)) {
			tokenType = TOKEN_TYPE.NONE;
		} else {
			char[] charArray = accessToken.toCharArray();
			// Segments are counted as dots plus one: "abc" gives 1 (RANDOM_TOKEN), "u.s" gives 2
			// (UID_TOKEN), "h.p.s" gives 3 (JWT), and four or more segments give NONE.
			int segmentCount = 1;
			for (char c : charArray) {
				if (c == '.') {
					segmentCount += 1;
				}
			}

			switch (segmentCount) {
				case 1:
					tokenType = TOKEN_TYPE.RANDOM_TOKEN;
					break;
				case 2:
					tokenType = TOKEN_TYPE.UID_TOKEN;
					break;
				case 3:
					tokenType = TOKEN_TYPE.JWT;
					break;
				default:
					tokenType = TOKEN_TYPE.NONE;
			}
		}
	}

	public String getTokenUID() {
		if (!StringUtils.isEmpty(accessToken) && tokenType != TOKEN_TYPE.NONE) {
			// UID and sub to UID format
			switch (tokenType) {
				case UID_TOKEN:
					// For a UID token the id is the text before the first dot, so "123.abc" yields
					// "123".
					String[] splitedToken = this.accessToken.split("\\.");
					return splitedToken[0];
				case JWT:
					// If parsing yields null, control falls into default and the method returns
					// null; random tokens also return null.
					JWTToken jwtToken = JWTToken.newJWTToken(accessToken);
					if (jwtToken != null) {
						return jwtToken.getSub();
					}
				default:
					break;
			}
		}

		return null;
	}

}
