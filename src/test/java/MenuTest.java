import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 1: the start, through the intro and logos, to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

	@Test
	public void job01IntroAndThreeLogosLeadToTheMainMenu() {
		assertEquals(Arrays.asList(15, 0, 1, 25, 3), statesSeen);
	}
}
