package chat.looklock.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

/**
 * Actividad principal + puentes nativos hacia Flutter.
 *
 * El canal "chat.looklock.app/diagnostico" permite que Flutter pida a
 * Android por qué murió la app en ejecuciones anteriores, vía
 * ActivityManager.getHistoricalProcessExitReasons (API 30+).
 * El canal "chat.looklock.app/compartir" entrega a Flutter el contenido
 * que otra app compartió con esta.
 */
public final class MainActivity extends FlutterActivity {

  public final String canalDiagnostico = "chat.looklock.app/diagnostico";
  public final String canalCompartir   = "chat.looklock.app/compartir";

  /// Canal de "compartir" hacia Flutter. Se guarda aparte porque, además
  /// de responder al pedido de lectura, lo usamos para AVISAR que llegó
  /// un compartido nuevo (onNewIntent).
  public MethodChannel shareChannel;

  /// Intent de compartir pendiente de leer desde Flutter.
  public Intent pendingShareIntent = null;

  /// Topes de tamaño del contenido compartido. Imagen: 5 MB -> hasta ahí
  /// un JPEG/PNG va sin recomprimir. Archivo: 40 MB. Video: 1 GB -> copia
  /// en streaming (no cargamos el video entero en memoria).
  public final long maxImageBytes = 5L * 1024 * 1024;
  public final long maxFileBytes  = 40L * 1024 * 1024;
  public final long maxVideoBytes = 1024L * 1024 * 1024;

  public static String describeExitReason(int r) {
    switch (r) {
      case ApplicationExitInfo.REASON_ANR:                       return "ANR (la app dejo de responder)";
      case ApplicationExitInfo.REASON_CRASH:                     return "fallo de Java/Kotlin sin capturar";
      case ApplicationExitInfo.REASON_CRASH_NATIVE:              return "fallo en codigo NATIVO";
      case ApplicationExitInfo.REASON_USER_REQUESTED:            return "lo cerro el usuario";
      case ApplicationExitInfo.REASON_USER_STOPPED:              return "lo paro el usuario desde ajustes";
      case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:  return "consumo excesivo de recursos";
      case ApplicationExitInfo.REASON_LOW_MEMORY:                return "el sistema se quedo sin memoria";
      case ApplicationExitInfo.REASON_PACKAGE_UPDATED:           return "ACTUALIZACION: el sistema paro la app para instalar la version nueva";
      case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:      return "cambio de estado del paquete";
      case ApplicationExitInfo.REASON_PERMISSION_CHANGE:         return "cambio de permisos";
      case ApplicationExitInfo.REASON_SIGNALED:                  return "el sistema le mando una señal";
      case ApplicationExitInfo.REASON_OTHER:                     return "otro (lo mato el sistema)";
      case ApplicationExitInfo.REASON_FREEZER:                   return "congelado por el sistema";
      case ApplicationExitInfo.REASON_DEPENDENCY_DIED:           return "murio un proceso del que dependia";
      // Reason codes added in newer API levels still show their number.
      default:                                                   return "desconocido (" + r + ")";
    }
  }

