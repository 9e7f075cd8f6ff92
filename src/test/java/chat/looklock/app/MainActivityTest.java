/*
 * Robolectric tests of MainActivity as Flutter sees it: each test starts the activity with an
 * intent, calls its channels through FlutterSide and checks the answers. They cover the
 * FLAG_SECURE window, the diagnostics report of recent exit reasons, and the share channel. That
 * channel reads ACTION_SEND text or streams, copies files into the cache's compartido folder, and
 * answers with a map or an error. SharingProvider acts as another app's content provider.
 * readFromProvider sets its static fields, and those values stay until the next call changes them.
 */
package chat.looklock.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Channel of the share calls. A share that arrives while the activity is open is expected to be
   * announced as this name plus " hayCompartido".
   */
  private static final String SHARE = "chat.looklock.app/compartir";
  private static final long MB = 1024 * 1024;

  /** Another app's provider, serving one file under the name, size and type that a test gives. */
  public static class SharingProvider extends ContentProvider {
    /**
     * These fields are static because Robolectric builds the provider instance itself. query,
     * getType and openFile read them at call time, so a test can change them after the provider
     * exists.
     */
    static String name;
    static Long size;
    static String type;
    static File file;
    static Thread openedOn;

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return type; }
    /**
     * Ignores the requested columns and always returns one row. A null size leaves the SIZE column
     * null, which is how a test offers a file of unknown size.
     */
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[]{name, size});
      return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      openedOn = Thread.currentThread();
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }

  static MainActivity start(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static Intent sendText(String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  static Intent sendStream(Uri uri, String type) {
    return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
  }

  static FlutterSide read(MainActivity activity) {
    return FlutterSide.call(activity, SHARE, "leerCompartido");
  }

  static File file(byte[] bytes) throws Exception {
    File file = File.createTempFile("shared", null);
    Files.write(file.toPath(), bytes);
    return file;
  }

  /** Shares a file from another app's provider (package "otra.app") and reads it. */
  static Map<?, ?> readFromProvider(String name, Long size, String type, File file) throws Exception {
    ProviderInfo info = new ProviderInfo();
    info.authority = "otra.app.archivos";
    info.packageName = "otra.app";
    Robolectric.buildContentProvider(SharingProvider.class).create(info);
    SharingProvider.name = name;
    SharingProvider.size = size;
    SharingProvider.type = type;
    SharingProvider.file = file;
    return (Map<?, ?>) read(start(sendStream(Uri.parse("content://otra.app.archivos/1"), "*/*"))).value;
  }

  @Test
  public void startsProtectedWithItsChannels() {
    MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
    assertEquals("chat.looklock.app", activity.getPackageName());
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertTrue(FlutterSide.call(activity, "chat.looklock.app/video", "play").notImplemented);
  }

  @Test
  public void tellsTheLastFiveExitReasons() {
    MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
    String channel = "chat.looklock.app/diagnostico";
    assertEquals("sin registro de cierre reciente", FlutterSide.call(activity, channel, "motivoMuerte").value);
    // Six records for five places, so the oldest one, an ANR, must drop out. The code 99 is not a
    // known reason.
    int[] reasons = {ApplicationExitInfo.REASON_ANR, 99, ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_LOW_MEMORY};
    ActivityManager am = activity.getSystemService(ActivityManager.class);
    for (int k = 0; k < reasons.length; k++) {
      shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
          .setProcessName("chat.looklock.app").setReason(reasons[k]).setTimestamp((k + 1) * 1000L + 999).build());
    }
    // Newest first, one line per record: the reason, a dash and that number. An unknown code
    // prints as desconocido with its value.
    assertEquals("el sistema se quedo sin memoria - 6\n"
        + "fallo de Java/Kotlin sin capturar - 5\n"
        + "fallo de Java/Kotlin sin capturar - 4\n"
        + "fallo de Java/Kotlin sin capturar - 3\n"
        + "desconocido (99) - 2", FlutterSide.call(activity, channel, "motivoMuerte").value);
    assertTrue(FlutterSide.call(activity, channel, "otro").notImplemented);
  }

  @Test
  public void readsSharedTextAndFile() throws Exception {
    assertEquals(Map.of("strTexto", "hola"), read(start(sendText("hola"))).value);

    byte[] bytes = "%PDF-1.4 informe".getBytes();
    MainActivity activity = start(sendStream(Uri.fromFile(file(bytes)), "application/pdf"));
    Map<?, ?> shared = (Map<?, ?>) read(activity).value;
    // A file URI carries no display name, so the expected copy is named compartido with the
    // extension of the Intent's type.
    File copy = new File(activity.getCacheDir(), "compartido/compartido.pdf");
    assertEquals(Map.of("strRuta", copy.getAbsolutePath(), "strNombre", "compartido.pdf",
        "strMime", "application/pdf"), shared);
    assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
  }

  @Test
  public void aShareWhileOpenTellsFlutterAndReplacesThePendingOne() {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, sendText("uno")).setup();
    MainActivity activity = controller.get();
    // A plain ACTION_MAIN while open must tell Flutter nothing. Only a share sends hayCompartido,
    // and "dos" replaces the unread "uno".
    controller.newIntent(new Intent(Intent.ACTION_MAIN));
    assertTrue(activity.getFlutterEngine().getDartExecutor().sentToDart.isEmpty());
    controller.newIntent(sendText("dos"));
    assertEquals(List.of(SHARE + " hayCompartido"), activity.getFlutterEngine().getDartExecutor().sentToDart);
    assertEquals(Map.of("strTexto", "dos"), read(activity).value);
  }

  @Test
  public void forgetsTheShare() {
    MainActivity activity = start(sendText("hola"));
    // Expecting "null" rules out an error or notImplemented, and a read after clearing must also
    // give "null".
    assertEquals("null", FlutterSide.call(activity, SHARE, "limpiarCompartido").toString());
    assertEquals("null", read(activity).toString());
  }

  /**
   * From "carpeta/in*fo?rme" the folder part and the * and ? are dropped, giving informe plus the
   * extension taken from application/pdf.
   */
  @Test
  public void namesTheCopyFromTheProvider() throws Exception {
    // The provider's type comes before the Intent's, and gives the extension.
    assertEquals("informe.pdf", readFromProvider("carpeta/in*fo?rme", 3L, "application/pdf", file(new byte[3])).get("strNombre"));
    // Removing * and ? from "*?" leaves no name, so the copy falls back to compartido with the
    // type's extension.
    assertEquals("compartido.pdf", readFromProvider("*?", 3L, "application/pdf", file(new byte[3])).get("strNombre"));
  }

  @Test
  public void copiesSmallPicturesAndReencodesTheOthers() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    File png = file(out.toByteArray());
    // A real 40 by 30 PNG, stated at its own length, keeps its type.
    assertEquals("image/png", readFromProvider("foto.png", png.length(), "image/png", png).get("strMime"));
    assertEquals("anim.gif", readFromProvider("anim.gif", null, "image/gif", file(new byte[3])).get("strNombre"));

    // The same PNG stated at 6 MB comes back re-encoded as JPEG with the extension changed.
    // Decoding it shows the width of 40 is kept.
    Map<?, ?> big = readFromProvider("foto.png", 6 * MB, "image/png", png);
    assertEquals("foto.jpg", big.get("strNombre"));
    assertEquals("image/jpeg", big.get("strMime"));
    Bitmap decoded = BitmapFactory.decodeFile((String) big.get("strRuta"));
    assertNotNull(decoded);
    assertEquals(40, decoded.getWidth());
    // The picture is read and decoded off the main thread, so the app keeps responding.
    assertNotSame(Looper.getMainLooper().getThread(), SharingProvider.openedOn);

    // The name and the 6 MB size stay from the call above, so only the bytes change. Bytes that
    // cannot be decoded must end in an error code starting with compartir.
    SharingProvider.file = file("no es una imagen".getBytes());
    assertTrue(read(start(sendStream(Uri.parse("content://otra.app.archivos/2"), "image/png"))).errorCode.startsWith("compartir"));
  }

  @Test
  public void refusesWhatIsTooBig() throws Exception {
    // setLength makes a file of 40 MB + 1 bytes without writing them. It is used below, where no
    // size is stated.
    File sparse = File.createTempFile("big", null);
    try (RandomAccessFile raf = new RandomAccessFile(sparse, "rw")) {
      raf.setLength(40 * MB + 1);
    }
    // The provider's file holds one byte, so the refusal rests on the stated size alone. The
    // answer carries that size as a Long intBytes, and no copy may be left in the cache.
    Map<?, ?> tooBig = readFromProvider("grande.zip", 40 * MB + 1, "application/zip", file(new byte[1]));
    assertEquals(Map.of("strError", "too_big", "intBytes", 40 * MB + 1), tooBig);
    File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "compartido");
    assertFalse(new File(cache, "grande.zip").exists());

    // A video stated at 41 MB is expected to be copied, unlike the zip above.
    assertEquals("video.mp4", readFromProvider("video.mp4", 41 * MB, "video/mp4", file(new byte[1])).get("strNombre"));

    // With no size stated, the 40 MB + 1 bytes of the sparse file must still be refused, with no
    // partial copy left behind.
    Map<?, ?> unsized = readFromProvider("flujo.bin", null, "application/octet-stream", sparse);
    assertEquals("too_big", unsized.get("strError"));
    assertFalse(new File(cache, "flujo.bin").exists());
  }

  @Test
  public void refusesTheAppsOwnFilesAndOtherSchemes() throws Exception {
    ProviderInfo own = new ProviderInfo();
    own.authority = "chat.looklock.app.archivos";
    own.packageName = "chat.looklock.app";
    own.name = "chat.looklock.app.Archivos";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(own);
    File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
    File secret = new File(data, "secreto");
    Files.write(secret.toPath(), new byte[1]);
    // Refused sources: the app's own provider, a file in its data folder, the same file reached
    // through a ".." path that leaves and re-enters that folder, and an https URI. Each must
    // answer strError read, and the URI serves as the assertion message.
    for (Uri uri : new Uri[]{Uri.parse("content://chat.looklock.app.archivos/1"), Uri.fromFile(secret),
        Uri.parse("file://" + data.getParent() + "/../" + data.getParentFile().getName() + "/" + data.getName() + "/secreto"),
        Uri.parse("https://otra.app/foto.png")}) {
      assertEquals(uri.toString(), Map.of("strError", "read"), read(start(sendStream(uri, "image/png"))).value);
    }
  }

  @Test
  public void readsNothingWithoutASendAndFailsOnAMissingFile() {
    // Only ACTION_SEND is read, so a VIEW intent carrying text answers null.
    assertEquals("null", read(start(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "hola"))).toString());
    // A file URI to a path that does not exist answers an error rather than a map.
    FlutterSide missing = read(start(sendStream(Uri.fromFile(new File("/tmp/no-existe.pdf")), "application/pdf")));
    assertTrue(missing.errorCode.startsWith("compartir"));
  }
}
