/*
 * Drives the app under Robolectric the way a user would. The constructor sets up location
 * permission and GPS, install permission, the package's signature, default HTTPS trust from the
 * files under target/update, and the Documents provider. launch() starts MainActivity. Every
 * action (click, type, set, pick, back) ends in settle(), which runs the main looper until app
 * threads go quiet. settle() then calls follow(), which pops finished activities and pushes
 * activities the app started in its own package. screen() turns the top activity, the shown
 * dialogs and the last toast into text, and see() polls that text until it matches.
 */
package id.telnevio.basmallacontroller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import basmalla.stubs.BasmallaTv;
import basmalla.stubs.UpdateServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, in Robolectric: a phone that runs the app as Android would, with the stand-ins
 * on this machine. It launches activities from their intents, keeps them in a back stack, taps,
 * types, answers file pickers with files (through the phone's document provider below), gives GPS
 * fixes, and prints what a user sees.
 */
public final class Phone {
    /**
     * Authority of Documents, used as the host of every URI that pick() hands back.
     */
    static final String FILES = "phone.documents";
    /**
     * Relative path, so it resolves against the working directory the tests run in.
     */
    static final Path UPDATE = Paths.get("target/update");

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Back stack; the last element is the top activity that top(), click and screen use.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Set by follow when the top activity starts an activity for a result, and cleared by pick
     * before it answers.
     */
    ShadowActivity.IntentForResult waitingForFile;
    Activity waitingActivity;
    /**
     * Latitude and longitude offered to pending GPS requests on each settle round; null means no
     * fix is given.
     */
    double[] gpsFix;
    /**
     * Collects Started and Finished lines until print() empties it.
     */
    final StringBuilder log = new StringBuilder();

    /** Sets the host state of a real phone that has the app installed. */
    Phone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The app's own package now reports a signature built from what UpdateServer.certificate
        // returns for sign.p12.
        own.signatures = new Signature[]{new Signature(UpdateServer.certificate(UPDATE.resolve("sign.p12")))};
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(UPDATE.resolve("trust.p12").toFile())) { trust.load(in, UpdateServer.PASSWORD); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // This is a JVM-wide default, so every later HttpsURLConnection trusts only the
        // certificates in trust.p12.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        Robolectric.setupContentProvider(Documents.class, FILES);
        // Robolectric's Network cannot open sockets, so the phone's network is not Wi-Fi here and
        // the app connects without binding to it.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Each network gets fresh, empty capabilities, so none of them reports Wi-Fi.
        for (Network n : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance());
    }

    static boolean listening(int port) {
        // True when something accepts a TCP connection on that local port.
        try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (IOException e) { return false; }
    }

    static BasmallaTv startTv() throws IOException {
        // Each call gets a fresh temporary directory, so TV state never carries over between
        // tests.
        return BasmallaTv.start(Files.createTempDirectory("basmalla-tv"), null, null);
    }

    /**
     * Throws IndexOutOfBoundsException when the stack is empty, so callers check stack first where
     * it may be.
     */
    Activity top() { return stack.get(stack.size() - 1).get(); }

    MainActivity launch() {
        // setup() runs create, start and resume before the activity joins the stack.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        stack.add(main);
        settle();
        return main.get();
    }

    // ---- waiting ----

    private static boolean appThreadsBusy() {
        // Any live thread named with the JVM default "Thread-N" counts, as well as those named
        // "Basmalla-", not only the app's own.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && (t.getName().startsWith("Thread-") || t.getName().startsWith("Basmalla-"))) return true;
        return false;
    }

    /** Lets the main looper and the app's threads finish, then follows what the app started. */
    void settle() {
        long end = System.currentTimeMillis() + 15000;
        // Six quiet checks in a row, 40 ms apart, end the loop, and a busy check resets the count.
        // After 15 s of wall time it stops anyway without failing.
        for (int quiet = 0; quiet < 6 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = appThreadsBusy() ? 0 : quiet + 1;
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new AssertionError(e); }
            // Offered each round, so a location request made while settling gets its fix.
            giveGpsFix();
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Advances the phone's clock, running what falls due. */
    void waitSeconds(int seconds) {
        // Each step advances the looper clock by 500 ms and settles, so waitSeconds(7) takes 14
        // steps.
        for (int i = 0; i < seconds * 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            settle();
        }
    }

    /** Waits until the screen shows text. */
    void see(String text) {
        long end = System.currentTimeMillis() + 20000;
        while (!screen().contains(text)) {
            // Fails after 20 s of wall time, and the message includes the whole screen text.
            if (System.currentTimeMillis() > end) throw new AssertionError("Not on screen: " + text + "\n" + screen());
            settle();
        }
    }

    private void giveGpsFix() {
        if (gpsFix == null) return;
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        // A fix is simulated only while the app has an active GPS request.
        if (shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()) return;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(gpsFix[0]);
        fix.setLongitude(gpsFix[1]);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
    }

    /** Launches what the app started, and returns to the activity below when the top one finishes. */
    private void follow() {
        // Pops finishing activities one by one, destroys each, and restarts the new top. A chain
        // of finishes therefore unwinds in a single call.
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            done.pause().stop().destroy();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().start().resume();
            log.append("Finished: ").append(done.get().getClass().getSimpleName()).append('\n');
        }
        if (stack.isEmpty()) return;
        ShadowActivity shadow = shadowOf(top());
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        // Only the latest request for a result is kept; a newer one replaces it.
        if (forResult != null) { waitingForFile = forResult; waitingActivity = top(); }
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            log.append("Started: ").append(started.getComponent() != null ? started.getComponent().getClassName() : started.getAction())
                    .append(started.getData() == null ? "" : " " + started.getData())
                    .append(started.getExtras() == null ? "" : " " + started.getExtras())
                    .append(started.getFlags() == 0 ? "" : " flags=0x" + Integer.toHexString(started.getFlags())).append('\n');
            // Only intents that name a component in the app's package are launched. Others, such
            // as implicit actions, are only logged.
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                    // The current top is paused and stopped before the new one is built. Intents
                    // still queued on it wait until follow sees it on top again.
                    stack.get(stack.size() - 1).pause().stop();
                    stack.add(Robolectric.buildActivity(type, started).setup());
                    settle();
                    return;
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    // ---- acting ----

    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        // Inserting at the front reverses the shown list, so the most recently shown dialog comes
        // first.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown.add(0, d);
        return shown;
    }

    /** Taps the dialog button, dialog item or visible view that shows label, newest dialog first. */
    void click(String label) {
        // Search order: in each dialog, newest first, the positive, negative and neutral buttons,
        // then list items, then any view; then the top activity. Nothing found is an assertion
        // failure.
        for (Dialog d : dialogs()) {
            if (d instanceof AlertDialog) {
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    TextView b = ((AlertDialog) d).getButton(which);
                    if (b != null && b.isShown() && label.contentEquals(b.getText())) { b.performClick(); settle(); return; }
                }
                CharSequence[] items = items((AlertDialog) d);
                if (items != null) for (int i = 0; i < items.length; i++)
                    if (label.contentEquals(items[i])) { shadowOf((AlertDialog) d).clickOnItem(i); settle(); return; }
            }
            if (tap(d.getWindow().getDecorView(), label)) return;
        }
        if (!tap(top().getWindow().getDecorView(), label)) throw new AssertionError("No \"" + label + "\" on screen:\n" + screen());
    }

    private boolean tap(View root, String label) {
        // An exact text match is tried before a substring match, so a short label prefers its own
        // view.
        View found = find(root, label, true);
        if (found == null) found = find(root, label, false);
        // Climbs to the nearest ancestor with a click listener, stopping at a CompoundButton. If
        // the climb leaves the view tree, found becomes null and tap reports false.
        while (found != null && !found.hasOnClickListeners() && !(found.getParent() == null)) {
            if (found instanceof CompoundButton) break;
            found = found.getParent() instanceof View ? (View) found.getParent() : null;
        }
        if (found == null) return false;
        found.performClick();
        settle();
        return true;
    }

    private static View find(View v, String label, boolean exact) {
        // Hidden views and their whole subtrees are skipped. EditTexts are excluded so that typed
        // text never matches a label.
        if (!v.isShown()) return null;
        if (v instanceof TextView && !(v instanceof EditText)) {
            String text = ((TextView) v).getText().toString().trim();
            if (exact ? text.equals(label) : text.contains(label)) return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label, exact);
            if (f != null) return f;
        }
        return null;
    }

    private static CharSequence[] items(AlertDialog d) {
        // Null for dialogs without a list, which callers treat as having no items.
        return d.getListView() == null ? null : shadowOf(d).getItems();
    }

    /** Types into the shown dialog's field, else the focused field, else the first empty one. */
    void type(String text) {
        EditText field = null;
        // Picks the first enabled field of the newest dialog that has one, empty or not, before
        // looking at the activity.
        for (Dialog d : dialogs()) if (field == null) field = editText(d.getWindow().getDecorView(), false);
        if (field == null && top().getCurrentFocus() instanceof EditText) field = (EditText) top().getCurrentFocus();
        if (field == null) field = editText(top().getWindow().getDecorView(), true);
        if (field == null) throw new AssertionError("No field to type into:\n" + screen());
        field.setText(text);
        settle();
    }

    private static EditText editText(View v, boolean empty) {
        if (!v.isShown()) return null;
        // The empty requirement applies only to the activity fallback, so filled fields there are
        // passed over.
        if (v instanceof EditText && v.isEnabled() && (!empty || ((EditText) v).getText().length() == 0)) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = editText(((ViewGroup) v).getChildAt(i), empty);
            if (f != null) return f;
        }
        return null;
    }

    /** Sets the field or spinner that follows the label on screen to value (a spinner's item text). */
    void set(String label, String value) {
        List<View> views = new ArrayList<>();
        flatten(top().getWindow().getDecorView(), views);
        boolean after = false;
        for (View v : views) {
            // The label must match the whole text exactly, without trimming. The first candidate
            // after it in tree order is used.
            if (!after) { after = v instanceof TextView && !(v instanceof EditText) && label.contentEquals(((TextView) v).getText()); continue; }
            // A clickable TextView after the label is treated as a date field, and this check
            // comes before EditText and Spinner.
            if (v instanceof TextView && !(v instanceof CompoundButton) && v.hasOnClickListeners()) { pickDate(v, value); return; }
            if (v instanceof EditText) { ((EditText) v).setText(value); settle(); return; }
            if (v instanceof Spinner) {
                Spinner spinner = (Spinner) v;
                for (int i = 0; i < spinner.getCount(); i++)
                    if (value.equals(String.valueOf(spinner.getItemAtPosition(i)))) { spinner.setSelection(i); settle(); return; }
                throw new AssertionError("No item " + value + " under " + label);
            }
        }
        throw new AssertionError("No field under \"" + label + "\":\n" + screen());
    }

    /** Taps a date field and sets yyyy-MM-dd in the date picker that it opens. */
    private void pickDate(View field, String date) {
        field.performClick();
        settle();
        // Assumes the newest dialog is the picker the tap opened; any other dialog makes the cast
        // throw.
        DatePickerDialog picker = (DatePickerDialog) dialogs().get(0);
        String[] ymd = date.split("-");
        // The date picker's months are 0-based, so month 03 becomes 2.
        picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void flatten(View v, List<View> out) {
        // Hidden views and their subtrees are left out, which keeps set() to what is on screen.
        if (!v.isShown()) return;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) flatten(((ViewGroup) v).getChildAt(i), out);
    }

    /** Answers the activity waiting for a file (upload, restore, save-as) with that file. */
    void pick(String path) {
        if (waitingForFile == null) throw new AssertionError("Nothing waits for a file:\n" + screen());
        // The URI path is the file's absolute path on this machine, which Documents opens
        // directly.
        Uri uri = new Uri.Builder().scheme("content").authority(FILES).path(new File(path).getAbsolutePath()).build();
        Activity target = waitingActivity;
        ShadowActivity.IntentForResult request = waitingForFile;
        // Cleared before the result is delivered, so a new request made while handling it can be
        // recorded.
        waitingForFile = null;
        shadowOf(target).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    void back() {
        List<Dialog> shown = dialogs();
        // Cancels the newest dialog if one is shown; otherwise the top activity gets the back
        // press.
        if (!shown.isEmpty()) shown.get(0).cancel(); else top().onBackPressed();
        settle();
    }

    // ---- seeing ----

    /** What a user sees: the top activity's texts, then dialogs and the last toast. */
    String screen() {
        // The header names the top activity, or shows "-" once the stack is empty.
        StringBuilder out = new StringBuilder("== " + (stack.isEmpty() ? "-" : top().getClass().getSimpleName()) + " ==\n");
        if (!stack.isEmpty()) texts(top().getWindow().getDecorView(), out);
        for (Dialog d : dialogs()) {
            out.append("-- dialog --\n");
            if (d instanceof AlertDialog) {
                // A dialog's list items are written before the texts of its views.
                if (items((AlertDialog) d) != null) for (CharSequence item : items((AlertDialog) d)) out.append("Item: ").append(item).append('\n');
            }
            texts(d.getWindow().getDecorView(), out);
        }
        // Once any toast has been shown, the latest one stays in the output even after it has
        // gone.
        if (ShadowToast.shownToastCount() > 0) out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return out.toString();
    }

    /** The screen, the activities started and a new toast since the last print. */
    String print() {
        String s = screen() + log;
        // Clears the log, so the next print lists only activities started or finished after this
        // one.
        log.setLength(0);
        return s;
    }

    private static void texts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        // A spinner is written as [selected ▾], and its children are skipped.
        if (v instanceof Spinner) {
            Object item = ((Spinner) v).getSelectedItem();
            out.append("[").append(item).append(" ▾]\n");
            return;
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            // A field is written as [text | hint ! error], with the hint and error parts only when
            // set.
            out.append("[").append(e.getText()).append(e.getHint() == null ? "" : " | " + e.getHint())
                    .append(e.getError() == null ? "" : " ! " + e.getError()).append("]\n");
        } else if (v instanceof CompoundButton) {
            out.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The phone's document storage, as a file picker hands files to apps. */
    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI path is a host file path, as built by pick().
            File file = new File(uri.getPath());
            String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            // Without a projection, the columns are name and size. Any requested column other than
            // SIZE gets the file name.
            for (int i = 0; i < columns.length; i++) row[i] = columns[i].equals(OpenableColumns.SIZE) ? (Object) file.length() : file.getName();
            cursor.addRow(row);
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
            } catch (IOException e) {
                // Open failures such as a missing file are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
