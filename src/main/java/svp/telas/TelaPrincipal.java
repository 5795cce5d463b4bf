/*
 * Start window: one button that reads config.properties, logs in to SVP with db.username and
 * db.password, hides this frame and opens TelaIntegracao with this frame and the session's
 * WebClient. Any exception on that path is shown in a message dialog and the frame stays visible.
 */
package svp.telas;

import com.gargoylesoftware.htmlunit.WebClient;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import svp.config.ConfigurationFactory;
import svp.integracao.Login;

public class TelaPrincipal extends JFrame {

    public TelaPrincipal() {
        initComponents();
    }

    private void initComponents() {

        integracaoBtn = new JButton();

        // Closing this window ends the program.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("SVP");

        integracaoBtn.setText("Integração SECT/SVP");
        integracaoBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                integracaoBtnActionPerformed(evt);
            }
        });

        // Fixed gaps of 60 at the sides and 40 above and below the button; pack then sizes the
        // frame to fit.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(60, 60, 60)
                .addComponent(integracaoBtn)
                .addGap(60, 60, 60))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(40, 40, 40)
                .addComponent(integracaoBtn)
                .addGap(40, 40, 40))
        );

        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Runs on the event thread, so the file read and HTTP login hold the UI until they finish. The
     * frame is hidden only after login succeeds.
     */
    private void integracaoBtnActionPerformed(ActionEvent evt) {
        try {
            Properties props = ConfigurationFactory.loadConfiguration();
            WebClient webClient = Login.login(props.getProperty("db.username"), props.getProperty("db.password"));
            this.setVisible(false);
            new TelaIntegracao(this, webClient);
        } catch (Exception ex) {
            // For a refused login this is the service's mensagem, e.g. "Usuário ou senha
            // inválidos"; a missing config.properties shows the file error instead.
            JOptionPane.showMessageDialog(this, ex.getMessage());
        }
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new TelaPrincipal().setVisible(true);
            }
        });
    }

    private JButton integracaoBtn;
}
