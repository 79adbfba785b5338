// The app's start on this machine: the stand-in home server, then MainActivity under Robolectric
// as a person uses it (sign in, Connect). Prints the screen's texts and saves a picture of it.
// Run: mvn -q test -Dtest=ThuisStart -Dsurefire.failIfNoSpecifiedTests=false
package home.thuis.stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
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
        Device.signIn(server, "owner", "secret");
        TextView address = activity.findViewById(R.id.server), status = activity.findViewById(R.id.status);
        address.setText(server.url());
        activity.findViewById(R.id.connect).performClick();
        Device.await(() -> status.getText().toString().contains("connected"));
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
