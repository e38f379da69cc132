/*
 * Response carrying a parsed UserInfo and a raw JSON string alongside the inherited error fields;
 * both are set separately through setters and stay null until set.
 */
package ch.sbb.spc;

public class UserInfoResponse extends Response {

	private UserInfo userInfo;

	/** raw json **/
	private String json;

	public UserInfoResponse() {
		super();
	}

	public UserInfoResponse(Response response) {
		super(response);
	}

	public UserInfoResponse(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	public UserInfoResponse(int errorCode, String errorMessage, String errorResponse) {
		super(errorCode, errorMessage, errorResponse);
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo obj) {
		userInfo = obj;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
