/*
 * Exercises the team features under Robolectric against the shared test server: the hub's teams
 * tab with join and withdraw, the team board (TeamBBS), the post editor, the list board (Bbs),
 * team settings, logout handling and the event web pages. Helpers walk the view tree for shown
 * text views, lay list views out so their rows exist, and call pull-to-refresh listeners directly.
 * Assertions check both the screen and the server's maps (teams, posts, users, files), read by
 * reflection, so each test confirms that a tap reached the server. The "h4000dp" configuration
 * makes the screen tall enough that every list row gets laid out, and a fresh 16 by 16 JPEG is
 * picked before each test.
 */
package friends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;

import common.Common;
import jp.fenrevex.Comment;
import jp.fenrevex.CommentBBS;
import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.WebBrowserEvent;
import jp.fenrevex.adapters.TeamsAdapter;
import jp.fenrevex.image.GallerySelect;
import jp.fenrevex.image.ImgUpl;
import slidingmenu.EditMenu;
import slidingmenu.Prefecture;
import support.AppTest;
import support.PickedImage;

/** Teams (§3.6), team board (§3.7), post editor, list board, team settings and the events page. */
@Config(qualifiers = "h4000dp")
public class TeamsTest extends AppTest {

	/**
	 * Content URI the picker answers with; it is remade before every test.
	 */
	private static Uri picked;

	@Before
	public void picker() throws Exception {
		picked = PickedImage.make(16, 16, "jpg");
	}

	// ---------------------------------------------------------------- helpers

	private static String s(int id) {
		return app().getString(id);
	}

	/** Server state, read as it is (no hook): e.g. state("posts", 1) is post 1. */
	@SuppressWarnings("unchecked")
	private static Object state(String map, int id) {
		// Looks up an entry in one of the server's integer-keyed maps; the result is null when the
		// id is absent.
		return ((Map<Integer, Object>) ReflectionHelpers.getField(server, map)).get(id);
	}

	/** The newest post: the one a test just made. */
	@SuppressWarnings("unchecked")
	private static Object latestPost() {
		// Takes the entry with the largest key. Collections.max throws on an empty map.
		Map<Integer, Object> posts = ReflectionHelpers.getField(server, "posts");
		return posts.get(Collections.max(posts.keySet()));
	}

	private static <T> T f(Object o, String field) {
		// Generic reflective read: the caller's target type drives an unchecked cast, so a wrong
		// type fails only where the value is used.
		return ReflectionHelpers.getField(o, field);
	}

	private static List<Object> comments(int post) {
		return f(state("posts", post), "cmts");
	}

