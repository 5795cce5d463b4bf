/*
 * Substituto do serviço web SVP, que não se alcança desta máquina. Servidor HTTP pequeno, só
 * com o JDK, que responde às chamadas que o programa faz (login, plp.php, objeto.php,
 * finaliza_conferencia.php) a partir do estado que guarda: os objetos registrados (linhas
 * "plp;etiqueta" do arquivo de dados), um usuário e senha, as sessões e, por objeto, se está
 * conferido e se aguarda finalização.
 *
 * Uso: java stubs/ServidorSvp.java PORTA USUARIO SENHA ARQUIVO_DE_DADOS
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ServidorSvp {

    public final Map<String, String> plps = new HashMap<String, String>();
    public final Set<String> sessoes = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> conferidos = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> aguardando = Collections.synchronizedSet(new HashSet<String>());
    public final Map<String, Map<String, String>> dados = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    private final String usuario;
    private final String senha;
    private final HttpServer servidor;

    public ServidorSvp(int porta, String usuario, String senha, String arquivo) throws IOException {
        this.usuario = usuario;
        this.senha = senha;
        for (String linha : Files.readAllLines(Paths.get(arquivo), StandardCharsets.ISO_8859_1)) {
            String[] campos = linha.trim().split(";");
            if (campos.length == 2) {
                plps.put(campos[1], campos[0]);
            }
        }
        servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        servidor.createContext("/api/", this::atender);
        servidor.start();
    }

    public int getPorta() {
        return servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ServidorSvp svp = new ServidorSvp(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("SVP substituto em http://localhost:" + svp.getPorta());
    }

    private synchronized void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        String metodo = troca.getRequestMethod();
        String etiqueta = caminho.replaceFirst("^/api/[a-z_]+\\.php/?", "");
        String resposta;
        if (caminho.equals("/api/login.php") && metodo.equals("POST")) {
            Map<String, String> form = formulario(troca);
            if (usuario.equals(form.get("usuario")) && senha.equals(form.get("senha"))) {
                String sessao = UUID.randomUUID().toString();
                sessoes.add(sessao);
                troca.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sessao + "; Path=/");
                resposta = "{\"sucesso\": true}";
            } else {
                resposta = erro("Usuário ou senha inválidos");
            }
        } else if (!autenticado(troca)) {
            resposta = erro("Usuário não autenticado");
        } else if (caminho.startsWith("/api/plp.php")) {
            if (etiqueta.isEmpty()) {
                resposta = erro("Objeto não informado");
            } else if (plps.containsKey(etiqueta)) {
                resposta = "{\"sucesso\": true, \"plp\": \"" + plps.get(etiqueta) + "\"}";
            } else {
                resposta = erro("Objeto " + etiqueta + " não está em nenhuma PLP");
            }
        } else if (caminho.startsWith("/api/finaliza_conferencia.php")) {
            if (aguardando.isEmpty()) {
                resposta = erro("Nenhum objeto aguardando finalização");
            } else {
                resposta = "{\"sucesso\": true, \"finalizados\": " + aguardando.size() + "}";
                aguardando.clear();
            }
        } else if (!caminho.startsWith("/api/objeto.php/") || !plps.containsKey(etiqueta)) {
            resposta = erro("Objeto " + etiqueta + " não encontrado");
        } else if (metodo.equals("GET")) {
            resposta = "{\"sucesso\": true, \"conferido\": " + conferidos.contains(etiqueta) + "}";
        } else if (metodo.equals("POST")) {
            resposta = alterar(etiqueta, formulario(troca));
        } else if (metodo.equals("DELETE") && conferidos.remove(etiqueta)) {
            aguardando.remove(etiqueta);
            dados.remove(etiqueta);
            resposta = "{\"sucesso\": true}";
        } else {
            resposta = erro("Objeto " + etiqueta + " não conferido");
        }
        byte[] corpo = resposta.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        troca.sendResponseHeaders(200, corpo.length);
        try ( OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }

    private String alterar(String etiqueta, Map<String, String> form) {
        for (String campo : new String[]{"peso", "tipo_embalagem", "altura", "largura", "comprimento", "diametro"}) {
            try {
                Double.parseDouble(form.get(campo));
            } catch (NullPointerException | NumberFormatException ex) {
                return erro("Valor inválido para " + campo);
            }
        }
        String cep = form.get("cep_destinatario");
        if (cep == null || !cep.matches("[0-9]{8}")) {
            return erro("CEP inválido");
        }
        dados.put(etiqueta, form);
        conferidos.add(etiqueta);
        aguardando.add(etiqueta);
        return "{\"sucesso\": true}";
    }

    private boolean autenticado(HttpExchange troca) {
        String cookies = troca.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (sessoes.contains(cookie.trim().replaceFirst("^PHPSESSID=", ""))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, String> formulario(HttpExchange troca) throws IOException {
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        InputStream entrada = troca.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int lidos; (lidos = entrada.read(buffer)) > 0; ) {
            corpo.write(buffer, 0, lidos);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String par : new String(corpo.toByteArray(), StandardCharsets.ISO_8859_1).split("&")) {
            String[] nomeValor = par.split("=", 2);
            if (nomeValor.length == 2) {
                form.put(URLDecoder.decode(nomeValor[0], "ISO-8859-1"), URLDecoder.decode(nomeValor[1], "ISO-8859-1"));
            }
        }
        return form;
    }

    private static String erro(String mensagem) {
        return "{\"sucesso\": false, \"mensagem\": \"" + mensagem + "\"}";
    }
}
