/*
 * Runs the chapter activity under Robolectric with a comma-separated cfgline extra and checks the
 * page it builds. The extra holds the text file, the title, a layout style and then the media
 * names. The tests cover drawn pixels, where pictures land for each style, line breaks around
 * punctuation, the picture gallery, the video overlay, bitmap release across the lifecycle and the
 * height cap. Helpers read private state by reflection: mediaRects on the activity gives one
 * rectangle per media in page coordinates, and drawpieces on the page gives the laid-out pieces.
 * Tests that touch the video call registerVideo before opening the chapter.
 */
package net.belvirel.omsdcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes draw write real pixels, which chapterPageIsBuiltAndDrawn reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentTest {
	/** Starts a chapter with the intent that Toc sends. */
	private static ActivityController<Content> open(String cfgline) {
		Context app = RuntimeEnvironment.getApplication();
		// setup() runs the activity through create, start and resume and lays out its views, so
		// the page already has its size when a test reads it.
		return Robolectric.buildActivity(Content.class, new Intent(app, Content.class).putExtra("cfgline", cfgline)).setup();
	}

	private static Content.ContentView page(Activity a) {
		// The page is child 0 of idviewlayout; when a video is present, its overlay is child 1.
		return (Content.ContentView) ((ViewGroup) a.findViewById(R.id.idviewlayout)).getChildAt(0);
	}

	private static List<Rect> mediaRects(Content a) {
		// Index i is the rectangle of the i-th media named in cfgline; for example, index 1 is the
		// video in "pic4.jpg,movie.mp4".
		return ReflectionHelpers.getField(a, "mediaRects");
	}

	private static List<?> drawpieces(Content a) {
		return ReflectionHelpers.getField(page(a), "drawpieces");
	}

	/** The text lines laid out, and a null for each media, in layout order. */
	private static List<String> pieces(Content a) {
		List<String> out = new ArrayList<String>();
		for (Object p : drawpieces(a))
			out.add(ReflectionHelpers.<String>getField(p, "text"));
		return out;
	}

	/** Registers the sample video as the phone's decoder would report it. */
	private static void registerVideo() {
		Context app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier("movie", "raw", app.getPackageName());
		// Gives the resource URI that the VideoView will use a 1000 ms duration and a preparation
		// delay of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Each new shadow player reports a 160 by 120 frame.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 160);
			ReflectionHelpers.setField(shadow, "videoHeight", 120);
		});
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and the event goes straight to the view,
		// not through the window.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void fling(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Three events 10 ms apart at y 100 with one midway move, so a fling from 250 to 20 covers
		// 230 px in 20 ms; the gallery tests rely on this reading as a swipe.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private static Bitmap bigPic(Activity a) {
		// The gallery image is cast to a BitmapDrawable; its width is what tells the pictures
		// apart.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.idbigpic)).getDrawable()).getBitmap();
	}

	@Test
	public void chapterPageIsBuiltAndDrawn() {
		// Style 1 with two pictures: the title is 春天的花 and both media are pictures.
		Content a = open("chap1.txt,春天的花,1,pic1.jpg,pic2.jpg").get();
		Content.ContentView view = page(a);
		assertTrue(view.getHeight() > 0);
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		Rect first = mediaRects(a).get(0);
		// The centre of the first media rectangle must show the red sample picture, with red above
		// 180 and green below 90.
		int picture = drawn.getPixel(first.centerX(), first.centerY());
		assertTrue("the red picture", Color.red(picture) > 180 && Color.green(picture) < 90);
		int textPixels = 0;
		// Scans the column 40 px in from the right edge, above the first picture's bottom; any
		// pixel with red under 128 counts as text beside the left-hand picture.
		for (int y = 0; y < first.bottom; y++)
			if (Color.red(drawn.getPixel(view.getWidth() - 40, y)) < 128)
				textPixels++;
		assertTrue("text beside the picture", textPixels > 0);
	}

	@Test
	public void mediaNeitherJpgNorMp4BuildsNoPage() {
		Activity a = open("chap1.txt,春天的花,1,pic1.jpg,notes.gif").get();
		// A .gif among the media leaves idviewlayout with no page at all.
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.idviewlayout)).getChildCount());
	}

	@Test
	public void tappedPictureEnlargesFlingsStepAndBackCloses() {
		registerVideo();
		// Media order is pic1, video, pic2, pic3, so one step forward from pic1 has to skip the
		// video.
		Content a = open("chap1.txt,春天的花,1,pic1.jpg,movie.mp4,pic2.jpg,pic3.jpg").get();
		Rect first = mediaRects(a).get(0);
		touch(page(a), MotionEvent.ACTION_DOWN, first.centerX(), first.centerY());
		assertEquals(View.VISIBLE, a.findViewById(R.id.gallerylayout).getVisibility());
		// pic1 shows 400 px wide and pic2 300 px wide, so the bitmap width names the picture on
		// screen.
		assertEquals(400, bigPic(a).getWidth());
		View big = a.findViewById(R.id.idbigpic);
		// A right-to-left fling steps to the next picture, and left-to-right steps back.
		fling(big, 250, 20);
		assertEquals("next picture, past the video", 300, bigPic(a).getWidth());
		fling(big, 20, 250);
		assertEquals("previous picture", 400, bigPic(a).getWidth());
		// The first back press only hides the gallery; the second one finishes the activity.
		a.onBackPressed();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.gallerylayout).getVisibility());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void playButtonCoversVideoAndPlaysItAndTouchStopsIt() {
		registerVideo();
		Content a = open("chap3.txt,海边日落,2,pic4.jpg,movie.mp4").get();
		ViewGroup layout = a.findViewById(R.id.idviewlayout);
		// A fresh layout pass plus an idle main looper lets the overlay take its place from
		// mediaRects before it is measured.
		layout.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup overlay = (ViewGroup) layout.getChildAt(1);
		Rect place = mediaRects(a).get(1);
		View content = page(a);
		// The overlay top is the video rectangle's top offset by the page's top. In style 2 the
		// video sits on the right, so the overlay's right edge meets the page's right edge.
		assertEquals(content.getTop() + place.top, overlay.getTop());
		assertEquals(content.getRight(), overlay.getRight());
		ImageView play = (ImageView) overlay.getChildAt(1);
		assertEquals(overlay.getWidth(), play.getWidth());
		// Overlay child 0 is a group that wraps the VideoView, and child 1 is the play button.
		VideoView video = (VideoView) ((ViewGroup) overlay.getChildAt(0)).getChildAt(0);
		ShadowVideoView shadow = shadowOf(video);

		// Clicking play hides the button, shows the video and starts it from the raw movie
		// resource.
		play.performClick();
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertTrue(shadow.getVideoURIString().endsWith("/raw/movie"));

		// A full down-up tap on the playing video stops it, hides it and brings the play button
		// back.
		touch(video, MotionEvent.ACTION_DOWN, 10, 10);
		touch(video, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.INVISIBLE, video.getVisibility());
	}

	@Test
	public void returningAfterStopKeepsBitmapsAndDestroyRecyclesThem() {
		ActivityController<Content> c = open("chap1.txt,春天的花,1,pic1.jpg,pic2.jpg");
		Content a = c.get();
		Rect first = mediaRects(a).get(0);
		touch(page(a), MotionEvent.ACTION_DOWN, first.centerX(), first.centerY());
		Bitmap picture = bigPic(a);
		Bitmap buffer = page(a).bufferBmp;
		// A stop followed by a restart must leave the gallery bitmap and the page buffer
		// unrecycled, with the same buffer object in place; only destroy recycles both and sets
		// bufferBmp to null.
		c.pause().stop().restart().start().resume();
		assertFalse(picture.isRecycled());
		assertSame(buffer, page(a).bufferBmp);
		assertFalse(buffer.isRecycled());
		c.pause().stop().destroy();
		assertTrue(picture.isRecycled());
		assertTrue(buffer.isRecycled());
		assertNull(page(a).bufferBmp);
	}

	// Layout rules

	@Test
	public void chapterWithoutMediaOrWithoutTextIsLaidOut() {
		// A chapter named with no media still yields at least two text pieces and no null (media)
		// piece.
		Content a = open("chap4.txt,编后记,1").get();
		assertTrue(pieces(a).size() >= 2);
		assertFalse(pieces(a).contains(null));
		// A text that gives no paragraph: every media is still placed.
		a = open("missing.txt,t,1,pic1.jpg,pic2.jpg").get();
		assertEquals(2, mediaRects(a).size());
	}

	@Test
	public void eachStylePutsPicturesWhereItSays() {
		// Index 0 is unused, so the array index equals the style; each letter gives the side of
		// media 0 to 2: L for left, R for right, F for full width.
		String[] sides = { "", "LLL", "RRR", "LRL", "RLR", "FFF" };
		for (int style = 1; style <= 5; style++) {
			// Two short paragraphs: the last two pictures have no text between them.
			Content a = open("chap4.txt,t," + style + ",pic1.jpg,pic2.jpg,pic4.jpg").get();
			int width = page(a).getWidth();
			List<Rect> rects = mediaRects(a);
			for (int i = 0; i < 3; i++) {
				Rect r = rects.get(i);
				char side = sides[style].charAt(i);
				String what = "style " + style + " media " + i;
				// Pictures never overlap vertically.
				if (i > 0)
					assertTrue(what + " starts below the one before", r.top >= rects.get(i - 1).bottom);
				// Drawing leaves a 15 px gutter on the side of the picture facing the text.
				if (side == 'L') {
					assertEquals(what, 0, r.left);
					// A side picture takes two thirds of the page width less the gutter. On a 480
					// px page, 480*2/3 = 320, so a left picture ends at 305 and a right picture
					// starts at 480-320+15 = 175.
					assertEquals(what, width * 2 / 3 - 15, r.right);
				} else if (side == 'R') {
					assertEquals(what, width - width * 2 / 3 + 15, r.left);
					assertEquals(what, width, r.right);
				} else {
					// Full-width pictures end 15 px short of the right edge; their left edge is
					// not checked.
					assertEquals(what, width - 15, r.right);
				}
			}
			// The page buffer must reach at least the bottom of the last picture.
			assertTrue("style " + style + " page holds the last picture", page(a).bufferBmp.getHeight() >= rects.get(2).bottom);
			if (style == 5) {
				// Full width: the text after the first picture starts below it.
				Object firstText = drawpieces(a).get(1);
				// Piece 1 is the first text after the first picture; its starty must lie below
				// that picture.
				assertTrue(ReflectionHelpers.<Integer>getField(firstText, "starty") > rects.get(0).bottom);
			}
		}
	}

	@Test
	public void picturesAreNeverScaledUp() {
		// pic3 lays out at 120 px, narrower than the two-thirds column, so it keeps that width
		// (right edge 105). pic1 is cut to the column.
		Content a = open("chap1.txt,t,1,pic3.jpg,pic1.jpg").get();
		int width = page(a).getWidth();
		assertTrue(120 < width * 2 / 3);
		assertEquals(120 - 15, mediaRects(a).get(0).right);
		assertEquals(width * 2 / 3 - 15, mediaRects(a).get(1).right);
	}

	@Test
	public void punctuationNeverStartsALine() {
		// Set once any text piece has a negative delta, which the test takes as punctuation kept
		// at the end of the previous line.
		boolean heldBack = false;
		for (int style = 1; style <= 5; style++) {
			Content a = open("chap1.txt,t," + style + ",pic1.jpg,pic2.jpg").get();
			for (Object p : drawpieces(a)) {
				String text = ReflectionHelpers.getField(p, "text");
				if (text == null)
					continue;
				String head = text.substring(0, 1);
				// Checked across all five styles, the first character of a text piece may be in
				// neither set.
				assertFalse(text, Content.bottomset.contains(head) || Content.upset.contains(head));
				heldBack |= ReflectionHelpers.<Integer>getField(p, "delta") < 0;
			}
		}
		assertTrue("some punctuation ran past the line's end instead of starting the next", heldBack);
	}

	@Test
	public void firstPictureComesFirstThenTextAndPicturesByProgress() {
		Content a = open("chap1.txt,t,1,pic1.jpg,pic2.jpg").get();
		List<String> order = pieces(a);
		// In style 1 the first piece is the first picture, and the text up to the next null must
		// join into the first paragraph exactly.
		assertNull(order.get(0));
		// indexOf on the sublist is shifted by 1 to give the index in the full list.
		int second = order.subList(1, order.size()).indexOf(null) + 1;
		assertEquals("春天来了，花园里的花一朵接一朵地开放。桃花是粉红的，梨花是雪白的，油菜花是金黄的，远远望去，像一块彩色的地毯。",
				String.join("", order.subList(1, second)));
		// After the second picture no further media piece appears.
		assertEquals(-1, order.subList(second + 1, order.size()).indexOf(null));
	}

	@Test
	public void pageOverMaximumHeightShowsToastAndIsCut() {
		StringBuilder line = new StringBuilder("chap1.txt,t,5");
		// Forty full-width copies of pic2 push the page past MAX_VIEW_HEIGHT, so Content shows a
		// toast naming the limit and cuts the buffer to exactly that height.
		for (int i = 0; i < 40; i++)
			line.append(",pic2.jpg");
		Content a = open(line.toString()).get();
		assertTrue(ShadowToast.getTextOfLatestToast().contains(String.valueOf(Content.MAX_VIEW_HEIGHT)));
		assertEquals(Content.MAX_VIEW_HEIGHT, page(a).bufferBmp.getHeight());
	}
}
