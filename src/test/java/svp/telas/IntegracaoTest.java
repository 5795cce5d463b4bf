/*
 * Each test writes config.properties, drops PLP files signed the way Seguranca expects into the
 * sect folder, then compares the resulting .out text exactly. One ServidorSvp serves the whole
 * class. TelaIntegracao's panels and buttons are reached by reflection on private field names, and
 * dialogs by scanning open windows. Because of this, the helpers poll with short sleeps and fixed
 * limits.
 */
package svp.telas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ServidorSvp;

/**
 * Cada teste inicia o programa pela TelaPrincipal, contra o substituto do SVP, e lê os .out que
 * a TelaIntegracao grava em db.dir.
 */
public class IntegracaoTest {

    /**
     * Object fields after the tag: the first is the weight and the last the 8-digit CEP, as the
     * AA2 line in integraArquivoInd shows. Appending ";plp" completes a line; leaving it off gives
     * a line with no PLP.
     */
    private static final String MEDIDAS = ";0.5;2;10;15;20;0;01001000";
    private static ServidorSvp svp;
    private static File sect = new File("sect").getAbsoluteFile();
    private TelaPrincipal principal;
    private TelaIntegracao tela;

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        // The server knows AA1 to AA3 under PLP 1001 and BB1, BB2 under 2002; any other tag is
        // unknown to it.
        Files.write(Paths.get("objetos.txt"), Arrays.asList("1001;AA1", "1001;AA2", "1001;AA3", "2002;BB1", "2002;BB2"));
        svp = new ServidorSvp(0, "usuario", "senha", "objetos.txt");
    }

    @AfterClass
    public static void pararServidor() {
        svp.parar();
    }

    /**
     * Only the sect files and the conferidos and aguardando sets are reset; sessoes and dados
     * carry over between tests, and the config goes back to the right password.
     */
    @Before
    public void limpar() throws Exception {
        sect.mkdirs();
        for (File arquivo : sect.listFiles()) {
            arquivo.delete();
        }
        svp.conferidos.clear();
        svp.aguardando.clear();
        configurar("senha");
    }

    @After
    public void fecharTela() throws Exception {
        // JUnit makes a new instance per test, so tela is non-null only if this test opened the
        // window; principal is set by every test through clicarIntegracao.
        if (tela != null && tela.isDisplayable()) {
            responderAoFechar(false, JOptionPane.YES_OPTION);
        }
        principal.dispose();
    }

    @Test
    public void loginRecusadoMostraOMotivoEMantemATelaPrincipal() throws Exception {
        configurar("errada");
        clicarIntegracao();
        JOptionPane mensagem = dialogo();
        assertEquals("Usuário ou senha inválidos", mensagem.getMessage());
        // Setting the value closes the dialog and lets the blocking showMessageDialog in the click
        // handler return.
        mensagem.setValue(JOptionPane.OK_OPTION);
        assertTrue(principal.isVisible());
    }

    @Test
    public void integraArquivoInd() throws Exception {
        gravar("7001.ind", "2;AA1" + MEDIDAS + ";1001", "2;AA2;1.2;2;10;15;20;0;20040002;1001");
        abrir();
        assertFalse(principal.isVisible());
        // Expected output: a header with the PLP number, then one line per object with three
        // flags, each ending in CRLF. The server side is checked too: AA2's values arrived, and
        // both tags await finalization.
        assertEquals("001;Plp conferida com sucesso; 7001\r\nAA1;true;false;true;\r\nAA2;true;false;true;\r\n", saida("7001.ind", "7001"));
        assertEquals("1.2", svp.dados.get("AA2").get("peso"));
        assertEquals("20040002", svp.dados.get("AA2").get("cep_destinatario"));
        assertTrue(svp.aguardando.containsAll(Arrays.asList("AA1", "AA2")));
        assertEquals("AA1\nAA2\n", texto("textPane3"));
    }

    @Test
    public void integraArquivoSvp() throws Exception {
        gravar("7002.SVP", "2;BB1" + MEDIDAS + ";2002");
        abrir();
        assertEquals("001;Plp conferida com sucesso; 7002\r\nBB1;true;false;true;\r\n", saida("7002.SVP", "7002"));
    }

    @Test
    public void refazLoginQuandoASessaoExpira() throws Exception {
        gravar("7003.ind", "2;AA1" + MEDIDAS + ";1001");
        abrir();
        // Drops all server sessions, so calls with the old cookie get "Usuário não autenticado";
        // the expected output is still a full success, which needs a fresh login.
        svp.sessoes.clear();
        assertEquals("001;Plp conferida com sucesso; 7003\r\nAA1;true;false;true;\r\n", saida("7003.ind", "7003"));
    }

    @Test
    public void finalizarLimpaOPainelEMostraAQuantidadeDoServico() throws Exception {
        abrir();
        svp.aguardando.addAll(Arrays.asList("AA1", "AA2"));
        painel("textPane3").setText("AA1\nAA2\n");
        // invokeAndWait returns after the click handler has run; the panel must then hold the URL
        // called and the server's raw reply, and the waiting set must be empty.
        EventQueue.invokeAndWait(() -> botao("jButton2").doClick());
        assertEquals("http://localhost:" + svp.getPorta() + "/api/finaliza_conferencia.php\n{\"sucesso\": true, \"finalizados\": 2}\n", texto("textPane3"));
        assertTrue(svp.aguardando.isEmpty());
    }

    @Test
    public void fecharPerguntaEAoSimParaATelaEVoltaAPrincipal() throws Exception {
        abrir();
        // Closing by the window with No keeps it open; the Close button with Yes disposes it and
        // shows the main window again.
        responderAoFechar(true, JOptionPane.NO_OPTION);
        assertTrue(tela.isShowing());
        responderAoFechar(false, JOptionPane.YES_OPTION);
        assertFalse(tela.isDisplayable());
        assertTrue(principal.isVisible());
        gravar("7004.ind", "2;AA1" + MEDIDAS + ";1001");
        // A file dropped after closing must still be there 7 seconds later, so nothing is left
        // reading the folder.
        Thread.sleep(7000);
        assertTrue(new File(sect, "7004.ind").exists());
    }

    @Test
    public void plpRecusadaObjetoDesconhecidoELinhasSemPlp() throws Exception {
        // Cases: AA1 succeeds; ZZ9 has a PLP but is unknown to the server; ZZ8 and BB1 share PLP
        // 9999, and BB1 is expected to report ZZ8's message; the type-9 line gives no output; ZZ7
        // and BB2 have no PLP field, and only BB2, which the server places in 2002, succeeds.
        gravar("7005.ind",
                "2;AA1" + MEDIDAS + ";1001",
                "2;ZZ9" + MEDIDAS + ";1001",
                "2;ZZ8" + MEDIDAS + ";9999",
                "2;BB1" + MEDIDAS + ";9999",
                "9;registro desconhecido",
                "2;ZZ7" + MEDIDAS,
                "2;BB2" + MEDIDAS);
        abrir();
        assertEquals("001;Plp conferida com sucesso; 7005\r\n"
                + "AA1;true;false;true;\r\n"
                + "ZZ9;false;false;false;{\"mensagem\":\"Objeto ZZ9 não encontrado\",\"sucesso\":false}\r\n"
                + "ZZ8;false;false;false;{\"mensagem\":\"Objeto ZZ8 não está em nenhuma PLP\",\"sucesso\":false}\r\n"
                + "BB1;false;false;false;{\"mensagem\":\"Objeto ZZ8 não está em nenhuma PLP\",\"sucesso\":false}\r\n"
                + "ZZ7;false;false;false;{\"mensagem\":\"Objeto ZZ7 não está em nenhuma PLP\",\"sucesso\":false}\r\n"
                + "BB2;true;false;true;\r\n", saida("7005.ind", "7005"));
    }

    @Test
    public void delecaoDeObjetoConferidoEDeObjetoNaoConferido() throws Exception {
        // AA2 is conferred then deleted, giving 003;AA2;true and leaving the server without it;
        // AA3 was never conferred, so its delete is refused and reported false.
        gravar("7006.ind", "2;AA2" + MEDIDAS + ";1001", "3;AA2", "3;AA3");
        abrir();
        assertEquals("001;Plp conferida com sucesso; 7006\r\nAA2;true;false;true;\r\n003;AA2;true\r\n003;AA3;false\r\n", saida("7006.ind", "7006"));
        assertFalse(svp.conferidos.contains("AA2"));
    }

    @Test
    public void maisDeTresArquivosVaoParaTresWorkersQueRefazemUmSoLogin() throws Exception {
        for (int i = 1; i <= 4; i++) {
            gravar("710" + i + ".ind", "2;BB" + i + MEDIDAS + ";" + i);
        }
        abrir();
        svp.sessoes.clear();
        for (int i = 1; i <= 4; i++) {
            assertTrue(saida("710" + i + ".ind", "710" + i).startsWith("001;Plp conferida com sucesso; 710" + i + "\r\n"));
        }
        for (String painel : new String[]{"textPane", "textPane1", "textPane2"}) {
            assertTrue(painel, texto(painel).contains("Integrando o arquivo ="));
        }
        // Each of the three panels shows a file being integrated, and after the session purge
        // exactly one new login was made, shared by all workers.
        assertEquals(1, svp.sessoes.size());
    }

    private void configurar(String senha) throws Exception {
        Properties props = new Properties();
        props.setProperty("db.dir", sect.getPath());
        props.setProperty("db.username", "usuario");
        props.setProperty("db.password", senha);
        props.setProperty("svp.url", "http://localhost:" + svp.getPorta());
        try ( FileOutputStream saida = new FileOutputStream("config.properties")) {
            props.store(saida, null);
        }
    }

    /**
     * Grava um arquivo PLP em db.dir, com o cabeçalho e a chave que o SECT gera.
     */
    private void gravar(String nome, String... objetos) throws Exception {
        // For "7001.ind" the number is "7001", and the key is the lowercase 32-digit MD5 hex of
        // "7001sect", the rule Seguranca checks with user "sect".
        String numero = nome.substring(0, nome.indexOf('.'));
        byte[] md5 = MessageDigest.getInstance("MD5").digest((numero + "sect").getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder texto = new StringBuilder("1;" + numero + ";sect;" + String.format("%032x", new BigInteger(1, md5)) + ";17/12/2026\r\n");
        for (String objeto : objetos) {
            texto.append(objeto).append("\r\n");
        }
        Files.write(new File(sect, nome).toPath(), texto.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private String saida(String entrada, String numero) throws Exception {
        File out = new File(sect, numero + ".out");
        // Waits up to 300 × 100 ms, about 30 s, until the input is gone and the output exists; the
        // assertion then fails if the input was never removed.
        for (int i = 0; i < 300 && (new File(sect, entrada).exists() || !out.exists()); i++) {
            Thread.sleep(100);
        }
        assertFalse(new File(sect, entrada).exists());
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
    }

    private void clicarIntegracao() throws Exception {
        EventQueue.invokeAndWait(() -> principal = new TelaPrincipal());
        // The click goes through invokeLater, not invokeAndWait, because the handler may stay in a
        // modal dialog, which would hang the test thread.
        EventQueue.invokeLater(() -> {
            principal.setVisible(true);
            ((AbstractButton) principal.getContentPane().getComponent(0)).doClick();
        });
    }

    private void abrir() throws Exception {
        clicarIntegracao();
        // Polls up to 100 times, about 10 s, for a showing TelaIntegracao; tela stays null if none
        // appears.
        for (int i = 0; i < 100 && tela == null; i++) {
            Thread.sleep(100);
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof TelaIntegracao && frame.isShowing()) {
                    tela = (TelaIntegracao) frame;
                }
            }
        }
    }

    private JOptionPane dialogo() throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window janela : Window.getWindows()) {
                if (janela instanceof JDialog && janela.isShowing()) {
                    return (JOptionPane) ((JDialog) janela).getContentPane().getComponent(0);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nenhum diálogo aberto");
    }

    /**
     * Pede o fechamento pela janela ou pelo botão Fechar e responde à pergunta.
     */
    private void responderAoFechar(boolean pelaJanela, int resposta) throws Exception {
        // The close request goes through invokeLater because the confirmation it opens keeps the
        // handler from returning until answered.
        EventQueue.invokeLater(() -> {
            if (pelaJanela) {
                tela.dispatchEvent(new WindowEvent(tela, WindowEvent.WINDOW_CLOSING));
            } else {
                botao("closeBtn").doClick();
            }
        });
        JOptionPane pergunta = dialogo();
        EventQueue.invokeLater(() -> pergunta.setValue(resposta));
        EventQueue.invokeAndWait(() -> { });
    }

    /**
     * Reads a private TelaIntegracao field of the current tela by name; a renamed field fails as
     * AssertionError.
     */
    private Object campo(String nome) {
        try {
            java.lang.reflect.Field campo = TelaIntegracao.class.getDeclaredField(nome);
            campo.setAccessible(true);
            return campo.get(tela);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    private JTextArea painel(String nome) {
        return (JTextArea) campo(nome);
    }

    private AbstractButton botao(String nome) {
        return (AbstractButton) campo(nome);
    }

    private String texto(String nome) {
        return painel(nome).getText();
    }
}
