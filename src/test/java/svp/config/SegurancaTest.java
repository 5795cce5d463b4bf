/*
 * Checks Seguranca with a known MD5 key: the right number and user pass, a changed number fails,
 * and uppercase hex fails because the string comparison is exact.
 */
package svp.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SegurancaTest {

    @Test
    public void aceitaSoAChaveQueEOMd5DoNumeroEDoUsuario() throws Exception {
        // MD5 de "123usuario" em hexadecimal minúsculo.
        String chave = "4870b9e59f4853bf4278d73b32d26cfa";
        assertTrue(new Seguranca("123", "usuario", chave).verificaCodigoSeguranca());
        assertFalse(new Seguranca("124", "usuario", chave).verificaCodigoSeguranca());
        assertFalse(new Seguranca("123", "usuario", chave.toUpperCase()).verificaCodigoSeguranca());
    }
}
