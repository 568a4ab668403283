package cat.gencat.document.model;

/**
 * Marca de la plantilla: el nom que apareix entre delimitadors, el valor (query i columna), el tipus,
 * el format i, per a les taules, la capçalera, les alineacions i els tipus de dades de les columnes.
 */
public class Marca {

	private String nom;
	private String valor;
	private String tipus;
	private String format;
	private String capsalera;
	private String alineacioCapsalera;
	private String alineacioColumnes;
	private String tipusDades;
	
	
	/**
	 * Obte el nom de la marca
	 */
	public String getNom() {
		return nom;
	}
	
	/**
	 * Estableix el nom de la marca
	 * @param nom
	 */
	public void setNom(String nom) {
		this.nom = nom;
	}
	
	/**
	 * Obte el valor de la marca (query,columna)
	 */
	public String getValor() {
		return valor;
	}
	
	/**
	 * Estableix el valor de la marca (query,columna)
	 * @param valor
	 */
	public void setValor(String valor) {
		this.valor = valor;
	}
	
	/**
	 * Obte el tipus de la marca
	 */
	public String getTipus() {
		return tipus;
	}
	
	/**
	 * Estableix el tipus de la marca
	 * @param tipus
	 */
	public void setTipus(String tipus) {
		this.tipus = tipus;
	}
	
	/**
	 * Obte el format de la marca
	 */
	public String getFormat() {
		return format;
	}
	
	/**
	 * Estableix el format de la marca
	 * @param format
	 */
	public void setFormat(String format) {
		this.format = format;
	}
	
	/**
	 * Obte les etiquetes de la capçalera de la taula
	 */
	public String getCapsalera() {
		return capsalera;
	}
	
	/**
	 * Estableix les etiquetes de la capçalera de la taula
	 * @param capsalera
	 */
	public void setCapsalera(String capsalera) {
		this.capsalera = capsalera;
	}
	
	/**
	 * Obte l'alineació de la capçalera de la taula
	 */
	public String getAlineacioCapsalera() {
		return alineacioCapsalera;
	}
	
	/**
	 * Estableix l'alineació de la capçalera de la taula
	 * @param alineacioCapsalera
	 */
	public void setAlineacioCapsalera(String alineacioCapsalera) {
		this.alineacioCapsalera = alineacioCapsalera;
	}
	
	/**
	 * Obte l'alineació de les columnes de la taula
	 */
	public String getAlineacioColumnes() {
		return alineacioColumnes;
	}
	
	/**
	 * Estableix l'alineació de les columnes de la taula
	 * @param alineacioColumnes
	 */
	public void setAlineacioColumnes(String alineacioColumnes) {
		this.alineacioColumnes = alineacioColumnes;
	}
	
	/**
	 * Obte els tipus de dades de les columnes de la taula
	 */
	public String getTipusDades() {
		return tipusDades;
	}
	
	/**
	 * Estableix els tipus de dades de les columnes de la taula
	 * @param tipusDades
	 */
	public void setTipusDades(String tipusDades) {
		this.tipusDades = tipusDades;
	}
	
	
}
