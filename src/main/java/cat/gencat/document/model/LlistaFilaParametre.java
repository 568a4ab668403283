/*
 * Accumulates query parameter rows in insertion order, building each row from its three strings.
 */
package cat.gencat.document.model;

import java.util.ArrayList;
import java.util.List;

public class LlistaFilaParametre {
	private List llista = new ArrayList();
	
	/**
	 * Returns the field's own list, so callers' changes show up here.
	 */
	public List getLlista() {
		return llista;
	}
	
	/**
	 * Duplicates are kept; each call appends a new row.
	 */
	public void add(String nomQuery, String nomParametre, String valorParametre) {
		FilaParametre fila = new FilaParametre();
		fila.setNomQuery(nomQuery);
		fila.setNomParametre(nomParametre);
		fila.setValorParametre(valorParametre);
		this.llista.add(fila);
	}
}
