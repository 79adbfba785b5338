// The app's start on this machine: the stand-in home server, then MainActivity under Robolectric
// as a person uses it (sign in, Connect). Prints the screen's texts and saves a picture of it.
// Run: mvn -q test -Dtest=ThuisStart -Dsurefire.failIfNoSpecifiedTests=false
package home.thuis.stub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import home.thuis.app.MainActivity;
import home.thuis.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class ThuisStart {
    @Test public void start() throws Exception {
        HomeServer server = HomeServer.start(0, Files.createTempDirectory("thuis-server"), "owner", "secret");
        Device.prepare(RuntimeEnvironment.getApplication(), server, Files.createTempDirectory("thuis-media").toFile());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The person signs in on the server's page in the WebView; Robolectric's WebView renders no page, so the form's post is sent here.
        HttpURLConnection login = (HttpURLConnection) new URL(server.url() + "/api/login").openConnection();
        login.setDoOutput(true);
        try (OutputStream output = login.getOutputStream()) { output.write("user=owner&password=secret".getBytes(StandardCharsets.UTF_8)); }
        login.getResponseCode();
        CookieManager.getInstance().setCookie(server.url(), login.getHeaderField("Set-Cookie"));
        TextView address = activity.findViewById(R.id.server), status = activity.findViewById(R.id.status);
        address.setText(server.url());
        activity.findViewById(R.id.connect).performClick();
        for (long deadline = System.nanoTime() + 30_000_000_000L; !status.getText().toString().contains("connected") && System.nanoTime() < deadline; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream output = new FileOutputStream("target/main-screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("Picture of the screen: target/main-screen.png");
        server.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            System.out.println((view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "") + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) print(((ViewGroup) view).getChildAt(index));
    }
}
