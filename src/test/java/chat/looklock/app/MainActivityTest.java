package chat.looklock.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  static MainActivity start(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  @Test
  public void startsProtectedWithItsChannels() {
    MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
    assertEquals("chat.looklock.app", activity.getPackageName());
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertTrue(FlutterSide.call(activity, "chat.looklock.app/video", "play").notImplemented);
  }
}
