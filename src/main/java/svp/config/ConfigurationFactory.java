package svp.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigurationFactory {

    /**
     * Lê o config.properties da pasta de trabalho a cada chamada.
     */
    public static Properties loadConfiguration() throws IOException {
        Properties props = new Properties();
        try ( FileInputStream entrada = new FileInputStream("config.properties")) {
            props.load(entrada);
        }
        return props;
    }
}
