/*
 * Runs as a single test that prints the server URL and follows Main to its first screen. When the
 * mail property is set and that screen is Login, it fills in the fields and follows the two hops a
 * successful login makes. It then lets the looper settle, prints every visible non-empty text in
 * the window's view tree, and renders the decor view to a PNG. Native graphics mode makes the
 * image hold real pixels.
 */
package support;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import jp.fenrevex.Main;
import jp.fenrevex.R;
import jp.fenrevex.login.Login;

/**
 * The start command (see README): opens the launcher against the replacement server, logs in with
 * -Dmail and -Dpassword when given, prints the screen reached and saves target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		System.out.println("Server: " + server.url());
		launch(Main.class);
		Activity screen = follow();
		String mail = System.getProperty("mail");
		// When no mail is given or the first screen is not Login, that first screen is the one
		// reported.
		if (screen instanceof Login && mail != null) {
			((EditText) screen.findViewById(R.id.editmail)).setText(mail);
			((EditText) screen.findViewById(R.id.editpws)).setText(System.getProperty("password", ""));
			click(screen, R.id.btnSave);
			// The first hop is Main again; if login fails, no activity starts and nextStarted
			// fails after its wait.
			launch(nextStarted());
			screen = follow();
		}
		// Two settle rounds give background loads time to reach the screen before it is captured.
		settle();
		settle();
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + screen.getClass().getName() + "\n" + texts);

		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative path: the file lands in the target directory under the working directory, which
		// must already exist.
		File out = new File("target/screen.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	private static void collect(View view, StringBuilder texts) {
		// isShown is false for any view with a hidden ancestor, so whole hidden subtrees are
		// skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
