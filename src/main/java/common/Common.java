/*
 * Holds the app's shared settings and builds every server endpoint URL by joining a base address
 * with a fixed path, then sends form or multipart POST requests to those URLs and returns the
 * response text. The base address is chosen once during class initialization from a system
 * property or from getServer, and the static final URL constants copy it at that moment. The
 * endpoint methods read the public server field on every call instead. Callers usually take a URL
 * from one of these methods and pass it, with their parameters, to connect or doPost. connCheck
 * only reports whether a bare POST to a URL answers with status 200.
 */
package common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Common.java
 * 共通のクラスおよび定数
 */
public class Common {
	
	/**
	 * Version string of the app.
	 */
	public static String version = "217";
	
	public static String PREFERENCES = "pref";
	
	/**
	 * Constants for server addresses
	 * environment = 0	: LAN server
	 *             = 1	: Development server (LAN)
	 *             = 2	: Public server
	 */
	private static final int ENVIRONMENT = 2;
	/**
	 * Set once during class initialization from ENVIRONMENT. The constants below are built from
	 * this value in declaration order, so they must stay after it; otherwise they would see null
	 * and start with "null". The system property fenrevex.server, when set, points the app at
	 * another server (e.g. the replacement server on this machine).
	 */
	public static String server =                System.getProperty("fenrevex.server", getServer(ENVIRONMENT));
	/**
	 * These four constants are fixed when the class loads, so a later assignment to the public
	 * server field changes what the endpoint methods return but not these URLs. For example, with
	 * environment 3 getServer returns "" and SERVER_URL becomes the bare relative path
	 * "iphone_app_php/toiphone_device_token.php".
	 */
	public static final String SERVER_URL =      server + "iphone_app_php/toiphone_device_token.php";
	public static final String DELETE_TOKEN =    server + "iphone_app_php/toiphone_delete_device_token2.php";
	public static final String VERIFY_TOKEN =    server + "iphone_app_php/toandroid_token_verify.php";
	public static final String SEND_PUSH =       server + "iphone_app_php/toiphone_push/toiphone_push_2.php";
	
	/**
	 * Displays details of a push notification.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "jp.fenrevex.push_notifications.DISPLAY_MESSAGE";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	public static final String EXTRA_MESSAGE = "message";
	
	
    // Timeout values for the Http Connection.
	private static final long CONN_MGR_TIMEOUT = 50000L;
	/**
	 * The values are in milliseconds, so each limit is 50 seconds. Only the list-based connect
	 * applies the three timeouts; doPost and connCheck build a default client without them.
	 */
	private static final int CONN_TIMEOUT = 50000;	// 接続タイムアウト
	private static final int SO_TIMEOUT = 50000;	// 応答タイムアウト
	
	/**
	 * Sender ID used for push notification registration.
	 */
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	
	/**
	 * get server address
	 *
	 * @param environment 環境　0：LANサーバ　1：開発サーバ　2：公開サーバ　その他：空文字
	 */
	public static String getServer(int environment){
		// Any environment other than 0, 1 or 2 matches no case and returns this empty string.
		// Every URL built from it is then a relative path with no scheme or host.
		String toUrl = "";

		// Each case breaks, so exactly one address is chosen; without a break a lower case would
		// fall through and be overwritten.
		switch (environment) {
			case 0:
				toUrl = "http://192.168.0.37/app/";  // local server
				break;
			case 1:
				toUrl = "http://192.168.0.221/app/";  //开发用服务器
				break;
			case 2:
				toUrl = "https://app-server.example/";
				break;
		}

		return	toUrl;

	}
	
