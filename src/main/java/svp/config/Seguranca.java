package svp.config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Seguranca {

    private String numero;
    private String usuario;
    private String chave;

    public Seguranca(String numero, String usuario, String chave) {
        this.numero = numero;
        this.usuario = usuario;
        this.chave = chave;
    }

    /**
     * O arquivo vem do SECT quando a chave é o MD5 de numero + usuario, em hexadecimal minúsculo.
     */
    public boolean verificaCodigoSeguranca() throws NoSuchAlgorithmException {
        byte[] resumo = MessageDigest.getInstance("MD5").digest((numero + usuario).getBytes(StandardCharsets.ISO_8859_1));
        return String.format("%032x", new BigInteger(1, resumo)).equals(chave);
    }
}
