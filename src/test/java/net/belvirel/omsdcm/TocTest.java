/*
 * Opens the contents list the way a user reaches it: it launches the cover, taps it and builds Toc
 * from the intent that tap recorded. It then checks the rows built from the chapter list: titles,
 * picture size, the cut summary, the video badge, alternating row layouts with view reuse, and the
 * cfgline a tap hands to Content. The before-method stores the activity and its list view for
 * every test. row(i) reads laid-out children, so rows beyond the screen are built through the
 * adapter instead.
 */
package net.belvirel.omsdcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TocTest {
	private Activity toc;
	private ListView list;

	/** Opens the contents as the cover does when it is tapped. */
	@Before
	public void openFromCover() throws Exception {
		Activity cover = StartApp.launch();
		cover.findViewById(R.id.idcoverjpg).performClick();
		// Building Toc from the recorded intent gives it exactly the extras the cover sent.
		toc = Robolectric.buildActivity(Toc.class, shadowOf(cover).getNextStartedActivity()).setup().get();
		list = toc.findViewById(R.id.idtoclist);
	}

	private View row(int i) {
		return list.getChildAt(i);
	}

	private String text(int i, int id) {
		return ((TextView) row(i).findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsOneRowPerChapterWithTitleAndHalfWidthPicture() {
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("春天的花", text(0, R.id.title));
		assertEquals("山间小路", text(1, R.id.title));
		assertEquals("海边日落", text(2, R.id.title));
		ImageView img = row(0).findViewById(R.id.img);
		// The row picture is 400 px wide at source and is shown at half the list width with its
		// 400:300 ratio kept; a 480 px list, for example, gives 240 by 180.
		assertEquals(400, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		int half = list.getWidth() / 2;
		assertEquals(half, img.getWidth());
		assertEquals(half * 300 / 400, img.getHeight());
	}

	@Test
	public void chapterWithoutPicturesGetsARowWithNoPicture() {
		// Position 3 may not be laid out as a child, so the row is built straight from the
		// adapter.
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("编后记", ((TextView) row.findViewById(R.id.title)).getText().toString());
		ImageView img = row.findViewById(R.id.img);
		// With no picture, the drawable holds a null bitmap and the image view has zero height.
		assertNull(((BitmapDrawable) img.getDrawable()).getBitmap());
		assertEquals(0, img.getLayoutParams().height);
	}

	@Test
	public void summaryIsTheFirstLineCutAfter40Characters() {
		assertEquals("春天来了，花园里的花一朵接一朵地开放。", text(0, R.id.info));
		String cut = text(1, R.id.info);
		// The second row's summary keeps its first 40 characters and gets an ellipsis, while the
		// first row's summary stops after its opening sentence.
		assertEquals("沿着山间的小路一直向上走，两旁是高高的松树和开满野花的草坡，清晨的雾气还没有散去"
				.substring(0, 40) + "……", cut);
	}

	@Test
	public void videoBadgeOnlyOnRowsNamingAnMp4() {
		assertEquals(View.GONE, row(0).findViewById(R.id.idvideohint).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.idvideohint).getVisibility());
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.idvideohint).getVisibility());
	}

	@Test
	public void rowsAlternateBetweenPictureFirstAndTextFirst() {
		assertTrue(((ViewGroup) row(0)).getChildAt(0) instanceof ImageView);
		assertTrue(((ViewGroup) row(1)).getChildAt(0) instanceof LinearLayout);
		assertTrue(((ViewGroup) row(2)).getChildAt(0) instanceof ImageView);
		// A recycled picture-first row is reused at an even position only.
		ListAdapter adapter = list.getAdapter();
		View pictureFirst = adapter.getView(0, null, list);
		// A picture-first row handed back at even position 2 comes back as the same view. At odd
		// position 1 a text-first row is built instead, and a text-first row handed back at
		// position 2 is replaced by a picture-first one.
		assertSame(pictureFirst, adapter.getView(2, pictureFirst, list));
		assertTrue(((ViewGroup) adapter.getView(1, pictureFirst, list)).getChildAt(0) instanceof LinearLayout);
		View textFirst = adapter.getView(1, null, list);
		assertTrue(((ViewGroup) adapter.getView(2, textFirst, list)).getChildAt(0) instanceof ImageView);
	}

	@Test
	public void tapOnRowOpensChapterWithItsLine() {
		list.performItemClick(row(1), 1, list.getItemIdAtPosition(1));
		Intent next = shadowOf(toc).getNextStartedActivity();
		assertEquals(Content.class.getName(), next.getComponent().getClassName());
		// The extra is the chapter's full cfgline, which Content must turn into a page.
		assertEquals("chap2.txt,山间小路,3,pic3.jpg", next.getStringExtra("cfgline"));
		Activity chapter = Robolectric.buildActivity(Content.class, next).setup().get();
		assertNotNull(((ViewGroup) chapter.findViewById(R.id.idviewlayout)).getChildAt(0));
	}
}
