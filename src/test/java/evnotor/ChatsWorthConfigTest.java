/*
 * Checks that ChatsWorthConfig.readConfig parses the Gen1 settings file. With no DcmConfigFile
 * system property, it reads evnoTorConfig.xml from the working directory. Once the property names
 * a host's conf file, it looks in the bin/plugins folder beside that conf folder instead. It
 * throws PluginOperationFailedException while that folder has no copy of the file.
 */
package evnotor;

import static org.junit.Assert.*;

import evnotor.Gen1.DeviceConfig;
import evnotor.Gen1.ValItem;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// ChatsWorthConfig.readConfig: the Gen1 settings in evnoTorConfig.xml
public class ChatsWorthConfigTest {
	@Rule
	public TemporaryFolder host = new TemporaryFolder();

	@After
	public void forgetTheHostsConfig() {
		// System properties are JVM-wide, so clearing DcmConfigFile stops one test's host folder
		// from steering the next test's readConfig.
		System.clearProperty(ChatsWorthConfig.DcmConfigFile);
	}

	@Test
	public void theShippedConfigIsReadFromTheWorkingDirectory() throws Exception {
		Vector<DeviceConfig> configs = ChatsWorthConfig.readConfig();
		assertEquals(1, configs.size());
		DeviceConfig config = configs.get(0);
		assertEquals("1.3.6.1.4.1.30932.2.1.1.0", config.getDeviceModelOID());
		// The model entry holds a regular expression, so the test checks that a model string
		// matches it rather than comparing the pattern text.
		assertTrue("CPI-G1-0824".matches(config.getDeviceModelRegEx()));
		assertEquals("1.3.6.1.4.1.30932.2.1.3.0", config.getAssetTagOID());

		assertEquals(1, config.getPowerSumOpt());
		assertEquals(2, config.getPowerBranches().size());
		ValItem branch = config.getPowerBranches().get(1);
		assertEquals("VOLTAGE * CURRENT", branch.getFormula());
		assertEquals("CURRENT", branch.getFactors().get(1).getName());
		assertEquals("1.3.6.1.4.1.30932.2.2.2.2.0", branch.getFactors().get(1).getVariableOID());

		assertEquals("1.3.6.1.4.1.30932.2.3.1.0", config.getCelsius().getVariableOID());
		assertEquals(2, config.getTempSensors().size());
		assertEquals("0.1", config.getTempSensors().get(0).getFactors().get(1).getConstValue());
	}

	@Test
	public void aHostReadsItFromItsPluginFolderOrFailsWithoutIt() throws Exception {
		File plugins = host.newFolder("bin", "plugins");
		// The conf file itself is never created; readConfig uses its location to find the empty
		// plugins folder, so the call must throw.
		System.setProperty(ChatsWorthConfig.DcmConfigFile, new File(host.getRoot(), "conf/user.config.xml").getPath());
		assertThrows(PluginOperationFailedException.class, ChatsWorthConfig::readConfig);

		Files.copy(new File("evnoTorConfig.xml").toPath(), new File(plugins, "evnoTorConfig.xml").toPath());
		assertEquals(1, ChatsWorthConfig.readConfig().size());
	}
}
