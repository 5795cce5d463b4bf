/*
 * Gathers one PLP file's four constructor values with what processing collects: the Objeto list,
 * per-index consultation tags and PLP numbers, refusal messages keyed by that index, and deletion
 * requests whose status is set in place.
 */
package svp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Plp {

    private String numero;
    private String usuario;
    private String chave;
    private String data;
    private String erro;
    private ArrayList<Objeto> objetos = new ArrayList<Objeto>();
    // conferencia e plps andam juntas: no mesmo índice, o objeto consultado e o número da sua PLP.
    private ArrayList<String> conferencia = new ArrayList<String>();
    private ArrayList<String> plps = new ArrayList<String>();
    // Só as PLPs recusadas têm erro, guardado sob o índice de conferencia.
    private Map<Integer, String> errosPlp = new HashMap<Integer, String>();
    private ArrayList<Deletar> deletar = new ArrayList<Deletar>();

    public Plp(String numero, String usuario, String chave, String data) {
        this.numero = numero;
        this.usuario = usuario;
        this.chave = chave;
        this.data = data;
    }

    public String getNumero() {
        return numero;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getChave() {
        return chave;
    }

    public void setErro(String erro) {
        this.erro = erro;
    }

    /**
     * Appends one object per call despite the set prefix; the list only grows.
     */
    public void setObjetos(Objeto objeto) {
        objetos.add(objeto);
    }

    public ArrayList<Objeto> getObjetos() {
        return objetos;
    }

    /**
     * ArrayList.add at an index shifts later items and throws IndexOutOfBoundsException when
     * indice is past the size, so indices must come 0, 1, 2 in turn.
     */
    public void setConferencia(String objeto, int indice) {
        conferencia.add(indice, objeto);
    }

    public ArrayList<String> getConferencia() {
        return conferencia;
    }

    public String getConferenciaIndex(int indice) {
        return conferencia.get(indice);
    }

    /**
     * Same insertion rule as setConferencia; use the same indice so the tag and its PLP number
     * line up.
     */
    public void setPlps(String plp, int indice) {
        plps.add(indice, plp);
    }

    public String getPlpsIndex(int indice) {
        return plps.get(indice);
    }

    public void setErroPlp(String erro, int indice) {
        errosPlp.put(indice, erro);
    }

    /**
     * Null for any index that never had a refusal recorded.
     */
    public String getErroPlpIndex(int indice) {
        return errosPlp.get(indice);
    }

    public void setDeletarObjeto(Deletar objeto) {
        deletar.add(objeto);
    }

    public ArrayList<Deletar> getDeletar() {
        return deletar;
    }

    public Deletar getDeletarIndex(int indice) {
        return deletar.get(indice);
    }

    /**
     * Changes the Deletar already stored, so lists from getDeletar see the new status.
     */
    public void setDeletarStatus(int indice, String status) {
        deletar.get(indice).setStatus(status);
    }
}
