/*
 * Polls a configured directory every 5 seconds for .ind files and then .SVP files, sends each
 * file's contents to the SVP web API, and writes a .out result beside the file before deleting it.
 * A java.util.Timer fires a task that runs integra and then integraSvp. Each of these lists the
 * files and hands them to one or three ThreadIntegra workers. A worker parses a file into a Plp,
 * checks its security code, calls conferir, validar and deletar, and writes the result with
 * finalizar. All HTTP traffic goes through one shared HtmlUnit WebClient guarded by the trava
 * lock, and the props field is reloaded from ConfigurationFactory on each listing. Progress goes
 * to four text areas chosen by an index, and the Finalizar button calls the API's closing
 * endpoint.
 */
package svp.telas;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.util.NameValuePair;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import svp.config.ConfigurationFactory;
import svp.config.Seguranca;
import svp.integracao.Login;
import svp.model.Deletar;
import svp.model.Objeto;
import svp.model.Plp;

/**
 * The constructor starts the schedule, so creating an instance is enough to begin processing
 * files. Confirming the close stops the timer and shows telaPrincipal again.
 */
public class TelaIntegracao extends JFrame {

    /**
     * Shown again by closeForm once this window is hidden and disposed.
     */
    private JFrame telaPrincipal;
    /**
     * Shared by every request. conferirLogin may replace it with a freshly logged-in client, and
     * each worker copies it into its own field while holding trava.
     */
    private WebClient webClient;
    /**
     * Reloaded by buscaArquivos, conferirLogin and fechar. conferir, validar, deletar and the
     * workers read svp.url and db.dir from whichever load came last. Because buscaArquivos runs
     * before any worker starts, it is never null when a worker reads it.
     */
    private Properties props = null;
    private File f = null;
    /**
     * Created in controle and cancelled in closeForm; its single thread runs every scheduled
     * firing.
     */
    private Timer timer = null;
    /**
     * The repeating task scheduled by controle; closeForm cancels it before the timer itself.
     */
    private TimerTask tarefa = null;
    private TimerTask tarefa1 = null;
    /**
     * Produces a new WebClient from db.username and db.password when conferirLogin finds the
     * session rejected.
     */
    private Login login = new Login();
    /**
     * Incremented only by integra, once per timer firing, and tested modulo 60 to space out the
     * login checks.
     */
    private int execucoes=0;
    /**
     * Lock held by each worker while it uses the WebClient, both for its login check and for the
     * server steps of one file. Requests from different workers therefore do not interleave, while
     * file reading and writing happen outside the lock.
     */
    private Object trava = new Object();

