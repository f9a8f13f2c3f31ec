import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: exit, yes, then enter on the last screen makes the platform request and quits. */
public class ExitTest extends GameHarness {

	@Test
	public void job15ExitYesThenEnterRequestsThePortalPageAndQuits() {
		choose(5);
		waitState(9);
		touch(20, 315); // yes
		waitState(27);
		key(LEFT_SOFT); // enter
		waitFor(() -> game.thread == null && !messages.isEmpty());
		assertTrue(messages.get(0).contains("/portal/spchannel.do"));
		assertEquals(-1, SoundPlayer.getState());
	}
}
