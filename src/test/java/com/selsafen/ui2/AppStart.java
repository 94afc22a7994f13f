package com.selsafen.ui2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: launches the app as Android's launcher does, under Robolectric, with the operator
 * stand-in running and AppConfig pointed at it, follows the activities the app starts, and
 * prints each screen (activity and the texts it shows).
 * Run: mvn -q test -Dtest=AppStart
 */
public class AppStart extends AppTestBase {

	static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof CountryCodePicker) {
			CountryCodePicker picker = (CountryCodePicker) view;
			out.append("  [country picker: ").append(picker.getSelectedCountryName()).append(' ')
					.append(picker.getSelectedCountryCodeWithPlus()).append("]\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
				texts(((ViewGroup) view).getChildAt(n), out);
			}
		}
	}

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, SplashScreen.class.getName());
		Activity screen = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		while (screen != null) {
			StringBuilder shown = new StringBuilder(screen.getClass().getSimpleName() + "\n");
			texts(screen.getWindow().getDecorView(), shown);
			System.out.print(shown);
			Activity current = screen;
			long end = System.currentTimeMillis() + 3000;
			while (shadowOf(current).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
				waitFor("a while", () -> true);
				Thread.sleep(50);
			}
			Intent next = shadowOf(current).getNextStartedActivity();
			screen = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}
}
