/*
 * Runs Login.login against a ServidorSvp on a free port: writes a one-object data file and a
 * config.properties whose svp.url points at it, checks that the returned client can make an
 * authenticated call, and that a wrong password throws the service's message. The server stops in
 * finally even when an assertion fails.
 */
package svp.integracao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gargoylesoftware.htmlunit.WebClient;

import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import stubs.ServidorSvp;

public class LoginTest {

    @Test
    public void loginAbreSessaoOuLancaAMensagemDoServico() throws Exception {
        Files.write(Paths.get("objetos.txt"), Arrays.asList("1001;AA000000001BR"));
        // Port 0 lets the system choose a free port, read back with getPorta.
        ServidorSvp svp = new ServidorSvp(0, "usuario", "senha", "objetos.txt");
        try {
            Properties props = new Properties();
            props.setProperty("svp.url", "http://localhost:" + svp.getPorta());
            try ( FileOutputStream saida = new FileOutputStream("config.properties")) {
                props.store(saida, null);
            }

            WebClient webClient = Login.login("usuario", "senha");
            String resposta = webClient.getPage(new URL(props.getProperty("svp.url") + "/api/plp.php/AA000000001BR")).getWebResponse().getContentAsString();
            // ServidorSvp answers plp.php with sucesso true only for a known session cookie, so
            // this shows the client carries it.
            assertTrue(resposta, resposta.contains("\"sucesso\": true"));
            try {
                Login.login("usuario", "errada");
                fail();
            } catch (Exception ex) {
                assertEquals("Usuário ou senha inválidos", ex.getMessage());
            }
        } finally {
            svp.parar();
        }
    }
}
