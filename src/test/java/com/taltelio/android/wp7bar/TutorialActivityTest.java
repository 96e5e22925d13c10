/*
 * Tests TutorialActivity's FAQ list. There is one group per entry in faq_questions. An expanded
 * answer is rendered from HTML into styled and linked text. With animations on, rows flip in
 * through a layout animation, and tapping the icon closes the screen only after the rows have
 * flipped out.
 */
package com.taltelio.android.wp7bar;

import static com.taltelio.android.wp7bar.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.animation.AnimationSet;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

	@Test public void questionsExpandToTheirHtmlAnswersWithLinks() {
		freshSettings().setAppAnimations(false);
		final TutorialActivity screen = launch(TutorialActivity.class);
		final ExpandableListView list = screen.getExpandableListView();
		final String[] questions = screen.getResources().getStringArray(R.array.faq_questions);
		assertEquals(questions.length, list.getExpandableListAdapter().getGroupCount());

		// Expanding group 0 and then idling 50 ms lets the list lay out. Child 1 is then the
		// answer row under question 0.
		list.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		final TextView answer = (TextView) list.getChildAt(1);
		final Spanned text = (Spanned) answer.getText();
		assertFalse(text.toString().contains("<b>"));
		assertEquals(1, text.getSpans(0, text.length(), StyleSpan.class).length);
		assertTrue(text.getSpans(0, text.length(), URLSpan.class)[0].getURL().startsWith("https://"));
	}

	@Test public void rowsFlipInAndFlipOutBeforeTheScreenCloses() {
		freshSettings().setAppAnimations(true);
		final TutorialActivity screen = launch(TutorialActivity.class);
		final ExpandableListView list = screen.getExpandableListView();
		// The layout animation is an AnimationSet whose first part is a FlipAnimation.
		final AnimationSet flipIn = (AnimationSet) list.getLayoutAnimation().getAnimation();
		assertTrue(flipIn.getAnimations().get(0) instanceof FlipAnimation);

		// The screen must not be finishing right after the tap. After 5 seconds of simulated time
		// it must be finishing, which shows the close waits for the flip-out.
		screen.findViewById(R.id.icon).performClick();
		assertFalse(screen.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(screen.isFinishing());
	}
}
