package net.solledor.geolib.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for typed server replies; subclasses bind T so figureOutTyeType can read the concrete
 * response type by reflection.
 */
public abstract class ServerResponse<T> {

	protected T responseObj;
	protected String responseType;
	protected int errorCode;
	protected String errorMessage;
	protected String responseString;



	@SuppressWarnings("unchecked")
	public ServerResponse(String response) throws JSONException, ParseException{
		this(response, 200);
	}

	/**
	 * The HTTP code is the default error code, but a JSON body carrying "errorCode" overrides it;
	 * a body that is not a JSON object throws JSONException.
	 */
	public ServerResponse(String response, int httpErrorCode) throws JSONException, ParseException{
		this.errorCode = httpErrorCode;
		figureOutTyeType();
		JSONObject json = new JSONObject(response);
		// In the error format, "errorString" and "responseStr" must also be present, or getString
		// throws.
		if(json.has("errorCode")){ //The server respond for failures in a special format
			errorCode = json.getInt("errorCode");
			errorMessage = json.getString("errorString");
			responseString = json.getString("responseStr");
		}
		else
			responseString = response;

	}
	/**
	 * Must run before parsing so responseType is set even when the constructor later throws.
	 */
	protected void figureOutTyeType(){
		Type superClass = getClass().getGenericSuperclass();
		// A raw subclass has no type argument, so the type falls back to java.lang.Object.
		if (superClass instanceof Class) { // subclass without a type argument
			responseType = Object.class.getCanonicalName();
		}else
			responseType = ((ParameterizedType) superClass).getActualTypeArguments()[0].toString();

		// Class.toString yields "class x.y.Z"; the 6-character prefix is stripped, leaving
		// "x.y.Z".
		if (responseType.startsWith("class ")) {
			responseType = responseType.substring(6);
		}
	}

	/**
	 * True if the text parses as either a JSON object or a JSON array.
	 */
	public boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch (JSONException ex) {
			try {
				new JSONArray(test);
			} catch (JSONException ex1) {
				return false;
			}
		}
		return true;
	}



	/**
	 * Leaves errorCode at 0 and responseString null until the setters fill them.
	 */
	public ServerResponse(){
		figureOutTyeType();
	}

	/**
	 * <code>setErrorCode</code> sets the error code associated with the object
	 *
	 * @param errorCode an <code>int</code> value
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * <code>setErrorMessage</code> sets the error message associated with the object 
	 *
	 * @param errorMessage a <code>String</code> value
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * <code>getErrorMessage</code> returns human readable error message
	 *
	 * @return a <code>String</code> value
	 */
	public String getErrorMessage(){
		return errorMessage;
	}

	/**
	 * <code>getErrorCode</code> returns error code
	 *
	 * @return a <code>int</code> value
	 */
	public int getErrorCode(){
		return errorCode;
	}

	public String getResponseString(){
		return responseString;
	}

	public void setResponseString(String respnseStr){
		this.responseString = respnseStr;
	}

	public T getResponseObj() throws JSONException{
		return responseObj;
	}
}
