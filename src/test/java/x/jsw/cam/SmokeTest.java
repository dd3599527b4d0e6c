package x.jsw.cam;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Before
	public void setUp() {
		Jobs.setUp();
	}

	@Test
	public void savedAccountOpensMain() {
		Jobs.account("smoke", "pw123456", "XCAM100201");
		MainActivity main = Jobs.signedIn("smoke", "pw123456");
		Jobs.await("user name", () -> "smoke".equals(((TextView) main.findViewById(R.id.main_user_name)).getText().toString()));
		main.callDevice(main.findViewById(R.id.play_icon));
		Jobs.await("title", () -> "XCAM100201".equals(((TextView) main.findViewById(R.id.main_dev_title)).getText().toString()));
		Jobs.await("frames", () -> main.findViewById(R.id.call_state_layout).getVisibility() == android.view.View.GONE);
	}
}