  @Override
  public final void configureFlutterEngine(FlutterEngine flutterEngine) {
    // Registra los plugins generados (salvo que el engine venga del host).
    super.configureFlutterEngine(flutterEngine);

    BinaryMessenger mensajero = flutterEngine.getDartExecutor().getBinaryMessenger();
    new MethodChannel(mensajero, canalDiagnostico).setMethodCallHandler((llamada, resultado) -> {
      if ("motivoMuerte".equals(llamada.method)) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          // getHistoricalProcessExitReasons exists only from API 30 (R).
          resultado.success("no disponible (la detección de motivo de cierre necesita Android 11 o más reciente)");
          return;
        }
        try {
          ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
          List<ApplicationExitInfo> lista = activityManager.getHistoricalProcessExitReasons(
                  getPackageName(), 0, 5);
          if (lista.isEmpty()) {
            resultado.success("sin registro de cierre reciente");
            return;
          }
          StringBuilder sb = new StringBuilder();
          for (ApplicationExitInfo info : lista) {
            sb.append(describeExitReason(info.getReason()))
                    .append(" - ").append(info.getTimestamp() / 1000).append("\n");
          }
          // trim removes the newline after the last entry.
          resultado.success(sb.toString().trim());
        } catch (Exception e) {
          // Failures are sent as text through success, so Flutter never gets a channel error from
          // this method.
          resultado.success("error al consultar: " + e.getMessage());
        }
      } else {
        resultado.notImplemented();
      }
    });

    /* Canal del compartido.
     *   leerCompartido -> copia el contenido a la caché de la app y devuelve
     *                     {strRuta, strNombre, strMime}, {strTexto} o {strError, ...}.
     *   limpiarCompartido -> olvida el Intent guardado para no reprocesarlo.
     * Y onNewIntent avisa con "hayCompartido" cuando llega uno nuevo. */
    shareChannel = new MethodChannel(mensajero, canalCompartir);
    shareChannel.setMethodCallHandler((llamada, resultado) -> {
      switch (llamada.method) {
        case "leerCompartido":
          Intent i = pendingShareIntent;
          // Only ACTION_SEND is handled. With nothing pending, the result is null instead of an
          // error map.
          if (i == null || i.getAction() == null || !Intent.ACTION_SEND.equals(i.getAction())) {
            resultado.success(null);
          } else {
            // The copy (up to 1 GB) and the image decode run off the main thread, so the app keeps
            // responding. Flutter gets the answer on the main thread. One share is read at a time,
            // as before, because each read empties cache/compartido.
            new Thread(() -> {
              synchronized (MainActivity.class) {
                try {
                  Map datos = extraerCompartido(i);
                  runOnUiThread(() -> resultado.success(datos));
                } catch (IOException e) {
                  runOnUiThread(() -> resultado.error("compartir", e.getMessage(), null));
                } catch (RuntimeException e) {
                  // On the main thread, Flutter's channel answered such a failure itself with "error".
                  runOnUiThread(() -> resultado.error("error", e.getMessage(), null));
                }
              }
            }).start();
          }
          break;
        case "limpiarCompartido":
          pendingShareIntent = null;
          resultado.success(null);
          break;
        default:
          resultado.notImplemented();
      }
    });

    // This channel is registered only to answer notImplemented to every call.
    new MethodChannel(mensajero, "chat.looklock.app/video").setMethodCallHandler(
            (llamada, resultado) -> resultado.notImplemented());
  }

  /// Evita capturas y grabación de pantalla en toda la app (FLAG_SECURE).
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the window is already protected when the first frame is drawn.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);
    super.onCreate(savedInstanceState);
    // App abierta "a frío" por un compartido: lo guardamos para cuando
    // Flutter lo pida por el canal.
    Intent i = getIntent();
    if (i != null && Intent.ACTION_SEND.equals(i.getAction()))
      pendingShareIntent = getIntent();
  }

  /// App ya abierta y llega otro compartido: nos quedamos con el nuevo y
  /// AVISAMOS a Flutter al instante con "hayCompartido".
  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (Intent.ACTION_SEND.equals(intent.getAction())) {
      setIntent(intent);
      pendingShareIntent = intent;
      // The channel is null until configureFlutterEngine runs. In that case the Intent is only
      // stored, and Flutter has to call leerCompartido itself.
      if (shareChannel != null) shareChannel.invokeMethod("hayCompartido", null, null);
    }
  }

  /* Convierte EXTRA_STREAM del Intent en un archivo REAL en la caché de la
   * app. Las imágenes que no son JPEG/PNG chicos (ni GIF) se recomprimen a
   * JPEG; el resto se copia tal cual.
   *
   * Devuelve {strRuta, strNombre, strMime}, {strTexto} si se compartió
   * texto, o {strError, ...} si no se pudo leer. Nunca null. */
  public final Map extraerCompartido(Intent i) throws IOException {
    Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? i.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
            : i.getParcelableExtra(Intent.EXTRA_STREAM);
    if (uri == null) {
      // Sin Uri: se compartió texto.
      CharSequence texto = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
      return MapsKt.mapOf(
              new Pair<>("strTexto", texto == null ? "" : texto.toString()));
    }
    // Solo se lee contenido de otras apps: nada de los providers propios
    // ni de archivos dentro del directorio de datos de la app.
    if (!esUriExterna(uri)) return MapsKt.mapOf(new Pair<>("strError", "read"));
    // The MIME type the provider gives is used first. The type declared on the Intent is the
    // fallback, then an empty string, so the later startsWith checks never hit null.
    String mime = getContentResolver().getType(uri);
    if (mime == null) mime = i.getType();
    if (mime == null) mime = "";
    mime = mime.toLowerCase(Locale.ROOT);
    // Nombre y peso ORIGINALES desde OpenableColumns.
    String nombre = "compartido";
    long peso = -1L;
    try (Cursor c = getContentResolver().query(uri,
            new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
            null, null, null)) {
      if (c != null && c.moveToFirst()) {
        int iNom = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int iPeso = c.getColumnIndex(OpenableColumns.SIZE);
        if (iNom >= 0 && !c.isNull(iNom)) nombre = c.getString(iNom);
        if (iPeso >= 0 && !c.isNull(iPeso)) peso = c.getLong(iPeso);
      }
    } catch (Exception e) {
      // Sin metadatos: quedan el nombre y el peso por defecto.
    }
    /* Nombre seguro: se quita la ruta y los caracteres \:*?"<>| */
    nombre = StringsKt.substringAfterLast(nombre, '/', nombre);
    StringBuilder limpio = new StringBuilder();
    for (int k = 0; k < nombre.length(); k++) {
      char ch = nombre.charAt(k);
      if ("\\:*?\"<>|".indexOf(ch) < 0) limpio.append(ch);
    }
    nombre = limpio.toString();
    // The name can become empty after filtering, for example if it was only "*?". It then falls
    // back to the default name.
    if (nombre.length() == 0) nombre = "compartido";
    // Sin extensión: se deduce del MIME.
    if (nombre.indexOf('.') < 0) {
      // Only added when the name has no dot at all. An unknown MIME type leaves the name without
      // an extension.
      String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
      if (ext != null && ext.length() > 0) nombre = nombre + "." + ext;
    }

    // Tope DURO: si no entra, frenamos sin copiar un byte.
    long tope = mime.startsWith("video/") ? maxVideoBytes : maxFileBytes;
    // An unknown size (-1) never passes this check. Those streams are limited only during the
    // copy.
    if (peso > tope) {
      return MapsKt.mapOf(
              new Pair<>("strError", "too_big"),
              new Pair<>("intBytes", peso));
    }

    File dir = new File(getCacheDir(), "compartido");
    // Borramos lo anterior para no acumular restos de compartidos viejos.
    FilesKt.deleteRecursively(dir);
    dir.mkdirs();
    String ext = StringsKt.substringAfterLast(nombre, '.', "").toLowerCase(Locale.ROOT);
    // Imagen que va tal cual: GIF, o JPEG/PNG de peso conocido dentro del
    // tope de imagen. El resto de las imágenes se recomprime a JPEG.
    boolean esImagen = mime.startsWith("image/");
    boolean vaTalCual = esImagen
            && (mime.equals("image/gif")
            || ((ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png"))
            && 0L <= peso
            && peso <= maxImageBytes));

    if (esImagen && !vaTalCual) {
      String base = nombre;
      int punto = base.lastIndexOf('.');
      if (punto != -1) base = base.substring(0, punto);
      if (base.length() == 0) base = "imagen";
      // Recompressed output always gets a .jpg name and is reported as image/jpeg, whatever the
      // source format was.
      File f = new File(dir, base + ".jpg");
      Bitmap bitmap;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream s1 = getContentResolver().openInputStream(uri)) {
          // This first pass reads only the dimensions. The stream is opened a second time because
          // the bounds pass uses up the first one.
          if (s1 != null) BitmapFactory.decodeStream(s1, null, bounds);
        }
        // Submuestreo en potencias de 2 hasta que el lado mayor baje de 3200 px.
        int escala = 1;
        // Halve the sample size while the longer side, divided by twice the current factor, is
        // still at least 1600 px. A 5000 px side gives 5000/2 = 2500, so the factor becomes 2.
        // Then 5000/4 = 1250, so it stops at 2 and decodes about 2500 px. The result always stays
        // below 3200 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (escala * 2) >= 1600)
          escala *= 2;
        BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.inSampleSize = escala;
        try (InputStream s2 = getContentResolver().openInputStream(uri)) {
          if (s2 != null) {
            bitmap = BitmapFactory.decodeStream(s2, null, opciones);
          } else
            bitmap = null;
        }
      } else {
        ImageDecoder.Source src =
                ImageDecoder.createSource(getContentResolver(), uri);
        bitmap = ImageDecoder.decodeBitmap(src,
                (decoder, info, source) -> {
                  int lado = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                  int escala = 1;
                  while (lado / (escala * 2) >= 1600)
                    escala *= 2;
                  decoder.setTargetSampleSize(escala);
                });
      }
      // A decoder that returns nothing becomes an error map, so the documented non-null result
      // still holds.
      if (bitmap == null) return MapsKt.mapOf(new Pair<>("strError", "decode"));
      try (FileOutputStream fos = new FileOutputStream(f)) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
      }
      // Free the pixel memory as soon as the JPEG is written, since it can be large.
      bitmap.recycle();
      return MapsKt.mapOf(
              new Pair<>("strRuta", f.getAbsolutePath()),
              new Pair<>("strNombre", f.getName()),
              new Pair<>("strMime", "image/jpeg"));
    }

    // Video, archivo, documento e imagen que va tal cual: copia cruda en
    // streaming, sin cargar el contenido entero en memoria.
    File f = new File(dir, nombre);
    long total = 0;
    try (InputStream in = getContentResolver().openInputStream(uri)) {
      if (in == null) return MapsKt.mapOf(new Pair<>("strError", "read"));
      try (FileOutputStream out = new FileOutputStream(f)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) >= 0) {
          total += n;
          // The check runs before the write, so the cache file never holds more than tope bytes.
          // This limit still applies when the provider reported no size (-1) and the earlier check
          // was skipped.
          if (total > tope) break; // doble control si el provider no daba el size
          out.write(buf, 0, n);
        }
      }
    }
    // Drop the partial copy so an oversized file is not left behind. intBytes is only the count at
    // the moment the read stopped, not the real total size.
    if (total > tope) { f.delete(); return MapsKt.mapOf(new Pair<>("strError", "too_big"), new Pair<>("intBytes", total)); }
    return MapsKt.mapOf(
            new Pair<>("strRuta", f.getAbsolutePath()),
            new Pair<>("strNombre", nombre),
            new Pair<>("strMime", mime));
  }

  /// true si el Uri apunta a contenido de otra app (content:// de un
  /// provider ajeno, o file:// fuera del directorio de datos propio).
  private boolean esUriExterna(Uri uri) {
    String esquema = uri.getScheme();
    if (ContentResolver.SCHEME_CONTENT.equals(esquema)) {
      String autoridad = uri.getAuthority();
      if (autoridad == null) return false;
      ProviderInfo pi = getPackageManager().resolveContentProvider(autoridad, 0);
      // An authority that resolves to no provider counts as external. Only a provider owned by
      // this package is rejected.
      return pi == null || !getPackageName().equals(pi.packageName);
    }
    if (ContentResolver.SCHEME_FILE.equals(esquema)) {
      String ruta = uri.getPath();
      if (ruta == null) return false;
      try {
        String real = new File(ruta).getCanonicalPath();
        String datos = new File(getApplicationInfo().dataDir).getCanonicalPath();
        // Compare with the separator added so a sibling such as "<dataDir>x" does not count as
        // inside. The canonical paths resolve ".." and symlinks before the comparison.
        return !(real.equals(datos) || real.startsWith(datos + File.separator));
      } catch (IOException e) {
        // If the path can't be resolved, it is treated as internal and rejected.
        return false;
      }
    }
    // Any scheme other than content or file is rejected.
    return false;
  }
}
