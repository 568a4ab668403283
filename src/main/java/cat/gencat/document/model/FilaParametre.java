package cat.gencat.document.model;

/**
 * Holds one query parameter row: the query name, the parameter name and its value. All three start
 * null and change only through the setters, which accept any value unchecked.
 */
public class FilaParametre {

	private String nomQuery;
	private String nomParametre;
	private String valorParametre;
	
	
	/**
	 * Obte el nom del paramtre
	 */
	public String getNomParametre() {
		return nomParametre;
	}
	
	/**
	 * Estableix el nom del parmetre
	 * @param nomParametre
	 */
	public void setNomParametre(String nomParametre) {
		this.nomParametre = nomParametre;
	}
	
	/**
	 * Obte el nom de la query
	 */
	public String getNomQuery() {
		return nomQuery;
	}
	
	/**
	 * Estableix el nom de la query
	 * @param nomQuery
	 */
	public void setNomQuery(String nomQuery) {
		this.nomQuery = nomQuery;
	}

	/**
	 * Obte el valor del parametre
	 */
	public String getValorParametre() {
		return valorParametre;
	}

	/**
	 * Estableix el valor del parametre
	 * @param valorParametre
	 */
	public void setValorParametre(String valorParametre) {
		this.valorParametre = valorParametre;
	}
	
	
}
