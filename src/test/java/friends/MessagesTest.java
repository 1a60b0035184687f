/*
 * Drives the messaging screens end to end under Robolectric against the test server inherited from
 * AppTest as `server`. The screens covered are the inbox, conversation threads, composing text and
 * picture messages, accepting a friend request, push-token upload and logout handling. Each test
 * logs in with loginAs, launches or follows activities, and waits with await until background
 * loads have filled the views before reading them. The server's own collections (pushes, users,
 * tokens, files) are read or changed through reflection, to check what the app actually sent. A
 * @Before hook installs an in-memory media provider and a resolvable camera, so picture flows work
 * without a device.
 */
package friends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import common.Common;
import jp.fenrevex.GCMIntentService;
import jp.fenrevex.Main;
import jp.fenrevex.R;
import jp.fenrevex.SendMessage;
import jp.fenrevex.image.GallerySelect;
import support.AppTest;
import support.PickedImage;

/** Messages: inbox, conversation, text and picture messages, accepting a friend request, push. */
public class MessagesTest extends AppTest {

	/** The device's image store (MediaStore) as the host provides it: rows (_id, _data), newest first. */
	public static class ImageStore extends ContentProvider {
		/**
		 * Static, so it is shared between the provider instance Robolectric creates and the test
		 * code that fills it. The row id of a path is its index plus one, so the first image added
		 * gets id 1. It outlives test instances and is cleared in device() before each test.
		 */
		static final List<String> paths = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
			for (int id = paths.size(); id >= 1; id--) {
				// A URI ending in "media" returns every row, and a URI ending in a number returns
				// only that id. For example, with two paths and a URI ending in "/2", only the row
				// (2, second path) is added; any other last segment gives an empty cursor.
				if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals("" + id)) {
					c.addRow(new Object[] {id, paths.get(id - 1)});
				}
			}
			return c;
		}

		/**
		 * Only query is used by the app under test; the other overrides satisfy the abstract
		 * ContentProvider contract and store nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void device() {
		// The list is static, so without this clear the images from an earlier test would still
		// appear in the store.
		ImageStore.paths.clear();
		// Registers ImageStore under the MediaStore authority, so the app's queries on media
		// content URIs reach the list above.
		Robolectric.setupContentProvider(ImageStore.class, MediaStore.AUTHORITY);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// Gives ACTION_IMAGE_CAPTURE one resolvable activity, so the app's camera button finds a
		// handler. The tests then answer the capture themselves through receiveResult, and no
		// camera runs.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/** A real image file, added to the image store as a camera or gallery would. */
	private static File image(String name, int rgb) throws Exception {
		// Fills an 8 by 8 image with one colour, writes it as PNG into the app's cache directory
		// and appends its path. The new file thereby becomes the newest store row, with an id
		// equal to the new list size.
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64; i++) {
			// i walks the 64 pixels row by row, with x = i % 8 and y = i / 8; for example, i = 10
			// is pixel (2, 1).
			img.setRGB(i % 8, i / 8, rgb);
		}
		File f = new File(app().getCacheDir(), name);
		ImageIO.write(img, "png", f);
		ImageStore.paths.add(f.getPath());
		return f;
	}

	private static Uri lastImageUri() {
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageStore.paths.size());
	}

	private static String s(int id) {
		return app().getString(id);
	}

	private static boolean unread() {
		// Reads the "notifications" flag from the app's shared preferences; it reads false when
		// the key was never written.
		return app().getSharedPreferences(Common.PREFERENCES, Context.MODE_PRIVATE).getBoolean("notifications", false);
	}

	private static List<String[]> pushes() {
		// assertPushed reads each entry as [recipient id, text]; the list grows each time the app
		// asks the server to push.
		return ReflectionHelpers.getField(server, "pushes");
	}

	/** Waits for one more push while the main thread runs nothing: it must leave from the upload thread. */
	private static void awaitPushBeforeTheMainThreadRuns(int before) throws InterruptedException {
		// Sleeps on the test thread rather than using await, up to 1000 times 15 ms, about 15
		// seconds. The main looper therefore gets no turn to run queued tasks, so a push that
		// shows up here was sent from a background thread. The assertion afterwards requires
		// exactly one new push, not several.
		for (int i = 0; i < 1000 && pushes().size() == before; i++) {
			Thread.sleep(15);
		}
		assertEquals(before + 1, pushes().size());
	}

	private static void assertPushed(String to) {
		// Only the newest push is checked. Every caller sends as user 1, so the expected text is
		// that user's display name followed by the push_message string.
		String[] last = pushes().get(pushes().size() - 1);
		assertEquals(to, last[0]);
		assertEquals("Yamada Taro " + s(R.string.push_message), last[1]);
	}

	/** Another user's message, sent to the server as the app sends it. */
	private static void say(String from, String to, String text) throws Exception {
		List<NameValuePair> p = new ArrayList<>();
		p.add(new BasicNameValuePair("user_id", from));
		p.add(new BasicNameValuePair("m_user_id", to));
		p.add(new BasicNameValuePair("message_tx", text));
		// Goes straight through Common.connect with the parameters the app sends, bypassing any
		// screen. The server's reply, after trimming, must be "0".
		assertEquals("0", Common.connect(p, Common.sendMessageToFriend()).trim());
	}

	/** What a finger's pull does once released past the header or footer. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static void pull(PullToRefreshBase view, Mode from) {
		// Sets the library's private current mode, so the listener sees a pull from the header
		// (PULL_FROM_START) or the footer (PULL_FROM_END).
		ReflectionHelpers.setField(view, "mCurrentMode", from);
		// Puts the view into its refreshing state without scrolling. Then the registered refresh
		// listener is called directly, as the gesture would call it on release.
		view.setRefreshing(false);
		((PullToRefreshBase.OnRefreshListener) ReflectionHelpers.getField(view, "mOnRefreshListener")).onRefresh(view);
	}

	private static Messages inbox(int rows) {
		// Waits until the adapter exists and holds exactly `rows` entries, so callers read rows
		// only after the background load has been delivered.
		Messages m = launch(Messages.class);
		await(() -> m.adapter != null && m.adapter.getCount() == rows);
		return m;
	}

	private static View row(Messages m, int i) {
		// Asks the adapter for a fresh view of row i, with no convertView. Assertions therefore
		// read what getView binds for that position, whether or not the row is laid out on screen.
		return m.adapter.getView(i, null, m.messages_list.getRefreshableView());
	}

	private static String rowText(Messages m, int i, int id) {
		return ((TextView) row(m, i).findViewById(id)).getText().toString();
	}

	private static int shown(Messages m, int i, int id) {
		return row(m, i).findViewById(id).getVisibility();
	}

	private static Intent tap(Messages m, int i) {
		// Uses position i + 1 because the refreshable ListView carries one header entry ahead of
		// the adapter's rows. Returns the intent the click started.
		m.messages_list.getRefreshableView().performItemClick(null, i + 1, 0);
		return nextStarted();
	}

	private static IndividualMessage thread(String id) {
		// Opens a conversation as an inbox tap would: trainingId is the conversation id, and the
		// unread extra is "1".
		return launch(new Intent(app(), IndividualMessage.class).putExtra("trainingId", id).putExtra("unread", "1"));
	}

	private static LinearLayout cells(Activity a) {
		return a.findViewById(R.id.lLiM);
	}

	/** Row 0 (text) or 1 (picture) of conversation cell i. */
	private static ViewGroup part(LinearLayout cells, int i, int row) {
		// The indices follow the cell layout the tests expect: a cell's child 1 holds the message
		// body, whose child 0 is the text row and child 1 the picture row.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) cells.getChildAt(i)).getChildAt(1)).getChildAt(row);
	}

	private static String said(LinearLayout cells, int i) {
		return ((TextView) part(cells, i, 0).getChildAt(0)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The screen ListFriendsMain (source 2) opens for a friend. */
	private static SendMessage compose(String friend, String surname, String name) {
		// Starts SendMessage directly, with sender "1", the friend's id and name, and source 1,
		// skipping the friend picker.
		return launch(new Intent(app(), SendMessage.class).putExtra("userid", "1").putExtra("friendid", friend)
				.putExtra("surname", surname).putExtra("name", name).putExtra("source", 1));
	}

	private static void assertClosedToProfile(Intent next) {
		// After a successful send, SendMessage starts the friend's profile screen with the boolean
		// extra "finish" set to true.
		assertEquals(IndividualFriendView.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("finish", false));
	}

	/** The showing alert, also when a progress dialog was shown after it. */
	private static AlertDialog alert() {
		// A one-element array, because the lambda below can only capture effectively final locals.
		AlertDialog[] a = new AlertDialog[1];
		await(() -> {
			// Scans every dialog ever shown and keeps the last AlertDialog that is still showing.
			// ProgressDialog is excluded because it is itself an AlertDialog subclass, and a
			// progress dialog opened after the alert would otherwise be picked. await repeats the
			// scan until a match exists.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
					a[0] = (AlertDialog) d;
				}
			}
			return a[0] != null;
		});
		return a[0];
	}

	@Test
	public void composeFromTheInboxSendsATextToAFriendWithAPush() {
		loginAs("1", "Yamada Taro");
		FriendsDiariesMain hub = launch(FriendsDiariesMain.class);
		click(hub, R.id.messages_btn);
		Messages inbox = follow();
		// User 1's inbox holds two conversations, and the first one is unread: the star is shown
		// and the reply icon is hidden.
		await(() -> inbox.adapter != null && inbox.adapter.getCount() == 2);
		assertEquals("Suzuki Hanako", rowText(inbox, 0, R.id.name_friend));
		assertEquals("See you Saturday", rowText(inbox, 0, R.id.message_txt));
		assertEquals(View.VISIBLE, shown(inbox, 0, R.id.ic_star));
		assertEquals(View.INVISIBLE, shown(inbox, 0, R.id.reply_ic));
		assertEquals(View.INVISIBLE, shown(inbox, 1, R.id.ic_star));

		click(inbox, R.id.compose_btn);
		// The inbox's compose button opens the friend list with source 2, which is the picker
		// mode.
		Intent pick = nextStarted();
		assertEquals(2, pick.getIntExtra("source", 0));
		ListFriendsMain friends = launch(pick);
		await(() -> friends.adapter != null);
		// Clicks wherever friend "3" sits in the loaded id array, so the test does not depend on
		// list order.
		friends.list.performItemClick(null, Arrays.asList(friends.arrayId).indexOf("3"), 0);
		SendMessage send = follow();
		assertEquals("Sato", text(send, R.id.surname));
		type(send, R.id.edit_message, "Ride on Sunday?");
		click(send, R.id.send_btn);
		assertClosedToProfile(nextStarted());
		assertPushed("3");

		loginAs("3", "Sato Jiro");
		// Seen as user 3, the sent message is one unread conversation from user 1.
		Messages jiro = inbox(1);
		assertEquals("Yamada Taro", rowText(jiro, 0, R.id.name_friend));
		assertEquals("Ride on Sunday?", rowText(jiro, 0, R.id.message_txt));
		assertEquals(View.VISIBLE, shown(jiro, 0, R.id.ic_star));
	}

	@Test
	public void inboxShowsAFriendNameWithMarkup() {
		Map<Integer, Object> users = ReflectionHelpers.getField(server, "users");
		// Changes user 2's surname on the server to one holding & and angle brackets. The inbox
		// must show it literally, neither parsed as markup nor shown escaped.
		ReflectionHelpers.setField(users.get(2), "sur", "Suzuki & <Co>");
		loginAs("1", "Yamada Taro");
		assertEquals("Suzuki & <Co> Hanako", rowText(inbox(2), 0, R.id.name_friend));
	}

	@Test
	public void openingAThreadMarksItReadAndAReplyShowsFirst() {
		loginAs("1", "Yamada Taro");
		// Starting Main and following its next screen lets the app store the unread flag. It is
		// true here, and false at the end, once the thread has been read.
		launch(Main.class);
		follow();
		assertTrue(unread());
		Intent open = tap(inbox(2), 0);
		// Tapping an unread row passes unread "1"; the value is trimmed so only the digit is
		// compared.
		assertEquals("1", open.getStringExtra("unread").trim());
		IndividualMessage conv = launch(open);
		LinearLayout cells = cells(conv);
		// The seeded conversation has two messages, shown newest first.
		await(() -> cells.getChildCount() == 2);
		assertEquals("See you Saturday", said(cells, 0));
		assertEquals("Are you coming on Saturday?", said(cells, 1));

		type(conv, R.id.inividual_message_txt, "Yes, 7am");
		click(conv, R.id.send_btn);
		// The reply is added as the new first cell, giving three.
		await(() -> cells.getChildCount() == 3 && said(cells, 0).equals("Yes, 7am"));
		assertEquals(s(R.string.message_sent), ShadowToast.getTextOfLatestToast());
		assertPushed("2");

		click(conv, R.id.back);
		Messages inbox = follow();
		await(() -> inbox.adapter != null && inbox.adapter.getCount() == 2);
		assertEquals("Yes, 7am", rowText(inbox, 0, R.id.message_txt));
		// Back in the inbox, the conversation shows the reply with no unread star, and the reply
		// icon marks it as answered.
		assertEquals(View.INVISIBLE, shown(inbox, 0, R.id.ic_star));
		assertEquals(View.VISIBLE, shown(inbox, 0, R.id.reply_ic));
		launch(Main.class);
		follow();
		assertFalse(unread());
	}

	@Test
	public void friendRequestFromTheHubIsAcceptedWithAMessageOnce() {
		loginAs("1", "Yamada Taro");
		click(launch(FriendsDiariesMain.class), R.id.friend_requests_btn);
		ListFriendsMain requests = follow();
		await(() -> requests.adapter != null);
		// Only user 4 has a pending friend request to user 1.
		assertArrayEquals(new String[] {"4"}, requests.arrayId);
		requests.list.performItemClick(null, 0, 0);
		IndividualFriendView profile = follow();
		await(() -> text(profile, R.id.surname_txt).equals("Tanaka"));
		// While the request is pending, the profile's message button reads as an accept button.
		assertEquals(s(R.string.accept_request), text(profile, R.id.message_btn));
		click(profile, R.id.message_btn);
		Intent accept = nextStarted();
		SendMessage send = launch(accept);
		// In accept mode both picture buttons are hidden, so the accepting message is text only.
		assertEquals(View.INVISIBLE, send.findViewById(R.id.send_pic_message).getVisibility());
		assertEquals(View.INVISIBLE, send.findViewById(R.id.take_pic_message).getVisibility());
		type(send, R.id.edit_message, "Welcome aboard");
		click(send, R.id.send_btn);
		assertClosedToProfile(nextStarted());
		assertPushed("4");
		ListFriendsMain friends = launch(ListFriendsMain.class);
		await(() -> friends.adapter != null);
		assertTrue(Arrays.asList(friends.arrayId).contains("4"));
		// After accepting, user 4 is among the friends, and the source 4 list loads with no ids at
		// all.
		ListFriendsMain left = launch(new Intent(app(), ListFriendsMain.class).putExtra("source", 4));
		await(() -> left.adapter != null);
		assertEquals(0, left.arrayId.length);

		// Replaying the same accept intent must fail with the sending error, because the request
		// has already been accepted.
		SendMessage again = launch(accept);
		type(again, R.id.edit_message, "Welcome again");
		click(again, R.id.send_btn);
		assertEquals(s(R.string.error_sending), latestAlertMessage());

		loginAs("4", "Tanaka Yuki");
		Messages yuki = inbox(1);
		assertEquals("Welcome aboard", rowText(yuki, 0, R.id.message_txt));
		assertEquals(View.VISIBLE, shown(yuki, 0, R.id.ic_star));
	}

	@Test
	public void theTokenGoesToTheServerOnTheSecondStartAndAPushShowsOnTheSplash() {
		loginAs("1", "Yamada Taro");
		Map<Integer, String[]> tokens = ReflectionHelpers.getField(server, "tokens");
		launch(Main.class);
		follow();
		// The first start obtains a GCM registration id and keeps it locally, but uploads nothing
		// to the server yet.
		String token = GCMRegistrar.getRegistrationId(app());
		assertFalse(token.isEmpty());
		assertFalse(tokens.containsKey(1));
		launch(Main.class);
		follow();
		// The second start uploads the token under user 1, together with "2" as the second stored
		// value.
		assertEquals(token, tokens.get(1)[0]);
		assertEquals("2", tokens.get(1)[1]);

		// Main must be showing when the push arrives, for the service to raise a toast.
		launch(Main.class);
		Intent push = new Intent(app(), GCMIntentService.class).putExtra("message", "Suzuki Hanako wrote");
		// Runs the GCM service directly on the push intent. Its message must appear as a toast
		// with the "New Message: " prefix.
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		await(() -> "New Message: Suzuki Hanako wrote".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aPictureFromTheGalleryIsSentAloneAndMarkedInTheInbox() throws Exception {
		loginAs("1", "Yamada Taro");
		SendMessage send = compose("2", "Suzuki", "Hanako");
		click(send, R.id.send_pic_message);
		answerPick(send, PickedImage.make(8, 8, "png"));
		settle();
		assertEquals(View.VISIBLE, send.findViewById(R.id.pic_tosend_message).getVisibility());
		// Counts the pushes before sending, so that exactly one more can be required.
		int pushed = pushes().size();
		click(send, R.id.send_btn);
		awaitPushBeforeTheMainThreadRuns(pushed);
		await(send::isFinishing);
		assertEquals(s(R.string.message_sent), ShadowToast.getTextOfLatestToast());
		assertPushed("2");
		// The uploaded bytes must equal the picked file's bytes, found among any of the server's
		// stored files.
		byte[] picked = Files.readAllBytes(Paths.get(PickedImage.path));
		Map<String, byte[]> files = ReflectionHelpers.getField(server, "files");
		assertTrue(files.values().stream().anyMatch(f -> Arrays.equals(picked, f)));

		// a conversation's picker takes the same column
		IndividualMessage conv = thread("1");
		click(conv, R.id.send_pic);
		answerPick(conv, PickedImage.make(8, 8, "png"));
		settle();
		// The conversation keeps the same path in fileFullPath that the picker's query returned.
		assertEquals(PickedImage.path, ReflectionHelpers.getField(conv, "fileFullPath"));

		loginAs("2", "Suzuki Hanako");
		Messages hanako = inbox(1);
		// Seen as user 2, the conversation row shows the attachment icon, and it is unread.
		assertEquals(View.VISIBLE, shown(hanako, 0, R.id.ic_attachment));
		assertEquals(View.INVISIBLE, shown(hanako, 0, R.id.reply_ic));
	}

	@Test
	public void aCancelledCameraLeavesATextSendAndAnEmptyOneIsRefused() throws Exception {
		loginAs("1", "Yamada Taro");
		SendMessage send = compose("2", "Suzuki", "Hanako");
		click(send, R.id.take_pic_message);
		Intent shot = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// A cancelled capture attaches nothing, so sending with empty text is refused with an
		// alert.
		shadowOf(send).receiveResult(shot, Activity.RESULT_CANCELED, null);
		click(send, R.id.send_btn);
		assertEquals(s(R.string.error_sending), latestAlertMessage());
		// a camera that stores no photo leaves the gallery's older one out
		image("older.png", 0xff0000);
		click(send, R.id.take_pic_message);
		// A result of RESULT_OK with an empty intent stands for a camera that saved nothing. The
		// capture button stays visible, and no preview appears.
		shadowOf(send).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, send.findViewById(R.id.take_pic_message).getVisibility());
		assertFalse(send.findViewById(R.id.pic_tosend_message).getVisibility() == View.VISIBLE);
		type(send, R.id.edit_message, "No photo today");
		click(send, R.id.send_btn);
		assertClosedToProfile(nextStarted());

		loginAs("2", "Suzuki Hanako");
		Messages hanako = inbox(1);
		assertEquals("No photo today", rowText(hanako, 0, R.id.message_txt));
		// The text arrives alone: the row shows no attachment icon.
		assertEquals(View.INVISIBLE, shown(hanako, 0, R.id.ic_attachment));
	}

	@Test
	public void aCameraReplySendsTheNewPhotoAndAfterATextItsViewerOpensTheFullPicture() throws Exception {
		loginAs("1", "Yamada Taro");
		// This image exists before any capture, so it must never be taken for the new photo.
		image("earlier.png", 0xff0000);
		IndividualMessage conv = thread("1");
		LinearLayout cells = cells(conv);
		await(() -> cells.getChildCount() == 2);
		PullToRefreshBase<?> view = conv.findViewById(R.id.message_view);
		// Loads the older page first and waits for the refresh to end, so that load is finished
		// before the picture steps.
		pull(view, Mode.PULL_FROM_END);
		await(() -> !view.isRefreshing());

		click(conv, R.id.take_pic);
		// A capture answered before any new image is stored shows no taken picture.
		shadowOf(conv).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent());
		assertFalse(conv.findViewById(R.id.pic_taken).getVisibility() == View.VISIBLE);

		click(conv, R.id.take_pic);
		Intent shot = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The new photo is stored after the capture intent has started, as a camera would store
		// it.
		File photo = image("summit.png", 0x00aa00);
		// Lays the preview view out 50 pixels high, so it has a size when the capture result is
		// handled.
		conv.findViewById(R.id.pic_tosend).layout(0, 0, 0, 50);
		shadowOf(conv).receiveResult(shot, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, conv.findViewById(R.id.pic_taken).getVisibility());
		int pushed = pushes().size();
		click(conv, R.id.send_btn);
		awaitPushBeforeTheMainThreadRuns(pushed);
		// The picture message becomes a new first cell whose picture row is visible.
		await(() -> cells.getChildCount() == 3);
		assertEquals(View.VISIBLE, part(cells, 0, 1).getVisibility());
		assertPushed("2");

		type(conv, R.id.inividual_message_txt, "From the summit");
		click(conv, R.id.send_btn);
		await(() -> cells.getChildCount() == 3 && said(cells, 0).equals("From the summit"));
		// After the text reply, the newest cell has no picture row, and the picture cell moves to
		// index 1.
		assertEquals(View.GONE, part(cells, 0, 1).getVisibility());
		assertEquals(View.VISIBLE, part(cells, 1, 1).getVisibility());
		// Clicking that thumbnail opens GallerySelect with a full-size URL (not one containing
		// "_sq_s"). Fetching that URL returns exactly the photo file's bytes.
		assertTrue(part(cells, 1, 1).getChildAt(0).performClick());
		Intent viewer = nextStarted();
		assertEquals(GallerySelect.class.getName(), viewer.getComponent().getClassName());
		String full = viewer.getStringArrayExtra("arrayFile")[0];
		assertFalse(full.contains("_sq_s"));
		try (InputStream in = new URL(full).openStream()) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void aConversationPagesThreeAtATimeAndReloadsTheNewestAfterAReply() throws Exception {
		// Three newer messages from user 2 are added to the two seeded ones, five in all.
		say("2", "1", "Yes");
		say("2", "1", "Bring a light");
		say("2", "1", "7am at the bridge");
		loginAs("1", "Yamada Taro");
		IndividualMessage conv = thread("1");
		LinearLayout cells = cells(conv);
		// The first page holds three messages, newest first, so the oldest of the three is at
		// index 2.
		await(() -> cells.getChildCount() == 3);
		assertEquals("7am at the bridge", said(cells, 0));
		assertEquals("Yes", said(cells, 2));
		PullToRefreshBase<?> view = conv.findViewById(R.id.message_view);
		pull(view, Mode.PULL_FROM_END);
		// A pull from the end appends the two older messages.
		await(() -> cells.getChildCount() == 5);
		assertEquals("Are you coming on Saturday?", said(cells, 4));
		pull(view, Mode.PULL_FROM_END);
		// With nothing older left, the pull disables pulling, ends the refresh and adds no cells.
		await(() -> view.getMode() == Mode.DISABLED);
		assertFalse(view.isRefreshing());
		assertEquals(5, cells.getChildCount());

		click(conv, R.id.send_btn);
		// Sending with empty text only shows the txt_warning toast.
		assertEquals(s(R.string.txt_warning), ShadowToast.getTextOfLatestToast());
		type(conv, R.id.inividual_message_txt, "On my way");
		click(conv, R.id.send_btn);
		// After a reply, the thread reloads to its first page: three cells, the reply first, then
		// the newest earlier message.
		await(() -> cells.getChildCount() == 3 && said(cells, 0).equals("On my way"));
		assertEquals("7am at the bridge", said(cells, 1));
	}

	@Test
	public void aFailedConversationLoadShowsAnErrorAndRetries() {
		loginAs("1", "Yamada Taro");
		String up = Common.server;
		// Nothing listens on loopback port 1, so the load fails. Common.server is static and is
		// restored in finally, so the retry and the later tests reach the test server again.
		Common.server = "http://127.0.0.1:1/";
		AlertDialog error;
		IndividualMessage conv;
		try {
			conv = thread("1");
			error = alert();
		} finally {
			Common.server = up;
		}
		assertEquals(s(R.string.data_error), shadowOf(error).getMessage().toString());
		// The positive button retries; with the server restored, the two seeded messages load.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LinearLayout cells = cells(conv);
		await(() -> cells.getChildCount() == 2);
	}

	@Test
	public void aRefusedReplyOrAnUnreachableUploadSaysSo() throws Exception {
		loginAs("3", "Sato Jiro");
		// As user 3, opening conversation 1 and replying gets the reply refused by the server.
		IndividualMessage other = thread("1");
		settle();
		type(other, R.id.inividual_message_txt, "Hello");
		click(other, R.id.send_btn);
		Dialog sending = ShadowDialog.getLatestDialog();
		await(() -> s(R.string.error_sending).equals(ShadowToast.getTextOfLatestToast()));
		// The sending dialog must close when the error toast appears.
		assertFalse(sending.isShowing());

		loginAs("1", "Yamada Taro");
		SendMessage send = compose("2", "Suzuki", "Hanako");
		click(send, R.id.send_pic_message);
		answerPick(send, PickedImage.make(8, 8, "png"));
		// Both a composer and a conversation hold a picked picture before the server is made
		// unreachable.
		IndividualMessage conv = thread("1");
		LinearLayout cells = cells(conv);
		await(() -> cells.getChildCount() == 2);
		click(conv, R.id.send_pic);
		answerPick(conv, PickedImage.make(8, 8, "png"));
		settle();
		String up = Common.server;
		Common.server = "http://127.0.0.1:1/";
		try {
			click(send, R.id.send_btn);
			await(() -> s(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
			// Clears the toasts, so the next await cannot match the first connection error.
			ShadowToast.reset();
			click(conv, R.id.send_btn);
			await(() -> s(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Common.server = up;
		}
	}

	@Test
	public void anInboxPageOpensItsOwnRows() {
		loginAs("1", "Yamada Taro");
		Messages inbox = inbox(2);
		inbox.maxNum = 1; // pages of one: the second conversation comes again as the next page
		pull(inbox.messages_list, Mode.PULL_FROM_END);
		// A pull from the end appends the next one-row page after the two rows, three in all; row
		// 2 carries the repeated conversation's text.
		await(() -> inbox.adapter.getCount() == 3 && !inbox.messages_list.isRefreshing());
		assertEquals("Thanks for the photos", rowText(inbox, 2, R.id.message_txt));
		// Tapping row 0 still opens conversation 1, so item clicks follow the grown list.
		assertEquals("1", tap(inbox, 0).getCharSequenceExtra("trainingId").toString());
	}

	@Test
	public void theInboxThePickerAndTheComposerLeaveNoLogoutReceiverAndStillCloseOnLogout() {
		loginAs("1", "Yamada Taro");
		List<ActivityController<? extends Activity>> screens = Arrays.asList(Robolectric.buildActivity(Messages.class),
				Robolectric.buildActivity(ListFriendsMain.class, new Intent(app(), ListFriendsMain.class).putExtra("source", 2)),
				Robolectric.buildActivity(SendMessage.class, new Intent(app(), SendMessage.class).putExtra("userid", "1")
						.putExtra("friendid", "2").putExtra("source", 1)));
		for (ActivityController<? extends Activity> c : screens) {
			// Pause then resume must leave exactly one logout receiver registered.
			c.setup().pause().resume();
			String name = c.get().getClass().getSimpleName();
			assertEquals(name, 1, logoutReceivers());
			// The logout broadcast must finish the screen.
			app().sendBroadcast(new Intent("com.package.ACTION_LOGOUT"));
			settle();
			assertTrue(name, c.get().isFinishing());
			c.pause().stop().destroy();
			// After destroy, no logout receiver may remain registered.
			assertEquals(name, 0, logoutReceivers());
		}
	}

	private static long logoutReceivers() {
		// Counts the application's registered receivers whose filter holds the logout action.
		return shadowOf((Application) app()).getRegisteredReceivers().stream()
				.filter(r -> r.intentFilter.hasAction("com.package.ACTION_LOGOUT")).count();
	}

	@Test
	public void theInboxPullsOlderUntilTheEndThenReloadsFromTheStartAndMayBeEmpty() throws Exception {
		loginAs("1", "Yamada Taro");
		Messages inbox = inbox(2);
		pull(inbox.messages_list, Mode.PULL_FROM_END);
		// With no older conversations, a pull from the end shows finish_messages, stops refreshing
		// and limits pulling to the start.
		await(() -> s(R.string.finish_messages).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(inbox.messages_list.isRefreshing());
		assertEquals(Mode.PULL_FROM_START, inbox.messages_list.getMode());
		assertEquals(2, inbox.adapter.getCount());

		say("3", "1", "Coffee after?");
		// After user 3 writes, a pull from the start reloads from the top and reopens both ends.
		// The count stays two, with the new message first and unread, in conversation "2".
		pull(inbox.messages_list, Mode.PULL_FROM_START);
		await(() -> !inbox.messages_list.isRefreshing());
		assertEquals(Mode.BOTH, inbox.messages_list.getMode());
		assertEquals(2, inbox.adapter.getCount());
		assertEquals("Coffee after?", rowText(inbox, 0, R.id.message_txt));
		assertEquals(View.VISIBLE, shown(inbox, 0, R.id.ic_star));
		Intent open = tap(inbox, 0);
		assertEquals("2", open.getCharSequenceExtra("trainingId").toString());

		loginAs("5", "Ito Ken");
		Messages empty = launch(Messages.class);
		// User 5 has no conversations. The loading dialog closes, and no adapter is created.
		Dialog loading = ShadowDialog.getLatestDialog();
		await(() -> !loading.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(empty.adapter == null);
		// A pull on the empty inbox still ends, and compose still opens the friend list.
		pull(empty.messages_list, Mode.PULL_FROM_START);
		await(() -> !empty.messages_list.isRefreshing());
		click(empty, R.id.compose_btn);
		assertEquals(ListFriendsMain.class.getName(), nextStarted().getComponent().getClassName());
	}
}
