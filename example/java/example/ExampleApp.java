/*
 * Example host app: under Robolectric (Android's stand-in here) an activity with a text field and
 * a button starts the SDK against the service stand-in of stubs/, types into the field, taps the
 * button, adds a tag, asks getData and getToken, flushes, and prints what came back. The stand-in
 * prints each request it decoded. Run: mvn -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.teltatec.signalssdk.sdk.GetDataCallback;
import com.teltatec.signalssdk.sdk.InitCallback;
import com.teltatec.signalssdk.sdk.POInitParams;
import com.teltatec.signalssdk.sdk.PingOneSignals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ServiceStub;

/**
 * Runs under Robolectric, so the activity, views, looper and clock are all simulated on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Static because MainActivity.onCreate reads it. It must be started before the activity is
     * built, or onCreate dereferences null.
     */
    static ServiceStub stub;

    /** The host app's screen: its start calls the SDK's init. */
    public static class MainActivity extends Activity {
        EditText field;
        Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registered before init is called, so it is already in place when init reports its
            // result.
            PingOneSignals.setInitCallback(new InitCallback() {
                @Override public void onInitialized() { System.out.println("init callback: initialized"); }
                @Override public void onError(String message, String code, String url) {
                    System.out.println("init callback: error " + code + " " + message);
                }
            });
            // The secret matches the one the stub is started with. The CDN and external log hosts
            // also point at the stub, so those requests reach it too.
            PingOneSignals.init(this, new POInitParams("example-app", "example-secret", stub.url())
                    .setCdnHost(stub.cdnUrl()).setExternalLogsHost(stub.url()));
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            field = new EditText(this);
            button = new Button(this);
            button.setText("Send");
            // A button is not focusable in touch mode by default; without this, requestFocus on it
            // below would not move focus.
            button.setFocusableInTouchMode(true);
            layout.addView(field);
            layout.addView(button);
            setContentView(layout);
        }
    }

    @Test
    public void run() throws Exception {
        stub = ServiceStub.start("example-secret");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the starter request and a token that no longer starts with "uninitialized". If
        // neither appears within about ten seconds, await returns anyway and the run goes on.
        await(() -> stub.received("starter").size() > 0 && !PingOneSignals.getToken().startsWith("uninitialized"));

        activity.field.requestFocus();
        // Robolectric's activity reports the focus that is set on its shadow, not the view tree's.
        shadowOf(activity).setCurrentFocus(activity.field);
        // Appends one character at a time with 50 ms of looper time between them, so the field
        // changes five times rather than once.
        for (char c : "hello".toCharArray()) {
            activity.field.append(String.valueOf(c));
            idle(50);
        }
        activity.button.requestFocus();
        shadowOf(activity).setCurrentFocus(activity.button);
        idle(300);

        int[] xy = new int[2];
        activity.button.getLocationInWindow(xy);
        // Centre of the button in window coordinates. For example, a 200 by 100 button at (0, 120)
        // gives (100, 170).
        float x = xy[0] + activity.button.getWidth() / 2f;
        float y = xy[1] + activity.button.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Sent through the window callback, which is the activity, so the touch passes through the
        // activity's dispatchTouchEvent before it reaches the button. Down and up share the same
        // down time, and up is stamped 50 ms later.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(50);
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);

        PingOneSignals.addTag("example", "done");
        PingOneSignals.getData(new GetDataCallback() {
            @Override public void onSuccess(String data) { System.out.println("getData: " + data); }
            @Override public void onFailure(String reason) { System.out.println("getData failed: " + reason); }
        });
        System.out.println("token: " + PingOneSignals.getToken());
        PingOneSignals.flush();
        // Flushes, then waits until an interactions request carries the tag added above.
        await(() -> stub.received("interactions").toString().contains("example:done"));
        idle(500);
        stub.stop();
    }

    /**
     * Advances the main looper's simulated clock by the given time and runs every task that falls
     * due in it. No real time passes.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Checks the condition up to 500 times. Each round runs the tasks that are due on the main
     * looper, then sleeps 20 ms of real time so background threads can progress. It returns
     * silently whether or not the condition held.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
