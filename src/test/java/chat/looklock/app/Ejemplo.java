/*
 * Runs MainActivity once under Robolectric and prints what the Flutter side would see, driven by
 * two comma-separated system properties. Reason codes in "motivos" are recorded as earlier deaths
 * of the app before launch. Entries of "compartir" become ACTION_SEND intents: the first starts
 * the activity and each later one arrives through newIntent. For each share it prints what Java
 * sent toward Flutter, the leerCompartido answer and the copy's size, then clears the share so the
 * next one is read on its own.
 */
package chat.looklock.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/**
 * The start: Android (Robolectric) launches MainActivity and this plays Flutter's side.
 * mvn -q test -Dtest=Ejemplo -Dmotivos=6,4 -Dcompartir=/path/photo.webp,hello,/path/doc.pdf
 */
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {

  @Test
  public void run() {
    // Earlier deaths of the app, in the order given, as Android records them.
    ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
    // Each record is one minute newer than the last, because the += runs before use. With
    // -Dmotivos=6,4 the 6 is stamped 59 minutes ago and the 4 is stamped 58 minutes ago, so the
    // last reason given is the most recent.
    long when = System.currentTimeMillis() - 3_600_000;
    for (String reason : items("motivos")) {
      shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
          .setProcessName("chat.looklock.app").setReason(Integer.parseInt(reason.trim()))
          .setTimestamp(when += 60_000).build());
    }
    List<String> shares = items("compartir");
    Intent first = shares.isEmpty() ? new Intent(Intent.ACTION_MAIN) : share(shares.get(0));
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, first).setup();
    MainActivity activity = controller.get();
    // This is the executor's live list, so it keeps filling as intents arrive. Clearing it after
    // each share keeps the report per share.
    List<String> toFlutter = activity.getFlutterEngine().getDartExecutor().sentToDart;
    boolean secure = (activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    System.out.println("FLAG_SECURE: " + secure);
    System.out.println("motivoMuerte: " + FlutterSide.call(activity, activity.canalDiagnostico, "motivoMuerte"));
    System.out.println("video: " + FlutterSide.call(activity, "chat.looklock.app/video", "play"));
    for (int k = 0; k < shares.size(); k++) {
      // The first share came with the launch intent, so only the later ones need newIntent.
      if (k > 0) controller.newIntent(share(shares.get(k)));
      System.out.println("share " + shares.get(k) + ": Java told Flutter "
          + (toFlutter.isEmpty() ? "nothing" : String.join(", ", toFlutter)));
      toFlutter.clear();
      Object read = FlutterSide.call(activity, activity.canalCompartir, "leerCompartido").value;
      System.out.println("  leerCompartido: " + read);
      // Only a file share yields a map with strRuta. Text shares and refusals are printed but have
      // no copy to measure.
      if (read instanceof Map && ((Map<?, ?>) read).get("strRuta") != null) {
        File copy = new File((String) ((Map<?, ?>) read).get("strRuta"));
        System.out.println("  " + copy + ": " + copy.length() + " bytes");
      }
      FlutterSide.call(activity, activity.canalCompartir, "limpiarCompartido");
    }
  }

  private static List<String> items(String property) {
    String value = System.getProperty(property, "");
    return value.isEmpty() ? List.of() : List.of(value.split(","));
  }

  /** A file is shared as a stream typed by its extension, anything else as text. */
  private static Intent share(String item) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    File file = new File(item);
    // Only an existing regular file counts. A missing path is sent as text.
    if (file.isFile()) {
      String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
      intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
      // The absolute path keeps the URI complete when the property gives a relative path.
      intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file.getAbsoluteFile()));
    } else {
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, item);
    }
    return intent;
  }
}
