/*
 * Drives DetailActivity through Robolectric with the newline-separated details string that the sky
 * view sends, and checks where each line lands in the dialog's views. An object with a distance
 * shows it along with an image, its source line and a description. An object without one collapses
 * those rows to zero height. A bare constellation name shows only its name and description. A name
 * with no detail file makes the activity finish during setup.
 */
package net.telrozo.star;

import static net.telrozo.star.Sky.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the details dialog, started with the extras that StarGLSurfaceView sends. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

	/**
	 * Fixes "isSearch" at "No" and runs the whole create, start and resume sequence through
	 * setup() before handing back the activity.
	 */
	static Activity openDetails(String objectDetails) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		intent.putExtra("objectDetails", objectDetails);
		intent.putExtra("isSearch", "No");
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	static TextView view(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	@Test
	public void objectWithDistanceShowsItsCoordinatesImageAndDescription() {
		// The DEC line carries "**" where the dialog is expected to show a degree sign, as the DEC
		// assertion below checks.
		Activity detail = openDetails("Jupiter\nRA: 9h56m43s\nDEC: +13**26'46\"\nDistance: 4.80 AU");

		assertFalse(detail.isFinishing());
		assertEquals("Jupiter", text(detail, R.id.objectName));
		assertEquals("RA: 9h56m43s", text(detail, R.id.objectRA));
		assertEquals("DEC: +13°26'46\"", text(detail, R.id.objectDEC));
		assertEquals("Distance: 4.80 AU", text(detail, R.id.objectDistance));
		assertNotNull(((ImageView) detail.findViewById(R.id.objectImage)).getDrawable());
		assertEquals("Placeholder image", text(detail, R.id.objectImageSource));
		assertTrue(text(detail, R.id.objectDescription).startsWith("The largest planet"));
	}

	@Test
	public void objectWithoutDistanceOrImageHidesThem() {
		Activity detail = openDetails("Betelgeuse\nRA: 5h55m10s\nDEC: +7**24'26\"");

		assertFalse(detail.isFinishing());
		assertEquals("Betelgeuse", text(detail, R.id.objectName));
		assertEquals("DEC: +7°24'26\"", text(detail, R.id.objectDEC));
		// Rows with nothing to show are checked by their laid-out height of zero, not by their
		// visibility.
		assertEquals(0, view(detail, R.id.objectDistance).getHeight());
		assertEquals(0, view(detail, R.id.objectImageSource).getHeight());
		assertNull(((ImageView) detail.findViewById(R.id.objectImage)).getDrawable());
		// With no image above it, the description's top padding is expected to drop to zero.
		assertEquals(0, view(detail, R.id.objectDescription).getPaddingTop());
		assertTrue(text(detail, R.id.objectDescription).startsWith("A red supergiant"));
	}

	@Test
	public void constellationReadsItsOwnDetailFile() {
		Activity detail = openDetails("Ursa Major");

		assertFalse(detail.isFinishing());
		assertEquals("Ursa Major", text(detail, R.id.objectName));
		assertEquals(0, view(detail, R.id.objectRA).getHeight());
		assertEquals(0, view(detail, R.id.objectDEC).getHeight());
		assertTrue(text(detail, R.id.objectDescription).startsWith("The Great Bear"));
	}

	@Test
	public void objectWithoutDetailFileClosesTheDialog() {
		// The RA, DEC and distance lines have the same form as in the passing cases, so only the
		// name, which has no detail file, is left to make the dialog finish.
		assertTrue(openDetails("Rigel\nRA: 5h14m32s\nDEC: -8**12'6\"\nDistance: 860 ly").isFinishing());
	}
}