	/**
	 * Sends the parameters as a UTF-8 form POST and returns the response body.
	 * 
	 * @param params
	 * @param url
	 * @return String
	 * @throws Exception
	 */
	public static String connect(List<NameValuePair> params, String url) throws Exception{
		// This stays "" if reading the body throws, because the assignment below only runs after
		// the whole read succeeds.
		String strcline = "";

		// 接続開始
		HttpParams httpParameters = new BasicHttpParams();
        // The connection-manager timeout limits how long the client waits for a pooled connection
        // and takes a long, unlike the two int socket timeouts below.
        ConnManagerParams.setTimeout(httpParameters, CONN_MGR_TIMEOUT);
        
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
        
        // Both the body charset and the header charset are set to UTF-8, so non-ASCII parameter
        // values go out as UTF-8 bytes.
        HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
        HttpProtocolParams.setHttpElementCharset(httpParameters, HTTP.UTF_8);
        
        // A new client is built on each call, so no connection or cookie state carries over
        // between calls.
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(url);

        UrlEncodedFormEntity entity;

        // The entity constructor declares UnsupportedEncodingException; it propagates through the
        // throws clause, as do network errors from execute below.
        entity = new UrlEncodedFormEntity(params,HTTP.UTF_8);

        httpPost.setEntity(entity);

        HttpResponse httpResponse;
        
        // 通信
        httpResponse = httpClient.execute(httpPost);
        // The status code is not inspected here, so the body of an error page is read and returned
        // just like a normal reply.
        HttpEntity httpEntity = httpResponse.getEntity();
        //　データインプットストリーム
        InputStream is = httpEntity.getContent();
        
        try {
            // ISO-8859-1 maps each byte to exactly one char, so the raw bytes can be rebuilt with
            // getBytes("ISO-8859-1"); the 8-char buffer only sets the read chunk size.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"),8);
            StringBuilder sb = new StringBuilder();
            String strl;
            // readLine drops the line terminators and the loop appends "\n" after each line, so a
            // body "a\r\nb" comes back as "a\nb\n", with a trailing newline even when the body had
            // none.
            while((strl = reader.readLine())!=null){
                sb.append(strl);
                sb.append("\n");
                }
                
            is.close();
            strcline = sb.toString();
        } catch (Exception e) {
            // A read failure is only printed, and the method then returns the empty string instead
            // of throwing.
            e.printStackTrace();
        }
        
        return strcline;
	}

	/**
	 *
	 * リモートサーバーと接続する
	 *
	 */
	public static String connect(String sendData, String usedServer) throws Exception{

		// This overload sends sendData unchanged, so the caller must already have built a full
		// multipart body that uses the boundary declared below.
		URL url = new URL(usedServer);

		HttpURLConnection con = (HttpURLConnection)url.openConnection();

		// Enabling output lets getOutputStream write a request body; without it that call throws.
		con.setDoOutput(true);

		// The boundary is fixed, so every part separator inside sendData must use exactly this
		// string.
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=0xKhTmLbOuNdArY");

		con.setRequestMethod("POST");

		// PrintWriter encodes with the platform default charset and buffers its output.
		PrintWriter output = new PrintWriter( con.getOutputStream() );

		output.print( sendData );

		// Closing flushes the buffered body onto the connection; without it the server could
		// receive an empty or partial request before the response is read.
		output.close();

		// For a status of 400 or higher HttpURLConnection throws an IOException here, which
		// propagates to the caller. The reader decodes with the platform default charset.
		InputStreamReader input = new InputStreamReader( con.getInputStream() );

		BufferedReader in = new BufferedReader( input );

		StringBuilder buffer = new StringBuilder();

		String line;

		while( ( line = in.readLine() ) != null ) buffer.append( line + "\n" );

		String received = buffer.toString();

		input.close();

		// Closing the outer reader also closes the inner one, so the order of these two closes has
		// no effect.
		in.close();

		return received;
	}

	// コーチ日誌投稿
	public static String postDiary() {
		// Like each endpoint method below, this reads server at call time, so a changed server
		// value takes effect on the next call.
		return server + "iphone_app_php/toiphone_reg_training.php";
	}
	// プロフィール更新
	public static String settings() {
		return server + "iphone_app_php/toiphone_get_userinfo.php";
	}

	// コーチ日誌履歴のデータ
	public static String history() {
		return server + "iphone_app_php/toiphone_get_mytraining_2.php";
	}

	/**
	 * リモートサーバーと接続する→コーチ日誌履歴画面
	 *
	 * 同じ存在パスコーチ日誌履歴のデータ
	 */
	public static String retrieveDiary() {
		// Returns the same path as history, so both names point to one endpoint.
		return server + "iphone_app_php/toiphone_get_mytraining_2.php";
	}

	/**
	 * リモートサーバーと接続する→コーチ日誌更新画面
	 *
	 * リモートサーバーと接続
	 * コーチ日誌更新
	 */
	public static String update() {
		return server + "iphone_app_php/toiphone_upd_training.php";
	}

