package smoke;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import android.app.Activity;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void runs() {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    assertEquals("com.ralnevan.android", a.getPackageName());
  }
}
