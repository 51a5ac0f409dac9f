/*
 * Logs in through the real screens and reports what a user would see at each step, as console text
 * and PNG images. It registers the one account on the provisioning server and types the name and
 * password taken from system properties, or empty strings when unset. It captures the login
 * screen, then waits up to 15 seconds for an answer. An answer is either the main screen opening
 * or the login message moving off its checking text, and it then captures whichever screen is
 * current. show prints the visible texts depth first and renders the window's decor view into a
 * numbered picture.
 */
package com.nornenix.tech;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;
import com.nornenix.tech.Login.Friend_LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app under Robolectric against the provisioning stand-in on this
 * machine, which knows one account, 0501234567 / secret, unpaid like every account. It types the
 * name and password given as -Dstart.user and -Dstart.password, and for each screen it reaches
 * prints the visible texts and writes a PNG under target/. Run it with
 * mvn test -Dtest=Start -Dstart.user=... -Dstart.password=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Counts captured screens so the pictures are named start-1.png, start-2.png and so on.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.server.addAccount(Host.USER, Host.PASSWORD);
        Friend_LoginActivity login = host.typeLogin(System.getProperty("start.user", ""), System.getProperty("start.password", ""));
        show(login, "Login screen, name and password typed");
        // The login message holds this checking text while the answer is awaited. Any other text,
        // or a main screen, ends the wait.
        String checking = login.getString(R.string.login_checking);
        host.waitFor("an answer", 15000, () -> host.last(Friend_ConnectActivity.class) != null
                || !Host.text(login, R.id.login_message).equals(checking));
        Friend_ConnectActivity main = host.last(Friend_ConnectActivity.class);
        show(main != null ? main : login, main != null ? "Main screen" : "Login screen, after the answer");
        host.close();
    }

    private void show(Activity activity, String title) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + title + " ===");
        print(root);
        // The bitmap takes the root's laid-out size. A root with zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "start-" + (++screens) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file + ")");
    }

    private static void print(View view) {
        // Returning here also skips every child of a view that is not shown.
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            boolean hidden = field.getTransformationMethod() instanceof PasswordTransformationMethod;
            // A password field prints one star per character, so "abc" shows as "***", after the
            // field's hint.
            System.out.println("[" + field.getHint() + ": " + (hidden ? field.getText().toString().replaceAll(".", "*") : field.getText()) + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
