import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: more games makes the platform request for the portal page and quits. */
public class MoreGamesTest extends GameHarness {

	@Test
	public void job14SelectRequestsThePortalPageAndQuits() {
		choose(1);
		waitState(26);
		key(SELECT);
		waitFor(() -> game.thread == null && !messages.isEmpty());
		assertTrue(messages.get(0).contains("/portal/spchannel.do"));
		assertEquals(-1, SoundPlayer.getState());
	}
}
