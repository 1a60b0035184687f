/*
 * Static helper with no state; its one method turns a list of name/value pairs into a finished
 * multipart body string.
 */
package utils;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Builds the multipart/form-data request bodies that Common.connect(String, url) sends.
 */
public class BuildString {

	/**
	 * Must match the boundary in the Content-Type header set by Common.connect(String, url).
	 */
	private static final String BOUNDARY = "0xKhTmLbOuNdArY";

	/**
	 * Makes a complete multipart body with one text part per pair, in list order. Each part is
	 * the delimiter line, the Content-Disposition header, a blank line and the value; the body
	 * ends with the closing delimiter. For example, user_id=12 gives
	 * "--0xKhTmLbOuNdArY\r\nContent-Disposition: form-data; name=\"user_id\"\r\n\r\n12\r\n--0xKhTmLbOuNdArY--\r\n".
	 * Values are written as they are, with no escaping; a null value is written as "null".
	 *
	 * @param nameValuePair 送信するパラメータ
	 * @return リクエストボディ
	 */
	public static String createBoundaryMessage(List<NameValuePair> nameValuePair) {
		StringBuilder res = new StringBuilder();

		// An empty list gives only the closing delimiter line, "--0xKhTmLbOuNdArY--\r\n".
		for (NameValuePair nv : nameValuePair) {
			res.append("--").append(BOUNDARY).append("\r\n");
			// Names are inserted as they are between the double quotes.
			res.append("Content-Disposition: form-data; name=\"").append(nv.getName()).append("\"\r\n");
			res.append("\r\n");
			res.append(nv.getValue()).append("\r\n");
		}

		// 終端
		res.append("--").append(BOUNDARY).append("--\r\n");

		return res.toString();
	}
}
