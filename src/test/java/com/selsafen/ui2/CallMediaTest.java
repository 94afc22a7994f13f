/*
 * Places a call from a registered dialer and checks its audio path. The connected helper dials and
 * waits for "call connected". The tests then read the level of the samples collected in
 * VoiceTrack.played and the operator's count of received RTP packets: a microphone tone must come
 * back loud, and muting must stop packets until unmuting.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.appslute.dialer.app.R;

import org.junit.Test;

public class CallMediaTest extends AppTestBase {

	MainActivity connected() throws Exception {
		MainActivity main = dialer("15551239000");
		((EditText) main.findViewById(R.id.dailedNumber)).setText("15550008888");
		main.onCallClick(null);
		waitFor("connected", () -> text(main, R.id.statusMsg).equals("call connected"));
		return main;
	}

	/** Root mean square of the last samples played. */
	static double playedLevel() {
		synchronized (VoiceTrack.played) {
			// Only the last 1600 samples count; with fewer than that, from is 0 and all of them
			// are used.
			int from = Math.max(0, VoiceTrack.played.size() - 1600);
			double sum = 0;
			for (short sample : VoiceTrack.played.subList(from, VoiceTrack.played.size())) {
				sum += sample * (double) sample;
			}
			// With no samples, the divisor is held at 1, so the level is 0 rather than NaN.
			return Math.sqrt(sum / Math.max(1, VoiceTrack.played.size() - from));
		}
	}

	@Test
	public void microphoneToneComesBackThroughTheEcho() throws Exception {
		MainActivity main = connected();
		Thread.sleep(500);
		assertTrue("silence plays quiet", playedLevel() < 100);
		tone = true;
		waitFor("tone played back", () -> playedLevel() > 2000);
		main.onCallEnd(null);
	}

	@Test
	public void muteStopsSendingUntilUnmuted() throws Exception {
		MainActivity main = connected();
		int before = operator.rtpPackets();
		waitFor("packets", () -> operator.rtpPackets() > before + 3);
		main.onCallmute(null);
		// The pause lets packets already in flight arrive before the muted count is taken, so the
		// next second must add none.
		Thread.sleep(800);
		int muted = operator.rtpPackets();
		Thread.sleep(1000);
		assertEquals(muted, operator.rtpPackets());
		main.onCallmute(null);
		waitFor("packets again", () -> operator.rtpPackets() > muted + 3);
		main.onCallEnd(null);
	}
}
