/*
 * Fetches friend lists, team boards, team lists, search results and messages from a server, and
 * turns each reply into an XML string or into string maps. The XML strings are read back with
 * getDomElement, getValue and getElementValue. Each request method builds name-value pairs, has
 * BuildString.createBoundaryMessage encode them and posts them through Common.connect. The reply
 * is then parsed either by hand from text split by commas and ";;;" delimiters, or as a JSON array
 * of rows. Several request methods copy their arguments into the public url, userid and friendid
 * fields, so an instance keeps the values of its last request. Exceptions are caught inside each
 * method, and the XML builders and getOneBBS then return null.
 */
package utils;

import android.util.Log;

import common.Common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {
	/**
	 * Static, so it is shared by every instance. getDomElement stores the full stack trace text of
	 * a failed parse here, and no shown code clears it after a later successful parse.
	 */
	public static String error = "";
	/**
	 * Overwritten with the first argument by getTeamBbs2, getTeamBbs, getTeams and
	 * getCommonFriends. getXmlSearchResult and getXmlMessage declare a local url instead, so they
	 * leave this field alone.
	 */
	public String url = "";
	/**
	 * Set by getTeamBbs2, getTeamBbs, getTeams, getCommonFriends and getXmlSearchResult.
	 * getXmlFromUrl, getXmlFromUrl2 and getXmlMessage only read their own parameter or local
	 * variable.
	 */
	public String userid = "";
	/**
	 * Written only by getCommonFriends; the loop there declares a local friendid that hides this
	 * field.
	 */
	public String friendid = "";
	public String[] arrayFile;
	public String[] arrayOrder;
	
	/**
	 * Parses a text reply of the form count, then records of ";;;"-ended fields. Worked example:
	 * "1,7;;;Li;;;Al;;;XYZ/p.png;;;2;;;" gives one friend with id "7", surname "Li", name "Al",
	 * avatar Common.server + "/p.png" and relation "2". Returns null when the reply does not match
	 * this layout.
	 */
	public String getXmlFromUrl2(String url, String userid){
		String xml = null;
		
		try {

		    //Creates a new nameValue-Pair with the entered values
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>( 1 );
		    nameValuePair.add( new BasicNameValuePair( "userid", userid ));
		    
		    //convert nameValuePair List to String (BoundaryMessage)
		    String urlParameters = BuildString.createBoundaryMessage( nameValuePair );

		    //Connect to given server and receive the data strcline
		    String strcline = Common.connect(urlParameters,url);
			int idx = 0;
			// A short reply may separate the count with "<br>" instead of a comma. For example
			// "0<br>" becomes "0,", which gives zero friends and an empty friendlist element.
			if (strcline.length() < 10) strcline = strcline.replaceAll("<br>", ",");
			// If there is no comma, indexOf returns -1 and the substring call below throws. The
			// catch then leaves xml null.
			idx =  strcline.indexOf(",", idx);
			String nNumFriends = strcline.substring(0,idx);
			// Every non-digit is removed from the prefix, so " 12" becomes 12. A prefix with no
			// digits at all makes Integer.valueOf throw, and the result is null.
			int numFriends = Integer.valueOf(nNumFriends.replaceAll("[^0-9]", "")); // strip comma from end 

			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			sb.append("<friendlist>\r\n");
			// The loop trusts the count. If the reply holds fewer records than announced, an
			// indexOf returns -1, substring throws and the whole result becomes null, not a
			// partial list.
			for (int i=0;i<numFriends;i++) {
				// Each record starts after the next comma, searched from the delimiter that ended
				// the previous record. In the example the first search starts at index 1 and finds
				// the comma itself, giving friendid from index 2 up to the ";;;" at 3.
				int idx2 = strcline.indexOf(",",idx);
				idx = strcline.indexOf(";;;",idx2);
				String friendid = strcline.substring(idx2+1, idx);
				idx2 = idx+3;
				idx = strcline.indexOf(";;;",idx2);
				String surname = strcline.substring(idx2, idx);
				idx2 = idx+3;
				idx = strcline.indexOf(";;;",idx2);
				String name = strcline.substring(idx2, idx);
				// Starting 6 past the delimiter that ends name skips the 3 delimiter characters
				// plus 3 more characters. In the example the name delimiter sits at 13, so "XYZ"
				// at 16 to 18 is dropped and the avatar is read from 19.
				idx2 = idx+6;
				idx = strcline.indexOf(";;;",idx2);
				String avatar_url = strcline.substring(idx2, idx);
				
				// The reply carries a path; prefixing Common.server turns it into a full address
				// before it is escaped.
				avatar_url = Common.server + avatar_url;
				idx2 = idx+3;
				idx = strcline.indexOf(";;;",idx2);
				String relation = strcline.substring(idx2, idx);
				
				// Field values are escaped as they are appended, so getDomElement gives them back
				// as sent.
				sb.append("<friend>\r\n");
				sb.append("<id>").append(escape(friendid)).append("</id>\r\n");
				sb.append("<surname>").append(escape(surname)).append("</surname>\r\n");
				sb.append("<name>").append(escape(name)).append("</name>\r\n");
				sb.append("<avatar_url>").append(escape(avatar_url)).append("</avatar_url>\r\n");
				sb.append("<relation>").append(escape(relation)).append("</relation>\r\n");
				sb.append("</friend>\r\n");
				
			} // for ...
			sb.append("</friendlist>");
			xml = sb.toString();
		} // try
		catch (Exception e){
				e.printStackTrace();
			}
		
		
		// return XML
		return xml;
	} // getXmlFromUrl2
	/**
	 * Same request and reply format as getXmlFromUrl2, except for the number of characters skipped
	 * between name and avatar.
	 */
	public String getXmlFromUrl(String url, String userid){
		String xml = null;
		
		try {

		    //Creates a new nameValue-Pair with the entered values
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>( 1 );
		    nameValuePair.add( new BasicNameValuePair( "userid", userid ));
		    
		    //convert nameValuePair List to String (BoundaryMessage)
		    String urlParameters = BuildString.createBoundaryMessage( nameValuePair );

		    //Connect to given server and receive the data strcline
		    String strcline = Common.connect(urlParameters,url);
			int idx = 0;
			if (strcline.length() < 10) strcline = strcline.replaceAll("<br>", ",");
			idx =  strcline.indexOf(",", idx);
			String nNumFriends = strcline.substring(0,idx);
			int numFriends = Integer.valueOf(nNumFriends.replaceAll("[^0-9]", "")); /* strip comma from end */

			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			sb.append("<friendlist>\r\n");
			for (int i=0;i<numFriends;i++) {
				int idx2 = strcline.indexOf(",",idx);
				idx = strcline.indexOf(";;;",idx2);
				String friendid = strcline.substring(idx2+1, idx);
				idx2 = idx+3;
				idx = strcline.indexOf(";;;",idx2);
				String surname = strcline.substring(idx2, idx);
				idx2 = idx+3;
				idx = strcline.indexOf(";;;",idx2);
				String name = strcline.substring(idx2, idx);
				// Here the offset is 10, so 7 characters after the name delimiter are dropped
				// instead of 3. With the name delimiter at 13, the avatar is read from 23.
				idx2 = idx+10;
				idx = strcline.indexOf(";;;",idx2);
				String avatar_url = strcline.substring(idx2, idx);
				
				avatar_url = Common.server + avatar_url;

				idx2 = idx+3;
				idx = strcline.indexOf(";;;",idx2);
				String relation = strcline.substring(idx2, idx);
								
				sb.append("<friend>\r\n");
				sb.append("<id>").append(escape(friendid)).append("</id>\r\n");
				sb.append("<surname>").append(escape(surname)).append("</surname>\r\n");
				sb.append("<name>").append(escape(name)).append("</name>\r\n");
				sb.append("<avatar_url>").append(escape(avatar_url)).append("</avatar_url>\r\n");
				sb.append("<relation>").append(escape(relation)).append("</relation>\r\n");
				sb.append("</friend>\r\n");
				
			} // for ...
			sb.append("</friendlist>");
			xml = sb.toString();
		} // try
		catch (Exception e){
				e.printStackTrace();
			}
		
		
		// return XML
		return xml;
	} // getXmlFromUrl

	/**
	 * Posts the user, group, page number and page size, then reads a JSON array. Row 0 is a header
	 * and every later row becomes one map. Returns null when the reply is 10 characters or fewer,
	 * or when parsing fails before the list exists.
	 */
	public ArrayList<HashMap<String,String>> getTeamBbs2(int pagenum, int maxnum,String... value){
		ArrayList<HashMap<String,String>> info = null;
		url = value[0];
		userid = value[1];
		final String team_id = value[2];
		final int pageNum = pagenum;
		final int maxNum = maxnum;
		
		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>( 1 );
		    nameValuePair.add( new BasicNameValuePair( "user_id", userid ));
		    nameValuePair.add( new BasicNameValuePair( "group_id", team_id));
		    nameValuePair.add( new BasicNameValuePair( "page_nr", String.valueOf(pageNum)));
		    nameValuePair.add( new BasicNameValuePair( "max_num", String.valueOf(maxNum))); 

		    String urlParameters = BuildString.createBoundaryMessage( nameValuePair );
		    
		    String strcline = Common.connect(urlParameters,url);
		    
		    // A reply of 10 characters or fewer is treated as having no posts. info stays null, so
		    // callers must handle null as well as an empty list.
		    if (strcline.length() > 10) {
		    	JSONArray jsonarr = new JSONArray(strcline);

			    // From the header row, index 1 is read as the team name, index 4 as the join
			    // permit and index 5 as the admin flag. These three values are copied into every
			    // row's map.
			    JSONArray firstarray = jsonarr.getJSONArray(0);
				String team_name = firstarray.getString(1);
				String adminFlg = firstarray.getString(5).trim();
				String joinPermit = firstarray.getString(4);
								
				info = new ArrayList<HashMap<String,String>>();
				// Iterate through the elements of the array i, get each jsonarray and store data in an item
				// That item is added to the list info
				//   A new HashMap is created for each jsonarray
				int rowCount = jsonarr.length();
				// The loop starts at 1 to skip the header. A reply with only the header gives an
				// empty list, not null.
				for (int i=1;i<rowCount;i++) {
					JSONArray items = jsonarr.getJSONArray(i);
					String bbs_id = items.getString(0);
					String bbs_num = items.getString(1);
					String bbs_userId = items.getString(2);
					String bbs_userName = items.getString(3);
					String bbs_userAvatar = items.getString(4);
					// The first three characters of the avatar path are dropped before
					// Common.server is prefixed. A value shorter than 3 characters makes substring
					// throw.
					bbs_userAvatar = Common.server + bbs_userAvatar.substring(3);
					String bbs_comment = items.getString(5);
					String bbs_eventFlg = items.getString(6).trim();
					String bbs_commentDt = items.getString(7).trim();
					String bbs_commentTm = items.getString(8).trim();
					String bbs_numberPics = items.getString(9).trim();
					String bbs_pics = items.getString(10);
					String bbs_numberVids = items.getString(11);
					String bbs_videos = items.getString(12);
					String bbs_likeFlg = items.getString(13);
					String bbs_friendLikedName = items.getString(14);
					String bbs_stringLike = items.getString(15);
					String bbs_eventPartFlag = items.getString(16);
					String bbs_eventFriendPart = items.getString(17);
					String bbs_stringEvent = items.getString(18);
					String bbs_numComments = items.getString(19);
					String bbs_stringComment = items.getString(20);
					
					// Values are stored raw, with no escaping or tokens, because the map is never
					// turned into XML.
					HashMap<String,String> item = new HashMap<String,String>();
					
					item.put("teamname",team_name);
					item.put("bbsid",bbs_id);
					item.put("bbsnum", bbs_num);
					item.put("bbsuserid",bbs_userId);
					item.put("bbsusername", bbs_userName);
					item.put("bbsuseravatar",bbs_userAvatar);
					item.put("bbscomment", bbs_comment);
					item.put("bbseventflg",bbs_eventFlg);
					item.put("bbsdt", bbs_commentDt);
					item.put("bbstm", bbs_commentTm);
					item.put("bbsnumpics", bbs_numberPics);
					item.put("bbspics", bbs_pics);
					item.put("bbsnumvids", bbs_numberVids);
					item.put("bbsvids", bbs_videos);
					item.put("bbslikeflg", bbs_likeFlg);
					item.put("bbsfliked", bbs_friendLikedName);
					item.put("bbsstringlike", bbs_stringLike);
					item.put("bbseventpartflg", bbs_eventPartFlag);
					item.put("bbseventfriendpart", bbs_eventFriendPart);
					item.put("bbsstringevent", bbs_stringEvent);
					item.put("bbsnumcomments", bbs_numComments);
					item.put("bbsstringcomments", bbs_stringComment);
					item.put("adminflg",adminFlg);
					item.put("joinPermit",joinPermit);
					
					info.add(item);
										
				} // for ...
				
				// If an exception is thrown part-way through the loop, execution falls through to
				// the final return. In that case info holds the rows added so far.
				return info;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return info;
	} // getTeamBbs2
	/**
	 * Same request and row layout as getTeamBbs2, but builds a teambbs XML document. The team name
	 * and comment fields are tokenised and the other fields escaped, so that they survive the parse.
	 */
	public String getTeamBbs(int pagenum, int maxnum,String... value){
		url = value[0];
		userid = value[1];
		final String team_id = value[2];
		final int pageNum = pagenum;
		final int maxNum = maxnum;

		String xml = null;
		
		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>( 1 );
		    nameValuePair.add( new BasicNameValuePair( "user_id", userid ));
		    nameValuePair.add( new BasicNameValuePair( "group_id", team_id));
		    nameValuePair.add( new BasicNameValuePair( "page_nr", String.valueOf(pageNum)));
		    nameValuePair.add( new BasicNameValuePair( "max_num", String.valueOf(maxNum))); 

		    String urlParameters = BuildString.createBoundaryMessage( nameValuePair );
		    
		    String strcline = Common.connect(urlParameters,url);
		    
		    if (strcline.length() > 10) {
		    	JSONArray jsonarr = new JSONArray(strcline);

			    JSONArray firstarray = jsonarr.getJSONArray(0);
				// The team name is tokenised once here and the same string is written into every
				// team element below.
				String team_name = firstarray.getString(1);
				
				/** replace XML special characters with placeholder tokens **/
				team_name = team_name.replace("&", ";;;@@aaa@@;;;");
				// The tokens contain none of & < > " ', so they pass through the XML parse
				// unchanged. Getting the original characters back is left to the reader of the
				// parsed value.
				team_name = team_name.replace("\"", ";;;@@bbb@@;;;");
				team_name = team_name.replace("'", ";;;@@ccc@@;;;");
				team_name = team_name.replace("<", ";;;@@ddd@@;;;");
				team_name = team_name.replace(">", ";;;@@eee@@;;;");
								
				StringBuilder sb = new StringBuilder();
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				sb.append("<teambbs>\r\n");
				
				// Iterate through the elements of the array i, get each jsonarray and store data in an item
				// That item is added to a StringBuilder
				for (int i=1;i<jsonarr.length();i++) {
					JSONArray items = jsonarr.getJSONArray(i);
					String bbs_id = items.getString(0);
					String bbs_num = items.getString(1);
					String bbs_userId = items.getString(2);
					String bbs_userName = items.getString(3);
					String bbs_userAvatar = items.getString(4);
					bbs_userAvatar = Common.server + bbs_userAvatar.substring(3); // substring: drops the three-character path prefix
					String bbs_comment = items.getString(5);

					/** replace XML special characters with placeholder tokens **/
					bbs_comment = bbs_comment.replace("&", ";;;@@aaa@@;;;");
					bbs_comment = bbs_comment.replace("\"", ";;;@@bbb@@;;;");
					bbs_comment = bbs_comment.replace("'", ";;;@@ccc@@;;;");
					bbs_comment = bbs_comment.replace("<", ";;;@@ddd@@;;;");
					bbs_comment = bbs_comment.replace(">", ";;;@@eee@@;;;");
					
					String bbs_eventFlg = items.getString(6).trim();
					String bbs_commentDt = items.getString(7).trim();
					String bbs_commentTm = items.getString(8).trim();
					String bbs_numberPics = items.getString(9).trim();
					String bbs_pics = items.getString(10);
					String bbs_numberVids = items.getString(11);
					String bbs_videos = items.getString(12);
					String bbs_likeFlg = items.getString(13);
					String bbs_friendLikedName = items.getString(14);
					String bbs_stringLike = items.getString(15);
					String bbs_eventPartFlag = items.getString(16);
					String bbs_eventFriendPart = items.getString(17);
					String bbs_stringEvent = items.getString(18);
					String bbs_numComments = items.getString(19);
					String bbs_stringComment = items.getString(20);
					
					/** replace XML special characters with placeholder tokens **/
					bbs_stringComment = bbs_stringComment.replace("&", ";;;@@aaa@@;;;");
					bbs_stringComment = bbs_stringComment.replace("\"", ";;;@@bbb@@;;;");
					bbs_stringComment = bbs_stringComment.replace("'", ";;;@@ccc@@;;;");
					bbs_stringComment = bbs_stringComment.replace("<", ";;;@@ddd@@;;;");
					bbs_stringComment = bbs_stringComment.replace(">", ";;;@@eee@@;;;");
					
					// Save the information in the StringBuilder as XML elements
					sb.append("<team>\r\n");
					// Written without escape because the tokenising above already removed every
					// markup character. Escaping it again would be harmless but would change
					// nothing.
					sb.append("<teamname>").append(team_name).append("</teamname>\r\n");
					sb.append("<bbsid>").append(escape(bbs_id)).append("</bbsid>\r\n");
					sb.append("<bbsnum>").append(escape(bbs_num)).append("</bbsnum>\r\n");
					sb.append("<bbsuserid>").append(escape(bbs_userId)).append("</bbsuserid>\r\n");
					sb.append("<bbsusername>").append(escape(bbs_userName)).append("</bbsusername>\r\n");
					sb.append("<bbsuseravatar>").append(escape(bbs_userAvatar)).append("</bbsuseravatar>\r\n");
					// The comment text and the comment string below are tokenised rather than
					// escaped. After parsing they still contain the ";;;@@...@@;;;" tokens, while
					// every other field comes back with its original characters.
					sb.append("<bbscomment>").append(bbs_comment).append("</bbscomment>\r\n");
					sb.append("<bbseventflg>").append(escape(bbs_eventFlg)).append("</bbseventflg>\r\n");
					sb.append("<bbsdt>").append(escape(bbs_commentDt)).append("</bbsdt>\r\n");
					sb.append("<bbstm>").append(escape(bbs_commentTm)).append("</bbstm>\r\n");
					sb.append("<bbsnumpics>").append(escape(bbs_numberPics)).append("</bbsnumpics>\r\n"); 
					sb.append("<bbspics>").append(escape(bbs_pics)).append("</bbspics>\r\n");
					sb.append("<bbsnumvids>").append(escape(bbs_numberVids)).append("</bbsnumvids>\r\n"); 
					sb.append("<bbsvids>").append(escape(bbs_videos)).append("</bbsvids>\r\n");
					sb.append("<bbslikeflg>").append(escape(bbs_likeFlg)).append("</bbslikeflg>\r\n");
					sb.append("<bbsfliked>").append(escape(bbs_friendLikedName)).append("</bbsfliked>\r\n");
					sb.append("<bbsstringlike>").append(escape(bbs_stringLike)).append("</bbsstringlike>\r\n");
					sb.append("<bbseventpartflg>").append(escape(bbs_eventPartFlag)).append("</bbseventpartflg>\r\n");
					sb.append("<bbseventfriendpart>").append(escape(bbs_eventFriendPart)).append("</bbseventfriendpart>\r\n");
					sb.append("<bbsstringevent>").append(escape(bbs_stringEvent)).append("</bbsstringevent>\r\n");
					sb.append("<bbsnumcomments>").append(escape(bbs_numComments)).append("</bbsnumcomments>\r\n");
					sb.append("<bbsstringcomments>").append(bbs_stringComment).append("</bbsstringcomments>\r\n");
					sb.append("</team>\r\n");
					
				} // for ...
				sb.append("</teambbs>");
				xml = sb.toString();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// return XML
		return xml;				
	} // getTeamBbs
	
	/**
	 * Lists the user's teams as a teamslist XML string, keeping only some rows. Returns null for a
	 * reply of 10 characters or fewer, or on any failure.
	 */
	public String getTeams(String... value){
		url = value[0];
		userid = value[1];

		String xml = null;
		
		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>( 1 );
		    nameValuePair.add( new BasicNameValuePair( "user_id", userid ));

		    String urlParameters = BuildString.createBoundaryMessage( nameValuePair );
		    
		    String strcline = Common.connect(urlParameters,url);
		    
		    if (strcline.length() > 10) {
		    	JSONArray jsonarr = new JSONArray(strcline);
								
				StringBuilder sb = new StringBuilder();
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				sb.append("<teamslist>\r\n");
				/** skip the first array element **/
				for (int i=1;i<jsonarr.length();i++) {
					JSONArray items = jsonarr.getJSONArray(i);
					String teamid = items.getString(0);
					String teamname = items.getString(1);
					String prefecture = items.getString(2);
					String avatar_url = items.getString(3);
					// As in the board methods, the first three characters of the avatar path are
					// replaced by Common.server. A shorter path throws and voids the whole list.
					avatar_url = Common.server + avatar_url.substring(3);
					String teamdesc = items.getString(4);
					/** replace XML special characters with placeholder tokens **/
					teamdesc = teamdesc.replace("&", ";;;@@aaa@@;;;");
					teamdesc = teamdesc.replace("\"", ";;;@@bbb@@;;;");
					teamdesc = teamdesc.replace("'", ";;;@@ccc@@;;;");
					teamdesc = teamdesc.replace("<", ";;;@@ddd@@;;;");
					teamdesc = teamdesc.replace(">", ";;;@@eee@@;;;");
					
					// The flags are trimmed so that the equals checks below match values sent with
					// surrounding spaces.
					String adminflg = items.getString(5).trim();
					String partflg = items.getString(6).trim();
					String statusflg = items.getString(7).trim();
					String privacyflg = items.getString(8).trim();
					
					// Save the information in the StringBuilder as XML elements
					if (privacyflg.equals("1") || privacyflg.equals("2") || partflg.equals("1")){
						sb.append("<team>\r\n");
						sb.append("<id>").append(escape(teamid)).append("</id>\r\n");
						sb.append("<teamname>").append(escape(teamname)).append("</teamname>\r\n");
						sb.append("<prefecture>").append(escape(prefecture)).append("</prefecture>\r\n");
						sb.append("<avatar_url>").append(escape(avatar_url)).append("</avatar_url>\r\n");
						// The description goes in tokenised and unescaped, so after parsing it
						// still carries the placeholder tokens.
						sb.append("<description>").append(teamdesc).append("</description>\r\n");
						sb.append("<adminflg>").append(escape(adminflg)).append("</adminflg>\r\n");
						sb.append("<partflg>").append(escape(partflg)).append("</partflg>\r\n");
						sb.append("<statusflg>").append(escape(statusflg)).append("</statusflg>\r\n");
						sb.append("<privacyflg>").append(escape(privacyflg)).append("</privacyflg>\r\n");
						sb.append("</team>\r\n");
					} // end if
				} // end for ...
				sb.append("</teamslist>");
				xml = sb.toString();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// return XML
		return xml;				
	} // getTeams
	
	/**
	 * Parse a single BBS post given as a JSON array string
	 */
	public HashMap<String,String> getOneBBS(String... value) {
		HashMap<String,String> info = null;
		String strcline = value[0];
		
		try {
			// Expects one flat JSON array rather than rows. The team name is at index 1 and the
			// post fields run from index 6 to 26. Index 18 is never read, so the map has no
			// bbsvids entry.
			JSONArray items = new JSONArray(strcline);
			String team_name = items.getString(1);
			String bbs_id = items.getString(6);
			String bbs_num = items.getString(7);
			String bbs_userId = items.getString(8);
			String bbs_userName = items.getString(9);
			String bbs_userAvatar = items.getString(10);
			bbs_userAvatar = Common.server + bbs_userAvatar.substring(3); // substring: drops the three-character path prefix
			
			 String bbs_comment = items.getString(11);
			
			String bbs_eventFlg = items.getString(12);
			String bbs_commentDt = items.getString(13);
			String bbs_commentTm = items.getString(14);
			String bbs_numberPics = items.getString(15);
			String bbs_pics = items.getString(16);
			String bbs_numberVids = items.getString(17);
			String bbs_likeFlg = items.getString(19);
			String bbs_friendLikedName = items.getString(20);
			String bbs_stringLike = items.getString(21);
			String bbs_eventPartFlag = items.getString(22);
			String bbs_eventFriendPart = items.getString(23);
			String bbs_stringEvent = items.getString(24);
			String bbs_numComments = items.getString(25);
			// Only the last field is trimmed here, whereas getTeamBbs2 trims the flag, date, time
			// and picture-count fields.
			String bbs_stringComment = items.getString(26).trim();
				
			// The map is created only after every read has succeeded. Bad JSON, a short array or
			// an avatar path under three characters therefore returns null, and the empty catch
			// below prints nothing.
			info = new HashMap<String,String>();
			
			info.put("teamname",team_name);
			info.put("bbsid",bbs_id);
			info.put("bbsnum", bbs_num);
			info.put("bbsuserid",bbs_userId);
			info.put("bbsusername", bbs_userName);
			info.put("bbsuseravatar",bbs_userAvatar);
			info.put("bbscomment", bbs_comment);
			info.put("bbseventflg",bbs_eventFlg);
			info.put("bbsdt", bbs_commentDt);
			info.put("bbstm", bbs_commentTm);
			info.put("bbsnumpics", bbs_numberPics);
			info.put("bbspics", bbs_pics);
			info.put("bbsnumvids", bbs_numberVids);
			info.put("bbslikeflg", bbs_likeFlg);
			info.put("bbsfliked", bbs_friendLikedName);
			info.put("bbsstringlike", bbs_stringLike);
			info.put("bbseventpartflg", bbs_eventPartFlag);
			info.put("bbseventfriendpart", bbs_eventFriendPart);
			info.put("bbsstringevent", bbs_stringEvent);
			info.put("bbsnumcomments", bbs_numComments);
			info.put("bbsstringcomments", bbs_stringComment);
			
		}
		catch (Exception e1) {
				
		}
		return info;
	} // getOneBBS

	/**
	 * Send request to Common Friends web page.
	 * Parse results of query, generating XML string in XML format, which will  be parsed later.
	 */
	
	public String getCommonFriends(String... arr){
		// Builds the same friendlist layout as getXmlFromUrl2 from the same delimited reply
		// format, but without the relation field. The user and friend ids are sent as user_id and
		// f_user_id.
		String xml = null;
		url = arr[0];
		//try to get args from the variables
		userid = arr[1];
		friendid = arr[2];
		
		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>( 1 );
		    nameValuePair.add( new BasicNameValuePair( "user_id", userid ));
		    nameValuePair.add( new BasicNameValuePair( "f_user_id", friendid ));
		    String urlParameters = BuildString.createBoundaryMessage( nameValuePair );
		    
		    //Connect to given server and receive the data strcline
		    String strcline = Common.connect(urlParameters, url);
			
			int idx = 0;
			if (strcline.length() < 10) strcline = strcline.replaceAll("<br>", ",");
			
			idx =  strcline.indexOf(",", idx);
			String nNumFriends = strcline.substring(0,idx);
			int numFriends = Integer.valueOf(nNumFriends.replaceAll("[^0-9]", "")); /* strip comma from end */

			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			sb.append("<friendlist>\r\n");
			for (int i=0;i<numFriends;i++) {
				// Each record ends at the avatar's delimiter, so the next record's comma search
				// starts from there.
				int idx2 = strcline.indexOf(",",idx);
				idx = strcline.indexOf(";;;",idx2);
				String friendid = strcline.substring(idx2+1, idx);
				
				idx2 = idx+3;
				idx = strcline.indexOf(";;;",idx2);
				String surname = strcline.substring(idx2, idx);
				idx2 = idx+3;
				idx = strcline.indexOf(";;;",idx2);
				String name = strcline.substring(idx2, idx);
				
				// As in getXmlFromUrl2, the search starts 6 past the name delimiter, dropping 3
				// characters before the avatar path.
				idx2 = idx+6;
				idx = strcline.indexOf(";;;",idx2);
				String avatar_url = strcline.substring(idx2, idx);
				/** avatar paths are relative to the server **/
				avatar_url = Common.server + avatar_url;		
				
				sb.append("<friend>\r\n");
				sb.append("<id>").append(escape(friendid)).append("</id>\r\n");
				sb.append("<surname>").append(escape(surname)).append("</surname>\r\n");
				sb.append("<name>").append(escape(name)).append("</name>\r\n");
				sb.append("<avatar_url>").append(escape(avatar_url)).append("</avatar_url>\r\n");
				sb.append("</friend>\r\n");
				
			} // for ...
			sb.append("</friendlist>");
			xml = sb.toString();
		} // try
		catch (Exception e){
				e.printStackTrace();
			}
		
		
		// return XML
		return xml;
	}
	
	/**
	 * Sends the search text and builds a friendlist XML string. Each result carries relation,
	 * prefecture, about text and a friend flag. Returns null for an empty JSON array or on any
	 * failure.
	 */
	public String getXmlSearchResult(String... arr){
		String xml = null;
		final String url = arr[0];
		//try to get args from the variables
		userid = arr[1];
		final String search_text = arr[2];
		
		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>( 1 );
		    nameValuePair.add( new BasicNameValuePair( "user_id", userid ));
		    nameValuePair.add( new BasicNameValuePair( "search_tx", search_text ));
		    
		    String urlParameters = BuildString.createBoundaryMessage( nameValuePair );
		    
		    //Connect to given server and receive the data
		    String strcline = Common.connect(urlParameters,url);
		    
		    // The threshold is 2, so "[]" gives null rather than an empty list. This reply has no
		    // header row, and parsing starts at index 0.
		    if (strcline.length() > 2) {
		    	JSONArray jsonarr = new JSONArray(strcline);

							
				StringBuilder sb = new StringBuilder();
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				sb.append("<friendlist>\r\n");
				// Iterate through the elements of the array i, get each jsonarray and store data in an item
				// That item is added to a StringBuilder
				/** About 11 items per array **/
				for (int i=0;i<jsonarr.length();i++) {
					JSONArray items = jsonarr.getJSONArray(i);
					String friendid = items.getString(0);
					String surname = items.getString(1);
					String name = items.getString(2);
					// Index 7 controls whether the prefecture at index 4 is shown, and index 8
					// controls whether the about text at index 5 is shown. A value of 4 leaves the
					// field empty. A non-numeric value throws and voids the whole result.
					int visPrefecture = Integer.valueOf(items.getString(7));
					String prefecture = "";
					if (visPrefecture != 4) prefecture = items.getString(4);
					int visAbout = Integer.valueOf(items.getString(8));
					String aboutme = "";
					// replaceAll takes a regular expression, but none of these five patterns holds
					// a regex metacharacter, so each one matches literally, just like replace does
					// elsewhere.
					if (visAbout != 4) {
						aboutme = items.getString(5);
						/** replace XML special characters with placeholder tokens **/
						aboutme = aboutme.replaceAll("&", ";;;@@aaa@@;;;" ); 
						aboutme = aboutme.replaceAll("\"", ";;;@@bbb@@;;;" );
						aboutme = aboutme.replaceAll("'", ";;;@@ccc@@;;;" ); 
						aboutme = aboutme.replaceAll("<", ";;;@@ddd@@;;;" ); 
						aboutme = aboutme.replaceAll(">", ";;;@@eee@@;;;" );
					}; // if
					
					String avatar_url = items.getString(6);
					avatar_url = Common.server + avatar_url.substring(3); // substring: drops the three-character path prefix
					String relation = items.getString(9);
					String friendsFlg = items.getString(10);
					
					// Save the information in the StringBuilder as XML elements
					sb.append("<friend>\r\n");
					sb.append("<id>").append(escape(friendid)).append("</id>\r\n");
					sb.append("<surname>").append(escape(surname)).append("</surname>\r\n");
					sb.append("<name>").append(escape(name)).append("</name>\r\n");
					sb.append("<avatar_url>").append(escape(avatar_url)).append("</avatar_url>\r\n");
					sb.append("<relation>").append(escape(relation)).append("</relation>\r\n");
					sb.append("<prefecture>").append(escape(prefecture)).append("</prefecture>\r\n");
					// The about text is written tokenised and unescaped; when hidden it is an
					// empty element.
					sb.append("<about>").append(aboutme).append("</about>\r\n");
					sb.append("<friendflg>").append(escape(friendsFlg)).append("</friendflg>\r\n");
					sb.append("</friend>\r\n");
					
				} // for ...
				
				sb.append("</friendlist>");
				xml = sb.toString();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// return XML
		return xml;
	}
		
	/**
	 * Note the argument order: page size comes before page number here, the reverse of getTeamBbs
	 * and getTeamBbs2. Returns a maillist XML string, or null for "[]" or on any failure.
	 */
	public String getXmlMessage(int maxnum, int pagenum, String... arr){
		String xml = null;
		// These locals hide the url and userid fields, so this method leaves the instance fields
		// unchanged.
		final String url = arr[0];
		//try to get args from the variables
		final String userid = arr[1];
		final int pageNum = pagenum;
		final int maxNum = maxnum;
		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>( 1 );
		    nameValuePair.add( new BasicNameValuePair( "userid", userid ));
		    nameValuePair.add( new BasicNameValuePair( "page_num", String.valueOf(pageNum)));
		    nameValuePair.add( new BasicNameValuePair( "max_num", String.valueOf(maxNum)));

		    //convert nameValuePair List to String (BoundaryMessage)
		    String urlParameters = BuildString.createBoundaryMessage( nameValuePair );
		    
		    //Connect to given server and receive the data strcline
		    String strcline = Common.connect(urlParameters,url);

		    // There is no header row. Each element of the array is one mail, read from index 0
		    // upward.
		    if (strcline.length() > 2) {
		    	JSONArray jsonarr = new JSONArray(strcline);
		    	StringBuilder sb = new StringBuilder();
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				sb.append("<maillist>\r\n");
				/** About 10 items per array **/
				for (int i=0;i<jsonarr.length();i++) {
					JSONArray items = jsonarr.getJSONArray(i);
					String mid = items.getString(0);
					String f_userId = items.getString(1);
					String f_name = items.getString(2);
					String f_picture = items.getString(3);
					f_picture = f_picture.substring(3); // substring: drops the three-character path prefix
					// The avatar gets the same treatment as elsewhere: its first three characters
					// are replaced by Common.server.
					String pic_url = Common.server;
					f_picture = pic_url + f_picture;
					String message = items.getString(4);
					message = message.replaceAll("&", ";;;@@aaa@@;;;" ); // replace XML special characters with placeholder tokens
					message = message.replaceAll("\"", ";;;@@bbb@@;;;" );
					message = message.replaceAll("'", ";;;@@ccc@@;;;" ); 
					message = message.replaceAll("<", ";;;@@ddd@@;;;" ); 
					message = message.replaceAll(">", ";;;@@eee@@;;;" );
					String date1 = items.getString(5);
					String date2 = items.getString(6);
					String readflg = items.getString(7);
					String lastMessage = items.getString(8);
					String attachment = items.getString(9);
					
					sb.append("<mail>\r\n");
					sb.append("<id>").append(escape(mid)).append("</id>\r\n");
					sb.append("<friendid>").append(escape(f_userId)).append("</friendid>\r\n");
					sb.append("<name>").append(escape(f_name)).append("</name>\r\n");
					sb.append("<avatar_url>").append(escape(f_picture)).append("</avatar_url>\r\n");
					// The message body is written tokenised and unescaped; every other mail field
					// goes through escape.
					sb.append("<message>").append(message).append("</message>\r\n");
					sb.append("<date1>").append(escape(date1)).append("</date1>\r\n");
					sb.append("<date2>").append(escape(date2)).append("</date2>\r\n");
					sb.append("<readflg>").append(escape(readflg)).append("</readflg>\r\n");
					sb.append("<lastmessage>").append(escape(lastMessage)).append("</lastmessage>\r\n");
					sb.append("<attachment>").append(escape(attachment)).append("</attachment>\r\n");
					sb.append("</mail>\r\n");
				}
				sb.append("</maillist>");
				xml = sb.toString();
		    }
		} // try
		catch (Exception e){
				e.printStackTrace();
			}
		
		
		// return XML
		return xml;
	} // getXmlMessage
	
	
	/** Escapes a field value for the XML text it is written into. */
	private static String escape(String value) {
		// The & is replaced first so that the entities added next are not escaped a second time.
		// For example, "a<b&c" becomes "a&lt;b&amp;c", and the parser turns it back into "a<b&c".
		// Quotes are left alone because values are only written as element text, never as
		// attribute values. A null value throws.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/*
	 * getDomElement
	 */
    public Document getDomElement(String xml){
        // Parses an XML string into a DOM Document. On a parse or configuration failure it logs
        // the message, stores the stack trace in the static error field and returns null.
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations so no external entities are resolved
        try {
            // If the factory accepts this feature, any document that contains a DOCTYPE fails to
            // parse. The builders in this class never write one, so their output is not affected.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // A factory that rejects the feature falls back to leaving entity references
            // unexpanded.
            dbf.setExpandEntityReferences(false);
        }
 
        try {
 
            DocumentBuilder db = dbf.newDocumentBuilder();
 
            InputSource is = new InputSource();
                // xml must not be null; StringReader throws NullPointerException, which none of
                // the catches below handle. The builders above return null on failure, so check
                // their result before calling this.
                is.setCharacterStream(new StringReader(xml));
                doc = db.parse(is); 
 
            }
            catch (ParserConfigurationException e) {
                  StringWriter sw = new StringWriter();
                  e.printStackTrace(new PrintWriter(sw));
                  // The stack trace is captured as text before logging. The log line gets only the
                  // message, while error keeps the full trace for later display.
                  error = sw.toString();
                Log.e("Error: ", e.getMessage());
                return null;
            }
            catch (SAXException e) {
                  StringWriter sw = new StringWriter();
                  e.printStackTrace(new PrintWriter(sw));
                  error = sw.toString();
                Log.e("Error: ", e.getMessage());
                  return null;
            }
            catch (IOException e) {
                  StringWriter sw = new StringWriter();
                  e.printStackTrace(new PrintWriter(sw));
                  error = sw.toString();
                Log.e("Error: ", e.getMessage());
                  return null;
            }
 
          return doc;
    }
    
    
	/*
	 * getElementValue
	 */
    public final String getElementValue( Node elem ) {
    	// Returns the value of the first child text node of elem. The parser has already decoded
    	// entities, so "&amp;" comes back as "&", while placeholder tokens stay as they are.
    	// Returns an empty string for a null node, or for a node with no text child, such as an
    	// empty element.
    	Node child;
    	if( elem != null){
            if (elem.hasChildNodes()){
                // Element children are skipped, so the text is found even after nested tags. Only
                // the first text node is returned, not the joined text.
                for( child = elem.getFirstChild(); child != null; child = child.getNextSibling() ){
                   if(child.getNodeType() == Node.TEXT_NODE){
                	   
                        return child.getNodeValue();
                   }
                }
            }
    	}
        return "";
    }
    
	/*
	 * getValue
	 */
    public String getValue(Element item, String str) {  
        // getElementsByTagName searches all descendants in document order, so the first match may
        // sit deeper than a direct child. If no element has that tag, item(0) is null and the
        // result is an empty string. For example, asking a getCommonFriends friend element for
        // "relation" gives an empty string.
        NodeList n = item.getElementsByTagName(str);  
        return this.getElementValue(n.item(0));
    }
}