	/** Every shown TextView under root, depth first. */
	private static List<TextView> shown(View root) {
		List<TextView> out = new ArrayList<>();
		// Descends only into shown views, so a hidden parent hides its whole subtree. isShown also
		// requires every ancestor to be visible.
		if (root.isShown()) {
			if (root instanceof TextView) {
				out.add((TextView) root);
			}
			if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					out.addAll(shown(((ViewGroup) root).getChildAt(i)));
				}
			}
		}
		return out;
	}

	private static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		for (TextView t : shown(root)) {
			out.add(t.getText().toString());
		}
		return out;
	}

	/**
	 * Returns the first shown TextView whose text equals the given text exactly. On failure, the
	 * message lists every shown text, to show what was there instead.
	 */
	private static TextView find(View root, String text) {
		for (TextView t : shown(root)) {
			if (t.getText().toString().equals(text)) {
				return t;
			}
		}
		throw new AssertionError("no \"" + text + "\" in " + texts(root));
	}

	/** The last match: a comment's button comes after its post's. */
	private static TextView findLast(View root, String text) {
		TextView last = null;
		for (TextView t : shown(root)) {
			if (t.getText().toString().equals(text)) {
				last = t;
			}
		}
		// last stays null only when nothing matched, and assertNotNull then fails, naming the
		// text.
		assertNotNull(text, last);
		return last;
	}

	private static List<ImageView> images(View root) {
		// Unlike shown, this collects every ImageView whether visible or not, depth first, so the
		// indices follow layout order.
		List<ImageView> out = new ArrayList<>();
		if (root instanceof ImageView) {
			out.add((ImageView) root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(images(((ViewGroup) root).getChildAt(i)));
			}
		}
		return out;
	}

	/** Lays the list out at its size (the display is tall enough for every row) and returns its rows. */
	private static List<View> rows(ListView list) {
		// Falls back to 480 by 4000 pixels when the list has not been laid out yet.
		int w = list.getWidth() > 0 ? list.getWidth() : 480, h = list.getHeight() > 0 ? list.getHeight() : 4000;
		// An exact measure and layout make the ListView create a child view for each row that
		// fits, header and footer entries included. Tests run this again after a change to see the
		// rows rebound.
		list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getLeft() + w, list.getTop() + h);
		List<View> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(list.getChildAt(i));
		}
		return out;
	}

	private static List<String> texts(ListView list) {
		List<String> out = new ArrayList<>();
		for (View r : rows(list)) {
			out.addAll(texts(r));
		}
		return out;
	}

	private static View row(ListView list, String text) {
		// Returns the first laid-out row whose shown texts include the given text.
		for (View r : rows(list)) {
			if (texts(r).contains(text)) {
				return r;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The hub's teams tab for the user. */
	private static ListView teamList(String userid) {
		// The display name "V" is never checked by these tests.
		loginAs(userid, "V");
		FriendsDiariesMain hub = launch(FriendsDiariesMain.class);
		click(hub, R.id.tab_teams);
		// The tab's activity is hosted in the hub's local activity manager under the id "teams".
		Team team = (Team) hub.getLocalActivityManager().getActivity("teams");
		ListView list = team.findViewById(R.id.list_view_teams);
		await(() -> list.getAdapter() != null);
		return list;
	}

	/** From the teams tab, as the user taps the team's row. */
	private static TeamBBS board(String userid, String teamName) {
		ListView list = teamList(userid);
		View r = row(list, teamName);
		// Clicks at the row's own list position, so header entries are accounted for.
		list.performItemClick(r, list.getPositionForView(r), 0);
		TeamBBS b = follow();
		// Returns once the board shows cells or a toast has appeared, which covers boards with
		// nothing to show.
		await(() -> cells(b).size() > 0 || ShadowToast.getTextOfLatestToast() != null);
		return b;
	}

	private static List<View> cells(TeamBBS b) {
		ViewGroup l = b.findViewById(R.id.lLtBBS);
		List<View> out = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++) {
			out.add(l.getChildAt(i));
		}
		return out;
	}

	/** The pull-to-refresh gesture's end: the list's refresh listener for a pull from start or end. */
	private static void pull(PullToRefreshBase<?> view, Mode mode) {
		// Unlike the pull in the messages tests, this does not put the view into its refreshing
		// state first; it only sets the mode field before calling the listener.
		ReflectionHelpers.setField(view, "mCurrentMode", mode);
		PullToRefreshBase.OnRefreshListener<?> l = ReflectionHelpers.getField(view, "mOnRefreshListener");
		((PullToRefreshBase.OnRefreshListener) l).onRefresh(view);
	}

	/** Taps the view and confirms the alert it opens. */
	private static void confirm(View v) {
		// Clears the shadow's record first, so the await cannot accept an alert left from an
		// earlier step.
		ShadowAlertDialog.reset();
		v.performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String get(String url) throws Exception {
		// Reads the whole response body and decodes it as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void teamsTabJoinsWithdrawsAndOpensTheBoard() {
		ListView list = teamList("1");
		// A team hidden from user 1 is not listed at all.
		assertFalse(texts(list).contains("Night Riders"));
		TextView button = find(row(list, "Mountain Trail"), s(R.string.join_team));
		button.performClick();
		// Joining is checked on the server's member list for team 4.
		await(() -> ((List<?>) f(state("teams", 4), "members")).contains(1));

		// the board opens as the member the user now is
		View r = row(list, "Mountain Trail");
		list.performItemClick(r, list.getPositionForView(r), 0);
		Intent open = nextStarted();
		assertEquals(TeamBBS.class.getName(), open.getComponent().getClassName());
		assertEquals("4", open.getStringExtra("teamid"));
		// After joining, tapping the row opens the board with participant "1".
		assertEquals("1", open.getStringExtra("participant"));

		// Lays the list out again, so the same button shows its rebound text.
		rows(list);
		assertEquals(s(R.string.withdraw_team), button.getText().toString());
		button.performClick();
		await(() -> !((List<?>) f(state("teams", 4), "members")).contains(1));
		assertNotNull(find(row(list, "Mountain Trail"), s(R.string.join_team)));

		// a private team's withdraw button leaves it too
		find(row(list, "Lake Swimmers"), s(R.string.withdraw_team)).performClick();
		await(() -> !((List<?>) f(state("teams", 2), "members")).contains(1));
		// After leaving, the private team's row no longer offers a withdraw button.
		assertFalse(texts(row(list, "Lake Swimmers")).contains(s(R.string.withdraw_team)));
	}

	@Test
	public void teamsTabButtonsActOnTheirOwnTeam() {
		// a row that showed a public team's join button, reused for a private team awaiting approval
		ListView list = teamList("4");
		TeamsAdapter adapter = (TeamsAdapter) list.getAdapter();
		int harbor = list.getPositionForView(row(list, "Harbor Runners"));
		int lake = list.getPositionForView(row(list, "Lake Swimmers"));
		// Binds the public team's row first, then passes it as convertView for the private team's
		// row, as ListView recycling would.
		View reused = adapter.getView(lake, adapter.getView(harbor, null, list), list);
		TextView waiting = reused.findViewById(R.id.interact_btn);
		assertEquals(s(R.string.waiting_aproval), waiting.getText().toString());
		assertEquals(View.VISIBLE, waiting.getVisibility());
		// Clicking the rebound button must not join team 1 for user 4, and the public team's row
		// still offers joining.
		waiting.performClick();
		settle();
		assertFalse(((List<?>) f(state("teams", 1), "members")).contains(4));
		assertNotNull(find(row(list, "Harbor Runners"), s(R.string.join_team)));

		// a member of a public team withdraws, then joins again from the same button
		list = teamList("2");
		TextView button = find(row(list, "Harbor Runners"), s(R.string.withdraw_team));
		button.performClick();
		// The same button object toggles: once the server change is awaited and the list laid out
		// again, its label flips.
		await(() -> !((List<?>) f(state("teams", 1), "members")).contains(2));
		rows(list);
		assertEquals(s(R.string.join_team), button.getText().toString());
		button.performClick();
		await(() -> ((List<?>) f(state("teams", 1), "members")).contains(2));
		rows(list);
		assertEquals(s(R.string.withdraw_team), button.getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "ja")
	public void boardRowReadsWholeAtTheDefaultWidth() {
		View cell = cells(board("1", "Harbor Runners")).get(0);
		settle();
		// Native graphics with the Japanese qualifier give real text measurement. The like line
		// must fit on one line, and the participate button may wrap to at most two lines.
		assertEquals(1, find(cell, "\u266aYou like this").getLineCount());
		TextView event = find(cell, s(R.string.participate_event));
		assertTrue(event.getWidth() > 0 && event.getLineCount() <= 2);
	}

	@Test
	public void boardPagesCommentsPicturesViewerAndProfile() {
		TeamBBS b = board("1", "Harbor Runners");
		// The first page holds five cells. One pull from the end adds a sixth, and a second pull
		// reports finish_messages.
		assertEquals(5, cells(b).size());
		assertTrue(texts(cells(b).get(0)).containsAll(List.of("Saturday long run, 20 km", "\u2606Harbor Runners", "Count me in")));
		pull(b.findViewById(R.id.sV), Mode.PULL_FROM_END);
		await(() -> cells(b).size() == 6);
		pull(b.findViewById(R.id.sV), Mode.PULL_FROM_END);
		await(() -> s(R.string.finish_messages).equals(ShadowToast.getTextOfLatestToast()));

		// after "load more" each post still acts on its own data
		find(cells(b).get(5), s(R.string.label_comment)).performClick();
		// The sixth cell's comment button opens post 9, so cells added by paging carry their own
		// data.
		assertEquals("9", ((HashMap<?, ?>) nextStarted().getSerializableExtra("info")).get("bbsid"));
		find(cells(b).get(0), s(R.string.label_comment)).performClick();
		Intent commentIntent = nextStarted();
		assertEquals("2", ((HashMap<?, ?>) commentIntent.getSerializableExtra("info")).get("bbsid"));
		CommentBBS comment = launch(commentIntent);
		((EditText) comment.findViewById(R.id.editComment)).setText("See you there");
		click(comment, R.id.send);
		await(comment::isFinishing);
		// The new comment is stored as post 2's second comment.
		assertEquals("See you there", f(comments(2).get(1), "text"));

		find(cells(b).get(1), s(R.string.label_add_photo)).performClick();
		settle();
		answerPick(b, picked);
		ImgUpl upload = follow();
		// Adding a photo to post 1 opens ImgUpl with source "4", post "1" and the picked file's
		// path.
		assertEquals("4", upload.getIntent().getStringExtra("source"));
		assertEquals("1", upload.getIntent().getStringExtra("bbsid"));
		assertEquals(PickedImage.path, upload.getIntent().getStringExtra("fileFullPath"));
		click(upload, R.id.btnUpload);
		// The upload is stored as a second comment on post 1, holding one picture.
		await(() -> comments(1).size() == 2);
		assertEquals("test picture", f(comments(1).get(1), "text"));
		assertEquals(1, ((List<?>) f(comments(1).get(1), "pics")).size());

		// The second ImageView of cell 1 opens the viewer with post 1's first picture, at the
		// server's upload/<id>.jpg.
		images(cells(b).get(1)).get(1).performClick();
		settle();
		Intent viewer = nextStarted();
		assertEquals(GallerySelect.class.getName(), viewer.getComponent().getClassName());
		Object pic = ((List<?>) f(state("posts", 1), "pics")).get(0);
		assertEquals(Common.server + "upload/" + f(pic, "id") + ".jpg", viewer.getStringArrayExtra("arrayFile")[0]);
		images(cells(b).get(0)).get(0).performClick();
		// The first ImageView of cell 0 starts an activity with trainingId "2".
		assertEquals("2", nextStarted().getStringExtra("trainingId"));

		pull(b.findViewById(R.id.sV), Mode.PULL_FROM_START);
		// A pull from the start reloads the first page, where the new comment and the uploaded
		// picture now show.
		await(() -> cells(b).size() == 5 && texts(cells(b).get(0)).contains("See you there"));
		assertTrue(texts(cells(b).get(1)).contains("test picture"));
	}

	@Test
	public void boardWithoutLoginLeavesOnlyTheLoginAlert() {
		TeamBBS b = launch(new Intent(app(), TeamBBS.class).putExtra("teamid", "1").putExtra("participant", "1"));
		// Launching without a login shows only the no_id alert. The progress dialog in pDialog
		// exists but is never left showing.
		assertEquals(s(R.string.no_id), latestAlertMessage());
		settle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(((ProgressDialog) ReflectionHelpers.getField(b, "pDialog")).isShowing());
	}

	@Test
	public void ownCommentGetsAPictureAndNewText() {
		TeamBBS b = board("1", "Harbor Runners");
		find(cells(b).get(0), s(R.string.label_edit)).performClick();
		Intent menuIntent = nextStarted();
		// The edit menu for the user's own comment on post 2 is opened with source "5" and bbsNo
		// "1".
		assertEquals("5", menuIntent.getStringExtra("source"));
		assertEquals("1", menuIntent.getStringExtra("bbsNo"));
		EditMenu menu = launch(menuIntent);
		click(menu, R.id.editpics);
		answerPick(menu, picked);
		ImgUpl upload = follow();
		assertEquals(PickedImage.path, upload.getIntent().getStringExtra("fileFullPath"));
		click(upload, R.id.btnUpload);
		// The picture attaches to the existing comment and leaves its text unchanged.
		await(() -> ((List<?>) f(comments(2).get(0), "pics")).size() == 1);
		assertEquals("Count me in", f(comments(2).get(0), "text"));

		menu = launch(menuIntent);
		click(menu, R.id.editcomm);
		Comment edit = follow();
		assertEquals("Count me in", text(edit, R.id.editComment));
		((EditText) edit.findViewById(R.id.editComment)).setText("Count me in twice");
		click(edit, R.id.send);
		await(edit::isFinishing);
		assertEquals("Count me in twice", f(comments(2).get(0), "text"));
	}

	@Test
	public void newPostsCarryTextPictureEventAndMailFlags() throws Exception {
		TeamBBS b = board("1", "Harbor Runners");
		click(b, R.id.post_bbs);
		BBSNewPost post = follow();
		// User 1 sees the mail option; user 2, further down, does not.
		assertEquals(View.VISIBLE, post.findViewById(R.id.send_mail).getVisibility());
		click(post, R.id.send_btn);
		// Sending with empty text is refused with an alert.
		assertEquals(s(R.string.txt_warning), latestAlertMessage());
		((EditText) post.findViewById(R.id.edit_message)).setText("Race day!");
		click(post, R.id.event_yes);
		click(post, R.id.mail_yes);
		click(post, R.id.send_btn);
		await(post::isFinishing);
		Object created = latestPost();
		assertEquals("Race day!", f(created, "text"));
		// The event and mail choices are stored on the new post, with mail as "1".
		assertTrue((Boolean) f(created, "event"));
		assertEquals("1", f(created, "mail"));

		b = board("2", "Harbor Runners");
		click(b, R.id.post_bbs);
		BBSNewPost picturePost = follow();
		assertEquals(View.INVISIBLE, picturePost.findViewById(R.id.send_mail).getVisibility());
		click(picturePost, R.id.send_pic_message);
		answerPick(picturePost, picked);
		settle();
		String up = Common.server;
		// An unreachable server makes the picture post fail; the server address is restored in
		// finally.
		Common.server = "http://127.0.0.1:1/";
		try {
			ShadowToast.reset();
			click(picturePost, R.id.send_btn);
			await(() -> s(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Common.server = up;
		}
		// A failed send keeps the editor open, so the same send can be retried.
		assertFalse(picturePost.isFinishing());
		click(picturePost, R.id.send_btn);
		// Waits for a post distinct from the earlier one, since latestPost only reads the largest
		// key.
		await(() -> latestPost() != created);
		Object withPicture = latestPost();
		assertEquals(1, ((List<?>) f(withPicture, "pics")).size());
		Map<String, byte[]> files = f(server, "files");
		// The stored picture bytes equal the picked file, under upload/<picture id>.jpg.
		assertArrayEquals(Files.readAllBytes(Paths.get(PickedImage.path)),
				files.get("upload/" + f(((List<?>) f(withPicture, "pics")).get(0), "id") + ".jpg"));
		assertFalse((Boolean) f(withPicture, "event"));
		await(picturePost::isFinishing);
	}

	@Test
	public void ownPostIsEditedWithAPictureThenLosesTwoPictures() {
		TeamBBS b = board("1", "Harbor Runners");
		find(cells(b).get(1), s(R.string.label_edit)).performClick();
		BBSNewPost edit = follow();
		assertEquals("Welcome to Harbor Runners!", text(edit, R.id.edit_message));
		// Editing an existing post hides the mail option.
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.send_mail).getVisibility());
		click(edit, R.id.send_pic_message);
		answerPick(edit, picked);
		settle();
		((EditText) edit.findViewById(R.id.edit_message)).setText("Welcome, runners");
		click(edit, R.id.send_btn);
		Object post = state("posts", 1);
		// The added picture makes two, so post 1 already had one picture.
		await(() -> ((List<?>) f(post, "pics")).size() == 2);
		assertEquals("Welcome, runners", f(post, "text"));
		BBSNewPost first = edit;
		await(first::isFinishing);

		pull(b.findViewById(R.id.sV), Mode.PULL_FROM_START);
		await(() -> texts(cells(b).get(1)).contains("Welcome, runners"));
		find(cells(b).get(1), s(R.string.label_edit)).performClick();
		edit = follow();
		ViewGroup gallery = edit.findViewById(R.id.newPost_gallery_pics);
		List<ImageView> thumbs = images(gallery);
		assertEquals(2, thumbs.size());
		// Each thumbnail's delete needs a confirmation, and the server drops one picture per
		// confirm.
		confirm(thumbs.get(0));
		await(() -> ((List<?>) f(post, "pics")).size() == 1);
		confirm(thumbs.get(1));
		await(() -> ((List<?>) f(post, "pics")).isEmpty());
		((EditText) edit.findViewById(R.id.edit_message)).setText("Welcome back, runners");
		click(edit, R.id.send_btn);
		BBSNewPost second = edit;
		await(second::isFinishing);
		assertEquals("Welcome back, runners", f(post, "text"));
	}

	@Test
	public void listBoardReadsLikesCommentsAndPicksAPicture() throws Exception {
		// post 2: the viewer's own comment, which the viewer does not like, then one the viewer likes
		Common.connect(List.of(new BasicNameValuePair("user_id", "2"), new BasicNameValuePair("bbs_id", "2"),
				new BasicNameValuePair("group_id", "1"), new BasicNameValuePair("comment_re_tx", "Bring water")),
				Common.postCommentBbs());
		// User 1 likes the second comment (bbs_no "2") on post 2.
		Common.connect(List.of(new BasicNameValuePair("user_id", "1"), new BasicNameValuePair("bbs_id", "2"),
				new BasicNameValuePair("bbs_no", "2"), new BasicNameValuePair("group_id", "1")), Common.postBbsLike());
		loginAs("1", "V");
		Bbs bbs = launch(new Intent(app(), Bbs.class).putExtra("teamid", "1"));
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) bbs.findViewById(R.id.listview_bbs))
				.getRefreshableView();
		await(() -> list.getAdapter() != null);
		// A post whose text holds markup characters is shown literally.
		assertNotNull(row(list, "Shirts & caps: \"club\" sizes <S> to <XL>, don't wait"));
		String welcome = "Welcome to Harbor Runners!";
		assertTrue(texts(row(list, welcome)).contains("Glad to be here"));
		List<String> event = texts(row(list, "Saturday long run, 20 km"));
		int liked = event.indexOf("\u266a1 person like this");
		// The like line appears after the first comment's text, so it belongs to the second
		// comment.
		assertTrue(event.toString(), liked > event.indexOf("Bring water"));
		find(row(list, welcome), s(R.string.likeb)).performClick();
		await(() -> ((List<?>) f(state("posts", 1), "likes")).contains(1));
		// After liking, the post reads as "you" plus one more person.
		assertTrue(texts(row(list, welcome)).contains("\u266a" + s(R.string.you) + s(R.string.more) + "1" + s(R.string.person) + s(R.string.like)));

		find(row(list, welcome), s(R.string.label_comment)).performClick();
		assertEquals("1", ((HashMap<?, ?>) nextStarted().getSerializableExtra("info")).get("bbsid"));
		find(row(list, welcome), s(R.string.label_add_photo)).performClick();
		settle();
		answerPick(bbs, picked);
		Intent upload = nextStarted();
		assertEquals(ImgUpl.class.getName(), upload.getComponent().getClassName());
		assertEquals("1", upload.getStringExtra("bbsid"));
		assertEquals("1", upload.getStringExtra("teamid"));
		assertEquals(PickedImage.path, upload.getStringExtra("fileFullPath"));

		// the shown list keeps its rows until the next page is handed to it on the main thread
		android.widget.ListAdapter shown = list.getAdapter();
		int before = shown.getCount();
		pull((PullToRefreshBase<?>) bbs.findViewById(R.id.listview_bbs), Mode.PULL_FROM_END);
		// Sleeping on the test thread keeps the main looper idle. The adapter already shown must
		// keep its count while the next page loads in the background.
		Thread.sleep(1500);
		assertEquals(before, shown.getCount());
		// The final count is six posts plus the list's header and footer entries.
		await(() -> list.getAdapter().getCount() == 6 + list.getHeaderViewsCount() + list.getFooterViewsCount());
	}

	@Test
	public void teamAndPosterNamesWithMarkupShowInTheTeamListAndListBoard() {
		// Names holding & and angle brackets must show literally, both in the teams tab and on the
		// list board.
		ReflectionHelpers.setField(state("teams", 4), "name", "Trail & <Peak>");
		ReflectionHelpers.setField(state("users", 2), "sur", "Suzuki & <Co>");
		assertNotNull(row(teamList("1"), "Trail & <Peak>"));

		Bbs bbs = launch(new Intent(app(), Bbs.class).putExtra("teamid", "1"));
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) bbs.findViewById(R.id.listview_bbs))
				.getRefreshableView();
		await(() -> list.getAdapter() != null);
		assertTrue(texts(row(list, "Saturday long run, 20 km")).contains("Suzuki & <Co> Hanako"));
	}

	@Test
	public void teamSettingsOpenCreateAndPrefectureOnly() {
		loginAs("1", "V");
		FriendsDiariesMain hub = launch(FriendsDiariesMain.class);
		click(hub, R.id.team_settings_btn);
		TeamSettings settings = follow();
		click(settings, R.id.manage_team);
		settle();
		// Manage team starts no activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		click(settings, R.id.create_team);
		TeamCreate create = follow();
		// Create team opens TeamCreate and finishes the settings screen.
		assertTrue(settings.isFinishing());
		click(create, R.id.team_addMember);
		settle();
		// Add member starts no activity, while the prefecture button opens Prefecture.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		click(create, R.id.prefecture_btn);
		Prefecture prefecture = follow();
		assertFalse(prefecture.isFinishing());
	}

	@Test
	public void teamScreensFinishOnLogoutAndLeaveNoReceiver() {
		loginAs("1", "V");
		// Each intent carries the extras its screen needs in order to start.
		Intent[] screens = {
				new Intent(app(), Team.class),
				new Intent(app(), TeamSettings.class),
				new Intent(app(), TeamCreate.class),
				new Intent(app(), TeamBBS.class).putExtra("teamid", "1").putExtra("participant", "1"),
				new Intent(app(), Bbs.class).putExtra("teamid", "1"),
				new Intent(app(), BBSNewPost.class).putExtra("userid", "1").putExtra("teamId", "1")
						.putExtra("source", "newPost").putExtra("adminflg", "1").putExtra("numpics", "0")
						.putExtra("eventflg", "0") };
		for (Intent screen : screens) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(screen), screen).setup();
			settle();
			// Ends paused, so the logout broadcast must still finish a screen that is not resumed.
			c.pause().resume().pause();
			app().sendBroadcast(new Intent("com.package.ACTION_LOGOUT"));
			settle();
			assertTrue(screen.getComponent().getClassName(), c.get().isFinishing());
			c.stop().destroy();
			// After destroy, no logout receiver may remain registered.
			assertEquals(screen.getComponent().getClassName(), 0, logoutReceivers());
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent i) {
		try {
			// Loads the component's class by name; a missing class becomes a test failure.
			return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static long logoutReceivers() {
		// Counts the application's registered receivers that listen for the logout action.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.getIntentFilter().hasAction("com.package.ACTION_LOGOUT")).count();
	}

	@Test
	public void moreOpensTheEventSearchPageAndATeamsEventsPage() throws Exception {
		loginAs("1", "V");
		More more = launch(More.class);
		click(more, R.id.search_event_btn);
		WebBrowserEvent page = follow();
		// The WebView is the first child of the activity's content frame.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		// A null team id gives the search page URL.
		assertEquals(Common.getEventUrl(null), url);
		// no team id: the search page, every public team's event posts
		String search = get(url);
		// The search page lists event posts of public teams only, so the lake team's post is
		// absent.
		assertTrue(search.contains("Harbor Runners") && search.contains("Saturday long run, 20 km"));
		assertFalse(search.contains("Open water session at the lake"));

		// A team's page lists only its event posts, with the participant count, and leaves out the
		// plain welcome post.
		String team1 = get(Common.getEventUrl("1"));
		assertTrue(team1.contains("Saturday long run, 20 km"));
		assertTrue(team1.contains("1 participant"));
		assertFalse(team1.contains("Welcome to Harbor Runners!"));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void likeEventAndCommentLikeTextsFollowTheTaps() {
		TeamBBS b = board("1", "Harbor Runners");
		View event = cells(b).get(0), welcome = cells(b).get(1);
		Object post1 = state("posts", 1), post2 = state("posts", 2);
		// At the start, user 2 alone likes post 1.
		assertTrue(texts(welcome).contains("\u266aSuzuki Hanako likes this"));

		find(welcome, s(R.string.likeb)).performClick();
		settle();
		assertTrue(texts(welcome).contains("\u266a" + s(R.string.you) + s(R.string.more) + "1" + s(R.string.person) + s(R.string.like)));
		// The server appends each liker, so after user 1 likes, the list reads [2, 1].
		await(() -> ((List<?>) f(post1, "likes")).equals(List.of(2, 1)));
		find(welcome, s(R.string.cancel_like)).performClick();
		settle();
		assertTrue(texts(welcome).contains("\u266aSuzuki Hanako" + s(R.string.like)));
		await(() -> ((List<?>) f(post1, "likes")).equals(List.of(2)));

		// a comment's count is the total including the viewer
		assertTrue(texts(welcome).contains("\u266a1 person like this"));
		// findLast picks the comment's cancel button, which comes after the post's.
		findLast(welcome, s(R.string.cancel_like)).performClick();
		await(() -> ((List<?>) f(comments(1).get(0), "likes")).isEmpty());
		assertFalse(texts(welcome).contains("\u266a1 person like this"));
		findLast(event, s(R.string.likeb)).performClick();
		await(() -> ((List<?>) f(comments(2).get(0), "likes")).equals(List.of(2, 1)));
		// Liking the comment on post 2 makes the total two people.
		assertTrue(texts(event).contains("\u266a2" + s(R.string.people)));

		assertFalse(texts(event).contains("\u266aSuzuki Hanako is participating"));
		// Participating appends user 1 after user 2; cancelling leaves only user 2.
		find(event, s(R.string.participate_event)).performClick();
		await(() -> ((List<?>) f(post2, "parts")).equals(List.of(2, 1)));
		assertTrue(texts(event).contains("\u266a" + s(R.string.you_part)));
		find(event, s(R.string.cancel_event)).performClick();
		await(() -> ((List<?>) f(post2, "parts")).equals(List.of(2)));
		assertTrue(texts(event).contains("\u266aSuzuki Hanako" + s(R.string.event)));
	}

	@Test
	public void listAndBoardsFollowPrivacyAndMembership() {
		ListView list = teamList("4");
		// Night Riders is hidden from user 4 but is listed for user 2.
		assertFalse(texts(list).contains("Night Riders"));
		assertNotNull(find(row(list, "Lake Swimmers"), s(R.string.waiting_aproval)));
		assertFalse(texts(row(list, "Mountain Trail")).contains(s(R.string.withdraw_team)));
		assertTrue(texts(teamList("2")).contains("Night Riders"));

		// User 1 sees Mountain Trail's board read-only: one cell, no post button and no like
		// buttons.
		TeamBBS open = board("1", "Mountain Trail");
		assertEquals(1, cells(open).size());
		assertEquals(View.INVISIBLE, open.findViewById(R.id.post_bbs).getVisibility());
		assertFalse(texts(cells(open).get(0)).contains(s(R.string.likeb)));

		ShadowToast.reset();
		// For user 5 the Lake Swimmers board shows no cells, only the finish_messages toast.
		TeamBBS closed = board("5", "Lake Swimmers");
		assertEquals(s(R.string.finish_messages), ShadowToast.getTextOfLatestToast());
		assertEquals(0, cells(closed).size());
	}
}
