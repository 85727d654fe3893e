// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package cpw.mods.fml.common.event;

import java.io.File;

public class FMLPreInitializationEvent {
    private final File configDirectory;
    private final File configFile;

    public FMLPreInitializationEvent(File configDirectory, String modId) {
        this.configDirectory = configDirectory;
        this.configFile = new File(configDirectory, modId + ".cfg");
    }

    public File getModConfigurationDirectory() { return configDirectory; }

    public File getSuggestedConfigurationFile() { return configFile; }
}
