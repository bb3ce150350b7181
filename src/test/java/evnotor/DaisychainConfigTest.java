/*
 * Checks how DaisychainConfig writes a PDU id, optionally preceded by an entry number, after a
 * table OID and reads both back. An OID with nothing past the table gives null or -1.
 */
package evnotor;

import static org.junit.Assert.*;

import evnotor.daisyChain.DaisychainConfig;

import org.junit.Test;

// How a chained PDU's id and entry number are written into an OID and read back
public class DaisychainConfigTest {
	static final String PDU_ID = "00:0e:d3:00:30:02";

	@Test
	public void aPduIdTurnsIntoItsOidAndBack() {
		int[] table = DaisychainConfig.pduChainRoleTable;
		int[] oid = DaisychainConfig.pduIDtoOID(table, PDU_ID);
		// The 17-character id loses its five colons, leaving 12 characters. These are stored as a
		// length element 12 followed by each character's code, so the OID has table.length + 1 +
		// 12 elements.
		assertEquals(table.length + 13, oid.length);
		assertEquals(12, oid[table.length]);
		assertEquals('0', oid[table.length + 1]);
		assertEquals('e', oid[table.length + 4]);
		assertEquals(PDU_ID, DaisychainConfig.OIDtoPduID(table, oid));
		assertNull(DaisychainConfig.OIDtoPduID(table, table));
	}

	@Test
	public void anEntryNumberStandsBeforeThePduId() {
		int[] table = DaisychainConfig.pduOutletPowerTable;
		int[] oid = DaisychainConfig.pduIDtoOID(table, 7, PDU_ID);
		assertEquals(7, DaisychainConfig.indexFromOID(table, oid));
		assertEquals(12, oid[table.length + 1]);
		assertEquals(-1, DaisychainConfig.indexFromOID(table, table));
	}
}