	/**
	 * リモートサーバーと接続する→コーチ日誌履歴画面
	 *
	 * 同じ存在パスコーチ日誌履歴画像のデータ
	 */
	public static String thumbnail() {
		return server + "iphone_app_php/toiphoneimg_download_thumbnail.php";
	}

	/**
	 * リモートサーバーと接続する→コーチ日誌履歴画面
	 *
	 * 同じ存在パスコーチ日誌履歴画像のデータ
	 */
	public static String fullImage() {
		return server + "iphone_app_php/toiphoneimg_download.php";
	}

	/**
	 * Returns the UTF-8 decoded body on status 200 and null for every failure, including any other
	 * status, so callers test for null rather than catch exceptions.
	 */
	public static String doPost(String url, List<NameValuePair> nameValuePair) {
		String strRes = null;
		try {
			HttpPost method;
			method = new HttpPost(url);
			HttpClient httpClient = new DefaultHttpClient();

			// Values are encoded as UTF-8, as connect does.
			StringEntity paramEntity = new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8);
			// Unchunked sending makes the client send a Content-Length header with the full form
			// length.
			paramEntity.setChunked(false);
			// The content type is set without a charset parameter, though the values were encoded
			// as UTF-8 above.
			paramEntity.setContentType("application/x-www-form-urlencoded");
			method.setEntity(paramEntity);

			HttpResponse httpResponse = httpClient.execute(method);
			if (httpResponse.getStatusLine().getStatusCode() != 200) {

				// The empty exception only jumps to the catch block, which yields null.
				throw new Exception("");
			}
			// EntityUtils uses the charset from the response header when one is given and falls
			// back to UTF-8 otherwise.
			strRes = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

		} catch (Exception ex) {
			// strRes is still null whenever control reaches here, because the assignment above is
			// the last step that can throw.
			return strRes;
		}
		return strRes;
	}

	/**
	 * リモートサーバーと接続する→コーチ日誌登録写真登録画面
	 *
	 * コーチ日誌写真登録
	 */
	public static String imageup() {
		return server + "iphone_app_php/toiphoneimg_upload2.php";
	}

	/**
	 * リモートサーバーと接続する
	 *
	 * 接続できるか確認する（HTTP POSTのみ接続確認可能）
	 */
	public static boolean connCheck(String sendUrl) {
		// flg becomes true only on status 200; any other status or any exception leaves it false.
		boolean flg = false;
		try {
			HttpPost method;
			// The POST carries no body, so the check only shows that the URL answers, not that a
			// real request would be accepted.
			method = new HttpPost(sendUrl);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(method);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				flg = true;
			}else {
				// This throw is caught at once and ignored, so the outcome is the same as leaving
				// flg false.
				throw new Exception("");
			}
		}catch (Exception ex) {
		}
		return flg;
	}



	/**
	 * リモートサーバーと接続する→コーチ日誌画面
	 *
	 * コーチ日誌画面のコメントデータ
	 */
	public static String myTrainingData() {
		return server + "iphone_app_php/toiphone_mytraining_data.php";
	}

	/**
	 * リモートサーバーと接続する→コーチ日誌履歴覧画面
	 *
	 * コーチ日誌履歴覧画面のデータ
	 */
	public static String diaryHistory() {
		return server + "iphone_app_php/toiphone_mypagetraining_3.php";
	}

	/**
	 * リモートサーバーと接続する→コーチ日誌画面
	 *
	 * コーチ日誌画面のスキ
	 *
	 */
	public static String trainingLike() {
		return server + "iphone_app_php/toiphone_training_like.php";
	}

	/**
	 * リモートサーバーと接続する→コーチ日誌画面
	 *
	 * コーチ日誌画面のコメントのスキ
	 */
	public static String commentLike() {
		return server + "iphone_app_php/toiphone_training_comment_like.php";
	}

	/**
	 * リモートサーバーと接続する→コーチ日誌画面
	 *
	 * コメント書込み
	 */
	public static String trainingComment() {
		return server + "iphone_app_php/toiphone_training_comment.php";
	}

	/**
	 * リモートサーバーと接続する→コーチ日誌画面
	 *
	 * コーチ日誌画面 写真アップロード
	 */
	public static String trainingPicUp() {
		return server + "iphone_app_php/toiphone_training_upload2.php";
	}

	/**
	 * リモートサーバーと接続する→コーチ日誌画面 コメント中にプレーヤーをタグ
	 *
	 * 名前とID
	 */
	public static String getName() {
		return server + "iphone_app_php/toiphone_get_name.php";
	}

	/**
	 * リモートサーバーと接続する→つながり画面
	 *
	 * つながり登録済みユーザーの情報を取得
	 */
	public static String getFriendInfo() {
		return server + "iphone_app_php/toiphone_friend.php";
	}

	/**
	 * リモートサーバーと接続する→プレイヤー詳細画面
	 *
	 * 個人の情報を取得
	 */
	public static String getIndFriendInfo() {
		return server + "iphone_app_php/toiphone_frienddata_2.php";
	}

	/**
	 * リモートサーバーと接続する→プレイヤー詳細画面
	 *
	 * メッセージ送信
	 */
	public static String sendMessageToFriend() {
		return server + "iphone_app_php/toiphone_message_send2.php";
	}

	/**
	 * リモートサーバーと接続する→つながり画面 つながり申請画面
	 *
	 * つながり申請
	 */
	public static String searchFriends() {
		return server + "iphone_app_php/toiphone_friend_search_2.php";
	}
	
	
	/**
	 * リモートサーバーと接続する→つながり申請画面
	 *
	 * つながり申請取得
	 */
	public static String friendRequest() {
		return server + "iphone_app_php/toiphone_friend_receive.php";
	}
	
	/**
	 * リモートサーバーと接続する→つながり申請画面
	 *
	 * つながり申請承認
	 */
	public static String friendRequestOk() {
		return server + "iphone_app_php/toiphone_friend_request_ok.php";
	}

	/**
	 * リモートサーバーと接続する→つながり画面
	 *
	 * 招待
	 */
	public static String inviteFriend() {
		return server + "iphone_app_php/toiphone_friend_invite.php";
	}

	/**
	 * リモートサーバーと接続する→コーチ日誌登録写真登録画面
	 *
	 * コーチ日誌登録写真登録画面
	 * 登録
	 */
	public static String imageTrainUpl() {
		return server + "iphone_app_php/toiphone_reg_training_pic.php";
	}
	
	/**
	 * リモートサーバーと接続する→つながり画面 
	 *
	 * 会員名前とID取得
	 */
	public static String getComFriend() {
		return server + "iphone_app_php/toiphone_friend_name.php";
	}

	/**
	 * リモートサーバーと接続する→メッセージ画面 
	 *
	 * メッセージ取得
	 */
	public static String getMessages() {
		return server + "iphone_app_php/toiphone_message_3.php";
	}
	
	/**
	 * リモートサーバーと接続する→メッセージ画面 
	 *
	 * 未読メッセージ数取得
	 */
	public static String getMessagesCount() {
		return server + "iphone_app_php/toiphone_unread_message_count.php";
	}
	
	/**
	 * リモートサーバーと接続する→メッセージ明細画面 
	 *
	 * メッセージ取得
	 */
	public static String getMessagesdetails() {
		return server + "iphone_app_php/toiphone_message_detail_2.php";
	}
	
	/**
	 * リモートサーバーと接続する→メッセージ明細画面 
	 *
	 * メッセージ返信
	 */
	public static String replyMessage() {
		return server + "iphone_app_php/toiphone_message_reply2.php";
	}
	
	/**
	 * リモートサーバーと接続する→Grupo画面 
	 *
	 * 自分のグループ取得
	 */
	public static String getTeams() {
		return server + "iphone_app_php/toiphone_team_3.php";
	}
	
	/**
	 * リモートサーバーと接続する→不具合連絡画面 
	 *
	 * 不具合連絡送信
	 */
	public static String sendError() {
		return server + "iphone_app_php/toiphone_error_report.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * グループ掲示板を取得
	 */
	public static String getBbs() {
		return server + "iphone_app_php/toiphone_team_bbs4.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * スキ
	 */
	public static String postBbsLike() {
		return server + "iphone_app_php/toiphone_team_bbs_like.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * スキ取消
	 */
	public static String delBbsLike() {
		return server + "iphone_app_php/toiphone_team_bbs_likeDel.php";
	}

	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * comment
	 */
	public static String postCommentBbs() {
		return server + "iphone_app_php/toiphone_team_bbs_comment.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * pick one bbs
	 */
	public static String pickOneBBS() {
		return server + "iphone_app_php/toiphone_pick_one_bbs.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * comment image
	 */
	public static String postPicBBS() {
		return server + "iphone_app_php/toiphone_team_bbs_commentFile.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * join event bbs
	 */
	public static String joinEventBBS() {
		return server + "iphone_app_php/toiphone_team_bbs_join.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * withdraw event bbs
	 */
	public static String withdrawEventBBS() {
		return server + "iphone_app_php/toiphone_team_bbs_joinDel.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * edit comment bbs
	 */
	public static String editCommentBBS() {
		return server + "iphone_app_php/toiphone_team_bbs_edit_write.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * render edit page bbs image
	 */
	public static String editPicBBS() {
		return server + "iphone_app_php/toiphone_team_bbs_edit_file3.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * render edit page bbs comment image
	 */
	public static String editPicCBBS() {
		return server + "iphone_app_php/toiphone_team_bbs_edit_file2.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * new bbs post
	 */
	public static String newPostBBS() {
		return server + "iphone_app_php/toiphone_team_bbs_write2.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * delete one bbs image
	 */
	public static String delPictBBS() {
		return server + "iphone_app_php/toiphone_team_bbs_edit_delFile.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * get one bbs image
	 */
	public static String getPictIdBBS() {
		return server + "iphone_app_php/toiphone_get_bbs_file.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * delete a bbs
	 */
	public static String delPostBBS() {
		return server + "iphone_app_php/toiphone_team_bbs_edit_del.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * join a group
	 */
	public static String joinTeam() {
		return server + "iphone_app_php/toiphone_team_join.php";
	}
	
	/**
	 * リモートサーバーと接続する→グループ画面
	 *
	 * leave a group
	 */
	public static String leaveTeam() {
		return server + "iphone_app_php/toiphone_team_leave2.php";
	}
	
	/**
	 * リモートサーバーと接続する→更新日時関係なくグループイベントを取得
	 */
	public static String getEventUrl(String tid) {
		// tid is appended as it stands, without URL encoding, so tid "12" gives a URL ending in
		// "toiphone_event_schedule.html?id=12". This endpoint is an HTML page rather than a PHP
		// script.
		return server + "iphone_app_php/toiphone_event_schedule.html?id=" + tid;
	}
	
	/**
	 * リモートサーバーと接続する→ユーザ情報変更画面表示
	 */
	public static String getUserInfo() {
		return server + "iphone_app_php/toiphone_get_user.php";
	}
	
	/**
	 * リモートサーバーと接続する→ユーザ情報更新
	 */
	public static String updateUserInfo() {
		return server + "iphone_app_php/toiphone_upd_user.php";
	}
	
	/**
	 * リモートサーバーと接続する→ユーザ写真取得
	 */
	public static String getUserPic() {
		return server + "iphone_app_php/toiphone_get_myphoto.php";
	}
	
	/**
	 * リモートサーバーと接続する→ユーザ写真更新
	 */
	public static String setUserPic() {
		return server + "iphone_app_php/toiphone_upd_myphoto2.php";
	}
	
	/**
	 * リモートサーバーと接続する→アカウント設定画面表示
	 */
	public static String getAccount() {
		// Unlike the other endpoints, this path sits directly under the server base without the
		// iphone_app_php/ folder.
		return server + "toiphone_get_account.php";
	}
	
	/**
	 * リモートサーバーと接続する→アカウント更新
	 */
	public static String updAccount() {
		return server + "iphone_app_php/toiphone_upd_account2.php";
	}
	
	/**
	 * リモートサーバーと接続する→公開設定画面表示
	 */
	public static String getPrivacy() {
		return server + "iphone_app_php/toiphone_get_prvst.php";
	}
	
	/**
	 * リモートサーバーと接続する→公開設定更新
	 */
	public static String updPrivacy() {
		return server + "iphone_app_php/toiphone_upd_prvst.php";
	}
	
	/**
	 * リモートサーバーと接続する→退会した時
	 */
	public static String delAcct() {
		// Shares the server base with the constants above only if server has not been reassigned
		// since the class loaded.
		return server + "iphone_app_php/toiphone_delete_account2.php";
	}

}
