import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    /** Start to main menu: splash pages, loading and then GameScreen state 2 with MenuScreen in state 5. */
    @Test
    public void startReachesMainMenu() throws Exception {
        assertNotNull(GameHarness.start());
        assertTrue(GameHarness.waitFor(20000, () -> GameHarness.num(GameHarness.get("GameScreen", "state")) == 2));
        Object menu = GameHarness.get(GameHarness.get(GameHarness.canvas, "engine"), "menuScreen");
        assertEquals(5, GameHarness.num(GameHarness.get(menu, "state")));
    }
}
