package evnotor;

import static evnotor.PduTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

// ChatsWorthPduNodeMgmt.findBranch: what a Chatsworth model string says, and the branch of an outlet
public class FindBranchTest {

	@Test
	public void theModelGivesOutletsBreakersBranchesAndFeatures() throws Exception {
		// 18 outlets over 3 breakers: six sections of 3 outlets, two sections on each branch.
		ChatsWorthPduInfo info = node().findBranch("P6-110p-103E", 1);
		assertFalse(info.error);
		assertTrue(info.hasCurrentMonitor);
		assertTrue(info.hasOutletControl);
		assertEquals(18, info.totalOutlets);
		assertEquals(3, info.numberOfBreakers);
		assertEquals(3, info.numberOfBranches);
		assertEquals(3, info.outletsPerSection);

		// A current monitor without outlet control.
		info = node().findBranch("P4-110h-107G", 1);
		assertTrue(info.hasCurrentMonitor);
		assertFalse(info.hasOutletControl);
		assertEquals(42, info.totalOutlets);
		assertEquals(6, info.numberOfBreakers);
		assertEquals(6, info.numberOfBranches);
	}

	@Test
	public void theBranchOfAnOutletFollowsTheBreakers() throws Exception {
		ChatsWorthPduNodeMgmt node = node();
		// one breaker: every outlet on branch 1
		assertEquals(1, node.findBranch("P4-110a-101B", 24).branch);
		// two breakers, 24 outlets in six sections of 4: sections alternate between the branches
		assertEquals(1, node.findBranch("P4-110a-102A", 4).branch);
		assertEquals(2, node.findBranch("P4-110a-102A", 5).branch);
		// Outlet 9 starts the third section of 4, which is back on branch 1.
		assertEquals(1, node.findBranch("P4-110a-102A", 9).branch);
		// three breakers, 18 outlets in sections of 3: sections 1-3 on branches 1-3, then again
		assertEquals(1, node.findBranch("P6-110p-103E", 3).branch);
		assertEquals(2, node.findBranch("P6-110p-103E", 4).branch);
		assertEquals(3, node.findBranch("P6-110p-103E", 9).branch);
		// Outlet 10 starts the fourth section of 3, which wraps round to branch 1.
		assertEquals(1, node.findBranch("P6-110p-103E", 10).branch);
		// six breakers, 42 outlets in sections of 7: a branch a section
		assertEquals(1, node.findBranch("P4-110h-107G", 7).branch);
		assertEquals(2, node.findBranch("P4-110h-107G", 8).branch);
		// The last outlet, 42, lies in section 6.
		assertEquals(6, node.findBranch("P4-110h-107G", 42).branch);
	}

	@Test
	public void anInvalidModelOrOutletIsAnError() throws Exception {
		ChatsWorthPduNodeMgmt node = node();
		// a basic model has no monitored outlets
		assertTrue(node.findBranch("P1-110p-103E", 1).error);
		// no such outlet letter, no such outlet, no such breaker code
		assertTrue(node.findBranch("P6-110z-103E", 1).error);
		// Outlet 19 is past the model's 18 outlets.
		assertTrue(node.findBranch("P6-110p-103E", 19).error);
		assertTrue(node.findBranch("P6-110p-105E", 1).error);
	}
}