    public TelaIntegracao(JFrame telaPrincipal, WebClient webClient) {
        // Must come first, because the text areas written by the timer's runs are created there.
        initComponents();
        this.webClient = webClient;
        this.telaPrincipal = telaPrincipal;
        // Replaces the DISPOSE_ON_CLOSE set in initComponents, so the title-bar close button goes
        // through closeForm's confirmation instead of disposing the frame directly.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeForm();
            }
        });
        setVisible(true);
        // Runs after setVisible, so the window is already on screen; the first run starts 5000 ms
        // later.
        controle();
    }

    /**
     * Shared by the window's close button and the Fechar button. Answering No or dismissing the
     * dialog changes nothing, and the integration keeps running.
     */
    private void closeForm() {
        int resposta = JOptionPane.showConfirmDialog(null, "Deseja finalizar a Integração SVP?", "Finalizar", JOptionPane.YES_NO_OPTION);
        if (resposta == JOptionPane.YES_OPTION) {
            // Cancelling stops future firings and ends the timer's thread. A run already in
            // progress is not interrupted.
            while (!tarefa.cancel()) {
            }
            timer.cancel();
            // The frame is hidden before telaPrincipal is shown, and disposed last.
            this.setVisible(false);
            telaPrincipal.setVisible(true);
            this.dispose();
        }
    }
    
    /**
     * Runs on the Swing event thread, so the window waits while fechar's HTTP call is in progress.
     * Index 4 routes both the clearing and fechar's output to textPane3, because escreverString
     * sends any index other than 0, 1 or 2 there. Network and parse errors are only logged and are
     * not shown in the window.
     */
    private void bfinaliza(){
        try {
            textPane3.setText("");
            fechar(webClient,4);
        } catch (Exception ex) {
            Logger.getLogger(TelaIntegracao.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void controle() {
        // Used both as the delay before the first run and as the period between runs.
        long time = 5000;
        timer = new Timer();
        tarefa = new TimerTask() {
            @Override
            public void run() {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        /*
                            Cada disparo da tarefa agendada executa a integração em uma Thread separada
                            e aguarda o seu término.
                        */
                        integra();
                        integraSvp();
                    }
                });
                // The timer thread blocks in join until integra and integraSvp both return. Runs
                // never overlap, and .ind files are always handled before .SVP files within one
                // firing.
                try {
                    t.start();
                    t.join();
                } catch (InterruptedException ex) {
                    // If the timer thread is interrupted while waiting, join throws and this run
                    // returns, but the integration thread keeps running to its end.
                    Logger.getLogger(TelaIntegracao.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // With scheduleAtFixedRate, a run that takes longer than 5000 ms makes the timer start the
        // delayed runs back to back until it has caught up with the schedule.
        timer.scheduleAtFixedRate(tarefa, time, time);
    }

    /**
     * Maps an index to a pane: 0 to textPane, 1 to textPane1, 2 to textPane2, and any other value
     * to textPane3. For example, validar's index 4 lands in the pane labelled for objects awaiting
     * finalization.
     */
    private void escreverString(String texto, int thread) {
        if (thread == 0) {
            textPane.append(texto);
            textPane.append("\n");
        } else if (thread == 1) {
            textPane1.append(texto);
            textPane1.append("\n");
        } else if(thread==2) {
            textPane2.append(texto);
            textPane2.append("\n");
        } else{
            textPane3.append(texto);
            textPane3.append("\n");
        }
    }

    /**
     * Scrolls the pane that escreverString writes to for the same value.
     */
    private void posiciona(int thread) {
        if (thread == 0) {
            // Moving the caret to the end of the document makes the enclosing scroll pane show the
            // last line written.
            textPane.setCaretPosition(textPane.getDocument().getLength());
        } else if (thread == 1) {
            textPane1.setCaretPosition(textPane1.getDocument().getLength());
        } else if (thread == 2) {
            textPane2.setCaretPosition(textPane2.getDocument().getLength());
        } else {
            textPane3.setCaretPosition(textPane3.getDocument().getLength());
        }
    }

    /**
     * Every worker started here is joined before the method returns, so integraSvp, which the
     * timer runs next, never overlaps with these workers. Any exception, including one thrown by
     * conferirLogin, is written to pane 0 and ends this call.
     */
    public void integra() {
        try {
            execucoes++;
            // execucoes counts timer runs, so the login check runs on every 60th run. At the 5000 ms
            // period that is about every 5 minutes, as long as each run finishes within its
            // period.
            if(execucoes%60==0){
                conferirLogin(webClient,0);
            }
            // File.listFiles returns null when db.dir is not a readable directory. files.length
            // then throws, and the catch below writes the error to pane 0.
            File[] files = buscaArquivos(".ind");
            // More than 3 files are split over three workers. With 3 or fewer, one worker in
            // single mode takes them all. The workers share one WebClient, so each uses it only
            // while holding trava.
            if (files.length > 3) {
                // Example with 7 files: worker 0 takes indices 0, 3 and 6, worker 1 takes 1 and 4,
                // and worker 2 takes 2 and 5, each in its own pane.
                ThreadIntegra tIntegra[] = new ThreadIntegra[3];
                for (int i = 0; i < 3; i++) {
                    tIntegra[i] = new ThreadIntegra(webClient, files, i);
                }
                for (int i = 0; i < 3; i++) {
                    tIntegra[i].start();
                    // Written after start, so a worker may already have printed its first lines
                    // above this one.
                    escreverString("Integrando", i);
                }
                for (int i = 0; i < 3; i++) {
                    tIntegra[i].join();
                }
            } else {
                // Any index above 3 selects single mode. With zero files the worker's loop never
                // runs, but it still makes its login check, so an empty directory costs one
                // request to the API every firing.
                ThreadIntegra integra = new ThreadIntegra(webClient, files, 4);
                integra.start();
                integra.join();
            }
        } catch (Exception ex) {
            escreverString("erro: " + ex, 0);
        }
    }

    /**
     * Mirrors integra for .SVP files, without the counter-based login check; each worker still
     * checks the login before its first file.
     */
    public void integraSvp() {
        try {
            File[] files = buscaArquivos(".SVP");
            if (files.length > 3) {
                ThreadIntegra tIntegra[] = new ThreadIntegra[3];
                for (int i = 0; i < 3; i++) {
                    tIntegra[i] = new ThreadIntegra(webClient, files, i);
                }
                for (int i = 0; i < 3; i++) {
                    tIntegra[i].start();
                    escreverString("Integrando", i);
                }
                for (int i = 0; i < 3; i++) {
                    tIntegra[i].join();
                }
            } else {
                ThreadIntegra integra = new ThreadIntegra(webClient, files, 4);
                integra.start();
                integra.join();
            }
        } catch (Exception ex) {
            escreverString("erro: " + ex, 0);
        }
    }
    
    /**
     * Also reloads props, which later steps depend on. The match uses String.endsWith, which is
     * case-sensitive, so a file ending in ".svp" does not match ".SVP". The order of the returned
     * array is whatever the file system reports.
     */
    private File[] buscaArquivos(String ext) throws IOException {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(ext);
            }
        };
        props = ConfigurationFactory.loadConfiguration();
        File dir = new File(props.getProperty("db.dir"));
        return dir.listFiles(filter);
    }

    private static void excluirArquivo(File file) {
        // The boolean result is ignored. If deletion fails, the file stays in the directory and is
        // processed again on the next run.
        file.delete();
    }

    /**
     * Overwrites any existing file at arquivoSaida with a single 003 line. try-with-resources
     * closes the writer even when write throws.
     */
    private static void gerarArquivo(String erro, String arquivoSaida) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        try ( OutputStreamWriter bw = new OutputStreamWriter(new FileOutputStream(arquivoSaida), "ISO-8859-1")) {
            bw.write("003;Erro ao processar arquivo; " + erro);
        }
    }

    /**
     * Each line is split on ';' and its first field picks the record type: 1 is the header that
     * builds a new Plp, 2 is an object, 3 is a deletion, and anything else records an error. The
     * plp argument is replaced only when a type-1 line is read; the worker passes in the Plp from
     * its previous file. A line with too few fields throws ArrayIndexOutOfBoundsException, which
     * is not an IOException and so reaches the worker's catch.
     */
    private static Plp abrirArquivo(String arquivo, Plp plp) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        String line = "";
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(arquivo), "ISO-8859-1"));
        try {
            // i counts entries added to the conferencia and plps lists, which always grow together
            // at the same index. conti counts every line read, header included.
            int i = 0;
            int conti=0;
            while ((line = br.readLine()) != null) {
                String[] row = line.split(";");
                if (row[0].equals("1")) {
                    plp = new Plp(row[1], row[2], row[3], row[4]);
                } else if (row[0].equals("2")) {
                    // String.split drops trailing empty strings, so "2;a;b;c;d;e;f;g;h;" gives 9
                    // parts rather than 10 and takes the branch without a PLP number.
                    if(row.length==10){
                        Objeto objeto = new Objeto(row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8],row[9]);
                        plp.setObjetos(objeto);
                        /**
                         * Cria uma lista com o número de conferência dos objetos,
                         * uma entrada para cada PLP distinta.
                         */
                        if (plp.getConferencia().size() == 0) {
                            plp.setConferencia(row[1], i);
                            plp.setPlps(row[9], i);
                            i++;
                        } else {
                            // Adds an entry only for a PLP number not seen yet. For objects with
                            // PLP values A, A and B, entries are added for the first A object and
                            // the B object, and i ends at 2.
                            String test = null;
                            for (int j = 0; j < plp.getConferencia().size(); j++) {
                                if (row[9].equals(plp.getPlpsIndex(j))) {
                                    test = "sair";
                                }
                            }
                            if (test == null) {
                                plp.setConferencia(row[1], i);
                                plp.setPlps(row[9], i);
                                i++;
                            }
                        }
                    }else{
                        /**
                         * Linha sem número de PLP: gera um número próprio para cada objeto.
                         */
                        String plpn = "1234456"+conti;
                        Objeto objeto = new Objeto(row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8],plpn);
                        plp.setObjetos(objeto);
                        plp.setConferencia(row[1], i);
                        plp.setPlps(plpn, i);
                        i++;
                    }
                } else if(row[0].equals("3")){
                    /**
                     * Objeto marcado como deletado no arquivo SECT.
                     */
                    plp.setDeletarObjeto(new Deletar(row[1]));
                } else{
                    // An empty line also lands here, since "".split(";") yields a single empty
                    // field.
                    plp.setErro("Erro ao ler o arquivo");
                }
                conti++;
            }
        } catch (IOException ex) {
            plp.setErro("Erro ao ler o arquivo");
        } finally {
            // Runs on both normal and error paths, so the input file is closed before the caller
            // deletes it.
            br.close();
        }
        return plp;
    }

    /**
     * Sends one GET per conferencia entry, using the row[1] value stored for that entry. When the
     * reply has sucesso equal to Boolean false, the whole reply is stored as error i, and every
     * object carrying that entry's PLP number gets statusPlp i. validar treats any statusPlp below
     * 999999 as an index into these errors and skips its server calls for such objects. Replies
     * other than 200, and replies without sucesso or with sucesso true, leave the objects
     * untouched.
     */
    private void conferir(Plp plp, WebClient web, int t) {
        String url = null;
        JSONObject resposta = null;
        for (int i = 0; i < plp.getConferencia().size(); i++) {
            String objeto = plp.getConferenciaIndex(i);
            String nplp = plp.getPlpsIndex(i);
            url = props.getProperty("svp.url") + "/api/plp.php/" + objeto;
            escreverString(url, t);
            try {
                WebRequest request = new WebRequest(new URL(url), HttpMethod.GET);
                Page infoPage = web.getPage(request);
                final int HTTP_RESPONSE_OK = 200;  
                  
                if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {  
                    String conteudo = infoPage.getWebResponse().getContentAsString(); 
                    escreverString(conteudo, t);
                    posiciona(t);
                    JSONParser parser = new JSONParser();
                    resposta = (JSONObject) parser.parse(conteudo);
                    if (resposta.get("sucesso") != null) {
                        // json-simple parses JSON booleans as Boolean, so {"sucesso":false}
                        // matches here, but the string value "false" does not.
                        if (resposta.get("sucesso").equals(false)) {
                            plp.setErroPlp(resposta.toJSONString(), i);
                            for (Objeto objeto1 : plp.getObjetos()) {
                                if(nplp.equals(objeto1.getPlp())){
                                    objeto1.setStatusPlp(i);
                                }
                            }                        
                        }
                    }
                }
            } catch (IOException | ParseException ex) {
                // Only I/O and parse errors are caught per entry, so the loop moves on to the next
                // PLP. A reply that parses to something other than an object fails the cast and
                // leaves this method.
                escreverString("erro: " + ex, t);
            }
        }
    }
    
    /**
     * Sends one DELETE per entry read from type-3 lines and records "true" or "false" as a string
     * in the Deletar status, which finalizar writes to the output. Without a 200 reply or a
     * sucesso key, the status keeps whatever Deletar held when it was created.
     */
    private void deletar(Plp plp, WebClient web, int t) {
        String url = null;
        JSONObject resposta = null;
        for (int i = 0; i < plp.getDeletar().size(); i++) {
            String objeto = plp.getDeletarIndex(i).getObjeto();
            url = props.getProperty("svp.url") + "/api/objeto.php/" + objeto;
            escreverString("Deletar Conferência: "+url, t);
            try {
                WebRequest request = new WebRequest(new URL(url), HttpMethod.DELETE);
                Page infoPage = web.getPage(request);
                final int HTTP_RESPONSE_OK = 200;                    
                if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {  
                    String conteudo = infoPage.getWebResponse().getContentAsString();
                    // Drops any text printed before the JSON line, so the parser sees only the
                    // last line that starts with "{".
                    String semAlerta = limparString(conteudo);  
                    JSONParser parser = new JSONParser();
                    resposta = (JSONObject) parser.parse(semAlerta);
                    if (resposta.get("sucesso") != null) {
                        if (resposta.get("sucesso").equals(false)) {
                            plp.setDeletarStatus(i,"false");
                            // Only the fixed text is written to the pane, not the server's reply.
                            escreverString("{\"sucesso\": false}",t);
                        }
                        if(resposta.get("sucesso").equals(true)){
                            plp.setDeletarStatus(i,"true");
                            escreverString("{\"sucesso\": true}",t);
                        }
                        posiciona(t);
                    }
                }
            } catch (IOException | ParseException ex) {
                escreverString("erro: " + ex, t);
            }
        }
    }

    /**
     * Probes the plp endpoint with no object. A 200 reply whose sucesso is false and whose
     * mensagem mentions "autenticado" or "Usuário" counts as an expired session. The new client
     * replaces the webClient field, not the web parameter. Errors other than I/O and parse errors
     * propagate to the caller: integra logs them, and a worker stops before its first file.
     */
    private void conferirLogin(WebClient web,int t) throws Exception {
        String url = null;
        JSONObject resposta = null;
        // Reloaded here because integra calls this before buscaArquivos has loaded props in the
        // current run.
        props = ConfigurationFactory.loadConfiguration();
        url = props.getProperty("svp.url") + "/api/plp.php/";    
         try {
            WebRequest request = new WebRequest(new URL(url), HttpMethod.GET);
            Page infoPage = web.getPage(request);   
            final int HTTP_RESPONSE_OK = 200;              
            if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {                     
                String conteudo = infoPage.getWebResponse().getContentAsString();
                JSONParser parser = new JSONParser();
                resposta = (JSONObject) parser.parse(conteudo);
                if (resposta.get("sucesso") != null) {
                    if (resposta.get("sucesso").equals(false)) {
                        String mensagem = resposta.get("mensagem").toString();
                        if (mensagem.contains("autenticado") || mensagem.contains("Usuário")) {
                            // The new client is stored in the field, which ThreadIntegra takes
                            // up right after its own check.
                            webClient = login.login(props.getProperty("db.username"), props.getProperty("db.password"));
                        }
                    }                                      
                } 
            }
        } catch (IOException | ParseException ex) {
            escreverString("erro: "+ex,t);
        }        
    }

    /**
     * Runs after conferir and depends on the statusPlp and erroPlp values it set. For each object
     * it fills validar with two ';'-separated flags and alterar with one flag, and these become
     * columns of the .out line. When the GET succeeds with a conferido key, the object's measures
     * are posted back to the same URL. Example: sucesso true and conferido false, followed by a
     * successful POST, gives validar "true;false" and alterar "true".
     */
    private void validar(Plp plp, WebClient web,int t) {
        String url = null;
        WebRequest request = null;
        JSONObject resposta = null;
        Page infoPage = null;
        String conteudo = null;
        JSONParser parser = null;
        final int HTTP_RESPONSE_OK = 200; 
        for (Objeto objeto : plp.getObjetos()) {
            if (objeto.getStatusPlp() >= 999999) {
                url = props.getProperty("svp.url") + "/api/objeto.php/" + objeto.getEtiqueta();
                escreverString("Validar: "+url, t);
                try {
                    request = new WebRequest(new URL(url), HttpMethod.GET);
                    infoPage = web.getPage(request);
                    if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {                       
                        conteudo = infoPage.getWebResponse().getContentAsString(); 

                        escreverString(conteudo, t);
                        posiciona(t);
                        parser = new JSONParser();
                        resposta = (JSONObject) parser.parse(conteudo);
                        if (resposta.get("sucesso") != null) {
                            if (resposta.get("sucesso").equals(true)) {
                                // A reply with sucesso true but no conferido key sets nothing, so
                                // the object keeps the values it was built with.
                                if(resposta.get("conferido") != null){
                                    if(resposta.get("conferido").equals(true)){
                                        objeto.setValidar("true;true");
                                    } else{
                                        objeto.setValidar("true;false");
                                    }
                                    escreverString("Alterar: "+url, t);
                                    try{
                                        request = new WebRequest(new URL(url), HttpMethod.POST);                                        
                                        // A fresh list is set before the add calls below, which
                                        // append to the request's parameter list. The parameters
                                        // are sent as form fields of the POST.
                                        request.setRequestParameters(new ArrayList<NameValuePair>());   
                                        request.getRequestParameters().add(new NameValuePair("peso",objeto.getPeso()));  
                                        request.getRequestParameters().add(new NameValuePair("tipo_embalagem",objeto.getTEmbalagem()));  
                                        request.getRequestParameters().add(new NameValuePair("altura",objeto.getAltura()));  
                                        request.getRequestParameters().add(new NameValuePair("largura",objeto.getLargura()));  
                                        request.getRequestParameters().add(new NameValuePair("comprimento",objeto.getComprimento()));  
                                        request.getRequestParameters().add(new NameValuePair("diametro",objeto.getDiametro()));  
                                        request.getRequestParameters().add(new NameValuePair("cep_destinatario",objeto.getCep()));   
                                        infoPage = web.getPage(request);  
                                        if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {                       
                                            conteudo = infoPage.getWebResponse().getContentAsString();  
                                            escreverString(conteudo, t);
                                            posiciona(t);
                                            parser = new JSONParser();
                                            resposta = (JSONObject) parser.parse(conteudo);
                                            if (resposta.get("sucesso") != null) {
                                                if (resposta.get("sucesso").equals(true)) {
                                                    objeto.setAlterar("true");
                                                }else{
                                                    objeto.setAlterar("false");
                                                    objeto.setErro(resposta.toJSONString());
                                                }
                                            }
                                        }   
                                        // Index 4 sends the etiqueta to textPane3, the pane
                                        // labelled for objects awaiting finalization.
                                        escreverString(objeto.getEtiqueta(),4);
                                    } catch (IOException | ParseException ex) {
                                        // A failed POST is recorded on the Plp rather than on the
                                        // object, and the loop goes on to the next object.
                                        plp.setErro("Erro ao validar objeto "+objeto.getEtiqueta());
                                    }
                                }
                            }else{
                                objeto.setValidar("false;false");
                                objeto.setAlterar("false");
                                objeto.setErro(resposta.toJSONString());
                            }
                        }
                    }
                } catch (IOException | ParseException ex) {
                    plp.setErro("Erro ao validar objeto "+objeto.getEtiqueta());
                }
            }else{
                // The object was rejected by conferir, so its error is the stored reply at the
                // index kept in statusPlp.
                objeto.setValidar("false;false");
                objeto.setAlterar("false");
                objeto.setErro(plp.getErroPlpIndex(objeto.getStatusPlp()));
            }
        }
    }
    
    /**
     * Requests the closing endpoint and writes the URL and reply to pane t. The URL is written
     * only after the request returns. A reply other than 200 leaves just the URL in the pane. A
     * body that is not JSON throws ParseException to bfinaliza.
     */
    private void fechar(WebClient web,int t) throws MalformedURLException, IOException, ParseException {
        props = ConfigurationFactory.loadConfiguration();
        String url = props.getProperty("svp.url") + "/api/finaliza_conferencia.php";
        WebRequest request = null;
        JSONObject resposta = null;
        Page infoPage = null;
        String conteudo = null;
        JSONParser parser = null;
        final int HTTP_RESPONSE_OK = 200; 
        request = new WebRequest(new URL(url), HttpMethod.GET);
        infoPage = web.getPage(request);
        escreverString(url,t);
        if (infoPage.getWebResponse().getStatusCode() == HTTP_RESPONSE_OK) {                       
            conteudo = infoPage.getWebResponse().getContentAsString(); 
            escreverString(conteudo, t);
            posiciona(t);
            parser = new JSONParser();
            resposta = (JSONObject) parser.parse(conteudo);
        }                
    }

    /**
     * Writes a 001 line with the PLP number, then one line per object and one 003 line per
     * deletion, each ending in CRLF. The 001 line is written whatever the objects' results; each
     * object's outcome is in its own line. Example: etiqueta E with validar "true;true", alterar
     * "true" and error text x gives "E;true;true;true;x".
     */
    private static void finalizar(Plp plp, String arquivoSaida) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        OutputStreamWriter bw = new OutputStreamWriter(new FileOutputStream(arquivoSaida), "ISO-8859-1");
        bw.write("001;Plp conferida com sucesso; ");
        bw.write(plp.getNumero() + "\r\n");
        for (Objeto objeto : plp.getObjetos()) {
            // An error containing "ORA-29" or "Warning", or a validar containing "null", reports
            // the object as "null;null" with alterar "null", whatever the earlier steps set. The
            // error text itself is still written.
            if (objeto.getErro().contains("ORA-29") || objeto.getErro().contains("Warning") || objeto.getValidar().contains("null")) {                    
                objeto.setValidar("null;null");
                objeto.setAlterar("null");
            }
            bw.write(objeto.getEtiqueta() + ";" + objeto.getValidar() + ";" + objeto.getAlterar() + ";" + objeto.getErro());
            bw.write("\r\n");
        }
        for (Deletar deletar : plp.getDeletar()) {
            bw.write("003;" + deletar.getObjeto() + ";" + deletar.getStatus());
            bw.write("\r\n");
        }
        bw.close();
    }     
    
    private String limparString(String resposta){
        String retorno = "";
        try{
            // getBytes and InputStreamReader both use the platform default charset, so reading the
            // text back as lines keeps its characters.
            BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(resposta.getBytes())));
            String line;
            while ((line = br.readLine()) != null) {
                // Only the last line starting with "{" is kept, so any text printed before the
                // JSON is dropped. If no such line exists, the result is empty, which the parser
                // rejects as it does any other invalid response.
                if(line.startsWith("{")){
                    retorno = line;
                }
            }
            br.close();
        }  catch (FileNotFoundException ex) {
               JOptionPane.showMessageDialog(null, "Arquivo não localizado");
        } catch (UnsupportedEncodingException ex) {
            JOptionPane.showMessageDialog(null, "Erro ao codificar arquivo");
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, "Erro ao abrir arquivo");
        }
        return retorno;
    }
    
    /*
    Classe para montar o Thread de acordo com o número de Arquivos.
    */
    private class ThreadIntegra extends Thread {
        private File[] files;
        private int thread;
        /**
         * The value given to the constructor is replaced at the start of run with the current
         * webClient field, so a client refreshed by an earlier login check is used.
         */
        private WebClient web;
        private boolean unico = false;
        
        private ThreadIntegra(WebClient web,File[] files,int thread){
            this.files = files;
            this.web = web;
            if(thread>3){
                this.thread=0;
                unico = true;
            } else{
                this.thread=thread;
            }
        }
        
        @Override
        public void run(){
            try {
                    // Each worker checks the login before its first file, in its own pane. The
                    // workers share one client, so only the first to find the session expired logs
                    // in again, and the others check and take up its new client.
                    synchronized (trava) {
                        // Checks the shared field rather than web, so a client already replaced by
                        // another worker is the one tested.
                        conferirLogin(webClient,thread);
                        web = webClient;
                    }
                    Plp plp = null;
                    Seguranca cripto = null;
                    int conf;
                    if(unico){
                        conf=1;
                    } else{
                        conf=3;
                    }
                    int cont = 1;
                    for(int f=thread;f<files.length;f=f+conf){
                        File a = files[f];
                        escreverString("\nIntegrando o arquivo ="+a.getName(), thread);
                        // Receives the Plp from the previous iteration and returns a new one
                        // whenever the file has a type-1 line.
                        plp = abrirArquivo(a.getAbsolutePath(),plp);
                        String arquivoSaida = props.getProperty("db.dir");
                        // The output path is joined with the system's separator and named after
                        // the PLP number read from the header.
                        arquivoSaida = arquivoSaida + File.separator + plp.getNumero() + ".out";
                        // The number, user and key read from the header are checked before any
                        // request is sent for this file.
                        cripto = new Seguranca(plp.getNumero(), plp.getUsuario(), plp.getChave());
                        if (!cripto.verificaCodigoSeguranca()) {
                            try {
                                gerarArquivo("Arquivo inválido", arquivoSaida);
                            } catch (FileNotFoundException ex) {
                                escreverString("erro: " + ex, thread);
                            } catch (IOException ex) {
                                escreverString("erro: " + ex, thread);
                            }
                            // System.exit ends the whole JVM, including the other workers, the
                            // timer and the window, right after the error file is written.
                            System.exit(1);
                        }
                        // conferir must run before validar, because validar reads the statusPlp
                        // and erroPlp values that conferir sets. All server steps for one file run
                        // under one hold of the lock, so one worker finishes a file's requests
                        // before another starts.
                        synchronized (trava) {
                            conferir(plp, web,thread);
                            validar(plp, web,thread);
                            if(plp.getDeletar().size() > 0){
                                deletar(plp,web,thread);
                            }
                        }
                        // Writing the .out file and deleting the input happen outside the lock.
                        finalizar(plp, arquivoSaida);
                        // Deletion follows the write, so an exception in finalizar leaves the
                        // input in place; it is listed again on the next run.
                        excluirArquivo(a);
                        posiciona(thread);
                    }
                
            } catch (Exception ex) {
                // Any exception ends this worker's loop. Its remaining files stay in the directory
                // until the next run lists them again.
                escreverString("erro: "+ex,thread);
            }
        }
        
    }

    /**
     * Pane for index 0, used by worker 0, by the single-mode worker and by errors from integra and
     * integraSvp.
     */
    private JTextArea textPane;
    /**
     * Builds the three stacked log panes on the left, each 181 pixels tall, with textPane3 and the
     * Finalizar button to their right. All four panes are read-only with black text on light gray.
     */
    private void initComponents() {

        jButton1 = new JButton();
        closeBtn = new JButton();
        jScrollPane1 = new JScrollPane();
        textPane = new JTextArea();
        jLabel2 = new JLabel();
        jScrollPane3 = new JScrollPane();
        textPane2 = new JTextArea();
        jScrollPane2 = new JScrollPane();
        textPane1 = new JTextArea();
        jLabel1 = new JLabel();
        jScrollPane4 = new JScrollPane();
        textPane3 = new JTextArea();
        jButton2 = new JButton();
        jLabel3 = new JLabel();

        jButton1.setText("jButton1");

        // The constructor overrides this after initComponents returns.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("Integração SECT/SVP");

        closeBtn.setText("Fechar");
        closeBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                closeBtnActionPerformed(evt);
            }
        });

        textPane.setForeground(Color.BLACK);
        textPane.setBackground(Color.LIGHT_GRAY);
        textPane.setEditable(false);
        textPane.setColumns(20);
        textPane.setRows(5);
        jScrollPane1.setViewportView(textPane);

        jLabel2.setText("10/08/2018");

        textPane2.setForeground(Color.BLACK);
        textPane2.setBackground(Color.LIGHT_GRAY);
        textPane2.setEditable(false);
        textPane2.setColumns(20);
        textPane2.setRows(5);
        jScrollPane3.setViewportView(textPane2);

        textPane1.setForeground(Color.BLACK);
        textPane1.setBackground(Color.LIGHT_GRAY);
        textPane1.setEditable(false);
        textPane1.setColumns(20);
        textPane1.setRows(5);
        jScrollPane2.setViewportView(textPane1);

        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("Integração SECT/SVP - Objetos Industriais");

        textPane3.setForeground(Color.BLACK);
        textPane3.setBackground(Color.LIGHT_GRAY);
        textPane3.setEditable(false);
        textPane3.setColumns(20);
        textPane3.setRows(5);
        jScrollPane4.setViewportView(textPane3);

        jButton2.setText("Finalizar");
        jButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jLabel3.setText("Objetos aguardando finalização");

        // Horizontally, the left column holds the three panes plus the label and Fechar rows, and
        // the right column holds the textPane3 pane, its label and the Finalizar button, sized to
        // match one another.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jScrollPane3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 625, Short.MAX_VALUE)
                            .addComponent(jScrollPane2, GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 223, Short.MAX_VALUE)
                        .addComponent(closeBtn)
                        .addGap(258, 258, 258))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 541, Short.MAX_VALUE)
                        .addGap(90, 90, 90)))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jScrollPane4)
                    .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButton2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel3))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 181, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 181, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 181, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jScrollPane4))
                .addGap(6, 6, 6)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(16, 16, 16)
                        .addComponent(jLabel2))
                    .addComponent(closeBtn)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(jButton2)))
                .addContainerGap(30, Short.MAX_VALUE))
        );

        // pack computes the size from the layout before setLocationRelativeTo(null) centers the
        // window on the screen.
        pack();
        setLocationRelativeTo(null);
    }                        

    /**
     * Goes through the same confirmation as the window's close button.
     */
    private void closeBtnActionPerformed(ActionEvent evt) {                                         
        closeForm();
    }                                        

    /**
     * Runs fechar on the event thread, so the window does not respond until the request finishes.
     */
    private void jButton2ActionPerformed(ActionEvent evt) {                                         
        bfinaliza();
    }                                        


    // Variables declaration - do not modify                     
    private JButton closeBtn;
    private JButton jButton1;
    private JButton jButton2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    /**
     * Pane for index 1, used by the second of three workers.
     */
    private JTextArea textPane1;
    /**
     * Pane for index 2, used by the third of three workers.
     */
    private JTextArea textPane2;
    /**
     * Pane for every index other than 0, 1 and 2. bfinaliza clears it before each call to fechar.
     */
    private JTextArea textPane3;
    // End of variables declaration                   
}
