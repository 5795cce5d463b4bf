/*
 * Pairs one object tag to delete with the status text set after the attempt; status is null until
 * set.
 */
package svp.model;

public class Deletar {

    private String objeto;
    private String status;

    public Deletar(String objeto) {
        this.objeto = objeto;
    }

    public String getObjeto() {
        return objeto;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
