/*
 * A mutable holder of PDU layout counts and feature flags, plus an error flag; it contains no
 * logic.
 */
package evnotor;

public class ChatsWorthPduInfo {

	public int numberOfBranches;
	public int numberOfBreakers;
	public int totalOutlets;
	public int outletsPerSection;
	public int branch;
	public boolean hasOutletControl;
	public boolean hasCurrentMonitor;
	public boolean error;

}
