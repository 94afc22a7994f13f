/*
 * Shows the app's version name and makes two text views clickable: the website one opens a page in
 * a browser, and the support one opens a chooser for writing an email to the support address. For
 * the email, it lists every app that accepts plain-text sends, builds a pinned intent for each one
 * whose package is in a short preferred list, and puts the first pinned intent, or the generic one
 * if none matched, at the head of the chooser.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.appslute.dialer.app.R;

import java.util.ArrayList;
import java.util.List;

public class aboutus extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);

		final TextView versionView = (TextView) findViewById(R.id.about_view);
		final TextView websiteView = (TextView) findViewById(R.id.website);
		final TextView supportView = (TextView) findViewById(R.id.support);

		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;

		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}

		// If the package lookup failed, info is null, so reading versionName throws and the final
		// catch skips the version text and both click listeners.
		try {

			String version = info.versionName;
			// Puts the version name on a second line under the word Version.
			versionView.setText("Version" + '\n' + version);
			websiteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://www.dialer.example"));
						// If no browser can handle the link, the exception is swallowed and the
						// tap does nothing.
						startActivity(browserIntent);
					} catch (Exception e) {

					}
				}
			});
			supportView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Package names are lowercased before being checked against this list, so
						// its entries are written in lowercase.
						String preferredPackage1 = "com.android.email";
						String preferredPackage2 = "com.google.android.gm";
						List<String> preferredPackages = new ArrayList<String>();
						preferredPackages.add(preferredPackage1);
						preferredPackages.add(preferredPackage2);
						String dialogTitle = "Send email";

						try {
							List<Intent> targetedEmailIntents = new ArrayList<Intent>();
							final Intent emailIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							emailIntent.setType("text/plain");
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
									new String[] { "support@dialer.example" });

							Context context = getApplicationContext();
							PackageManager pm = context.getPackageManager();
							final List<ResolveInfo> resInfo = pm
									.queryIntentActivities(emailIntent, 0);
							// With no app able to send text, nothing is started.
							if (!resInfo.isEmpty()) {
								for (ResolveInfo info : resInfo) {
									Intent targetedEmailIntent = new Intent(
											android.content.Intent.ACTION_SEND);
									targetedEmailIntent.putExtra(
											android.content.Intent.EXTRA_EMAIL,
											new String[] { "support@dialer.example" });
									targetedEmailIntent.putExtra(
											android.content.Intent.EXTRA_SUBJECT,
											"Support Form");
									targetedEmailIntent.putExtra(
											android.content.Intent.EXTRA_TEXT,
											" ");

									// Each candidate carries the subject Support Form and an
									// rfc822 type; it is kept only when its package is preferred,
									// and setPackage ties it to that app.
									targetedEmailIntent.setType("message/rfc822");
									if (preferredPackages
											.contains(info.activityInfo.packageName
													.toLowerCase())) {
										targetedEmailIntent
												.setPackage(info.activityInfo.packageName
														.toLowerCase());
										targetedEmailIntents
												.add(targetedEmailIntent);
									}
								}
								// Without a preferred mail app, every app that sends text is offered.
								Intent chooserIntent = Intent.createChooser(
										targetedEmailIntents.isEmpty() ? emailIntent
												: targetedEmailIntents.remove(0),
										dialogTitle);
								// The first pinned intent was removed above to be the chooser's
								// main entry, so listing the rest here avoids showing it twice;
								// with both preferred packages found, one is the main entry and
								// the other appears as an initial entry.
								chooserIntent
										.putExtra(
												Intent.EXTRA_INITIAL_INTENTS,
												targetedEmailIntents
														.toArray(new Parcelable[] {}));
								startActivity(chooserIntent);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {

		}
	}
}
