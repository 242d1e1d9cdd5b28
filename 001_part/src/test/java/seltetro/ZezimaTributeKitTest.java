/*
 * Checks ZezimaTributeKit with no world running: name formatting, and the follow check on fresh
 * g(null) players.
 */
package seltetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.rs2.model.d.g;

class ZezimaTributeKitTest {
	@Test
	void displayNamesCapitaliseEachWordAndKeepTheRest() {
		assertEquals("Mars Noob", ZezimaTributeKit.formatDisplayName("mars noob"));
		assertEquals("Zezima", ZezimaTributeKit.formatDisplayName("zezima"));
		// Only the first letter of each word is upper-cased, so an already mixed-case name stays
		// unchanged.
		assertEquals("Range4Fish", ZezimaTributeKit.formatDisplayName("Range4Fish"));
	}

	@Test
	void followingIsTrueOnlyForTheLeaderBeingFollowed() {
		g fan = new g(null);
		g zezima = new g(null);
		assertFalse(ZezimaTributeKit.isFollowing(fan, zezima));
		ZezimaTributeKit.followPlayer(fan, zezima);
		assertTrue(ZezimaTributeKit.isFollowing(fan, zezima));
		assertFalse(ZezimaTributeKit.isFollowing(fan, new g(null)));
		// A null leader gives false before any reflective call is made.
		assertFalse(ZezimaTributeKit.isFollowing(fan, null));
	}
}
