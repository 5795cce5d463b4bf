/*
 * Carries one object line of a PLP file as text, nine values fixed at construction, plus four
 * mutable result fields filled in during processing: statusPlp, validar, alterar and erro.
 */
package svp.model;

public class Objeto {

    private String etiqueta;
    private String peso;
    private String tEmbalagem;
    private String altura;
    private String largura;
    private String comprimento;
    private String diametro;
    private String cep;
    private String plp;
    // 999999 ou mais: a PLP do objeto não foi recusada (ver conferir e validar).
    private int statusPlp = 999999;
    /**
     * The defaults are non-null text: validar holds two "null" parts joined by ';', alterar the
     * word "null" and erro an empty string, so they read as strings until a setter replaces them.
     */
    private String validar = "null;null";
    private String alterar = "null";
    private String erro = "";

    /**
     * Stores the nine values in the order given, unparsed and unchecked; numeric values stay
     * strings.
     */
    public Objeto(String etiqueta, String peso, String tEmbalagem, String altura, String largura, String comprimento, String diametro, String cep, String plp) {
        this.etiqueta = etiqueta;
        this.peso = peso;
        this.tEmbalagem = tEmbalagem;
        this.altura = altura;
        this.largura = largura;
        this.comprimento = comprimento;
        this.diametro = diametro;
        this.cep = cep;
        this.plp = plp;
    }

    public String getEtiqueta() {
        return etiqueta;
    }

    public String getPeso() {
        return peso;
    }

    public String getTEmbalagem() {
        return tEmbalagem;
    }

    public String getAltura() {
        return altura;
    }

    public String getLargura() {
        return largura;
    }

    public String getComprimento() {
        return comprimento;
    }

    public String getDiametro() {
        return diametro;
    }

    public String getCep() {
        return cep;
    }

    public String getPlp() {
        return plp;
    }

    public int getStatusPlp() {
        return statusPlp;
    }

    /**
     * No range check here; the 999999 threshold on the field is left to the callers.
     */
    public void setStatusPlp(int statusPlp) {
        this.statusPlp = statusPlp;
    }

    public String getValidar() {
        return validar;
    }

    public void setValidar(String validar) {
        this.validar = validar;
    }

    public String getAlterar() {
        return alterar;
    }

    public void setAlterar(String alterar) {
        this.alterar = alterar;
    }

    public String getErro() {
        return erro;
    }

    public void setErro(String erro) {
        this.erro = erro;
    }
}
