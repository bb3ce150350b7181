package evnotor.daisyChain;

/**
 * STATIC, not changeable constant, from user view point
 * In this class, the following two concept are used
 * 
 *   PDU_ID : in the format of MAC ID, like "xx:xx:xx:xx:xx:xx"
 *   OID : an array of integers, a java native int array is preferred
 */

public class DaisychainConfig {
	// OID constants
		public static final int pduTableCount[] 
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 2, 1, 0};
		
		public static final int pduModelTable[]
				= new int[]	 {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 2, 10, 1, 2};
		public static final int pduNameTable[]
				= new int[]  {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 2, 10, 1, 3};
		public static final int pduFirmwareVersionTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 2, 10, 1, 11};
		public static final int pduChainRoleTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 2, 10, 1, 13};
		public static final int pduMicTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 2, 10, 1, 1};
		public static final int pduBranchNumberTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 2, 10, 1, 8};

		public static final int pduBranchCurrentTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 3, 110, 1, 3};
		public static final int pduBranchVoltageTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 3, 110, 1, 5};
		public static final int pduBranchPowerTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 3, 110, 1, 6};
		public static final int pduBranchPowerFactorTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 3, 110, 1, 7};
		
		public static final int pduOutletNumberTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 2, 10, 1, 9};


		public static final int pduOutletCurrentTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 4, 10, 1, 6};
		public static final int pduOutletVoltageTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 4, 10, 1, 7};
		public static final int pduOutletPowerTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 4, 10, 1, 8};
		public static final int pduOutletStateTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 4, 10, 1, 11};

		public static final int pduSensorTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 5, 10, 1, 5};
		public static final int pduSensorNameTable[]
				= new int[] {1, 3, 6, 1, 4, 1, 30932, 1, 10, 1, 5, 10, 1, 3};
		

		public final static int ROLE_SECONDARY = 0;
		public final static int ROLE_PRIMARY = 1;
		public final static int ROLE_ALTERNATE = 2;
	
		/**
		 * Given pduID String: convert the OID, this is used for none-index
		 * values
		 * 
		 * @param table the prefix OID
		 * @param pduId the PDU ID
		 * @return the converted OID
		 */
		public static int[] pduIDtoOID(int[] table, String pduId) {
			// Size is prefix + 1 length element + one element per ID character, without the five
			// colons. Example: 14-element prefix, 17-character ID gives 14 + 1 + 12 = 27.
			int[] ret = new int[table.length + 1 + pduId.length() - 5];
			int i = 0;
			for (i = 0; i < table.length; ++i) {
				ret[i] = table[i];
			}
			// Only the first two characters of each colon-separated segment are copied. A segment
			// shorter than two characters throws.
			ret[i++] = 12; // length, fixed
			String[] segs = pduId.split(":");
			for (String seg : segs) {
				// Each character is stored as its char code, not its hex value. For example, '0'
				// becomes 48.
				ret[i++] = seg.charAt(0);
				ret[i++] = seg.charAt(1);
			}
			return ret;
		}
		
		/**
		 * Given pduID String: convert the OID, this is used for indexed
		 * values
		 * 
		 * @param table the prefix OID
		 * @param entity the branch/outlet/sensor number
		 * @param pduId the PDU ID
		 * @return the converted OID
		 */
		public static int[] pduIDtoOID(int[] table, int entity, String pduId) {
			// Indexed form: prefix, then the entity number, then the length element, then the
			// character codes.
			int[] ret = new int[table.length + 2 + pduId.length() - 5];
			int i = 0;
			for (i = 0; i < table.length; ++i) {
				ret[i] = table[i];
			}
			ret[i++] = entity;
			ret[i++] = 12; // length, fixed
			String[] segs = pduId.split(":");
			for (String seg : segs) {
				ret[i++] = seg.charAt(0);
				ret[i++] = seg.charAt(1);
			}
			return ret;
		}
		
		/**
		 * Given a full oid Integer32 array, extracted the branch/outlet/chain
		 * number.
		 * @param table is the prefix OID
		 * @param oid is the full oid that contains the prefix.
		 * @return the branch/outlet/chain number or -1 if the OID is not
		 *         longer than the prefix OID.
		 */
		public static int indexFromOID(int[] table, int[] oid) {
			// The prefix itself is not compared. The element right after it is returned, which is
			// the entity for OIDs built by the indexed pduIDtoOID.
			if (oid.length - table.length <= 0) {
				return -1;
			}
			return oid[table.length];
		}
		
		/**
		 * Given a full oid Integer32 array, extract the pduID and convert
		 * to the stand format like 'xx:xx:xx:xx:xx:xx'
		 * 
		 * @param table is the prefix OID
		 * @param OID is the full oid that contains the prefix.
		 * @return the extracted pduID. null if the OID is not longer than
		 *         the prefix OID plus the length element.
		 */
		public static String OIDtoPduID(int[] table, int[] OID) {
			// Skips the prefix plus one element. That fits the non-indexed form, where the length
			// element follows the prefix directly.
			if (OID.length <= 1 + table.length) {
				return null;
			}
			int i = table.length + 1;
			StringBuilder sb = new StringBuilder();
			// Reads the codes two at a time and joins the pairs with ':'. A trailing odd element
			// is dropped. Twelve codes give "xx:xx:xx:xx:xx:xx".
			while (i + 2 <= OID.length) {
				sb.append((char) OID[i++]);
				sb.append((char) OID[i++]);
				if (i >= OID.length) {
					break;
				}
				sb.append(':');
			}
			return sb.toString();
		}

		// HUMIDITY UNIT DIVISOR
		public static final int HUMIDITY_UNIT_DIVISOR = 100;

}
