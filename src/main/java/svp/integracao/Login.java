/*
 * Opens a session with the SVP service: posts usuario and senha as form fields to svp.url plus
 * /api/login.php, parses the JSON reply and returns the WebClient holding the session cookie. On
 * any reply without sucesso equal to Boolean true, the client is closed and an Exception carrying
 * mensagem is thrown.
 */
package svp.integracao;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.util.NameValuePair;

import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import svp.config.ConfigurationFactory;

public class Login {

    /**
     * Abre uma sessão no SVP. O cookie da sessão fica no WebClient devolvido, que não lança
     * exceção em status diferente de 200: quem o usa confere o status.
     */
    public static WebClient login(String usuario, String senha) throws Exception {
        Properties props = ConfigurationFactory.loadConfiguration();
        WebClient webClient = new WebClient();
        // Error statuses return normally, so the JSON message of a refused call can still be read.
        webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
        WebRequest request = new WebRequest(new URL(props.getProperty("svp.url") + "/api/login.php"), HttpMethod.POST);
        request.setRequestParameters(new ArrayList<NameValuePair>());
        request.getRequestParameters().add(new NameValuePair("usuario", usuario));
        request.getRequestParameters().add(new NameValuePair("senha", senha));
        Page infoPage = webClient.getPage(request);
        JSONObject resposta = (JSONObject) new JSONParser().parse(infoPage.getWebResponse().getContentAsString());
        // A missing key, or the string "true" in place of a JSON boolean, also counts as failure;
        // a missing mensagem gives the text "null".
        if (!Boolean.TRUE.equals(resposta.get("sucesso"))) {
            webClient.close();
            throw new Exception(String.valueOf(resposta.get("mensagem")));
        }
        return webClient;
    }
}
