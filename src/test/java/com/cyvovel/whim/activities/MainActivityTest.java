/*
 * Drives the sign-in screen through each failure and then success, waiting on the status line
 * after every click because the web calls run in the background. A failed register is produced by
 * pointing WebServices at a closed port for one click. The last part restarts the app and checks
 * that the saved user skips sign-in.
 */
package com.cyvovel.whim.activities;

import static com.cyvovel.whim.Device.screen;
import static com.cyvovel.whim.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvovel.whim.Device;
import com.cyvovel.whim.R;
import com.cyvovel.whim.utilities.WebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, as README runs it: a new user registers, verifies with the code that the stand-in
 * issued and sees the Contacts page; the screen is printed and written to target/whim.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void newUserSignsInAndSeesContacts() throws Exception {
        // Rosa already has an account on the backend; Hank has none.
        Device.setUp(new String[][] {{"Rosa Diaz", "(415) 555-0101"}, {"Hank Moss", "415-555-0102"}});
        Device.account("Rosa", "Diaz", "4155550101");

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        final TextView status = (TextView) activity.findViewById(R.id.status);
        ((EditText) activity.findViewById(R.id.first_name)).setText("Amy");
        ((EditText) activity.findViewById(R.id.last_name)).setText("Santiago");
        ((EditText) activity.findViewById(R.id.phone)).setText("(415) 555-0199");
        // Logging in with a phone that was never registered fails.
        activity.findViewById(R.id.login).performClick();
        waitFor(() -> status.getText().toString().startsWith("Log in failed"));

        Field url = WebServices.class.getDeclaredField("URL");
        url.setAccessible(true);
        Object backend = url.get(null);
        // Port 0 gives a free port. Closing the socket right away leaves nothing listening there,
        // so the register request is refused.
        ServerSocket closed = new ServerSocket(0);
        url.set(null, "http://localhost:" + closed.getLocalPort());
        closed.close();
        activity.findViewById(R.id.register).performClick();
        waitFor(() -> status.getText().toString().startsWith("Register failed"));
        // The address is restored before the next click, and the no-internet alert is checked
        // afterwards.
        url.set(null, backend);
        assertEquals("No internet detected. Please connect to the Internet.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        activity.findViewById(R.id.register).performClick();
        waitFor(() -> status.getText().toString().startsWith("Enter"));
        // The prompt repeats the phone exactly as typed, formatting included.
        assertEquals("Enter the code sent to (415) 555-0199", status.getText().toString());

        ((EditText) activity.findViewById(R.id.code)).setText("000000");
        activity.findViewById(R.id.verify).performClick();
        waitFor(() -> status.getText().toString().startsWith("Verify failed"));

        ((EditText) activity.findViewById(R.id.code)).setText(Device.backend().codeFor("4155550199"));
        activity.findViewById(R.id.verify).performClick();
        final View root = activity.getWindow().getDecorView();
        // Hank is the last contact, so waiting for him makes sure the Contacts page has fully
        // loaded.
        waitFor(() -> screen(root).contains("Hank Moss"));
        String shown = screen(root);
        System.out.println(shown);
        assertTrue(shown, shown.contains("Contacts") && shown.contains("Rosa Diaz") && shown.contains("On Phone"));

        // Real pixels need the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or the write fails.
        try (FileOutputStream out = new FileOutputStream(new File("target", "whim.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Device.restartApp();
        // The user saved during verify makes onCreate call start() directly, so the pager appears
        // without the sign-in screen.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        waitFor(() -> restarted.findViewById(R.id.pager) != null);
        assertNotNull(restarted.findViewById(R.id.listview));
    }
}
