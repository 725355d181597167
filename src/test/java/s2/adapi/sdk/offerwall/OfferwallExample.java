package s2.adapi.sdk.offerwall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: a publisher app that sets its app id, starts the SDK, sets its user name and
 * opens the main wall, while Robolectric plays Android. Not part of the test run:
 * mvn -B test -Dtest=OfferwallExample
 */
@RunWith(RobolectricTestRunner.class)
public class OfferwallExample {
	@Test
	public void publisherOpensTheMainWall() throws Exception {
		Activity publisher = Robolectric.buildActivity(Activity.class).setup().get();
		S2Offerwall.setAppId(publisher, "example-app");

		CountDownLatch started = new CountDownLatch(1);
		S2Offerwall.initSdk(publisher, new S2Offerwall.InitializeListener() {
			@Override
			public void onSuccess() {
				started.countDown();
			}

			@Override
			public void onFailure() {
				System.out.println("the SDK did not start");
			}
		});
		started.await(20, TimeUnit.SECONDS);
		TestSupport.awaitAppSetId(publisher);  // Android's part: the main looper runs the app-set listener

		S2Offerwall.setUserName(publisher, "player1");
		S2Offerwall.startActivity(publisher, S2Offerwall.MAIN);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.consentAgree).performClick();  // the user agrees

		Intent sent = shadowOf(publisher).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(S2OfferwallActivity.class, sent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("ad id: " + S2Offerwall.getADID());
		System.out.println("offerwall screen loaded: " + shadowOf(TestSupport.webViewOf(screen)).getLastLoadedUrl());
	}
}
