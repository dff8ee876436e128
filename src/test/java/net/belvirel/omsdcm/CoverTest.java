/*
 * Launches the app through the package's launch intent and checks the cover activity. It verifies
 * the three title strings, the centring of the title block, which cover bitmap loads in each
 * orientation, and that tapping the cover starts Toc and finishes the cover.
 */
package net.belvirel.omsdcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CoverTest {
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int[] coverSize(Activity a) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(R.id.idcoverjpg)).getDrawable();
		return new int[] { d.getBitmap().getWidth(), d.getBitmap().getHeight() };
	}

	@Test
	public void launcherOpensCoverWithTitleWhereCoverPutsIt() throws Exception {
		Activity a = StartApp.launch();
		assertTrue(a instanceof MyMagazineActivity);
		assertEquals("四季风物", text(a, R.id.idtitle));
		assertEquals("第一期", text(a, R.id.idversion));
		assertEquals("2026年12月", text(a, R.id.iddate));
		LinearLayout block = a.findViewById(R.id.idtitlelayout);
		assertEquals(View.VISIBLE, block.getVisibility());
		assertEquals(Gravity.CENTER, block.getGravity());
		// Only the horizontal bits of the subtitle's gravity are compared, so any vertical gravity
		// set with it does not affect the result.
		assertEquals(Gravity.CENTER_HORIZONTAL, ((LinearLayout) a.findViewById(R.id.idsubtitle)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	public void portraitLoadsCoverp() throws Exception {
		int[] size = coverSize(StartApp.launch());
		// The portrait cover decodes at 480 by 800, while under the land qualifier the other file
		// gives 800 by 480, so the size shows which file loaded.
		assertEquals(480, size[0]);
		assertEquals(800, size[1]);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeLoadsCoverl() throws Exception {
		int[] size = coverSize(StartApp.launch());
		assertEquals(800, size[0]);
		assertEquals(480, size[1]);
	}

	@Test
	public void tapOnCoverOpensTocAndClosesCover() throws Exception {
		Activity a = StartApp.launch();
		a.findViewById(R.id.idcoverjpg).performClick();
		// getNextStartedActivity reads the intent the cover passed to startActivity without
		// running Toc.
		assertEquals(Toc.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
